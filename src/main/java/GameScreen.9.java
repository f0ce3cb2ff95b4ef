/*
 * Switches the game between its screens and prepares whichever screen is entered. setScreen keeps
 * the previous id in previousScreen, stores the new id in the static currentScreen and, when asked to
 * initialize, reloads the shared label arrays and then runs the setup for that screen. The game
 * screen branches again on the static gameType and builds one of several boards: a three-by-three
 * grid of text cards, a shuffled grid of picture tiles with one hidden tile, a board of paired
 * cards, or a scene-driven mode. Most state is held in fields shared between screens and with the
 * static Engine class, so each case resets the flags it reads later. Within a case the order of
 * steps matters, because later steps read sizes, positions and margins that earlier steps
 * computed.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends Screen implements GameTables
{

    /**
     * Screen ids, stored in currentScreen and previousScreen; the switch in setScreen dispatches on
     * them.
     */
    public static final int SCR_SOUND_PROMPT = 0, SCR_SPLASH = 1, SCR_TITLE = 2, SCR_PAUSE = 3, SCR_MAIN_MENU = 4, SCR_ACHIEVEMENTS = 5, SCR_GAME = 6, SCR_OPTIONS = 8, SCR_RECORDS = 9, SCR_LOADER = 10, SCR_LEVEL_SELECT = 11, SCR_PLATFORM = 12, SCR_LEVEL_END = 13;

    /**
     * Number of text cards on the gameType 0 board, laid out as three columns of three rows.
     */
    private static final int CARDS_COUNT = 9;

    /**
     * Menu model. The pause-menu case always replaces it, and the main-menu case reuses it
     * when it already exists.
     */
    private MenuList menu;

    static SpriteFrame splashLogo;

    static SpriteFrame splashImage;

    private byte splashPhase;

    private int counter;

    private Gauge splashTimer;

    public static byte menuPage;

    private boolean gameOver;

    private byte subState;

    /**
     * Together with currentMode != 6, decides whether the pause menu gets the optional levelSelectItem
     * entry. The main-menu case clears it.
     */
    private boolean fromNewGame;

    private SpriteFrame smallSheet;

    private MenuItem optionsItem;

    private MenuItem recordsItem;

    private MenuItem extrasItem;

    private MenuItem helpItem;

    private MenuItem exitItem;

    private MenuItem buttonLevel;

    /**
     * Sub-phase of the active game or exit screen. Setup sets it to -1 or 0 for game types and to
     * 0 or 1 on the exit screen.
     */
    public int playState;

    /**
     * When set, it stops freePlay from adding the quitToMenuItem entry and from choosing screen mode 1
     * on the main menu.
     */
    private boolean resumingSave;

    private MenuItem mainMenuItem;

    private MenuItem resumeItem;

    private MenuItem restartItem;

    private MenuItem replayItem;

    private MenuItem levelSelectItem;

    private MenuItem quitToMenuItem;

    private boolean isLoaded;

    public boolean isActive;

    private MenuItem soundOption;

    private MenuItem musicOption;

    private MenuItem autoRetryOption;

    private MenuItem resetOption;

    private int selectedIndex;

    private int frameCounter;

    /**
     * Per-difficulty durations indexed by difficulty - 1, so difficulty must be 1 to 5. gameType
     * 0 uses them for turnTimer.
     */
    private static short[] turnDurations = { 1200, 800, 600, 400, 300 };

    /**
     * Pixel thickness derived from the smaller screen dimension. It is used to offset grid lines
     * and to pad rows on the gameType 0 board.
     */
    private short lineThickness;

    /**
     * X coordinates for the gameType 0 grid. The setup writes indexes 0 to 5, so the array needs
     * at least six entries.
     */
    private short[] gridX;

    /**
     * Y coordinates for the gameType 0 grid. The setup writes indexes 0 to 9, so the array needs
     * at least ten entries.
     */
    private short[] gridY;

    private short gridWidth;

    private short gridHeight;

    private boolean isLocked;

    private Gauge[] cards;

    private SpriteFrame boardSheet;

    private Cell[] cells;

    private byte cursorCell;

    private Gauge turnTimer;

    private Gauge aiTimer;

    private boolean isDraw;

    private String statusText;

    private Point cellPos;

    private Point[] points;

    /**
     * Indexed by difficulty - 1. Gives the column count (stored in columns) for the
     * picture-tile board of gameType 1.
     */
    private static byte[] tileColumns;

    /**
     * Indexed by difficulty - 1. Gives the row count (stored in rows) for the picture-tile
     * board.
     */
    private static byte[] tileRows;

    private byte imageIndex;

    private Image backdropImage;

    private Gauge[] tiles;

    private Gauge[] targets;

    private Gauge sampleTile;

    /**
     * Index of the hidden tile on the picture-tile board. The connector paths also use it as a
     * board position.
     */
    private byte gapIndex;

    private byte startGap;

    private Sprite connector;

    private byte targetIndex;

    private Gauge bonusLabel;

    private SpriteFrame highlightSprite;

    private Sequencer downArrow;

    private Sequencer upArrow;

    private Sequencer rightArrow;

    private Sequencer leftArrow;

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

    private SpriteFrame cardGraphics;

    private Gauge ballSprite;

    private Gauge[] boardTiles;

    private int elapsedTime;

    private Gauge[] extraSprites;

    private int elapsedSeconds;

    private boolean timerRunning;

    private Gauge infoSprite;

    private Gauge topScrollBar;

    private Gauge sideScrollBar;

    private String gameTitle;

    public boolean animating;

    /**
     * When set and not resumingSave, it adds quitToMenuItem to the pause menu and selects screen mode 1 on
     * the main menu. The main menu then clears it.
     */
    private boolean freePlay;

    /**
     * Difficulty level from 1 to 5, used as a one-based index into the per-difficulty tables.
     * Modes 4 to 10 force it to 5.
     */
    private byte difficulty;

    private boolean playerWon;

    /**
     * Chooses which board the game screen builds: 0 text grid, 1 picture tiles, 2 paired cards, 3
     * level setup, 4 to 10 scene modes.
     */
    public static byte gameType;

    /**
     * Column count of the current tile or card board.
     */
    private byte columns;

    /**
     * Row count of the current tile or card board.
     */
    private byte rows;

    private short boardX;

    private short boardY;

    /**
     * Width of the whole picture area, first clamped to the area and image width and then rounded
     * down to a multiple of the tile width.
     */
    private short boardWidth;

    private short boardHeight;

    private short cellWidth;

    private short cellHeight;

    /**
     * Picture width divided by 32, rounded down to a multiple of 4 and never below 4. For example,
     * 198 gives 4 and 400 gives 12.
     */
    private short borderX;

    private short borderY;

    private Sprite banner;

    private Sprite cursor;

    /**
     * Tile or card count, equal to columns times rows. It is stored as a byte, so products above
     * 127 wrap around.
     */
    private byte cellCount;

    private boolean cursorMoved;

    private Gauge boardLabel;

    public LevelScene scene;

    /**
     * Compared with choiceIndex on the exit screen to decide whether a prompt is shown. Game setup
     * resets it to 0.
     */
    private int choiceCount;

    private int choiceIndex;

    /**
     * Shared title sprite. Every board type sets its text and gives it a fresh banner animation.
     */
    private static Gauge titleLabel;

    private short leftMargin;

    private short rightMargin;

    private short topMargin;

    private short bottomMargin;

    private short baseX;

    private short baseY;

    private short areaWidth;

    private short areaHeight;

    private int planStep;

    static int currentMode;

    /**
     * On the level-select screen, 0 returns the engine to state 2 and 1 restarts currentMode. Any other
     * value does nothing there.
     */
    static int menuView;

    private byte fadeStep;

    /**
     * Shared engine used for messages, key clearing, engine state changes and screen geometry.
     */
    private static Engine gameEngine;

    /**
     * Settings menu model. The settings case rebuilds it every time that screen is entered.
     */
    private static MenuList activeMenu;

    public static int currentScreen;

    /**
     * Seven localized level titles, reloaded on most screen entries. The reload skips text ids 29
     * to 31.
     */
    private static String[] levelTitles;

    /**
     * Four localized game titles, reloaded together with levelTitles. The reload skips text id 3.
     */
    private static String[] gameTitles;

    /**
     * Holds the screen id that was current before the latest setScreen call. Several cases branch
     * on it.
     */
    private int previousScreen;

    /**
     * Switches to screen screenId. If flush is set, flushScore runs first; if initialize is set, the texts are
     * reloaded and the screen is initialized. With initialize false, only the current and previous ids
     * change.
     */
    public final void setScreen(int screenId, boolean initialize, boolean flush)
    {
        if (screenId == SCR_MAIN_MENU)
        {
            // The main menu sets its soft keys here before any other step; its own case later sets
            // the rest of its state.
            Engine.setActions((byte) 0, (byte) -1);
        }

        if (flush)
        {
            // Runs while currentScreen still holds the screen being left.
            flushScore();
        }

        // remember the previous screen and switch to the new one
        previousScreen = currentScreen;
        currentScreen = screenId;

        if (initialize)
        {
            // Marks initialization as in progress. The main-menu case moves it on to 2.
            Engine.screenState = 1;

            // Screens 0, 1 and 10 keep the arrays from the previous load instead of reloading
            // them.
            if (currentScreen > 1 && currentScreen != SCR_LOADER)
            {
                // reset texts buffers
                gameTitles = new String[4];
                levelTitles = new String[7];

                // obtain texts, skipping the ids that are left out
                int k = 0, l = 0;
                for (int i = 0; i < 4; i++)
                {
                    if (i + k == 1)
                    {
                        k++;
                    }
                    gameTitles[i] = Engine.getString(i + 2 + k);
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
                    levelTitles[i] = Engine.getString(i + 23 + l);
                }
            }

            // screen-specific tasks
            switch (currentScreen)
            {

                case SCR_SOUND_PROMPT:
                {
                    // The third argument is 1 when arriving from the loading screen. Otherwise it is
                    // 0 the first time showIntro is set and 1 after that, because showIntro is
                    // cleared right below.
                    gameEngine.setupOptions(
                            Engine.getString(191),
                            gameEngine.messageData,
                            Engine.currentScene.previousScreen == SCR_LOADER ? 1
                            : gameEngine.showIntro ? 0
                            : 1);
                    gameEngine.showIntro = false;
                    gameEngine.redrawPending = false;
                    break;
                } // _end case

                case SCR_SPLASH:
                {
                    // The splash sequence restarts from splashPhase 0, driven by a newly started
                    // timer that is added at layer 0.
                    splashPhase = 0;
                    splashTimer = new Gauge(0, 4000);
                    splashTimer.start();
                    addSprite(splashTimer, 0);
                    break;
                }

                case SCR_TITLE:
                {
                    // Restarts the intro counter each time the intro is entered.
                    counter = 0;
                    break;
                } // _end case

                case SCR_PAUSE:
                {
                    Engine.setActions((byte) 0, (byte) 1);

                    // reset game screen variables
                    isActive = true;
                    fadeStep = 0;
                    isLoaded = false;

                    new Gauge(
                            8,
                            Engine.font,
                            Engine.getString(173),
                            new Color(16777215),
                            true,
                            (byte) 1);

                    // instantiate menu
                    menu = new MenuList(true, Engine.font, (byte) 1, true, (byte) 1);
                    resumeItem = menu.addItem(Engine.getString(172));
                    replayItem = menu.addItem(Engine.getString(215));
                    if (fromNewGame && currentMode != 6)
                    {
                        levelSelectItem = menu.addItem(Engine.getString(232));
                    }
                    else
                    {
                        levelSelectItem = null;
                    }

                    restartItem = null;
                    optionsItem = menu.addItem(Engine.getString(136));
                    helpItem = menu.addItem(Engine.getString(154));
                    if (freePlay && !resumingSave)
                    {
                        quitToMenuItem = menu.addItem(Engine.getString(189));
                    }
                    mainMenuItem = menu.addItem(Engine.getString(171));
                    exitItem = menu.addItem(Engine.getString(1));
                    menuPage = 0;
                    // Called once, after every item has been added, so that the menu is laid out
                    // with its final entries.
                    menu.build();

                    Engine.menuReady = true;
                    break;
                } // _end case

                case SCR_MAIN_MENU:
                {
                    setViewport(false, false, 0, 0);

                    // Reuses the menu left over from an earlier screen. A new menu, built with
                    // mode 2, is made only when none exists yet.
                    if (menu == null)
                    {
                        menu = new MenuList(true, Engine.font, (byte) 2, true, (byte) 1);
                    }

                    menu.build();
                    menu.visible = true;

                    // freePlay chooses screen mode 1 only once, since it is cleared immediately and
                    // again below with the other flags.
                    if (freePlay && !resumingSave)
                    {
                        setScreenMode((byte) 1);
                        freePlay = false;
                    }
                    else
                    {
                        setScreenMode((byte) 0);
                    }

                    // reset game screen flags
                    isActive = false;
                    resumingSave = false;
                    fromNewGame = false;
                    freePlay = false;

                    // The engine moves to state 2 only when arriving from the game, pause menu or
                    // loading screen.
                    if (previousScreen == SCR_GAME || previousScreen == SCR_PAUSE || previousScreen == SCR_LOADER)
                    {
                        gameEngine.setState(2);
                    }

                    Engine.screenState = 2;
                    break;
                } // _end case

                case SCR_OPTIONS:
                {
                    activeMenu = new MenuList(
                            true,
                            Engine.font,
                            (byte) 1,
                            false,
                            (byte) 1);
                    soundOption = activeMenu.addItem(Engine.getString(137));
                    musicOption = activeMenu.addItem(Engine.getString(138));
                    autoRetryOption = activeMenu.addItem(Engine.getString(160));
                    // The delete entry is offered only when saved data exists and the user did not
                    // arrive from the pause menu. Otherwise the field is null, so handlers must
                    // check it.
                    resetOption = gameEngine.hasProgress()
                            && Engine.currentScene.previousScreen != SCR_PAUSE
                            ? activeMenu.addItem(Engine.getString(140))
                            : null;

                    // Selection restarts at the first settings entry on every visit.
                    selectedIndex = 0;

                    activeMenu.build();
                    Engine.setActions((byte) 0, (byte) 1);
                    break;
                } // _end case

                case SCR_RECORDS:
                {
                    initScreen();
                    break;
                } // _end case

                case SCR_ACHIEVEMENTS:
                {
                    loadMainMenu();
                    break;
                }

                case SCR_GAME:
                {
                    // reset game screen variables 
                    playerWon = false;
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
                            turnTimer = new Gauge(0, 0);
                            aiTimer = new Gauge(0, 0);
                            // cards[0] is nulled here and replaced in the loop below, which fills
                            // all CARDS_COUNT entries.
                            cards[0] = null;
                            gameEngine.clearKeys();

                            // -1 marks that no game step has run yet.
                            playState = -1;
                            isDraw = false;
                            boardLabel = new Gauge(0, 0);
                            boardLabel.start();

                            // reset board cells
                            cells = new Cell[CARDS_COUNT];
                            for (int i = 0; i < CARDS_COUNT; i++)
                            {
                                cells[i] = new Cell(this);
                                cells[i].state = 0;
                            }

                            // instantiate cursors locations
                            for (int i = 0; i < points.length; i++)
                            {
                                points[i] = new Point();
                            }

                            for (int i = 0; i < CARDS_COUNT; i++)
                            {
                                // Each card is drawn on layer -6, and its height is set to the
                                // line height of the font it is drawn with.
                                addSprite(cards[i] = new Gauge(8, Engine.font, null, new Color(16777215), true, (byte) 4), -6);
                                cards[i].height = Engine.font.getHeight();
                            }

                            titleLabel.startEffect(banner = new Sprite(600, 200, true));

                            // Timer length comes from the current difficulty, for example
                            // turnDurations[0] = 1200 at difficulty 1.
                            turnTimer.setMaximum(turnDurations[difficulty - 1]);

                            isLocked = false;
                            cursorCell = -1;

                            // compute cells width
                            lineThickness = (short) Engine.max(
                                    1,
                                    Engine.min(
                                    gameEngine.screenSize.x,
                                    gameEngine.screenSize.y)
                                    >> 6);

                            // update cells aspects
                            gridX[0] = (short) (baseX + 5 - 5);
                            gridWidth = (short) (areaWidth - 5 - 5 + 10);

                            // Splits the width into sixths. Odd i (1, 3, 5) gives the x of card
                            // columns 0, 1 and 2, while even i (2, 4) gives the grid lines,
                            // shifted left by half the thickness. With baseX 0, width 240 and
                            // thickness 3: cards at 40, 120 and 200, lines at 79 and 159.
                            for (int i = 1; i < 6; i++)
                            {
                                gridX[i] = (short) (gridX[0] + (i * gridWidth / 6));
                                if ((i & 1) != 0)
                                {

                                    // Cards are indexed row by row, so column c holds cards c, c +
                                    // 3 and c + 6.
                                    Point p1 = cards[i >> 1].position;
                                    Point p2 = cards[(i >> 1) + 3].position;
                                    Point p3 = cards[(i >> 1) + 6].position;
                                    p1.x = p2.x = p3.x = gridX[i];

                                }
                                else
                                {
                                    gridX[i] -= lineThickness >> 1;
                                }
                            }

                            int fontHeight = cards[0].font.getHeight();
                            gridY[0] = (short) (-5 + baseY + 5);
                            gridHeight = (short) (areaHeight - 10 - 10);
                            int spacing = boardSheet.getSpacing(1);
                            // For each of the three rows, gridY[i] is the row's bottom
                            // boundary. gridY[i - 1] sits one third of the leftover space
                            // above it and becomes the y of cards i - 3 to i - 1. gridY[i - 2]
                            // lies above the card text.
                            for (int i = 3; i < 10; i += 3)
                            {
                                // With gridHeight 270, baseY 0 and thickness 3, row one has its
                                // boundary at 270 * 3 / 9 - 1 = 89.
                                gridY[i] = (short) ((((gridHeight * i) / 9) + gridY[0]) - (lineThickness >> 1));

                                int diff = (gridY[i] - gridY[i - 3]);
                                // Rows after the first also lose the thickness of the line above
                                // them.
                                if (i != 3)
                                {
                                    diff -= lineThickness;
                                }

                                // Continuing the example with font height 12 and spacing 4: gap =
                                // 89 - 16 = 73, yy = 24, so cards sit at 65 and gridY[1] = 65
                                // - 12 - 26 = 27.
                                int gap = (diff - (spacing + fontHeight));

                                int yy = gap / 3;
                                gridY[i - 1] = (short) (gridY[i] - yy);

                                gridY[i - 2] = (short) ((gridY[i - 1] - fontHeight) - (yy + (spacing >> 1)));
                                yy = gridY[i] - (gridHeight / 3) + lineThickness;

                                // Clamps the upper mark so it cannot rise above the row's top
                                // line. In the example the limit is 89 - 90 + 3 = 2, and 27 - 2
                                // stays above it, so the mark is left unchanged.
                                if ((gridY[i - 2] - (spacing >> 1)) < yy)
                                {
                                    gridY[i - 2] = (short) (yy + (spacing >> 1));
                                }

                                Point p1 = cards[i - 3].position;
                                Point p2 = cards[i - 2].position;
                                Point p3 = cards[i - 1].position;
                                p1.y = p2.y = p3.y = gridY[i - 1];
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

                            Engine.setActions((byte) 2, (byte) -1);
                            break;
                        }

                        case 1:
                        {
                            timerRunning = false;
                            elapsedSeconds = 0;
                            setViewport(false, false, 0, 0);
                            String title = Engine.getString(4);
                            titleLabel.setText(title);

                            // reset game screen variables
                            bonusLabel = new Gauge(0, 0);
                            // Looks up the board's columns and rows for this difficulty; the tile
                            // count is their product.
                            columns = tileColumns[difficulty - 1];
                            rows = tileRows[difficulty - 1];
                            cellCount = (byte) (columns * rows);

                            connector = null;

                            imageIndex = (byte) Engine.randomInt(10);
                            backdropImage = Engine.loadImage("/5", 0 + imageIndex);

                            tiles = new Gauge[cellCount];
                            int cIndex = 0;

                            // pick cell
                            gapIndex = difficulty >= 3 ? (byte) Engine.randomInt(cellCount) : (byte) (cellCount - 1);
                            // Tiles are created row by row, and each gets its column and row in
                            // the backdrop image as its frame.
                            for (int i = 0; i < rows; i++)
                            {
                                for (int j = 0; j < columns;  j++)
                                {
                                    tiles[cIndex] = new Gauge(1, (byte) j, (byte) i, backdropImage);
                                    cIndex++;
                                }
                            }

                            // scramble cell choices
                            shuffleTiles();

                            sampleTile = new Gauge(1, (byte) 0, (byte) 0, backdropImage);
                            sampleTile.visible = true;

                            int jj;
                            int product;
                            // threshold is (n - 2)(n - 1) / 4 with n = cellCount. For a 3 by 3
                            // board, jj = 7 and product = 56, so the threshold is 14.
                            int threshold = (product = (jj = ((columns * rows) - 2)) * (jj + 1)) >> 2;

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
                            // on -22. startGap starts at the same index.
                            tiles[gapIndex].visible = false;
                            startGap = gapIndex;

                            // targets gets the same tile references in the same shuffled order.
                            targets = new Gauge[cellCount];
                            for (int i = 0; i < cellCount;  i++)
                            {
                                targets[i] = tiles[i];
                                addSprite(tiles[i], i == gapIndex ? -21 : -22);
                            }

                            titleLabel.startEffect(banner = new Sprite(600, 200, true));

                            // Four arrows share one font and show frames 0 to 3.
                            downArrow = new Sequencer(highlightSprite, 0, 0);
                            upArrow = new Sequencer(highlightSprite, 0, 0);
                            rightArrow = new Sequencer(highlightSprite, 0, 0);
                            leftArrow = new Sequencer(highlightSprite, 0, 0);
                            downArrow.play(0, -1);
                            upArrow.play(1, -1);
                            rightArrow.play(2, -1);
                            leftArrow.play(3, -1);

                            gameEngine.clearKeys();
                            playState = -1;

                            // Limits the picture to the play area and the image. Dividing and
                            // multiplying again trims it to whole tiles, so 200 pixels across 3
                            // columns gives 66-pixel tiles and a 198-pixel picture.
                            boardWidth = (short) Engine.min(areaWidth, backdropImage.getWidth());
                            boardHeight = (short) Engine.min(areaHeight, backdropImage.getHeight());

                            cellWidth = (short) (boardWidth / columns);
                            cellHeight = (short) (boardHeight / rows);

                            // slightly adjust pic offsets
                            boardWidth = (short) (cellWidth * columns);
                            boardHeight = (short) (cellHeight * rows);

                            sampleTile.width = cellWidth;
                            sampleTile.height = cellHeight;
                            // The space left over after trimming goes to setCursor, with 1 added
                            // to each dimension.
                            int spareWidth = areaWidth - boardWidth;
                            int spareHeight = areaHeight - boardHeight;
                            setCursor(spareWidth + 1, spareHeight + 1);

                            boardX = baseX;
                            boardY = baseY;

                            borderX = (short) Engine.max(boardWidth >> 5 & 0xfffc, 4);
                            borderY = (short) Engine.max(boardHeight >> 5 & 0xfffc, 4);

                            // compute cell locations
                            int tileIndex = 0;
                            for (int row = 0; row < rows; row++)
                            {
                                for (int column = 0; column < columns;  column++)
                                {
                                    tiles[tileIndex].position.x = boardX + (column * cellWidth);
                                    tiles[tileIndex].position.y = boardY + (row * cellHeight);
                                    tiles[tileIndex].width = cellWidth;
                                    tiles[tileIndex].height = cellHeight;
                                    tileIndex++;
                                }
                            }

                            switch (playState)
                            {
                                case 6:
                                {
                                    connector.moveBetween(new Point(boardX + ((gapIndex % columns) * cellWidth), boardY + ((gapIndex / rows) * cellHeight)), new Point(boardX + ((targetIndex % columns) * cellWidth), boardY + ((targetIndex / rows) * cellHeight)));

                                    break;
                                } 
                                case 7:
                                {

                                    if (connector != null)
                                    {
                                        connector.moveBetween(
                                                new Point(boardX + ((targetIndex % columns) * cellWidth), boardY + ((targetIndex / rows) * cellHeight)),
                                                new Point(boardX + ((gapIndex % columns) * cellWidth), boardY + ((gapIndex / rows) * cellHeight)));
                                    } 

                                    break;

                                } 
                                default:
                                {
                                    break;
                                }

                            } // _end switch

                            Engine.setActions((byte) 2, (byte) -1);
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
                            String title = Engine.getString(5);
                            titleLabel.setText(title);

                            columns = cardColumns[difficulty - 1];
                            rows = cardRows[difficulty - 1];
                            cellCount = (byte) (columns * rows);

                            elapsedTime = 0;
                            gameEngine.clearKeys();
                            playState = -1;

                            // cursorMoved starts true, so the first update treats the cursor as
                            // moved.
                            cursorMoved = true;
                            ballSprite = new Gauge(0, 0);
                            boardLabel = new Gauge(0, 0);
                            boardLabel.start();

                            boardTiles = new Gauge[cellCount];

                            // Shuffles the values 0 to 17 and uses the first cellCount / 2 of them
                            // twice each. A 4 by 3 board therefore holds six values, each
                            // appearing on two cards.
                            byte[] letters = new byte [18];
                            for (byte cardIndex = 0; cardIndex < 18; cardIndex++)
                            {
                                letters[cardIndex] = cardIndex;
                            }  

                            shuffle(letters, 18);
                            byte[] pairs = new byte[cellCount];
                            for (byte cardIndex = 0; cardIndex < (cellCount >> 1); cardIndex++)
                            {
                                pairs[cardIndex * 2] = letters[cardIndex];
                                pairs[(cardIndex * 2) + 1] = letters[cardIndex];
                            } 

                            // Shuffling the pairs scatters matching cards across the board. Card i
                            // then shows the value pairs[i].
                            shuffle(pairs, cellCount);

                            for (byte cardIndex = 0; cardIndex < cellCount;  cardIndex++)
                            {
                                byte pairValue = pairs[cardIndex];
                                boardTiles[cardIndex] = new Gauge(7, cardGraphics, pairValue,
                                        Gauge.cardBack, Gauge.cardFront);
                            }

                            for (int i2 = 0; i2 < rows; i2++)
                            {

                                String row = "";
                                for (int k2 = 0; k2 < columns; k2++)
                                {
                                    row = row + " " + (pairs[(i2 * columns) + k2]);
                                } // _end for


                            } // _end for i2

                            titleLabel.startEffect(banner = new Sprite(600, 200, true));

                            // The cursor blink and the shared Engine.arrow are both recreated before
                            // layoutBoard runs, which places the cards.
                            cursor = new Sprite(0, 500, true);
                            Engine.arrow =
                                    new Sequencer(Engine.arrowFont, 0, 0);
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
                            // Puzzle modes always run at the highest difficulty index.
                            difficulty = 5;
                            infoSprite = new Gauge(0, 0);
                            infoSprite.start();
                            animating = true;
                            playState = 0;
                            gameEngine.clearKeys();

                            // The canvas is limited to the play area and to its own content size.
                            scene.width = Engine.min(areaWidth, scene.contentWidth);
                            scene.height = Engine.min(areaHeight, scene.contentHeight);

                            // Centred horizontally. Vertically, the shift applies to the whole sum
                            // before the 5 is added: with bottomMargin 300, topMargin 20 and height
                            // 200, (300 + 1 + 20 - 200) >> 1 = 60, giving y 65.
                            scene.position.x = gameEngine.halfSize.x - (scene.width >> 1);
                            scene.position.y = (bottomMargin + 1 + topMargin - scene.height >> 1) + 5;
                            scene.height -= 5;
                            scene.width = scene.width - 5;
                            scene.measure();

                            // Margins are the gaps between the canvas and the edges of the play
                            // area. They must be computed after the final position and size.
                            setMargins(
                                    scene.position.x - leftMargin - 1,
                                    rightMargin - (scene.position.x + scene.width),
                                    scene.position.y - topMargin - 1,
                                    bottomMargin - (scene.position.y + scene.height));

                            // topScrollBar is a 5-pixel strip along the top edge of the play area,
                            // as wide as the canvas. sideScrollBar is a 5-pixel column just past the
                            // right margin, as tall as the canvas.
                            topScrollBar.position.x = scene.position.x;
                            topScrollBar.position.y = topMargin;
                            topScrollBar.width = scene.width;
                            topScrollBar.height = 5;

                            sideScrollBar.position.x = rightMargin + 1;
                            sideScrollBar.position.y = scene.position.y;
                            sideScrollBar.height = scene.height;
                            sideScrollBar.width = 5;

                            // Starts only after its geometry and the scroll bars are in place.
                            scene.start();

                            Engine.setActions((byte) 2, (byte) -1);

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
                case SCR_LOADER:
                {
                    Engine.setActions((byte) -1, (byte) -1);
                    // Each visit to the loading screen starts with planStep 0 and the soft keys
                    // hidden.
                    planStep = 0;
                    break;
                }

                case SCR_LEVEL_SELECT:
                {
                    if (menuView == 0)
                    {
                        clearLevel();
                        gameEngine.setState(2);
                    }
                    else if (menuView == 1)
                    {
                        clearLevel();
                        Engine.setActions((byte) 0, (byte) 1);
                        startLevel(currentMode);
                    }
                    break;
                }
                case SCR_PLATFORM:
                {
                    Engine.setActions((byte) -1, (byte) -1);
                    break;
                }
                case SCR_LEVEL_END:
                {
                    setViewport(false, false, 0, 0);

                    Engine.setActions((byte) -1, (byte) -1);
                    if (choiceCount > 0 && choiceIndex < choiceCount)
                    {
                        playState = 0;
                        // The prompt is shown only while choices remain, meaning choiceIndex is
                        // below a non-zero choiceCount. Otherwise playState 1 is set.
                        gameEngine.showPrompt(15);
                    }
                    else
                    {
                        playState = 1;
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
