/*
 * Runs two board puzzles as phase-driven state machines that are stepped once per tick. The first
 * is a sliding-tile puzzle: answerIndex marks the hidden gap, moveCell swaps the gap with a
 * neighbouring tile and animates the move, and a solved check follows when the animation ends. The
 * second is a pair-matching board: two cells picked with the cursor are compared by value, then
 * animated or hidden again. Both machines keep their current step in phase2 and share
 * timerRunning, bestTime, finished, cheated and isVibrating. Both end the same way: they pick a
 * result text, hand a message array to the engine and call restartRound once the engine reports
 * done. layoutBoard has to run before the matching board is updated or painted, because it sets
 * the cell sizes and the board origin that both use.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends ScreenBase implements Tickable {
    private GameState menu;
    static Font bitmapB;
    private byte startX;
    private Sprite cells;
    private boolean dirty;

    private byte  difficulty;
    private Font  canvas;
    private Button buttonExit;
    private Button buttonSound;
    /**
     * The current phase of whichever machine is running. Phases -1 to 9 mean roughly the same in
     * both: wait for the engine, check for a tutorial, show the tutorial, initialise, take input,
     * animate or match, pick a win or draw text, build the message. After phase 9 the sliding
     * puzzle goes 13 then 14, while the matching board goes 10 then 12.
     */
    public  int   phase2;
    private Button buttonCancel;
    private Button buttonOk;
    private Button backItem;
    private int selectedIndex;
    private static int currentRound = -1;
    private Point bestMoves;

    private Point[] cursorPoints;
    private Sprite[] tiles;
    /**
     * Tiles in their home order. Phase 12 copies them back into tiles in row-major order to
     * rebuild a solved board for the second turn.
     */
    private Sprite[] messages;
    /**
     * Index in tiles of the gap tile. It is kept hidden while playing, and moveCell moves it one
     * cell per call.
     */
    private byte     answerIndex;
    /**
     * The gap index put back when phase 12 rebuilds the sliding board.
     */
    private byte     enemyDir;
    /**
     * The running slide animation. It is non-null only while a tile or the revealed gap tile is
     * moving.
     */
    private Animation connector;
    /**
     * Set by moveCell to the neighbour index to swap with. After the swap it holds the gap's
     * previous index, which is where the moved tile now sits.
     */
    private byte     alphaLevel;
    /**
     * Timer for the sliding puzzle. It supplies elapsed milliseconds for the clock and the
     * per-turn results, and the 600 ms pause in phase 11.
     */
    private Sprite timerSprite;
    private Arrow shadeA;
    private Arrow endHandle;
    private Arrow downArrow;
    private Arrow leftArrow;
    private String errorText2;
    /**
     * Counts second picks on the matching board, so each attempt adds one whether it matched or
     * not.
     */
    private int bestScore;
    /**
     * Counts matched pairs; it only grows in the match branch of phase 5.
     */
    private int currentScore;
    private Font  cardGraphics;
    /**
     * Used as a one-second delay before a mismatched pair is reset. While it is moving, phase 6
     * only waits for it to finish.
     */
    private Sprite ballSprite;

    /**
     * Cells of the matching board in row-major order. layoutBoard casts each one to Cell, so every
     * element must be a Cell.
     */
    private Sprite[] boardTiles;

    /**
     * Index of the first picked cell. The value animFrame means nothing is picked, because real
     * indices run from 0 to animFrame-1.
     */
    private byte firstPick2;
    /**
     * Index of the second picked cell, reset to animFrame after each pair is handled.
     */
    private byte ballSpeedX;
    private byte ballSpeedY;
    private byte lives;
    /**
     * Counts matches in a row. A mismatch resets it to 0, and reaching exactly 3 can unlock badge
     * 16.
     */
    private int elapsedTime;
    private String endMessage;
    private int elapsedSeconds;
    private boolean timerRunning;

    private Arrow progressBar;
    /**
     * Seconds shown as the result time. moveCell sets it on every slide, and phase 5 of the
     * matching board sets it every tick.
     */
    private static int bestTime;

    // Game state flags
    private boolean cheated;
    private byte  difficulty3;    // level of difficulty
    private boolean finished;    // "puzzle solved" flag

    // Game state
    private byte columns;
    private byte rows;
    private short boardX;         // board top-left X
    private short boardY;         // board top-left Y
    private short boardW;         // board width
    private short boardH;         // board height
    private short cellPixelWidth;
    private short cellHeight;

    private Animation cursor;

    /**
     * Number of cells on the board. It is used as the loop bound everywhere and as the "nothing
     * selected" value.
     */
    private byte     animFrame;
    /**
     * A 0/1 switch. In the sliding game it picks the scoreCounts slot of the current turn; in the
     * matching game it picks the image and highlight colour sets.
     */
    private byte animDelay;

    // Current state
    private byte cursorCol;        // cursor column
    private byte cursorRow;
    /**
     * keyCount and doorState hold the cursor column and row as they were at the start of a tick in
     * which a key was pressed.
     */
    private byte keyCount;
    private byte doorState;
    /**
     * Stays false until the first key press in phase 5. That press only reveals the cursor frame,
     * so selecting a cell takes a second press of key 5.
     */
    private boolean cursorMoved;          // cursor has been moved flag
    /**
     * Elapsed or final timer values for the two sliding turns. A zero slot means that turn has not
     * been played.
     */
    private int[]      scoreCounts;
    /**
     * Timer for the matching board. Its elapsed seconds feed elapsedSeconds, bestTime and
     * drawStats.
     */
    private Sprite boardLabel;
    /**
     * Badge ids unlocked during play, appended at choiceCount.
     */
    private int[] choiceOrder;
    private int choiceCount;
    private short baseX;
    private short areaWidth;
    private short areaHeight;
    private static boolean isVibrating;
    private static Game gameEngine;

    /**
     * Advances the sliding-tile puzzle by i milliseconds. The four arrow overlays are updated
     * first, on every tick and in every phase.
     */
    private void updateScreen(int i) {
        shadeA.update(i);
        endHandle.update(i);
        downArrow.update(i);
        leftArrow.update(i);

        // Each case handles one step and usually returns right after setting the next phase, so a
        // phase change takes effect on the next tick. Cases 3 and 4 are the exception, since 3
        // falls through into 4.
        switch (phase2) {
            // Waits for the engine to finish its current job before the puzzle begins.
            case -1:
                if (gameEngine.isDone()) {
                    phase2 = 0;
                    timerRunning = false;
                    return;
                }

                return;

            // A tutorial is shown only if the engine has no record 1. Setting it pending makes the
            // tutorial a one-time screen.
            case 0:
                if (!gameEngine.hasRecord(1)) {
                    gameEngine.setPending(1);
                    phase2 = 1;
                    return;
                }

                phase2 = 3;
                return;

            // Stays on the tutorial until key 5 is pressed.
            case 1:

                if (Game.isPressed(5)) {
                    phase2 = 3;
                    return;
                }

                return;

            case 2:
                phase2 = 3;

                return;

            // Clears both turn results and selects turn slot 0, then falls through into case 4 to
            // start the timer.
            case 3:
                scoreCounts[1] = scoreCounts[0] = 0;
                animDelay = 0;
            // Case 4 is also the entry point for the second turn, which phase 12 reaches without
            // clearing scoreCounts.
            case 4:
                timerSprite.setDuration(0);
                timerSprite.start();
                phase2 = 5;
                Game.playSound((byte) 2, (byte) 7);
                return;

            // Each direction key moves the tile next to the gap on that side. For example, key 3
            // passes direction 1, which picks the cell to the right of the gap. Only one key is
            // handled per tick.
            case 5: // Input phase
                timerRunning = true;
                timerSprite.update(i);
                elapsedSeconds = timerSprite.elapsed() / 1000;

                if (Game.isPressed(3)) {
                    moveCell((byte) 1, true);
                } else if (Game.isPressed(4)) {
                    moveCell((byte) 3, true);
                } else if (Game.isPressed(1)) {
                    moveCell((byte) 2, true);
                } else if (Game.isPressed(2)) {
                    moveCell((byte) 0, true);
                } else if (Game.isPressed(19)) {
                    // Key 19 pauses the game. Phase 16 keeps updating the timer and waits for the
                    // same key.
                    phase2 = 16;
                    gameEngine.playEffect(17);
                    Game.playSound((byte) 2, (byte) 1);
                }

                return;

            // Steps the slide on the moved tile. When it finishes, input resumes and the board is
            // checked for a win.
            case 6:

                timerSprite.update(i);
                connector.step(i, tiles[alphaLevel]);
                int row;

                if (connector.isDone()) {
                    connector = null;
                    phase2 = 5;
                    Game.playSound((byte) 2, (byte) 7);
                    // startColumn is a running tile index. For each cell in row-major order it
                    // expects tiles[k] to have column k % columns and row k / columns. With 3
                    // columns, tiles[4] must be column 1, row 1; the gap tile has to be home too.
                    row = 0;
                    int startColumn = 0;
                    boolean flag = true;

                    // Check whether every tile is back in its home cell
                    while (row < rows && flag) {
                        for (int col = 0; col < columns; col++) {
                            if (tiles[startColumn].column != col || tiles[startColumn].row != row) {
                                flag = false;
                                break;
                            }

                            startColumn++;
                        }

                        row++;
                    }

                    // When solved, the hidden gap tile is shown and slid from the moved tile's
                    // position to its own cell before the win phase finishes.
                    if (flag) {
                        phase2 = 7;
                        tiles[answerIndex].visible = true;
                        connector = new Animation(tiles[alphaLevel].position, tiles[answerIndex].position, 300, 192);
                        connector.begin();
                        connector.step(0, tiles[answerIndex]);
                    }

                    return;
                }

                return;

            // Sets finished first, so the score is credited later even if the final animation is
            // still running. Then it waits for any connector to end before picking the win text.
            case 7:
                finished = true;

                if (connector != null) {
                    connector.step(i, tiles[answerIndex]);
                    if (!connector.isDone()) {
                        return;
                    }
                    connector = null;
                }

                // Win text, vibration on, and engine timer 11 started. Phase 8 is the equal-result
                // path that picks a different text and turns vibration off.
                errorText2 = Game.getText(233);
                isVibrating = true;
                gameEngine.startTimer(11);
                phase2 = 9;
                return;

            case 8:
                errorText2 = Game.getText(20);
                isVibrating = false;
                phase2 = 9;
                return;

            case 9:  // showing the result note before returning to menu
                Game.playSound((byte) 2, (byte) -1);
                timerRunning = false;
                resetState();

                int len;
                // bestTime is 0 when no tile was ever moved, because moveCell is its only setter
                // here.
                if (bestTime > 0) {
                    len = 6;
                } else {
                    len = 2;
                }

                String array[] = new String[len];
                array[0] = Game.getText(190);
                array[1] = errorText2;

                if (bestTime > 0) {
                    array[2] = Game.getText(15);
                    array[3] = Game.formatNumber(bestTime);

                    // The first credited time is stored as is; later ones are combined through
                    // Game.addClamped and cast to short.
                    if (!cheated && finished) {
                        gameEngine.scores[1] = (short) (
                                gameEngine.scores[1] == 0
                                        ? bestTime
                                        : Game.addClamped(gameEngine.scores[1], bestTime));

                        array[4] = Game.getText(177);
                        array[5] = Game.formatNumber(gameEngine.scores[1]);
                    }
                }

                gameEngine.showMessage(array, null);
                phase2 = 13;

                return;

            // Waits for both key 19 and the end of the timer. It then starts a countdown whose
            // length depends on difficulty3.
            case 10:  // Restarting game Phase 2
                timerSprite.update(i);

                if (Game.isPressed(19) && timerSprite.isFinished()) {
                    ((Cell) null).visible = false;

                    int durationMs;
                    // difficulty3 of 2 gives 60 s and 3 gives 75 s; any other value gives 90 s.
                    if (difficulty3 == 2) {
                        durationMs = 60000;
                    } else if (difficulty3 == 3) {
                        durationMs = 75000;
                    } else {
                        durationMs = 90000;
                    }

                    timerSprite.setDuration(durationMs);
                    timerSprite.start();
                    phase2 = 5;
                    Game.playSound((byte) 2, (byte) 7);
                }

                return;

            // Stores this turn's result in the slot chosen by animDelay. If the timer has
            // finished, its value() is stored; otherwise elapsed() is. A 600 ms pause follows.
            case 11:
                scoreCounts[animDelay] = timerSprite.isFinished() ? timerSprite.value() : timerSprite.elapsed();

                timerSprite.setDuration(600);
                timerSprite.start();
                phase2 = 12;
                return;

            // Keeps stepping any final gap animation until the 600 ms pause ends.
            case 12:
                if (connector != null) {
                    connector.step(i, tiles[answerIndex]);
                }

                timerSprite.update(i);

                if (timerSprite.isFinished()) {
                    // If the other turn slot is still zero, the board is reset to its home order
                    // and play switches to the other slot. Otherwise the two results are compared.
                    if (scoreCounts[animDelay ^ 1] == 0) {
                        int idx = 0;

                        // Rebuilds the board in row-major order at boardX + col * cellPixelWidth
                        // and boardY + row * cellHeight. With a 20 px cell, column 2 lands at
                        // boardX + 40.
                        for (int r = 0; r < rows; r++) {
                            for (int col = 0; col < columns; col++) {
                                tiles[idx] = messages[idx];
                                tiles[idx].position.x = boardX + col * cellPixelWidth;
                                tiles[idx].position.y = boardY + r * cellHeight;
                                tiles[idx].visible = true;
                                idx++;
                            }
                        }

                        // The restored gap comes from enemyDir and is hidden again.
                        tiles[answerIndex = enemyDir].visible = false;

                        if (connector != null) {
                            connector = null;
                        }

                        // Flipping animDelay sends the second turn's result to the other slot, and
                        // phase 4 restarts the timer without clearing scoreCounts.
                        animDelay ^= 1;
                        phase2 = 4;
                    } else if (scoreCounts[0] == scoreCounts[1]) {
                        phase2 = 8;
                    } else {
                        phase2 = 7;
                    }
                }

                return;

            // Waits until the engine can start showing the message built in phase 9.
            case 13:// Showing feedback message Phase 1
                if (gameEngine.isReady()) {
                    gameEngine.start();
                    phase2 = 14;
                }

                return;

            // Once the message is done, restartRound begins a new round.
            case 14: // Showing feedback message Phase 2
                if (gameEngine.isDone()) {
                    restartRound();
                }

                return;

            // The timer keeps receiving updates while paused, so elapsedSeconds keeps refreshing.
            case 16:  // Paused until the key is pressed again
                if (Game.isPressed(19)) {
                    phase2 = 5;
                    Game.playSound((byte) 2, (byte) 7);
                }

                timerSprite.update(i);
                elapsedSeconds = timerSprite.elapsed() / 1000;
                return;
        }
    }

    /**
     * The label is right-aligned and the number left-aligned at the same anchor (90, 180), so the
     * two meet at x = 90.
     */
    private void drawTimeLabel() {
        Game.textFont.drawText(Game.graphics, Game.getText(14), 90, 180, Graphics.TOP | Graphics.RIGHT);
        Game.textFont.drawText(Game.graphics, Game.formatNumber(elapsedSeconds), 90, 180, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Swaps the gap with its neighbour in the given direction and starts the slide. Direction 0 is
     * the cell above, 1 the cell to the right, 2 the cell below and 3 the cell to the left. If
     * there is no neighbour on that side, it returns and changes nothing apart from bestTime.
     */
    private void moveCell(byte direction, boolean playSound) {
        // Records the elapsed seconds at every attempted move, even one that returns early. For
        // example, 42350 ms gives 42.
        bestTime = timerSprite.elapsed() / 1000;

        switch (direction) {
            case 0:
                // A gap in the top row has no cell above. With 4 columns, gap 6 gets neighbour 2.
                if (answerIndex < columns)   return;
                alphaLevel = (byte) (answerIndex - columns);
                break;

            case 1:
                // A gap in the last column has no cell to the right. With 4 columns, gap 7 gives
                // (7+1) % 4 == 0.
                if ((answerIndex + 1) % columns == 0) return;
                alphaLevel = (byte) (answerIndex + 1);
                break;

            case 2:
                // animFrame - columns is the first index of the bottom row. With 16 cells and 4
                // columns, any gap from 12 up returns.
                if (answerIndex >= animFrame - columns) return;
                alphaLevel = (byte) (answerIndex + columns);
                break;

            case 3:
                // A gap in the first column has no cell to the left.
                if (answerIndex % columns == 0) return;
                alphaLevel = (byte) (answerIndex - 1);
                break;
        }

        byte fromIdx = answerIndex;
        byte toIdx   = alphaLevel;

        // Swap tile objects
        byte    idx      = fromIdx;
        // Swaps the two tile objects and then their screen positions. Each array index keeps its
        // screen location, and only which tile sits there changes.
        GameScreen self  = this;
        Sprite  tile     = self.tiles[idx];
        self.tiles[idx]  = self.tiles[toIdx];
        self.tiles[toIdx] = tile;

        // Store old screen position of the tile to swap
        Point oldPos = new Point(self.tiles[idx].position.x,
                self.tiles[idx].position.y);

        // Swap the screen positions of the two tiles
        self.tiles[idx].position.set(self.tiles[toIdx].position);
        // oldPos is a copy taken before the first set, so the neighbour's original coordinates
        // survive the overwrite.
        self.tiles[toIdx].position.set(oldPos);

        gameEngine.playEffect(28);

        // Update indices
        byte swap  = answerIndex;
        // answerIndex now follows the gap to the neighbour's index, and alphaLevel holds the index
        // where the moved tile now sits.
        answerIndex = alphaLevel;
        alphaLevel   = swap;

        // Slides between the two cell positions. Stepping it at 0 applies its first frame to the
        // moved tile straight away, so it does not flash at its final cell before phase 6 begins.
        connector = new Animation(tiles[answerIndex].position,
                tiles[alphaLevel ].position,
                300, 192);
        connector.begin();
        phase2 = 6;
        connector.step(0, tiles[alphaLevel]);
    }

    /**
     * Shuffles by animFrame random swaps of tile references. When both picks are equal the swap is
     * skipped, so fewer swaps may actually happen.
     */
    private void shuffleTiles() {

        int shuffleRange = 0;

        // Below difficulty 3 the last index is left out of the shuffle and stays where it was.
        if(difficulty3 >= 3)
        {
            shuffleRange = animFrame;
        }

        else{
            shuffleRange = animFrame-1;
        }

        for(int idx = 0; idx < shuffleRange; idx++)
        {
            // Randomly select index of two cells/tiles
            int i1 = Game.randomIndex(shuffleRange);
            int i2 = Game.randomIndex(shuffleRange);

            // Swap the reference of two chosen Cells/tiles
            if(i1 != i2)
            {
                Sprite temp = tiles[i1];
                tiles[i1] = tiles[i2];
                tiles[i2] = temp;
            }
        }
    }

    /**
     * Counts pairs i < j, skipping the gap index, where tiles[i]'s home index (column + columns *
     * row) is greater than tiles[j]'s. For example, with 3 columns, home 5 before home 2 counts as
     * one inversion.
     */
    private int countInversions() {
        int inversions = 0;

        // The outer loop stops one short of animFrame because every pair is visited from its lower
        // index.
        for (int i = 0; i < animFrame - 1; i++) {
            if (i == answerIndex) {
                continue;
            }

            for (int j = i + 1; j < animFrame; j++) {
                if (j == answerIndex) {
                    continue;
                }

                else if(tiles[i].column + columns * tiles[i].row >
                        tiles[j].column + columns * tiles[j].row)
                {
                    inversions++;
                }
            }
        }

        // With an even column count, two extra terms are added: the gap's current row plus one,
        // and the home row plus one of the tile at the gap. With 4 columns and the gap at 9, the
        // first term is 3.
        if ((columns & 1) == 0) {
            inversions += answerIndex / columns + 1;
            inversions += (tiles[answerIndex].row + 1);
        }

        return inversions;
    }

    /**
     * Picks cell sizes, centres the board and places every cell. Each cell is at least
     * cardGraphics.charWidth(7) wide and high, plus 8 px per width step and 6 px per height step
     * drawn from Game.randomRange.
     */
    private void layoutBoard()
    {
        GameScreen self = this;

        // For example, if charWidth(7) is 40 and a step of 2 comes back, the cell is 40 + 16 = 56
        // wide; the same step gives a height of 40 + 12 = 52.
        int randomWidth = Game.randomRange(1, self.cardGraphics.charWidth(7) / 20);
        cellPixelWidth = (short) (self.cardGraphics.charWidth(7) + (int)(randomWidth << 3));

        self = this;


        randomWidth = Game.randomRange(1, self.cardGraphics.charWidth(7) / 20);
        cellHeight = (short) (self.cardGraphics.charWidth(7) + (int)(randomWidth * 6));

        boardW = (short) (cellPixelWidth * columns);
        boardH = (short) (cellHeight * rows);


        // Centres the board horizontally within areaWidth. With areaWidth 176, 24 px cells and 4
        // columns, (176 - 96) >> 1 = 40, so boardX = baseX + 40.
        boardX = (short) (baseX + ((areaWidth - cellPixelWidth * columns) >> 1));
        // Vertically the board is offset by whole rows within a 6-row frame starting at y = 30.
        // With 4 rows that is one cell down.
        boardY = (short) (30 + ((6 - rows) >> 1) * cellHeight);

        // Margins around the full 6x6 grid
        int leftPad = ((areaWidth - cellPixelWidth * 6) >> 1) + 1;
        // The area is always sized to the full 6x6 grid, whatever the real board size, with a 1 px
        // margin past the grid.
        setArea(leftPad, areaWidth - cellPixelWidth * 6 - leftPad + 2, 30, areaHeight - cellHeight * 6 - 30 + 2);

        int index = 0;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                boardTiles[index].position.x = boardX + j * cellPixelWidth;
                boardTiles[index].position.y = boardY + i * cellHeight;
                // The cast means boardTiles must hold Cell instances, otherwise this throws a
                // ClassCastException.
                boardTiles[index].width = cellPixelWidth;
                ((Cell) (boardTiles[index])).height = cellHeight;
                index++;
            }
        }

        Game.playSound((byte) 2, (byte) -1);
    }

    // Update the game loop
    private void updateBoard(int timeStep) {


        // A key press in this tick saves the cursor cell as it was before any movement below.
        if (Game.getLastKey() != -1) {
            keyCount = cursorCol;
            doorState = cursorRow;
        }

        // The shared arrow is advanced by Game.timeStep rather than by the timeStep argument.
        Game.arrow.update(Game.timeStep);

        switch (phase2) {
            case -1:  
                if (gameEngine.isDone()) {
                    phase2 = 0;
                    timerRunning = false;
                    return;
                }
                break;

            case 0:  // NOT_STARTED: check for tutorial first
                if (!gameEngine.hasRecord(2)) {
                    Game.cellFlags = 1;
                    gameEngine.setPending(2);
                    phase2 = 1;
                } else {
                    phase2 = 3;
                }
                break;

            case 1:  // Tutorial popup
                progressBar.update(Game.timeStep);

                if (Game.isPressed(5)) {
                    Game.cellFlags = 1;
                    phase2 = 3;
                }
                break;

            case 2:  // Tutorial done
                phase2 = 3;
                break;

            case 3:  // Initialize the game state when the tutorial is completed or skipped
                // Sets all four selection fields to animFrame, the "no pick" value, and selects
                // image set 0. The code then falls through into case 4.
                ballSpeedX = firstPick2 = lives = ballSpeedY = animFrame;
                animDelay = 0;
                cursorRow = cursorCol = 0;
                doorState = keyCount = 0;
                Game.playSound((byte) 2, (byte) -1);
                // fall through

            case 4: // Restart the cursor animation
                cursor.reset();
                cursor.begin();
                phase2 = 5;
                break;

            case 5: // Main Loop
                boardLabel.update(timeStep);
                elapsedSeconds = boardLabel.elapsed() / 1000;
                bestTime = elapsedSeconds;
                timerRunning = true;

                // Cells are updated every input tick so reveal and flip animations keep running.
                for (int idx = 0; idx < animFrame; idx++) {
                    boardTiles[idx].update(timeStep);
                }

                // sel stays at animFrame unless this tick selects a cell, so the check below
                // ignores ticks without a selection.
                int sel = animFrame;

                // Cursor moves wrap around the edges. Left from column 0 goes to columns - 1, and
                // down from the last row goes to row 0.
                if (Game.isPressed(3)) {
                    // Move cursor left
                    if (cursorCol > 0) {
                        cursorCol--;
                    } else {
                        cursorCol = (byte) (columns - 1);
                    }
                    cursorMoved = true;
                    cursor.reset();
                    cursor.begin();
                } else if (Game.isPressed(4)) {
                    // Move cursor right
                    if (cursorCol < columns - 1) {
                        cursorCol++;
                    } else {
                        cursorCol = 0;
                    }
                    cursorMoved = true;
                    cursor.reset();
                    cursor.begin();
                } else if (Game.isPressed(1)) {
                    // Move cursor up
                    if (cursorRow > 0) {
                        cursorRow--;
                    } else {
                        cursorRow = (byte) (rows - 1);
                    }
                    cursorMoved = true;
                    cursor.reset();
                    cursor.begin();
                } else if (Game.isPressed(2)) {
                    if (cursorRow < rows - 1) {
                        cursorRow++;
                    } else {
                        cursorRow = 0;
                    }
                    cursorMoved = true;
                    cursor.reset();
                    cursor.begin();
                } else if (Game.isPressed(5)) {
                    // The first key 5 press only shows the cursor. After that, the index is
                    // cursorRow * columns + cursorCol; with 4 columns, row 2 and column 1 give 9.
                    if (!cursorMoved) {
                        cursorMoved = true;
                    } else {
                        sel = (byte) (cursorRow * columns + cursorCol);
                    }
                    cursor.reset();
                    cursor.begin();
                }

                // Only cells in state 0 can be picked, so picking the same cell twice or a cell
                // already revealed is ignored.
                if (sel < animFrame && boardTiles[sel].state == 0) {
                    boardTiles[sel].select();

                    // firstPick2 at animFrame means this pick is the first of a pair.
                    if (firstPick2 >= animFrame) {
                        // First selection
                        gameEngine.playEffect(26);
                        firstPick2 = (byte) sel;
                    } else {
                        // Second selection
                        ballSpeedY = firstPick2;
                        // lives and ballSpeedY also copy the pick, but only ballSpeedX and
                        // firstPick2 are read later in this code.
                        ballSpeedX = (byte) sel;
                        lives = (byte) sel;

                        // Switch to matching phase
                        phase2 = 6;
                        // Prepares the one-second mismatch delay without running it. Phase 6
                        // starts it only if the revealed values differ.
                        ballSprite.pause();
                        ballSprite.setDuration(1000);
                        bestScore++;

                        // This value check drives only the streak counter, the badge, the arrow,
                        // the sound and currentScore. Phase 6 compares the values again to choose
                        // the cell animations.
                        if (boardTiles[firstPick2].value == boardTiles[ballSpeedX].value) {
                            // Match found
                            elapsedTime++;

                            // The badge unlocks only at exactly three matches in a row, if it is
                            // not already held anywhere and the game was not cheated.
                            if (!Game.hasAchievement((byte) 16)
                                    && !gameEngine.hasBadge((byte) 16)
                                    && elapsedTime == 3) {
                                if (!cheated) {
                                    gameEngine.unlockBadge((byte) 16);
                                    choiceOrder[choiceCount++] = 16;
                                }
                            }

                            // Draw arrow at second-selected cell
                            Game.arrow.setPosition(0, 1);
                            // Moves the shared arrow onto the second cell as match feedback.
                            Game.arrow.setFrame(0);
                            Game.arrow.x = boardTiles[ballSpeedX].position.x;
                            Game.arrow.y = boardTiles[ballSpeedX].position.y;

                            gameEngine.playEffect(25);
                            currentScore++;
                        } else {
                            // A mismatch breaks the streak.
                            elapsedTime = 0;
                            gameEngine.playEffect(34);
                        }
                    }
                }

                // The cursor animation advances only after the cursor has been revealed.
                if (cursorMoved) {
                    cursor.advance(timeStep, null);
                }
                break;

            case 6: // Matching phase
                boardLabel.update(timeStep);

                // When ballSprite is moving, a mismatch is waiting out its delay. Once it
                // finishes, both cells are reset, the picks are cleared and input resumes.
                if (ballSprite.isMoving()) {
                    ballSprite.update(timeStep);
                    if (ballSprite.isFinished()) {
                        boardTiles[firstPick2].reset();
                        boardTiles[ballSpeedX].reset();
                        ballSpeedX = firstPick2 = animFrame;
                        phase2 = 5;
                    }
                } else if (boardTiles[firstPick2].state == 1
                        && boardTiles[ballSpeedX].state == 1) {
                    // Both picked cells are revealed
                    if (boardTiles[firstPick2].value == boardTiles[ballSpeedX].value) {
                        // Matched: start cell animations
                        Canvas img = (animDelay == 0) ? Sprite.imageA : Sprite.imageB;

                        // First cell
                        Animation anim = new Animation(
                                boardTiles[firstPick2].origin,
                                img,
                                500
                        );
                        // Both matched cells get a 500 ms animation toward the image set picked by
                        // animDelay.
                        boardTiles[firstPick2].setAnimation(anim);
                        anim.begin();

                        // Second cell similarly
                        anim = new Animation(
                                boardTiles[ballSpeedX].origin,
                                img,
                                500
                        );
                        boardTiles[ballSpeedX].setAnimation(anim);
                        anim.begin();

                        // Reset selection indices
                        ballSpeedX = firstPick2 = animFrame;
                        // The board counts as complete only when no cell is in state 0 or 2. If
                        // any is, play returns to input instead of phase 7.
                        phase2 = 7;

                        // Back to input while any cell is still unsolved
                        for (int k = 0; k < animFrame; k++) {
                            // The scan stops at the first unfinished cell.
                            if (boardTiles[k].state == 0 || boardTiles[k].state == 2) {
                                phase2 = 5;
                                break;
                            }
                        }
                    } else {
                        // Not matched: start the delay before the cells are hidden again
                        ballSprite.start();
                    }
                }

                // Update all cells
                for (int k = 0; k < animFrame; k++) {
                    // Cells keep updating in every branch, which lets their reveal reach state 1
                    // that the check above waits for.
                    boardTiles[k].update(timeStep);
                }
                break;

            case 7:  // All pairs found
                finished = true;

                // On completion every cell is switched to the same image set.
                Canvas flipImg = (animDelay == 0) ? Sprite.imageA : Sprite.imageB;
                for (int k = 0; k < animFrame; k++) {
                    boardTiles[k].origin = flipImg;
                }

                gameEngine.startTimer(11);

                endMessage = Game.getText(233);
                isVibrating = true;
                phase2 = 9;
                break;

            case 8:
                endMessage     = Game.getText(20);
                isVibrating = false;
                phase2 = 9;
                break;

            case 9: {
                timerRunning = false;
                resetState();

                String[] messageLines = new String[6];
                messageLines[0] = Game.getText(190);
                messageLines[1] = endMessage;
                messageLines[2] = Game.getText(15);
                messageLines[3] = Game.formatNumber(bestTime);

                // The credit goes to scores[2]: the first value is stored directly, and later ones
                // go through Game.addClamped.
                if (!cheated && finished) {
                    gameEngine.scores[2] = (short) (
                            gameEngine.scores[2] == 0
                                    ? bestTime
                                    : Game.addClamped(gameEngine.scores[2], bestTime)
                    );

                    messageLines[4] = Game.getText(177);
                    messageLines[5] = Game.formatNumber(gameEngine.scores[2]);
                }

                gameEngine.showMessage(messageLines, null);
                // The matching board shows its message from phase 10, then waits in phase 12.
                phase2 = 10;
                Game.playSound((byte) 2, (byte) -1);
            }
            break;

            // Starts the message once the engine is ready.
            case 10:
                if (gameEngine.isReady()) {
                    gameEngine.start();
                    phase2 = 12;
                }
                break;

            // Begins a new round once the engine is done.
            case 12:
                if (gameEngine.isDone()) {
                    restartRound();
                }
                break;
        }
    }

    /**
     * Draws the matching board inside the painter's clip. The layers go backdrop, black frame,
     * shaded unused cells, board cells, cursor, arrow, then the stats or message and any tutorial
     * overlay.
     */
    private void paintBoard(Painter painter) {
        final int OFS = 2; // border offset to ensure edges are drawn

        // 1) Draw the main background frame
        drawBackdrop(painter);

        // The black frame covers the full 6x6 grid plus 1 px on each side, since OFS adds 2 to
        // each size and x and y start 1 px out.
        painter.setColor(0);
        painter.fillRect(baseX + (( (areaWidth) - (cellPixelWidth * 6)) >> 1) - 1 , 29,
                6 * cellPixelWidth + OFS, 6 * cellHeight + OFS);

        int x, beginRow, endRow, yPos, planeY;
        int rowY = 30; // Y coordinate where the board starts

        // 2) Compute which rows (0..5) are "active" vs. "inactive"
        beginRow = (6 - rows) >> 1;              // index of first active row
        // beginRow centres the board rows in the 6-row frame; for example, 4 rows give beginRow 1.
        endRow   = beginRow + rows - 1;           // index of last active row

        // 3) Draw the shaded cells outside the playing area
        for (planeY = 0; planeY < 6; planeY++, rowY += cellHeight) {

            // Outside the active vertical range? Draw them as inactive
            if (planeY < beginRow || planeY > endRow) {
                // Entire row is inactive
                for (x = baseX + (( (areaWidth ) - (cellPixelWidth * 6)) >> 1), yPos = 0;
                     yPos < 6;
                     yPos++, x += cellPixelWidth)
                {
                    // Each shaded cell is drawn only if it overlaps the painter's clip area.
                    if (painter.intersects(x, rowY,
                            x + cellPixelWidth,
                            rowY + cellHeight))
                    {
                        Sprite.drawSprite(painter, new Point(x, rowY),
                                cellPixelWidth, cellHeight,
                                Sprite.shadowImage);
                    }
                }
            }

            else if (columns < 6)
            {
                // Row is partially inactive: draw leading and trailing bins
                for (x = baseX + (( (areaWidth)  - (cellPixelWidth * 6)) >> 1), yPos = 0;
                     yPos < (6 - columns) >> 1;
                     yPos++, x += cellPixelWidth) {
                    if (painter.intersects(x, rowY,
                            x + cellPixelWidth,
                            rowY + cellHeight))
                    {
                        Sprite.drawSprite(painter, new Point(x, rowY),
                                cellPixelWidth, cellHeight,
                                Sprite.shadowImage);
                    }
                }

                // Skip "active" block in the middle; then continue as inactive
                for (x = x + cellPixelWidth * columns, yPos += columns;
                     yPos < 6;
                     yPos++, x += cellPixelWidth)
                {
                    if (painter.intersects(x, rowY,
                            x + cellPixelWidth,
                            rowY + cellHeight))
                    {
                        Sprite.drawSprite(painter, new Point(x, rowY),
                                cellPixelWidth, cellHeight,
                                Sprite.shadowImage);
                    }
                }
            }
        }

        // 4) Draw the cells that intersect the clip area
        for (int iCell = 0; iCell < animFrame; iCell++) {
            // Cells come after the shading so they paint over it, and cells outside the clip are
            // skipped.
            if (painter.intersects(boardTiles[iCell].getX(0), boardTiles[iCell].getY(0),
                    boardTiles[iCell].getX(0) + cellPixelWidth, boardTiles[iCell].getY(0) + cellHeight)) {
                boardTiles[iCell].paint(painter);
            }
        }

        // 5) Cursor frame
        if (cursorMoved && !cursor.isRunning() && phase2 == 5) {
            // The frame is drawn only in the input phase, after the cursor has been revealed and
            // once its animation has stopped. Its thickness comes from Game.randomRange using the
            // average of gameRect x and y shifted right by 7.
            int fontSize = (gameEngine.gameRect.x + gameEngine.gameRect.y) >> 1;
            int thickness = Game.randomRange(fontSize >> 7, 1);
            for (int t = 0; t < thickness; t++) {
                // Each pass t fills a rectangle inset t px on every side. For example, t = 1 gives
                // x + 1 and a width of cellPixelWidth - 2.
                painter.setColor(animDelay == 0
                        ? Sprite.highlightA
                        : Sprite.highlightB);
                painter.fillRect(
                        boardX + cursorCol * cellPixelWidth + t,
                        boardY +   cursorRow * cellHeight + t,
                        cellPixelWidth - (t << 1),
                        cellHeight     - (t << 1)
                );
            }
        }

        // 6) Draw arrow overlay
        Game.arrow.show();

        // 7) Draw the result message or the score panel
        if (phase2 == 10) {
            // Phase 10 shows the engine's message in place of the stats, which are drawn only
            // while the timer runs.
            gameEngine.paintEngine(painter);
        } else if (timerRunning) {
            drawStats();
        }

        // 8) Draw the tutorial overlay
        if (phase2 == 1) {
            // Background behind the text
            Game.drawBackground(0, 0,
                    ( 0 + 176) - (0),
                    ( 0 + 204) - (0),
                    0);

            // Title
            Game.labelFont.setTextColor(1);
            // The tutorial fills a 176 x 204 area and centres its text on x = 88.
            Game.labelFont.drawText(Game.graphics, Game.getText(5), 88, 8,
                    Graphics.TOP | Graphics.HCENTER);

            // Instruction lines
            Game.labelFont.setTextColor(0);
            String message = Game.getText(222);
            // Element 0 of the wrap result is used as the line count. For example, 3 lines at
            // height 12 with spacing 2 place the arrow at 8 + 20 + 36 + 4 + 18 = 86.
            short[] lineWidth = Game.labelFont.wrapText(message, 156, false);

            Game.labelFont.drawWrapped(Game.graphics, message, lineWidth,
                    88, 8 + 20,
                    0, -1,
                    Graphics.TOP | Graphics.HCENTER,
                    -1);

            // Arrow below the text
            int scrollY = 8
                    + 20
                    + ( lineWidth[0] * Game.labelFont.getLineHeight()
                    + (lineWidth[0] - 1) * Game.labelFont.getSpacing() )
                    + 18;
            // The tutorial arrow sits below the last wrapped line, which is why its y depends on
            // the line count.
            progressBar.x = 88;
            progressBar.y = scrollY;
            progressBar.show();

            gameEngine.drawMessage(Game.graphics, Game.getText(209),
                    90, 184,
                    Graphics.HCENTER | Graphics.VCENTER);
        } else if (phase2 == 12 && gameEngine.isDone()) {
            // After the message finishes in phase 12, the screen is cleared to colour 0 until
            // restartRound runs.
            painter.setColor(0);
            painter.clearRect(0, 0,
                    ( 0 + 176) - (0),
                    ( 0 + 204) - (0));
        }
    }


    /**
     * Draws the matching board's status row: attempts, matches and elapsed seconds.
     */
    private void drawStats() {
        // bestScore is drawn here, and it counts attempts.
        String scoreText = Game.getText(159) + String.valueOf(bestScore);
        Game.textFont.drawText(Game.graphics, scoreText, 15, 180,
                Graphics.TOP | Graphics.LEFT);

        // currentScore is the number of matched pairs.
        String lifeText = Game.getText(90) + String.valueOf(currentScore);
        Game.textFont.drawText(Game.graphics, lifeText, 98, 180,
                Graphics.TOP | Graphics.LEFT);

        // Label and value meet at x = 128, one right-aligned and one left-aligned, just as
        // drawTimeLabel does at x = 90.
        Game.textFont.drawText(Game.graphics, Game.getText(14),
                128, 191, Graphics.TOP | Graphics.RIGHT);

        // Reads seconds straight from boardLabel rather than elapsedSeconds, so the value matches
        // the timer even on ticks where phase 5 did not run.
        int elapsed = (int) (boardLabel.elapsed() / 1000);
        Game.textFont.drawText(Game.graphics,
                Game.formatNumber(elapsed),
                128, 191,
                Graphics.TOP | Graphics.LEFT);
    }


}
