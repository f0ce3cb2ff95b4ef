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
     * lineSpacing.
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
    static boolean fading;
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
            visibleLines = 170 / Engine.spriteWidth(Engine.menuSprite);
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
 * grade panels shown around it. update2 is called with the elapsed delta and moves selectedIndex
 * through waiting, hint, timed play, turn change, result and prompt states. Those states share the
 * timer, the board, a per-side match count in cardValues and a per-side finishing time in softKeyWidths.
 * initLayout builds the statistics menu and resets the scroll state; refreshButtonLayout then
 * draws one mode's, one level's or the scrolling overall summary, stacking rows with drawLabelLine
 * and drawNumberLine, which return the height they used. Static fields such as lastSelection,
 * scrollSpeed and blinkCounter decide what is drawn.
 */


// region drawScoreRows

    private void drawScoreRows() {

        // Draws only while unlockShown is a valid index below unlockCount; the entry of unlockQueue at
        // that index serves both as a text offset (+98) and as an icon slot.
        if (unlockCount > 0 && unlockShown < unlockCount) {
            int gradeIndex = unlockQueue[unlockShown];
            // The panel is frame 8 drawn at x 160, y 22; that 22 is reused below when the height
            // left for the item is worked out.
            iconSheet.paintFrame(Engine.graphicsContext, 8, 160, 22, 0, 0, 0);
            String idx = Engine.getString(225);
            Engine.menuSprite.setPalette(1);
            short[] metrics = Engine.menuSprite.wrapText(idx, 168, false);
            Engine.menuSprite.drawPage(Engine.graphicsContext, idx, metrics, 160, 7, 0, -1, 17, -1);
            Engine.menuSprite.setPalette(0);
            String gradeLabel = Engine.getString(gradeIndex + 98);
            Engine.menuSprite.setPalette(1);
            metrics = Engine.menuSprite.wrapText(gradeLabel, 168, false);
            // The char literal is passed as the y coordinate 32, the same base that textY starts
            // from below.
            Engine.menuSprite.drawPage(Engine.graphicsContext, gradeLabel, metrics, 160, '\u0020', 0, -1, 17, -1);
            Engine.menuSprite.setPalette(0);

            // y position below the wrapped item name
            int lineCount = metrics[0];
            // Example: 2 wrapped lines, charHeight 12 and lineSpacing 2 give 32 + (24 + 2 + 2) =
            // 60.
            int textY = 32 + (lineCount * Engine.menuSprite.getLineHeight()
                    + (lineCount - 1) * Engine.menuSprite.getLineSpacing() + 2);

            gradeLabel = new StringBuffer().append("\\1").append(Engine.getString(226)).append("\\0").append
                    (Engine.getString(slotToIcon((byte) gradeIndex))).toString();

            metrics = Engine.textSprite.wrapText(gradeLabel, 168, false);
            Engine.textSprite.drawPage(Engine.graphicsContext, gradeLabel, metrics, 80, textY, 0, -1, 20, -1);

            lineCount = metrics[0];
            textY += lineCount * Engine.textSprite.getLineHeight() + (lineCount - 1) * Engine.textSprite.getLineSpacing();

            int itemTop = textY;
            // Panel frame height less a 4-pixel margin, measured from the panel top at y 22.
            int panelBottom = iconSheet.getFrameHeight(8) - 4;

            // Height given is panelBottom - (itemTop - 22), so the item fills from itemTop down to
            // 4 pixels above the panel's bottom.
            drawAchievement(itemTop, panelBottom - (itemTop - 22), (byte) gradeIndex);
        }

    }

    /**
     * Slots 18 and above have no icon and give -1; lower slots map to their iconOffsets entry
     * shifted by 62, which drawScoreRows passes to Engine.getString.
     */
    private static short slotToIcon(byte slot) {
        return (slot >= 18) ? -1 : (short)(Engine.entryCodes[slot] + 62);
    }

    /**
     * Linear scan of Engine.slotTable; returns the index of the first group that lists the slot, or -1
     * when none does.
     */
    private static int findGroup(byte slot) {
        for (int group = 0; group < Engine.slotTable.length; ++group) {
            for (int j = 0; j < Engine.slotTable[group].length; ++j) {
                if (slot == Engine.slotTable[group][j]) {
                    return group;
                }
            }
        }
        return -1;
    }

    private void initLayout() {
        // Every layout value except panelWidth and panelX is 5 pixels lower when lastSelection is
        // 2, which also counts progress and starts the engine summary.
        if (lastSelection != 2) {
            panelWidth = 7;
            panelY = 41;
            panelHeight = 47;
            contentX = 203;
            contentY = 26;
            panelX = 15;
        } else {
            cloudOffset++;
            panelWidth = 7;
            panelY = 41 + 5;
            panelX = 15;
            contentX = 203 + 5;
            contentY = 26 + 5;
            panelHeight = 47 + 5;
            engine.saveStats();
        }
        // Clears both scroll-marker bits so refreshButtonLayout sets them again from the new
        // scroll position.
        blinkCounter = 0;

        // The summary restarts at its first row whenever the layout is rebuilt.
        scrollSpeed = 1;
        initHud(false, false, 0, 0);

        new Point();

        Engine.currentScene.iconSheet.buildImages(0, 12, 12, -1);
        achievementMenu = new MenuList(true, Engine.menuSprite, (byte) 1, false, (byte) 1);
        achievementMenu.applyLayout();
        achievementMenu.visible = true;
        // The first item is the one refreshButtonLayout treats as the overall summary; the five
        // mode names and one more text item follow in optionItems[0] to optionItems[5].
        confirmItem = achievementMenu.addItem(Engine.getString(93));

        for (int i = 0; (i < 5); ++i) {
            optionItems[i] = achievementMenu.addItem(stageNames[i]);
        }
        optionItems[5] = achievementMenu.addItem(Engine.getString(156));
        cancelItem = confirmItem;

        // Both markers use iconSheet; upArrow plays animation 0 at the top and downArrow
        // animation 1 at the bottom, and refreshButtonLayout later moves them to panelHeight and
        // contentX.
        downArrow = new Sequencer(Engine.currentScene.iconSheet, 0, 0);
        upArrow = new Sequencer(Engine.currentScene.iconSheet, 0, 0);
        upArrow.play(0, 1);
        upArrow.offsetX = 160;
        upArrow.offsetY = 70;
        downArrow.play(1, 0x01);
        downArrow.offsetX = 160;
        downArrow.offsetY = 280;

        if (lastSelection == 2) {
            engine.playSound(2);
        }
    }

    /**
     * Draws the statistics for the chosen item and records it in cancelItem; any item other than
     * confirmItem shows one mode or level, confirmItem shows the scrolling summary.
     */
    private void refreshButtonLayout(MenuItem newButton) {
        int rowY = panelY;
        cancelItem = newButton;
        int valueColumn = 41 - Engine.max(5, 5);
        int dialogHeight = Engine.textSprite.getLineSpacing();

        if (newButton != confirmItem) {
            final int cacheEndingType = lastSelection;
            boolean isSpecialEnd = cacheEndingType == 4;
            // Ten level entries are searched when lastSelection is 4, otherwise five mode entries.
            final int highAmount = ((isSpecialEnd)) ? 10 : 5;
            int idx2;
            // Linear search; if the item is not found idx2 ends at highAmount and neither branch
            // below draws anything.
            for (idx2 = 0; idx2 < highAmount && newButton != optionItems[idx2]; idx2++) {
            }
            // Row count starts at 3 for plays, wins and total time, and grows with the optional
            // rows so the block can be centred.
            int lowAmount = 3;
            boolean isSmalllistAmount = highAmount == 5;
            if (isSmalllistAmount && idx2 < 5) {
                int index = idx2;

                drawLabelLine(stageNames[index], null, rowY);

                // A sum of 2 or 3 hides the losses row, both when counting rows and when drawing
                // them.
                int heightModifier = index + engine.countInRange((byte) 0, (byte) index, GameTables.MODE_TABLE);
                if (heightModifier != 2 && heightModifier != 3) {
                    ++lowAmount;
                }
                if (engine.roundCounts[index] > 0) {
                    if (engine.roundTimes[index] > 0) {
                        lowAmount = lowAmount + 2;
                    } else {
                        ++lowAmount;
                    }
                }
                // rows are centred vertically around y = 120
                int fields = ((lowAmount >> 1) + (lowAmount % 2));
                // Example: 5 rows give 2 + 1 = 3 pairs; with lineHeight 14 and lineSpacing 2 the
                // block is 48 high and starts at 120 - 48 + 12 = 84.
                int cacheFields = fields * (Engine.textSprite.getHeight() + dialogHeight);
                int currentY = 120 - cacheFields + 12;

                currentY += drawLabelLine(Engine.getString(185), String.valueOf(engine.roundCounts[index]), currentY);

                currentY += drawLabelLine(Engine.getString(186), String.valueOf(engine.roundLevels[index]), currentY);

                if (!(heightModifier == 2 || heightModifier == 3)) {
                    int prize;
                    if (heightModifier == 0) {
                        // For sum 0 the unfinished games are also taken off plays minus wins.
                        prize =
                                (engine.roundCounts[index] - engine.roundLevels[index]) -
                                engine.bestRound;
                    } else {
                        prize = engine.roundCounts[index] - engine.roundLevels[index];
                    }
                    currentY += drawLabelLine(Engine.getString(187), String.valueOf(prize), currentY);
                }
                if (engine.roundCounts[index] > 0) {
                    if (engine.roundTimes[index] > 0) {
                        currentY += drawNumberLine(Engine.getString(177), engine.roundTimes[index],
                                currentY, 79, valueColumn);
                    }
                    // The division is safe here because the enclosing check needs modePlays above
                    // 0.
                    final int averageTime = engine.roundValues[index] / engine.roundCounts[index];
                    currentY += drawNumberLine(Engine.getString(181),
                            (averageTime),
                            currentY, 79, valueColumn);
                }
                drawNumberLine(Engine.getString(182), engine.roundValues[index],
                        currentY, 79, valueColumn);
                return;
            }
            // Level branch: plays, total time, score and, except for level 9, bonuses are always
            // drawn; best and average only after at least one play.
            if (highAmount == 10 && idx2 < 10) {
                drawLabelLine(levelNames[idx2], null, rowY);
                if (engine.itemCounts[idx2] > 0) {
                    lowAmount = lowAmount + 2;
                }
                // Level 9 has no bonus row, so it is not counted.
                if (idx2 != 9) {
                    ++lowAmount;
                }
                int thisCountDiv = (lowAmount >> 1);
                int thisCountFlag = (lowAmount % 2);
                int rowPairs = (thisCountDiv + thisCountFlag);
                int blockHeight = (rowPairs * (Engine.textSprite.getHeight() + dialogHeight));
                int currentY = 120 - blockHeight + 12;
                currentY += drawLabelLine(Engine.getString(185), String.valueOf(engine.itemCounts[idx2]), currentY);
                if (engine.itemCounts[idx2] > 0) {
                    currentY += drawNumberLine(Engine.getString(177), engine.itemLevels[idx2], currentY,
                            79, valueColumn);
                    int valA = (engine.itemTimers[idx2] / engine.itemCounts[idx2]);
                    currentY += drawNumberLine(Engine.getString(181), valA, currentY,
                            79, valueColumn);
                }
                currentY += drawNumberLine(Engine.getString(182), engine.itemTimers[idx2], currentY,
                        79, valueColumn);
                currentY += drawLabelLine(Engine.getString(183), String.valueOf(engine.itemFlags[idx2]), currentY);
                if (idx2 != 9) {
                    drawLabelLine(Engine.getString(184), String.valueOf(engine.itemScores[idx2]), currentY);
                }
            }
            return;
        }

        // lastRow stays 0 unless case 12 is reached, which tells the marker code below that more
        // rows follow.
        int lastRow = 0;
        int numSpaces = 0;
        int totalPlays = 0;
        int totalTime = 0;
        for (int s = 0; s < 10; s++) {
            totalPlays += engine.itemCounts[s];
        }
        for (int s = 0; s < 10; s++) {
            totalTime += engine.itemTimers[s];
        }
        rowY += 18;

        // draws the summary rows from the current scroll row on until the visible row count is reached
        switch (scrollSpeed) {
            case 1:
                rowY += drawLabelLine(Engine.getString(93), null, rowY);
                if (++numSpaces == panelWidth) break;
            case 2:
                rowY += drawLabelLine(Engine.getString(188), String.valueOf(engine.appVersion), rowY);
                rowY += dialogHeight;
                if (++numSpaces == panelWidth) break;
            case 3:
                rowY += drawLabelLine(Engine.getString(179), null, rowY);
                if (++numSpaces == panelWidth) break;
            case 4: {
                int sum = 0;
                for (int s = 0; s < 5; ++s) {
                    sum += engine.roundCounts[s];
                }
                rowY += drawLabelLine(Engine.getString(185), String.valueOf(sum), rowY);
                if (++numSpaces == panelWidth) break;
            }
            case 5: {
                int sum = 0;
                for (int s = 0; s < 5; ++s) {
                    sum += engine.roundValues[s];
                }
                rowY += drawNumberLine(Engine.getString(182), sum, rowY, 79, valueColumn);
                rowY += dialogHeight;
                if (++numSpaces == panelWidth) break;
            }
            case 6:
                rowY += drawLabelLine(Engine.getString(178), null, rowY);
                if (++numSpaces == panelWidth) break;
            case 7: {
                int sum = 0;
                for (int s = 0; s < 10; s++) {
                    sum += engine.itemCounts[s];
                }
                rowY += drawLabelLine(Engine.getString(185), String.valueOf(sum), rowY);
                if (++numSpaces == panelWidth) break;
            }
            case 8: {
                // Whenever the running value is 0 it takes the next levelBest entry, otherwise it
                // is reduced with Engine.min; a result of 0 skips the row without counting it.
                int minBest = 0;
                for (int s = 0; s < 10; ++s) {
                    if (minBest == 0) {
                        minBest = engine.itemLevels[s];
                    } else {
                        minBest = Engine.min(minBest, engine.itemLevels[s]);
                    }
                }
                if (minBest > 0) {
                    rowY += drawNumberLine(Engine.getString(177), minBest, rowY, 79, valueColumn);
                    if (++numSpaces == panelWidth) break;
                }
            }
            case 9: {
                int totalAtt = 0;
                for (int s = 0; (s < 10); ++s) {
                    totalAtt += engine.itemTimers[s];
                }
                totalTime = totalAtt;
                // The average is drawn only when some level was played, which avoids dividing by
                // zero; without it the row is skipped and not counted.
                if (totalPlays > 0) {
                    rowY += drawNumberLine(Engine.getString(181), totalTime / totalPlays, rowY, 79, valueColumn);
                    if (++numSpaces == panelWidth) break;
                }
            }
            case 10:
                rowY += drawNumberLine(Engine.getString(182), totalTime,
                        rowY, 79, valueColumn);
                if (++numSpaces == panelWidth) break;
            case 11: {
                int sum = 0;
                for (int s = 0; s < 10; ++s) {
                    sum += engine.itemFlags[s];
                }
                rowY += drawLabelLine(Engine.getString(183), String.valueOf(sum), rowY);
                if (++numSpaces == panelWidth) break;
            }
            case 12: {
                int sum = 0;
                for (int t = 0; (t < 10); ++t) {
                    sum += engine.itemScores[t];
                }
                drawLabelLine(Engine.getString(184), String.valueOf(sum), rowY);
                ++numSpaces;
                // the last row was reached, so nothing is left below
                lastRow = -numSpaces;
                break;
            }
            default:
                break;
        }
        // Scroll markers exist only for lastSelection 1 or 2.
        if (!(lastSelection == 1 || lastSelection == 2)) return;

        // Both marker bits are set first; masking with 0xe drops the upper marker at the first
        // row, and 0xd drops the lower one when row 12 was drawn.
        blinkCounter = 3;
        if (scrollSpeed == 1) {
            blinkCounter &= 0xe;
        } else {
            upArrow.play(0, 1);

            upArrow.offsetX = 160;
            upArrow.offsetY = panelHeight;
            upArrow.draw();
        }
        if (lastRow < 0) {
            blinkCounter &= 0xd;
            return;
        }
        downArrow.play(1, 1);

        downArrow.offsetX = 160;
        downArrow.offsetY = contentX;
        downArrow.draw();
    }

    /**
     * Draws a label with a right-aligned value, or a bold centred heading when the value is null,
     * and returns the height used so callers can stack rows; returns 0 without drawing unless
     * lastSelection is 1, 2 or 4.
     */
    private static int drawLabelLine(String s, String s2, int dialogSpace) {
        if (!(lastSelection == 1 || lastSelection == 2 || lastSelection == 4)) return 0;
        new Color(s2 == null ? 16777215 : 10799601);

        short[] metrics;

        if (s2 != null) {
            metrics = Engine.textSprite.wrapText(s, 120, false);
            // Labels wrap at 120 pixels from x 80; each extra wrapped line moves the text down by
            // half a line so the value at x 244 lines up with the block.
            Engine.textSprite.drawPage(Engine.graphicsContext, s, metrics, 80, dialogSpace + (Engine.textSprite.getHeight() >> 1) *
                            (metrics[0] - 1),
                    0, 999, 6, -1);
            Engine.textSprite.drawString(Engine.graphicsContext, s2, 244,
                    dialogSpace + (Engine.textSprite.getHeight() >> 1) * (metrics[0] - 1), 10);
        } else {
            Engine.textSprite.setPalette(1);
            // Headings wrap at 155 pixels, centred on x 160, in style 1, which is reset to 0
            // afterwards.
            metrics = Engine.textSprite.wrapText(s, 155, false);
            Engine.textSprite.drawPage(Engine.graphicsContext, s, metrics, 160, dialogSpace + (Engine.textSprite.getHeight() >> 1) * (metrics[0] - 1),
                    0, 999, 3, -1);
            Engine.textSprite.setPalette(0);
        }
        // Height is 18 plus one lineHeight per extra wrapped line: 2 lines with lineHeight 14 give
        // 32.
        return 16 + 2 + Engine.textSprite.getHeight() * (metrics[0] - 1);
    }

    /**
     * Formats the number with Engine.formatTime and draws it through drawLabelLine, returning the
     * same height.
     */
    private int drawNumberLine(String s, int i, int i1, int i2, int i3) {
        return drawLabelLine(s, Engine.formatTime(i), i1);
    }

    private byte pickFreeSlot() {
        // Ten-try budget: a cell with count 0 or less ends the search at once; once the budget is
        // spent the loop ends only on a cell whose count is exactly 1.
        byte mc = (byte) 10;
        byte idx;
        do {
            idx = (byte) Engine.randomInt(9);
            if (lines[idx].state <= 0) {
                break;
            }
        }
        while (mc-- > 0 || lines[idx].state != 1);
        return idx;
    }

    /**
     * Advances the round by one tick; each case handles one selectedIndex and usually sets the next
     * one, so a transition takes effect on the following call.
     */
    private void update2(int delta) {
        // The board accepts input only in state 5, which switches this back on every tick.
        stage.active = false;
        switch (selectedIndex) {
            case -1: {
                stage.update(delta);
                leftSoftBox.visible = false;
                rightSoftBox.visible = false;
                // Panels stay hidden until the engine transition finishes.
                if (engine.isFadeDone()) {
                    selectedIndex = 0;
                    leftSoftBox.visible = true;
                    rightSoftBox.visible = true;

                    scoreSaved = false;
                }
                break;
            }
            case 0: {
                if (Engine.isGameOver()) {
                    // The hint state 1 is entered only the first time; later rounds go straight to
                    // state 3.
                    if (!engine.isFlagG(1)) {
                        selectedIndex = 1;
                        engine.setFlagG(1);
                    } else {
                        selectedIndex = 3;
                    }
                }
                break;
            }
            case 1: {
                scoreCursor.update(Engine.frameDelta);
                if (Engine.isKeyPressed(5)) {
                    selectedIndex = 3;
                }
                break;
            }
            case 3: {
                // Resets both sides' times and match counts, then falls through to state 4 to
                // start the timer.
                pauseCount = 0;
                softKeyWidths[1] = softKeyWidths[0] = 0;
                cardValues[1] = cardValues[0] = 0;
                Engine.setActions((byte) 2, (byte) -1);
            }
            case 4: {
                // State 4 is also re-entered from state 11 for the second side, so it starts a
                // fresh timer without clearing the counts.
                totalScore = elapsed;
                int timerLimit = levelDurations[keyRepeat - 1];

                pauseBox.setMaximum(timerLimit);
                pauseBox.start();
                stage.visible = true;
                selectedIndex = 5;
                return;
            }
            case 5: {
                // The console is cleared every play tick and only refilled when the board is
                // cleared.
                tooltipBox.setText("");

                scoreSaved = true;
                pauseBox.update(delta);
                stage.active = true;
                stage.update(delta);
                leftSoftBox.update(delta);
                rightSoftBox.update(delta);
                cardCount = (pauseBox.getValue() + 999) / 1000;
                if (pauseBox.isComplete()) {
                    scoreSaved = false;
                    selectedIndex = 8;
                    engine.playSound(10);
                }
                // The cleared check runs after the expiry check, so clearing the board on the same
                // tick as expiry still leads to state 17 instead of 8.
                if (stage.captured != null) {
                    stage.captured = null;
                    ++cardValues[pauseCount];

                    if (stage.allCaptured) {
                        String text = Engine.getString(3);
                        tooltipBox.setText(text);
                        scoreSaved = false;
                        selectedIndex = 17;
                    }
                }
                break;
            }
            case 6: {
                // States 6, 7 and 8 only pick the result text and hand over to state 9; only 6
                // arms the best-time bonus and sets fading. A two-side result (both times stored)
                // keeps the winner text state 11 set.
                if (softKeyWidths[pauseCount ^ 0x01] == 0) {
                    cardLabel = Engine.getString(233);
                }
                keyReleased = true;
                engine.playSound(11);
                fading = true;
                selectedIndex = 9;
                return;
            }
            case 7: {
                cardLabel = Engine.getString(20);
                fading = false;
                selectedIndex = 9;
                break;
            }
            case 8: {
                cardLabel = Engine.getString(162);
                selectedIndex = 9;
                fading = false;
                break;
            }
            case 9: {
                String text = Engine.getString(3);
                tooltipBox.setText(text);
                scoreSaved = false;
                totalScore = 0;
                // An expired timer counts as its full duration, otherwise the elapsed time is
                // used.
                int mseconds = pauseBox.isComplete() ? pauseBox.getMaximum() : pauseBox.getFilled();

                keyIndex = mseconds / 1000;
                recordStats();
                selectedIndex = 15;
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
                    int timerLimit = levelDurations[keyRepeat - 1];
                    pauseBox.setMaximum(timerLimit);
                    pauseBox.start();
                    selectedIndex = 5;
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
                    if (softKeyWidths[pauseCount ^ 0x01] != 0) {
                        int winner;
                        // more pairs wins, on a tie the shorter time wins
                        winner = 2;
                        if (cardValues[0] > cardValues[1]) {
                            winner = 0;
                        } else if (cardValues[1] > cardValues[0]) {
                            winner = 1;
                        } else if (softKeyWidths[0] < softKeyWidths[1]) {
                            winner = 0;
                        } else if (softKeyWidths[1] < softKeyWidths[0]) {
                            winner = 1;
                        }
                        if (winner == 2) {
                            selectedIndex = 7;
                        } else {
                            selectedIndex = 6;
                            int msgId = winner == 0 ? 18 : 19;
                            String winnerText = Engine.getString(msgId);
                            String name1 = Engine.getString(21);
                            cardLabel = winnerText + name1;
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
                        pauseCount ^= 1;
                        selectedIndex = 4;
                        return;
                    }
                    return;
                }
                break;
            }
            case 12: {
                // Stores this side's time, then a 600 ms timer delays the decision in state 11.
                softKeyWidths[pauseCount] = pauseBox.isComplete() ? pauseBox.getMaximum() : pauseBox.getFilled();
                pauseBox.setMaximum(600);
                pauseBox.start();
                selectedIndex = 11;
                break;
            }
            case 13: {
                if (Engine.isGameOver()) {
                    engine.fadeOut();
                    selectedIndex = 14;
                    leftSoftBox.visible = false;
                    rightSoftBox.visible = false;
                }
                break;
            }
            case 14: {
                if (engine.isFadeDone()) {
                    // The prompt is shown only when the round was not won and either a best time
                    // exists or completion is not 100; otherwise the next screen follows.
                    if (!fading && (keyHeld || transitionStep != 100)) {
                        String title = Engine.getString(213);
                        engine.setupOptions(title, engine.extraSoundIds, 0);
                        Engine.setActions((byte) 0, (byte) -1);
                        selectedIndex = 16;

                        slideIn = true;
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
                    String[] msg = keyIndex > 0 ? new String[6] : new String[2];
                    msg[0] = Engine.getString(190);
                    msg[1] = cardLabel;
                    if (keyIndex > 0) {
                        msg[2] = Engine.getString(15);
                        msg[3] = Engine.formatTime(keyIndex);

                        if (!keyHeld && keyReleased) {

                            // First time stored as the best for mode 1, otherwise the smaller of
                            // old and new, cut to short.
                            engine.roundTimes[1] = (short) (engine.roundTimes[1] == 0 ? keyIndex : Engine.min(engine.roundTimes[1], keyIndex));

                            msg[4] = Engine.getString(177);
                            msg[5] = Engine.formatTime(engine.roundTimes[1]);
                        }
                    }
                    engine.setupChoices(msg, null);
                    selectedIndex = 13;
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
                    selectedIndex = 6;
                }
                break;
            }
            default:
                break;
        }
    }

// endregion


/**
 * Runs two timed minigames as per-frame state machines that share one selectedIndex counter: a
 * sliding-tile puzzle (updateState, moveCell, shuffleCells, countInversions) and a memory
 * pair-matching game (computeLayout, updateBoardState). Each update method takes the frame delta
 * and moves through the same phases: wait for the engine, show a one-time intro, reset the round,
 * run the play loop, play animations in intermediate states, then build a result message, store
 * the best time in engine.roundTimes and leave the screen. In the puzzle, moveCell changes the tile
 * array and positions at once and only animates the motion. The solved check runs when that
 * animation ends. Both games share pauseCount, rankTimer, keyIndex, scoreSaved and the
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
        switch (selectedIndex) {
            case -1:
                if (engine.isFadeDone()) {
                    selectedIndex = 0;
                    scoreSaved = false;
                    return;
                }
                break;
            case 0:
                // Intro id 2 is shown only the first time. After that the game goes straight to
                // state 3.
                if (!engine.isFlagG(2)) {
                    engine.setFlagG(2);
                    selectedIndex = 1;
                    return;
                }
                selectedIndex = 3;
                return;
            case 1:
                if (Engine.isKeyPressed(5)) {
                    selectedIndex = 3;
                    return;
                }
                break;
            case 2:
                selectedIndex = 3;
                return;
            case 3:
                // State 3 starts a match: both players' times are cleared and player 0 plays
                // first. It then falls through to state 4, which the second player's round
                // re-enters directly so the stored times survive.
                softKeyWidths[1] = 0;
                softKeyWidths[0] = 0;
                pauseCount = 0;
                // fall through
            case 4:
                timerBox.setMaximum(0);
                timerBox.start();
                selectedIndex = 5;
                Engine.setActions((byte) 2, (byte) 7);
                return;
            case 5:
                scoreSaved = true;
                timerBox.update(delta);
                rankTimer = timerBox.getFilled() / 1000;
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
                    selectedIndex = 16;
                    engine.playSoundEffect(17);
                    Engine.setActions((byte) 2, (byte) 1);
                    return;
                }
                break;
            case 6:
                // During the slide animation the clock keeps running, but input is not read until
                // the animation reports done.
                timerBox.update(delta);
                effect.seekAndSync(delta, leftLabels[effectFrame]);
                if (effect.isFinished()) {
                    effect = null;
                    selectedIndex = 5;
                    Engine.setActions((byte) 2, (byte) 7);
                    // the puzzle is solved when every tile is back at its own column and row
                    int index = 0;
                    boolean found = true;
                    // The outer loop also stops on found, because break leaves only the inner
                    // loop. Example with 3 columns: index 4 must hold the tile whose column is 1
                    // and row is 1.
                    for (int i = 0; i < gridRows && found; i++) {
                        for (int j = 0; j < gridColumns; j++) {
                            if (leftLabels[index].column != j || leftLabels[index].row != i) {
                                found = false;
                                break;
                            }
                            index++;
                        }
                    }
                    if (found) {
                        selectedIndex = 7;
                        // On a solve the hidden tile is shown again and animated from the last
                        // moved tile's position into the empty slot before the win is reported.
                        leftLabels[hintTimer].visible = true;
                        effect = new Sprite(leftLabels[effectFrame].position,
                                leftLabels[hintTimer].position, 300, 192);
                        effect.rewind();
                        effect.seekAndSync(0, leftLabels[hintTimer]);
                        return;
                    }
                }
                break;
            case 7:
                // Waits for any pending final animation, then sets the result text and the win
                // flag.
                keyReleased = true;
                if (effect != null) {
                    effect.seekAndSync(delta, leftLabels[hintTimer]);
                    if (!effect.isFinished()) {
                        break;
                    }
                    effect = null;
                }
                timerText = Engine.getString(233);
                fading = true;
                engine.playSound(11);
                selectedIndex = 9;
                return;
            case 8:
                timerText = Engine.getString(20);
                fading = false;
                selectedIndex = 9;
                return;
            case 9: {
                Engine.setActions((byte) 2, (byte) -1);
                scoreSaved = false;
                recordStats();
                String[] lines;
                if (keyIndex > 0) {
                    lines = new String[6];
                } else {
                    lines = new String[2];
                }
                lines[0] = Engine.getString(190);
                lines[1] = timerText;
                if (keyIndex > 0) {
                    lines[2] = Engine.getString(15);
                    lines[3] = Engine.formatTime(keyIndex);
                    if (!keyHeld && keyReleased) {
                        // The first recorded time is stored as it is. Later ones are merged with
                        // Engine.min, and the result is narrowed to short.
                        engine.roundTimes[2] = (short) (engine.roundTimes[2] == 0
                                ? keyIndex : Engine.min(engine.roundTimes[2], keyIndex));
                        lines[4] = Engine.getString(177);
                        lines[5] = Engine.formatTime(engine.roundTimes[2]);
                    }
                }
                engine.setupChoices(lines, null);
                selectedIndex = 13;
                return;
            }
            case 10:
                timerBox.update(delta);
                if (Engine.isKeyPressed(19) && timerBox.isComplete()) {
                    ((Entity) null).visible = false;
                    // The countdown is 60 s for difficulty 2, 75 s for 3 and 90 s for any other
                    // value.
                    timerBox.setMaximum(keyRepeat == 2 ? 60000 : keyRepeat == 3 ? 75000 : 90000);
                    timerBox.start();
                    selectedIndex = 5;
                    Engine.setActions((byte) 2, (byte) 7);
                    return;
                }
                break;
            case 11:
                // Stores the active player's time: the full duration if the clock ran out,
                // otherwise the elapsed time. It then starts a 600 ms pause before deciding.
                softKeyWidths[pauseCount] = timerBox.isComplete() ? timerBox.getMaximum() : timerBox.getFilled();
                timerBox.setMaximum(600);
                timerBox.start();
                selectedIndex = 12;
                return;
            case 12:
                if (effect != null) {
                    effect.seekAndSync(delta, leftLabels[hintTimer]);
                }
                timerBox.update(delta);
                if (timerBox.isComplete()) {
                    // A zero time for the other player means that player has not played yet, so a
                    // real time of 0 would be taken the same way.
                    if (softKeyWidths[pauseCount ^ 1] == 0) {
                        // the other player still has to play: restore the solved board
                        int index = 0;
                        for (int i = 0; i < gridRows; i++) {
                            for (int j = 0; j < gridColumns; j++) {
                                // Puts every tile back at its solved slot and position, so the
                                // second player starts from the same board.
                                leftLabels[index] = rightLabels[index];
                                leftLabels[index].position.x = gridX + j * cellWidth;
                                leftLabels[index].position.y = gridY + i * cellHeight;
                                leftLabels[index].visible = true;
                                index++;
                            }
                        }
                        // The empty slot goes back to hintIndex, and that tile is hidden.
                        leftLabels[hintTimer = hintIndex].visible = false;
                        if (effect != null) {
                            effect = null;
                        }
                        // Toggles between players 0 and 1. State 4 restarts the clock without
                        // clearing softKeyWidths.
                        pauseCount ^= 1;
                        selectedIndex = 4;
                        return;
                    }
                    // Equal times give the draw result (state 8). Any other outcome goes through
                    // the win path (state 7).
                    if (softKeyWidths[0] == softKeyWidths[1]) {
                        selectedIndex = 8;
                        return;
                    }
                    selectedIndex = 7;
                    return;
                }
                break;
            case 13:
                // State 13 waits for the message to be dismissed and restarts the engine. State 14
                // waits until it is ready, then leaves the screen.
                if (Engine.isGameOver()) {
                    engine.fadeOut();
                    selectedIndex = 14;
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
                    selectedIndex = 5;
                    Engine.setActions((byte) 2, (byte) 7);
                }
                timerBox.update(delta);
                rankTimer = timerBox.getFilled() / 1000;
                return;
            default:
                break;
        }
    }

    /**
     * Draws the clock label and rankTimer, formatted, at fixed screen coordinates.
     */
    private void drawTime() {
        Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(14), 164, 212, 24);
        Engine.textSprite.drawString(Engine.graphicsContext, Engine.formatTime(rankTimer), 161, 212, 20);
    }

    /**
     * Swaps the empty slot with its neighbour in the given direction: 0 above, 1 right, 2 below, 3
     * left. At a board edge it returns and nothing changes. Each call also copies the current
     * seconds into keyIndex, so that value is the time of the last move.
     */
    private void moveCell(byte direction, boolean advanceTimer) {
        keyIndex = timerBox.getFilled() / 1000;
        switch (direction) {
            case 0:
                if (hintTimer < gridColumns) {
                    return;
                }
                effectFrame = (byte) (hintTimer - gridColumns);
                break;
            case 1:
                // Example with 4 columns: hintTimer 7 is in the last column, because (7 + 1) % 4
                // == 0, so there is no tile to its right.
                if ((hintTimer + 1) % gridColumns == 0) {
                    return;
                }
                effectFrame = (byte) (hintTimer + 1);
                break;
            case 2:
                if (hintTimer >= pauseSelection - gridColumns) {
                    return;
                }
                effectFrame = (byte) (hintTimer + gridColumns);
                break;
            case 3:
                if (hintTimer % gridColumns == 0) {
                    return;
                }
                effectFrame = (byte) (hintTimer - 1);
                break;
            default:
                break;
        }
        // Both the array entries and the positions are swapped, so each object's position matches
        // its new slot before the animation starts.
        Gauge temp = leftLabels[hintTimer];
        leftLabels[hintTimer] = leftLabels[effectFrame];
        leftLabels[effectFrame] = temp;
        Point point = new Point(leftLabels[hintTimer].position.x, leftLabels[hintTimer].position.y);
        leftLabels[hintTimer].position.set(leftLabels[effectFrame].position);
        leftLabels[effectFrame].position.set(point);
        engine.playSoundEffect(28);
        // After this, hintTimer is the new empty slot and effectFrame is where the moved
        // tile now sits. The animation runs from the moved tile's old slot to its new one and is
        // applied to that tile.
        byte old = hintTimer;
        hintTimer = effectFrame;
        effectFrame = old;
        effect = new Sprite(leftLabels[hintTimer].position, leftLabels[effectFrame].position,
                300, 192);
        effect.rewind();
        selectedIndex = 6;
        effect.seekAndSync(0, leftLabels[effectFrame]);
    }

    /**
     * Makes random pairwise swaps over the first shuffles slots. Below difficulty 3 the last slot
     * is left out of the range. Draws where both indexes are equal make no swap, so fewer swaps
     * than shuffles can happen.
     */
    private void shuffleCells() {
        int shuffles = keyRepeat >= 3 ? (int) pauseSelection : pauseSelection - 1;
        for (int i = 0; i < shuffles; i++) {
            int first = Engine.randomInt(shuffles);
            int second = Engine.randomInt(shuffles);
            if (first != second) {
                Gauge temp = leftLabels[first];
                leftLabels[first] = leftLabels[second];
                leftLabels[second] = temp;
            }
        }
    }

    /**
     * Counts pairs i < j, skipping the empty slot, whose tiles sit out of solved order. A tile's
     * solved index is column + columns * row.
     */
    private int countInversions() {
        int count = 0;
        for (int i = 0; i < pauseSelection - 1; i++) {
            if (i != hintTimer) {
                for (int j = i + 1; j < pauseSelection; j++) {
                    if (j != hintTimer && leftLabels[i].column + (gridColumns * leftLabels[i].row)
                            > leftLabels[j].column + (gridColumns * leftLabels[j].row)) {
                        count++;
                    }
                }
            }
        }
        // For an even column count it adds the empty slot's current row + 1 and the blank tile's
        // home row + 1. Example with 4 columns, blank at index 9 (row 2) whose home row is 3: 3 +
        // 4 = 7 is added.
        if ((gridColumns & 1) == 0) {
            count += hintTimer / gridColumns + 1;
            count += leftLabels[hintTimer].row + 1;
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
        gridX = ((short) ((bodyX + ((footerX - (cellWidth * gridColumns)) >> 1))));
        // Rows fewer than six shift the board down by whole cells: 4 rows shift it by (6 - 4) >> 1
        // = 1 cell.
        gridY = ((short) ((BOARD_TOP + (((6 - gridRows) >> 1) * cellHeight))));
        // The margins are sized for a 6 × 6 grid of the chosen cell size, whatever the actual rows
        // and columns.
        int margin = ((footerX - (cellWidth * 6)) >> 1) + 1;
        setBounds(margin, (((footerX - (cellWidth * 6)) - margin) + 2), BOARD_TOP,
                (((footerY - (cellHeight * 6)) - BOARD_TOP) + 2));
        // Lays the memory cards out in row-major order, matching the index the cursor selects.
        int index = 0;
        for (int i = 0; i < gridRows; i++) {
            for (int j = 0; j < gridColumns; j++) {
                answerBoxes[index].position.x = gridX + (j * cellWidth);
                answerBoxes[index].position.y = gridY + (i * cellHeight);
                answerBoxes[index].width = cellWidth;
                ((Entity) answerBoxes[index]).height = cellHeight;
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
        switch (selectedIndex) {
            case -1:
                if (engine.isFadeDone()) {
                    selectedIndex = 0;
                    scoreSaved = false;
                    return;
                }
                break;
            case 0:
                if (!engine.isFlagG(3)) {
                    engine.setFlagG(3);
                    selectedIndex = 1;
                    return;
                }
                selectedIndex = 3;
                return;
            case 1:
                scoreCursor.update(Engine.frameDelta);
                if (Engine.isKeyPressed(5)) {
                    selectedIndex = 3;
                    return;
                }
                break;
            case 2:
                selectedIndex = 3;
                return;
            case 3:
                // Both picks start at pauseSelection, which means nothing is picked yet.
                answerIndex = correctAnswer = pauseSelection;
                pauseCount = 0;
                pauseTimer = 0;
                pauseState = 0;
                Engine.setActions((byte) 2, (byte) -1);
                // fall through
            case 4:
                fadeEffect.reset();
                fadeEffect.rewind();
                selectedIndex = 5;
                return;
            case 5: {
                footerBox.update(delta);
                rankTimer = footerBox.getFilled() / 1000;
                keyIndex = rankTimer;
                scoreSaved = true;
                for (int i = 0; i < pauseSelection; i++) {
                    answerBoxes[i].update(delta);
                }
                // pauseSelection here means no card was chosen this frame. Only a confirm press after
                // the cursor has moved sets a real index.
                byte newIndex = pauseSelection;
                if (Engine.isKeyPressed(3)) {
                    // Cursor movement wraps: left from column 0 goes to the last column, and up
                    // from row 0 goes to the last row.
                    if (pauseState > 0) {
                        pauseState--;
                    } else {
                        pauseState = ((byte) (gridColumns - 1));
                    }
                    pauseShown = true;
                    fadeEffect.reset();
                    fadeEffect.rewind();
                } else if (Engine.isKeyPressed(4)) {
                    if (pauseState < (gridColumns - 1)) {
                        pauseState++;
                    } else {
                        pauseState = 0;
                    }
                    pauseShown = true;
                    fadeEffect.reset();
                    fadeEffect.rewind();
                } else if (Engine.isKeyPressed(1)) {
                    if (pauseTimer > 0) {
                        pauseTimer--;
                    } else {
                        pauseTimer = ((byte) (gridRows - 1));
                    }
                    pauseShown = true;
                    fadeEffect.reset();
                    fadeEffect.rewind();
                } else if (Engine.isKeyPressed(2)) {
                    if (pauseTimer < (gridRows - 1)) {
                        pauseTimer++;
                    } else {
                        pauseTimer = 0;
                    }
                    pauseShown = true;
                    fadeEffect.reset();
                    fadeEffect.rewind();
                } else if (Engine.isKeyPressed(5)) {
                    // the first press only shows the cursor
                    if (!pauseShown) {
                        pauseShown = true;
                    } else {
                        // Example with 4 columns: row 2, column 1 gives index 9.
                        newIndex = ((byte) (pauseTimer * gridColumns + pauseState));
                    }
                    fadeEffect.reset();
                    fadeEffect.rewind();
                }
                // Only a face-down card (state 0) is flipped. Choosing a card that is already up
                // is ignored.
                if (newIndex < pauseSelection && answerBoxes[newIndex].state == 0) {
                    answerBoxes[newIndex].startShrink();
                    if (answerIndex >= pauseSelection) {
                        engine.playSoundEffect(26);
                        answerIndex = newIndex;
                    } else {
                        correctAnswer = newIndex;
                        selectedIndex = 6;
                        // The 1 s timer is only armed here. State 6 starts it, and only for a
                        // mismatch.
                        questionBox.stop();
                        questionBox.setMaximum(1000);
                        targetX++;
                        if (answerBoxes[answerIndex].spriteIndex == answerBoxes[correctAnswer].spriteIndex) {
                            // Counts matches in a row, and a mismatch resets it. The third in a
                            // row queues bonus id 16 once, unless that flag is already set or
                            // pending or a best time exists.
                            questionTimer++;
                            if (!Engine.isInTable((byte) 16) && !engine.isFlagA((byte) 16)
                                    && questionTimer == 3
                                    && !keyHeld) {
                                engine.setFlagA((byte) 16);
                                unlockQueue[unlockCount++] = 16;
                            }
                            // Moves the shared cursor marker onto the second card of the match.
                            Engine.sequencer.play(0, 1);
                            Engine.sequencer.setFrame(0);
                            Engine.sequencer.offsetX = answerBoxes[correctAnswer].position.x;
                            Engine.sequencer.offsetY = answerBoxes[correctAnswer].position.y;
                            engine.playSoundEffect(25);
                            targetY++;
                        } else {
                            questionTimer = 0;
                            engine.playSoundEffect(34);
                        }
                    }
                }
                if (pauseShown) {
                    fadeEffect.tick(delta, null);
                    return;
                }
                break;
            }
            case 6:
                footerBox.update(delta);
                // A running timer means a mismatch: when it ends both cards are turned back and
                // play resumes. Otherwise the game waits until both cards finish flipping (state
                // 1) before judging the pair.
                if (questionBox.isActive()) {
                    questionBox.update(delta);
                    if (questionBox.isComplete()) {
                        answerBoxes[answerIndex].startExpand();
                        answerBoxes[correctAnswer].startExpand();
                        answerIndex = correctAnswer = pauseSelection;
                        selectedIndex = 5;
                    }
                } else if (answerBoxes[answerIndex].state == 1 && answerBoxes[correctAnswer].state == 1) {
                    if (answerBoxes[answerIndex].spriteIndex == answerBoxes[correctAnswer].spriteIndex) {
                        // A matched pair fades to the active player's colour over 500 ms.
                        Color color = pauseCount == 0 ? Gauge.colorA : Gauge.colorB;
                        Sprite flash;
                        answerBoxes[answerIndex].startEffect(
                                flash = new Sprite(answerBoxes[answerIndex].borderColor, color, 500));
                        flash.rewind();
                        Sprite secondFlash;
                        answerBoxes[correctAnswer].startEffect(
                                secondFlash = new Sprite(answerBoxes[correctAnswer].borderColor, color, 500));
                        secondFlash.rewind();
                        answerIndex = correctAnswer = pauseSelection;
                        selectedIndex = 7;
                        // The game is won (state 7) only if no card is face down (state 0) or in
                        // state 2. Otherwise play continues.
                        for (int i = 0; i < pauseSelection; i++) {
                            if (answerBoxes[i].state == 0 || answerBoxes[i].state == 2) {
                                selectedIndex = 5;
                                break;
                            }
                        }
                    } else {
                        questionBox.start();
                    }
                }
                for (int i = 0; i < pauseSelection; i++) {
                    answerBoxes[i].update(delta);
                }
                break;
            case 7: {
                keyReleased = true;
                // Paints every card in the winner's colour before the result is shown.
                Color color = pauseCount == 0 ? Gauge.colorA : Gauge.colorB;
                for (int i = 0; i < pauseSelection; i++) {
                    answerBoxes[i].borderColor = color;
                }
                engine.playSound(11);
                questionText = Engine.getString(233);
                fading = true;
                selectedIndex = 9;
                return;
            }
            case 8:
                questionText = Engine.getString(20);
                fading = false;
                selectedIndex = 9;
                return;
            case 9: {
                scoreSaved = false;
                recordStats();
                String[] lines;
                (lines = new String[6])[0] = Engine.getString(190);
                lines[1] = questionText;
                lines[2] = Engine.getString(15);
                lines[3] = Engine.formatTime(keyIndex);
                // The memory game keeps its best time in engine.roundTimes[3], merged the same way as
                // the puzzle's.
                if (!keyHeld && keyReleased) {
                    engine.roundTimes[3] = ((short) (engine.roundTimes[3] == 0
                            ? keyIndex : Engine.min(engine.roundTimes[3], keyIndex)));
                    lines[4] = Engine.getString(177);
                    lines[5] = Engine.formatTime(engine.roundTimes[3]);
                }
                engine.setupChoices(lines, null);
                selectedIndex = 10;
                Engine.setActions((byte) 2, (byte) -1);
                return;
            }
            case 10:
                // State 10 waits for the message to close and restarts the engine. State 12 leaves
                // the screen once it is ready.
                if (Engine.isGameOver()) {
                    engine.fadeOut();
                    selectedIndex = 12;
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
 * board of pieces. startGame builds the cells, places the mines, computes the hints and adds the
 * scroll bars. layoutBoard must run after startGame, because it sizes and positions the cells and
 * scroll bars that startGame creates. updateGame and paintGame run every frame and both branch on
 * the shared state field, so the same state decides the logic and the drawing. Cell indexes are
 * row-major throughout, so the cursor, reveal and layout all agree on which cell is which.
 */


    /**
     * Paints the fixed 6x6 piece board: the outline, the background tiles, the pieces, the pulsing
     * cursor and the overlays chosen by state. The outline is centred in the area at y = 14, one
     * pixel outside the tiles that start at y = 15.
     */
    private void paintGrid(Painter painter) {
        renderFrame2(painter);
        painter.setColor(0);
        painter.drawRect(this.bodyX + (this.footerX - this.cellWidth * 6 >> 1) - 1, 14, this.cellWidth * 6 + 2,
                this.cellHeight * 6 + 2);
        int y = 15;
        // firstRow and lastRow bound the band of grid rows for the board's rows. With rows = 4,
        // firstRow = (6 - 4) >> 1 = 1 and lastRow = 1 + 4 - 1 = 4. Rows inside the band get tiles
        // only when columns < 6; rows outside it always get tiles.
        int firstRow = 6 - this.gridRows >> 1;
        int lastRow = firstRow + this.gridRows - 1;
        // 6x6 background grid around the playing field
        for (int gridRow = 0; gridRow < 6; gridRow++) {
            if (gridRow >= firstRow && gridRow <= lastRow) {
                if (this.gridColumns < 6) {
                    int x = this.bodyX + (this.footerX - this.cellWidth * 6 >> 1);
                    for (int gridColumn = 0; gridColumn < 6; gridColumn++) {
                        if (painter.intersectsClip(x, y, x + this.cellWidth, y + this.cellHeight)) {
                            Gauge.drawPrettyBorder(painter, new Point(x, y), this.cellWidth, this.cellHeight, Gauge.colorC);
                        }
                        x += this.cellWidth;
                    }
                }
            } else {
                int x = this.bodyX + (this.footerX - this.cellWidth * 6 >> 1);
                for (int gridColumn = 0; gridColumn < 6; gridColumn++) {
                    if (painter.intersectsClip(x, y, x + this.cellWidth, y + this.cellHeight)) {
                        Gauge.drawPrettyBorder(painter, new Point(x, y), this.cellWidth, this.cellHeight, Gauge.colorC);
                    }
                    x += this.cellWidth;
                }
            }
            y += this.cellHeight;
        }
        // Only pieces whose cell rectangle meets the current clip are painted, which keeps partial
        // repaints cheap.
        for (int i = 0; i < this.pauseSelection; i++) {
            if (painter.intersectsClip(this.answerBoxes[i].getX(0), this.answerBoxes[i].getY(0),
                    this.answerBoxes[i].getX(0) + this.cellWidth, this.answerBoxes[i].getY(0) + this.cellHeight)) {
                this.answerBoxes[i].paint(painter);
            }
        }
        if (this.pauseShown && this.fadeEffect.isActive() && this.selectedIndex == 5) {
            // Border thickness follows the average of the pulse coordinates divided by 128, and is
            // never below 1. For an average of 300, 300 >> 7 = 2, so two nested rectangles are
            // drawn, each inset by k pixels and 2k pixels smaller.
            int pulse = engine.screenSize.x + engine.screenSize.y >> 1;
            int thickness = Engine.max(pulse >> 7, 1);
            for (int k = 0; k < thickness; k++) {
                painter.setRgbColor(this.pauseCount == 0 ? Gauge.colorD : Gauge.colorE);
                painter.drawRect(this.gridX + this.pauseState * this.cellWidth + k,
                        this.gridY + this.pauseTimer * this.cellHeight + k,
                        this.cellWidth - (k << 1), this.cellHeight - (k << 1));
            }
        }
        Engine.sequencer.draw();
        if (this.selectedIndex == 10) {
            engine.renderPanel(painter);
        } else if (this.scoreSaved) {
            // The HUD shows the score and moves on one line, and the label and elapsed round
            // seconds below it. The state 10 popup replaces the HUD.
            Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(159) + String.valueOf(this.targetX), 135, 197, 24);
            Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(90) + String.valueOf(this.targetY), 185, 197, 20);
            Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(14), 164, 212, 24);
            Engine.textSprite.drawString(Engine.graphicsContext, Engine.formatTime(this.footerBox.getFilled() / 1000), 161, 212, 20);
        }
        // Help overlay: it darkens the whole screen, draws the title and wrapped text, and returns
        // early so the state 12 blackout never covers it.
        if (this.selectedIndex == 1) {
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
            this.scoreCursor.offsetX = 160;
            this.scoreCursor.offsetY = indicatorY;
            this.scoreCursor.draw();
            engine.drawBlinkingLabel(Engine.graphicsContext, Engine.getString(209), 160, 216, 3);
            return;
        }
        // Once the fade-out finishes in state 12, the screen is filled black.
        if (this.selectedIndex == 12 && engine.isFadeDone()) {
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
     * Resets the round and builds a new board for the current difficulty. Afterwards layoutBoard
     * must run before the cells can be painted.
     */
    private void startGame() {
        this.scoreSaved = false;
        this.rankTimer = 0;
        initHud(false, false, 0, 0);
        String title = Engine.getString(6);
        tooltipBox.setText(title);
        // pauseBox is created here but only started in state 4, while scoreTitleBox runs from zero
        // right away.
        this.pauseBox = new Gauge(0, 0);
        this.scoreTitleBox = new Gauge(0, 0);
        this.scoreTitleBox.setMaximum(0);
        this.scoreTitleBox.start();
        // difficulty must be 1 or more, because each table is read at difficulty - 1.
        this.gridColumns = questionsPerLevel[this.keyRepeat - 1];
        this.gridRows = answersPerLevel[this.keyRepeat - 1];
        // For example, a 9x9 level with 10 mines gives 81 cells, 10 flags and 71 safe cells to
        // reveal.
        this.bestScore = (short) (this.gridColumns * this.gridRows);
        this.scoreRank = pointsPerLevel[this.keyRepeat - 1];
        totalScore = this.scoreRank;
        this.scoreTotal = (short) (this.bestScore - this.scoreRank);
        this.scoreLines[0] = this.scoreLines[1] = (short) ((this.scoreRank >> 1) + 1);
        engine.fadeIn();
        // State -1 holds the game in updateGame until the fade-in finishes.
        this.selectedIndex = -1;
        this.pauseShown = true;
        this.rankIndex = 0;
        this.rankShown = false;
        this.rightSoftBox = null;
        this.leftSoftBox = null;
        new Point();
        add(this.previousScreen = new Screen(false), -52);
        // The cells must exist before any mine is placed. dumpBoard runs only after every
        // placeMine call, so each hint counts all the mines.
        this.scoreBoxes = new Gauge[this.bestScore];
        for (int i = 0; i < this.bestScore; i++) {
            this.scoreBoxes[i] = new Gauge(6, this.nameSheet, Engine.textSprite);
        }
        for (int i = 0; i < this.scoreRank; i++) {
            placeMine();
        }
        dumpBoard();
        // The scroll bars are added to the board after the cells exist. layoutBoard gives them
        // their bounds.
        this.leftSoftBox = new Gauge(2, true, (byte) 0, (byte) 12);
        this.rightSoftBox = new Gauge(2, false, (byte) 0);
        this.previousScreen.add(this.leftSoftBox);
        this.previousScreen.add(this.rightSoftBox);
        tooltipBox.startEffect(this.flashEffect = new Sprite(600, 200, true));
        this.fadeEffect = new Sprite(0, 500, true);
    }

    /**
     * Sizes the cells and the board's viewport for the available area, then places every cell in
     * board content coordinates. Tall areas size the width first and short areas size the height
     * first.
     */
    private void layoutBoard() {
        if (this.footerY >= this.footerX) {
            // The cell width is the area width divided among the columns, clamped to the allowed
            // range. For an area 240 wide, 16 columns and a minimum of 20: 240/16 = 15 becomes 20,
            // so the content is 320 wide and the viewport is min(320, 240/20*20) = 240.
            this.cellWidth = (short) Engine.clamp(this.footerX / this.gridColumns, cellWidth(), cursorWidth());
            this.previousScreen.contentWidth = this.cellWidth * this.gridColumns;
            this.previousScreen.width = Engine.min(this.previousScreen.contentWidth, this.footerX / this.cellWidth * this.cellWidth);
            // In that example the offsets are 0 and -40, so the maximum, 0, puts the board at the
            // left edge of the area. A board narrower than the area is centred instead.
            this.previousScreen.position.x = this.bodyX + Engine.max(this.footerX - this.previousScreen.width >> 1,
                    this.footerX - this.previousScreen.contentWidth >> 1);
            // Ten rows are reserved from the area height. The viewport height is rounded down to
            // whole cells, and a quarter of the leftover height is used as the top offset.
            int available = this.footerY - 10;
            this.cellHeight = (short) Engine.clamp((available - 10) / this.gridRows, cellHeight(), cursorHeight());
            this.previousScreen.contentHeight = this.cellHeight * this.gridRows;
            this.previousScreen.height = Engine.min(this.previousScreen.contentHeight, (available - 10) / this.cellHeight * this.cellHeight);
            int offset = (available - this.previousScreen.height) / 4;
            this.previousScreen.position.y = this.bodyY + offset;
        } else {
            int available = this.footerY - 10;
            this.cellHeight = (short) Engine.clamp(available / this.gridRows, cellHeight(), cursorHeight());
            this.previousScreen.contentHeight = this.cellHeight * this.gridRows;
            // The second assignment to position.y is the one that takes effect; it centres the
            // board within 212 rows. Position x then centres it within 320 columns.
            this.previousScreen.position.y = this.bodyY + Engine.max(0, available - this.previousScreen.contentHeight >> 1);
            this.previousScreen.height = Engine.min(this.previousScreen.contentHeight, available);
            this.previousScreen.position.y = 212 - this.previousScreen.height >> 1;
            short width = this.footerX;
            this.cellWidth = (short) Engine.clamp(width / this.gridColumns, cellWidth(), cursorWidth());
            this.previousScreen.contentWidth = this.cellWidth * this.gridColumns;
            this.previousScreen.width = Engine.min(this.previousScreen.contentWidth, width);
            this.previousScreen.position.x = 320 - this.previousScreen.width >> 1;
        }
        // Cells are laid out row-major, index = r * columns + c, which is the order state 7 uses
        // to turn the cursor into an index. Positions are content coordinates; paintGame applies
        // the scroll by translating.
        int index = 0;
        for (int r = 0; r < this.gridRows; r++) {
            for (int c = 0; c < this.gridColumns; c++) {
                this.scoreBoxes[index].position.x = c * this.cellWidth + this.previousScreen.position.x;
                this.scoreBoxes[index].position.y = r * this.cellHeight + this.previousScreen.position.y;
                this.scoreBoxes[index].width = this.cellWidth;
                this.scoreBoxes[index].height = this.cellHeight;
                index++;
            }
        }
        // The horizontal bar is a 5-pixel strip along the board's top edge, and the vertical bar
        // is 5 pixels wide against its right edge.
        this.leftSoftBox.setRect(this.previousScreen.position.x, this.previousScreen.position.y, this.previousScreen.width, 5);
        this.rightSoftBox.setRect(this.previousScreen.position.x + this.previousScreen.width, this.previousScreen.position.y, 5,
                this.previousScreen.height);
        this.previousScreen.layout();
        Engine.setActions((byte) 2, (byte) -1);
    }

    /**
     * Advances one frame of the game state machine. The scroll bars update in every state so their
     * animation keeps running.
     */
    private void updateGame(int delta) {
        this.leftSoftBox.update(delta);
        this.rightSoftBox.update(delta);
        switch (this.selectedIndex) {
            case -1:
                if (engine.isFadeDone()) {
                    this.selectedIndex = 0;
                    this.scoreSaved = false;
                    return;
                }
                break;
            case 0:
                // Help is shown only the first time; hasSeen(4) skips it on later games.
                if (!engine.isFlagG(4)) {
                    engine.setFlagG(4);
                    this.selectedIndex = 1;
                    this.nameLength = 0;
                    return;
                }
                this.selectedIndex = 3;
                return;
            case 1:
                this.scoreCursor.update(Engine.frameDelta);
                if (Engine.isKeyPressed(5)) {
                    // Key 5 moves from the first help page to the second, and then into play.
                    if (this.nameLength == 0) {
                        this.nameLength = 1;
                        return;
                    }
                    this.selectedIndex = 3;
                    return;
                }
                break;
            case 3:
                // State 3 resets the cursor and colour, then falls into state 4, which restarts
                // the cursor blink and the game timer. Both end in play.
                this.pauseCount = 0;
                this.pauseTimer = 0;
                this.pauseState = 0;
                this.newRecord = true;
                Engine.setActions((byte) 2, (byte) -1);
                // falls through
            case 4:
                this.fadeEffect.reset();
                this.fadeEffect.rewind();
                this.pauseBox.start();
                this.selectedIndex = 5;
                return;
            case 5: {
                this.scoreSaved = true;
                this.pauseBox.update(delta);
                this.rankTimer = this.pauseBox.getFilled() / 1000;
                // While any key is held, the pressed flag is ignored, so a held key moves the
                // cursor only when more than 200 ms have passed since the last move.
                boolean pressed = Engine.isValidSlot(Engine.findPressedKey());
                boolean held;
                if (held = Engine.isValidSlot(Engine.findHighestSetBit())) {
                    pressed = false;
                }
                // held keys repeat at most every 200 ms
                if (pressed || held && System.currentTimeMillis() - this.startTime > 200L) {
                    this.startTime = System.currentTimeMillis();
                    // Direction codes 3, 7 and 13 move left, and 4, 9 and 15 move right. The
                    // vertical test uses 1, 7 and 9 for up and 2, 13 and 15 for down, so 7, 9, 13
                    // and 15 act as diagonals. Moving past an edge wraps to the opposite side.
                    if (!Engine.isButtonHeld(3) && !Engine.isButtonHeld(7) && !Engine.isButtonHeld(13)) {
                        if (Engine.isButtonHeld(4) || Engine.isButtonHeld(9) || Engine.isButtonHeld(15)) {
                            if (this.pauseState < this.gridColumns - 1) {
                                this.pauseState++;
                            } else {
                                this.pauseState = 0;
                            }
                            this.pauseShown = true;
                            this.fadeEffect.reset();
                            this.fadeEffect.rewind();
                        }
                    } else {
                        if (this.pauseState > 0) {
                            this.pauseState--;
                        } else {
                            this.pauseState = (byte) (this.gridColumns - 1);
                        }
                        this.pauseShown = true;
                        this.fadeEffect.reset();
                        this.fadeEffect.rewind();
                    }
                    if (!Engine.isButtonHeld(1) && !Engine.isButtonHeld(7) && !Engine.isButtonHeld(9)) {
                        if (Engine.isButtonHeld(2) || Engine.isButtonHeld(13) || Engine.isButtonHeld(15)) {
                            if (this.pauseTimer < this.gridRows - 1) {
                                this.pauseTimer++;
                            } else {
                                this.pauseTimer = 0;
                            }
                            this.pauseShown = true;
                            this.fadeEffect.reset();
                            this.fadeEffect.rewind();
                        }
                    } else {
                        if (this.pauseTimer > 0) {
                            this.pauseTimer--;
                        } else {
                            this.pauseTimer = (byte) (this.gridRows - 1);
                        }
                        this.pauseShown = true;
                        this.fadeEffect.reset();
                        this.fadeEffect.rewind();
                    }
                }
                if (this.pauseShown) {
                    this.fadeEffect.tick(delta, null);
                    // The scroll step is worked out from the cursor cell and the current scroll,
                    // and the view moves by it, so it settles once the step is 0.
                    // For column 5, cell width 20, scroll 0 and viewport width 160: 100 + 40 - (0
                    // + 80) = 60.
                    Point target = new Point(
                            this.pauseState * this.cellWidth + (this.cellWidth << 1)
                                    - (this.previousScreen.scroll.x + (this.previousScreen.width >> 1)),
                            this.pauseTimer * this.cellHeight + (this.cellHeight << 1)
                                    - (this.previousScreen.scroll.y + (this.previousScreen.height >> 1)));
                    this.previousScreen.scrollTo(this.previousScreen.scroll.x + target.x,
                            this.previousScreen.scroll.y + target.y);
                }
                // Key 5 reveals, key 16 toggles a flag and key 17 toggles the question mark. Each
                // one records the action and hands it to state 7, so at most one is applied per
                // frame.
                if (Engine.isKeyPressed(5)) {
                    this.rankIndex = 0;
                    this.selectedIndex = 7;
                    return;
                }
                if (Engine.isKeyPressed(16)) {
                    this.rankIndex = 1;
                    this.selectedIndex = 7;
                    return;
                }
                if (Engine.isKeyPressed(17)) {
                    this.rankIndex = 2;
                    this.selectedIndex = 7;
                    return;
                }
                if (Engine.isKeyPressed(17)) {
                    this.rankIndex = 2;
                    this.selectedIndex = 7;
                    return;
                }
                break;
            }
            case 7: {
                // The state is set back to play before acting, so reveal can replace it with 10 on
                // a loss, and the win check can replace it with 8.
                this.selectedIndex = 5;
                int index;
                // The index is row-major. With 9 columns, row 2 and column 2 give 20, and reveal
                // gets 20 % 9 = 2 and 20 / 9 = 2 back.
                if ((index = this.pauseTimer * this.gridColumns + this.pauseState) >= 0 && index < this.bestScore) {
                    switch (this.rankIndex) {
                        case 0:
                            // Cells with status 4, 5 or 1 are not revealed, so a flagged cell can
                            // never be opened by accident.
                            if (this.scoreBoxes[index].state != 4 && this.scoreBoxes[index].state != 5
                                    && this.scoreBoxes[index].state != 1) {
                                reveal(index % this.gridColumns, index / this.gridColumns);
                                if (this.selectedIndex == 10) {
                                    engine.playSoundEffect(24);
                                } else {
                                    engine.playSoundEffect(19);
                                }
                                // When the last safe cell is revealed, every cell whose status is
                                // not 1 is given status 4, the same status as a colour-0 flag.
                                if (this.scoreTotal == 0) {
                                    for (int i = 0; i < this.bestScore; i++) {
                                        if (this.scoreBoxes[i].state != 1) {
                                            this.scoreBoxes[i].state = 4;
                                        }
                                    }
                                    this.selectedIndex = 8;
                                }
                            }
                            break;
                        case 1:
                            // A plain or question-marked cell becomes a flag in the current colour
                            // and uses one flag. A flag of either colour becomes plain again and
                            // returns its flag.
                            switch (this.scoreBoxes[index].state) {
                                case 0:
                                case 6:
                                    totalScore--;
                                    this.rankShown = true;
                                    engine.playSoundEffect(32);
                                    this.scoreBoxes[index].state = this.pauseCount == 0 ? (byte) 4 : (byte) 5;
                                    break;
                                case 4:
                                case 5:
                                    this.scoreBoxes[index].state = 0;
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
                            switch (this.scoreBoxes[index].state) {
                                case 0:
                                    this.rankShown = true;
                                    this.scoreBoxes[index].state = 6;
                                    engine.playSoundEffect(33);
                                    break;
                                case 4:
                                    this.rankShown = true;
                                    this.scoreBoxes[index].state = 6;
                                    totalScore++;
                                    engine.playSoundEffect(33);
                                    break;
                                case 6:
                                    this.scoreBoxes[index].state = 0;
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
                this.keyReleased = true;
                engine.playSound(11);
                this.playerName = Engine.getString(233);
                fading = true;
                this.selectedIndex = 11;
                return;
            case 10:
                engine.playSound(10);
                this.playerName = Engine.getString(162);
                fading = false;
                this.selectedIndex = 11;
                return;
            // Builds the result popup. Entries 4 and 5 stay null unless a non-custom game was won.
            case 11: {
                this.scoreSaved = false;
                keyIndex = this.pauseBox.getFilled() / 1000;
                recordStats();
                String[] lines = new String[6];
                lines[0] = Engine.getString(190);
                lines[1] = this.playerName;
                lines[2] = Engine.getString(15);
                lines[3] = Engine.formatTime(keyIndex);
                if (!this.keyHeld && this.keyReleased) {
                    // A stored best time of 0 means none has been recorded yet. A stored 0 and a
                    // finish of 95 store 95; a stored 80 and a finish of 95 keep 80.
                    engine.roundTimes[4] = (short) (engine.roundTimes[4] == 0 ? keyIndex
                            : Engine.min(engine.roundTimes[4], keyIndex));
                    lines[4] = Engine.getString(177);
                    lines[5] = Engine.formatTime(engine.roundTimes[4]);
                }
                engine.setupChoices(lines, null);
                this.selectedIndex = 12;
                Engine.setActions((byte) 2, (byte) -1);
                return;
            }
            case 12:
                if (Engine.isGameOver()) {
                    engine.fadeOut();
                    this.selectedIndex = 14;
                    return;
                }
                break;
            case 13:
                this.pauseBox.update(delta);
                if (Engine.isKeyPressed(19) && this.pauseBox.isComplete()) {
                    ((Entity) null).visible = false;
                    this.previousScreen.visible = true;
                    this.pauseBox.setMaximum(this.keyRepeat == 2 ? 10000 : this.keyRepeat == 3 ? 15000 : 20000);
                    this.pauseBox.start();
                    this.selectedIndex = 5;
                    return;
                }
                break;
            // Once the fade-out ends, a loss offers the closing dialog when the game was custom or
            // completion is not 100. Any other result leaves the game directly.
            case 14:
                this.leftSoftBox.visible = false;
                this.rightSoftBox.visible = false;
                if (engine.isFadeDone()) {
                    if (!fading && (this.keyHeld || transitionStep != 100)) {
                        engine.setupOptions(Engine.getString(213), engine.extraSoundIds, 0);
                        Engine.setActions((byte) 0, (byte) -1);
                        this.selectedIndex = 15;
                        this.slideIn = true;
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
        if (this.selectedIndex == 15) {
            painter.setColor(2771578);
            painter.fillRect(0, 0, 320, 240);
            engine.drawOptions();
            return;
        }
        // The clip is the board's viewport and the translation subtracts the scroll, so cells at
        // content coordinates appear shifted. The translation is undone before the clip is popped,
        // keeping the two stacks balanced.
        painter.pushClip(this.previousScreen.getX(0), this.previousScreen.getY(0), this.previousScreen.width, this.previousScreen.height);
        painter.translate(-this.previousScreen.scroll.x, -this.previousScreen.scroll.y);
        // Only cells that meet the clip are painted, so a large board costs only what is visible.
        for (int i = 0; i < this.bestScore; i++) {
            if (painter.intersectsClip(this.scoreBoxes[i].getX(0), this.scoreBoxes[i].getY(0),
                    this.scoreBoxes[i].getX(0) + this.cellWidth, this.scoreBoxes[i].getY(0) + this.cellHeight)) {
                this.scoreBoxes[i].paintCell(painter);
            }
        }
        painter.translate(this.previousScreen.scroll.x, this.previousScreen.scroll.y);
        painter.popClip();
        if (this.leftSoftBox.visible) {
            this.leftSoftBox.paint(painter);
        }
        if (this.rightSoftBox.visible) {
            this.rightSoftBox.paint(painter);
        }
        // The colour is copied component by component into nameAnimation, which keeps its own object
        // and is used for the cursor frame below.
        Color color = this.pauseCount == 0 ? Gauge.colorD : Gauge.colorE;
        this.nameAnimation.red = color.red;
        this.nameAnimation.green = color.green;
        this.nameAnimation.blue = color.blue;
        switch (this.selectedIndex) {
            case 1: {
                Engine.fillTranslucent(0, 0, 320, 240, 0, 192);
                Engine.menuSprite.setPalette(1);
                Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(6), 160, 15, 17);
                Engine.menuSprite.setPalette(0);
                Engine.menuSprite.lineSpacing = 4;
                // The first help page has no indicator; the second puts it 25 pixels below its
                // wrapped text.
                if (this.nameLength == 0) {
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
                    this.scoreCursor.offsetX = 160;
                    this.scoreCursor.offsetY = indicatorY;
                    this.scoreCursor.draw();
                }
                engine.drawBlinkingLabel(Engine.graphicsContext, Engine.getString(209), 160, 216, 3);
                break;
            }
            case 5:
                if (this.pauseShown && this.fadeEffect.isActive()) {
                    // The frame is one pixel thick for every 20 pixels of cell width, with a
                    // minimum of 1; a 45-pixel cell gives 2. It is clipped to the viewport so a
                    // partly scrolled cell is cut off at the board edge.
                    int thickness = Engine.max(1, this.cellWidth / 20);
                    painter.setRgbColor(this.nameAnimation);
                    painter.pushClip(this.previousScreen.position.x, this.previousScreen.position.y, this.previousScreen.width, this.previousScreen.height);
                    Engine.drawFrame(this.previousScreen.position.x - this.previousScreen.scroll.x + this.pauseState * this.cellWidth,
                            this.previousScreen.position.y - this.previousScreen.scroll.y + this.pauseTimer * this.cellHeight,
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
        if (this.selectedIndex == 12) {
            engine.renderPanel(painter);
            return;
        }
        if (this.scoreSaved) {
            // The HUD shows elapsed seconds on the left and flags left on the right.
            Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(14) + Engine.formatTime(this.rankTimer), 30, 212, 20);
            Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(13) + String.valueOf(totalScore), 290, 212, 24);
        }
    }

/*
 * Runs the in-game screen shared by several mini-games, chosen by the static difficulty. Ids 0–4
 * each have their own code path, and ids 5–14 share one puzzle path that uses nameIndex = id − 5.
 * startGame records the mode and difficulty and starts a transition. recordStats updates counters,
 * unlocks, bonus progress and the list of newly set achievement bits, then saves. leaveGame and
 * handleDialog use that list's count to pick the next transition, and releaseGame and returnToMenu
 * branch per game on the same id. Static fields such as engine, tooltipBox, popupCursors and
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
            index = Engine.randomInt(bestScore);
        } while (scoreBoxes[index].decoration > 8);
        int col = index % gridColumns;
        int row = index / gridColumns;
        // The loop below also visits this cell at dx = dy = 0, so a new mine ends at 10.
        // Neighbouring mines are raised as well and stay above 8.
        scoreBoxes[index].decoration = 9;
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                // The bounds check keeps an edge cell from spilling into the next or previous row.
                // For example, at col 0 the dx = −1 neighbour is skipped.
                if (col + dx >= 0 && col + dx < gridColumns && row + dy >= 0 && row + dy < gridRows) {
                    scoreBoxes[index + dx + dy * gridColumns].decoration++;
                }
            }
        }
    }

    private void dumpBoard() {
        for (int row = 0; row < gridRows; row++) {
            String line = "";
            for (int col = 0; col < gridColumns; col++) {
                line = new StringBuffer().append(line).append(" ").append(scoreBoxes[row * gridColumns + col].decoration).toString();
            }
        }
    }

    /**
     * Reveals one cell, using row-major indexing (index = row * columns + col). It returns at once
     * for a cell already at status 1, which is what stops the flood fill from looping.
     */
    private void reveal(int col, int row) {
        int index = row * gridColumns + col;
        if (scoreBoxes[index].state == 1) {
            return;
        }
        // The cell is marked before any recursion, so neighbours that reach back to it return at
        // once.
        scoreBoxes[index].state = 1;
        if (scoreBoxes[index].decoration > 8) {
            // Hitting a mine after the first reveal sets state 10 and returns without touching
            // scoreTotal.
            if (!newRecord) {
                selectedIndex = 10;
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
            scoreBoxes[index].decoration = 0;
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if ((dy != 0 || dx != 0) && mineCol + dx >= 0 && mineCol + dx < gridColumns && mineRow + dy >= 0 && mineRow + dy < gridRows) {
                        int neighbour = index + dx + dy * gridColumns;
                        if (scoreBoxes[neighbour].decoration > 8) {
                            scoreBoxes[index].decoration++;
                        } else {
                            scoreBoxes[neighbour].decoration--;
                        }
                    }
                }
            }
            // Both branches lower scoreTotal once per newly revealed safe cell.
            scoreTotal--;
            engine.playSoundEffect(19);
        } else {
            scoreTotal--;
        }
        // A zero cell has no mine next to it, so recursive reveals from here never reach the mine
        // branch, even while newRecord is still true. Neighbours at status 4 are left alone.
        if (scoreBoxes[index].decoration == 0) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (col + dx >= 0 && col + dx < gridColumns && row + dy >= 0 && row + dy < gridRows && (dx != 0 || dy != 0)
                            && scoreBoxes[(row + dy) * gridColumns + col + dx].state != 4) {
                        reveal(col + dx, row + dy);
                    }
                }
            }
        }
        // Cleared only after the whole flood fill, so every nested call above still saw the
        // first-reveal value.
        newRecord = false;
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
        selectedIndex = 5;
        if (stage.captured == null) {
            engine.setupUnits(stage.units, stage.unitCount, -1, animate);
        } else {
            int selectedIndex;
            for (selectedIndex = 0; selectedIndex < stage.unitCount && stage.captured != stage.units[selectedIndex]; selectedIndex++) {}
            engine.setupUnits(stage.units, stage.unitCount, selectedIndex, animate);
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
        switch (difficulty) {
            case 0:
                engine.stopAudio();
                boardSheet = null;
                if (tooltipBox != null) {
                    tooltipBox.dispose();
                }
                if (boardTexts != null) {
                    // Walks a fixed nine entries, so pegs must have at least nine slots.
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
                scoreCursor = null;
                particleSheet = null;
                break;
            case 2:
                engine.stopAudio();
                if (tooltipBox != null) {
                    tooltipBox.dispose();
                }
                leftLabels = null;
                rightLabels = null;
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
                if (answerBoxes != null) {
                    // Bounded by pauseSelection rather than the array length.
                    for (int i = 0; i < pauseSelection; i++) {
                        if (answerBoxes[i] != null) {
                            answerBoxes[i].dispose();
                        }
                    }
                    answerBoxes = null;
                }
                if (tooltipBox != null) {
                    tooltipBox.dispose();
                }
                fadeEffect = null;
                targetSheet = null;
                break;
            case 4:
                engine.stopAllAudio();
                if (previousScreen != null) {
                    previousScreen.dispose();
                }
                if (tooltipBox != null) {
                    tooltipBox.dispose();
                }
                scoreBoxes = null;
                fadeEffect = null;
                nameSheet = null;
                digitSheet = null;
                scoreCursor = null;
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
        engine.clearState();
        restart();
    }

    /**
     * Restarts the game's music only when state is not one of the values listed for that game;
     * otherwise nothing happens. The puzzle ids go through openScreen(difficulty − 5), so game 7
     * plays mapOrder[2].
     */
    private void returnToMenu() {
        switch (difficulty) {
            case 0:
                if (selectedIndex != 9 && selectedIndex != 10 && selectedIndex != 11 && selectedIndex != 12) {
                    engine.playSound(8);
                    return;
                }
                break;
            case 1:
                if (selectedIndex != 9 && selectedIndex != 13 && selectedIndex != 14 && selectedIndex != 16) {
                    openScreen(levelIndex);
                    return;
                }
                break;
            case 2:
                if (selectedIndex != 9 && selectedIndex != 13 && selectedIndex != 14) {
                    engine.playSound(1);
                    return;
                }
                break;
            case 3:
                if (selectedIndex != 9 && selectedIndex != 10 && selectedIndex != 12) {
                    engine.playSound(1);
                    return;
                }
                break;
            case 4:
                if (selectedIndex != 11 && selectedIndex != 12 && selectedIndex != 14 && selectedIndex != 15) {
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
                if (selectedIndex != 4 && selectedIndex != 6) {
                    openScreen(difficulty - 5);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Needs mapOrder filled and index within its range. It also records the music in
     * pendingStage.
     */
    public static void openScreen(int index) {
        engine.playSound((int) mapOrder[index]);
        pendingStage = mapOrder[index];
    }

    /**
     * Updates variant only for ids 5 and up, so the other games leave the earlier value in place.
     * loaded is cleared after the transition is requested.
     */
    private void startGame(byte gameId, boolean practice, byte level) {
        this.keyHeld = practice;
        this.keyRepeat = level;
        difficulty = gameId;
        if (gameId >= 5) {
            nameIndex = (byte) (gameId - 5);
        }
        changeState(6, 1, (byte) 16);
        transitionActive = false;
    }

    /**
     * Practice rounds go straight to transition 4. Otherwise, a non-empty unlockCount picks
     * transition 13 over startSelectedLevel.
     */
    private void leaveGame() {
        if (keyHeld) {
            changeState(4, 2, (byte) 5);
            return;
        }
        if (unlockCount > 0) {
            changeState(13, 4, (byte) 5);
            return;
        }
        startSelectedLevel();
    }

    /**
     * In practice mode only the tutorial step moves, by one per cleared level, and it wraps to 0
     * on reaching 10 (step 9 cleared → 10 → 0). Nothing is saved on that path.
     */
    private void recordStats() {
        if (keyHeld) {
            if (textVisible) {
                Engine.lastFlagB++;
            }
            if (Engine.lastFlagB == 10) {
                Engine.lastFlagB = 0;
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
        int previousAchievements = engine.flagsMask;
        if (keyReleased && keyRepeat == 5 && !engine.isFlagA((byte) 5)) {
            engine.setFlagD(difficulty);
            boolean allBeaten = true;
            if (!engine.isFlagD((byte) 14)) {
                allBeaten = false;
            }
            if (allBeaten) {
                engine.setFlagA((byte) 5);
            }
            String beaten = "Beat : ";
            for (int i = 0; i < 15; i++) {
                if (engine.isFlagD((byte) i)) {
                    beaten = new StringBuffer().append(beaten).append(" ,").append(i).toString();
                }
            }
        }
        if (!engine.isFlagA((byte) 10) && transitionStep == 99) {
            engine.setFlagA((byte) 10);
        }
        // A win raises the next difficulty for the same game, up to 5. For ids 5–7, the first win
        // instead unlocks game id + 3 at level 2 if that is still 0, so game 6 unlocks game 9.
        if (keyReleased) {
            if (difficulty < 5) {
                if (keyRepeat < 4) {
                    engine.setTwoBits(true, difficulty, (byte) (keyRepeat + 1));
                }
            } else if (difficulty - 5 < 3 && engine.getTwoBits(true, (byte) (difficulty + 3)) == 0) {
                engine.setTwoBits(true, (byte) (difficulty + 3), (byte) 2);
            } else if (keyRepeat < 4) {
                engine.setTwoBits(true, difficulty, (byte) (keyRepeat + 1));
            }
        }
        switch (difficulty) {
            case 0:
                engine.roundCounts[0]++;
                if (keyReleased) {
                    engine.setFlagA((byte) 3);
                    engine.roundLevels[0]++;
                    // A stored best time of 0 means none yet, so the first result is taken as is
                    // and later ones keep the minimum.
                    engine.roundTimes[0] = (short) (engine.roundTimes[0] == 0 ? keyIndex : Engine.min(engine.roundTimes[0], keyIndex));
                    if (keyRepeat == 5) {
                        engine.setFlagA((byte) 8);
                    }
                }
                if (resultShown) {
                    engine.bestRound++;
                }
                engine.roundValues[0] += keyIndex;
                break;
            case 1:
                engine.roundCounts[1]++;
                if (keyReleased) {
                    if (keyIndex < 30) {
                        engine.setFlagA((byte) 12);
                    }
                    if (!stage.missed && keyRepeat == 5) {
                        engine.setFlagA((byte) 15);
                    }
                    engine.roundLevels[1]++;
                    engine.roundTimes[1] = (short) (engine.roundTimes[1] == 0 ? keyIndex : Engine.min(engine.roundTimes[1], keyIndex));
                }
                engine.roundValues[1] += keyIndex;
                break;
            case 2:
                engine.roundCounts[2]++;
                engine.roundLevels[2]++;
                engine.roundTimes[2] = (short) (engine.roundTimes[2] == 0 ? keyIndex : Engine.min(engine.roundTimes[2], keyIndex));
                engine.roundValues[2] += keyIndex;
                if (keyIndex < 45) {
                    engine.setFlagA((byte) 4);
                }
                if (keyRepeat == 5) {
                    engine.setFlagA((byte) 14);
                }
                break;
            case 3:
                if (targetX <= 25 && keyRepeat == 4) {
                    engine.setFlagA((byte) 6);
                }
                engine.roundCounts[3]++;
                engine.roundLevels[3]++;
                engine.roundTimes[3] = (short) (engine.roundTimes[3] == 0 ? keyIndex : Engine.min(engine.roundTimes[3], keyIndex));
                engine.roundValues[3] += keyIndex;
                break;
            case 4:
                engine.roundCounts[4]++;
                if (keyReleased) {
                    engine.setFlagA((byte) 1);
                    engine.roundLevels[4]++;
                    engine.roundTimes[4] = (short) (engine.roundTimes[4] == 0 ? keyIndex : Engine.min(engine.roundTimes[4], keyIndex));
                }
                if (keyReleased && !rankShown && keyRepeat == 5) {
                    engine.setFlagA((byte) 11);
                }
                engine.roundValues[4] += keyIndex;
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
                    engine.setFlagA((byte) 0);
                    engine.itemCounts[nameIndex]++;
                    engine.itemLevels[nameIndex] = (short) (engine.itemLevels[nameIndex] == 0 ? keyIndex : Engine.min(engine.itemLevels[nameIndex], keyIndex));
                    engine.itemTimers[nameIndex] += keyIndex;
                    engine.itemFlags[nameIndex] += stage.unitCount;
                    engine.itemScores[nameIndex] += stage.captureCount;
                    if (keyIndex < 30) {
                        engine.setFlagA((byte) 2);
                    }
                    if (stage.chosenType >= 0) {
                        // The theme is stored offset by 25, and achievement 7 needs all five theme
                        // flags set.
                        engine.setFlagE((byte) (stage.chosenType - 25));
                        boolean allThemes = true;
                        for (int i = 0; i < 5; i++) {
                            if (!engine.isFlagE((byte) i)) {
                                allThemes = false;
                                break;
                            }
                        }
                        if (allThemes) {
                            engine.setFlagA((byte) 7);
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
                        engine.setFlagA((byte) 9);
                    }
                    // Bonus-mode finishes mark the variant, and achievement 17 needs the first
                    // nine marked.
                    if (stage.allPlaced) {
                        engine.setFlagF((byte) (difficulty - 5));
                        boolean allVariants = true;
                        for (int i = 0; i < 9; i++) {
                            if (!engine.isFlagF((byte) i)) {
                                allVariants = false;
                                break;
                            }
                        }
                        if (allVariants) {
                            engine.setFlagA((byte) 17);
                        }
                    }
                    if (!stage.missed) {
                        engine.setFlagA((byte) 13);
                    }
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
        if (keyReleased) {
            // A won round on the newest open node moves the story on. cloudOffset climbs
            // 0→1→2→3 while cloudY counts those steps, and a win at 3 opens the next level
            // (scrollDelta) and resets cloudOffset to 0.
            mapVisible = Engine.isStageEqual(scrollPhase, cloudX);
            if (mapVisible) {
                if (cloudOffset < 3) {
                    cloudOffset++;
                    cloudY++;
                } else {
                    scrollDelta++;
                    cloudOffset = 0;
                }
            }
        }
        // Collect the achievements unlocked by this round.
        keyTimer = previousAchievements ^ engine.flagsMask;
        unlockShown = 0;
        for (int i = 0; i < 18; i++) {
            if ((keyTimer >> i & 1) == 1) {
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
        switch (difficulty) {
            case 4:
                if (selectedIndex != 6 && !slideIn) {
                    return true;
                }
                return false;
            default:
                if (!slideIn) {
                    return true;
                }
                return false;
        }
    }

    /**
     * Polls the dialog, where −1 means no answer yet and the dialog stays pending. Answer 0
     * restarts the same game with the same practice and difficulty. Any other answer goes on by
     * confirmShown and unlockCount, and slideIn is cleared only after an answer.
     */
    private void handleDialog() {
        int choice = engine.selectMenuItem();
        if (choice != -1) {
            if (choice == 0) {
                startGame(difficulty, keyHeld, keyRepeat);
            } else if (!confirmShown) {
                changeState(4, 2, (byte) 5);
            } else if (unlockCount > 0) {
                changeState(13, 4, (byte) 5);
            } else {
                scrollPosition = 1;
                startTransition();
            }
            slideIn = false;
        }
    }

    /**
     * Static, so it clears the markers shared by every instance. It assumes exactly four entries.
     */
    private static void clearMarkers() {
        if (popupCursors != null) {
            for (int i = 0; i < 4; i++) {
                popupCursors[i] = null;
            }
        }
        popupCursors = null;
        popupSheet = null;
    }

    /**
     * Resets the scroll offsets and rebuilds the HUD. Markers are built only when popupSheet
     * exists, taking interleaved x,y pairs from arrowSheet and shifting each y by the top value
     * of that frame's bounds.
     */
    private void initHud(boolean flag, boolean redraw, int x, int y) {
        slideOut = false;
        slideTargetY = 0;
        slideY = slideTargetY;
        slideX = 0;
        slideTargetX = slideX;
        if (popupSheet != null) {
            int[] points = arrowSheet.getMarkers(0, null, 0, -1);
            popupCursors = new Sequencer[4];
            for (int i = 0; i < 4; i++) {
                popupCursors[i] = new Sequencer(popupSheet, 0, 0);
                popupCursors[i].play(i, -1);
                int[] bounds = new int[4];
                popupSheet.getFrameBounds(bounds, i, 0, 0, 0, 0);
                popupCursors[i].offsetX = points[i * 2];
                popupCursors[i].offsetY = points[i * 2 + 1] + bounds[1];
            }
        }
        // Forced false just before the check, so the four score labels are rebuilt on every call.
        sliding = false;
        if (!sliding) {
            for (int i = 0; i < 4; i++) {
                textBoxes[i] = new Gauge(5, (byte) 8);
                textBoxes[i].color = Engine.labelColors[i];
                textBoxes[i].lineHeight = 20;
                textBoxes[i].style = Engine.labelStyles[i];
            }
            sliding = true;
        }
        // The static label is created once and reused by later instances.
        if (tooltipBox == null) {
            tooltipBox = new Gauge(8, (short) 20, (short) 1000, null, Engine.menuSprite, new Color(16777215), true, (byte) 16);
            tooltipBox.startScroll();
        }
        setSize(0, 0);
        int baseY = engine.screenSize.y;
        for (int i = 0; i < 4; i++) {
            textBoxes[i].width = engine.screenSize.x;
            ((Entity) textBoxes[i]).height = engine.screenSize.y << 1;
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
        if (difficulty >= 5) {
            tooltipBox.position.y = 228;
        } else {
            tooltipBox.position.y = 231;
        }
        tooltipBox.setWidth(278);
    }

    /**
     * Advances the markers, score labels and message by delta. It relies on initHud having built
     * the markers while popupSheet was set.
     */
    private void updateHud(int delta) {
        if (popupSheet != null) {
            for (int i = 0; i < 4; i++) {
                popupCursors[i].update(delta);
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
 * step, chosen by dragEndX (and by difficulty for kind 1), and once dragEndX passes the budget
 * it switches Game to the stored state. The sprites, level entries and board data it loads stay in
 * fields that renderFrame2, initStage and loadTileData read later. renderFrame2 paints a
 * background, a border around the rectangle from updateLayout, and the console. initStage and
 * loadTileData place the camera and path points from point lists read out of sprites.
 */

		/**
		 * Paints back to front: background or fill, cursor animation steps, the border, then the
		 * console, so the console always sits on top in state 6.
		 */
		private void renderFrame2(Painter g) {

		        // Falls back to the solid fill when arrowSheet is not loaded yet, and also in
		        // state 6 when difficulty is 1 or at least 5.
		        if (this.arrowSheet != null && (pendingLevel != 6 || difficulty < 5 && difficulty != 1)) {
		            this.arrowSheet.paintFrame(Engine.graphicsContext, 0, 0, 0, 0, 0, 0);
		        } else {
		            g.setColor(0x1E446F);
		            g.fillRect(0, 0, 320, 240);
		        }


		        // Cursors are stepped only once popupSheet has been loaded. The fixed bound of 4
		        // needs cursors to hold at least four entries.
		        if (popupSheet != null) {
		            for (int i = 0; i < 4; i++) {

		                popupCursors[i].draw();
		            }
		        }

		        // The border uses boxLeft, boxRight, titleX and titleY, so updateLayout must
		        // have run through setSize or setBounds first.
		        if (this.slideOut && (difficulty == 1 || difficulty >= 5)) {
		            g.setColor(0x000000);
		            if (difficulty == 3) {
		                Engine.drawFrame(boxLeft, boxRight, titleX, titleY, 1, 1, 1, 1);
		            } else {
		                Engine.drawFrame(boxLeft, boxRight, titleX, titleY, 1, 1, 1, 1);
		            }
		        }

		        if (pendingLevel == 6) {
		            GameState.tooltipBox.paint(g);
		        }
		    }
		/**
		 * Derives the clip and inner area rectangles on the 320x240 screen from the four margins.
		 * Example: setSize(20, 10), a bar height of 12 and a font height of 14 give slideTimer =
		 * max(16, 14) + 5 = 21, titleX 300, titleY 214, boxLeft 10, boxRight 5, boxTop 309,
		 * boxBottom 218, and an area of 298x212 at (11, 6).
		 */
		private void updateLayout() {
	        // slideTimer must be computed before titleY, which subtracts it.
	        this.slideTimer = Engine.max(Engine.iconHeight + 4, Engine.menuSprite.getHeight()) + this.slideTargetX;
	        this.titleX = (short) (320 - this.slideTargetY - this.slideY);
	        this.titleY = (short) (240 - this.slideTimer - this.slideX);
	        this.boxLeft = this.slideTargetY;
	        this.boxTop = (short) (this.boxLeft + this.titleX - 1);
	        this.boxRight = this.slideX;
	        this.boxBottom = (short) (this.boxRight + this.titleY - 1);
	        // The area is inset by one pixel so contents drawn there do not cover the one-pixel
	        // border.
	        this.bodyX = (short) (this.boxLeft + 1);
	        this.bodyY = (short) (this.boxRight + 1);
	        this.footerX = (short) (this.titleX - 2);
	        this.footerY = (short) (this.titleY - 2);
	    }
		 /**
		  * Appends to the shared console that renderFrame2 paints in state 6. The console must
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
		private void setSize(int top, int bottom) {
	        this.slideTargetY = (short) (top >> 1);
	        this.slideY = (short) (top - this.slideTargetY);
	        this.slideX = (short) (bottom >> 1);
	        this.slideTargetX = (short) (bottom - this.slideX);
	        this.updateLayout();
		}
		/**
		 * Stores the arguments into the margin fields without splitting. Through updateLayout,
		 * left becomes boxLeft, top narrows the width from the right, right becomes boxRight, and
		 * bottom adds to slideTimer.
		 */
		private void setBounds(int left, int top, int right, int bottom) {
	        this.slideTargetY = (short) left;
	        this.slideY = (short) top;
	        this.slideX = (short) right;
	        this.slideTargetX = (short) bottom;
	        this.updateLayout();
		}
		/**
		 * One loading step per call. dragEndX selects the step and is then advanced, and a tick
		 * with no matching case just passes as a pause. When dragEndX exceeds dragEndY, Game
		 * moves to dragStartY.
		 */
		private void runStateStep() {
	        if (dragStartX == 0) {
	            // Startup loading: font, palette, common sprites, the start menu map, texts, and
	            // finally the game data and engine reset.
	            switch (dragEndX) {
	                case 0:
	                    // Each startup step opens and closes its own archive, so the steps do not
	                    // rely on one another's open archive.
	                    Engine.openResource("/2");
	                    Engine.menuSprite = Engine.createSprite(1, 7);
	                    short[] ts = (short[]) Engine.loadObject(2);
	                    Engine.menuSprite.setCharMap(ts);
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
	                    popupSheet = Engine.createSprite(5, 17);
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
	                    mapLabel = Engine.getString(206);
	                    lastMessage = Engine.getString(239);
	                    break;
	                case 5:
	                    Engine.initData();
	                    engine.fadeIn();
	                    break;
	            }
	            this.dragEndX++;
	        } else if (dragStartX == 1) {
	            // The label lets steps 6 and 7 of screenModes 5 to 14 leave the whole switch
	            // without advancing dragEndX.
	            loading:
	            switch (difficulty) {
	                case 0:
	                    switch (dragEndX) {
	                        case 0:
	                            Engine.openResource("/19");
	                            boardSheet = Engine.createSprite(5, 4);
	                            Engine.closeResource();
	                            break;
	                        case 1:
	                            // Builds on boardSheet, so it needs step 0 to have run earlier.
	                            scoreCursor = new Sequencer(boardSheet, 0, 0);
	                            scoreCursor.play(0, -1);
	                            break;
	                        case 2:
	                            keyCodes = new int[]{8, 23, 31};
	                            GameState.engine.loadSoundFlags(keyCodes);
	                            break;
	                    }
	                    this.dragEndX++;
	                    break;
	                case 1:
	                    switch (dragEndX) {
	                        case 0:
	                            // Archive "/19" stays open into step 1, which loads particleSheet from
	                            // it and closes it, so these two steps must run back to back.
	                            Engine.openResource("/19");
	                            digitSheet = Engine.createSprite(4, 14);
	                            break;
	                        case 1:
	                            particleSheet = Engine.createSprite(11, 25);
	                            scoreCursor = new Sequencer(particleSheet, 0, 0);
	                            scoreCursor.play(0, -1);
	                            Engine.closeResource();
	                            break;
	                        case 3:
	                            String message = Engine.getString(3);
	                            tooltipBox.setText(message);
	                            pauseBox = new Gauge(0, 0);
	                            // keyRepeat must lie between 1 and the length of levelCounts and
	                            // levelDifficulty.
	                            elapsed = levelCounts[keyRepeat - 1];
	                            totalScore = elapsed;
	                            scoreSaved = false;
	                            stageIndex = levelIndex = levelDifficulty[keyRepeat - 1];
	                            break;
	                        case 4:
	                            // "\\q" is replaced before the lone backslash. The other order
	                            // would consume the backslash of "\\q" and leave a bare q.
	                            String str = "" + elapsed;
	                            String msg = Engine.replaceAll(Engine.getString(8), "\\q", str);
	                            msg = Engine.replaceAll(msg, "\\", Engine.getString(23 + stageIndex));
	                            GameState.engine.setupText(msg, true, 10);
	                            GameState.engine.waitForMessage();
	                            this.selectedIndex = -1;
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
	                                int n;
	                                // Each record begins with a header byte. With the top bit
	                                // clear, the header counts the id bytes that follow: 0x03 plus
	                                // three ids makes the record 4 bytes long. With the top bit
	                                // set, the low seven bits count byte pairs: 0x82 is followed
	                                // by 4 bytes, 5 in total.
	                                if ((data[offset] & 0x80) == 0) {
	                                    n = data[offset];
	                                } else {
	                                    n = (data[offset] & 0x7F) << 1;
	                                }
	                                offset += n + 1;
	                            }

	                            byte[] rarr = null;
	                            int x = 0;

	                            // List form: copies the x id bytes that follow the header, in
	                            // order.
	                            if ((data[offset] & 0x80) == 0) {
	                                x = data[offset];
	                                rarr = new byte[x];
	                                for (int i = x; i > 0; i--) {
	                                    offset++;
	                                    rarr[x - i] = data[offset];
	                                }
	                            } else {
	                                //连续
	                                for (int j = data[offset] & 0x7F; j > 0; j--) {
	                                    // Range form: a pair (first, last) yields every id from
	                                    // first to last inclusive, so 5 and 8 give 5, 6, 7, 8 with
	                                    // x = 4. Each pair rebuilds rarr, so the ids of the final
	                                    // pair are what remain.
	                                    offset++;
	                                    byte index2 = data[offset];
	                                    offset++;
	                                    byte index3 = data[offset];
	                                    x = index3 - index2 + 1;
	                                    rarr = new byte[x];
	                                    for (int c = index2; c <= index3; c++) {
	                                        rarr[c - index2] = (byte) c;
	                                    }
	                                }
	                            }
	                            // The x ids are passed to shuffle before any are taken.
	                            shuffle(rarr, x);
	                            this.particles = new Unit[elapsed];
	                            // Ids are taken from the end of rarr, and once they run out the
	                            // previous entry's id (rarr[0]) is repeated. Example: rarr {4, 7} with
	                            // elapsed 3 gives 7, 4, 4. When x is 0 and elapsed is
	                            // positive, rarr[0] does not exist at the first entry, so at least one id is
	                            // needed.
	                            for (int k = 0; k < elapsed; k++) {
	                                if (x > 0) {
	                                    particles[k] = this.stage.addItemUnit(rarr[x - 1]);
	                                    x--;
	                                } else {
	                                    particles[k] = this.stage.addItemUnit(rarr[0]);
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
	                        // Steps 13 and 14 are pauses. dragEndY must be at least 15 for this
	                        // step to run before the state switch.
	                        case 15:
	                            this.stage.active = false;
	                            break;
	                    }
	                    this.dragEndX++;
	                    break;
	                case 2:
	                    switch (dragEndX) {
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
	                    this.dragEndX++;
	                    break;
	                case 3:
	                    switch (dragEndX) {
	                        case 0:
	                            Engine.openResource("/19");
	                            targetSheet = Engine.createSprite(3, 2);
	                            scoreCursor = new Sequencer(targetSheet, 0, 0);
	                            scoreCursor.play(0, -1);
	                            Engine.closeResource();
	                            break;
	                    }
	                    this.dragEndX++;
	                    break;
	                // Archive "/19" opened in step 0 is closed in step 1.
	                case 4:
	                    switch (dragEndX) {
	                        case 0:
	                            Engine.openResource("/19");
	                            nameSheet = Engine.createSprite(2, 3);
	                            scoreCursor = new Sequencer(nameSheet, 0, 0);
	                            scoreCursor.play(0, -1);
	                            break;
	                        case 1:
	                            Engine.closeResource();
	                            break;
	                    }
	                    this.dragEndX++;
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
	                    // title is text 18 + difficulty, and the message range pair is fixed per
	                    // mode: mode 7 gives title 25 and messages 40 to 41.
	                    int errmsg2 = -1;
	                    int errmsg1 = -1;
	                    switch (difficulty) {
	                        case 5:
	                            messageText = Engine.getString(23);
	                            errmsg2 = 35;
	                            errmsg1 = 37;
	                            break;
	                        case 6:
	                            messageText = Engine.getString(24);
	                            errmsg2 = 38;
	                            errmsg1 = 39;
	                            break;
	                        case 7:
	                            messageText = Engine.getString(25);
	                            errmsg2 = 40;
	                            errmsg1 = 41;
	                            break;
	                        case 8:
	                            messageText = Engine.getString(26);
	                            errmsg2 = 42;
	                            errmsg1 = 43;
	                            break;
	                        case 9:
	                            messageText = Engine.getString(27);
	                            errmsg2 = 44;
	                            errmsg1 = 45;
	                            break;
	                        case 10:
	                            messageText = Engine.getString(28);
	                            errmsg2 = 46;
	                            errmsg1 = 47;
	                            break;
	                        case 11:
	                            messageText = Engine.getString(29);
	                            errmsg2 = 48;
	                            errmsg1 = 50;
	                            break;
	                        case 12:
	                            messageText = Engine.getString(30);
	                            errmsg2 = 51;
	                            errmsg1 = 53;
	                            break;
	                        case 13:
	                            messageText = Engine.getString(31);
	                            errmsg2 = 54;
	                            errmsg1 = 56;
	                            break;
	                        case 14:
	                            messageText = Engine.getString(32);
	                            errmsg2 = 57;
	                            errmsg1 = 58;
	                            break;
	                    }
	                    // The per-mode texts above are set again on every call, before the step
	                    // for the current dragEndX runs.
	                    switch (this.dragEndX) {
	                        case 0:
	                            if (this.nameIndex == 9) {
	                                Engine.openResource("/19");
	                                digitSheet = Engine.createSprite(4, 14);
	                                Engine.closeResource();
	                            }
	                            break;
	                        case 1:
	                            engine.setupStrings(errmsg2, errmsg1, true, 10);
	                            break;
	                        case 2:
	                            this.stage = LevelScene.create(this.nameIndex, this.keyRepeat);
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
	                    this.dragEndX++;
	                    break;

	            }
	        } else if (dragStartX == 2) {
	            // Reloads the shared sprites only if they are missing, but step 3 replaces
	            // achievementSheet every time.
	            switch (dragEndX) {
	                case 1:
	                    if ((arrowSheet == null) || (buttonSheet == null)) {
	                        Engine.openResource("/20");
	                        arrowSheet = Engine.createSprite(2, 22);
	                        buttonSheet = Engine.createSprite(3, 23);
	                        Engine.closeResource();
	                    }
	                    if ((popupSheet == null)) {
	                        Engine.openResource("/20");
	                        popupSheet = Engine.createSprite(5, 17);
	                        Engine.closeResource();
	                    }
	                    break;
	                case 3:
	                    Engine.openResource("/18");
	                    achievementSheet = Engine.createSprite(4, 0);
	                    Engine.closeResource();
	                    break;

	            }
	            dragEndX++;
	        } else if (dragStartX == 3) {
	            // Steps 3 and 4 reload map sprites by scrollPosition: title maps for 0, the level's
	            // tile data for 1.
	            switch (dragEndX) {
	                case 3:
	                    if (scrollPosition == 0) {
	                        loadTitleMaps();
	                    }
	                    break;
	                case 4:
	                    if (scrollPosition == 1) {
	                        loadTileData();
	                    }
	                    break;
	            }

	            dragEndX++;
	        } else if (dragStartX == 4) {
	            // Reloads achievementSheet only if it is missing.
	            switch (dragEndX) {
	                case 2:
	                    if (achievementSheet == null) {
	                        Engine.openResource("/18");
	                        achievementSheet = Engine.createSprite(4, 0);
	                        Engine.closeResource();
	                    }
	                    break;
	            }
	            dragEndX++;
	        }

	        // Example: after changeState(11, 3, 10), the eleventh call leaves dragEndX at 11,
	        // which is greater than 10, and Game moves to state 11.
	        if (dragEndX > dragEndY) {
	            Engine.setScene(dragStartY);
	            // Returning to state 9 also calls engine.playSound(2).
	            if (dragStartY == 9) {
	                engine.playSound(2);
	            }
	        }
		}
		/**
		 * Arms the loading script and switches Game to state 10. runStateStep later returns Game
		 * to nextState after duration + 1 steps.
		 */
		private void changeState(int nextState, int nextKind, int duration) {
	        dragStartY = nextState;
	        dragStartX = nextKind;
	        dragEndY = duration;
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
	     * With scrollPosition 0, builds the title map view: cursors, map size, camera position, fade
	     * boxes and an optional intro message, then sets initialized. Any other scrollPosition only
	     * reloads badgeSheet and rebuilds spinnerCursor on it.
	     */
	    private void initStage() {
	        clearMarkers();
	        if (scrollPosition == 0) {
	            if (backgroundSheet == null) {
	                loadTitleMaps();
	            }

	            // Both cursors are built on backgroundSheet, so loadTitleMaps must have succeeded before
	            // this point.
	            loadingCursor = new Sequencer(backgroundSheet, 0, 0);

	            spinnerCursor = new Sequencer(backgroundSheet, 0, 0);
	            spinnerCursor.play(10, -1);
	            if (backgroundSheet != null) {
	                // The map size comes from frame 1 of backgroundSheet and bounds the camera below.
	                backgroundWidth = backgroundSheet.getFrameWidth(1);
	                backgroundHeight = backgroundSheet.getFrameHeight(1);
	            }
	            scrollOffset = 0;
	            scrollY = 0;
	            // Runs once per set flag: scrollPhase jumps to scrollDelta and the flag is cleared.
	            if (firstShow) {
	                scrollPhase = scrollDelta;
	                firstShow = false;
	            }
	            Engine.menuSprite.setPalette(0);
	            Engine.setActions((byte) -1, (byte) -1);
	            starX = new int[20];
	            SpriteFrame sprite = backgroundSheet;
	            starX = sprite.getMarkers(8, null, 0, -1);


	            // Centres the level's x on the 320-wide screen, turns it into a non-positive
	            // offset, and clamps so the map's right edge is not passed. With backgroundWidth 640: x
	            // 100 gives 0, x 300 gives -140, and x 500 gives -340, clamped to -320.
	            backgroundX = starX[scrollPhase << 1] - 160;
	            if (backgroundX < 0) {
	                backgroundX = 0;
	            }
	            if (backgroundX > 0) {
	                backgroundX = -backgroundX;
	            }
	            if (backgroundX < 320 - backgroundWidth) {
	                backgroundX = 320 - backgroundWidth;
	            }
	            scrollX = backgroundX;
	            // The camera y only snaps to the top (y below 200 gives 0) or to the bottom (240 -
	            // backgroundHeight, so -160 for a map 400 high).
	            backgroundY = starX[(scrollPhase << 1) + 1];
	            if (backgroundY < 200) {
	                backgroundY = 0;
	            } else {
	                backgroundY = 240 - backgroundHeight;
	            }
	            if (bannerBox == null) {
	                bannerBox = new Gauge(8, (short) 20, (short) 1000, null, Engine.menuSprite, new Color(0xFFFFFF), true, (byte) 16);
	                bannerBox.startScroll();
	                creditsBox = new Gauge(8, (short) 20, (short) 1000, null, Engine.menuSprite, new Color(0xFFFFFF), true, (byte) 16);
	                creditsBox.startScroll();
	            }
	            // The intro message is shown only on a fresh run: no progress, no level reached,
	            // and no exit requested.
	            if (cloudOffset == 0 && scrollDelta == 0 && scrollPosition == 0 && !fadeDone) {
	                cloudsEnabled = true;
	                String result = Engine.getString(60);
	                engine.setupText(result, true, 10);
	            }
	            backgroundLoaded = true;
	            return;
	        }
	        // In this branch loadingCursor and the camera keep their previous values.
	        Engine.openResource("/4");
	        badgeSheet = Engine.createSprite(1, 24);
	        Engine.closeResource();
	        spinnerCursor = new Sequencer(badgeSheet, 0, 0);
	        spinnerCursor.play(0, -1);
	    }
	    /**
	     * Loads the tile sprite for scrollPhase and reads its point lists: set 0 into
	     * starY and sets 1 to 5 into the starColors rows.
	     */
	    private static void loadTileData() {
	        // mapTiles holds four rows per level, and the first value of the level's first row
	        // minus 5 picks both the archive and the sprite id (index + 27).
	        int index = mapTiles[scrollPhase << 2][0] - 5;
	        Engine.openResource(Engine.archiveName(index));
	        frameSheet = Engine.createSprite(0, index + 27);
	        Engine.closeResource();
	        starY = new int[8];
	        starColors = new int[5][20];
	        starY = frameSheet.getMarkers(1, starY, 0, 0);
	        for (int i = 0; i < 5; i++) {
	            starColors[i] = frameSheet.getMarkers(1, starColors[i], 0, i + 1);
	        }
	        // Finds the first non-positive slot in row cloudX. Since slots hold x,y pairs, i / 2
	        // is the number of points stored before it. Example: {30, 40, 50, 60, 0, ...} stops at
	        // i = 4, so fadeStep = 2. If all 20 slots are positive, fadeStep keeps its old
	        // value.
	        if (cloudsMoving) {
	            for (int i = 0; i < 20; i++) {
	                if (starColors[cloudX][i] > 0) {
	                    continue;
	                }
	                fadeStep = (byte) (i / 2);
	                break;
	            }
	            fadeLevel = 0;
	        }
		}


/**
 * Renders and drives a two-tier map: a horizontally scrolling world map of ten levels and, for the
 * chosen level, a map of four sub-levels joined by dotted paths, plus a quit dialog drawn over the
 * world map. tick reads keys and updates the shared static state (selected level, sub-level row,
 * camera target, scrollPosition), and drawState renders whichever view scrollPosition selects while easing
 * the camera toward its target. Because the map state is static, it is shared by every instance.
 * Input is ignored until the camera pan finishes and while the sub-map path animation runs. pause
 * and resume keep a nesting count so that only the last resume releases resources.
 */

	private static void drawState(Painter painter)
	{
		if (!backgroundLoaded)
		{
			// Pans 10 pixels per frame toward scrollX, then snaps to it and marks the pan
			// done, which unblocks tick. For example, going from 0 to -35 takes three steps to
			// -30, and then it snaps.
			if (Math.abs(scrollX - backgroundX) > 10)
			{
				if (scrollX > backgroundX)
				{
					backgroundX += 10;
				}
				else
				{
					backgroundX -= 10;
				}
			}
			else
			{
				backgroundX =  scrollX;
				backgroundLoaded = true;
			}
		}

		if (scrollPosition == 0 || scrollPosition == 2)
		{
			// The vertical view has only two settings: the top of the map when the current level's
			// y is below 200, or the bottom edge (240 - backgroundHeight).
			backgroundY = starX[(scrollPhase << 1) + 1];

			if (backgroundY < 200)
				backgroundY = 0;
			else
				backgroundY = 240 - backgroundHeight;

			Engine.graphicsContext.setColor(0);
			Engine.graphicsContext.fillRect(0, 0, 320, 240);
			backgroundSheet.paintFrame(Engine.graphicsContext, 1, backgroundX, backgroundY, 0, 0, 0);

			for (int level = 0; level < 10; level++)
			{
				// The current level is skipped here because the ball sprite is drawn over it
				// below.
				if (level == scrollPhase)
					continue;

				// Levels up to scrollDelta use frame 3 (reached) and later ones use frame 2 (locked).
				if (level <= scrollDelta)
					backgroundSheet.paintFrame(Engine.graphicsContext, 3, (backgroundX + starX[level << 1]), (backgroundY + starX[(level << 1) + 1]), 0, 0, 0);
				else
					backgroundSheet.paintFrame(Engine.graphicsContext, 2, (backgroundX + starX[level << 1]), (backgroundY + starX[(level << 1) + 1]), 0, 0, 0);
			}

			loadingCursor.play(scrollPhase, -1);
			loadingCursor.offsetX = backgroundX;
			loadingCursor.offsetY = backgroundY;
			loadingCursor.draw();
			// The ball is offset 12 left and 21 up from the level point so that it sits on the
			// marker.
			scrollY = backgroundX + starX[scrollPhase << 1] - 12;
			scrollOffset = backgroundY + starX[(scrollPhase << 1) + 1] - 21;
			spinnerCursor.offsetX = scrollY;
			spinnerCursor.offsetY = scrollOffset;
			spinnerCursor.draw();
			Engine.iconSheet.paintFrame(Engine.graphicsContext, 11, 0, 240, 0, 0, 0);
			bannerBox.position.x = 160;
			bannerBox.position.y = 230;
			bannerBox.setWidth(260);
			bannerBox.setText(Engine.getString(23 + scrollPhase));
			bannerBox.paint(painter);
			
			// The dialog is drawn last so that it covers the map.
			if (scrollPosition == 2)
				engine.drawOptions();
		}
		else if (scrollPosition == 1)
		{
			Engine.graphicsContext.setColor(0);
			Engine.graphicsContext.fillRect(0, 0, 320, 240);
			frameSheet.paintFrame(Engine.graphicsContext, 0, 0, 0, 0, 0, 0);

			// Any row above 4 falls back to row 0 before it is used as an index below.
			if (cloudX > 4) {
			    cloudX = 0;
			}

			for (int i = 0; i < 4; i++)
			{
				if (i <= cloudY) {
				    badgeSheet.paintFrame(Engine.graphicsContext, 1, starY[i << 1], starY[(i << 1) + 1], 0, 0, 0);
				} else {
					badgeSheet.paintFrame(Engine.graphicsContext, 0, starY[i << 1], starY[(i << 1) + 1], 0, 0, 0);
                }
			}

			int endIndex = cloudY;

			// On a level already passed, the path one beyond cloudY is also drawn.
			if (scrollPhase < scrollDelta)
				endIndex = cloudY + 1;

			for (int path = 0; path <= endIndex; path++)
			{
				for (int point = 0; point < starColors[path].length / 2; point++)
				{
					if (starColors[path][point << 1] == 0 && starColors[path][(point << 1) + 1] == 0)
						continue;

					if (starColors[path][(point << 1) + 1] == 0)
						continue;

					badgeSheet.paintFrame(Engine.graphicsContext, 2, starColors[path][point << 1], starColors[path][(point << 1) + 1], 0, 0, 0);
				}
			}

			if (cloudsMoving)
			{
				// Each path point lasts 10 frames. For example, with fadeLevel at 25, points 0 to
				// 2 are drawn and the ball stands on point 2.
				int trajectory = fadeLevel / 10;

				for (int i = 0; i <= trajectory; i++)
					badgeSheet.paintFrame(Engine.graphicsContext, 2, starColors[cloudX][i << 1], starColors[cloudX][(i << 1) + 1], 0, 0, 0);

				spinnerCursor.offsetX = starColors[cloudX][trajectory << 1] - 12;
				spinnerCursor.offsetY = starColors[cloudX][(trajectory << 1) + 1] - 42;
				spinnerCursor.draw();
				fadeLevel++;
				trajectory = fadeLevel / 10;
				// The animation ends when the ball reaches point fadeStep, and the soft keys
				// that tick disabled are then restored.
				if (trajectory == fadeStep)
				{
					cloudsMoving = false;
					Engine.setActions((byte)0, (byte)1);
				}
				// The sound plays each time the counter crosses a multiple of 10, which is once
				// per new path point.
				if (fadeLevel % 10 == 0)
					engine.playSoundEffect(31);
			}
			else
			{
				// At rest, the ball sits over the selected sub-level node, 11 left and 42 up from
				// it.
				spinnerCursor.offsetX = starY[cloudX << 1] - 12 + 1;
				spinnerCursor.offsetY = starY[(cloudX << 1) + 1] - 42;
				spinnerCursor.draw();
			}
			
			String labelText = Engine.getString(156);
			
			// The label index is level * 4 + row; for example, level 2 row 3 reads mapTiles[11].
			// Types 0 to 4 map to texts 2 to 6, and any other type keeps text 156.
			switch (mapTiles[(scrollPhase << 2) + cloudX][0])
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
			bannerBox.setText(Engine.getString(23 + scrollPhase) + " - " + labelText);
			bannerBox.paint(painter);
		}
		
		// The intro overlay is drawn after everything else so that it stays on top.
		if (cloudsEnabled)
			engine.renderPanel(painter);
		
	}

	private void startSelectedLevel()
	{
		// Level 9 goes straight to showMap; other levels open the map for their sub-levels.
		if (scrollPhase < 9)
		{
			// After a new record, the view jumps to the newest level and its progress. The sub-map
			// animation runs only if a sub-level is already reached; otherwise the world map is
			// shown.
			if (mapVisible)
			{
				cloudX = cloudOffset;
				scrollPhase = scrollDelta;
				
				if (cloudX != 0)
				{
					cloudsMoving = true;
					scrollPosition = 1;
					startTransition();
				}
				else
				{
					cloudsMoving = true;
					scrollPosition = 0;

					if (pendingLevel != 13)
						Engine.setScene(13);
				}

				// Cleared so that the jump to the newest level happens only once.
				mapVisible = false;
			}
			else
			{
			    scrollPosition = 1;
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
			changeState(9, 2, (byte) 5);
			lastSelection = 2;
		}
		else
		{
			scrollPosition = 0;
			startTransition();
		}
	}

	private void tick(int key)
	{
		// No input is taken while the camera is still panning, and the soft keys are hidden.
		if (!backgroundLoaded)
		{
			Engine.setActions((byte)-1, (byte)-1);
			return;
		}
		if (cloudsMoving && scrollPosition == 1)
			return;

		// While the intro overlay is up, it takes all input until it reports that it is finished.
		if (cloudsEnabled)
		{
			if (engine.updateGameState())
				cloudsEnabled = false;
			return;
		}
		
		if (bannerBox != null)
		{
			bannerBox.update(key);
			creditsBox.update(key);
		}

		if (scrollPosition == 0)
		{
			Engine.setActions((byte)0, (byte)1);
			loadingCursor.update(Engine.frameDelta);
			spinnerCursor.update(Engine.frameDelta);
			if (Engine.cheatsEnabled)
			{
				if (Engine.cheatEntered())
				{
					scrollDelta = 9;
				}

				if (Engine.unlockNextPressed())
				{
					if (scrollDelta < 9)
					{
						// Debug unlock moves the selection to the newly opened level, with no
						// sub-levels reached.
						scrollPhase = ++scrollDelta;
						cloudOffset = 0;
						cloudX = 0;
						backgroundLoaded = false;
						scrollX  = starX[scrollPhase << 1] - 160;

						if (scrollX < 0)
							scrollX  = 0;
						if (scrollX  > 0)
							scrollX  = -scrollX;
						if (scrollX < (320 - backgroundWidth))
							scrollX  = (320 - backgroundWidth);
					}
				}
			}

			int nextLevel = scrollPhase;

			// Each direction key tries its own neighbour slot. If several keys are pressed in one
			// tick, the later check wins.
			if (Engine.isKeyPressed(3) && hasNeighbor(0))
			{
				nextLevel = mapLinks[scrollPhase][0];
				engine.playSoundEffect(21);
			}
			
			if (Engine.isKeyPressed(4) && hasNeighbor(1))
			{
				nextLevel = mapLinks[scrollPhase][1];
				engine.playSoundEffect(21);
			}
			
			if (Engine.isKeyPressed(1) && hasNeighbor(2))
			{
				nextLevel = mapLinks[scrollPhase][2];
				engine.playSoundEffect(21);
			}
			
            if (Engine.isKeyPressed(2) && hasNeighbor(3))
            {
                nextLevel = mapLinks[scrollPhase][3];
                engine.playSoundEffect(21);
            }
			
			if (nextLevel != scrollPhase)
			{
				scrollPhase = nextLevel;
				backgroundLoaded = false;
				// Centres the level on the 320-wide screen and stores the result as a non-positive
				// offset clamped to the map width. For example, with level x = 500 and backgroundWidth =
				// 800, 340 becomes -340, which is within -480. With x = 100, -60 becomes 0.
				scrollX = starX[scrollPhase << 1] - 160;
				
				if (scrollX < 0)
					scrollX = 0;

				if (scrollX  > 0)
					scrollX  = -scrollX;
				if (scrollX < (320 - backgroundWidth))
					scrollX  = (320 - backgroundWidth);
			}
			
			if (Engine.isKeyPressed(18) || Engine.isKeyPressed(5) || Engine.isKeyPressed(11))
			{
				engine.playSoundEffect(22);

				// Level 9 has only row 0, so it starts that screen directly instead of opening a
				// sub-map.
				if (scrollPhase == 9)
				{
					cloudX = 0;
					startGame((byte) mapTiles[(scrollPhase << 2) + cloudX][0], false, (byte) mapTiles[(scrollPhase << 2) + cloudX][1]);
				}
				else
				{
					scrollPosition = 1;
					engine.stopAllAudio();
					changeState(11, 3, (byte) 10);
					
					// On the newest level, only sub-levels up to progress are open, and the walk
					// animation plays only when progress is 0. On older levels, all four rows are
					// open and the selection starts at row 0.
					if (scrollPhase == scrollDelta)
					{
						cloudY = cloudOffset;
						cloudX = cloudOffset;
						
						if (cloudX == 0)
							cloudsMoving = true;
						else
							cloudsMoving = false;
					}
					else
					{
						cloudsMoving = false;
						cloudY = 3;
						cloudX = 0;
					}
				}
			}

			// Key 19 opens the quit dialog; mode 2 then waits for its result.
			if (Engine.isKeyPressed(19))
			{
				engine.setupOptionList(Engine.getString(234), engine.extraSoundIds);
				scrollPosition = 2;
			}
		}
		else if (scrollPosition == 1)
		{
			if (Engine.cheatsEnabled)
			{
				// Debug advance opens one more sub-level, up to row 3.
				if (Engine.unlockNextPressed() && cloudOffset < 3)
				{
					cloudOffset++;
					cloudY++;
					cloudX = cloudOffset;
				}
			}
			spinnerCursor.update(Engine.frameDelta);
			// Input is blocked while the path animation runs; drawState ends the animation.
			if (cloudsMoving)
			{
				Engine.setActions((byte)-1, (byte)-1);
				return;
			}

			if (Engine.isKeyPressed(18) || Engine.isKeyPressed(5) || Engine.isKeyPressed(11))
			{
				engine.playSoundEffect(22);
				startGame((byte) mapTiles[(scrollPhase << 2) + cloudX][0], false, (byte) mapTiles[(scrollPhase << 2) + cloudX][1]);
			}

			if (Engine.isKeyPressed(19))
			{
				scrollPosition = 0;
				// The sub-map assets are set to null here, so they must be assigned again before
				// drawState renders mode 1.
				frameSheet = null;
				starColors = null;
				starY = null;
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
			// (at most cloudY).
			if (Engine.isKeyPressed(3) && mapDirections[(scrollPhase << 2) + cloudX][0] >= 0 && mapDirections[(scrollPhase << 2) + cloudX][0] <= cloudY)
			{
				cloudX = mapDirections[(scrollPhase << 2) + cloudX][0];
				engine.playSoundEffect(21);
			}
			
			if (Engine.isKeyPressed(4) && mapDirections[(scrollPhase << 2) + cloudX][1] >= 0 && mapDirections[(scrollPhase << 2) + cloudX][1] <= cloudY)
			{
				cloudX = mapDirections[(scrollPhase << 2) + cloudX][1];
				engine.playSoundEffect(21);
			}
			
			if (Engine.isKeyPressed(1) && mapDirections[(scrollPhase << 2) + cloudX][2] >= 0 && mapDirections[(scrollPhase << 2) + cloudX][2] <= cloudY)
			{
				cloudX = mapDirections[(scrollPhase << 2) + cloudX][2];
				engine.playSoundEffect(21);
			}
			
			if (Engine.isKeyPressed(2) && mapDirections[(scrollPhase << 2) + cloudX][3] >= 0 && mapDirections[(scrollPhase << 2) + cloudX][3] <= cloudY)
			{
				cloudX = mapDirections[(scrollPhase << 2) + cloudX][3];
				engine.playSoundEffect(21);
			}
		}
		else if (scrollPosition == 2)
		{
			int menuResult;

			// A result of -1 means the dialog is still open. Result 0 leaves through state 4, and
			// any other result returns to the map.
			if ((menuResult = engine.selectMenuItem()) != -1)
			{
				if (menuResult == 0)
				{
					engine.playSoundEffect(20);
					changeState(4, 2, (byte) 5);
				}
				else
					scrollPosition = 0;
			}
			else if (Engine.isKeyPressed(19))
				scrollPosition = 0;
		}
	}

	/**
	 * A neighbour counts only if it exists (is not -1) and is already unlocked (at most scrollDelta).
	 */
	private static boolean hasNeighbor(int index) {
		if (mapLinks[scrollPhase][index] < (scrollDelta + 1) && mapLinks[scrollPhase][index] != -1)
		    return true;
		return false;
	}
	
	private static void exitGame()
	{
		// Resets key state and selection, and stops all sound before switching to screen 12.
		Platform.request(mapLabel, 0);
		Engine.currentScene.selectedIndex = 0;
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
		textVisible = false;
		returning = false;
		aboutText = null;
		optionItems = new MenuItem[15];
		boardCells = new short[6];
		boardMarks = new short[10];
		new Point();
		boardTexts = new Gauge[9];
		resultText = "";
		activePopup = new Point();
		new Point();
		popups = new Point[3];
		cardValues = new byte[2];
		questionText = "";
		startTime = 0;
		scoreLines = new short[2];
		newRecord = false;
		rankIndex = (byte) 0;
		playerName = "";
		nameAnimation = new Color();
		softKeyWidths = new int[2];
		unlockQueue = new int[18];
		unlockCount = 0;
		unlockShown = 0;
		slideIn = false;
		initialized = false;
		// loadProgress is static, so creating an instance resets the pause count shared with pause
		// and resume.
		loadProgress = 0;
		engine = Engine.getInstance();
	}

    /**
     * Calls nest, so each pause needs a matching resume.
     */
    public static void pause()
    {
        loadProgress++;
    }

    public final void resume() {
        // Only the resume that brings the count to zero or below releases resources and refreshes.
        // For example, after two pauses, the first resume leaves the count at 1 and does nothing
        // else.
        if (--loadProgress <= 0) {
            releaseResources();
            this.restart();
        }
    }

/**
 * Runs one frame of the game's screen logic: update(delta) branches on the static pendingLevel,
 * and each branch steps its own small state machine, driven by subState, currentMenu, selectedIndex,
 * optionIndex, helpPage or lastSelection, by at most a step or two per call, reacting only to the
 * keys pressed this frame. Play for difficulty 0 is a three-by-three line game with a computer
 * opponent, run inline; modes 1 to 4 go to their own update methods, and modes 5 to 14 share a
 * board flow around stage. Static fields such as engine, achievementMenu, lastSelection and the cheat
 * counters keep their values across screen changes. Confirmations take several frames: one frame
 * deactivates the menu and calls setupOptionList, and later frames poll selectMenuItem until it
 * returns something other than -1.
 */

	public final void update(int delta)
	{
		// The base update runs first on every frame, whatever the current state.
		super.update(delta);
		int i;
		MenuItem item;
		if (loadRequested)
		{
			try
			{
				Thread.sleep(100L);
				// The flag clears as soon as channel 0 is playing or pendingStage is negative,
				// which ends the 100 ms pauses.
				if ((!Engine.isPlaying(0)) && (pendingStage >= 0))
				{
					engine.playSound(pendingStage);
				} else {
					loadRequested = false;
				}
			}
			catch (Exception localException)
			{
				localException.printStackTrace();
			}
		}
		// The label lets inner switches leave the whole state dispatch with break states, instead
		// of only the inner switch.
		states: switch (pendingLevel)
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
			if ((i = engine.selectMenuItem()) != -1)
			{
				if (i == 0)
				{
					// localGame is only another reference to engine, so both flags end up set on
					// engine.
					Engine localGame = engine;
					engine.musicEnabled = true;
					localGame.soundEnabled = true;
					engine.playSoundEffect(22);
					engine.playSound(2);
				}
				else
				{
					Engine localGame = engine;
					engine.musicEnabled = false;
					localGame.soundEnabled = false;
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
						// easyItem remembers which item opened a confirmation, so the answer
						// polled in later frames reaches the right action.
						this.easyItem = item;
						if (item == this.optionsItem) {
							Engine.changeScene(8, true, false);
						} else if (item == this.helpItem) {
							Engine.changeScene(7, false, false);
							openInfo(false);
						} else if (item == this.backItem) {
							this.menu.visible = false;
							engine.setupOptionList(Engine.getString(234), engine.extraSoundIds);
							Engine.setActions((byte)0, (byte)-1);
						} else if (this.easyItem == this.resetItem) {
							this.menu.visible = false;
							engine.setupOptionList(Engine.getString(236), engine.extraSoundIds);
							Engine.setActions((byte)0, (byte)-1);
						} else if (item == this.yesItem) {
							// The soft keys saved at pause time are restored here; state 6 resets
							// mapNode 3 to 0 on its next update. The menu markers are cleared
							// before the screen changes.
							this.mapNode = 3;
							Engine.actionsSaved = false;
							Engine.setActions(Engine.prevActionA, Engine.prevActionB);
							clearMarkers();
							Engine.changeScene(6, false, false);
							returnToMenu();
						} else if (item == this.noItem) {
							// mapNode 2 makes state 6 call showGameOver once it is back in
							// control.
							this.mapNode = 2;
							Engine.changeScene(6, false, true);
						} else if (item == this.exitItem) {
							this.menu.visible = false;
							engine.setupOptionList(Engine.getString(141), engine.extraSoundIds);
							Engine.setActions((byte)0, (byte)-1);
						} else if (item == this.normalItem) {
							this.menu.visible = false;
							engine.setupOptionList(Engine.getString(216), engine.extraSoundIds);
							Engine.setActions((byte)0, (byte)-1);
						} else if (item == this.hardItem) {
							this.menu.visible = false;
							engine.setupOptionList(Engine.getString(231), engine.extraSoundIds);
							Engine.setActions((byte)0, (byte)-1);
						}
						break;
					}
				} else if (Engine.isKeyPressed(19)) {
					engine.playSoundEffect(20);
					switch (currentMenu)
					{
					case 0:
						this.mapNode = 3;
						Engine.actionsSaved = false;
						Engine.setActions(Engine.prevActionA, Engine.prevActionB);
						Engine.changeScene(6, false, false);
						returnToMenu();
					}
				}
			} else {
				Engine.setActions((byte)0, (byte)-1);
				i = engine.selectMenuItem();
				// Answer 0 carries out the item's action; any other answer except -1 just
				// reactivates the menu.
				if ((this.easyItem == this.backItem) || (this.easyItem == this.resetItem)) {
					if (i != -1) {
						if (i == 0) {
							// mapNode 1 makes state 6 return to the main menu straight away;
							// backItem also clears keyHeld before leaving.
							this.mapNode = 1;
							if (this.easyItem == this.backItem) {
								this.keyHeld = false;
							}
							Engine.actionsSaved = false;
							changeState(4, 2, (byte)5);
						} else {
							this.menu.visible = true;
						}
					}
				} else if (this.easyItem == this.exitItem) {
					if (i != -1) {
						if (i == 0) {
							GloftWALL.instance.quit();
						} else {
							this.menu.visible = true;
						}
					}
				} else if (this.easyItem == this.normalItem) {
					if (i != -1) {
						if (i == 0) {
							this.mapNode = 0;
							Engine.actionsSaved = false;
							// Starts the same mode again with the current keyHeld and
							// keyRepeat.
							startGame(difficulty, this.keyHeld, this.keyRepeat);
						} else {
							this.menu.visible = true;
						}
					}
				} else if ((this.easyItem == this.hardItem) && (i != -1)) {
					if (i == 0) {
						Engine.actionsSaved = false;
						// scrollPosition 1 with firstShow false is what startTransition receives for
						// this exit, against 0 and true from the main menu's continueItem.
						scrollPosition = 1;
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
				catch (Exception localException2) {}
			}
			// With the menu inactive, the only pending dialog here is the quit confirmation from
			// exitItem.
			if (!this.menu.visible)
			{
				if ((i = engine.selectMenuItem()) != -1) {
					if (i == 0) {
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
					// (confirmShown), list 2 when paused is set, otherwise list 1.
					if (this.confirmShown) {
						showMenu((byte)0);
					} else if (this.paused) {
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
							// Resumes the last puzzle as board mode lastFlagB + 5 at difficulty
							// 3; for example, lastFlagB 2 starts mode 7.
							byte mode = (byte)(Engine.lastFlagB + 5);
							this.textVisible = true;
							startGame(mode, true, (byte)3);
						} else if (item == this.continueItem) {
							// confirmShown makes back from the difficulty list return to the top
							// level; scrollPosition 0 and firstShow true are set before startTransition
							// runs.
							this.confirmShown = true;
							scrollPosition = 0;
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
							exitGame();
						} else if (item == this.bonusItem) {
							// Music is stopped and the thread waits 300 ms before Platform.prepare and
							// the switch to screen 12, where the key-setup branch below handles
							// input.
							engine.stopAudio();
							try {
								Thread.sleep(300L);
							} catch (Exception localException3) {}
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
							engine.setupOptionList(Engine.getString(141), engine.extraSoundIds);
						}
						break;
					case 1:
						// Entry 0 opens list 2; entry n opens the difficulty list with selectedRow
						// n - 1, so entry 3 selects mode 2.
						if (this.menu.getSelectedIndex() == 0)
						{
							showMenu((byte)2);
						}
						else
						{
							this.paused = false;
							this.selectedRow = ((byte)(this.menu.getSelectedIndex() - 1));
							showMenu((byte)4);
						}
						break;
					case 2:
						this.paused = true;
						// The mode is the index plus 5, so the first entry starts board mode 5 at
						// difficulty 3.
						this.selectedRow = ((byte)this.menu.getSelectedIndex());
						this.selectedRow = ((byte)(this.selectedRow + 5));
						startGame(this.selectedRow, true, (byte)3);
						break;
					case 4:
						// The difficulty passed to startGame is the index plus 1, so the first
						// entry gives 1.
						this.selectedColumn = ((byte)(this.menu.getSelectedIndex() + 1));
						startGame(this.selectedRow, true, this.selectedColumn);
					}
					// No confirm sound when pendingLevel is now 12.
					if (pendingLevel != 12) {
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
			if (!engine.isGameOver())
			{
				engine.updateGameState();
				if (Engine.messageBlocking) {
					return;
				}
			}
			// Requests from the in-game menu run once here and are then cleared; mapNode 1
			// returns before the reset.
			if (this.mapNode != 0)
			{
				if (this.mapNode == 1) {
					changeState(4, 2, (byte)5);
					return;
				}
				if (this.mapNode == 2) {
					showGameOver();
				}
				this.mapNode = 0;
			}
			else if ((Engine.isKeyPressed(18)) && (acceptsInput()))
			{
				Engine.changeScene(3, true, false);
				engine.stopAllAudio();
			}
			// two secret key sequences, each usable once per game
			if ((Engine.cheatsEnabled) && (!transitionActive) && (this.selectedIndex > 0) && (Engine.findPressedKey() != -1))
			{
				if (soundVolume < 2) {
					if (Engine.isKeyPressed(softKeysLeft[soundVolume])) {
						if (++soundVolume == 2) {
							transitionActive = true;
							soundVolume = 0;
							Engine.resetKeys();
							// A full first sequence jumps the round to a later state for each
							// mode; in mode 0 it sets pauseCount 0 and state 7, the state reached
							// after a line is completed; board modes instead select the first
							// piece and mark the board solved.
							switch (difficulty)
							{
							case 0:
								this.pauseCount = 0;
								this.selectedIndex = 7;
								break;
							case 1:
								this.selectedIndex = 6;
								break;
							case 2:
								this.selectedIndex = 7;
								break;
							case 3:
								this.selectedIndex = 7;
								break;
							case 4:
								this.selectedIndex = 8;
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
						soundVolume = 0;
					}
				}
				if (musicVolume < 2) {
					if (Engine.isKeyPressed(softKeysRight[musicVolume])) {
						if (++musicVolume == 2) {
							transitionActive = true;
							musicVolume = 0;
							Engine.resetKeys();
							switch (difficulty)
							{
							case 0:
								this.selectedIndex = 8;
								break;
							case 1:
								// Advancing pauseBox by its whole duration runs it to its end
								// at once.
								this.pauseBox.update(this.pauseBox.getMaximum());
								break;
							case 2:
								this.selectedIndex = 8;
								break;
							case 3:
								this.selectedIndex = 8;
								break;
							case 4:
								this.selectedIndex = 10;
								break;
							}
						}
					} else {
						musicVolume = 0;
					}
				}
			}
			// Example: ten level scores of 8 plus five bonus scores of 4 give 80 + 20 = 100.
			transitionStep = 0;
			for (int level = 0; level < 10; level++) {
				transitionStep += engine.itemFlags[level];
			}
			for (int bonus = 0; bonus < 5; bonus++) {
				transitionStep += engine.statCounters[bonus];
			}
			switch (difficulty)
			{
			case 0:
				// The mode 0 round: -1 waits for a message, 0 and 1 show a hint once, 3 picks who
				// starts, 4 opens a turn, 5 takes a move, 6 checks it, 7 and 8 set the result, and
				// 9 to 12 show it and offer a retry.
				switch (this.selectedIndex)
				{
				case -1:
					if (engine.isGameOver()) {
						this.selectedIndex = 0;
						this.scoreSaved = false;
					}
					return;
				case 0:
					if (!engine.isFlagG(0)) {
						engine.setFlagG(0);
						this.selectedIndex = 1;
					} else {
						this.selectedIndex = 3;
					}
					return;
				case 1:
					this.scoreCursor.update(Engine.frameDelta);
					if (Engine.isKeyPressed(5)) {
						this.selectedIndex = 3;
					}
					return;
				case 3:
					// Odd difficulties let side 0 start and even ones side 1: difficulty 1 gives
					// (0 % 2) = 0 and difficulty 2 gives 1.
					this.pauseCount = (byte)((this.keyRepeat - 1) % 2);
					Engine.setActions((byte)2, (byte)-1);
					// falls through to start the first turn
				case 4:
				{
					logMessage(Engine.getString(this.pauseCount == 0 ? 229 : 230));
					this.flashEffect.reset();
					// Each turn places a fresh cursor, clears the message box and restarts the
					// turn clock with that difficulty's limit.
					this.lineCount = pickFreeSlot();
					this.statusBox.reset();
					this.statusBox.setMaximum(levelTimes[this.keyRepeat - 1]);
					this.statusBox.start();
					this.turn = 4;
					// Side 1 is the computer: it picks its move now and makes it when resultBox
					// runs out in state 5.
					if (this.pauseCount == 1)
					{
						// the computer weighs every free cell by the lines through it and takes the best one
						this.roundCount = 0;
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
								if (this.lines[winLines[line][pos]].state == 16) {
									filled++;
									if (this.lines[winLines[line][pos]].owner == 1) {
										ownCount++;
									}
								}
							}
							if (filled != 3)
							{
								short weight;
								// Two own marks give 4095, enough to take the winning cell; two
								// opponent marks give the blocking weight levelTargets; one own and
								// one opponent mark, with one cell left, give 1; an empty line
								// gives 2.
								if (ownCount == 2) {
									weight = 4095;
								} else if ((ownCount == 0) && (filled == 2)) {
									weight = levelTargets[this.keyRepeat - 1];
								} else if ((ownCount == 1) && (filled == 1)) {
									weight = levelSpeeds[this.keyRepeat - 1];
								} else if ((ownCount == 0) && (filled == 1)) {
									weight = levelLives[this.keyRepeat - 1];
								} else if ((ownCount == 1) && (filled == 2)) {
									weight = 1;
								} else {
									weight = 2;
								}
								for (int pos = 0; pos < 3; pos++) {
									if (this.lines[winLines[line][pos]].state != 16) {
										// The noise shrinks as difficulty rises: Engine.randomInt(27)
										// at difficulty 1 and Engine.randomInt(15) at difficulty 5;
										// with difficulty 5, two opponent marks and a noise of 7,
										// the free cell gets 507 from that line.
										weights[winLines[line][pos]] += weight + Engine.randomInt(3 * (10 - this.keyRepeat));
									}
								}
							}
						}
						// The search starts from cell 0 and keeps the first highest weight;
						// occupied cells score 0 while a free cell on an open line scores at least
						// 1, so an occupied cell 0 loses to it.
						for (int cell = 1; cell < 9; cell++) {
							if (weights[cell] > weights[this.roundCount]) {
								this.roundCount = (byte)cell;
							}
						}
						// The computer waits 1000 plus a random 160 to 350 before moving, so
						// between 1160 and 1350 in total.
						this.roundTimer = (short)Engine.randomRange(levelStartPositions[this.keyRepeat - 1][0], levelStartPositions[this.keyRepeat - 1][1]);
						this.resultBox.reset();
						this.resultBox.setMaximum(1000 + this.roundTimer);
						this.resultBox.start();
					}
					this.selectedIndex = 5;
					return;
				}
				case 5:
				{
					this.scoreSaved = true;
					short chosen = -1;
					this.footerBox.update(delta);
					// footerBox runs for the whole round; rankTimer shows its elapsed time in whole
					// seconds.
					this.rankTimer = this.footerBox.getFilled() / 1000;
					// The cursor is -1 after each move and gets a new start cell when it is side
					// 0's turn again.
					if ((this.lineCount < 0) && (this.pauseCount == 0)) {
						this.lineCount = pickFreeSlot();
					}
					if (this.pauseCount == 1)
					{
						this.resultBox.update(delta);
						// After more than 1000 of waiting, if the cursor sits on the computer's
						// chosen cell and more than roundTimer is left, the timer's duration is
						// cut to roundTimer.
						if (this.resultBox.isComplete()) {
							chosen = (short)this.roundCount;
						} else if ((this.lineCount == this.roundCount) && (this.resultBox.getValue() > this.roundTimer)
								&& (this.resultBox.getFilled() > 1000)) {
							this.resultBox.setMaximum(this.roundTimer);
						}
					}
					else
					{
						chosen = -1;
						byte previousCell = this.lineCount;
						// Key 1 moves up one row (-3) and key 2 down one row (+3); keys 7, 9, 13
						// and 15 add the vertical step only when the column check shows the
						// diagonal would not wrap.
						if ((Engine.isKeyPressed(1)) || ((Engine.isKeyPressed(7)) && (this.lineCount % 3 != 0))
								|| ((Engine.isKeyPressed(9)) && (this.lineCount % 3 != 2))) {
							this.lineCount -= 3;
						}
						if ((Engine.isKeyPressed(2)) || ((Engine.isKeyPressed(13)) && (this.lineCount % 3 != 0))
								|| ((Engine.isKeyPressed(15)) && (this.lineCount % 3 != 2))) {
							this.lineCount += 3;
						}
						// Key 3 moves left and key 4 right, and the diagonal keys add the matching
						// sideways step; cells 3 and 6 block left and 2 and 5 block right, and
						// both checks use the cell after any vertical move, so from cell 4 key 9
						// gives 1 and then 2.
						if (((Engine.isKeyPressed(3)) || ((Engine.isKeyPressed(7)) && (this.lineCount % 3 != 0))
								|| ((Engine.isKeyPressed(13)) && (this.lineCount % 3 != 0))) && (this.lineCount != 3)
								&& (this.lineCount != 6)) {
							this.lineCount--;
						}
						if (((Engine.isKeyPressed(4)) || ((Engine.isKeyPressed(9)) && (this.lineCount % 3 != 2))
								|| ((Engine.isKeyPressed(15)) && (this.lineCount % 3 != 2))) && (this.lineCount != 2)
								&& (this.lineCount != 5)) {
							this.lineCount++;
						}
						if (Engine.isKeyPressed(5)) {
							chosen = (short)this.lineCount;
						}
						// A move off the board, such as up from row 0 or left from cell 0 (giving
						// -1), is undone by restoring the previous cell.
						if ((this.lineCount < 0) || (this.lineCount > 8)) {
							this.lineCount = previousCell;
						}
					}
					if (chosen >= 0) {
						// Only an empty cell (state 0) takes the move, as a new piece in state 2
						// owned by the active side; choosing an occupied cell cancels the move.
						switch (this.lines[chosen].state)
						{
						case 0:
							this.lines[chosen].state = 2;
							this.lines[chosen].owner = this.pauseCount;
							// Sound 23 plays when the placed cell equals roundCount, the
							// computer's planned cell; otherwise sound 31.
							if (chosen == this.roundCount) {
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
						this.lineCount = -1;
						this.selectedIndex = 6;
					}
					return;
				}
				case 6:
				{
					this.statusBox.update(delta);
					// Cells in state 1 or 4 go back to empty, and the new piece (2) is settled as
					// 16, so every settled piece carries bit 0x10.
					for (int cell = 0; cell < 9; cell++) {
						switch (this.lines[cell].state)
						{
						case 1:
						case 4:
							this.lines[cell].state = 0;
							break;
						case 2:
							this.lines[cell].state = 16;
							break;
						}
					}
					int line = 0;
					while (line < 8)
					{
						// A line wins only if all three owners equal the active side and all three
						// cells have bit 0x10, so an empty cell with a leftover owner value never
						// counts.
						if ((this.pauseCount != this.lines[winLines[line][0]].owner)
								|| (this.pauseCount != this.lines[winLines[line][1]].owner)
								|| (this.pauseCount != this.lines[winLines[line][2]].owner)
								|| ((this.lines[winLines[line][0]].state & this.lines[winLines[line][1]].state
								& this.lines[winLines[line][2]].state & 0x10) == 0)) {
							line++;
							continue;
						}
						Cell first = this.lines[winLines[line][0]];
						Cell second = this.lines[winLines[line][1]];
						// The winning cells switch to state 8, and the clock is set to 2000 to
						// hold them on screen before state 7.
						this.lines[winLines[line][2]].state = 8;
						second.state = 8;
						first.state = 8;
						this.statusBox.setMaximum(2000);
						this.selectedIndex = 7;
						break;
					}
					if (this.selectedIndex != 7)
					{
						// a draw: every line already holds marks of both sides
						boolean isDraw = false;
						// A line counts as blocked when a later cell holds a settled piece of the
						// other side than its first marked cell; if neither cell 0 nor cell 1 of a
						// line is marked, it is not blocked and the search stops.
						for (int checked = 0; checked < 8; checked++)
						{
							int firstMarked;
							if (this.lines[winLines[checked][0]].state == 16) {
								firstMarked = 0;
							} else {
								if (this.lines[winLines[checked][1]].state != 16) {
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
								if ((this.lines[winLines[checked][pos]].state == 16)
										&& (this.lines[winLines[checked][pos]].owner != this.lines[winLines[checked][firstMarked]].owner)) {
									isDraw = true;
								}
							}
							if (!isDraw) {
								break;
							}
						}
						if (isDraw) {
							engine.playSound(10);
							this.selectedIndex = 8;
							return;
						}
						// No win and no draw: XOR with 1 hands the turn to the other side, and
						// state 4 starts it.
						this.pauseCount ^= 1;
						this.selectedIndex = 4;
					}
					return;
				}
				case 7:
					this.scoreSaved = false;
					logMessage(Engine.getString(2));
					this.statusBox.update(delta);
					if (this.statusBox.isComplete())
					{
						// Only a win by side 0 sets keyReleased and fading; the banner text and
						// the music depend on which side won.
						this.keyReleased = this.pauseCount == 0;
						this.resultText = Engine.getString(this.pauseCount != 0 ? 19 : 18) + Engine.getString(21);
						fading = this.keyReleased;
						if (this.pauseCount == 0) {
							engine.playSound(11);
						} else {
							engine.playSound(10);
						}
						this.selectedIndex = 9;
					}
					return;
				case 8:
					this.scoreSaved = false;
					logMessage(Engine.getString(2));
					// A draw sets resultShown and leaves fading false, so state 11 may offer a
					// retry.
					this.resultShown = true;
					this.resultText = Engine.getString(20);
					fading = false;
					this.selectedIndex = 9;
					return;
				case 9:
				{
					this.scoreSaved = false;
					logMessage(Engine.getString(2));
					// Despite its name, keyIndex holds whole seconds here, footerBox's elapsed
					// time divided by 1000.
					keyIndex = this.footerBox.getFilled() / 1000;
					recordStats();
					String[] lines = new String[6];
					lines[0] = Engine.getString(190);
					lines[1] = this.resultText;
					lines[2] = Engine.getString(15);
					lines[3] = Engine.formatTime(keyIndex);
					if ((!this.keyHeld) && (this.keyReleased))
					{
						engine.roundTimes[0] = (short)(engine.roundTimes[0] == 0 ? keyIndex : Engine.min(engine.roundTimes[0], keyIndex));
						lines[4] = Engine.getString(177);
						lines[5] = Engine.formatTime(engine.roundTimes[0]);
					}
					engine.setupChoices(lines, null);
					logMessage("");
					Engine.setActions((byte)2, (byte)-1);
					this.selectedIndex = 10;
					return;
				}
				case 10:
					if (engine.updateGameState()) {
						engine.clearState();
						this.selectedIndex = 11;
					}
					return;
				case 11:
					this.statusBox.update(delta);
					if (engine.isGameOver())
					{
						// A side-0 win skips the retry prompt, and so does a loss or draw when
						// keyHeld is clear and completion is exactly 100; those cases end the
						// round at once.
						if ((!fading) && ((this.keyHeld) || (transitionStep != 100))) {
							engine.setupOptions(Engine.getString(213), engine.extraSoundIds, 0);
							Engine.setActions((byte)0, (byte)-1);
							this.selectedIndex = 12;
							this.slideIn = true;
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
				update2(delta);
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
				switch (this.selectedIndex)
				{
				case 0:
					this.stage.update(delta);
					// The two side items stay disabled while the opening message is visible; once
					// it closes, a resumed game restarts at once and any other waits in state 2
					// for a confirm.
					this.messageBox.visible = false;
					this.titleBox.visible = false;
					if (engine.isGameOver())
					{
						if (this.textVisible) {
							showGameOver();
						} else {
							this.selectedIndex = 2;
						}
						this.messageBox.visible = true;
						this.titleBox.visible = true;
					}
					return;
				case 1:
					if (Engine.isKeyPressed(5)) {
						this.selectedIndex = 3;
					}
					return;
				case 2:
					if (engine.updateGameState()) {
						showGameOver();
					}
					return;
				case 3:
					this.scoreSaved = true;
					this.nameBox.update(delta);
					this.rankTimer = this.nameBox.getFilled() / 1000;
					// A keyReleased round leaves play for the result state, starting the board's
					// celebration first once the player has played.
					if (this.keyReleased)
					{
						if (this.stage.scrolled) {
							this.stage.resetTarget();
						}
						this.selectedIndex = 7;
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
							if (this.stage.scrolled) {
								this.stage.resetTarget();
							}
							this.keyReleased = true;
							// Like the mode 0 result, this stores whole seconds.
							keyIndex = this.nameBox.getFilled() / 1000;
							recordStats();
							this.selectedIndex = 7;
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
					this.scoreSaved = false;
					if (engine.isGameOver()) {
						leaveGame();
					}
					return;
				case 5:
					// While scoreSaved is set, the timer and board keep running behind the message;
					// after the confirm, hint 5 shows once unless the game was resumed.
					if (this.scoreSaved)
					{
						this.nameBox.update(delta);
						this.rankTimer = this.nameBox.getFilled() / 1000;
						this.stage.update(delta);
					}
					if (Engine.isGameOver())
					{
						if ((!engine.isFlagG(5)) && (!this.textVisible)) {
							this.selectedIndex = 1;
							Engine.setActions((byte)2, (byte)-1);
							engine.setFlagG(5);
						} else {
							this.selectedIndex = 3;
						}
						this.messageVisible = false;
					}
					return;
				case 6:
					if (engine.updateGameState())
					{
						// Marks the round finished; state 4 ends it once the message has closed.
						fading = true;
						engine.clearState();
						this.selectedIndex = 4;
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
						// are filled only when keyReleased is set; per-puzzle best times are stored
						// under nameIndex using the same zero-means-none rule.
						if (!this.keyHeld) {
							lines = new String[4];
						} else {
							lines = new String[2];
						}
						lines[0] = Engine.getString(15);
						lines[1] = Engine.formatTime(keyIndex);
						if ((!this.keyHeld) && (this.keyReleased))
						{
							engine.itemLevels[this.nameIndex] = (short)(engine.itemLevels[this.nameIndex] == 0 ? keyIndex
									: Engine.min(engine.itemLevels[this.nameIndex], keyIndex));
							lines[2] = Engine.getString(177);
							lines[3] = Engine.formatTime(engine.itemLevels[this.nameIndex]);
						}
						engine.setupChoices(lines, null);
						// A solved board the player never moved on goes back to state 3; any other
						// board waits in state 6 for confirmation.
						if ((this.stage.allCaptured) && (!this.stage.scrolled)) {
							this.selectedIndex = 3;
						} else {
							this.selectedIndex = 6;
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
			// music stops, exitGame runs and the font spacing is restored from lineSpacing.
			if (soundPrompted)
			{
				if (engine.updateGameState())
				{
					soundPrompted = false;
					engine.stopAudio();
					exitGame();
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
						if (!soundPrompted) {
							soundPrompted = true;
							engine.setupText(lastMessage, true, 10);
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
					// pages, set 2 has 5 pages and keeps the previous helpScroll, and set 3 uses
					// base 6 with 6 pages.
					this.helpTopic = 0;
					this.helpPage = 1 + this.helpMenu.getSelectedIndex();
					if (this.helpPage == 1) {
						this.helpScroll = 0;
						this.helpLineCount = 3;
					} else if (this.helpPage == 2) {
						this.helpLineCount = 5;
					} else if (this.helpPage == 3) {
						this.helpScroll = 6;
						this.helpLineCount = 6;
					}
					Engine.setActions((byte)-1, (byte)1);
					engine.playSoundEffect(22);
					break;
				default:
					if (Engine.isKeyPressed(3))
					{
						// Pages wrap around: left from page 0 with helpLineCount 5 goes to page 4,
						// and right from page 4 goes back to 0.
						this.helpTopic--;
						engine.playSoundEffect(21);
						if (this.helpTopic < 0) {
							this.helpTopic = this.helpLineCount - 1;
						}
						break;
					}
					if (Engine.isKeyPressed(4))
					{
						this.helpTopic++;
						engine.playSoundEffect(21);
						if (this.helpTopic >= this.helpLineCount) {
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
					i = engine.selectMenuItem();
					item = achievementMenu.getSelectedItem();
					if (i != -1)
					{
						if (item == this.soundItem)
						{
							// Answer 0 means on; turning sound on plays a confirm sound straight
							// away.
							engine.soundEnabled = i == 0;
							if (engine.soundEnabled) {
								engine.playSoundEffect(22);
							}
						}
						else if (item == this.vibrationItem)
						{
							engine.musicEnabled = i == 0;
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
						else if (item == this.musicItem)
						{
							// Only a real change is saved; outside idleTimer 3, languageItem is
							// removed when there is no save data and it is listed (the 4th item),
							// or created once (text 140) or restored when the menu has fewer than
							// 4 items.
							boolean enabled = i == 0;
							if (engine.statsFlag != enabled)
							{
								engine.playSoundEffect(22);
								engine.statsFlag = enabled;
								engine.saveStats();
								if (Engine.currentScene.idleTimer != 3)
								{
									if (!engine.hasPending()) {
										if (achievementMenu.getItemCount() == 4) {
											achievementMenu.removeItem(this.languageItem);
										}
									} else if (achievementMenu.getItemCount() < 4) {
										if (this.languageItem == null) {
											this.languageItem = achievementMenu.addItem(Engine.getString(140));
											achievementMenu.applyLayout();
										} else {
											achievementMenu.appendItem(this.languageItem);
										}
									}
								}
							}
						}
						else if (item == this.languageItem)
						{
							engine.playSoundEffect(22);
							if (i == 0)
							{
								// Accepting the reset clears progress, renames continueItem, removes
								// this item, saves, and holds the screen in optionIndex 2 until
								// the message is confirmed.
								engine.resetStats();
								if (this.continueItem != null) {
									this.continueItem.setText(Engine.getString(197));
								}
								if (this.languageItem != null) {
									achievementMenu.removeItem(this.languageItem);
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
				toggleOption((MenuItem)null);
			}
			else if (engine.updateGameState())
			{
				Engine.setActions((byte)0, (byte)1);
				this.optionIndex = 0;
			}
			break;
		case 9:
			updateHud(delta);
			this.upArrow.update(delta);
			this.downArrow.update(delta);
			// lastSelection 0 and 3 are lists, 1 and 4 the text views opened from them, and 2 a view
			// whose back key returns to screen 7; scrollSpeed moves only where blinkCounter allows.
			if (lastSelection == 2)
			{
				if (Engine.isKeyPressed(19))
				{
					openedFromGame = false;
					lastSelection = -1;
					Engine.changeScene(7, false, false);
					openInfo(true);
				}
				else
				{
					if (!Engine.isKeyPressed(2))
					{
						if ((Engine.isKeyPressed(1)) && ((blinkCounter & 1) != 0)) {
							scrollSpeed--;
						}
						break;
					}
					if ((blinkCounter & 2) == 0) {
						break;
					}
					scrollSpeed++;
				}
			}
			else if ((lastSelection != 1) && (lastSelection != 4))
			{
				achievementMenu.updateScroll(delta);
				if (Engine.isKeyPressed(19))
				{
					engine.playSoundEffect(20);
					// Back from the second list (3) closes it with initLayout; back from the
					// first returns to screen 4.
					if (lastSelection == 3) {
						lastSelection = 0;
						initLayout();
						break;
					}
					lastSelection = 0;
					Engine.setActions((byte)0, (byte)-1);
					Engine.changeScene(4, false, true);
					break;
				}
				if (Engine.isKeyPressed(1)) {
					refreshButtonLayout(achievementMenu.moveUp());
					break;
				}
				if (Engine.isKeyPressed(2)) {
					refreshButtonLayout(achievementMenu.moveDown());
					break;
				}
				if ((!Engine.isKeyPressed(18)) && (!Engine.isKeyPressed(5)) && (!Engine.isKeyPressed(11)))
				{
					if ((item = achievementMenu.getSelectedItem()) != this.cancelItem) {
						refreshButtonLayout(item);
					}
				}
				else
				{
					engine.playSoundEffect(22);
					// Entry 5 of the first list rebuilds achievementMenu with the ten levelNames
					// entries, loads image 12 into iconSheet and places two sprites at x 160, y 70
					// and y 280.
					if ((lastSelection != 3) && (achievementMenu.getSelectedItem() == this.optionItems[5]))
					{
						lastSelection = 3;
						if (lastSelection != 2) {
							this.panelX = 15;
							this.panelY = 41;
							this.panelWidth = 7;
							this.panelHeight = 47;
							this.contentX = 203;
							this.contentY = 26;
						} else {
							this.panelX = 15;
							this.panelY = 46;
							this.panelWidth = 7;
							this.panelHeight = 52;
							this.contentX = 208;
							this.contentY = 31;
						}
						blinkCounter = 0;
						scrollSpeed = 1;
						initHud(false, false, 0, 0);
						new Point();
						Engine.currentScene.iconSheet.buildImages(0, 12, 12, -1);
						achievementMenu = new MenuList(true, Engine.menuSprite, (byte)1, false, (byte)1);
						achievementMenu.applyLayout();
						achievementMenu.visible = true;
						for (int index = 0; index < 10; index++) {
							this.optionItems[index] = achievementMenu.addItem(levelNames[index]);
						}
						achievementMenu.select(0);
						this.cancelItem = this.confirmItem;
						this.downArrow = new Sequencer(Engine.currentScene.iconSheet, 0, 0);
						this.upArrow = new Sequencer(Engine.currentScene.iconSheet, 0, 0);
						this.upArrow.play(0, 1);
						this.upArrow.offsetX = 160;
						this.upArrow.offsetY = 70;
						this.downArrow.play(1, 1);
						this.downArrow.offsetX = 160;
						this.downArrow.offsetY = 280;
					}
					else if (lastSelection == 3)
					{
						lastSelection = 4;
					}
					else
					{
						lastSelection = 1;
					}
					Engine.setActions((byte)-1, (byte)1);
					if ((item = achievementMenu.getSelectedItem()) != this.cancelItem) {
						refreshButtonLayout(item);
					}
				}
			}
			else
			{
				if (Engine.isKeyPressed(19))
				{
					blinkCounter = 0;
					scrollSpeed = 1;
					engine.playSoundEffect(20);
					// Back from a text view goes to the list that opened it, 4 to 3 and 1 to 0,
					// after resetting the cursor and its limits.
					if (lastSelection == 4) {
						lastSelection = 3;
					} else {
						lastSelection = 0;
					}
					Engine.setActions((byte)0, (byte)1);
					break;
				}
				if (Engine.isKeyPressed(2)) {
					if ((blinkCounter & 2) != 0) {
						scrollSpeed++;
					}
				} else if ((Engine.isKeyPressed(1)) && ((blinkCounter & 1) != 0)) {
					scrollSpeed--;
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
			switch (this.selectedIndex)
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
				this.selectedIndex = 1;
				startSelectedLevel();
				return;
			case 1:
			{
				engine.playSoundEffect(30);
				// The level-end message adds levelNames[scrollPhase] to text 228 and closes by
				// itself.
				String text = Engine.getString(228) + levelNames[scrollPhase];
				engine.setupText(text, true, 10);
				engine.startAutoClose();
				this.selectedIndex = 2;
				return;
			}
			case 2:
				engine.updateAutoClose();
				if (engine.updateGameState())
				{
					// After the message, the final level completes the game and any other level
					// starts the transition.
					if (Engine.hasRankAtLeast(scrollPhase)) {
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
 * pendingLevel picks the branch in both paint and releaseResources. Inside each screen a second
 * value picks the layout: subState, currentMenu, achievementState, difficulty, selectedIndex,
 * helpPage, optionIndex or lastSelection. The static fields are shared with other code that
 * reaches this screen through Engine.currentScene. Because releaseResources reads pendingLevel to
 * decide what to drop, it has to run while pendingLevel still names the screen being left. paint
 * draws into the shared Engine.graphicsContext and fonts, and it restores any font palette or line
 * spacing it changes so the next screen starts from the values it found.
 */

    /**
     * Draws the frame for pendingLevel. Every state except 6 paints the base screen first. State 6
     * paints the base screen last, after resetting its clip, so that layer ends up on top of the
     * board.
     */
    public final void paint(Painter renderer) {
        if (pendingLevel != 6) {
            super.paint(renderer);
        }

        slideOut = false;

        switch (pendingLevel) {
        // The loading screen fills a fixed 320x240 area, while state 1 fills the engine's reported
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
            renderFrame2(renderer);
            // While the menu is not visible, the loading indicator takes its place.
            if (menu.visible) menu.paint(renderer); else engine.drawOptions();
            return;
        case 4:
            renderFrame2(renderer);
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
                    menu.paintArrows(renderer, menu.cursorPoint);
                }
            } else {
                engine.drawOptions();
            }
            return;

        case 5:
            renderFrame2(renderer);
            Engine.drawHeader(Engine.textSprite, Engine.getString(27));
            Engine.currentScene.iconSheet.paintFrame(Engine.graphicsContext, 8, 160, 26, 0, 0, 0);
            Engine.menuSprite.setPalette(1);
            Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(97), 160, 15, 3);
            Engine.menuSprite.setPalette(0);
            // Only the difficulty-details page passes -1 as the first softkey.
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
                // The menu's selected index is what finally sets difficulty. That value then
                // offsets text ids 98 and 116 and is passed to isFlagA, slotToIcon and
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
                if (!engine.isFlagA(selectedAchievement)) {
                    String description = Engine.getString(116 + selectedAchievement);
                    short[] vec = Engine.textSprite.wrapText(description, 155, false);
                    Engine.textSprite.drawPage(Engine.graphicsContext, description, vec, 160, yStart, 0, -1, 17, -1);
                    break;
                }
                // Takes back the 5-pixel gap so the record label sits closer to the title.
                yStart -= 5;
                Engine.textSprite.setPalette(1);
                Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(134), 80, yStart, 20);
                Engine.textSprite.setPalette(0);
                // Moves down by the small font's height minus one pixel.
                yStart += (Engine.textSprite.getHeight() + 5 - 6);
                // Label text 226 followed by the text for this difficulty's icon slot, wrapped to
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
                drawScoreRows();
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
            slideOut = false;
            if (!engine.isTransitionActive()) {
                renderer.setColor(0);
                renderer.fillRect(0, 0, 320, 240);
                if (Engine.expandedView) {
                    renderer.pushClip(0, Engine.viewTop + Engine.viewMargin, 320, Engine.viewHeight - 2 * Engine.viewMargin);
                } else {
                    renderer.pushClip(0, (Engine.viewTop + Engine.viewHeight >> 1) - Engine.viewMargin, 320, 2 * Engine.viewMargin);
                }
            }

            renderFrame2(renderer);
            switch (difficulty) {
            case 0: {
                // selectedIndex 12 shows only the loading screen in this mode.
                if (selectedIndex == 12) {
                    renderer.setColor(2771578);
                    renderer.fillRect(0, 0, 320, 240);
                    engine.drawOptions();
                    break;
                }
                // grid lines of the 3x3 board
                renderer.setColor(15048727);
                // Two horizontal bars at boardMarks[3] and boardMarks[6] span playerScore, and two vertical bars
                // at boardCells[2] and boardCells[4] span opponentScore; boardCursor is the bar thickness.
                renderer.fillRect(boardCells[0], boardMarks[3], playerScore, boardCursor);
                renderer.fillRect(boardCells[0], boardMarks[6], playerScore, boardCursor);
                renderer.fillRect(boardCells[2], boardMarks[0], boardCursor, opponentScore);
                renderer.fillRect(boardCells[4], boardMarks[0], boardCursor, opponentScore);
                drawLayer(renderer, -6);
                int markTypeLen = boardSheet.getFrameHeight(1);
                // The bounce is nonzero only in selectedIndex states 7, 9 and 11. For non-negative time,
                // elapsed<<6>>8 is elapsed/4; the sine result times the mark frame's height is
                // shifted right by 18 bits.
                int markRotationAngle = selectedIndex != 7 && selectedIndex != 9 && selectedIndex != 11 ? 0
                        : Engine.sin(statusBox.getFilled() << 6 >> 8) * markTypeLen >> 18;
                for (int column = 0; column < 3; ++column) {
                    for (int row = 0; row < 3; ++row) {
                        // Column 2, row 1 anchors at boardCells[5] and boardMarks[4] and reads lines[5].
                        // The anchor is reset here on every pass, which undoes the lift applied to
                        // state-8 cells.
                        activePopup.set(boardCells[(column << 1) + 1], boardMarks[row * 3 + 1]);
                        int markFrame = -1;
                        int folderType = -1;
                        // Owner 0 uses mark frame 3 and folder frame 1; any other owner uses mark
                        // 0 and folder 2. State 1 draws only the mark. States 8 and 16 always add
                        // the folder. State 2 adds the folder only once the clock passes 500 for
                        // owner 0 or 750 for owner 1; other owners never get it.
                        switch (lines[row * 3 + column].state) {
                        case 1:
                            markFrame = lines[row * 3 + column].owner != 0 ? 0 : 3;
                            break;
                        case 2:
                        case 8:
                        case 16:
                            if (lines[row * 3 + column].state == 2
                                    && (lines[row * 3 + column].owner != 0 || statusBox.getFilled() <= 500)
                                    && (lines[row * 3 + column].owner != 1 || statusBox.getFilled() <= 750)) {
                                markFrame = lines[row * 3 + column].owner != 0 ? 0 : 3;
                            } else {
                                folderType = lines[row * 3 + column].owner != 0 ? 2 : 1;
                                markFrame = lines[row * 3 + column].owner != 0 ? 0 : 3;
                            }
                            break;
                        default:
                            break;
                        }

                        if (folderType != -1) {
                            boardSheet.paintFrame(Engine.graphicsContext, folderType, activePopup.x - 15, activePopup.y - 5, 0, 0, 0);
                        }

                        if (markFrame != -1) {
                            // State-8 marks are lifted by the size of the bounce, so they only ever
                            // move upward.
                            if (lines[row * 3 + column].state == 8) activePopup.y -= Engine.abs(markRotationAngle);
                            boardSheet.paintFrame(Engine.graphicsContext, markFrame, activePopup.x - 15, activePopup.y - 5, 0, 0, 0);
                        }

                        // The cursor frame is drawn 5 pixels higher than the marks, and only while
                        // pauseCount is 0.
                        if (pauseCount == 0 && row * 3 + column == lineCount) {
                            boardSheet.paintFrame(Engine.graphicsContext, 4, activePopup.x - 15, activePopup.y - 10, 0, 0, 0);
                        }
                    }
                }

                paintEffects(renderer);
                // selectedIndex 10 shows the overlay in place of the stats. Otherwise the best-score
                // label and number are drawn at the same x with different anchor values.
                if (selectedIndex == 10) engine.renderPanel(renderer); else if (scoreSaved) {
                    Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(14), 161, 212, 24);
                    Engine.textSprite.drawString(Engine.graphicsContext, Engine.formatTime(rankTimer), 161, 212, 20);
                }

                // The intro dims the whole screen, shows title 2 and the wrapped text 219, then
                // places the cursor marker 20 pixels under the last line. The break skips the
                // transition blackout below.
                if (selectedIndex == 1) {
                    Engine.fillTranslucent(0, 0, 320, 240, 0, 192);
                    Engine.menuSprite.setPalette(1);
                    Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(2), 160, 15, 17);
                    Engine.menuSprite.setPalette(0);
                    String text = Engine.getString(219);
                    short[] lines = Engine.menuSprite.wrapText(text, 300, false);
                    Engine.menuSprite.drawPage(Engine.graphicsContext, text, lines, 160, 40, 0, -1, 17, -1);
                    short lineCount = lines[0];
                    int yStart = 40 + (lineCount * Engine.menuSprite.getLineHeight() + (lineCount - 1) * Engine.menuSprite.getLineSpacing() + 20);
                    scoreCursor.offsetX = 160;
                    scoreCursor.offsetY = yStart;
                    scoreCursor.draw();
                    engine.drawBlinkingLabel(Engine.graphicsContext, Engine.getString(209), 160, 216, 3);
                    break;
                }
                // While the transition plays out of selectedIndex 11, the board is covered in black.
                if (selectedIndex == 11 && engine.isTransitionActive()) {
                    renderer.setColor(0);
                    renderer.fillRect(0, 0, 320, 240);
                }
                break;
            }
            case 1: {
                // selectedIndex 16 replaces this layout with the loading screen.
                if (selectedIndex == 16) {
                    renderer.setColor(2771578);
                    renderer.fillRect(0, 0, 320, 240);
                    engine.drawOptions();
                    break;
                }
                stage.paint(renderer);
                leftSoftBox.paint(renderer);
                rightSoftBox.paint(renderer);
                if (selectedIndex == 2) {
                    // tile the board area with the menu pattern
                    Graphics graphics = Engine.graphicsContext;
                    int left = stage.position.x;
                    int top = stage.position.y;
                    int width = stage.width;
                    int height = ((Entity) stage).height;
                    int markNumber = digitSheet.getFrameWidth(0);
                    int markTypeLen = digitSheet.getFrameHeight(0);
                    // The clip confines the tiles to the board rectangle; the loops step by the
                    // frame's width and height.
                    graphics.setClip(left, top, width, height);

                    for (int tileX = left; tileX < width; tileX += markNumber) {
                        for (int tileY = top; tileY < height; tileY += markTypeLen) {
                            digitSheet.paintFrame(graphics, 0, tileX, tileY, 0, 0, 0);
                        }
                    }
                }

                // selectedIndex states 0 and 13 show the engine overlay. Every other selectedIndex shows the
                // total and elapsed seconds when scoreSaved is set.
                if (selectedIndex != 0 && selectedIndex != 13) {
                    if (scoreSaved) {
                        Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(14) + Engine.formatTime(cardCount), 30, 223, 20);
                        Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(217) + " " + String.valueOf(totalScore), 290, 223, 24);
                    }
                } else {
                    engine.renderPanel(renderer);
                }

                // Same intro pattern as mode 0, with title 3 and text 220, and the marker only 2
                // pixels below the text.
                if (selectedIndex == 1) {
                    Engine.fillTranslucent(0, 0, 320, 240, 0, 192);
                    Engine.menuSprite.setPalette(1);
                    Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(3), 160, 15, 17);
                    Engine.menuSprite.setPalette(0);
                    String text = Engine.getString(220);
                    short[] lines = Engine.menuSprite.wrapText(text, 300, false);
                    Engine.menuSprite.drawPage(Engine.graphicsContext, text, lines, 160, 40, 0, -1, 17, -1);
                    short lineCount = lines[0];
                    int yStart = 40 + (lineCount * Engine.menuSprite.getLineHeight() + (lineCount - 1) * Engine.menuSprite.getLineSpacing()) + 2;
                    scoreCursor.offsetX = 160;
                    scoreCursor.offsetY = yStart;
                    scoreCursor.draw();
                    engine.drawBlinkingLabel(Engine.graphicsContext, Engine.getString(209), 160, 216, 3);
                    break;
                }
                if (selectedIndex == 14 && engine.isTransitionActive()) {
                    renderer.setColor(0);
                    renderer.fillRect(0, 0, 320, 240);
                }
                break;
            }
            case 2: {
                if (selectedIndex == 16) {
                    renderer.setColor(8949239);
                    renderer.fillRect(gridX, gridY, gridWidth, gridHeight);
                    Engine.graphicsContext.drawImage(snapshot, gridX, gridY, 0);
                }

                // nested bevelled frames around the board
                int shrinkingAmount = cellGapX >> 2;
                int cuttingAmount = cellGapY >> 2;
                int offsetReduced = gridX - cellGapX;
                int offsetReduced2 = gridY - cellGapY;
                int sizeReduced = gridWidth + (cellGapX << 1);
                int sizeReduced2 = gridHeight + (cellGapY << 1);
                renderer.setColor(4075849);
                Engine.drawFrame(offsetReduced, offsetReduced2, sizeReduced, sizeReduced2, shrinkingAmount, shrinkingAmount, cuttingAmount, cuttingAmount);
                offsetReduced += shrinkingAmount;
                offsetReduced2 += cuttingAmount;
                sizeReduced -= shrinkingAmount << 1;
                sizeReduced2 -= cuttingAmount << 1;
                renderer.setColor(7500516);
                Engine.drawFrame(offsetReduced, offsetReduced2, sizeReduced, sizeReduced2, shrinkingAmount, shrinkingAmount, cuttingAmount, cuttingAmount);
                offsetReduced += shrinkingAmount;
                offsetReduced2 += cuttingAmount;
                sizeReduced -= shrinkingAmount << 1;
                sizeReduced2 -= cuttingAmount << 1;
                renderer.setColor(8949239);
                Engine.drawFrame(offsetReduced, offsetReduced2, sizeReduced, sizeReduced2, shrinkingAmount, shrinkingAmount, cuttingAmount, cuttingAmount);
                offsetReduced += shrinkingAmount;
                offsetReduced2 += cuttingAmount;
                sizeReduced -= shrinkingAmount << 1;
                sizeReduced2 -= cuttingAmount << 1;
                renderer.setColor(3230324);
                Engine.drawFrame(offsetReduced, offsetReduced2, sizeReduced, sizeReduced2, shrinkingAmount, shrinkingAmount, cuttingAmount, cuttingAmount);
                // selectedIndex 16 stops after the fourth ring and shows only the stats.
                if (selectedIndex == 16) {
                    if (scoreSaved) {
                        drawTime();
                    }
                    break;
                }

                offsetReduced += shrinkingAmount;
                offsetReduced2 += cuttingAmount;
                sizeReduced -= shrinkingAmount << 1;
                sizeReduced2 -= cuttingAmount << 1;
                renderer.setColor(7568063);
                Engine.drawFrame(offsetReduced, offsetReduced2, sizeReduced, sizeReduced2, cellGapX, cellGapX, cellGapY, cellGapY);
                renderer.setColor(6186942);
                renderer.fillRect(offsetReduced, offsetReduced2, sizeReduced, sizeReduced2);
                drawLayer(renderer, -21);
                drawLayer(renderer, -22);
                // Neighbour markers are hidden in selectedIndex states 13 and 14 and while an audio effect
                // is still running.
                if (selectedIndex != 13 && selectedIndex != 14 && (effect == null || effect.isFinished())) {
                    renderer.setColor(0xFF00);
                    int xStart = leftLabels[hintTimer].position.x;
                    int yStart = leftLabels[hintTimer].position.y;
                    // Each marker is shown only where a neighbour exists. The one stored in
                    // dragCursor goes to the top edge, selectCursor to the bottom edge, focusCursor to
                    // the left edge and pointerCursor to the right edge. With 4 columns and 16 cards,
                    // index 3 gets no top marker and no right-edge marker.
                    if (hintTimer >= gridColumns) {
                        dragCursor.offsetX = xStart + cellWidth / 2;
                        dragCursor.offsetY = yStart;
                        dragCursor.draw();
                    }

                    if (hintTimer < pauseSelection - gridColumns) {
                        selectCursor.offsetX = xStart + cellWidth / 2;
                        selectCursor.offsetY = yStart + cellHeight;
                        selectCursor.draw();
                    }

                    if (hintTimer % gridColumns != 0) {
                        focusCursor.offsetX = xStart;
                        focusCursor.offsetY = yStart + cellHeight / 2;
                        focusCursor.draw();
                    }

                    if ((hintTimer + 1) % gridColumns != 0) {
                        pointerCursor.offsetX = xStart + cellWidth;
                        pointerCursor.offsetY = yStart + cellHeight / 2;
                        pointerCursor.draw();
                    }
                }

                if (selectedIndex == 13) engine.renderPanel(renderer); else if (scoreSaved) drawTime();
                if (selectedIndex == 1) {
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
                    pointerCursor.offsetY = hintBox.position.y + (((Entity) hintBox).height >> 1);
                    pointerCursor.draw();
                    engine.drawBlinkingLabel(Engine.graphicsContext, Engine.getString(209), 160, 216, 3);
                    break;
                }
                if (selectedIndex == 14 && engine.isTransitionActive()) {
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
                // Modes 5 to 14 share one layout; selectedIndex chooses only what lies over it.
                stage.paint(renderer);
                messageBox.paint(renderer);
                titleBox.paint(renderer);
                switch (selectedIndex) {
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
            renderFrame2(renderer);
            // A confirmation replaces the page; the break skips the title and the content.
            if (soundPrompted) {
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
                int avgCharaterWidth = Engine.spriteWidth(Engine.menuSprite);
                if (textScroll < 170) {
                    int lastLine = textScroll / avgCharaterWidth;
                    Engine.menuSprite.drawPage(graphics, aboutText, aboutLines, 160, 211 - textScroll, 0, lastLine + 1, 17, -1);
                } else {
                    int firstLine = (textScroll - 170) / avgCharaterWidth;
                    int pixelOffset = textScroll - 170 - avgCharaterWidth * firstLine;
                    Engine.menuSprite.drawPage(graphics, aboutText, aboutLines, 160, 41 - pixelOffset, firstLine, visibleLines + 1, 17, -1);
                }
                Engine.menuSprite.lineSpacing = savedSpacing;
                break;
            }
            int savedSpacing = Engine.menuSprite.getLineSpacing();
            Engine.menuSprite.lineSpacing = 2;
            int baseLine = 0;
            int highLimit = 0;
            // The panel and page title appear only on content pages. The body space is frame 9's
            // height minus 8, less 26 and one font height; a frame of 190 and a font of 14 leave
            // 142.
            if (helpPage != 0) {
                iconSheet.paintFrame(Engine.graphicsContext, 9, 160, 26, 0, 0, 0);
                if (helpPage != 2) {
                    Engine.menuSprite.setPalette(1);
                    // Pages are stored as title/body text pairs. With helpScroll 40 and page 3, the
                    // title is text 46 and the body is text 47.
                    Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(helpScroll + 2 * helpTopic), 160, 36, 17);
                    Engine.menuSprite.setPalette(0);
                } else {
                    Engine.menuSprite.setPalette(1);
                    Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(21), 160, 36, 17);
                    Engine.menuSprite.setPalette(0);
                }
                highLimit = iconSheet.getFrameHeight(9) - 8;
                baseLine = highLimit - 10 - Engine.menuSprite.getHeight() - 16;
            }
            switch (helpPage) {
            case 0:
                // The page list is drawn alone and the method returns before the page counter.
                helpMenu.paint(renderer);
                return;
            case 1:
            case 3: {
                String pageText = Engine.getString(helpScroll + 2 * helpTopic + 1);
                aboutLines = Engine.menuSprite.wrapText(pageText, 236, false);
                short lineCount = aboutLines[0];
                int var21 = lineCount * Engine.menuSprite.getLineHeight() + (lineCount - 1) * Engine.menuSprite.getLineSpacing();
                int var6;
                // Text that fits is centred in the free space. For baseLine 142 and text 100 high
                // it starts 21 pixels below the title area; taller text starts right under the
                // title.
                if (baseLine >= var21) {
                    var6 = 36 + Engine.menuSprite.getHeight() + (baseLine - var21 >> 1);
                } else {
                    var6 = 36 + Engine.menuSprite.getHeight();
                }
                Engine.menuSprite.drawPage(Engine.graphicsContext, pageText, aboutLines, 160, var6, 0, -1, 17, -1);
                break;
            }
            case 2: {
                // The picture comes from orderTable through slotList. It is centred with
                // (320-width)>>1, and the label from creditLines is placed half a font height under
                // it.
                byte frame = Engine.orderTable[Engine.slotList[helpTopic]];
                int frameHeight = achievementSheet.getFrameHeight(frame);
                int frameWidth = achievementSheet.getFrameWidth(frame);
                int imageY = 36 + Engine.menuSprite.getHeight() + (baseLine - frameHeight >> 1) - 12;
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
            String counter = "" + (helpTopic + 1) + "/" + helpLineCount;
            Engine.menuSprite.setPalette(1);
            // The counter sits 10 pixels below highLimit, with the two markers at x 140 and 180
            // around it, 2 pixels above its vertical middle.
            int highLimit2 = highLimit + 26 - 16;
            Engine.menuSprite.drawString(Engine.graphicsContext, counter, 160, highLimit2, 17);
            int var19 = highLimit2 + (Engine.menuSprite.getHeight() >> 1);
            var19 -= 2;
            leftArrow.offsetX = 140;
            leftArrow.offsetY = var19;
            leftArrow.draw();
            rightArrow.offsetX = 180;
            rightArrow.offsetY = var19;
            rightArrow.draw();
            Engine.menuSprite.setPalette(0);
            Engine.menuSprite.lineSpacing = savedSpacing;
            return;
        }
        case 8:
            renderFrame2(renderer);
            drawLayer(renderer, -10);
            // optionIndex 0 shows title 136 and the menu, phase 1 the loading indicator, and any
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
            renderFrame2(renderer);
            Engine.drawHeader(Engine.textSprite, Engine.getString(27));
            // The panel's y follows contentY. For lastSelection 2, texts 212 and 214 follow
            // panelX, 11 pixels apart.
            if (lastSelection != 2) {
                Engine.currentScene.iconSheet.paintFrame(Engine.graphicsContext, 8, 160, contentY, 0, 0, 0);
                Engine.menuSprite.setPalette(1);
                Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(92), 160, 15, 3);
                Engine.menuSprite.setPalette(0);
            } else {
                Engine.currentScene.iconSheet.paintFrame(Engine.graphicsContext, 8, 160, contentY, 0, 0, 0);
                Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(212), 160, panelX - 6, 3);
                Engine.textSprite.setPalette(1);
                Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(214), 160, panelX + 5, 3);
                Engine.textSprite.setPalette(0);
            }

            refreshButtonLayout(cancelItem);
            // lastSelection values 1 and 4 set softkeys (-1, 1), 2 sets (-1, 3) and the rest (0, 1). The
            // menu is painted only for the rest.
            if (lastSelection != 1 && lastSelection != 4) {
                if (lastSelection == 2) {
                    Engine.setActions((byte) -1, (byte) 3);
                } else {
                    Engine.setActions((byte) 0, (byte) 1);
                }
            } else {
                Engine.setActions((byte) -1, (byte) 1);
            }

            if (lastSelection != 1 && lastSelection != 2 && lastSelection != 4) achievementMenu.paint(renderer);
            return;
        case 10: {
            // progress bar, filled part drawn through a clip
            renderer.setColor(8949239);
            renderer.fillRect(0, 0, 320, 240);
            int cardWidthC = Engine.buttonSheet.getFrameWidth(0);
            int cardHeightC = Engine.buttonSheet.getFrameHeight(0);
            int cardXC = 320 - cardWidthC >> 1;
            Engine.buttonSheet.paintFrame(Engine.graphicsContext, 0, cardXC, 190, 0, 0, 0);
            // The filled width is dragEndX/dragEndY of the bar. A 200-pixel bar at 30 of 120
            // fills 50 pixels. The clip is then restored to the full screen for the panel.
            int cardWidthD = dragEndX * cardWidthC / dragEndY;
            Engine.graphicsContext.setClip(cardXC, 190, cardWidthD, cardHeightC);
            Engine.buttonSheet.paintFrame(Engine.graphicsContext, 1, cardXC, 190, 0, 0, 0);
            Engine.graphicsContext.setClip(0, 0, 320, 240);
            headerSheet.paintFrame(Engine.graphicsContext, 0, cardXC + 10, 135, 0, 0, 0);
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
            renderFrame2(renderer);
            // selectedIndex 0 shows the summary with a prompt. selectedIndex 2 shows the overlay and
            // footer. Other selectedIndex states show only the background.
            switch (selectedIndex) {
            case 0:
                drawScoreRows();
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
     * Frees what the screen in pendingLevel holds, so it must be called before pendingLevel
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
        switch (pendingLevel) {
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
            loadingCursor = null;
            spinnerCursor = null;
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
     * Only resets the screen; pendingLevel and the loaded resources stay as they are.
     */
    public final void restart() {
        dispose();
    }

/*
 * Drives a screen-level state machine. setState saves the outgoing state id, optionally releases
 * resources, and, only when asked to reinitialise, builds what the new state shows: a list menu, a
 * timed splash, a pause menu, an options menu, or one of several mini-game boards chosen by
 * difficulty. Static fields such as pendingLevel, difficulty, scrollPhase, scrollPosition and
 * animating are shared and are read to pick branches, so callers must set them before calling
 * setState. Most branches end with Engine.setActions to choose the screen configuration. The board
 * branches lay out sprites from the area and clip fields after calling initHud.
 */

/**
 * A Screen that can be drawn, holding menu items, timers and board geometry for every state that
 * setState can enter. Each state's fields are rebuilt on entry and not cleared on exit.
 */

    /**
     * Enters stateId. freshEnter releases resources first, and forceReinit rebuilds the state's
     * content. With forceReinit false, only the bookkeeping (loadRequested, idleTimer,
     * pendingLevel) changes.
     */
    public final void setState(int stateId, boolean forceReinit, boolean freshEnter) {
        if (stateId != pendingLevel) {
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
        // Must run before pendingLevel is overwritten, otherwise the previous state would be lost
        // for the checks in states 0 and 4.
        idleTimer = pendingLevel;
        pendingLevel = stateId;
        if (forceReinit) {
            // States above 1, except 10, reload the shared text tables: names from string ids 2 to
            // 6 and hints from ids 23 to 32.
            if (pendingLevel > 1 && pendingLevel != 10) {
                stageNames = new String[5];
                levelNames = new String[10];
                for (int i = 0; i < 5; i++) {
                    stageNames[i] = Engine.getString(i + 2);
                }
                for (int i = 0; i < 10; i++) {
                    levelNames[i] = Engine.getString(i + 23);
                }
            }
            switch (pendingLevel) {
                case 0: {
                    int selection;
                    // The selection comes from the main state's previous state. Coming from state
                    // 10 always selects 1. Otherwise sound being on selects 0, and without it the
                    // selection is 1.
                    if (Engine.currentScene.idleTimer == 10) {
                        selection = 1;
                    } else if (engine.soundEnabled) {
                        selection = 0;
                    } else {
                        selection = 1;
                    }
                    engine.setupOptions(Engine.getString(191), engine.extraSoundIds, selection);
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
                    mapNode = 0;
                    resetConfirmed = false;
                    // Title label for the pause menu. It is not stored in a field.
                    new Gauge(8, Engine.menuSprite, Engine.getString(173), new Color(16777215), true, (byte) 1);
                    menu = new MenuList(true, Engine.menuSprite, (byte) 1, true, (byte) 1);

                    yesItem = menu.addItem(Engine.getString(172));
                    normalItem = menu.addItem(Engine.getString(215));
                    // The optional entry appears only when the cursor has moved and the last level
                    // id is not 9. Otherwise hardItem is nulled so a stale item from an earlier
                    // menu cannot remain.
                    if (confirmShown && scrollPhase != 9) {
                        hardItem = menu.addItem(Engine.getString(232));
                    } else {
                        hardItem = null;
                    }
                    // noItem gets no item in this menu, and nulling it keeps a reference from an
                    // earlier build from surviving.
                    noItem = null;
                    optionsItem = menu.addItem(Engine.getString(136));
                    helpItem = menu.addItem(Engine.getString(154));
                    // Shown only for a resumed game without a best time. resetItem is not cleared in
                    // the other case.
                    if (keyHeld && !textVisible) {
                        resetItem = menu.addItem(Engine.getString(189));
                    }
                    backItem = menu.addItem(Engine.getString(171));
                    exitItem = menu.addItem(Engine.getString(1));

                    // Each time the pause menu opens, the beat counter restarts at zero.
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
                    // Screen 1 is chosen only for a resumed game without a best time, and
                    // keyHeld is consumed here so the next entry uses screen 0.
                    if (keyHeld && !textVisible) {
                        showMenu((byte) 1);
                        keyHeld = false;
                    } else {
                        showMenu((byte) 0);
                    }

                    // Reset transient flags
                    returning = false;
                    textVisible = false;
                    confirmShown = false;
                    keyHeld = false;

                    // Returning from state 6, 3 or 10 also switches the engine to state 2.
                    if (idleTimer == 6 || idleTimer == 3 || idleTimer == 10) {
                        engine.playSound(2);
                    }
                    break;
                }

                case 5:
                    openAchievements();
                    break;

                case 6:
                    dispose();
                    // Shared mini-game flags are reset before the difficulty-specific setup.
                    keyReleased = false;
                    mapNode = 0;
                    unlockCount = 0;
                    // Each board layout branch sizes its content from the area and clip fields
                    // after calling initHud.
                    switch (difficulty) {
                        case 0: {
                            scoreSaved = false;
                            rankTimer = 0;
                            initHud(true, false, 0, 0);
                            tooltipBox.setText("");

                            statusBox = new Gauge(0, 0);
                            resultBox = new Gauge(0, 0);
                            boardTexts[0] = null;
                            engine.fadeIn();
                            selectedIndex = -1;
                            resultShown = false;

                            footerBox = new Gauge(0, 0);
                            footerBox.start();
                            // Nine cells and nine label sprites form a three-by-three board. The
                            // sprites go on layer -6 with their height set to one line of the
                            // default font.
                            lines = new Cell[9];
                            for (int i = 0; i < 9; i++) {
                                lines[i] = new Cell(this);
                                lines[i].state = 0;
                            }

                            for (int i = 0; i < popups.length; i++) {
                                popups[i] = new Point();
                            }

                            for (int i = 0; i < 9; i++) {
                                add(boardTexts[i] = new Gauge(8, Engine.menuSprite, null, new Color(16777215), true, (byte) 4), -6);
                                ((Entity) boardTexts[i]).height = Engine.menuSprite.getHeight();
                            }

                            tooltipBox.startEffect(flashEffect = new Sprite(600, 200, true));

                            // keyRepeat must already be 1 to 5 here, or the table lookup goes
                            // out of range.
                            statusBox.setMaximum(levelTimes[keyRepeat - 1]);
                            gameOver = false;
                            lineCount = -1;

                            // Cell size scales with the fitted screen size divided by 64.
                            boardCursor = (short) Engine.max(1, Engine.min(engine.screenSize.x, engine.screenSize.y) >> 6);

                            // Calculate column X positions.
                            boardCells[0] = (short) (bodyX + 5);
                            playerScore = (short) (footerX - 10);

                            for (int c = 1; c < 6; c++) {
                                // Multiplication happens before division, so fractions are not
                                // lost per step. Odd c (1, 3, 5) gives the three column centres at
                                // one, three and five sixths, assigned to cards c>>1, +3 and +6.
                                // Even c (2, 4) gives dividers, which are shifted left by half a
                                // cell. Example: bodyX 0 and footerX 130 give boardCells[0] = 5 and
                                // playerScore = 120, so the centres are 25, 65 and 105.
                                boardCells[c] = (short) (boardCells[0] + c * playerScore / 6);
                                if ((c & 1) != 0) {
                                    boardTexts[c >> 1].position.x = boardCells[c];
                                    boardTexts[(c >> 1) + 3].position.x = boardCells[c];
                                    boardTexts[(c >> 1) + 6].position.x = boardCells[c];
                                } else {
                                    boardCells[c] -= boardCursor >> 1;
                                }
                            }

                            int cardH = boardTexts[0].font.getHeight();

                            // Calculate row Y positions.
                            boardMarks[0] = (short) (bodyY + 5);
                            opponentScore = (short) (footerY - 10);
                            int bonusH = boardSheet.getFrameHeight(1);

                            for (int r = 3; r < 10; r += 3) {
                                // For r = 3, 6 and 9, boardMarks[r] is the band boundary at a third of
                                // the height, raised by half a cell. Within each band, boardMarks[r-1]
                                // is the label row and boardMarks[r-2] the row above it, spaced evenly
                                // in the gap.
                                boardMarks[r] = (short) (boardMarks[0] + r * opponentScore / 9 - (boardCursor >> 1));

                                int gap = boardMarks[r] - boardMarks[r - 3];
                                // Bands after the first also subtract a cell from the gap, because
                                // the previous boundary row is occupied by a cell.
                                if (r != 3) {
                                    gap -= boardCursor;
                                }
                                int spacing = (gap - (bonusH + cardH)) / 3;

                                // Example: boardMarks[0] 5, opponentScore 90, boardCursor 8, bonusH 6 and
                                // cardH 10 give boardMarks[3] 31, gap 26 and spacing 3, so boardMarks[2] = 28
                                // and boardMarks[1] = 12.
                                boardMarks[r - 1] = (short) (boardMarks[r] - spacing);
                                boardMarks[r - 2] = (short) (boardMarks[r - 1] - cardH - spacing - (bonusH >> 1));

                                int minGap = boardMarks[r] - opponentScore / 3 + boardCursor;
                                // Keeps the upper row from rising above the band top plus one
                                // cell. In the example, minGap is 9 and 12 - 3 is not below it, so
                                // the row stays.
                                if (boardMarks[r - 2] - (bonusH >> 1) < minGap) {
                                    boardMarks[r - 2] = (short) (minGap + (bonusH >> 1));
                                }

                                // Cards r-3 to r-1 are one row across the three columns, and all
                                // three sit on that band's label row.
                                boardTexts[r - 3].position.y = boardMarks[r - 1];
                                boardTexts[r - 2].position.y = boardMarks[r - 1];
                                boardTexts[r - 1].position.y = boardMarks[r - 1];
                            }

                            // Set card width to one-third of board width.
                            for (int i = 0; i < 9; i++) {
                                // Each label is one third of the inner board width, matching the
                                // column spacing.
                                boardTexts[i].width = playerScore / 3;
                            }
                            gameOver = false;

                            // Clear the card labels.
                            Gauge[] tb = boardTexts;
                            for (int i = 0; i < 9; i++) {
                                tb[i].setText((String) null);
                            }

                            Engine.setActions((byte) 2, (byte) -1);
                            break;
                        }

                        case 1: {
                            initHud(false, false, 0, 0);

                            leftSoftBox = new Gauge(2, true, (byte) 0, (byte) 12);
                            rightSoftBox = new Gauge(2, false, (byte) 0);
                            stage.add(leftSoftBox);
                            stage.add(rightSoftBox);
                            tooltipBox.startEffect(flashEffect = new Sprite(600, 200, true));

                            // The view is fitted to the area and centred horizontally. Vertically
                            // it is centred in the clip span plus 5, and then shrunk by 5 on both
                            // axes, which frees the 5-pixel strips used by the two side panels.
                            stage.width = Engine.min(footerX, stage.contentWidth);
                            ((Entity) stage).height = Engine.min(footerY, stage.contentHeight);
                            stage.position.x = engine.halfSize.x - (stage.width >> 1);
                            stage.position.y = (boxBottom + 1 + boxRight - ((Entity) stage).height >> 1) + 5;
                            ((Entity) stage).height -= 5;
                            stage.width -= 5;
                            stage.layout();
                            // Margins are the gaps left between the view and the clip edges on the
                            // left, right, top and bottom, measured after the shrink.
                            setBounds(stage.position.x - boxLeft - 1, boxTop - (stage.position.x + stage.width),
                                    stage.position.y - boxRight - 1, boxBottom - (stage.position.y + ((Entity) stage).height));
                            leftSoftBox.setRect(stage.position.x, boxRight, stage.width, 5);
                            rightSoftBox.setRect(boxTop + 1, stage.position.y, 5, ((Entity) stage).height);
                            stage.resetView();
                            Engine.setActions((byte) 2, (byte) -1);
                            break;
                        }

                        case 2: {
                            scoreSaved = false;
                            rankTimer = 0;

                            initHud(false, false, 0, 0);
                            String bonusLabel = Engine.getString(4);
                            tooltipBox.setText(bonusLabel);

                            timerBox = new Gauge(0, 0);
                            // Row-major grid size per difficulty. pauseSelection is a byte, so columns
                            // times rows must stay at or below 127.
                            gridColumns = columnsPerLevel[keyRepeat - 1];
                            gridRows = rowsPerLevel[keyRepeat - 1];
                            pauseSelection = (byte) (gridColumns * gridRows);
                            effect = null;
                            pairsFound = (byte) Engine.randomInt(10);
                            snapshot = Engine.loadImage("/15", 0 + pairsFound);

                            leftLabels = new Gauge[pauseSelection];
                            int idx = 0;
                            // On lower difficulties the hidden cell is always the last one, and
                            // from difficulty 3 it is random.
                            hintTimer = (byte) (keyRepeat >= 3 ? Engine.randomInt((int) pauseSelection) : pauseSelection - 1);

                            // Create one card per grid cell.
                            for (int r = 0; r < gridRows; r++) {
                                for (int c = 0; c < gridColumns; c++) {
                                    // Cards are created in row-major order, each told its own
                                    // column and row before shuffling.
                                    leftLabels[idx] = new Gauge(1, (byte) c, (byte) r, snapshot);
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
                            leftLabels[hintTimer].visible = false;
                            hintIndex = hintTimer;

                            // markers refers to the same card objects as leftLabels, not copies.
                            // The hidden card goes on layer -21 and the others on -22.
                            rightLabels = new Gauge[pauseSelection];
                            for (int i = 0; i < pauseSelection; i++) {
                                rightLabels[i] = leftLabels[i];
                                add(leftLabels[i], i == hintTimer ? -21 : -22);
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
                            selectedIndex = -1;

                            // Size the panel to fit the card grid.
                            gridWidth = (short) Engine.min(footerX, snapshot.getWidth());
                            gridHeight = (short) Engine.min(footerY, snapshot.getHeight());

                            cellWidth = (short) (gridWidth / gridColumns);
                            cellHeight = (short) (gridHeight / gridRows);

                            gridWidth = (short) (cellWidth * gridColumns);
                            gridHeight = (short) (cellHeight * gridRows);

                            hintBox.width = cellWidth;
                            ((Entity) hintBox).height = cellHeight;

                            // The leftover area beyond the whole-cell board, plus one, is passed
                            // to setSize.
                            setSize(footerX - gridWidth + 1, footerY - gridHeight + 1);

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
                                    leftLabels[idx].position.x = gridX + c * cellWidth;
                                    leftLabels[idx].position.y = gridY + r * cellHeight;
                                    leftLabels[idx].width = cellWidth;
                                    ((Entity) leftLabels[idx]).height = cellHeight;
                                    idx++;
                                }
                            }

                            switch (selectedIndex) {
                                case 6:
                                    effect.moveBetween(
                                            new Point(gridX + hintTimer % gridColumns * cellWidth,
                                                    gridY + hintTimer / gridRows * cellHeight),
                                            new Point(gridX + effectFrame % gridColumns * cellWidth,
                                                    gridY + effectFrame / gridRows * cellHeight));
                                    break;
                                case 7:
                                    if (effect != null) {
                                        effect.moveBetween(
                                                new Point(gridX + effectFrame % gridColumns * cellWidth,
                                                        gridY + effectFrame / gridRows * cellHeight),
                                                new Point(gridX + hintTimer % gridColumns * cellWidth,
                                                        gridY + hintTimer / gridRows * cellHeight));
                                    }
                                    break;
                                default:
                                    break;
                            }

                            Engine.setActions((byte) 2, (byte) -1);
                            break;
                        }

                        case 3: {
                            scoreSaved = false;
                            rankTimer = 0;
                            targetX = 0;
                            targetY = 0;

                            initHud(false, false, 0, 0);
                            String pairLabel = Engine.getString(5);
                            tooltipBox.setText(pairLabel);

                            // Pair grid size per difficulty. pauseSelection must be even for every card
                            // to get a partner, and at most 36 because there are only 18 faces.
                            gridColumns = shapesPerLevel[keyRepeat - 1];
                            gridRows = colorsPerLevel[keyRepeat - 1];
                            pauseSelection = (byte) (gridColumns * gridRows);
                            questionTimer = 0;
                            engine.fadeIn();
                            selectedIndex = -1;
                            pauseShown = true;
                            questionBox = new Gauge(0, 0);
                            footerBox = new Gauge(0, 0);
                            footerBox.start();
                            answerBoxes = new Gauge[pauseSelection];

                            // The 18 face ids are shuffled, and the first pauseSelection/2 of them are
                            // each placed twice. Example: a 16-card grid uses 8 faces.
                            byte[] faces = new byte[18];
                            for (byte face = 0; face < 18; face++) {
                                faces[face] = face;
                            }
                            shuffle(faces, 18);

                            // Each face appears twice on the board.
                            byte[] layout = new byte[pauseSelection];
                            for (byte pair = 0; pair < pauseSelection >> 1; pair++) {
                                layout[pair * 2] = faces[pair];
                                layout[pair * 2 + 1] = faces[pair];
                            }
                            // The second shuffle scatters the pairs across the board.
                            shuffle(layout, pauseSelection);

                            for (byte card = 0; card < pauseSelection; card++) {
                                byte face = layout[card];
                                // Each card is built from the pair sheet with its face index and
                                // the shared front and back colours.
                                answerBoxes[card] = new Gauge(7, targetSheet, face, Gauge.colorA, Gauge.colorB);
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
                            fadeEffect = new Sprite(0, 500, true);
                            Engine.sequencer = new Sequencer(Engine.buttonSheet, 0, 0);
                            computeLayout();
                            break;
                        }

                        case 4:
                            // The board is prepared before it is arranged, so arrangement works on
                            // its final content.
                            startGame();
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
                            scoreSaved = false;
                            rankTimer = 0;

                            initHud(false, false, 0, 0);
                            String title = messageText;
                            tooltipBox.setText(title);

                            // Stage boards always run at difficulty 5, and this value stays in
                            // keyRepeat after the stage.
                            keyRepeat = 5;
                            nameBox = new Gauge(0, 0);
                            nameBox.start();
                            messageVisible = true;
                            selectedIndex = 0;
                            engine.fadeIn();

                            // Uses the same centring and 5-pixel shrink as the scroll view layout,
                            // with the stage bars filling the top and right strips.
                            stage.width = Engine.min(footerX, stage.contentWidth);
                            ((Entity) stage).height = Engine.min(footerY, stage.contentHeight);
                            stage.position.x = engine.halfSize.x - (stage.width >> 1);
                            stage.position.y = (boxBottom + 1 + boxRight - ((Entity) stage).height >> 1) + 5;
                            ((Entity) stage).height -= 5;
                            stage.width -= 5;
                            stage.layout();
                            setBounds(stage.position.x - boxLeft - 1, boxTop - (stage.position.x + stage.width),
                                    stage.position.y - boxRight - 1, boxBottom - (stage.position.y + ((Entity) stage).height));
                            messageBox.setRect(stage.position.x, boxRight, stage.width, 5);
                            titleBox.setRect(boxTop + 1, stage.position.y, 5, ((Entity) stage).height);
                            stage.resetView();
                            Engine.setActions((byte) 2, (byte) -1);
                            break;
                        }

                        default:
                            break;
                    }
                    // Runs after every difficulty branch, including the default that builds
                    // nothing.
                    layout();
                    break;

                case 8:
                    achievementMenu = new MenuList(true, Engine.menuSprite, (byte) 1, false, (byte) 1);
                    soundItem = achievementMenu.addItem(Engine.getString(137));
                    vibrationItem = achievementMenu.addItem(Engine.getString(138));
                    musicItem = achievementMenu.addItem(Engine.getString(160));
                    // The extra entry needs the engine to allow it and the main state's previous
                    // state not to be 3. languageItem is nulled otherwise.
                    if (engine.hasPending() && Engine.currentScene.idleTimer != 3) {
                        languageItem = achievementMenu.addItem(Engine.getString(140));
                    } else {
                        languageItem = null;
                    }

                    // The options menu always opens with optionIndex 0, before layout and the
                    // screen switch.
                    optionIndex = 0;
                    achievementMenu.applyLayout();
                    Engine.setActions((byte) 0, (byte) 1);
                    break;

                case 9:
                    initLayout();
                    break;

                case 10:
                    Engine.setActions((byte) -1, (byte) -1);
                    // Entering this state restarts the idle tick count.
                    dragEndX = 0;
                    break;

                case 11: {
                    if (scrollPosition == 0) {
                        initStage();
                        engine.playSound(2);
                        break;
                    }
                    if (scrollPosition == 1) {
                        initStage();
                        // The screen is switched only when no animation is running, but the level
                        // sound always plays for exit reason 1.
                        if (!cloudsMoving) {
                            Engine.setActions((byte) 0, (byte) 1);
                        }
                        openScreen(scrollPhase);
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
                    // to 0, so without a later change this sets selectedIndex to 1.
                    if (unlockCount > 0 && unlockShown < unlockCount) {
                        selectedIndex = 0;
                        // With attempts left, selectedIndex is set to 0 and sound 15 plays.
                        engine.playSoundEffect(15);
                        break;
                    }
                    selectedIndex = 1;
                    break;
                }

                default:
                    break;
            }
        }
    }

/**
 * Keeps the inherited update step reachable privately (its phase byte and list item are
 * MenuScreen's subState and hardItem).
 */

	// Calls the superclass implementation directly, bypassing any override here.
	private void superProcess(int value) {
		super.update(value);
	}

}
