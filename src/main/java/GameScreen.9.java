/*
 * Switches the game between its screens and prepares whichever screen is entered. setScreen keeps
 * the previous id in bufferSize, stores the new id in the static currentScreen and, when asked to
 * initialize, reloads the shared label arrays and then runs the setup for that screen. The game
 * screen branches again on the static gameType and builds one of several boards: a three-by-three
 * grid of text cards, a shuffled grid of picture tiles with one hidden tile, a board of paired
 * cards, or a canvas-driven mode. Most state is held in fields shared between screens and with the
 * static Game class, so each case resets the flags it reads later. Within a case the order of
 * steps matters, because later steps read sizes, positions and margins that earlier steps
 * computed.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends ScreenBase implements Tickable
{

    /**
     * Screen ids, stored in currentScreen and bufferSize; the switch in setScreen dispatches on
     * them.
     */
    public static final int SCR_DEMO = 0, SCR_SPLASH = 1, SCR_INTRO = 2, SCR_MAIN_MENU = 3, SCR_LEVEL_SELECT = 4, SCR_LISTS = 5, SCR_GAME = 6, SCR_SETTINGS = 8, SCR_PAUSE = 9, SCR_SCORE = 10, SCR_RESULTS = 11, SCR_HIGH_SCORES = 12, SCR_EXIT = 13;

    /**
     * Number of text cards on the gameType 0 board, laid out as three columns of three rows.
     */
    private static final int CARDS_COUNT = 9;

    /**
     * Main menu model. The main-menu case always replaces it, and the level-select case reuses it
     * when it already exists.
     */
    private GameState menu;

    static Font mainFont;

    static Font auxFont;

    private byte phase;

    private int counter;

    private Sprite moveShowcase;

    public static byte gameMode;

    private boolean gameOver;

    private byte subState;

    /**
     * Together with currentMode != 6, decides whether the main menu gets the optional backItem
     * entry. The level-select case clears it.
     */
    private boolean dirty2;

    private Font menuFont;

    private Button buttonBack;

    private Button buttonSound;

    private Button buttonExit;

    private Button backButton2;

    private Button buttonHelp;

    private Button buttonLevel;

    /**
     * Sub-phase of the active game or exit screen. Setup sets it to -1 or 0 for game types and to
     * 0 or 1 on the exit screen.
     */
    public int phase2;

    /**
     * When set, it stops cheated from adding the buttonQuit entry and from choosing screen mode 1
     * on level select.
     */
    private boolean paused;

    private Button buttonCancel;

    private Button buttonEasy;

    private Button aboutKey;

    private Button backKey;

    private Button backItem;

    private Button buttonQuit;

    private boolean isLoaded;

    public boolean isActive;

    private Button buttonSoundOn;

    private Button buttonVibrate;

    private Button aboutButton;

    private Button buttonDelete;

    private int selectedIndex;

    private int frameCounter;

    /**
     * Per-difficulty durations indexed by difficulty3 - 1, so difficulty3 must be 1 to 5. gameType
     * 0 uses them for the closeIcon timer.
     */
    private static short[] timeLimits = { 1200, 800, 600, 400, 300 };

    /**
     * Pixel thickness derived from the smaller screen dimension. It is used to offset grid lines
     * and to pad rows on the gameType 0 board.
     */
    private short cellWidth;

    /**
     * X coordinates for the gameType 0 grid. The setup writes indexes 0 to 5, so the array needs
     * at least six entries.
     */
    private short[] cellValues;

    /**
     * Y coordinates for the gameType 0 grid. The setup writes indexes 0 to 9, so the array needs
     * at least ten entries.
     */
    private short[] cellFlags;

    private short gridWidth;

    private short gridHeight;

    private boolean isLocked;

    private Sprite[] cards;

    private Font glyphSprite;

    private Frame[] slots;

    private byte lastKey;

    private Sprite closeIcon;

    private Sprite logoSprite;

    private boolean finished;

    private String statusText;

    private Point cursorPoint;

    private Point[] cursorPoints;

    /**
     * Indexed by difficulty3 - 1. Gives the column count (stored in difficulty) for the
     * picture-tile board of gameType 1.
     */
    private static byte[] frameTimes;

    /**
     * Indexed by difficulty3 - 1. Gives the row count (stored in alphaLevel) for the picture-tile
     * board.
     */
    private static byte[] frameDelays;

    private byte imageIndex;

    private Image backdropImage;

    private Sprite[] tiles;

    private Sprite[] messages;

    private Sprite firstPick;

    /**
     * Index of the hidden tile on the picture-tile board. The connector paths also use it as a
     * board position.
     */
    private byte answerIndex;

    private byte enemyDir;

    private Animation connector;

    private byte targetIndex;

    private Sprite bonusLabel;

    private Font highlightSprite;

    private Arrow shadeA;

    private Arrow endHandle;

    private Arrow downArrow;

    private Arrow leftArrow;

    /**
     * Column counts per difficulty for the paired-card board. Columns times rows, halved, must not
     * exceed 18, because the pairs are drawn from 18 values.
     */
    private static byte[] cardColumns;

    /**
     * Row counts per difficulty for the paired-card board, used together with cardColumns.
     */
    private static byte[] cardRows;

    private int bestScore;

    private int currentScore;

    private Font cardGraphics;

    private Sprite ballSprite;

    private Sprite[] boardTiles;

    private int elapsedTime;

    private Sprite[] extraSprites;

    private int elapsedSeconds;

    private boolean timerRunning;

    private Sprite infoSprite;

    private Sprite animTimerA;

    private Sprite animTimerB;

    private String gameTitle;

    public boolean animating;

    /**
     * When set and not paused, it adds buttonQuit to the main menu and selects screen mode 1 on
     * level select. Level select then clears it.
     */
    private boolean cheated;

    /**
     * Difficulty level from 1 to 5, used as a one-based index into the per-difficulty tables.
     * Modes 4 to 10 force it to 5.
     */
    private byte difficulty3;

    private boolean dirty;

    /**
     * Chooses which board the game screen builds: 0 text grid, 1 picture tiles, 2 paired cards, 3
     * level setup, 4 to 10 canvas modes.
     */
    public static byte gameType;

    /**
     * Column count of the current tile or card board, despite its name.
     */
    private byte difficulty;

    /**
     * Row count of the current tile or card board, despite its name.
     */
    private byte alphaLevel;

    private short boardX;

    private short boardY;

    /**
     * Width of the whole picture area, first clamped to the area and image width and then rounded
     * down to a multiple of the tile width.
     */
    private short iconOffsetX;

    private short iconOffsetY;

    private short cellPixelWidth;

    private short cellHeight;

    /**
     * Picture width divided by 32, rounded down to a multiple of 4 and never below 4. For example,
     * 198 gives 4 and 400 gives 12.
     */
    private short boardW;

    private short boardH;

    private Animation banner;

    private Animation cursor;

    /**
     * Tile or card count, equal to columns times rows. It is stored as a byte, so products above
     * 127 wrap around.
     */
    private byte cellCount;

    private boolean cursorMoved;

    private Sprite boardLabel;

    public GameView gameCanvas;

    /**
     * Compared with choiceIndex on the exit screen to decide whether a prompt is shown. Game setup
     * resets it to 0.
     */
    private int choiceCount;

    private int choiceIndex;

    /**
     * Shared title sprite. Every board type sets its text and gives it a fresh banner animation.
     */
    private static Sprite titleLabel;

    private short leftMargin;

    private short rightMargin;

    private short scaleX;

    private short bottomMargin;

    private short baseX;

    private short baseY;

    private short areaWidth;

    private short areaHeight;

    private int resultCode;

    static int currentMode;

    /**
     * On the results screen, 0 returns the engine to state 2 and 1 restarts currentMode. Any other
     * value does nothing there.
     */
    static int currentLevel;

    private byte fadeStep;

    /**
     * Shared engine used for messages, key clearing, engine state changes and screen geometry.
     */
    private static Game gameEngine;

    /**
     * Settings menu model. The settings case rebuilds it every time that screen is entered.
     */
    private static GameState activeMenu;

    public static int currentScreen;

    /**
     * Seven localized button labels, reloaded on most screen entries. The reload skips text ids 29
     * to 31.
     */
    private static String[] buttonLabels;

    /**
     * Four localized about lines, reloaded together with buttonLabels. The reload skips text id 3.
     */
    private static String[] aboutLines;

    /**
     * Holds the screen id that was current before the latest setScreen call. Several cases branch
     * on it.
     */
    private int bufferSize;

    /**
     * Switches to screen aId. If aB is set, flushScore runs first; if aA2 is set, the texts are
     * reloaded and the screen is initialized. With aA2 false, only the current and previous ids
     * change.
     */
    public final void setScreen(int aId, boolean aA2, boolean aB)
    {
        if (aId == SCR_LEVEL_SELECT)
        {
            // Level select sets its soft keys here before any other step; its own case later sets
            // the rest of its state.
            Game.setSoftKeys((byte) 0, (byte) -1);
        }

        if (aB)
        {
            // Runs while currentScreen still holds the screen being left.
            flushScore();
        }

        // remember the previous screen and switch to the new one
        bufferSize = currentScreen;
        currentScreen = aId;

        if (aA2)
        {
            // Marks initialization as in progress. The level-select case moves it on to 2.
            Game.screenState = 1;

            // Screens 0, 1 and 10 keep the arrays from the previous load instead of reloading
            // them.
            if (currentScreen > 1 && currentScreen != 10)
            {
                // reset texts buffers
                aboutLines = new String[4];
                buttonLabels = new String[7];

                // obtain texts, skipping the ids that are left out
                int k = 0, l = 0;
                for (int i = 0; i < 4; i++)
                {
                    if (i + k == 1)
                    {
                        k++;
                    }
                    aboutLines[i] = Game.getText(i + 2 + k);
                }
                for (int i = 0; i < 7; i++)
                {
                    if (i + l == 6)
                    {
                        l++;
                    }
                    if (i + l == 7)
                    {
                        l++;
                    }
                    if (i + l == 8)
                    {
                        l++;
                    }
                    buttonLabels[i] = Game.getText(i + 23 + l);
                }
            }

            // screen-specific tasks
            switch (currentScreen)
            {

                case SCR_DEMO:
                {
                    // The third argument is 1 when arriving from the score screen. Otherwise it is
                    // 0 the first time showIntro is set and 1 after that, because showIntro is
                    // cleared right below.
                    gameEngine.showMessage(
                            Game.getText(191),
                            gameEngine.messageData,
                            Game.screen.bufferSize == SCR_SCORE ? 1
                            : gameEngine.showIntro ? 0
                            : 1);
                    gameEngine.showIntro = false;
                    gameEngine.redrawPending = false;
                    break;
                } // _end case

                case SCR_SPLASH:
                {
                    // The splash sequence restarts from phase 0, driven by a newly activated
                    // sprite that is added at layer 0.
                    phase = 0;
                    moveShowcase = new Sprite(0, 4000);
                    moveShowcase.activate();
                    addSprite(moveShowcase, 0);
                    break;
                }

                case SCR_INTRO:
                {
                    // Restarts the intro counter each time the intro is entered.
                    counter = 0;
                    break;
                } // _end case

                case SCR_MAIN_MENU:
                {
                    Game.setSoftKeys((byte) 0, (byte) 1);

                    // reset game screen variables
                    isActive = true;
                    fadeStep = 0;
                    isLoaded = false;

                    new Sprite(
                            8,
                            Game.font,
                            Game.getText(173),
                            new Canvas(16777215),
                            true,
                            (byte) 1);

                    // instantiate menu
                    menu = new GameState(true, Game.font, (byte) 1, true, (byte) 1);
                    buttonEasy = menu.addItem(Game.getText(172));
                    backKey = menu.addItem(Game.getText(215));
                    if (dirty2 && currentMode != 6)
                    {
                        backItem = menu.addItem(Game.getText(232));
                    }
                    else
                    {
                        backItem = null;
                    }

                    aboutKey = null;
                    buttonBack = menu.addItem(Game.getText(136));
                    backButton2 = menu.addItem(Game.getText(154));
                    if (cheated && !paused)
                    {
                        buttonQuit = menu.addItem(Game.getText(189));
                    }
                    buttonCancel = menu.addItem(Game.getText(171));
                    buttonHelp = menu.addItem(Game.getText(1));
                    gameMode = 0;
                    // Called once, after every item has been added, so that the menu is laid out
                    // with its final entries.
                    menu.build();

                    Game.menuReady = true;
                    break;
                } // _end case

                case SCR_LEVEL_SELECT:
                {
                    setViewport(false, false, 0, 0);

                    // Reuses the menu left over from an earlier screen. A new menu, built with
                    // mode 2, is made only when none exists yet.
                    if (menu == null)
                    {
                        menu = new GameState(true, Game.font, (byte) 2, true, (byte) 1);
                    }

                    menu.build();
                    menu.enabled = true;

                    // cheated chooses screen mode 1 only once, since it is cleared immediately and
                    // again below with the other flags.
                    if (cheated && !paused)
                    {
                        setScreenMode((byte) 1);
                        cheated = false;
                    }
                    else
                    {
                        setScreenMode((byte) 0);
                    }

                    // reset game screen flags
                    isActive = false;
                    paused = false;
                    dirty2 = false;
                    cheated = false;

                    // The engine moves to state 2 only when arriving from the game, main menu or
                    // score screen.
                    if (bufferSize == SCR_GAME || bufferSize == SCR_MAIN_MENU || bufferSize == SCR_SCORE)
                    {
                        gameEngine.setState(2);
                    }

                    Game.screenState = 2;
                    break;
                } // _end case

                case SCR_SETTINGS:
                {
                    activeMenu = new GameState(
                            true,
                            Game.font,
                            (byte) 1,
                            false,
                            (byte) 1);
                    buttonSoundOn = activeMenu.addItem(Game.getText(137));
                    buttonVibrate = activeMenu.addItem(Game.getText(138));
                    aboutButton = activeMenu.addItem(Game.getText(160));
                    // The delete entry is offered only when saved data exists and the user did not
                    // arrive from the main menu. Otherwise the field is null, so handlers must
                    // check it.
                    buttonDelete = gameEngine.hasSavedData()
                            && Game.screen.bufferSize != SCR_MAIN_MENU
                            ? activeMenu.addItem(Game.getText(140))
                            : null;

                    // Selection restarts at the first settings entry on every visit.
                    selectedIndex = 0;

                    activeMenu.build();
                    Game.setSoftKeys((byte) 0, (byte) 1);
                    break;
                } // _end case

                case SCR_PAUSE:
                {
                    initScreen();
                    break;
                } // _end case

                case SCR_LISTS:
                {
                    loadMainMenu();
                    break;
                }

                case SCR_GAME:
                {
                    // reset game screen variables 
                    dirty = false;
                    fadeStep = 0;
                    choiceCount = 0;

                    // switch current game mode...
                    switch (gameType)
                    {
                        case 0:
                        {
                            timerRunning = false;
                            elapsedSeconds = 0;
                            setViewport(true, false, 0, 0);
                            titleLabel.setText("");
                            closeIcon = new Sprite(0, 0);
                            logoSprite = new Sprite(0, 0);
                            // cards[0] is nulled here and replaced in the loop below, which fills
                            // all CARDS_COUNT entries.
                            cards[0] = null;
                            gameEngine.clearKeys();

                            // -1 marks that no game step has run yet.
                            phase2 = -1;
                            finished = false;
                            boardLabel = new Sprite(0, 0);
                            boardLabel.activate();

                            // reset texts slots
                            slots = new Frame[CARDS_COUNT];
                            for (int i = 0; i < CARDS_COUNT; i++)
                            {
                                slots[i] = new Frame(this);
                                slots[i].state = 0;
                            }

                            // instantiate cursors locations
                            for (int i = 0; i < cursorPoints.length; i++)
                            {
                                cursorPoints[i] = new Point();
                            }

                            for (int i = 0; i < CARDS_COUNT; i++)
                            {
                                // Each card is drawn on layer -6, and its height is set to the
                                // line height of the font it is drawn with.
                                addSprite(cards[i] = new Sprite(8, Game.font, null, new Canvas(16777215), true, (byte) 4), -6);
                                ((Cell) cards[i]).height = Game.font.getHeight();
                            }

                            titleLabel.setAnimation(banner = new Animation(600, 200, true));

                            // Timer length comes from the current difficulty, for example
                            // timeLimits[0] = 1200 at difficulty3 1.
                            closeIcon.setDuration(timeLimits[difficulty3 - 1]);

                            isLocked = false;
                            lastKey = -1;

                            // compute cells width
                            cellWidth = (short) Game.max(
                                    1,
                                    Game.min(
                                    gameEngine.screenSize.x,
                                    gameEngine.screenSize.y)
                                    >> 6);

                            // update cells aspects
                            cellValues[0] = (short) (baseX + 5 - 5);
                            gridWidth = (short) (areaWidth - 5 - 5 + 10);

                            // Splits the width into sixths. Odd i (1, 3, 5) gives the x of card
                            // columns 0, 1 and 2, while even i (2, 4) gives the grid lines,
                            // shifted left by half the thickness. With baseX 0, width 240 and
                            // thickness 3: cards at 40, 120 and 200, lines at 79 and 159.
                            for (int i = 1; i < 6; i++)
                            {
                                cellValues[i] = (short) (cellValues[0] + (i * gridWidth / 6));
                                if ((i & 1) != 0)
                                {

                                    // Cards are indexed row by row, so column c holds cards c, c +
                                    // 3 and c + 6.
                                    Point p1 = cards[i >> 1].position;
                                    Point p2 = cards[(i >> 1) + 3].position;
                                    Point p3 = cards[(i >> 1) + 6].position;
                                    p1.x = p2.x = p3.x = cellValues[i];

                                }
                                else
                                {
                                    cellValues[i] -= cellWidth >> 1;
                                }
                            }

                            int currentCellW = cards[0].font.getHeight();
                            cellFlags[0] = (short) (-5 + baseY + 5);
                            gridHeight = (short) (areaHeight - 10 - 10);
                            int currentTextGap = glyphSprite.getSpacing(1);
                            // For each of the three rows, cellFlags[i] is the row's bottom
                            // boundary. cellFlags[i - 1] sits one third of the leftover space
                            // above it and becomes the y of cards i - 3 to i - 1. cellFlags[i - 2]
                            // lies above the card text.
                            for (int i = 3; i < 10; i += 3)
                            {
                                // With gridHeight 270, baseY 0 and thickness 3, row one has its
                                // boundary at 270 * 3 / 9 - 1 = 89.
                                cellFlags[i] = (short) ((((gridHeight * i) / 9) + cellFlags[0]) - (cellWidth >> 1));

                                int diff = (cellFlags[i] - cellFlags[i - 3]);
                                // Rows after the first also lose the thickness of the line above
                                // them.
                                if (i != 3)
                                {
                                    diff -= cellWidth;
                                }

                                // Continuing the example with font height 12 and spacing 4: gap =
                                // 89 - 16 = 73, yy = 24, so cards sit at 65 and cellFlags[1] = 65
                                // - 12 - 26 = 27.
                                int gap = (diff - (currentTextGap + currentCellW));

                                int yy = gap / 3;
                                cellFlags[i - 1] = (short) (cellFlags[i] - yy);

                                cellFlags[i - 2] = (short) ((cellFlags[i - 1] - currentCellW) - (yy + (currentTextGap >> 1)));
                                yy = cellFlags[i] - (gridHeight / 3) + cellWidth;

                                // Clamps the upper mark so it cannot rise above the row's top
                                // line. In the example the limit is 89 - 90 + 3 = 2, and 27 - 2
                                // stays above it, so the mark is left unchanged.
                                if ((cellFlags[i - 2] - (currentTextGap >> 1)) < yy)
                                {
                                    cellFlags[i - 2] = (short) (yy + (currentTextGap >> 1));
                                }

                                Point p1 = cards[i - 3].position;
                                Point p2 = cards[i - 2].position;
                                Point p3 = cards[i - 1].position;
                                p1.y = p2.y = p3.y = cellFlags[i - 1];
                            }
                            // pick cells labels appearance
                            for (int i = 0; i < CARDS_COUNT; i++)
                            {
                                // Each card spans one third of the grid width.
                                cards[i].width = gridWidth / 3;
                            }

                            isLocked = false;

                            // reset texts
                            cards[0].setText((String) null);
                            // All nine card texts start empty; something later in the game fills
                            // them in.
                            cards[1].setText((String) null);
                            cards[2].setText((String) null);
                            cards[3].setText((String) null);
                            cards[4].setText((String) null);
                            cards[5].setText((String) null);
                            cards[6].setText((String) null);
                            cards[7].setText((String) null);
                            cards[8].setText((String) null);

                            Game.setSoftKeys((byte) 2, (byte) -1);
                            break;
                        }

                        case 1:
                        {
                            timerRunning = false;
                            elapsedSeconds = 0;
                            setViewport(false, false, 0, 0);
                            String title = Game.getText(4);
                            titleLabel.setText(title);

                            // reset game screen variables
                            bonusLabel = new Sprite(0, 0);
                            // Looks up the board's columns and rows for this difficulty; the tile
                            // count is their product.
                            difficulty = frameTimes[difficulty3 - 1];
                            alphaLevel = frameDelays[difficulty3 - 1];
                            cellCount = (byte) (difficulty * alphaLevel);

                            connector = null;

                            imageIndex = (byte) Game.random(10);
                            backdropImage = Game.loadImage("/5", 0 + imageIndex);

                            tiles = new Sprite[cellCount];
                            int cIndex = 0;

                            // pick cell
                            answerIndex = difficulty3 >= 3 ? (byte) Game.random(cellCount) : (byte) (cellCount - 1);
                            // Tiles are created row by row, and each gets its column and row in
                            // the backdrop image as its frame.
                            for (int i = 0; i < alphaLevel; i++)
                            {
                                for (int j = 0; j < difficulty;  j++)
                                {
                                    tiles[cIndex] = new Sprite(1, (byte) j, (byte) i, backdropImage);
                                    cIndex++;
                                }
                            }

                            // scramble cell choices
                            shuffleTiles();

                            firstPick = new Sprite(1, (byte) 0, (byte) 0, backdropImage);
                            firstPick.visible = true;

                            int jj;
                            int sumCols;
                            // threshold is (n - 2)(n - 1) / 4 with n = cellCount. For a 3 by 3
                            // board, jj = 7 and sumCols = 56, so the threshold is 14.
                            int threshold = (sumCols = (jj = ((difficulty * alphaLevel) - 2)) * (jj + 1)) >> 2;

                            // reshuffle until the inversion count is even and large enough
                            int lastSum = countInversions();
                            // Reshuffles until countInversions returns an even value that is at
                            // least the threshold.
                            while ((lastSum & 1) == 1 || lastSum < threshold)
                            {
                                shuffleTiles();
                                lastSum = countInversions();
                            }

                            // Hides the chosen tile, which stays on layer -21 while the others go
                            // on -22. enemyDir starts at the same index.
                            tiles[answerIndex].visible = false;
                            enemyDir = answerIndex;

                            // messages gets the same tile references in the same shuffled order.
                            messages = new Sprite[cellCount];
                            for (int i = 0; i < cellCount;  i++)
                            {
                                messages[i] = tiles[i];
                                addSprite(tiles[i], i == answerIndex ? -21 : -22);
                            }

                            titleLabel.setAnimation(banner = new Animation(600, 200, true));

                            // Four arrows share one font and show frames 0 to 3.
                            shadeA = new Arrow(highlightSprite, 0, 0);
                            endHandle = new Arrow(highlightSprite, 0, 0);
                            downArrow = new Arrow(highlightSprite, 0, 0);
                            leftArrow = new Arrow(highlightSprite, 0, 0);
                            shadeA.setFrame(0, -1);
                            endHandle.setFrame(1, -1);
                            downArrow.setFrame(2, -1);
                            leftArrow.setFrame(3, -1);

                            gameEngine.clearKeys();
                            phase2 = -1;

                            // Limits the picture to the play area and the image. Dividing and
                            // multiplying again trims it to whole tiles, so 200 pixels across 3
                            // columns gives 66-pixel tiles and a 198-pixel picture.
                            iconOffsetX = (short) Game.min(areaWidth, backdropImage.getWidth());
                            iconOffsetY = (short) Game.min(areaHeight, backdropImage.getHeight());

                            cellPixelWidth = (short) (iconOffsetX / difficulty);
                            cellHeight = (short) (iconOffsetY / alphaLevel);

                            // slightly adjust pic offsets
                            iconOffsetX = (short) (cellPixelWidth * difficulty);
                            iconOffsetY = (short) (cellHeight * alphaLevel);

                            firstPick.width = cellPixelWidth;
                            ((Cell) firstPick).height = cellHeight;
                            // The space left over after trimming goes to setCursor, with 1 added
                            // to each dimension.
                            int spareWidth = areaWidth - iconOffsetX;
                            int spareHeight = areaHeight - iconOffsetY;
                            setCursor(spareWidth + 1, spareHeight + 1);

                            boardX = baseX;
                            boardY = baseY;

                            boardW = (short) Game.max(iconOffsetX >> 5 & 0xfffc, 4);
                            boardH = (short) Game.max(iconOffsetY >> 5 & 0xfffc, 4);

                            // compute cell locations
                            int j2 = 0;
                            for (int j3 = 0; j3 < alphaLevel; j3++)
                            {
                                for (int kk = 0; kk < difficulty;  kk++)
                                {
                                    tiles[j2].position.x = boardX + (kk * cellPixelWidth);
                                    tiles[j2].position.y = boardY + (j3 * cellHeight);
                                    tiles[j2].width = cellPixelWidth;
                                    ((Cell) tiles[j2]).height = cellHeight;
                                    j2++;
                                }
                            }

                            switch (phase2)
                            {
                                case 6:
                                {
                                    connector.setPath(new Point(boardX + ((answerIndex % difficulty) * cellPixelWidth), boardY + ((answerIndex / alphaLevel) * cellHeight)), new Point(boardX + ((targetIndex % difficulty) * cellPixelWidth), boardY + ((targetIndex / alphaLevel) * cellHeight)));

                                    break;
                                } 
                                case 7:
                                {

                                    if (connector != null)
                                    {
                                        connector.setPath(
                                                new Point(boardX + ((targetIndex % difficulty) * cellPixelWidth), boardY + ((targetIndex / alphaLevel) * cellHeight)),
                                                new Point(boardX + ((answerIndex % difficulty) * cellPixelWidth), boardY + ((answerIndex / alphaLevel) * cellHeight)));
                                    } 

                                    break;

                                } 
                                default:
                                {
                                    break;
                                }

                            } // _end switch

                            Game.setSoftKeys((byte) 2, (byte) -1);
                            break;
                        }

                        case 2:
                        {
                            timerRunning = false;
                            elapsedSeconds = 0;
                            // Both scores restart at zero for each new paired-card board.
                            bestScore = 0;
                            currentScore = 0;
                            setViewport(false, false, 0, 0);
                            String title = Game.getText(5);
                            titleLabel.setText(title);

                            difficulty = cardColumns[difficulty3 - 1];
                            alphaLevel = cardRows[difficulty3 - 1];
                            cellCount = (byte) (difficulty * alphaLevel);

                            elapsedTime = 0;
                            gameEngine.clearKeys();
                            phase2 = -1;

                            // cursorMoved starts true, so the first update treats the cursor as
                            // moved.
                            cursorMoved = true;
                            ballSprite = new Sprite(0, 0);
                            boardLabel = new Sprite(0, 0);
                            boardLabel.activate();

                            boardTiles = new Sprite[cellCount];

                            // Shuffles the values 0 to 17 and uses the first cellCount / 2 of them
                            // twice each. A 4 by 3 board therefore holds six values, each
                            // appearing on two cards.
                            byte[] letters = new byte [18];
                            for (byte byteCounter = 0; byteCounter < 18; byteCounter++)
                            {
                                letters[byteCounter] = byteCounter;
                            }  

                            shuffle(letters, 18);
                            byte[] pairs = new byte[cellCount];
                            for (byte byteCounter = 0; byteCounter < (cellCount >> 1); byteCounter++)
                            {
                                pairs[byteCounter * 2] = letters[byteCounter];
                                pairs[(byteCounter * 2) + 1] = letters[byteCounter];
                            } 

                            // Shuffling the pairs scatters matching cards across the board. Card i
                            // then shows the value pairs[i].
                            shuffle(pairs, cellCount);

                            for (byte byteCounter = 0; byteCounter < cellCount;  byteCounter++)
                            {
                                byte aValue = pairs[byteCounter];
                                boardTiles[byteCounter] = new Sprite(7, cardGraphics, aValue,
                                        Sprite.cardBack, Sprite.cardFront);
                            }

                            for (int i2 = 0; i2 < alphaLevel; i2++)
                            {

                                String row = "";
                                for (int k2 = 0; k2 < difficulty; k2++)
                                {
                                    row = row + " " + (pairs[(i2 * difficulty) + k2]);
                                } // _end for


                            } // _end for i2

                            titleLabel.setAnimation(banner = new Animation(600, 200, true));

                            // The cursor blink and the shared Game.arrow are both recreated before
                            // layoutBoard runs, which places the cards.
                            cursor = new Animation(0, 500, true);
                            Game.arrow =
                                    new Arrow(Game.arrowFont, 0, 0);
                            layoutBoard();

                            break;
                        }

                        case 3:
                        {
                            // initGame runs before initLevelSelect.
                            initGame();
                            initLevelSelect();

                            break;

                        }

                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        {
                            timerRunning = false;
                            elapsedSeconds = 0;
                            setViewport(false, false, 0, 0);
                            String title = gameTitle;
                            titleLabel.setText(title);
                            // Canvas modes always run at the highest difficulty index.
                            difficulty3 = 5;
                            infoSprite = new Sprite(0, 0);
                            infoSprite.activate();
                            animating = true;
                            phase2 = 0;
                            gameEngine.clearKeys();

                            // The canvas is limited to the play area and to its own content size.
                            gameCanvas.width = Game.min(areaWidth, gameCanvas.contentWidth);
                            ((Cell) gameCanvas).height = Game.min(areaHeight, gameCanvas.contentHeight);

                            // Centred horizontally. Vertically, the shift applies to the whole sum
                            // before the 5 is added: with bottomMargin 300, scaleX 20 and height
                            // 200, (300 + 1 + 20 - 200) >> 1 = 60, giving y 65.
                            gameCanvas.position.x = gameEngine.screenCenter.x - (gameCanvas.width >> 1);
                            gameCanvas.position.y = (bottomMargin + 1 + scaleX - ((Cell) gameCanvas).height >> 1) + 5;
                            ((Cell) gameCanvas).height -= 5;
                            gameCanvas.width = gameCanvas.width - 5;
                            gameCanvas.measure();

                            // Margins are the gaps between the canvas and the edges of the play
                            // area. They must be computed after the final position and size.
                            setMargins(
                                    gameCanvas.position.x - leftMargin - 1,
                                    rightMargin - (gameCanvas.position.x + gameCanvas.width),
                                    gameCanvas.position.y - scaleX - 1,
                                    bottomMargin - (gameCanvas.position.y + ((Cell) gameCanvas).height));

                            // animTimerA is a 5-pixel strip along the top edge of the play area,
                            // as wide as the canvas. animTimerB is a 5-pixel column just past the
                            // right margin, as tall as the canvas.
                            animTimerA.position.x = gameCanvas.position.x;
                            animTimerA.position.y = scaleX;
                            animTimerA.width = gameCanvas.width;
                            ((Cell) animTimerA).height = 5;

                            animTimerB.position.x = rightMargin + 1;
                            animTimerB.position.y = gameCanvas.position.y;
                            ((Cell) animTimerB).height = ((Cell) gameCanvas).height;
                            animTimerB.width = 5;

                            // Starts only after its geometry and the timer strips are in place.
                            gameCanvas.start();

                            Game.setSoftKeys((byte) 2, (byte) -1);

                            break;
                        }
                        default:
                        {
                            break;
                        }
                    } // _end switch

                    refreshLayout();
                    break;
                }
                case SCR_SCORE:
                {
                    Game.setSoftKeys((byte) -1, (byte) -1);
                    // Each visit to the score screen starts with resultCode 0 and the soft keys
                    // hidden.
                    resultCode = 0;
                    break;
                }

                case SCR_RESULTS:
                {
                    if (currentLevel == 0)
                    {
                        clearLevel();
                        gameEngine.setState(2);
                    }
                    else if (currentLevel == 1)
                    {
                        clearLevel();
                        Game.setSoftKeys((byte) 0, (byte) 1);
                        startLevel(currentMode);
                    }
                    break;
                }
                case SCR_HIGH_SCORES:
                {
                    Game.setSoftKeys((byte) -1, (byte) -1);
                    break;
                }
                case SCR_EXIT:
                {
                    setViewport(false, false, 0, 0);

                    Game.setSoftKeys((byte) -1, (byte) -1);
                    if (choiceCount > 0 && choiceIndex < choiceCount)
                    {
                        phase2 = 0;
                        // The prompt is shown only while choices remain, meaning choiceIndex is
                        // below a non-zero choiceCount. Otherwise phase 1 is set.
                        gameEngine.showPrompt(15);
                    }
                    else
                    {
                        phase2 = 1;
                    }
                    break;
                } // _end case
                default:
                {
                    break;
                }
            } // _end switch
        } // _end if
    }
}
