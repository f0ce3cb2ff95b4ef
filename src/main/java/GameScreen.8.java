/*
 * Draws every screen of the game and frees what each screen holds when it is left. paint has two
 * paths. When Engine.repaintCounter is 0 it redraws only the regions that can change in the current
 * currentScreen, each wrapped in a pushClip/popClip pair. Otherwise it repaints the whole screen and
 * then counts repaintCounter down toward that partial mode. Frame counters and a clip rectangle
 * kept in Engine (clipRect, pointerClipFrames, refreshFrames, overlayFrames) carry work over from
 * one frame to the next. releaseScreen reads currentScreen to decide what to drop, and dispose only
 * delegates to reset.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends Screen implements GameTables {
    private MenuList menu;
    static SpriteFrame splashLogo;
    static SpriteFrame splashImage;
    /**
     * Chooses what the full splash repaint shows: stage 0 draws the logo plus wrapped text, and
     * stages 1 and 2 draw the splash image.
     */
    private byte splashStage;
    /**
     * Zero selects the sprite-decorated menu layout. Any other value draws a plain bold title
     * above the menu instead.
     */
    public static byte menuMode;
    private boolean ready;
    private byte stage;
    private boolean busy;
    public SpriteFrame headerSheet;
    private SpriteFrame smallSheet;
    public SpriteFrame iconSheet;
    public SpriteFrame arrowSheet;
    public SpriteFrame buttonSheet;
    private MenuItem titleItem;
    private MenuItem bodyItem;
    private MenuItem footerItem;
    private MenuItem leftItem;
    /**
     * Sub-state within the current game screen. paint uses it to pick which regions to redraw and
     * whether intro, overlay or fade layers appear.
     */
    public int phase;
    private MenuItem rightItem;
    private MenuItem topItem;
    private MenuItem bottomItem;
    private MenuItem confirmItem;
    private MenuItem cancelItem;
    private boolean paused;
    public boolean loaded;
    private boolean enabled;
    private short[] creditLines;
    private int scrollOffset;
    private String[] creditTexts;
    private static int frameCounter = 0;
    public static boolean creditsVisible = false;
    private String creditText;
    private int subState;
    private byte selectedItem;
    /**
     * Achievements sub-page. 0 shows the list, 1 an item's details and 2 the controls. The initial -1
     * matches no case, so paint draws no page body for it.
     */
    private static int achievementState = -1;
    private MenuItem[] optionItems;
    private short lineThickness;
    /**
     * Horizontal grid coordinates for the three-by-three board. Odd indexes 1, 3 and 5 are cell
     * positions, and indexes 2 and 4 are where the vertical lines go.
     */
    private short[] gridX;
    /**
     * Vertical grid coordinates. Indexes 1, 4 and 7 (row * 3 + 1) are cell positions, and indexes
     * 3 and 6 hold the horizontal lines.
     */
    private short[] gridY;
    private short gridWidth;
    private short gridHeight;
    private SpriteFrame markSprite;
    /**
     * Board cells in row-major order: the cell at column c and row r is at index r * 3 + c.
     */
    private Cell[] cells;
    private byte cursorCell;
    private Gauge clock;
    private String statusText;
    /**
     * Scratch point reused for every cell in the board loop. It is reset on each pass, so a bounce
     * offset applied to one cell does not carry over to the next.
     */
    private Point cellPos;
    private Point[] points;
    private static byte[] sharedData;
    private Image backgroundImage;
    private Gauge[] tiles;
    private Gauge[] targets;
    private Gauge sampleTile;
    private byte selectedTile;
    private Sprite animation;
    private Sequencer downArrow;
    private Sequencer upArrow;
    private Sequencer rightArrow;
    private Sequencer leftArrow;
    private int footerState;
    private SpriteFrame buttonSprite;
    private Gauge[] pieces;
    private byte swapFrom;
    private byte swapTo;
    private byte selectedPiece;
    private byte targetPiece;
    private Screen viewport;
    private Gauge[] slots;
    private short[] scores;
    private int score;
    private boolean showScore;
    private Sequencer confirmArrow;
    private byte blinkState;
    public static byte gameType;
    private byte columns;
    private short boardX;
    private short boardY;
    private short boardWidth;
    private short boardHeight;
    private short cellWidth;
    private short cellHeight;
    /**
     * Border thickness around the sliding board. A quarter of it becomes the width of each of the
     * four outer colour bands.
     */
    private short borderX;
    private short borderY;
    private byte cellCount;
    private byte turn;
    private byte cursorColumn;
    private byte cursorRow;
    /**
     * Cursor column and row as of the last partial paint. Comparing them with cursorColumn and
     * cursorRow shows when the cell the cursor left must be redrawn.
     */
    private byte lastColumn;
    private byte lastRow;
    public LevelScene scene;
    private int loadingIcon;
    /**
     * Loading-bar numerator. The bar is loadProgress / loadTotal of 156 pixels wide.
     */
    private int loadProgress;
    private int loadTotal;
    private static SpriteFrame resultSprite;
    private static SpriteFrame resultBackground;
    /**
     * Index into resourceIds of the one asset that is not released when the ending screen is left.
     */
    static int keptResource;
    private static byte[] resourceIds;
    private static Engine gameEngine;
    public static SpriteFrame bgSprite;
    private static MenuList activeMenu;
    /**
     * Which screen is active. It drives both paint passes and the choice of what releaseScreen
     * frees.
     */
    public static int currentScreen;
    private static String[] lineTexts;
    private static String[] labelTexts;

    public final void paint(Painter painter) {
        // Partial repaint: only the regions that changed are redrawn.
        if (Engine.repaintCounter == 0) {
            // Each screen redraws only its own changing areas here. States without a case
            // draw nothing in the partial pass.
            switch (currentScreen) {
                case 2:
                    // The loading screen only needs its progress strip: the full 176-pixel width,
                    // 20 pixels high from y 174.
                    painter.pushClip(0, 174, 176, 20);
                    paintProgress(painter);
                    painter.popClip();
                    break;
                case 4:
                    if (menu.visible) {
                        menu.paintPartial(painter);
                    }
                    break;
                case 5:
                    // Only achievements page 0 has a list to refresh. Pages 1 and 2 change only through a
                    // full repaint.
                    if (achievementState == 0) {
                        activeMenu.paint(painter);
                    }
                    break;
                case 6:
                    switch (gameType) {
                        case 2:
                            switch (phase) {
                                case 5:
                                    // When the cursor has moved, the piece under its old position
                                    // is repainted to erase the old highlight. lastColumn and
                                    // lastRow then catch up, so this runs once per move. The index
                                    // is column + row * columns; for example 1 + 2 * 4 = 9 with
                                    // four columns. Indexes at or past cellCount are skipped.
                                    if (lastColumn != cursorColumn || lastRow != cursorRow) {
                                        if (lastColumn + lastRow * columns < cellCount) {
                                            pieces[lastColumn + lastRow * columns].paintPiece(painter);
                                        }
                                        lastColumn = cursorColumn;
                                        lastRow = cursorRow;
                                    }
                                    // Only selection indexes below cellCount are painted. Larger
                                    // values in selectedPiece or targetPiece draw nothing.
                                    if (selectedPiece < cellCount) {
                                        pieces[selectedPiece].paintPiece(painter);
                                    }
                                    if (targetPiece < cellCount) {
                                        pieces[targetPiece].paintPiece(painter);
                                    }
                                    // With the pointer idle, the saved union rectangle is reused
                                    // for one more frame so the spot the pointer left gets
                                    // cleaned. After that, only the cursor cell is clipped.
                                    if (Engine.pointer.isIdle()) {
                                        if (Engine.pointerClipFrames != 0) {
                                            Engine.pointerClipFrames--;
                                            painter.pushClip(Engine.clipRect[0], Engine.clipRect[1], Engine.clipRect[2], Engine.clipRect[3]);
                                        } else {
                                            painter.pushClip(boardX + cursorColumn * cellWidth, boardY + cursorRow * cellHeight, cellWidth, cellHeight);
                                        }
                                    } else {
                                        // Clip to the union of the cursor cell and the pointer sprite.
                                        int[] cellRect = new int[4];
                                        int[] pointerRect = new int[4];
                                        // For example, with boardX 8, cursorColumn 2 and cellWidth
                                        // 40, the cell starts at x 88. The pointer rectangle adds
                                        // the current frame's offset to the pointer position.
                                        cellRect[0] = boardX + cursorColumn * cellWidth;
                                        cellRect[1] = boardY + cursorRow * cellHeight;
                                        cellRect[2] = cellWidth;
                                        cellRect[3] = cellHeight;
                                        pointerRect[0] = Engine.pointer.x + Engine.pointerSprite.getFrameX(Engine.pointer.getFrame());
                                        pointerRect[1] = Engine.pointer.y + Engine.pointerSprite.getFrameY(Engine.pointer.getFrame());
                                        pointerRect[2] = Engine.pointerSprite.getFrameWidth(Engine.pointer.getFrame());
                                        pointerRect[3] = Engine.pointerSprite.getFrameHeight(Engine.pointer.getFrame());
                                        // The union is stored in Engine.clipRect so later frames,
                                        // both idle and the default phase branch, can clip to the
                                        // same area.
                                        Engine.clipRect = Painter.unionRects(cellRect, pointerRect);
                                        painter.pushClip(Engine.clipRect[0], Engine.clipRect[1], Engine.clipRect[2], Engine.clipRect[3]);
                                        // Guarantees one more idle frame that reuses this clip
                                        // once the pointer stops.
                                        Engine.pointerClipFrames = 1;
                                    }
                                    paintBackground(painter);
                                    paintBoard(painter);
                                    painter.popClip();
                                    // The status line at y 180 is refreshed only while footerState
                                    // is 0. The line at y 191 is refreshed every time, each
                                    // clipped to one small-font line height.
                                    if (footerState == 0) {
                                        painter.pushClip(0, 180, 176, Engine.smallFont.getHeight());
                                        paintBackground(painter);
                                        paintStatusLine();
                                        painter.popClip();
                                    }
                                    painter.pushClip(0, 191, 176, Engine.smallFont.getHeight());
                                    paintBackground(painter);
                                    paintStatusLine();
                                    painter.popClip();
                                    break;
                                case 6:
                                    // During a swap, only the two exchanged pieces and both status
                                    // lines change. swapFrom and swapTo are used as indexes
                                    // without a bounds check, so both must be valid indexes into
                                    // pieces.
                                    pieces[swapFrom].paintPiece(painter);
                                    pieces[swapTo].paintPiece(painter);
                                    painter.pushClip(0, 180, 176, Engine.smallFont.getHeight());
                                    paintBackground(painter);
                                    paintStatusLine();
                                    painter.popClip();
                                    painter.pushClip(0, 191, 176, Engine.smallFont.getHeight());
                                    paintBackground(painter);
                                    paintStatusLine();
                                    painter.popClip();
                                    break;
                                default:
                                    // While the pointer moves, the board is redrawn inside the
                                    // clip rectangle stored earlier, not one computed here. Phase
                                    // 10 also draws the overlay.
                                    if (!Engine.pointer.isIdle()) {
                                        painter.pushClip(Engine.clipRect[0], Engine.clipRect[1], Engine.clipRect[2], Engine.clipRect[3]);
                                        paintBackground(painter);
                                        paintBoard(painter);
                                        Engine.pointerClipFrames = 1;
                                        painter.popClip();
                                        if (phase == 10) {
                                            gameEngine.renderPanel(painter);
                                        }
                                        break;
                                    }
                                    // Setting repaintCounter to 1 makes the next paint a full
                                    // repaint. That full pass decrements the counter back to 0, so
                                    // one full redraw clears what the pointer left.
                                    if (Engine.pointerClipFrames != 0) {
                                        Engine.repaintCounter = 1;
                                        Engine.pointerClipFrames--;
                                    }
                                    break;
                            }
                            break;
                        case 3:
                            if (phase == 5) {
                                if (lastColumn != cursorColumn || lastRow != cursorRow) {
                                    // The old slot is drawn in scrolled content coordinates. The
                                    // clip covers the viewport, the translate shifts by minus the
                                    // scroll, and the translate is reversed explicitly before
                                    // popClip.
                                    painter.pushClip(this.viewport.getAbsoluteX(0), this.viewport.getAbsoluteY(0), this.viewport.width, this.viewport.height);
                                    painter.translate(-this.viewport.scroll.x, -this.viewport.scroll.y);
                                    slots[lastColumn + lastRow * columns].paintTranslated(painter);
                                    lastColumn = cursorColumn;
                                    lastRow = cursorRow;
                                    painter.translate(this.viewport.scroll.x, this.viewport.scroll.y);
                                    painter.popClip();
                                }
                                // The cursor cell in screen coordinates is the viewport position
                                // minus the scroll plus the cursor offset in cells.
                                painter.pushClip(this.viewport.position.x - this.viewport.scroll.x + cursorColumn * cellWidth,
                                        this.viewport.position.y - this.viewport.scroll.y + cursorRow * cellHeight, cellWidth, cellHeight);
                                paintSlots(painter);
                                painter.popClip();
                                painter.pushClip(0, 180, 176, Engine.smallFont.getHeight());
                                paintBackground(painter);
                                paintSlots(painter);
                                painter.popClip();
                            }
                            break;
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                            {
                                boolean scenePainted;
                                // For game types 4 to 10, the scene is redrawn only outside phases
                                // 1, 2, 4, 5 and 6. Each scene frame with refreshFrames left also
                                // runs the base-class paint, so a value of 2 gives two such
                                // frames.
                                if (phase != 5 && phase != 2 && phase != 6 && phase != 1 && phase != 4) {
                                    scene.paint(painter);
                                    scenePainted = true;
                                } else {
                                    scenePainted = false;
                                }
                                if (scenePainted && Engine.refreshFrames != 0) {
                                    super.paint(painter);
                                    Engine.refreshFrames--;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case 8:
                    // Results, ranking and ending redraw all their content even in the partial
                    // pass.
                    paintResults(painter);
                    break;
                case 9:
                    paintRanking(painter);
                    break;
                case 11:
                    renderLevelSelect(painter);
                    break;
                default:
                    break;
            }
            // While overlay frames remain, the overlay is drawn and one frame is used up. The
            // caption pass below is skipped for this frame.
            if (Engine.overlayFrames != 0) {
                gameEngine.renderPanel(painter);
                Engine.overlayFrames--;
                return;
            }
            // Second pass: the area behind caption text 209, which is centred on (90, 184) in most
            // states.
            switch (currentScreen) {
                case 6:
                    {
                        // Size of the caption box, rounded to even dimensions.
                        Engine.smallFont.measureString(Engine.getString(209), null);
                        int textWidth = SpriteFrame.measuredWidth;
                        int textHeight = Engine.smallFont.getHeight();
                        // An odd size grows by 2 and an even size is unchanged. Halving with a
                        // shift then centres the box, for example a width of 40 gives x 70 to 110.
                        int boxWidth = textWidth + (textWidth % 2 << 1);
                        int boxHeight = textHeight + (textHeight % 2 << 1);
                        switch (gameType) {
                            case 2:
                                if (phase == 1) {
                                    int[] captionRect = new int[4];
                                    int[] arrowRect = new int[4];
                                    captionRect[0] = 90 - (boxWidth >> 1);
                                    captionRect[1] = 184 - (boxHeight >> 1);
                                    captionRect[2] = boxWidth;
                                    captionRect[3] = boxHeight;
                                    // The arrow's rectangle is frame 18 of buttonSprite placed at
                                    // confirmArrow's position. Its union with the caption box is
                                    // what phase 1 redraws.
                                    arrowRect[0] = this.confirmArrow.offsetX + buttonSprite.getFrameX(18);
                                    arrowRect[1] = this.confirmArrow.offsetY + buttonSprite.getFrameY(18);
                                    arrowRect[2] = buttonSprite.getFrameWidth(18);
                                    arrowRect[3] = buttonSprite.getFrameHeight(18);
                                    Engine.clipRect = Painter.unionRects(captionRect, arrowRect);
                                    painter.pushClip(Engine.clipRect[0], Engine.clipRect[1], Engine.clipRect[2], Engine.clipRect[3]);
                                    paintBackground(painter);
                                    paintBoard(painter);
                                    painter.popClip();
                                }
                                // Phases 0 and 10 redraw only the caption box. Every other phase
                                // is finished at this point.
                                if (phase != 0 && phase != 10) {
                                    break;
                                }
                                painter.pushClip(90 - (boxWidth >> 1), 184 - (boxHeight >> 1), boxWidth, boxHeight);
                                paintBackground(painter);
                                paintBoard(painter);
                                painter.popClip();
                                return;
                            case 3:
                                if (phase == 1) {
                                    // The confirm arrow is drawn only in the visible half of its
                                    // blink, which blinkState 1 marks.
                                    if (blinkState == 1) {
                                        this.confirmArrow.draw();
                                    }
                                    painter.pushClip(90 - (boxWidth >> 1), 184 - (boxHeight >> 1), boxWidth, boxHeight);
                                    paintBackground(painter);
                                    paintSlots(painter);
                                    painter.popClip();
                                }
                                if (phase == 12) {
                                    painter.pushClip(90 - (boxWidth >> 1), 184 - (boxHeight >> 1), boxWidth, boxHeight);
                                    paintBackground(painter);
                                    paintSlots(painter);
                                    painter.popClip();
                                    return;
                                }
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                                switch (phase) {
                                    // Phase 1 redraws the puzzle inside the caption box.
                                    case 1:
                                        painter.pushClip(90 - (boxWidth >> 1), 184 - (boxHeight >> 1), boxWidth, boxHeight);
                                        paintPuzzle(painter);
                                        painter.popClip();
                                        return;
                                    case 2:
                                    case 5:
                                    case 6:
                                        // The caption is redrawn only when it is not hidden and
                                        // inputState is not 1. The scene and overlay are restored
                                        // under the box first, then the text is drawn after the
                                        // clip is released.
                                        if (!gameEngine.captionHidden && Engine.inputState != 1) {
                                            painter.pushClip(90 - (boxWidth >> 1), 184 - (boxHeight >> 1), boxWidth, boxHeight);
                                            scene.paint(painter);
                                            gameEngine.renderPanel(painter);
                                            painter.popClip();
                                            gameEngine.drawBlinkingLabel(Engine.graphicsContext, Engine.getString(209), 90, 184, 3);
                                            return;
                                        }
                                        return;
                                    default:
                                        return;
                                }
                            default:
                                break;
                        }
                        return;
                    }
                case 7:
                    if (creditsVisible) {
                        // While credits show, only the 30-pixel band from y 174 is refreshed.
                        painter.pushClip(0, 174, 176, 30);
                        paintCredits(painter);
                        painter.popClip();
                        return;
                    }
                    break;
                case 8:
                    {
                        Engine.smallFont.measureString(Engine.getString(209), null);
                        int textWidth = SpriteFrame.measuredWidth;
                        int textHeight = Engine.smallFont.getHeight();
                        int boxWidth = textWidth + (textWidth % 2 << 1);
                        int boxHeight = textHeight + (textHeight % 2 << 1);
                        // Sub-state 2 redraws the background, layer -10 and the overlay behind the
                        // caption box.
                        if (subState == 2) {
                            painter.pushClip(90 - (boxWidth >> 1), 184 - (boxHeight >> 1), boxWidth, boxHeight);
                            paintBackground(painter);
                            paintLayer(painter, -10);
                            gameEngine.renderPanel(painter);
                            painter.popClip();
                            return;
                        }
                        break;
                    }
                case 13:
                    {
                        Engine.smallFont.measureString(Engine.getString(209), null);
                        int textWidth = SpriteFrame.measuredWidth;
                        int textHeight = Engine.smallFont.getHeight();
                        int boxWidth = textWidth + (textWidth % 2 << 1);
                        int boxHeight = textHeight + (textHeight % 2 << 1);
                        // Phase 0 centres the box lower, on y 196, and phase 2 on the usual y 184;
                        // phase 1 redraws the whole screen.
                        switch (phase) {
                            case 0:
                                painter.pushClip(90 - (boxWidth >> 1), 196 - (boxHeight >> 1), boxWidth, boxHeight);
                                break;
                            case 2:
                                painter.pushClip(90 - (boxWidth >> 1), 184 - (boxHeight >> 1), boxWidth, boxHeight);
                                break;
                            default:
                                painter.pushClip(0, 0, 176, 204);
                                break;
                        }
                        paintBackground(painter);
                        paintEndPages(painter);
                        painter.popClip();
                        break;
                    }
                default:
                    break;
            }
            return;
        }
        // Full repaint.
        if (currentScreen != 6) {
            super.paint(painter);
        }
        switch (currentScreen) {
            case 0:
                painter.setColor(2771578);
                painter.fillRect(0, 0, 176, 204);
                gameEngine.paintBlank();
                break;
            case 1:
                painter.setColor(2771578);
                painter.fillRect(0, 0, gameEngine.screenSize.width, gameEngine.screenSize.height);
                // splashStage picks the splash content: stage 0 the logo with wrapped text 238,
                // stages 1 and 2 the splash image.
                switch (this.splashStage) {
                    case 0:
                        {
                            splashLogo.paintFrame(Engine.graphicsContext, 0, 88, 102, 0, 0, 0);
                            // Element 0 of the array wrapText returns holds the line count, which the
                            // layout code below reads to measure wrapped text.
                            short[] lines = Engine.largeFont.wrapText(Engine.getString(238), 156, false);
                            Engine.largeFont.drawPage(Engine.graphicsContext, Engine.getString(238), lines, 88, 134, 0, -1, 17, -1);
                            break;
                        }
                    case 1:
                    case 2:
                        splashImage.paintFrame(Engine.graphicsContext, 0, 88, 102, 0, 0, 0);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                paintProgress(painter);
                break;
            case 3:
                paintBackground(painter);
                if (this.menu.visible) {
                    this.menu.paint(painter);
                    break;
                }
                gameEngine.paintBlank();
                break;
            case 4:
                paintBackground(painter);
                // Any nonzero menuMode shows the bold title text 189 instead of the sprite
                // decoration.
                if (menuMode != 0) {
                    Engine.largeFont.setPalette(1);
                    Engine.largeFont.drawString(Engine.graphicsContext, Engine.getString(189), 88, 10, 3);
                    Engine.largeFont.setPalette(0);
                }
                if (this.menu.visible) {
                    // In mode 0, buttonSheet frame 4 is drawn after the menu so it sits above the
                    // list. The highlight is painted last of all.
                    if (menuMode == 0) {
                        this.headerSheet.paintFrame(Engine.graphicsContext, 0, 1, 1, 0, 0, 0);
                        this.buttonSheet.paintFrame(Engine.graphicsContext, 6, 0, 2, 0, 0, 0);
                        this.buttonSheet.paintFrame(Engine.graphicsContext, 5, 105, 18, 0, 0, 0);
                    }
                    this.menu.paint(painter);
                    if (menuMode == 0) {
                        this.buttonSheet.paintFrame(Engine.graphicsContext, 4, 105, 18, 0, 0, 0);
                        this.menu.paintHighlight(painter, this.menu.highlightIndex);
                    }
                    break;
                }
                gameEngine.paintBlank();
                break;
            case 5:
                paintBackground(painter);
                Engine.drawHeader(Engine.smallFont, Engine.getString(27));
                Engine.currentScene.iconSheet.paintFrame(Engine.graphicsContext, 6, 88, 25, 0, 0, 0);
                Engine.largeFont.setPalette(1);
                Engine.largeFont.drawString(Engine.graphicsContext, Engine.getString(97), 88, 10, 3);
                Engine.largeFont.setPalette(0);
                // Page 1 gets different soft keys from pages 0 and 2.
                if (achievementState == 1) {
                    Engine.setActions((byte) -1, (byte) 1);
                } else {
                    Engine.setActions((byte) 0, (byte) 1);
                }
                switch (achievementState) {
                    case 0:
                        activeMenu.paint(painter);
                        break;
                    case 1:
                        {
                            // The value from countInRange is replaced at once by the active menu's
                            // selected index, so the menu's selection decides which item is shown.
                            this.selectedItem += gameEngine.countInRange((byte) 0, this.selectedItem, GameTables.MENU_KEYS);
                            this.selectedItem = (byte) activeMenu.getSelectedIndex();
                            Engine.largeFont.setPalette(1);
                            // Text ids come from offsets by item: the title is 98 + item and the
                            // locked text is 116 + item. Unlocked items get their description from
                            // descriptionTextId.
                            String title = Engine.getString(98 + this.selectedItem);
                            short[] titleLines = Engine.largeFont.wrapText(title, 100, false);
                            Engine.largeFont.drawPage(Engine.graphicsContext, title, titleLines, 88, 30, 0, -1, 17, -1);
                            Engine.largeFont.setPalette(0);
                            short titleLineCount = titleLines[0];
                            // Content starts below the title at lines * lineHeight + (lines - 1) *
                            // spacing + 15. For example, 2 lines of height 14 with spacing 2 give
                            // 28 + 2 + 15 = 45, so y = 75.
                            int y = 30 + (titleLineCount * Engine.largeFont.getLineHeight()
                                    + (titleLineCount - 1) * Engine.largeFont.getLineSpacing() + 15);
                            if (!gameEngine.hasAchievement(this.selectedItem)) {
                                String locked = Engine.getString(116 + this.selectedItem);
                                short[] lockedLines = Engine.smallFont.wrapText(locked, 100, false);
                                Engine.smallFont.drawPage(Engine.graphicsContext, locked, lockedLines, 88, y, 0, -1, 17, -1);
                                break;
                            }
                            // Unlocked content starts 10 pixels higher than the locked text would.
                            y -= 10;
                            Engine.smallFont.setPalette(1);
                            Engine.smallFont.drawString(Engine.graphicsContext, Engine.getString(134), 35, y, 20);
                            Engine.smallFont.setPalette(0);
                            int textY = y + (Engine.smallFont.getHeight() + 5);
                            // Label text 226 and the description are joined between the "\1" and
                            // "\0" markers, so they wrap as one block.
                            String detail = new StringBuffer().append("\\1").append(Engine.getString(226)).append("\\0")
                                    .append(Engine.getString(descriptionTextId(this.selectedItem))).toString();
                            short[] detailLines = Engine.smallFont.wrapText(detail, 100, false);
                            Engine.smallFont.drawPage(Engine.graphicsContext, detail, detailLines, 35, textY, 0, -1, 20, -1);
                            short detailLineCount = detailLines[0];
                            int previewY = textY + (detailLineCount * Engine.smallFont.getLineHeight()
                                    + (detailLineCount - 1) * Engine.smallFont.getLineSpacing());
                            // The preview height is the icon frame height minus 4, minus the space
                            // already used below y 30, minus 5. For example, a 104-pixel frame
                            // with previewY 120 gives 100 - 90 - 5 = 5.
                            int iconHeight = this.iconSheet.getFrameHeight(6) - 4;
                            paintItemPreview(previewY, iconHeight - (previewY - 30) - 5, this.selectedItem);
                            break;
                        }
                    case 2:
                        paintHelpControls();
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                // When not fading, the screen is cleared to black and a transition clip is set.
                // Opening shrinks the window by transitionStep at each end; otherwise a band 2 *
                // step tall is centred between transitionTop and transitionTop + transitionHeight.
                // With top 0, height 204 and step 30, opening gives y 30, height 144, and the
                // other mode gives y 72, height 60.
                if (!gameEngine.isFading()) {
                    painter.setColor(0);
                    painter.fillRect(0, 0, 176, 204);
                    if (Engine.transitionOpening) {
                        painter.pushClip(0, Engine.transitionTop + Engine.transitionStep, 176, Engine.transitionHeight - 2 * Engine.transitionStep);
                    } else {
                        painter.pushClip(0, Engine.transitionTop + (Engine.transitionHeight >> 1) - Engine.transitionStep, 176, 2 * Engine.transitionStep);
                    }
                }
                paintBackground(painter);
                switch (gameType) {
                    case 0:
                        {
                            // Phase 12 shows a plain blank screen instead of the board.
                            if (this.phase == 12) {
                                painter.setColor(2771578);
                                painter.fillRect(0, 0, 176, 204);
                                gameEngine.paintBlank();
                                break;
                            }
                            painter.setColor(15048727);
                            // The two horizontal lines sit at gridY[3] and gridY[6], and the two
                            // vertical lines at gridX[2] and gridX[4].
                            painter.fillRect(this.gridX[0], this.gridY[3], this.gridWidth, this.lineThickness);
                            painter.fillRect(this.gridX[0], this.gridY[6], this.gridWidth, this.lineThickness);
                            painter.fillRect(this.gridX[2], this.gridY[0], this.lineThickness, this.gridHeight);
                            painter.fillRect(this.gridX[4], this.gridY[0], this.lineThickness, this.gridHeight);
                            paintLayer(painter, -6);
                            int markHeight = this.markSprite.getFrameHeight(1);
                            // Marks bounce while the round is decided.
                            int bounce = this.phase != 7 && this.phase != 9 && this.phase != 11 ? 0
                                    : Engine.sin(this.clock.getFilled() << 6 >> 8) * markHeight >> 18;
                            for (int column = 0; column < 3; column++) {
                                for (int row = 0; row < 3; row++) {
                                    this.cellPos.set(this.gridX[(column << 1) + 1], this.gridY[row * 3 + 1]);
                                    int markFrame = -1;
                                    int highlightFrame = -1;
                                    Cell cell = this.cells[row * 3 + column];
                                    switch (cell.state) {
                                        case 1:
                                            // Owner 0 always uses mark frame 3, and any other
                                            // owner uses frame 0.
                                            markFrame = cell.owner != 0 ? 0 : 3;
                                            break;
                                        case 2:
                                        case 8:
                                        case 16:
                                            // A state-2 mark appears plain at first. It is
                                            // highlighted once elapsed time passes 500 for owner 0
                                            // or 750 for owner 1; at 600, owner 0 is highlighted
                                            // and owner 1 is not. States 8 and 16 are always
                                            // highlighted.
                                            if (cell.state == 2
                                                    && (cell.owner != 0 || this.clock.getFilled() <= 500)
                                                    && (cell.owner != 1 || this.clock.getFilled() <= 750)) {
                                                markFrame = cell.owner != 0 ? 0 : 3;
                                                break;
                                            }
                                            // Highlight frame 1 belongs to owner 0 and frame 2 to
                                            // any other owner.
                                            highlightFrame = cell.owner != 0 ? 2 : 1;
                                            markFrame = cell.owner != 0 ? 0 : 3;
                                            break;
                                        default:
                                            break;
                                    }
                                    if (highlightFrame != -1) {
                                        this.markSprite.paintFrame(Engine.graphicsContext, highlightFrame, this.cellPos.x - 10, this.cellPos.y, 0, 0, 0);
                                    }
                                    if (markFrame != -1) {
                                        // Only state-8 marks bounce. Engine.abs makes the offset
                                        // always lift the mark upward.
                                        if (cell.state == 8) {
                                            this.cellPos.y -= Engine.abs(bounce);
                                        }
                                        this.markSprite.paintFrame(Engine.graphicsContext, markFrame, this.cellPos.x - 10, this.cellPos.y, 0, 0, 0);
                                    }
                                    // The cursor marker is shown only while turn is 0.
                                    if (this.turn == 0 && row * 3 + column == this.cursorCell) {
                                        this.markSprite.paintFrame(Engine.graphicsContext, 4, this.cellPos.x - 6, this.cellPos.y + 10, 0, 0, 0);
                                    }
                                }
                            }
                            paintEffects(painter);
                            // Phase 10 draws the overlay in place of the score text.
                            if (this.phase == 10) {
                                gameEngine.renderPanel(painter);
                            } else if (this.showScore) {
                                Engine.smallFont.drawString(Engine.graphicsContext, Engine.getString(14), 90, 180, 24);
                                Engine.smallFont.drawString(Engine.graphicsContext, Engine.formatTime(this.score), 90, 180, 20);
                            }
                            // Phase 1 shades the whole board and draws the intro: title text 2,
                            // wrapped text 219, and the confirm arrow 20 pixels below it.
                            if (this.phase == 1) {
                                Engine.clearScreen(0, 0, 176, 204, 0);
                                Engine.largeFont.setPalette(1);
                                Engine.largeFont.drawString(Engine.graphicsContext, Engine.getString(2), 88, 8, 17);
                                Engine.largeFont.setPalette(0);
                                String intro = Engine.getString(219);
                                short[] introLines = Engine.largeFont.wrapText(intro, 156, false);
                                Engine.largeFont.drawPage(Engine.graphicsContext, intro, introLines, 88, 28, 0, -1, 17, -1);
                                short introLineCount = introLines[0];
                                int arrowY = 28 + (introLineCount * Engine.largeFont.getLineHeight()
                                        + (introLineCount - 1) * Engine.largeFont.getLineSpacing() + 20);
                                this.confirmArrow.offsetX = 88;
                                this.confirmArrow.offsetY = arrowY;
                                this.confirmArrow.draw();
                                gameEngine.drawBlinkingLabel(Engine.graphicsContext, Engine.getString(209), 90, 184, 3);
                                break;
                            }
                            // A fading phase 11 covers the frame in black.
                            if (this.phase == 11 && gameEngine.isFading()) {
                                painter.setColor(0);
                                painter.fillRect(0, 0, 176, 204);
                            }
                            break;
                        }
                    case 1:
                        {
                            // Phase 16 fills the board and draws the background image inside it.
                            if (this.phase == 16) {
                                painter.setColor(8949239);
                                painter.fillRect(this.boardX, this.boardY, this.boardWidth, this.boardHeight);
                                Engine.graphicsContext.drawImage(this.backgroundImage, this.boardX, this.boardY, 0);
                            }
                            // Frame around the board, drawn as nested bands.
                            int bandX = this.borderX >> 2;
                            int bandY = this.borderY >> 2;
                            int outerX = this.boardX - this.borderX;
                            int outerY = this.boardY - this.borderY;
                            int outerWidth = this.boardWidth + (this.borderX << 1);
                            int outerHeight = this.boardHeight + (this.borderY << 1);
                            painter.setColor(4075849);
                            Engine.drawFrame(outerX, outerY, outerWidth, outerHeight, bandX, bandX, bandY, bandY);
                            // Each band is inset by one band width. With borderX 8 and boardX 20,
                            // bandX is 2 and the bands start at x 12, 14, 16 and 18, so innerX
                            // lands back on boardX.
                            int x2 = outerX + bandX;
                            int y2 = outerY + bandY;
                            int width2 = outerWidth - (bandX << 1);
                            int height2 = outerHeight - (bandY << 1);
                            painter.setColor(7500516);
                            Engine.drawFrame(x2, y2, width2, height2, bandX, bandX, bandY, bandY);
                            int x3 = x2 + bandX;
                            int y3 = y2 + bandY;
                            int width3 = width2 - (bandX << 1);
                            int height3 = height2 - (bandY << 1);
                            painter.setColor(8949239);
                            Engine.drawFrame(x3, y3, width3, height3, bandX, bandX, bandY, bandY);
                            int x4 = x3 + bandX;
                            int y4 = y3 + bandY;
                            int width4 = width3 - (bandX << 1);
                            int height4 = height3 - (bandY << 1);
                            painter.setColor(3230324);
                            Engine.drawFrame(x4, y4, width4, height4, bandX, bandX, bandY, bandY);
                            // Phase 16 stops after the four bands, with only the optional score
                            // label on top.
                            if (this.phase == 16) {
                                if (this.showScore) {
                                    paintScoreLabel();
                                }
                                break;
                            }
                            int innerX = x4 + bandX;
                            int innerY = y4 + bandY;
                            int innerWidth = width4 - (bandX << 1);
                            int innerHeight = height4 - (bandY << 1);
                            painter.setColor(7568063);
                            // The innermost frame uses the full border thickness, then its
                            // interior is filled.
                            Engine.drawFrame(innerX, innerY, innerWidth, innerHeight, this.borderX, this.borderX, this.borderY, this.borderY);
                            painter.setColor(6186942);
                            painter.fillRect(innerX, innerY, innerWidth, innerHeight);
                            paintLayer(painter, -21);
                            paintLayer(painter, -22);
                            // The direction arrows are hidden in phases 13 and 14 and while an
                            // animation is still running.
                            if (this.phase != 13 && this.phase != 14 && (this.animation == null || this.animation.isDone())) {
                                // Arrows around the selected tile show the directions it can move.
                                painter.setColor(65280);
                                int tileX = this.tiles[this.selectedTile].position.x;
                                int tileY = this.tiles[this.selectedTile].position.y;
                                // Up needs an index of at least columns, and down needs an index
                                // below cellCount - columns. Left needs a column other than 0, and
                                // right needs the next index not to start a row. With 4 columns,
                                // 16 cells and tile 7, up, down and left are shown but not right,
                                // since 8 % 4 is 0.
                                if (this.selectedTile >= this.columns) {
                                    this.upArrow.offsetX = tileX + this.cellWidth / 2;
                                    this.upArrow.offsetY = tileY;
                                    this.upArrow.draw();
                                }
                                if (this.selectedTile < this.cellCount - this.columns) {
                                    this.downArrow.offsetX = tileX + this.cellWidth / 2;
                                    this.downArrow.offsetY = tileY + this.cellHeight;
                                    this.downArrow.draw();
                                }
                                if (this.selectedTile % this.columns != 0) {
                                    this.leftArrow.offsetX = tileX;
                                    this.leftArrow.offsetY = tileY + this.cellHeight / 2 + 1;
                                    this.leftArrow.draw();
                                }
                                if ((this.selectedTile + 1) % this.columns != 0) {
                                    this.rightArrow.offsetX = tileX + this.cellWidth;
                                    this.rightArrow.offsetY = tileY + this.cellHeight / 2 + 1;
                                    this.rightArrow.draw();
                                }
                            }
                            if (this.phase == 13) {
                                gameEngine.renderPanel(painter);
                            } else if (this.showScore) {
                                paintScoreLabel();
                            }
                            // Phase 1 intro: text 4 and text 221, then a backdrop two cells wide
                            // centred on x 88. The sample tile sits on it with a right arrow at
                            // its mid-height.
                            if (this.phase == 1) {
                                Engine.clearScreen(0, 0, 176, 204, 0);
                                Engine.largeFont.setPalette(1);
                                Engine.largeFont.drawString(Engine.graphicsContext, Engine.getString(4), 88, 8, 17);
                                Engine.largeFont.setPalette(0);
                                String intro = Engine.getString(221);
                                short[] introLines = Engine.largeFont.wrapText(intro, 156, false);
                                Engine.largeFont.drawPage(Engine.graphicsContext, intro, introLines, 88, 28, 0, -1, 17, -1);
                                short introLineCount = introLines[0];
                                int sampleY = 28 + (introLineCount * Engine.largeFont.getLineHeight()
                                        + (introLineCount - 1) * Engine.largeFont.getLineSpacing()) + 20;
                                Engine.graphicsContext.setColor(6186942);
                                Engine.graphicsContext.fillRect(88 - this.cellWidth, sampleY, this.cellWidth << 1, this.cellHeight);
                                this.sampleTile.position.x = 88;
                                this.sampleTile.position.y = sampleY;
                                this.sampleTile.paint(painter);
                                this.rightArrow.offsetX = this.sampleTile.position.x;
                                this.rightArrow.offsetY = this.sampleTile.position.y + (this.sampleTile.height >> 1);
                                this.rightArrow.draw();
                                gameEngine.drawBlinkingLabel(Engine.graphicsContext, Engine.getString(209), 90, 184, 3);
                                break;
                            }
                            // A fading phase 14 covers the frame in black.
                            if (this.phase == 14 && gameEngine.isFading()) {
                                painter.setColor(0);
                                painter.fillRect(0, 0, 176, 204);
                            }
                            break;
                        }
                    case 2:
                        paintBoard(painter);
                        break;
                    case 3:
                        paintSlots(painter);
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        paintPuzzle(painter);
                        break;
                    default:
                        break;
                }
                // popClip is called only when the transition clip was set at the top of this case.
                if (!gameEngine.isFading()) {
                    painter.popClip();
                }
                super.paint(painter);
                break;
            case 7:
                paintCredits(painter);
                break;
            case 8:
                paintResults(painter);
                break;
            case 9:
                paintRanking(painter);
                break;
            case 10:
                {
                    painter.setColor(8949239);
                    painter.fillRect(0, 0, 176, 204);
                    painter.setColor(4474491);
                    painter.fillRect(10, 174, 156, 20);
                    // loadTotal must be nonzero. For example, 3 of 12 loaded gives 3 * 156 / 12 =
                    // 39 pixels.
                    int barWidth = this.loadProgress * 156 / this.loadTotal;
                    painter.setColor(16720465);
                    painter.fillRect(10, 174, barWidth, 20);
                    // The icon is drawn only once headerSheet is loaded and loadingIcon is
                    // nonzero.
                    if (this.headerSheet != null && this.loadingIcon != 0) {
                        this.headerSheet.paintFrame(Engine.graphicsContext, 0, 1, 1, 0, 0, 0);
                    }
                    break;
                }
            case 11:
                renderLevelSelect(painter);
                break;
            case 12:
                Platform.draw(painter.graphics);
                break;
            case 13:
                paintEndPages(painter);
                break;
            default:
                break;
        }
        // A repaintCounter of 100 is never decremented, so full repaints continue for as long as
        // it holds that value. Other values count down, and at 0 the partial path takes over.
        if (Engine.repaintCounter != 100) {
            Engine.repaintCounter--;
        }
        // A full repaint also uses up one pending overlay frame.
        if (Engine.overlayFrames != 0) {
            Engine.overlayFrames--;
        }
    }

    // Releases the resources held by the current state.
    private void releaseScreen() {
        // The ranking text arrays are dropped whatever the state.
        if (labelTexts != null) {
            labelTexts = null;
        }
        if (lineTexts != null) {
            lineTexts = null;
        }
        // Runs against the current screen, so it must be called before currentScreen moves to
        // the next screen, or the wrong screen's resources are released.
        switch (currentScreen) {
            case 0:
                return;
            case 1:
                // The splash fonts are dropped, then reset runs.
                splashLogo = null;
                splashImage = null;
                reset();
                return;
            case 2:
                smallSheet = null;
                return;
            case 3:
                // Clears loaded before the game resources are released.
                loaded = false;
                releaseGame();
                return;
            case 4:
                gameEngine.releaseAssets();
                reset();
                this.buttonSheet = null;
                this.arrowSheet = null;
                return;
            case 5:
                return;
            case 6:
                releaseGame();
                return;
            case 7:
                creditText = null;
                this.creditLines = null;
                this.creditTexts = null;
                // Frees the credit strings and unloads resource "/11".
                Engine.loadStringResource("/11", 0);
                return;
            case 8:
                return;
            case 9:
                lineTexts = null;
                labelTexts = null;
                return;
            case 11:
                gameEngine.releaseAssets();
                resultSprite = null;
                resultBackground = null;
                // Releases the asset for each of the seven resourceIds entries except the one at
                // keptResource. resourceIds must therefore hold at least seven ids.
                for (int index = 0; index < 7; index++) {
                    if (index != keptResource) {
                        gameEngine.releaseAsset((int) resourceIds[index]);
                    }
                }
                // Requests a collection once the ending's assets are dropped.
                System.gc();
                return;
            case 12:
                return;
            case 13:
                // Drops the tutorial background and lets gameEngine release the tutorial data.
                bgSprite = null;
                gameEngine.releaseTutorial();
                break;
            default:
                break;
        }
    }

    /**
     * Only calls reset. It does not run releaseScreen, so the current screen's resources are not
     * freed here.
     */
    public final void dispose() {
        reset();
    }
}
