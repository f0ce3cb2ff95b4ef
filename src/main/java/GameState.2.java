/**
 * Runs two timed minigames as per-frame state machines that share one gameState counter: a
 * sliding-tile puzzle (updateState, moveCell, shuffleCells, countInversions) and a memory
 * pair-matching game (computeLayout, updateBoardState). Each update method takes the frame delta
 * and moves through the same phases: wait for the engine, show a one-time intro, reset the round,
 * run the play loop, play animations in intermediate states, then build a result message, store
 * the best time in engine.scores and leave the screen. In the puzzle, moveCell changes the tile
 * array and positions at once and only animates the motion. The solved check runs when that
 * animation ends. Both games share activeSide, clockSeconds, elapsedMillis, showStats and the
 * best-time flags.
 */
public final class GameState extends Screen implements Drawable {

    /**
     * Top pixel offset of the board. computeLayout uses it for boardY and for the top margin.
     */
    private static final int BOARD_TOP = 15;

    private Controller controller;

    static SpriteSheet background;

    static SpriteSheet fontLarge;

    private byte currentMode;

    private boolean paused;

    private byte selectedMode;

    private byte selectedLevel;

    private boolean loaded;

    /**
     * Current step of whichever game is running. The same number means different steps in
     * updateState and updateBoardState.
     */
    public int gameState;

    private ListItem firstItem;

    private ListItem secondItem;

    private static int pendingAction = -1;

    private Cell[] cells;

    /** Tiles of the sliding puzzle in their current board order. */
    private TextBox[] gridCards;

    /** Tiles of the sliding puzzle in their solved order. */
    private TextBox[] solvedCards;

    /** Index of the empty tile of the sliding puzzle. */
    private byte answerIndex;

    /** Index the empty tile starts from in a new round. */
    private byte blankIndex;

    /** Animation that slides a tile into its new slot. */
    private MoveAnimation audio;

    /** Index of the tile that is swapped with the empty one. */
    private byte secondPickIndex;

    /** Clock of the sliding puzzle. */
    private TextBox introBox;

    private Cursor upArrow;

    private Cursor rightArrow;

    private Cursor downArrow;

    private Cursor leftArrow;

    private String resultText;

    /** Number of pairs turned over in the memory game. */
    private int flipCount;

    /** Number of pairs matched in the memory game. */
    private int matchCount;

    private SpriteSheet blocks;

    /** Delay before a wrong pair is turned back. */
    private TextBox pairTimer;

    private TextBox[] memoryCards;

    private byte firstPick;

    private byte secondPick;

    /** Number of pairs matched in a row. */
    private int moveCount;

    private String matchResultText;

    /** Seconds shown by the clock. */
    private int clockSeconds;

    private boolean showStats;

    private Cursor cursorSprite;

    /**
     * Despite its name, both games store whole seconds here: introBox or clock2 elapsed divided by
     * 1000. The result message formats it and may store it as the best time.
     */
    private static int elapsedMillis;

    /**
     * When true, the win does not update engine.scores and no bonus is queued after three matches
     * in a row.
     */
    private boolean hasBestTime;

    private byte difficulty2;

    /**
     * Set only in the win state (7). The result step checks it before writing a best time.
     */
    private boolean bonusArmed;

    /**
     * Grid width. A slot's index is row * columns + column in both games.
     */
    private byte columns;

    private byte rows;

    /**
     * Board geometry in pixels, set by computeLayout.
     */
    private short boardX;

    private short boardY;

    private short boardWidth;

    private short boardHeight;

    private short cellWidth2;

    private short cellHeight;

    private MoveAnimation cursorAnim2;

    /**
     * Number of slots. Valid indexes are below it, so the memory game also uses it as the "no card
     * picked" value for firstPick and secondPick.
     */
    private byte cellCount;

    /** Player whose turn it is (0 or 1). */
    private byte activeSide;

    private byte cursorCol;

    private byte cursorRow;

    /**
     * False until the first move or confirm press in the memory game. Until then a confirm press
     * only sets it and picks nothing.
     */
    private boolean cursorMoved;

    /** Time taken by each of the two players. */
    private int[] playerTimes;

    /** Clock of the memory game. */
    private TextBox clock2;

    /**
     * Pending ids queued during play. activeCellCount is the next free slot, so each append bumps
     * it.
     */
    private int[] allCells;

    private int activeCellCount;

    private short areaX;

    private short areaWidth;

    private short areaHeight;

    /**
     * Static result flag: true after a win, false after a draw.
     */
    private static boolean finished;

    private static Game engine;

    /**
     * Advances the sliding puzzle by one frame. The four arrow cursors animate every frame,
     * whatever the state.
     */
    private void updateState(int delta) {
        upArrow.update(delta);
        rightArrow.update(delta);
        downArrow.update(delta);
        leftArrow.update(delta);
        switch (gameState) {
            case -1:
                if (engine.isReady()) {
                    gameState = 0;
                    showStats = false;
                    return;
                }
                break;
            case 0:
                // Intro id 2 is shown only the first time. After that the game goes straight to
                // state 3.
                if (!engine.hasSeen(2)) {
                    engine.markSeen(2);
                    gameState = 1;
                    return;
                }
                gameState = 3;
                return;
            case 1:
                if (Game.isPressed(5)) {
                    gameState = 3;
                    return;
                }
                break;
            case 2:
                gameState = 3;
                return;
            case 3:
                // State 3 starts a match: both players' times are cleared and player 0 plays
                // first. It then falls through to state 4, which the second player's round
                // re-enters directly so the stored times survive.
                playerTimes[1] = 0;
                playerTimes[0] = 0;
                activeSide = 0;
                // fall through
            case 4:
                introBox.setTime(0);
                introBox.start();
                gameState = 5;
                Game.playTrack((byte) 2, (byte) 7);
                return;
            case 5:
                showStats = true;
                introBox.update(delta);
                clockSeconds = introBox.getElapsed() / 1000;
                // Input mapping: button 3 takes the tile on the right (direction 1), 4 the left
                // (3), 1 the one below (2) and 2 the one above (0). Only one move is accepted per
                // frame.
                if (Game.isPressed(3)) {
                    moveCell((byte) 1, true);
                    return;
                }
                if (Game.isPressed(4)) {
                    moveCell((byte) 3, true);
                    return;
                }
                if (Game.isPressed(1)) {
                    moveCell((byte) 2, true);
                    return;
                }
                if (Game.isPressed(2)) {
                    moveCell((byte) 0, true);
                    return;
                }
                // Button 19 pauses (state 16). The pause state resumes on the same button.
                if (Game.isPressed(19)) {
                    gameState = 16;
                    engine.playCue(17);
                    Game.playTrack((byte) 2, (byte) 1);
                    return;
                }
                break;
            case 6:
                // During the slide animation the clock keeps running, but input is not read until
                // the animation reports done.
                introBox.update(delta);
                audio.update(delta, gridCards[secondPickIndex]);
                if (audio.isDone()) {
                    audio = null;
                    gameState = 5;
                    Game.playTrack((byte) 2, (byte) 7);
                    // the puzzle is solved when every tile is back at its own column and row
                    int index = 0;
                    boolean found = true;
                    // The outer loop also stops on found, because break leaves only the inner
                    // loop. Example with 3 columns: index 4 must hold the tile whose column is 1
                    // and row is 1.
                    for (int i = 0; i < rows && found; i++) {
                        for (int j = 0; j < columns; j++) {
                            if (gridCards[index].column != j || gridCards[index].row != i) {
                                found = false;
                                break;
                            }
                            index++;
                        }
                    }
                    if (found) {
                        gameState = 7;
                        // On a solve the hidden tile is shown again and animated from the last
                        // moved tile's position into the empty slot before the win is reported.
                        gridCards[answerIndex].active = true;
                        audio = new MoveAnimation(gridCards[secondPickIndex].position,
                                gridCards[answerIndex].position, 300, 192);
                        audio.start();
                        audio.update(0, gridCards[answerIndex]);
                        return;
                    }
                }
                break;
            case 7:
                // Waits for any pending final animation, then sets the result text and the win
                // flag.
                bonusArmed = true;
                if (audio != null) {
                    audio.update(delta, gridCards[answerIndex]);
                    if (!audio.isDone()) {
                        break;
                    }
                    audio = null;
                }
                resultText = Game.getText(233);
                finished = true;
                engine.showNotice(11);
                gameState = 9;
                return;
            case 8:
                resultText = Game.getText(20);
                finished = false;
                gameState = 9;
                return;
            case 9: {
                Game.playTrack((byte) 2, (byte) -1);
                showStats = false;
                recordProgress();
                String[] lines;
                if (elapsedMillis > 0) {
                    lines = new String[6];
                } else {
                    lines = new String[2];
                }
                lines[0] = Game.getText(190);
                lines[1] = resultText;
                if (elapsedMillis > 0) {
                    lines[2] = Game.getText(15);
                    lines[3] = Game.formatTime(elapsedMillis);
                    if (!hasBestTime && bonusArmed) {
                        // The first recorded time is stored as it is. Later ones are merged with
                        // Game.addScore, and the result is narrowed to short.
                        engine.scores[2] = (short) (engine.scores[2] == 0
                                ? elapsedMillis : Game.addScore(engine.scores[2], elapsedMillis));
                        lines[4] = Game.getText(177);
                        lines[5] = Game.formatTime(engine.scores[2]);
                    }
                }
                engine.showMessage(lines, null);
                gameState = 13;
                return;
            }
            case 10:
                introBox.update(delta);
                if (Game.isPressed(19) && introBox.isFinished()) {
                    ((Tile) null).active = false;
                    // The countdown is 60 s for difficulty 2, 75 s for 3 and 90 s for any other
                    // value.
                    introBox.setTime(difficulty2 == 2 ? 60000 : difficulty2 == 3 ? 75000 : 90000);
                    introBox.start();
                    gameState = 5;
                    Game.playTrack((byte) 2, (byte) 7);
                    return;
                }
                break;
            case 11:
                // Stores the active player's time: the full duration if the clock ran out,
                // otherwise the elapsed time. It then starts a 600 ms pause before deciding.
                playerTimes[activeSide] = introBox.isFinished() ? introBox.getDuration() : introBox.getElapsed();
                introBox.setTime(600);
                introBox.start();
                gameState = 12;
                return;
            case 12:
                if (audio != null) {
                    audio.update(delta, gridCards[answerIndex]);
                }
                introBox.update(delta);
                if (introBox.isFinished()) {
                    // A zero time for the other player means that player has not played yet, so a
                    // real time of 0 would be taken the same way.
                    if (playerTimes[activeSide ^ 1] == 0) {
                        // the other player still has to play: restore the solved board
                        int index = 0;
                        for (int i = 0; i < rows; i++) {
                            for (int j = 0; j < columns; j++) {
                                // Puts every tile back at its solved slot and position, so the
                                // second player starts from the same board.
                                gridCards[index] = solvedCards[index];
                                gridCards[index].position.x = boardX + j * cellWidth2;
                                gridCards[index].position.y = boardY + i * cellHeight;
                                gridCards[index].active = true;
                                index++;
                            }
                        }
                        // The empty slot goes back to blankIndex, and that tile is hidden.
                        gridCards[answerIndex = blankIndex].active = false;
                        if (audio != null) {
                            audio = null;
                        }
                        // Toggles between players 0 and 1. State 4 restarts the clock without
                        // clearing playerTimes.
                        activeSide ^= 1;
                        gameState = 4;
                        return;
                    }
                    // Equal times give the draw result (state 8). Any other outcome goes through
                    // the win path (state 7).
                    if (playerTimes[0] == playerTimes[1]) {
                        gameState = 8;
                        return;
                    }
                    gameState = 7;
                    return;
                }
                break;
            case 13:
                // State 13 waits for the message to be dismissed and restarts the engine. State 14
                // waits until it is ready, then leaves the screen.
                if (engine.isComplete()) {
                    engine.start();
                    gameState = 14;
                    return;
                }
                break;
            case 14:
                if (engine.isReady()) {
                    advanceScreen();
                }
                break;
            case 16:
                if (Game.isPressed(19)) {
                    gameState = 5;
                    Game.playTrack((byte) 2, (byte) 7);
                }
                introBox.update(delta);
                clockSeconds = introBox.getElapsed() / 1000;
                return;
            default:
                break;
        }
    }

    /**
     * Draws the clock label and clockSeconds, formatted, at fixed screen coordinates.
     */
    private void drawTime() {
        Game.codeBytes.drawText(Game.cardPositions, Game.getText(14), 164, 212, 24);
        Game.codeBytes.drawText(Game.cardPositions, Game.formatTime(clockSeconds), 161, 212, 20);
    }

    /**
     * Swaps the empty slot with its neighbour in the given direction: 0 above, 1 right, 2 below, 3
     * left. At a board edge it returns and nothing changes. Each call also copies the current
     * seconds into elapsedMillis, so that value is the time of the last move.
     */
    private void moveCell(byte direction, boolean advanceTimer) {
        elapsedMillis = introBox.getElapsed() / 1000;
        switch (direction) {
            case 0:
                if (answerIndex < columns) {
                    return;
                }
                secondPickIndex = (byte) (answerIndex - columns);
                break;
            case 1:
                // Example with 4 columns: answerIndex 7 is in the last column, because (7 + 1) % 4
                // == 0, so there is no tile to its right.
                if ((answerIndex + 1) % columns == 0) {
                    return;
                }
                secondPickIndex = (byte) (answerIndex + 1);
                break;
            case 2:
                if (answerIndex >= cellCount - columns) {
                    return;
                }
                secondPickIndex = (byte) (answerIndex + columns);
                break;
            case 3:
                if (answerIndex % columns == 0) {
                    return;
                }
                secondPickIndex = (byte) (answerIndex - 1);
                break;
            default:
                break;
        }
        // Both the array entries and the positions are swapped, so each object's position matches
        // its new slot before the animation starts.
        TextBox temp = gridCards[answerIndex];
        gridCards[answerIndex] = gridCards[secondPickIndex];
        gridCards[secondPickIndex] = temp;
        Point point = new Point(gridCards[answerIndex].position.x, gridCards[answerIndex].position.y);
        gridCards[answerIndex].position.setFrom(gridCards[secondPickIndex].position);
        gridCards[secondPickIndex].position.setFrom(point);
        engine.playCue(28);
        // After this, answerIndex is the new empty slot and secondPickIndex is where the moved
        // tile now sits. The animation runs from the moved tile's old slot to its new one and is
        // applied to that tile.
        byte old = answerIndex;
        answerIndex = secondPickIndex;
        secondPickIndex = old;
        audio = new MoveAnimation(gridCards[answerIndex].position, gridCards[secondPickIndex].position,
                300, 192);
        audio.start();
        gameState = 6;
        audio.update(0, gridCards[secondPickIndex]);
    }

    /**
     * Makes random pairwise swaps over the first shuffles slots. Below difficulty 3 the last slot
     * is left out of the range. Draws where both indexes are equal make no swap, so fewer swaps
     * than shuffles can happen.
     */
    private void shuffleCells() {
        int shuffles = difficulty2 >= 3 ? (int) cellCount : cellCount - 1;
        for (int i = 0; i < shuffles; i++) {
            int first = Game.randomInt(shuffles);
            int second = Game.randomInt(shuffles);
            if (first != second) {
                TextBox temp = gridCards[first];
                gridCards[first] = gridCards[second];
                gridCards[second] = temp;
            }
        }
    }

    /**
     * Counts pairs i < j, skipping the empty slot, whose tiles sit out of solved order. A tile's
     * solved index is column + columns * row.
     */
    private int countInversions() {
        int count = 0;
        for (int i = 0; i < cellCount - 1; i++) {
            if (i != answerIndex) {
                for (int j = i + 1; j < cellCount; j++) {
                    if (j != answerIndex && gridCards[i].column + (columns * gridCards[i].row)
                            > gridCards[j].column + (columns * gridCards[j].row)) {
                        count++;
                    }
                }
            }
        }
        // For an even column count it adds the empty slot's current row + 1 and the blank tile's
        // home row + 1. Example with 4 columns, blank at index 9 (row 2) whose home row is 3: 3 +
        // 4 = 7 is added.
        if ((columns & 1) == 0) {
            count += answerIndex / columns + 1;
            count += gridCards[answerIndex].row + 1;
        }
        return count;
    }

    /**
     * Picks a random cell size from frame 7 of blocks, then centres the board. Example: frame size
     * 40 gives extent in randomRange(1, 2). With extent 2 a cell is 40 + 16 = 56 wide and 40 + 12
     * = 52 high.
     */
    private void computeLayout() {
        int extent = Game.randomRange(1, blocks.getFrameSize(7) / 20);
        cellWidth2 = ((short) (blocks.getFrameSize(7) + (extent << 3)));
        extent = Game.randomRange(1, blocks.getFrameSize(7) / 20);
        cellHeight = ((short) (blocks.getFrameSize(7) + (extent * 6)));
        boardWidth = ((short) (cellWidth2 * columns));
        boardHeight = ((short) (cellHeight * rows));
        boardX = ((short) ((areaX + ((areaWidth - (cellWidth2 * columns)) >> 1))));
        // Rows fewer than six shift the board down by whole cells: 4 rows shift it by (6 - 4) >> 1
        // = 1 cell.
        boardY = ((short) ((BOARD_TOP + (((6 - rows) >> 1) * cellHeight))));
        // The margins are sized for a 6 × 6 grid of the chosen cell size, whatever the actual rows
        // and columns.
        int margin = ((areaWidth - (cellWidth2 * 6)) >> 1) + 1;
        setMargins(margin, (((areaWidth - (cellWidth2 * 6)) - margin) + 2), BOARD_TOP,
                (((areaHeight - (cellHeight * 6)) - BOARD_TOP) + 2));
        // Lays the memory cards out in row-major order, matching the index the cursor selects.
        int index = 0;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                memoryCards[index].position.x = boardX + (j * cellWidth2);
                memoryCards[index].position.y = boardY + (i * cellHeight);
                memoryCards[index].width = cellWidth2;
                ((Tile) memoryCards[index]).height = cellHeight;
                index++;
            }
        }
        Game.playTrack((byte) 2, (byte) -1);
    }

    /**
     * Advances the memory game by one frame. The shared cursor is updated from Game.boardCells
     * every frame.
     */
    private void updateBoardState(int delta) {
        Game.cursor.update(Game.boardCells);
        switch (gameState) {
            case -1:
                if (engine.isReady()) {
                    gameState = 0;
                    showStats = false;
                    return;
                }
                break;
            case 0:
                if (!engine.hasSeen(3)) {
                    engine.markSeen(3);
                    gameState = 1;
                    return;
                }
                gameState = 3;
                return;
            case 1:
                cursorSprite.update(Game.boardCells);
                if (Game.isPressed(5)) {
                    gameState = 3;
                    return;
                }
                break;
            case 2:
                gameState = 3;
                return;
            case 3:
                // Both picks start at cellCount, which means nothing is picked yet.
                firstPick = secondPick = cellCount;
                activeSide = 0;
                cursorRow = 0;
                cursorCol = 0;
                Game.playTrack((byte) 2, (byte) -1);
                // fall through
            case 4:
                cursorAnim2.reset();
                cursorAnim2.start();
                gameState = 5;
                return;
            case 5: {
                clock2.update(delta);
                clockSeconds = clock2.getElapsed() / 1000;
                elapsedMillis = clockSeconds;
                showStats = true;
                for (int i = 0; i < cellCount; i++) {
                    memoryCards[i].update(delta);
                }
                // cellCount here means no card was chosen this frame. Only a confirm press after
                // the cursor has moved sets a real index.
                byte newIndex = cellCount;
                if (Game.isPressed(3)) {
                    // Cursor movement wraps: left from column 0 goes to the last column, and up
                    // from row 0 goes to the last row.
                    if (cursorCol > 0) {
                        cursorCol--;
                    } else {
                        cursorCol = ((byte) (columns - 1));
                    }
                    cursorMoved = true;
                    cursorAnim2.reset();
                    cursorAnim2.start();
                } else if (Game.isPressed(4)) {
                    if (cursorCol < (columns - 1)) {
                        cursorCol++;
                    } else {
                        cursorCol = 0;
                    }
                    cursorMoved = true;
                    cursorAnim2.reset();
                    cursorAnim2.start();
                } else if (Game.isPressed(1)) {
                    if (cursorRow > 0) {
                        cursorRow--;
                    } else {
                        cursorRow = ((byte) (rows - 1));
                    }
                    cursorMoved = true;
                    cursorAnim2.reset();
                    cursorAnim2.start();
                } else if (Game.isPressed(2)) {
                    if (cursorRow < (rows - 1)) {
                        cursorRow++;
                    } else {
                        cursorRow = 0;
                    }
                    cursorMoved = true;
                    cursorAnim2.reset();
                    cursorAnim2.start();
                } else if (Game.isPressed(5)) {
                    // the first press only shows the cursor
                    if (!cursorMoved) {
                        cursorMoved = true;
                    } else {
                        // Example with 4 columns: row 2, column 1 gives index 9.
                        newIndex = ((byte) (cursorRow * columns + cursorCol));
                    }
                    cursorAnim2.reset();
                    cursorAnim2.start();
                }
                // Only a face-down card (state 0) is flipped. Choosing a card that is already up
                // is ignored.
                if (newIndex < cellCount && memoryCards[newIndex].state == 0) {
                    memoryCards[newIndex].flip();
                    if (firstPick >= cellCount) {
                        engine.playCue(26);
                        firstPick = newIndex;
                    } else {
                        secondPick = newIndex;
                        gameState = 6;
                        // The 1 s timer is only armed here. State 6 starts it, and only for a
                        // mismatch.
                        pairTimer.stop();
                        pairTimer.setTime(1000);
                        flipCount++;
                        if (memoryCards[firstPick].group == memoryCards[secondPick].group) {
                            // Counts matches in a row, and a mismatch resets it. The third in a
                            // row queues bonus id 16 once, unless that flag is already set or
                            // pending or a best time exists.
                            moveCount++;
                            if (!Game.hasFlag((byte) 16) && !engine.hasPending((byte) 16)
                                    && moveCount == 3
                                    && !hasBestTime) {
                                engine.addPending((byte) 16);
                                allCells[activeCellCount++] = 16;
                            }
                            // Moves the shared cursor marker onto the second card of the match.
                            Game.cursor.set(0, 1);
                            Game.cursor.setVisible(0);
                            Game.cursor.x = memoryCards[secondPick].position.x;
                            Game.cursor.y = memoryCards[secondPick].position.y;
                            engine.playCue(25);
                            matchCount++;
                        } else {
                            moveCount = 0;
                            engine.playCue(34);
                        }
                    }
                }
                if (cursorMoved) {
                    cursorAnim2.tick(delta, null);
                    return;
                }
                break;
            }
            case 6:
                clock2.update(delta);
                // A running timer means a mismatch: when it ends both cards are turned back and
                // play resumes. Otherwise the game waits until both cards finish flipping (state
                // 1) before judging the pair.
                if (pairTimer.isRunning()) {
                    pairTimer.update(delta);
                    if (pairTimer.isFinished()) {
                        memoryCards[firstPick].flipBack();
                        memoryCards[secondPick].flipBack();
                        firstPick = secondPick = cellCount;
                        gameState = 5;
                    }
                } else if (memoryCards[firstPick].state == 1 && memoryCards[secondPick].state == 1) {
                    if (memoryCards[firstPick].group == memoryCards[secondPick].group) {
                        // A matched pair fades to the active player's colour over 500 ms.
                        Resources color = activeSide == 0 ? TextBox.colorA : TextBox.colorB;
                        MoveAnimation flash;
                        memoryCards[firstPick].startAnimation(
                                flash = new MoveAnimation(memoryCards[firstPick].color, color, 500));
                        flash.start();
                        MoveAnimation secondFlash;
                        memoryCards[secondPick].startAnimation(
                                secondFlash = new MoveAnimation(memoryCards[secondPick].color, color, 500));
                        secondFlash.start();
                        firstPick = secondPick = cellCount;
                        gameState = 7;
                        // The game is won (state 7) only if no card is face down (state 0) or in
                        // state 2. Otherwise play continues.
                        for (int i = 0; i < cellCount; i++) {
                            if (memoryCards[i].state == 0 || memoryCards[i].state == 2) {
                                gameState = 5;
                                break;
                            }
                        }
                    } else {
                        pairTimer.start();
                    }
                }
                for (int i = 0; i < cellCount; i++) {
                    memoryCards[i].update(delta);
                }
                break;
            case 7: {
                bonusArmed = true;
                // Paints every card in the winner's colour before the result is shown.
                Resources color = activeSide == 0 ? TextBox.colorA : TextBox.colorB;
                for (int i = 0; i < cellCount; i++) {
                    memoryCards[i].color = color;
                }
                engine.showNotice(11);
                matchResultText = Game.getText(233);
                finished = true;
                gameState = 9;
                return;
            }
            case 8:
                matchResultText = Game.getText(20);
                finished = false;
                gameState = 9;
                return;
            case 9: {
                showStats = false;
                recordProgress();
                String[] lines;
                (lines = new String[6])[0] = Game.getText(190);
                lines[1] = matchResultText;
                lines[2] = Game.getText(15);
                lines[3] = Game.formatTime(elapsedMillis);
                // The memory game keeps its best time in engine.scores[3], merged the same way as
                // the puzzle's.
                if (!hasBestTime && bonusArmed) {
                    engine.scores[3] = ((short) (engine.scores[3] == 0
                            ? elapsedMillis : Game.addScore(engine.scores[3], elapsedMillis)));
                    lines[4] = Game.getText(177);
                    lines[5] = Game.formatTime(engine.scores[3]);
                }
                engine.showMessage(lines, null);
                gameState = 10;
                Game.playTrack((byte) 2, (byte) -1);
                return;
            }
            case 10:
                // State 10 waits for the message to close and restarts the engine. State 12 leaves
                // the screen once it is ready.
                if (engine.isComplete()) {
                    engine.start();
                    gameState = 12;
                    return;
                }
                break;
            case 12:
                if (engine.isReady()) {
                    advanceScreen();
                }
                break;
            default:
                break;
        }
    }
}
