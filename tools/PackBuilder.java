/*
 * PackBuilder: builds the game's resource packs from plain text sources.
 *
 *   java tools/PackBuilder.java src/main/resources-src target/classes
 *
 * Java SE 17 single-file program, headless (java.awt is used only to draw font glyphs and the
 * placeholder pictures). It writes extension-less files at the output root ("/1", "/2", ...),
 * in the formats Engine reads (Engine.openResource/readSection/seekResource/readEntry/
 * loadObject/readObject/loadStringResource):
 *
 *   pack    u16 entryCount, u16 sectionCount (always 1), u16 firstEntry (0),
 *           u32 offset[entryCount + 1] (absolute in the file), then the entries.
 *           A non-empty entry is one type byte (0) and its payload; an empty entry has no bytes.
 *   object  readObject encoding: header u8 (kind = h & 7, wide length = h & 8, type = h >> 4),
 *           length u8 (or u16 when wide), elements (written here: kind 0 byte[], 1 short[] of
 *           16-bit values, 2 int[] of 32-bit values).
 *   strings i32 count, i32 endOffset[count], UTF-8 bytes.
 *   sprite  SpriteFrame blob, the layout SpriteFrame.load reads (written by spriteBlob below).
 *
 * Source layout (src/main/resources-src):
 *   packs.txt        one block per pack: "pack /NAME" then one line per entry, in entry order:
 *                      sprite SHEET       a sheet from sprites.txt
 *                      obj TABLE          a readObject value from tables.txt
 *                      raw TABLE          the bytes of a "bytes" table from tables.txt
 *                      strings FILE       strings/FILE.txt as a string table
 *                      png IMAGE          a picture from images.txt, as PNG bytes
 *                      empty [xN]         an empty entry (N of them)
 *   sprites.txt      placeholder sheets: "sheet NAME", then
 *                      frames N W H [OX OY]      N blank frames of W x H, drawn with offset OX,OY
 *                      frame I W H [OX OY]       overrides frame I
 *                      anims N                   N one-frame animations, anim i shows frame i % frames
 *                                                (default 8)
 *                      anim I F:D F:D ...        animation I: frame F for D ticks, ...
 *                      markers I x,y x,y | x,y   marker lists of frame I ("|" starts the next list)
 *                      palettes N                palette count (default 1)
 *                      font SIZE [bold] [outline] the sheet is a font: one glyph frame per char of
 *                                                the char map, drawn with java.awt at SIZE px;
 *                                                outline = the game outlines it (setOutline), so
 *                                                its glyphs get no shadow column
 *                      color [I[-J]] SPEC        how the frames (all, or frames I..J) are drawn:
 *                                                0xRRGGBB = a solid block in that colour with a
 *                                                darker 1-px border, line:0xRRGGBB = only the
 *                                                1-px border (for frames drawn over text),
 *                                                hues = a block whose hue follows the frame index,
 *                                                none = blank (default for a sheet: grey blocks)
 *                      label I[-J] TEXT          TEXT written in the middle of the frames (one
 *                                                word; "#" = the frame's index)
 *   tables.txt       "TYPE NAME values..." per line (a line ending in "\" continues):
 *                      bytes/shorts/ints NAME v v v   byte[] / short[] / int[] (decimal or 0x..);
 *                                                     a "bytes" table also serves "raw" entries
 *                      charmap NAME                   short[] of every char code the fonts carry,
 *                                                     ascending: glyph frame k draws charmap[k]
 *   strings/*.txt    "ID=text" lines; "\n" is a newline and "\\" a backslash; any other backslash
 *                    is kept (the game's "\1" ... "\0" palette switches, GameState.5's "\q").
 *                    Ids not listed get the label "Text ID", so no id up to the highest is empty.
 *                    "@include FILE" first copies every line of strings/FILE.txt (used to lay the
 *                    about and help banks over the main bank).
 *   images.txt       "image NAME W H HUE LABEL": a placeholder picture (a coloured board with
 *                    rings, stripes and its label) encoded as PNG.
 *
 * Placeholders: every sprite frame is a plain block (see "color") of a plausible size for the
 * 320x240 layout, so each screen shows its backgrounds, panels, cursors and pieces; palette p > 0
 * of a sheet turns the block colours' hue by p * 120 degrees; the fonts carry real glyphs; the pictures are generated boards; the
 * sounds ("/3") are empty entries (silence); the string texts are short texts written from the
 * code's comments and use.
 */

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.imageio.ImageIO;

public class PackBuilder {

    static Path src;
    static Path out;
    static final Map<String, Sheet> sheets = new LinkedHashMap<>();
    static final Map<String, String[]> tables = new LinkedHashMap<>();
    static final Map<String, String[]> images = new LinkedHashMap<>();
    static final Map<String, TreeMap<Integer, String>> banks = new LinkedHashMap<>();
    static TreeSet<Integer> charSet;
    static int fontAscent;

    /** A placeholder sprite sheet as described in sprites.txt. */
    static class Sheet {
        String name;
        int defW = 16, defH = 16, defOx = 0, defOy = 0, count = 1;
        TreeMap<Integer, int[]> frames = new TreeMap<>();
        TreeMap<Integer, List<List<int[]>>> markers = new TreeMap<>();
        int animCount = 8;
        TreeMap<Integer, List<int[]>> anims = new TreeMap<>();
        int palettes = 1;
        int fontSize = 0;
        boolean bold;
        boolean outline;
        String color = "0x808080";
        TreeMap<Integer, String> colors = new TreeMap<>();
        TreeMap<Integer, String> labels = new TreeMap<>();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        src = Path.of(args.length > 0 ? args[0] : "src/main/resources-src");
        out = Path.of(args.length > 1 ? args[1] : "target/classes");
        Files.createDirectories(out);
        readSprites();
        readTables();
        readImages();
        File[] files = src.resolve("strings").toFile().listFiles();
        if (files != null) {
            for (File f : files) {
                String n = f.getName();
                if (n.endsWith(".txt")) banks.put(n.substring(0, n.length() - 4), null);
            }
        }
        for (String b : new ArrayList<>(banks.keySet())) bank(b);
        // The char map holds every character of every bank plus printable ASCII.
        charSet = new TreeSet<>();
        for (int c = 32; c < 127; c++) charSet.add(c);
        for (TreeMap<Integer, String> m : banks.values())
            for (String s : m.values())
                for (int i = 0; i < s.length(); i++)
                    if (s.charAt(i) >= 32) charSet.add((int) s.charAt(i));
        buildPacks();
    }

    // ---------------------------------------------------------------- source parsing

    static List<String> lines(String name) throws IOException {
        List<String> res = new ArrayList<>();
        StringBuilder cont = null;
        for (String l : Files.readAllLines(src.resolve(name), StandardCharsets.UTF_8)) {
            String t = l.strip();
            if (cont != null) {
                cont.append(' ').append(t);
                t = cont.toString();
                cont = null;
            }
            if (t.endsWith("\\") && !t.startsWith("#")) {
                cont = new StringBuilder(t.substring(0, t.length() - 1));
                continue;
            }
            if (t.isEmpty() || t.startsWith("#")) continue;
            res.add(t);
        }
        return res;
    }

    static int num(String s) {
        s = s.trim();
        boolean neg = s.startsWith("-");
        if (neg) s = s.substring(1);
        int v = s.startsWith("0x") || s.startsWith("0X") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
        return neg ? -v : v;
    }

    static void readSprites() throws IOException {
        Sheet sh = null;
        for (String l : lines("sprites.txt")) {
            String[] w = l.split("\\s+");
            switch (w[0]) {
                case "sheet":
                    sh = new Sheet();
                    sh.name = w[1];
                    sheets.put(sh.name, sh);
                    break;
                case "frames":
                    sh.count = num(w[1]);
                    sh.defW = num(w[2]);
                    sh.defH = num(w[3]);
                    if (w.length > 5) {
                        sh.defOx = num(w[4]);
                        sh.defOy = num(w[5]);
                    }
                    break;
                case "frame": {
                    int i = num(w[1]);
                    int[] f = {num(w[2]), num(w[3]), w.length > 5 ? num(w[4]) : 0, w.length > 5 ? num(w[5]) : 0};
                    sh.frames.put(i, f);
                    if (i >= sh.count) sh.count = i + 1;
                    break;
                }
                case "anims":
                    sh.animCount = num(w[1]);
                    break;
                case "anim": {
                    int i = num(w[1]);
                    List<int[]> seq = new ArrayList<>();
                    for (int k = 2; k < w.length; k++) {
                        String[] p = w[k].split(":");
                        seq.add(new int[]{num(p[0]), p.length > 1 ? num(p[1]) : 1});
                    }
                    sh.anims.put(i, seq);
                    if (i >= sh.animCount) sh.animCount = i + 1;
                    break;
                }
                case "markers": {
                    int i = num(w[1]);
                    List<List<int[]>> lists = new ArrayList<>();
                    List<int[]> cur = new ArrayList<>();
                    for (int k = 2; k < w.length; k++) {
                        if (w[k].equals("|")) {
                            lists.add(cur);
                            cur = new ArrayList<>();
                            continue;
                        }
                        String[] p = w[k].split(",");
                        cur.add(new int[]{num(p[0]), num(p[1])});
                    }
                    lists.add(cur);
                    sh.markers.put(i, lists);
                    if (i >= sh.count) sh.count = i + 1;
                    break;
                }
                case "palettes":
                    sh.palettes = num(w[1]);
                    break;
                case "font":
                    sh.fontSize = num(w[1]);
                    sh.bold = w.length > 2 && w[2].equals("bold");
                    sh.outline = w[w.length - 1].equals("outline");
                    break;
                case "color":
                    if (w.length == 2) sh.color = w[1];
                    else for (int i : range(w[1])) sh.colors.put(i, w[2]);
                    break;
                case "label":
                    for (int i : range(w[1])) sh.labels.put(i, w[2]);
                    break;
                default:
                    throw new IllegalArgumentException("sprites.txt: " + l);
            }
        }
    }

    /** "I" or "I-J" as the list of indices. */
    static List<Integer> range(String s) {
        int dash = s.indexOf('-', 1);
        int a = num(dash < 0 ? s : s.substring(0, dash)), b = dash < 0 ? a : num(s.substring(dash + 1));
        List<Integer> r = new ArrayList<>();
        for (int i = a; i <= b; i++) r.add(i);
        return r;
    }

    static void readTables() throws IOException {
        for (String l : lines("tables.txt")) {
            String[] w = l.split("[\\s,]+");
            tables.put(w[1], w);
        }
    }

    static void readImages() throws IOException {
        for (String l : lines("images.txt")) {
            String[] w = l.split("\\s+", 6);
            images.put(w[1], w);
        }
    }

    /** Reads strings/NAME.txt (after its @include files) into id -> text. */
    static TreeMap<Integer, String> bank(String name) throws IOException {
        TreeMap<Integer, String> m = banks.get(name);
        if (m != null) return m;
        m = new TreeMap<>();
        for (String l : Files.readAllLines(src.resolve("strings/" + name + ".txt"), StandardCharsets.UTF_8)) {
            if (l.startsWith("#") || l.isBlank()) continue;
            if (l.startsWith("@include ")) {
                m.putAll(bank(l.substring(9).trim()));
                continue;
            }
            int eq = l.indexOf('=');
            m.put(Integer.parseInt(l.substring(0, eq).trim()), unescape(l.substring(eq + 1)));
        }
        banks.put(name, m);
        return m;
    }

    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char d = s.charAt(++i);
                if (d == 'n') b.append('\n');
                else if (d == '\\') b.append('\\');
                else b.append('\\').append(d);
            } else b.append(c);
        }
        return b.toString();
    }

    // ---------------------------------------------------------------- packs

    static void buildPacks() throws IOException {
        String pack = null;
        List<byte[]> entries = null;
        for (String l : lines("packs.txt")) {
            String[] w = l.split("\\s+");
            if (w[0].equals("pack")) {
                if (pack != null) writePack(pack, entries);
                pack = w[1];
                entries = new ArrayList<>();
                continue;
            }
            switch (w[0]) {
                case "empty": {
                    int n = w.length > 1 ? num(w[1].substring(1)) : 1;
                    for (int i = 0; i < n; i++) entries.add(new byte[0]);
                    break;
                }
                case "sprite":
                    entries.add(entry(spriteBlob(need(sheets, w[1]))));
                    break;
                case "obj":
                    entries.add(entry(object(need(tables, w[1]))));
                    break;
                case "raw":
                    entries.add(entry(rawBytes(need(tables, w[1]))));
                    break;
                case "strings":
                    entries.add(entry(stringTable(bank(w[1]))));
                    break;
                case "png":
                    entries.add(entry(png(need(images, w[1]))));
                    break;
                default:
                    throw new IllegalArgumentException("packs.txt: " + l);
            }
        }
        if (pack != null) writePack(pack, entries);
    }

    static <T> T need(Map<String, T> m, String key) {
        T v = m.get(key);
        if (v == null) throw new IllegalArgumentException("no source named " + key);
        return v;
    }

    static byte[] entry(byte[] payload) {
        byte[] e = new byte[payload.length + 1];
        System.arraycopy(payload, 0, e, 1, payload.length);
        return e;
    }

    static void writePack(String name, List<byte[]> entries) throws IOException {
        Out o = new Out();
        int n = entries.size();
        o.u16(n);
        o.u16(1);
        o.u16(0);
        int pos = 6 + 4 * (n + 1);
        for (int i = 0; i <= n; i++) {
            o.i32(pos);
            if (i < n) pos += entries.get(i).length;
        }
        for (byte[] e : entries) o.bytes(e);
        Files.write(out.resolve(name.substring(1)), o.toByteArray());
        System.out.println(name + ": " + n + " entries, " + o.size() + " bytes");
    }

    // ---------------------------------------------------------------- payloads

    static class Out extends ByteArrayOutputStream {
        void u8(int v) { write(v & 0xFF); }
        void u16(int v) { u8(v); u8(v >> 8); }
        void i32(int v) { u16(v); u16(v >> 16); }
        void bytes(byte[] b) { write(b, 0, b.length); }
    }

    static int[] values(String[] w) {
        int[] v = new int[w.length - 2];
        for (int i = 2; i < w.length; i++) v[i - 2] = num(w[i]);
        return v;
    }

    static byte[] rawBytes(String[] w) {
        int[] v = values(w);
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    /** One readObject value: byte[] (kind 0), short[] (kind 1, type 1) or int[] (kind 2, type 2). */
    static byte[] object(String[] w) {
        int[] v;
        int kind;
        switch (w[0]) {
            case "bytes": kind = 0; v = values(w); break;
            case "shorts": kind = 1; v = values(w); break;
            case "ints": kind = 2; v = values(w); break;
            case "charmap": {
                kind = 1;
                v = new int[charSet.size()];
                int i = 0;
                for (int c : charSet) v[i++] = c;
                break;
            }
            default: throw new IllegalArgumentException("tables.txt: " + w[0]);
        }
        Out o = new Out();
        boolean wide = v.length > 255;
        o.u8((kind << 4) | kind | (wide ? 8 : 0));
        if (wide) o.u16(v.length); else o.u8(v.length);
        for (int x : v) {
            if (kind == 0) o.u8(x);
            else if (kind == 1) o.u16(x);
            else o.i32(x);
        }
        return o.toByteArray();
    }

    static byte[] stringTable(TreeMap<Integer, String> m) {
        int count = m.isEmpty() ? 0 : m.lastKey() + 1;
        byte[][] s = new byte[count][];
        for (int i = 0; i < count; i++) {
            String t = m.get(i);
            if (t == null || t.isEmpty()) t = "Text " + i;
            s[i] = t.getBytes(StandardCharsets.UTF_8);
        }
        Out o = new Out();
        o.i32(count);
        int end = 0;
        for (byte[] b : s) {
            end += b.length;
            o.i32(end);
        }
        for (byte[] b : s) o.bytes(b);
        return o.toByteArray();
    }

    static byte[] png(String[] w) throws IOException {
        int width = num(w[2]), height = num(w[3]);
        float hue = num(w[4]) / 360f;
        String label = w.length > 5 ? w[5] : "";
        BufferedImage im = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        for (int y = 0; y < height; y += 6) {
            g.setColor(Color.getHSBColor(hue + 0.15f * y / height, 0.55f, 0.95f - 0.45f * y / height));
            g.fillRect(0, y, width, 6);
        }
        // rings and a grid make every part of the picture look different, so the sliding tiles
        // can be told apart
        for (int r = Math.max(width, height); r > 0; r -= 18) {
            g.setColor(Color.getHSBColor(hue + 0.5f + r / 900f, 0.6f, 0.9f));
            g.drawOval(width / 3 - r / 2, height / 3 - r / 2, r, r);
        }
        g.setColor(new Color(255, 255, 255, 90));
        for (int x = 0; x < width; x += 12) g.drawLine(x, 0, x + height / 2, height);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, height / 4));
        FontMetrics fm = g.getFontMetrics();
        g.drawString(label, (width - fm.stringWidth(label)) / 2, height - fm.getDescent() - 6);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(im, "png", b);
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- sprites

    /** The SpriteFrame blob of a sheet (layout: /work/coord/api-sprite.md). */
    static byte[] spriteBlob(Sheet sh) {
        List<int[]> frames = new ArrayList<>();     // w, h, ox, oy
        List<byte[]> pixels = new ArrayList<>();    // null = blank
        int[][] palettes;
        if (sh.fontSize > 0) {
            int[] inks = {0xFFFFFFFF, 0xFFFFD200, 0xFF9A9A9A, 0xFF000000};
            palettes = new int[Math.max(sh.palettes, 1)][];
            for (int p = 0; p < palettes.length; p++) palettes[p] = new int[]{0, inks[p % inks.length], 0xFF202020};
            glyphs(sh, frames, pixels);
        } else {
            List<Integer> colours = new ArrayList<>();
            colours.add(0);
            for (int i = 0; i < sh.count; i++) {
                int[] f = sh.frames.get(i);
                if (f == null) f = new int[]{sh.defW, sh.defH, sh.defOx, sh.defOy};
                frames.add(f);
                String spec = sh.colors.getOrDefault(i, sh.color);
                if (spec.equals("hues")) spec = String.valueOf(Color.HSBtoRGB(i * 0.382f, 0.65f, 0.9f) & 0xFFFFFF);
                pixels.add(block(f[0], f[1], spec,
                        sh.labels.containsKey(i) ? sh.labels.get(i).replace("#", String.valueOf(i)) : null, colours));
            }
            palettes = new int[sh.palettes][];
            for (int p = 0; p < palettes.length; p++) {
                palettes[p] = new int[colours.size()];
                for (int c = 1; c < palettes[p].length; c++) palettes[p][c] = turn(colours.get(c), p);
            }
        }
        Out o = new Out();
        o.u8(palettes.length);
        for (int[] p : palettes) {
            o.u8(p.length);
            for (int c : p) o.i32(c);
        }
        o.u16(frames.size());
        for (int i = 0; i < frames.size(); i++) {
            int[] f = frames.get(i);
            o.u16(f[0]);
            o.u16(f[1]);
            o.u16(f[2]);
            o.u16(f[3]);
            byte[] px = pixels.get(i);
            o.u8(px == null ? 0 : 1);
            if (px != null) o.bytes(px);
            List<List<int[]>> lists = sh.markers.get(i);
            o.u8(lists == null ? 0 : lists.size());
            if (lists != null) {
                for (List<int[]> l : lists) {
                    o.u8(l.size());
                    for (int[] p : l) {
                        o.u16(p[0]);
                        o.u16(p[1]);
                    }
                }
            }
        }
        int animCount = sh.fontSize > 0 ? 1 : sh.animCount;
        o.u16(animCount);
        for (int a = 0; a < animCount; a++) {
            List<int[]> seq = sh.anims.get(a);
            if (seq == null) {
                seq = new ArrayList<>();
                seq.add(new int[]{a % frames.size(), 1});
            }
            o.u8(seq.size());
            for (int[] s : seq) {
                o.u16(s[0]);
                o.u8(Math.max(1, s[1]));
            }
        }
        if (sh.fontSize > 0) {
            // font metrics: box height, wrapped line height, ascent
            o.u8(frames.get(0)[1]);
            o.u8(frames.get(0)[1]);
            o.u8(fontAscent);
        }
        return o.toByteArray();
    }

    /**
     * The pixels of a placeholder block w x h drawn as spec says (see "color" in the header), with
     * its label in the middle; colour indices into colours (ARGB, index 0 transparent), which
     * gets the new colours. Null for a blank frame.
     */
    static byte[] block(int w, int h, String spec, String label, List<Integer> colours) {
        if (spec.equals("none") || w <= 0 || h <= 0) return null;
        boolean line = spec.startsWith("line:");
        int rgb = num(line ? spec.substring(5) : spec) & 0xFFFFFF;
        Color fill = new Color(rgb);
        Color dark = new Color(fill.getRed() * 3 / 5, fill.getGreen() * 3 / 5, fill.getBlue() * 3 / 5);
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        if (!line) {
            g.setColor(fill);
            g.fillRect(0, 0, w, h);
        }
        g.setColor(line ? fill : dark);
        g.drawRect(0, 0, w - 1, h - 1);
        if (label != null) {
            // the biggest size up to 12 px that fits the frame (at least 6 px)
            int size = Math.max(6, Math.min(12, h - 2));
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
            while (size > 6 && g.getFontMetrics().stringWidth(label) > w - 2)
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, --size));
            FontMetrics fm = g.getFontMetrics();
            boolean lightFill = fill.getRed() * 3 + fill.getGreen() * 6 + fill.getBlue() > 1400;
            g.setColor(lightFill && !line ? Color.BLACK : Color.WHITE);
            g.drawString(label, (w - fm.stringWidth(label)) / 2, (h - fm.getAscent() - fm.getDescent()) / 2 + fm.getAscent());
        }
        g.dispose();
        byte[] px = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = im.getRGB(x, y);
                if ((c >>> 24) < 0x80) continue;
                c |= 0xFF000000;
                int k = colours.indexOf(c);
                if (k < 0) {
                    k = colours.size();
                    colours.add(c);
                }
                px[y * w + x] = (byte) k;
            }
        }
        return px;
    }

    /** ARGB colour c of palette p: palette 0 as is, others with the hue turned by p * 120 degrees (grey, black and white stay). */
    static int turn(int c, int p) {
        if (p == 0) return c;
        float[] hsb = Color.RGBtoHSB((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, null);
        if (hsb[1] < 0.1f) return c;
        return Color.HSBtoRGB(hsb[0] + p / 3f, hsb[1], hsb[2]);
    }

    /**
     * One glyph frame per char of the char map, cropped to its ink (the font's charGap spaces
     * the glyphs, as in a bitmap font); a char without ink (space) keeps its advance width.
     * Colour 1 = ink, 2 = a dark shadow one pixel down and right (none in an outlined font).
     */
    static void glyphs(Sheet sh, List<int[]> frames, List<byte[]> pixels) {
        Font font = new Font(Font.SANS_SERIF, sh.bold ? Font.BOLD : Font.PLAIN, sh.fontSize);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pg = probe.createGraphics();
        pg.setFont(font);
        FontMetrics fm = pg.getFontMetrics();
        int h = fm.getAscent() + fm.getDescent() + 1;
        fontAscent = fm.getAscent();
        for (int c : charSet) {
            int adv = Math.max(1, fm.charWidth((char) c));
            int iw = adv + 8;
            BufferedImage im = new BufferedImage(iw, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = im.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf((char) c), 4, fm.getAscent());
            g.dispose();
            int left = iw, right = -1;
            for (int y = 0; y < h; y++)
                for (int x = 0; x < iw; x++)
                    if ((im.getRGB(x, y) >>> 24) > 0x60) {
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                    }
            if (right < 0) {
                frames.add(new int[]{adv, h, 0, 0});
                pixels.add(new byte[adv * h]);
                continue;
            }
            int shadow = sh.outline ? 0 : 1;
            int w = right - left + 1 + shadow;
            byte[] px = new byte[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w - shadow; x++)
                    if ((im.getRGB(left + x, y) >>> 24) > 0x60) px[y * w + x] = 1;
            for (int y = h - 1; y > 0 && shadow > 0; y--)
                for (int x = w - 1; x > 0; x--)
                    if (px[y * w + x] == 0 && px[(y - 1) * w + x - 1] == 1) px[y * w + x] = 2;
            frames.add(new int[]{w, h, 0, 0});
            pixels.add(px);
        }
        pg.dispose();
    }
}
