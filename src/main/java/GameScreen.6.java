/**
 * Runs a step-by-step loader and the mode and level selection menus. setState records a target
 * screen, a loading plan (loadPlan) and a last step (lastStep), then enters screen 10; each call
 * to advanceLoadStep does one step of that plan and raises planStep until it passes lastStep,
 * when the target screen is set. The menu keeps its state in static fields (currentMode,
 * menuView, selectedItem, listY, lastOpenRow): initLevelSelect prepares them, renderLevelSelect draws
 * them and updateLevelSelect changes them, either starting a level or queuing a new loading plan.
 * updateTransition and paintEndPages page through text and then hand over to handleNextStep, while
 * retain and release share a static holder count.
 */
public final class GameScreen extends Screen implements GameTables {

    private MenuList menu;
    static SpriteFrame titleSheet;
    private byte phase;
    private boolean paused;
    public SpriteFrame headerSheet;
    private SpriteFrame smallSheet;
    public SpriteFrame iconSheet;
    public SpriteFrame arrowSheet;
    public SpriteFrame buttonSheet;
    private MenuItem firstItem;
    private MenuItem secondItem;
    private MenuItem thirdItem;
    private MenuItem fourthItem;
    /**
     * Step of the text-page sequence in updateTransition: 0 shows pages, 1 starts the closing
     * message for one call, 2 plays it until done.
     */
    public int playState;
    private boolean confirmed;
    private MenuItem fifthItem;
    private MenuItem sixthItem;
    public boolean isActive;
    private MenuList helpMenu;
    private String[] itemLabels;
    private static int frameCounter = 0;
    private Sequencer pointerArrow;
    private static String dialogText = "";
    private String endMessage;
    private MenuItem[] optionItems;
    private static int focusIndex = -1;
    private int bestScore;
    private int cursorX;
    private int cursorY;
    private int scrollX;
    private int scrollY;
    private static int defaultStep = 1;
    private static short[] delays = {1200, 800, 600, 400, 300};
    private short timerValue;
    private short[] boardCells;
    private short[] boardMarks;
    private Gauge[] cards;
    private SpriteFrame boardSheet;
    private Cell[] cells;
    private String resultText;
    private Point cellPos;
    private Point[] points;
    private Gauge[] messages;
    private SpriteFrame cardGraphics;
    private int selectedIndex;
    private SpriteFrame boardSprite;
    private String statusText;
    private long startTime;
    private Gauge[] effects;
    private short[] offsets;
    private boolean timerRunning;
    private Sequencer progressBar;
    private byte subPhase;
    private SpriteFrame indicatorSprite;
    private String bannerText;
    private Color highlightColor;
    private byte levelIndex;
    private Gauge topScrollBar;
    private Gauge sideScrollBar;
    private String levelTitle;
    private static int[] soundIds;
    private byte difficulty;
    public static byte gameType;
    private int[] scoreCounts;
    public LevelScene scene;
    public static SpriteFrame highlightSpriteShared;
    private int[] choiceOrder;
    /**
     * Number of text pages; choiceIndex runs from 0 up to choiceCount - 1 before the sequence
     * moves on.
     */
    private int choiceCount;
    private int choiceIndex;
    private boolean finished;
    /**
     * Loading plan followed by advanceLoadStep, one of 0, 7, 1, 2, 3 or 4; plan 1 branches further
     * on gameType.
     */
    private int loadPlan;
    private int targetScreen;
    /**
     * Current step of the loading plan; advanceLoadStep raises it by one for each finished step,
     * including steps with no work.
     */
    private int planStep;
    /**
     * Last step of the plan: the screen switches once planStep exceeds it, so lastStep 5 runs
     * steps 0 through 5.
     */
    private int lastStep;
    private static SpriteFrame modeListSheet;
    private static SpriteFrame levelListSheet;
    /**
     * Set by initLevelSelect; while false, updateLevelSelect only clears the softkeys and ignores
     * input.
     */
    private static boolean menuReady;
    private static int listX;
    /**
     * Vertical offset of the mode list. Rows are 44 pixels apart, and the code tries to keep the
     * selected row at y 102.
     */
    private static int listY;
    private static int scrollOffset;
    /**
     * Selected mode, from 0 to 6; it picks the title label and the group of four rows in
     * levelData.
     */
    static int currentMode;
    /**
     * Selected row in the level list, kept between 0 and lastOpenRow by the up and down keys.
     */
    private static int selectedItem;
    /**
     * Highest level row that may be chosen in the level list; rows above it are drawn with a lock
     * marker.
     */
    private static int lastOpenRow;
    /**
     * Progress inside the newest unlocked mode; copied into lastOpenRow and selectedItem when that mode
     * is opened.
     */
    public static int modeProgress;
    private static boolean isDemo;
    /**
     * When set, initLevelSelect moves the selection to the newest unlocked mode once and clears
     * the flag.
     */
    private static boolean jumpToNewestMode;
    private static int mapWidth;
    /**
     * Active menu view: 0 is the mode list, 1 the level list of currentMode, 2 the confirm dialog
     * over the mode list.
     */
    static int menuView;
    /**
     * Highest unlocked mode; the down key stops at it and every later mode gets a lock marker.
     */
    public static int lastUnlockedMode;
    private static Gauge firstLabel;
    private static Gauge secondLabel;
    /**
     * Indexed by currentMode to choose the track passed to selectTrack when the level list loads.
     */
    private static byte[] modeTracks;
    /**
     * Four rows per mode, found at currentMode * 4 + row; column 0 picks the row title and both
     * columns go to startLevel.
     */
    private static int[][] levelData;
    /**
     * When set, handleNextStep restores the selection from the saved progress instead of opening
     * the level list directly.
     */
    private boolean restoreSelection;
    private static String exitUrl;
    private static Engine gameEngine;
    public static SpriteFrame bgSprite;
    public static int currentScreen;
    /**
     * Holder count shared by retain and release; the constructor resets it to 0.
     */
    private static int holdCount;
    /**
     * Indexed by currentMode for the title bar text and the closing message.
     */
    private static String[] modeTitles;
    private boolean closing;

    // Runs one step of the loading plan chosen by setState; switches screen once the plan is done.
    private void advanceLoadStep() {
        // Any input state but 0 makes renderLevelSelect repaint the whole screen instead of only
        // the strip at y 170.
        Engine.inputState = 1;
        // Plan 0 works on steps 0, 1, 2 and 5; steps 3 and 4 only count, so the plan still needs
        // its full number of calls.
        if (loadPlan == 0) {
            switch (planStep) {
                case 0:
                    Engine.messages = Engine.infoText;
                    break;
                case 1:
                    Engine.openResource("/9");
                    Engine.backgroundPanel = Engine.createSprite(0, 5);
                    Engine.bannerTile = Engine.createSprite(5, 8);
                    Engine.initSprites();
                    smallSheet = Engine.createSprite(9, 12);
                    Engine.closeResource();
                    break;
                case 2:
                    Engine.openResource("/10");
                    iconSheet = Engine.createSprite(1, 20);
                    Engine.closeResource();
                    break;
                case 5:
                    Engine.finishLoading();
                    break;
            }
            // Raised even for steps without a case, so each empty step costs one call.
            planStep++;
        } else if (loadPlan == 7) {
            switch (planStep) {
                case 0:
                    Platform.init(GloftWALL.instance, gameEngine, 176, 204);
                    break;
                case 1:
                    Engine.openResource("/10");
                    Engine.buttonSheet = Engine.createSprite(4, 17);
                    arrowSheet = Engine.createSprite(2, 21);
                    buttonSheet = Engine.createSprite(3, 22);
                    Engine.closeResource();
                    // Built after the pack is closed, from the grid sprite loaded earlier in this
                    // same step.
                    Engine.sequencer = new Sequencer(Engine.buttonSheet, 0, 0);
                    break;
                case 2:
                    gameEngine.loadResources();
                    break;
                case 3:
                    Engine.openResource("/1");
                    // Only table 0 is kept; tables 1 and 2 are read in order but their results are
                    // not stored.
                    Engine.timeLimits = (int[]) Engine.loadObject(0);
                    Engine.loadObject(1);
                    Engine.loadObject(2);
                    Engine.closeResource();
                    break;
                case 4:
                    gameEngine.loadSettings();
                    break;
                case 5:
                    Engine.openResource("/8");
                    bgSprite = Engine.createSprite(1, 0);
                    Engine.closeResource();
                    break;
                case 6:
                    // exitUrl is kept for exitToMain, which passes it to Platform.request.
                    exitUrl = Engine.getString(206);
                    dialogText = Engine.getString(239);
                    break;
            }
            planStep++;
        } else if (loadPlan == 1) {
            // Each game type has its own short plan whose last working step hands a list of ids to
            // loadSoundFlags.
            if (gameType == 0) {
                switch (planStep) {
                    case 0:
                        Engine.openResource("/9");
                        boardSheet = Engine.createSprite(4, 4);
                        Engine.closeResource();
                        break;
                    case 1:
                        // Needs boardSheet from step 0, so the steps must run in order; the
                        // animation is set up with index 0 and -1.
                        progressBar = new Sequencer(boardSheet, 0, 0);
                        progressBar.play(0, -1);
                        break;
                    case 2:
                        // Kept in soundIds, the same field the other game types fill before
                        // their own loadSoundFlags call.
                        soundIds = new int[]{8, 23, 31};
                        gameEngine.loadSoundFlags(soundIds);
                        break;
                }
                planStep++;
            } else if (gameType == 1) {
                switch (planStep) {
                    case 0:
                        Engine.openResource("/9");
                        Engine.closeResource();
                        break;
                    case 1:
                        Engine.openResource("/10");
                        cardGraphics = Engine.createSprite(5, 18);
                        Engine.closeResource();
                        break;
                    case 2:
                        soundIds = new int[]{1, 28};
                        gameEngine.loadSoundFlags(soundIds);
                        break;
                }
                planStep++;
            } else if (gameType == 2) {
                switch (planStep) {
                    case 0:
                        Engine.openResource("/9");
                        boardSprite = Engine.createSprite(2, 2);
                        progressBar = new Sequencer(boardSprite, 0, 0);
                        progressBar.play(0, -1);
                        Engine.closeResource();
                        break;
                    case 1:
                        soundIds = new int[]{1, 34, 26};
                        gameEngine.loadSoundFlags(soundIds);
                        break;
                }
                planStep++;
            } else if (gameType == 3) {
                switch (planStep) {
                    case 0:
                        // This plan leaves the pack open after step 0 and closes it only in step
                        // 1.
                        Engine.openResource("/9");
                        indicatorSprite = Engine.createSprite(1, 3);
                        progressBar = new Sequencer(indicatorSprite, 0, 0);
                        progressBar.play(0, -1);
                        break;
                    case 1:
                        Engine.closeResource();
                        break;
                    case 2:
                        soundIds = new int[]{8, 19, 24, 32, 33};
                        gameEngine.loadSoundFlags(soundIds);
                        break;
                }
                planStep++;
            } else if (gameType >= 4 && gameType <= 10) {
                // Game types 4 to 10 share one plan; this switch only picks the hint text, the two
                // ids for setupStrings and the theme id.
                int firstTextId = -1, lastTextId = -1, themeId = -1;
                switch (gameType) {
                    case 4:
                        levelTitle = Engine.getString(23);
                        firstTextId = 35;
                        lastTextId = 37;
                        themeId = 7;
                        break;
                    case 5:
                        levelTitle = Engine.getString(24);
                        firstTextId = 38;
                        lastTextId = 39;
                        themeId = 6;
                        break;
                    case 6:
                        levelTitle = Engine.getString(25);
                        firstTextId = 40;
                        lastTextId = 41;
                        themeId = 0;
                        break;
                    case 7:
                        levelTitle = Engine.getString(26);
                        firstTextId = 42;
                        lastTextId = 43;
                        themeId = 5;
                        break;
                    case 8:
                        levelTitle = Engine.getString(27);
                        firstTextId = 44;
                        lastTextId = 45;
                        themeId = 4;
                        break;
                    case 9:
                        levelTitle = Engine.getString(28);
                        firstTextId = 46;
                        lastTextId = 47;
                        themeId = 3;
                        break;
                    case 10:
                        levelTitle = Engine.getString(32);
                        firstTextId = 57;
                        lastTextId = 58;
                        themeId = 9;
                        break;
                }
                // A step that is not finished yet is repeated on the next call.
                loadStep:
                {
                    switch (planStep) {
                        case 0:
                            // The shared highlight sprite is loaded only when levelIndex is 6.
                            if (levelIndex == 6) {
                                Engine.openResource("/9");
                                highlightSpriteShared = Engine.createSprite(3, 14);
                                Engine.closeResource();
                            }
                            break;
                        case 1:
                            gameEngine.setupStrings(firstTextId, lastTextId, true, 11);
                            break;
                        case 2:
                            // Steps 3 to 7 all call into scene, so this step must run before
                            // them.
                            scene = LevelScene.create(levelIndex, difficulty);
                            System.gc();
                            break;
                        case 3:
                            scene.prepare();
                            break;
                        case 4:
                            scene.loadGraphics();
                            break;
                        case 5:
                            scene.loadLayout();
                            break;
                        case 6:
                            // A false result from loadTiles leaves the labelled block early and
                            // skips the increment, so step 6 runs again on the next call until it
                            // reports true; loadObjects in step 7 works the same way.
                            if (!scene.loadTiles()) break loadStep;
                            break;
                        case 7:
                            if (!scene.loadObjects()) break loadStep;
                            break;
                        case 8:
                            // Steps 9, 10 and 11 have no work and only count towards the last
                            // step.
                            topScrollBar = new Gauge(2, true, (byte) 0, (byte) 12);
                            sideScrollBar = new Gauge(2, false, (byte) 0);
                            scene.addSprite(topScrollBar);
                            scene.addSprite(sideScrollBar);
                            break;
                        case 12:
                            // The theme id chosen above comes first; for gameType 4 the list is
                            // {7, 17, 18, 27}.
                            soundIds = new int[]{themeId, 17, 18, 27};
                            gameEngine.loadSoundFlags(soundIds);
                            break;
                    }
                    planStep++;
                }
            }
        } else if (loadPlan == 2) {
            switch (planStep) {
                case 1:
                    // Only missing sprites are loaded, because plan 7 may already have filled
                    // arrowSheet and buttonSheet.
                    if (headerSheet == null) {
                        Engine.openResource("/9");
                        headerSheet = Engine.createSprite(8, 11);
                        Engine.closeResource();
                    }
                    if (arrowSheet == null || buttonSheet == null) {
                        Engine.openResource("/10");
                        arrowSheet = Engine.createSprite(2, 21);
                        buttonSheet = Engine.createSprite(3, 22);
                        Engine.closeResource();
                    }
                    break;
                case 3:
                    Engine.openResource("/8");
                    bgSprite = Engine.createSprite(1, 0);
                    Engine.closeResource();
                    break;
            }
            planStep++;
        } else if (loadPlan == 3) {
            switch (planStep) {
                // Step 3 opens the pack every time but loads modeListSheet only once; modeListSheet is kept
                // across visits.
                case 3:
                    Engine.openResource("/4");
                    if (modeListSheet == null) {
                        modeListSheet = Engine.createSprite(0, 23);
                    }
                    Engine.closeResource();
                    break;
                case 4:
                    // The level-list bitmap and track are loaded only when menuView is already
                    // 1, so callers set the view before calling setState.
                    if (menuView == 1) {
                        Engine.openResource("/4");
                        levelListSheet = Engine.createSprite(1, 26);
                        Engine.closeResource();
                        gameEngine.selectTrack(modeTracks[currentMode]);
                    }
                    break;
            }
            planStep++;
        } else if (loadPlan == 4) {
            switch (planStep) {
                case 2:
                    if (bgSprite == null) {
                        Engine.openResource("/8");
                        bgSprite = Engine.createSprite(1, 0);
                        Engine.closeResource();
                    }
                    break;
            }
            planStep++;
        }
        // With enterMenu's lastStep 10, the call that runs step 10 raises planStep to 11 and
        // switches the screen in the same call, which makes eleven calls.
        if (planStep > lastStep) {
            Engine.setScene(targetScreen);
            // Music 2 is started only for target screens 9 and 2.
            if (targetScreen == 9 || targetScreen == 2) {
                gameEngine.playSound(2);
            }
        }
    }

    /**
     * Sets the screen to switch to, the loading plan and its last step, then enters the loading screen.
     * When screen 11 is both the current and the target screen, the screen is changed in place.
     */
    private void setState(int targetScreen, int loadPlan, int lastStep) {
        // The plan fields must be set before the screen changes, since advanceLoadStep reads them
        // on each step.
        this.targetScreen = targetScreen;
        this.loadPlan = loadPlan;
        this.lastStep = lastStep;
        if (targetScreen == currentScreen && currentScreen == 11) {
            Engine.changeScene(10, true, false);
        } else {
            Engine.setScene(10);
        }
    }

    // Loads and opens the mode and level selection screen.
    private void enterMenu() {
        // Plan 3 with last step 10: steps 3 and 4 load the menu bitmaps and the remaining steps
        // only count.
        setState(11, 3, 10);
    }

    // Prepares the mode and level selection screen.
    private static void initLevelSelect() {
        // Moves the selection to the newest unlocked mode once, when the flag is set.
        if (jumpToNewestMode) {
            currentMode = lastUnlockedMode;
            jumpToNewestMode = false;
        }

        Engine.messages.setPalette(0);
        // The softkeys are cleared here; updateLevelSelect sets them again for the mode list.
        Engine.setActions((byte) -1, (byte) -1);
        listX = 23;
        // Puts the selected row at y 102; for currentMode 2 this gives 102 - 88 = 14, and the row
        // sits at 14 + 88.
        listY = 102 - 44 * currentMode;
        if (firstLabel == null) {
            // Both sprites are created once and kept for later visits; updateLevelSelect updates them
            // with each key.
            firstLabel = new Gauge(8, (short) 20, (short) 1000, null, Engine.messages, new Color(0xffffff), true, (byte) 0x10);
            firstLabel.start();
            secondLabel = new Gauge(8, (short) 20, (short) 1000, null, Engine.messages, new Color(0xffffff), true, (byte) 0x10);
            secondLabel.start();
        }
        // Only on the very first visit, with no progress and only mode 0 unlocked, is the demo
        // message shown, and input then waits for it.
        if (modeProgress == 0 && lastUnlockedMode == 0 && menuView == 0) {
            isDemo = true;
            gameEngine.setupText(Engine.getString(61), true, 11);
        }
        menuReady = true;
    }

    // Draws the mode list (with its confirm dialog) or the level list of the selected mode.
    private static void renderLevelSelect(Painter painter) {
        // Input state 0 limits drawing to the strip at y 170 to 190.
        if (Engine.inputState == 0) {
            painter.setClipRect(0, 170, 176, 20);
        }
        if (menuView == 0 || menuView == 2) {
            // Clamps the list offset to between -104 and 24; for currentMode 6 the start value 102
            // - 264 = -162 becomes -104.
            if (listY > 24) {
                listY = 24;
            }
            if (listY < -104) {
                listY = -104;
            }
            if (Engine.inputState != 0) {
                painter.setClipRect(0, 0, 176, 204);
            }
            painter.setColor(0x2E537D);
            painter.fillRect(0, 0, 176, 204);
            modeListSheet.paintFrame(Engine.graphicsContext, 0, 10, 0, 0, 0, 0);
            modeListSheet.paintFrame(Engine.graphicsContext, 0, 153, 0, 0, 0, 0);
            modeListSheet.paintFrame(Engine.graphicsContext, 12, listX, listY, 0, 0, 0);
            // Draws the highlight on the selected row, 44 pixels below the list top for each mode.
            modeListSheet.paintFrame(Engine.graphicsContext, 14, listX, listY + currentMode * 44, 0, 0, 0);
            painter.setColor(0x00000000);
            // Modes that are still locked get a marker.
            for (int i = 0; i < 7; ++i) {
                // With lastUnlockedMode 2, rows 3 to 6 get the lock marker.
                if (i > lastUnlockedMode) {
                    modeListSheet.paintFrame(Engine.graphicsContext, 13, 88, listY + 22 + 44 * i, 0, 0, 0);
                }
            }
            // The title bar is filled after the list so that scrolled rows never show under it.
            painter.fillRect(0, 0, 176, 20);
            Engine.messages.drawString(painter.graphics, Engine.getString(23 + currentMode), 88, 10, 3);
            // In view 2 the confirm dialog is drawn over the mode list.
            if (menuView == 2) {
                gameEngine.drawOptions();
            }
        } else if (menuView == 1) {
            levelListSheet.paintFrame(Engine.graphicsContext, 0, 0, 0, 0, 0, 0);
            modeListSheet.paintFrame(Engine.graphicsContext, 2 + currentMode, listX, 20, 0, 0, 0);
            modeListSheet.paintFrame(Engine.graphicsContext, 1, 10, 20, 0, 0, 0);
            modeListSheet.paintFrame(Engine.graphicsContext, 1, 153, 20, 0, 0, 0);
            levelListSheet.paintFrame(Engine.graphicsContext, 3, 0, 60, 0, 0, 0);
            Engine.getString(156);
            for (int j = 0; j < 4; ++j) {
                String title;
                // Row currentMode * 4 + j of levelData; mode 1, row 2 reads row 6.
                switch (levelData[(currentMode * 4) + j][0]) {
                    case 0:
                        title = Engine.getString(2);
                        break;
                    case 1:
                        title = Engine.getString(4);
                        break;
                    case 2:
                        title = Engine.getString(5);
                        break;
                    case 3:
                        title = Engine.getString(6);
                        break;
                    default:
                        title = Engine.getString(156);
                        break;
                }
                // Palette 1 marks the selected row and palette 0 is restored right after, so later
                // text draws with the default.
                if (j == selectedItem) {
                    Engine.messages.setPalette(1);
                } else {
                    Engine.messages.setPalette(0);
                }
                Engine.messages.drawString(painter.graphics, title, 40, 75 + (j * 20), 20);
                Engine.messages.setPalette(0);
                if (j == selectedItem) {
                    levelListSheet.paintFrame(Engine.graphicsContext, 1, 25, 79 + (j * 20), 0, 0, 0);
                }
                // Rows above lastOpenRow get a lock marker; with lastOpenRow 1, rows 2 and 3 are marked.
                if (j > lastOpenRow) {
                    levelListSheet.paintFrame(Engine.graphicsContext, 2, 24, 78 + (j * 20), 0, 0, 0);
                }
            }
        }
        // The title bar is drawn again after either view, so it is always on top.
        painter.fillRect(0, 0, 176, 20);
        Engine.messages.drawString(painter.graphics, modeTitles[currentMode], 88, 10, 3);
        // In the demo, state 0 draws only the softkey label in the bottom strip, while other
        // states draw the full message.
        if (isDemo) {
            if (Engine.inputState == 0) {
                gameEngine.drawBlinkingLabel(Engine.graphicsContext, Engine.getString(209), 90, 184, 3);
            } else {
                gameEngine.renderPanel(painter);
            }
        }

    }

    /**
     * Decides where to go after the text pages. Modes below 6 open the level list, or with
     * restoreSelection set and no progress, go to screen 13 with view 0. Mode 6 goes through the save
     * check. With restoreSelection set, the selection is first restored from modeProgress and lastUnlockedMode and
     * the flag is cleared.
     */
    private void handleNextStep() {
        if (currentMode < 6) {
            if (restoreSelection) {
                selectedItem = modeProgress;
                currentMode = lastUnlockedMode;
                if (selectedItem != 0) {
                    menuView = 1;
                    enterMenu();
                } else {
                    menuView = 0;
                    if (currentScreen != 13) {
                        Engine.setScene(13);
                    }
                }
                restoreSelection = false;
            } else {
                menuView = 1;
                enterMenu();
            }
        } else {
            enterSaveCheck();
        }
    }

    /**
     * When checkSave returns false, it queues plan 2 with last step 5 towards screen 9 and sets
     * focusIndex to 2; otherwise it returns to the mode list through enterMenu.
     */
    private void enterSaveCheck() {
        if (!Engine.checkSave()) {
            setState(9, 2, 5);
            focusIndex = 2;
            return;
        } else {
            menuView = 0;
            enterMenu();
        }
    }

    // Handles keys on the mode list, the level list and the confirm dialog.
    private void updateLevelSelect(int key) {
        // Any key press switches to input state 1, which makes the next frame a full repaint.
        if (Engine.findPressedKey() != -1) {
            Engine.inputState = 1;
        }
        if (!menuReady) {
            Engine.setActions((byte) -1, (byte) -1);
            return;
        }
        // While the demo message shows, all keys are ignored; the demo ends on the first call
        // after isMessageDone reports true.
        if (isDemo) {
            if (gameEngine.isMessageDone()) {
                isDemo = false;
                return;
            }
            return;
        }
        // Both labels get every key once they exist.
        if (firstLabel != null) {
            firstLabel.update(key);
            secondLabel.update(key);
        }
        if (menuView == 0) {
            Engine.setActions((byte) 0, (byte) 1);
            if (Engine.debugKeys) {
                if (Engine.debugUnlockAll()) {
                    lastUnlockedMode = 6;
                }
                // Debug path: unlocks one more mode, selects it and resets its progress; menuReady
                // is cleared, so further input waits until initLevelSelect runs again.
                if (Engine.debugUnlockNext() && lastUnlockedMode < 6) {
                    currentMode = ++lastUnlockedMode;
                    modeProgress = 0;
                    selectedItem = 0;
                    menuReady = false;
                    if ((scrollOffset = ((int[]) null)[currentMode << 1] - 88) < 0) {
                        scrollOffset = 0;
                    }
                    if (scrollOffset > 0) {
                        scrollOffset = -scrollOffset;
                    }
                    if (scrollOffset < 176 - mapWidth) {
                        scrollOffset = 176 - mapWidth;
                    }
                }
            }
            // Up moves one mode back and scrolls the list by one row if the selected row would
            // rise above y 102; from listY 14 and mode 2 to 1, 14 + 44 = 58 < 102, so listY
            // becomes 58.
            if (Engine.isKeyPressed(1) && currentMode > 0) {
                currentMode--;
                if (listY + 44 * currentMode < 102) {
                    listY += 44;
                }
            }
            // Down stops at lastUnlockedMode, so locked modes can't be selected, and scrolls in the same
            // way when the row would fall below y 102.
            if (Engine.isKeyPressed(2) && currentMode < lastUnlockedMode) {
                currentMode++;
                if (listY + 44 * currentMode > 102) {
                    listY -= 44;
                }
            }
            // Keys 18, 5 and 11 all confirm.
            if (Engine.isKeyPressed(18) || Engine.isKeyPressed(5) || Engine.isKeyPressed(11)) {
                gameEngine.playSoundEffect(22);
                // Mode 6 has no level list; it starts row 0 of its group directly.
                if (currentMode == 6) {
                    selectedItem = 0;
                    startLevel((byte) levelData[(currentMode << 2) + selectedItem][0], false, (byte) levelData[(currentMode << 2) + selectedItem][1]);
                } else {
                    // menuView is set to 1 before setState, so step 4 of plan 3 loads the
                    // level-list bitmap and track.
                    menuView = 1;
                    gameEngine.stopAudio();
                    setState(11, 3, 10);
                    // In the newest mode only the rows up to the saved progress are open; earlier
                    // modes open all four rows, so lastOpenRow is 3.
                    if (currentMode == lastUnlockedMode) {
                        lastOpenRow = modeProgress;
                        selectedItem = modeProgress;
                        if (selectedItem != 0) {
                        }
                    } else {
                        lastOpenRow = 3;
                        selectedItem = 0;
                    }
                }
            }
            // The back key opens the confirm dialog and switches to view 2, where the next calls
            // read its result.
            if (Engine.isKeyPressed(19)) {
                gameEngine.setupOptionList(Engine.getString(234), gameEngine.confirmOptions);
                menuView = 2;
            }
        } else if (menuView == 1) {
            // Debug path: opens and selects one more row, up to row 3.
            if (Engine.debugKeys && Engine.debugUnlockNext() && modeProgress < 3) {
                lastOpenRow++;
                selectedItem = ++modeProgress;
            }
            if (Engine.isKeyPressed(18) || Engine.isKeyPressed(5) || Engine.isKeyPressed(11)) {
                gameEngine.playSoundEffect(22);
                startLevel((byte) levelData[(currentMode << 2) + selectedItem][0], false, (byte) levelData[(currentMode << 2) + selectedItem][1]);
            }
            // Back returns to the mode list and drops levelListSheet; step 4 of plan 3 loads it again the
            // next time a level list is opened.
            if (Engine.isKeyPressed(19)) {
                menuView = 0;
                levelListSheet = null;
                try {
                    gameEngine.stopAudio();
                    gameEngine.playSoundEffect(20);
                    gameEngine.playSound(2);
                    Thread.sleep(50L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (Engine.isKeyPressed(1) && selectedItem > 0) {
                selectedItem--;
            }
            // The selection can't go past lastOpenRow, so locked rows can't be chosen.
            if (Engine.isKeyPressed(2) && selectedItem < lastOpenRow) {
                selectedItem++;
            }
        } else if (menuView == 2) {
            int answer;
            // -1 means no answer yet. Answer 0 queues plan 2 towards screen 4 with input state 2,
            // and any other answer closes the dialog.
            if ((answer = gameEngine.selectMenuItem()) != -1) {
                if (answer == 0) {
                    Engine.inputState = 2;
                    gameEngine.playSoundEffect(20);
                    setState(4, 2, 5);
                } else {
                    menuView = 0;
                }
            } else if (Engine.isKeyPressed(19)) {
                menuView = 0;
            }
        }
    }

    /**
     * Sends exitUrl to Platform.request, clears the pending action, shuts the engine down and then
     * changes to screen 12, in that order.
     */
    private static void exitToMain() {
        Platform.request(exitUrl, 0);
        Engine.pendingAction = 0;
        gameEngine.shutdown();
        Engine.changeScene(12, true, false);
    }

    // Steps through the text pages, then shows the closing message and leaves when it is done.
    private void updateTransition(int key) {
        // Effects are updated on every call, whatever the phase.
        updateEffects(key);
        if (Engine.findPressedKey() != -1) {
            Engine.inputState = 1;
        }
        switch (playState) {
            case 0:
                if (Engine.isKeyPressed(11) || Engine.isKeyPressed(5)) {
                    // With choiceCount 3, pages 0, 1 and 2 are shown; a key press on page 2 moves
                    // to phase 1 and runs handleNextStep right away.
                    if (choiceIndex < choiceCount - 1) {
                        choiceIndex++;
                        gameEngine.playSoundEffect(15);
                    } else {
                        playState = 1;
                        handleNextStep();
                    }
                }
                break;
            case 1:
                // Phase 1 lasts one call: it builds the closing text from text 228 and the mode
                // label and starts the message.
                gameEngine.playSoundEffect(30);
                String closingText = new StringBuffer().append(Engine.getString(228)).append(modeTitles[currentMode]).toString();
                gameEngine.setupText(closingText, true, 11);
                gameEngine.startMessage();
                playState = 2;
                break;
            case 2:
                gameEngine.updatePanel();
                // Input state 2 is set once the message stops animating, and it goes back to 1
                // when the message is done.
                if (!gameEngine.isMessageAnimating()) {
                    Engine.inputState = 2;
                }
                if (gameEngine.isMessageDone()) {
                    Engine.inputState = 1;
                    // A finished mode goes through the save check, and any other mode returns to
                    // the menu.
                    if (Engine.isModeFinished(currentMode)) {
                        enterSaveCheck();

                    } else {
                        enterMenu();
                    }
                }
                break;
        }
    }

    // Draws the text pages or the closing message.
    private void paintEndPages(Painter painter) {
        // The whole screen is cleared with the size reported by the engine before the background
        // is drawn.
        painter.setColor(0x2A4A7A);
        painter.fillRect(0, 0, gameEngine.screenSize.width, gameEngine.screenSize.height);
        drawBackground(painter);
        // Phase 1 draws only the background, since it lasts a single call.
        switch (playState) {
            case 0:
                drawPendingChoice();
                gameEngine.drawBlinkingLabel(Engine.graphicsContext, Engine.getString(209), 90, 196, 3);
                break;
            case 2:
                gameEngine.renderPanel(painter);
                gameEngine.drawMessageArrow(Engine.graphicsContext);
                break;
        }
    }

    /**
     * Resets the static holder count to 0 and stores the engine instance in the static gameEngine,
     * which the static menu methods use.
     */
    public GameScreen() {
        super(true);
        new Color(2771578);
        new Color(8949239);
        new Color(13159927);
        new Color();
        confirmed = false;
        isActive = false;
        endMessage = null;
        optionItems = new MenuItem[11];
        boardCells = new short[6];
        boardMarks = new short[10];
        new Point();
        cards = new Gauge[9];
        resultText = "";
        cellPos = new Point();
        new Point();
        points = new Point[3];
        statusText = "";
        startTime = 0L;
        offsets = new short[2];
        timerRunning = false;
        subPhase = 0;
        bannerText = "";
        highlightColor = new Color();
        scoreCounts = new int[2];
        choiceOrder = new int[18];
        choiceCount = 0;
        choiceIndex = 0;
        finished = false;
        closing = false;
        holdCount = 0;
        gameEngine = Engine.getInstance();
    }

    /**
     * Adds one holder; each call needs a matching release before resources are freed.
     */
    public static void retain() {
        holdCount++;
    }

    // Frees the screen once the last holder releases it.
    public final void release() {
        // The resources are freed and the screen disposed when the count falls to 0 or below, so a
        // release without a retain frees them at once.
        if (--holdCount <= 0) {
            releaseScreen();
            dispose();
        }
    }

}
