/*
 * A screen element whose `type` field picks one of several kinds: a countdown timer (0), an image
 * tile (1), a scroll bar (2), a floating label (5), a board cell (6), a sliding card (7) and a
 * text box (8). Each public constructor fixes `type`, and `paint` and `update` switch on it, so
 * each field group is only read by the kind that sets it. Text boxes have a further `drawMode`:
 * plain (0), a scrolling marquee (1) or word-wrapped (2), and `setText` and `setWidth` only act in
 * modes 0 and 1. Cells and cards share static box painters, which overwrite static scratch colours
 * and points on every call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Gauge extends Entity
{
	/**
	 * Kind selector read by paint, update, start and stop: 0 timer, 1 tile, 2 scroll bar, 5 label,
	 * 6 cell, 7 card, 8 text.
	 */
	int type;

	/**
	 * Shared setup for text kinds; `drawMode` still holds its default 0 when `setText` runs, so
	 * the text is only stored and, with multiline on, the height becomes one font height.
	 */
	private Gauge(int type, String text, SpriteFrame font, Color color, boolean multiline, byte anchor)
	{
		this.anchor = anchor;
		this.font = font;
		new Color(color);
		this.multilineEnabled = multiline;
		this.setText(text);
		this.drawMode = 0;
		this.type = type;
	}

	/**
	 * Word-wrapping text box: breaks are found once here, assuming 7 pixels per character. For
	 * example, width 30 fits four characters (28 px), so "ab cde" breaks after the space at index
	 * 2, giving "ab " and "cde".
	 */
	public Gauge(int type, SpriteFrame font, String text, Color color, boolean multiline, byte anchor) {
		this(8, text, font, color, true, anchor);
		this.lineBreaks = null;

		short lineCount = 0;
		// A width of 0 records no breaks, so the text is drawn as one line.
		if (this.width != 0) {
			this.lineBreaks = null;
			int lineWidth = 0;
			int lastSpace = 0;
			int lineStart = 0;
			int length = this.text.length();

			// every character is taken as 7 pixels wide
			for (int index = 0; index < length; ++index) {
				char current;
				if ((current = this.text.charAt(index)) == ' ') {
					lastSpace = index;
				}

				if (lineWidth + 7 <= this.width && current != '\n') {
					lineWidth += 7;
				} else {
					int breakAt;
					// Prefer breaking just after the last space seen on this line; with no such
					// space, or at a newline, break at the current character, which then begins
					// the next segment.
					if (current != '\n' && lastSpace > lineStart) {
						breakAt = lastSpace + 1;
						// The loop's increment resumes scanning at breakAt, so the characters
						// after the space are measured again on the new line.
						index = breakAt - 1;
					} else {
						breakAt = index;
					}

					if (this.lineBreaks == null) {
						this.lineBreaks = new int[128];
						this.lineBreakCount = 0;
					}

					// The break table doubles when full, starting at 128 entries, and holds
					// lineBreakCount valid entries.
					if (this.lineBreakCount >= this.lineBreaks.length) {
						int[] grown = new int[this.lineBreaks.length << 1];
						System.arraycopy(this.lineBreaks, 0, grown, 0, this.lineBreaks.length);
						this.lineBreaks = grown;
					}

					this.lineBreaks[this.lineBreakCount] = breakAt;
					++this.lineBreakCount;
					++lineCount;
					// Moving lastSpace and lineStart to the break means only spaces inside the new
					// line can be break points.
					lastSpace = breakAt;
					lineStart = breakAt;
					// A character that did not fit starts the new line and is counted there.
					lineWidth = breakAt == index && current != '\n' ? 7 : 0;
				}
			}
		}

		if (this.multilineEnabled) {
			// Height is one line pitch per line; with font height 10 and ascent 8 the pitch is 21,
			// so two breaks give 63 pixels.
			this.height = (this.font.getHeight() + this.font.getAscent() + 3) * (lineCount + 1);
		}

		// Mode 2 makes later setText and setWidth calls fall to their empty default branch, so the
		// wrapped layout stays as built here.
		this.drawMode = 2;
		this.type = 8;
	}

	public void startScroll() {
		this.scrolling = true;
	}

	/**
	 * Marquee text box: velocity is 12 pixels per second in 16.16 fixed point per millisecond, (12
	 * << 16) / 1000 = 786.
	 */
	public Gauge(int type, short speed, short delay, String text, SpriteFrame font, Color color, boolean multiline, byte anchor) {
		this(8, text, font, color, true, anchor);
		int pause = 1000;
		this.scrollVelocity = (12 << 16) / 1000;
		this.scrollPause = (short) pause;
		// Starting the distance negative by one pause's worth keeps the text still for
		// scrollPause ms before it starts moving.
		this.scrollDistance = -pause * this.scrollVelocity;
		// measureString leaves its result in the static measuredWidth, so it must be read right
		// after this call.
		font.measureString(text, null);
		this.textWidth = (short) SpriteFrame.measuredWidth;
		// Mode 1 is set last; from now on setText re-measures the width with Engine.measureWidth.
		this.drawMode = 1;
		this.type = 8;
	}

	/**
	 * Mode 0 only stores the text, mode 1 also re-measures it for scrolling, and mode 2 keeps the
	 * text laid out at construction.
	 */
	public void setText(String text) {
		switch (this.drawMode) {
			case 0:
				this.storeText(text);
				return;
			case 1:
				this.storeText(text);
				this.textWidth = (short) Engine.measureWidth(this.font, text);
				break;
			default:
		}
	}

	private void storeText(String text) {
		// Null is stored as an empty string, so later length and substring calls have a string to
		// work on.
		this.text = text != null ? text : "";

		if (this.multilineEnabled)
			this.height = this.font.getHeight();
	}

	/**
	 * Same mode rule as setText: wrapped text (mode 2) ignores new widths.
	 */
	public void setWidth(int width) {
		switch (this.drawMode) {
			case 0:
				this.storeWidth(width);
				return;
			case 1:
				this.storeWidth(width);
				break;
			default:
		}
	}

	private void storeWidth(int width) {
		this.width = width;

		if (this.multilineEnabled)
			this.height = this.font.getHeight();
	}

	private void paintText(Painter painter) {
		int graphicsAnchor = Engine.toGraphicsAnchor(this.anchor);
		if (Platform.renderMode == 1) {
			this.font.drawString(painter.graphics, this.text, this.position.x + painter.offsetX, this.position.y + painter.offsetY, graphicsAnchor);
			return;
		}
		this.font.drawString(painter.graphics, this.text, this.position.x + painter.offsetX, this.position.y + painter.offsetY, graphicsAnchor);
	}

	/**
	 * Draws the element by kind; types 0 and 5 fall to the default branch and draw nothing here.
	 */
	public void paint(Painter painter) {
		// A hidden element (a blink in its off phase, an unneeded scroll bar) draws nothing.
		if (!this.visible)
			return;
		switch (this.type) {
			case 2:
				int x = this.getX(0);
				int y = this.getY(0);
				// The thumb starts at the full bar size; only its long side is replaced by the
				// cached thumb length.
				this.thumbSize.set(this.width, this.height);

				if (this.isHorizontal) {
					x += this.thumbOffset;
					this.thumbSize.x = this.thumbLength;
					// Thumbs under 7 px are widened to 7, or less near the far end, and moved back
					// 2 px. For example width 100, offset 98, length 2 gives min(7, 6) = 6
					// starting at 96.
					if (this.thumbSize.x < 7) {
						this.thumbSize.x = Engine.min(7, this.width - this.thumbOffset + 4);
						x -= 2;
					}
				} else {
					this.thumbSize.y = this.thumbLength;
					if (this.thumbSize.y < 7) {
						this.thumbSize.y = Engine.min(7, this.height - this.thumbOffset + 4);
						y -= 2;
					}
					y += this.thumbOffset;
				}

				// Decoration 0: a white thumb with a one-pixel outline drawn as four strips that
				// leave the corners open, plus grip lines.
				switch (this.decorationType) {
					case 0:
						painter.setColor(16777215);
						painter.fillRect(x + 1, y + 1, this.thumbSize.x - 2, this.thumbSize.y - 2);
						painter.setColor(9290722);
						painter.drawRect(x + 1, y, this.thumbSize.x - 2, 1);
						painter.drawRect(x + 1, y + this.thumbSize.y - 1, this.thumbSize.x - 2, 1);
						painter.drawRect(x, y + 1, 1, this.thumbSize.y - 2);
						painter.drawRect(x + this.thumbSize.x - 1, y + 1, 1, this.thumbSize.y - 2);
						int line;

						if (this.isHorizontal) {
							// Grip lines every 4 px within 10 px of the centre, skipped within 4
							// px of either end; a 40 px thumb gets lines at 10, 14, 18, 22, 26 and
							// 30.
							for (line = (this.thumbSize.x >> 1) - 10; line < this.thumbSize.x - 4 && line <= (this.thumbSize.x >> 1) + 10; line += 4) {
								if (line >= 4) {
									painter.drawRect(x + line, y, 1, this.thumbSize.y);
								}
							}
						} else {
							for (line = (this.thumbSize.y >> 1) - 10; line < this.thumbSize.y - 4 && line <= (this.thumbSize.y >> 1) + 10; line += 4) {
								if (line >= 4) {
									painter.drawRect(x, y + line, this.thumbSize.x, 1);
								}
							}
						}

						return;

					// Decoration 1: a framed full-length track, then the thumb inset by 2 px on
					// every side inside it.
					case 1:
						painter.setColor(3622222);
						painter.drawRect(x, y, this.width, this.height);
						painter.setColor(9943506);
						painter.fillRect(x + 1, y + 1, this.width - 2, this.height - 2);
						x += 2;
						y += 2;
						this.thumbSize.x -= 4;
						this.thumbSize.y -= 4;

						if (this.isHorizontal) {
							painter.setColor(3622222);
							painter.drawRect(x + this.thumbOffset, y, this.thumbSize.x, this.thumbSize.y);
							painter.setColor(5866397);
							painter.fillRect(x + this.thumbOffset + 1, y + 1, this.thumbSize.x - 2, this.thumbSize.y - 2);
						} else {
							painter.setColor(3622222);
							painter.drawRect(x, y + this.thumbOffset, this.thumbSize.x, this.thumbSize.y);
							painter.setColor(5866397);
							painter.fillRect(x + 1, y + this.thumbOffset + 1, this.thumbSize.x - 2, this.thumbSize.y - 2);
						}
					default:
				}
				return;

			case 1:
				this.paintTile(painter);
				return;
			case 6:
				this.paintCell(painter);
				return;
			case 7:
				this.paintCard(painter);
				return;
			case 8:
				switch (this.drawMode) {
					case 0:
						this.paintText(painter);
						return;
					case 1:
						// Text narrower than the box is drawn like plain text; wider text is
						// clipped to the box and shifted.
						if (this.textWidth < this.width) {
							this.paintText(painter);
						} else {
							x = this.getX(0);
							y = this.getY(0);
							// The clip starts 2 px above y so tall glyphs are not cut at the top.
							painter.pushClip(x, y - 2, this.width, this.height + 2);
							// The fixed-point distance is turned into whole pixels and clamped to
							// 0..(textWidth - width). The negative start therefore holds the text
							// at its left edge, and any overshoot holds it at its right edge until
							// the wrap in scroll().
							short shift = (short) Engine.clamp(this.scrollDistance >> 16, 0, this.textWidth - this.width);
							this.font.drawString(painter.graphics, this.text, x - shift + painter.offsetX, y + painter.offsetY, 0);
							painter.popClip();
						}
						return;
					case 2:
						// Wrapped text: one line per entry of the break table, each the font height
						// plus ascent plus 3 pixels below the last, as the constructor counts them.
						int start = 0;
						// lineBreakCount + 1 lines; the last runs to the end of the text, so with
						// no break table one full line is drawn.
						for (int line = 0; line <= this.lineBreakCount; ++line) {
							int end = line < this.lineBreakCount ? this.lineBreaks[line] : this.text.length();
							this.font.drawString(painter.graphics, this.text.substring(start, end), this.position.x + painter.offsetX, this.position.y + painter.offsetY + line * (this.font.getHeight() + this.font.getAscent() + 3), Engine.toGraphicsAnchor(this.anchor));
							start = end;
						}
					default:
				}

			default:
		}
	}

	/**
	 * Advances the element by elapsed milliseconds according to its kind.
	 */
	public void update(int elapsed) {
		switch (this.type) {
			case 0:
				if (this.active) {
					// The timer keeps counting past zero, so value can go negative; isComplete
					// tests for value <= 0.
					this.value -= elapsed;
				}
				return;
			case 7:
				super.update(elapsed);
				// States 2 and 3 are the expand and shrink animations; on finishing they settle
				// into 0 (box shown) and 1 (frame only) and drop the animator.
				if (this.state != 0 && this.state != 1) {
					this.animator.seekAndSync(elapsed, null);
					switch (this.state) {
						case 2:
							if (this.animator.isFinished()) {
								this.state = 0;
								this.animator = null;
								return;
							}
							break;
						case 3:
							if (this.animator.isFinished()) {
								this.state = 1;
								this.animator = null;
							}
							break;
						default:
							break;
					}
					return;
				}
				break;
			case 8:
				super.update(elapsed);
				this.scroll(elapsed);
				break;
			default:
				break;
		}
	}

	/**
	 * Text kinds begin scrolling; the timer begins counting down.
	 */
	public void start() {
		if (this.type != 0) {
			this.scrolling = true;
			return;
		}
		this.active = true;
	}

	public Gauge(int type, int maximum) {
		super(new Point(0, 0), 0, (byte) 9);
		// setMaximum also refills value, so a new timer starts full and inactive.
		this.setMaximum(maximum);
		this.active = false;
		this.type = 0;
	}

	public void setMaximum(int maximum) {
		this.maximum = maximum;
		this.value = maximum;
	}

	public int getValue() {
		return this.value;
	}

	public int getMaximum() {
		return this.maximum;
	}

	public void reset() {
		this.value = this.maximum;
		this.active = false;
	}

	public boolean isComplete() {
		return this.value <= 0;
	}

	/**
	 * Time used so far; it exceeds maximum once value has gone below zero.
	 */
	public int getFilled() {
		return this.maximum - this.value;
	}

	/**
	 * Used fraction on a 0..256 scale; maximum 1000 and value 250 give (750 << 8) / 1000 = 192,
	 * three quarters.
	 */
	public int getPercent() {
		return this.maximum == 0 ? 0 : Engine.clamp((this.maximum - this.value << 8) / this.maximum, 0, 256);
	}

	/**
	 * Used fraction in 16.16 (0..65536); 750 of 1000 gives ((750 << 13) / 1000) << 3 = 49152. The
	 * first shift stays in int range only while maximum - value is below 2^18.
	 */
	public int getPreciseFraction() {
		return this.maximum == 0 ? 0 : Engine.clamp((this.maximum - this.value << 13) / this.maximum << 3, 0, 65536);
	}

	public void setPercent(int percent) {
		if (this.maximum != 0) {
			// Inverse of getPercent: maximum 1000 and percent 64 set value to 1000 - 250 = 750.
			this.value = this.maximum - (this.maximum * percent >> 8);
		}
	}

	public boolean isActive() {
		return this.active;
	}

	/**
	 * Text kinds rewind to the starting pause and stop; the timer only pauses and keeps its value,
	 * unlike reset.
	 */
	public void stop() {
		if (this.type != 0) {
			this.scrollDistance = -this.scrollPause * this.scrollVelocity;
			this.scrolling = false;
		} else {
			this.active = false;
		}
	}

	/**
	 * Scroll bar with anchor 9.
	 */
	public Gauge(int type, boolean isHorizontal, byte decoration) {
		this(2, isHorizontal, decoration, (byte) 9);
		this.type = 2;
	}

	public Gauge(int type, boolean isHorizontal, byte decoration, byte anchor) {
		super(anchor);
		this.isHorizontal = isHorizontal;
		this.decorationType = decoration;
		this.type = 2;
	}

	/**
	 * Recomputes the cached thumb offset and length that paint reads; call it after changing
	 * viewStart, viewLength, total or the bar size. With width 100, total 400, viewStart 100 and
	 * viewLength 80, the offset is 25 and the length 20.
	 */
	public void updateFill() {
		if (viewLength <= total && total > 0) {
			if (isHorizontal) {
				// Both fills are pixel lengths along the bar's long side, proportional to
				// viewStart/total and viewLength/total.
				thumbOffset = (short) (width * viewStart / total);
				thumbLength = (short) (width * viewLength / total);
			} else {
				thumbOffset = (short) (height * viewStart / total);
				thumbLength = (short) (height * viewLength / total);
			}
		} else {
			// An empty or overfull range (viewLength above total, or total not positive) draws the bar
			// at its full length with no offset.
			thumbOffset = 0;
			thumbLength = (short) (isHorizontal ? width : height);
		}
	}

	/**
	 * Visible span, whole range and first visible position, all in the caller's units.
	 */
	public int viewLength;
	public int total;
	public int viewStart;
	public boolean isHorizontal;
	private short thumbOffset;
	private short thumbLength;
	private byte decorationType;
	/**
	 * Scratch size reused on every paint of this bar.
	 */
	private Point thumbSize = new Point();

	/**
	 * Image tile: column and row are cell indices, turned into pixels by multiplying with width
	 * and height when painted.
	 */
	public Gauge(int type, byte column, byte row, Image image)
	{
		this.column = column;
		this.row = row;
		this.image = image;
		this.type = 1;
	}

	/**
	 * A picture tile shows the cell at column, row of a width x height grid laid over the
	 * picture, cut at the picture's edges.
	 */
	private void paintTile(Painter painter) {
		int left = this.column * this.width;
		int top = this.row * this.height;
		// For example width 32, an 80 px image and column 2 give left 64 and a 16 px tile; column
		// 3 starts at 96, past the edge, so nothing is drawn.
		int tileWidth = Engine.min(this.width, this.image.getWidth() - left);
		int tileHeight = Engine.min(this.height, this.image.getHeight() - top);
		if (tileWidth > 0 && tileHeight > 0) {
			painter.graphics.drawRegion(this.image, left, top, tileWidth, tileHeight, 0, this.getX(0) + painter.offsetX, this.getY(0) + painter.offsetY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public byte column;
	public byte row;
	private Image image;

	/**
	 * Type 5, a floating label drawn at position + offset: animate draws offset back to 0 over
	 * the lifetime left, so the label settles at position.
	 */
	public Gauge(int type, byte anchor)
	{
		super(anchor);
		this.offset = new Point();
		this.type = 5;
	}

	/**
	 * Each call removes the share of offset matching the share of lifetime that passed; offset.x
	 * 30, lifetime 300 and elapsed 100 leave x at 20 and lifetime at 200.
	 */
	public void animate(int elapsed) {
		if (this.lifetime > 0) {
			// Capping the step at the remaining lifetime makes the final step remove the whole
			// offset, leaving it exactly 0.
			int step = Engine.min(elapsed, this.lifetime);
			this.offset.x -= this.offset.x * step / this.lifetime;
			this.offset.y -= this.offset.y * step / this.lifetime;
			this.lifetime -= step;
		}
	}

	public int color;
	public int lineHeight;
	public int style;
	public Point offset;
	public int lifetime;

	/**
	 * Board cell starting in state 0 with decoration 0.
	 */
	public Gauge(int type, SpriteFrame sprite, SpriteFrame font)
	{
		this.state = 0;
		this.sprite = sprite;
		this.font = font;
		this.decoration = 0;
		this.type = 6;
	}

	/**
	 * The card's box slides down from one height above into place over 200, then update sets state
	 * 0 once the animator finishes.
	 */
	public final void startExpand() {
		if(animator != null)
			animator = null;

		animator = new Sprite(new Point(0, -height), new Point(), 200, 256);
		animator.rewind();
		state = 2;
	}

	/**
	 * Reverse slide up out of view; update sets state 1 when done.
	 */
	public final void startShrink() {
		if(animator != null)
			animator = null;

		animator = new Sprite(new Point(), new Point(0, -height), 200, -256);
		animator.rewind();
		state = 3;
	}

	/**
	 * State 0 draws the box, state 1 only the framed background, and during an animation the box
	 * is drawn at the animator's offset, clipped to the card.
	 */
	public void paintCard(Painter painter)
	{
		bounds.x = getX(0);
		bounds.y = getY(0);

		if(state == 0) {
			drawBox(painter, bounds);
			return;
		}

		drawFramedBox(painter, bounds, width, height, borderColor, sprite, spriteIndex);

		if(state == 1)
			return;

		Engine engine = GloftWALL.instance.engine;
		// The clip starts about 1/128 of the average screen side below the top; a 240 x 320 screen
		// gives 280 >> 7 = 2 pixels.
		int averageSide = engine.screenSize.x + engine.screenSize.y >> 1;
		int clipOffset = averageSide >> 7;
		painter.pushClip(bounds.x, bounds.y + clipOffset, width, height - clipOffset);
		// slideOffset and slidePosition are static scratch points shared by every card.
		slideOffset.set(animator.currentPosition());
		slidePosition.x = bounds.x + slideOffset.x;
		slidePosition.y = bounds.y + slideOffset.y;
		drawBox(painter, slidePosition);
		painter.popClip();
	}

	public Gauge(int type, SpriteFrame sprite, byte spriteIndex, Color background, Color border)
	{
		this.state = 0;
		this.sprite = sprite;
		this.spriteIndex = spriteIndex;
		this.backgroundColor = new Color(background);
		this.borderColor = new Color(border);
		this.animator = null;
		this.type = 7;
	}

	/**
	 * State 0 is a plain shaded cell, states 4 to 7 add sprite frames 3, 2, 0 and 1, and any other
	 * state draws a dark framed cell: decoration above 8 shows sprite frame 2, and 1 to 8 show the
	 * number centred.
	 */
	public void paintCell(Painter painter) {
		this.bounds.x = this.getX(0);
		this.bounds.y = this.getY(0);
		switch(this.state) {
			case 0:
				drawShadedBox(painter, this.bounds, this.width, this.height, lightBlue);
				return;
			case 4:
				drawShadedBox(painter, this.bounds, this.width, this.height, lightBlue, this.sprite, (byte) 3);
				return;
			case 5:
				drawShadedBox(painter, this.bounds, this.width, this.height, lightBlue, this.sprite, (byte) 2);
				return;
			case 6:
				drawShadedBox(painter, this.bounds, this.width, this.height, lightBlue, this.sprite, (byte) 0);
				return;
			case 7:
				drawShadedBox(painter, this.bounds, this.width, this.height, lightBlue, this.sprite, (byte) 1);
				return;
			default:
				if(this.decoration > 8) {
					drawFramedBox(painter, this.bounds, this.width, this.height, darkBlue, this.sprite, (byte) 2);
					return;
				}

				drawFramedBox(painter, this.bounds, this.width, this.height, darkBlue, null, (byte) 0);
				if(this.decoration > 0) {
					int graphicsAnchor = Engine.toGraphicsAnchor((byte) 16);
					// The number is centred on the cell and nudged 2 px down.
					this.font.drawString(painter.graphics, String.valueOf(this.decoration), this.bounds.x + (this.width >> 1) + painter.offsetX, this.bounds.y + (this.height >> 1) + painter.offsetY + 2, graphicsAnchor);
				}
		}
	}

	private SpriteFrame sprite;
	public byte decoration;
	public byte spriteIndex;
	private Color backgroundColor;
	public Color borderColor;
	public byte state;
	private Point bounds = new Point();
	static {
		new Point();
		new Point();
	}
	public static final Color lightBlue = new Color(8949239);
	public static final Color darkBlue = new Color(5462454);
	public static final Color brickRed = new Color(11818326);
	public static final Color gold = new Color(14205980);
	public static final Color crimson = new Color(15014199);
	public static final Color yellow = new Color(16768512);
	private static Point slidePosition = new Point();
	private static Point slideOffset = new Point();
	private int value;
	private int maximum;
	private boolean active;
	private Sprite animator;
	public SpriteFrame font;
	private String text;
	private boolean multilineEnabled;
	private int scrollVelocity;
	private short scrollPause;
	private int scrollDistance;
	private boolean scrolling;
	private int[] lineBreaks;
	private int drawMode;
	private int lineBreakCount;
	private short textWidth;

	private void drawBox(Painter painter, Point position) {
		drawShadedBox(painter, position, width, height, backgroundColor);
	}

	/**
	 * Bevelled box: a black base, a lighter upper half (each channel minus 1/16), the base colour
	 * in the middle and a darker lower strip (minus 1/8); channel 160 gives 150 and 140.
	 */
	static void drawShadedBox(Painter painter, Point position, int width, int height, Color color) {
		drawShadedBox(painter, position, width, height, color, null, (byte) 0);
	}

	private static void drawShadedBox(Painter painter, Point position, int width, int height, Color color, SpriteFrame frames, byte frame) {
		// Both shade colours are static and overwritten on every call.
		lightShade.setRgb((short)(color.red - (color.red >> 4)), (short)(color.green - (color.green >> 4)), (short)(color.blue - (color.blue >> 4)));
		darkShade.setRgb((short)(color.red - (color.red >> 3)), (short)(color.green - (color.green >> 3)), (short)(color.blue - (color.blue >> 3)));
		int x = position.x;
		int y = position.y;
		// Border thickness is width / 20, at least 1; a 100 px box gets 5 px.
		int border = Engine.max(1, width / 20);
		int doubleBorder = border << 1;
		int halfHeight = height >> 1;
		int innerWidth = width - doubleBorder;
		int coreWidth = innerWidth - doubleBorder;
		int lowerY = y + border + halfHeight;
		painter.setColor(0);
		painter.fillRect(x, y, width, height);
		painter.setRgbColor(lightShade);
		painter.fillRect(x + border, y + border, innerWidth, halfHeight);
		painter.setRgbColor(color);
		painter.fillRect(x + doubleBorder, y + doubleBorder, coreWidth, halfHeight - border);
		painter.fillRect(x + border, lowerY, innerWidth, height - halfHeight - doubleBorder);
		painter.setRgbColor(lightShade);
		painter.fillRect(x + doubleBorder, lowerY, coreWidth, border);
		painter.setRgbColor(darkShade);
		painter.fillRect(x + doubleBorder, lowerY + border, coreWidth, height - halfHeight - (doubleBorder << 1));

		if(frames != null) {
			int frameHeight = frames.getFrameHeight(frame);
			int frameWidth = frames.getFrameWidth(frame);
			int frameX = position.x + (width - frameWidth >> 1);
			int frameY = position.y + (height - frameHeight >> 1);
			// The optional sprite frame is centred on the box and drawn through
			// Engine.graphicsContext with the painter's offset added.
			frames.paintFrame(Engine.graphicsContext, frame, frameX + painter.offsetX, frameY + painter.offsetY, 0, 0, 0);
		}

	}

	private static Color lightShade = new Color();
	private static Color darkShade = new Color();


	private static Color outerShade = new Color();
	private static Color middleShade = new Color();

	/**
	 * Three nested rectangles, each inset by one border (width / 20, at least 1): outer shade,
	 * middle shade and the base colour. A 100 x 60 box with border 5 gives 90 x 50, 80 x 40 and 70
	 * x 30 rectangles.
	 */
	private static void drawFramedBox(Painter painter, Point position, int width, int height, Color color, SpriteFrame frames, byte frame) {
		color.adjustInto(outerShade, 224);
		// light refers to middleShade, so the clamp below changes the middle ring painted later.
		// outerShade must be computed before this.
		Color light = color.adjustInto(middleShade, 272);
		light.red = (short) Engine.clamp(light.red - 25, 0, 255);
		light.green = (short) Engine.clamp(light.green - 25, 0, 255);
		light.blue = (short) Engine.clamp(light.blue - 25, 0, 255);
		int border = Engine.max(1, width / 20);
		int doubleBorder = border << 1;
		int x = position.x;
		int y = position.y;
		painter.setColor(0);
		painter.fillRect(x, y, width, height);
		int outerX = x + border;
		int outerY = y + border;
		int outerWidth = width - doubleBorder;
		int outerHeight = height - doubleBorder;
		painter.setRgbColor(outerShade);
		painter.fillRect(outerX, outerY, outerWidth, outerHeight);
		int middleX = outerX + border;
		int middleY = outerY + border;
		int middleWidth = outerWidth - doubleBorder;
		int middleHeight = outerHeight - doubleBorder;
		painter.setRgbColor(middleShade);
		painter.fillRect(middleX, middleY, middleWidth, middleHeight);
		int innerX = middleX + border;
		int innerY = middleY + border;
		int innerWidth = middleWidth - doubleBorder;
		int innerHeight = middleHeight - doubleBorder;
		painter.setRgbColor(color);
		painter.fillRect(innerX, innerY, innerWidth, innerHeight);
		if(frames != null) {
			int frameHeight = frames.getFrameHeight(frame);
			int frameWidth = frames.getFrameWidth(frame);
			int frameX = position.x + (width - frameWidth >> 1);
			int frameY = position.y + (height - frameHeight >> 1);
			frames.paintFrame(Engine.graphicsContext, frame, frameX + painter.offsetX, frameY + painter.offsetY, 0, 0, 0);
		}

	}

	public void scroll(int elapsed)
	{
		// Only moves between start and stop.
		if(!this.scrolling)
			return;

		// Text narrower than the box never scrolls, and paint draws it unclipped.
		if(this.textWidth < this.width)
			return;

		// Distance accumulates in 16.16 pixels.
		this.scrollDistance += this.scrollVelocity * elapsed;
		// the text rests at both ends for the pause before wrapping around
		int pauseDistance = this.scrollVelocity * this.scrollPause;
		// Wraps once the text has passed its right end plus one pause; textWidth 150 and width 100
		// wrap above (50 << 16) + 786000 = 4062800, back to -786000.
		if(this.scrollDistance > (this.textWidth - this.width << 16) + pauseDistance)
			this.scrollDistance = -pauseDistance;
	}
}
