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
public final class GameState extends Screen implements GameTables
{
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
							// mapNode 3 makes state 6 restore the saved soft keys on its next update
							// and then reset mapNode to 0; the layer cache is released before
							// the screen changes.
							this.mapNode = 3;
							Engine.actionsSaved = false;
							Engine.setActions(Engine.prevActionA, Engine.prevActionB);
							releaseLayerCache();
							Engine.changeScene(6, false, false);
							checkScreenTransition();
						} else if (item == this.noItem) {
							// mapNode 2 makes state 6 call showResults(false) once it is back in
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
						checkScreenTransition();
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
							// Music is stopped and the thread waits 300 ms before Keys.init and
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
					showResults(false);
				} else if (this.mapNode == 3) {
					Engine.setActions(Engine.prevActionA, Engine.prevActionB);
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
						// Only a win by side 0 sets keyReleased and finished; the banner text and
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
					// A draw sets resultShown and leaves finished false, so state 11 may offer a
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
							showResults(false);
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
						showResults(false);
					}
					return;
				case 3:
					this.scoreSaved = true;
					this.nameBox.update(delta);
					this.rankTimer = this.nameBox.getFilled() / 1000;
					// A keyReleased round leaves play for the result state, stopping any board
					// animation first.
					if (this.keyReleased)
					{
						if (this.stage.isAnimating) {
							this.stage.stopAnimation();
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
					// deselected once the transition is done, and in assist mode the game
					// restarts.
					if (this.stage.captured != null)
					{
						if (this.stage.allCaptured)
						{
							if (this.stage.isAnimating) {
								this.stage.stopAnimation();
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
								showResults(false);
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
					if (engine.updateGameState())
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
						// A solved board with no animation running goes back to state 3; any other
						// board waits in state 6 for confirmation.
						if ((this.stage.allCaptured) && (!this.stage.isAnimating)) {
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
					// The exit message appears only when openedFromGame is clear and Keys is
					// active; otherwise music 2 starts again and the screen goes to 4 or the main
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
							// removed when there is no save data, or created once (text 140) or
							// restored when the menu has fewer than 4 items.
							boolean enabled = i == 0;
							if (engine.statsFlag != enabled)
							{
								engine.playSoundEffect(22);
								engine.statsFlag = enabled;
								engine.saveStats();
								if (Engine.currentScene.idleTimer != 3)
								{
									if (!engine.hasPending()) {
										achievementMenu.removeItem(this.languageItem);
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
				// When Keys.handleKey reports true, control returns to the main menu state with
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
}
