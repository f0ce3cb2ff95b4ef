import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * The resource packs as the game reads them: every entry the code reads opens and decodes
 * through Engine's own readers, in the order the code reads it, and every string id the code
 * reads is in the bank it is read from. The reads run on the game's display thread between two
 * frames (Engine's reader state is static and shared with the running game), after the main
 * menu is up.
 */
public class PacksTest {

    @After
    public void end() throws Exception {
        Emulator.end();
    }

    /*
     * Every read of a pack in the code (grep of openResource/createSprite/loadObject/readEntry/
     * loadImage/loadStringResource/archiveName in src/main/java, GameScreen* files being out of
     * the build), one row per open, the entries in the order that code reads them:
     * {pack, kind, entry, sprite id, ...} with kind S createSprite, O loadObject, R readEntry.
     * Engine.loadGame: /2 S0 O2, /9 S8 S6 S7, /10 S4; loading script (GameState runStateStep):
     * /2 S1 O2, /1 O0 O1 O2, /19 S1 S6 S10, /20 S5 S1 S2 S3, /18 S4, /19 S5, /19 S4 S11,
     * /15 R10, /19 S4, /20 S6, /19 S3, /19 S2; world map: /4 S0 S1; LevelScene: /6 /7 /8 S0,
     * /8 S1; Engine.loadResources: /3 R0..R34; sub-maps: archiveName(i) S0.
     */
    static final Object[][] READS = {
        {"/2", "S", 0, 6, "O", 2, 0}, {"/9", "S", 8, 11, "S", 6, 9, "S", 7, 10}, {"/10", "S", 4, 17},
        {"/2", "S", 1, 7, "O", 2, 0}, {"/1", "O", 0, 0, "O", 1, 0, "O", 2, 0},
        {"/19", "S", 1, 5, "S", 6, 8, "S", 10, 12}, {"/20", "S", 5, 17, "S", 1, 21, "S", 2, 22, "S", 3, 23},
        {"/18", "S", 4, 0}, {"/19", "S", 5, 4}, {"/19", "S", 4, 14, "S", 11, 25}, {"/15", "R", 10, 0},
        {"/19", "S", 3, 2}, {"/19", "S", 2, 3}, {"/20", "S", 6, 19}, {"/4", "S", 0, 24, "S", 1, 24},
        {"/6", "S", 0, 1}, {"/7", "S", 0, 1}, {"/8", "S", 0, 1, "S", 1, 0},
    };

    /** Checks a sheet decoded whole: plausible frame sizes, and every animation playable. */
    static void checkSheet(String where, SpriteFrame sheet) {
        int frames = ((short[]) Player.field(sheet, "frameW")).length;
        Assert.assertTrue(where + " has no frames", frames > 0);
        for (int f = 0; f < frames; f++) {
            Assert.assertTrue(where + " frame " + f + " size " + sheet.getFrameWidth(f) + "x" + sheet.getFrameHeight(f),
                    sheet.getFrameWidth(f) <= 640 && sheet.getFrameHeight(f) <= 480);
        }
        int anims = ((short[][]) Player.field(sheet, "animTiles")).length;
        for (int a = 0; a < anims; a++) {
            // Sequencer never leaves its update loop on an empty animation or a 0 duration.
            Assert.assertTrue(where + " anim " + a + " is empty", sheet.getFrameCount(a) > 0);
            for (int i = 0; i < sheet.getFrameCount(a); i++) {
                Assert.assertTrue(where + " anim " + a + " frame " + i, sheet.getFrameDuration(a, i) > 0
                        && sheet.getFrameTile(a, i) < frames);
            }
        }
    }

    /** Bytes of an entry read alone, from a freshly opened pack. */
    static byte[] alone(String pack, int entry) {
        Engine.openResource("/3");
        Engine.closeResource();
        Engine.openResource(pack);
        byte[] data = Engine.readEntry(entry);
        Engine.closeResource();
        return data;
    }

    public static class EveryEntryDecodes implements Runnable {
        public void run() {
            Player.toMainMenu();
            Player.onGameThread(new Runnable() {
                public void run() {
                    for (int r = 0; r < READS.length; r++) {
                        Object[] row = READS[r];
                        String pack = (String) row[0];
                        // The reads of one open, in the code's order (seeks forward, back and past
                        // a loadObject), must give what each entry gives when read alone.
                        Object[] got = new Object[row.length];
                        Engine.openResource(pack);
                        for (int i = 1; i < row.length; i += 3) {
                            int entry = ((Integer) row[i + 1]).intValue();
                            if ("S".equals(row[i])) {
                                got[i] = Engine.createSprite(entry, ((Integer) row[i + 2]).intValue());
                            } else if ("O".equals(row[i])) {
                                got[i] = Engine.loadObject(entry);
                            } else {
                                got[i] = Engine.readEntry(entry);
                            }
                        }
                        Engine.closeResource();
                        for (int i = 1; i < row.length; i += 3) {
                            int entry = ((Integer) row[i + 1]).intValue();
                            String where = pack + " entry " + entry;
                            Assert.assertTrue(where + " is empty", alone(pack, entry).length > 0);
                            if ("S".equals(row[i])) {
                                checkSheet(where, (SpriteFrame) got[i]);
                            } else if ("O".equals(row[i])) {
                                Assert.assertTrue(where + " gives " + got[i], got[i] instanceof int[] || got[i] instanceof short[]);
                                Engine.openResource(pack);
                                Object again = Engine.loadObject(entry);
                                Engine.closeResource();
                                Assert.assertTrue(where + " read in order differs",
                                        got[i] instanceof int[] ? Arrays.equals((int[]) got[i], (int[]) again)
                                                : Arrays.equals((short[]) got[i], (short[]) again));
                            } else {
                                Assert.assertArrayEquals(where + " read in order differs", alone(pack, entry), (byte[]) got[i]);
                            }
                        }
                    }
                    // The char map: ascending char codes, one per glyph frame of both fonts.
                    Engine.openResource("/2");
                    SpriteFrame small = Engine.createSprite(0, 6);
                    SpriteFrame main = Engine.createSprite(1, 7);
                    short[] map = (short[]) Engine.loadObject(2);
                    Engine.closeResource();
                    for (int k = 1; k < map.length; k++) {
                        Assert.assertTrue("char map not ascending at " + k, map[k] > map[k - 1]);
                    }
                    Assert.assertEquals(map.length, ((short[]) Player.field(small, "frameW")).length);
                    Assert.assertEquals(map.length, ((short[]) Player.field(main, "frameW")).length);
                    Assert.assertTrue(main.getHeight() > 0 && main.getAscent() <= main.getHeight());
                    // Sounds: all 35 slots read (empty ones are silence).
                    Engine.openResource("/3");
                    for (int i = 0; i < 35; i++) {
                        Engine.readEntry(i);
                    }
                    Engine.closeResource();
                    // Sliding-puzzle pictures (GameState: loadImage("/15", randomInt(10))).
                    for (int i = 0; i < 10; i++) {
                        javax.microedition.lcdui.Image picture = Engine.loadImage("/15", i);
                        Assert.assertTrue("/15 picture " + i, picture.getWidth() > 0 && picture.getHeight() > 0);
                    }
                    // Level sub-maps: frame 1's list 0 holds the sub-level positions the map walks
                    // (4, and 1 on the last level), list p + 1 the path to sub-level p.
                    for (int i = 0; i < 10; i++) {
                        Engine.openResource(Engine.archiveName(i));
                        SpriteFrame map2 = Engine.createSprite(0, i + 27);
                        Engine.closeResource();
                        checkSheet(Engine.archiveName(i), map2);
                        int levels = map2.countMarkers(1, 0);
                        Assert.assertEquals(Engine.archiveName(i) + " sub-levels", i == 9 ? 1 : 4, levels);
                        for (int p = 0; p < levels; p++) {
                            Assert.assertTrue(Engine.archiveName(i) + " path " + p, map2.countMarkers(1, p + 1) > 0);
                        }
                    }
                }
            });
        }
    }

    @Test
    public void everyEntryTheGameReadsDecodes() throws Exception {
        Emulator.play(EveryEntryDecodes.class);
    }

    /*
     * Main-bank ids read through non-literal expressions (the literal ones, getString(N), are
     * scanned from src/main/java at test time): 2..6 mini-game names (i + 2, i < 5), 18/19
     * winner (msgId), 23..32 level names (23 + level), 35..58 level intro pages (the
     * errmsg2..errmsg1 pairs of the loading script), 62..88 unit/option names (getOptionText
     * = 62 + unit id 0..26), 98..115 achievement names and 116..133 their descriptions (18),
     * 142/143/146/161 confirm titles (textId), 144/145 yes/no (yesNoIds), 149..153
     * difficulties (i + 149, i < 5).
     */
    static final int[][] MAIN_RANGES = {
        {2, 6}, {18, 19}, {23, 32}, {35, 58}, {62, 88}, {98, 133}, {142, 146}, {149, 153}, {161, 161},
    };

    /** Literal ids of getString(N) calls in the build's sources. */
    static Vector literalIds() throws Exception {
        File dir = new File(System.getProperty("user.dir"), "src/main/java");
        if (!dir.isDirectory()) {
            dir = new File("/work/main/src/main/java");
        }
        Pattern call = Pattern.compile("getString\\((\\d+)\\)");
        Vector ids = new Vector();
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (!files[i].getName().endsWith(".java") || files[i].getName().startsWith("GameScreen")) {
                continue;
            }
            BufferedReader in = new BufferedReader(new FileReader(files[i]));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                Matcher m = call.matcher(line);
                while (m.find()) {
                    ids.addElement(Integer.valueOf(m.group(1)));
                }
            }
            in.close();
        }
        Assert.assertTrue("no getString calls found in " + dir, ids.size() > 50);
        return ids;
    }

    static void checkString(String bank, int id) {
        String s = Engine.getString(id);
        Assert.assertTrue(bank + " string " + id + " is missing: " + s,
                s != null && s.length() > 0 && !s.equals("Text " + id));
    }

    public static class EveryStringIdExists implements Runnable {
        public void run() {
            Player.toMainMenu();
            final Vector literal;
            try {
                literal = literalIds();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            Player.onGameThread(new Runnable() {
                public void run() {
                    String[] mainBanks = {"/11", "/21"};
                    for (int b = 0; b < mainBanks.length; b++) {
                        Engine.loadStringResource(mainBanks[b], 0);
                        for (int i = 0; i < literal.size(); i++) {
                            checkString(mainBanks[b], ((Integer) literal.elementAt(i)).intValue());
                        }
                        for (int r = 0; r < MAIN_RANGES.length; r++) {
                            for (int id = MAIN_RANGES[r][0]; id <= MAIN_RANGES[r][1]; id++) {
                                checkString(mainBanks[b], id);
                            }
                        }
                    }
                    // About bank (MenuScreen.openInfo): text 0 with the version placeholder, and
                    // the credit lines getOptionText(slotList[i]).
                    Engine.loadStringResource("/21", 1);
                    checkString("about", 0);
                    Assert.assertTrue(Engine.getString(0).indexOf("<number>") >= 0);
                    for (int i = 0; i < Engine.slotList.length; i++) {
                        checkString("about", 62 + Engine.slotList[i]);
                    }
                    // Help bank: page title/body pairs helpTextBase + 2 * page (+ 1), helpTextBase 0
                    // with 3 pages and 6 with 6 pages, so ids 0..17; topic names 20..22.
                    Engine.loadStringResource("/21", 2);
                    for (int id = 0; id <= 17; id++) {
                        checkString("help", id);
                    }
                    for (int id = 20; id <= 22; id++) {
                        checkString("help", id);
                    }
                    // An id past the table gives null, as getString's callers expect.
                    Assert.assertNull(Engine.getString(100000));
                    Engine.loadStringResource("/21", 0);
                }
            });
        }
    }

    @Test
    public void everyStringIdTheCodeReadsExists() throws Exception {
        Emulator.play(EveryStringIdExists.class);
    }
}
