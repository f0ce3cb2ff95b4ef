/*
 * Drives a screen-level state machine. setState saves the outgoing state id, optionally releases
 * resources, and, only when asked to reinitialise, builds what the new state shows: a list menu, a
 * timed splash, a pause menu, an options menu, or one of several mini-game boards chosen by
 * screenMode. Static fields such as currentState, screenMode, lastLevelId, exitReason and
 * animating are shared and are read to pick branches, so callers must set them before calling
 * setState. Most branches end with Game.setScreen to choose the screen configuration. The board
 * branches lay out sprites from the area and clip fields after calling initScreen.
 */
import javax.microedition.lcdui.Image;

/**
 * A Screen that can be drawn, holding menu items, timers and board geometry for every state that
 * setState can enter. Each state's fields are rebuilt on entry and not cleared on exit.
 */
public final class GameState extends Screen implements Drawable {
    private ListMenu menu;
    static SpriteSheet primarySheet;
    static SpriteSheet secondarySheet;
    private byte splashPhase;
    private int frameCount;
    private TextBox delayTimer;
    public static byte beatCounter;
    private boolean redrawPending;
    private byte menuPage;
    private byte nextPhase;
    private boolean cursorMoved;
    private ListItem buttonC;
    private ListItem buttonD;
    private ListItem buttonE;
    private ListItem buttonF;
    private ListItem buttonH;
    private ListItem buttonJ;
    private ListItem buttonK;
    /**
     * Mini-game progress marker. Board setups start it at -1, stage setups at 0, and state 13 sets
     * it to 0 or 1 depending on remaining attempts.
     */
    public int gameState;
    private boolean hasBestTime;
    private ListItem buttonL;
    private ListItem buttonM;
    private ListItem buttonN;
    private ListItem buttonO;
    private ListItem buttonP;
    private ListItem buttonQ;
    private ListItem buttonR;
    private boolean didWrongFlip;
    public boolean paused;
    private static int tickCounter = 0;
    private ListItem shopButton;
    private ListItem aboutButton;
    private ListItem highScoreButton;
    private ListItem extraButton;
    private int actionState;
    private int offsetY;
    private int scrollOffset;
    private static byte drawFlags = 0;
    /**
     * Durations indexed by difficulty2 - 1, so difficulty2 must be 1 to 5 when the three-by-three
     * board reads it.
     */
    private static short[] timeLimits = {1200, 800, 600, 400, 300};
    private static short[][] boardSize = {{160, 350}, {160, 350}, {160, 350}, {160, 350}, {160, 350}};
    private short cellWidth3;
    /**
     * Needs at least six entries: index 0 is the left edge, odd indices are column centres and
     * even ones are dividers.
     */
    private short[] columnX;
    /**
     * Needs at least ten entries, because the row loop writes indices 1 through 9 in groups of
     * three.
     */
    private short[] rowY;
    private short boxWidth3;
    private short boxHeight3;
    private boolean boardReady;
    private TextBox[] cardSprites;
    private SpriteSheet bonusLayer;
    private Cell[] cells;
    private byte selectedCard;
    private TextBox clock;
    private TextBox bonusTimer;
    private boolean scoreReported;
    private Point touchPoint;
    private Point[] cardPositions;
    /**
     * Column counts per difficulty for the tile board, indexed by difficulty2 - 1 together with
     * keyCodes.
     */
    private static byte[] codeBytes;
    /**
     * Row counts per difficulty for the tile board, paired index for index with codeBytes.
     */
    private static byte[] keyCodes;
    private byte imageIndex;
    private Image backdropImage;
    private TextBox[] gridCards;
    private TextBox[] markers;
    private TextBox infoBar;
    /**
     * Index of the tile board cell that is hidden. It is the last cell below difficulty 3 and a
     * random cell otherwise.
     */
    private byte answerIndex;
    private byte lastPickedIndex;
    private Animation audio;
    private byte secondPickIndex;
    private TextBox dialogMap;
    private SpriteSheet numberBoard;
    private Cursor upArrow;
    private Cursor rightArrow;
    private Cursor downArrow;
    private Cursor leftArrow;
    private String statusText;
    /**
     * Pair-board column counts per difficulty. Multiplied by pairRows, the result must be even and
     * at most 36, since 18 faces are each placed twice.
     */
    private static byte[] pairColumns;
    private static byte[] pairRows;
    private int matchCount;
    private int missCount;
    private SpriteSheet pairSheet;
    private TextBox pairTimer;
    private TextBox[] pairCards;
    private int revealedCount;
    private int bestScore;
    private boolean showStats;
    private TextBox stageTimer;
    private TextBox stageBarTop;
    private TextBox stageBarSide;
    private String stageTitle;
    public boolean stageActive;
    private boolean isResumed;
    /**
     * Current difficulty, 1 to 5, used as a one-based index into the per-difficulty tables. Stage
     * boards overwrite it with 5.
     */
    private byte difficulty2;
    private boolean bonusArmed;
    /**
     * Selects which board state 6 builds: 0 labels, 1 scroll view, 2 tiles, 3 pairs, 4 prepared
     * board, 5 to 14 stages.
     */
    public static byte screenMode;
    private byte columns;
    private byte rows;
    private short boardX;
    private short boardY;
    private short boardWidth;
    private short boardHeight;
    private short cellWidth2;
    private short cellHeight;
    private short borderX;
    private short borderY;
    private Animation messageBox;
    private Animation flipAnimation;
    private byte cellCount;
    private boolean acceptInput;
    private TextBox leftPanel;
    private TextBox rightPanel;
    public ScrollPanel boardView;
    private int maxAttempts;
    private int attemptsUsed;
    private static TextBox console;
    private short clipX;
    private short clipRight;
    private short clipY;
    private short clipBottom;
    private short areaX;
    private short areaY;
    private short areaWidth;
    private short areaHeight;
    private int idleTicks2;
    static int lastLevelId;
    static boolean animating;
    /**
     * Read by state 11. A value of 0 exits and switches the engine to state 2, a value of 1 exits
     * and plays lastLevelId's sound, and any other value does nothing.
     */
    static int exitReason;
    private byte cursorIndex2;
    private static Game engine;
    private static ListMenu defaultMenu;
    /**
     * Shared id of the state last entered through setState. It is overwritten only after the
     * previous value is copied into animFrame.
     */
    public static int currentState;
    /**
     * Cleared whenever setState moves to a different state id. Re-entering the same id leaves it
     * unchanged.
     */
    public static boolean isStateStable;
    private static String[] hintTexts;
    private static String[] cachedNames;
    /**
     * Holds the state id that was current before the last setState call, not an animation frame.
     * State 4 checks it to decide whether to return the engine to state 2.
     */
    private int animFrame;

    /**
     * Enters stateId. freshEnter releases resources first, and forceReinit rebuilds the state's
     * content. With forceReinit false, only the bookkeeping (isStateStable, animFrame,
     * currentState) changes.
     */
    public final void setState(int stateId, boolean forceReinit, boolean freshEnter) {
        if (stateId != currentState) {
            isStateStable = false;
        }
        // State 4 sets the screen configuration before resources are released and before anything
        // else runs.
        if (stateId == 4) {
            Game.setScreen((byte) 0, (byte) -1);
        }
        if (freshEnter) {
            releaseResources();
        }
        // Must run before currentState is overwritten, otherwise the previous state would be lost
        // for the checks in states 0 and 4.
        animFrame = currentState;
        currentState = stateId;
        if (forceReinit) {
            // States above 1, except 10, reload the shared text tables: names from string ids 2 to
            // 6 and hints from ids 23 to 32.
            if (currentState > 1 && currentState != 10) {
                cachedNames = new String[5];
                hintTexts = new String[10];
                for (int i = 0; i < 5; i++) {
                    cachedNames[i] = Game.getString(i + 2);
                }
                for (int i = 0; i < 10; i++) {
                    hintTexts[i] = Game.getString(i + 23);
                }
            }
            switch (currentState) {
                case 0: {
                    int selection;
                    // The selection comes from the main state's previous state. Coming from state
                    // 10 always selects 1. Otherwise resetSelection selects 0, and without it the
                    // selection is 1.
                    if (Game.mainState.animFrame == 10) {
                        selection = 1;
                    } else if (engine.resetSelection) {
                        selection = 0;
                    } else {
                        selection = 1;
                    }
                    engine.openList(Game.getString(191), engine.listValues, selection);
                    // Both engine flags are cleared after opening, so the reset selection applies
                    // to this one opening only.
                    engine.resetSelection = false;
                    engine.listPending = false;
                    break;
                }

                case 1:
                    // The splash restarts from phase 0 with a new timer, constructed with 5000,
                    // registered as a sprite on layer 0 so it ticks with the screen.
                    splashPhase = 0;
                    delayTimer = new TextBox(0, 5000);
                    delayTimer.start();
                    addSprite(delayTimer, 0);
                    break;

                case 2:
                    frameCount = 0;
                    break;

                case 3:
                    Game.setScreen((byte) 0, (byte) 1);
                    paused = true;
                    cursorIndex2 = 0;
                    didWrongFlip = false;
                    // Title label for the pause menu. It is not stored in a field.
                    new TextBox(8, Game.anchor, Game.getString(173), new Resources(16777215), true, (byte) 1);
                    menu = new ListMenu(true, Game.anchor, (byte) 1, true, (byte) 1);

                    buttonM = menu.addItem(Game.getString(172));
                    buttonP = menu.addItem(Game.getString(215));
                    // The optional entry appears only when the cursor has moved and the last level
                    // id is not 9. Otherwise buttonQ is nulled so a stale item from an earlier
                    // menu cannot remain.
                    if (cursorMoved && lastLevelId != 9) {
                        buttonQ = menu.addItem(Game.getString(232));
                    } else {
                        buttonQ = null;
                    }
                    // buttonN gets no item in this menu, and nulling it keeps a reference from an
                    // earlier build from surviving.
                    buttonN = null;
                    buttonC = menu.addItem(Game.getString(136));
                    buttonF = menu.addItem(Game.getString(154));
                    // Shown only for a resumed game without a best time. buttonR is not cleared in
                    // the other case.
                    if (isResumed && !hasBestTime) {
                        buttonR = menu.addItem(Game.getString(189));
                    }
                    buttonL = menu.addItem(Game.getString(171));
                    buttonH = menu.addItem(Game.getString(1));

                    // Each time the pause menu opens, the beat counter restarts at zero.
                    beatCounter = 0;
                    menu.layout();
                    Game.buttonFlag = true;
                    break;

                case 4: {
                    initScreen(false, false, 0, 0);
                    // An existing menu is reused and only re-laid-out. A new one is built only
                    // when none exists yet.
                    if (menu == null) {
                        menu = new ListMenu(true, Game.anchor, (byte) 2, true, (byte) 1);
                    }

                    menu.layout();
                    menu.visible = true;
                    // Screen 1 is chosen only for a resumed game without a best time, and
                    // isResumed is consumed here so the next entry uses screen 0.
                    if (isResumed && !hasBestTime) {
                        setScreen((byte) 1);
                        isResumed = false;
                    } else {
                        setScreen((byte) 0);
                    }

                    // Reset transient flags
                    paused = false;
                    hasBestTime = false;
                    cursorMoved = false;
                    isResumed = false;

                    // Returning from state 6, 3 or 10 also switches the engine to state 2.
                    if (animFrame == 6 || animFrame == 3 || animFrame == 10) {
                        engine.switchTo(2);
                    }
                    break;
                }

                case 5:
                    enterLevelPlay();
                    break;

                case 6:
                    resetMiniGame();
                    // Shared mini-game flags are reset before the screenMode-specific setup.
                    bonusArmed = false;
                    cursorIndex2 = 0;
                    maxAttempts = 0;
                    // Each board layout branch sizes its content from the area and clip fields
                    // after calling initScreen.
                    switch (screenMode) {
                        case 0: {
                            showStats = false;
                            bestScore = 0;
                            initScreen(true, false, 0, 0);
                            console.setText("");

                            clock = new TextBox(0, 0);
                            bonusTimer = new TextBox(0, 0);
                            cardSprites[0] = null;
                            engine.reset();
                            gameState = -1;
                            scoreReported = false;

                            clock2 = new TextBox(0, 0);
                            clock2.start();
                            // Nine cells and nine label sprites form a three-by-three board. The
                            // sprites go on layer -6 with their height set to one line of the
                            // default font.
                            cells = new Cell[9];
                            for (int i = 0; i < 9; i++) {
                                cells[i] = new Cell(this);
                                cells[i].state = 0;
                            }

                            for (int i = 0; i < cardPositions.length; i++) {
                                cardPositions[i] = new Point();
                            }

                            for (int i = 0; i < 9; i++) {
                                addSprite(cardSprites[i] = new TextBox(8, Game.anchor, null, new Resources(16777215), true, (byte) 4), -6);
                                ((Element) cardSprites[i]).height = Game.defaultFont.getHeight();
                            }

                            console.setAnimation(messageBox = new Animation(600, 200, true));

                            // difficulty2 must already be 1 to 5 here, or the table lookup goes
                            // out of range.
                            clock.setDuration(timeLimits[difficulty2 - 1]);
                            boardReady = false;
                            selectedCard = -1;

                            // Cell size scales with the fitted screen size divided by 64.
                            cellWidth3 = (short) Game.scaleValue(1, Game.fitSize(engine.screenSize.x, engine.screenSize.y) >> 6);

                            // Calculate column X positions.
                            columnX[0] = (short) (areaX + 5);
                            boxWidth3 = (short) (areaWidth - 10);

                            for (int c = 1; c < 6; c++) {
                                // Multiplication happens before division, so fractions are not
                                // lost per step. Odd c (1, 3, 5) gives the three column centres at
                                // one, three and five sixths, assigned to cards c>>1, +3 and +6.
                                // Even c (2, 4) gives dividers, which are shifted left by half a
                                // cell. Example: areaX 0 and areaWidth 130 give columnX[0] = 5 and
                                // boxWidth3 = 120, so the centres are 25, 65 and 105.
                                columnX[c] = (short) (columnX[0] + c * boxWidth3 / 6);
                                if ((c & 1) != 0) {
                                    cardSprites[c >> 1].anchorPoint.x = columnX[c];
                                    cardSprites[(c >> 1) + 3].anchorPoint.x = columnX[c];
                                    cardSprites[(c >> 1) + 6].anchorPoint.x = columnX[c];
                                } else {
                                    columnX[c] -= cellWidth3 >> 1;
                                }
                            }

                            int cardH = cardSprites[0].font.getHeight();

                            // Calculate row Y positions.
                            rowY[0] = (short) (areaY + 5);
                            boxHeight3 = (short) (areaHeight - 10);
                            int bonusH = bonusLayer.getHeight(1);

                            for (int r = 3; r < 10; r += 3) {
                                // For r = 3, 6 and 9, rowY[r] is the band boundary at a third of
                                // the height, raised by half a cell. Within each band, rowY[r-1]
                                // is the label row and rowY[r-2] the row above it, spaced evenly
                                // in the gap.
                                rowY[r] = (short) (rowY[0] + r * boxHeight3 / 9 - (cellWidth3 >> 1));

                                int gap = rowY[r] - rowY[r - 3];
                                // Bands after the first also subtract a cell from the gap, because
                                // the previous boundary row is occupied by a cell.
                                if (r != 3) {
                                    gap -= cellWidth3;
                                }
                                int spacing = (gap - (bonusH + cardH)) / 3;

                                // Example: rowY[0] 5, boxHeight3 90, cellWidth3 8, bonusH 6 and
                                // cardH 10 give rowY[3] 31, gap 26 and spacing 3, so rowY[2] = 28
                                // and rowY[1] = 12.
                                rowY[r - 1] = (short) (rowY[r] - spacing);
                                rowY[r - 2] = (short) (rowY[r - 1] - cardH - spacing - (bonusH >> 1));

                                int minGap = rowY[r] - boxHeight3 / 3 + cellWidth3;
                                // Keeps the upper row from rising above the band top plus one
                                // cell. In the example, minGap is 9 and 12 - 3 is not below it, so
                                // the row stays.
                                if (rowY[r - 2] - (bonusH >> 1) < minGap) {
                                    rowY[r - 2] = (short) (minGap + (bonusH >> 1));
                                }

                                // Cards r-3 to r-1 are one row across the three columns, and all
                                // three sit on that band's label row.
                                cardSprites[r - 3].anchorPoint.y = rowY[r - 1];
                                cardSprites[r - 2].anchorPoint.y = rowY[r - 1];
                                cardSprites[r - 1].anchorPoint.y = rowY[r - 1];
                            }

                            // Set card width to one-third of board width.
                            for (int i = 0; i < 9; i++) {
                                // Each label is one third of the inner board width, matching the
                                // column spacing.
                                cardSprites[i].width = boxWidth3 / 3;
                            }
                            boardReady = false;

                            // Clear the card labels.
                            TextBox[] tb = cardSprites;
                            for (int i = 0; i < 9; i++) {
                                tb[i].setText((String) null);
                            }

                            Game.setScreen((byte) 2, (byte) -1);
                            break;
                        }

                        case 1: {
                            initScreen(false, false, 0, 0);

                            leftPanel = new TextBox(2, true, (byte) 0, (byte) 12);
                            rightPanel = new TextBox(2, false, (byte) 0);
                            boardView.addChild(leftPanel);
                            boardView.addChild(rightPanel);
                            console.setAnimation(messageBox = new Animation(600, 200, true));

                            // The view is fitted to the area and centred horizontally. Vertically
                            // it is centred in the clip span plus 5, and then shrunk by 5 on both
                            // axes, which frees the 5-pixel strips used by the two side panels.
                            boardView.width = Game.fitSize(areaWidth, boardView.contentWidth);
                            ((Element) boardView).height = Game.fitSize(areaHeight, boardView.contentHeight);
                            boardView.anchorPoint.x = engine.screenCenter.x - (boardView.width >> 1);
                            boardView.anchorPoint.y = (clipBottom + 1 + clipY - ((Element) boardView).height >> 1) + 5;
                            ((Element) boardView).height -= 5;
                            boardView.width -= 5;
                            boardView.updateScroll();
                            // Margins are the gaps left between the view and the clip edges on the
                            // left, right, top and bottom, measured after the shrink.
                            setMargins(boardView.anchorPoint.x - clipX - 1, clipRight - (boardView.anchorPoint.x + boardView.width),
                                    boardView.anchorPoint.y - clipY - 1, clipBottom - (boardView.anchorPoint.y + ((Element) boardView).height));
                            leftPanel.setBounds(boardView.anchorPoint.x, clipY, boardView.width, 5);
                            rightPanel.setBounds(clipRight + 1, boardView.anchorPoint.y, 5, ((Element) boardView).height);
                            boardView.resetScroll();
                            Game.setScreen((byte) 2, (byte) -1);
                            break;
                        }

                        case 2: {
                            showStats = false;
                            bestScore = 0;

                            initScreen(false, false, 0, 0);
                            String bonusLabel = Game.getString(4);
                            console.setText(bonusLabel);

                            dialogMap = new TextBox(0, 0);
                            // Row-major grid size per difficulty. cellCount is a byte, so columns
                            // times rows must stay at or below 127.
                            columns = codeBytes[difficulty2 - 1];
                            rows = keyCodes[difficulty2 - 1];
                            cellCount = (byte) (columns * rows);
                            audio = null;
                            imageIndex = (byte) Game.nextRandom(10);
                            backdropImage = Game.loadImage("/15", 0 + imageIndex);

                            gridCards = new TextBox[cellCount];
                            int idx = 0;
                            // On lower difficulties the hidden cell is always the last one, and
                            // from difficulty 3 it is random.
                            answerIndex = (byte) (difficulty2 >= 3 ? Game.nextRandom((int) cellCount) : cellCount - 1);

                            // Create one card per grid cell.
                            for (int r = 0; r < rows; r++) {
                                for (int c = 0; c < columns; c++) {
                                    // Cards are created in row-major order, each told its own
                                    // column and row before shuffling.
                                    gridCards[idx] = new TextBox(1, (byte) c, (byte) r, backdropImage);
                                    idx++;
                                }
                            }
                            shuffleTiles();

                            infoBar = new TextBox(1, (byte) 0, (byte) 0, backdropImage);
                            infoBar.visible = true;

                            // Reshuffle while the inversion count is odd or too low.
                            int lastIndex = columns * rows - 2;
                            int threshold = lastIndex * (lastIndex + 1) >> 2;
                            for (int inversions = countInversions(); (inversions & 1) == 1 || inversions < threshold; inversions = countInversions()) {
                                shuffleTiles();
                            }

                            // The answer cell is hidden and becomes the starting pick.
                            gridCards[answerIndex].visible = false;
                            lastPickedIndex = answerIndex;

                            // markers refers to the same card objects as gridCards, not copies.
                            // The hidden card goes on layer -21 and the others on -22.
                            markers = new TextBox[cellCount];
                            for (int i = 0; i < cellCount; i++) {
                                markers[i] = gridCards[i];
                                addSprite(gridCards[i], i == answerIndex ? -21 : -22);
                            }

                            console.setAnimation(messageBox = new Animation(600, 200, true));

                            // Four direction cursors share the number board sheet and differ only
                            // in frames 0 to 3.
                            upArrow = new Cursor(numberBoard, 0, 0);
                            rightArrow = new Cursor(numberBoard, 0, 0);
                            downArrow = new Cursor(numberBoard, 0, 0);
                            leftArrow = new Cursor(numberBoard, 0, 0);
                            upArrow.setFrame(0, -1);
                            rightArrow.setFrame(1, -1);
                            downArrow.setFrame(2, -1);
                            leftArrow.setFrame(3, -1);
                            engine.reset();
                            gameState = -1;

                            // Size the panel to fit the card grid.
                            boardWidth = (short) Game.fitSize(areaWidth, backdropImage.getWidth());
                            boardHeight = (short) Game.fitSize(areaHeight, backdropImage.getHeight());

                            cellWidth2 = (short) (boardWidth / columns);
                            cellHeight = (short) (boardHeight / rows);

                            boardWidth = (short) (cellWidth2 * columns);
                            boardHeight = (short) (cellHeight * rows);

                            infoBar.width = cellWidth2;
                            ((Element) infoBar).height = cellHeight;

                            // The leftover area beyond the whole-cell board, plus one, is passed
                            // to setSize.
                            setSize(areaWidth - boardWidth + 1, areaHeight - boardHeight + 1);

                            boardX = areaX;
                            boardY = areaY;
                            // The shift binds before the mask: width/32 is rounded down to a
                            // multiple of 4. Example: 200 >> 5 = 6, which masks to 4.
                            borderX = (short) Game.scaleValue(boardWidth >> 5 & 0xfffc, 4);
                            borderY = (short) Game.scaleValue(boardHeight >> 5 & 0xfffc, 4);

                            idx = 0;
                            for (int r = 0; r < rows; r++) {
                                for (int c = 0; c < columns; c++) {
                                    // Each card's rectangle comes from its row-major index, so the
                                    // layout matches the creation order.
                                    gridCards[idx].anchorPoint.x = boardX + c * cellWidth2;
                                    gridCards[idx].anchorPoint.y = boardY + r * cellHeight;
                                    gridCards[idx].width = cellWidth2;
                                    ((Element) gridCards[idx]).height = cellHeight;
                                    idx++;
                                }
                            }

                            switch (gameState) {
                                case 6:
                                    audio.moveBetween(
                                            new Point(boardX + answerIndex % columns * cellWidth2,
                                                    boardY + answerIndex / rows * cellHeight),
                                            new Point(boardX + secondPickIndex % columns * cellWidth2,
                                                    boardY + secondPickIndex / rows * cellHeight));
                                    break;
                                case 7:
                                    if (audio != null) {
                                        audio.moveBetween(
                                                new Point(boardX + secondPickIndex % columns * cellWidth2,
                                                        boardY + secondPickIndex / rows * cellHeight),
                                                new Point(boardX + answerIndex % columns * cellWidth2,
                                                        boardY + answerIndex / rows * cellHeight));
                                    }
                                    break;
                                default:
                                    break;
                            }

                            Game.setScreen((byte) 2, (byte) -1);
                            break;
                        }

                        case 3: {
                            showStats = false;
                            bestScore = 0;
                            matchCount = 0;
                            missCount = 0;

                            initScreen(false, false, 0, 0);
                            String pairLabel = Game.getString(5);
                            console.setText(pairLabel);

                            // Pair grid size per difficulty. cellCount must be even for every card
                            // to get a partner, and at most 36 because there are only 18 faces.
                            columns = pairColumns[difficulty2 - 1];
                            rows = pairRows[difficulty2 - 1];
                            cellCount = (byte) (columns * rows);
                            revealedCount = 0;
                            engine.reset();
                            gameState = -1;
                            acceptInput = true;
                            pairTimer = new TextBox(0, 0);
                            clock2 = new TextBox(0, 0);
                            clock2.start();
                            pairCards = new TextBox[cellCount];

                            // The 18 face ids are shuffled, and the first cellCount/2 of them are
                            // each placed twice. Example: a 16-card grid uses 8 faces.
                            byte[] faces = new byte[18];
                            for (byte face = 0; face < 18; face++) {
                                faces[face] = face;
                            }
                            shuffle(faces, 18);

                            // Each face appears twice on the board.
                            byte[] layout = new byte[cellCount];
                            for (byte pair = 0; pair < cellCount >> 1; pair++) {
                                layout[pair * 2] = faces[pair];
                                layout[pair * 2 + 1] = faces[pair];
                            }
                            // The second shuffle scatters the pairs across the board.
                            shuffle(layout, cellCount);

                            for (byte card = 0; card < cellCount; card++) {
                                byte face = layout[card];
                                // Each card is built from the pair sheet with its face index and
                                // the shared front and back colours.
                                pairCards[card] = new TextBox(7, pairSheet, face, TextBox.frontColor, TextBox.backColor);
                            }

                            for (int r = 0; r < rows; r++) {
                                String line = "";
                                for (int c = 0; c < columns; c++) {
                                    line = new StringBuffer().append(line).append(" ")
                                            .append(layout[r * columns + c]).toString();
                                }
                            }

                            console.setAnimation(messageBox = new Animation(600, 200, true));
                            // The flip animation, constructed with 500, is shared by all pair
                            // cards. A fresh overlay cursor is installed before layoutPairs places
                            // the cards.
                            flipAnimation = new Animation(0, 500, true);
                            Game.overlayCursor = new Cursor(Game.cursorSheet, 0, 0);
                            layoutPairs();
                            break;
                        }

                        case 4:
                            // The board is prepared before it is arranged, so arrangement works on
                            // its final content.
                            prepareBoard();
                            arrangeBoard();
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
                        case 14: {
                            showStats = false;
                            bestScore = 0;

                            initScreen(false, false, 0, 0);
                            String title = stageTitle;
                            console.setText(title);

                            // Stage boards always run at difficulty 5, and this value stays in
                            // difficulty2 after the stage.
                            difficulty2 = 5;
                            stageTimer = new TextBox(0, 0);
                            stageTimer.start();
                            stageActive = true;
                            gameState = 0;
                            engine.reset();

                            // Uses the same centring and 5-pixel shrink as the scroll view layout,
                            // with the stage bars filling the top and right strips.
                            boardView.width = Game.fitSize(areaWidth, boardView.contentWidth);
                            ((Element) boardView).height = Game.fitSize(areaHeight, boardView.contentHeight);
                            boardView.anchorPoint.x = engine.screenCenter.x - (boardView.width >> 1);
                            boardView.anchorPoint.y = (clipBottom + 1 + clipY - ((Element) boardView).height >> 1) + 5;
                            ((Element) boardView).height -= 5;
                            boardView.width -= 5;
                            boardView.updateScroll();
                            setMargins(boardView.anchorPoint.x - clipX - 1, clipRight - (boardView.anchorPoint.x + boardView.width),
                                    boardView.anchorPoint.y - clipY - 1, clipBottom - (boardView.anchorPoint.y + ((Element) boardView).height));
                            stageBarTop.setBounds(boardView.anchorPoint.x, clipY, boardView.width, 5);
                            stageBarSide.setBounds(clipRight + 1, boardView.anchorPoint.y, 5, ((Element) boardView).height);
                            boardView.resetScroll();
                            Game.setScreen((byte) 2, (byte) -1);
                            break;
                        }

                        default:
                            break;
                    }
                    // Runs after every screenMode branch, including the default that builds
                    // nothing.
                    beginMiniGame();
                    break;

                case 8:
                    defaultMenu = new ListMenu(true, Game.anchor, (byte) 1, false, (byte) 1);
                    shopButton = defaultMenu.addItem(Game.getString(137));
                    aboutButton = defaultMenu.addItem(Game.getString(138));
                    highScoreButton = defaultMenu.addItem(Game.getString(160));
                    // The extra entry needs the engine to allow it and the main state's previous
                    // state not to be 3. extraButton is nulled otherwise.
                    if (engine.canShowExtra() && Game.mainState.animFrame != 3) {
                        extraButton = defaultMenu.addItem(Game.getString(140));
                    } else {
                        extraButton = null;
                    }

                    // The options menu always opens with actionState 0, before layout and the
                    // screen switch.
                    actionState = 0;
                    defaultMenu.layout();
                    Game.setScreen((byte) 0, (byte) 1);
                    break;

                case 9:
                    enterNumberInput();
                    break;

                case 10:
                    Game.setScreen((byte) -1, (byte) -1);
                    // Entering this state restarts the idle tick count.
                    idleTicks2 = 0;
                    break;

                case 11: {
                    if (exitReason == 0) {
                        exitGame();
                        engine.switchTo(2);
                        break;
                    }
                    if (exitReason == 1) {
                        exitGame();
                        // The screen is switched only when no animation is running, but the level
                        // sound always plays for exit reason 1.
                        if (!animating) {
                            Game.setScreen((byte) 0, (byte) 1);
                        }
                        playSound(lastLevelId);
                    }
                    break;
                }

                case 12:
                    Game.setScreen((byte) -1, (byte) -1);
                    break;

                case 13: {
                    initScreen(false, false, 0, 0);
                    Game.setScreen((byte) -1, (byte) -1);

                    // Extra attempts remain only when maxAttempts is positive. State 6 resets it
                    // to 0, so without a later change this sets gameState to 1.
                    if (maxAttempts > 0 && attemptsUsed < maxAttempts) {
                        gameState = 0;
                        // With attempts left, gameState is set to 0 and state 15 is pushed onto
                        // the engine.
                        engine.pushState(15);
                        break;
                    }
                    gameState = 1;
                    break;
                }

                default:
                    break;
            }
        }
    }
}
