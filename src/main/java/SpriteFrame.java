import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet read from a pack entry, which is also the bitmap font class: a font is a sheet
 * whose frames are the glyphs. Frames carry palette-indexed pixels, an offset from the draw
 * point and lists of marker points; animations list frames with durations for Sequencer. A
 * sheet either gets Images built per palette (buildImages, then releaseData) or draws from its
 * raw data: each time through drawRGB, or once per frame into a slot of the static image cache
 * (prepare).
 *
 * Entry format (the payload after the pack's type byte; little-endian like the packs). Reading
 * past the end gives 0, so an empty entry is an empty sheet and trailing parts may be left out.
 *
 *   u8  P                         palettes (paletteCount)
 *   P x { u8 C; C x i32 ARGB }    colour tables; colour index 0 is always transparent
 *   u16 F                         frames
 *   F x {
 *       u16 w, u16 h              size
 *       i16 ox, i16 oy            top-left of the frame relative to its draw point
 *       u8  enc                   0 = blank (no pixel bytes, draws nothing),
 *                                 1 = w*h u8 colour indices, row by row
 *       u8  M                     marker lists
 *       M x { u8 n; n x (i16 x, i16 y) }   points relative to the draw point
 *   }
 *   u16 A                         animations
 *   A x { u8 n; n x (u16 frame, u8 duration) }   duration in 62 ms ticks, at least 1
 *   u8  height, lineHeight, ascent   font metrics; 0 or missing: the tallest frame, then height
 *
 * Fonts: frame k is the glyph of char map[k] (setCharMap; without a map, char 32+k). A glyph is
 * drawn at the pen position and the line top and advances by its width plus charGap; a char
 * without a glyph advances by the width of ' ' (or half the height). In drawString and drawPage a
 * backslash followed by a digit d switches to palette d for the rest of the text.
 *
 * Flags (paintFrame, drawAnimFrame, getFrameBounds, getMarkers, transformRgb): 1 mirrors left to
 * right, 2 top to bottom, 4 swaps x and y before the mirrors. A transformed frame keeps the
 * top-left corner of its box.
 */
public class SpriteFrame {

	public int paletteCount;
	// Extra pixels after every glyph.
	public int charGap;
	// Pixels between wrapped lines; callers set it directly around their own text.
	public int lineSpacing;
	// Width found by the last measureString.
	public static int measuredWidth;

	// Sprite.TRANS_* values for the eight flag combinations, so built Images draw with drawRegion
	// exactly as raw data does through transformRgb.
	private static final int[] TRANSFORMS = {0, 2, 1, 3, 4, 5, 6, 7};

	// Cache slots: slot s keeps up to cacheOwners[s].length frame Images, each stored in its
	// owner's images table under the key palette << 16 | frame. A new Image replaces the oldest.
	private static SpriteFrame[][] cacheOwners;
	private static int[][] cacheKeys;
	private static int[] cacheNext;

	private static int outlineWidth;
	private static int outlinePalette;

	private byte[] data;
	private int pos;
	private int[][] colors;
	private int frameCount;
	private short[] frameW;
	private short[] frameH;
	private short[] frameX;
	private short[] frameY;
	// Offset of each frame's pixels in data, -1 for a blank frame.
	private int[] pixelPos;
	// All marker points of a frame as x,y pairs, and where each list starts (in points).
	private short[][] markers;
	private short[][] markerStarts;
	private short[][] animTiles;
	private byte[][] animTimes;
	// Built Images by [palette][frame]; null entries draw from raw data.
	private Image[][] images;
	private int palette;
	private int cacheSlot = -1;

	private short[] charMap;
	private int height;
	private int lineHeight;
	private int ascent;
	private int outline;

	SpriteFrame() {
	}

	public void load(byte[] bytes, int offset) {
		data = bytes;
		pos = offset;
		paletteCount = readByte();
		colors = new int[paletteCount][];
		for (int p = 0; p < paletteCount; p++) {
			colors[p] = new int[readByte()];
			for (int i = 0; i < colors[p].length; i++)
				colors[p][i] = readShort() | readShort() << 16;
		}
		frameCount = readShort();
		frameW = new short[frameCount];
		frameH = new short[frameCount];
		frameX = new short[frameCount];
		frameY = new short[frameCount];
		pixelPos = new int[frameCount];
		markers = new short[frameCount][];
		markerStarts = new short[frameCount][];
		for (int f = 0; f < frameCount; f++) {
			frameW[f] = (short) readShort();
			frameH[f] = (short) readShort();
			frameX[f] = (short) readShort();
			frameY[f] = (short) readShort();
			int size = frameW[f] * frameH[f];
			pixelPos[f] = -1;
			if (readByte() == 1) {
				if (size > 0) pixelPos[f] = pos;
				pos += size;
			}
			// The lists are counted first, so the points go into one array.
			int lists = readByte();
			int mark = pos;
			int total = 0;
			for (int l = 0; l < lists; l++) {
				int n = readByte();
				total += n;
				pos += n * 4;
			}
			pos = mark;
			markers[f] = new short[total * 2];
			markerStarts[f] = new short[lists + 1];
			total = 0;
			for (int l = 0; l < lists; l++) {
				markerStarts[f][l] = (short) total;
				for (int n = readByte(); n > 0; n--, total++) {
					markers[f][total * 2] = (short) readShort();
					markers[f][total * 2 + 1] = (short) readShort();
				}
			}
			markerStarts[f][lists] = (short) total;
		}
		int anims = readShort();
		animTiles = new short[anims][];
		animTimes = new byte[anims][];
		for (int a = 0; a < anims; a++) {
			int n = readByte();
			animTiles[a] = new short[n];
			animTimes[a] = new byte[n];
			for (int i = 0; i < n; i++) {
				animTiles[a][i] = (short) readShort();
				animTimes[a][i] = (byte) readByte();
			}
		}
		height = readByte();
		lineHeight = readByte();
		ascent = readByte();
		for (int f = 0; height == 0 && f < frameCount; f++)
			if (frameH[f] > height) height = frameH[f];
		if (lineHeight == 0) lineHeight = height;
		if (ascent == 0) ascent = height;
	}

	private int readByte() {
		return pos < data.length ? data[pos++] & 0xFF : 0;
	}

	private int readShort() {
		return readByte() | readByte() << 8;
	}

	// Builds Images for frames first..last (last -1 = to the end) in one palette, kept in the sheet
	// (slot -1) or in a cache slot.
	public void buildImages(int pal, int first, int last, int slot) {
		if (last < 0) last = frameCount - 1;
		for (int f = first; f <= last; f++) {
			if (pixelPos[f] >= 0 && (images == null || images[pal][f] == null))
				store(slot, pal, f, Image.createRGBImage(frameRgb(f, pal), frameW[f], frameH[f], true));
		}
	}

	// Drops the raw pixels, and the colour tables too when palettesToo; frames without an Image
	// then draw nothing.
	public void releaseData(boolean palettesToo) {
		data = null;
		if (palettesToo) colors = null;
	}

	// Frames this sheet draws from raw data become Images kept in the cache slot.
	public void prepare(int slot) {
		cacheSlot = slot;
	}

	public static void initCache(int slots) {
		cacheOwners = new SpriteFrame[slots][];
		cacheKeys = new int[slots][];
		cacheNext = new int[slots];
	}

	public static void allocCache(int slot, int size) {
		freeCache(slot);
		cacheOwners[slot] = new SpriteFrame[size];
		cacheKeys[slot] = new int[size];
	}

	public static void freeCache(int slot) {
		SpriteFrame[] owners = cacheOwners[slot];
		for (int i = 0; owners != null && i < owners.length; i++) {
			if (owners[i] != null) owners[i].images[cacheKeys[slot][i] >> 16][cacheKeys[slot][i] & 0xFFFF] = null;
			owners[i] = null;
		}
		cacheNext[slot] = 0;
	}

	private void store(int slot, int pal, int f, Image image) {
		if (images == null) images = new Image[paletteCount][frameCount];
		images[pal][f] = image;
		// A slot that allocCache has not sized keeps nothing apart from the sheet.
		if (slot < 0 || cacheOwners[slot] == null) return;
		int i = cacheNext[slot];
		SpriteFrame owner = cacheOwners[slot][i];
		if (owner != null) owner.images[cacheKeys[slot][i] >> 16][cacheKeys[slot][i] & 0xFFFF] = null;
		cacheOwners[slot][i] = this;
		cacheKeys[slot][i] = pal << 16 | f;
		cacheNext[slot] = (i + 1) % cacheOwners[slot].length;
	}

	// ARGB pixels of a frame in a palette; index 0 and indices past the table are transparent.
	private int[] frameRgb(int f, int pal) {
		int[] table = colors[pal];
		int[] rgb = new int[frameW[f] * frameH[f]];
		for (int i = 0; i < rgb.length; i++) {
			int c = data[pixelPos[f] + i] & 0xFF;
			if (c != 0 && c < table.length) rgb[i] = table[c];
		}
		return rgb;
	}

	// Result is w by h; with flag 4 the source is h wide and w high. The mirrors act on the result.
	public static int[] transformRgb(int[] argb, int w, int h, int flags) {
		int[] out = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int sx = (flags & 1) != 0 ? w - 1 - x : x;
				int sy = (flags & 2) != 0 ? h - 1 - y : y;
				out[y * w + x] = (flags & 4) != 0 ? argb[sx * h + sy] : argb[sy * w + sx];
			}
		}
		return out;
	}

	private boolean hasFrame(int f) {
		return f >= 0 && f < frameCount;
	}

	public int getFrameWidth(int f) {
		return hasFrame(f) ? frameW[f] : 0;
	}

	public int getFrameHeight(int f) {
		return hasFrame(f) ? frameH[f] : 0;
	}

	public int getFrameX(int f) {
		return hasFrame(f) ? frameX[f] : 0;
	}

	public int getFrameY(int f) {
		return hasFrame(f) ? frameY[f] : 0;
	}

	// out = left, top, width and height of frame f drawn at x,y with flags, grown by margin.
	public void getFrameBounds(int[] out, int f, int x, int y, int flags, int margin) {
		boolean swap = (flags & 4) != 0;
		out[0] = x + getFrameX(f) - margin;
		out[1] = y + getFrameY(f) - margin;
		out[2] = (swap ? getFrameHeight(f) : getFrameWidth(f)) + 2 * margin;
		out[3] = (swap ? getFrameWidth(f) : getFrameHeight(f)) + 2 * margin;
	}

	public int countMarkers(int f, int list) {
		if (!hasFrame(f)) return 0;
		short[] starts = markerStarts[f];
		if (list < 0) return starts[starts.length - 1];
		return list < starts.length - 1 ? starts[list + 1] - starts[list] : 0;
	}

	// x,y pairs of marker list `list` of frame f (-1 = every list), moved with the frame by the
	// flags. They fill out when it is long enough (the rest of out is left as it was), else a new
	// array of exactly that size.
	public int[] getMarkers(int f, int[] out, int flags, int list) {
		int n = countMarkers(f, list);
		if (out == null || out.length < n * 2) out = new int[n * 2];
		if (n == 0) return out;
		int first = list < 0 ? 0 : markerStarts[f][list];
		int w = frameW[f];
		int h = frameH[f];
		for (int i = 0; i < n; i++) {
			int px = markers[f][(first + i) * 2] - frameX[f];
			int py = markers[f][(first + i) * 2 + 1] - frameY[f];
			if ((flags & 4) != 0) {
				int t = px; px = py; py = t;
				w = frameH[f];
				h = frameW[f];
			}
			if ((flags & 1) != 0) px = w - 1 - px;
			if ((flags & 2) != 0) py = h - 1 - py;
			out[i * 2] = frameX[f] + px;
			out[i * 2 + 1] = frameY[f] + py;
		}
		return out;
	}

	public int getFrameCount(int anim) {
		return animTiles[anim].length;
	}

	public int getFrameDuration(int anim, int i) {
		return animTimes[anim][i] & 0xFF;
	}

	public int getFrameTile(int anim, int i) {
		return animTiles[anim][i] & 0xFFFF;
	}

	public void drawAnimFrame(Graphics g, int anim, int i, int x, int y, int flags, int dx, int dy) {
		paintFrame(g, getFrameTile(anim, i), x, y, flags, dx, dy);
	}

	// Draws frame f with its draw point at x,y; dx,dy move it along the frame's own axes, so they
	// turn with the flags.
	public void paintFrame(Graphics g, int f, int x, int y, int flags, int dx, int dy) {
		if (!hasFrame(f) || paletteCount == 0) return;
		if ((flags & 4) != 0) {
			int t = dx; dx = dy; dy = t;
		}
		if ((flags & 1) != 0) dx = -dx;
		if ((flags & 2) != 0) dy = -dy;
		x += frameX[f] + dx;
		y += frameY[f] + dy;
		int pal = palette >= 0 && palette < paletteCount ? palette : 0;
		boolean raw = data != null && colors != null && pixelPos[f] >= 0;
		if (raw && cacheSlot >= 0 && (images == null || images[pal][f] == null))
			buildImages(pal, f, f, cacheSlot);
		if (images != null && images[pal][f] != null)
			g.drawRegion(images[pal][f], 0, 0, frameW[f], frameH[f], TRANSFORMS[flags & 7], x, y, Graphics.TOP | Graphics.LEFT);
		else if (raw)
			Engine.drawRgbSprite(g, frameRgb(f, pal), 0, frameW[f], x, y, frameW[f], frameH[f], true, false, flags & 7, Graphics.TOP | Graphics.LEFT);
	}

	public void setPalette(int pal) {
		palette = pal;
	}

	public int getPalette() {
		return palette;
	}

	public static void setFontParams(int width, int pal) {
		outlineWidth = width;
		outlinePalette = pal;
	}

	public void setOutline(int on) {
		outline = on;
	}

	public void setLineGap(int gap) {
		lineSpacing = gap;
	}

	// map[k] is the char drawn by frame k; null or empty keeps the current map.
	public void setCharMap(short[] map) {
		if (map != null && map.length > 0) charMap = map;
	}

	public int getHeight() {
		return height;
	}

	public int getLineHeight() {
		return lineHeight;
	}

	public int getLineSpacing() {
		return lineSpacing;
	}

	public int getAscent() {
		return ascent;
	}

	private int glyphOf(char c) {
		if (charMap == null) return c - 32 < frameCount ? c - 32 : -1;
		for (int k = 0; k < charMap.length && k < frameCount; k++)
			if (charMap[k] == c) return k;
		return -1;
	}

	private int advance(char c) {
		int f = glyphOf(c);
		if (f < 0) f = glyphOf(' ');
		return (f >= 0 ? frameW[f] : height >> 1) + charGap;
	}

	// Returns the digit when s holds a palette escape at i, else -1.
	private static int escapeAt(String s, int i) {
		if (s.charAt(i) != '\\' || i + 1 >= s.length()) return -1;
		char d = s.charAt(i + 1);
		return d >= '0' && d <= '9' ? d - '0' : -1;
	}

	// Width of s from start to end, escapes and newlines taking no room.
	private int lineWidth(String s, int start, int end) {
		int w = 0;
		for (int i = start; i < end; i++) {
			if (escapeAt(s, i) >= 0) i++;
			else if (s.charAt(i) != '\n') w += advance(s.charAt(i));
		}
		return w > 0 ? w - charGap : 0;
	}

	// Palette in effect at index end of s when the text starts in palette pal.
	private static int paletteAt(String s, int end, int pal) {
		for (int i = 0; i < end; i++) {
			int d = escapeAt(s, i);
			if (d >= 0) {
				pal = d;
				i++;
			}
		}
		return pal;
	}

	// Draws s from start to end with the pen at x and the line top at y; returns the palette in
	// effect after it.
	private int drawChars(Graphics g, String s, int start, int end, int x, int y, int pal) {
		for (int i = start; i < end; i++) {
			int d = escapeAt(s, i);
			if (d >= 0) {
				pal = d;
				i++;
				continue;
			}
			char c = s.charAt(i);
			if (c == '\n') continue;
			int f = glyphOf(c);
			if (f >= 0) {
				if (outline != 0 && outlinePalette < paletteCount) {
					palette = outlinePalette;
					paintFrame(g, f, x - outlineWidth, y, 0, 0, 0);
					paintFrame(g, f, x + outlineWidth, y, 0, 0, 0);
					paintFrame(g, f, x, y - outlineWidth, 0, 0, 0);
					paintFrame(g, f, x, y + outlineWidth, 0, 0, 0);
				}
				palette = pal;
				paintFrame(g, f, x, y, 0, 0, 0);
			}
			x += advance(c);
		}
		return pal;
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		// A null string draws nothing: the result panels leave their best-time pair null.
		if (s == null) return;
		int w = lineWidth(s, 0, s.length());
		if ((anchor & Graphics.HCENTER) != 0) x -= w >> 1;
		else if ((anchor & Graphics.RIGHT) != 0) x -= w;
		if ((anchor & Graphics.VCENTER) != 0) y -= height >> 1;
		else if ((anchor & Graphics.BOTTOM) != 0) y -= height;
		else if ((anchor & Graphics.BASELINE) != 0) y -= ascent;
		int saved = palette;
		drawChars(g, s, 0, s.length(), x, y, palette);
		palette = saved;
	}

	// Sets measuredWidth to the width of s, or with a wrapText table to its widest line.
	public void measureString(String s, short[] lines) {
		measuredWidth = 0;
		if (lines != null) {
			for (int k = 0; k < lines[0]; k++)
				if (lines[3 + 3 * k] > measuredWidth) measuredWidth = lines[3 + 3 * k];
		} else if (s != null) {
			measuredWidth = lineWidth(s, 0, s.length());
		}
	}

	// Breaks s into lines no wider than width, at spaces (dropped) or inside a word too long for a
	// line, and always at '\n'; newlinesOnly breaks at '\n' only. Result: [0] = line count, then
	// start, end (exclusive) and width of each line.
	public short[] wrapText(String s, int width, boolean newlinesOnly) {
		int len = s.length();
		short[] lines = new short[4 + 3 * len];
		int n = 0;
		int start = 0;
		int space = -1;
		for (int i = 0; i <= len; i++) {
			int end = -1;
			int next = 0;
			if (i == len || s.charAt(i) == '\n') {
				end = i;
				next = i + 1;
			} else if (!newlinesOnly) {
				if (s.charAt(i) == ' ') space = i;
				if (i > start && lineWidth(s, start, i + 1) > width) {
					end = space > start ? space : i;
					next = space > start ? space + 1 : i;
				}
			}
			if (end >= 0) {
				lines[1 + 3 * n] = (short) start;
				lines[2 + 3 * n] = (short) end;
				lines[3 + 3 * n] = (short) lineWidth(s, start, end);
				n++;
				start = next;
				space = -1;
			}
		}
		lines[0] = (short) n;
		short[] result = new short[1 + 3 * n];
		System.arraycopy(lines, 0, result, 0, result.length);
		return result;
	}

	// Draws lines first .. first+count-1 of a wrapText table (count -1: to the last line) as one
	// block aligned on x,y by the anchor; pal -1 keeps the current palette.
	public void drawPage(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor, int pal) {
		int last = count < 0 || first + count > lines[0] ? lines[0] : first + count;
		if (last <= first) return;
		int shown = last - first;
		int block = shown * lineHeight + (shown - 1) * lineSpacing;
		if ((anchor & Graphics.VCENTER) != 0) y -= block >> 1;
		else if ((anchor & Graphics.BOTTOM) != 0) y -= block;
		int saved = palette;
		pal = paletteAt(s, lines[1 + 3 * first], pal >= 0 ? pal : palette);
		for (int k = first; k < last; k++) {
			int lx = x;
			if ((anchor & Graphics.HCENTER) != 0) lx -= lines[3 + 3 * k] >> 1;
			else if ((anchor & Graphics.RIGHT) != 0) lx -= lines[3 + 3 * k];
			pal = drawChars(g, s, lines[1 + 3 * k], lines[2 + 3 * k], lx, y, pal);
			y += lineHeight + lineSpacing;
		}
		palette = saved;
	}
}
