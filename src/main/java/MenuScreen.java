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
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Screen that is also GameTables; most fields hold state for one view at a time, and the static
 * ones outlive any single instance.
 */
public final class MenuScreen extends Screen implements GameTables {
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
    private boolean paused;
    private byte selectedRow;
    private byte selectedColumn;
    private boolean confirmShown;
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
    public int selectedIndex;
    private Gauge[] textBoxes;
    private boolean textVisible;
    private MenuItem backItem;
    private MenuItem yesItem;
    private MenuItem noItem;
    private MenuItem easyItem;
    private MenuItem normalItem;
    private MenuItem hardItem;
    private MenuItem resetItem;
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
    private int helpScroll;
    private int helpLineCount;
    private int helpPage;
    /**
     * Computed once when the class loads; openInfo sizes creditLines and its loop with this count,
     * not with the current array length.
     */
    private static int creditCount = Engine.slotList.length;
    private String[] creditLines;
    private Sequencer leftArrow;
    private Sequencer rightArrow;
    public static boolean soundPrompted = false;
    private static String lastMessage = "";
    /**
     * Receives the font spacing that openInfo reads just before it changes the shared font's
     * lineGap.
     */
    private static int lineSpacing = 0;
    private String aboutText;
    private MenuItem soundItem;
    private MenuItem vibrationItem;
    private MenuItem musicItem;
    private MenuItem languageItem;
    private int optionIndex;
    private byte selectedAchievement;
    /**
     * Starts at -1 and is set to 0 by openAchievements: 0 is browsing the list, 1 is the detail
     * view and 2 follows a cheat unlock until key 19 goes back to 1.
     */
    private static int achievementState = -1;
    private MenuItem confirmItem;
    private MenuItem cancelItem;
    private MenuItem[] optionItems;
    private static int lastSelection = -1;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int contentX;
    private int contentY;
    private static int scrollSpeed = 1;
    private static byte blinkCounter = 0;
    private Sequencer upArrow;
    private Sequencer downArrow;
    /**
     * Per-level tables of five entries each, indexed by level; every start position in the table
     * below is the same pair.
     */
    private static short[] levelTargets = {5, 5, 10, 10, 500};
    private static short[] levelSpeeds = {1, 1, 2, 2, 3};
    private static short[] levelLives = {1, 1, 2, 2, 2};
    private static short[] levelTimes = {1200, 800, 600, 400, 300};
    private static short[][] levelStartPositions = {{160, 350}, {160, 350}, {160, 350}, {160, 350}, {160, 350}};
    // Rows, columns and diagonals of a 3x3 board.
    private static byte[][] winLines = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {0, 3, 6}, {1, 4, 7}, {2, 5, 8}, {0, 4, 8},
            {2, 4, 6}};
    private short boardCursor;
    private short[] boardCells;
    private short[] boardMarks;
    private short playerScore;
    private short opponentScore;
    private byte turn;
    private boolean gameOver;
    private Gauge[] boardTexts;
    private SpriteFrame boardSheet;
    private Cell[] lines;
    private byte lineCount;
    private Gauge statusBox;
    private byte roundCount;
    private short roundTimer;
    private Gauge resultBox;
    private boolean resultShown;
    private String resultText;
    private Point activePopup;
    private Point[] popups;
    private static int[] levelCounts;
    private static int[] levelDurations;
    private static byte[] levelDifficulty;
    private byte levelIndex;
    private byte stageIndex;
    private int elapsed;
    private Unit[] particles;
    private SpriteFrame particleSheet;
    private byte[] cardValues;
    private int cardCount;
    private String cardLabel;
    private static byte[] columnsPerLevel;
    private static byte[] rowsPerLevel;
    private byte pairsFound;
    private Image snapshot;
    private Gauge[] leftLabels;
    private Gauge[] rightLabels;
    private Gauge hintBox;
    private byte hintTimer;
    private byte hintIndex;
    private Sprite effect;
    private byte effectFrame;
    private Gauge timerBox;
    private SpriteFrame timerSheet;
    private Sequencer selectCursor;
    private Sequencer dragCursor;
    private Sequencer pointerCursor;
    private Sequencer focusCursor;
    private String timerText;
    private static byte[] shapesPerLevel;
    private static byte[] colorsPerLevel;
    private int targetX;
    private int targetY;
    private SpriteFrame targetSheet;
    private Gauge questionBox;
    private Gauge[] answerBoxes;
    private byte answerIndex;
    private byte correctAnswer;
    private int questionTimer;
    private String questionText;
    private static byte[] questionsPerLevel;
    private static byte[] answersPerLevel;
    private static byte[] pointsPerLevel;
    private Screen previousScreen;
    private long startTime;
    private Gauge[] scoreBoxes;
    private short bestScore;
    private byte scoreRank;
    private short scoreTotal;
    private short[] scoreLines;
    private Gauge scoreTitleBox;
    private boolean newRecord;
    private byte rankIndex;
    private boolean rankShown;
    private int rankTimer;
    public static int totalScore;
    private boolean scoreSaved;
    private Sequencer scoreCursor;
    private byte nameLength;
    private SpriteFrame nameSheet;
    private String playerName;
    private Color nameAnimation;
    private Gauge nameBox;
    private byte nameIndex;
    private Gauge messageBox;
    private Gauge titleBox;
    private String messageText;
    public boolean messageVisible;
    private static int[] keyCodes;
    private static int keyIndex;
    private boolean keyHeld;
    private byte keyRepeat;
    private boolean keyReleased;
    private int keyTimer;
    public static byte difficulty;
    private static byte soundVolume;
    private static byte musicVolume;
    private static int[] softKeysLeft;
    private static int[] softKeysRight;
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
    private Sprite fadeEffect;
    private Gauge pauseBox;
    private byte pauseSelection;
    private byte pauseCount;
    private byte pauseState;
    private byte pauseTimer;
    private boolean pauseShown;
    private Gauge leftSoftBox;
    private Gauge rightSoftBox;
    private int[] softKeyWidths;
    private Gauge footerBox;
    public LevelScene stage;
    public static SpriteFrame digitSheet;
    private int[] unlockQueue;
    private int unlockCount;
    private int unlockShown;
    private static boolean transitionActive;
    private static int transitionStep;
    private boolean slideIn;
    private boolean slideOut;
    private short slideX;
    private short slideY;
    private short slideTargetX;
    private short slideTargetY;
    private boolean sliding;
    private int slideTimer;
    private static Gauge tooltipBox;
    private short boxLeft;
    private short boxTop;
    private short boxRight;
    private short boxBottom;
    private short titleX;
    private short titleY;
    private short bodyX;
    private short bodyY;
    private short footerX;
    private short footerY;
    private static SpriteFrame popupSheet;
    private static Sequencer[] popupCursors;
    private int dragStartX;
    private int dragStartY;
    private int dragEndX;
    private int dragEndY;
    private static SpriteFrame backgroundSheet;
    private static SpriteFrame frameSheet;
    private static SpriteFrame badgeSheet;
    private static boolean backgroundLoaded;
    private static Sequencer loadingCursor;
    private static Sequencer spinnerCursor;
    private static int backgroundX;
    private static int backgroundY;
    private static int scrollX;
    private static int scrollY;
    private static int scrollOffset;
    static int scrollPhase;
    private static int cloudX;
    private static int cloudY;
    public static int cloudOffset;
    private static boolean cloudsEnabled;
    static boolean cloudsMoving;
    private static boolean firstShow;
    private static byte fadeLevel;
    private static byte fadeStep;
    private static boolean fading;
    static boolean fadeDone;
    private static int[] starX;
    private static int[] starY;
    private static int[][] starColors;
    private static int backgroundWidth;
    private static int backgroundHeight;
    static int scrollPosition;
    public static int scrollDelta;
    private static Gauge bannerBox;
    private static Gauge creditsBox;
    private static byte[] mapOrder;
    private static int[][] mapTiles;
    private static byte[][] mapLinks;
    private static byte[][] mapDirections;
    private boolean mapVisible;
    private static String mapLabel;
    private byte mapNode;
    private static Engine engine;
    public static SpriteFrame achievementSheet;
    private static MenuList achievementMenu;
    public static int pendingLevel;
    private static int loadProgress;
    public static boolean loadRequested;
    public static int pendingStage;
    private static String[] levelNames;
    private static String[] stageNames;
    private boolean initialized;
    private int idleTimer;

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
        keyIndex = 0;
        // The two soft-key tables hold the same two codes in opposite order.
        softKeysLeft = new int[]{16, 17};
        softKeysRight = new int[]{17, 16};
        transitionActive = false;
        transitionStep = 0;
        scrollX = 0;
        scrollOffset = 0;
        scrollPhase = 0;
        cloudX = 0;
        cloudY = 0;
        cloudOffset = 0;
        cloudsEnabled = false;
        cloudsMoving = false;
        firstShow = true;
        backgroundWidth = 640;
        backgroundHeight = 240;
        scrollPosition = 0;
        scrollDelta = 0;
        mapOrder = new byte[]{7, 6, 0, 5, 4, 3, 12, 13, 14, 9};
        mapTiles = new int[][]{{5, 2}, {0, 1}, {1, 1}, {2, 1}, {6, 2}, {3, 1}, {4, 1}, {0, 2}, {7, 2}, {1, 2}, {2, 2},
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
        mapLabel = "";
        pendingLevel = -1;
        loadRequested = false;
        pendingStage = -1;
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
                    if (!Engine.isStageZero()) {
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
            visibleLines = 170 / Engine.spriteWidth(Engine.menuSprite);
            // The old spacing is saved before lineGap is changed, and that change stays on the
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
        if (Engine.currentScene.idleTimer != 3 && Engine.currentScene.idleTimer != 4) {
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
        } else if (item == vibrationItem && vibrationItem != null) {
            textId = 143;
            state = engine.musicEnabled ? 0 : 1;
        } else if (item == musicItem) {
            textId = 161;
            state = engine.statsFlag ? 0 : 1;
        } else {
            textId = 146;
            state = 1;
        }
        engine.setupOptions(Engine.getString(textId), engine.extraSoundIds, state);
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
                if (engine.isFlagA(id)) {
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
                achievementMenu.addCheckItem(Engine.getString(id + 98), engine.isFlagA(id));
            }
        }
        achievementMenu.moveUp();
        achievementMenu.moveDown();
    }

    /**
     * Runs updateCommon on every call, then handles at most one key per call for the current
     * state, because the checks form an else-if chain in which key 19 is tested first.
     */
    private void handleAchievementsInput(int key) {
        updateCommon(key);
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
                        engine.setFlagA(id);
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
                    engine.setFlagA(selectedAchievement);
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
        // The frame is found through two lookups, id to achievementOrder and that value to
        // achievementFrames; ids 18 and above use frame -1.
        if (id < 18) {
            byte order = Engine.entryCodes[id];
            frame = (short) Engine.orderTable[order];
        } else {
            frame = -1;
        }
        // Height left in the band after the icon, which the text block must fit into.
        int space = height - achievementSheet.getFrameHeight(frame);
        short textId;
        String text;
        // When achievementTextId gives a valid id, the text is label 235 followed by the reward
        // name (text 23 plus achievementRewardIndex) quoted between marker sequences. Otherwise it
        // is texts 32 and 193 joined together.
        if ((textId = achievementTextId(id)) >= 0) {
            Engine.getString(textId);
            text = new StringBuffer().append(Engine.getString(235)).append(" \\1\"")
                    .append(Engine.getString(23 + achievementRewardIndex(id))).append("\"\\0").toString();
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
}
