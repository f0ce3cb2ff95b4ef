/**
 * Runs a step-by-step loader and the mode and level selection menus. setState records a target
 * screen, a loading plan (nextMode) and a last step (lapCount), then enters screen 10; each call
 * to advanceLoadStep does one step of that plan and raises resultCode until it passes lapCount,
 * when the target screen is set. The menu keeps its state in static fields (currentMode,
 * currentLevel, selectedItem, listY, gold): initLevelSelect prepares them, renderLevelSelect draws
 * them and handleInput2 changes them, either starting a level or queuing a new loading plan.
 * updateTransition and paintFrame2 page through text and then hand over to handleNextStep, while
 * retain and release share a static holder count.
 */
public final class GameScreen extends ScreenBase implements Tickable {

    private Panel primaryPanel;
    static Font commonSprite;
    private byte phase;
    private boolean paused;
    public Font backButton;
    private Font barA;
    public Font bestMoves;
    public Font arrowSprite;
    public Font cursorSprite;
    private Point firstPoint;
    private Point secondPoint;
    private Point thirdPoint;
    private Point fourthPoint;
    /**
     * Step of the text-page sequence in updateTransition: 0 shows pages, 1 starts the closing
     * message for one call, 2 plays it until done.
     */
    public int phase2;
    private boolean confirmed;
    private Point fifthPoint;
    private Point sixthPoint;
    public boolean isActive;
    private Panel secondaryPanel;
    private String[] itemLabels;
    private static int frameCounter = 0;
    private Arrow pointerArrow;
    private static String dialogText = "";
    private String endMessage;
    private Point[] cursorPoints;
    private static int focusIndex = -1;
    private int bestScore;
    private int cursorX;
    private int cursorY;
    private int scrollX;
    private int scrollY;
    private static int defaultStep = 1;
    private static short[] delays = {1200, 800, 600, 400, 300};
    private short timerValue;
    private short[] bulletX;
    private short[] bulletY;
    private Sprite[] cards;
    private Font glyphSprite;
    private Item[] items;
    private String message;
    private Button buttonLevel;
    private Button[] buttonGroup;
    private Sprite[] messages;
    private Font cardGraphics;
    private int selectedIndex;
    private Font boardSprite;
    private String statusText;
    private long startTime;
    private Sprite[] effects;
    private short[] offsets;
    private boolean timerRunning;
    private Arrow progressBar;
    private byte subPhase;
    private Font indicatorSprite;
    private String bannerText;
    private Canvas highlightColor;
    private byte difficulty2;
    private Sprite animTimerA;
    private Sprite animTimerB;
    private String hintText;
    private static int[] highScores;
    private byte difficulty3;
    public static byte gameType;
    private int[] scoreCounts;
    public GameView gameCanvas;
    public static Font highlightSpriteShared;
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
    private int nextMode;
    private int targetScreen;
    /**
     * Current step of the loading plan; advanceLoadStep raises it by one for each finished step,
     * including steps with no work.
     */
    private int resultCode;
    /**
     * Last step of the plan: the screen switches once resultCode exceeds it, so lapCount 5 runs
     * steps 0 through 5.
     */
    private int lapCount;
    private static Font bitmapA;
    private static Font bitmapB;
    /**
     * Set by initLevelSelect; while false, handleInput2 only clears the softkeys and ignores
     * input.
     */
    private static boolean menuReady;
    private static int animTick;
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
     * Selected row in the level list, kept between 0 and gold by the up and down keys.
     */
    private static int selectedItem;
    /**
     * Highest level row that may be chosen in the level list; rows above it are drawn with a lock
     * marker.
     */
    private static int gold;
    /**
     * Progress inside the newest unlocked mode; copied into gold and selectedItem when that mode
     * is opened.
     */
    public static int playTime;
    private static boolean isDemo;
    /**
     * When set, initLevelSelect moves the selection to the newest unlocked mode once and clears
     * the flag.
     */
    private static boolean isSoundEnabled;
    private static int mapWidth;
    /**
     * Active menu view: 0 is the mode list, 1 the level list of currentMode, 2 the confirm dialog
     * over the mode list.
     */
    static int currentLevel;
    /**
     * Highest unlocked mode; the down key stops at it and every later mode gets a lock marker.
     */
    public static int keyCode;
    private static Sprite cursorArrow;
    private static Sprite checkSprite;
    /**
     * Indexed by currentMode to choose the track passed to selectTrack when the level list loads.
     */
    private static byte[] keyMap;
    /**
     * Four rows per mode, found at currentMode * 4 + row; column 0 picks the row title and both
     * columns go to startLevel.
     */
    private static int[][] levelData;
    /**
     * When set, handleNextStep restores the selection from the saved progress instead of opening
     * the level list directly.
     */
    private boolean isAnimating;
    private static String exitUrl;
    private static Game gameEngine;
    public static Font bgSprite;
    public static int currentScreen;
    /**
     * Holder count shared by retain and release; the constructor resets it to 0.
     */
    private static int highestLevel;
    /**
     * Indexed by currentMode for the title bar text and the closing message.
     */
    private static String[] buttonLabels;
    private boolean closing;

    // Runs one step of the loading plan chosen by setState; switches screen once the plan is done.
    private void advanceLoadStep() {
        // Any input state but 0 makes renderLevelSelect repaint the whole screen instead of only
        // the strip at y 170.
        Game.inputState = 1;
        // Plan 0 works on steps 0, 1, 2 and 5; steps 3 and 4 only count, so the plan still needs
        // its full number of calls.
        if (nextMode == 0) {
            switch (resultCode) {
                case 0:
                    Game.messages = Game.infoText;
                    break;
                case 1:
                    Game.openPack("/9");
                    Game.backgroundPanel = Game.loadSprite(0, 5);
                    Game.bannerTile = Game.loadSprite(5, 8);
                    Game.initSprites();
                    barA = Game.loadSprite(9, 12);
                    Game.closePack();
                    break;
                case 2:
                    Game.openPack("/10");
                    bestMoves = Game.loadSprite(1, 20);
                    Game.closePack();
                    break;
                case 5:
                    Game.finishLoading();
                    break;
            }
            // Raised even for steps without a case, so each empty step costs one call.
            resultCode++;
        } else if (nextMode == 7) {
            switch (resultCode) {
                case 0:
                    Platform.init(GloftWALL.instance, gameEngine, 176, 204);
                    break;
                case 1:
                    Game.openPack("/10");
                    Game.cellGrid = Game.loadSprite(4, 17);
                    arrowSprite = Game.loadSprite(2, 21);
                    cursorSprite = Game.loadSprite(3, 22);
                    Game.closePack();
                    // Built after the pack is closed, from the grid sprite loaded earlier in this
                    // same step.
                    Game.cursorPoints = new Arrow(Game.cellGrid, 0, 0);
                    break;
                case 2:
                    gameEngine.loadResources();
                    break;
                case 3:
                    Game.openPack("/1");
                    // Only table 0 is kept; tables 1 and 2 are read in order but their results are
                    // not stored.
                    Game.timeLimits = (int[]) Game.readTable(0);
                    Game.readTable(1);
                    Game.readTable(2);
                    Game.closePack();
                    break;
                case 4:
                    gameEngine.loadSettings();
                    break;
                case 5:
                    Game.openPack("/8");
                    bgSprite = Game.loadSprite(1, 0);
                    Game.closePack();
                    break;
                case 6:
                    // exitUrl is kept for exitToMain, which passes it to Platform.request.
                    exitUrl = Game.getText(206);
                    dialogText = Game.getText(239);
                    break;
            }
            resultCode++;
        } else if (nextMode == 1) {
            // Each game type has its own short plan whose last working step hands a list of ids to
            // preloadSounds.
            if (gameType == 0) {
                switch (resultCode) {
                    case 0:
                        Game.openPack("/9");
                        glyphSprite = Game.loadSprite(4, 4);
                        Game.closePack();
                        break;
                    case 1:
                        // Needs glyphSprite from step 0, so the steps must run in order; the
                        // animation is set up with index 0 and -1.
                        progressBar = new Arrow(glyphSprite, 0, 0);
                        progressBar.setAnimation(0, -1);
                        break;
                    case 2:
                        // Kept in highScores, the same field the other game types fill before
                        // their own preloadSounds call.
                        highScores = new int[]{8, 23, 31};
                        gameEngine.preloadSounds(highScores);
                        break;
                }
                resultCode++;
            } else if (gameType == 1) {
                switch (resultCode) {
                    case 0:
                        Game.openPack("/9");
                        Game.closePack();
                        break;
                    case 1:
                        Game.openPack("/10");
                        cardGraphics = Game.loadSprite(5, 18);
                        Game.closePack();
                        break;
                    case 2:
                        highScores = new int[]{1, 28};
                        gameEngine.preloadSounds(highScores);
                        break;
                }
                resultCode++;
            } else if (gameType == 2) {
                switch (resultCode) {
                    case 0:
                        Game.openPack("/9");
                        boardSprite = Game.loadSprite(2, 2);
                        progressBar = new Arrow(boardSprite, 0, 0);
                        progressBar.setAnimation(0, -1);
                        Game.closePack();
                        break;
                    case 1:
                        highScores = new int[]{1, 34, 26};
                        gameEngine.preloadSounds(highScores);
                        break;
                }
                resultCode++;
            } else if (gameType == 3) {
                switch (resultCode) {
                    case 0:
                        // This plan leaves the pack open after step 0 and closes it only in step
                        // 1.
                        Game.openPack("/9");
                        indicatorSprite = Game.loadSprite(1, 3);
                        progressBar = new Arrow(indicatorSprite, 0, 0);
                        progressBar.setAnimation(0, -1);
                        break;
                    case 1:
                        Game.closePack();
                        break;
                    case 2:
                        highScores = new int[]{8, 19, 24, 32, 33};
                        gameEngine.preloadSounds(highScores);
                        break;
                }
                resultCode++;
            } else if (gameType >= 4 && gameType <= 10) {
                // Game types 4 to 10 share one plan; this switch only picks the hint text, the two
                // ids for preloadSoundPair and the theme id.
                int hsId = -1, hsId2 = -1, themeId = -1;
                switch (gameType) {
                    case 4:
                        hintText = Game.getText(23);
                        hsId = 35;
                        hsId2 = 37;
                        themeId = 7;
                        break;
                    case 5:
                        hintText = Game.getText(24);
                        hsId = 38;
                        hsId2 = 39;
                        themeId = 6;
                        break;
                    case 6:
                        hintText = Game.getText(25);
                        hsId = 40;
                        hsId2 = 41;
                        themeId = 0;
                        break;
                    case 7:
                        hintText = Game.getText(26);
                        hsId = 42;
                        hsId2 = 43;
                        themeId = 5;
                        break;
                    case 8:
                        hintText = Game.getText(27);
                        hsId = 44;
                        hsId2 = 45;
                        themeId = 4;
                        break;
                    case 9:
                        hintText = Game.getText(28);
                        hsId = 46;
                        hsId2 = 47;
                        themeId = 3;
                        break;
                    case 10:
                        hintText = Game.getText(32);
                        hsId = 57;
                        hsId2 = 58;
                        themeId = 9;
                        break;
                }
                // A step that is not finished yet is repeated on the next call.
                loadStep:
                {
                    switch (resultCode) {
                        case 0:
                            // The shared highlight sprite is loaded only when difficulty2 is 6.
                            if (difficulty2 == 6) {
                                Game.openPack("/9");
                                highlightSpriteShared = Game.loadSprite(3, 14);
                                Game.closePack();
                            }
                            break;
                        case 1:
                            gameEngine.preloadSoundPair(hsId, hsId2, true, 11);
                            break;
                        case 2:
                            // Steps 3 to 7 all call into gameCanvas, so this step must run before
                            // them.
                            gameCanvas = GameView.create(difficulty2, difficulty3);
                            System.gc();
                            break;
                        case 3:
                            gameCanvas.prepare();
                            break;
                        case 4:
                            gameCanvas.loadGraphics();
                            break;
                        case 5:
                            gameCanvas.loadLayout();
                            break;
                        case 6:
                            // A false result from loadTiles leaves the labelled block early and
                            // skips the increment, so step 6 runs again on the next call until it
                            // reports true; loadObjects in step 7 works the same way.
                            if (!gameCanvas.loadTiles()) break loadStep;
                            break;
                        case 7:
                            if (!gameCanvas.loadObjects()) break loadStep;
                            break;
                        case 8:
                            // Steps 9, 10 and 11 have no work and only count towards the last
                            // step.
                            animTimerA = new Sprite(2, true, (byte) 0, (byte) 12);
                            animTimerB = new Sprite(2, false, (byte) 0);
                            gameCanvas.addSprite(animTimerA);
                            gameCanvas.addSprite(animTimerB);
                            break;
                        case 12:
                            // The theme id chosen above comes first; for gameType 4 the list is
                            // {7, 17, 18, 27}.
                            highScores = new int[]{themeId, 17, 18, 27};
                            gameEngine.preloadSounds(highScores);
                            break;
                    }
                    resultCode++;
                }
            }
        } else if (nextMode == 2) {
            switch (resultCode) {
                case 1:
                    // Only missing sprites are loaded, because plan 7 may already have filled
                    // arrowSprite and cursorSprite.
                    if (backButton == null) {
                        Game.openPack("/9");
                        backButton = Game.loadSprite(8, 11);
                        Game.closePack();
                    }
                    if (arrowSprite == null || cursorSprite == null) {
                        Game.openPack("/10");
                        arrowSprite = Game.loadSprite(2, 21);
                        cursorSprite = Game.loadSprite(3, 22);
                        Game.closePack();
                    }
                    break;
                case 3:
                    Game.openPack("/8");
                    bgSprite = Game.loadSprite(1, 0);
                    Game.closePack();
                    break;
            }
            resultCode++;
        } else if (nextMode == 3) {
            switch (resultCode) {
                // Step 3 opens the pack every time but loads bitmapA only once; bitmapA is kept
                // across visits.
                case 3:
                    Game.openPack("/4");
                    if (bitmapA == null) {
                        bitmapA = Game.loadSprite(0, 23);
                    }
                    Game.closePack();
                    break;
                case 4:
                    // The level-list bitmap and track are loaded only when currentLevel is already
                    // 1, so callers set the view before calling setState.
                    if (currentLevel == 1) {
                        Game.openPack("/4");
                        bitmapB = Game.loadSprite(1, 26);
                        Game.closePack();
                        gameEngine.selectTrack(keyMap[currentMode]);
                    }
                    break;
            }
            resultCode++;
        } else if (nextMode == 4) {
            switch (resultCode) {
                case 2:
                    if (bgSprite == null) {
                        Game.openPack("/8");
                        bgSprite = Game.loadSprite(1, 0);
                        Game.closePack();
                    }
                    break;
            }
            resultCode++;
        }
        // With enterMenu's lapCount 10, the call that runs step 10 raises resultCode to 11 and
        // switches the screen in the same call, which makes eleven calls.
        if (resultCode > lapCount) {
            Game.setScreen(targetScreen);
            // Music 2 is started only for target screens 9 and 2.
            if (targetScreen == 9 || targetScreen == 2) {
                gameEngine.playMusic(2);
            }
        }
    }

    /**
     * Sets the screen to switch to, the loading plan and its last step, then enters the loading screen.
     * When screen 11 is both the current and the target screen, the screen is changed in place.
     */
    private void setState(int targetScreen, int nextMode, int lapCount) {
        // The plan fields must be set before the screen changes, since advanceLoadStep reads them
        // on each step.
        this.targetScreen = targetScreen;
        this.nextMode = nextMode;
        this.lapCount = lapCount;
        if (targetScreen == currentScreen && currentScreen == 11) {
            Game.changeScreen(10, true, false);
        } else {
            Game.setScreen(10);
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
        if (isSoundEnabled) {
            currentMode = keyCode;
            isSoundEnabled = false;
        }

        Game.messages.setPalette(0);
        // The softkeys are cleared here; handleInput2 sets them again for the mode list.
        Game.setSoftkeys((byte) -1, (byte) -1);
        animTick = 23;
        // Puts the selected row at y 102; for currentMode 2 this gives 102 - 88 = 14, and the row
        // sits at 14 + 88.
        listY = 102 - 44 * currentMode;
        if (cursorArrow == null) {
            // Both sprites are created once and kept for later visits; handleInput2 updates them
            // with each key.
            cursorArrow = new Sprite(8, (short) 20, (short) 1000, null, Game.messages, new Canvas(0xffffff), true, (byte) 0x10);
            cursorArrow.start();
            checkSprite = new Sprite(8, (short) 20, (short) 1000, null, Game.messages, new Canvas(0xffffff), true, (byte) 0x10);
            checkSprite.start();
        }
        // Only on the very first visit, with no progress and only mode 0 unlocked, is the demo
        // message shown, and input then waits for it.
        if (playTime == 0 && keyCode == 0 && currentLevel == 0) {
            isDemo = true;
            gameEngine.showMessage(Game.getText(61), true, 11);
        }
        menuReady = true;
    }

    // Draws the mode list (with its confirm dialog) or the level list of the selected mode.
    private static void renderLevelSelect(Painter painter) {
        // Input state 0 limits drawing to the strip at y 170 to 190.
        if (Game.inputState == 0) {
            painter.setClip(0, 170, 176, 20);
        }
        if (currentLevel == 0 || currentLevel == 2) {
            // Clamps the list offset to between -104 and 24; for currentMode 6 the start value 102
            // - 264 = -162 becomes -104.
            if (listY > 24) {
                listY = 24;
            }
            if (listY < -104) {
                listY = -104;
            }
            if (Game.inputState != 0) {
                painter.setClip(0, 0, 176, 204);
            }
            painter.setColor(0x2E537D);
            painter.fillRect(0, 0, 176, 204);
            bitmapA.drawFrame(Game.graphics, 0, 10, 0, 0, 0, 0);
            bitmapA.drawFrame(Game.graphics, 0, 153, 0, 0, 0, 0);
            bitmapA.drawFrame(Game.graphics, 12, animTick, listY, 0, 0, 0);
            // Draws the highlight on the selected row, 44 pixels below the list top for each mode.
            bitmapA.drawFrame(Game.graphics, 14, animTick, listY + currentMode * 44, 0, 0, 0);
            painter.setColor(0x00000000);
            // Modes that are still locked get a marker.
            for (int i = 0; i < 7; ++i) {
                // With keyCode 2, rows 3 to 6 get the lock marker.
                if (i > keyCode) {
                    bitmapA.drawFrame(Game.graphics, 13, 88, listY + 22 + 44 * i, 0, 0, 0);
                }
            }
            // The title bar is filled after the list so that scrolled rows never show under it.
            painter.fillRect(0, 0, 176, 20);
            Game.messages.drawString(painter.graphics, Game.getText(23 + currentMode), 88, 10, 3);
            // In view 2 the confirm dialog is drawn over the mode list.
            if (currentLevel == 2) {
                gameEngine.drawConfirm();
            }
        } else if (currentLevel == 1) {
            bitmapB.drawFrame(Game.graphics, 0, 0, 0, 0, 0, 0);
            bitmapA.drawFrame(Game.graphics, 2 + currentMode, animTick, 20, 0, 0, 0);
            bitmapA.drawFrame(Game.graphics, 1, 10, 20, 0, 0, 0);
            bitmapA.drawFrame(Game.graphics, 1, 153, 20, 0, 0, 0);
            bitmapB.drawFrame(Game.graphics, 3, 0, 60, 0, 0, 0);
            Game.getText(156);
            for (int j = 0; j < 4; ++j) {
                String title;
                // Row currentMode * 4 + j of levelData; mode 1, row 2 reads row 6.
                switch (levelData[(currentMode * 4) + j][0]) {
                    case 0:
                        title = Game.getText(2);
                        break;
                    case 1:
                        title = Game.getText(4);
                        break;
                    case 2:
                        title = Game.getText(5);
                        break;
                    case 3:
                        title = Game.getText(6);
                        break;
                    default:
                        title = Game.getText(156);
                        break;
                }
                // Palette 1 marks the selected row and palette 0 is restored right after, so later
                // text draws with the default.
                if (j == selectedItem) {
                    Game.messages.setPalette(1);
                } else {
                    Game.messages.setPalette(0);
                }
                Game.messages.drawString(painter.graphics, title, 40, 75 + (j * 20), 20);
                Game.messages.setPalette(0);
                if (j == selectedItem) {
                    bitmapB.drawFrame(Game.graphics, 1, 25, 79 + (j * 20), 0, 0, 0);
                }
                // Rows above gold get a lock marker; with gold 1, rows 2 and 3 are marked.
                if (j > gold) {
                    bitmapB.drawFrame(Game.graphics, 2, 24, 78 + (j * 20), 0, 0, 0);
                }
            }
        }
        // The title bar is drawn again after either view, so it is always on top.
        painter.fillRect(0, 0, 176, 20);
        Game.messages.drawString(painter.graphics, buttonLabels[currentMode], 88, 10, 3);
        // In the demo, state 0 draws only the softkey label in the bottom strip, while other
        // states draw the full message.
        if (isDemo) {
            if (Game.inputState == 0) {
                gameEngine.drawSoftkey(Game.graphics, Game.getText(209), 90, 184, 3);
            } else {
                gameEngine.drawMessage(painter);
            }
        }

    }

    /**
     * Decides where to go after the text pages. Modes below 6 open the level list, or with
     * isAnimating set and no progress, go to screen 13 with view 0. Mode 6 goes through the save
     * check. With isAnimating set, the selection is first restored from playTime and keyCode and
     * the flag is cleared.
     */
    private void handleNextStep() {
        if (currentMode < 6) {
            if (isAnimating) {
                selectedItem = playTime;
                currentMode = keyCode;
                if (selectedItem != 0) {
                    currentLevel = 1;
                    enterMenu();
                } else {
                    currentLevel = 0;
                    if (currentScreen != 13) {
                        Game.setScreen(13);
                    }
                }
                isAnimating = false;
            } else {
                currentLevel = 1;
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
        if (!Game.checkSave()) {
            setState(9, 2, 5);
            focusIndex = 2;
            return;
        } else {
            currentLevel = 0;
            enterMenu();
        }
    }

    // Handles keys on the mode list, the level list and the confirm dialog.
    private void handleInput2(int key) {
        // Any key press switches to input state 1, which makes the next frame a full repaint.
        if (Game.lastKey() != -1) {
            Game.inputState = 1;
        }
        if (!menuReady) {
            Game.setSoftkeys((byte) -1, (byte) -1);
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
        // Both cursor sprites get every key once they exist.
        if (cursorArrow != null) {
            cursorArrow.update(key);
            checkSprite.update(key);
        }
        if (currentLevel == 0) {
            Game.setSoftkeys((byte) 0, (byte) 1);
            if (Game.debugKeys) {
                if (Game.debugUnlockAll()) {
                    keyCode = 6;
                }
                // Debug path: unlocks one more mode, selects it and resets its progress; menuReady
                // is cleared, so further input waits until initLevelSelect runs again.
                if (Game.debugUnlockNext() && keyCode < 6) {
                    currentMode = ++keyCode;
                    playTime = 0;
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
            if (Game.isKeyPressed(1) && currentMode > 0) {
                currentMode--;
                if (listY + 44 * currentMode < 102) {
                    listY += 44;
                }
            }
            // Down stops at keyCode, so locked modes can't be selected, and scrolls in the same
            // way when the row would fall below y 102.
            if (Game.isKeyPressed(2) && currentMode < keyCode) {
                currentMode++;
                if (listY + 44 * currentMode > 102) {
                    listY -= 44;
                }
            }
            // Keys 18, 5 and 11 all confirm.
            if (Game.isKeyPressed(18) || Game.isKeyPressed(5) || Game.isKeyPressed(11)) {
                gameEngine.playSound(22);
                // Mode 6 has no level list; it starts row 0 of its group directly.
                if (currentMode == 6) {
                    selectedItem = 0;
                    startLevel((byte) levelData[(currentMode << 2) + selectedItem][0], false, (byte) levelData[(currentMode << 2) + selectedItem][1]);
                } else {
                    // currentLevel is set to 1 before setState, so step 4 of plan 3 loads the
                    // level-list bitmap and track.
                    currentLevel = 1;
                    gameEngine.stopSound();
                    setState(11, 3, 10);
                    // In the newest mode only the rows up to the saved progress are open; earlier
                    // modes open all four rows, so gold is 3.
                    if (currentMode == keyCode) {
                        gold = playTime;
                        selectedItem = playTime;
                        if (selectedItem != 0) {
                        }
                    } else {
                        gold = 3;
                        selectedItem = 0;
                    }
                }
            }
            // The back key opens the confirm dialog and switches to view 2, where the next calls
            // read its result.
            if (Game.isKeyPressed(19)) {
                gameEngine.showConfirm(Game.getText(234), gameEngine.confirmOptions);
                currentLevel = 2;
            }
        } else if (currentLevel == 1) {
            // Debug path: opens and selects one more row, up to row 3.
            if (Game.debugKeys && Game.debugUnlockNext() && playTime < 3) {
                gold++;
                selectedItem = ++playTime;
            }
            if (Game.isKeyPressed(18) || Game.isKeyPressed(5) || Game.isKeyPressed(11)) {
                gameEngine.playSound(22);
                startLevel((byte) levelData[(currentMode << 2) + selectedItem][0], false, (byte) levelData[(currentMode << 2) + selectedItem][1]);
            }
            // Back returns to the mode list and drops bitmapB; step 4 of plan 3 loads it again the
            // next time a level list is opened.
            if (Game.isKeyPressed(19)) {
                currentLevel = 0;
                bitmapB = null;
                try {
                    gameEngine.stopSound();
                    gameEngine.playSound(20);
                    gameEngine.playMusic(2);
                    Thread.sleep(50L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (Game.isKeyPressed(1) && selectedItem > 0) {
                selectedItem--;
            }
            // The selection can't go past gold, so locked rows can't be chosen.
            if (Game.isKeyPressed(2) && selectedItem < gold) {
                selectedItem++;
            }
        } else if (currentLevel == 2) {
            int input;
            // -1 means no answer yet. Answer 0 queues plan 2 towards screen 4 with input state 2,
            // and any other answer closes the dialog.
            if ((input = gameEngine.getConfirmResult()) != -1) {
                if (input == 0) {
                    Game.inputState = 2;
                    gameEngine.playSound(20);
                    setState(4, 2, 5);
                } else {
                    currentLevel = 0;
                }
            } else if (Game.isKeyPressed(19)) {
                currentLevel = 0;
            }
        }
    }

    /**
     * Sends exitUrl to Platform.request, clears the pending action, shuts the engine down and then
     * changes to screen 12, in that order.
     */
    private static void exitToMain() {
        Platform.request(exitUrl, 0);
        Game.pendingAction = 0;
        gameEngine.shutdown();
        Game.changeScreen(12, true, false);
    }

    // Steps through the text pages, then shows the closing message and leaves when it is done.
    private void updateTransition(int key) {
        // Effects are updated on every call, whatever the phase.
        updateEffects(key);
        if (Game.lastKey() != -1) {
            Game.inputState = 1;
        }
        switch (phase2) {
            case 0:
                if (Game.isKeyPressed(11) || Game.isKeyPressed(5)) {
                    // With choiceCount 3, pages 0, 1 and 2 are shown; a key press on page 2 moves
                    // to phase 1 and runs handleNextStep right away.
                    if (choiceIndex < choiceCount - 1) {
                        choiceIndex++;
                        gameEngine.playSound(15);
                    } else {
                        phase2 = 1;
                        handleNextStep();
                    }
                }
                break;
            case 1:
                // Phase 1 lasts one call: it builds the closing text from text 228 and the mode
                // label and starts the message.
                gameEngine.playSound(30);
                String str2 = new StringBuffer().append(Game.getText(228)).append(buttonLabels[currentMode]).toString();
                gameEngine.showMessage(str2, true, 11);
                gameEngine.startMessage();
                phase2 = 2;
                break;
            case 2:
                gameEngine.updateMessage();
                // Input state 2 is set once the message stops animating, and it goes back to 1
                // when the message is done.
                if (!gameEngine.isMessageAnimating()) {
                    Game.inputState = 2;
                }
                if (gameEngine.isMessageDone()) {
                    Game.inputState = 1;
                    // A finished mode goes through the save check, and any other mode returns to
                    // the menu.
                    if (Game.isModeFinished(currentMode)) {
                        enterSaveCheck();

                    } else {
                        enterMenu();
                    }
                }
                break;
        }
    }

    // Draws the text pages or the closing message.
    private void paintFrame2(Painter painter) {
        // The whole screen is cleared with the size reported by the engine before the background
        // is drawn.
        painter.setColor(0x2A4A7A);
        painter.fillRect(0, 0, gameEngine.screenSize.width, gameEngine.screenSize.height);
        drawBackground(painter);
        // Phase 1 draws only the background, since it lasts a single call.
        switch (phase2) {
            case 0:
                drawPendingChoice();
                gameEngine.drawSoftkey(Game.graphics, Game.getText(209), 90, 196, 3);
                break;
            case 2:
                gameEngine.drawMessage(painter);
                gameEngine.drawMessageArrow(Game.graphics);
                break;
        }
    }

    /**
     * Resets the static holder count to 0 and stores the engine instance in the static gameEngine,
     * which the static menu methods use.
     */
    public GameScreen() {
        super(true);
        new Canvas(2771578);
        new Canvas(8949239);
        new Canvas(13159927);
        new Canvas();
        confirmed = false;
        isActive = false;
        endMessage = null;
        cursorPoints = new Point[11];
        bulletX = new short[6];
        bulletY = new short[10];
        new Button();
        cards = new Sprite[9];
        message = "";
        buttonLevel = new Button();
        new Button();
        buttonGroup = new Button[3];
        statusText = "";
        startTime = 0L;
        offsets = new short[2];
        timerRunning = false;
        subPhase = 0;
        bannerText = "";
        highlightColor = new Canvas();
        scoreCounts = new int[2];
        choiceOrder = new int[18];
        choiceCount = 0;
        choiceIndex = 0;
        finished = false;
        closing = false;
        highestLevel = 0;
        gameEngine = Game.getInstance();
    }

    /**
     * Adds one holder; each call needs a matching release before resources are freed.
     */
    public static void retain() {
        highestLevel++;
    }

    // Frees the screen once the last holder releases it.
    public final void release() {
        // The resources are freed and the screen disposed when the count falls to 0 or below, so a
        // release without a retain frees them at once.
        if (--highestLevel <= 0) {
            releaseResources();
            dispose();
        }
    }

}
