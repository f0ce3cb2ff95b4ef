import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Builds and drives the front-end menu screens: the main list and its submenus, the about and help
 * text pages, and the achievement list with a per-entry detail drawing. showMenu rebuilds the
 * shared MenuList for a page number and records it in the static currentMenu. openInfo and
 * openAchievements set up their views, and the achievement view must be opened before
 * handleAchievementsInput runs, because that method reads the achievementMenu it creates and the
 * achievementState it sets to 0. The achievement sprite sheet is loaded lazily from resource "/18"
 * into a static field and then reused by every later view. Static tables fixed at class load give
 * five-entry per-level settings.
 */

/**
 * A Screen that is also GameTables; most fields hold state for one view at a time, and the static
 * ones outlive any single instance.
 */
public final class GameState extends Screen implements GameTables {

    private MenuList menu;
    static SpriteFrame titleSheet;
    static SpriteFrame logoSheet;
    private byte subState;
    private int frameCounter;
    private Gauge infoBox;
    /**
     * Page number of the list last built by showMenu; pages 0, 1, 2 and 4 get fixed entries, and
     * any other value leaves the list empty.
     */
    public static byte currentMenu;
    private boolean fromPuzzleList;
    private byte chosenGame;
    private byte chosenDifficulty;
    private boolean storyMode;
    public SpriteFrame headerSheet;
    private SpriteFrame smallSheet;
    public SpriteFrame iconSheet;
    private SpriteFrame arrowSheet;
    public SpriteFrame buttonSheet;
    /**
     * Item references are kept so that a selection can be matched by identity, as toggleOption
     * does, because main-page positions shift with the saved game and feature flags.
     */
    private MenuItem continueItem;
    private MenuItem moreItem;
    private MenuItem optionsItem;
    private MenuItem scoresItem;
    private MenuItem achievementsItem;
    private MenuItem helpItem;
    private MenuItem aboutItem;
    private MenuItem exitItem;
    private MenuItem extraItem;
    private MenuItem playItem;
    private MenuItem bonusItem;
    public int roundState;
    private Gauge[] textBoxes;
    private boolean resumedPuzzle;
    private MenuItem backItem;
    private MenuItem resumeRoundItem;
    private MenuItem noItem;
    private MenuItem pendingItem;
    private MenuItem restartRoundItem;
    private MenuItem backToMapItem;
    private MenuItem miniGamesItem;
    private boolean resetConfirmed;
    public boolean returning;
    private boolean showingAbout;
    private int textScroll;
    private int visibleLines;
    private String screenTitle;
    private short[] aboutLines;
    private static boolean openedFromGame;
    private MenuList helpMenu;
    private int helpTopic;
    private int helpTextBase;
    private int helpPageTotal;
    private int helpPage;
    /**
     * Computed once when the class loads; openInfo sizes creditLines and its loop with this count,
     * not with the current array length.
     */
    private static int creditCount = Engine.slotList.length;
    private String[] creditLines;
    private Sequencer leftArrow;
    private Sequencer rightArrow;
    public static boolean linkNoticeShown = false;
    private static String linkNoticeText = "";
    /**
     * Receives the font spacing that openInfo reads just before it changes the shared font's
     * lineSpacing.
     */
    private static int lineSpacing = 0;
    private String aboutText;
    private MenuItem soundItem;
    private MenuItem musicOptionItem;
    private MenuItem autoRetryItem;
    private MenuItem resetProgressItem;
    private int optionIndex;
    private byte selectedAchievement;
    /**
     * Starts at -1 and is set to 0 by openAchievements: 0 is browsing the list, 1 is the detail
     * view and 2 follows a cheat unlock until key 19 goes back to 1.
     */
    private static int achievementState = -1;
    private MenuItem overallItem;
    private MenuItem shownItem;
    private MenuItem[] statsItems;
    private static int statsView = -1;
    private int statsTitleY;
    private int statsTop;
    private int summaryRows;
    private int upArrowY;
    private int downArrowY;
    private int statsPanelY;
    private static int summaryRow = 1;
    private static byte scrollMarkers = 0;
    private Sequencer upArrow;
    private Sequencer downArrow;
    /**
     * Per-level tables of five entries each, indexed by level; every start position in the table
     * below is the same pair.
     */
    private static short[] blockingWeights = {5, 5, 10, 10, 500};
    private static short[] ownMarkWeights = {1, 1, 2, 2, 3};
    private static short[] rivalMarkWeights = {1, 1, 2, 2, 2};
    private static short[] turnTimes = {1200, 800, 600, 400, 300};
    private static short[][] moveDelayRanges = {{160, 350}, {160, 350}, {160, 350}, {160, 350}, {160, 350}};
    // Rows, columns and diagonals of a 3x3 board.
    private static byte[][] winLines = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {0, 3, 6}, {1, 4, 7}, {2, 5, 8}, {0, 4, 8},
            {2, 4, 6}};
    private short gridLineWidth;
    private short[] boardColumnX;
    private short[] boardRowY;
    private short boardInnerWidth;
    private short boardInnerHeight;
    private byte turn;
    private boolean gameOver;
    private Gauge[] boardTexts;
    private SpriteFrame boardSheet;
    private Cell[] boardSquares;
    private byte selectedCell;
    private Gauge turnClock;
    private byte plannedCell;
    private short moveDelay;
    private Gauge moveTimer;
    private boolean roundDrawn;
    private String resultText;
    private Point cellAnchor;
    private Point[] popups;
    private static int[] levelCounts;
    private static int[] levelDurations;
    private static byte[] levelDifficulty;
    private byte levelIndex;
    private byte stageIndex;
    private int elapsed;
    private Unit[] particles;
    private SpriteFrame particleSheet;
    private byte[] playerFinds;
    private int raceSecondsLeft;
    private String raceResult;
    private static byte[] columnsPerLevel;
    private static byte[] rowsPerLevel;
    private byte pairsFound;
    private Image snapshot;
    private Gauge[] puzzleTiles;
    private Gauge[] homeTiles;
    private Gauge hintBox;
    private byte emptySlot;
    private byte emptyHome;
    private Sprite effect;
    private byte movedSlot;
    private Gauge timerBox;
    private SpriteFrame timerSheet;
    private Sequencer selectCursor;
    private Sequencer dragCursor;
    private Sequencer pointerCursor;
    private Sequencer focusCursor;
    private String timerText;
    private static byte[] shapesPerLevel;
    private static byte[] colorsPerLevel;
    private int moveCount;
    private int pairCount;
    private SpriteFrame targetSheet;
    private Gauge mismatchTimer;
    private Gauge[] memoryCards;
    private byte firstPick;
    private byte secondPick;
    private int matchStreak;
    private String memoryResult;
    private static byte[] questionsPerLevel;
    private static byte[] answersPerLevel;
    private static byte[] pointsPerLevel;
    private Screen boardView;
    private long lastMoveTime;
    private Gauge[] mineCells;
    private short mineCellCount;
    private byte mineCount;
    private short safeCellsLeft;
    private short[] scoreLines;
    private Gauge scoreTitleBox;
    private boolean firstReveal;
    private byte cellAction;
    private boolean markUsed;
    private int elapsedSeconds;
    public static int totalScore;
    private boolean inPlay;
    private Sequencer introMarker;
    private byte minesHelpPage;
    private SpriteFrame nameSheet;
    private String minesResult;
    private Color cursorColor;
    private Gauge puzzleClock;
    private byte nameIndex;
    private Gauge messageBox;
    private Gauge titleBox;
    private String messageText;
    public boolean messageVisible;
    private static int[] keyCodes;
    private static int roundSeconds;
    private boolean practiceRound;
    private byte gameLevel;
    private boolean roundWon;
    private int newAchievements;
    public static byte screenMode;
    private static byte cheatStepA;
    private static byte cheatStepB;
    private static int[] cheatSequenceA;
    private static int[] cheatSequenceB;
    private byte gridColumns;
    private byte gridRows;
    private short gridX;
    private short gridY;
    private short gridWidth;
    private short gridHeight;
    private short cellWidth;
    private short cellHeight;
    private short cellGapX;
    private short cellGapY;
    private Sprite flashEffect;
    private Sprite cursorPulse;
    private Gauge pauseBox;
    private byte cellCount;
    private byte currentPlayer;
    private byte cursorColumn;
    private byte cursorRow;
    private boolean cursorShown;
    private Gauge horizontalBar;
    private Gauge verticalBar;
    private int[] playerTimes;
    private Gauge roundClock;
    public LevelScene stage;
    public static SpriteFrame digitSheet;
    private int[] unlockQueue;
    private int unlockCount;
    private int unlockShown;
    private static boolean cheatApplied;
    private static int completionPercent;
    private boolean promptOpen;
    private boolean borderShown;
    private short marginTop;
    private short marginRight;
    private short marginBottom;
    private short marginLeft;
    private boolean labelsBuilt;
    private int bottomSpace;
    private static Gauge tooltipBox;
    private short boardLeft;
    private short boardRight;
    private short boardTop;
    private short boardBottom;
    private short boardWidth;
    private short boardHeight;
    private short bodyX;
    private short bodyY;
    private short bodyWidth;
    private short bodyHeight;
    private static SpriteFrame markerSheet;
    private static Sequencer[] markerCursors;
    private int loadKind;
    private int loadTarget;
    private int loadStep;
    private int loadDuration;
    private static SpriteFrame backgroundSheet;
    private static SpriteFrame frameSheet;
    private static SpriteFrame badgeSheet;
    private static boolean panDone;
    private static Sequencer levelCursor;
    private static Sequencer ballCursor;
    private static int cameraX;
    private static int cameraY;
    private static int cameraTargetX;
    private static int ballX;
    private static int ballY;
    static int selectedLevel;
    private static int selectedStage;
    private static int lastOpenStage;
    public static int stagesWon;
    private static boolean introOpen;
    static boolean ballWalking;
    private static boolean firstShow;
    private static byte walkFrame;
    private static byte walkLength;
    static boolean wonLastRound;
    static boolean fadeDone;
    private static int[] levelPoints;
    private static int[] stagePoints;
    private static int[][] pathPoints;
    private static int backgroundWidth;
    private static int backgroundHeight;
    static int mapView;
    public static int reachedLevel;
    private static Gauge bannerBox;
    private static Gauge creditsBox;
    private static byte[] levelMusic;
    private static int[][] stageGames;
    private static byte[][] mapLinks;
    private static byte[][] mapDirections;
    private boolean storyAdvanced;
    private static String linkUrl;
    private byte menuRequest;
    private static Engine engine;
    public static SpriteFrame achievementSheet;
    private static MenuList achievementMenu;
    public static int currentState;
    private static int pauseDepth;
    public static boolean loadRequested;
    public static int pendingMusic;
    private static String[] levelNames;
    private static String[] stageNames;
    private boolean initialized;
    private int previousState;
    /**
     * Tile set of the level scene, stored by LevelScene when it loads; Engine draws the unit icons
     * of its unit panel from it.
     */
    public static SpriteFrame arrowFont;
    /**
     * Non-zero lets LevelScene repaint only the part of the board that changed.
     */
    static int hasBalls;

    static {
        // Every per-level array here has five entries, matching the short tables above, so a level
        // index from 0 to 4 is valid in all of them.
        levelCounts = new int[]{3, 4, 5, 6, 7};
        levelDurations = new int[]{60000, 60000, 70000, 75000, 75000};
        levelDifficulty = new byte[]{0, 1, 2, 3, 3};
        columnsPerLevel = new byte[]{3, 3, 4, 4, 5};
        rowsPerLevel = new byte[]{3, 4, 4, 5, 5};
        shapesPerLevel = new byte[]{4, 4, 4, 6, 6};
        colorsPerLevel = new byte[]{3, 4, 5, 5, 6};
        questionsPerLevel = new byte[]{5, 7, 9, 13, 16};
        answersPerLevel = new byte[]{5, 7, 9, 13, 16};
        pointsPerLevel = new byte[]{4, 8, 10, 24, 40};
        roundSeconds = 0;
        // The two soft-key tables hold the same two codes in opposite order.
        cheatSequenceA = new int[]{16, 17};
        cheatSequenceB = new int[]{17, 16};
        cheatApplied = false;
        completionPercent = 0;
        cameraTargetX = 0;
        ballY = 0;
        selectedLevel = 0;
        selectedStage = 0;
        lastOpenStage = 0;
        stagesWon = 0;
        introOpen = false;
        ballWalking = false;
        firstShow = true;
        backgroundWidth = 640;
        backgroundHeight = 240;
        mapView = 0;
        reachedLevel = 0;
        levelMusic = new byte[]{7, 6, 0, 5, 4, 3, 12, 13, 14, 9};
        stageGames = new int[][]{{5, 2}, {0, 1}, {1, 1}, {2, 1}, {6, 2}, {3, 1}, {4, 1}, {0, 2}, {7, 2}, {1, 2}, {2, 2},
                {3, 2}, {8, 2}, {4, 2}, {0, 3}, {1, 3}, {9, 2}, {2, 3}, {3, 3}, {4, 3}, {10, 2}, {0, 4}, {1, 4}, {2, 4},
                {11, 2}, {3, 4}, {4, 4}, {0, 5}, {12, 2}, {1, 5}, {2, 5}, {3, 5}, {13, 2}, {4, 5}, {1, 5}, {2, 5},
                {14, 2}};
        // Ten rows of four slots; each slot holds either -1 or a row index from 0 to 9 of this
        // same table.
        mapLinks = new byte[][]{{1, 9, 3, -1}, {-1, 0, 2, -1}, {-1, 3, 4, 1}, {2, 7, 4, 0}, {-1, 5, -1, 2}, {4, 6, -1, 7},
                {5, -1, -1, 8}, {3, 6, 5, 9}, {9, -1, 6, -1}, {0, 8, 7, -1}};
        // Rows of four small values, most of them -1 or 0 to 3.
        mapDirections = new byte[][]{{-1, 1, 1, -1}, {0, -1, 2, 0}, {3, -1, 3, 1}, {-1, 2, -1, 2}, {-1, 1, 1, -1}, {0, -1, 2, 0},
                {-1, 1, 3, 1}, {-1, -1, -1, 2}, {-1, -1, 1, -1}, {-1, -1, 2, 0}, {-1, -1, 3, 1}, {-1, -1, -1, 2},
                {-1, -1, 1, -1}, {2, -1, -1, 0}, {3, 1, -1, -1}, {-1, 2, -1, -2}, {-1, -1, 1, -1}, {-1, -1, 2, 0},
                {-1, 3, -1, 1}, {2, -1, -1, -1}, {-1, 1, -1, 1}, {0, 2, 0, -1}, {1, 3, 3, 1}, {2, -1, -1, 2},
                {1, -1, 1, -1}, {-1, 0, 2, 0}, {3, -1, 3, 1}, {-1, 2, -1, 2}, {-1, -1, 1, -1}, {-1, -1, 2, 0},
                {-1, -1, 3, 1}, {-1, -1, -1, 2}, {-1, -1, 1, -1}, {-1, -1, 2, 0}, {-1, -1, 3, 1}, {-1, -1, -1, 2},
                {-1, -1, 1, -1}, {-1, -1, 2, 0}, {-1, -1, 3, 1}, {-1, -1, -1, 2}};
        linkUrl = "";
        currentState = -1;
        loadRequested = false;
        pendingMusic = -1;
    }

    /**
     * Clears the list and nulls most main-page item references before rebuilding it, so a
     * reference left from an earlier page cannot match a selection on the new one.
     */
    private void showMenu(byte page) {
        // Only the main page sets soft keys here; the other pages keep whatever soft keys were
        // active when the call was made.
        if (page == 0) {
            Engine.setActions((byte) 0, (byte) -1);
        }
        menu.clearItems();
        playItem = null;
        exitItem = null;
        aboutItem = null;
        helpItem = null;
        achievementsItem = null;
        scoresItem = null;
        optionsItem = null;
        moreItem = null;
        continueItem = null;
        // Recorded before any item is added, so currentMenu already names the new page while the
        // list is being built.
        currentMenu = page;
        menu.applyLayout();
        switch (page) {
            case 0:
                {
                    playItem = menu.addItem(Engine.getString(195));
                    // Both branches store into continueItem with a different label, so this entry
                    // always sits at index 1.
                    if (Engine.isStageZero()) {
                        continueItem = menu.addItem(Engine.getString(197));
                    } else {
                        continueItem = menu.addItem(Engine.getString(196));
                    }
                    moreItem = menu.addItem(Engine.getString(189));
                    // Optional entries go between moreItem and optionsItem, so later positions
                    // depend on the flags: with neither flag set, exitItem is at index 8, and with
                    // both set it is at index 10.
                    if (Platform.isExtraEnabled()) {
                        extraItem = menu.addItem(Engine.getString(198));
                    }
                    if (Platform.isBonusEnabled()) {
                        bonusItem = menu.addItem(Engine.getString(210));
                    }
                    optionsItem = menu.addItem(Engine.getString(136));
                    scoresItem = menu.addItem(Engine.getString(92));
                    achievementsItem = menu.addItem(Engine.getString(97));
                    helpItem = menu.addItem(Engine.getString(154));
                    aboutItem = menu.addItem(Engine.getString(91));
                    exitItem = menu.addItem(Engine.getString(1));
                    // The main page returns here and skips the shared select at the end; the
                    // result is the same first-entry selection.
                    menu.select(0);
                    return;
                }
            case 1:
                {
                    menu.addItem(Engine.getString(156));
                    menu.addItem(Engine.getString(2));
                    menu.addItem(Engine.getString(3));
                    menu.addItem(Engine.getString(4));
                    menu.addItem(Engine.getString(5));
                    menu.addItem(Engine.getString(6));
                    break;
                }
            case 2:
                {
                    menu.addItem(Engine.getString(23));
                    menu.addItem(Engine.getString(24));
                    menu.addItem(Engine.getString(25));
                    menu.addItem(Engine.getString(26));
                    menu.addItem(Engine.getString(27));
                    menu.addItem(Engine.getString(28));
                    menu.addItem(Engine.getString(29));
                    menu.addItem(Engine.getString(30));
                    menu.addItem(Engine.getString(31));
                    menu.addItem(Engine.getString(32));
                    break;
                }
            // Adds five consecutive text ids, 149 through 153.
            case 4:
                for (int i = 0; i < 5; i++) {
                    menu.addItem(Engine.getString(i + 149));
                }
                break;
            // Page 3 and unknown pages add nothing, but the empty list is still given a select(0)
            // below.
            default:
                break;
        }
        menu.select(0);
    }

    /**
     * Shows the about page when about is true and the help page otherwise. New arrow cursors are
     * created on every call, and credit lines are resolved through Engine.slotList.
     */
    private void openInfo(boolean about) {
        this.showingAbout = about;
        leftArrow = new Sequencer(Engine.currentScene.iconSheet, 0, 0);
        rightArrow = new Sequencer(Engine.currentScene.iconSheet, 0, 0);
        leftArrow.play(3, -1);
        rightArrow.play(5, -1);
        initHud(false, false, 0, 0);
        new Point();
        screenTitle = about ? Engine.getString(91) : Engine.getString(154);
        creditLines = new String[creditCount];
        for (int i = 0; i < creditCount; i++) {
            creditLines[i] = Engine.getOptionText(Engine.slotList[i]);
        }
        // The "/21" text resource is loaded with mode 1 or 2 depending on the page; unloadInfoText
        // reloads it with mode 0. Text id 0 is read only after this load, so these two steps must
        // stay in this order.
        Engine.loadStringResource("/21", about ? 1 : 2);
        if (about) {
            this.aboutText = Engine.getString(0);
            // The "<number>" placeholder is replaced with engine.appVersion before wrapping, so
            // the wrapped line count includes the inserted digits.
            this.aboutText = Engine.replaceAll(this.aboutText, "<number>", engine.appVersion);
            // Wrapped to width 236; element 0 of the returned array is the line count, as
            // drawAchievement reads it.
            aboutLines = Engine.menuSprite.wrapText(this.aboutText, 236, false);
            textScroll = 0;
            // Integer division drops a partial line: a line height of 17 gives 170 / 17 = 10
            // visible lines, and a height of 18 gives 9.
            visibleLines = 170 / Engine.linePitch(Engine.menuSprite);
            // The old spacing is saved before lineSpacing is changed, and that change stays on the
            // shared Engine.menuSprite after this method returns.
            lineSpacing = Engine.menuSprite.getLineSpacing();
            Engine.menuSprite.lineSpacing = 4;
        } else {
            // The help page uses its own three-entry list, with the topic and page both starting
            // at 0.
            helpMenu = new MenuList(true, Engine.menuSprite, (byte) 2, true, (byte) 1);
            helpMenu.applyLayout();
            helpMenu.addItem(Engine.getString(20));
            helpMenu.addItem(Engine.getString(21));
            helpMenu.addItem(Engine.getString(22));
            helpTopic = 0;
            helpTopic = 0;
            helpPage = 0;
        }
        // Loaded once and kept in the static field; openAchievements and drawAchievement make the
        // same null check, so whichever runs first does the load.
        if (achievementSheet == null) {
            Engine.openResource("/18");
            achievementSheet = Engine.createSprite(4, 0);
            Engine.closeResource();
        }
        // Outside game states 3 and 4, the soft keys depend only on openedFromGame: (-1, 1) when
        // it is set and (-1, 3) when it is not. Inside those states, the about page gets (-1, 1)
        // and the help page gets (0, 1).
        if (Engine.currentScene.previousState != 3 && Engine.currentScene.previousState != 4) {
            if (openedFromGame) {
                Engine.setActions((byte) -1, (byte) 1);
                return;
            }
            Engine.setActions((byte) -1, (byte) 3);
            return;
        }
        if (this.showingAbout) {
            Engine.setActions((byte) -1, (byte) 1);
            return;
        }
        Engine.setActions((byte) 0, (byte) 1);
    }

    /**
     * Counterpart to openInfo: reloads the same resource with mode 0 instead of 1 or 2.
     */
    private static void unloadInfoText() {
        Engine.loadStringResource("/21", 0);
    }

    /**
     * Reads the option flags but does not change them; it only shows a message with a text id and
     * a state. The state is 0 when the matching flag is on and 1 when it is off, and any other
     * item uses id 146 with state 1.
     */
    private void toggleOption(MenuItem item) {
        if (item == null) {
            return;
        }
        int textId;
        int state;
        if (item == soundItem && soundItem != null) {
            textId = 142;
            state = engine.soundEnabled ? 0 : 1;
        } else if (item == musicOptionItem && musicOptionItem != null) {
            textId = 143;
            state = engine.musicEnabled ? 0 : 1;
        } else if (item == autoRetryItem) {
            textId = 161;
            state = engine.statsFlag ? 0 : 1;
        } else {
            textId = 146;
            state = 1;
        }
        engine.setupOptions(Engine.getString(textId), engine.yesNoIds, state);
    }

    /**
     * Resets the view to the list state and builds a fresh static achievementMenu that
     * handleAchievementsInput depends on.
     */
    private void openAchievements() {
        achievementState = 0;
        initHud(true, false, 0, 0);
        // The sheet is loaded here only if at least one of the 18 achievements is unlocked, and
        // the loop stops at the first one found. If none is unlocked, drawAchievement loads the
        // sheet later, on first use.
        if (achievementSheet == null) {
            boolean anyUnlocked = false;
            for (byte id = 0; id < 18; id++) {
                if (engine.hasAchievement(id)) {
                    anyUnlocked = true;
                    break;
                }
            }
            if (anyUnlocked) {
                Engine.openResource("/18");
                achievementSheet = Engine.createSprite(4, 0);
                Engine.closeResource();
            }
        }
        Engine.currentScene.iconSheet.buildImages(0, 12, 12, -1);
        (achievementMenu = new MenuList(true, Engine.menuSprite, (byte) 1, false, (byte) 9)).enableChecks();
        achievementMenu.applyLayout();
        // Hidden achievements are skipped, so when any are hidden a row in the menu no longer
        // equals its achievement id; the labels use text ids 98 to 115.
        for (byte id = 0; id < 18; id++) {
            if (!Engine.isInTable(id)) {
                achievementMenu.addCheckItem(Engine.getString(id + 98), engine.hasAchievement(id));
            }
        }
        achievementMenu.moveUp();
        achievementMenu.moveDown();
    }

    /**
     * Runs updateHud on every call, then handles at most one key per call for the current
     * state, because the checks form an else-if chain in which key 19 is tested first.
     */
    private void handleAchievementsInput(int key) {
        updateHud(key);
        switch (achievementState) {
            case 0:
                achievementMenu.updateScroll(key);
                // Key 19 leaves the list, sets soft keys (0, -1) and switches to screen 4.
                if (Engine.isKeyPressed(19)) {
                    engine.playSoundEffect(20);
                    Engine.setActions((byte) 0, (byte) -1);
                    Engine.changeScene(4, false, true);
                } else if (Engine.isKeyPressed(1)) {
                    achievementMenu.moveUp();
                } else if (Engine.isKeyPressed(2)) {
                    engine.playSoundEffect(21);
                    achievementMenu.moveDown();
                } else if (Engine.isKeyPressed(18) || Engine.isKeyPressed(5) || Engine.isKeyPressed(11)) {
                    engine.playSoundEffect(22);
                    achievementState = 1;
                    Engine.setActions((byte) -1, (byte) 1);
                }
                // With cheats enabled, an entered cheat unlocks all 18 ids and ticks checked[] by
                // achievement id, after any key handling done in the same call.
                if (Engine.cheatsEnabled && Engine.cheatEntered()) {
                    for (byte id = 0; id < 18; id++) {
                        engine.unlockAchievement(id);
                        achievementMenu.checked[id] = true;
                    }
                }
                break;
            case 1:
                // Back from the detail view restores the list state and its soft keys (0, 1).
                if (Engine.isKeyPressed(19)) {
                    engine.playSoundEffect(20);
                    achievementState = 0;
                    Engine.setActions((byte) 0, (byte) 1);
                }
                // unlockCount is reset before the single entry is queued, so the queue then holds
                // only selectedAchievement and its display starts from entry 0.
                if (Engine.cheatsEnabled && Engine.cheatEntered()) {
                    unlockCount = 0;
                    engine.unlockAchievement(selectedAchievement);
                    unlockQueue[unlockCount++] = selectedAchievement;
                    unlockShown = 0;
                    achievementState = 2;
                    return;
                }
                break;
            case 2:
                // From state 2, key 19 returns to the detail view, not to the list.
                if (Engine.isKeyPressed(19)) {
                    achievementState = 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws one achievement centred at x = 160: the icon first, then the wrapped text. The pair is
     * placed vertically inside a band of the given height that starts at y, as far as the free
     * space allows.
     */
    private void drawAchievement(int y, int height, byte id) {
        if (achievementSheet == null) {
            Engine.openResource("/18");
            achievementSheet = Engine.createSprite(4, 0);
            Engine.closeResource();
        }
        short frame;
        // The frame is found through two lookups, id to Engine.rewardUnitIds and that value to
        // Engine.unitFrames; ids 18 and above use frame -1.
        if (id < 18) {
            byte order = Engine.rewardUnitIds[id];
            frame = Engine.unitFrames[order];
        } else {
            frame = -1;
        }
        // Height left in the band after the icon, which the text block must fit into.
        int space = height - achievementSheet.getFrameHeight(frame);
        short textId;
        String text;
        // When slotToIcon gives a valid id, the text is label 235 followed by the reward
        // name (text 23 plus findGroup) quoted between marker sequences. Otherwise it
        // is texts 32 and 193 joined together.
        if ((textId = slotToIcon(id)) >= 0) {
            Engine.getString(textId);
            text = new StringBuffer().append(Engine.getString(235)).append(" \\1\"")
                    .append(Engine.getString(23 + findGroup(id))).append("\"\\0").toString();
        } else {
            text = new StringBuffer().append(Engine.getString(32)).append(Engine.getString(193)).toString();
        }
        // Wrapped to 155 pixels in the small font; wrapped[0] is the number of lines.
        short[] wrapped = Engine.textSprite.wrapText(text, 155, false);
        short wrappedCount = wrapped[0];
        int free;
        // The text block is n line heights plus n - 1 gaps. With space 60, 3 lines of height 12
        // and spacing 2, the block is 36 + 4 = 40, so free = 20 and y moves down by 20 / 3 = 6.
        if ((free = space - (wrappedCount * Engine.textSprite.getLineHeight()
                + (wrappedCount - 1) * Engine.textSprite.getLineSpacing())) > 0) {
            y += free / 3;
        }
        int frameWidth = achievementSheet.getFrameWidth(frame);
        achievementSheet.paintFrame(Engine.graphicsContext, frame, 160 - (frameWidth >> 1), y, 0, 0, 0);
        int textTop = y + achievementSheet.getFrameHeight(frame);
        // When the text does not fit, it is drawn 5 pixels below the icon with anchor 17
        // (Graphics.TOP | HCENTER) and may run past the band.
        if (free <= 0) {
            Engine.textSprite.drawPage(Engine.graphicsContext, text, wrapped, 160, textTop + 5, 0, -1, 17, -1);
            return;
        }
        // Text is anchored at its bottom edge, below the vertically centred icon.
        int textBottom = textTop + (wrappedCount * Engine.textSprite.getLineHeight()
                + (wrappedCount - 1) * Engine.textSprite.getLineSpacing() + free / 3) + (free / 3 < 2 ? 2 : 0);
        // Continuing the example: textBottom = textTop + 40 + 6, and anchor 33 (Graphics.BOTTOM |
        // HCENTER) draws the text above that line. The extra 2 pixels apply only when free / 3 is
        // below 2, that is when free is 1 to 5.
        Engine.textSprite.drawPage(Engine.graphicsContext, text, wrapped, 160, textBottom, 0, -1, 33, -1);
    }

/*
 * Runs one timed round on a card board as a per-tick state machine, and draws the statistics and
 * grade panels shown around it. updateSeekRace is called with the elapsed delta and moves roundState
 * through waiting, hint, timed play, turn change, result and prompt states. Those states share the
 * timer, the board, a per-side match count in playerFinds and a per-side finishing time in playerTimes.
 * openStatistics builds the statistics menu and resets the scroll state; drawStatistics then
 * draws one mode's, one level's or the scrolling overall summary, stacking rows with drawLabelLine
 * and drawTimeLine, which return the height they used. Static fields such as statsView,
 * summaryRow and scrollMarkers decide what is drawn.
 */



    private void drawUnlockPanel() {

        // Draws only while unlockShown is a valid index below unlockCount; the entry of unlockQueue at
        // that index serves both as a text offset (+98) and as an icon slot.
        if (unlockCount > 0 && unlockShown < unlockCount) {
            int achievementId = unlockQueue[unlockShown];
            // The panel is frame 8 drawn at x 160, y 22; that 22 is reused below when the height
            // left for the item is worked out.
            iconSheet.paintFrame(Engine.graphicsContext, 8, 160, 22, 0, 0, 0);
            String title = Engine.getString(225);
            Engine.menuSprite.setPalette(1);
            short[] metrics = Engine.menuSprite.wrapText(title, 168, false);
            Engine.menuSprite.drawPage(Engine.graphicsContext, title, metrics, 160, 7, 0, -1, 17, -1);
            Engine.menuSprite.setPalette(0);
            String text = Engine.getString(achievementId + 98);
            Engine.menuSprite.setPalette(1);
            metrics = Engine.menuSprite.wrapText(text, 168, false);
            // The char literal is passed as the y coordinate 32, the same base that textY starts
            // from below.
            Engine.menuSprite.drawPage(Engine.graphicsContext, text, metrics, 160, '\u0020', 0, -1, 17, -1);
            Engine.menuSprite.setPalette(0);

            // y position below the wrapped item name
            int lineCount = metrics[0];
            // Example: 2 wrapped lines, lineHeight 12 and lineSpacing 2 give 32 + (24 + 2 + 2) =
            // 60.
            int textY = 32 + (lineCount * Engine.menuSprite.getLineHeight()
                    + (lineCount - 1) * Engine.menuSprite.getLineSpacing() + 2);

            text = new StringBuffer().append("\\1").append(Engine.getString(226)).append("\\0").append
                    (Engine.getString(slotToIcon((byte) achievementId))).toString();

            metrics = Engine.textSprite.wrapText(text, 168, false);
            Engine.textSprite.drawPage(Engine.graphicsContext, text, metrics, 80, textY, 0, -1, 20, -1);

            lineCount = metrics[0];
            textY += lineCount * Engine.textSprite.getLineHeight() + (lineCount - 1) * Engine.textSprite.getLineSpacing();

            // Panel frame height less a 4-pixel margin, measured from the panel top at y 22.
            int panelBottom = iconSheet.getFrameHeight(8) - 4;

            // Height given is panelBottom - (textY - 22), so the item fills from textY down to
            // 4 pixels above the panel's bottom.
            drawAchievement(textY, panelBottom - (textY - 22), (byte) achievementId);
        }

    }

    /**
     * Slots 18 and above have no icon and give -1; lower slots map to their Engine.rewardUnitIds entry
     * shifted by 62, which drawUnlockPanel passes to Engine.getString.
     */
    private static short slotToIcon(byte slot) {
        return (slot >= 18) ? -1 : (short)(Engine.rewardUnitIds[slot] + 62);
    }

    /**
     * Linear scan of Engine.levelRewards; returns the index of the first group that lists the slot, or -1
     * when none does.
     */
    private static int findGroup(byte slot) {
        for (int group = 0; group < Engine.levelRewards.length; ++group) {
            for (int j = 0; j < Engine.levelRewards[group].length; ++j) {
                if (slot == Engine.levelRewards[group][j]) {
                    return group;
                }
            }
        }
        return -1;
    }

    private void openStatistics() {
        // Every layout value except summaryRows and statsTitleY is 5 pixels lower when statsView is
        // 2, which also counts progress and starts the engine summary.
        if (statsView != 2) {
            summaryRows = 7;
            statsTop = 41;
            upArrowY = 47;
            downArrowY = 203;
            statsPanelY = 26;
            statsTitleY = 15;
        } else {
            stagesWon++;
            summaryRows = 7;
            statsTop = 41 + 5;
            statsTitleY = 15;
            downArrowY = 203 + 5;
            statsPanelY = 26 + 5;
            upArrowY = 47 + 5;
            engine.saveStats();
        }
        // Clears both scroll-marker bits so drawStatistics sets them again from the new
        // scroll position.
        scrollMarkers = 0;

        // The summary restarts at its first row whenever the layout is rebuilt.
        summaryRow = 1;
        initHud(false, false, 0, 0);

        new Point();

        Engine.currentScene.iconSheet.buildImages(0, 12, 12, -1);
        achievementMenu = new MenuList(true, Engine.menuSprite, (byte) 1, false, (byte) 1);
        achievementMenu.applyLayout();
        achievementMenu.visible = true;
        // The first item is the one drawStatistics treats as the overall summary; the five
        // mode names and one more text item follow in statsItems[0] to statsItems[5].
        overallItem = achievementMenu.addItem(Engine.getString(93));

        for (int i = 0; (i < 5); ++i) {
            statsItems[i] = achievementMenu.addItem(stageNames[i]);
        }
        statsItems[5] = achievementMenu.addItem(Engine.getString(156));
        shownItem = overallItem;

        // Both markers use iconSheet; upArrow plays animation 0 at the top and downArrow
        // animation 1 at the bottom, and drawStatistics later moves them to upArrowY and
        // downArrowY.
        downArrow = new Sequencer(Engine.currentScene.iconSheet, 0, 0);
        upArrow = new Sequencer(Engine.currentScene.iconSheet, 0, 0);
        upArrow.play(0, 1);
        upArrow.offsetX = 160;
        upArrow.offsetY = 70;
        downArrow.play(1, 0x01);
        downArrow.offsetX = 160;
        downArrow.offsetY = 280;

        if (statsView == 2) {
            engine.playSound(2);
        }
    }

    /**
     * Draws the statistics for the chosen item and records it in shownItem; any item other than
     * overallItem shows one mode or level, overallItem shows the scrolling summary.
     */
    private void drawStatistics(MenuItem item) {
        int rowY = statsTop;
        shownItem = item;
        int valueColumn = 41 - Engine.max(5, 5);
        int rowGap = Engine.textSprite.getLineSpacing();

        if (item != overallItem) {
            boolean levelList = statsView == 4;
            // Ten level entries are searched when statsView is 4, otherwise five mode entries.
            final int entryCount = ((levelList)) ? 10 : 5;
            int entry;
            // Linear search; if the item is not found entry ends at entryCount and neither branch
            // below draws anything.
            for (entry = 0; entry < entryCount && item != statsItems[entry]; entry++) {
            }
            // Row count starts at 3 for plays, wins and total time, and grows with the optional
            // rows so the block can be centred.
            int rowCount = 3;
            boolean modeList = entryCount == 5;
            if (modeList && entry < 5) {

                drawLabelLine(stageNames[entry], null, rowY);

                // A sum of 2 or 3 hides the losses row, both when counting rows and when drawing
                // them.
                int modeId = entry + engine.countInRange((byte) 0, (byte) entry, GameTables.MODE_TABLE);
                if (modeId != 2 && modeId != 3) {
                    ++rowCount;
                }
                if (engine.roundCounts[entry] > 0) {
                    if (engine.roundBestTimes[entry] > 0) {
                        rowCount = rowCount + 2;
                    } else {
                        ++rowCount;
                    }
                }
                // rows are centred vertically around y = 120
                int rowPairs = ((rowCount >> 1) + (rowCount % 2));
                // Example: 5 rows give 2 + 1 = 3 pairs; with lineHeight 14 and lineSpacing 2 the
                // block is 48 high and starts at 120 - 48 + 12 = 84.
                int blockHeight = rowPairs * (Engine.textSprite.getHeight() + rowGap);
                int currentY = 120 - blockHeight + 12;

                currentY += drawLabelLine(Engine.getString(185), String.valueOf(engine.roundCounts[entry]), currentY);

                currentY += drawLabelLine(Engine.getString(186), String.valueOf(engine.roundWins[entry]), currentY);

                if (!(modeId == 2 || modeId == 3)) {
                    int losses;
                    if (modeId == 0) {
                        // For sum 0 the unfinished games are also taken off plays minus wins.
                        losses =
                                (engine.roundCounts[entry] - engine.roundWins[entry]) -
                                engine.bestRound;
                    } else {
                        losses = engine.roundCounts[entry] - engine.roundWins[entry];
                    }
                    currentY += drawLabelLine(Engine.getString(187), String.valueOf(losses), currentY);
                }
                if (engine.roundCounts[entry] > 0) {
                    if (engine.roundBestTimes[entry] > 0) {
                        currentY += drawTimeLine(Engine.getString(177), engine.roundBestTimes[entry],
                                currentY, 79, valueColumn);
                    }
                    // The division is safe here because the enclosing check needs roundCounts above
                    // 0.
                    final int averageTime = engine.roundTotalTimes[entry] / engine.roundCounts[entry];
                    currentY += drawTimeLine(Engine.getString(181),
                            (averageTime),
                            currentY, 79, valueColumn);
                }
                drawTimeLine(Engine.getString(182), engine.roundTotalTimes[entry],
                        currentY, 79, valueColumn);
                return;
            }
            // Level branch: plays, total time, score and, except for level 9, bonuses are always
            // drawn; best and average only after at least one play.
            if (entryCount == 10 && entry < 10) {
                drawLabelLine(levelNames[entry], null, rowY);
                if (engine.itemCounts[entry] > 0) {
                    rowCount = rowCount + 2;
                }
                // Level 9 has no bonus row, so it is not counted.
                if (entry != 9) {
                    ++rowCount;
                }
                int fullPairs = (rowCount >> 1);
                int oddRow = (rowCount % 2);
                int rowPairs = (fullPairs + oddRow);
                int blockHeight = (rowPairs * (Engine.textSprite.getHeight() + rowGap));
                int currentY = 120 - blockHeight + 12;
                currentY += drawLabelLine(Engine.getString(185), String.valueOf(engine.itemCounts[entry]), currentY);
                if (engine.itemCounts[entry] > 0) {
                    currentY += drawTimeLine(Engine.getString(177), engine.itemBestTimes[entry], currentY,
                            79, valueColumn);
                    int averageTime = (engine.itemTotalTimes[entry] / engine.itemCounts[entry]);
                    currentY += drawTimeLine(Engine.getString(181), averageTime, currentY,
                            79, valueColumn);
                }
                currentY += drawTimeLine(Engine.getString(182), engine.itemTotalTimes[entry], currentY,
                        79, valueColumn);
                currentY += drawLabelLine(Engine.getString(183), String.valueOf(engine.itemPoints[entry]), currentY);
                if (entry != 9) {
                    drawLabelLine(Engine.getString(184), String.valueOf(engine.itemBonuses[entry]), currentY);
                }
            }
            return;
        }

        // lastRow stays 0 unless case 12 is reached, which tells the marker code below that more
        // rows follow.
        int lastRow = 0;
        int rowsDrawn = 0;
        int totalPlays = 0;
        int totalTime = 0;
        for (int s = 0; s < 10; s++) {
            totalPlays += engine.itemCounts[s];
        }
        for (int s = 0; s < 10; s++) {
            totalTime += engine.itemTotalTimes[s];
        }
        rowY += 18;

        // draws the summary rows from the current scroll row on until the visible row count is reached
        switch (summaryRow) {
            case 1:
                rowY += drawLabelLine(Engine.getString(93), null, rowY);
                if (++rowsDrawn == summaryRows) break;
            case 2:
                rowY += drawLabelLine(Engine.getString(188), String.valueOf(engine.appVersion), rowY);
                rowY += rowGap;
                if (++rowsDrawn == summaryRows) break;
            case 3:
                rowY += drawLabelLine(Engine.getString(179), null, rowY);
                if (++rowsDrawn == summaryRows) break;
            case 4: {
                int sum = 0;
                for (int s = 0; s < 5; ++s) {
                    sum += engine.roundCounts[s];
                }
                rowY += drawLabelLine(Engine.getString(185), String.valueOf(sum), rowY);
                if (++rowsDrawn == summaryRows) break;
            }
            case 5: {
                int sum = 0;
                for (int s = 0; s < 5; ++s) {
                    sum += engine.roundTotalTimes[s];
                }
                rowY += drawTimeLine(Engine.getString(182), sum, rowY, 79, valueColumn);
                rowY += rowGap;
                if (++rowsDrawn == summaryRows) break;
            }
            case 6:
                rowY += drawLabelLine(Engine.getString(178), null, rowY);
                if (++rowsDrawn == summaryRows) break;
            case 7: {
                int sum = 0;
                for (int s = 0; s < 10; s++) {
                    sum += engine.itemCounts[s];
                }
                rowY += drawLabelLine(Engine.getString(185), String.valueOf(sum), rowY);
                if (++rowsDrawn == summaryRows) break;
            }
            case 8: {
                // Whenever the running value is 0 it takes the next itemBestTimes entry, otherwise it
                // is reduced with Engine.min; a result of 0 skips the row without counting it.
                int minBest = 0;
                for (int s = 0; s < 10; ++s) {
                    if (minBest == 0) {
                        minBest = engine.itemBestTimes[s];
                    } else {
                        minBest = Engine.min(minBest, engine.itemBestTimes[s]);
                    }
                }
                if (minBest > 0) {
                    rowY += drawTimeLine(Engine.getString(177), minBest, rowY, 79, valueColumn);
                    if (++rowsDrawn == summaryRows) break;
                }
            }
            case 9: {
                int timeSum = 0;
                for (int s = 0; (s < 10); ++s) {
                    timeSum += engine.itemTotalTimes[s];
                }
                totalTime = timeSum;
                // The average is drawn only when some level was played, which avoids dividing by
                // zero; without it the row is skipped and not counted.
                if (totalPlays > 0) {
                    rowY += drawTimeLine(Engine.getString(181), totalTime / totalPlays, rowY, 79, valueColumn);
                    if (++rowsDrawn == summaryRows) break;
                }
            }
            case 10:
                rowY += drawTimeLine(Engine.getString(182), totalTime,
                        rowY, 79, valueColumn);
                if (++rowsDrawn == summaryRows) break;
            case 11: {
                int sum = 0;
                for (int s = 0; s < 10; ++s) {
                    sum += engine.itemPoints[s];
                }
                rowY += drawLabelLine(Engine.getString(183), String.valueOf(sum), rowY);
                if (++rowsDrawn == summaryRows) break;
            }
            case 12: {
                int sum = 0;
                for (int t = 0; (t < 10); ++t) {
                    sum += engine.itemBonuses[t];
                }
                drawLabelLine(Engine.getString(184), String.valueOf(sum), rowY);
                ++rowsDrawn;
                // the last row was reached, so nothing is left below
                lastRow = -rowsDrawn;
                break;
            }
            default:
                break;
        }
        // Scroll markers exist only for statsView 1 or 2.
        if (!(statsView == 1 || statsView == 2)) return;

        // Both marker bits are set first; masking with 0xe drops the upper marker at the first
        // row, and 0xd drops the lower one when row 12 was drawn.
        scrollMarkers = 3;
        if (summaryRow == 1) {
            scrollMarkers &= 0xe;
        } else {
            upArrow.play(0, 1);

            upArrow.offsetX = 160;
            upArrow.offsetY = upArrowY;
            upArrow.draw();
        }
        if (lastRow < 0) {
            scrollMarkers &= 0xd;
            return;
        }
        downArrow.play(1, 1);

        downArrow.offsetX = 160;
        downArrow.offsetY = downArrowY;
        downArrow.draw();
    }

    /**
     * Draws a label with a right-aligned value, or a bold centred heading when the value is null,
     * and returns the height used so callers can stack rows; returns 0 without drawing unless
     * statsView is 1, 2 or 4.
     */
    private static int drawLabelLine(String label, String value, int y) {
        if (!(statsView == 1 || statsView == 2 || statsView == 4)) return 0;
        new Color(value == null ? 16777215 : 10799601);

        short[] metrics;

        if (value != null) {
            metrics = Engine.textSprite.wrapText(label, 120, false);
            // Labels wrap at 120 pixels from x 80; each extra wrapped line moves the text down by
            // half a line so the value at x 244 lines up with the block.
            Engine.textSprite.drawPage(Engine.graphicsContext, label, metrics, 80, y + (Engine.textSprite.getHeight() >> 1) *
                            (metrics[0] - 1),
                    0, 999, 6, -1);
            Engine.textSprite.drawString(Engine.graphicsContext, value, 244,
                    y + (Engine.textSprite.getHeight() >> 1) * (metrics[0] - 1), 10);
        } else {
            Engine.textSprite.setPalette(1);
            // Headings wrap at 155 pixels, centred on x 160, in style 1, which is reset to 0
            // afterwards.
            metrics = Engine.textSprite.wrapText(label, 155, false);
            Engine.textSprite.drawPage(Engine.graphicsContext, label, metrics, 160, y + (Engine.textSprite.getHeight() >> 1) * (metrics[0] - 1),
                    0, 999, 3, -1);
            Engine.textSprite.setPalette(0);
        }
        // Height is 18 plus one lineHeight per extra wrapped line: 2 lines with lineHeight 14 give
        // 32.
        return 16 + 2 + Engine.textSprite.getHeight() * (metrics[0] - 1);
    }

    /**
     * Formats the seconds with Engine.formatTime and draws it through drawLabelLine, returning the
     * same height.
     */
    private int drawTimeLine(String label, int seconds, int y, int labelColumn, int valueColumn) {
        return drawLabelLine(label, Engine.formatTime(seconds), y);
    }

    private byte pickFreeSlot() {
        // Ten-try budget: a cell with count 0 or less ends the search at once; once the budget is
        // spent the loop ends only on a cell whose count is exactly 1.
        byte tries = (byte) 10;
        byte cell;
        do {
            cell = (byte) Engine.randomInt(9);
            if (boardSquares[cell].state <= 0) {
                break;
            }
        }
        while (tries-- > 0 || boardSquares[cell].state != 1);
        return cell;
    }

    /**
     * Advances the round by one tick; each case handles one roundState and usually sets the next
     * one, so a transition takes effect on the following call.
     */
    private void updateSeekRace(int delta) {
        // The board accepts input only in state 5, which switches this back on every tick.
        stage.active = false;
        switch (roundState) {
            case -1: {
                stage.update(delta);
                horizontalBar.visible = false;
                verticalBar.visible = false;
                // Panels stay hidden until the engine transition finishes.
                if (engine.isFadeDone()) {
                    roundState = 0;
                    horizontalBar.visible = true;
                    verticalBar.visible = true;

                    inPlay = false;
                }
                break;
            }
            case 0: {
                if (Engine.isPanelClosed()) {
                    // The hint state 1 is entered only the first time; later rounds go straight to
                    // state 3.
                    if (!engine.isHintShown(1)) {
                        roundState = 1;
                        engine.setHintShown(1);
                    } else {
                        roundState = 3;
                    }
                }
                break;
            }
            case 1: {
                introMarker.update(Engine.frameDelta);
                if (Engine.isKeyPressed(5)) {
                    roundState = 3;
                }
                break;
            }
            case 3: {
                // Resets both sides' times and match counts, then falls through to state 4 to
                // start the timer.
                currentPlayer = 0;
                playerTimes[1] = playerTimes[0] = 0;
                playerFinds[1] = playerFinds[0] = 0;
                Engine.setActions((byte) 2, (byte) -1);
            }
            case 4: {
                // State 4 is also re-entered from state 11 for the second side, so it starts a
                // fresh timer without clearing the counts.
                totalScore = elapsed;
                int timerLimit = levelDurations[gameLevel - 1];

                pauseBox.setMaximum(timerLimit);
                pauseBox.start();
                stage.visible = true;
                roundState = 5;
                return;
            }
            case 5: {
                // The console is cleared every play tick and only refilled when the board is
                // cleared.
                tooltipBox.setText("");

                inPlay = true;
                pauseBox.update(delta);
                stage.active = true;
                stage.update(delta);
                horizontalBar.update(delta);
                verticalBar.update(delta);
                raceSecondsLeft = (pauseBox.getValue() + 999) / 1000;
                if (pauseBox.isComplete()) {
                    inPlay = false;
                    roundState = 8;
                    engine.playSound(10);
                }
                // The cleared check runs after the expiry check, so clearing the board on the same
                // tick as expiry still leads to state 17 instead of 8.
                if (stage.captured != null) {
                    stage.captured = null;
                    ++playerFinds[currentPlayer];

                    if (stage.allCaptured) {
                        String text = Engine.getString(3);
                        tooltipBox.setText(text);
                        inPlay = false;
                        roundState = 17;
                    }
                }
                break;
            }
            case 6: {
                // States 6, 7 and 8 only pick the result text and hand over to state 9; only 6
                // arms the best-time bonus and sets wonLastRound. A two-side result (both times stored)
                // keeps the winner text state 11 set.
                if (playerTimes[currentPlayer ^ 0x01] == 0) {
                    raceResult = Engine.getString(233);
                }
                roundWon = true;
                engine.playSound(11);
                wonLastRound = true;
                roundState = 9;
                return;
            }
            case 7: {
                raceResult = Engine.getString(20);
                wonLastRound = false;
                roundState = 9;
                break;
            }
            case 8: {
                raceResult = Engine.getString(162);
                roundState = 9;
                wonLastRound = false;
                break;
            }
            case 9: {
                String text = Engine.getString(3);
                tooltipBox.setText(text);
                inPlay = false;
                totalScore = 0;
                // An expired timer counts as its full duration, otherwise the elapsed time is
                // used.
                int mseconds = pauseBox.isComplete() ? pauseBox.getMaximum() : pauseBox.getFilled();

                roundSeconds = mseconds / 1000;
                recordStats();
                roundState = 15;
                if (stage.allCaptured) {
                    stage.resetTarget();
                }
                break;
            }
            case 10: {
                stage.update(delta);
                pauseBox.update(delta);
                if ((Engine.isKeyPressed(19)) && (pauseBox.isComplete())) {
                    ((Entity) null).visible = false;

                    stage.visible = true;
                    int timerLimit = levelDurations[gameLevel - 1];
                    pauseBox.setMaximum(timerLimit);
                    pauseBox.start();
                    roundState = 5;
                    return;
                }
                break;
            }
            case 11: {
                pauseBox.update(delta);
                stage.update(delta);
                if (pauseBox.isComplete()) {

                    // A nonzero time for the other side means both have played, so a result is
                    // decided; otherwise the board is reset for the other side.
                    if (playerTimes[currentPlayer ^ 0x01] != 0) {
                        int winner;
                        // more pairs wins, on a tie the shorter time wins
                        winner = 2;
                        if (playerFinds[0] > playerFinds[1]) {
                            winner = 0;
                        } else if (playerFinds[1] > playerFinds[0]) {
                            winner = 1;
                        } else if (playerTimes[0] < playerTimes[1]) {
                            winner = 0;
                        } else if (playerTimes[1] < playerTimes[0]) {
                            winner = 1;
                        }
                        if (winner == 2) {
                            roundState = 7;
                        } else {
                            roundState = 6;
                            int msgId = winner == 0 ? 18 : 19;
                            String winnerText = Engine.getString(msgId);
                            String winsText = Engine.getString(21);
                            raceResult = winnerText + winsText;
                        }
                    } else {
                        // second player's turn on a fresh board
                        for (int i = 0; i < stage.unitCount; ++i) {
                            Unit entry = stage.units[i];
                            entry.dispose();
                            entry.visible = true;
                            entry.checked = false;
                        }
                        stage.allCaptured = false;

                        // The cursor starts at the board centre: 5 columns give column 2.
                        stage.playerX = stage.contentWidth >> 1;
                        stage.playerY = stage.contentHeight >> 1;
                        stage.resetView();
                        currentPlayer ^= 1;
                        roundState = 4;
                        return;
                    }
                    return;
                }
                break;
            }
            case 12: {
                // Stores this side's time, then a 600 ms timer delays the decision in state 11.
                playerTimes[currentPlayer] = pauseBox.isComplete() ? pauseBox.getMaximum() : pauseBox.getFilled();
                pauseBox.setMaximum(600);
                pauseBox.start();
                roundState = 11;
                break;
            }
            case 13: {
                if (Engine.isPanelClosed()) {
                    engine.fadeOut();
                    roundState = 14;
                    horizontalBar.visible = false;
                    verticalBar.visible = false;
                }
                break;
            }
            case 14: {
                if (engine.isFadeDone()) {
                    // The prompt is shown only when the round was not won and either the round is
                    // practice or completion is not 100; otherwise the next screen follows.
                    if (!wonLastRound && (practiceRound || completionPercent != 100)) {
                        String title = Engine.getString(213);
                        engine.setupOptions(title, engine.yesNoIds, 0);
                        Engine.setActions((byte) 0, (byte) -1);
                        roundState = 16;

                        promptOpen = true;
                    } else {
                        leaveGame();
                    }
                }
                break;
            }
            case 15: {
                stage.update(delta);
                if (Engine.findPressedKey() != -1) {
                    // Two entries hold the heading and result; four more hold the time and, when
                    // the bonus applies, the best time.
                    String[] msg = roundSeconds > 0 ? new String[6] : new String[2];
                    msg[0] = Engine.getString(190);
                    msg[1] = raceResult;
                    if (roundSeconds > 0) {
                        msg[2] = Engine.getString(15);
                        msg[3] = Engine.formatTime(roundSeconds);

                        if (!practiceRound && roundWon) {

                            // First time stored as the best for mode 1, otherwise the smaller of
                            // old and new, cut to short.
                            engine.roundBestTimes[1] = (short) (engine.roundBestTimes[1] == 0 ? roundSeconds : Engine.min(engine.roundBestTimes[1], roundSeconds));

                            msg[4] = Engine.getString(177);
                            msg[5] = Engine.formatTime(engine.roundBestTimes[1]);
                        }
                    }
                    engine.setupChoices(msg, null);
                    roundState = 13;
                    Engine.setActions((byte) 2, (byte) -1);
                }
                break;
            }
            case 16: {
                // Stays here until handleDialog moves on.
                handleDialog();
                break;
            }
            case 17: {
                stage.update(delta);
                // Waits for a key after the board is cleared, then goes to the win state 6.
                if (Engine.findPressedKey() != -1) {
                    roundState = 6;
                }
                break;
            }
            default:
                break;
        }
    }



/**
 * Runs two timed minigames as per-frame state machines that share one roundState counter: a
 * sliding-tile puzzle (updateState, moveCell, shuffleCells, countInversions) and a memory
 * pair-matching game (computeLayout, updateBoardState). Each update method takes the frame delta
 * and moves through the same phases: wait for the engine, show a one-time intro, reset the round,
 * run the play loop, play animations in intermediate states, then build a result message, store
 * the best time in engine.roundBestTimes and leave the screen. In the puzzle, moveCell changes the tile
 * array and positions at once and only animates the motion. The solved check runs when that
 * animation ends. Both games share currentPlayer, elapsedSeconds, roundSeconds, inPlay and the
 * best-time flags.
 */


    /**
     * Top pixel offset of the board. computeLayout uses it for gridY and for the top margin.
     */
    private static final int BOARD_TOP = 15;

    /**
     * Advances the sliding puzzle by one frame. The four arrow cursors animate every frame,
     * whatever the state.
     */
    private void updateState(int delta) {
        selectCursor.update(delta);
        dragCursor.update(delta);
        pointerCursor.update(delta);
        focusCursor.update(delta);
        switch (roundState) {
            case -1:
                if (engine.isFadeDone()) {
                    roundState = 0;
                    inPlay = false;
                    return;
                }
                break;
            case 0:
                // Intro id 2 is shown only the first time. After that the game goes straight to
                // state 3.
                if (!engine.isHintShown(2)) {
                    engine.setHintShown(2);
                    roundState = 1;
                    return;
                }
                roundState = 3;
                return;
            case 1:
                if (Engine.isKeyPressed(5)) {
                    roundState = 3;
                    return;
                }
                break;
            case 2:
                roundState = 3;
                return;
            case 3:
                // State 3 starts a match: both players' times are cleared and player 0 plays
                // first. It then falls through to state 4, which the second player's round
                // re-enters directly so the stored times survive.
                playerTimes[1] = 0;
                playerTimes[0] = 0;
                currentPlayer = 0;
                // fall through
            case 4:
                timerBox.setMaximum(0);
                timerBox.start();
                roundState = 5;
                Engine.setActions((byte) 2, (byte) 7);
                return;
            case 5:
                inPlay = true;
                timerBox.update(delta);
                elapsedSeconds = timerBox.getFilled() / 1000;
                // Input mapping: button 3 takes the tile on the right (direction 1), 4 the left
                // (3), 1 the one below (2) and 2 the one above (0). Only one move is accepted per
                // frame.
                if (Engine.isKeyPressed(3)) {
                    moveCell((byte) 1, true);
                    return;
                }
                if (Engine.isKeyPressed(4)) {
                    moveCell((byte) 3, true);
                    return;
                }
                if (Engine.isKeyPressed(1)) {
                    moveCell((byte) 2, true);
                    return;
                }
                if (Engine.isKeyPressed(2)) {
                    moveCell((byte) 0, true);
                    return;
                }
                // Button 19 pauses (state 16). The pause state resumes on the same button.
                if (Engine.isKeyPressed(19)) {
                    roundState = 16;
                    engine.playSoundEffect(17);
                    Engine.setActions((byte) 2, (byte) 1);
                    return;
                }
                break;
            case 6:
                // During the slide animation the clock keeps running, but input is not read until
                // the animation reports done.
                timerBox.update(delta);
                effect.seekAndSync(delta, puzzleTiles[movedSlot]);
                if (effect.isFinished()) {
                    effect = null;
                    roundState = 5;
                    Engine.setActions((byte) 2, (byte) 7);
                    // the puzzle is solved when every tile is back at its own column and row
                    int index = 0;
                    boolean found = true;
                    // The outer loop also stops on found, because break leaves only the inner
                    // loop. Example with 3 columns: index 4 must hold the tile whose column is 1
                    // and row is 1.
                    for (int i = 0; i < gridRows && found; i++) {
                        for (int j = 0; j < gridColumns; j++) {
                            if (puzzleTiles[index].column != j || puzzleTiles[index].row != i) {
                                found = false;
                                break;
                            }
                            index++;
                        }
                    }
                    if (found) {
                        roundState = 7;
                        // On a solve the hidden tile is shown again and animated from the last
                        // moved tile's position into the empty slot before the win is reported.
                        puzzleTiles[emptySlot].visible = true;
                        effect = new Sprite(puzzleTiles[movedSlot].position,
                                puzzleTiles[emptySlot].position, 300, 192);
                        effect.rewind();
                        effect.seekAndSync(0, puzzleTiles[emptySlot]);
                        return;
                    }
                }
                break;
            case 7:
                // Waits for any pending final animation, then sets the result text and the win
                // flag.
                roundWon = true;
                if (effect != null) {
                    effect.seekAndSync(delta, puzzleTiles[emptySlot]);
                    if (!effect.isFinished()) {
                        break;
                    }
                    effect = null;
                }
                timerText = Engine.getString(233);
                wonLastRound = true;
                engine.playSound(11);
                roundState = 9;
                return;
            case 8:
                timerText = Engine.getString(20);
                wonLastRound = false;
                roundState = 9;
                return;
            case 9: {
                Engine.setActions((byte) 2, (byte) -1);
                inPlay = false;
                recordStats();
                String[] lines;
                if (roundSeconds > 0) {
                    lines = new String[6];
                } else {
                    lines = new String[2];
                }
                lines[0] = Engine.getString(190);
                lines[1] = timerText;
                if (roundSeconds > 0) {
                    lines[2] = Engine.getString(15);
                    lines[3] = Engine.formatTime(roundSeconds);
                    if (!practiceRound && roundWon) {
                        // The first recorded time is stored as it is. Later ones are merged with
                        // Engine.min, and the result is narrowed to short.
                        engine.roundBestTimes[2] = (short) (engine.roundBestTimes[2] == 0
                                ? roundSeconds : Engine.min(engine.roundBestTimes[2], roundSeconds));
                        lines[4] = Engine.getString(177);
                        lines[5] = Engine.formatTime(engine.roundBestTimes[2]);
                    }
                }
                engine.setupChoices(lines, null);
                roundState = 13;
                return;
            }
            case 10:
                timerBox.update(delta);
                if (Engine.isKeyPressed(19) && timerBox.isComplete()) {
                    ((Entity) null).visible = false;
                    // The countdown is 60 s for level 2, 75 s for 3 and 90 s for any other
                    // value.
                    timerBox.setMaximum(gameLevel == 2 ? 60000 : gameLevel == 3 ? 75000 : 90000);
                    timerBox.start();
                    roundState = 5;
                    Engine.setActions((byte) 2, (byte) 7);
                    return;
                }
                break;
            case 11:
                // Stores the active player's time: the full duration if the clock ran out,
                // otherwise the elapsed time. It then starts a 600 ms pause before deciding.
                playerTimes[currentPlayer] = timerBox.isComplete() ? timerBox.getMaximum() : timerBox.getFilled();
                timerBox.setMaximum(600);
                timerBox.start();
                roundState = 12;
                return;
            case 12:
                if (effect != null) {
                    effect.seekAndSync(delta, puzzleTiles[emptySlot]);
                }
                timerBox.update(delta);
                if (timerBox.isComplete()) {
                    // A zero time for the other player means that player has not played yet, so a
                    // real time of 0 would be taken the same way.
                    if (playerTimes[currentPlayer ^ 1] == 0) {
                        // the other player still has to play: restore the solved board
                        int index = 0;
                        for (int i = 0; i < gridRows; i++) {
                            for (int j = 0; j < gridColumns; j++) {
                                // Puts every tile back at its solved slot and position, so the
                                // second player starts from the same board.
                                puzzleTiles[index] = homeTiles[index];
                                puzzleTiles[index].position.x = gridX + j * cellWidth;
                                puzzleTiles[index].position.y = gridY + i * cellHeight;
                                puzzleTiles[index].visible = true;
                                index++;
                            }
                        }
                        // The empty slot goes back to emptyHome, and that tile is hidden.
                        puzzleTiles[emptySlot = emptyHome].visible = false;
                        if (effect != null) {
                            effect = null;
                        }
                        // Toggles between players 0 and 1. State 4 restarts the clock without
                        // clearing playerTimes.
                        currentPlayer ^= 1;
                        roundState = 4;
                        return;
                    }
                    // Equal times give the draw result (state 8). Any other outcome goes through
                    // the win path (state 7).
                    if (playerTimes[0] == playerTimes[1]) {
                        roundState = 8;
                        return;
                    }
                    roundState = 7;
                    return;
                }
                break;
            case 13:
                // State 13 waits for the message to be dismissed and restarts the engine. State 14
                // waits until it is ready, then leaves the screen.
                if (Engine.isPanelClosed()) {
                    engine.fadeOut();
                    roundState = 14;
                    return;
                }
                break;
            case 14:
                if (engine.isFadeDone()) {
                    leaveGame();
                }
                break;
            case 16:
                if (Engine.isKeyPressed(19)) {
                    roundState = 5;
                    Engine.setActions((byte) 2, (byte) 7);
                }
                timerBox.update(delta);
                elapsedSeconds = timerBox.getFilled() / 1000;
                return;
            default:
                break;
        }
    }

    /**
     * Draws the clock label and elapsedSeconds, formatted, at fixed screen coordinates.
     */
    private void drawTime() {
        Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(14), 164, 212, 24);
        Engine.textSprite.drawString(Engine.graphicsContext, Engine.formatTime(elapsedSeconds), 161, 212, 20);
    }

    /**
     * Swaps the empty slot with its neighbour in the given direction: 0 above, 1 right, 2 below, 3
     * left. At a board edge it returns and nothing changes. Each call also copies the current
     * seconds into roundSeconds, so that value is the time of the last move.
     */
    private void moveCell(byte direction, boolean advanceTimer) {
        roundSeconds = timerBox.getFilled() / 1000;
        switch (direction) {
            case 0:
                if (emptySlot < gridColumns) {
                    return;
                }
                movedSlot = (byte) (emptySlot - gridColumns);
                break;
            case 1:
                // Example with 4 columns: emptySlot 7 is in the last column, because (7 + 1) % 4
                // == 0, so there is no tile to its right.
                if ((emptySlot + 1) % gridColumns == 0) {
                    return;
                }
                movedSlot = (byte) (emptySlot + 1);
                break;
            case 2:
                if (emptySlot >= cellCount - gridColumns) {
                    return;
                }
                movedSlot = (byte) (emptySlot + gridColumns);
                break;
            case 3:
                if (emptySlot % gridColumns == 0) {
                    return;
                }
                movedSlot = (byte) (emptySlot - 1);
                break;
            default:
                break;
        }
        // Both the array entries and the positions are swapped, so each object's position matches
        // its new slot before the animation starts.
        Gauge temp = puzzleTiles[emptySlot];
        puzzleTiles[emptySlot] = puzzleTiles[movedSlot];
        puzzleTiles[movedSlot] = temp;
        Point point = new Point(puzzleTiles[emptySlot].position.x, puzzleTiles[emptySlot].position.y);
        puzzleTiles[emptySlot].position.set(puzzleTiles[movedSlot].position);
        puzzleTiles[movedSlot].position.set(point);
        engine.playSoundEffect(28);
        // After this, emptySlot is the new empty slot and movedSlot is where the moved
        // tile now sits. The animation runs from the moved tile's old slot to its new one and is
        // applied to that tile.
        byte old = emptySlot;
        emptySlot = movedSlot;
        movedSlot = old;
        effect = new Sprite(puzzleTiles[emptySlot].position, puzzleTiles[movedSlot].position,
                300, 192);
        effect.rewind();
        roundState = 6;
        effect.seekAndSync(0, puzzleTiles[movedSlot]);
    }

    /**
     * Makes random pairwise swaps over the first shuffles slots. Below level 3 the last slot
     * is left out of the range. Draws where both indexes are equal make no swap, so fewer swaps
     * than shuffles can happen.
     */
    private void shuffleCells() {
        int shuffles = gameLevel >= 3 ? cellCount : cellCount - 1;
        for (int i = 0; i < shuffles; i++) {
            int first = Engine.randomInt(shuffles);
            int second = Engine.randomInt(shuffles);
            if (first != second) {
                Gauge temp = puzzleTiles[first];
                puzzleTiles[first] = puzzleTiles[second];
                puzzleTiles[second] = temp;
            }
        }
    }

    /**
     * Counts pairs i < j, skipping the empty slot, whose tiles sit out of solved order. A tile's
     * solved index is column + columns * row.
     */
    private int countInversions() {
        int count = 0;
        for (int i = 0; i < cellCount - 1; i++) {
            if (i != emptySlot) {
                for (int j = i + 1; j < cellCount; j++) {
                    if (j != emptySlot && puzzleTiles[i].column + (gridColumns * puzzleTiles[i].row)
                            > puzzleTiles[j].column + (gridColumns * puzzleTiles[j].row)) {
                        count++;
                    }
                }
            }
        }
        // For an even column count it adds the empty slot's current row + 1 and the blank tile's
        // home row + 1. Example with 4 columns, blank at index 9 (row 2) whose home row is 3: 3 +
        // 4 = 7 is added.
        if ((gridColumns & 1) == 0) {
            count += emptySlot / gridColumns + 1;
            count += puzzleTiles[emptySlot].row + 1;
        }
        return count;
    }

    /**
     * Picks a random cell size from frame 7 of targetSheet, then centres the board. Example: frame size
     * 40 gives extent in randomRange(1, 2). With extent 2 a cell is 40 + 16 = 56 wide and 40 + 12
     * = 52 high.
     */
    private void computeLayout() {
        int extent = Engine.randomRange(1, targetSheet.getFrameWidth(7) / 20);
        cellWidth = ((short) (targetSheet.getFrameWidth(7) + (extent << 3)));
        extent = Engine.randomRange(1, targetSheet.getFrameWidth(7) / 20);
        cellHeight = ((short) (targetSheet.getFrameWidth(7) + (extent * 6)));
        gridWidth = ((short) (cellWidth * gridColumns));
        gridHeight = ((short) (cellHeight * gridRows));
        gridX = ((short) ((bodyX + ((bodyWidth - (cellWidth * gridColumns)) >> 1))));
        // Rows fewer than six shift the board down by whole cells: 4 rows shift it by (6 - 4) >> 1
        // = 1 cell.
        gridY = ((short) ((BOARD_TOP + (((6 - gridRows) >> 1) * cellHeight))));
        // The margins are sized for a 6 × 6 grid of the chosen cell size, whatever the actual rows
        // and columns.
        int margin = ((bodyWidth - (cellWidth * 6)) >> 1) + 1;
        setMargins(margin, (((bodyWidth - (cellWidth * 6)) - margin) + 2), BOARD_TOP,
                (((bodyHeight - (cellHeight * 6)) - BOARD_TOP) + 2));
        // Lays the memory cards out in row-major order, matching the index the cursor selects.
        int index = 0;
        for (int i = 0; i < gridRows; i++) {
            for (int j = 0; j < gridColumns; j++) {
                memoryCards[index].position.x = gridX + (j * cellWidth);
                memoryCards[index].position.y = gridY + (i * cellHeight);
                memoryCards[index].width = cellWidth;
                memoryCards[index].height = cellHeight;
                index++;
            }
        }
        Engine.setActions((byte) 2, (byte) -1);
    }

    /**
     * Advances the memory game by one frame. The shared cursor is updated from Engine.frameDelta
     * every frame.
     */
    private void updateBoardState(int delta) {
        Engine.sequencer.update(Engine.frameDelta);
        switch (roundState) {
            case -1:
                if (engine.isFadeDone()) {
                    roundState = 0;
                    inPlay = false;
                    return;
                }
                break;
            case 0:
                if (!engine.isHintShown(3)) {
                    engine.setHintShown(3);
                    roundState = 1;
                    return;
                }
                roundState = 3;
                return;
            case 1:
                introMarker.update(Engine.frameDelta);
                if (Engine.isKeyPressed(5)) {
                    roundState = 3;
                    return;
                }
                break;
            case 2:
                roundState = 3;
                return;
            case 3:
                // Both picks start at cellCount, which means nothing is picked yet.
                firstPick = secondPick = cellCount;
                currentPlayer = 0;
                cursorRow = 0;
                cursorColumn = 0;
                Engine.setActions((byte) 2, (byte) -1);
                // fall through
            case 4:
                cursorPulse.reset();
                cursorPulse.rewind();
                roundState = 5;
                return;
            case 5: {
                roundClock.update(delta);
                elapsedSeconds = roundClock.getFilled() / 1000;
                roundSeconds = elapsedSeconds;
                inPlay = true;
                for (int i = 0; i < cellCount; i++) {
                    memoryCards[i].update(delta);
                }
                // cellCount here means no card was chosen this frame. Only a confirm press after
                // the cursor has moved sets a real index.
                byte newIndex = cellCount;
                if (Engine.isKeyPressed(3)) {
                    // Cursor movement wraps: left from column 0 goes to the last column, and up
                    // from row 0 goes to the last row.
                    if (cursorColumn > 0) {
                        cursorColumn--;
                    } else {
                        cursorColumn = ((byte) (gridColumns - 1));
                    }
                    cursorShown = true;
                    cursorPulse.reset();
                    cursorPulse.rewind();
                } else if (Engine.isKeyPressed(4)) {
                    if (cursorColumn < (gridColumns - 1)) {
                        cursorColumn++;
                    } else {
                        cursorColumn = 0;
                    }
                    cursorShown = true;
                    cursorPulse.reset();
                    cursorPulse.rewind();
                } else if (Engine.isKeyPressed(1)) {
                    if (cursorRow > 0) {
                        cursorRow--;
                    } else {
                        cursorRow = ((byte) (gridRows - 1));
                    }
                    cursorShown = true;
                    cursorPulse.reset();
                    cursorPulse.rewind();
                } else if (Engine.isKeyPressed(2)) {
                    if (cursorRow < (gridRows - 1)) {
                        cursorRow++;
                    } else {
                        cursorRow = 0;
                    }
                    cursorShown = true;
                    cursorPulse.reset();
                    cursorPulse.rewind();
                } else if (Engine.isKeyPressed(5)) {
                    // the first press only shows the cursor
                    if (!cursorShown) {
                        cursorShown = true;
                    } else {
                        // Example with 4 columns: row 2, column 1 gives index 9.
                        newIndex = ((byte) (cursorRow * gridColumns + cursorColumn));
                    }
                    cursorPulse.reset();
                    cursorPulse.rewind();
                }
                // Only a face-down card (state 0) is flipped. Choosing a card that is already up
                // is ignored.
                if (newIndex < cellCount && memoryCards[newIndex].state == 0) {
                    memoryCards[newIndex].startShrink();
                    if (firstPick >= cellCount) {
                        engine.playSoundEffect(26);
                        firstPick = newIndex;
                    } else {
                        secondPick = newIndex;
                        roundState = 6;
                        // The 1 s timer is only armed here. State 6 starts it, and only for a
                        // mismatch.
                        mismatchTimer.stop();
                        mismatchTimer.setMaximum(1000);
                        moveCount++;
                        if (memoryCards[firstPick].spriteIndex == memoryCards[secondPick].spriteIndex) {
                            // Counts matches in a row, and a mismatch resets it. The third in a
                            // row queues bonus id 16 once, unless that flag is already set or
                            // pending or the round is practice.
                            matchStreak++;
                            if (!Engine.isInTable((byte) 16) && !engine.hasAchievement((byte) 16)
                                    && matchStreak == 3
                                    && !practiceRound) {
                                engine.unlockAchievement((byte) 16);
                                unlockQueue[unlockCount++] = 16;
                            }
                            // Moves the shared cursor marker onto the second card of the match.
                            Engine.sequencer.play(0, 1);
                            Engine.sequencer.setFrame(0);
                            Engine.sequencer.offsetX = memoryCards[secondPick].position.x;
                            Engine.sequencer.offsetY = memoryCards[secondPick].position.y;
                            engine.playSoundEffect(25);
                            pairCount++;
                        } else {
                            matchStreak = 0;
                            engine.playSoundEffect(34);
                        }
                    }
                }
                if (cursorShown) {
                    cursorPulse.tick(delta, null);
                    return;
                }
                break;
            }
            case 6:
                roundClock.update(delta);
                // A running timer means a mismatch: when it ends both cards are turned back and
                // play resumes. Otherwise the game waits until both cards finish flipping (state
                // 1) before judging the pair.
                if (mismatchTimer.isActive()) {
                    mismatchTimer.update(delta);
                    if (mismatchTimer.isComplete()) {
                        memoryCards[firstPick].startExpand();
                        memoryCards[secondPick].startExpand();
                        firstPick = secondPick = cellCount;
                        roundState = 5;
                    }
                } else if (memoryCards[firstPick].state == 1 && memoryCards[secondPick].state == 1) {
                    if (memoryCards[firstPick].spriteIndex == memoryCards[secondPick].spriteIndex) {
                        // A matched pair fades to the active player's colour over 500 ms.
                        Color color = currentPlayer == 0 ? Gauge.lightBlue : Gauge.darkBlue;
                        Sprite flash;
                        memoryCards[firstPick].startEffect(
                                flash = new Sprite(memoryCards[firstPick].borderColor, color, 500));
                        flash.rewind();
                        Sprite secondFlash;
                        memoryCards[secondPick].startEffect(
                                secondFlash = new Sprite(memoryCards[secondPick].borderColor, color, 500));
                        secondFlash.rewind();
                        firstPick = secondPick = cellCount;
                        roundState = 7;
                        // The game is won (state 7) only if no card is face down (state 0) or in
                        // state 2. Otherwise play continues.
                        for (int i = 0; i < cellCount; i++) {
                            if (memoryCards[i].state == 0 || memoryCards[i].state == 2) {
                                roundState = 5;
                                break;
                            }
                        }
                    } else {
                        mismatchTimer.start();
                    }
                }
                for (int i = 0; i < cellCount; i++) {
                    memoryCards[i].update(delta);
                }
                break;
            case 7: {
                roundWon = true;
                // Paints every card in the winner's colour before the result is shown.
                Color color = currentPlayer == 0 ? Gauge.lightBlue : Gauge.darkBlue;
                for (int i = 0; i < cellCount; i++) {
                    memoryCards[i].borderColor = color;
                }
                engine.playSound(11);
                memoryResult = Engine.getString(233);
                wonLastRound = true;
                roundState = 9;
                return;
            }
            case 8:
                memoryResult = Engine.getString(20);
                wonLastRound = false;
                roundState = 9;
                return;
            case 9: {
                inPlay = false;
                recordStats();
                String[] lines;
                (lines = new String[6])[0] = Engine.getString(190);
                lines[1] = memoryResult;
                lines[2] = Engine.getString(15);
                lines[3] = Engine.formatTime(roundSeconds);
                // The memory game keeps its best time in engine.roundBestTimes[3], merged the same way as
                // the puzzle's.
                if (!practiceRound && roundWon) {
                    engine.roundBestTimes[3] = ((short) (engine.roundBestTimes[3] == 0
                            ? roundSeconds : Engine.min(engine.roundBestTimes[3], roundSeconds)));
                    lines[4] = Engine.getString(177);
                    lines[5] = Engine.formatTime(engine.roundBestTimes[3]);
                }
                engine.setupChoices(lines, null);
                roundState = 10;
                Engine.setActions((byte) 2, (byte) -1);
                return;
            }
            case 10:
                // State 10 waits for the message to close and restarts the engine. State 12 leaves
                // the screen once it is ready.
                if (Engine.isPanelClosed()) {
                    engine.fadeOut();
                    roundState = 12;
                    return;
                }
                break;
            case 12:
                if (engine.isFadeDone()) {
                    leaveGame();
                }
                break;
            default:
                break;
        }
    }

/**
 * Runs a grid game of hidden mines on a scrollable board, plus a separate painter for a fixed 6x6
 * board of pieces. buildMineField builds the cells, places the mines, computes the hints and adds the
 * scroll bars. layoutBoard must run after buildMineField, because it sizes and positions the cells and
 * scroll bars that buildMineField creates. updateGame and paintGame run every frame and both branch on
 * the shared state field, so the same state decides the logic and the drawing. Cell indexes are
 * row-major throughout, so the cursor, reveal and layout all agree on which cell is which.
 */


    /**
     * Paints the fixed 6x6 piece board: the outline, the background tiles, the pieces, the pulsing
     * cursor and the overlays chosen by state. The outline is centred in the area at y = 14, one
     * pixel outside the tiles that start at y = 15.
     */
    private void paintGrid(Painter painter) {
        paintBackdrop(painter);
        painter.setColor(0);
        painter.drawRect(this.bodyX + (this.bodyWidth - this.cellWidth * 6 >> 1) - 1, 14, this.cellWidth * 6 + 2,
                this.cellHeight * 6 + 2);
        int y = BOARD_TOP;
        // firstRow and lastRow bound the band of grid rows for the board's rows. With rows = 4,
        // firstRow = (6 - 4) >> 1 = 1 and lastRow = 1 + 4 - 1 = 4. Rows inside the band get tiles
        // only when columns < 6; rows outside it always get tiles.
        int firstRow = 6 - this.gridRows >> 1;
        int lastRow = firstRow + this.gridRows - 1;
        // 6x6 background grid around the playing field
        for (int gridRow = 0; gridRow < 6; gridRow++) {
            if (gridRow >= firstRow && gridRow <= lastRow) {
                if (this.gridColumns < 6) {
                    int x = this.bodyX + (this.bodyWidth - this.cellWidth * 6 >> 1);
                    for (int gridColumn = 0; gridColumn < 6; gridColumn++) {
                        if (painter.intersectsClip(x, y, x + this.cellWidth, y + this.cellHeight)) {
                            Gauge.drawShadedBox(painter, new Point(x, y), this.cellWidth, this.cellHeight, Gauge.brickRed);
                        }
                        x += this.cellWidth;
                    }
                }
            } else {
                int x = this.bodyX + (this.bodyWidth - this.cellWidth * 6 >> 1);
                for (int gridColumn = 0; gridColumn < 6; gridColumn++) {
                    if (painter.intersectsClip(x, y, x + this.cellWidth, y + this.cellHeight)) {
                        Gauge.drawShadedBox(painter, new Point(x, y), this.cellWidth, this.cellHeight, Gauge.brickRed);
                    }
                    x += this.cellWidth;
                }
            }
            y += this.cellHeight;
        }
        // Only pieces whose cell rectangle meets the current clip are painted, which keeps partial
        // repaints cheap.
        for (int i = 0; i < this.cellCount; i++) {
            if (painter.intersectsClip(this.memoryCards[i].getX(0), this.memoryCards[i].getY(0),
                    this.memoryCards[i].getX(0) + this.cellWidth, this.memoryCards[i].getY(0) + this.cellHeight)) {
                this.memoryCards[i].paint(painter);
            }
        }
        if (this.cursorShown && this.cursorPulse.isActive() && this.roundState == 5) {
            // Border thickness follows the average of the pulse coordinates divided by 128, and is
            // never below 1. For an average of 300, 300 >> 7 = 2, so two nested rectangles are
            // drawn, each inset by k pixels and 2k pixels smaller.
            int pulse = engine.screenSize.x + engine.screenSize.y >> 1;
            int thickness = Engine.max(pulse >> 7, 1);
            for (int k = 0; k < thickness; k++) {
                painter.setRgbColor(this.currentPlayer == 0 ? Gauge.gold : Gauge.crimson);
                painter.drawRect(this.gridX + this.cursorColumn * this.cellWidth + k,
                        this.gridY + this.cursorRow * this.cellHeight + k,
                        this.cellWidth - (k << 1), this.cellHeight - (k << 1));
            }
        }
        Engine.sequencer.draw();
        if (this.roundState == 10) {
            engine.renderPanel(painter);
        } else if (this.inPlay) {
            // The HUD shows the score and moves on one line, and the label and elapsed round
            // seconds below it. The state 10 popup replaces the HUD.
            Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(159) + String.valueOf(this.moveCount), 135, 197, 24);
            Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(90) + String.valueOf(this.pairCount), 185, 197, 20);
            Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(14), 164, 212, 24);
            Engine.textSprite.drawString(Engine.graphicsContext, Engine.formatTime(this.roundClock.getFilled() / 1000), 161, 212, 20);
        }
        // Help overlay: it darkens the whole screen, draws the title and wrapped text, and returns
        // early so the state 12 blackout never covers it.
        if (this.roundState == 1) {
            Engine.fillTranslucent(0, 0, 320, 240, 0, 192);
            Engine.menuSprite.setPalette(1);
            Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(5), 160, 15, 17);
            Engine.menuSprite.setPalette(0);
            String text = Engine.getString(222);
            short[] lines = Engine.menuSprite.wrapText(text, 300, false);
            Engine.menuSprite.drawPage(Engine.graphicsContext, text, lines, 160, 40, 0, -1, 17, -1);
            // wrap returns the line count in element 0.
            short lineCount = lines[0];
            // The indicator sits 8 pixels below the text block. For example, 3 lines of height 16
            // with a gap of 2 give 40 + 48 + 4 + 8 = 100.
            int indicatorY = 40 + (lineCount * Engine.menuSprite.getLineHeight()
                    + (lineCount - 1) * Engine.menuSprite.getLineSpacing()) + 8;
            this.introMarker.offsetX = 160;
            this.introMarker.offsetY = indicatorY;
            this.introMarker.draw();
            engine.drawBlinkingLabel(Engine.graphicsContext, Engine.getString(209), 160, 216, 3);
            return;
        }
        // Once the fade-out finishes in state 12, the screen is filled black.
        if (this.roundState == 12 && engine.isFadeDone()) {
            painter.setColor(0);
            painter.fillRect(0, 0, 320, 240);
        }
    }

    /**
     * Shuffles the first count entries of values in place with count random pair swaps; indices
     * come from Engine.randomInt(count). A count of 0 changes nothing, and a draw where both indices
     * match is skipped.
     */
    private static void shuffle(byte[] values, int count) {
        for (int n = 0; n < count; n++) {
            int first = Engine.randomInt(count);
            int second = Engine.randomInt(count);
            if (first != second) {
                byte swap = values[first];
                values[first] = values[second];
                values[second] = swap;
            }
        }
    }

    /**
     * Resets the round and builds a new board for the current level. Afterwards layoutBoard
     * must run before the cells can be painted.
     */
    private void buildMineField() {
        this.inPlay = false;
        this.elapsedSeconds = 0;
        initHud(false, false, 0, 0);
        String title = Engine.getString(6);
        tooltipBox.setText(title);
        // pauseBox is created here but only started in state 4, while scoreTitleBox runs from zero
        // right away.
        this.pauseBox = new Gauge(0, 0);
        this.scoreTitleBox = new Gauge(0, 0);
        this.scoreTitleBox.setMaximum(0);
        this.scoreTitleBox.start();
        // gameLevel must be 1 or more, because each table is read at gameLevel - 1.
        this.gridColumns = questionsPerLevel[this.gameLevel - 1];
        this.gridRows = answersPerLevel[this.gameLevel - 1];
        // For example, a 9x9 level with 10 mines gives 81 cells, 10 flags and 71 safe cells to
        // reveal.
        this.mineCellCount = (short) (this.gridColumns * this.gridRows);
        this.mineCount = pointsPerLevel[this.gameLevel - 1];
        totalScore = this.mineCount;
        this.safeCellsLeft = (short) (this.mineCellCount - this.mineCount);
        this.scoreLines[0] = this.scoreLines[1] = (short) ((this.mineCount >> 1) + 1);
        engine.fadeIn();
        // State -1 holds the game in updateGame until the fade-in finishes.
        this.roundState = -1;
        this.cursorShown = true;
        this.cellAction = 0;
        this.markUsed = false;
        this.verticalBar = null;
        this.horizontalBar = null;
        new Point();
        add(this.boardView = new Screen(false), -52);
        // The cells must exist before any mine is placed. dumpBoard runs only after every
        // placeMine call, so each hint counts all the mines.
        this.mineCells = new Gauge[this.mineCellCount];
        for (int i = 0; i < this.mineCellCount; i++) {
            this.mineCells[i] = new Gauge(6, this.nameSheet, Engine.textSprite);
        }
        for (int i = 0; i < this.mineCount; i++) {
            placeMine();
        }
        dumpBoard();
        // The scroll bars are added to the board after the cells exist. layoutBoard gives them
        // their bounds.
        this.horizontalBar = new Gauge(2, true, (byte) 0, (byte) 12);
        this.verticalBar = new Gauge(2, false, (byte) 0);
        this.boardView.add(this.horizontalBar);
        this.boardView.add(this.verticalBar);
        tooltipBox.startEffect(this.flashEffect = new Sprite(600, 200, true));
        this.cursorPulse = new Sprite(0, 500, true);
    }

    /**
     * Sizes the cells and the board's viewport for the available area, then places every cell in
     * board content coordinates. Tall areas size the width first and short areas size the height
     * first.
     */
    private void layoutBoard() {
        if (this.bodyHeight >= this.bodyWidth) {
            // The cell width is the area width divided among the columns, clamped to the allowed
            // range. For an area 240 wide, 16 columns and a minimum of 20: 240/16 = 15 becomes 20,
            // so the content is 320 wide and the viewport is min(320, 240/20*20) = 240.
            this.cellWidth = (short) Engine.clamp(this.bodyWidth / this.gridColumns, cellWidth(), cursorWidth());
            this.boardView.contentWidth = this.cellWidth * this.gridColumns;
            this.boardView.width = Engine.min(this.boardView.contentWidth, this.bodyWidth / this.cellWidth * this.cellWidth);
            // In that example the offsets are 0 and -40, so the maximum, 0, puts the board at the
            // left edge of the area. A board narrower than the area is centred instead.
            this.boardView.position.x = this.bodyX + Engine.max(this.bodyWidth - this.boardView.width >> 1,
                    this.bodyWidth - this.boardView.contentWidth >> 1);
            // Ten rows are reserved from the area height. The viewport height is rounded down to
            // whole cells, and a quarter of the leftover height is used as the top offset.
            int available = this.bodyHeight - 10;
            this.cellHeight = (short) Engine.clamp((available - 10) / this.gridRows, cellHeight(), cursorHeight());
            this.boardView.contentHeight = this.cellHeight * this.gridRows;
            this.boardView.height = Engine.min(this.boardView.contentHeight, (available - 10) / this.cellHeight * this.cellHeight);
            int offset = (available - this.boardView.height) / 4;
            this.boardView.position.y = this.bodyY + offset;
        } else {
            int available = this.bodyHeight - 10;
            this.cellHeight = (short) Engine.clamp(available / this.gridRows, cellHeight(), cursorHeight());
            this.boardView.contentHeight = this.cellHeight * this.gridRows;
            // The second assignment to position.y is the one that takes effect; it centres the
            // board within 212 rows. Position x then centres it within 320 columns.
            this.boardView.position.y = this.bodyY + Engine.max(0, available - this.boardView.contentHeight >> 1);
            this.boardView.height = Engine.min(this.boardView.contentHeight, available);
            this.boardView.position.y = 212 - this.boardView.height >> 1;
            this.cellWidth = (short) Engine.clamp(this.bodyWidth / this.gridColumns, cellWidth(), cursorWidth());
            this.boardView.contentWidth = this.cellWidth * this.gridColumns;
            this.boardView.width = Engine.min(this.boardView.contentWidth, this.bodyWidth);
            this.boardView.position.x = 320 - this.boardView.width >> 1;
        }
        // Cells are laid out row-major, index = r * columns + c, which is the order state 7 uses
        // to turn the cursor into an index. Positions are content coordinates; paintGame applies
        // the scroll by translating.
        int index = 0;
        for (int r = 0; r < this.gridRows; r++) {
            for (int c = 0; c < this.gridColumns; c++) {
                this.mineCells[index].position.x = c * this.cellWidth + this.boardView.position.x;
                this.mineCells[index].position.y = r * this.cellHeight + this.boardView.position.y;
                this.mineCells[index].width = this.cellWidth;
                this.mineCells[index].height = this.cellHeight;
                index++;
            }
        }
        // The horizontal bar is a 5-pixel strip along the board's top edge, and the vertical bar
        // is 5 pixels wide against its right edge.
        this.horizontalBar.setRect(this.boardView.position.x, this.boardView.position.y, this.boardView.width, 5);
        this.verticalBar.setRect(this.boardView.position.x + this.boardView.width, this.boardView.position.y, 5,
                this.boardView.height);
        this.boardView.layout();
        Engine.setActions((byte) 2, (byte) -1);
    }

    /**
     * Advances one frame of the game state machine. The scroll bars update in every state so their
     * animation keeps running.
     */
    private void updateGame(int delta) {
        this.horizontalBar.update(delta);
        this.verticalBar.update(delta);
        switch (this.roundState) {
            case -1:
                if (engine.isFadeDone()) {
                    this.roundState = 0;
                    this.inPlay = false;
                    return;
                }
                break;
            case 0:
                // Help is shown only the first time; isHintShown(4) skips it on later games.
                if (!engine.isHintShown(4)) {
                    engine.setHintShown(4);
                    this.roundState = 1;
                    this.minesHelpPage = 0;
                    return;
                }
                this.roundState = 3;
                return;
            case 1:
                this.introMarker.update(Engine.frameDelta);
                if (Engine.isKeyPressed(5)) {
                    // Key 5 moves from the first help page to the second, and then into play.
                    if (this.minesHelpPage == 0) {
                        this.minesHelpPage = 1;
                        return;
                    }
                    this.roundState = 3;
                    return;
                }
                break;
            case 3:
                // State 3 resets the cursor and colour, then falls into state 4, which restarts
                // the cursor blink and the game timer. Both end in play.
                this.currentPlayer = 0;
                this.cursorRow = 0;
                this.cursorColumn = 0;
                this.firstReveal = true;
                Engine.setActions((byte) 2, (byte) -1);
                // falls through
            case 4:
                this.cursorPulse.reset();
                this.cursorPulse.rewind();
                this.pauseBox.start();
                this.roundState = 5;
                return;
            case 5: {
                this.inPlay = true;
                this.pauseBox.update(delta);
                this.elapsedSeconds = this.pauseBox.getFilled() / 1000;
                // While any key is held, the pressed flag is ignored, so a held key moves the
                // cursor only when more than 200 ms have passed since the last move.
                boolean pressed = Engine.isDirectionKey(Engine.findPressedKey());
                boolean held;
                if (held = Engine.isDirectionKey(Engine.findHighestSetBit())) {
                    pressed = false;
                }
                // held keys repeat at most every 200 ms
                if (pressed || held && System.currentTimeMillis() - this.lastMoveTime > 200L) {
                    this.lastMoveTime = System.currentTimeMillis();
                    // Direction codes 3, 7 and 13 move left, and 4, 9 and 15 move right. The
                    // vertical test uses 1, 7 and 9 for up and 2, 13 and 15 for down, so 7, 9, 13
                    // and 15 act as diagonals. Moving past an edge wraps to the opposite side.
                    if (!Engine.isButtonHeld(3) && !Engine.isButtonHeld(7) && !Engine.isButtonHeld(13)) {
                        if (Engine.isButtonHeld(4) || Engine.isButtonHeld(9) || Engine.isButtonHeld(15)) {
                            if (this.cursorColumn < this.gridColumns - 1) {
                                this.cursorColumn++;
                            } else {
                                this.cursorColumn = 0;
                            }
                            this.cursorShown = true;
                            this.cursorPulse.reset();
                            this.cursorPulse.rewind();
                        }
                    } else {
                        if (this.cursorColumn > 0) {
                            this.cursorColumn--;
                        } else {
                            this.cursorColumn = (byte) (this.gridColumns - 1);
                        }
                        this.cursorShown = true;
                        this.cursorPulse.reset();
                        this.cursorPulse.rewind();
                    }
                    if (!Engine.isButtonHeld(1) && !Engine.isButtonHeld(7) && !Engine.isButtonHeld(9)) {
                        if (Engine.isButtonHeld(2) || Engine.isButtonHeld(13) || Engine.isButtonHeld(15)) {
                            if (this.cursorRow < this.gridRows - 1) {
                                this.cursorRow++;
                            } else {
                                this.cursorRow = 0;
                            }
                            this.cursorShown = true;
                            this.cursorPulse.reset();
                            this.cursorPulse.rewind();
                        }
                    } else {
                        if (this.cursorRow > 0) {
                            this.cursorRow--;
                        } else {
                            this.cursorRow = (byte) (this.gridRows - 1);
                        }
                        this.cursorShown = true;
                        this.cursorPulse.reset();
                        this.cursorPulse.rewind();
                    }
                }
                if (this.cursorShown) {
                    this.cursorPulse.tick(delta, null);
                    // The scroll step is worked out from the cursor cell and the current scroll,
                    // and the view moves by it, so it settles once the step is 0.
                    // For column 5, cell width 20, scroll 0 and viewport width 160: 100 + 40 - (0
                    // + 80) = 60.
                    Point target = new Point(
                            this.cursorColumn * this.cellWidth + (this.cellWidth << 1)
                                    - (this.boardView.scroll.x + (this.boardView.width >> 1)),
                            this.cursorRow * this.cellHeight + (this.cellHeight << 1)
                                    - (this.boardView.scroll.y + (this.boardView.height >> 1)));
                    this.boardView.scrollTo(this.boardView.scroll.x + target.x,
                            this.boardView.scroll.y + target.y);
                }
                // Key 5 reveals, key 16 toggles a flag and key 17 toggles the question mark. Each
                // one records the action and hands it to state 7, so at most one is applied per
                // frame.
                if (Engine.isKeyPressed(5)) {
                    this.cellAction = 0;
                    this.roundState = 7;
                    return;
                }
                if (Engine.isKeyPressed(16)) {
                    this.cellAction = 1;
                    this.roundState = 7;
                    return;
                }
                if (Engine.isKeyPressed(17)) {
                    this.cellAction = 2;
                    this.roundState = 7;
                    return;
                }
                if (Engine.isKeyPressed(17)) {
                    this.cellAction = 2;
                    this.roundState = 7;
                    return;
                }
                break;
            }
            case 7: {
                // The state is set back to play before acting, so reveal can replace it with 10 on
                // a loss, and the win check can replace it with 8.
                this.roundState = 5;
                int index;
                // The index is row-major. With 9 columns, row 2 and column 2 give 20, and reveal
                // gets 20 % 9 = 2 and 20 / 9 = 2 back.
                if ((index = this.cursorRow * this.gridColumns + this.cursorColumn) >= 0 && index < this.mineCellCount) {
                    switch (this.cellAction) {
                        case 0:
                            // Cells with status 4, 5 or 1 are not revealed, so a flagged cell can
                            // never be opened by accident.
                            if (this.mineCells[index].state != 4 && this.mineCells[index].state != 5
                                    && this.mineCells[index].state != 1) {
                                reveal(index % this.gridColumns, index / this.gridColumns);
                                if (this.roundState == 10) {
                                    engine.playSoundEffect(24);
                                } else {
                                    engine.playSoundEffect(19);
                                }
                                // When the last safe cell is revealed, every cell whose status is
                                // not 1 is given status 4, the same status as a colour-0 flag.
                                if (this.safeCellsLeft == 0) {
                                    for (int i = 0; i < this.mineCellCount; i++) {
                                        if (this.mineCells[i].state != 1) {
                                            this.mineCells[i].state = 4;
                                        }
                                    }
                                    this.roundState = 8;
                                }
                            }
                            break;
                        case 1:
                            // A plain or question-marked cell becomes a flag in the current colour
                            // and uses one flag. A flag of either colour becomes plain again and
                            // returns its flag.
                            switch (this.mineCells[index].state) {
                                case 0:
                                case 6:
                                    totalScore--;
                                    this.markUsed = true;
                                    engine.playSoundEffect(32);
                                    this.mineCells[index].state = this.currentPlayer == 0 ? (byte) 4 : (byte) 5;
                                    break;
                                case 4:
                                case 5:
                                    this.mineCells[index].state = 0;
                                    totalScore++;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            // The question mark cycles a plain cell to 6 and back. A colour-0 flag
                            // turned into a question mark returns its flag; a status 5 flag is
                            // left unchanged.
                            switch (this.mineCells[index].state) {
                                case 0:
                                    this.markUsed = true;
                                    this.mineCells[index].state = 6;
                                    engine.playSoundEffect(33);
                                    break;
                                case 4:
                                    this.markUsed = true;
                                    this.mineCells[index].state = 6;
                                    totalScore++;
                                    engine.playSoundEffect(33);
                                    break;
                                case 6:
                                    this.mineCells[index].state = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
            case 8:
                this.roundWon = true;
                engine.playSound(11);
                this.minesResult = Engine.getString(233);
                wonLastRound = true;
                this.roundState = 11;
                return;
            case 10:
                engine.playSound(10);
                this.minesResult = Engine.getString(162);
                wonLastRound = false;
                this.roundState = 11;
                return;
            // Builds the result popup. Entries 4 and 5 stay null unless a non-practice game was won.
            case 11: {
                this.inPlay = false;
                roundSeconds = this.pauseBox.getFilled() / 1000;
                recordStats();
                String[] lines = new String[6];
                lines[0] = Engine.getString(190);
                lines[1] = this.minesResult;
                lines[2] = Engine.getString(15);
                lines[3] = Engine.formatTime(roundSeconds);
                if (!this.practiceRound && this.roundWon) {
                    // A stored best time of 0 means none has been recorded yet. A stored 0 and a
                    // finish of 95 store 95; a stored 80 and a finish of 95 keep 80.
                    engine.roundBestTimes[4] = (short) (engine.roundBestTimes[4] == 0 ? roundSeconds
                            : Engine.min(engine.roundBestTimes[4], roundSeconds));
                    lines[4] = Engine.getString(177);
                    lines[5] = Engine.formatTime(engine.roundBestTimes[4]);
                }
                engine.setupChoices(lines, null);
                this.roundState = 12;
                Engine.setActions((byte) 2, (byte) -1);
                return;
            }
            case 12:
                if (Engine.isPanelClosed()) {
                    engine.fadeOut();
                    this.roundState = 14;
                    return;
                }
                break;
            case 13:
                this.pauseBox.update(delta);
                if (Engine.isKeyPressed(19) && this.pauseBox.isComplete()) {
                    ((Entity) null).visible = false;
                    this.boardView.visible = true;
                    this.pauseBox.setMaximum(this.gameLevel == 2 ? 10000 : this.gameLevel == 3 ? 15000 : 20000);
                    this.pauseBox.start();
                    this.roundState = 5;
                    return;
                }
                break;
            // Once the fade-out ends, a loss offers the closing dialog when the game was practice or
            // completion is not 100. Any other result leaves the game directly.
            case 14:
                this.horizontalBar.visible = false;
                this.verticalBar.visible = false;
                if (engine.isFadeDone()) {
                    if (!wonLastRound && (this.practiceRound || completionPercent != 100)) {
                        engine.setupOptions(Engine.getString(213), engine.yesNoIds, 0);
                        Engine.setActions((byte) 0, (byte) -1);
                        this.roundState = 15;
                        this.promptOpen = true;
                        return;
                    }
                    leaveGame();
                    return;
                }
                break;
            case 15:
                handleDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Draws the board through a clipped, scrolled viewport, then the scroll bars, the cursor, the
     * overlays for the current state and the HUD. State 15 draws only the dialog over a solid
     * fill.
     */
    private void paintGame(Painter painter) {
        if (this.roundState == 15) {
            painter.setColor(2771578);
            painter.fillRect(0, 0, 320, 240);
            engine.drawOptions();
            return;
        }
        // The clip is the board's viewport and the translation subtracts the scroll, so cells at
        // content coordinates appear shifted. The translation is undone before the clip is popped,
        // keeping the two stacks balanced.
        painter.pushClip(this.boardView.getX(0), this.boardView.getY(0), this.boardView.width, this.boardView.height);
        painter.translate(-this.boardView.scroll.x, -this.boardView.scroll.y);
        // Only cells that meet the clip are painted, so a large board costs only what is visible.
        for (int i = 0; i < this.mineCellCount; i++) {
            if (painter.intersectsClip(this.mineCells[i].getX(0), this.mineCells[i].getY(0),
                    this.mineCells[i].getX(0) + this.cellWidth, this.mineCells[i].getY(0) + this.cellHeight)) {
                this.mineCells[i].paintCell(painter);
            }
        }
        painter.translate(this.boardView.scroll.x, this.boardView.scroll.y);
        painter.popClip();
        if (this.horizontalBar.visible) {
            this.horizontalBar.paint(painter);
        }
        if (this.verticalBar.visible) {
            this.verticalBar.paint(painter);
        }
        // The colour is copied component by component into cursorColor, which keeps its own object
        // and is used for the cursor frame below.
        Color color = this.currentPlayer == 0 ? Gauge.gold : Gauge.crimson;
        this.cursorColor.red = color.red;
        this.cursorColor.green = color.green;
        this.cursorColor.blue = color.blue;
        switch (this.roundState) {
            case 1: {
                Engine.fillTranslucent(0, 0, 320, 240, 0, 192);
                Engine.menuSprite.setPalette(1);
                Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(6), 160, 15, 17);
                Engine.menuSprite.setPalette(0);
                Engine.menuSprite.lineSpacing = 4;
                // The first help page has no indicator; the second puts it 25 pixels below its
                // wrapped text.
                if (this.minesHelpPage == 0) {
                    String text = Engine.getString(223);
                    short[] lines = Engine.menuSprite.wrapText(text, 300, false);
                    Engine.menuSprite.drawPage(Engine.graphicsContext, text, lines, 160, 40, 0, -1, 17, -1);
                } else {
                    String text = Engine.getString(224);
                    short[] lines = Engine.menuSprite.wrapText(text, 300, false);
                    Engine.menuSprite.drawPage(Engine.graphicsContext, text, lines, 160, 40, 0, -1, 17, -1);
                    short lineCount = lines[0];
                    int indicatorY = 40 + (lineCount * Engine.menuSprite.getLineHeight()
                            + (lineCount - 1) * Engine.menuSprite.getLineSpacing()) + 25;
                    this.introMarker.offsetX = 160;
                    this.introMarker.offsetY = indicatorY;
                    this.introMarker.draw();
                }
                engine.drawBlinkingLabel(Engine.graphicsContext, Engine.getString(209), 160, 216, 3);
                break;
            }
            case 5:
                if (this.cursorShown && this.cursorPulse.isActive()) {
                    // The frame is one pixel thick for every 20 pixels of cell width, with a
                    // minimum of 1; a 45-pixel cell gives 2. It is clipped to the viewport so a
                    // partly scrolled cell is cut off at the board edge.
                    int thickness = Engine.max(1, this.cellWidth / 20);
                    painter.setRgbColor(this.cursorColor);
                    painter.pushClip(this.boardView.position.x, this.boardView.position.y, this.boardView.width, this.boardView.height);
                    Engine.drawFrame(this.boardView.position.x - this.boardView.scroll.x + this.cursorColumn * this.cellWidth,
                            this.boardView.position.y - this.boardView.scroll.y + this.cursorRow * this.cellHeight,
                            this.cellWidth, this.cellHeight, thickness, thickness, thickness, thickness);
                    painter.popClip();
                }
                break;
            case 14:
                if (engine.isFadeDone()) {
                    painter.setColor(0);
                    painter.fillRect(0, 0, 320, 240);
                }
                break;
            default:
                break;
        }
        // The result popup replaces the HUD and returns before it is drawn.
        if (this.roundState == 12) {
            engine.renderPanel(painter);
            return;
        }
        if (this.inPlay) {
            // The HUD shows elapsed seconds on the left and flags left on the right.
            Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(14) + Engine.formatTime(this.elapsedSeconds), 30, 212, 20);
            Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(13) + String.valueOf(totalScore), 290, 212, 24);
        }
    }

/*
 * Runs the in-game screen shared by several mini-games, chosen by the static screenMode. Ids 0–4
 * each have their own code path, and ids 5–14 share one puzzle path that uses nameIndex = id − 5.
 * startGame records the mode and difficulty and starts a transition. recordStats updates counters,
 * unlocks, bonus progress and the list of newly set achievement bits, then saves. leaveGame and
 * handleDialog use that list's count to pick the next transition, and releaseGame and resumeMusic
 * branch per game on the same id. Static fields such as engine, tooltipBox, markerCursors and
 * digitSheet are shared by all instances, so they outlive any single screen.
 */

    /**
     * The border is one twentieth of the frame width, never below 1, and is added on both sides.
     * For example, a frame 30 wide gives 30/20 = 1, so 32, and a frame 60 wide gives a border of
     * 3, so 66.
     */
    private int cellWidth() {
        int border = Engine.max(1, nameSheet.getFrameWidth(0) / 20);
        return nameSheet.getFrameWidth(0) + (border << 1);
    }

    /**
     * The border comes from the frame width, not the height, so every side of a cell gets the same
     * border.
     */
    private int cellHeight() {
        int border = Engine.max(1, nameSheet.getFrameWidth(0) / 20);
        return nameSheet.getFrameHeight(0) + (border << 1);
    }

    /**
     * Multiplying by 5 and shifting right by 1 gives two and a half frame widths using integer
     * maths, so a frame 30 wide gives 75.
     */
    private int cursorWidth() {
        return nameSheet.getFrameWidth(0) * 5 >> 1;
    }

    private int cursorHeight() {
        return nameSheet.getFrameHeight(0) * 5 >> 1;
    }

    // Puts a mine on a random free cell and raises the counts of its neighbours.
    private void placeMine() {
        // Picks random cells until one holds 8 or less, because values above 8 mark mines. At
        // least one such cell must exist, or this loop never ends.
        int index;
        do {
            index = Engine.randomInt(mineCellCount);
        } while (mineCells[index].decoration > 8);
        int col = index % gridColumns;
        int row = index / gridColumns;
        // The loop below also visits this cell at dx = dy = 0, so a new mine ends at 10.
        // Neighbouring mines are raised as well and stay above 8.
        mineCells[index].decoration = 9;
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                // The bounds check keeps an edge cell from spilling into the next or previous row.
                // For example, at col 0 the dx = −1 neighbour is skipped.
                if (col + dx >= 0 && col + dx < gridColumns && row + dy >= 0 && row + dy < gridRows) {
                    mineCells[index + dx + dy * gridColumns].decoration++;
                }
            }
        }
    }

    private void dumpBoard() {
        for (int row = 0; row < gridRows; row++) {
            String line = "";
            for (int col = 0; col < gridColumns; col++) {
                line = new StringBuffer().append(line).append(" ").append(mineCells[row * gridColumns + col].decoration).toString();
            }
        }
    }

    /**
     * Reveals one cell, using row-major indexing (index = row * columns + col). It returns at once
     * for a cell already at status 1, which is what stops the flood fill from looping.
     */
    private void reveal(int col, int row) {
        int index = row * gridColumns + col;
        if (mineCells[index].state == 1) {
            return;
        }
        // The cell is marked before any recursion, so neighbours that reach back to it return at
        // once.
        mineCells[index].state = 1;
        if (mineCells[index].decoration > 8) {
            // Hitting a mine after the first reveal sets state 10 and returns without touching
            // safeCellsLeft.
            if (!firstReveal) {
                roundState = 10;
                return;
            }
            // The first reveal never hits a mine: the mine is moved elsewhere.
            placeMine();
            dumpBoard();
            int mineCol = index % gridColumns;
            int mineRow = index / gridColumns;
            // Recounts this cell from zero: each neighbouring mine adds one, and each plain
            // neighbour drops one because this cell is no longer a mine. For example, a corner
            // cell with one mine neighbour and two plain ones ends at 1, and the two plain cells
            // each lose 1.
            mineCells[index].decoration = 0;
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if ((dy != 0 || dx != 0) && mineCol + dx >= 0 && mineCol + dx < gridColumns && mineRow + dy >= 0 && mineRow + dy < gridRows) {
                        int neighbour = index + dx + dy * gridColumns;
                        if (mineCells[neighbour].decoration > 8) {
                            mineCells[index].decoration++;
                        } else {
                            mineCells[neighbour].decoration--;
                        }
                    }
                }
            }
            // Both branches lower safeCellsLeft once per newly revealed safe cell.
            safeCellsLeft--;
            engine.playSoundEffect(19);
        } else {
            safeCellsLeft--;
        }
        // A zero cell has no mine next to it, so recursive reveals from here never reach the mine
        // branch, even while firstReveal is still true. Neighbours at status 4 are left alone.
        if (mineCells[index].decoration == 0) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (col + dx >= 0 && col + dx < gridColumns && row + dy >= 0 && row + dy < gridRows && (dx != 0 || dy != 0)
                            && mineCells[(row + dy) * gridColumns + col + dx].state != 4) {
                        reveal(col + dx, row + dy);
                    }
                }
            }
        }
        // Cleared only after the whole flood fill, so every nested call above still saw the
        // first-reveal value.
        firstReveal = false;
    }

    private void showGameOver() {
        showResults(false);
    }

    /**
     * Sets state 5 and passes the index of stage.captured to engine.setupUnits, or −1 when nothing
     * is captured. If captured is not among the first unitCount units, the scan stops at
     * unitCount and that index is passed.
     */
    private void showResults(boolean animate) {
        roundState = 5;
        if (stage.captured == null) {
            engine.setupUnits(stage.units, stage.unitCount, -1, animate);
        } else {
            int capturedIndex;
            for (capturedIndex = 0; capturedIndex < stage.unitCount && stage.captured != stage.units[capturedIndex]; capturedIndex++) {}
            engine.setupUnits(stage.units, stage.unitCount, capturedIndex, animate);
        }
        engine.playSoundEffect(17);
        // Challenge mode shows indicator (2, 3), and every other case shows (2, 1).
        if (messageVisible) {
            Engine.setActions((byte) 2, (byte) 3);
            return;
        }
        Engine.setActions((byte) 2, (byte) 1);
    }

    /**
     * Frees what the current game holds, case by case, and always ends with restart(). The puzzle
     * ids 5–14 share one path that calls freeResources only when Engine.isStorageReady(0) is false, then
     * asks for garbage collection.
     */
    private void releaseGame() {
        switch (screenMode) {
            case 0:
                engine.stopAudio();
                boardSheet = null;
                if (tooltipBox != null) {
                    tooltipBox.dispose();
                }
                if (boardTexts != null) {
                    // Walks a fixed nine entries, so boardTexts must have at least nine slots.
                    for (int i = 0; i < 9; i++) {
                        if (boardTexts[i] != null) {
                            boardTexts[i].dispose();
                        }
                    }
                }
                break;
            case 1:
                engine.stopAudio();
                if (tooltipBox != null) {
                    tooltipBox.dispose();
                }
                if (stage != null) {
                    stage.unloadResources();
                    stage = null;
                }
                if (particles != null) {
                    particles = null;
                }
                digitSheet = null;
                introMarker = null;
                particleSheet = null;
                break;
            case 2:
                engine.stopAudio();
                if (tooltipBox != null) {
                    tooltipBox.dispose();
                }
                puzzleTiles = null;
                homeTiles = null;
                snapshot = null;
                effect = null;
                digitSheet = null;
                selectCursor = null;
                dragCursor = null;
                pointerCursor = null;
                focusCursor = null;
                timerSheet = null;
                hintBox = null;
                break;
            case 3:
                engine.stopAudio();
                if (memoryCards != null) {
                    // Bounded by cellCount rather than the array length.
                    for (int i = 0; i < cellCount; i++) {
                        if (memoryCards[i] != null) {
                            memoryCards[i].dispose();
                        }
                    }
                    memoryCards = null;
                }
                if (tooltipBox != null) {
                    tooltipBox.dispose();
                }
                cursorPulse = null;
                targetSheet = null;
                break;
            case 4:
                engine.stopAllAudio();
                if (boardView != null) {
                    boardView.dispose();
                }
                if (tooltipBox != null) {
                    tooltipBox.dispose();
                }
                mineCells = null;
                cursorPulse = null;
                nameSheet = null;
                digitSheet = null;
                introMarker = null;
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
                engine.stopAudio();
                if (stage != null) {
                    stage.unloadResources();
                    stage = null;
                }
                digitSheet = null;
                if (!Engine.isStorageReady(0)) {
                    engine.freeResources();
                }
                System.gc();
                break;
            default:
                break;
        }
        // A panel still open when the round is left closes with it.
        engine.closePanel();
        restart();
    }

    /**
     * Restarts the game's music only when state is not one of the values listed for that game;
     * otherwise nothing happens. The puzzle ids go through playLevelMusic(screenMode − 5), so game 7
     * plays levelMusic[2].
     */
    private void resumeMusic() {
        switch (screenMode) {
            case 0:
                if (roundState != 9 && roundState != 10 && roundState != 11 && roundState != 12) {
                    engine.playSound(8);
                    return;
                }
                break;
            case 1:
                if (roundState != 9 && roundState != 13 && roundState != 14 && roundState != 16) {
                    playLevelMusic(levelIndex);
                    return;
                }
                break;
            case 2:
                if (roundState != 9 && roundState != 13 && roundState != 14) {
                    engine.playSound(1);
                    return;
                }
                break;
            case 3:
                if (roundState != 9 && roundState != 10 && roundState != 12) {
                    engine.playSound(1);
                    return;
                }
                break;
            case 4:
                if (roundState != 11 && roundState != 12 && roundState != 14 && roundState != 15) {
                    engine.playSound(8);
                    return;
                }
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
                if (roundState != 4 && roundState != 6) {
                    playLevelMusic(screenMode - 5);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Needs levelMusic filled and index within its range. It also records the music in
     * pendingMusic.
     */
    public static void playLevelMusic(int index) {
        engine.playSound(levelMusic[index]);
        pendingMusic = levelMusic[index];
    }

    /**
     * Updates nameIndex only for ids 5 and up, so the other games leave the earlier value in place.
     * cheatApplied is cleared after the transition is requested.
     */
    private void startGame(byte gameId, boolean practice, byte level) {
        this.practiceRound = practice;
        this.gameLevel = level;
        screenMode = gameId;
        if (gameId >= 5) {
            nameIndex = (byte) (gameId - 5);
        }
        changeState(6, 1, 16);
        cheatApplied = false;
    }

    /**
     * Practice rounds go straight to transition 4. Otherwise, a non-empty unlockCount picks
     * transition 13 over startSelectedLevel.
     */
    private void leaveGame() {
        if (practiceRound) {
            changeState(4, 2, 5);
            return;
        }
        if (unlockCount > 0) {
            changeState(13, 4, 5);
            return;
        }
        startSelectedLevel();
    }

    /**
     * In practice mode only the tutorial step moves, by one per cleared level, and it wraps to 0
     * on reaching 10 (step 9 cleared → 10 → 0). Nothing is saved on that path.
     */
    private void recordStats() {
        if (practiceRound) {
            if (resumedPuzzle) {
                Engine.practicePuzzle++;
            }
            if (Engine.practicePuzzle == 10) {
                Engine.practicePuzzle = 0;
            }
            return;
        }
        // The streak grows on every non-practice round, whether won or not.
        engine.bonusCap++;
        if (engine.bonusCap > engine.bonusValue) {
            engine.bonusValue = engine.bonusCap;
        }
        // The snapshot is compared with the bitmask after all unlocks below to find the bits this
        // round set.
        int previousAchievements = engine.achievementBits;
        if (roundWon && gameLevel == 5 && !engine.hasAchievement((byte) 5)) {
            engine.setTopLevelWin(screenMode);
            boolean allBeaten = true;
            if (!engine.hasTopLevelWin((byte) 14)) {
                allBeaten = false;
            }
            if (allBeaten) {
                engine.unlockAchievement((byte) 5);
            }
            String beaten = "Beat : ";
            for (int i = 0; i < 15; i++) {
                if (engine.hasTopLevelWin((byte) i)) {
                    beaten = new StringBuffer().append(beaten).append(" ,").append(i).toString();
                }
            }
        }
        if (!engine.hasAchievement((byte) 10) && completionPercent == 99) {
            engine.unlockAchievement((byte) 10);
        }
        // A win raises the next difficulty for the same game, up to 5. For ids 5–7, the first win
        // instead unlocks game id + 3 at level 2 if that is still 0, so game 6 unlocks game 9.
        if (roundWon) {
            if (screenMode < 5) {
                if (gameLevel < 4) {
                    engine.setUnlockedLevel(true, screenMode, (byte) (gameLevel + 1));
                }
            } else if (screenMode - 5 < 3 && engine.getUnlockedLevel(true, (byte) (screenMode + 3)) == 0) {
                engine.setUnlockedLevel(true, (byte) (screenMode + 3), (byte) 2);
            } else if (gameLevel < 4) {
                engine.setUnlockedLevel(true, screenMode, (byte) (gameLevel + 1));
            }
        }
        switch (screenMode) {
            case 0:
                engine.roundCounts[0]++;
                if (roundWon) {
                    engine.unlockAchievement((byte) 3);
                    engine.roundWins[0]++;
                    // A stored best time of 0 means none yet, so the first result is taken as is
                    // and later ones keep the minimum.
                    engine.roundBestTimes[0] = (short) (engine.roundBestTimes[0] == 0 ? roundSeconds : Engine.min(engine.roundBestTimes[0], roundSeconds));
                    if (gameLevel == 5) {
                        engine.unlockAchievement((byte) 8);
                    }
                }
                if (roundDrawn) {
                    engine.bestRound++;
                }
                engine.roundTotalTimes[0] += roundSeconds;
                break;
            case 1:
                engine.roundCounts[1]++;
                if (roundWon) {
                    if (roundSeconds < 30) {
                        engine.unlockAchievement((byte) 12);
                    }
                    if (!stage.missed && gameLevel == 5) {
                        engine.unlockAchievement((byte) 15);
                    }
                    engine.roundWins[1]++;
                    engine.roundBestTimes[1] = (short) (engine.roundBestTimes[1] == 0 ? roundSeconds : Engine.min(engine.roundBestTimes[1], roundSeconds));
                }
                engine.roundTotalTimes[1] += roundSeconds;
                break;
            case 2:
                engine.roundCounts[2]++;
                engine.roundWins[2]++;
                engine.roundBestTimes[2] = (short) (engine.roundBestTimes[2] == 0 ? roundSeconds : Engine.min(engine.roundBestTimes[2], roundSeconds));
                engine.roundTotalTimes[2] += roundSeconds;
                if (roundSeconds < 45) {
                    engine.unlockAchievement((byte) 4);
                }
                if (gameLevel == 5) {
                    engine.unlockAchievement((byte) 14);
                }
                break;
            case 3:
                if (moveCount <= 25 && gameLevel == 4) {
                    engine.unlockAchievement((byte) 6);
                }
                engine.roundCounts[3]++;
                engine.roundWins[3]++;
                engine.roundBestTimes[3] = (short) (engine.roundBestTimes[3] == 0 ? roundSeconds : Engine.min(engine.roundBestTimes[3], roundSeconds));
                engine.roundTotalTimes[3] += roundSeconds;
                break;
            case 4:
                engine.roundCounts[4]++;
                if (roundWon) {
                    engine.unlockAchievement((byte) 1);
                    engine.roundWins[4]++;
                    engine.roundBestTimes[4] = (short) (engine.roundBestTimes[4] == 0 ? roundSeconds : Engine.min(engine.roundBestTimes[4], roundSeconds));
                }
                if (roundWon && !markUsed && gameLevel == 5) {
                    engine.unlockAchievement((byte) 11);
                }
                engine.roundTotalTimes[4] += roundSeconds;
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
                // Any exception from the puzzle statistics is swallowed, so the bonus roll and the
                // save below still run.
                try {
                    engine.unlockAchievement((byte) 0);
                    engine.itemCounts[nameIndex]++;
                    engine.itemBestTimes[nameIndex] = (short) (engine.itemBestTimes[nameIndex] == 0 ? roundSeconds : Engine.min(engine.itemBestTimes[nameIndex], roundSeconds));
                    engine.itemTotalTimes[nameIndex] += roundSeconds;
                    engine.itemPoints[nameIndex] += stage.unitCount;
                    engine.itemBonuses[nameIndex] += stage.bonusUnitCount;
                    if (roundSeconds < 30) {
                        engine.unlockAchievement((byte) 2);
                    }
                    if (stage.chosenType >= 0) {
                        // The theme is stored offset by 25, and achievement 7 needs all five theme
                        // flags set.
                        engine.setFinishedTheme((byte) (stage.chosenType - 25));
                        boolean allThemes = true;
                        for (int i = 0; i < 5; i++) {
                            if (!engine.hasFinishedTheme((byte) i)) {
                                allThemes = false;
                                break;
                            }
                        }
                        if (allThemes) {
                            engine.unlockAchievement((byte) 7);
                        }
                    }
                    boolean allPlayed = true;
                    // Achievement 9 needs each of the ten variants played at least once.
                    for (int i = 0; i < 10; i++) {
                        if (engine.itemCounts[i] < 1) {
                            allPlayed = false;
                            break;
                        }
                    }
                    if (allPlayed) {
                        engine.unlockAchievement((byte) 9);
                    }
                    // Bonus-mode finishes mark the variant, and achievement 17 needs the first
                    // nine marked.
                    if (stage.allPlaced) {
                        engine.setBonusVariant((byte) (screenMode - 5));
                        boolean allVariants = true;
                        for (int i = 0; i < 9; i++) {
                            if (!engine.hasBonusVariant((byte) i)) {
                                allVariants = false;
                                break;
                            }
                        }
                        if (allVariants) {
                            engine.unlockAchievement((byte) 17);
                        }
                    }
                    if (!stage.missed) {
                        engine.unlockAchievement((byte) 13);
                    }
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
        if (roundWon) {
            // A won round on the newest open node moves the story on. stagesWon climbs
            // 0→1→2→3 while lastOpenStage counts those steps, and a win at 3 opens the next level
            // (reachedLevel) and resets stagesWon to 0.
            storyAdvanced = Engine.isStageEqual(selectedLevel, selectedStage);
            if (storyAdvanced) {
                if (stagesWon < 3) {
                    stagesWon++;
                    lastOpenStage++;
                } else {
                    reachedLevel++;
                    stagesWon = 0;
                }
            }
        }
        // Collect the achievements unlocked by this round.
        newAchievements = previousAchievements ^ engine.achievementBits;
        unlockShown = 0;
        for (int i = 0; i < 18; i++) {
            if ((newAchievements >> i & 1) == 1) {
                unlockQueue[unlockCount++] = i;
            }
        }
        // Saves only after every counter, unlock and bonus value above has been updated.
        engine.saveStats();
    }

    /**
     * Input is refused while a dialog is pending. Game 4 also refuses it in state 6.
     */
    public final boolean acceptsInput() {
        switch (screenMode) {
            case 4:
                if (roundState != 6 && !promptOpen) {
                    return true;
                }
                return false;
            default:
                if (!promptOpen) {
                    return true;
                }
                return false;
        }
    }

    /**
     * Polls the dialog, where −1 means no answer yet and the dialog stays pending. Answer 0
     * restarts the same game with the same practice and difficulty. Any other answer goes on by
     * storyMode and unlockCount, and promptOpen is cleared only after an answer.
     */
    private void handleDialog() {
        int choice = engine.selectMenuItem();
        if (choice != -1) {
            if (choice == 0) {
                startGame(screenMode, practiceRound, gameLevel);
            } else if (!storyMode) {
                changeState(4, 2, 5);
            } else if (unlockCount > 0) {
                changeState(13, 4, 5);
            } else {
                mapView = 1;
                startTransition();
            }
            promptOpen = false;
        }
    }

    /**
     * Static, so it clears the markers shared by every instance. It assumes exactly four entries.
     */
    private static void clearMarkers() {
        if (markerCursors != null) {
            for (int i = 0; i < 4; i++) {
                markerCursors[i] = null;
            }
        }
        markerCursors = null;
        markerSheet = null;
    }

    /**
     * Resets the scroll offsets and rebuilds the HUD. Markers are built only when markerSheet
     * exists, taking interleaved x,y pairs from arrowSheet and shifting each y by the top value
     * of that frame's bounds.
     */
    private void initHud(boolean flag, boolean redraw, int x, int y) {
        borderShown = false;
        marginLeft = 0;
        marginRight = marginLeft;
        marginTop = 0;
        marginBottom = marginTop;
        if (markerSheet != null) {
            int[] points = arrowSheet.getMarkers(0, null, 0, -1);
            markerCursors = new Sequencer[4];
            for (int i = 0; i < 4; i++) {
                markerCursors[i] = new Sequencer(markerSheet, 0, 0);
                markerCursors[i].play(i, -1);
                int[] bounds = new int[4];
                markerSheet.getFrameBounds(bounds, i, 0, 0, 0, 0);
                markerCursors[i].offsetX = points[i * 2];
                markerCursors[i].offsetY = points[i * 2 + 1] + bounds[1];
            }
        }
        // Forced false just before the check, so the four score labels are rebuilt on every call.
        labelsBuilt = false;
        if (!labelsBuilt) {
            for (int i = 0; i < 4; i++) {
                textBoxes[i] = new Gauge(5, (byte) 8);
                textBoxes[i].color = Engine.labelColors[i];
                textBoxes[i].lineHeight = 20;
                textBoxes[i].style = Engine.labelStyles[i];
            }
            labelsBuilt = true;
        }
        // The static label is created once and reused by later instances.
        if (tooltipBox == null) {
            tooltipBox = new Gauge(8, (short) 20, (short) 1000, null, Engine.menuSprite, new Color(16777215), true, (byte) 16);
            tooltipBox.startScroll();
        }
        splitMargins(0, 0);
        int baseY = engine.screenSize.y;
        for (int i = 0; i < 4; i++) {
            textBoxes[i].width = engine.screenSize.x;
            textBoxes[i].height = engine.screenSize.y << 1;
            // Spaces the labels at fifths of the screen width, then nudges each by a quarter of
            // spacing.x. For example, at width 320 with spacing 100, the labels start at 64, 128,
            // 192 and 256; 64 is below 100 and moves to 39, while 128 moves to 153.
            textBoxes[i].position.x = engine.screenSize.x * (i + 1) / 5;
            if (textBoxes[i].position.x < engine.halfSize.x) {
                textBoxes[i].position.x -= engine.halfSize.x >> 2;
            } else {
                textBoxes[i].position.x += engine.halfSize.x >> 2;
            }
            // Each label starts at the bottom edge (screenSize.y) with an offset of spacing.x and
            // a lifetime of 200, and animate(0) applies that start position.
            textBoxes[i].position.y = baseY;
            textBoxes[i].offset.x = engine.halfSize.x;
            textBoxes[i].offset.y = 0;
            textBoxes[i].lifetime = 200;
            textBoxes[i].animate(0);
        }
        tooltipBox.position.x = 160;
        // Puzzle ids place the message at y 228 and the others at 231, always centred on x 160 and
        // wrapped at 278.
        if (screenMode >= 5) {
            tooltipBox.position.y = 228;
        } else {
            tooltipBox.position.y = 231;
        }
        tooltipBox.setWidth(278);
    }

    /**
     * Advances the markers, score labels and message by delta. It relies on initHud having built
     * the markers while markerSheet was set.
     */
    private void updateHud(int delta) {
        if (markerSheet != null) {
            for (int i = 0; i < 4; i++) {
                markerCursors[i].update(delta);
            }
        }
        for (int i = 0; i < 4; i++) {
            textBoxes[i].animate(delta);
        }
        if (tooltipBox != null) {
            tooltipBox.update(delta);
        }
    }

/**
 * Runs the loading of this screen and sets up its map. changeState stores a target state, a
 * loading kind and a step budget, then puts Game into state 10. Each call to runStateStep does one
 * step, chosen by loadStep (and by screenMode for kind 1), and once loadStep passes the budget
 * it switches Game to the stored state. The sprites, level entries and board data it loads stay in
 * fields that paintBackdrop, initStage and loadTileData read later. paintBackdrop paints a
 * background, a border around the rectangle from updateLayout, and the console. initStage and
 * loadTileData place the camera and path points from point lists read out of sprites.
 */

		/**
		 * Paints back to front: background or fill, cursor animation steps, the border, then the
		 * console, so the console always sits on top in state 6.
		 */
		private void paintBackdrop(Painter g) {

		        // Falls back to the solid fill when arrowSheet is not loaded yet, and also in
		        // state 6 when screenMode is 1 or at least 5.
		        if (this.arrowSheet != null && (currentState != 6 || screenMode < 5 && screenMode != 1)) {
		            this.arrowSheet.paintFrame(Engine.graphicsContext, 0, 0, 0, 0, 0, 0);
		        } else {
		            g.setColor(0x1E446F);
		            g.fillRect(0, 0, 320, 240);
		        }


		        // Cursors are stepped only once markerSheet has been loaded. The fixed bound of 4
		        // needs markerCursors to hold at least four entries.
		        if (markerSheet != null) {
		            for (int i = 0; i < 4; i++) {

		                markerCursors[i].draw();
		            }
		        }

		        // The border uses boardLeft, boardTop, boardWidth and boardHeight, so updateLayout must
		        // have run through splitMargins or setMargins first.
		        if (this.borderShown && (screenMode == 1 || screenMode >= 5)) {
		            g.setColor(0x000000);
		            if (screenMode == 3) {
		                Engine.drawFrame(boardLeft, boardTop, boardWidth, boardHeight, 1, 1, 1, 1);
		            } else {
		                Engine.drawFrame(boardLeft, boardTop, boardWidth, boardHeight, 1, 1, 1, 1);
		            }
		        }

		        if (currentState == 6) {
		            GameState.tooltipBox.paint(g);
		        }
		    }
		/**
		 * Derives the clip and inner area rectangles on the 320x240 screen from the four margins.
		 * Example: splitMargins(20, 10), a bar height of 12 and a font height of 14 give bottomSpace =
		 * max(16, 14) + 5 = 21, boardWidth 300, boardHeight 214, boardLeft 10, boardTop 5, boardRight 309,
		 * boardBottom 218, and an area of 298x212 at (11, 6).
		 */
		private void updateLayout() {
	        // bottomSpace must be computed before boardHeight, which subtracts it.
	        this.bottomSpace = Engine.max(Engine.iconHeight + 4, Engine.menuSprite.getHeight()) + this.marginBottom;
	        this.boardWidth = (short) (320 - this.marginLeft - this.marginRight);
	        this.boardHeight = (short) (240 - this.bottomSpace - this.marginTop);
	        this.boardLeft = this.marginLeft;
	        this.boardRight = (short) (this.boardLeft + this.boardWidth - 1);
	        this.boardTop = this.marginTop;
	        this.boardBottom = (short) (this.boardTop + this.boardHeight - 1);
	        // The area is inset by one pixel so contents drawn there do not cover the one-pixel
	        // border.
	        this.bodyX = (short) (this.boardLeft + 1);
	        this.bodyY = (short) (this.boardTop + 1);
	        this.bodyWidth = (short) (this.boardWidth - 2);
	        this.bodyHeight = (short) (this.boardHeight - 2);
	    }
		 /**
		  * Sets the text of the shared console that paintBackdrop paints in state 6. The console must
		  * already exist.
		  */
		 private static void logMessage(String msg) {
		        GameState.tooltipBox.setText(msg);
		    }
		/**
		 * Splits the first argument into left and right margins and the second into the top margin
		 * and the extra bottom gap. An odd pixel goes to the right margin or the bottom gap: 21
		 * becomes 10 and 11.
		 */
		private void splitMargins(int horizontal, int vertical) {
	        this.marginLeft = (short) (horizontal >> 1);
	        this.marginRight = (short) (horizontal - this.marginLeft);
	        this.marginTop = (short) (vertical >> 1);
	        this.marginBottom = (short) (vertical - this.marginTop);
	        this.updateLayout();
		}
		/**
		 * Stores the arguments into the margin fields without splitting. Through updateLayout,
		 * left becomes boardLeft, right narrows the width from the right, top becomes boardTop, and
		 * bottom adds to bottomSpace.
		 */
		private void setMargins(int left, int right, int top, int bottom) {
	        this.marginLeft = (short) left;
	        this.marginRight = (short) right;
	        this.marginTop = (short) top;
	        this.marginBottom = (short) bottom;
	        this.updateLayout();
		}
		/**
		 * One loading step per call. loadStep selects the step and is then advanced, and a tick
		 * with no matching case just passes as a pause. When loadStep exceeds loadDuration, Game
		 * moves to loadTarget.
		 */
		private void runStateStep() {
	        if (loadKind == 0) {
	            // Startup loading: font, palette, common sprites, the start menu map, texts, and
	            // finally the game data and engine reset.
	            switch (loadStep) {
	                case 0:
	                    // Each startup step opens and closes its own archive, so the steps do not
	                    // rely on one another's open archive.
	                    Engine.openResource("/2");
	                    Engine.menuSprite = Engine.createSprite(1, 7);
	                    Engine.menuSprite.setCharMap((short[]) Engine.loadObject(2));
	                    Engine.menuSprite.charGap = 3;
	                    Engine.menuSprite.setPalette(0);
	                    Engine.closeResource();
	                    SpriteFrame.allocCache(2, 50);
	                    Engine.menuSprite.prepare(2);
	                    Engine.openResource("/1");
	                    // Only entry 0 is kept as the color table; entries 1 and 2 are read but
	                    // not stored.
	                    Engine.colors = (int[]) Engine.loadObject(0);
	                    Engine.loadObject(1);
	                    Engine.loadObject(2);
	                    Engine.closeResource();
	                    break;
	                case 1:
	                    Engine.openResource("/19");
	                    Engine.iconSheet = Engine.createSprite(1, 5);
	                    Engine.uiSprite = Engine.createSprite(6, 8);
	                    Engine.initIconMap();
	                    this.smallSheet = Engine.createSprite(10, 12);
	                    Engine.closeResource();
	                    break;
	                case 2:
	                    Engine.openResource("/20");
	                    markerSheet = Engine.createSprite(5, 17);
	                    this.iconSheet = Engine.createSprite(1, 21);
	                    this.arrowSheet = Engine.createSprite(2, 22);
	                    this.buttonSheet = Engine.createSprite(3, 23);
	                    Engine.closeResource();
	                    break;
	                case 3:
	                    Engine.openResource("/18");
	                    achievementSheet = Engine.createSprite(4, 0);
	                    Engine.closeResource();
	                    break;
	                case 4:
	                    linkUrl = Engine.getString(206);
	                    linkNoticeText = Engine.getString(239);
	                    break;
	                case 5:
	                    Engine.initData();
	                    engine.fadeIn();
	                    break;
	            }
	            this.loadStep++;
	        } else if (loadKind == 1) {
	            // The label lets steps 6 and 7 of screenModes 5 to 14 leave the whole switch
	            // without advancing loadStep.
	            loading:
	            switch (screenMode) {
	                case 0:
	                    switch (loadStep) {
	                        case 0:
	                            Engine.openResource("/19");
	                            boardSheet = Engine.createSprite(5, 4);
	                            Engine.closeResource();
	                            break;
	                        case 1:
	                            // Builds on boardSheet, so it needs step 0 to have run earlier.
	                            introMarker = new Sequencer(boardSheet, 0, 0);
	                            introMarker.play(0, -1);
	                            break;
	                        case 2:
	                            keyCodes = new int[]{8, 23, 31};
	                            GameState.engine.loadSoundFlags(keyCodes);
	                            break;
	                    }
	                    this.loadStep++;
	                    break;
	                case 1:
	                    switch (loadStep) {
	                        case 0:
	                            // Archive "/19" stays open into step 1, which loads particleSheet from
	                            // it and closes it, so these two steps must run back to back.
	                            Engine.openResource("/19");
	                            digitSheet = Engine.createSprite(4, 14);
	                            break;
	                        case 1:
	                            particleSheet = Engine.createSprite(11, 25);
	                            introMarker = new Sequencer(particleSheet, 0, 0);
	                            introMarker.play(0, -1);
	                            Engine.closeResource();
	                            break;
	                        case 3:
	                            tooltipBox.setText(Engine.getString(3));
	                            pauseBox = new Gauge(0, 0);
	                            // gameLevel must lie between 1 and the length of levelCounts and
	                            // levelDifficulty.
	                            elapsed = levelCounts[gameLevel - 1];
	                            totalScore = elapsed;
	                            inPlay = false;
	                            stageIndex = levelIndex = levelDifficulty[gameLevel - 1];
	                            break;
	                        case 4:
	                            // "\\q" is replaced before the lone backslash. The other order
	                            // would consume the backslash of "\\q" and leave a bare q.
	                            String msg = Engine.replaceAll(Engine.getString(8), "\\q", "" + elapsed);
	                            msg = Engine.replaceAll(msg, "\\", Engine.getString(23 + stageIndex));
	                            GameState.engine.setupText(msg, true, 10);
	                            GameState.engine.waitForMessage();
	                            this.roundState = -1;
	                            // Step 3 set both levels equal, so this raises levelIndex to
	                            // stageIndex + 1, and the entry ids come from the next level's
	                            // board.
	                            if (levelIndex >= stageIndex) {
	                                levelIndex++;
	                            }
	                            this.stage = LevelScene.create(levelIndex, (byte) 3);
	                            break;
	                        case 5:
	                            this.stage.loadResources();
	                            // Archive "/15" stays open until step 6 reads entry 10 and closes
	                            // it.
	                            Engine.openResource("/15");
	                            break;
	                        case 6:
	                            byte[] data = Engine.readEntry(10);
	                            Engine.closeResource();
	                            int offset = 0;
	                            // skip the records of the preceding levels
	                            for (int i = levelIndex; i > 0; i--) {
	                                int bodyLength;
	                                // Each record begins with a header byte. With the top bit
	                                // clear, the header counts the id bytes that follow: 0x03 plus
	                                // three ids makes the record 4 bytes long. With the top bit
	                                // set, the low seven bits count byte pairs: 0x82 is followed
	                                // by 4 bytes, 5 in total.
	                                if ((data[offset] & 0x80) == 0) {
	                                    bodyLength = data[offset];
	                                } else {
	                                    bodyLength = (data[offset] & 0x7F) << 1;
	                                }
	                                offset += bodyLength + 1;
	                            }

	                            byte[] ids = null;
	                            int idCount = 0;

	                            // List form: copies the idCount id bytes that follow the header, in
	                            // order.
	                            if ((data[offset] & 0x80) == 0) {
	                                idCount = data[offset];
	                                ids = new byte[idCount];
	                                for (int i = idCount; i > 0; i--) {
	                                    offset++;
	                                    ids[idCount - i] = data[offset];
	                                }
	                            } else {
	                                for (int j = data[offset] & 0x7F; j > 0; j--) {
	                                    // Range form: a pair (first, last) yields every id from
	                                    // first to last inclusive, so 5 and 8 give 5, 6, 7, 8 with
	                                    // idCount = 4. Each pair rebuilds ids, so the ids of the final
	                                    // pair are what remain.
	                                    offset++;
	                                    byte firstId = data[offset];
	                                    offset++;
	                                    byte lastId = data[offset];
	                                    idCount = lastId - firstId + 1;
	                                    ids = new byte[idCount];
	                                    for (int id = firstId; id <= lastId; id++) {
	                                        ids[id - firstId] = (byte) id;
	                                    }
	                                }
	                            }
	                            // The idCount ids are passed to shuffle before any are taken.
	                            shuffle(ids, idCount);
	                            this.particles = new Unit[elapsed];
	                            // Ids are taken from the end of ids, and once they run out the
	                            // previous entry's id (ids[0]) is repeated. Example: ids {4, 7} with
	                            // elapsed 3 gives 7, 4, 4. When idCount is 0 and elapsed is
	                            // positive, ids[0] does not exist at the first entry, so at least one id is
	                            // needed.
	                            for (int k = 0; k < elapsed; k++) {
	                                if (idCount > 0) {
	                                    particles[k] = this.stage.addItemUnit(ids[idCount - 1]);
	                                    idCount--;
	                                } else {
	                                    particles[k] = this.stage.addItemUnit(ids[0]);
	                                }
	                            }
	                            break;
	                        case 7:
	                            // The board of levelIndex is released before stageIndex's board
	                            // is opened in step 8, so the two are never loaded together.
	                            this.stage.unloadResources();
	                            this.stage = null;
	                            System.gc();
	                            break;
	                        case 8:
	                            this.stage = LevelScene.create(stageIndex, (byte) 3);
	                            this.stage.loadResources();
	                            break;
	                        case 9:
	                            // Spins inside one call until both loaders report true, unlike
	                            // screenModes 5 to 14, which spread loading over several calls.
	                            while (!this.stage.buildBackground()) {
	                            }
	                            while (!this.stage.placeItems()) {
	                            }
	                            break;
	                        case 10:
	                            // Disposes each existing item and drops it, then
	                            // zeroes unitCount so step 11 starts an empty list.
	                            for (int i = 0; i < this.stage.unitCount; i++) {
	                                this.stage.units[i].dispose();
	                                this.stage.units[i] = null;
	                            }
	                            this.stage.unitCount = 0;
	                            break;
	                        case 11:
	                            for (int i = 0; i < elapsed; i++) {
	                                // Entries built from levelIndex's board are added to
	                                // stageIndex's board with an empty name.
	                                this.stage.addNamedUnitFrom("", this.particles[i].sheet, this.particles[i].iconFrame);
	                            }
	                            break;
	                        case 12:
	                            while (!this.stage.placeDecorations()) {
	                            }
	                            while (!this.stage.initEffects()) {
	                            }
	                            break;
	                        // Steps 13 and 14 are pauses. loadDuration must be at least 15 for this
	                        // step to run before the state switch.
	                        case 15:
	                            this.stage.active = false;
	                            break;
	                    }
	                    this.loadStep++;
	                    break;
	                case 2:
	                    switch (loadStep) {
	                        case 0:
	                            // Opens archive "/19" and closes it again in the same step without
	                            // loading from it.
	                            Engine.openResource("/19");
	                            Engine.closeResource();
	                            break;
	                        case 1:
	                            Engine.openResource("/20");
	                            timerSheet = Engine.createSprite(6, 19);
	                            Engine.closeResource();
	                            break;
	                        case 2:
	                            keyCodes = new int[]{1};
	                            GameState.engine.loadSoundFlags(keyCodes);
	                            break;
	                    }
	                    this.loadStep++;
	                    break;
	                case 3:
	                    switch (loadStep) {
	                        case 0:
	                            Engine.openResource("/19");
	                            targetSheet = Engine.createSprite(3, 2);
	                            introMarker = new Sequencer(targetSheet, 0, 0);
	                            introMarker.play(0, -1);
	                            Engine.closeResource();
	                            break;
	                    }
	                    this.loadStep++;
	                    break;
	                // Archive "/19" opened in step 0 is closed in step 1.
	                case 4:
	                    switch (loadStep) {
	                        case 0:
	                            Engine.openResource("/19");
	                            nameSheet = Engine.createSprite(2, 3);
	                            introMarker = new Sequencer(nameSheet, 0, 0);
	                            introMarker.play(0, -1);
	                            break;
	                        case 1:
	                            Engine.closeResource();
	                            break;
	                    }
	                    this.loadStep++;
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
	                    // These screenModes share one script that differs only in its texts. The
	                    // title is text 18 + screenMode, and the message range pair is fixed per
	                    // mode: mode 7 gives title 25 and messages 40 to 41.
	                    int firstTextId = -1;
	                    int lastTextId = -1;
	                    switch (screenMode) {
	                        case 5:
	                            messageText = Engine.getString(23);
	                            firstTextId = 35;
	                            lastTextId = 37;
	                            break;
	                        case 6:
	                            messageText = Engine.getString(24);
	                            firstTextId = 38;
	                            lastTextId = 39;
	                            break;
	                        case 7:
	                            messageText = Engine.getString(25);
	                            firstTextId = 40;
	                            lastTextId = 41;
	                            break;
	                        case 8:
	                            messageText = Engine.getString(26);
	                            firstTextId = 42;
	                            lastTextId = 43;
	                            break;
	                        case 9:
	                            messageText = Engine.getString(27);
	                            firstTextId = 44;
	                            lastTextId = 45;
	                            break;
	                        case 10:
	                            messageText = Engine.getString(28);
	                            firstTextId = 46;
	                            lastTextId = 47;
	                            break;
	                        case 11:
	                            messageText = Engine.getString(29);
	                            firstTextId = 48;
	                            lastTextId = 50;
	                            break;
	                        case 12:
	                            messageText = Engine.getString(30);
	                            firstTextId = 51;
	                            lastTextId = 53;
	                            break;
	                        case 13:
	                            messageText = Engine.getString(31);
	                            firstTextId = 54;
	                            lastTextId = 56;
	                            break;
	                        case 14:
	                            messageText = Engine.getString(32);
	                            firstTextId = 57;
	                            lastTextId = 58;
	                            break;
	                    }
	                    // The per-mode texts above are set again on every call, before the step
	                    // for the current loadStep runs.
	                    switch (this.loadStep) {
	                        case 0:
	                            if (this.nameIndex == 9) {
	                                Engine.openResource("/19");
	                                digitSheet = Engine.createSprite(4, 14);
	                                Engine.closeResource();
	                            }
	                            break;
	                        case 1:
	                            engine.setupStrings(firstTextId, lastTextId, true, 10);
	                            break;
	                        case 2:
	                            this.stage = LevelScene.create(this.nameIndex, this.gameLevel);
	                            System.gc();
	                            break;
	                        case 3:
	                            this.stage.loadResources();
	                            break;
	                        case 4:
	                            // The return values of buildBackground and placeItems are not checked
	                            // here, so each is called exactly once.
	                            this.stage.buildBackground();
	                            break;
	                        case 5:
	                            this.stage.placeItems();
	                            break;
	                        case 6:
	                            // not ready yet: retry this step on the next call
	                            if (!this.stage.placeDecorations()) {
	                                break loading;
	                            }
	                            break;
	                        case 7:
	                            // Retried like step 6 until initEffects reports true.
	                            if (!this.stage.initEffects()) {
	                                break loading;
	                            }
	                            break;
	                        case 8:

	                            // Runs only after entities and events have loaded; the two text
	                            // boxes are attached to the finished board.
	                            messageBox = new Gauge(2, true, (byte) 0, (byte) 12);
	                            titleBox = new Gauge(2, false, (byte) 0);
	                            this.stage.add(messageBox);
	                            this.stage.add(titleBox);
	                            break;
	                    }
	                    this.loadStep++;
	                    break;

	            }
	        } else if (loadKind == 2) {
	            // Reloads the shared sprites only if they are missing, but step 3 replaces
	            // achievementSheet every time.
	            switch (loadStep) {
	                case 1:
	                    if ((arrowSheet == null) || (buttonSheet == null)) {
	                        Engine.openResource("/20");
	                        arrowSheet = Engine.createSprite(2, 22);
	                        buttonSheet = Engine.createSprite(3, 23);
	                        Engine.closeResource();
	                    }
	                    if ((markerSheet == null)) {
	                        Engine.openResource("/20");
	                        markerSheet = Engine.createSprite(5, 17);
	                        Engine.closeResource();
	                    }
	                    break;
	                case 3:
	                    Engine.openResource("/18");
	                    achievementSheet = Engine.createSprite(4, 0);
	                    Engine.closeResource();
	                    break;

	            }
	            loadStep++;
	        } else if (loadKind == 3) {
	            // Steps 3 and 4 reload map sprites by mapView: title maps for 0, the level's
	            // tile data for 1.
	            switch (loadStep) {
	                case 3:
	                    if (mapView == 0) {
	                        loadTitleMaps();
	                    }
	                    break;
	                case 4:
	                    if (mapView == 1) {
	                        loadTileData();
	                    }
	                    break;
	            }

	            loadStep++;
	        } else if (loadKind == 4) {
	            // Reloads achievementSheet only if it is missing.
	            switch (loadStep) {
	                case 2:
	                    if (achievementSheet == null) {
	                        Engine.openResource("/18");
	                        achievementSheet = Engine.createSprite(4, 0);
	                        Engine.closeResource();
	                    }
	                    break;
	            }
	            loadStep++;
	        }

	        // Example: after changeState(11, 3, 10), the eleventh call leaves loadStep at 11,
	        // which is greater than 10, and Game moves to state 11.
	        if (loadStep > loadDuration) {
	            Engine.setScene(loadTarget);
	            // Returning to state 9 also calls engine.playSound(2).
	            if (loadTarget == 9) {
	                engine.playSound(2);
	            }
	        }
		}
		/**
		 * Arms the loading script and switches Game to state 10. runStateStep later returns Game
		 * to nextState after duration + 1 steps.
		 */
		private void changeState(int nextState, int nextKind, int duration) {
	        loadTarget = nextState;
	        loadKind = nextKind;
	        loadDuration = duration;
	        Engine.setScene(10);
		}
		/**
		 * Runs the kind 3 script over steps 0 to 10, with work only at steps 3 and 4, then enters
		 * state 11.
		 */
		private void startTransition() {
	        changeState(11, 3, 10);
		}
	    /**
	     * backgroundSheet is loaded only once, while badgeSheet is replaced on every call. Both come from
	     * archive "/4".
	     */
	    private static void loadTitleMaps() {
	        Engine.openResource("/4");
	        if (backgroundSheet == null) {
	            backgroundSheet = Engine.createSprite(0, 24);
	        }
	        badgeSheet = Engine.createSprite(1, 24);
	        Engine.closeResource();
		}
	    /**
	     * With mapView 0, builds the title map view: cursors, map size, camera position, fade
	     * boxes and an optional intro message, then sets panDone. Any other mapView only
	     * reloads badgeSheet and rebuilds ballCursor on it.
	     */
	    private void initStage() {
	        clearMarkers();
	        if (mapView == 0) {
	            if (backgroundSheet == null) {
	                loadTitleMaps();
	            }

	            // Both cursors are built on backgroundSheet, so loadTitleMaps must have succeeded before
	            // this point.
	            levelCursor = new Sequencer(backgroundSheet, 0, 0);

	            ballCursor = new Sequencer(backgroundSheet, 0, 0);
	            ballCursor.play(10, -1);
	            if (backgroundSheet != null) {
	                // The map size comes from frame 1 of backgroundSheet and bounds the camera below.
	                backgroundWidth = backgroundSheet.getFrameWidth(1);
	                backgroundHeight = backgroundSheet.getFrameHeight(1);
	            }
	            ballY = 0;
	            ballX = 0;
	            // Runs once per set flag: selectedLevel jumps to reachedLevel and the flag is cleared.
	            if (firstShow) {
	                selectedLevel = reachedLevel;
	                firstShow = false;
	            }
	            Engine.menuSprite.setPalette(0);
	            Engine.setActions((byte) -1, (byte) -1);
	            levelPoints = new int[20];
	            levelPoints = backgroundSheet.getMarkers(8, null, 0, -1);


	            // Centres the level's x on the 320-wide screen, turns it into a non-positive
	            // offset, and clamps so the map's right edge is not passed. With backgroundWidth 640: x
	            // 100 gives 0, x 300 gives -140, and x 500 gives -340, clamped to -320.
	            cameraX = levelPoints[selectedLevel << 1] - 160;
	            if (cameraX < 0) {
	                cameraX = 0;
	            }
	            if (cameraX > 0) {
	                cameraX = -cameraX;
	            }
	            if (cameraX < 320 - backgroundWidth) {
	                cameraX = 320 - backgroundWidth;
	            }
	            cameraTargetX = cameraX;
	            // The camera y only snaps to the top (y below 200 gives 0) or to the bottom (240 -
	            // backgroundHeight, so -160 for a map 400 high).
	            cameraY = levelPoints[(selectedLevel << 1) + 1];
	            if (cameraY < 200) {
	                cameraY = 0;
	            } else {
	                cameraY = 240 - backgroundHeight;
	            }
	            if (bannerBox == null) {
	                bannerBox = new Gauge(8, (short) 20, (short) 1000, null, Engine.menuSprite, new Color(0xFFFFFF), true, (byte) 16);
	                bannerBox.startScroll();
	                creditsBox = new Gauge(8, (short) 20, (short) 1000, null, Engine.menuSprite, new Color(0xFFFFFF), true, (byte) 16);
	                creditsBox.startScroll();
	            }
	            // The intro message is shown only on a fresh run: no progress, no level reached,
	            // and no exit requested.
	            if (stagesWon == 0 && reachedLevel == 0 && mapView == 0 && !fadeDone) {
	                introOpen = true;
	                engine.setupText(Engine.getString(60), true, 10);
	            }
	            panDone = true;
	            return;
	        }
	        // In this branch levelCursor and the camera keep their previous values.
	        Engine.openResource("/4");
	        badgeSheet = Engine.createSprite(1, 24);
	        Engine.closeResource();
	        ballCursor = new Sequencer(badgeSheet, 0, 0);
	        ballCursor.play(0, -1);
	    }
	    /**
	     * Loads the tile sprite for selectedLevel and reads its point lists: set 0 into
	     * stagePoints and sets 1 to 5 into the pathPoints rows.
	     */
	    private static void loadTileData() {
	        // stageGames holds four rows per level, and the first value of the level's first row
	        // minus 5 picks both the archive and the sprite id (index + 27).
	        int index = stageGames[selectedLevel << 2][0] - 5;
	        Engine.openResource(Engine.archiveName(index));
	        frameSheet = Engine.createSprite(0, index + 27);
	        Engine.closeResource();
	        stagePoints = new int[8];
	        pathPoints = new int[5][20];
	        stagePoints = frameSheet.getMarkers(1, stagePoints, 0, 0);
	        for (int i = 0; i < 5; i++) {
	            pathPoints[i] = frameSheet.getMarkers(1, pathPoints[i], 0, i + 1);
	        }
	        // Finds the first non-positive slot in row selectedStage. Since slots hold x,y pairs, i / 2
	        // is the number of points stored before it. Example: {30, 40, 50, 60, 0, ...} stops at
	        // i = 4, so walkLength = 2. If all 20 slots are positive, walkLength keeps its old
	        // value.
	        if (ballWalking) {
	            for (int i = 0; i < 20; i++) {
	                if (pathPoints[selectedStage][i] > 0) {
	                    continue;
	                }
	                walkLength = (byte) (i / 2);
	                break;
	            }
	            walkFrame = 0;
	        }
		}


/**
 * Renders and drives a two-tier map: a horizontally scrolling world map of ten levels and, for the
 * chosen level, a map of four sub-levels joined by dotted paths, plus a quit dialog drawn over the
 * world map. tick reads keys and updates the shared static state (selected level, sub-level row,
 * camera target, mapView), and drawState renders whichever view mapView selects while easing
 * the camera toward its target. Because the map state is static, it is shared by every instance.
 * Input is ignored until the camera pan finishes and while the sub-map path animation runs. pause
 * and resume keep a nesting count so that only the last resume releases resources.
 */

	private static void drawState(Painter painter)
	{
		if (!panDone)
		{
			// Pans 10 pixels per frame toward cameraTargetX, then snaps to it and marks the pan
			// done, which unblocks tick. For example, going from 0 to -35 takes three steps to
			// -30, and then it snaps.
			if (Math.abs(cameraTargetX - cameraX) > 10)
			{
				if (cameraTargetX > cameraX)
				{
					cameraX += 10;
				}
				else
				{
					cameraX -= 10;
				}
			}
			else
			{
				cameraX =  cameraTargetX;
				panDone = true;
			}
		}

		if (mapView == 0 || mapView == 2)
		{
			// The vertical view has only two settings: the top of the map when the current level's
			// y is below 200, or the bottom edge (240 - backgroundHeight).
			cameraY = levelPoints[(selectedLevel << 1) + 1];

			if (cameraY < 200)
				cameraY = 0;
			else
				cameraY = 240 - backgroundHeight;

			Engine.graphicsContext.setColor(0);
			Engine.graphicsContext.fillRect(0, 0, 320, 240);
			backgroundSheet.paintFrame(Engine.graphicsContext, 1, cameraX, cameraY, 0, 0, 0);

			for (int level = 0; level < 10; level++)
			{
				// The current level is skipped here because the ball sprite is drawn over it
				// below.
				if (level == selectedLevel)
					continue;

				// Levels up to reachedLevel use frame 3 (reached) and later ones use frame 2 (locked).
				if (level <= reachedLevel)
					backgroundSheet.paintFrame(Engine.graphicsContext, 3, (cameraX + levelPoints[level << 1]), (cameraY + levelPoints[(level << 1) + 1]), 0, 0, 0);
				else
					backgroundSheet.paintFrame(Engine.graphicsContext, 2, (cameraX + levelPoints[level << 1]), (cameraY + levelPoints[(level << 1) + 1]), 0, 0, 0);
			}

			levelCursor.play(selectedLevel, -1);
			levelCursor.offsetX = cameraX;
			levelCursor.offsetY = cameraY;
			levelCursor.draw();
			// The ball is offset 12 left and 21 up from the level point so that it sits on the
			// marker.
			ballX = cameraX + levelPoints[selectedLevel << 1] - 12;
			ballY = cameraY + levelPoints[(selectedLevel << 1) + 1] - 21;
			ballCursor.offsetX = ballX;
			ballCursor.offsetY = ballY;
			ballCursor.draw();
			Engine.iconSheet.paintFrame(Engine.graphicsContext, 11, 0, 240, 0, 0, 0);
			bannerBox.position.x = 160;
			bannerBox.position.y = 230;
			bannerBox.setWidth(260);
			bannerBox.setText(Engine.getString(23 + selectedLevel));
			bannerBox.paint(painter);
			
			// The dialog is drawn last so that it covers the map.
			if (mapView == 2)
				engine.drawOptions();
		}
		else if (mapView == 1)
		{
			Engine.graphicsContext.setColor(0);
			Engine.graphicsContext.fillRect(0, 0, 320, 240);
			frameSheet.paintFrame(Engine.graphicsContext, 0, 0, 0, 0, 0, 0);

			// Any row above 4 falls back to row 0 before it is used as an index below.
			if (selectedStage > 4) {
			    selectedStage = 0;
			}

			for (int i = 0; i < 4; i++)
			{
				if (i <= lastOpenStage) {
				    badgeSheet.paintFrame(Engine.graphicsContext, 1, stagePoints[i << 1], stagePoints[(i << 1) + 1], 0, 0, 0);
				} else {
					badgeSheet.paintFrame(Engine.graphicsContext, 0, stagePoints[i << 1], stagePoints[(i << 1) + 1], 0, 0, 0);
                }
			}

			int endIndex = lastOpenStage;

			// On a level already passed, the path one beyond lastOpenStage is also drawn.
			if (selectedLevel < reachedLevel)
				endIndex = lastOpenStage + 1;

			for (int path = 0; path <= endIndex; path++)
			{
				for (int point = 0; point < pathPoints[path].length / 2; point++)
				{
					if (pathPoints[path][point << 1] == 0 && pathPoints[path][(point << 1) + 1] == 0)
						continue;

					if (pathPoints[path][(point << 1) + 1] == 0)
						continue;

					badgeSheet.paintFrame(Engine.graphicsContext, 2, pathPoints[path][point << 1], pathPoints[path][(point << 1) + 1], 0, 0, 0);
				}
			}

			if (ballWalking)
			{
				// Each path point lasts 10 frames. For example, with walkFrame at 25, points 0 to
				// 2 are drawn and the ball stands on point 2.
				int lastPoint = walkFrame / 10;

				for (int i = 0; i <= lastPoint; i++)
					badgeSheet.paintFrame(Engine.graphicsContext, 2, pathPoints[selectedStage][i << 1], pathPoints[selectedStage][(i << 1) + 1], 0, 0, 0);

				ballCursor.offsetX = pathPoints[selectedStage][lastPoint << 1] - 12;
				ballCursor.offsetY = pathPoints[selectedStage][(lastPoint << 1) + 1] - 42;
				ballCursor.draw();
				walkFrame++;
				lastPoint = walkFrame / 10;
				// The animation ends when the ball reaches point walkLength, and the soft keys
				// that tick disabled are then restored.
				if (lastPoint == walkLength)
				{
					ballWalking = false;
					Engine.setActions((byte)0, (byte)1);
				}
				// The sound plays each time the counter crosses a multiple of 10, which is once
				// per new path point.
				if (walkFrame % 10 == 0)
					engine.playSoundEffect(31);
			}
			else
			{
				// At rest, the ball sits over the selected sub-level node, 11 left and 42 up from
				// it.
				ballCursor.offsetX = stagePoints[selectedStage << 1] - 12 + 1;
				ballCursor.offsetY = stagePoints[(selectedStage << 1) + 1] - 42;
				ballCursor.draw();
			}
			
			String labelText = Engine.getString(156);
			
			// The label index is level * 4 + row; for example, level 2 row 3 reads stageGames[11].
			// Types 0 to 4 map to texts 2 to 6, and any other type keeps text 156.
			switch (stageGames[(selectedLevel << 2) + selectedStage][0])
			{
			case 0:
				labelText = Engine.getString(2);
				break;
			case 1:
				labelText = Engine.getString(3);
				break;
			case 2:
				labelText = Engine.getString(4);
				break;
			case 3:
				labelText = Engine.getString(5);
				break;
			case 4:
				labelText = Engine.getString(6);
				break;
			}

			Engine.iconSheet.paintFrame(Engine.graphicsContext, 11, 0, 240, 0, 0, 0); 
			bannerBox.position.x = 160;
			bannerBox.position.y = 230;
			bannerBox.setWidth(260);
			bannerBox.setText(Engine.getString(23 + selectedLevel) + " - " + labelText);
			bannerBox.paint(painter);
		}
		
		// The intro overlay is drawn after everything else so that it stays on top.
		if (introOpen)
			engine.renderPanel(painter);
		
	}

	private void startSelectedLevel()
	{
		// Level 9 goes straight to showMap; other levels open the map for their sub-levels.
		if (selectedLevel < 9)
		{
			// After a new record, the view jumps to the newest level and its progress. The sub-map
			// animation runs only if a sub-level is already reached; otherwise the world map is
			// shown.
			if (storyAdvanced)
			{
				selectedStage = stagesWon;
				selectedLevel = reachedLevel;
				
				if (selectedStage != 0)
				{
					ballWalking = true;
					mapView = 1;
					startTransition();
				}
				else
				{
					ballWalking = true;
					mapView = 0;

					if (currentState != 13)
						Engine.setScene(13);
				}

				// Cleared so that the jump to the newest level happens only once.
				storyAdvanced = false;
			}
			else
			{
			    mapView = 1;
			    startTransition();
			}
		}
		else {
		    showMap();
        }
	}

	private void showMap()
	{
		// When Engine.isFinalStage is true, this switches to state 9 and records screen 2 as pending
		// instead of returning to the map.
		if(Engine.isFinalStage())
		{
			changeState(9, 2, 5);
			statsView = 2;
		}
		else
		{
			mapView = 0;
			startTransition();
		}
	}

	private void tick(int delta)
	{
		// No input is taken while the camera is still panning, and the soft keys are hidden.
		if (!panDone)
		{
			Engine.setActions((byte)-1, (byte)-1);
			return;
		}
		if (ballWalking && mapView == 1)
			return;

		// While the intro overlay is up, it takes all input until it reports that it is finished.
		if (introOpen)
		{
			if (engine.updatePanel())
				introOpen = false;
			return;
		}
		
		if (bannerBox != null)
		{
			bannerBox.update(delta);
			creditsBox.update(delta);
		}

		if (mapView == 0)
		{
			Engine.setActions((byte)0, (byte)1);
			levelCursor.update(Engine.frameDelta);
			ballCursor.update(Engine.frameDelta);
			if (Engine.cheatsEnabled)
			{
				if (Engine.cheatEntered())
				{
					reachedLevel = 9;
				}

				if (Engine.unlockNextPressed())
				{
					if (reachedLevel < 9)
					{
						// Debug unlock moves the selection to the newly opened level, with no
						// sub-levels reached.
						selectedLevel = ++reachedLevel;
						stagesWon = 0;
						selectedStage = 0;
						panDone = false;
						cameraTargetX  = levelPoints[selectedLevel << 1] - 160;

						if (cameraTargetX < 0)
							cameraTargetX  = 0;
						if (cameraTargetX  > 0)
							cameraTargetX  = -cameraTargetX;
						if (cameraTargetX < (320 - backgroundWidth))
							cameraTargetX  = (320 - backgroundWidth);
					}
				}
			}

			int nextLevel = selectedLevel;

			// Each direction key tries its own neighbour slot. If several keys are pressed in one
			// tick, the later check wins.
			if (Engine.isKeyPressed(3) && hasNeighbor(0))
			{
				nextLevel = mapLinks[selectedLevel][0];
				engine.playSoundEffect(21);
			}
			
			if (Engine.isKeyPressed(4) && hasNeighbor(1))
			{
				nextLevel = mapLinks[selectedLevel][1];
				engine.playSoundEffect(21);
			}
			
			if (Engine.isKeyPressed(1) && hasNeighbor(2))
			{
				nextLevel = mapLinks[selectedLevel][2];
				engine.playSoundEffect(21);
			}
			
            if (Engine.isKeyPressed(2) && hasNeighbor(3))
            {
                nextLevel = mapLinks[selectedLevel][3];
                engine.playSoundEffect(21);
            }
			
			if (nextLevel != selectedLevel)
			{
				selectedLevel = nextLevel;
				panDone = false;
				// Centres the level on the 320-wide screen and stores the result as a non-positive
				// offset clamped to the map width. For example, with level x = 500 and backgroundWidth =
				// 800, 340 becomes -340, which is within -480. With x = 100, -60 becomes 0.
				cameraTargetX = levelPoints[selectedLevel << 1] - 160;
				
				if (cameraTargetX < 0)
					cameraTargetX = 0;

				if (cameraTargetX  > 0)
					cameraTargetX  = -cameraTargetX;
				if (cameraTargetX < (320 - backgroundWidth))
					cameraTargetX  = (320 - backgroundWidth);
			}
			
			if (Engine.isKeyPressed(18) || Engine.isKeyPressed(5) || Engine.isKeyPressed(11))
			{
				engine.playSoundEffect(22);

				// Level 9 has only row 0, so it starts that screen directly instead of opening a
				// sub-map.
				if (selectedLevel == 9)
				{
					selectedStage = 0;
					startGame((byte) stageGames[(selectedLevel << 2) + selectedStage][0], false, (byte) stageGames[(selectedLevel << 2) + selectedStage][1]);
				}
				else
				{
					mapView = 1;
					engine.stopAllAudio();
					changeState(11, 3, 10);
					
					// On the newest level, only sub-levels up to progress are open, and the walk
					// animation plays only when progress is 0. On older levels, all four rows are
					// open and the selection starts at row 0.
					if (selectedLevel == reachedLevel)
					{
						lastOpenStage = stagesWon;
						selectedStage = stagesWon;
						
						if (selectedStage == 0)
							ballWalking = true;
						else
							ballWalking = false;
					}
					else
					{
						ballWalking = false;
						lastOpenStage = 3;
						selectedStage = 0;
					}
				}
			}

			// Key 19 opens the quit dialog; mode 2 then waits for its result.
			if (Engine.isKeyPressed(19))
			{
				engine.setupOptionList(Engine.getString(234), engine.yesNoIds);
				mapView = 2;
			}
		}
		else if (mapView == 1)
		{
			if (Engine.cheatsEnabled)
			{
				// Debug advance opens one more sub-level, up to row 3.
				if (Engine.unlockNextPressed() && stagesWon < 3)
				{
					stagesWon++;
					lastOpenStage++;
					selectedStage = stagesWon;
				}
			}
			ballCursor.update(Engine.frameDelta);
			// Input is blocked while the path animation runs; drawState ends the animation.
			if (ballWalking)
			{
				Engine.setActions((byte)-1, (byte)-1);
				return;
			}

			if (Engine.isKeyPressed(18) || Engine.isKeyPressed(5) || Engine.isKeyPressed(11))
			{
				engine.playSoundEffect(22);
				startGame((byte) stageGames[(selectedLevel << 2) + selectedStage][0], false, (byte) stageGames[(selectedLevel << 2) + selectedStage][1]);
			}

			if (Engine.isKeyPressed(19))
			{
				mapView = 0;
				// The sub-map assets are set to null here, so they must be assigned again before
				// drawState renders mode 1.
				frameSheet = null;
				pathPoints = null;
				stagePoints = null;
				fadeDone = true;
				Engine.setScene(11);

				try {
					engine.stopAllAudio();
					engine.playSoundEffect(20);

					engine.playSound(2);
					Thread.sleep(50);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}

			// A move succeeds only if the target node exists (is at least 0) and is already open
			// (at most lastOpenStage).
			if (Engine.isKeyPressed(3) && mapDirections[(selectedLevel << 2) + selectedStage][0] >= 0 && mapDirections[(selectedLevel << 2) + selectedStage][0] <= lastOpenStage)
			{
				selectedStage = mapDirections[(selectedLevel << 2) + selectedStage][0];
				engine.playSoundEffect(21);
			}
			
			if (Engine.isKeyPressed(4) && mapDirections[(selectedLevel << 2) + selectedStage][1] >= 0 && mapDirections[(selectedLevel << 2) + selectedStage][1] <= lastOpenStage)
			{
				selectedStage = mapDirections[(selectedLevel << 2) + selectedStage][1];
				engine.playSoundEffect(21);
			}
			
			if (Engine.isKeyPressed(1) && mapDirections[(selectedLevel << 2) + selectedStage][2] >= 0 && mapDirections[(selectedLevel << 2) + selectedStage][2] <= lastOpenStage)
			{
				selectedStage = mapDirections[(selectedLevel << 2) + selectedStage][2];
				engine.playSoundEffect(21);
			}
			
			if (Engine.isKeyPressed(2) && mapDirections[(selectedLevel << 2) + selectedStage][3] >= 0 && mapDirections[(selectedLevel << 2) + selectedStage][3] <= lastOpenStage)
			{
				selectedStage = mapDirections[(selectedLevel << 2) + selectedStage][3];
				engine.playSoundEffect(21);
			}
		}
		else if (mapView == 2)
		{
			int menuResult;

			// A result of -1 means the dialog is still open. Result 0 leaves through state 4, and
			// any other result returns to the map.
			if ((menuResult = engine.selectMenuItem()) != -1)
			{
				if (menuResult == 0)
				{
					engine.playSoundEffect(20);
					changeState(4, 2, 5);
				}
				else
					mapView = 0;
			}
			else if (Engine.isKeyPressed(19))
				mapView = 0;
		}
	}

	/**
	 * A neighbour counts only if it exists (is not -1) and is already unlocked (at most reachedLevel).
	 */
	private static boolean hasNeighbor(int direction) {
		if (mapLinks[selectedLevel][direction] < (reachedLevel + 1) && mapLinks[selectedLevel][direction] != -1)
		    return true;
		return false;
	}
	
	private static void openLink()
	{
		// Resets key state and selection, and stops all sound before switching to screen 12.
		Platform.request(linkUrl, 0);
		Engine.currentScene.roundState = 0;
		engine.stopAllAudio();
		Engine.changeScene(12, true, false);
	}

	public GameState()
	{
		super(true);
		new Color(2771578);
		new Color(8949239);
		new Color(13159927);
		new Color();
		textBoxes = new Gauge[4];
		resumedPuzzle = false;
		returning = false;
		aboutText = null;
		statsItems = new MenuItem[15];
		boardColumnX = new short[6];
		boardRowY = new short[10];
		new Point();
		boardTexts = new Gauge[9];
		resultText = "";
		cellAnchor = new Point();
		new Point();
		popups = new Point[3];
		playerFinds = new byte[2];
		memoryResult = "";
		lastMoveTime = 0;
		scoreLines = new short[2];
		firstReveal = false;
		cellAction = 0;
		minesResult = "";
		cursorColor = new Color();
		playerTimes = new int[2];
		unlockQueue = new int[18];
		unlockCount = 0;
		unlockShown = 0;
		promptOpen = false;
		initialized = false;
		// pauseDepth is static, so creating an instance resets the pause count shared with pause
		// and resume.
		pauseDepth = 0;
		engine = Engine.getInstance();
	}

    /**
     * Calls nest, so each pause needs a matching resume.
     */
    public static void pause()
    {
        pauseDepth++;
    }

    public final void resume() {
        // Only the resume that brings the count to zero or below releases resources and refreshes.
        // For example, after two pauses, the first resume leaves the count at 1 and does nothing
        // else.
        if (--pauseDepth <= 0) {
            releaseResources();
            this.restart();
        }
    }

/**
 * Runs one frame of the game's screen logic: update(delta) branches on the static currentState,
 * and each branch steps its own small state machine, driven by subState, currentMenu, roundState,
 * optionIndex, helpPage or statsView, by at most a step or two per call, reacting only to the
 * keys pressed this frame. Play for screenMode 0 is a three-by-three line game with a computer
 * opponent, run inline; modes 1 to 4 go to their own update methods, and modes 5 to 14 share a
 * board flow around stage. Static fields such as engine, achievementMenu, statsView and the cheat
 * counters keep their values across screen changes. Confirmations take several frames: one frame
 * deactivates the menu and calls setupOptionList, and later frames poll selectMenuItem until it
 * returns something other than -1.
 */

	public final void update(int delta)
	{
		// The base update runs first on every frame, whatever the current state.
		super.update(delta);
		int answer;
		MenuItem item;
		if (loadRequested)
		{
			try
			{
				Thread.sleep(100L);
				// The flag clears as soon as channel 0 is playing or pendingMusic is negative,
				// which ends the 100 ms pauses.
				if ((!Engine.isPlaying(0)) && (pendingMusic >= 0))
				{
					engine.playSound(pendingMusic);
				} else {
					loadRequested = false;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// The label lets inner switches leave the whole state dispatch with break states, instead
		// of only the inner switch.
		states: switch (currentState)
		{
		default:
			return;
		case 1:
			// A timed sequence: phase 0 waits for infoBox's first run, re-arms it for 5000 and
			// moves on; phase 1 advances at once; phase 2 waits out the 5000; phase 3 calls
			// changeState(0, 0, 6).
			switch (this.subState)
			{
			case 0:
				if ((this.infoBox != null) && (this.infoBox.isComplete()))
				{
					this.infoBox.setMaximum(5000);
					this.subState = (byte)(this.subState + 1);
				}
				break;
			case 1:
				this.subState = (byte)(this.subState + 1);
				break;
			case 2:
				if (!this.infoBox.isComplete()) {
					break states;
				}
				this.subState = (byte)(this.subState + 1);
				break;
			default:
				// Only phase 3 leads anywhere; any larger subState leaves the dispatch unchanged,
				// frame after frame.
				if (this.subState != 3) {
					break states;
				}
				changeState(0, 0, (byte)6);
			}
			break;
		case 0:
			Engine.setActions((byte)0, (byte)-1);
			// Waits for the opening dialog; answer 0 turns both sound and music on and starts
			// music 2, any other answer turns both off, and either way state 2 follows.
			if ((answer = engine.selectMenuItem()) != -1)
			{
				if (answer == 0)
				{
					engine.musicEnabled = true;
					engine.soundEnabled = true;
					engine.playSoundEffect(22);
					engine.playSound(2);
				}
				else
				{
					engine.musicEnabled = false;
					engine.soundEnabled = false;
				}
				Engine.setActions((byte)-1, (byte)-1);
				Engine.setScene(2);
			}
			break;
		case 2:
			super.update(delta);
			if (Engine.isKeyPressed(5)) {
				Engine.setScene(4);
			}
			break;
		case 3:
			// This menu is reached from play with key 18; any music still on channel 0 is stopped
			// while it shows.
			if (Engine.isPlaying(0))
			{
				engine.stopAudio();
			}
			updateHud(delta);
			super.update(delta);
			this.menu.advanceArrows(delta);
			Engine.setActions((byte)0, (byte)1);
			// With the menu active, keys navigate; otherwise a confirmation is open and the else
			// branch waits for its answer.
			if (this.menu.visible) {
				if (Engine.isKeyPressed(1)) {
					this.menu.moveUp();
				} else if (Engine.isKeyPressed(2)) {
					this.menu.moveDown();
				} else if ((Engine.isKeyPressed(18)) || (Engine.isKeyPressed(5))) {
					engine.playSoundEffect(22);
					// Only currentMenu 0 is handled; at any other value the select key plays its
					// sound and does nothing else.
					switch (currentMenu)
					{
					case 0:
						item = this.menu.getSelectedItem();
						// pendingItem remembers which item opened a confirmation, so the answer
						// polled in later frames reaches the right action.
						this.pendingItem = item;
						if (item == this.optionsItem) {
							Engine.changeScene(8, true, false);
						} else if (item == this.helpItem) {
							Engine.changeScene(7, false, false);
							openInfo(false);
						} else if (item == this.backItem) {
							this.menu.visible = false;
							engine.setupOptionList(Engine.getString(234), engine.yesNoIds);
							Engine.setActions((byte)0, (byte)-1);
						} else if (this.pendingItem == this.miniGamesItem) {
							this.menu.visible = false;
							engine.setupOptionList(Engine.getString(236), engine.yesNoIds);
							Engine.setActions((byte)0, (byte)-1);
						} else if (item == this.resumeRoundItem) {
							// The soft keys saved at pause time are restored here; state 6 resets
							// menuRequest 3 to 0 on its next update. The menu markers are cleared
							// before the screen changes.
							this.menuRequest = 3;
							Engine.actionsSaved = false;
							Engine.setActions(Engine.prevLeftAction, Engine.prevRightAction);
							clearMarkers();
							Engine.changeScene(6, false, false);
							resumeMusic();
						} else if (item == this.noItem) {
							// menuRequest 2 makes state 6 call showGameOver once it is back in
							// control.
							this.menuRequest = 2;
							Engine.changeScene(6, false, true);
						} else if (item == this.exitItem) {
							this.menu.visible = false;
							engine.setupOptionList(Engine.getString(141), engine.yesNoIds);
							Engine.setActions((byte)0, (byte)-1);
						} else if (item == this.restartRoundItem) {
							this.menu.visible = false;
							engine.setupOptionList(Engine.getString(216), engine.yesNoIds);
							Engine.setActions((byte)0, (byte)-1);
						} else if (item == this.backToMapItem) {
							this.menu.visible = false;
							engine.setupOptionList(Engine.getString(231), engine.yesNoIds);
							Engine.setActions((byte)0, (byte)-1);
						}
						break;
					}
				} else if (Engine.isKeyPressed(19)) {
					engine.playSoundEffect(20);
					switch (currentMenu)
					{
					case 0:
						this.menuRequest = 3;
						Engine.actionsSaved = false;
						Engine.setActions(Engine.prevLeftAction, Engine.prevRightAction);
						Engine.changeScene(6, false, false);
						resumeMusic();
					}
				}
			} else {
				Engine.setActions((byte)0, (byte)-1);
				answer = engine.selectMenuItem();
				// Answer 0 carries out the item's action; any other answer except -1 just
				// reactivates the menu.
				if ((this.pendingItem == this.backItem) || (this.pendingItem == this.miniGamesItem)) {
					if (answer != -1) {
						if (answer == 0) {
							// menuRequest 1 makes state 6 return to the main menu straight away;
							// backItem also clears practiceRound before leaving.
							this.menuRequest = 1;
							if (this.pendingItem == this.backItem) {
								this.practiceRound = false;
							}
							Engine.actionsSaved = false;
							changeState(4, 2, (byte)5);
						} else {
							this.menu.visible = true;
						}
					}
				} else if (this.pendingItem == this.exitItem) {
					if (answer != -1) {
						if (answer == 0) {
							GloftWALL.instance.quit();
						} else {
							this.menu.visible = true;
						}
					}
				} else if (this.pendingItem == this.restartRoundItem) {
					if (answer != -1) {
						if (answer == 0) {
							this.menuRequest = 0;
							Engine.actionsSaved = false;
							// Starts the same mode again with the current practiceRound and
							// gameLevel.
							startGame(screenMode, this.practiceRound, this.gameLevel);
						} else {
							this.menu.visible = true;
						}
					}
				} else if ((this.pendingItem == this.backToMapItem) && (answer != -1)) {
					if (answer == 0) {
						Engine.actionsSaved = false;
						// mapView 1 with firstShow false is what startTransition receives for
						// this exit, against 0 and true from the main menu's continueItem.
						mapView = 1;
						firstShow = false;
						startTransition();
					} else {
						this.menu.visible = true;
					}
				}
			}
			break;
		case 4:
			// The main menu works in levels chosen by currentMenu: 0 is the top list, 1 a mode
			// list, 2 a list of board modes, and 4 a difficulty list; level 3 only answers the
			// back key.
			Engine.actionsSaved = false;
			updateHud(delta);
			if (this.menu.visible)
			{
				this.menu.updateScroll(delta);
				if (currentMenu == 0) {
					Engine.setActions((byte)0, (byte)-1);
				} else {
					Engine.setActions((byte)0, (byte)1);
				}
			}
			// A matched cheat code turns on cheatsEnabled, which gameplay needs before it checks
			// the key sequences, and then blocks the thread for one second.
			if (Engine.checkCheatCode())
			{
				Engine.cheatsEnabled = true;
				try
				{
					Thread.sleep(1000L);
				}
				catch (Exception e) {}
			}
			// With the menu inactive, the only pending dialog here is the quit confirmation from
			// exitItem.
			if (!this.menu.visible)
			{
				if ((answer = engine.selectMenuItem()) != -1) {
					if (answer == 0) {
						GloftWALL.instance.quit();
					} else {
						this.menu.visible = true;
					}
				}
			}
			else if (Engine.isKeyPressed(19))
			{
				// Back at level 0 plays no sound and matches no case, so it does nothing.
				if (currentMenu != 0) {
					engine.playSoundEffect(20);
				}
				switch (currentMenu)
				{
				case 1:
					showMenu((byte)0);
					this.menu.select(2);
					break;
				case 2:
					showMenu((byte)1);
					break;
				case 3:
					showMenu((byte)1);
					break;
				case 4:
					// Level 4 returns to the list that led to it: the top list after continueItem
					// (storyMode), list 2 when fromPuzzleList is set, otherwise list 1.
					if (this.storyMode) {
						showMenu((byte)0);
					} else if (this.fromPuzzleList) {
						showMenu((byte)2);
					} else {
						showMenu((byte)1);
					}
					break;
				}
			}
			else
			{
				if (Engine.isKeyPressed(1)) {
					this.menu.moveUp();
				} else if (Engine.isKeyPressed(2)) {
					this.menu.moveDown();
				} else if ((Engine.isKeyPressed(18)) || (Engine.isKeyPressed(5)) || (Engine.isKeyPressed(11))) {
					switch (currentMenu)
					{
					case 0:
						if ((item = this.menu.getSelectedItem()) == this.playItem) {
							// Resumes the last puzzle as board mode practicePuzzle + 5 at difficulty
							// 3; for example, practicePuzzle 2 starts mode 7.
							byte mode = (byte)(Engine.practicePuzzle + 5);
							this.resumedPuzzle = true;
							startGame(mode, true, (byte)3);
						} else if (item == this.continueItem) {
							// storyMode makes back from the difficulty list return to the top
							// level; mapView 0 and firstShow true are set before startTransition
							// runs.
							this.storyMode = true;
							mapView = 0;
							firstShow = true;
							startTransition();
						} else if (item == this.moreItem) {
							showMenu((byte)1);
						} else if (item == this.optionsItem) {
							Engine.changeScene(8, true, false);
						} else if (item == this.scoresItem) {
							Engine.changeScene(9, true, false);
						} else if (item == this.achievementsItem) {
							Engine.changeScene(5, true, false);
						} else if (item == this.extraItem) {
							engine.stopAudio();
							openLink();
						} else if (item == this.bonusItem) {
							// Music is stopped and the thread waits 300 ms before Platform.prepare and
							// the switch to screen 12, where the key-setup branch below handles
							// input.
							engine.stopAudio();
							try {
								Thread.sleep(300L);
							} catch (Exception e) {}
							Platform.prepare();
							Engine.changeScene(12, true, false);
						} else if (item == this.helpItem) {
							// openedFromGame makes back on screen 7 return to screen 4 instead of
							// calling changeState; helpItem and aboutItem differ only in the flag
							// passed to openInfo.
							openedFromGame = true;
							Engine.changeScene(7, false, false);
							openInfo(false);
						} else if (item == this.aboutItem) {
							openedFromGame = true;
							Engine.changeScene(7, false, false);
							openInfo(true);
						} else if (item == this.exitItem) {
							this.menu.visible = false;
							engine.setupOptionList(Engine.getString(141), engine.yesNoIds);
						}
						break;
					case 1:
						// Entry 0 opens list 2; entry n opens the difficulty list with chosenGame
						// n - 1, so entry 3 selects mode 2.
						if (this.menu.getSelectedIndex() == 0)
						{
							showMenu((byte)2);
						}
						else
						{
							this.fromPuzzleList = false;
							this.chosenGame = ((byte)(this.menu.getSelectedIndex() - 1));
							showMenu((byte)4);
						}
						break;
					case 2:
						this.fromPuzzleList = true;
						// The mode is the index plus 5, so the first entry starts board mode 5 at
						// difficulty 3.
						this.chosenGame = ((byte)this.menu.getSelectedIndex());
						this.chosenGame = ((byte)(this.chosenGame + 5));
						startGame(this.chosenGame, true, (byte)3);
						break;
					case 4:
						// The difficulty passed to startGame is the index plus 1, so the first
						// entry gives 1.
						this.chosenDifficulty = ((byte)(this.menu.getSelectedIndex() + 1));
						startGame(this.chosenGame, true, this.chosenDifficulty);
					}
					// No confirm sound when currentState is now 12.
					if (currentState != 12) {
						engine.playSoundEffect(22);
					}
				}
			}
			super.update(delta);
			break;
		case 5:
			handleAchievementsInput(delta);
			break;
		case 6:
			updateHud(delta);
			// While a message is showing it is updated every frame, and if Engine.messageBlocking is
			// set the rest of gameplay is frozen for that frame.
			if (!engine.isPanelClosed())
			{
				engine.updatePanel();
				if (Engine.messageBlocking) {
					return;
				}
			}
			// Requests from the in-game menu run once here and are then cleared; menuRequest 1
			// returns before the reset.
			if (this.menuRequest != 0)
			{
				if (this.menuRequest == 1) {
					changeState(4, 2, (byte)5);
					return;
				}
				if (this.menuRequest == 2) {
					showGameOver();
				}
				this.menuRequest = 0;
			}
			else if ((Engine.isKeyPressed(18)) && (acceptsInput()))
			{
				Engine.changeScene(3, true, false);
				engine.stopAllAudio();
			}
			// two secret key sequences, each usable once per game
			if ((Engine.cheatsEnabled) && (!cheatApplied) && (this.roundState > 0) && (Engine.findPressedKey() != -1))
			{
				if (cheatStepA < 2) {
					if (Engine.isKeyPressed(cheatSequenceA[cheatStepA])) {
						if (++cheatStepA == 2) {
							cheatApplied = true;
							cheatStepA = 0;
							Engine.resetKeys();
							// A full first sequence jumps the round to a later state for each
							// mode; in mode 0 it sets currentPlayer 0 and state 7, the state reached
							// after a line is completed; board modes instead select the first
							// piece and mark the board solved.
							switch (screenMode)
							{
							case 0:
								this.currentPlayer = 0;
								this.roundState = 7;
								break;
							case 1:
								this.roundState = 6;
								break;
							case 2:
								this.roundState = 7;
								break;
							case 3:
								this.roundState = 7;
								break;
							case 4:
								this.roundState = 8;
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
								this.stage.captured = this.stage.units[0];
								this.stage.allCaptured = true;
								break;
							}
						}
					} else {
						cheatStepA = 0;
					}
				}
				if (cheatStepB < 2) {
					if (Engine.isKeyPressed(cheatSequenceB[cheatStepB])) {
						if (++cheatStepB == 2) {
							cheatApplied = true;
							cheatStepB = 0;
							Engine.resetKeys();
							switch (screenMode)
							{
							case 0:
								this.roundState = 8;
								break;
							case 1:
								// Advancing pauseBox by its whole duration runs it to its end
								// at once.
								this.pauseBox.update(this.pauseBox.getMaximum());
								break;
							case 2:
								this.roundState = 8;
								break;
							case 3:
								this.roundState = 8;
								break;
							case 4:
								this.roundState = 10;
								break;
							}
						}
					} else {
						cheatStepB = 0;
					}
				}
			}
			// Example: ten level scores of 8 plus five bonus scores of 4 give 80 + 20 = 100.
			completionPercent = 0;
			for (int level = 0; level < 10; level++) {
				completionPercent += engine.itemPoints[level];
			}
			for (int bonus = 0; bonus < 5; bonus++) {
				completionPercent += engine.statCounters[bonus];
			}
			switch (screenMode)
			{
			case 0:
				// The mode 0 round: -1 waits for a message, 0 and 1 show a hint once, 3 picks who
				// starts, 4 opens a turn, 5 takes a move, 6 checks it, 7 and 8 set the result, and
				// 9 to 12 show it and offer a retry.
				switch (this.roundState)
				{
				case -1:
					if (engine.isPanelClosed()) {
						this.roundState = 0;
						this.inPlay = false;
					}
					return;
				case 0:
					if (!engine.isHintShown(0)) {
						engine.setHintShown(0);
						this.roundState = 1;
					} else {
						this.roundState = 3;
					}
					return;
				case 1:
					this.introMarker.update(Engine.frameDelta);
					if (Engine.isKeyPressed(5)) {
						this.roundState = 3;
					}
					return;
				case 3:
					// Odd difficulties let side 0 start and even ones side 1: difficulty 1 gives
					// (0 % 2) = 0 and difficulty 2 gives 1.
					this.currentPlayer = (byte)((this.gameLevel - 1) % 2);
					Engine.setActions((byte)2, (byte)-1);
					// falls through to start the first turn
				case 4:
				{
					logMessage(Engine.getString(this.currentPlayer == 0 ? 229 : 230));
					this.flashEffect.reset();
					// Each turn places a fresh cursor, clears the message box and restarts the
					// turn clock with that difficulty's limit.
					this.selectedCell = pickFreeSlot();
					this.turnClock.reset();
					this.turnClock.setMaximum(turnTimes[this.gameLevel - 1]);
					this.turnClock.start();
					this.turn = 4;
					// Side 1 is the computer: it picks its move now and makes it when moveTimer
					// runs out in state 5.
					if (this.currentPlayer == 1)
					{
						// the computer weighs every free cell by the lines through it and takes the best one
						this.plannedCell = 0;
						short[] weights = new short[9];
						for (int cell = 0; cell < 9; cell++) {
							weights[cell] = 0;
						}
						// State 16 marks a settled piece and owner 1 marks the computer's; full
						// lines add nothing, and each other line adds its weight to each of its
						// free cells.
						for (int line = 0; line < 8; line++)
						{
							byte filled = 0;
							byte ownCount = 0;
							for (int pos = 0; pos < 3; pos++) {
								if (this.boardSquares[winLines[line][pos]].state == 16) {
									filled++;
									if (this.boardSquares[winLines[line][pos]].owner == 1) {
										ownCount++;
									}
								}
							}
							if (filled != 3)
							{
								short weight;
								// Two own marks give 4095, enough to take the winning cell; two
								// opponent marks give the blocking weight blockingWeights; one own and
								// one opponent mark, with one cell left, give 1; an empty line
								// gives 2.
								if (ownCount == 2) {
									weight = 4095;
								} else if ((ownCount == 0) && (filled == 2)) {
									weight = blockingWeights[this.gameLevel - 1];
								} else if ((ownCount == 1) && (filled == 1)) {
									weight = ownMarkWeights[this.gameLevel - 1];
								} else if ((ownCount == 0) && (filled == 1)) {
									weight = rivalMarkWeights[this.gameLevel - 1];
								} else if ((ownCount == 1) && (filled == 2)) {
									weight = 1;
								} else {
									weight = 2;
								}
								for (int pos = 0; pos < 3; pos++) {
									if (this.boardSquares[winLines[line][pos]].state != 16) {
										// The noise shrinks as difficulty rises: Engine.randomInt(27)
										// at difficulty 1 and Engine.randomInt(15) at difficulty 5;
										// with difficulty 5, two opponent marks and a noise of 7,
										// the free cell gets 507 from that line.
										weights[winLines[line][pos]] += weight + Engine.randomInt(3 * (10 - this.gameLevel));
									}
								}
							}
						}
						// The search starts from cell 0 and keeps the first highest weight;
						// occupied cells score 0 while a free cell on an open line scores at least
						// 1, so an occupied cell 0 loses to it.
						for (int cell = 1; cell < 9; cell++) {
							if (weights[cell] > weights[this.plannedCell]) {
								this.plannedCell = (byte)cell;
							}
						}
						// The computer waits 1000 plus a random 160 to 350 before moving, so
						// between 1160 and 1350 in total.
						this.moveDelay = (short)Engine.randomRange(moveDelayRanges[this.gameLevel - 1][0], moveDelayRanges[this.gameLevel - 1][1]);
						this.moveTimer.reset();
						this.moveTimer.setMaximum(1000 + this.moveDelay);
						this.moveTimer.start();
					}
					this.roundState = 5;
					return;
				}
				case 5:
				{
					this.inPlay = true;
					short chosen = -1;
					this.roundClock.update(delta);
					// roundClock runs for the whole round; elapsedSeconds shows its elapsed time in whole
					// seconds.
					this.elapsedSeconds = this.roundClock.getFilled() / 1000;
					// The cursor is -1 after each move and gets a new start cell when it is side
					// 0's turn again.
					if ((this.selectedCell < 0) && (this.currentPlayer == 0)) {
						this.selectedCell = pickFreeSlot();
					}
					if (this.currentPlayer == 1)
					{
						this.moveTimer.update(delta);
						// After more than 1000 of waiting, if the cursor sits on the computer's
						// chosen cell and more than moveDelay is left, the timer's duration is
						// cut to moveDelay.
						if (this.moveTimer.isComplete()) {
							chosen = this.plannedCell;
						} else if ((this.selectedCell == this.plannedCell) && (this.moveTimer.getValue() > this.moveDelay)
								&& (this.moveTimer.getFilled() > 1000)) {
							this.moveTimer.setMaximum(this.moveDelay);
						}
					}
					else
					{
						chosen = -1;
						byte previousCell = this.selectedCell;
						// Key 1 moves up one row (-3) and key 2 down one row (+3); keys 7, 9, 13
						// and 15 add the vertical step only when the column check shows the
						// diagonal would not wrap.
						if ((Engine.isKeyPressed(1)) || ((Engine.isKeyPressed(7)) && (this.selectedCell % 3 != 0))
								|| ((Engine.isKeyPressed(9)) && (this.selectedCell % 3 != 2))) {
							this.selectedCell -= 3;
						}
						if ((Engine.isKeyPressed(2)) || ((Engine.isKeyPressed(13)) && (this.selectedCell % 3 != 0))
								|| ((Engine.isKeyPressed(15)) && (this.selectedCell % 3 != 2))) {
							this.selectedCell += 3;
						}
						// Key 3 moves left and key 4 right, and the diagonal keys add the matching
						// sideways step; cells 3 and 6 block left and 2 and 5 block right, and
						// both checks use the cell after any vertical move, so from cell 4 key 9
						// gives 1 and then 2.
						if (((Engine.isKeyPressed(3)) || ((Engine.isKeyPressed(7)) && (this.selectedCell % 3 != 0))
								|| ((Engine.isKeyPressed(13)) && (this.selectedCell % 3 != 0))) && (this.selectedCell != 3)
								&& (this.selectedCell != 6)) {
							this.selectedCell--;
						}
						if (((Engine.isKeyPressed(4)) || ((Engine.isKeyPressed(9)) && (this.selectedCell % 3 != 2))
								|| ((Engine.isKeyPressed(15)) && (this.selectedCell % 3 != 2))) && (this.selectedCell != 2)
								&& (this.selectedCell != 5)) {
							this.selectedCell++;
						}
						if (Engine.isKeyPressed(5)) {
							chosen = this.selectedCell;
						}
						// A move off the board, such as up from row 0 or left from cell 0 (giving
						// -1), is undone by restoring the previous cell.
						if ((this.selectedCell < 0) || (this.selectedCell > 8)) {
							this.selectedCell = previousCell;
						}
					}
					if (chosen >= 0) {
						// Only an empty cell (state 0) takes the move, as a new piece in state 2
						// owned by the active side; choosing an occupied cell cancels the move.
						switch (this.boardSquares[chosen].state)
						{
						case 0:
							this.boardSquares[chosen].state = 2;
							this.boardSquares[chosen].owner = this.currentPlayer;
							// Sound 23 plays when the placed cell equals plannedCell, the
							// computer's planned cell; otherwise sound 31.
							if (chosen == this.plannedCell) {
								engine.playSoundEffect(23);
								break;
							}
							engine.playSoundEffect(31);
							break;
						default:
							chosen = -1;
							break;
						}
					}
					if (chosen >= 0) {
						// The cursor is hidden until the next turn, and state 6 checks the move on
						// the next frame.
						this.selectedCell = -1;
						this.roundState = 6;
					}
					return;
				}
				case 6:
				{
					this.turnClock.update(delta);
					// Cells in state 1 or 4 go back to empty, and the new piece (2) is settled as
					// 16, so every settled piece carries bit 0x10.
					for (int cell = 0; cell < 9; cell++) {
						switch (this.boardSquares[cell].state)
						{
						case 1:
						case 4:
							this.boardSquares[cell].state = 0;
							break;
						case 2:
							this.boardSquares[cell].state = 16;
							break;
						}
					}
					int line = 0;
					while (line < 8)
					{
						// A line wins only if all three owners equal the active side and all three
						// cells have bit 0x10, so an empty cell with a leftover owner value never
						// counts.
						if ((this.currentPlayer != this.boardSquares[winLines[line][0]].owner)
								|| (this.currentPlayer != this.boardSquares[winLines[line][1]].owner)
								|| (this.currentPlayer != this.boardSquares[winLines[line][2]].owner)
								|| ((this.boardSquares[winLines[line][0]].state & this.boardSquares[winLines[line][1]].state
								& this.boardSquares[winLines[line][2]].state & 0x10) == 0)) {
							line++;
							continue;
						}
						Cell first = this.boardSquares[winLines[line][0]];
						Cell second = this.boardSquares[winLines[line][1]];
						// The winning cells switch to state 8, and the clock is set to 2000 to
						// hold them on screen before state 7.
						this.boardSquares[winLines[line][2]].state = 8;
						second.state = 8;
						first.state = 8;
						this.turnClock.setMaximum(2000);
						this.roundState = 7;
						break;
					}
					if (this.roundState != 7)
					{
						// a draw: every line already holds marks of both sides
						boolean isDraw = false;
						// A line counts as blocked when a later cell holds a settled piece of the
						// other side than its first marked cell; if neither cell 0 nor cell 1 of a
						// line is marked, it is not blocked and the search stops.
						for (int checked = 0; checked < 8; checked++)
						{
							int firstMarked;
							if (this.boardSquares[winLines[checked][0]].state == 16) {
								firstMarked = 0;
							} else {
								if (this.boardSquares[winLines[checked][1]].state != 16) {
									isDraw = false;
									break;
								}
								firstMarked = 1;
							}
							isDraw = false;
							// Example: line {0, 1, 2} with side 0 on cell 0 and side 1 on cell 2
							// is blocked; with cell 2 empty as well, isDraw stays false and the
							// loop stops.
							for (int pos = firstMarked + 1; pos < 3; pos++) {
								if ((this.boardSquares[winLines[checked][pos]].state == 16)
										&& (this.boardSquares[winLines[checked][pos]].owner != this.boardSquares[winLines[checked][firstMarked]].owner)) {
									isDraw = true;
								}
							}
							if (!isDraw) {
								break;
							}
						}
						if (isDraw) {
							engine.playSound(10);
							this.roundState = 8;
							return;
						}
						// No win and no draw: XOR with 1 hands the turn to the other side, and
						// state 4 starts it.
						this.currentPlayer ^= 1;
						this.roundState = 4;
					}
					return;
				}
				case 7:
					this.inPlay = false;
					logMessage(Engine.getString(2));
					this.turnClock.update(delta);
					if (this.turnClock.isComplete())
					{
						// Only a win by side 0 sets roundWon and wonLastRound; the banner text and
						// the music depend on which side won.
						this.roundWon = this.currentPlayer == 0;
						this.resultText = Engine.getString(this.currentPlayer != 0 ? 19 : 18) + Engine.getString(21);
						wonLastRound = this.roundWon;
						if (this.currentPlayer == 0) {
							engine.playSound(11);
						} else {
							engine.playSound(10);
						}
						this.roundState = 9;
					}
					return;
				case 8:
					this.inPlay = false;
					logMessage(Engine.getString(2));
					// A draw sets roundDrawn and leaves wonLastRound false, so state 11 may offer a
					// retry.
					this.roundDrawn = true;
					this.resultText = Engine.getString(20);
					wonLastRound = false;
					this.roundState = 9;
					return;
				case 9:
				{
					this.inPlay = false;
					logMessage(Engine.getString(2));
					// roundSeconds holds whole seconds here, roundClock's elapsed time divided by
					// 1000.
					roundSeconds = this.roundClock.getFilled() / 1000;
					recordStats();
					String[] lines = new String[6];
					lines[0] = Engine.getString(190);
					lines[1] = this.resultText;
					lines[2] = Engine.getString(15);
					lines[3] = Engine.formatTime(roundSeconds);
					if ((!this.practiceRound) && (this.roundWon))
					{
						engine.roundBestTimes[0] = (short)(engine.roundBestTimes[0] == 0 ? roundSeconds : Engine.min(engine.roundBestTimes[0], roundSeconds));
						lines[4] = Engine.getString(177);
						lines[5] = Engine.formatTime(engine.roundBestTimes[0]);
					}
					engine.setupChoices(lines, null);
					logMessage("");
					Engine.setActions((byte)2, (byte)-1);
					this.roundState = 10;
					return;
				}
				case 10:
					if (engine.updatePanel()) {
						engine.closePanel();
						this.roundState = 11;
					}
					return;
				case 11:
					this.turnClock.update(delta);
					if (engine.isPanelClosed())
					{
						// A side-0 win skips the retry prompt, and so does a loss or draw when
						// practiceRound is clear and completion is exactly 100; those cases end the
						// round at once.
						if ((!wonLastRound) && ((this.practiceRound) || (completionPercent != 100))) {
							engine.setupOptions(Engine.getString(213), engine.yesNoIds, 0);
							Engine.setActions((byte)0, (byte)-1);
							this.roundState = 12;
							this.promptOpen = true;
							return;
						}
						leaveGame();
					}
					return;
				case 12:
					handleDialog();
					return;
				default:
					return;
				}
			case 1:
				updateSeekRace(delta);
				break;
			case 2:
				updateState(delta);
				break;
			case 3:
				updateBoardState(delta);
				break;
			case 4:
				updateGame(delta);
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
				// Selection is switched off at the start of every frame and turned back on only in
				// state 3 while no piece is selected.
				this.stage.active = false;
				switch (this.roundState)
				{
				case 0:
					this.stage.update(delta);
					// The two side items stay disabled while the opening message is visible; once
					// it closes, a resumed game restarts at once and any other waits in state 2
					// for a confirm.
					this.messageBox.visible = false;
					this.titleBox.visible = false;
					if (engine.isPanelClosed())
					{
						if (this.resumedPuzzle) {
							showGameOver();
						} else {
							this.roundState = 2;
						}
						this.messageBox.visible = true;
						this.titleBox.visible = true;
					}
					return;
				case 1:
					if (Engine.isKeyPressed(5)) {
						this.roundState = 3;
					}
					return;
				case 2:
					if (engine.updatePanel()) {
						showGameOver();
					}
					return;
				case 3:
					this.inPlay = true;
					this.puzzleClock.update(delta);
					this.elapsedSeconds = this.puzzleClock.getFilled() / 1000;
					// A roundWon round leaves play for the result state, starting the board's
					// celebration first once the player has played.
					if (this.roundWon)
					{
						if (this.stage.playerActed) {
							this.stage.resetTarget();
						}
						this.roundState = 7;
						return;
					}
					Engine.setActions((byte)2, (byte)4);
					this.stage.active = this.stage.captured == null;
					this.stage.update(delta);
					this.messageBox.update(delta);
					this.titleBox.update(delta);
					if (Engine.isKeyPressed(19)) {
						showResults(true);
						return;
					}
					// A selected piece ends the round when the board is solved; otherwise it is
					// deselected once the transition is done, and in assist mode the unit list
					// shows again.
					if (this.stage.captured != null)
					{
						if (this.stage.allCaptured)
						{
							if (this.stage.playerActed) {
								this.stage.resetTarget();
							}
							this.roundWon = true;
							// Like the mode 0 result, this stores whole seconds.
							roundSeconds = this.puzzleClock.getFilled() / 1000;
							recordStats();
							this.roundState = 7;
							engine.playSound(11);
							return;
						}
						if (Engine.sequencer.isDone())
						{
							if (engine.statsFlag) {
								showGameOver();
							}
							this.stage.captured = null;
						}
					}
					return;
				case 4:
					this.inPlay = false;
					if (engine.isPanelClosed()) {
						leaveGame();
					}
					return;
				case 5:
					// While inPlay is set, the timer and board keep running behind the message;
					// after the confirm, hint 5 shows once unless the game was resumed.
					if (this.inPlay)
					{
						this.puzzleClock.update(delta);
						this.elapsedSeconds = this.puzzleClock.getFilled() / 1000;
						this.stage.update(delta);
					}
					if (Engine.isPanelClosed())
					{
						if ((!engine.isHintShown(5)) && (!this.resumedPuzzle)) {
							this.roundState = 1;
							Engine.setActions((byte)2, (byte)-1);
							engine.setHintShown(5);
						} else {
							this.roundState = 3;
						}
						this.messageVisible = false;
					}
					return;
				case 6:
					if (engine.updatePanel())
					{
						// Marks the round finished; state 4 ends it once the message has closed.
						wonLastRound = true;
						engine.closePanel();
						this.roundState = 4;
						this.messageBox.visible = false;
						this.titleBox.visible = false;
					}
					return;
				case 7:
					this.stage.update(delta);
					if (Engine.sequencer.isDone())
					{
						String[] lines;
						// Without a best-time record the array has four slots, but slots 2 and 3
						// are filled only when roundWon is set; per-puzzle best times are stored
						// under nameIndex using the same zero-means-none rule.
						if (!this.practiceRound) {
							lines = new String[4];
						} else {
							lines = new String[2];
						}
						lines[0] = Engine.getString(15);
						lines[1] = Engine.formatTime(roundSeconds);
						if ((!this.practiceRound) && (this.roundWon))
						{
							engine.itemBestTimes[this.nameIndex] = (short)(engine.itemBestTimes[this.nameIndex] == 0 ? roundSeconds
									: Engine.min(engine.itemBestTimes[this.nameIndex], roundSeconds));
							lines[2] = Engine.getString(177);
							lines[3] = Engine.formatTime(engine.itemBestTimes[this.nameIndex]);
						}
						engine.setupChoices(lines, null);
						// A solved board the player never moved on goes back to state 3; any other
						// board waits in state 6 for confirmation.
						if ((this.stage.allCaptured) && (!this.stage.playerActed)) {
							this.roundState = 3;
						} else {
							this.roundState = 6;
						}
						Engine.setActions((byte)2, (byte)-1);
					}
					return;
				default:
					return;
				}
			}
			break;
		case 7:
			// A pending exit message from the back key blocks this screen until confirmed; then
			// music stops, openLink runs and the font spacing is restored from lineSpacing.
			if (linkNoticeShown)
			{
				if (engine.updatePanel())
				{
					linkNoticeShown = false;
					engine.stopAudio();
					openLink();
					Engine.menuSprite.lineSpacing = lineSpacing;
				}
				break;
			}
			this.leftArrow.update(delta);
			this.rightArrow.update(delta);
			updateHud(delta);
			// In the scrolling text view, textScroll moves 2 per frame, or 4 while key 2 is held,
			// and wraps to 0 past the text height plus 170; for example, 10 lines of height 12
			// with spacing 2 wrap above 10*12 + 9*2 + 170 = 308.
			if (this.showingAbout)
			{
				if (Engine.isKeyPressed(19))
				{
					Engine.menuSprite.lineSpacing = lineSpacing;
					engine.playSoundEffect(20);
					// The exit message appears only when openedFromGame is clear and Platform is
					// enabled; otherwise music 2 starts again and the screen goes to 4 or the main
					// state.
					if ((!openedFromGame) && (Platform.isEnabled()))
					{
						if (!linkNoticeShown) {
							linkNoticeShown = true;
							engine.setupText(linkNoticeText, true, 10);
							Engine.setActions((byte)-1, (byte)-1);
						}
					}
					else
					{
						engine.playSound(2);
						Engine.setActions((byte)0, (byte)-1);
						if (openedFromGame) {
							Engine.changeScene(4, false, true);
						} else {
							changeState(4, 2, (byte)5);
						}
					}
					unloadInfoText();
					break;
				}
				if (Engine.isButtonHeld(2)) {
					this.textScroll += 4;
				} else {
					this.textScroll += 2;
				}
				if (this.showingAbout)
				{
					short lineCount = this.aboutLines[0];
					if (this.textScroll > lineCount * Engine.menuSprite.getLineHeight() + (lineCount - 1) * Engine.menuSprite.getLineSpacing() + 170) {
						this.textScroll = 0;
					}
				}
			}
			else
			{
				switch (this.helpPage)
				{
				case 0:
					if (Engine.isKeyPressed(1)) {
						this.helpMenu.moveUp();
						break;
					}
					if (Engine.isKeyPressed(2)) {
						this.helpMenu.moveDown();
						break;
					}
					if ((!Engine.isKeyPressed(18)) && (!Engine.isKeyPressed(5)) && (!Engine.isKeyPressed(11)))
					{
						if (Engine.isKeyPressed(19))
						{
							engine.playSoundEffect(20);
							if (this.returning) {
								Engine.changeScene(3, false, true);
							} else {
								engine.playSound(2);
								Engine.changeScene(4, false, true);
							}
							unloadInfoText();
						}
						break;
					}
					// Choosing entry n opens page set n + 1 at page 0: set 1 uses base 0 with 3
					// pages, set 2 has 5 pages and keeps the previous helpTextBase, and set 3 uses
					// base 6 with 6 pages.
					this.helpTopic = 0;
					this.helpPage = 1 + this.helpMenu.getSelectedIndex();
					if (this.helpPage == 1) {
						this.helpTextBase = 0;
						this.helpPageTotal = 3;
					} else if (this.helpPage == 2) {
						this.helpPageTotal = 5;
					} else if (this.helpPage == 3) {
						this.helpTextBase = 6;
						this.helpPageTotal = 6;
					}
					Engine.setActions((byte)-1, (byte)1);
					engine.playSoundEffect(22);
					break;
				default:
					if (Engine.isKeyPressed(3))
					{
						// Pages wrap around: left from page 0 with helpPageTotal 5 goes to page 4,
						// and right from page 4 goes back to 0.
						this.helpTopic--;
						engine.playSoundEffect(21);
						if (this.helpTopic < 0) {
							this.helpTopic = this.helpPageTotal - 1;
						}
						break;
					}
					if (Engine.isKeyPressed(4))
					{
						this.helpTopic++;
						engine.playSoundEffect(21);
						if (this.helpTopic >= this.helpPageTotal) {
							this.helpTopic = 0;
						}
						break;
					}
					if (Engine.isKeyPressed(19))
					{
						engine.playSoundEffect(20);
						this.helpPage = 0;
						if (!this.showingAbout) {
							Engine.setActions((byte)0, (byte)1);
						}
					}
					break;
				}
			}
			break;
		case 8:
			achievementMenu.updateScroll(delta);
			updateHud(delta);
			// optionIndex 0 browses the list, 1 waits for the chosen item's dialog, and 2 waits
			// for the message shown after a reset.
			if (this.optionIndex == 0)
			{
				if (Engine.isKeyPressed(19))
				{
					engine.playSoundEffect(20);
					if (this.returning) {
						Engine.changeScene(3, false, true);
						break;
					}
					Engine.setActions((byte)0, (byte)-1);
					Engine.changeScene(4, false, true);
					break;
				}
				if (Engine.isKeyPressed(1)) {
					achievementMenu.moveUp();
					break;
				}
				if (Engine.isKeyPressed(2)) {
					achievementMenu.moveDown();
					break;
				}
				if ((Engine.isKeyPressed(18)) || (Engine.isKeyPressed(5)) || (Engine.isKeyPressed(11)))
				{
					engine.playSoundEffect(22);
					this.optionIndex = 1;
					// toggleOption is called with the item when it is chosen, and with null on
					// every later frame of optionIndex 1.
					toggleOption(achievementMenu.getSelectedItem());
				}
			}
			else if (this.optionIndex == 1)
			{
				if (Engine.isKeyPressed(19))
				{
					engine.playSoundEffect(20);
					this.optionIndex = 0;
				}
				else
				{
					answer = engine.selectMenuItem();
					item = achievementMenu.getSelectedItem();
					if (answer != -1)
					{
						if (item == this.soundItem)
						{
							// Answer 0 means on; turning sound on plays a confirm sound straight
							// away.
							engine.soundEnabled = answer == 0;
							if (engine.soundEnabled) {
								engine.playSoundEffect(22);
							}
						}
						else if (item == this.musicOptionItem)
						{
							engine.musicEnabled = answer == 0;
							if (engine.musicEnabled)
							{
								// With returning set, this screen was opened from the in-game
								// menu, so only a forced confirm sound plays instead of restarting
								// menu music.
								if (!this.returning) {
									engine.playSound(2);
								} else {
									Engine.sfxEnabled = true;
									engine.playSoundEffect(22);
									Engine.sfxEnabled = false;
								}
							}
							else
							{
								engine.stopAllAudio();
							}
						}
						else if (item == this.autoRetryItem)
						{
							// Only a real change is saved; outside previousState 3, resetProgressItem is
							// removed when there is no save data and it is listed (the 4th item),
							// or created once (text 140) or restored when the menu has fewer than
							// 4 items.
							boolean enabled = answer == 0;
							if (engine.statsFlag != enabled)
							{
								engine.playSoundEffect(22);
								engine.statsFlag = enabled;
								engine.saveStats();
								if (Engine.currentScene.previousState != 3)
								{
									if (!engine.hasProgress()) {
										if (achievementMenu.getItemCount() == 4) {
											achievementMenu.removeItem(this.resetProgressItem);
										}
									} else if (achievementMenu.getItemCount() < 4) {
										if (this.resetProgressItem == null) {
											this.resetProgressItem = achievementMenu.addItem(Engine.getString(140));
											achievementMenu.applyLayout();
										} else {
											achievementMenu.appendItem(this.resetProgressItem);
										}
									}
								}
							}
						}
						else if (item == this.resetProgressItem)
						{
							engine.playSoundEffect(22);
							if (answer == 0)
							{
								// Accepting the reset clears progress, renames continueItem, removes
								// this item, saves, and holds the screen in optionIndex 2 until
								// the message is confirmed.
								engine.resetStats();
								if (this.continueItem != null) {
									this.continueItem.setText(Engine.getString(197));
								}
								if (this.resetProgressItem != null) {
									achievementMenu.removeItem(this.resetProgressItem);
								}
								engine.saveStats();
								engine.setupText(Engine.getString(227), true, 10);
								Engine.setActions((byte)-1, (byte)-1);
								this.optionIndex = 2;
							}
						}
						// Every answer except an accepted reset returns to the list.
						if (this.optionIndex != 2) {
							this.optionIndex = 0;
						}
					}
				}
				toggleOption(null);
			}
			else if (engine.updatePanel())
			{
				Engine.setActions((byte)0, (byte)1);
				this.optionIndex = 0;
			}
			break;
		case 9:
			updateHud(delta);
			this.upArrow.update(delta);
			this.downArrow.update(delta);
			// statsView 0 and 3 are lists, 1 and 4 the text views opened from them, and 2 a view
			// whose back key returns to screen 7; summaryRow moves only where scrollMarkers allows.
			if (statsView == 2)
			{
				if (Engine.isKeyPressed(19))
				{
					openedFromGame = false;
					statsView = -1;
					Engine.changeScene(7, false, false);
					openInfo(true);
				}
				else
				{
					if (!Engine.isKeyPressed(2))
					{
						if ((Engine.isKeyPressed(1)) && ((scrollMarkers & 1) != 0)) {
							summaryRow--;
						}
						break;
					}
					if ((scrollMarkers & 2) == 0) {
						break;
					}
					summaryRow++;
				}
			}
			else if ((statsView != 1) && (statsView != 4))
			{
				achievementMenu.updateScroll(delta);
				if (Engine.isKeyPressed(19))
				{
					engine.playSoundEffect(20);
					// Back from the second list (3) closes it with openStatistics; back from the
					// first returns to screen 4.
					if (statsView == 3) {
						statsView = 0;
						openStatistics();
						break;
					}
					statsView = 0;
					Engine.setActions((byte)0, (byte)-1);
					Engine.changeScene(4, false, true);
					break;
				}
				if (Engine.isKeyPressed(1)) {
					drawStatistics(achievementMenu.moveUp());
					break;
				}
				if (Engine.isKeyPressed(2)) {
					drawStatistics(achievementMenu.moveDown());
					break;
				}
				if ((!Engine.isKeyPressed(18)) && (!Engine.isKeyPressed(5)) && (!Engine.isKeyPressed(11)))
				{
					if ((item = achievementMenu.getSelectedItem()) != this.shownItem) {
						drawStatistics(item);
					}
				}
				else
				{
					engine.playSoundEffect(22);
					// Entry 5 of the first list rebuilds achievementMenu with the ten levelNames
					// entries, loads image 12 into iconSheet and places two sprites at x 160, y 70
					// and y 280.
					if ((statsView != 3) && (achievementMenu.getSelectedItem() == this.statsItems[5]))
					{
						statsView = 3;
						if (statsView != 2) {
							this.statsTitleY = 15;
							this.statsTop = 41;
							this.summaryRows = 7;
							this.upArrowY = 47;
							this.downArrowY = 203;
							this.statsPanelY = 26;
						} else {
							this.statsTitleY = 15;
							this.statsTop = 46;
							this.summaryRows = 7;
							this.upArrowY = 52;
							this.downArrowY = 208;
							this.statsPanelY = 31;
						}
						scrollMarkers = 0;
						summaryRow = 1;
						initHud(false, false, 0, 0);
						new Point();
						Engine.currentScene.iconSheet.buildImages(0, 12, 12, -1);
						achievementMenu = new MenuList(true, Engine.menuSprite, (byte)1, false, (byte)1);
						achievementMenu.applyLayout();
						achievementMenu.visible = true;
						for (int index = 0; index < 10; index++) {
							this.statsItems[index] = achievementMenu.addItem(levelNames[index]);
						}
						achievementMenu.select(0);
						this.shownItem = this.overallItem;
						this.downArrow = new Sequencer(Engine.currentScene.iconSheet, 0, 0);
						this.upArrow = new Sequencer(Engine.currentScene.iconSheet, 0, 0);
						this.upArrow.play(0, 1);
						this.upArrow.offsetX = 160;
						this.upArrow.offsetY = 70;
						this.downArrow.play(1, 1);
						this.downArrow.offsetX = 160;
						this.downArrow.offsetY = 280;
					}
					else if (statsView == 3)
					{
						statsView = 4;
					}
					else
					{
						statsView = 1;
					}
					Engine.setActions((byte)-1, (byte)1);
					if ((item = achievementMenu.getSelectedItem()) != this.shownItem) {
						drawStatistics(item);
					}
				}
			}
			else
			{
				if (Engine.isKeyPressed(19))
				{
					scrollMarkers = 0;
					summaryRow = 1;
					engine.playSoundEffect(20);
					// Back from a text view goes to the list that opened it, 4 to 3 and 1 to 0,
					// after resetting the cursor and its limits.
					if (statsView == 4) {
						statsView = 3;
					} else {
						statsView = 0;
					}
					Engine.setActions((byte)0, (byte)1);
					break;
				}
				if (Engine.isKeyPressed(2)) {
					if ((scrollMarkers & 2) != 0) {
						summaryRow++;
					}
				} else if ((Engine.isKeyPressed(1)) && ((scrollMarkers & 1) != 0)) {
					summaryRow--;
				}
			}
			break;
		case 10:
			runStateStep();
			break;
		case 11:
			tick(delta);
			break;
		case 12:
			if (Platform.isEnabled())
			{
				// Later checks override earlier ones, so keys 5 or 18 win over the arrows and
				// back; 0 is passed when no key was pressed.
				int key = 0;
				if (Engine.isKeyPressed(1)) {
					key = 21;
				}
				if (Engine.isKeyPressed(2)) {
					key = 32;
				}
				if (Engine.isKeyPressed(3)) {
					key = 23;
				}
				if (Engine.isKeyPressed(4)) {
					key = 24;
				}
				if (Engine.isKeyPressed(19)) {
					key = 26;
				}
				if ((Engine.isKeyPressed(5)) || (Engine.isKeyPressed(18))) {
					key = 25;
				}
				// When Platform.handleKey reports true, control returns to the main menu state with
				// music 2.
				if (Platform.handleKey(key)) {
					Engine.setScene(4);
					engine.playSound(2);
				}
			}
			break;
		case 13:
			updateHud(delta);
			switch (this.roundState)
			{
			case 0:
				if ((!Engine.isKeyPressed(11)) && (!Engine.isKeyPressed(5))) {
					break;
				}
				// Each press of key 11 or 5 uses one attempt until unlockCount - 1 are used, and
				// the next press ends the level; with unlockCount 3, the third press ends it.
				if (this.unlockShown < this.unlockCount - 1) {
					this.unlockShown++;
					engine.playSoundEffect(15);
					return;
				}
				this.roundState = 1;
				startSelectedLevel();
				return;
			case 1:
			{
				engine.playSoundEffect(30);
				// The level-end message adds levelNames[selectedLevel] to text 228 and closes by
				// itself.
				String text = Engine.getString(228) + levelNames[selectedLevel];
				engine.setupText(text, true, 10);
				engine.startAutoClose();
				this.roundState = 2;
				return;
			}
			case 2:
				engine.updateAutoClose();
				if (engine.updatePanel())
				{
					// After the message, the final level completes the game and any other level
					// starts the transition.
					if (Engine.isLastLevelWon(selectedLevel)) {
						showMap();
						return;
					}
					startTransition();
				}
				break;
			}
			break;
		}
	}

/*
 * Paints one of several full screens and frees that screen's resources when it is left. The static
 * currentState picks the branch in both paint and releaseResources. Inside each screen a second
 * value picks the layout: subState, currentMenu, achievementState, screenMode, roundState,
 * helpPage, optionIndex or statsView. The static fields are shared with other code that
 * reaches this screen through Engine.currentScene. Because releaseResources reads currentState to
 * decide what to drop, it has to run while currentState still names the screen being left. paint
 * draws into the shared Engine.graphicsContext and fonts, and it restores any font palette or line
 * spacing it changes so the next screen starts from the values it found.
 */

    /**
     * Draws the frame for currentState. Every state except 6 paints the base screen first. State 6
     * paints the base screen last, after resetting its clip, so that layer ends up on top of the
     * board.
     */
    public final void paint(Painter renderer) {
        if (currentState != 6) {
            super.paint(renderer);
        }

        borderShown = false;

        switch (currentState) {
        // The sound prompt fills a fixed 320x240 area, while state 1 fills the engine's reported
        // screen size.
        case 0:
            renderer.setColor(2771578);
            renderer.fillRect(0, 0, 320, 240);
            engine.drawOptions();
            return;
        case 1:
            renderer.setColor(2771578);
            renderer.fillRect(0, 0, engine.screenSize.x, engine.screenSize.y);
            // Phase 0 centres titleSheet frame 0 and wraps text 238 to 300 pixels below it. Phases
            // 1 and 2 show the background frame. Any other phase shows only the fill.
            switch (subState) {
            case 0: {
                titleSheet.paintFrame(Engine.graphicsContext, 0, 160, 120, 0, 0, 0);
                short[] lines = Engine.menuSprite.wrapText(Engine.getString(238), 300, false);
                Engine.menuSprite.drawPage(Engine.graphicsContext, Engine.getString(238), lines, 160, 194, 0, -1, 17, -1);
                break;
            }
            case 1:
            case 2:
                logoSheet.paintFrame(Engine.graphicsContext, 0, 160, 120, 0, 0, 0);
                break;
            default:
                break;
            }
            return;
        case 2:
            arrowSheet.paintFrame(Engine.graphicsContext, 0, 0, 0, 0, 0, 0);
            // Frame 0 is drawn before getMarkers runs. Frame 1 is drawn after the button and HUD,
            // so it lies on top of them.
            arrowSheet.getMarkers(0, null, 0, -1);
            buttonSheet.paintFrame(Engine.graphicsContext, 6, 120, 260, 0, 0, 0);
            smallSheet.paintFrame(Engine.graphicsContext, 0, 2, 2, 0, 0, 0);
            arrowSheet.paintFrame(Engine.graphicsContext, 1, 160, 235, 0, 0, 0);
            engine.drawBlinkingLabel(Engine.graphicsContext, Engine.getString(209), 160, 216, 3);
            return;
        case 3:
            paintBackdrop(renderer);
            // While the menu is not visible, the confirmation dialog takes its place.
            if (menu.visible) menu.paint(renderer); else engine.drawOptions();
            return;
        case 4:
            paintBackdrop(renderer);
            // A nonzero currentMenu shows the title text instead of the panel, the buttons and the
            // scroll arrows.
            if (currentMenu != 0) {
                Engine.menuSprite.setPalette(1);
                Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(189), 160, 15, 3);
                Engine.menuSprite.setPalette(0);
            }

            if (menu.visible) {
                if (currentMenu == 0) {
                    headerSheet.paintFrame(Engine.graphicsContext, 0, 5, 1, 0, 0, 0);
                    buttonSheet.paintFrame(Engine.graphicsContext, 6, 30, 265, 0, 0, 0);
                    // Frame 5 is drawn under the menu and frame 4 at the same spot over it, so the
                    // menu is sandwiched between the two button frames.
                    buttonSheet.paintFrame(Engine.graphicsContext, 5, 225, 25, 0, 0, 0);
                }

                menu.paint(renderer);
                if (currentMenu == 0) {
                    buttonSheet.paintFrame(Engine.graphicsContext, 4, 225, 25, 0, 0, 0);
                    menu.paintArrows(renderer, menu.listOrigin);
                }
            } else {
                engine.drawOptions();
            }
            return;

        case 5:
            paintBackdrop(renderer);
            Engine.drawHeader(Engine.textSprite, Engine.getString(27));
            Engine.currentScene.iconSheet.paintFrame(Engine.graphicsContext, 8, 160, 26, 0, 0, 0);
            Engine.menuSprite.setPalette(1);
            Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(97), 160, 15, 3);
            Engine.menuSprite.setPalette(0);
            // Only the achievement-details page passes -1 as the first softkey.
            if (achievementState == 1) {
                Engine.setActions((byte) -1, (byte) 1);
            } else {
                Engine.setActions((byte) 0, (byte) 1);
            }

            switch (achievementState) {
            case 0:
                achievementMenu.paint(renderer);
                break;
            case 1: {
                selectedAchievement += engine.countInRange((byte) 0, selectedAchievement, GameTables.excludedIds);
                // The menu's selected index is what finally sets selectedAchievement. That value then
                // offsets text ids 98 and 116 and is passed to hasAchievement, slotToIcon and
                // drawAchievement.
                selectedAchievement = (byte) achievementMenu.getSelectedIndex();
                Engine.menuSprite.setPalette(1);
                String title = Engine.getString(98 + selectedAchievement);
                short[] titleLines = Engine.menuSprite.wrapText(title, 155, false);
                Engine.menuSprite.drawPage(Engine.graphicsContext, title, titleLines, 160, 33, 0, -1, 17, -1);
                Engine.menuSprite.setPalette(0);
                short titleLineCount = titleLines[0];
                // Height of the wrapped title plus a 5-pixel gap. For 2 lines with line height 12
                // and spacing 2 this gives 33 + (24 + 2 + 5) = 64.
                int yStart = 33 + (titleLineCount * Engine.menuSprite.getLineHeight() + (titleLineCount - 1) * Engine.menuSprite.getLineSpacing() + 5);
                // Without a stored score only the description is shown. With a score, the label,
                // the record line and the score block follow.
                if (!engine.hasAchievement(selectedAchievement)) {
                    String description = Engine.getString(116 + selectedAchievement);
                    short[] descriptionLines = Engine.textSprite.wrapText(description, 155, false);
                    Engine.textSprite.drawPage(Engine.graphicsContext, description, descriptionLines, 160, yStart, 0, -1, 17, -1);
                    break;
                }
                // Takes back the 5-pixel gap so the record label sits closer to the title.
                yStart -= 5;
                Engine.textSprite.setPalette(1);
                Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(134), 80, yStart, 20);
                Engine.textSprite.setPalette(0);
                // Moves down by the small font's height minus one pixel.
                yStart += (Engine.textSprite.getHeight() + 5 - 6);
                // Label text 226 followed by the text for this achievement's icon slot, wrapped to
                // 168 pixels from x 80.
                String record = "\\1" + Engine.getString(226) + "\\0" + Engine.getString(slotToIcon(selectedAchievement));
                short[] recordLines = Engine.textSprite.wrapText(record, 168, false);
                Engine.textSprite.drawPage(Engine.graphicsContext, record, recordLines, 80, yStart, 0, -1, 20, -1);
                short recordLineCount = recordLines[0];
                yStart += recordLineCount * Engine.textSprite.getLineHeight() + (recordLineCount - 1) * Engine.textSprite.getLineSpacing();
                int panelBottom = iconSheet.getFrameHeight(8) - 4;
                // The height given to drawAchievement is the panel's usable bottom minus the space
                // already used below y 41, minus 15. With frame height 180 and yStart 100 this is
                // 176 - 59 - 15 = 102.
                drawAchievement(yStart, panelBottom - (yStart - 41) - 15, selectedAchievement);
                break;
            }
            case 2:
                drawUnlockPanel();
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
            borderShown = false;
            if (!engine.isTransitionActive()) {
                renderer.setColor(0);
                renderer.fillRect(0, 0, 320, 240);
                if (Engine.expandedView) {
                    renderer.pushClip(0, Engine.viewTop + Engine.viewMargin, 320, Engine.viewHeight - 2 * Engine.viewMargin);
                } else {
                    renderer.pushClip(0, (Engine.viewTop + Engine.viewHeight >> 1) - Engine.viewMargin, 320, 2 * Engine.viewMargin);
                }
            }

            paintBackdrop(renderer);
            switch (screenMode) {
            case 0: {
                // roundState 12 shows only the retry dialog in this mode.
                if (roundState == 12) {
                    renderer.setColor(2771578);
                    renderer.fillRect(0, 0, 320, 240);
                    engine.drawOptions();
                    break;
                }
                // grid lines of the 3x3 board
                renderer.setColor(15048727);
                // Two horizontal bars at boardRowY[3] and boardRowY[6] span boardInnerWidth, and two vertical bars
                // at boardColumnX[2] and boardColumnX[4] span boardInnerHeight; gridLineWidth is the bar thickness.
                renderer.fillRect(boardColumnX[0], boardRowY[3], boardInnerWidth, gridLineWidth);
                renderer.fillRect(boardColumnX[0], boardRowY[6], boardInnerWidth, gridLineWidth);
                renderer.fillRect(boardColumnX[2], boardRowY[0], gridLineWidth, boardInnerHeight);
                renderer.fillRect(boardColumnX[4], boardRowY[0], gridLineWidth, boardInnerHeight);
                drawLayer(renderer, -6);
                int markHeight = boardSheet.getFrameHeight(1);
                // The bounce is nonzero only in roundState states 7, 9 and 11. For non-negative time,
                // elapsed<<6>>8 is elapsed/4; the sine result times the mark frame's height is
                // shifted right by 18 bits.
                int bounce = roundState != 7 && roundState != 9 && roundState != 11 ? 0
                        : Engine.sin(turnClock.getFilled() << 6 >> 8) * markHeight >> 18;
                for (int column = 0; column < 3; ++column) {
                    for (int row = 0; row < 3; ++row) {
                        // Column 2, row 1 anchors at boardColumnX[5] and boardRowY[4] and reads boardSquares[5].
                        // The anchor is reset here on every pass, which undoes the lift applied to
                        // state-8 cells.
                        cellAnchor.set(boardColumnX[(column << 1) + 1], boardRowY[row * 3 + 1]);
                        int markFrame = -1;
                        int folderFrame = -1;
                        // Owner 0 uses mark frame 3 and folder frame 1; any other owner uses mark
                        // 0 and folder 2. State 1 draws only the mark. States 8 and 16 always add
                        // the folder. State 2 adds the folder only once the clock passes 500 for
                        // owner 0 or 750 for owner 1; other owners never get it.
                        switch (boardSquares[row * 3 + column].state) {
                        case 1:
                            markFrame = boardSquares[row * 3 + column].owner != 0 ? 0 : 3;
                            break;
                        case 2:
                        case 8:
                        case 16:
                            if (boardSquares[row * 3 + column].state == 2
                                    && (boardSquares[row * 3 + column].owner != 0 || turnClock.getFilled() <= 500)
                                    && (boardSquares[row * 3 + column].owner != 1 || turnClock.getFilled() <= 750)) {
                                markFrame = boardSquares[row * 3 + column].owner != 0 ? 0 : 3;
                            } else {
                                folderFrame = boardSquares[row * 3 + column].owner != 0 ? 2 : 1;
                                markFrame = boardSquares[row * 3 + column].owner != 0 ? 0 : 3;
                            }
                            break;
                        default:
                            break;
                        }

                        if (folderFrame != -1) {
                            boardSheet.paintFrame(Engine.graphicsContext, folderFrame, cellAnchor.x - 15, cellAnchor.y - 5, 0, 0, 0);
                        }

                        if (markFrame != -1) {
                            // State-8 marks are lifted by the size of the bounce, so they only ever
                            // move upward.
                            if (boardSquares[row * 3 + column].state == 8) cellAnchor.y -= Engine.abs(bounce);
                            boardSheet.paintFrame(Engine.graphicsContext, markFrame, cellAnchor.x - 15, cellAnchor.y - 5, 0, 0, 0);
                        }

                        // The cursor frame is drawn 5 pixels higher than the marks, and only while
                        // currentPlayer is 0.
                        if (currentPlayer == 0 && row * 3 + column == selectedCell) {
                            boardSheet.paintFrame(Engine.graphicsContext, 4, cellAnchor.x - 15, cellAnchor.y - 10, 0, 0, 0);
                        }
                    }
                }

                paintEffects(renderer);
                // roundState 10 shows the overlay in place of the stats. Otherwise the best-score
                // label and number are drawn at the same x with different anchor values.
                if (roundState == 10) engine.renderPanel(renderer); else if (inPlay) {
                    Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(14), 161, 212, 24);
                    Engine.textSprite.drawString(Engine.graphicsContext, Engine.formatTime(elapsedSeconds), 161, 212, 20);
                }

                // The intro dims the whole screen, shows title 2 and the wrapped text 219, then
                // places the cursor marker 20 pixels under the last line. The break skips the
                // transition blackout below.
                if (roundState == 1) {
                    Engine.fillTranslucent(0, 0, 320, 240, 0, 192);
                    Engine.menuSprite.setPalette(1);
                    Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(2), 160, 15, 17);
                    Engine.menuSprite.setPalette(0);
                    String text = Engine.getString(219);
                    short[] lines = Engine.menuSprite.wrapText(text, 300, false);
                    Engine.menuSprite.drawPage(Engine.graphicsContext, text, lines, 160, 40, 0, -1, 17, -1);
                    short lineCount = lines[0];
                    int yStart = 40 + (lineCount * Engine.menuSprite.getLineHeight() + (lineCount - 1) * Engine.menuSprite.getLineSpacing() + 20);
                    introMarker.offsetX = 160;
                    introMarker.offsetY = yStart;
                    introMarker.draw();
                    engine.drawBlinkingLabel(Engine.graphicsContext, Engine.getString(209), 160, 216, 3);
                    break;
                }
                // While the transition plays out of roundState 11, the board is covered in black.
                if (roundState == 11 && engine.isTransitionActive()) {
                    renderer.setColor(0);
                    renderer.fillRect(0, 0, 320, 240);
                }
                break;
            }
            case 1: {
                // roundState 16 replaces this layout with the retry dialog.
                if (roundState == 16) {
                    renderer.setColor(2771578);
                    renderer.fillRect(0, 0, 320, 240);
                    engine.drawOptions();
                    break;
                }
                stage.paint(renderer);
                horizontalBar.paint(renderer);
                verticalBar.paint(renderer);
                if (roundState == 2) {
                    // tile the board area with the menu pattern
                    Graphics graphics = Engine.graphicsContext;
                    int left = stage.position.x;
                    int top = stage.position.y;
                    int width = stage.width;
                    int height = stage.height;
                    int tileWidth = digitSheet.getFrameWidth(0);
                    int tileHeight = digitSheet.getFrameHeight(0);
                    // The clip confines the tiles to the board rectangle; the loops step by the
                    // frame's width and height.
                    graphics.setClip(left, top, width, height);

                    for (int tileX = left; tileX < width; tileX += tileWidth) {
                        for (int tileY = top; tileY < height; tileY += tileHeight) {
                            digitSheet.paintFrame(graphics, 0, tileX, tileY, 0, 0, 0);
                        }
                    }
                }

                // roundState states 0 and 13 show the engine overlay. Every other roundState shows the
                // total and elapsed seconds when inPlay is set.
                if (roundState != 0 && roundState != 13) {
                    if (inPlay) {
                        Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(14) + Engine.formatTime(raceSecondsLeft), 30, 223, 20);
                        Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(217) + " " + String.valueOf(totalScore), 290, 223, 24);
                    }
                } else {
                    engine.renderPanel(renderer);
                }

                // Same intro pattern as mode 0, with title 3 and text 220, and the marker only 2
                // pixels below the text.
                if (roundState == 1) {
                    Engine.fillTranslucent(0, 0, 320, 240, 0, 192);
                    Engine.menuSprite.setPalette(1);
                    Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(3), 160, 15, 17);
                    Engine.menuSprite.setPalette(0);
                    String text = Engine.getString(220);
                    short[] lines = Engine.menuSprite.wrapText(text, 300, false);
                    Engine.menuSprite.drawPage(Engine.graphicsContext, text, lines, 160, 40, 0, -1, 17, -1);
                    short lineCount = lines[0];
                    int yStart = 40 + (lineCount * Engine.menuSprite.getLineHeight() + (lineCount - 1) * Engine.menuSprite.getLineSpacing()) + 2;
                    introMarker.offsetX = 160;
                    introMarker.offsetY = yStart;
                    introMarker.draw();
                    engine.drawBlinkingLabel(Engine.graphicsContext, Engine.getString(209), 160, 216, 3);
                    break;
                }
                if (roundState == 14 && engine.isTransitionActive()) {
                    renderer.setColor(0);
                    renderer.fillRect(0, 0, 320, 240);
                }
                break;
            }
            case 2: {
                if (roundState == 16) {
                    renderer.setColor(8949239);
                    renderer.fillRect(gridX, gridY, gridWidth, gridHeight);
                    Engine.graphicsContext.drawImage(snapshot, gridX, gridY, 0);
                }

                // nested bevelled frames around the board
                int borderX = cellGapX >> 2;
                int borderY = cellGapY >> 2;
                int frameX = gridX - cellGapX;
                int frameY = gridY - cellGapY;
                int frameWidth = gridWidth + (cellGapX << 1);
                int frameHeight = gridHeight + (cellGapY << 1);
                renderer.setColor(4075849);
                Engine.drawFrame(frameX, frameY, frameWidth, frameHeight, borderX, borderX, borderY, borderY);
                frameX += borderX;
                frameY += borderY;
                frameWidth -= borderX << 1;
                frameHeight -= borderY << 1;
                renderer.setColor(7500516);
                Engine.drawFrame(frameX, frameY, frameWidth, frameHeight, borderX, borderX, borderY, borderY);
                frameX += borderX;
                frameY += borderY;
                frameWidth -= borderX << 1;
                frameHeight -= borderY << 1;
                renderer.setColor(8949239);
                Engine.drawFrame(frameX, frameY, frameWidth, frameHeight, borderX, borderX, borderY, borderY);
                frameX += borderX;
                frameY += borderY;
                frameWidth -= borderX << 1;
                frameHeight -= borderY << 1;
                renderer.setColor(3230324);
                Engine.drawFrame(frameX, frameY, frameWidth, frameHeight, borderX, borderX, borderY, borderY);
                // roundState 16 stops after the fourth ring and shows only the stats.
                if (roundState == 16) {
                    if (inPlay) {
                        drawTime();
                    }
                    break;
                }

                frameX += borderX;
                frameY += borderY;
                frameWidth -= borderX << 1;
                frameHeight -= borderY << 1;
                renderer.setColor(7568063);
                Engine.drawFrame(frameX, frameY, frameWidth, frameHeight, cellGapX, cellGapX, cellGapY, cellGapY);
                renderer.setColor(6186942);
                renderer.fillRect(frameX, frameY, frameWidth, frameHeight);
                drawLayer(renderer, -21);
                drawLayer(renderer, -22);
                // Neighbour markers are hidden in roundState states 13 and 14 and while an audio effect
                // is still running.
                if (roundState != 13 && roundState != 14 && (effect == null || effect.isFinished())) {
                    renderer.setColor(0xFF00);
                    int xStart = puzzleTiles[emptySlot].position.x;
                    int yStart = puzzleTiles[emptySlot].position.y;
                    // Each marker is shown only where a neighbour exists. The one stored in
                    // dragCursor goes to the top edge, selectCursor to the bottom edge, focusCursor to
                    // the left edge and pointerCursor to the right edge. With 4 columns and 16 cards,
                    // index 3 gets no top marker and no right-edge marker.
                    if (emptySlot >= gridColumns) {
                        dragCursor.offsetX = xStart + cellWidth / 2;
                        dragCursor.offsetY = yStart;
                        dragCursor.draw();
                    }

                    if (emptySlot < cellCount - gridColumns) {
                        selectCursor.offsetX = xStart + cellWidth / 2;
                        selectCursor.offsetY = yStart + cellHeight;
                        selectCursor.draw();
                    }

                    if (emptySlot % gridColumns != 0) {
                        focusCursor.offsetX = xStart;
                        focusCursor.offsetY = yStart + cellHeight / 2;
                        focusCursor.draw();
                    }

                    if ((emptySlot + 1) % gridColumns != 0) {
                        pointerCursor.offsetX = xStart + cellWidth;
                        pointerCursor.offsetY = yStart + cellHeight / 2;
                        pointerCursor.draw();
                    }
                }

                if (roundState == 13) engine.renderPanel(renderer); else if (inPlay) drawTime();
                if (roundState == 1) {
                    Engine.fillTranslucent(0, 0, 320, 240, 0, 192);
                    Engine.menuSprite.setPalette(1);
                    Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(4), 160, 15, 17);
                    Engine.menuSprite.setPalette(0);
                    String text = Engine.getString(221);
                    short[] lines = Engine.menuSprite.wrapText(text, 300, false);
                    Engine.menuSprite.drawPage(Engine.graphicsContext, text, lines, 160, 40, 0, -1, 17, -1);
                    short lineCount = lines[0];
                    int yStart = 40 + (lineCount * Engine.menuSprite.getLineHeight() + (lineCount - 1) * Engine.menuSprite.getLineSpacing()) + 20;
                    Engine.graphicsContext.setColor(6186942);
                    // Fills a cell-coloured slot 2*cellWidth wide, centred on x 160, behind the
                    // sample card.
                    Engine.graphicsContext.fillRect(160 - cellWidth, yStart, cellWidth << 1, cellHeight);

                    hintBox.position.x = 160;
                    hintBox.position.y = yStart;
                    hintBox.paint(renderer);

                    pointerCursor.offsetX = hintBox.position.x;
                    // The marker is set at the card's x and half its height down.
                    pointerCursor.offsetY = hintBox.position.y + (hintBox.height >> 1);
                    pointerCursor.draw();
                    engine.drawBlinkingLabel(Engine.graphicsContext, Engine.getString(209), 160, 216, 3);
                    break;
                }
                if (roundState == 14 && engine.isTransitionActive()) {
                    renderer.setColor(0);
                    renderer.fillRect(0, 0, 320, 240);
                }
                break;
            }
            case 3:
                paintGrid(renderer);
                break;
            case 4:
                paintGame(renderer);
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
                // Modes 5 to 14 share one layout; roundState chooses only what lies over it.
                stage.paint(renderer);
                messageBox.paint(renderer);
                titleBox.paint(renderer);
                switch (roundState) {
                case 1: {
                    Engine.fillTranslucent(0, 0, 320, 240, 0, 192);
                    Engine.menuSprite.setPalette(1);
                    Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(156), 160, 15, 17);
                    Engine.menuSprite.setPalette(0);
                    String text = Engine.getString(218);
                    // The line spacing is set before wrapping, so the measured lines match the
                    // drawing.
                    Engine.menuSprite.lineSpacing = 4;
                    short[] lines = Engine.menuSprite.wrapText(text, 300, false);
                    Engine.menuSprite.drawPage(Engine.graphicsContext, text, lines, 160, 40, 0, -1, 17, -1);
                    Engine.menuSprite.lineSpacing = 4;
                    engine.drawBlinkingLabel(Engine.graphicsContext, Engine.getString(209), 160, 216, 3);
                    break;
                }
                case 0:
                case 2:
                case 5:
                case 6:
                    engine.renderPanel(renderer);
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
                renderer.popClip();
            }

            super.paint(renderer);
            return;
        case 7: {
            paintBackdrop(renderer);
            // A confirmation replaces the page; the break skips the title and the content.
            if (linkNoticeShown) {
                Engine.menuSprite.lineSpacing = 4;
                engine.renderPanel(renderer);
                Engine.menuSprite.lineSpacing = 4;
                break;
            }

            Engine.menuSprite.setPalette(1);
            Engine.menuSprite.drawString(Engine.graphicsContext, screenTitle, 160, 15, 3);
            Engine.menuSprite.setPalette(0);
            if (showingAbout) {
                // scrolling text inside the panel
                iconSheet.paintFrame(Engine.graphicsContext, 9, 160, 26, 0, 0, 0);
                Graphics graphics = Engine.graphicsContext;
                // Line spacing is saved here and restored after drawing, because menuSprite is
                // shared with every other screen.
                int savedSpacing = Engine.menuSprite.getLineSpacing();
                Engine.menuSprite.lineSpacing = 4;
                graphics.setClip(42, 41, 236, 170);
                int lineStep = Engine.linePitch(Engine.menuSprite);
                if (textScroll < 170) {
                    int lastLine = textScroll / lineStep;
                    Engine.menuSprite.drawPage(graphics, aboutText, aboutLines, 160, 211 - textScroll, 0, lastLine + 1, 17, -1);
                } else {
                    int firstLine = (textScroll - 170) / lineStep;
                    int pixelOffset = textScroll - 170 - lineStep * firstLine;
                    Engine.menuSprite.drawPage(graphics, aboutText, aboutLines, 160, 41 - pixelOffset, firstLine, visibleLines + 1, 17, -1);
                }
                Engine.menuSprite.lineSpacing = savedSpacing;
                break;
            }
            int savedSpacing = Engine.menuSprite.getLineSpacing();
            Engine.menuSprite.lineSpacing = 2;
            int bodySpace = 0;
            int panelBottom = 0;
            // The panel and page title appear only on content pages. The body space is frame 9's
            // height minus 8, less 26 and one font height; a frame of 190 and a font of 14 leave
            // 142.
            if (helpPage != 0) {
                iconSheet.paintFrame(Engine.graphicsContext, 9, 160, 26, 0, 0, 0);
                if (helpPage != 2) {
                    Engine.menuSprite.setPalette(1);
                    // Pages are stored as title/body text pairs. With helpTextBase 40 and page 3, the
                    // title is text 46 and the body is text 47.
                    Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(helpTextBase + 2 * helpTopic), 160, 36, 17);
                    Engine.menuSprite.setPalette(0);
                } else {
                    Engine.menuSprite.setPalette(1);
                    Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(21), 160, 36, 17);
                    Engine.menuSprite.setPalette(0);
                }
                panelBottom = iconSheet.getFrameHeight(9) - 8;
                bodySpace = panelBottom - 10 - Engine.menuSprite.getHeight() - 16;
            }
            switch (helpPage) {
            case 0:
                // The page list is drawn alone and the method returns before the page counter.
                helpMenu.paint(renderer);
                return;
            case 1:
            case 3: {
                String pageText = Engine.getString(helpTextBase + 2 * helpTopic + 1);
                aboutLines = Engine.menuSprite.wrapText(pageText, 236, false);
                short lineCount = aboutLines[0];
                int textHeight = lineCount * Engine.menuSprite.getLineHeight() + (lineCount - 1) * Engine.menuSprite.getLineSpacing();
                int textY;
                // Text that fits is centred in the free space. For bodySpace 142 and text 100 high
                // it starts 21 pixels below the title area; taller text starts right under the
                // title.
                if (bodySpace >= textHeight) {
                    textY = 36 + Engine.menuSprite.getHeight() + (bodySpace - textHeight >> 1);
                } else {
                    textY = 36 + Engine.menuSprite.getHeight();
                }
                Engine.menuSprite.drawPage(Engine.graphicsContext, pageText, aboutLines, 160, textY, 0, -1, 17, -1);
                break;
            }
            case 2: {
                // The picture comes from unitFrames through slotList. It is centred with
                // (320-width)>>1, and the label from creditLines is placed half a font height under
                // it.
                byte frame = Engine.unitFrames[Engine.slotList[helpTopic]];
                int frameHeight = achievementSheet.getFrameHeight(frame);
                int frameWidth = achievementSheet.getFrameWidth(frame);
                int imageY = 36 + Engine.menuSprite.getHeight() + (bodySpace - frameHeight >> 1) - 12;
                achievementSheet.paintFrame(Engine.graphicsContext, frame, 320 - frameWidth >> 1, imageY, 0, 0, 0);
                String label = creditLines[helpTopic];
                int labelY = imageY + (frameHeight + (Engine.menuSprite.getHeight() >> 1));
                Engine.menuSprite.drawString(Engine.graphicsContext, label, 160, labelY, 17);
                break;
            }
            default:
                break;
            }

            // page counter with arrows on both sides
            String counter = "" + (helpTopic + 1) + "/" + helpPageTotal;
            Engine.menuSprite.setPalette(1);
            // The counter sits 10 pixels below panelBottom, with the two markers at x 140 and 180
            // around it, 2 pixels above its vertical middle.
            int counterY = panelBottom + 26 - 16;
            Engine.menuSprite.drawString(Engine.graphicsContext, counter, 160, counterY, 17);
            int arrowY = counterY + (Engine.menuSprite.getHeight() >> 1);
            arrowY -= 2;
            leftArrow.offsetX = 140;
            leftArrow.offsetY = arrowY;
            leftArrow.draw();
            rightArrow.offsetX = 180;
            rightArrow.offsetY = arrowY;
            rightArrow.draw();
            Engine.menuSprite.setPalette(0);
            Engine.menuSprite.lineSpacing = savedSpacing;
            return;
        }
        case 8:
            paintBackdrop(renderer);
            drawLayer(renderer, -10);
            // optionIndex 0 shows title 136 and the menu, phase 1 the choice dialog, and any
            // later phase the overlay.
            if (optionIndex == 0) {
                Engine.menuSprite.setPalette(1);
                Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(136), 160, 15, 3);
                Engine.menuSprite.setPalette(0);
                achievementMenu.paint(renderer);
            } else if (optionIndex == 1) {
                engine.drawOptions();
            } else {
                engine.renderPanel(renderer);
            }
            return;
        case 9:
            paintBackdrop(renderer);
            Engine.drawHeader(Engine.textSprite, Engine.getString(27));
            // The panel's y follows statsPanelY. For statsView 2, texts 212 and 214 follow
            // statsTitleY, 11 pixels apart.
            if (statsView != 2) {
                Engine.currentScene.iconSheet.paintFrame(Engine.graphicsContext, 8, 160, statsPanelY, 0, 0, 0);
                Engine.menuSprite.setPalette(1);
                Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(92), 160, 15, 3);
                Engine.menuSprite.setPalette(0);
            } else {
                Engine.currentScene.iconSheet.paintFrame(Engine.graphicsContext, 8, 160, statsPanelY, 0, 0, 0);
                Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(212), 160, statsTitleY - 6, 3);
                Engine.textSprite.setPalette(1);
                Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(214), 160, statsTitleY + 5, 3);
                Engine.textSprite.setPalette(0);
            }

            drawStatistics(shownItem);
            // statsView values 1 and 4 set softkeys (-1, 1), 2 sets (-1, 3) and the rest (0, 1). The
            // menu is painted only for the rest.
            if (statsView != 1 && statsView != 4) {
                if (statsView == 2) {
                    Engine.setActions((byte) -1, (byte) 3);
                } else {
                    Engine.setActions((byte) 0, (byte) 1);
                }
            } else {
                Engine.setActions((byte) -1, (byte) 1);
            }

            if (statsView != 1 && statsView != 2 && statsView != 4) achievementMenu.paint(renderer);
            return;
        case 10: {
            // progress bar, filled part drawn through a clip
            renderer.setColor(8949239);
            renderer.fillRect(0, 0, 320, 240);
            int barWidth = Engine.buttonSheet.getFrameWidth(0);
            int barHeight = Engine.buttonSheet.getFrameHeight(0);
            int barX = 320 - barWidth >> 1;
            Engine.buttonSheet.paintFrame(Engine.graphicsContext, 0, barX, 190, 0, 0, 0);
            // The filled width is loadStep/loadDuration of the bar. A 200-pixel bar at 30 of 120
            // fills 50 pixels. The clip is then restored to the full screen for the panel.
            int filledWidth = loadStep * barWidth / loadDuration;
            Engine.graphicsContext.setClip(barX, 190, filledWidth, barHeight);
            Engine.buttonSheet.paintFrame(Engine.graphicsContext, 1, barX, 190, 0, 0, 0);
            Engine.graphicsContext.setClip(0, 0, 320, 240);
            headerSheet.paintFrame(Engine.graphicsContext, 0, barX + 10, 135, 0, 0, 0);
            return;
        }
        case 11:
            drawState(renderer);
            return;
        case 12:
            Platform.draw(renderer.graphics);
            return;
        case 13:
            renderer.setColor(2771578);
            renderer.fillRect(0, 0, engine.screenSize.x, engine.screenSize.y);
            paintBackdrop(renderer);
            // roundState 0 shows the summary with a prompt. roundState 2 shows the overlay and
            // footer. Other roundState states show only the background.
            switch (roundState) {
            case 0:
                drawUnlockPanel();
                engine.drawBlinkingLabel(Engine.graphicsContext, Engine.getString(209), 160, 230, 3);
                return;
            case 2:
                engine.renderPanel(renderer);
                engine.drawFooter(Engine.graphicsContext);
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
        if (stageNames != null) {
            stageNames = null;
        }

        if (levelNames != null) {
            levelNames = null;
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
            titleSheet = null;
            logoSheet = null;
            // State 1 drops its two sprites before resetting the screen.
            dispose();
            break;
        case 2:
            smallSheet = null;
            break;
        case 3:
            // State 3 also clears returning, which state 6 leaves untouched.
            returning = false;
            releaseGame();
            break;
        case 4:
            clearMarkers();
            engine.freeResources();
            dispose();
            buttonSheet = null;
            break;
        case 6:
            releaseGame();
            break;
        case 7:
            aboutText = null;
            aboutLines = null;
            creditLines = null;
            // Drops the help-page texts and line tables, then reloads the text table from "/21" at
            // index 0.
            Engine.loadStringResource("/21", 0);
            break;
        case 9:
            levelNames = null;
            stageNames = null;
            break;
        case 11:
            engine.freeResources();
            backgroundSheet = null;
            frameSheet = null;
            levelCursor = null;
            ballCursor = null;
            badgeSheet = null;
            // Asks the VM to collect after several sprites are dropped at once; System.gc is only
            // a request.
            System.gc();
            break;
        case 13:
            achievementSheet = null;
            engine.freeResources();
            break;
        }
    }

    /**
     * Only resets the screen; currentState and the loaded resources stay as they are.
     */
    public final void restart() {
        dispose();
    }

/*
 * Drives a screen-level state machine. setState saves the outgoing state id, optionally releases
 * resources, and, only when asked to reinitialise, builds what the new state shows: a list menu, a
 * timed splash, a pause menu, an options menu, or one of several mini-game boards chosen by
 * screenMode. Static fields such as currentState, screenMode, selectedLevel and mapView
 * are shared and are read to pick branches, so callers must set them before calling
 * setState. Most branches end with Engine.setActions to choose the screen configuration. The board
 * branches lay out sprites from the area and clip fields after calling initHud.
 */

/**
 * A Screen that can be drawn, holding menu items, timers and board geometry for every state that
 * setState can enter. Each state's fields are rebuilt on entry and not cleared on exit.
 */

    /**
     * Enters stateId. freshEnter releases resources first, and forceReinit rebuilds the state's
     * content. With forceReinit false, only the bookkeeping (loadRequested, previousState,
     * currentState) changes.
     */
    public final void setState(int stateId, boolean forceReinit, boolean freshEnter) {
        if (stateId != currentState) {
            loadRequested = false;
        }
        // State 4 sets the screen configuration before resources are released and before anything
        // else runs.
        if (stateId == 4) {
            Engine.setActions((byte) 0, (byte) -1);
        }
        if (freshEnter) {
            releaseResources();
        }
        // Must run before currentState is overwritten, otherwise the previous state would be lost
        // for the checks in states 0 and 4.
        previousState = currentState;
        currentState = stateId;
        if (forceReinit) {
            // States above 1, except 10, reload the shared text tables: names from string ids 2 to
            // 6 and hints from ids 23 to 32.
            if (currentState > 1 && currentState != 10) {
                stageNames = new String[5];
                levelNames = new String[10];
                for (int i = 0; i < 5; i++) {
                    stageNames[i] = Engine.getString(i + 2);
                }
                for (int i = 0; i < 10; i++) {
                    levelNames[i] = Engine.getString(i + 23);
                }
            }
            switch (currentState) {
                case 0: {
                    int selection;
                    // The selection comes from the main state's previous state. Coming from state
                    // 10 always selects 1. Otherwise sound being on selects 0, and without it the
                    // selection is 1.
                    if (Engine.currentScene.previousState == 10) {
                        selection = 1;
                    } else if (engine.soundEnabled) {
                        selection = 0;
                    } else {
                        selection = 1;
                    }
                    engine.setupOptions(Engine.getString(191), engine.yesNoIds, selection);
                    // Sound and music are both off after opening, until the answer sets them.
                    engine.soundEnabled = false;
                    engine.musicEnabled = false;
                    break;
                }

                case 1:
                    // The splash restarts from phase 0 with a new timer, constructed with 5000,
                    // registered as a sprite on layer 0 so it ticks with the screen.
                    subState = 0;
                    infoBox = new Gauge(0, 5000);
                    infoBox.start();
                    add(infoBox, 0);
                    break;

                case 2:
                    frameCounter = 0;
                    break;

                case 3:
                    Engine.setActions((byte) 0, (byte) 1);
                    returning = true;
                    menuRequest = 0;
                    resetConfirmed = false;
                    // Title label for the pause menu. It is not stored in a field.
                    new Gauge(8, Engine.menuSprite, Engine.getString(173), new Color(16777215), true, (byte) 1);
                    menu = new MenuList(true, Engine.menuSprite, (byte) 1, true, (byte) 1);

                    resumeRoundItem = menu.addItem(Engine.getString(172));
                    restartRoundItem = menu.addItem(Engine.getString(215));
                    // The optional entry appears only in a round started from the story
                    // (storyMode) and when the last level id is not 9. Otherwise backToMapItem is nulled so a stale item from an earlier
                    // menu cannot remain.
                    if (storyMode && selectedLevel != 9) {
                        backToMapItem = menu.addItem(Engine.getString(232));
                    } else {
                        backToMapItem = null;
                    }
                    // noItem gets no item in this menu, and nulling it keeps a reference from an
                    // earlier build from surviving.
                    noItem = null;
                    optionsItem = menu.addItem(Engine.getString(136));
                    helpItem = menu.addItem(Engine.getString(154));
                    // Shown only in a practice round not started from Play. miniGamesItem is not cleared
                    // in the other case.
                    if (practiceRound && !resumedPuzzle) {
                        miniGamesItem = menu.addItem(Engine.getString(189));
                    }
                    backItem = menu.addItem(Engine.getString(171));
                    exitItem = menu.addItem(Engine.getString(1));

                    // Each time the pause menu opens, the menu level restarts at zero.
                    currentMenu = 0;
                    menu.applyLayout();
                    Engine.actionsSaved = true;
                    break;

                case 4: {
                    initHud(false, false, 0, 0);
                    // An existing menu is reused and only re-laid-out. A new one is built only
                    // when none exists yet.
                    if (menu == null) {
                        menu = new MenuList(true, Engine.menuSprite, (byte) 2, true, (byte) 1);
                    }

                    menu.applyLayout();
                    menu.visible = true;
                    // Menu 1 is chosen only after a practice round not started from Play, and
                    // practiceRound is consumed here so the next entry uses menu 0.
                    if (practiceRound && !resumedPuzzle) {
                        showMenu((byte) 1);
                        practiceRound = false;
                    } else {
                        showMenu((byte) 0);
                    }

                    // Reset transient flags
                    returning = false;
                    resumedPuzzle = false;
                    storyMode = false;
                    practiceRound = false;

                    // Returning from state 6, 3 or 10 also starts music 2 again.
                    if (previousState == 6 || previousState == 3 || previousState == 10) {
                        engine.playSound(2);
                    }
                    break;
                }

                case 5:
                    openAchievements();
                    break;

                case 6:
                    dispose();
                    // Shared mini-game flags are reset before the game-specific setup.
                    roundWon = false;
                    menuRequest = 0;
                    unlockCount = 0;
                    // Each board layout branch sizes its content from the area and clip fields
                    // after calling initHud.
                    switch (screenMode) {
                        case 0: {
                            inPlay = false;
                            elapsedSeconds = 0;
                            initHud(true, false, 0, 0);
                            tooltipBox.setText("");

                            turnClock = new Gauge(0, 0);
                            moveTimer = new Gauge(0, 0);
                            boardTexts[0] = null;
                            engine.fadeIn();
                            roundState = -1;
                            roundDrawn = false;

                            roundClock = new Gauge(0, 0);
                            roundClock.start();
                            // Nine cells and nine label sprites form a three-by-three board. The
                            // sprites go on layer -6 with their height set to one line of the
                            // default font.
                            boardSquares = new Cell[9];
                            for (int i = 0; i < 9; i++) {
                                boardSquares[i] = new Cell(this);
                                boardSquares[i].state = 0;
                            }

                            for (int i = 0; i < popups.length; i++) {
                                popups[i] = new Point();
                            }

                            for (int i = 0; i < 9; i++) {
                                add(boardTexts[i] = new Gauge(8, Engine.menuSprite, null, new Color(16777215), true, (byte) 4), -6);
                                boardTexts[i].height = Engine.menuSprite.getHeight();
                            }

                            tooltipBox.startEffect(flashEffect = new Sprite(600, 200, true));

                            // gameLevel must already be 1 to 5 here, or the table lookup goes
                            // out of range.
                            turnClock.setMaximum(turnTimes[gameLevel - 1]);
                            gameOver = false;
                            selectedCell = -1;

                            // Cell size scales with the fitted screen size divided by 64.
                            gridLineWidth = (short) Engine.max(1, Engine.min(engine.screenSize.x, engine.screenSize.y) >> 6);

                            // Calculate column X positions.
                            boardColumnX[0] = (short) (bodyX + 5);
                            boardInnerWidth = (short) (bodyWidth - 10);

                            for (int c = 1; c < 6; c++) {
                                // Multiplication happens before division, so fractions are not
                                // lost per step. Odd c (1, 3, 5) gives the three column centres at
                                // one, three and five sixths, assigned to cards c>>1, +3 and +6.
                                // Even c (2, 4) gives dividers, which are shifted left by half a
                                // cell. Example: bodyX 0 and bodyWidth 130 give boardColumnX[0] = 5 and
                                // boardInnerWidth = 120, so the centres are 25, 65 and 105.
                                boardColumnX[c] = (short) (boardColumnX[0] + c * boardInnerWidth / 6);
                                if ((c & 1) != 0) {
                                    boardTexts[c >> 1].position.x = boardColumnX[c];
                                    boardTexts[(c >> 1) + 3].position.x = boardColumnX[c];
                                    boardTexts[(c >> 1) + 6].position.x = boardColumnX[c];
                                } else {
                                    boardColumnX[c] -= gridLineWidth >> 1;
                                }
                            }

                            int labelHeight = boardTexts[0].font.getHeight();

                            // Calculate row Y positions.
                            boardRowY[0] = (short) (bodyY + 5);
                            boardInnerHeight = (short) (bodyHeight - 10);
                            int markHeight = boardSheet.getFrameHeight(1);

                            for (int r = 3; r < 10; r += 3) {
                                // For r = 3, 6 and 9, boardRowY[r] is the band boundary at a third of
                                // the height, raised by half a cell. Within each band, boardRowY[r-1]
                                // is the label row and boardRowY[r-2] the row above it, spaced evenly
                                // in the gap.
                                boardRowY[r] = (short) (boardRowY[0] + r * boardInnerHeight / 9 - (gridLineWidth >> 1));

                                int gap = boardRowY[r] - boardRowY[r - 3];
                                // Bands after the first also subtract a cell from the gap, because
                                // the previous boundary row is occupied by a cell.
                                if (r != 3) {
                                    gap -= gridLineWidth;
                                }
                                int spacing = (gap - (markHeight + labelHeight)) / 3;

                                // Example: boardRowY[0] 5, boardInnerHeight 90, gridLineWidth 8, markHeight 6 and
                                // labelHeight 10 give boardRowY[3] 31, gap 26 and spacing 3, so boardRowY[2] = 28
                                // and boardRowY[1] = 12.
                                boardRowY[r - 1] = (short) (boardRowY[r] - spacing);
                                boardRowY[r - 2] = (short) (boardRowY[r - 1] - labelHeight - spacing - (markHeight >> 1));

                                int minGap = boardRowY[r] - boardInnerHeight / 3 + gridLineWidth;
                                // Keeps the upper row from rising above the band top plus one
                                // cell. In the example, minGap is 9 and 12 - 3 is not below it, so
                                // the row stays.
                                if (boardRowY[r - 2] - (markHeight >> 1) < minGap) {
                                    boardRowY[r - 2] = (short) (minGap + (markHeight >> 1));
                                }

                                // Cards r-3 to r-1 are one row across the three columns, and all
                                // three sit on that band's label row.
                                boardTexts[r - 3].position.y = boardRowY[r - 1];
                                boardTexts[r - 2].position.y = boardRowY[r - 1];
                                boardTexts[r - 1].position.y = boardRowY[r - 1];
                            }

                            // Set card width to one-third of board width.
                            for (int i = 0; i < 9; i++) {
                                // Each label is one third of the inner board width, matching the
                                // column spacing.
                                boardTexts[i].width = boardInnerWidth / 3;
                            }
                            gameOver = false;

                            // Clear the card labels.
                            for (int i = 0; i < 9; i++) {
                                boardTexts[i].setText(null);
                            }

                            Engine.setActions((byte) 2, (byte) -1);
                            break;
                        }

                        case 1: {
                            initHud(false, false, 0, 0);

                            horizontalBar = new Gauge(2, true, (byte) 0, (byte) 12);
                            verticalBar = new Gauge(2, false, (byte) 0);
                            stage.add(horizontalBar);
                            stage.add(verticalBar);
                            tooltipBox.startEffect(flashEffect = new Sprite(600, 200, true));

                            // The view is fitted to the area and centred horizontally. Vertically
                            // it is centred in the clip span plus 5, and then shrunk by 5 on both
                            // axes, which frees the 5-pixel strips used by the two side panels.
                            stage.width = Engine.min(bodyWidth, stage.contentWidth);
                            stage.height = Engine.min(bodyHeight, stage.contentHeight);
                            stage.position.x = engine.halfSize.x - (stage.width >> 1);
                            stage.position.y = (boardBottom + 1 + boardTop - stage.height >> 1) + 5;
                            stage.height -= 5;
                            stage.width -= 5;
                            stage.layout();
                            // Margins are the gaps left between the view and the clip edges on the
                            // left, right, top and bottom, measured after the shrink.
                            setMargins(stage.position.x - boardLeft - 1, boardRight - (stage.position.x + stage.width),
                                    stage.position.y - boardTop - 1, boardBottom - (stage.position.y + stage.height));
                            horizontalBar.setRect(stage.position.x, boardTop, stage.width, 5);
                            verticalBar.setRect(boardRight + 1, stage.position.y, 5, stage.height);
                            stage.resetView();
                            Engine.setActions((byte) 2, (byte) -1);
                            break;
                        }

                        case 2: {
                            inPlay = false;
                            elapsedSeconds = 0;

                            initHud(false, false, 0, 0);
                            String puzzleTitle = Engine.getString(4);
                            tooltipBox.setText(puzzleTitle);

                            timerBox = new Gauge(0, 0);
                            // Row-major grid size per difficulty. cellCount is a byte, so columns
                            // times rows must stay at or below 127.
                            gridColumns = columnsPerLevel[gameLevel - 1];
                            gridRows = rowsPerLevel[gameLevel - 1];
                            cellCount = (byte) (gridColumns * gridRows);
                            effect = null;
                            pairsFound = (byte) Engine.randomInt(10);
                            snapshot = Engine.loadImage("/15", 0 + pairsFound);

                            puzzleTiles = new Gauge[cellCount];
                            int idx = 0;
                            // On lower difficulties the hidden cell is always the last one, and
                            // from difficulty 3 it is random.
                            emptySlot = (byte) (gameLevel >= 3 ? Engine.randomInt(cellCount) : cellCount - 1);

                            // Create one card per grid cell.
                            for (int r = 0; r < gridRows; r++) {
                                for (int c = 0; c < gridColumns; c++) {
                                    // Cards are created in row-major order, each told its own
                                    // column and row before shuffling.
                                    puzzleTiles[idx] = new Gauge(1, (byte) c, (byte) r, snapshot);
                                    idx++;
                                }
                            }
                            shuffleCells();

                            hintBox = new Gauge(1, (byte) 0, (byte) 0, snapshot);
                            hintBox.visible = true;

                            // Reshuffle while the inversion count is odd or too low.
                            int lastIndex = gridColumns * gridRows - 2;
                            int threshold = lastIndex * (lastIndex + 1) >> 2;
                            for (int inversions = countInversions(); (inversions & 1) == 1 || inversions < threshold; inversions = countInversions()) {
                                shuffleCells();
                            }

                            // The answer cell is hidden and becomes the starting pick.
                            puzzleTiles[emptySlot].visible = false;
                            emptyHome = emptySlot;

                            // markers refers to the same card objects as puzzleTiles, not copies.
                            // The hidden card goes on layer -21 and the others on -22.
                            homeTiles = new Gauge[cellCount];
                            for (int i = 0; i < cellCount; i++) {
                                homeTiles[i] = puzzleTiles[i];
                                add(puzzleTiles[i], i == emptySlot ? -21 : -22);
                            }

                            tooltipBox.startEffect(flashEffect = new Sprite(600, 200, true));

                            // Four direction cursors share the number board sheet and differ only
                            // in frames 0 to 3.
                            selectCursor = new Sequencer(timerSheet, 0, 0);
                            dragCursor = new Sequencer(timerSheet, 0, 0);
                            pointerCursor = new Sequencer(timerSheet, 0, 0);
                            focusCursor = new Sequencer(timerSheet, 0, 0);
                            selectCursor.play(0, -1);
                            dragCursor.play(1, -1);
                            pointerCursor.play(2, -1);
                            focusCursor.play(3, -1);
                            engine.fadeIn();
                            roundState = -1;

                            // Size the panel to fit the card grid.
                            gridWidth = (short) Engine.min(bodyWidth, snapshot.getWidth());
                            gridHeight = (short) Engine.min(bodyHeight, snapshot.getHeight());

                            cellWidth = (short) (gridWidth / gridColumns);
                            cellHeight = (short) (gridHeight / gridRows);

                            gridWidth = (short) (cellWidth * gridColumns);
                            gridHeight = (short) (cellHeight * gridRows);

                            hintBox.width = cellWidth;
                            hintBox.height = cellHeight;

                            // The leftover area beyond the whole-cell board, plus one, is passed
                            // to splitMargins.
                            splitMargins(bodyWidth - gridWidth + 1, bodyHeight - gridHeight + 1);

                            gridX = bodyX;
                            gridY = bodyY;
                            // The shift binds before the mask: width/32 is rounded down to a
                            // multiple of 4. Example: 200 >> 5 = 6, which masks to 4.
                            cellGapX = (short) Engine.max(gridWidth >> 5 & 0xfffc, 4);
                            cellGapY = (short) Engine.max(gridHeight >> 5 & 0xfffc, 4);

                            idx = 0;
                            for (int r = 0; r < gridRows; r++) {
                                for (int c = 0; c < gridColumns; c++) {
                                    // Each card's rectangle comes from its row-major index, so the
                                    // layout matches the creation order.
                                    puzzleTiles[idx].position.x = gridX + c * cellWidth;
                                    puzzleTiles[idx].position.y = gridY + r * cellHeight;
                                    puzzleTiles[idx].width = cellWidth;
                                    puzzleTiles[idx].height = cellHeight;
                                    idx++;
                                }
                            }

                            switch (roundState) {
                                case 6:
                                    effect.moveBetween(
                                            new Point(gridX + emptySlot % gridColumns * cellWidth,
                                                    gridY + emptySlot / gridRows * cellHeight),
                                            new Point(gridX + movedSlot % gridColumns * cellWidth,
                                                    gridY + movedSlot / gridRows * cellHeight));
                                    break;
                                case 7:
                                    if (effect != null) {
                                        effect.moveBetween(
                                                new Point(gridX + movedSlot % gridColumns * cellWidth,
                                                        gridY + movedSlot / gridRows * cellHeight),
                                                new Point(gridX + emptySlot % gridColumns * cellWidth,
                                                        gridY + emptySlot / gridRows * cellHeight));
                                    }
                                    break;
                                default:
                                    break;
                            }

                            Engine.setActions((byte) 2, (byte) -1);
                            break;
                        }

                        case 3: {
                            inPlay = false;
                            elapsedSeconds = 0;
                            moveCount = 0;
                            pairCount = 0;

                            initHud(false, false, 0, 0);
                            String pairLabel = Engine.getString(5);
                            tooltipBox.setText(pairLabel);

                            // Pair grid size per difficulty. cellCount must be even for every card
                            // to get a partner, and at most 36 because there are only 18 faces.
                            gridColumns = shapesPerLevel[gameLevel - 1];
                            gridRows = colorsPerLevel[gameLevel - 1];
                            cellCount = (byte) (gridColumns * gridRows);
                            matchStreak = 0;
                            engine.fadeIn();
                            roundState = -1;
                            cursorShown = true;
                            mismatchTimer = new Gauge(0, 0);
                            roundClock = new Gauge(0, 0);
                            roundClock.start();
                            memoryCards = new Gauge[cellCount];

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
                                memoryCards[card] = new Gauge(7, targetSheet, face, Gauge.lightBlue, Gauge.darkBlue);
                            }

                            for (int r = 0; r < gridRows; r++) {
                                String line = "";
                                for (int c = 0; c < gridColumns; c++) {
                                    line = new StringBuffer().append(line).append(" ")
                                            .append(layout[r * gridColumns + c]).toString();
                                }
                            }

                            tooltipBox.startEffect(flashEffect = new Sprite(600, 200, true));
                            // The flip animation, constructed with 500, is shared by all pair
                            // cards. A fresh overlay cursor is installed before computeLayout places
                            // the cards.
                            cursorPulse = new Sprite(0, 500, true);
                            Engine.sequencer = new Sequencer(Engine.buttonSheet, 0, 0);
                            computeLayout();
                            break;
                        }

                        case 4:
                            // The board is prepared before it is arranged, so arrangement works on
                            // its final content.
                            buildMineField();
                            layoutBoard();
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
                            inPlay = false;
                            elapsedSeconds = 0;

                            initHud(false, false, 0, 0);
                            tooltipBox.setText(messageText);

                            // Stage boards always run at difficulty 5, and this value stays in
                            // gameLevel after the stage.
                            gameLevel = 5;
                            puzzleClock = new Gauge(0, 0);
                            puzzleClock.start();
                            messageVisible = true;
                            roundState = 0;
                            engine.fadeIn();

                            // Uses the same centring and 5-pixel shrink as the scroll view layout,
                            // with the stage bars filling the top and right strips.
                            stage.width = Engine.min(bodyWidth, stage.contentWidth);
                            stage.height = Engine.min(bodyHeight, stage.contentHeight);
                            stage.position.x = engine.halfSize.x - (stage.width >> 1);
                            stage.position.y = (boardBottom + 1 + boardTop - stage.height >> 1) + 5;
                            stage.height -= 5;
                            stage.width -= 5;
                            stage.layout();
                            setMargins(stage.position.x - boardLeft - 1, boardRight - (stage.position.x + stage.width),
                                    stage.position.y - boardTop - 1, boardBottom - (stage.position.y + stage.height));
                            messageBox.setRect(stage.position.x, boardTop, stage.width, 5);
                            titleBox.setRect(boardRight + 1, stage.position.y, 5, stage.height);
                            stage.resetView();
                            Engine.setActions((byte) 2, (byte) -1);
                            break;
                        }

                        default:
                            break;
                    }
                    // Runs after every screenMode branch, including the default that builds
                    // nothing.
                    layout();
                    break;

                case 8:
                    achievementMenu = new MenuList(true, Engine.menuSprite, (byte) 1, false, (byte) 1);
                    soundItem = achievementMenu.addItem(Engine.getString(137));
                    musicOptionItem = achievementMenu.addItem(Engine.getString(138));
                    autoRetryItem = achievementMenu.addItem(Engine.getString(160));
                    // The extra entry needs the engine to allow it and the main state's previous
                    // state not to be 3. resetProgressItem is nulled otherwise.
                    if (engine.hasProgress() && Engine.currentScene.previousState != 3) {
                        resetProgressItem = achievementMenu.addItem(Engine.getString(140));
                    } else {
                        resetProgressItem = null;
                    }

                    // The options menu always opens with optionIndex 0, before layout and the
                    // screen switch.
                    optionIndex = 0;
                    achievementMenu.applyLayout();
                    Engine.setActions((byte) 0, (byte) 1);
                    break;

                case 9:
                    openStatistics();
                    break;

                case 10:
                    Engine.setActions((byte) -1, (byte) -1);
                    // Entering this state starts the loading again from step 0.
                    loadStep = 0;
                    break;

                case 11: {
                    if (mapView == 0) {
                        initStage();
                        engine.playSound(2);
                        break;
                    }
                    if (mapView == 1) {
                        initStage();
                        // The soft keys are set only when no animation is running, but the level
                        // sound always plays for exit reason 1.
                        if (!ballWalking) {
                            Engine.setActions((byte) 0, (byte) 1);
                        }
                        playLevelMusic(selectedLevel);
                    }
                    break;
                }

                case 12:
                    Engine.setActions((byte) -1, (byte) -1);
                    break;

                case 13: {
                    initHud(false, false, 0, 0);
                    Engine.setActions((byte) -1, (byte) -1);

                    // Extra attempts remain only when unlockCount is positive. State 6 resets it
                    // to 0, so without a later change this sets roundState to 1.
                    if (unlockCount > 0 && unlockShown < unlockCount) {
                        roundState = 0;
                        // With attempts left, roundState is set to 0 and sound 15 plays.
                        engine.playSoundEffect(15);
                        break;
                    }
                    roundState = 1;
                    break;
                }

                default:
                    break;
            }
        }
    }

/**
 * Keeps the inherited update step reachable privately.
 */

	// Calls the superclass implementation directly, bypassing any override here.
	private void superProcess(int delta) {
		super.update(delta);
	}

}
