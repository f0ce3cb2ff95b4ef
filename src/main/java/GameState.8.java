/*
 * Paints one of several full screens and frees that screen's resources when it is left. The static
 * currentState picks the branch in both render and releaseResources. Inside each screen a second
 * value picks the layout: bytePhase, hideState, pendingAction, screenMode, windowState,
 * subMenuState, tutorialPhase or endingType. The static fields are shared with other code that
 * reaches this screen through Engine.gameState. Because releaseResources reads currentState to
 * decide what to drop, it has to run while currentState still names the screen being left. render
 * draws into the shared Engine.graphics and fonts, and it restores any font palette or line
 * spacing it changes so the next screen starts from the values it found.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends BaseScreen implements GameConstants {
    private Menu menu;
    static Sprite fontLarge;
    static Sprite background;
    private byte bytePhase;
    public static byte hideState;
    private boolean active;
    private byte menuIndex;
    private byte subIndex;
    public Sprite panel;
    private Sprite hudSprite;
    public Sprite backPanel;
    private Sprite background2;
    public Sprite buttonSprite;
    private Widget titleWidget;
    private Widget infoWidget;
    private Widget listWidget;
    /**
     * Sub-state that render reads in states 6 and 13; its values choose between loading, intro
     * dimming, overlays and transition blackout.
     */
    public int windowState;
    private Widget scoreWidget;
    private Widget timeWidget;
    private Widget levelWidget;
    private Widget helpWidget;
    public boolean needsRedraw;
    private boolean scrollingText;
    /**
     * Scroll position, in pixels, of the scrolling text in state 7; below 170 the text is still
     * rising into the 170-pixel window.
     */
    private int holdCounter;
    /**
     * Passed as the line limit while the scrolling text is past its entry phase.
     */
    private int textLineOffset;
    private String message;
    /**
     * Line table from wrapText, with the line count in element 0; state 7 overwrites it on every
     * paged-text paint, so the scrolling branch draws with whichever wrap was stored last.
     */
    private short[] scores;
    private Menu pageLoader;
    private int currentPage;
    private int pageBase;
    private int optionCount;
    private int subMenuState;
    /**
     * Read once when the class is initialised, so it keeps the helpTopics length of that moment.
     */
    private static int itemCount = Engine.helpTopics.length;
    private String[] pageLabels;
    private Marker labelLeft;
    private Marker backBuffer;
    /**
     * In state 7 this replaces the whole help page with the engine overlay.
     */
    public static boolean confirmShown = false;
    private String scrollText;
    private int tutorialPhase;
    private byte difficulty;
    /**
     * Chooses the body of state 5: 0 paints the menu, 1 the difficulty details and 2 the summary;
     * the initial -1 leaves only the header and panel.
     */
    private static int pendingAction = -1;
    private Widget currentItem;
    /**
     * Chooses the title, softkeys and menu of state 9; at -1 the title with text 92 and the menu
     * are shown.
     */
    private static int endingType = -1;
    private int elapsedTicks;
    private int animationStep;
    private Marker titleBar;
    private static short[] timeLimits = {1200, 800, 600, 400, 300};
    private static short[][] boardSize = {{160, 350}, {160, 350}, {160, 350}, {160, 350}, {160, 350}};
    private short cellWidth;
    /**
     * Indexed with 2*column+1 for cell centres and with 0, 2 and 4 for grid-line starts, so it
     * needs at least six entries.
     */
    private short[] columnX;
    /**
     * Indexed with 3*row+1 for cell centres and with 0, 3 and 6 for grid lines, so it needs at
     * least seven entries.
     */
    private short[] rowY;
    private short boxWidth2;
    private short boxHeight2;
    private Sprite bonusLayer;
    /**
     * Nine cells stored row by row; a cell sits at index row*3+column.
     */
    private Cell[] cells;
    /**
     * Board index 0..8 of the highlighted cell, matched against row*3+column.
     */
    private byte cursorCell;
    private View clock;
    private String bannerText;
    private Point anchorPoint;
    private Point[] cardPositions;
    private static byte[] byteBuffer;
    private int totalValue;
    private String footerText;
    private static byte[] stateBytes;
    private Image backdropImage;
    private View[] gridCards;
    private View infoBar;
    private byte targetCardIndex;
    private Effect audio;
    private Marker upArrow;
    private Marker rightArrow;
    private Marker downArrow;
    private Marker leftArrow;
    private int levelScore;
    private int bestScore;
    public static int elapsedSeconds;
    private boolean showStats;
    private Marker cursorSprite;
    private View bonusItem;
    private View cardBorderBottom;
    /**
     * Picks the board layout that state 6 paints.
     */
    public static byte screenMode;
    /**
     * Cards per row; with cellCount it tells render which edges of the target card have a
     * neighbour.
     */
    private byte columns;
    private short boardX;
    private short boardY;
    private short boardWidth;
    private short boardHeight;
    private short cellWidth2;
    private short cellHeight;
    private short borderX;
    private short borderY;
    private byte cellCount;
    private byte hide;
    private View leftPanel;
    private View rightPanel;
    public Board boardView;
    public static Sprite menuLayer;
    /**
     * Cleared at the start of every render call.
     */
    private boolean hasPendingInput;
    private int idleCounter;
    /**
     * Denominator of the state-10 progress bar; it must be nonzero, because a zero would throw
     * ArithmeticException in the integer division.
     */
    private int progressDen;
    private static Sprite bgSprite;
    private static Sprite levelSprite;
    private static Sprite ballSprite;
    private static Marker confirmBox;
    private static Marker cancelBox;
    private static Engine engine;
    public static Sprite startMenuMap;
    private static Menu defaultMenu;
    /**
     * Selects the branch taken by render and releaseResources.
     */
    public static int currentState;
    private static String[] extraTitles;
    private static String[] extraLines;

    /**
     * Draws the frame for currentState. Every state except 6 paints the base screen first. State 6
     * paints the base screen last, after resetting its clip, so that layer ends up on top of the
     * board.
     */
    public final void render(Renderer renderer) {
        if (currentState != 6) {
            super.render(renderer);
        }

        hasPendingInput = false;

        switch (currentState) {
        // The loading screen fills a fixed 320x240 area, while state 1 fills the engine's reported
        // screen size.
        case 0:
            renderer.setColor(2771578);
            renderer.fillRect(0, 0, 320, 240);
            engine.drawLoading();
            return;
        case 1:
            renderer.setColor(2771578);
            renderer.fillRect(0, 0, engine.screenSize.x, engine.screenSize.y);
            // Phase 0 centres fontLarge frame 0 and wraps text 238 to 300 pixels below it. Phases
            // 1 and 2 show the background frame. Any other phase shows only the fill.
            switch (bytePhase) {
            case 0: {
                fontLarge.drawFrame(Engine.graphics, 0, 160, 120, 0, 0, 0);
                short[] lines = Engine.mainFont.wrapText(Engine.getText(238), 300, false);
                Engine.mainFont.drawWrapped(Engine.graphics, Engine.getText(238), lines, 160, 194, 0, -1, 17, -1);
                break;
            }
            case 1:
            case 2:
                background.drawFrame(Engine.graphics, 0, 160, 120, 0, 0, 0);
                break;
            default:
                break;
            }
            return;
        case 2:
            background2.drawFrame(Engine.graphics, 0, 0, 0, 0, 0, 0);
            // Frame 0 is drawn before clearFrame runs. Frame 1 is drawn after the button and HUD,
            // so it lies on top of them.
            background2.clearFrame(0, null, 0, -1);
            buttonSprite.drawFrame(Engine.graphics, 6, 120, 260, 0, 0, 0);
            hudSprite.drawFrame(Engine.graphics, 0, 2, 2, 0, 0, 0);
            background2.drawFrame(Engine.graphics, 1, 160, 235, 0, 0, 0);
            engine.drawPrompt(Engine.graphics, Engine.getText(209), 160, 216, 3);
            return;
        case 3:
            renderFrame2(renderer);
            // While the menu is not visible, the loading indicator takes its place.
            if (menu.visible) menu.paint(renderer); else engine.drawLoading();
            return;
        case 4:
            renderFrame2(renderer);
            // A nonzero hideState shows the title text instead of the panel, the buttons and the
            // scroll arrows.
            if (hideState != 0) {
                Engine.mainFont.setPalette(1);
                Engine.mainFont.drawString(Engine.graphics, Engine.getText(189), 160, 15, 3);
                Engine.mainFont.setPalette(0);
            }

            if (menu.visible) {
                if (hideState == 0) {
                    panel.drawFrame(Engine.graphics, 0, 5, 1, 0, 0, 0);
                    buttonSprite.drawFrame(Engine.graphics, 6, 30, 265, 0, 0, 0);
                    // Frame 5 is drawn under the menu and frame 4 at the same spot over it, so the
                    // menu is sandwiched between the two button frames.
                    buttonSprite.drawFrame(Engine.graphics, 5, 225, 25, 0, 0, 0);
                }

                menu.paint(renderer);
                if (hideState == 0) {
                    buttonSprite.drawFrame(Engine.graphics, 4, 225, 25, 0, 0, 0);
                    menu.paintArrows(renderer, menu.cursorPoint);
                }
            } else {
                engine.drawLoading();
            }
            return;

        case 5:
            renderFrame2(renderer);
            Engine.drawHeader(Engine.smallFont, Engine.getText(27));
            Engine.gameState.backPanel.drawFrame(Engine.graphics, 8, 160, 26, 0, 0, 0);
            Engine.mainFont.setPalette(1);
            Engine.mainFont.drawString(Engine.graphics, Engine.getText(97), 160, 15, 3);
            Engine.mainFont.setPalette(0);
            // Only the difficulty-details page passes -1 as the first softkey.
            if (pendingAction == 1) {
                Engine.setSoftkeys((byte) -1, (byte) 1);
            } else {
                Engine.setSoftkeys((byte) 0, (byte) 1);
            }

            switch (pendingAction) {
            case 0:
                defaultMenu.paint(renderer);
                break;
            case 1: {
                difficulty += engine.stepSelection((byte) 0, difficulty, GameConstants.SELECTION_LIMIT);
                // The menu's selected index is what finally sets difficulty. That value then
                // offsets text ids 98 and 116 and is passed to hasScore, slotToIcon and
                // drawScoreInfo.
                difficulty = (byte) defaultMenu.getSelectedIndex();
                Engine.mainFont.setPalette(1);
                String title = Engine.getText(98 + difficulty);
                short[] titleLines = Engine.mainFont.wrapText(title, 155, false);
                Engine.mainFont.drawWrapped(Engine.graphics, title, titleLines, 160, 33, 0, -1, 17, -1);
                Engine.mainFont.setPalette(0);
                short titleLineCount = titleLines[0];
                // Height of the wrapped title plus a 5-pixel gap. For 2 lines with line height 12
                // and spacing 2 this gives 33 + (24 + 2 + 5) = 64.
                int yStart = 33 + (titleLineCount * Engine.mainFont.getLineHeight() + (titleLineCount - 1) * Engine.mainFont.getLineSpacing() + 5);
                // Without a stored score only the description is shown. With a score, the label,
                // the record line and the score block follow.
                if (!engine.hasScore(difficulty)) {
                    String description = Engine.getText(116 + difficulty);
                    short[] vec = Engine.smallFont.wrapText(description, 155, false);
                    Engine.smallFont.drawWrapped(Engine.graphics, description, vec, 160, yStart, 0, -1, 17, -1);
                    break;
                }
                // Takes back the 5-pixel gap so the record label sits closer to the title.
                yStart -= 5;
                Engine.smallFont.setPalette(1);
                Engine.smallFont.drawString(Engine.graphics, Engine.getText(134), 80, yStart, 20);
                Engine.smallFont.setPalette(0);
                // Moves down by the small font's height minus one pixel.
                yStart += (Engine.smallFont.getFontHeight() + 5 - 6);
                // Label text 226 followed by the text for this difficulty's icon slot, wrapped to
                // 168 pixels from x 80.
                String record = "\\1" + Engine.getText(226) + "\\0" + Engine.getText(slotToIcon(difficulty));
                short[] recordLines = Engine.smallFont.wrapText(record, 168, false);
                Engine.smallFont.drawWrapped(Engine.graphics, record, recordLines, 80, yStart, 0, -1, 20, -1);
                short recordLineCount = recordLines[0];
                yStart += recordLineCount * Engine.smallFont.getLineHeight() + (recordLineCount - 1) * Engine.smallFont.getLineSpacing();
                int panelBottom = backPanel.getFrameHeight(8) - 4;
                // The height given to drawScoreInfo is the panel's usable bottom minus the space
                // already used below y 41, minus 15. With frame height 180 and yStart 100 this is
                // 176 - 59 - 15 = 102.
                drawScoreInfo(yStart, panelBottom - (yStart - 41) - 15, difficulty);
                break;
            }
            case 2:
                drawSummary();
                break;
            default:
                break;
            }
            return;
        case 6:
            // Until a transition is active the screen is blacked and clipped. In expanded view the
            // clip is the full view less a margin at top and bottom. Otherwise it is a band of
            // 2*viewMargin centred on (viewTop+viewHeight)>>1; for viewTop 20, viewHeight 200 and
            // margin 30 that band starts at 80 and is 60 pixels high.
            hasPendingInput = false;
            if (!engine.isTransitionActive()) {
                renderer.setColor(0);
                renderer.fillRect(0, 0, 320, 240);
                if (Engine.expandedView) {
                    renderer.clipRect(0, Engine.viewTop + Engine.viewMargin, 320, Engine.viewHeight - 2 * Engine.viewMargin);
                } else {
                    renderer.clipRect(0, (Engine.viewTop + Engine.viewHeight >> 1) - Engine.viewMargin, 320, 2 * Engine.viewMargin);
                }
            }

            renderFrame2(renderer);
            switch (screenMode) {
            case 0: {
                // windowState 12 shows only the loading screen in this mode.
                if (windowState == 12) {
                    renderer.setColor(2771578);
                    renderer.fillRect(0, 0, 320, 240);
                    engine.drawLoading();
                    break;
                }
                // grid lines of the 3x3 board
                renderer.setColor(15048727);
                // Two horizontal bars at rowY[3] and rowY[6] span boxWidth2, and two vertical bars
                // at columnX[2] and columnX[4] span boxHeight2; cellWidth is the bar thickness.
                renderer.fillRect(columnX[0], rowY[3], boxWidth2, cellWidth);
                renderer.fillRect(columnX[0], rowY[6], boxWidth2, cellWidth);
                renderer.fillRect(columnX[2], rowY[0], cellWidth, boxHeight2);
                renderer.fillRect(columnX[4], rowY[0], cellWidth, boxHeight2);
                drawLayer(renderer, -6);
                int markTypeLen = bonusLayer.getFrameHeight(1);
                // The bounce is nonzero only in windowStates 7, 9 and 11. For non-negative time,
                // elapsed<<6>>8 is elapsed/4; the sine result times the mark frame's height is
                // shifted right by 18 bits.
                int markRotationAngle = windowState != 7 && windowState != 9 && windowState != 11 ? 0
                        : Engine.sin(clock.getElapsed() << 6 >> 8) * markTypeLen >> 18;
                for (int column = 0; column < 3; ++column) {
                    for (int row = 0; row < 3; ++row) {
                        // Column 2, row 1 anchors at columnX[5] and rowY[4] and reads cells[5].
                        // The anchor is reset here on every pass, which undoes the lift applied to
                        // kind-8 cells.
                        anchorPoint.set(columnX[(column << 1) + 1], rowY[row * 3 + 1]);
                        int markFrame = -1;
                        int folderType = -1;
                        // Owner 0 uses mark frame 3 and folder frame 1; any other owner uses mark
                        // 0 and folder 2. Kind 1 draws only the mark. Kinds 8 and 16 always add
                        // the folder. Kind 2 adds the folder only once the clock passes 500 for
                        // owner 0 or 750 for owner 1; other owners never get it.
                        switch (cells[row * 3 + column].kind) {
                        case 1:
                            markFrame = cells[row * 3 + column].owner != 0 ? 0 : 3;
                            break;
                        case 2:
                        case 8:
                        case 16:
                            if (cells[row * 3 + column].kind == 2
                                    && (cells[row * 3 + column].owner != 0 || clock.getElapsed() <= 500)
                                    && (cells[row * 3 + column].owner != 1 || clock.getElapsed() <= 750)) {
                                markFrame = cells[row * 3 + column].owner != 0 ? 0 : 3;
                            } else {
                                folderType = cells[row * 3 + column].owner != 0 ? 2 : 1;
                                markFrame = cells[row * 3 + column].owner != 0 ? 0 : 3;
                            }
                            break;
                        default:
                            break;
                        }

                        if (folderType != -1) {
                            bonusLayer.drawFrame(Engine.graphics, folderType, anchorPoint.x - 15, anchorPoint.y - 5, 0, 0, 0);
                        }

                        if (markFrame != -1) {
                            // Kind-8 marks are lifted by the size of the bounce, so they only ever
                            // move upward.
                            if (cells[row * 3 + column].kind == 8) anchorPoint.y -= Engine.abs(markRotationAngle);
                            bonusLayer.drawFrame(Engine.graphics, markFrame, anchorPoint.x - 15, anchorPoint.y - 5, 0, 0, 0);
                        }

                        // The cursor frame is drawn 5 pixels higher than the marks, and only while
                        // hide is 0.
                        if (hide == 0 && row * 3 + column == cursorCell) {
                            bonusLayer.drawFrame(Engine.graphics, 4, anchorPoint.x - 15, anchorPoint.y - 10, 0, 0, 0);
                        }
                    }
                }

                prepareFrameToPaint(renderer);
                // windowState 10 shows the overlay in place of the stats. Otherwise the best-score
                // label and number are drawn at the same x with different anchor values.
                if (windowState == 10) engine.drawOverlay(renderer); else if (showStats) {
                    Engine.smallFont.drawString(Engine.graphics, Engine.getText(14), 161, 212, 24);
                    Engine.smallFont.drawString(Engine.graphics, Engine.formatNumber(bestScore), 161, 212, 20);
                }

                // The intro dims the whole screen, shows title 2 and the wrapped text 219, then
                // places the cursor marker 20 pixels under the last line. The break skips the
                // transition blackout below.
                if (windowState == 1) {
                    Engine.fillTranslucent(0, 0, 320, 240, 0, 192);
                    Engine.mainFont.setPalette(1);
                    Engine.mainFont.drawString(Engine.graphics, Engine.getText(2), 160, 15, 17);
                    Engine.mainFont.setPalette(0);
                    String text = Engine.getText(219);
                    short[] lines = Engine.mainFont.wrapText(text, 300, false);
                    Engine.mainFont.drawWrapped(Engine.graphics, text, lines, 160, 40, 0, -1, 17, -1);
                    short lineCount = lines[0];
                    int yStart = 40 + (lineCount * Engine.mainFont.getLineHeight() + (lineCount - 1) * Engine.mainFont.getLineSpacing() + 20);
                    cursorSprite.x = 160;
                    cursorSprite.y = yStart;
                    cursorSprite.draw();
                    engine.drawPrompt(Engine.graphics, Engine.getText(209), 160, 216, 3);
                    break;
                }
                // While the transition plays out of windowState 11, the board is covered in black.
                if (windowState == 11 && engine.isTransitionActive()) {
                    renderer.setColor(0);
                    renderer.fillRect(0, 0, 320, 240);
                }
                break;
            }
            case 1: {
                // windowState 16 replaces this layout with the loading screen.
                if (windowState == 16) {
                    renderer.setColor(2771578);
                    renderer.fillRect(0, 0, 320, 240);
                    engine.drawLoading();
                    break;
                }
                boardView.paint(renderer);
                leftPanel.paint(renderer);
                rightPanel.paint(renderer);
                if (windowState == 2) {
                    // tile the board area with the menu pattern
                    Graphics graphics = Engine.graphics;
                    int left = boardView.position.x;
                    int top = boardView.position.y;
                    int width = boardView.width;
                    int height = ((ViewBase) boardView).height;
                    int markNumber = menuLayer.getFrameWidth(0);
                    int markTypeLen = menuLayer.getFrameHeight(0);
                    // The clip confines the tiles to the board rectangle; the loops step by the
                    // frame's width and height.
                    graphics.setClip(left, top, width, height);

                    for (int tileX = left; tileX < width; tileX += markNumber) {
                        for (int tileY = top; tileY < height; tileY += markTypeLen) {
                            menuLayer.drawFrame(graphics, 0, tileX, tileY, 0, 0, 0);
                        }
                    }
                }

                // windowStates 0 and 13 show the engine overlay. Every other windowState shows the
                // total and elapsed seconds when showStats is set.
                if (windowState != 0 && windowState != 13) {
                    if (showStats) {
                        Engine.smallFont.drawString(Engine.graphics, Engine.getText(14) + Engine.formatNumber(totalValue), 30, 223, 20);
                        Engine.smallFont.drawString(Engine.graphics, Engine.getText(217) + " " + String.valueOf(elapsedSeconds), 290, 223, 24);
                    }
                } else {
                    engine.drawOverlay(renderer);
                }

                // Same intro pattern as mode 0, with title 3 and text 220, and the marker only 2
                // pixels below the text.
                if (windowState == 1) {
                    Engine.fillTranslucent(0, 0, 320, 240, 0, 192);
                    Engine.mainFont.setPalette(1);
                    Engine.mainFont.drawString(Engine.graphics, Engine.getText(3), 160, 15, 17);
                    Engine.mainFont.setPalette(0);
                    String text = Engine.getText(220);
                    short[] lines = Engine.mainFont.wrapText(text, 300, false);
                    Engine.mainFont.drawWrapped(Engine.graphics, text, lines, 160, 40, 0, -1, 17, -1);
                    short lineCount = lines[0];
                    int yStart = 40 + (lineCount * Engine.mainFont.getLineHeight() + (lineCount - 1) * Engine.mainFont.getLineSpacing()) + 2;
                    cursorSprite.x = 160;
                    cursorSprite.y = yStart;
                    cursorSprite.draw();
                    engine.drawPrompt(Engine.graphics, Engine.getText(209), 160, 216, 3);
                    break;
                }
                if (windowState == 14 && engine.isTransitionActive()) {
                    renderer.setColor(0);
                    renderer.fillRect(0, 0, 320, 240);
                }
                break;
            }
            case 2: {
                if (windowState == 16) {
                    renderer.setColor(8949239);
                    renderer.fillRect(boardX, boardY, boardWidth, boardHeight);
                    Engine.graphics.drawImage(backdropImage, boardX, boardY, 0);
                }

                // nested bevelled frames around the board
                int shrinkingAmount = borderX >> 2;
                int cuttingAmount = borderY >> 2;
                int offsetReduced = boardX - borderX;
                int offsetReduced2 = boardY - borderY;
                int sizeReduced = boardWidth + (borderX << 1);
                int sizeReduced2 = boardHeight + (borderY << 1);
                renderer.setColor(4075849);
                Engine.fillRoundRect(offsetReduced, offsetReduced2, sizeReduced, sizeReduced2, shrinkingAmount, shrinkingAmount, cuttingAmount, cuttingAmount);
                offsetReduced += shrinkingAmount;
                offsetReduced2 += cuttingAmount;
                sizeReduced -= shrinkingAmount << 1;
                sizeReduced2 -= cuttingAmount << 1;
                renderer.setColor(7500516);
                Engine.fillRoundRect(offsetReduced, offsetReduced2, sizeReduced, sizeReduced2, shrinkingAmount, shrinkingAmount, cuttingAmount, cuttingAmount);
                offsetReduced += shrinkingAmount;
                offsetReduced2 += cuttingAmount;
                sizeReduced -= shrinkingAmount << 1;
                sizeReduced2 -= cuttingAmount << 1;
                renderer.setColor(8949239);
                Engine.fillRoundRect(offsetReduced, offsetReduced2, sizeReduced, sizeReduced2, shrinkingAmount, shrinkingAmount, cuttingAmount, cuttingAmount);
                offsetReduced += shrinkingAmount;
                offsetReduced2 += cuttingAmount;
                sizeReduced -= shrinkingAmount << 1;
                sizeReduced2 -= cuttingAmount << 1;
                renderer.setColor(3230324);
                Engine.fillRoundRect(offsetReduced, offsetReduced2, sizeReduced, sizeReduced2, shrinkingAmount, shrinkingAmount, cuttingAmount, cuttingAmount);
                // windowState 16 stops after the fourth ring and shows only the stats.
                if (windowState == 16) {
                    if (showStats) {
                        drawStats();
                    }
                    break;
                }

                offsetReduced += shrinkingAmount;
                offsetReduced2 += cuttingAmount;
                sizeReduced -= shrinkingAmount << 1;
                sizeReduced2 -= cuttingAmount << 1;
                renderer.setColor(7568063);
                Engine.fillRoundRect(offsetReduced, offsetReduced2, sizeReduced, sizeReduced2, borderX, borderX, borderY, borderY);
                renderer.setColor(6186942);
                renderer.fillRect(offsetReduced, offsetReduced2, sizeReduced, sizeReduced2);
                drawLayer(renderer, -21);
                drawLayer(renderer, -22);
                // Neighbour markers are hidden in windowStates 13 and 14 and while an audio effect
                // is still running.
                if (windowState != 13 && windowState != 14 && (audio == null || audio.isDone())) {
                    renderer.setColor(0xFF00);
                    int xStart = gridCards[targetCardIndex].position.x;
                    int yStart = gridCards[targetCardIndex].position.y;
                    // Each marker is shown only where a neighbour exists. The one stored in
                    // rightArrow goes to the top edge, upArrow to the bottom edge, leftArrow to
                    // the left edge and downArrow to the right edge. With 4 columns and 16 cards,
                    // index 3 gets no top marker and no right-edge marker.
                    if (targetCardIndex >= columns) {
                        rightArrow.x = xStart + cellWidth2 / 2;
                        rightArrow.y = yStart;
                        rightArrow.draw();
                    }

                    if (targetCardIndex < cellCount - columns) {
                        upArrow.x = xStart + cellWidth2 / 2;
                        upArrow.y = yStart + cellHeight;
                        upArrow.draw();
                    }

                    if (targetCardIndex % columns != 0) {
                        leftArrow.x = xStart;
                        leftArrow.y = yStart + cellHeight / 2;
                        leftArrow.draw();
                    }

                    if ((targetCardIndex + 1) % columns != 0) {
                        downArrow.x = xStart + cellWidth2;
                        downArrow.y = yStart + cellHeight / 2;
                        downArrow.draw();
                    }
                }

                if (windowState == 13) engine.drawOverlay(renderer); else if (showStats) drawStats();
                if (windowState == 1) {
                    Engine.fillTranslucent(0, 0, 320, 240, 0, 192);
                    Engine.mainFont.setPalette(1);
                    Engine.mainFont.drawString(Engine.graphics, Engine.getText(4), 160, 15, 17);
                    Engine.mainFont.setPalette(0);
                    String text = Engine.getText(221);
                    short[] lines = Engine.mainFont.wrapText(text, 300, false);
                    Engine.mainFont.drawWrapped(Engine.graphics, text, lines, 160, 40, 0, -1, 17, -1);
                    short lineCount = lines[0];
                    int yStart = 40 + (lineCount * Engine.mainFont.getLineHeight() + (lineCount - 1) * Engine.mainFont.getLineSpacing()) + 20;
                    Engine.graphics.setColor(6186942);
                    // Fills a cell-coloured slot 2*cellWidth2 wide, centred on x 160, behind the
                    // sample card.
                    Engine.graphics.fillRect(160 - cellWidth2, yStart, cellWidth2 << 1, cellHeight);

                    infoBar.position.x = 160;
                    infoBar.position.y = yStart;
                    infoBar.paint(renderer);

                    downArrow.x = infoBar.position.x;
                    // The marker is set at the card's x and half its height down.
                    downArrow.y = infoBar.position.y + (((ViewBase) infoBar).height >> 1);
                    downArrow.draw();
                    engine.drawPrompt(Engine.graphics, Engine.getText(209), 160, 216, 3);
                    break;
                }
                if (windowState == 14 && engine.isTransitionActive()) {
                    renderer.setColor(0);
                    renderer.fillRect(0, 0, 320, 240);
                }
                break;
            }
            case 3:
                renderFrame(renderer);
                break;
            case 4:
                drawState(renderer);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                // Modes 5 to 14 share one layout; windowState chooses only what lies over it.
                boardView.paint(renderer);
                bonusItem.paint(renderer);
                cardBorderBottom.paint(renderer);
                switch (windowState) {
                case 1: {
                    Engine.fillTranslucent(0, 0, 320, 240, 0, 192);
                    Engine.mainFont.setPalette(1);
                    Engine.mainFont.drawString(Engine.graphics, Engine.getText(156), 160, 15, 17);
                    Engine.mainFont.setPalette(0);
                    String text = Engine.getText(218);
                    // The line spacing is set before wrapping, so the measured lines match the
                    // drawing.
                    Engine.mainFont.lineSpacing = 4;
                    short[] lines = Engine.mainFont.wrapText(text, 300, false);
                    Engine.mainFont.drawWrapped(Engine.graphics, text, lines, 160, 40, 0, -1, 17, -1);
                    Engine.mainFont.lineSpacing = 4;
                    engine.drawPrompt(Engine.graphics, Engine.getText(209), 160, 216, 3);
                    break;
                }
                case 2:
                case 5:
                case 6:
                    engine.drawOverlay(renderer);
                    break;
                case 4:
                    if (engine.isTransitionActive()) {
                        renderer.setColor(0);
                        renderer.fillRect(0, 0, 320, 240);
                    }
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }

            if (!engine.isTransitionActive()) {
                renderer.resetClip();
            }

            super.render(renderer);
            return;
        case 7: {
            renderFrame2(renderer);
            // A confirmation replaces the page; the break skips the title and the content.
            if (confirmShown) {
                Engine.mainFont.lineSpacing = 4;
                engine.drawOverlay(renderer);
                Engine.mainFont.lineSpacing = 4;
                break;
            }

            Engine.mainFont.setPalette(1);
            Engine.mainFont.drawString(Engine.graphics, message, 160, 15, 3);
            Engine.mainFont.setPalette(0);
            if (scrollingText) {
                // scrolling text inside the panel
                backPanel.drawFrame(Engine.graphics, 9, 160, 26, 0, 0, 0);
                Graphics graphics = Engine.graphics;
                // Line spacing is saved here and restored after drawing, because mainFont is
                // shared with every other screen.
                int savedSpacing = Engine.mainFont.getLineSpacing();
                Engine.mainFont.lineSpacing = 4;
                graphics.setClip(42, 41, 236, 170);
                int avgCharaterWidth = Engine.getLinePitch(Engine.mainFont);
                if (holdCounter < 170) {
                    int lastLine = holdCounter / avgCharaterWidth;
                    Engine.mainFont.drawWrapped(graphics, scrollText, scores, 160, 211 - holdCounter, 0, lastLine + 1, 17, -1);
                } else {
                    int firstLine = (holdCounter - 170) / avgCharaterWidth;
                    int pixelOffset = holdCounter - 170 - avgCharaterWidth * firstLine;
                    Engine.mainFont.drawWrapped(graphics, scrollText, scores, 160, 41 - pixelOffset, firstLine, textLineOffset + 1, 17, -1);
                }
                Engine.mainFont.lineSpacing = savedSpacing;
                break;
            }
            int savedSpacing = Engine.mainFont.getLineSpacing();
            Engine.mainFont.lineSpacing = 2;
            int baseLine = 0;
            int highLimit = 0;
            // The panel and page title appear only on content pages. The body space is frame 9's
            // height minus 8, less 26 and one font height; a frame of 190 and a font of 14 leave
            // 142.
            if (subMenuState != 0) {
                backPanel.drawFrame(Engine.graphics, 9, 160, 26, 0, 0, 0);
                if (subMenuState != 2) {
                    Engine.mainFont.setPalette(1);
                    // Pages are stored as title/body text pairs. With pageBase 40 and page 3, the
                    // title is text 46 and the body is text 47.
                    Engine.mainFont.drawString(Engine.graphics, Engine.getText(pageBase + 2 * currentPage), 160, 36, 17);
                    Engine.mainFont.setPalette(0);
                } else {
                    Engine.mainFont.setPalette(1);
                    Engine.mainFont.drawString(Engine.graphics, Engine.getText(21), 160, 36, 17);
                    Engine.mainFont.setPalette(0);
                }
                highLimit = backPanel.getFrameHeight(9) - 8;
                baseLine = highLimit - 10 - Engine.mainFont.getFontHeight() - 16;
            }
            switch (subMenuState) {
            case 0:
                // The page list is drawn alone and the method returns before the page counter.
                pageLoader.paint(renderer);
                return;
            case 1:
            case 3: {
                String pageText = Engine.getText(pageBase + 2 * currentPage + 1);
                scores = Engine.mainFont.wrapText(pageText, 236, false);
                short lineCount = scores[0];
                int var21 = lineCount * Engine.mainFont.getLineHeight() + (lineCount - 1) * Engine.mainFont.getLineSpacing();
                int var6;
                // Text that fits is centred in the free space. For baseLine 142 and text 100 high
                // it starts 21 pixels below the title area; taller text starts right under the
                // title.
                if (baseLine >= var21) {
                    var6 = 36 + Engine.mainFont.getFontHeight() + (baseLine - var21 >> 1);
                } else {
                    var6 = 36 + Engine.mainFont.getFontHeight();
                }
                Engine.mainFont.drawWrapped(Engine.graphics, pageText, scores, 160, var6, 0, -1, 17, -1);
                break;
            }
            case 2: {
                // The picture comes from topicFrames through helpTopics. It is centred with
                // (320-width)>>1, and the label from pageLabels is placed half a font height under
                // it.
                byte frame = Engine.topicFrames[Engine.helpTopics[currentPage]];
                int frameHeight = startMenuMap.getFrameHeight(frame);
                int frameWidth = startMenuMap.getFrameWidth(frame);
                int imageY = 36 + Engine.mainFont.getFontHeight() + (baseLine - frameHeight >> 1) - 12;
                startMenuMap.drawFrame(Engine.graphics, frame, 320 - frameWidth >> 1, imageY, 0, 0, 0);
                String label = pageLabels[currentPage];
                int labelY = imageY + (frameHeight + (Engine.mainFont.getFontHeight() >> 1));
                Engine.mainFont.drawString(Engine.graphics, label, 160, labelY, 17);
                break;
            }
            default:
                break;
            }

            // page counter with arrows on both sides
            String counter = "" + (currentPage + 1) + "/" + optionCount;
            Engine.mainFont.setPalette(1);
            // The counter sits 10 pixels below highLimit, with the two markers at x 140 and 180
            // around it, 2 pixels above its vertical middle.
            int highLimit2 = highLimit + 26 - 16;
            Engine.mainFont.drawString(Engine.graphics, counter, 160, highLimit2, 17);
            int var19 = highLimit2 + (Engine.mainFont.getFontHeight() >> 1);
            var19 -= 2;
            labelLeft.x = 140;
            labelLeft.y = var19;
            labelLeft.draw();
            backBuffer.x = 180;
            backBuffer.y = var19;
            backBuffer.draw();
            Engine.mainFont.setPalette(0);
            Engine.mainFont.lineSpacing = savedSpacing;
            return;
        }
        case 8:
            renderFrame2(renderer);
            drawLayer(renderer, -10);
            // tutorialPhase 0 shows title 136 and the menu, phase 1 the loading indicator, and any
            // later phase the overlay.
            if (tutorialPhase == 0) {
                Engine.mainFont.setPalette(1);
                Engine.mainFont.drawString(Engine.graphics, Engine.getText(136), 160, 15, 3);
                Engine.mainFont.setPalette(0);
                defaultMenu.paint(renderer);
            } else if (tutorialPhase == 1) {
                engine.drawLoading();
            } else {
                engine.drawOverlay(renderer);
            }
            return;
        case 9:
            renderFrame2(renderer);
            Engine.drawHeader(Engine.smallFont, Engine.getText(27));
            // The panel's y follows animationStep. For endingType 2, texts 212 and 214 follow
            // elapsedTicks, 11 pixels apart.
            if (endingType != 2) {
                Engine.gameState.backPanel.drawFrame(Engine.graphics, 8, 160, animationStep, 0, 0, 0);
                Engine.mainFont.setPalette(1);
                Engine.mainFont.drawString(Engine.graphics, Engine.getText(92), 160, 15, 3);
                Engine.mainFont.setPalette(0);
            } else {
                Engine.gameState.backPanel.drawFrame(Engine.graphics, 8, 160, animationStep, 0, 0, 0);
                Engine.mainFont.drawString(Engine.graphics, Engine.getText(212), 160, elapsedTicks - 6, 3);
                Engine.smallFont.setPalette(1);
                Engine.smallFont.drawString(Engine.graphics, Engine.getText(214), 160, elapsedTicks + 5, 3);
                Engine.smallFont.setPalette(0);
            }

            drawWidget(currentItem);
            // endingTypes 1 and 4 set softkeys (-1, 1), 2 sets (-1, 3) and the rest (0, 1). The
            // menu is painted only for the rest.
            if (endingType != 1 && endingType != 4) {
                if (endingType == 2) {
                    Engine.setSoftkeys((byte) -1, (byte) 3);
                } else {
                    Engine.setSoftkeys((byte) 0, (byte) 1);
                }
            } else {
                Engine.setSoftkeys((byte) -1, (byte) 1);
            }

            if (endingType != 1 && endingType != 2 && endingType != 4) defaultMenu.paint(renderer);
            return;
        case 10: {
            // progress bar, filled part drawn through a clip
            renderer.setColor(8949239);
            renderer.fillRect(0, 0, 320, 240);
            int cardWidthC = Engine.progressBar.getFrameWidth(0);
            int cardHeightC = Engine.progressBar.getFrameHeight(0);
            int cardXC = 320 - cardWidthC >> 1;
            Engine.progressBar.drawFrame(Engine.graphics, 0, cardXC, 190, 0, 0, 0);
            // The filled width is idleCounter/progressDen of the bar. A 200-pixel bar at 30 of 120
            // fills 50 pixels. The clip is then restored to the full screen for the panel.
            int cardWidthD = idleCounter * cardWidthC / progressDen;
            Engine.graphics.setClip(cardXC, 190, cardWidthD, cardHeightC);
            Engine.progressBar.drawFrame(Engine.graphics, 1, cardXC, 190, 0, 0, 0);
            Engine.graphics.setClip(0, 0, 320, 240);
            panel.drawFrame(Engine.graphics, 0, cardXC + 10, 135, 0, 0, 0);
            return;
        }
        case 11:
            drawHelp(renderer);
            return;
        case 12:
            Dialog.draw(renderer.target);
            return;
        case 13:
            renderer.setColor(2771578);
            renderer.fillRect(0, 0, engine.screenSize.x, engine.screenSize.y);
            renderFrame2(renderer);
            // windowState 0 shows the summary with a prompt. windowState 2 shows the overlay and
            // footer. Other windowStates show only the background.
            switch (windowState) {
            case 0:
                drawSummary();
                engine.drawPrompt(Engine.graphics, Engine.getText(209), 160, 230, 3);
                return;
            case 2:
                engine.drawOverlay(renderer);
                engine.drawFooter(Engine.graphics);
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Frees what the screen in currentState holds, so it must be called before currentState
     * changes. The extra title and line arrays are dropped for every state.
     */
    private void releaseResources() {
        if (extraLines != null) {
            extraLines = null;
        }

        if (extraTitles != null) {
            extraTitles = null;
        }

        // States 0, 5, 8, 12 and any unlisted state free nothing beyond the extra arrays.
        switch (currentState) {
        case 0:
        case 5:
        case 8:
        case 12:
        default:
            break;
        case 1:
            fontLarge = null;
            background = null;
            // State 1 drops its two sprites before resetting the screen.
            resetScreen();
            break;
        case 2:
            hudSprite = null;
            break;
        case 3:
            // State 3 also clears needsRedraw, which state 6 leaves untouched.
            needsRedraw = false;
            releaseResources2();
            break;
        case 4:
            releaseLayerCache();
            engine.release();
            resetScreen();
            buttonSprite = null;
            break;
        case 6:
            releaseResources2();
            break;
        case 7:
            scrollText = null;
            scores = null;
            pageLabels = null;
            // Drops the help-page texts and line tables, then reloads the text table from "/21" at
            // index 0.
            Engine.loadTexts("/21", 0);
            break;
        case 9:
            extraTitles = null;
            extraLines = null;
            break;
        case 11:
            engine.release();
            bgSprite = null;
            levelSprite = null;
            confirmBox = null;
            cancelBox = null;
            ballSprite = null;
            // Asks the VM to collect after several sprites are dropped at once; System.gc is only
            // a request.
            System.gc();
            break;
        case 13:
            startMenuMap = null;
            engine.releaseTiles();
            break;
        }
    }

    /**
     * Only resets the screen; currentState and the loaded resources stay as they are.
     */
    public final void restart() {
        resetScreen();
    }
}
