/**
 * Runs one frame of the game's screen logic: update(delta) branches on the static currentState,
 * and each branch steps its own small state machine, driven by bytePhase, beatCounter, gameState,
 * actionState, subMenuState or endingType, by at most a step or two per call, reacting only to the
 * keys pressed this frame. Play for screenMode 0 is a three-by-three line game with a computer
 * opponent, run inline; modes 1 to 4 go to their own update methods, and modes 5 to 14 share a
 * board flow around boardView. Static fields such as engine, defaultMenu, endingType and the cheat
 * counters keep their values across screen changes. Confirmations take several frames: one frame
 * deactivates the menu and calls showConfirm, and later frames poll getDialogResult until it
 * returns something other than -1.
 */
public final class GameState extends Screen implements Drawable
{
	private ListMenu menu;

	static SpriteSheet background;
	private byte bytePhase;
	private TextBox delayTimer;
	public static byte beatCounter;
	private boolean paused;
	private byte currentMode;
	private byte cursorIndex2;
	private boolean cursorMoved;
	public SpriteSheet panel;
	private SpriteSheet hudSprite;
	public SpriteSheet backPanel;
	public SpriteSheet buttonSprite;
	private ListItem buttonA;
	private ListItem buttonB;
	private ListItem buttonC;
	private ListItem buttonD;
	private ListItem buttonE;
	private ListItem buttonF;
	private ListItem buttonG;
	private ListItem backButton;
	private ListItem buttonI;
	private ListItem buttonJ;
	private ListItem buttonK;
	public int gameState;
	private boolean isResumed;
	private ListItem buttonL;
	private ListItem buttonM;
	private ListItem buttonN;
	private ListItem focusButton;
	private ListItem buttonP;
	private ListItem buttonQ;
	private ListItem buttonR;
	public boolean needsRedraw;
	private boolean paused2;
	private int holdCounter;
	private String lastMessage;
	private short[] scores;
	private static boolean quitRequested;
	private ListMenu pageLoader;
	private int currentPage;
	private int pageTextBase;
	private int optionCount;
	private int subMenuState;
	/**
	 * Read once, when the class is initialised, so Game.levelData must already be set by then.
	 */
	private static int itemCount = Game.levelData.length;
	private Cursor labelLeft;
	private Cursor backBuffer;
	public static boolean confirmShown = false;
	private static String pendingText = "";
	private static int frameCount = 0;
	private ListItem shopButton;
	private ListItem aboutButton;
	private ListItem highScoreButton;
	private ListItem extraButton;
	private int actionState;
	private byte difficulty;
	private static int pendingAction = -1;
	private ListItem backButton2;
	private ListItem currentItem;
	private ListItem[] buttons;
	private static int endingType = -1;
	private int elapsedTicks;
	private int panelY;
	private int boxWidth;
	private int boxHeight;
	private int footerTop;
	private int animationStep;
	/**
	 * Starts at 1 and is reset to 1 whenever the extras lists are rebuilt or left; the extras
	 * screen moves it only in the directions drawFlags allows.
	 */
	private static int cursorIndex = 1;
	/**
	 * Bit 1 allows cursorIndex to go down by one, bit 2 allows it to go up by one; cleared to 0
	 * together with the cursorIndex reset.
	 */
	private static byte drawFlags = 0;
	private Cursor titleBar;
	private Cursor bottomBar;
	/**
	 * Line weight for the computer when a line holds two of the opponent's marks and none of its
	 * own, indexed by difficulty2 - 1, so it climbs from 5 at difficulty 1 to 500 at difficulty 5.
	 */
	private static short[] cellBonus = { 5, 5, 10, 10, 500 };
	/**
	 * Line weight when a line holds exactly one of the computer's own marks, indexed by
	 * difficulty2 - 1.
	 */
	private static short[] cellWeight = { 1, 1, 2, 2, 3 };
	/**
	 * Line weight when a line holds exactly one opponent mark, indexed by difficulty2 - 1.
	 */
	private static short[] cellScore = { 1, 1, 2, 2, 2 };
	/**
	 * Turn clock duration for each difficulty, indexed by difficulty2 - 1: 1200 at difficulty 1
	 * down to 300 at difficulty 5.
	 */
	private static short[] timeLimits = { 1200, 800, 600, 400, 300 };
	/**
	 * Lower and upper bound of the random extra thinking time before the computer moves, one pair
	 * per difficulty; every pair is currently 160 to 350.
	 */
	private static short[][] boardSize = { {160, 350}, {160, 350}, {160, 350}, {160, 350}, {160, 350} };
	/**
	 * The eight winning lines of a board whose cells are numbered 0 to 8 row by row: three rows,
	 * three columns and two diagonals.
	 */
	private static byte[][] winLines = { {0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {0, 3, 6}, {1, 4, 7}, {2, 5, 8}, {0, 4, 8}, {2, 4, 6} };
	private short cellWidth;
	private byte moveDelay;
	private Cell[] cells;
	private byte cursorCell;
	private TextBox clock;
	private byte answerCell;
	private short scrollOffset2;
	private TextBox bonusTimer;
	private boolean hasBonus;
	private String bannerText;
	private Point anchorPoint;
	private int scrollOffset;
	private int idleCounter;
	private static byte[] keyCodes;
	private Cursor rightArrow;
	private static byte[] altKeyCodes;
	private int elapsedSeconds;
	private TextBox[] boardCells;
	private int bestScore;
	private boolean showStats;
	private Cursor cursorSprite;
	private TextBox gameTimer;
	private byte levelOffset;
	private TextBox bonusItem;
	private TextBox cardBorderBottom;
	public boolean isHardMode;
	private static int elapsedMillis;
	private boolean hasBestTime;
	private byte difficulty2;
	private boolean bonusArmed;
	public static byte screenMode;
	/**
	 * Number of keys of pattern1Keys matched so far; it drops back to 0 on any other key and also
	 * after a full match.
	 */
	private static byte pattern1Progress;
	private static byte pattern2Progress;
	private static int[] pattern1Keys;
	private static int[] pattern2Keys;
	private MessageBox messageBox;
	private TextBox elapsedTimer;
	private byte activeSide;
	private TextBox clock2;
	public DataReader boardView;
	private int maxAttempts;
	private int attemptsUsed;
	/**
	 * Set when either key sequence completes; while it stays true, neither sequence is checked
	 * again.
	 */
	private static boolean isLoaded;
	/**
	 * Sum of the ten level scores and five bonus scores, recomputed on every gameplay frame; the
	 * retry prompt is skipped only when it equals exactly 100 and the round is not finished.
	 */
	private static int completion;
	private boolean waitingForInput;
	static int lastLevelId;
	private static boolean bossMode;
	private static boolean finished;
	static int exitReason;
	private byte nextPhase;
	private static Game engine;
	private static ListMenu defaultMenu;
	public static int currentState;
	/**
	 * While true, every update pauses the thread for 100 ms and keeps requesting music
	 * pendingLevel until something plays on channel 0.
	 */
	public static boolean isStateStable;
	public static int pendingLevel;
	private static String[] hintTexts;
	private int animFrame;

	public final void update(int delta)
	{
		// The base update runs first on every frame, whatever the current state.
		super.update(delta);
		int i;
		ListItem item;
		if (isStateStable)
		{
			try
			{
				Thread.sleep(100L);
				// The flag clears as soon as channel 0 is playing or pendingLevel is negative,
				// which ends the 100 ms pauses.
				if ((!Game.isPlaying(0)) && (pendingLevel >= 0))
				{
					engine.playMusic(pendingLevel);
				} else {
					isStateStable = false;
				}
			}
			catch (Exception localException)
			{
				localException.printStackTrace();
			}
		}
		// The label lets inner switches leave the whole state dispatch with break states, instead
		// of only the inner switch.
		states: switch (currentState)
		{
		default:
			return;
		case 1:
			// A timed sequence: phase 0 waits for delayTimer's first run, re-arms it for 5000 and
			// moves on; phase 1 advances at once; phase 2 waits out the 5000; phase 3 calls
			// changeState(0, 0, 6).
			switch (this.bytePhase)
			{
			case 0:
				if ((this.delayTimer != null) && (this.delayTimer.isFinished()))
				{
					this.delayTimer.setDuration(5000);
					this.bytePhase = (byte)(this.bytePhase + 1);
				}
				break;
			case 1:
				this.bytePhase = (byte)(this.bytePhase + 1);
				break;
			case 2:
				if (!this.delayTimer.isFinished()) {
					break states;
				}
				this.bytePhase = (byte)(this.bytePhase + 1);
				break;
			default:
				// Only phase 3 leads anywhere; any larger bytePhase leaves the dispatch unchanged,
				// frame after frame.
				if (this.bytePhase != 3) {
					break states;
				}
				changeState(0, 0, (byte)6);
			}
			break;
		case 0:
			Game.setSoftKeys((byte)0, (byte)-1);
			// Waits for the opening dialog; answer 0 turns both sound and music on and starts
			// music 2, any other answer turns both off, and either way state 2 follows.
			if ((i = engine.getDialogResult()) != -1)
			{
				if (i == 0)
				{
					// localGame is only another reference to engine, so both flags end up set on
					// engine.
					Game localGame = engine;
					engine.musicEnabled = true;
					localGame.soundEnabled = true;
					engine.playSound(22);
					engine.playMusic(2);
				}
				else
				{
					Game localGame = engine;
					engine.musicEnabled = false;
					localGame.soundEnabled = false;
				}
				Game.setSoftKeys((byte)-1, (byte)-1);
				Game.setState(2);
			}
			break;
		case 2:
			super.update(delta);
			if (Game.isKeyPressed(5)) {
				Game.setState(4);
			}
			break;
		case 3:
			// This menu is reached from play with key 18; any music still on channel 0 is stopped
			// while it shows.
			if (Game.isPlaying(0))
			{
				engine.stopMusic();
			}
			updateAnimations(delta);
			super.update(delta);
			this.menu.advanceArrows(delta);
			Game.setSoftKeys((byte)0, (byte)1);
			// With the menu active, keys navigate; otherwise a confirmation is open and the else
			// branch waits for its answer.
			if (this.menu.active) {
				if (Game.isKeyPressed(1)) {
					this.menu.moveUp();
				} else if (Game.isKeyPressed(2)) {
					this.menu.moveDown();
				} else if ((Game.isKeyPressed(18)) || (Game.isKeyPressed(5))) {
					engine.playSound(22);
					// Only beatCounter 0 is handled; at any other value the select key plays its
					// sound and does nothing else.
					switch (beatCounter)
					{
					case 0:
						item = this.menu.getSelectedItem();
						// focusButton remembers which item opened a confirmation, so the answer
						// polled in later frames reaches the right action.
						this.focusButton = item;
						if (item == this.buttonC) {
							Game.changeScreen(8, true, false);
						} else if (item == this.buttonF) {
							Game.changeScreen(7, false, false);
							initScreen(false);
						} else if (item == this.buttonL) {
							this.menu.active = false;
							engine.showConfirm(Game.getText(234), engine.dialogFlag);
							Game.setSoftKeys((byte)0, (byte)-1);
						} else if (this.focusButton == this.buttonR) {
							this.menu.active = false;
							engine.showConfirm(Game.getText(236), engine.dialogFlag);
							Game.setSoftKeys((byte)0, (byte)-1);
						} else if (item == this.buttonM) {
							// nextPhase 3 makes state 6 call engine.restoreMenu on its next update
							// and then reset nextPhase to 0; the layer cache is released before
							// the screen changes.
							this.nextPhase = 3;
							Game.loadingShown = false;
							Game.setSoftKeys(Game.savedLeftKey, Game.savedRightKey);
							releaseLayerCache();
							Game.changeScreen(6, false, false);
							checkScreenTransition();
						} else if (item == this.buttonN) {
							// nextPhase 2 makes state 6 call restartGame once it is back in
							// control.
							this.nextPhase = 2;
							Game.changeScreen(6, false, true);
						} else if (item == this.backButton) {
							this.menu.active = false;
							engine.showConfirm(Game.getText(141), engine.dialogFlag);
							Game.setSoftKeys((byte)0, (byte)-1);
						} else if (item == this.buttonP) {
							this.menu.active = false;
							engine.showConfirm(Game.getText(216), engine.dialogFlag);
							Game.setSoftKeys((byte)0, (byte)-1);
						} else if (item == this.buttonQ) {
							this.menu.active = false;
							engine.showConfirm(Game.getText(231), engine.dialogFlag);
							Game.setSoftKeys((byte)0, (byte)-1);
						}
						break;
					}
				} else if (Game.isKeyPressed(19)) {
					engine.playSound(20);
					switch (beatCounter)
					{
					case 0:
						this.nextPhase = 3;
						Game.loadingShown = false;
						Game.setSoftKeys(Game.savedLeftKey, Game.savedRightKey);
						Game.changeScreen(6, false, false);
						checkScreenTransition();
					}
				}
			} else {
				Game.setSoftKeys((byte)0, (byte)-1);
				i = engine.getDialogResult();
				// Answer 0 carries out the item's action; any other answer except -1 just
				// reactivates the menu.
				if ((this.focusButton == this.buttonL) || (this.focusButton == this.buttonR)) {
					if (i != -1) {
						if (i == 0) {
							// nextPhase 1 makes state 6 return to the main menu straight away;
							// buttonL also clears hasBestTime before leaving.
							this.nextPhase = 1;
							if (this.focusButton == this.buttonL) {
								this.hasBestTime = false;
							}
							Game.loadingShown = false;
							changeState(4, 2, (byte)5);
						} else {
							this.menu.active = true;
						}
					}
				} else if (this.focusButton == this.backButton) {
					if (i != -1) {
						if (i == 0) {
							GloftWALL.instance.quit();
						} else {
							this.menu.active = true;
						}
					}
				} else if (this.focusButton == this.buttonP) {
					if (i != -1) {
						if (i == 0) {
							this.nextPhase = 0;
							Game.loadingShown = false;
							// Starts the same mode again with the current hasBestTime and
							// difficulty2.
							startGame(screenMode, this.hasBestTime, this.difficulty2);
						} else {
							this.menu.active = true;
						}
					}
				} else if ((this.focusButton == this.buttonQ) && (i != -1)) {
					if (i == 0) {
						Game.loadingShown = false;
						// exitReason 1 with bossMode false is what startTransition receives for
						// this exit, against 0 and true from the main menu's buttonA.
						exitReason = 1;
						bossMode = false;
						startTransition();
					} else {
						this.menu.active = true;
					}
				}
			}
			break;
		case 4:
			// The main menu works in levels chosen by beatCounter: 0 is the top list, 1 a mode
			// list, 2 a list of board modes, and 4 a difficulty list; level 3 only answers the
			// back key.
			Game.loadingShown = false;
			updateAnimations(delta);
			if (this.menu.active)
			{
				this.menu.updateScroll(delta);
				if (beatCounter == 0) {
					Game.setSoftKeys((byte)0, (byte)-1);
				} else {
					Game.setSoftKeys((byte)0, (byte)1);
				}
			}
			// A matched cheat code turns on cheatsEnabled, which gameplay needs before it checks
			// the key sequences, and then blocks the thread for one second.
			if (Game.checkCheatCode())
			{
				Game.cheatsEnabled = true;
				try
				{
					Thread.sleep(1000L);
				}
				catch (Exception localException2) {}
			}
			// With the menu inactive, the only pending dialog here is the quit confirmation from
			// backButton.
			if (!this.menu.active)
			{
				if ((i = engine.getDialogResult()) != -1) {
					if (i == 0) {
						GloftWALL.instance.quit();
					} else {
						this.menu.active = true;
					}
				}
			}
			else if (Game.isKeyPressed(19))
			{
				// Back at level 0 plays no sound and matches no case, so it does nothing.
				if (beatCounter != 0) {
					engine.playSound(20);
				}
				switch (beatCounter)
				{
				case 1:
					setScreen((byte)0);
					this.menu.select(2);
					break;
				case 2:
					setScreen((byte)1);
					break;
				case 3:
					setScreen((byte)1);
					break;
				case 4:
					// Level 4 returns to the list that led to it: the top list after buttonA
					// (cursorMoved), list 2 when paused is set, otherwise list 1.
					if (this.cursorMoved) {
						setScreen((byte)0);
					} else if (this.paused) {
						setScreen((byte)2);
					} else {
						setScreen((byte)1);
					}
					break;
				}
			}
			else
			{
				if (Game.isKeyPressed(1)) {
					this.menu.moveUp();
				} else if (Game.isKeyPressed(2)) {
					this.menu.moveDown();
				} else if ((Game.isKeyPressed(18)) || (Game.isKeyPressed(5)) || (Game.isKeyPressed(11))) {
					switch (beatCounter)
					{
					case 0:
						if ((item = this.menu.getSelectedItem()) == this.buttonJ) {
							// Resumes the last puzzle as board mode lastPuzzle + 5 at difficulty
							// 3; for example, lastPuzzle 2 starts mode 7.
							byte mode = (byte)(Game.lastPuzzle + 5);
							this.isResumed = true;
							startGame(mode, true, (byte)3);
						} else if (item == this.buttonA) {
							// cursorMoved makes back from the difficulty list return to the top
							// level; exitReason 0 and bossMode true are set before startTransition
							// runs.
							this.cursorMoved = true;
							exitReason = 0;
							bossMode = true;
							startTransition();
						} else if (item == this.buttonB) {
							setScreen((byte)1);
						} else if (item == this.buttonC) {
							Game.changeScreen(8, true, false);
						} else if (item == this.buttonD) {
							Game.changeScreen(9, true, false);
						} else if (item == this.buttonE) {
							Game.changeScreen(5, true, false);
						} else if (item == this.buttonI) {
							engine.stopMusic();
							exitGame();
						} else if (item == this.buttonK) {
							// Music is stopped and the thread waits 300 ms before Keys.init and
							// the switch to screen 12, where the key-setup branch below handles
							// input.
							engine.stopMusic();
							try {
								Thread.sleep(300L);
							} catch (Exception localException3) {}
							Keys.init();
							Game.changeScreen(12, true, false);
						} else if (item == this.buttonF) {
							// quitRequested makes back on screen 7 return to screen 4 instead of
							// calling changeState; buttonF and buttonG differ only in the flag
							// passed to initScreen.
							quitRequested = true;
							Game.changeScreen(7, false, false);
							initScreen(false);
						} else if (item == this.buttonG) {
							quitRequested = true;
							Game.changeScreen(7, false, false);
							initScreen(true);
						} else if (item == this.backButton) {
							this.menu.active = false;
							engine.showConfirm(Game.getText(141), engine.dialogFlag);
						}
						break;
					case 1:
						// Entry 0 opens list 2; entry n opens the difficulty list with currentMode
						// n - 1, so entry 3 selects mode 2.
						if (this.menu.getSelectedIndex() == 0)
						{
							setScreen((byte)2);
						}
						else
						{
							this.paused = false;
							this.currentMode = ((byte)(this.menu.getSelectedIndex() - 1));
							setScreen((byte)4);
						}
						break;
					case 2:
						this.paused = true;
						// The mode is the index plus 5, so the first entry starts board mode 5 at
						// difficulty 3.
						this.currentMode = ((byte)this.menu.getSelectedIndex());
						this.currentMode = ((byte)(this.currentMode + 5));
						startGame(this.currentMode, true, (byte)3);
						break;
					case 4:
						// The difficulty passed to startGame is the index plus 1, so the first
						// entry gives 1.
						this.cursorIndex2 = ((byte)(this.menu.getSelectedIndex() + 1));
						startGame(this.currentMode, true, this.cursorIndex2);
					}
					// No confirm sound when currentState is now 12.
					if (currentState != 12) {
						engine.playSound(22);
					}
				}
			}
			super.update(delta);
			break;
		case 5:
			updateInfoPage(delta);
			break;
		case 6:
			updateAnimations(delta);
			// While a message is showing it is updated every frame, and if Game.messageBlocking is
			// set the rest of gameplay is frozen for that frame.
			if (!engine.isMessageHidden())
			{
				engine.updateMessage();
				if (Game.messageBlocking) {
					return;
				}
			}
			// Requests from the in-game menu run once here and are then cleared; nextPhase 1
			// returns before the reset.
			if (this.nextPhase != 0)
			{
				if (this.nextPhase == 1) {
					changeState(4, 2, (byte)5);
					return;
				}
				if (this.nextPhase == 2) {
					restartGame();
				} else if (this.nextPhase == 3) {
					engine.restoreMenu();
				}
				this.nextPhase = 0;
			}
			else if ((Game.isKeyPressed(18)) && (canPause()))
			{
				Game.changeScreen(3, true, false);
				engine.stopSounds();
			}
			// two secret key sequences, each usable once per game
			if ((Game.cheatsEnabled) && (!isLoaded) && (this.gameState > 0) && (Game.getLastKey() != -1))
			{
				if (pattern1Progress < 2) {
					if (Game.isKeyPressed(pattern1Keys[pattern1Progress])) {
						if (++pattern1Progress == 2) {
							isLoaded = true;
							pattern1Progress = 0;
							Game.clearKeys();
							// A full first sequence jumps the round to a later state for each
							// mode; in mode 0 it sets activeSide 0 and state 7, the state reached
							// after a line is completed; board modes instead select the first
							// piece and mark the board solved.
							switch (screenMode)
							{
							case 0:
								this.activeSide = 0;
								this.gameState = 7;
								break;
							case 1:
								this.gameState = 6;
								break;
							case 2:
								this.gameState = 7;
								break;
							case 3:
								this.gameState = 7;
								break;
							case 4:
								this.gameState = 8;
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
								this.boardView.selectedPiece = this.boardView.pieces[0];
								this.boardView.solved = true;
								break;
							}
						}
					} else {
						pattern1Progress = 0;
					}
				}
				if (pattern2Progress < 2) {
					if (Game.isKeyPressed(pattern2Keys[pattern2Progress])) {
						if (++pattern2Progress == 2) {
							isLoaded = true;
							pattern2Progress = 0;
							Game.clearKeys();
							switch (screenMode)
							{
							case 0:
								this.gameState = 8;
								break;
							case 1:
								// Advancing elapsedTimer by its whole duration runs it to its end
								// at once.
								this.elapsedTimer.update(this.elapsedTimer.duration);
								break;
							case 2:
								this.gameState = 8;
								break;
							case 3:
								this.gameState = 8;
								break;
							case 4:
								this.gameState = 10;
								break;
							}
						}
					} else {
						pattern2Progress = 0;
					}
				}
			}
			// Example: ten level scores of 8 plus five bonus scores of 4 give 80 + 20 = 100.
			completion = 0;
			for (int level = 0; level < 10; level++) {
				completion += engine.levelScores[level];
			}
			for (int bonus = 0; bonus < 5; bonus++) {
				completion += engine.bonusScores[bonus];
			}
			switch (screenMode)
			{
			case 0:
				// The mode 0 round: -1 waits for a message, 0 and 1 show a hint once, 3 picks who
				// starts, 4 opens a turn, 5 takes a move, 6 checks it, 7 and 8 set the result, and
				// 9 to 12 show it and offer a retry.
				switch (this.gameState)
				{
				case -1:
					if (engine.isMessageHidden()) {
						this.gameState = 0;
						this.showStats = false;
					}
					return;
				case 0:
					if (!engine.wasHintShown(0)) {
						engine.showHint(0);
						this.gameState = 1;
					} else {
						this.gameState = 3;
					}
					return;
				case 1:
					this.cursorSprite.update(Game.frameTime);
					if (Game.isKeyPressed(5)) {
						this.gameState = 3;
					}
					return;
				case 3:
					// Odd difficulties let side 0 start and even ones side 1: difficulty 1 gives
					// (0 % 2) = 0 and difficulty 2 gives 1.
					this.activeSide = (byte)((this.difficulty2 - 1) % 2);
					Game.setSoftKeys((byte)2, (byte)-1);
					// falls through to start the first turn
				case 4:
				{
					setTitle(Game.getText(this.activeSide == 0 ? 229 : 230));
					this.messageBox.clear();
					// Each turn places a fresh cursor, clears the message box and restarts the
					// turn clock with that difficulty's limit.
					this.cursorCell = pickStartCell();
					this.clock.reset();
					this.clock.setDuration(timeLimits[this.difficulty2 - 1]);
					this.clock.start();
					this.moveDelay = 4;
					// Side 1 is the computer: it picks its move now and makes it when bonusTimer
					// runs out in state 5.
					if (this.activeSide == 1)
					{
						// the computer weighs every free cell by the lines through it and takes the best one
						this.answerCell = 0;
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
								if (this.cells[winLines[line][pos]].state == 16) {
									filled++;
									if (this.cells[winLines[line][pos]].owner == 1) {
										ownCount++;
									}
								}
							}
							if (filled != 3)
							{
								short weight;
								// Two own marks give 4095, enough to take the winning cell; two
								// opponent marks give the blocking weight cellBonus; one own and
								// one opponent mark, with one cell left, give 1; an empty line
								// gives 2.
								if (ownCount == 2) {
									weight = 4095;
								} else if ((ownCount == 0) && (filled == 2)) {
									weight = cellBonus[this.difficulty2 - 1];
								} else if ((ownCount == 1) && (filled == 1)) {
									weight = cellWeight[this.difficulty2 - 1];
								} else if ((ownCount == 0) && (filled == 1)) {
									weight = cellScore[this.difficulty2 - 1];
								} else if ((ownCount == 1) && (filled == 2)) {
									weight = 1;
								} else {
									weight = 2;
								}
								for (int pos = 0; pos < 3; pos++) {
									if (this.cells[winLines[line][pos]].state != 16) {
										// The noise shrinks as difficulty rises: Game.random(27)
										// at difficulty 1 and Game.random(15) at difficulty 5;
										// with difficulty 5, two opponent marks and a noise of 7,
										// the free cell gets 507 from that line.
										weights[winLines[line][pos]] += weight + Game.random(3 * (10 - this.difficulty2));
									}
								}
							}
						}
						// The search starts from cell 0 and keeps the first highest weight;
						// occupied cells score 0 while a free cell on an open line scores at least
						// 1, so an occupied cell 0 loses to it.
						for (int cell = 1; cell < 9; cell++) {
							if (weights[cell] > weights[this.answerCell]) {
								this.answerCell = (byte)cell;
							}
						}
						// The computer waits 1000 plus a random 160 to 350 before moving, so
						// between 1160 and 1350 in total.
						this.scrollOffset2 = (short)Game.randomBetween(boardSize[this.difficulty2 - 1][0], boardSize[this.difficulty2 - 1][1]);
						this.bonusTimer.reset();
						this.bonusTimer.setDuration(1000 + this.scrollOffset2);
						this.bonusTimer.start();
					}
					this.gameState = 5;
					return;
				}
				case 5:
				{
					this.showStats = true;
					short chosen = -1;
					this.clock2.update(delta);
					// clock2 runs for the whole round; bestScore shows its elapsed time in whole
					// seconds.
					this.bestScore = this.clock2.getElapsed() / 1000;
					// The cursor is -1 after each move and gets a new start cell when it is side
					// 0's turn again.
					if ((this.cursorCell < 0) && (this.activeSide == 0)) {
						this.cursorCell = pickStartCell();
					}
					if (this.activeSide == 1)
					{
						this.bonusTimer.update(delta);
						// After more than 1000 of waiting, if the cursor sits on the computer's
						// chosen cell and more than scrollOffset2 is left, the timer's duration is
						// cut to scrollOffset2.
						if (this.bonusTimer.isFinished()) {
							chosen = (short)this.answerCell;
						} else if ((this.cursorCell == this.answerCell) && (this.bonusTimer.getRemaining() > this.scrollOffset2)
								&& (this.bonusTimer.getElapsed() > 1000)) {
							this.bonusTimer.setDuration(this.scrollOffset2);
						}
					}
					else
					{
						chosen = -1;
						byte previousCell = this.cursorCell;
						// Key 1 moves up one row (-3) and key 2 down one row (+3); keys 7, 9, 13
						// and 15 add the vertical step only when the column check shows the
						// diagonal would not wrap.
						if ((Game.isKeyPressed(1)) || ((Game.isKeyPressed(7)) && (this.cursorCell % 3 != 0))
								|| ((Game.isKeyPressed(9)) && (this.cursorCell % 3 != 2))) {
							this.cursorCell -= 3;
						}
						if ((Game.isKeyPressed(2)) || ((Game.isKeyPressed(13)) && (this.cursorCell % 3 != 0))
								|| ((Game.isKeyPressed(15)) && (this.cursorCell % 3 != 2))) {
							this.cursorCell += 3;
						}
						// Key 3 moves left and key 4 right, and the diagonal keys add the matching
						// sideways step; cells 3 and 6 block left and 2 and 5 block right, and
						// both checks use the cell after any vertical move, so from cell 4 key 9
						// gives 1 and then 2.
						if (((Game.isKeyPressed(3)) || ((Game.isKeyPressed(7)) && (this.cursorCell % 3 != 0))
								|| ((Game.isKeyPressed(13)) && (this.cursorCell % 3 != 0))) && (this.cursorCell != 3)
								&& (this.cursorCell != 6)) {
							this.cursorCell--;
						}
						if (((Game.isKeyPressed(4)) || ((Game.isKeyPressed(9)) && (this.cursorCell % 3 != 2))
								|| ((Game.isKeyPressed(15)) && (this.cursorCell % 3 != 2))) && (this.cursorCell != 2)
								&& (this.cursorCell != 5)) {
							this.cursorCell++;
						}
						if (Game.isKeyPressed(5)) {
							chosen = (short)this.cursorCell;
						}
						// A move off the board, such as up from row 0 or left from cell 0 (giving
						// -1), is undone by restoring the previous cell.
						if ((this.cursorCell < 0) || (this.cursorCell > 8)) {
							this.cursorCell = previousCell;
						}
					}
					if (chosen >= 0) {
						// Only an empty cell (state 0) takes the move, as a new piece in state 2
						// owned by the active side; choosing an occupied cell cancels the move.
						switch (this.cells[chosen].state)
						{
						case 0:
							this.cells[chosen].state = 2;
							this.cells[chosen].owner = this.activeSide;
							// Sound 23 plays when the placed cell equals answerCell, the
							// computer's planned cell; otherwise sound 31.
							if (chosen == this.answerCell) {
								engine.playSound(23);
								break;
							}
							engine.playSound(31);
							break;
						default:
							chosen = -1;
							break;
						}
					}
					if (chosen >= 0) {
						// The cursor is hidden until the next turn, and state 6 checks the move on
						// the next frame.
						this.cursorCell = -1;
						this.gameState = 6;
					}
					return;
				}
				case 6:
				{
					this.clock.update(delta);
					// Cells in state 1 or 4 go back to empty, and the new piece (2) is settled as
					// 16, so every settled piece carries bit 0x10.
					for (int cell = 0; cell < 9; cell++) {
						switch (this.cells[cell].state)
						{
						case 1:
						case 4:
							this.cells[cell].state = 0;
							break;
						case 2:
							this.cells[cell].state = 16;
							break;
						}
					}
					int line = 0;
					while (line < 8)
					{
						// A line wins only if all three owners equal the active side and all three
						// cells have bit 0x10, so an empty cell with a leftover owner value never
						// counts.
						if ((this.activeSide != this.cells[winLines[line][0]].owner)
								|| (this.activeSide != this.cells[winLines[line][1]].owner)
								|| (this.activeSide != this.cells[winLines[line][2]].owner)
								|| ((this.cells[winLines[line][0]].state & this.cells[winLines[line][1]].state
								& this.cells[winLines[line][2]].state & 0x10) == 0)) {
							line++;
							continue;
						}
						Cell first = this.cells[winLines[line][0]];
						Cell second = this.cells[winLines[line][1]];
						// The winning cells switch to state 8, and the clock is set to 2000 to
						// hold them on screen before state 7.
						this.cells[winLines[line][2]].state = 8;
						second.state = 8;
						first.state = 8;
						this.clock.setDuration(2000);
						this.gameState = 7;
						break;
					}
					if (this.gameState != 7)
					{
						// a draw: every line already holds marks of both sides
						boolean isDraw = false;
						// A line counts as blocked when a later cell holds a settled piece of the
						// other side than its first marked cell; if neither cell 0 nor cell 1 of a
						// line is marked, it is not blocked and the search stops.
						for (int checked = 0; checked < 8; checked++)
						{
							int firstMarked;
							if (this.cells[winLines[checked][0]].state == 16) {
								firstMarked = 0;
							} else {
								if (this.cells[winLines[checked][1]].state != 16) {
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
								if ((this.cells[winLines[checked][pos]].state == 16)
										&& (this.cells[winLines[checked][pos]].owner != this.cells[winLines[checked][firstMarked]].owner)) {
									isDraw = true;
								}
							}
							if (!isDraw) {
								break;
							}
						}
						if (isDraw) {
							engine.playMusic(10);
							this.gameState = 8;
							return;
						}
						// No win and no draw: XOR with 1 hands the turn to the other side, and
						// state 4 starts it.
						this.activeSide ^= 1;
						this.gameState = 4;
					}
					return;
				}
				case 7:
					this.showStats = false;
					setTitle(Game.getText(2));
					this.clock.update(delta);
					if (this.clock.isFinished())
					{
						// Only a win by side 0 sets bonusArmed and finished; the banner text and
						// the music depend on which side won.
						this.bonusArmed = this.activeSide == 0;
						this.bannerText = Game.getText(this.activeSide != 0 ? 19 : 18) + Game.getText(21);
						finished = this.bonusArmed;
						if (this.activeSide == 0) {
							engine.playMusic(11);
						} else {
							engine.playMusic(10);
						}
						this.gameState = 9;
					}
					return;
				case 8:
					this.showStats = false;
					setTitle(Game.getText(2));
					// A draw sets hasBonus and leaves finished false, so state 11 may offer a
					// retry.
					this.hasBonus = true;
					this.bannerText = Game.getText(20);
					finished = false;
					this.gameState = 9;
					return;
				case 9:
				{
					this.showStats = false;
					setTitle(Game.getText(2));
					// Despite its name, elapsedMillis holds whole seconds here, clock2's elapsed
					// time divided by 1000.
					elapsedMillis = this.clock2.getElapsed() / 1000;
					recordResult();
					String[] lines = new String[6];
					lines[0] = Game.getText(190);
					lines[1] = this.bannerText;
					lines[2] = Game.getText(15);
					lines[3] = Game.formatTime(elapsedMillis);
					if ((!this.hasBestTime) && (this.bonusArmed))
					{
						engine.bestTimes[0] = (short)(engine.bestTimes[0] == 0 ? elapsedMillis : Game.min(engine.bestTimes[0], elapsedMillis));
						lines[4] = Game.getText(177);
						lines[5] = Game.formatTime(engine.bestTimes[0]);
					}
					engine.showLines(lines, null);
					setTitle("");
					Game.setSoftKeys((byte)2, (byte)-1);
					this.gameState = 10;
					return;
				}
				case 10:
					if (engine.isMessageConfirmed()) {
						engine.hideMessage();
						this.gameState = 11;
					}
					return;
				case 11:
					this.clock.update(delta);
					if (engine.isMessageHidden())
					{
						// A side-0 win skips the retry prompt, and so does a loss or draw when
						// hasBestTime is clear and completion is exactly 100; those cases end the
						// round at once.
						if ((!finished) && ((this.hasBestTime) || (completion != 100))) {
							engine.showConfirm(Game.getText(213), engine.dialogFlag, 0);
							Game.setSoftKeys((byte)0, (byte)-1);
							this.gameState = 12;
							this.waitingForInput = true;
							return;
						}
						endRound();
					}
					return;
				case 12:
					updateRetryPrompt();
					return;
				default:
					return;
				}
			case 1:
				updateSecondGame(delta);
				break;
			case 2:
				updateThirdGame(delta);
				break;
			case 3:
				updateFourthGame(delta);
				break;
			case 4:
				updateFifthGame(delta);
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
				this.boardView.canSelect = false;
				switch (this.gameState)
				{
				case 0:
					this.boardView.update(delta);
					// The two side items stay disabled while the opening message is visible; once
					// it closes, a resumed game restarts at once and any other waits in state 2
					// for a confirm.
					this.bonusItem.enabled = false;
					this.cardBorderBottom.enabled = false;
					if (engine.isMessageHidden())
					{
						if (this.isResumed) {
							restartGame();
						} else {
							this.gameState = 2;
						}
						this.bonusItem.enabled = true;
						this.cardBorderBottom.enabled = true;
					}
					return;
				case 1:
					if (Game.isKeyPressed(5)) {
						this.gameState = 3;
					}
					return;
				case 2:
					if (engine.isMessageConfirmed()) {
						restartGame();
					}
					return;
				case 3:
					this.showStats = true;
					this.gameTimer.update(delta);
					this.bestScore = this.gameTimer.getElapsed() / 1000;
					// A bonusArmed round leaves play for the result state, stopping any board
					// animation first.
					if (this.bonusArmed)
					{
						if (this.boardView.isAnimating) {
							this.boardView.stopAnimation();
						}
						this.gameState = 7;
						return;
					}
					Game.setSoftKeys((byte)2, (byte)4);
					this.boardView.canSelect = this.boardView.selectedPiece == null;
					this.boardView.update(delta);
					this.bonusItem.update(delta);
					this.cardBorderBottom.update(delta);
					if (Game.isKeyPressed(19)) {
						showPauseMenu(true);
						return;
					}
					// A selected piece ends the round when the board is solved; otherwise it is
					// deselected once the transition is done, and in assist mode the game
					// restarts.
					if (this.boardView.selectedPiece != null)
					{
						if (this.boardView.solved)
						{
							if (this.boardView.isAnimating) {
								this.boardView.stopAnimation();
							}
							this.bonusArmed = true;
							// Like the mode 0 result, this stores whole seconds.
							elapsedMillis = this.gameTimer.getElapsed() / 1000;
							recordResult();
							this.gameState = 7;
							engine.playMusic(11);
							return;
						}
						if (Game.transition.isDone())
						{
							if (engine.assistMode) {
								restartGame();
							}
							this.boardView.selectedPiece = null;
						}
					}
					return;
				case 4:
					this.showStats = false;
					if (engine.isMessageHidden()) {
						endRound();
					}
					return;
				case 5:
					// While showStats is set, the timer and board keep running behind the message;
					// after the confirm, hint 5 shows once unless the game was resumed.
					if (this.showStats)
					{
						this.gameTimer.update(delta);
						this.bestScore = this.gameTimer.getElapsed() / 1000;
						this.boardView.update(delta);
					}
					if (engine.isMessageConfirmed())
					{
						if ((!engine.wasHintShown(5)) && (!this.isResumed)) {
							this.gameState = 1;
							Game.setSoftKeys((byte)2, (byte)-1);
							engine.showHint(5);
						} else {
							this.gameState = 3;
						}
						this.isHardMode = false;
					}
					return;
				case 6:
					if (engine.isMessageConfirmed())
					{
						// Marks the round finished; state 4 ends it once the message has closed.
						finished = true;
						engine.hideMessage();
						this.gameState = 4;
						this.bonusItem.enabled = false;
						this.cardBorderBottom.enabled = false;
					}
					return;
				case 7:
					this.boardView.update(delta);
					if (Game.transition.isDone())
					{
						String[] lines;
						// Without a best-time record the array has four slots, but slots 2 and 3
						// are filled only when bonusArmed is set; per-puzzle best times are stored
						// under levelOffset using the same zero-means-none rule.
						if (!this.hasBestTime) {
							lines = new String[4];
						} else {
							lines = new String[2];
						}
						lines[0] = Game.getText(15);
						lines[1] = Game.formatTime(elapsedMillis);
						if ((!this.hasBestTime) && (this.bonusArmed))
						{
							engine.puzzleTimes[this.levelOffset] = (short)(engine.puzzleTimes[this.levelOffset] == 0 ? elapsedMillis
									: Game.min(engine.puzzleTimes[this.levelOffset], elapsedMillis));
							lines[2] = Game.getText(177);
							lines[3] = Game.formatTime(engine.puzzleTimes[this.levelOffset]);
						}
						engine.showLines(lines, null);
						// A solved board with no animation running goes back to state 3; any other
						// board waits in state 6 for confirmation.
						if ((this.boardView.solved) && (!this.boardView.isAnimating)) {
							this.gameState = 3;
						} else {
							this.gameState = 6;
						}
						Game.setSoftKeys((byte)2, (byte)-1);
					}
					return;
				default:
					return;
				}
			}
			break;
		case 7:
			// A pending exit message from the back key blocks this screen until confirmed; then
			// music stops, exitGame runs and the font style is restored from frameCount.
			if (confirmShown)
			{
				if (engine.isMessageConfirmed())
				{
					confirmShown = false;
					engine.stopMusic();
					exitGame();
					Game.font.style = frameCount;
				}
				break;
			}
			this.labelLeft.update(delta);
			this.backBuffer.update(delta);
			updateAnimations(delta);
			// In the scrolling text view, holdCounter moves 2 per frame, or 4 while key 2 is held,
			// and wraps to 0 past the text height plus 170; for example, 10 lines of height 12
			// with spacing 2 wrap above 10*12 + 9*2 + 170 = 308.
			if (this.paused2)
			{
				if (Game.isKeyPressed(19))
				{
					Game.font.style = frameCount;
					engine.playSound(20);
					// The exit message appears only when quitRequested is clear and Keys is
					// active; otherwise music 2 starts again and the screen goes to 4 or the main
					// state.
					if ((!quitRequested) && (Keys.isActive()))
					{
						if (!confirmShown) {
							confirmShown = true;
							engine.showMessage(pendingText, true, 10);
							Game.setSoftKeys((byte)-1, (byte)-1);
						}
					}
					else
					{
						engine.playMusic(2);
						Game.setSoftKeys((byte)0, (byte)-1);
						if (quitRequested) {
							Game.changeScreen(4, false, true);
						} else {
							changeState(4, 2, (byte)5);
						}
					}
					leaveSubMenu();
					break;
				}
				if (Game.isKeyHeld(2)) {
					this.holdCounter += 4;
				} else {
					this.holdCounter += 2;
				}
				if (this.paused2)
				{
					short lineCount = this.scores[0];
					if (this.holdCounter > lineCount * Game.font.getLineHeight() + (lineCount - 1) * Game.font.getLineSpacing() + 170) {
						this.holdCounter = 0;
					}
				}
			}
			else
			{
				switch (this.subMenuState)
				{
				case 0:
					if (Game.isKeyPressed(1)) {
						this.pageLoader.moveUp();
						break;
					}
					if (Game.isKeyPressed(2)) {
						this.pageLoader.moveDown();
						break;
					}
					if ((!Game.isKeyPressed(18)) && (!Game.isKeyPressed(5)) && (!Game.isKeyPressed(11)))
					{
						if (Game.isKeyPressed(19))
						{
							engine.playSound(20);
							if (this.needsRedraw) {
								Game.changeScreen(3, false, true);
							} else {
								engine.playMusic(2);
								Game.changeScreen(4, false, true);
							}
							leaveSubMenu();
						}
						break;
					}
					// Choosing entry n opens page set n + 1 at page 0: set 1 uses base 0 with 3
					// pages, set 2 has 5 pages and keeps the previous pageTextBase, and set 3 uses
					// base 6 with 6 pages.
					this.currentPage = 0;
					this.subMenuState = 1 + this.pageLoader.getSelectedIndex();
					if (this.subMenuState == 1) {
						this.pageTextBase = 0;
						this.optionCount = 3;
					} else if (this.subMenuState == 2) {
						this.optionCount = 5;
					} else if (this.subMenuState == 3) {
						this.pageTextBase = 6;
						this.optionCount = 6;
					}
					Game.setSoftKeys((byte)-1, (byte)1);
					engine.playSound(22);
					break;
				default:
					if (Game.isKeyPressed(3))
					{
						// Pages wrap around: left from page 0 with optionCount 5 goes to page 4,
						// and right from page 4 goes back to 0.
						this.currentPage--;
						engine.playSound(21);
						if (this.currentPage < 0) {
							this.currentPage = this.optionCount - 1;
						}
						break;
					}
					if (Game.isKeyPressed(4))
					{
						this.currentPage++;
						engine.playSound(21);
						if (this.currentPage >= this.optionCount) {
							this.currentPage = 0;
						}
						break;
					}
					if (Game.isKeyPressed(19))
					{
						engine.playSound(20);
						this.subMenuState = 0;
						if (!this.paused2) {
							Game.setSoftKeys((byte)0, (byte)1);
						}
					}
					break;
				}
			}
			break;
		case 8:
			defaultMenu.updateScroll(delta);
			updateAnimations(delta);
			// actionState 0 browses the list, 1 waits for the chosen item's dialog, and 2 waits
			// for the message shown after a reset.
			if (this.actionState == 0)
			{
				if (Game.isKeyPressed(19))
				{
					engine.playSound(20);
					if (this.needsRedraw) {
						Game.changeScreen(3, false, true);
						break;
					}
					Game.setSoftKeys((byte)0, (byte)-1);
					Game.changeScreen(4, false, true);
					break;
				}
				if (Game.isKeyPressed(1)) {
					defaultMenu.moveUp();
					break;
				}
				if (Game.isKeyPressed(2)) {
					defaultMenu.moveDown();
					break;
				}
				if ((Game.isKeyPressed(18)) || (Game.isKeyPressed(5)) || (Game.isKeyPressed(11)))
				{
					engine.playSound(22);
					this.actionState = 1;
					// selectOption is called with the item when it is chosen, and with null on
					// every later frame of actionState 1.
					selectOption(defaultMenu.getSelectedItem());
				}
			}
			else if (this.actionState == 1)
			{
				if (Game.isKeyPressed(19))
				{
					engine.playSound(20);
					this.actionState = 0;
				}
				else
				{
					i = engine.getDialogResult();
					item = defaultMenu.getSelectedItem();
					if (i != -1)
					{
						if (item == this.shopButton)
						{
							// Answer 0 means on; turning sound on plays a confirm sound straight
							// away.
							engine.soundEnabled = i == 0;
							if (engine.soundEnabled) {
								engine.playSound(22);
							}
						}
						else if (item == this.aboutButton)
						{
							engine.musicEnabled = i == 0;
							if (engine.musicEnabled)
							{
								// With needsRedraw set, this screen was opened from the in-game
								// menu, so only a forced confirm sound plays instead of restarting
								// menu music.
								if (!this.needsRedraw) {
									engine.playMusic(2);
								} else {
									Game.forceSound = true;
									engine.playSound(22);
									Game.forceSound = false;
								}
							}
							else
							{
								engine.stopSounds();
							}
						}
						else if (item == this.highScoreButton)
						{
							// Only a real change is saved; outside animFrame 3, extraButton is
							// removed when there is no save data, or created once (text 140) or
							// restored when the menu has fewer than 4 items.
							boolean enabled = i == 0;
							if (engine.assistMode != enabled)
							{
								engine.playSound(22);
								engine.assistMode = enabled;
								engine.saveSettings();
								if (Game.activeState.animFrame != 3)
								{
									if (!engine.hasSaveData()) {
										defaultMenu.removeItem(this.extraButton);
									} else if (defaultMenu.getItemCount() < 4) {
										if (this.extraButton == null) {
											this.extraButton = defaultMenu.addItem(Game.getText(140));
											defaultMenu.refresh();
										} else {
											defaultMenu.restoreItem(this.extraButton);
										}
									}
								}
							}
						}
						else if (item == this.extraButton)
						{
							engine.playSound(22);
							if (i == 0)
							{
								// Accepting the reset clears progress, renames buttonA, removes
								// this item, saves, and holds the screen in actionState 2 until
								// the message is confirmed.
								engine.resetProgress();
								if (this.buttonA != null) {
									this.buttonA.setText(Game.getText(197));
								}
								if (this.extraButton != null) {
									defaultMenu.removeItem(this.extraButton);
								}
								engine.saveSettings();
								engine.showMessage(Game.getText(227), true, 10);
								Game.setSoftKeys((byte)-1, (byte)-1);
								this.actionState = 2;
							}
						}
						// Every answer except an accepted reset returns to the list.
						if (this.actionState != 2) {
							this.actionState = 0;
						}
					}
				}
				selectOption((ListItem)null);
			}
			else if (engine.isMessageConfirmed())
			{
				Game.setSoftKeys((byte)0, (byte)1);
				this.actionState = 0;
			}
			break;
		case 9:
			updateAnimations(delta);
			this.titleBar.update(delta);
			this.bottomBar.update(delta);
			// endingType 0 and 3 are lists, 1 and 4 the text views opened from them, and 2 a view
			// whose back key returns to screen 7; cursorIndex moves only where drawFlags allows.
			if (endingType == 2)
			{
				if (Game.isKeyPressed(19))
				{
					quitRequested = false;
					endingType = -1;
					Game.changeScreen(7, false, false);
					initScreen(true);
				}
				else
				{
					if (!Game.isKeyPressed(2))
					{
						if ((Game.isKeyPressed(1)) && ((drawFlags & 1) != 0)) {
							cursorIndex--;
						}
						break;
					}
					if ((drawFlags & 2) == 0) {
						break;
					}
					cursorIndex++;
				}
			}
			else if ((endingType != 1) && (endingType != 4))
			{
				defaultMenu.updateScroll(delta);
				if (Game.isKeyPressed(19))
				{
					engine.playSound(20);
					// Back from the second list (3) closes it with closeExtraMenu; back from the
					// first returns to screen 4.
					if (endingType == 3) {
						endingType = 0;
						closeExtraMenu();
						break;
					}
					endingType = 0;
					Game.setSoftKeys((byte)0, (byte)-1);
					Game.changeScreen(4, false, true);
					break;
				}
				if (Game.isKeyPressed(1)) {
					focusItem(defaultMenu.moveUp());
					break;
				}
				if (Game.isKeyPressed(2)) {
					focusItem(defaultMenu.moveDown());
					break;
				}
				if ((!Game.isKeyPressed(18)) && (!Game.isKeyPressed(5)) && (!Game.isKeyPressed(11)))
				{
					if ((item = defaultMenu.getSelectedItem()) != this.currentItem) {
						focusItem(item);
					}
				}
				else
				{
					engine.playSound(22);
					// Entry 5 of the first list rebuilds defaultMenu with the ten hintTexts
					// entries, loads image 12 into backPanel and places two sprites at x 160, y 70
					// and y 280.
					if ((endingType != 3) && (defaultMenu.getSelectedItem() == this.buttons[5]))
					{
						endingType = 3;
						if (endingType != 2) {
							this.elapsedTicks = 15;
							this.panelY = 41;
							this.boxWidth = 7;
							this.boxHeight = 47;
							this.footerTop = 203;
							this.animationStep = 26;
						} else {
							this.elapsedTicks = 15;
							this.panelY = 46;
							this.boxWidth = 7;
							this.boxHeight = 52;
							this.footerTop = 208;
							this.animationStep = 31;
						}
						drawFlags = 0;
						cursorIndex = 1;
						resetLayout(false, false, 0, 0);
						new Point();
						Game.activeState.backPanel.loadImage(12);
						defaultMenu = new ListMenu(true, Game.font, (byte)1, false, (byte)1);
						defaultMenu.refresh();
						defaultMenu.active = true;
						for (int index = 0; index < 10; index++) {
							this.buttons[index] = defaultMenu.addItem(hintTexts[index]);
						}
						defaultMenu.select(0);
						this.currentItem = this.backButton2;
						this.bottomBar = new Cursor(Game.activeState.backPanel, 0, 0);
						this.titleBar = new Cursor(Game.activeState.backPanel, 0, 0);
						this.titleBar.setFrame(0, 1);
						this.titleBar.x = 160;
						this.titleBar.y = 70;
						this.bottomBar.setFrame(1, 1);
						this.bottomBar.x = 160;
						this.bottomBar.y = 280;
					}
					else if (endingType == 3)
					{
						endingType = 4;
					}
					else
					{
						endingType = 1;
					}
					Game.setSoftKeys((byte)-1, (byte)1);
					if ((item = defaultMenu.getSelectedItem()) != this.currentItem) {
						focusItem(item);
					}
				}
			}
			else
			{
				if (Game.isKeyPressed(19))
				{
					drawFlags = 0;
					cursorIndex = 1;
					engine.playSound(20);
					// Back from a text view goes to the list that opened it, 4 to 3 and 1 to 0,
					// after resetting the cursor and its limits.
					if (endingType == 4) {
						endingType = 3;
					} else {
						endingType = 0;
					}
					Game.setSoftKeys((byte)0, (byte)1);
					break;
				}
				if (Game.isKeyPressed(2)) {
					if ((drawFlags & 2) != 0) {
						cursorIndex++;
					}
				} else if ((Game.isKeyPressed(1)) && ((drawFlags & 1) != 0)) {
					cursorIndex--;
				}
			}
			break;
		case 10:
			updateLoading();
			break;
		case 11:
			updateIntermission(delta);
			break;
		case 12:
			if (Keys.isActive())
			{
				// Later checks override earlier ones, so keys 5 or 18 win over the arrows and
				// back; 0 is passed when no key was pressed.
				int key = 0;
				if (Game.isKeyPressed(1)) {
					key = 21;
				}
				if (Game.isKeyPressed(2)) {
					key = 32;
				}
				if (Game.isKeyPressed(3)) {
					key = 23;
				}
				if (Game.isKeyPressed(4)) {
					key = 24;
				}
				if (Game.isKeyPressed(19)) {
					key = 26;
				}
				if ((Game.isKeyPressed(5)) || (Game.isKeyPressed(18))) {
					key = 25;
				}
				// When Keys.handleKey reports true, control returns to the main menu state with
				// music 2.
				if (Keys.handleKey(key)) {
					Game.setState(4);
					engine.playMusic(2);
				}
			}
			break;
		case 13:
			updateAnimations(delta);
			switch (this.gameState)
			{
			case 0:
				if ((!Game.isKeyPressed(11)) && (!Game.isKeyPressed(5))) {
					break;
				}
				// Each press of key 11 or 5 uses one attempt until maxAttempts - 1 are used, and
				// the next press ends the level; with maxAttempts 3, the third press ends it.
				if (this.attemptsUsed < this.maxAttempts - 1) {
					this.attemptsUsed++;
					engine.playSound(15);
					return;
				}
				this.gameState = 1;
				showLevelEnd();
				return;
			case 1:
			{
				engine.playSound(30);
				// The level-end message adds hintTexts[lastLevelId] to text 228 and closes by
				// itself.
				String text = Game.getText(228) + hintTexts[lastLevelId];
				engine.showMessage(text, true, 10);
				engine.startAutoClose();
				this.gameState = 2;
				return;
			}
			case 2:
				engine.updateAutoClose();
				if (engine.isMessageConfirmed())
				{
					// After the message, the final level completes the game and any other level
					// starts the transition.
					if (Game.isFinalLevel(lastLevelId)) {
						completeGame();
						return;
					}
					startTransition();
				}
				break;
			}
			break;
		}
	}
}
