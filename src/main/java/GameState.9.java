/*
 * Drives a screen-level state machine. setState saves the outgoing state id, optionally releases
 * resources, and, only when asked to reinitialise, builds what the new state shows: a list menu, a
 * timed splash, a pause menu, an options menu, or one of several mini-game boards chosen by
 * difficulty. Static fields such as pendingLevel, difficulty, scrollPhase, scrollPosition and
 * animating are shared and are read to pick branches, so callers must set them before calling
 * setState. Most branches end with Engine.setActions to choose the screen configuration. The board
 * branches lay out sprites from the area and clip fields after calling initHud.
 */
import javax.microedition.lcdui.Image;

/**
 * A Screen that can be drawn, holding menu items, timers and board geometry for every state that
 * setState can enter. Each state's fields are rebuilt on entry and not cleared on exit.
 */
public final class GameState extends Screen implements GameTables {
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
                    aboutItem = menu.addItem(Engine.getString(1));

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
                            gridColumns = levelDifficulty[keyRepeat - 1];
                            gridRows = columnsPerLevel[keyRepeat - 1];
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
                        playSound(scrollPhase);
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
     * Music of map level index (Engine calls it on showNotify in state 11). It only records the
     * request, and only while music is on: update keeps asking for pendingStage every 100 ms until
     * channel 0 plays.
     */
    static void playSound(int index) {
        if (engine.musicEnabled) {
            pendingStage = index;
            loadRequested = true;
        }
    }
}
