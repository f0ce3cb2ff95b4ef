/*
 * Runs the in-game screen shared by several mini-games, chosen by the static difficulty. Ids 0–4
 * each have their own code path, and ids 5–14 share one puzzle path that uses nameIndex = id − 5.
 * startGame records the mode and difficulty and starts a transition. recordStats updates counters,
 * unlocks, bonus progress and the list of newly set achievement bits, then saves. leaveGame and
 * handleDialog use that list's count to pick the next transition, and releaseGame and returnToMenu
 * branch per game on the same id. Static fields such as engine, tooltipBox, popupCursors and
 * digitSheet are shared by all instances, so they outlive any single screen.
 */
import javax.microedition.lcdui.Image;

public final class GameState extends Screen implements Drawable {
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
     * ids 5–14 share one path that calls freeResources only when Engine.isCached() is false, then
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
                if (!Engine.isCached()) {
                    engine.freeResources();
                }
                System.gc();
                break;
            default:
                break;
        }
        restart();
    }

    /**
     * Leaves the game screen only when state is not one of the values listed for that game;
     * otherwise nothing happens. The puzzle ids go through openScreen(difficulty − 5), so game 7
     * opens mapOrder[2].
     */
    private void returnToMenu() {
        switch (difficulty) {
            case 0:
                if (selectedIndex != 9 && selectedIndex != 10 && selectedIndex != 11 && selectedIndex != 12) {
                    Engine.setScene(8);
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
                    Engine.setScene(1);
                    return;
                }
                break;
            case 3:
                if (selectedIndex != 9 && selectedIndex != 10 && selectedIndex != 12) {
                    Engine.setScene(1);
                    return;
                }
                break;
            case 4:
                if (selectedIndex != 11 && selectedIndex != 12 && selectedIndex != 14 && selectedIndex != 15) {
                    Engine.setScene(8);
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
     * Needs mapOrder filled and index within its range. It also records the target screen in
     * pendingLevel.
     */
    public static void openScreen(int index) {
        Engine.setScene((int) mapOrder[index]);
        pendingLevel = mapOrder[index];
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
                textBoxes[i].color = Game.labelColors[i];
                textBoxes[i].lineHeight = 20;
                textBoxes[i].style = Game.labelStyles[i];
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
}
