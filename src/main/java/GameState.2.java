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
public final class GameState extends Screen implements GameTables {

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
                timerBox.setTime(0);
                timerBox.start();
                selectedIndex = 5;
                Engine.setActions((byte) 2, (byte) 7);
                return;
            case 5:
                scoreSaved = true;
                timerBox.update(delta);
                rankTimer = timerBox.getElapsed() / 1000;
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
                effect.update(delta, leftLabels[effectFrame]);
                if (effect.isDone()) {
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
                        leftLabels[hintTimer].active = true;
                        effect = new Sprite(leftLabels[effectFrame].position,
                                leftLabels[hintTimer].position, 300, 192);
                        effect.start();
                        effect.update(0, leftLabels[hintTimer]);
                        return;
                    }
                }
                break;
            case 7:
                // Waits for any pending final animation, then sets the result text and the win
                // flag.
                keyReleased = true;
                if (effect != null) {
                    effect.update(delta, leftLabels[hintTimer]);
                    if (!effect.isDone()) {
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
                recordProgress();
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
                        // Game.addScore, and the result is narrowed to short.
                        engine.roundTimes[2] = (short) (engine.roundTimes[2] == 0
                                ? keyIndex : Engine.min(engine.roundTimes[2], keyIndex));
                        lines[4] = Engine.getString(177);
                        lines[5] = Engine.formatTime(engine.roundTimes[2]);
                    }
                }
                engine.showMessage(lines, null);
                selectedIndex = 13;
                return;
            }
            case 10:
                timerBox.update(delta);
                if (Engine.isKeyPressed(19) && timerBox.isFinished()) {
                    ((Entity) null).active = false;
                    // The countdown is 60 s for difficulty 2, 75 s for 3 and 90 s for any other
                    // value.
                    timerBox.setTime(keyRepeat == 2 ? 60000 : keyRepeat == 3 ? 75000 : 90000);
                    timerBox.start();
                    selectedIndex = 5;
                    Engine.setActions((byte) 2, (byte) 7);
                    return;
                }
                break;
            case 11:
                // Stores the active player's time: the full duration if the clock ran out,
                // otherwise the elapsed time. It then starts a 600 ms pause before deciding.
                softKeyWidths[pauseCount] = timerBox.isFinished() ? timerBox.getDuration() : timerBox.getElapsed();
                timerBox.setTime(600);
                timerBox.start();
                selectedIndex = 12;
                return;
            case 12:
                if (effect != null) {
                    effect.update(delta, leftLabels[hintTimer]);
                }
                timerBox.update(delta);
                if (timerBox.isFinished()) {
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
                                leftLabels[index].active = true;
                                index++;
                            }
                        }
                        // The empty slot goes back to hintIndex, and that tile is hidden.
                        leftLabels[hintTimer = hintIndex].active = false;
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
                    advanceScreen();
                }
                break;
            case 16:
                if (Engine.isKeyPressed(19)) {
                    selectedIndex = 5;
                    Engine.setActions((byte) 2, (byte) 7);
                }
                timerBox.update(delta);
                rankTimer = timerBox.getElapsed() / 1000;
                return;
            default:
                break;
        }
    }

    /**
     * Draws the clock label and rankTimer, formatted, at fixed screen coordinates.
     */
    private void drawTime() {
        Engine.textSprite.drawText(Engine.graphicsContext, Engine.getString(14), 164, 212, 24);
        Engine.textSprite.drawText(Engine.graphicsContext, Engine.formatTime(rankTimer), 161, 212, 20);
    }

    /**
     * Swaps the empty slot with its neighbour in the given direction: 0 above, 1 right, 2 below, 3
     * left. At a board edge it returns and nothing changes. Each call also copies the current
     * seconds into keyIndex, so that value is the time of the last move.
     */
    private void moveCell(byte direction, boolean advanceTimer) {
        keyIndex = timerBox.getElapsed() / 1000;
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
        leftLabels[hintTimer].position.setFrom(leftLabels[effectFrame].position);
        leftLabels[effectFrame].position.setFrom(point);
        engine.playSoundEffect(28);
        // After this, hintTimer is the new empty slot and effectFrame is where the moved
        // tile now sits. The animation runs from the moved tile's old slot to its new one and is
        // applied to that tile.
        byte old = hintTimer;
        hintTimer = effectFrame;
        effectFrame = old;
        effect = new Sprite(leftLabels[hintTimer].position, leftLabels[effectFrame].position,
                300, 192);
        effect.start();
        selectedIndex = 6;
        effect.update(0, leftLabels[effectFrame]);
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
     * Picks a random cell size from frame 7 of blocks, then centres the board. Example: frame size
     * 40 gives extent in randomRange(1, 2). With extent 2 a cell is 40 + 16 = 56 wide and 40 + 12
     * = 52 high.
     */
    private void computeLayout() {
        int extent = Engine.randomRange(1, targetSheet.getFrameSize(7) / 20);
        cellWidth = ((short) (targetSheet.getFrameSize(7) + (extent << 3)));
        extent = Engine.randomRange(1, targetSheet.getFrameSize(7) / 20);
        cellHeight = ((short) (targetSheet.getFrameSize(7) + (extent * 6)));
        gridWidth = ((short) (cellWidth * gridColumns));
        gridHeight = ((short) (cellHeight * gridRows));
        gridX = ((short) ((titleX + ((bodyX - (cellWidth * gridColumns)) >> 1))));
        // Rows fewer than six shift the board down by whole cells: 4 rows shift it by (6 - 4) >> 1
        // = 1 cell.
        gridY = ((short) ((BOARD_TOP + (((6 - gridRows) >> 1) * cellHeight))));
        // The margins are sized for a 6 × 6 grid of the chosen cell size, whatever the actual rows
        // and columns.
        int margin = ((bodyX - (cellWidth * 6)) >> 1) + 1;
        setMargins(margin, (((bodyX - (cellWidth * 6)) - margin) + 2), BOARD_TOP,
                (((bodyY - (cellHeight * 6)) - BOARD_TOP) + 2));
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
     * Advances the memory game by one frame. The shared cursor is updated from Game.boardCells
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
                fadeEffect.start();
                selectedIndex = 5;
                return;
            case 5: {
                footerBox.update(delta);
                rankTimer = footerBox.getElapsed() / 1000;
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
                    fadeEffect.start();
                } else if (Engine.isKeyPressed(4)) {
                    if (pauseState < (gridColumns - 1)) {
                        pauseState++;
                    } else {
                        pauseState = 0;
                    }
                    pauseShown = true;
                    fadeEffect.reset();
                    fadeEffect.start();
                } else if (Engine.isKeyPressed(1)) {
                    if (pauseTimer > 0) {
                        pauseTimer--;
                    } else {
                        pauseTimer = ((byte) (gridRows - 1));
                    }
                    pauseShown = true;
                    fadeEffect.reset();
                    fadeEffect.start();
                } else if (Engine.isKeyPressed(2)) {
                    if (pauseTimer < (gridRows - 1)) {
                        pauseTimer++;
                    } else {
                        pauseTimer = 0;
                    }
                    pauseShown = true;
                    fadeEffect.reset();
                    fadeEffect.start();
                } else if (Engine.isKeyPressed(5)) {
                    // the first press only shows the cursor
                    if (!pauseShown) {
                        pauseShown = true;
                    } else {
                        // Example with 4 columns: row 2, column 1 gives index 9.
                        newIndex = ((byte) (pauseTimer * gridColumns + pauseState));
                    }
                    fadeEffect.reset();
                    fadeEffect.start();
                }
                // Only a face-down card (state 0) is flipped. Choosing a card that is already up
                // is ignored.
                if (newIndex < pauseSelection && answerBoxes[newIndex].state == 0) {
                    answerBoxes[newIndex].flip();
                    if (answerIndex >= pauseSelection) {
                        engine.playSoundEffect(26);
                        answerIndex = newIndex;
                    } else {
                        correctAnswer = newIndex;
                        selectedIndex = 6;
                        // The 1 s timer is only armed here. State 6 starts it, and only for a
                        // mismatch.
                        questionBox.stop();
                        questionBox.setTime(1000);
                        targetX++;
                        if (answerBoxes[answerIndex].group == answerBoxes[correctAnswer].group) {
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
                            Engine.sequencer.set(0, 1);
                            Engine.sequencer.setVisible(0);
                            Engine.sequencer.x = answerBoxes[correctAnswer].position.x;
                            Engine.sequencer.y = answerBoxes[correctAnswer].position.y;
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
                if (questionBox.isRunning()) {
                    questionBox.update(delta);
                    if (questionBox.isFinished()) {
                        answerBoxes[answerIndex].flipBack();
                        answerBoxes[correctAnswer].flipBack();
                        answerIndex = correctAnswer = pauseSelection;
                        selectedIndex = 5;
                    }
                } else if (answerBoxes[answerIndex].state == 1 && answerBoxes[correctAnswer].state == 1) {
                    if (answerBoxes[answerIndex].group == answerBoxes[correctAnswer].group) {
                        // A matched pair fades to the active player's colour over 500 ms.
                        Color color = pauseCount == 0 ? Gauge.colorA : Gauge.colorB;
                        Sprite flash;
                        answerBoxes[answerIndex].startAnimation(
                                flash = new Sprite(answerBoxes[answerIndex].color, color, 500));
                        flash.start();
                        Sprite secondFlash;
                        answerBoxes[correctAnswer].startAnimation(
                                secondFlash = new Sprite(answerBoxes[correctAnswer].color, color, 500));
                        secondFlash.start();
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
                    answerBoxes[i].color = color;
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
                recordProgress();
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
                engine.showMessage(lines, null);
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
                    advanceScreen();
                }
                break;
            default:
                break;
        }
    }
}
