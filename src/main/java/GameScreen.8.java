/*
 * Draws every screen of the game and frees what each screen holds when it is left. paint has two
 * paths. When Game.repaintCounter is 0 it redraws only the regions that can change in the current
 * screenState, each wrapped in a clip/restore pair. Otherwise it repaints the whole screen and
 * then counts repaintCounter down toward that partial mode. Frame counters and a clip rectangle
 * kept in Game (clipRect, pointerClipFrames, refreshFrames, overlayFrames) carry work over from
 * one frame to the next. releaseScreen reads screenState to decide what to drop, and dispose only
 * delegates to reset.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends ScreenBase implements Tickable {
    private MenuList menu;
    static Font splashLogo;
    static Font splashImage;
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
    public Font headerSprite;
    private Font introSprite;
    public Font iconSprite;
    public Font optionsSprite;
    public Font menuSprite;
    private Widget titleWidget;
    private Widget bodyWidget;
    private Widget footerWidget;
    private Widget leftWidget;
    /**
     * Sub-state within the current game screen. paint uses it to pick which regions to redraw and
     * whether intro, overlay or fade layers appear.
     */
    public int phase;
    private Widget rightWidget;
    private Widget topWidget;
    private Widget bottomWidget;
    private Widget confirmWidget;
    private Widget cancelWidget;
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
     * Help sub-page. 0 shows the help list, 1 an item's details and 2 the controls. The initial -1
     * matches no case, so paint draws no page body for it.
     */
    private static int helpPage = -1;
    private Widget[] widgets;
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
    private Font markSprite;
    /**
     * Board cells in row-major order: the cell at column c and row r is at index r * 3 + c.
     */
    private BoardCell[] cells;
    private byte cursorCell;
    private Actor clock;
    private String statusText;
    /**
     * Scratch point reused for every cell in the board loop. It is reset on each pass, so a bounce
     * offset applied to one cell does not carry over to the next.
     */
    private Point cellPos;
    private Point[] points;
    private static byte[] sharedData;
    private Image backgroundImage;
    private Actor[] tiles;
    private Actor[] targets;
    private Actor sampleTile;
    private byte selectedTile;
    private Animation animation;
    private Arrow downArrow;
    private Arrow upArrow;
    private Arrow rightArrow;
    private Arrow leftArrow;
    private int footerState;
    private Font buttonSprite;
    private Actor[] pieces;
    private byte swapFrom;
    private byte swapTo;
    private byte selectedPiece;
    private byte targetPiece;
    private ScreenBase viewport;
    private Actor[] slots;
    private short[] scores;
    private int score;
    private boolean showScore;
    private Arrow confirmArrow;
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
    public Scene scene;
    private int loadingIcon;
    /**
     * Loading-bar numerator. The bar is loadProgress / loadTotal of 156 pixels wide.
     */
    private int loadProgress;
    private int loadTotal;
    private static Font resultSprite;
    private static Font resultBackground;
    /**
     * Index into resourceIds of the one asset that is not released when the ending screen is left.
     */
    static int keptResource;
    private static byte[] resourceIds;
    private static Game mainGame;
    public static Font bgSprite;
    private static MenuList helpMenu;
    /**
     * Which screen is active. It drives both paint passes and the choice of what releaseScreen
     * frees.
     */
    public static int screenState;
    private static String[] lineTexts;
    private static String[] labelTexts;

    public final void paint(Painter painter) {
        // Partial repaint: only the regions that changed are redrawn.
        if (Game.repaintCounter == 0) {
            // Each screenState redraws only its own changing areas here. States without a case
            // draw nothing in the partial pass.
            switch (screenState) {
                case 2:
                    // The loading screen only needs its progress strip: the full 176-pixel width,
                    // 20 pixels high from y 174.
                    painter.clip(0, 174, 176, 20);
                    paintProgress(painter);
                    painter.restore();
                    break;
                case 4:
                    if (menu.visible) {
                        menu.paintPartial(painter);
                    }
                    break;
                case 5:
                    // Only help page 0 has a list to refresh. Pages 1 and 2 change only through a
                    // full repaint.
                    if (helpPage == 0) {
                        helpMenu.paint(painter);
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
                                    if (Game.pointer.isIdle()) {
                                        if (Game.pointerClipFrames != 0) {
                                            Game.pointerClipFrames--;
                                            painter.clip(Game.clipRect[0], Game.clipRect[1], Game.clipRect[2], Game.clipRect[3]);
                                        } else {
                                            painter.clip(boardX + cursorColumn * cellWidth, boardY + cursorRow * cellHeight, cellWidth, cellHeight);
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
                                        pointerRect[0] = Game.pointer.x + Game.pointerSprite.getFrameX(Game.pointer.getFrame());
                                        pointerRect[1] = Game.pointer.y + Game.pointerSprite.getFrameY(Game.pointer.getFrame());
                                        pointerRect[2] = Game.pointerSprite.getFrameWidth(Game.pointer.getFrame());
                                        pointerRect[3] = Game.pointerSprite.getFrameHeight(Game.pointer.getFrame());
                                        // The union is stored in Game.clipRect so later frames,
                                        // both idle and the default phase branch, can clip to the
                                        // same area.
                                        Game.clipRect = Painter.union(cellRect, pointerRect);
                                        painter.clip(Game.clipRect[0], Game.clipRect[1], Game.clipRect[2], Game.clipRect[3]);
                                        // Guarantees one more idle frame that reuses this clip
                                        // once the pointer stops.
                                        Game.pointerClipFrames = 1;
                                    }
                                    paintBackground(painter);
                                    paintBoard(painter);
                                    painter.restore();
                                    // The status line at y 180 is refreshed only while footerState
                                    // is 0. The line at y 191 is refreshed every time, each
                                    // clipped to one small-font line height.
                                    if (footerState == 0) {
                                        painter.clip(0, 180, 176, Game.smallFont.getHeight());
                                        paintBackground(painter);
                                        paintStatusLine();
                                        painter.restore();
                                    }
                                    painter.clip(0, 191, 176, Game.smallFont.getHeight());
                                    paintBackground(painter);
                                    paintStatusLine();
                                    painter.restore();
                                    break;
                                case 6:
                                    // During a swap, only the two exchanged pieces and both status
                                    // lines change. swapFrom and swapTo are used as indexes
                                    // without a bounds check, so both must be valid indexes into
                                    // pieces.
                                    pieces[swapFrom].paintPiece(painter);
                                    pieces[swapTo].paintPiece(painter);
                                    painter.clip(0, 180, 176, Game.smallFont.getHeight());
                                    paintBackground(painter);
                                    paintStatusLine();
                                    painter.restore();
                                    painter.clip(0, 191, 176, Game.smallFont.getHeight());
                                    paintBackground(painter);
                                    paintStatusLine();
                                    painter.restore();
                                    break;
                                default:
                                    // While the pointer moves, the board is redrawn inside the
                                    // clip rectangle stored earlier, not one computed here. Phase
                                    // 10 also draws the overlay.
                                    if (!Game.pointer.isIdle()) {
                                        painter.clip(Game.clipRect[0], Game.clipRect[1], Game.clipRect[2], Game.clipRect[3]);
                                        paintBackground(painter);
                                        paintBoard(painter);
                                        Game.pointerClipFrames = 1;
                                        painter.restore();
                                        if (phase == 10) {
                                            mainGame.paintOverlay(painter);
                                        }
                                        break;
                                    }
                                    // Setting repaintCounter to 1 makes the next paint a full
                                    // repaint. That full pass decrements the counter back to 0, so
                                    // one full redraw clears what the pointer left.
                                    if (Game.pointerClipFrames != 0) {
                                        Game.repaintCounter = 1;
                                        Game.pointerClipFrames--;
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
                                    // restore.
                                    painter.clip(this.viewport.getAbsoluteX(0), this.viewport.getAbsoluteY(0), this.viewport.width, ((View) this.viewport).height);
                                    painter.translate(-this.viewport.scroll.x, -this.viewport.scroll.y);
                                    slots[lastColumn + lastRow * columns].paintTranslated(painter);
                                    lastColumn = cursorColumn;
                                    lastRow = cursorRow;
                                    painter.translate(this.viewport.scroll.x, this.viewport.scroll.y);
                                    painter.restore();
                                }
                                // The cursor cell in screen coordinates is the viewport position
                                // minus the scroll plus the cursor offset in cells.
                                painter.clip(this.viewport.position.x - this.viewport.scroll.x + cursorColumn * cellWidth,
                                        this.viewport.position.y - this.viewport.scroll.y + cursorRow * cellHeight, cellWidth, cellHeight);
                                paintSlots(painter);
                                painter.restore();
                                painter.clip(0, 180, 176, Game.smallFont.getHeight());
                                paintBackground(painter);
                                paintSlots(painter);
                                painter.restore();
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
                                if (scenePainted && Game.refreshFrames != 0) {
                                    super.paint(painter);
                                    Game.refreshFrames--;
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
                    paintEnding(painter);
                    break;
                default:
                    break;
            }
            // While overlay frames remain, the overlay is drawn and one frame is used up. The
            // caption pass below is skipped for this frame.
            if (Game.overlayFrames != 0) {
                mainGame.paintOverlay(painter);
                Game.overlayFrames--;
                return;
            }
            // Second pass: the area behind caption text 209, which is centred on (90, 184) in most
            // states.
            switch (screenState) {
                case 6:
                    {
                        // Size of the caption box, rounded to even dimensions.
                        Game.smallFont.measure(Game.text(209), null);
                        int textWidth = Font.measuredWidth;
                        int textHeight = Game.smallFont.getHeight();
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
                                    arrowRect[0] = this.confirmArrow.x + buttonSprite.getFrameX(18);
                                    arrowRect[1] = this.confirmArrow.y + buttonSprite.getFrameY(18);
                                    arrowRect[2] = buttonSprite.getFrameWidth(18);
                                    arrowRect[3] = buttonSprite.getFrameHeight(18);
                                    Game.clipRect = Painter.union(captionRect, arrowRect);
                                    painter.clip(Game.clipRect[0], Game.clipRect[1], Game.clipRect[2], Game.clipRect[3]);
                                    paintBackground(painter);
                                    paintBoard(painter);
                                    painter.restore();
                                }
                                // Phases 0 and 10 redraw only the caption box. Every other phase
                                // is finished at this point.
                                if (phase != 0 && phase != 10) {
                                    break;
                                }
                                painter.clip(90 - (boxWidth >> 1), 184 - (boxHeight >> 1), boxWidth, boxHeight);
                                paintBackground(painter);
                                paintBoard(painter);
                                painter.restore();
                                return;
                            case 3:
                                if (phase == 1) {
                                    // The confirm arrow is drawn only in the visible half of its
                                    // blink, which blinkState 1 marks.
                                    if (blinkState == 1) {
                                        this.confirmArrow.paint();
                                    }
                                    painter.clip(90 - (boxWidth >> 1), 184 - (boxHeight >> 1), boxWidth, boxHeight);
                                    paintBackground(painter);
                                    paintSlots(painter);
                                    painter.restore();
                                }
                                if (phase == 12) {
                                    painter.clip(90 - (boxWidth >> 1), 184 - (boxHeight >> 1), boxWidth, boxHeight);
                                    paintBackground(painter);
                                    paintSlots(painter);
                                    painter.restore();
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
                                        painter.clip(90 - (boxWidth >> 1), 184 - (boxHeight >> 1), boxWidth, boxHeight);
                                        paintPuzzle(painter);
                                        painter.restore();
                                        return;
                                    case 2:
                                    case 5:
                                    case 6:
                                        // The caption is redrawn only when it is not hidden and
                                        // inputState is not 1. The scene and overlay are restored
                                        // under the box first, then the text is drawn after the
                                        // clip is released.
                                        if (!mainGame.captionHidden && Game.inputState != 1) {
                                            painter.clip(90 - (boxWidth >> 1), 184 - (boxHeight >> 1), boxWidth, boxHeight);
                                            scene.paint(painter);
                                            mainGame.paintOverlay(painter);
                                            painter.restore();
                                            mainGame.drawCaption(Game.graphics, Game.text(209), 90, 184, 3);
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
                        painter.clip(0, 174, 176, 30);
                        paintCredits(painter);
                        painter.restore();
                        return;
                    }
                    break;
                case 8:
                    {
                        Game.smallFont.measure(Game.text(209), null);
                        int textWidth = Font.measuredWidth;
                        int textHeight = Game.smallFont.getHeight();
                        int boxWidth = textWidth + (textWidth % 2 << 1);
                        int boxHeight = textHeight + (textHeight % 2 << 1);
                        // Sub-state 2 redraws the background, layer -10 and the overlay behind the
                        // caption box.
                        if (subState == 2) {
                            painter.clip(90 - (boxWidth >> 1), 184 - (boxHeight >> 1), boxWidth, boxHeight);
                            paintBackground(painter);
                            paintLayer(painter, -10);
                            mainGame.paintOverlay(painter);
                            painter.restore();
                            return;
                        }
                        break;
                    }
                case 13:
                    {
                        Game.smallFont.measure(Game.text(209), null);
                        int textWidth = Font.measuredWidth;
                        int textHeight = Game.smallFont.getHeight();
                        int boxWidth = textWidth + (textWidth % 2 << 1);
                        int boxHeight = textHeight + (textHeight % 2 << 1);
                        // Phase 0 centres the box lower, on y 196, and phase 2 on the usual y 184;
                        // phase 1 redraws the whole screen.
                        switch (phase) {
                            case 0:
                                painter.clip(90 - (boxWidth >> 1), 196 - (boxHeight >> 1), boxWidth, boxHeight);
                                break;
                            case 2:
                                painter.clip(90 - (boxWidth >> 1), 184 - (boxHeight >> 1), boxWidth, boxHeight);
                                break;
                            default:
                                painter.clip(0, 0, 176, 204);
                                break;
                        }
                        paintBackground(painter);
                        paintTutorial(painter);
                        painter.restore();
                        break;
                    }
                default:
                    break;
            }
            return;
        }
        // Full repaint.
        if (screenState != 6) {
            super.paint(painter);
        }
        switch (screenState) {
            case 0:
                painter.setColor(2771578);
                painter.fillRect(0, 0, 176, 204);
                mainGame.paintBlank();
                break;
            case 1:
                painter.setColor(2771578);
                painter.fillRect(0, 0, mainGame.screenSize.width, mainGame.screenSize.height);
                // splashStage picks the splash content: stage 0 the logo with wrapped text 238,
                // stages 1 and 2 the splash image.
                switch (this.splashStage) {
                    case 0:
                        {
                            splashLogo.drawFrame(Game.graphics, 0, 88, 102, 0, 0, 0);
                            // Element 0 of the array wrap returns holds the line count, which the
                            // layout code below reads to measure wrapped text.
                            short[] lines = Game.largeFont.wrap(Game.text(238), 156, false);
                            Game.largeFont.drawWrapped(Game.graphics, Game.text(238), lines, 88, 134, 0, -1, 17, -1);
                            break;
                        }
                    case 1:
                    case 2:
                        splashImage.drawFrame(Game.graphics, 0, 88, 102, 0, 0, 0);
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
                mainGame.paintBlank();
                break;
            case 4:
                paintBackground(painter);
                // Any nonzero menuMode shows the bold title text 189 instead of the sprite
                // decoration.
                if (menuMode != 0) {
                    Game.largeFont.setStyle(1);
                    Game.largeFont.drawString(Game.graphics, Game.text(189), 88, 10, 3);
                    Game.largeFont.setStyle(0);
                }
                if (this.menu.visible) {
                    // In mode 0, menuSprite frame 4 is drawn after the menu so it sits above the
                    // list. The highlight is painted last of all.
                    if (menuMode == 0) {
                        this.headerSprite.drawFrame(Game.graphics, 0, 1, 1, 0, 0, 0);
                        this.menuSprite.drawFrame(Game.graphics, 6, 0, 2, 0, 0, 0);
                        this.menuSprite.drawFrame(Game.graphics, 5, 105, 18, 0, 0, 0);
                    }
                    this.menu.paint(painter);
                    if (menuMode == 0) {
                        this.menuSprite.drawFrame(Game.graphics, 4, 105, 18, 0, 0, 0);
                        this.menu.paintHighlight(painter, this.menu.highlightIndex);
                    }
                    break;
                }
                mainGame.paintBlank();
                break;
            case 5:
                paintBackground(painter);
                Game.drawHeader(Game.smallFont, Game.text(27));
                Game.screen.iconSprite.drawFrame(Game.graphics, 6, 88, 25, 0, 0, 0);
                Game.largeFont.setStyle(1);
                Game.largeFont.drawString(Game.graphics, Game.text(97), 88, 10, 3);
                Game.largeFont.setStyle(0);
                // Page 1 gets different soft keys from pages 0 and 2.
                if (helpPage == 1) {
                    Game.setSoftKeys((byte) -1, (byte) 1);
                } else {
                    Game.setSoftKeys((byte) 0, (byte) 1);
                }
                switch (helpPage) {
                    case 0:
                        helpMenu.paint(painter);
                        break;
                    case 1:
                        {
                            // The value from navigate is replaced at once by the help menu's
                            // selected index, so the menu's selection decides which item is shown.
                            this.selectedItem += mainGame.navigate((byte) 0, this.selectedItem, Tickable.MENU_KEYS);
                            this.selectedItem = (byte) helpMenu.getSelectedIndex();
                            Game.largeFont.setStyle(1);
                            // Text ids come from offsets by item: the title is 98 + item and the
                            // locked text is 116 + item. Unlocked items get their description from
                            // descriptionTextId.
                            String title = Game.text(98 + this.selectedItem);
                            short[] titleLines = Game.largeFont.wrap(title, 100, false);
                            Game.largeFont.drawWrapped(Game.graphics, title, titleLines, 88, 30, 0, -1, 17, -1);
                            Game.largeFont.setStyle(0);
                            short titleLineCount = titleLines[0];
                            // Content starts below the title at lines * lineHeight + (lines - 1) *
                            // spacing + 15. For example, 2 lines of height 14 with spacing 2 give
                            // 28 + 2 + 15 = 45, so y = 75.
                            int y = 30 + (titleLineCount * Game.largeFont.getLineHeight()
                                    + (titleLineCount - 1) * Game.largeFont.getLineSpacing() + 15);
                            if (!mainGame.isUnlocked(this.selectedItem)) {
                                String locked = Game.text(116 + this.selectedItem);
                                short[] lockedLines = Game.smallFont.wrap(locked, 100, false);
                                Game.smallFont.drawWrapped(Game.graphics, locked, lockedLines, 88, y, 0, -1, 17, -1);
                                break;
                            }
                            // Unlocked content starts 10 pixels higher than the locked text would.
                            y -= 10;
                            Game.smallFont.setStyle(1);
                            Game.smallFont.drawString(Game.graphics, Game.text(134), 35, y, 20);
                            Game.smallFont.setStyle(0);
                            int textY = y + (Game.smallFont.getHeight() + 5);
                            // Label text 226 and the description are joined between the "\1" and
                            // "\0" markers, so they wrap as one block.
                            String detail = new StringBuffer().append("\\1").append(Game.text(226)).append("\\0")
                                    .append(Game.text(descriptionTextId(this.selectedItem))).toString();
                            short[] detailLines = Game.smallFont.wrap(detail, 100, false);
                            Game.smallFont.drawWrapped(Game.graphics, detail, detailLines, 35, textY, 0, -1, 20, -1);
                            short detailLineCount = detailLines[0];
                            int previewY = textY + (detailLineCount * Game.smallFont.getLineHeight()
                                    + (detailLineCount - 1) * Game.smallFont.getLineSpacing());
                            // The preview height is the icon frame height minus 4, minus the space
                            // already used below y 30, minus 5. For example, a 104-pixel frame
                            // with previewY 120 gives 100 - 90 - 5 = 5.
                            int iconHeight = this.iconSprite.getFrameHeight(6) - 4;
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
                if (!mainGame.isFading()) {
                    painter.setColor(0);
                    painter.fillRect(0, 0, 176, 204);
                    if (Game.transitionOpening) {
                        painter.clip(0, Game.transitionTop + Game.transitionStep, 176, Game.transitionHeight - 2 * Game.transitionStep);
                    } else {
                        painter.clip(0, Game.transitionTop + (Game.transitionHeight >> 1) - Game.transitionStep, 176, 2 * Game.transitionStep);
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
                                mainGame.paintBlank();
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
                                    : Game.sin(this.clock.getElapsed() << 6 >> 8) * markHeight >> 18;
                            for (int column = 0; column < 3; column++) {
                                for (int row = 0; row < 3; row++) {
                                    this.cellPos.set(this.gridX[(column << 1) + 1], this.gridY[row * 3 + 1]);
                                    int markFrame = -1;
                                    int highlightFrame = -1;
                                    BoardCell cell = this.cells[row * 3 + column];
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
                                                    && (cell.owner != 0 || this.clock.getElapsed() <= 500)
                                                    && (cell.owner != 1 || this.clock.getElapsed() <= 750)) {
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
                                        this.markSprite.drawFrame(Game.graphics, highlightFrame, this.cellPos.x - 10, this.cellPos.y, 0, 0, 0);
                                    }
                                    if (markFrame != -1) {
                                        // Only state-8 marks bounce. Game.abs makes the offset
                                        // always lift the mark upward.
                                        if (cell.state == 8) {
                                            this.cellPos.y -= Game.abs(bounce);
                                        }
                                        this.markSprite.drawFrame(Game.graphics, markFrame, this.cellPos.x - 10, this.cellPos.y, 0, 0, 0);
                                    }
                                    // The cursor marker is shown only while turn is 0.
                                    if (this.turn == 0 && row * 3 + column == this.cursorCell) {
                                        this.markSprite.drawFrame(Game.graphics, 4, this.cellPos.x - 6, this.cellPos.y + 10, 0, 0, 0);
                                    }
                                }
                            }
                            paintEffects(painter);
                            // Phase 10 draws the overlay in place of the score text.
                            if (this.phase == 10) {
                                mainGame.paintOverlay(painter);
                            } else if (this.showScore) {
                                Game.smallFont.drawString(Game.graphics, Game.text(14), 90, 180, 24);
                                Game.smallFont.drawString(Game.graphics, Game.formatNumber(this.score), 90, 180, 20);
                            }
                            // Phase 1 shades the whole board and draws the intro: title text 2,
                            // wrapped text 219, and the confirm arrow 20 pixels below it.
                            if (this.phase == 1) {
                                Game.shade(0, 0, 176, 204, 0);
                                Game.largeFont.setStyle(1);
                                Game.largeFont.drawString(Game.graphics, Game.text(2), 88, 8, 17);
                                Game.largeFont.setStyle(0);
                                String intro = Game.text(219);
                                short[] introLines = Game.largeFont.wrap(intro, 156, false);
                                Game.largeFont.drawWrapped(Game.graphics, intro, introLines, 88, 28, 0, -1, 17, -1);
                                short introLineCount = introLines[0];
                                int arrowY = 28 + (introLineCount * Game.largeFont.getLineHeight()
                                        + (introLineCount - 1) * Game.largeFont.getLineSpacing() + 20);
                                this.confirmArrow.x = 88;
                                this.confirmArrow.y = arrowY;
                                this.confirmArrow.paint();
                                mainGame.drawCaption(Game.graphics, Game.text(209), 90, 184, 3);
                                break;
                            }
                            // A fading phase 11 covers the frame in black.
                            if (this.phase == 11 && mainGame.isFading()) {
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
                                Game.graphics.drawImage(this.backgroundImage, this.boardX, this.boardY, 0);
                            }
                            // Frame around the board, drawn as nested bands.
                            int bandX = this.borderX >> 2;
                            int bandY = this.borderY >> 2;
                            int outerX = this.boardX - this.borderX;
                            int outerY = this.boardY - this.borderY;
                            int outerWidth = this.boardWidth + (this.borderX << 1);
                            int outerHeight = this.boardHeight + (this.borderY << 1);
                            painter.setColor(4075849);
                            Game.fillFrame(outerX, outerY, outerWidth, outerHeight, bandX, bandX, bandY, bandY);
                            // Each band is inset by one band width. With borderX 8 and boardX 20,
                            // bandX is 2 and the bands start at x 12, 14, 16 and 18, so innerX
                            // lands back on boardX.
                            int x2 = outerX + bandX;
                            int y2 = outerY + bandY;
                            int width2 = outerWidth - (bandX << 1);
                            int height2 = outerHeight - (bandY << 1);
                            painter.setColor(7500516);
                            Game.fillFrame(x2, y2, width2, height2, bandX, bandX, bandY, bandY);
                            int x3 = x2 + bandX;
                            int y3 = y2 + bandY;
                            int width3 = width2 - (bandX << 1);
                            int height3 = height2 - (bandY << 1);
                            painter.setColor(8949239);
                            Game.fillFrame(x3, y3, width3, height3, bandX, bandX, bandY, bandY);
                            int x4 = x3 + bandX;
                            int y4 = y3 + bandY;
                            int width4 = width3 - (bandX << 1);
                            int height4 = height3 - (bandY << 1);
                            painter.setColor(3230324);
                            Game.fillFrame(x4, y4, width4, height4, bandX, bandX, bandY, bandY);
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
                            Game.fillFrame(innerX, innerY, innerWidth, innerHeight, this.borderX, this.borderX, this.borderY, this.borderY);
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
                                    this.upArrow.x = tileX + this.cellWidth / 2;
                                    this.upArrow.y = tileY;
                                    this.upArrow.paint();
                                }
                                if (this.selectedTile < this.cellCount - this.columns) {
                                    this.downArrow.x = tileX + this.cellWidth / 2;
                                    this.downArrow.y = tileY + this.cellHeight;
                                    this.downArrow.paint();
                                }
                                if (this.selectedTile % this.columns != 0) {
                                    this.leftArrow.x = tileX;
                                    this.leftArrow.y = tileY + this.cellHeight / 2 + 1;
                                    this.leftArrow.paint();
                                }
                                if ((this.selectedTile + 1) % this.columns != 0) {
                                    this.rightArrow.x = tileX + this.cellWidth;
                                    this.rightArrow.y = tileY + this.cellHeight / 2 + 1;
                                    this.rightArrow.paint();
                                }
                            }
                            if (this.phase == 13) {
                                mainGame.paintOverlay(painter);
                            } else if (this.showScore) {
                                paintScoreLabel();
                            }
                            // Phase 1 intro: text 4 and text 221, then a backdrop two cells wide
                            // centred on x 88. The sample tile sits on it with a right arrow at
                            // its mid-height.
                            if (this.phase == 1) {
                                Game.shade(0, 0, 176, 204, 0);
                                Game.largeFont.setStyle(1);
                                Game.largeFont.drawString(Game.graphics, Game.text(4), 88, 8, 17);
                                Game.largeFont.setStyle(0);
                                String intro = Game.text(221);
                                short[] introLines = Game.largeFont.wrap(intro, 156, false);
                                Game.largeFont.drawWrapped(Game.graphics, intro, introLines, 88, 28, 0, -1, 17, -1);
                                short introLineCount = introLines[0];
                                int sampleY = 28 + (introLineCount * Game.largeFont.getLineHeight()
                                        + (introLineCount - 1) * Game.largeFont.getLineSpacing()) + 20;
                                Game.graphics.setColor(6186942);
                                Game.graphics.fillRect(88 - this.cellWidth, sampleY, this.cellWidth << 1, this.cellHeight);
                                this.sampleTile.position.x = 88;
                                this.sampleTile.position.y = sampleY;
                                this.sampleTile.paint(painter);
                                this.rightArrow.x = this.sampleTile.position.x;
                                this.rightArrow.y = this.sampleTile.position.y + (((View) this.sampleTile).height >> 1);
                                this.rightArrow.paint();
                                mainGame.drawCaption(Game.graphics, Game.text(209), 90, 184, 3);
                                break;
                            }
                            // A fading phase 14 covers the frame in black.
                            if (this.phase == 14 && mainGame.isFading()) {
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
                // Restore is called only when the transition clip was set at the top of this case.
                if (!mainGame.isFading()) {
                    painter.restore();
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
                    // The icon is drawn only once headerSprite is loaded and loadingIcon is
                    // nonzero.
                    if (this.headerSprite != null && this.loadingIcon != 0) {
                        this.headerSprite.drawFrame(Game.graphics, 0, 1, 1, 0, 0, 0);
                    }
                    break;
                }
            case 11:
                paintEnding(painter);
                break;
            case 12:
                StaticScreen.draw(painter.surface);
                break;
            case 13:
                paintTutorial(painter);
                break;
            default:
                break;
        }
        // A repaintCounter of 100 is never decremented, so full repaints continue for as long as
        // it holds that value. Other values count down, and at 0 the partial path takes over.
        if (Game.repaintCounter != 100) {
            Game.repaintCounter--;
        }
        // A full repaint also uses up one pending overlay frame.
        if (Game.overlayFrames != 0) {
            Game.overlayFrames--;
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
        // Runs against the current screenState, so it must be called before screenState moves to
        // the next screen, or the wrong screen's resources are released.
        switch (screenState) {
            case 0:
                return;
            case 1:
                // The splash fonts are dropped, then reset runs.
                splashLogo = null;
                splashImage = null;
                reset();
                return;
            case 2:
                introSprite = null;
                return;
            case 3:
                // Clears loaded before the game resources are released.
                loaded = false;
                releaseGame();
                return;
            case 4:
                mainGame.releaseAssets();
                reset();
                this.menuSprite = null;
                this.optionsSprite = null;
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
                Game.unloadResource("/11", 0);
                return;
            case 8:
                return;
            case 9:
                lineTexts = null;
                labelTexts = null;
                return;
            case 11:
                mainGame.releaseAssets();
                resultSprite = null;
                resultBackground = null;
                // Releases the asset for each of the seven resourceIds entries except the one at
                // keptResource. resourceIds must therefore hold at least seven ids.
                for (int index = 0; index < 7; index++) {
                    if (index != keptResource) {
                        mainGame.releaseAsset((int) resourceIds[index]);
                    }
                }
                // Requests a collection once the ending's assets are dropped.
                System.gc();
                return;
            case 12:
                return;
            case 13:
                // Drops the tutorial background and lets mainGame release the tutorial data.
                bgSprite = null;
                mainGame.releaseTutorial();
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
