/**
 * Runs every front-end screen and the built-in games from one per-frame update, branching on the
 * static currentScreen: the sound prompt, splash, title, pause menu, main menu with its sub-pages,
 * gameplay, help and about texts, options, records, a platform screen and a transition. Keys are
 * read through Engine queries. Confirmations open a yes/no dialog and clear the menu's active flag,
 * then later frames poll gameEngine.selectMenuItem() until it stops returning -1; 0 means the
 * first label. Gameplay runs state machines keyed by playState: tic-tac-toe against the computer
 * for gameType 0, delegated updates for types 1 to 3, and a shared puzzle flow through scene
 * for types 4 to 10. Screens hand off through Engine.changeScene, setState and pendingAction, which
 * the gameplay screen acts on during its next frame.
 */
public final class GameScreen extends Screen implements GameTables {
    /**
     * Menu used by both the pause screen and the main menu; its active flag is false while a
     * confirmation dialog is open, and each "no" answer sets it back to true.
     */
    private MenuList menu;
    static SpriteFrame splashLogo;
    static SpriteFrame splashImage;
    /**
     * Splash step, counting from 0 to 3; reaching 3 hands control on through setState.
     */
    private byte splashPhase;
    private Gauge splashTimer;
    /**
     * Page of the main menu that the key handlers branch on. On page 1, entry 0 leads to the level
     * list and the other entries pick a game type. Page 2 picks a level type from 4 up, page 4
     * picks a difficulty, and the pause screen only acts on page 0.
     */
    public static byte menuPage;
    /**
     * Read by the back key on the difficulty page so it returns to page 2 when this is set; page 1
     * clears it when it picks a game type.
     */
    private boolean fromLevelList;
    private byte selectedGameType;
    private byte selectedDifficulty;
    /**
     * Set by the new game entry; on the difficulty page it makes back return to page 0, and it
     * takes priority over fromLevelList.
     */
    private boolean fromNewGame;
    public SpriteFrame headerSheet;
    private SpriteFrame smallSheet;
    public SpriteFrame iconSheet;
    public SpriteFrame extraFont;
    private MenuItem playItem;
    private MenuItem levelsItem;
    private MenuItem optionsItem;
    private MenuItem recordsItem;
    private MenuItem extrasItem;
    private MenuItem helpItem;
    private MenuItem aboutItem;
    private MenuItem exitItem;
    private MenuItem linkItem;
    private MenuItem continueItem;
    private MenuItem platformItem;
    /**
     * Step of the current round's state machine. Its meaning depends on gameType, and cheat
     * sequences are only read while it is above 0.
     */
    public int playState;
    /**
     * True when the round came from the continue entry; the puzzle intro then restarts the level
     * at once and skips the first-time hint.
     */
    private boolean resumingSave;
    private MenuItem mainMenuItem;
    private MenuItem resumeItem;
    private MenuItem restartItem;
    /**
     * Pause entry confirmed last. It is kept because the dialog answer arrives on a later frame
     * and has to be routed to the action that opened the dialog.
     */
    private MenuItem selectedPauseItem;
    private MenuItem replayItem;
    private MenuItem levelSelectItem;
    private MenuItem quitToMenuItem;
    public boolean openedFromGame;
    private boolean textVisible;
    private int scrollOffset;
    /**
     * Only index 0 is read here, as the line count of the long text that sets the scroll range.
     */
    private short[] lineCounts;
    /**
     * True when help or about was opened from the main menu. It decides where back returns to, and
     * it suppresses the platform notice.
     */
    private static boolean openedFromMenu;
    private MenuList helpMenu;
    private int helpPage;
    private int helpFirstPage;
    private int helpPageCount;
    /**
     * 0 while the help topic list is shown, 1 to 3 once a topic is open; a topic pages through
     * helpPageCount pages.
     */
    private int helpCategory;
    private String[] pageTexts;
    private static int textTick = 0;
    private static int scrollStep = 0;
    private Sequencer leftArrow;
    private Sequencer rightArrow;
    public static boolean noticeVisible = false;
    private static String noticeText = "";
    private static int savedFontSpacing = 0;
    private String infoText;
    /**
     * When false, the left key on the long text does not reduce scrollOffset, but the wrap test
     * still runs.
     */
    private static boolean canScrollBack = false;
    private MenuItem soundOption;
    private MenuItem musicOption;
    private MenuItem autoRetryOption;
    private MenuItem resetOption;
    /**
     * 0 while browsing options, 1 while a yes/no answer for the selected option is awaited, 2
     * while the message shown after a progress reset is open.
     */
    private int optionsState;
    private byte auxState;
    private static int lastSelection = -1;
    private MenuItem firstRecordItem;
    private MenuItem currentRecordItem;
    private MenuItem[] recordItems;
    /**
     * Records screen step. -1 and 0 browse categories and 1 shows a category's table. 3 is the
     * sub-menu of seven record titles and 4 a table opened from it. 2 is a paged view whose back
     * key opens the about text.
     */
    private static int recordsState = -1;
    private int tableX;
    private int tableY;
    private int labelX;
    private int labelY;
    private int footerY;
    private int rowHeight;
    /**
     * Page of the shown table, starting at 1; pageArrows decides whether it may move.
     */
    private static int recordsPage = 1;
    /**
     * Bit 1 allows paging back with the up key and bit 2 paging forward with the down key; it is
     * set to 0 whenever a table view is entered or left here.
     */
    private static byte pageArrows = 0;
    private Sequencer upArrow;
    private Sequencer downArrow;
    /**
     * Score a free cell gets for lying on a line where the player already has two marks, so the
     * computer blocks. Indexed by difficultyLevel - 1, so it runs from 5 at level 1 to 500 at
     * level 5, against a random bonus of up to 3 * (10 - level).
     */
    private static short[] blockWeights = {5, 5, 10, 10, 500};
    /**
     * Score for a free cell on a line that holds exactly one mark, the computer's.
     */
    private static short[] buildWeights = {1, 1, 2, 2, 3};
    /**
     * Score for a free cell on a line that holds exactly one mark, the player's.
     */
    private static short[] counterWeights = {1, 1, 2, 2, 2};
    /**
     * Duration set on turnTimer at each turn start, indexed by difficultyLevel - 1: 1200 at level
     * 1 down to 300 at level 5.
     */
    private static short[] turnDurations = {1200, 800, 600, 400, 300};
    /**
     * Bounds for the computer's extra move delay per difficulty, passed to Engine.randomRange;
     * every level uses 160 to 350.
     */
    private static short[][] aiDelayRanges = {{160, 350}, {160, 350}, {160, 350}, {160, 350}, {160, 350}};
    /**
     * The eight lines of a 3x3 board with cells numbered row-major (cell = 3 * row + column):
     * three rows, three columns, then the two diagonals.
     */
    private static byte[][] winLines = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {0, 3, 6}, {1, 4, 7}, {2, 5, 8}, {0, 4, 8},
            {2, 4, 6}};
    private short[] moves;
    private short[] times;
    private byte turnPhase;
    /**
     * Nine tic-tac-toe cells in row-major order. State 0 is empty, 2 a mark placed this turn, 16 a
     * settled mark and 8 a cell of the winning line; states 1 and 4 are cleared to 0 after each
     * move. Owner 0 is the player, 1 the computer.
     */
    private Cell[] board;
    /**
     * Highlighted cell, 0 to 8, on the player's turn. It is -1 right after a move, which makes the
     * player's next input frame move it to the first free cell.
     */
    private byte cursorCell;
    private Gauge turnTimer;
    /**
     * Cell the computer picked at turn start; it is played when aiTimer expires.
     */
    private byte aiTarget;
    /**
     * Random delay from aiDelayRanges. aiTimer first runs for 1000 plus this value, and can be cut
     * down to this value alone.
     */
    private short aiDelay;
    private Gauge aiTimer;
    private boolean isDraw;
    private String resultText;
    private Point cellPos;
    private Point[] points;
    private static byte[] tableData;
    private int elapsedSeconds;
    private boolean timerRunning;
    private Sequencer hintArrow;
    private Gauge levelTimer;
    private byte levelIndex;
    private Gauge leftIndicator;
    private Gauge rightIndicator;
    public boolean introActive;
    private static int finalTime;
    private boolean freePlay;
    private byte difficultyLevel;
    private boolean playerWon;
    public static byte gameType;
    /**
     * Number of cheatKeysA keys matched in a row; a wrong key resets it to 0 and reaching 2 fires
     * the cheat. cheatIndexB does the same for cheatKeysB.
     */
    private static byte cheatIndexA;
    private static byte cheatIndexB;
    private static int[] cheatKeysA;
    private static int[] cheatKeysB;
    private Sprite turnAnimation;
    private byte currentPlayer;
    private Gauge gameTimer;
    public LevelScene scene;
    private static boolean cheatUsed;
    /**
     * Sum of the seven levelProgress and four bonusProgress entries, recomputed on every gameplay
     * frame. A lost tic-tac-toe round skips the retry prompt only when this is exactly 60 and the
     * round is not free play.
     */
    private static int totalProgress;
    private boolean finalShown;
    private static boolean newGameStarted;
    /**
     * Result of the last finished round; a false value, together with the progress and free-play
     * tests, decides whether the retry prompt appears.
     */
    private static boolean lastGameWon;
    /**
     * 0 when the level menu is entered through the new game entry, 1 when it is entered through
     * the pause menu's level select.
     */
    static int levelMenuMode;
    /**
     * Action the gameplay screen performs on its next frame: 1 returns to the menu, 2 restarts the
     * level, 3 resumes the engine, 0 means none.
     */
    private byte pendingAction;
    private static Engine gameEngine;
    private static MenuList activeMenu;
    /**
     * Screen that update() dispatches on: 0 sound prompt, 1 splash, 2 title, 3 pause, 4 main menu,
     * 5 to 13 the other screens.
     */
    public static int currentScreen;
    private static String[] recordTitles;
    private int previousScreen;

    /**
     * Advances the screen named by currentScreen by dt milliseconds of frame time. Each case reads
     * keys once, changes state or switches screen, and usually returns at once so that only one
     * action is taken per frame.
     */
    public final void update(int dt) {
        super.update(dt);
        switch (currentScreen) {
            case 0:
                {
                    // Sound prompt. The softkeys are set on every frame until the dialog is
                    // answered.
                    Engine.setActions((byte) 0, (byte) -1);
                    int answer;
                    if ((answer = gameEngine.selectMenuItem()) != -1) {
                        // Answer 0 turns on both music and sound and plays sound 22 as immediate
                        // feedback; any other answer turns both off.
                        if (answer == 0) {
                            gameEngine.musicEnabled = true;
                            gameEngine.soundEnabled = true;
                            gameEngine.playSoundEffect(22);
                        } else {
                            gameEngine.musicEnabled = false;
                            gameEngine.soundEnabled = false;
                        }
                        Engine.setActions((byte) -1, (byte) -1);
                        // Softkeys are cleared before leaving so that the prompt's labels do not
                        // carry over.
                        setState(2, 7, (byte) 8);
                    }
                    return;
                }
            case 1:
                {
                    // Phase 0 waits for the first timer run, phase 1 lasts exactly one frame,
                    // phase 2 waits out the 3500 set in phase 0, and phase 3 leaves.
                    switch (splashPhase) {
                        case 0:
                            // The null test allows this frame to run before the splash timer
                            // exists; phase 2 has no such test because it is only reached after
                            // this one passes.
                            if (splashTimer != null && splashTimer.isComplete()) {
                                // The same timer is reused for the second part of the splash, so
                                // its duration must be set here, before the phase moves on.
                                splashTimer.setMaximum(3500);
                                splashPhase++;
                                // redrawFlag 1 is requested here and in phase 2, at each phase
                                // change.
                                Engine.redrawFlag = 1;
                            }
                            break;
                        case 1:
                            splashPhase++;
                            break;
                        case 2:
                            if (splashTimer.isComplete()) {
                                splashPhase++;
                                Engine.redrawFlag = 1;
                            }
                            break;
                        case 3:
                            setState(0, 0, (byte) 6);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 2:
                {
                    super.update(dt);
                    // On the title screen only key 5 moves on, to the main menu screen.
                    if (Engine.isKeyPressed(5)) {
                        Engine.setScene(4);
                    }
                    return;
                }
            case 3:
                {
                    // pause menu
                    if (Engine.isEventPending(0)) {
                        gameEngine.stopAllAudio();
                    }
                    tickBackground(dt);
                    super.update(dt);
                    menu.tick(dt);
                    // Any key pressed this frame asks for a repaint (mode 1); larger changes below
                    // ask for mode 2.
                    if (Engine.findPressedKey() != -1) {
                        Engine.redrawFlag = 1;
                    }
                    Engine.setActions((byte) 0, (byte) 1);
                    // While the menu is active, keys navigate and choose. Otherwise a dialog is
                    // open and the else branch only polls its answer.
                    if (menu.active) {
                        if (Engine.isKeyPressed(1)) {
                            menu.moveUp();
                            return;
                        }
                        if (Engine.isKeyPressed(2)) {
                            menu.moveDown();
                            return;
                        }
                        // Keys 18 and 5 confirm the selected entry; key 19, checked only when
                        // neither was pressed, acts as back and resumes play.
                        if (!Engine.isKeyPressed(18) && !Engine.isKeyPressed(5)) {
                            if (Engine.isKeyPressed(19)) {
                                gameEngine.playSoundEffect(20);
                                switch (menuPage) {
                                    case 0:
                                        // Resuming sets pendingAction 3 so the gameplay screen
                                        // also calls gameEngine.resume() on its next frame, after
                                        // the softkeys saved at pause time are restored.
                                        pendingAction = 3;
                                        Engine.menuVisible = false;
                                        Engine.setActions(Engine.prevLeftAction, Engine.prevRightAction);
                                        Engine.changeScene(6, false, false);
                                        resumeGame();
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            }
                        } else {
                            gameEngine.playSoundEffect(22);
                            switch (menuPage) {
                                case 0:
                                    {
                                        MenuItem item = menu.getSelectedItem();
                                        // Stored before the branches because the confirmation
                                        // answer is handled on a later frame through this field.
                                        selectedPauseItem = item;
                                        if (item == optionsItem) {
                                            Engine.changeScene(8, true, false);
                                            break;
                                        }
                                        if (item == helpItem) {
                                            Engine.changeScene(7, false, false);
                                            initScreen(false);
                                            break;
                                        }
                                        if (item == mainMenuItem) {
                                            // Each confirmation repeats the same four steps: full
                                            // repaint, menu off, yes/no dialog with its own text,
                                            // softkeys set for the dialog.
                                            Engine.redrawFlag = 2;
                                            menu.active = false;
                                            gameEngine.setupOptionList(Engine.getString(234), gameEngine.yesNoLabels);
                                            Engine.setActions((byte) 0, (byte) -1);
                                            break;
                                        }
                                        // Tested through the stored field rather than the local
                                        // item, but both hold the same button at this point.
                                        if (selectedPauseItem == quitToMenuItem) {
                                            Engine.redrawFlag = 2;
                                            menu.active = false;
                                            gameEngine.setupOptionList(Engine.getString(236), gameEngine.yesNoLabels);
                                            Engine.setActions((byte) 0, (byte) -1);
                                            break;
                                        }
                                        if (item == resumeItem) {
                                            pendingAction = 3;
                                            Engine.menuVisible = false;
                                            Engine.setActions(Engine.prevLeftAction, Engine.prevRightAction);
                                            Engine.changeScene(6, false, false);
                                            resumeGame();
                                            break;
                                        }
                                        if (item == restartItem) {
                                            // Restart is queued as pendingAction 2 and performed
                                            // by the gameplay screen through restartLevel() on its
                                            // next frame.
                                            pendingAction = 2;
                                            Engine.changeScene(6, false, true);
                                            break;
                                        }
                                        if (item == exitItem) {
                                            Engine.redrawFlag = 2;
                                            menu.active = false;
                                            gameEngine.setupOptionList(Engine.getString(141), gameEngine.yesNoLabels);
                                            Engine.setActions((byte) 0, (byte) -1);
                                            break;
                                        }
                                        if (item == replayItem) {
                                            Engine.redrawFlag = 2;
                                            menu.active = false;
                                            gameEngine.setupOptionList(Engine.getString(216), gameEngine.yesNoLabels);
                                            Engine.setActions((byte) 0, (byte) -1);
                                            break;
                                        }
                                        if (item == levelSelectItem) {
                                            Engine.redrawFlag = 2;
                                            menu.active = false;
                                            gameEngine.setupOptionList(Engine.getString(231), gameEngine.yesNoLabels);
                                            Engine.setActions((byte) 0, (byte) -1);
                                        }
                                        return;
                                    }
                                default:
                                    return;
                            }
                        }
                    } else {
                        Engine.setActions((byte) 0, (byte) -1);
                        // -1 means the dialog is not answered yet; every branch below does nothing
                        // until a real answer arrives.
                        int answer = gameEngine.selectMenuItem();
                        // The main menu and quit entries share one handler further down; the other
                        // three confirmations each have their own branch here.
                        if (selectedPauseItem != mainMenuItem && selectedPauseItem != quitToMenuItem) {
                            if (selectedPauseItem == exitItem) {
                                if (answer != -1) {
                                    if (answer == 0) {
                                        // A "yes" on the exit entry quits the application straight
                                        // from the pause menu.
                                        GloftWALL.instance.quit();
                                        return;
                                    }
                                    menu.active = true;
                                    return;
                                }
                            } else if (selectedPauseItem == replayItem) {
                                if (answer != -1) {
                                    if (answer == 0) {
                                        // A replay restarts the round with the same gameType,
                                        // freePlay and difficultyLevel it was started with.
                                        pendingAction = 0;
                                        Engine.menuVisible = false;
                                        startGame(gameType, freePlay, difficultyLevel);
                                        return;
                                    }
                                    menu.active = true;
                                    return;
                                }
                            } else if (selectedPauseItem == levelSelectItem && answer != -1) {
                                if (answer == 0) {
                                    Engine.menuVisible = false;
                                    // levelMenuMode 1 makes enterMenu() treat the level menu as
                                    // opened from a running game, and newGameStarted is cleared
                                    // for the same reason.
                                    levelMenuMode = 1;
                                    newGameStarted = false;
                                    enterMenu();
                                    return;
                                }
                                menu.active = true;
                            }
                        } else if (answer != -1) {
                            if (answer == 0) {
                                // Both menu exits go back through setState. Only the main menu
                                // entry also clears freePlay; quit keeps it.
                                pendingAction = 1;
                                if (selectedPauseItem == mainMenuItem) {
                                    freePlay = false;
                                }
                                Engine.menuVisible = false;
                                setState(4, 2, (byte) 5);
                                return;
                            }
                            menu.active = true;
                            return;
                        }
                    }
                    return;
                }
            case 4:
                {
                    // main menu
                    Engine.menuVisible = false;
                    tickBackground(dt);
                    if (menu.active) {
                        menu.update(dt);
                        // Page 0 has no back softkey because back there does nothing but repaint;
                        // the other pages show one.
                        if (menuPage == 0) {
                            Engine.setActions((byte) 0, (byte) -1);
                        } else {
                            Engine.setActions((byte) 0, (byte) 1);
                        }
                    }
                    if (Engine.findPressedKey() != -1) {
                        Engine.redrawFlag = 1;
                    }
                    // When the cheat code is recognised, cheats are enabled and the calling thread
                    // then pauses for one second.
                    if (Engine.checkCheatCode()) {
                        Engine.cheatsEnabled = true;
                        try {
                            Thread.sleep(1000L);
                        } catch (Exception e) {}
                    }
                    // An inactive menu here can only mean the exit dialog is open; 0 quits and any
                    // other answer reactivates the menu.
                    if (!menu.active) {
                        int answer;
                        if ((answer = gameEngine.selectMenuItem()) != -1) {
                            if (answer == 0) {
                                GloftWALL.instance.quit();
                            } else {
                                menu.active = true;
                            }
                        }
                    } else if (Engine.isKeyPressed(19)) {
                        // Back plays sound 20 on every page except 0, where it only forces a
                        // repaint.
                        if (menuPage != 0) {
                            gameEngine.playSoundEffect(20);
                        }
                        Engine.redrawFlag = 2;
                        switch (menuPage) {
                            case 1:
                                {
                                    // Back from page 1 returns to the top level with entry 2
                                    // selected.
                                    setScreenMode((byte) 0);
                                    menu.select(2);
                                    break;
                                }
                            case 2:
                                setScreenMode((byte) 1);
                                break;
                            case 3:
                                setScreenMode((byte) 1);
                                break;
                            case 4:
                                // Back from the difficulty page returns to the page the choice
                                // came from. fromNewGame is tested first, so it wins when both
                                // flags are set.
                                if (fromNewGame) {
                                    setScreenMode((byte) 0);
                                    break;
                                }
                                if (fromLevelList) {
                                    setScreenMode((byte) 2);
                                    break;
                                }
                                setScreenMode((byte) 1);
                                break;
                            default:
                                break;
                        }
                    } else if (Engine.isKeyPressed(1)) {
                        menu.moveUp();
                    } else if (Engine.isKeyPressed(2)) {
                        menu.moveDown();
                    } else if (Engine.isKeyPressed(18) || Engine.isKeyPressed(5) || Engine.isKeyPressed(11)) {
                        switch (menuPage) {
                            case 0:
                                {
                                    MenuItem item;
                                    if ((item = menu.getSelectedItem()) == continueItem) {
                                        // Saved game types are stored without the offset of 4 used
                                        // for level types, so 4 is added back. Continue always
                                        // starts in free play at difficulty 3.
                                        byte savedType = (byte) (Engine.savedGameType + 4);
                                        resumingSave = true;
                                        startGame(savedType, true, (byte) 3);
                                        break;
                                    }
                                    if (item == playItem) {
                                        // A new game enters the level menu in mode 0 and marks
                                        // newGameStarted, so the later difficulty page knows to
                                        // return to page 0.
                                        fromNewGame = true;
                                        levelMenuMode = 0;
                                        newGameStarted = true;
                                        enterMenu();
                                        break;
                                    }
                                    if (item == levelsItem) {
                                        setScreenMode((byte) 1);
                                        break;
                                    }
                                    if (item == optionsItem) {
                                        Engine.changeScene(8, true, false);
                                        break;
                                    }
                                    if (item == recordsItem) {
                                        Engine.changeScene(9, true, false);
                                        break;
                                    }
                                    if (item == extrasItem) {
                                        Engine.changeScene(5, true, false);
                                        break;
                                    }
                                    if (item == linkItem) {
                                        // Both the link and platform entries stop every sound
                                        // first; the platform entry also prepares Platform before
                                        // switching to screen 12.
                                        gameEngine.stopAllAudio();
                                        exitToMain();
                                        break;
                                    }
                                    if (item == platformItem) {
                                        gameEngine.stopAllAudio();
                                        Platform.prepare();
                                        Engine.changeScene(12, true, false);
                                        break;
                                    }
                                    if (item == helpItem) {
                                        // Help and about share screen 7; initScreen(false) opens
                                        // the help topics and initScreen(true) the long about
                                        // text.
                                        openedFromMenu = true;
                                        Engine.changeScene(7, false, false);
                                        initScreen(false);
                                        break;
                                    }
                                    if (item == aboutItem) {
                                        openedFromMenu = true;
                                        Engine.changeScene(7, false, false);
                                        initScreen(true);
                                        break;
                                    }
                                    if (item == exitItem) {
                                        menu.active = false;
                                        gameEngine.setupOptionList(Engine.getString(141), gameEngine.yesNoLabels);
                                    }
                                    break;
                                }
                            case 1:
                                // On page 1, entry 0 opens the level list and entry n picks game
                                // type n - 1, leading to the difficulty page; for example entry 2
                                // picks type 1.
                                if (menu.getSelectedIndex() == 0) {
                                    setScreenMode((byte) 2);
                                    break;
                                }
                                fromLevelList = false;
                                selectedGameType = (byte) (menu.getSelectedIndex() - 1);
                                setScreenMode((byte) 4);
                                break;
                            case 2:
                                // Level list entries map to game types from 4 up, so entry 0
                                // starts type 4; levels always start in free play at difficulty 3.
                                fromLevelList = true;
                                selectedGameType = (byte) menu.getSelectedIndex();
                                selectedGameType += 4;
                                startGame(selectedGameType, true, (byte) 3);
                                break;
                            case 4:
                                // Difficulty entries count from 1, so entry 0 means difficulty 1;
                                // the result indexes the tables above as difficultyLevel - 1.
                                selectedDifficulty = (byte) (menu.getSelectedIndex() + 1);
                                startGame(selectedGameType, true, selectedDifficulty);
                                break;
                            default:
                                break;
                        }
                        gameEngine.playSoundEffect(22);
                    }
                    super.update(dt);
                    return;
                }
            case 5:
                handleInput(dt);
                return;
            case 6:
                {
                    // gameplay
                    tickBackground(dt);
                    // An unfinished dialog is updated first, and if it blocks play the rest of the
                    // frame is skipped.
                    if (!gameEngine.isDialogDone()) {
                        gameEngine.updatePanel();
                        if (Engine.dialogBlocking) {
                            return;
                        }
                    }
                    // Actions queued by the pause menu run here, one per frame. Action 1 returns
                    // at once without reaching the reset to 0.
                    if (pendingAction != 0) {
                        if (pendingAction == 1) {
                            setState(4, 2, (byte) 5);
                            return;
                        }
                        if (pendingAction == 2) {
                            restartLevel();
                        } else if (pendingAction == 3) {
                            gameEngine.resume();
                        }
                        pendingAction = 0;
                    } else if (Engine.isKeyPressed(18) && canContinue()) {
                        Engine.changeScene(3, true, false);
                        gameEngine.stopAudio();
                        Engine.redrawFlag = 2;
                    }
                    // cheat key sequences that end the current round
                    if (Engine.cheatsEnabled && !cheatUsed && playState > 0 && Engine.findPressedKey() != -1) {
                        if (cheatIndexA < 2) {
                            if (Engine.isKeyPressed(cheatKeysA[cheatIndexA])) {
                                if (++cheatIndexA == 2) {
                                    cheatUsed = true;
                                    cheatIndexA = 0;
                                    Engine.onCheatActivated();
                                    // Sequence A ends the round in the player's favour.
                                    // Tic-tac-toe gets currentPlayer 0 and playState 7, its win
                                    // path. Types 1 and 2 also get 7, type 3 gets 8, and puzzle
                                    // types 4 to 10 are marked solved with effect 0 so the normal
                                    // solved path records the result.
                                    switch (gameType) {
                                        case 0:
                                            currentPlayer = 0;
                                            playState = 7;
                                            break;
                                        case 1:
                                            playState = 7;
                                            break;
                                        case 2:
                                            playState = 7;
                                            break;
                                        case 3:
                                            playState = 8;
                                            break;
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 8:
                                        case 9:
                                        case 10:
                                            scene.currentEffect = scene.effects[0];
                                            scene.solved = true;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else {
                                cheatIndexA = 0;
                            }
                        }
                        if (cheatIndexB < 2) {
                            // Sequence B has no effect on puzzle types; tic-tac-toe gets playState
                            // 8, its draw path, types 1 and 2 also 8, and type 3 gets 10.
                            if (Engine.isKeyPressed(cheatKeysB[cheatIndexB])) {
                                if (++cheatIndexB == 2) {
                                    cheatUsed = true;
                                    cheatIndexB = 0;
                                    Engine.onCheatActivated();
                                    switch (gameType) {
                                        case 0:
                                            playState = 8;
                                            break;
                                        case 1:
                                            playState = 8;
                                            break;
                                        case 2:
                                            playState = 8;
                                            break;
                                        case 3:
                                            playState = 10;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else {
                                cheatIndexB = 0;
                            }
                        }
                    }
                    // Recomputed from zero on every frame so it always reflects the current
                    // progress arrays.
                    totalProgress = 0;
                    for (int i = 0; i < 7; i++) {
                        totalProgress += gameEngine.levelProgress[i];
                    }
                    for (int i = 0; i < 4; i++) {
                        totalProgress += gameEngine.bonusProgress[i];
                    }
                    switch (gameType) {
                        case 0:
                            {
                                // tic-tac-toe against the computer
                                Engine.redrawFlag = 2;
                                switch (playState) {
                                    case -1:
                                        // State -1 waits for the opening dialog and keeps the
                                        // clock stopped.
                                        if (gameEngine.isDialogDone()) {
                                            playState = 0;
                                            timerRunning = false;
                                        }
                                        return;
                                    case 0:
                                        // The hint is shown only the first time; after that the
                                        // game goes straight to state 3.
                                        if (!gameEngine.isHintShown(0)) {
                                            gameEngine.showHint(0);
                                            playState = 1;
                                            return;
                                        }
                                        playState = 3;
                                        return;
                                    case 1:
                                        // While the hint is open only its arrow animates, and key
                                        // 5 closes it.
                                        hintArrow.update(Engine.frameDelta);
                                        if (Engine.isKeyPressed(5)) {
                                            playState = 3;
                                        }
                                        return;
                                    case 3:
                                        // The first player alternates with difficulty:
                                        // (difficultyLevel - 1) % 2 gives 0, the player, at levels
                                        // 1, 3 and 5, and 1, the computer, at 2 and 4.
                                        currentPlayer = (byte) ((difficultyLevel - 1) % 2);
                                        Engine.setActions((byte) 2, (byte) -1);
                                        // States 3 and 4 break out of the switch into the
                                        // turn-start code below it; the others return.
                                        break;
                                    case 4:
                                        break;
                                    case 5:
                                        {
                                            timerRunning = true;
                                            short cell = -1;
                                            // The round clock keeps running on every frame of
                                            // state 5, through both players' turns.
                                            gameTimer.update(dt);
                                            elapsedSeconds = gameTimer.getFilled() / 1000;
                                            // After a move cursorCell is -1, so the player's turn
                                            // moves it to the first free cell before any key is
                                            // read.
                                            if (cursorCell < 0 && currentPlayer == 0) {
                                                cursorCell = firstFreeCell();
                                            }
                                            if (currentPlayer == 1) {
                                                aiTimer.update(dt);
                                                // The computer plays aiTarget when its timer
                                                // expires. Once the cursor sits on the target after
                                                // the first 1000, the duration drops to aiDelay,
                                                // which the elapsed time already exceeds.
                                                if (aiTimer.isComplete()) {
                                                    cell = (short) aiTarget;
                                                } else if (cursorCell == aiTarget && aiTimer.getMaximum() > aiDelay
                                                        && aiTimer.getFilled() > 1000) {
                                                    aiTimer.setMaximum(aiDelay);
                                                }
                                            } else {
                                                // The cursor keys and the four diagonal keys move on
                                                // the 3x3 grid. Key 7 moves up then left, 9 up then
                                                // right, 13 down then left and 15 down then right.
                                                // Each diagonal is refused at the column edge it
                                                // would cross.
                                                cell = -1;
                                                byte previousCursor = cursorCell;
                                                if (Engine.isKeyPressed(1) || Engine.isKeyPressed(7) && cursorCell % 3 != 0
                                                        || Engine.isKeyPressed(9) && cursorCell % 3 != 2) {
                                                    // Vertical moves add or subtract 3, which can leave
                                                    // the range 0 to 8; the range check at the end puts
                                                    // the cursor back.
                                                    cursorCell -= 3;
                                                }
                                                if (Engine.isKeyPressed(2) || Engine.isKeyPressed(13) && cursorCell % 3 != 0
                                                        || Engine.isKeyPressed(15) && cursorCell % 3 != 2) {
                                                    cursorCell += 3;
                                                }
                                                if ((Engine.isKeyPressed(3) || Engine.isKeyPressed(7) && cursorCell % 3 != 0
                                                        || Engine.isKeyPressed(13) && cursorCell % 3 != 0) && cursorCell != 3
                                                        && cursorCell != 6) {
                                                    cursorCell--;
                                                }
                                                if ((Engine.isKeyPressed(4) || Engine.isKeyPressed(9) && cursorCell % 3 != 2
                                                        || Engine.isKeyPressed(15) && cursorCell % 3 != 2) && cursorCell != 2
                                                        && cursorCell != 5) {
                                                    cursorCell++;
                                                }
                                                if (Engine.isKeyPressed(5)) {
                                                    cell = (short) cursorCell;
                                                }
                                                // A move that left the board is undone as a whole,
                                                // so the cursor never leaves 0 to 8.
                                                if (cursorCell < 0 || cursorCell > 8) {
                                                    cursorCell = previousCursor;
                                                }
                                            }
                                            if (cell >= 0) {
                                                // Only an empty cell accepts a mark. An occupied
                                                // cell sets cell back to -1, so the turn carries on
                                                // without a move.
                                                switch (board[cell].state) {
                                                    case 0:
                                                        board[cell].state = 2;
                                                        board[cell].owner = currentPlayer;
                                                        // The computer's chosen cell plays sound 23 and any
                                                        // other placed mark sound 31. Since the player's
                                                        // choice can also match aiTarget, the sound follows
                                                        // the cell, not the player.
                                                        if (cell == aiTarget) {
                                                            gameEngine.playSoundEffect(23);
                                                            break;
                                                        }
                                                        gameEngine.playSoundEffect(31);
                                                        break;
                                                    default:
                                                        cell = -1;
                                                        break;
                                                }
                                            }
                                            if (cell >= 0) {
                                                // After a valid move the cursor is cleared and state
                                                // 6 checks the board.
                                                cursorCell = -1;
                                                playState = 6;
                                            }
                                            return;
                                        }
                                    case 6:
                                        {
                                            turnTimer.update(dt);
                                            // Every mark placed this turn (state 2) becomes
                                            // settled (16), and states 1 and 4 become empty, so
                                            // the checks below can rely on state 16 alone.
                                            for (int c = 0; c < 9; c++) {
                                                switch (board[c].state) {
                                                    case 1:
                                                    case 4:
                                                        board[c].state = 0;
                                                        break;
                                                    case 2:
                                                        board[c].state = 16;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            int line = 0;
                                            while (line < 8) {
                                                // A line wins when all three cells belong to
                                                // currentPlayer and all three have the 0x10 bit of
                                                // the settled state. The bit test keeps empty cells,
                                                // whose owner may still match, from counting.
                                                if (currentPlayer != board[winLines[line][0]].owner
                                                        || currentPlayer != board[winLines[line][1]].owner
                                                        || currentPlayer != board[winLines[line][2]].owner
                                                        || (board[winLines[line][0]].state & board[winLines[line][1]].state
                                                        & board[winLines[line][2]].state & 0x10) == 0) {
                                                    line++;
                                                    continue;
                                                }
                                                Cell first = board[winLines[line][0]];
                                                Cell second = board[winLines[line][1]];
                                                // The winning cells switch to state 8 and the turn
                                                // timer gets 2000 so the line is shown before the
                                                // result.
                                                board[winLines[line][2]].state = 8;
                                                second.state = 8;
                                                first.state = 8;
                                                turnTimer.setMaximum(2000);
                                                playState = 7;
                                                break;
                                            }
                                            if (playState != 7) {
                                                // a draw when no line can be completed any more
                                                boolean blocked = false;
                                                for (int l = 0; l < 8; l++) {
                                                    int firstMarked;
                                                    if (board[winLines[l][0]].state == 16) {
                                                        firstMarked = 0;
                                                    } else {
                                                        // If neither of the line's first two cells is
                                                        // marked, the line has at most one mark and cannot
                                                        // be blocked, so the search stops here.
                                                        if (board[winLines[l][1]].state != 16) {
                                                            blocked = false;
                                                            break;
                                                        }
                                                        firstMarked = 1;
                                                    }
                                                    blocked = false;
                                                    for (int k = firstMarked + 1; k < 3; k++) {
                                                        if (board[winLines[l][k]].state == 16
                                                                && board[winLines[l][k]].owner != board[winLines[l][firstMarked]].owner) {
                                                            blocked = true;
                                                        }
                                                    }
                                                    if (!blocked) {
                                                        break;
                                                    }
                                                }
                                                if (blocked) {
                                                    gameEngine.playSound(10);
                                                    playState = 8;
                                                    return;
                                                }
                                                // No win and no draw: the other player moves, and
                                                // state 4 runs the turn start on the next frame.
                                                currentPlayer ^= 1;
                                                playState = 4;
                                                return;
                                            }
                                            return;
                                        }
                                    case 7:
                                        timerRunning = false;
                                        showMessage(Engine.getString(2));
                                        turnTimer.update(dt);
                                        if (turnTimer.isComplete()) {
                                            // When the winning line has been shown long enough,
                                            // the outcome is fixed from whoever moved last: text
                                            // 18 for the player, 19 for the computer, followed by
                                            // text 21, with music 11 or 10.
                                            playerWon = currentPlayer == 0;
                                            resultText = Engine.getString(currentPlayer != 0 ? 19 : 18) + Engine.getString(21);
                                            lastGameWon = playerWon;
                                            if (currentPlayer == 0) {
                                                gameEngine.playSound(11);
                                            } else {
                                                gameEngine.playSound(10);
                                            }
                                            playState = 9;
                                        }
                                        return;
                                    case 8:
                                        timerRunning = false;
                                        showMessage(Engine.getString(2));
                                        // A draw counts as not won, so lastGameWon is false and
                                        // the retry test below applies.
                                        isDraw = true;
                                        resultText = Engine.getString(20);
                                        lastGameWon = false;
                                        playState = 9;
                                        return;
                                    case 9:
                                        {
                                            timerRunning = false;
                                            showMessage(Engine.getString(2));
                                            // The final time is in whole seconds, because
                                            // getFilled() is divided by 1000.
                                            finalTime = gameTimer.getFilled() / 1000;
                                            recordScore();
                                            String[] lines = new String[6];
                                            lines[0] = Engine.getString(190);
                                            lines[1] = resultText;
                                            lines[2] = Engine.getString(15);
                                            lines[3] = Engine.formatTime(finalTime);
                                            // Best time only changes for a won round outside free
                                            // play. A stored 0 means no record yet, so the first
                                            // win is taken as it is; for example, a best of 42
                                            // followed by a win in 35 stores 35.
                                            if (!freePlay && playerWon) {
                                                gameEngine.bestTimes[0] = (short) (gameEngine.bestTimes[0] == 0 ? finalTime
                                                        : Engine.min(gameEngine.bestTimes[0], finalTime));
                                                lines[4] = Engine.getString(177);
                                                lines[5] = Engine.formatTime(gameEngine.bestTimes[0]);
                                            }
                                            // The summary holds the title, the result, the time
                                            // label and time, and the best time on a counted win.
                                            gameEngine.setupChoices(lines, null);
                                            showMessage("");
                                            Engine.setActions((byte) 2, (byte) -1);
                                            playState = 10;
                                            return;
                                        }
                                    case 10:
                                        if (gameEngine.isMessageClosed()) {
                                            gameEngine.hideMessage();
                                            playState = 11;
                                        }
                                        return;
                                    case 11:
                                        turnTimer.update(dt);
                                        if (gameEngine.isDialogDone()) {
                                            // After a loss or draw the retry question (text 213)
                                            // is asked, unless all 60 progress points are reached
                                            // outside free play. In that case, and after a win, a
                                            // new round starts directly.
                                            if (!lastGameWon && (freePlay || totalProgress != 60)) {
                                                gameEngine.setupOptions(Engine.getString(213), gameEngine.yesNoLabels, 0);
                                                Engine.setActions((byte) 0, (byte) -1);
                                                playState = 12;
                                                finalShown = true;
                                                return;
                                            }
                                            startRound();
                                        }
                                        return;
                                    case 12:
                                        showFinal();
                                        return;
                                    default:
                                        return;
                                }
                                // start of a turn
                                showMessage(Engine.getString(currentPlayer == 0 ? 229 : 230));
                                turnAnimation.reset();
                                cursorCell = firstFreeCell();
                                turnTimer.reset();
                                turnTimer.setMaximum(turnDurations[difficultyLevel - 1]);
                                turnTimer.start();
                                turnPhase = 4;
                                if (currentPlayer == 1) {
                                    // the computer rates every free cell by the lines through it
                                    aiTarget = 0;
                                    short[] scores = new short[9];
                                    for (int c = 0; c < 9; c++) {
                                        scores[c] = 0;
                                    }
                                    for (int line = 0; line < 8; line++) {
                                        byte marked = 0;
                                        byte aiMarks = 0;
                                        for (int k = 0; k < 3; k++) {
                                            if (board[winLines[line][k]].state == 16) {
                                                marked++;
                                                if (board[winLines[line][k]].owner == 1) {
                                                    aiMarks++;
                                                }
                                            }
                                        }
                                        // Full lines are skipped. Other lines add the same weight
                                        // to each of their free cells, plus Engine.randomInt(3 * (10 -
                                        // difficultyLevel)), so lower levels play more at random.
                                        if (marked != 3) {
                                            short weight;
                                            // Two computer marks score 4095, which far outweighs
                                            // every other case, so a winning cell is taken. Two of
                                            // the player's marks score blockWeights, and a mixed
                                            // pair scores 1. A line with one mark scores
                                            // buildWeights or counterWeights by owner, and an
                                            // empty line scores 2.
                                            if (aiMarks == 2) {
                                                weight = 4095;
                                            } else if (aiMarks == 0 && marked == 2) {
                                                weight = blockWeights[difficultyLevel - 1];
                                            } else if (aiMarks == 1 && marked == 1) {
                                                weight = buildWeights[difficultyLevel - 1];
                                            } else if (aiMarks == 0 && marked == 1) {
                                                weight = counterWeights[difficultyLevel - 1];
                                            } else if (aiMarks == 1 && marked == 2) {
                                                weight = 1;
                                            } else {
                                                weight = 2;
                                            }
                                            for (int k = 0; k < 3; k++) {
                                                if (board[winLines[line][k]].state != 16) {
                                                    scores[winLines[line][k]] += weight + Engine.randomInt(3 * (10 - difficultyLevel));
                                                }
                                            }
                                        }
                                    }
                                    // Occupied cells keep a score of 0, while every free cell gets
                                    // at least a weight of 1, so the scan below lands on a free
                                    // cell.
                                    for (int c = 1; c < 9; c++) {
                                        if (scores[c] > scores[aiTarget]) {
                                            aiTarget = (byte) c;
                                        }
                                    }
                                    aiDelay = (short) Engine.randomRange(aiDelayRanges[difficultyLevel - 1][0],
                                            aiDelayRanges[difficultyLevel - 1][1]);
                                    aiTimer.reset();
                                    // The computer waits 1000 plus aiDelay before moving, unless
                                    // the cursor check in state 5 cuts this short.
                                    aiTimer.setMaximum(1000 + aiDelay);
                                    aiTimer.start();
                                }
                                playState = 5;
                                return;
                            }
                        case 1:
                            Engine.redrawFlag = 2;
                            updateSetup(dt);
                            return;
                        case 2:
                            updateChoice(dt);
                            return;
                        case 3:
                            updateGame(dt);
                            return;
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                            {
                                // Puzzle types 4 to 10 share one flow through scene. Input is
                                // switched off on every frame and only switched back on in state 3
                                // while no effect is playing.
                                scene.inputEnabled = false;
                                switch (playState) {
                                    case 0:
                                        // State 0 is the intro. The side indicators stay hidden
                                        // until the dialog ends. A resumed save then restarts its
                                        // level directly, and otherwise state 2 waits for the
                                        // message.
                                        scene.update(dt);
                                        leftIndicator.visible = false;
                                        rightIndicator.visible = false;
                                        if (gameEngine.isDialogDone()) {
                                            if (resumingSave) {
                                                restartLevel();
                                            } else {
                                                playState = 2;
                                            }
                                            leftIndicator.visible = true;
                                            rightIndicator.visible = true;
                                        }
                                        return;
                                    case 1:
                                        // State 1 waits for key 5 to close the first-time hint,
                                        // then play begins.
                                        if (Engine.isKeyPressed(5)) {
                                            Engine.redrawFlag = 1;
                                            playState = 3;
                                        }
                                        return;
                                    case 2:
                                        if (gameEngine.isMessageClosed()) {
                                            restartLevel();
                                        }
                                        return;
                                    case 3:
                                        // State 3 is active play: the level clock runs and
                                        // scene takes input.
                                        timerRunning = true;
                                        levelTimer.update(dt);
                                        elapsedSeconds = levelTimer.getFilled() / 1000;
                                        // playerWon set on an earlier frame skips straight to the
                                        // result, after any running animation is stopped.
                                        if (playerWon) {
                                            if (scene.animating) {
                                                scene.stopAnimation();
                                            }
                                            playState = 7;
                                            return;
                                        }
                                        Engine.setActions((byte) 2, (byte) 4);
                                        scene.inputEnabled = scene.currentEffect == null;
                                        scene.update(dt);
                                        leftIndicator.update(dt);
                                        rightIndicator.update(dt);
                                        // Key 19 pauses the game from inside play.
                                        if (Engine.isKeyPressed(19)) {
                                            pauseGame(true);
                                            Engine.redrawFlag = 1;
                                            return;
                                        }
                                        // While an effect is playing, a solved board records the
                                        // time and result and moves to state 7 with music 11. An
                                        // unsolved effect that has finished restarts the level
                                        // when autoRetry is on, and is cleared either way.
                                        if (scene.currentEffect != null) {
                                            if (scene.solved) {
                                                if (scene.animating) {
                                                    scene.stopAnimation();
                                                }
                                                playerWon = true;
                                                finalTime = levelTimer.getFilled() / 1000;
                                                recordScore();
                                                playState = 7;
                                                gameEngine.playSound(11);
                                                return;
                                            }
                                            if (Engine.effect.isFinished()) {
                                                if (gameEngine.autoRetry) {
                                                    restartLevel();
                                                }
                                                scene.currentEffect = null;
                                                return;
                                            }
                                        }
                                        return;
                                    case 4:
                                        timerRunning = false;
                                        if (gameEngine.isDialogDone()) {
                                            startRound();
                                        }
                                        return;
                                    case 5:
                                        // State 5 waits for the intro message; the clock and view
                                        // only advance if the timer was already running.
                                        if (timerRunning) {
                                            levelTimer.update(dt);
                                            elapsedSeconds = levelTimer.getFilled() / 1000;
                                            scene.update(dt);
                                        }
                                        if (gameEngine.isMessageClosed()) {
                                            // The hint with index 4 is shown once, and never when
                                            // resuming a save.
                                            if (!gameEngine.isHintShown(4) && !resumingSave) {
                                                Engine.redrawFlag = 1;
                                                playState = 1;
                                                Engine.setActions((byte) 2, (byte) -1);
                                                gameEngine.showHint(4);
                                            } else {
                                                playState = 3;
                                            }
                                            introActive = false;
                                        }
                                        return;
                                    case 6:
                                        if (gameEngine.isMessageClosed()) {
                                            // State 6 waits for the result message, marks the
                                            // round won and moves to state 4, which starts the
                                            // next round once the dialog is done.
                                            lastGameWon = true;
                                            gameEngine.hideMessage();
                                            playState = 4;
                                            leftIndicator.visible = false;
                                            rightIndicator.visible = false;
                                        }
                                        return;
                                    case 7:
                                        scene.update(dt);
                                        // State 7 waits for the effect to finish, then shows the
                                        // time, plus the best time for a counted win.
                                        if (Engine.effect.isFinished()) {
                                            String[] lines;
                                            // Four lines are reserved outside free play for the
                                            // best time; free play shows only the label and the
                                            // time.
                                            if (!freePlay) {
                                                lines = new String[4];
                                            } else {
                                                lines = new String[2];
                                            }
                                            lines[0] = Engine.getString(15);
                                            lines[1] = Engine.formatTime(finalTime);
                                            if (!freePlay && playerWon) {
                                                // Best level time per levelIndex, kept the same way
                                                // as the tic-tac-toe record: 0 means none yet, and
                                                // otherwise the smaller time is kept.
                                                gameEngine.levelBestTimes[levelIndex] = (short) (gameEngine.levelBestTimes[levelIndex] == 0 ? finalTime
                                                        : Engine.min(gameEngine.levelBestTimes[levelIndex], finalTime));
                                                lines[2] = Engine.getString(177);
                                                lines[3] = Engine.formatTime(gameEngine.levelBestTimes[levelIndex]);
                                            }
                                            gameEngine.setupChoices(lines, null);
                                            if (scene.solved && !scene.animating) {
                                                playState = 3;
                                            } else {
                                                playState = 6;
                                            }
                                            Engine.setActions((byte) 2, (byte) -1);
                                        }
                                        return;
                                    default:
                                        return;
                                }
                            }
                        default:
                            break;
                    }
                    return;
                }
            case 7:
                {
                    // help and about texts
                    if (noticeVisible) {
                        if (gameEngine.isMessageClosed()) {
                            noticeVisible = false;
                            gameEngine.stopAllAudio();
                            exitToMain();
                            Engine.defaultFont.lineSpacing = savedFontSpacing;
                        }
                        return;
                    }
                    leftArrow.update(dt);
                    rightArrow.update(dt);
                    tickBackground(dt);
                    if (Engine.findPressedKey() != -1) {
                        Engine.redrawFlag = 1;
                    }
                    if (textVisible) {
                        // Back from the long text restores the font spacing first. It then shows
                        // the platform notice if the text was not opened from the menu and
                        // Platform is enabled; otherwise it returns to the menu screen or goes
                        // through setState.
                        if (Engine.isKeyPressed(19)) {
                            Engine.defaultFont.lineSpacing = savedFontSpacing;
                            Engine.redrawFlag = 2;
                            gameEngine.playSoundEffect(20);
                            if (!openedFromMenu && Platform.isEnabled()) {
                                if (!noticeVisible) {
                                    noticeVisible = true;
                                    gameEngine.setupText(noticeText, true, 11);
                                    Engine.setActions((byte) -1, (byte) -1);
                                }
                            } else {
                                Engine.setActions((byte) 0, (byte) -1);
                                if (openedFromMenu) {
                                    Engine.changeScene(4, false, true);
                                } else {
                                    setState(4, 2, (byte) 5);
                                }
                            }
                            // The text resources are released on every exit from the long text.
                            releaseText();
                            return;
                        }
                        short lines = lineCounts[0];
                        SpriteFrame font = Engine.defaultFont;
                        // Scroll range is the text's full height: for example, 10 lines with a
                        // line height of 12 and spacing 2 give 10 * 12 + 9 * 2 = 138.
                        int textHeight = lines * font.getLineHeight() + (lines - 1) * font.getLineSpacing();
                        if (Engine.isKeyPressed(3)) {
                            // Scrolling wraps both ways: at or below 0 the left key jumps to the
                            // end, and at or past the end the right key starts again from 0 before
                            // adding the step.
                            if (canScrollBack) {
                                scrollOffset -= scrollStep;
                            }
                            if (scrollOffset <= 0) {
                                scrollOffset = textHeight;
                                return;
                            }
                        } else if (Engine.isKeyPressed(4)) {
                            if (scrollOffset >= textHeight) {
                                scrollOffset = 0;
                            }
                            scrollOffset += scrollStep;
                            return;
                        }
                    } else {
                        switch (helpCategory) {
                            case 0:
                                // On the topic list, up and down move the selection, back returns
                                // to the pause or main menu depending on openedFromGame, and a
                                // confirm key opens the selected topic.
                                if (Engine.isKeyPressed(1)) {
                                    helpMenu.moveUp();
                                    return;
                                }
                                if (Engine.isKeyPressed(2)) {
                                    helpMenu.moveDown();
                                    return;
                                }
                                if (!Engine.isKeyPressed(18) && !Engine.isKeyPressed(5) && !Engine.isKeyPressed(11)) {
                                    if (Engine.isKeyPressed(19)) {
                                        Engine.redrawFlag = 2;
                                        gameEngine.playSoundEffect(20);
                                        if (openedFromGame) {
                                            Engine.changeScene(3, false, true);
                                        } else {
                                            Engine.changeScene(4, false, true);
                                        }
                                        releaseText();
                                        return;
                                    }
                                    break;
                                }
                                Engine.redrawFlag = 2;
                                helpPage = 0;
                                // Topics count from 1. Topic 1 has 3 pages from page 0, topic 2
                                // has 5, and topic 3 starts at page 6 with its count ending at 5.
                                helpCategory = 1 + helpMenu.getSelectedIndex();
                                if (helpCategory == 1) {
                                    helpFirstPage = 0;
                                    helpPageCount = 3;
                                } else if (helpCategory == 2) {
                                    helpPageCount = 5;
                                } else if (helpCategory == 3) {
                                    helpFirstPage = 6;
                                    helpPageCount = 6;
                                    helpPageCount--;
                                }
                                Engine.setActions((byte) -1, (byte) 1);
                                gameEngine.playSoundEffect(22);
                                return;
                            default:
                                // Inside a topic, left and right turn pages with wrap-around: with
                                // 3 pages, left from page 0 goes to page 2 and right from page 2
                                // goes to page 0.
                                if (Engine.isKeyPressed(3)) {
                                    helpPage--;
                                    gameEngine.playSoundEffect(21);
                                    if (helpPage < 0) {
                                        helpPage = helpPageCount - 1;
                                        return;
                                    }
                                    break;
                                }
                                if (Engine.isKeyPressed(4)) {
                                    helpPage++;
                                    gameEngine.playSoundEffect(21);
                                    if (helpPage >= helpPageCount) {
                                        helpPage = 0;
                                        return;
                                    }
                                    break;
                                }
                                // Back returns to the topic list; softkeys are only reset when no
                                // long text is shown.
                                if (Engine.isKeyPressed(19)) {
                                    gameEngine.playSoundEffect(20);
                                    helpCategory = 0;
                                    if (!textVisible) {
                                        Engine.setActions((byte) 0, (byte) 1);
                                    }
                                }
                                break;
                        }
                    }
                    return;
                }
            case 8:
                {
                    // options
                    activeMenu.update(dt);
                    tickBackground(dt);
                    if (Engine.findPressedKey() != -1) {
                        Engine.redrawFlag = 1;
                    }
                    if (optionsState == 0) {
                        if (Engine.isKeyPressed(19)) {
                            Engine.redrawFlag = 2;
                            gameEngine.playSoundEffect(20);
                            // Back returns to the pause screen if options were opened from a game,
                            // otherwise to the main menu.
                            if (openedFromGame) {
                                Engine.changeScene(3, false, true);
                                return;
                            }
                            Engine.setActions((byte) 0, (byte) -1);
                            Engine.changeScene(4, false, true);
                            return;
                        }
                        if (Engine.isKeyPressed(1)) {
                            activeMenu.moveUp();
                            return;
                        }
                        if (Engine.isKeyPressed(2)) {
                            activeMenu.moveDown();
                            return;
                        }
                        if (Engine.isKeyPressed(18) || Engine.isKeyPressed(5) || Engine.isKeyPressed(11)) {
                            gameEngine.playSoundEffect(22);
                            // Confirming an option enters state 1, where the yes/no answer for
                            // that option is awaited.
                            optionsState = 1;
                            updateOptionIcon(activeMenu.getSelectedItem());
                            return;
                        }
                    } else {
                        if (optionsState == 1) {
                            if (Engine.isKeyPressed(19)) {
                                gameEngine.playSoundEffect(20);
                                optionsState = 0;
                            } else {
                                // The answer is applied to whichever option is selected at the
                                // time it arrives; answer 0 means on.
                                int answer = gameEngine.selectMenuItem();
                                MenuItem item = activeMenu.getSelectedItem();
                                if (answer != -1) {
                                    Engine.redrawFlag = 2;
                                    if (item == soundOption) {
                                        gameEngine.soundEnabled = answer == 0;
                                        if (gameEngine.soundEnabled) {
                                            gameEngine.playSoundEffect(22);
                                        }
                                    } else if (item == musicOption) {
                                        gameEngine.musicEnabled = answer == 0;
                                        if (gameEngine.musicEnabled) {
                                            // Turning music on from the menus starts music 2.
                                            // Inside a game a short sound is played instead, with
                                            // forceSound raised only around that call.
                                            if (!openedFromGame) {
                                                gameEngine.playSound(2);
                                            } else {
                                                Engine.forceSound = true;
                                                gameEngine.playSoundEffect(22);
                                                Engine.forceSound = false;
                                            }
                                        } else {
                                            gameEngine.stopAudio();
                                        }
                                    } else if (item == autoRetryOption) {
                                        boolean enabled = answer == 0;
                                        // The auto-retry setting is only saved when it actually
                                        // changes.
                                        if (gameEngine.autoRetry != enabled) {
                                            gameEngine.playSoundEffect(22);
                                            gameEngine.autoRetry = enabled;
                                            gameEngine.saveStats();
                                            // Except when previousScreen is 3, the reset entry follows
                                            // progress: it is removed when there is none, and
                                            // otherwise added once or re-inserted while the menu
                                            // has fewer than 4 items.
                                            if (Engine.currentScene.previousScreen != 3) {
                                                if (!gameEngine.hasProgress()) {
                                                    activeMenu.removeItem(resetOption);
                                                } else if (activeMenu.getItemCount() < 4) {
                                                    if (resetOption == null) {
                                                        resetOption = activeMenu.addItem(Engine.getString(140));
                                                        activeMenu.refreshLayout();
                                                    } else {
                                                        activeMenu.insertItem(resetOption);
                                                    }
                                                }
                                            }
                                        }
                                    } else if (item == resetOption) {
                                        gameEngine.playSoundEffect(22);
                                        // A confirmed reset clears progress, renames the play
                                        // entry to text 197, removes the reset entry, saves, and
                                        // shows text 227, which is waited for in state 2.
                                        if (answer == 0) {
                                            gameEngine.resetStats();
                                            if (playItem != null) {
                                                playItem.setText(Engine.getString(197));
                                            }
                                            if (resetOption != null) {
                                                activeMenu.removeItem(resetOption);
                                            }
                                            gameEngine.saveStats();
                                            gameEngine.setupText(Engine.getString(227), true, 11);
                                            Engine.setActions((byte) -1, (byte) -1);
                                            optionsState = 2;
                                        }
                                    }
                                    // Any other answer ends the choice and returns to browsing;
                                    // state 2 is kept so the message is waited for.
                                    if (optionsState != 2) {
                                        optionsState = 0;
                                    }
                                }
                            }
                            // Called with null on every frame of state 1, including the frame
                            // where the answer is handled.
                            updateOptionIcon((MenuItem) null);
                            return;
                        }
                        // State 2 only waits for the reset message to close, then restores the
                        // softkeys and browsing.
                        if (gameEngine.isMessageClosed()) {
                            Engine.redrawFlag = 1;
                            Engine.setActions((byte) 0, (byte) 1);
                            optionsState = 0;
                        }
                    }
                    return;
                }
            case 9:
                {
                    // records
                    tickBackground(dt);
                    upArrow.update(dt);
                    downArrow.update(dt);
                    if (Engine.findPressedKey() != -1) {
                        Engine.redrawFlag = 1;
                    }
                    // In state 2, back opens the about text, and up or down move the page only
                    // when pageArrows allows that direction.
                    if (recordsState == 2) {
                        if (Engine.isKeyPressed(19)) {
                            openedFromMenu = false;
                            recordsState = -1;
                            Engine.changeScene(7, false, false);
                            initScreen(true);
                        } else {
                            if (!Engine.isKeyPressed(2)) {
                                if (Engine.isKeyPressed(1) && (pageArrows & 1) != 0) {
                                    recordsPage--;
                                }
                                return;
                            }
                            if ((pageArrows & 2) == 0) {
                                return;
                            }
                            recordsPage++;
                        }
                    } else if (recordsState != 1 && recordsState != 4) {
                        activeMenu.update(dt);
                        if (Engine.isKeyPressed(19)) {
                            Engine.redrawFlag = 2;
                            gameEngine.playSoundEffect(20);
                            // Back from the sub-menu (state 3) restores the score menu; back from
                            // the category list returns to the main menu.
                            if (recordsState == 3) {
                                recordsState = 0;
                                restoreScoreMenu();
                                return;
                            }
                            recordsState = 0;
                            Engine.setActions((byte) 0, (byte) -1);
                            Engine.changeScene(4, false, true);
                            return;
                        }
                        if (Engine.isKeyPressed(1)) {
                            showRecordCategory(activeMenu.moveUp());
                            return;
                        }
                        if (Engine.isKeyPressed(2)) {
                            showRecordCategory(activeMenu.moveDown());
                            return;
                        }
                        if (!Engine.isKeyPressed(18) && !Engine.isKeyPressed(5) && !Engine.isKeyPressed(11)) {
                            MenuItem item;
                            if ((item = activeMenu.getSelectedItem()) != currentRecordItem) {
                                showRecordCategory(item);
                                return;
                            }
                        } else {
                            gameEngine.playSoundEffect(22);
                            // Confirming the fifth record entry (index 4) opens a sub-menu.
                            // Confirming inside the sub-menu shows a table in state 4, and any
                            // other entry shows its table in state 1.
                            if (recordsState != 3 && activeMenu.getSelectedItem() == recordItems[4]) {
                                recordsState = 3;
                                if (recordsState != 2) {
                                    // Table layout for the sub-menu: table origin, label position,
                                    // footer line and a row height of 25.
                                    tableX = 10;
                                    tableY = 45;
                                    labelX = 9;
                                    labelY = 38;
                                    footerY = 178;
                                    rowHeight = 25;
                                } else {
                                    tableX = 10;
                                    tableY = 52;
                                    labelX = 9;
                                    labelY = 45;
                                    footerY = 185;
                                    rowHeight = 32;
                                }
                                // The sub-menu starts on page 1 with no paging, and its seven
                                // entries come from recordTitles.
                                pageArrows = 0;
                                recordsPage = 1;
                                configureMenu(false, false, 0, 0);
                                new Point();
                                Engine.currentScene.iconSheet.setPalette(9);
                                (activeMenu = new MenuList(true, Engine.defaultFont, (byte) 1, false, (byte) 1)).refreshLayout();
                                activeMenu.active = true;
                                for (int i = 0; i < 7; i++) {
                                    recordItems[i] = activeMenu.addItem(recordTitles[i]);
                                }
                                activeMenu.select(0);
                                currentRecordItem = firstRecordItem;
                                downArrow = new Sequencer(Engine.currentScene.iconSheet, 0, 0);
                                upArrow = new Sequencer(Engine.currentScene.iconSheet, 0, 0);
                                // The up and down arrows are rebuilt with fixed positions, one
                                // above the table at y 70 and one below it at y 280.
                                upArrow.play(0, 1);
                                upArrow.offsetX = 88;
                                upArrow.offsetY = 70;
                                downArrow.play(1, 1);
                                downArrow.offsetX = 88;
                                downArrow.offsetY = 280;
                            } else if (recordsState == 3) {
                                recordsState = 4;
                            } else {
                                recordsState = 1;
                            }
                            Engine.setActions((byte) -1, (byte) 1);
                            MenuItem item;
                            // After confirming, the selected category is shown if it differs from
                            // the one already displayed.
                            if ((item = activeMenu.getSelectedItem()) != currentRecordItem) {
                                showRecordCategory(item);
                                return;
                            }
                        }
                    } else {
                        // While a table is shown, back resets the paging and returns to the menu
                        // it came from: state 4 goes to 3, state 1 to 0.
                        if (Engine.isKeyPressed(19)) {
                            pageArrows = 0;
                            recordsPage = 1;
                            gameEngine.playSoundEffect(20);
                            if (recordsState == 4) {
                                recordsState = 3;
                            } else {
                                recordsState = 0;
                            }
                            Engine.setActions((byte) 0, (byte) 1);
                            return;
                        }
                        // The down key moves forward a page only when bit 2 of pageArrows is set,
                        // and the up key moves back only when bit 1 is set.
                        if (Engine.isKeyPressed(2)) {
                            if ((pageArrows & 2) != 0) {
                                recordsPage++;
                                return;
                            }
                        } else if (Engine.isKeyPressed(1) && (pageArrows & 1) != 0) {
                            recordsPage--;
                        }
                    }
                    return;
                }
            case 10:
                advanceLoadStep();
                return;
            case 11:
                updateLevelSelect(dt);
                return;
            case 12:
                // The platform screen repaints on every frame and passes one key code to Platform
                // per frame, 0 when no mapped key is pressed.
                Engine.redrawFlag = 1;
                if (Platform.isEnabled()) {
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
                    // Later tests overwrite earlier ones, so when several keys are pressed at
                    // once, confirm (5 or 18) wins over back, and back wins over the arrows.
                    if (Engine.isKeyPressed(5) || Engine.isKeyPressed(18)) {
                        key = 25;
                    }
                    // handleKey() returning true leaves the platform screen for the main menu and
                    // restarts music 2.
                    if (Platform.handleKey(key)) {
                        Engine.setScene(4);
                        gameEngine.playSound(2);
                    }
                }
                return;
            case 13:
                updateTransition(dt);
                break;
            default:
                break;
        }
    }
}
