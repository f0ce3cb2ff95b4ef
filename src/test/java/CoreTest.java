import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * The core classes the jobs rest on, through the paths the game takes: sprite sheets and fonts
 * as Engine.createSprite loads them from the packs and the screens draw them (SpriteFrame,
 * Sequencer, Gauge labels), and the rules of the shared widgets (timer, blink, move and colour
 * effects, list navigation, view scrolling). Each scenario waits for the main menu, so the
 * game's own sheets and fonts are loaded; drawing runs on the game's display thread.
 */
public class CoreTest {

    @After
    public void end() throws Exception {
        Emulator.end();
    }

    static final int BG = 0xFF00FF;

    static Image blank(int w, int h) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(BG);
        g.fillRect(0, 0, w, h);
        return image;
    }

    /** {left, top, right, bottom} (exclusive) of the pixels that are not background, or null. */
    static int[] ink(Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        int[] box = null;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if ((rgb[y * w + x] & 0xFFFFFF) != BG) {
                    if (box == null) {
                        box = new int[] {x, y, x + 1, y + 1};
                    }
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.min(box[1], y);
                    box[2] = Math.max(box[2], x + 1);
                    box[3] = Math.max(box[3], y + 1);
                }
            }
        }
        return box;
    }

    static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    // ---- Issue 3: SpriteFrame through its callers ----

    /**
     * A sheet as Engine.createSprite builds it (Images per palette, raw data dropped) and the same
     * entry loaded under a no-build id (drawn from raw data, as the scene sheets are) draw the same
     * pixels, in the box getFrameBounds gives, for every flag value; Sequencer plays an animation
     * of the game's button sheet frame by frame, once or looping.
     */
    public static class SheetsAndAnimations implements Runnable {
        public void run() {
            Player.toMainMenu();
            Player.onGameThread(new Runnable() {
                public void run() {
                    // "/19" entry 1, the soft-key icons (frames 0 "M" and 2 "<", 20x14; 11 =
                    // 320x24 drawn above its point): under id 17 Images are built, id 1 keeps raw
                    // data (Engine's no-build list).
                    Engine.openResource("/19");
                    SpriteFrame built = Engine.createSprite(1, 17);
                    SpriteFrame raw = Engine.createSprite(1, 1);
                    Engine.closeResource();
                    int[] frames = {0, 2, 11};
                    for (int i = 0; i < frames.length; i++) {
                        int f = frames[i];
                        for (int flags = 0; flags < 8; flags++) {
                            Image a = blank(360, 360);
                            Image b = blank(360, 360);
                            built.paintFrame(a.getGraphics(), f, 20, 30, flags, 0, 0);
                            raw.paintFrame(b.getGraphics(), f, 20, 30, flags, 0, 0);
                            int[] bounds = new int[4];
                            built.getFrameBounds(bounds, f, 20, 30, flags, 0);
                            int[] box = ink(a);
                            String where = "frame " + f + " flags " + flags;
                            Assert.assertNotNull(where + " draws nothing", box);
                            Assert.assertArrayEquals(where + " box", new int[] {bounds[0], bounds[1],
                                    bounds[0] + bounds[2], bounds[1] + bounds[3]}, box);
                            Assert.assertArrayEquals(where + ": built and raw differ", pixels(a), pixels(b));
                        }
                    }
                    Image c = blank(360, 60);
                    built.paintFrame(c.getGraphics(), 11, 20, 40, 0, 0, 0);
                    Assert.assertArrayEquals("frame 11 above its point", new int[] {20, 16, 340, 40}, ink(c));
                }
            });
            // Anim 0 of the button sheet: frames 2, 3, 4 for 2 ticks (124 ms) each.
            Sequencer seq = new Sequencer(Engine.buttonSheet, 0, 0);
            Assert.assertTrue("no animation counts as done", seq.isDone());
            seq.play(0, 1);
            Assert.assertEquals(2, seq.getTile());
            seq.update(124);
            Assert.assertEquals("time counts from the next update", 2, seq.getTile());
            seq.update(0);
            Assert.assertEquals(3, seq.getTile());
            seq.play(0, 1);
            Assert.assertEquals("replaying the running animation keeps its place", 3, seq.getTile());
            seq.update(300);
            seq.update(0);
            Assert.assertEquals(4, seq.getTile());
            Assert.assertTrue("played once", seq.isDone());
            seq.update(1000);
            Assert.assertEquals("a finished animation stays on its last frame", 4, seq.getTile());
            seq.play(0, 0);
            Assert.assertEquals("a finished animation restarts", 2, seq.getTile());
            for (int i = 0; i < 3; i++) {
                seq.update(124);
            }
            seq.update(0);
            Assert.assertEquals("loops back to its first frame", 2, seq.getTile());
            Assert.assertFalse("a looping animation is never done", seq.isDone());
        }
    }

    @Test
    public void sheetsDrawInTheirBoxesAndAnimationsPlay() throws Exception {
        Emulator.play(SheetsAndAnimations.class);
    }

    /**
     * The game's main font (Engine.menuSprite: char map, charGap, outline as the loading script
     * sets them): drawString honours its anchors, measured widths match what is drawn and skip
     * palette escapes, a Gauge label lands on its anchor point, and wrapText (the about/help page
     * at width 236) breaks greedily at spaces, always at '\n', inside a word too long for a line,
     * with drawPage drawing the block above a bottom anchor.
     */
    public static class FontText implements Runnable {
        public void run() {
            Player.toMainMenu();
            Player.onGameThread(new Runnable() {
                public void run() {
                    SpriteFrame font = Engine.menuSprite;
                    String s = "Hello World";
                    int w = Engine.measureWidth(font, s);
                    int h = font.getHeight();
                    Image img = blank(320, 100);
                    font.drawString(img.getGraphics(), s, 100, 40, Graphics.LEFT | Graphics.TOP);
                    int[] box = ink(img);
                    Assert.assertTrue("left/top " + box[0] + "," + box[1], box[0] >= 99 && box[0] <= 102 && box[1] >= 39);
                    Assert.assertTrue("inside the line box " + box[3], box[3] <= 40 + h + 1);
                    Assert.assertTrue("drawn width " + (box[2] - box[0]) + " measured " + w, Math.abs(box[2] - box[0] - w) <= 3);

                    img = blank(320, 100);
                    font.drawString(img.getGraphics(), s, 200, 40, Graphics.RIGHT | Graphics.TOP);
                    box = ink(img);
                    Assert.assertTrue("right edge " + box[2], box[2] >= 197 && box[2] <= 202);

                    img = blank(320, 100);
                    font.drawString(img.getGraphics(), "Hello gyp", 160, 40, Graphics.HCENTER | Graphics.BOTTOM);
                    box = ink(img);
                    Assert.assertTrue("centre " + (box[0] + box[2]) / 2, Math.abs((box[0] + box[2]) / 2 - 160) <= 2);
                    Assert.assertTrue("bottom " + box[3] + " (height " + h + ")", box[3] <= 41 && box[3] >= 40 - 3);

                    img = blank(320, 100);
                    font.drawString(img.getGraphics(), "HIH", 100, 40, Graphics.LEFT | Graphics.BASELINE);
                    box = ink(img);
                    Assert.assertTrue("baseline " + box[3], Math.abs(box[3] - 40) <= 2);

                    // "\\1" switches the palette for the rest of the text, takes no width, and the
                    // palette set before is back afterwards.
                    Assert.assertEquals(w, Engine.measureWidth(font, "\\1Hello \\0World"));
                    font.setPalette(0);
                    font.drawString(blank(320, 100).getGraphics(), "\\1Hello", 10, 10, 0);
                    Assert.assertEquals(0, font.getPalette());

                    // A label (MenuItem's kind) drawn by Gauge.paint at its anchor point: 16 = centre.
                    Gauge label = new Gauge(8, (short) 20, (short) 1000, null, font, new Color(0xFFFFFF), true, (byte) 16);
                    label.setText(s);
                    label.setWidth(200);
                    label.position.set(160, 50);
                    Painter painter = new Painter();
                    img = blank(320, 100);
                    painter.graphics = img.getGraphics();
                    label.paint(painter);
                    box = ink(img);
                    Assert.assertTrue("label centre " + (box[0] + box[2]) / 2 + "," + (box[1] + box[3]) / 2,
                            Math.abs((box[0] + box[2]) / 2 - 160) <= 2 && Math.abs((box[1] + box[3]) / 2 - 50) <= 3);
                    // The wrapping label (draw mode 2) draws its text as well.
                    Gauge wrapped = new Gauge(8, font, s, new Color(0xFFFFFF), true, (byte) 16);
                    wrapped.position.set(160, 50);
                    img = blank(320, 100);
                    painter.graphics = img.getGraphics();
                    wrapped.paint(painter);
                    Assert.assertNotNull("wrapped label drawn", ink(img));

                    String longWord = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
                    String text = Engine.getString(35) + " " + Engine.getString(36) + "\n" + longWord + " end of it";
                    short[] lines = font.wrapText(text, 236, false);
                    int n = lines[0];
                    boolean newlineBreak = false;
                    boolean wordBreak = false;
                    int widest = 0;
                    Assert.assertEquals(0, lines[1]);
                    Assert.assertEquals(text.length(), lines[2 + 3 * (n - 1)]);
                    for (int k = 0; k < n; k++) {
                        int start = lines[1 + 3 * k];
                        int end = lines[2 + 3 * k];
                        int lw = lines[3 + 3 * k];
                        widest = Math.max(widest, lw);
                        String line = text.substring(start, end);
                        Assert.assertTrue("line " + k + " '" + line + "' is " + lw + " wide", lw <= 236);
                        Assert.assertEquals("line " + k + " width", Engine.measureWidth(font, line), lw);
                        if (k == n - 1) {
                            break;
                        }
                        int next = lines[1 + 3 * (k + 1)];
                        char c = text.charAt(end);
                        if (c == '\n') {
                            newlineBreak = true;
                            Assert.assertEquals(end + 1, next);
                        } else if (c == ' ') {
                            Assert.assertEquals(end + 1, next);
                            // Greedy: the next word would not have fitted on this line.
                            int e = end + 1;
                            while (e < text.length() && text.charAt(e) != ' ' && text.charAt(e) != '\n') {
                                e++;
                            }
                            Assert.assertTrue("line " + k + " breaks early", Engine.measureWidth(font, text.substring(start, e)) > 236);
                        } else {
                            wordBreak = true;
                            Assert.assertEquals("nothing lost inside a word", end, next);
                            Assert.assertTrue("line " + k + " breaks a word that fits", line.indexOf(' ') < 0);
                        }
                    }
                    Assert.assertTrue(newlineBreak && wordBreak && n >= 4);
                    font.measureString(null, lines);
                    Assert.assertEquals(widest, SpriteFrame.measuredWidth);
                    Assert.assertEquals("newlines only", 2, font.wrapText(text, 236, true)[0]);

                    // drawPage as the dialogs use it (anchor 33: centred, block above y).
                    img = blank(320, 240);
                    font.drawPage(img.getGraphics(), text, lines, 160, 200, 0, -1, 33, -1);
                    box = ink(img);
                    int block = n * font.getLineHeight() + (n - 1) * font.getLineSpacing();
                    Assert.assertTrue("block " + box[1] + ".." + box[3] + ", " + block + " high",
                            box[3] <= 201 && box[1] >= 200 - block - 1 && box[1] <= 200 - block + 4);
                }
            });
        }
    }

    @Test
    public void fontAnchorsWidthsAndWrapBreaks() throws Exception {
        Emulator.play(FontText.class);
    }

    // ---- Issue 4: the shared widgets' rules ----

    /**
     * Timer expiry (Gauge type 0), the effects Entity.update advances (blink, move, colour fade),
     * list navigation with paging and wrap (MenuList), and view scrolling with its bars (Screen).
     */
    public static class WidgetRules implements Runnable {
        public void run() {
            Player.toMainMenu();

            // Timer: counts down only while started; complete at 0; percent on 0..256.
            Gauge timer = new Gauge(0, 1000);
            timer.update(500);
            Assert.assertEquals("not started", 1000, timer.getValue());
            timer.start();
            timer.update(400);
            Assert.assertEquals(600, timer.getValue());
            Assert.assertEquals(102, timer.getPercent());
            timer.stop();
            timer.update(400);
            Assert.assertEquals("stopped", 600, timer.getValue());
            Assert.assertFalse(timer.isComplete());
            timer.start();
            timer.update(700);
            Assert.assertTrue(timer.isComplete());
            Assert.assertEquals(256, timer.getPercent());
            timer.reset();
            Assert.assertTrue(timer.getValue() == 1000 && !timer.isActive());

            // Blink (the tooltip's Sprite(600, 200, true)): hidden for a period, shown for the
            // next; a long frame counts as one period; at the end it rests shown (or hidden).
            Gauge label = new Gauge(8, (short) 20, (short) 1000, null, Engine.menuSprite, new Color(0xFFFFFF), true, (byte) 16);
            Sprite blink = new Sprite(600, 200, true);
            label.startEffect(blink);
            blink.rewind();
            label.update(100);
            Assert.assertFalse(label.visible);
            label.update(100);
            Assert.assertTrue(label.visible);
            label.update(1000);
            Assert.assertFalse("a long frame counts one period", label.visible);
            label.update(200);
            label.update(200);
            Assert.assertTrue(blink.isFinished() && label.visible);
            Sprite hide = new Sprite(600, 200, false);
            label.startEffect(hide);
            hide.rewind();
            for (int i = 0; i < 8; i++) {
                label.update(100);
            }
            Assert.assertFalse("ends hidden", label.visible);

            // Move (Gauge.startExpand's kind, 200 ms): between the ends, then at the end for good.
            Gauge box = new Gauge(8, (short) 20, (short) 1000, null, Engine.menuSprite, new Color(0xFFFFFF), true, (byte) 9);
            Sprite move = new Sprite(new Point(0, -40), new Point(100, 0), 200, 256);
            box.startEffect(move);
            move.rewind();
            box.update(100);
            Assert.assertTrue("halfway " + box.position.x + "," + box.position.y,
                    box.position.x > 0 && box.position.x < 100 && box.position.y > -40 && box.position.y < 0);
            box.update(100);
            box.update(100);
            Assert.assertTrue(move.isFinished() && box.position.x == 100 && box.position.y == 0);

            // Colour fade (the answer boxes' flash): writes the target colour until it is the end.
            Color target = new Color(0x000000);
            box.startEffect(new Sprite(target, new Color(0xC08040), 500));
            box.effect.rewind();
            box.update(250);
            box.update(0);
            Assert.assertTrue("mid fade " + target.red, target.red > 0 && target.red < 0xC0);
            for (int i = 0; i < 4; i++) {
                box.update(250);
            }
            Assert.assertTrue(target.red == 0xC0 && target.green == 0x80 && target.blue == 0x40);

            // List: 6 rows, 4 to a page, row 2 disabled; down and up skip it, page with the
            // selection and wrap at both ends.
            MenuList list = new MenuList(true, Engine.menuSprite, (byte) 1, true, (byte) 1);
            list.applyLayout();
            MenuItem[] rows = new MenuItem[6];
            for (int i = 0; i < 6; i++) {
                rows[i] = list.addItem("Row " + i);
            }
            rows[2].enabled = false;
            Assert.assertSame("the first row is selected", rows[0], list.getSelectedItem());
            list.moveDown();
            Assert.assertSame(rows[3], list.moveDown());
            Assert.assertEquals(0, Player.intField(list, "firstVisible"));
            list.moveDown();
            Assert.assertEquals("the page follows the selection", 1, Player.intField(list, "firstVisible"));
            list.moveDown();
            Assert.assertSame(rows[0], list.moveDown());
            Assert.assertEquals("wraps to the top page", 0, Player.intField(list, "firstVisible"));
            Assert.assertSame(rows[5], list.moveUp());
            Assert.assertEquals("wraps to the last page", 2, Player.intField(list, "firstVisible"));
            list.moveUp();
            list.moveUp();
            Assert.assertSame("up skips the disabled row", rows[1], list.moveUp());
            Assert.assertEquals("the page follows upwards", 1, Player.intField(list, "firstVisible"));
            Assert.assertSame("a disabled row cannot be selected", rows[1], list.select(2));
            Assert.assertTrue(rows[1].selected && !rows[5].selected && !rows[0].selected);
            // A row removed above the selection: the selection keeps its row, so up wraps.
            list.removeItem(rows[0]);
            Assert.assertSame(rows[5], list.moveUp());
            // Painted inside a caller's clip, the paged list leaves that clip in place.
            final MenuList paged = list;
            Player.onGameThread(new Runnable() {
                public void run() {
                    Painter painter = new Painter();
                    painter.graphics = CoreTest.blank(320, 240).getGraphics();
                    painter.pushClip(0, 0, 100, 100);
                    paged.paint(painter);
                    Assert.assertEquals("the caller's clip stays", 0, Player.intField(painter, "clipDepth"));
                }
            });
            // Lightening a full channel stays within a byte.
            Assert.assertEquals(255, new Color(0xFF0000).adjustInto(new Color(), 272).red);

            // View: scroll kept inside the content; bars follow and show only when needed; a
            // move marks the view for a full repaint until the next update.
            Screen view = new Screen(false);
            view.setRect(0, 0, 100, 50);
            view.contentWidth = 300;
            view.contentHeight = 60;
            Gauge across = new Gauge(2, true, (byte) 0, (byte) 9);
            Gauge down = new Gauge(2, false, (byte) 0, (byte) 9);
            view.add(across);
            view.add(down);
            view.add(label);
            view.scrollTo(500, -5);
            Assert.assertTrue(view.scroll.x == 200 && view.scroll.y == 0 && view.hasMoved());
            Assert.assertTrue(across.visible && across.viewStart == 200 && across.total == 300 && across.viewLength == 100);
            Assert.assertTrue(down.visible);
            hide.rewind();
            label.visible = true;
            view.update(100);
            Assert.assertFalse(view.hasMoved());
            Assert.assertFalse("children are updated with the view", label.visible);
            view.contentWidth = 150;
            view.contentHeight = 40;
            view.layout();
            Assert.assertTrue(view.scroll.x == 50 && !down.visible && across.visible);
        }
    }

    @Test
    public void timersEffectsListsAndViews() throws Exception {
        Emulator.play(WidgetRules.class);
    }
}
