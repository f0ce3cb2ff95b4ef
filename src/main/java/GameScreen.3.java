/*
 * Runs two board puzzles as phase-driven state machines that are stepped once per tick. The first
 * is a sliding-tile puzzle: gapIndex marks the hidden gap, moveCell swaps the gap with a
 * neighbouring tile and animates the move, and a solved check follows when the animation ends. The
 * second is a pair-matching board: two cells picked with the cursor are compared by value, then
 * animated or hidden again. Both machines keep their current step in gamePhase and share
 * timerRunning, finalTime, finished, freePlay and isVibrating. Both end the same way: they pick a
 * result text, hand a message array to the engine and call leaveGame once the engine reports
 * done. layoutBoard has to run before the matching board is updated or painted, because it sets
 * the cell sizes and the board origin that both use.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Screen implements GameTables {
    private MenuList menu;
    static SpriteFrame bitmapB;
    private byte startX;
    private Gauge cells;
    private boolean dirty;

    private byte  difficulty;
    private SpriteFrame  canvas;
    private MenuItem buttonExit;
    private MenuItem buttonSound;
    /**
     * The current phase of whichever machine is running. Phases -1 to 9 mean roughly the same in
     * both: wait for the engine, check for a tutorial, show the tutorial, initialise, take input,
     * animate or match, pick a win or draw text, build the message. After phase 9 the sliding
     * puzzle goes 13 then 14, while the matching board goes 10 then 12.
     */
    public  int   gamePhase;
    private MenuItem buttonCancel;
    private MenuItem buttonOk;
    private MenuItem backItem;
    private int selectedIndex;
    private static int currentRound = -1;
    private Point bestMoves;

    private Point[] cursorPoints;
    private Gauge[] tiles;
    /**
     * Tiles in their home order. Phase 12 copies them back into tiles in row-major order to
     * rebuild a solved board for the second turn.
     */
    private Gauge[] homeTiles;
    /**
     * Index in tiles of the gap tile. It is kept hidden while playing, and moveCell moves it one
     * cell per call.
     */
    private byte     gapIndex;
    /**
     * The gap index put back when phase 12 rebuilds the sliding board.
     */
    private byte     homeGapIndex;
    /**
     * The running slide animation. It is non-null only while a tile or the revealed gap tile is
     * moving.
     */
    private Sprite slideEffect;
    /**
     * Set by moveCell to the neighbour index to swap with. After the swap it holds the gap's
     * previous index, which is where the moved tile now sits.
     */
    private byte     movedIndex;
    /**
     * Timer for the sliding puzzle. It supplies elapsed milliseconds for the clock and the
     * per-turn results, and the 600 ms pause in phase 11.
     */
    private Gauge turnTimer;
    private Sequencer shadeA;
    private Sequencer endHandle;
    private Sequencer downArrow;
    private Sequencer leftArrow;
    private String resultText;
    /**
     * Counts second picks on the matching board, so each attempt adds one whether it matched or
     * not.
     */
    private int attempts;
    /**
     * Counts matched pairs; it only grows in the match branch of phase 5.
     */
    private int matchedPairs;
    private SpriteFrame  cardGraphics;
    /**
     * Used as a one-second delay before a mismatched pair is reset. While it is moving, phase 6
     * only waits for it to finish.
     */
    private Gauge mismatchTimer;

    /**
     * Cells of the matching board in row-major order. layoutBoard casts each one to Entity, so every
     * element must be an Entity.
     */
    private Gauge[] boardTiles;

    /**
     * Index of the first picked cell. The value boardTileCount means nothing is picked, because real
     * indices run from 0 to boardTileCount-1.
     */
    private byte firstPick;
    /**
     * Index of the second picked cell, reset to boardTileCount after each pair is handled.
     */
    private byte secondPick;
    private byte lastPairFirst;
    private byte lastPairSecond;
    /**
     * Counts matches in a row. A mismatch resets it to 0, and reaching exactly 3 can unlock badge
     * 16.
     */
    private int matchStreak;
    private String endMessage;
    private int elapsedSeconds;
    private boolean timerRunning;

    private Sequencer tutorialArrow;
    /**
     * Seconds shown as the result time. moveCell sets it on every slide, and phase 5 of the
     * matching board sets it every tick.
     */
    private static int finalTime;

    // Game state flags
    private boolean freePlay;
    private byte  difficultyLevel;    // level of difficulty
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

    private Sprite cursorBlink;

    /**
     * Number of cells on the board. It is used as the loop bound everywhere and as the "nothing
     * selected" value.
     */
    private byte     boardTileCount;
    /**
     * A 0/1 switch. In the sliding game it picks the turnTimes slot of the current turn; in the
     * matching game it picks the image and highlight colour sets.
     */
    private byte turn;

    // Current state
    private byte cursorCol;        // cursor column
    private byte cursorRow;
    /**
     * savedCursorCol and savedCursorRow hold the cursor column and row as they were at the start of a tick in
     * which a key was pressed.
     */
    private byte savedCursorCol;
    private byte savedCursorRow;
    /**
     * Stays false until the first key press in phase 5. That press only reveals the cursor frame,
     * so selecting a cell takes a second press of key 5.
     */
    private boolean cursorShown;          // cursor has been moved flag
    /**
     * Elapsed or final timer values for the two sliding turns. A zero slot means that turn has not
     * been played.
     */
    private int[]      turnTimes;
    /**
     * Timer for the matching board. Its elapsed seconds feed elapsedSeconds, finalTime and
     * drawStats.
     */
    private Gauge boardTimer;
    /**
     * Badge ids unlocked during play, appended at unlockedCount.
     */
    private int[] unlockedItems;
    private int unlockedCount;
    private short baseX;
    private short areaWidth;
    private short areaHeight;
    private static boolean isVibrating;
    private static Engine engine;

    /**
     * Advances the sliding-tile puzzle by delta milliseconds. The four arrow overlays are updated
     * first, on every tick and in every phase.
     */
    private void updateScreen(int delta) {
        shadeA.update(delta);
        endHandle.update(delta);
        downArrow.update(delta);
        leftArrow.update(delta);

        // Each case handles one step and usually returns right after setting the next phase, so a
        // phase change takes effect on the next tick. Cases 3 and 4 are the exception, since 3
        // falls through into 4.
        switch (gamePhase) {
            // Waits for the engine to finish its current job before the puzzle begins.
            case -1:
                if (engine.isFadeDone()) {
                    gamePhase = 0;
                    timerRunning = false;
                    return;
                }

                return;

            // A tutorial is shown only if the engine's flag G 1 is clear. Setting the flag makes the
            // tutorial a one-time screen.
            case 0:
                if (!engine.isHintShown(1)) {
                    engine.setHintShown(1);
                    gamePhase = 1;
                    return;
                }

                gamePhase = 3;
                return;

            // Stays on the tutorial until key 5 is pressed.
            case 1:

                if (Engine.isKeyPressed(5)) {
                    gamePhase = 3;
                    return;
                }

                return;

            case 2:
                gamePhase = 3;

                return;

            // Clears both turn results and selects turn slot 0, then falls through into case 4 to
            // start the timer.
            case 3:
                turnTimes[1] = turnTimes[0] = 0;
                turn = 0;
            // Case 4 is also the entry point for the second turn, which phase 12 reaches without
            // clearing turnTimes.
            case 4:
                turnTimer.setMaximum(0);
                turnTimer.start();
                gamePhase = 5;
                Engine.setActions((byte) 2, (byte) 7);
                return;

            // Each direction key moves the tile next to the gap on that side. For example, key 3
            // passes direction 1, which picks the cell to the right of the gap. Only one key is
            // handled per tick.
            case 5: // Input phase
                timerRunning = true;
                turnTimer.update(delta);
                elapsedSeconds = turnTimer.getFilled() / 1000;

                if (Engine.isKeyPressed(3)) {
                    moveCell((byte) 1, true);
                } else if (Engine.isKeyPressed(4)) {
                    moveCell((byte) 3, true);
                } else if (Engine.isKeyPressed(1)) {
                    moveCell((byte) 2, true);
                } else if (Engine.isKeyPressed(2)) {
                    moveCell((byte) 0, true);
                } else if (Engine.isKeyPressed(19)) {
                    // Key 19 pauses the game. Phase 16 keeps updating the timer and waits for the
                    // same key.
                    gamePhase = 16;
                    engine.playSoundEffect(17);
                    Engine.setActions((byte) 2, (byte) 1);
                }

                return;

            // Steps the slide on the moved tile. When it finishes, input resumes and the board is
            // checked for a win.
            case 6:

                turnTimer.update(delta);
                slideEffect.seekAndSync(delta, tiles[movedIndex]);
                int row;

                if (slideEffect.isFinished()) {
                    slideEffect = null;
                    gamePhase = 5;
                    Engine.setActions((byte) 2, (byte) 7);
                    // tileIndex is a running tile index. For each cell in row-major order it
                    // expects tiles[k] to have column k % columns and row k / columns. With 3
                    // columns, tiles[4] must be column 1, row 1; the gap tile has to be home too.
                    row = 0;
                    int tileIndex = 0;
                    boolean solved = true;

                    // Check whether every tile is back in its home cell
                    while (row < rows && solved) {
                        for (int col = 0; col < columns; col++) {
                            if (tiles[tileIndex].column != col || tiles[tileIndex].row != row) {
                                solved = false;
                                break;
                            }

                            tileIndex++;
                        }

                        row++;
                    }

                    // When solved, the hidden gap tile is shown and slid from the moved tile's
                    // position to its own cell before the win phase finishes.
                    if (solved) {
                        gamePhase = 7;
                        tiles[gapIndex].visible = true;
                        slideEffect = new Sprite(tiles[movedIndex].position, tiles[gapIndex].position, 300, 192);
                        slideEffect.rewind();
                        slideEffect.seekAndSync(0, tiles[gapIndex]);
                    }

                    return;
                }

                return;

            // Sets finished first, so the score is credited later even if the final animation is
            // still running. Then it waits for any slideEffect to end before picking the win text.
            case 7:
                finished = true;

                if (slideEffect != null) {
                    slideEffect.seekAndSync(delta, tiles[gapIndex]);
                    if (!slideEffect.isFinished()) {
                        return;
                    }
                    slideEffect = null;
                }

                // Win text, vibration on, and engine music 11 started. Phase 8 is the equal-result
                // path that picks a different text and turns vibration off.
                resultText = Engine.getString(233);
                isVibrating = true;
                engine.playSound(11);
                gamePhase = 9;
                return;

            case 8:
                resultText = Engine.getString(20);
                isVibrating = false;
                gamePhase = 9;
                return;

            case 9:  // showing the result note before returning to menu
                Engine.setActions((byte) 2, (byte) -1);
                timerRunning = false;
                recordStats();

                int lineCount;
                // finalTime is 0 when no tile was ever moved, because moveCell is its only setter
                // here.
                if (finalTime > 0) {
                    lineCount = 6;
                } else {
                    lineCount = 2;
                }

                String lines[] = new String[lineCount];
                lines[0] = Engine.getString(190);
                lines[1] = resultText;

                if (finalTime > 0) {
                    lines[2] = Engine.getString(15);
                    lines[3] = Engine.formatTime(finalTime);

                    // The first credited time is stored as is; later ones are combined through
                    // Engine.min and cast to short.
                    if (!freePlay && finished) {
                        engine.roundBestTimes[1] = (short) (
                                engine.roundBestTimes[1] == 0
                                        ? finalTime
                                        : Engine.min(engine.roundBestTimes[1], finalTime));

                        lines[4] = Engine.getString(177);
                        lines[5] = Engine.formatTime(engine.roundBestTimes[1]);
                    }
                }

                engine.setupChoices(lines, null);
                gamePhase = 13;

                return;

            // Waits for both key 19 and the end of the timer. It then starts a countdown whose
            // length depends on difficultyLevel.
            case 10:  // Restarting game Phase 2
                turnTimer.update(delta);

                if (Engine.isKeyPressed(19) && turnTimer.isComplete()) {
                    ((Entity) null).visible = false;

                    int durationMs;
                    // difficultyLevel of 2 gives 60 s and 3 gives 75 s; any other value gives 90 s.
                    if (difficultyLevel == 2) {
                        durationMs = 60000;
                    } else if (difficultyLevel == 3) {
                        durationMs = 75000;
                    } else {
                        durationMs = 90000;
                    }

                    turnTimer.setMaximum(durationMs);
                    turnTimer.start();
                    gamePhase = 5;
                    Engine.setActions((byte) 2, (byte) 7);
                }

                return;

            // Stores this turn's result in the slot chosen by turn. If the timer has
            // finished, its getMaximum() is stored; otherwise getFilled() is. A 600 ms pause follows.
            case 11:
                turnTimes[turn] = turnTimer.isComplete() ? turnTimer.getMaximum() : turnTimer.getFilled();

                turnTimer.setMaximum(600);
                turnTimer.start();
                gamePhase = 12;
                return;

            // Keeps stepping any final gap animation until the 600 ms pause ends.
            case 12:
                if (slideEffect != null) {
                    slideEffect.seekAndSync(delta, tiles[gapIndex]);
                }

                turnTimer.update(delta);

                if (turnTimer.isComplete()) {
                    // If the other turn slot is still zero, the board is reset to its home order
                    // and play switches to the other slot. Otherwise the two results are compared.
                    if (turnTimes[turn ^ 1] == 0) {
                        int idx = 0;

                        // Rebuilds the board in row-major order at boardX + col * cellPixelWidth
                        // and boardY + row * cellHeight. With a 20 px cell, column 2 lands at
                        // boardX + 40.
                        for (int r = 0; r < rows; r++) {
                            for (int col = 0; col < columns; col++) {
                                tiles[idx] = homeTiles[idx];
                                tiles[idx].position.x = boardX + col * cellPixelWidth;
                                tiles[idx].position.y = boardY + r * cellHeight;
                                tiles[idx].visible = true;
                                idx++;
                            }
                        }

                        // The restored gap comes from homeGapIndex and is hidden again.
                        tiles[gapIndex = homeGapIndex].visible = false;

                        if (slideEffect != null) {
                            slideEffect = null;
                        }

                        // Flipping turn sends the second turn's result to the other slot, and
                        // phase 4 restarts the timer without clearing turnTimes.
                        turn ^= 1;
                        gamePhase = 4;
                    } else if (turnTimes[0] == turnTimes[1]) {
                        gamePhase = 8;
                    } else {
                        gamePhase = 7;
                    }
                }

                return;

            // Waits until the engine can start showing the message built in phase 9.
            case 13:// Showing feedback message Phase 1
                if (Engine.isPanelClosed()) {
                    engine.fadeOut();
                    gamePhase = 14;
                }

                return;

            // Once the message is done, leaveGame begins a new round.
            case 14: // Showing feedback message Phase 2
                if (engine.isFadeDone()) {
                    leaveGame();
                }

                return;

            // The timer keeps receiving updates while paused, so elapsedSeconds keeps refreshing.
            case 16:  // Paused until the key is pressed again
                if (Engine.isKeyPressed(19)) {
                    gamePhase = 5;
                    Engine.setActions((byte) 2, (byte) 7);
                }

                turnTimer.update(delta);
                elapsedSeconds = turnTimer.getFilled() / 1000;
                return;
        }
    }

    /**
     * The label is right-aligned and the number left-aligned at the same anchor (90, 180), so the
     * two meet at x = 90.
     */
    private void drawTimeLabel() {
        Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(14), 90, 180, Graphics.TOP | Graphics.RIGHT);
        Engine.textSprite.drawString(Engine.graphicsContext, Engine.formatTime(elapsedSeconds), 90, 180, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Swaps the gap with its neighbour in the given direction and starts the slide. Direction 0 is
     * the cell above, 1 the cell to the right, 2 the cell below and 3 the cell to the left. If
     * there is no neighbour on that side, it returns and changes nothing apart from finalTime.
     */
    private void moveCell(byte direction, boolean playSound) {
        // Records the elapsed seconds at every attempted move, even one that returns early. For
        // example, 42350 ms gives 42.
        finalTime = turnTimer.getFilled() / 1000;

        switch (direction) {
            case 0:
                // A gap in the top row has no cell above. With 4 columns, gap 6 gets neighbour 2.
                if (gapIndex < columns)   return;
                movedIndex = (byte) (gapIndex - columns);
                break;

            case 1:
                // A gap in the last column has no cell to the right. With 4 columns, gap 7 gives
                // (7+1) % 4 == 0.
                if ((gapIndex + 1) % columns == 0) return;
                movedIndex = (byte) (gapIndex + 1);
                break;

            case 2:
                // boardTileCount - columns is the first index of the bottom row. With 16 cells and 4
                // columns, any gap from 12 up returns.
                if (gapIndex >= boardTileCount - columns) return;
                movedIndex = (byte) (gapIndex + columns);
                break;

            case 3:
                // A gap in the first column has no cell to the left.
                if (gapIndex % columns == 0) return;
                movedIndex = (byte) (gapIndex - 1);
                break;
        }

        byte fromIdx = gapIndex;
        byte toIdx   = movedIndex;

        // Swap tile objects
        // Swaps the two tile objects and then their screen positions. Each array index keeps its
        // screen location, and only which tile sits there changes.
        Gauge  tile     = this.tiles[fromIdx];
        this.tiles[fromIdx]  = this.tiles[toIdx];
        this.tiles[toIdx] = tile;

        // Store old screen position of the tile to swap
        Point oldPos = new Point(this.tiles[fromIdx].position.x,
                this.tiles[fromIdx].position.y);

        // Swap the screen positions of the two tiles
        this.tiles[fromIdx].position.set(this.tiles[toIdx].position);
        // oldPos is a copy taken before the first set, so the neighbour's original coordinates
        // survive the overwrite.
        this.tiles[toIdx].position.set(oldPos);

        engine.playSoundEffect(28);

        // Update indices
        byte swap  = gapIndex;
        // gapIndex now follows the gap to the neighbour's index, and movedIndex holds the index
        // where the moved tile now sits.
        gapIndex = movedIndex;
        movedIndex   = swap;

        // Slides between the two cell positions. Stepping it at 0 applies its first frame to the
        // moved tile straight away, so it does not flash at its final cell before phase 6 begins.
        slideEffect = new Sprite(tiles[gapIndex].position,
                tiles[movedIndex ].position,
                300, 192);
        slideEffect.rewind();
        gamePhase = 6;
        slideEffect.seekAndSync(0, tiles[movedIndex]);
    }

    /**
     * Shuffles by boardTileCount random swaps of tile references. When both picks are equal the swap is
     * skipped, so fewer swaps may actually happen.
     */
    private void shuffleTiles() {

        int shuffleRange = 0;

        // Below difficulty 3 the last index is left out of the shuffle and stays where it was.
        if(difficultyLevel >= 3)
        {
            shuffleRange = boardTileCount;
        }

        else{
            shuffleRange = boardTileCount-1;
        }

        for(int idx = 0; idx < shuffleRange; idx++)
        {
            // Randomly select index of two cells/tiles
            int first = Engine.randomInt(shuffleRange);
            int second = Engine.randomInt(shuffleRange);

            // Swap the reference of two chosen Cells/tiles
            if(first != second)
            {
                Gauge temp = tiles[first];
                tiles[first] = tiles[second];
                tiles[second] = temp;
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

        // The outer loop stops one short of boardTileCount because every pair is visited from its lower
        // index.
        for (int i = 0; i < boardTileCount - 1; i++) {
            if (i == gapIndex) {
                continue;
            }

            for (int j = i + 1; j < boardTileCount; j++) {
                if (j == gapIndex) {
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
            inversions += gapIndex / columns + 1;
            inversions += (tiles[gapIndex].row + 1);
        }

        return inversions;
    }

    /**
     * Picks cell sizes, centres the board and places every cell. Each cell is at least
     * cardGraphics.getFrameWidth(7) wide and high, plus 8 px per width step and 6 px per height step
     * drawn from Engine.randomRange.
     */
    private void layoutBoard()
    {
        // For example, if getFrameWidth(7) is 40 and a step of 2 comes back, the cell is 40 + 16 = 56
        // wide; the same step gives a height of 40 + 12 = 52.
        int extent = Engine.randomRange(1, this.cardGraphics.getFrameWidth(7) / 20);
        cellPixelWidth = (short) (this.cardGraphics.getFrameWidth(7) + (extent << 3));

        extent = Engine.randomRange(1, this.cardGraphics.getFrameWidth(7) / 20);
        cellHeight = (short) (this.cardGraphics.getFrameWidth(7) + (extent * 6));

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
                // The cast means boardTiles must hold Entity instances, otherwise this throws a
                // ClassCastException.
                boardTiles[index].width = cellPixelWidth;
                ((Entity) (boardTiles[index])).height = cellHeight;
                index++;
            }
        }

        Engine.setActions((byte) 2, (byte) -1);
    }

    // Update the game loop
    private void updateBoard(int timeStep) {


        // A key press in this tick saves the cursor cell as it was before any movement below.
        if (Engine.findPressedKey() != -1) {
            savedCursorCol = cursorCol;
            savedCursorRow = cursorRow;
        }

        // The shared arrow is advanced by Engine.frameDelta rather than by the timeStep argument.
        Engine.sequencer.update(Engine.frameDelta);

        switch (gamePhase) {
            case -1:  
                if (engine.isFadeDone()) {
                    gamePhase = 0;
                    timerRunning = false;
                    return;
                }
                break;

            case 0:  // NOT_STARTED: check for tutorial first
                if (!engine.isHintShown(2)) {
                    Engine.redrawFlag = 1;
                    engine.setHintShown(2);
                    gamePhase = 1;
                } else {
                    gamePhase = 3;
                }
                break;

            case 1:  // Tutorial popup
                tutorialArrow.update(Engine.frameDelta);

                if (Engine.isKeyPressed(5)) {
                    Engine.redrawFlag = 1;
                    gamePhase = 3;
                }
                break;

            case 2:  // Tutorial done
                gamePhase = 3;
                break;

            case 3:  // Initialize the game state when the tutorial is completed or skipped
                // Sets all four selection fields to boardTileCount, the "no pick" value, and selects
                // image set 0. The code then falls through into case 4.
                secondPick = firstPick = lastPairSecond = lastPairFirst = boardTileCount;
                turn = 0;
                cursorRow = cursorCol = 0;
                savedCursorRow = savedCursorCol = 0;
                Engine.setActions((byte) 2, (byte) -1);
                // fall through

            case 4: // Restart the cursor animation
                cursorBlink.reset();
                cursorBlink.rewind();
                gamePhase = 5;
                break;

            case 5: // Main Loop
                boardTimer.update(timeStep);
                elapsedSeconds = boardTimer.getFilled() / 1000;
                finalTime = elapsedSeconds;
                timerRunning = true;

                // Cells are updated every input tick so reveal and flip animations keep running.
                for (int idx = 0; idx < boardTileCount; idx++) {
                    boardTiles[idx].update(timeStep);
                }

                // sel stays at boardTileCount unless this tick selects a cell, so the check below
                // ignores ticks without a selection.
                int sel = boardTileCount;

                // Cursor moves wrap around the edges. Left from column 0 goes to columns - 1, and
                // down from the last row goes to row 0.
                if (Engine.isKeyPressed(3)) {
                    // Move cursor left
                    if (cursorCol > 0) {
                        cursorCol--;
                    } else {
                        cursorCol = (byte) (columns - 1);
                    }
                    cursorShown = true;
                    cursorBlink.reset();
                    cursorBlink.rewind();
                } else if (Engine.isKeyPressed(4)) {
                    // Move cursor right
                    if (cursorCol < columns - 1) {
                        cursorCol++;
                    } else {
                        cursorCol = 0;
                    }
                    cursorShown = true;
                    cursorBlink.reset();
                    cursorBlink.rewind();
                } else if (Engine.isKeyPressed(1)) {
                    // Move cursor up
                    if (cursorRow > 0) {
                        cursorRow--;
                    } else {
                        cursorRow = (byte) (rows - 1);
                    }
                    cursorShown = true;
                    cursorBlink.reset();
                    cursorBlink.rewind();
                } else if (Engine.isKeyPressed(2)) {
                    if (cursorRow < rows - 1) {
                        cursorRow++;
                    } else {
                        cursorRow = 0;
                    }
                    cursorShown = true;
                    cursorBlink.reset();
                    cursorBlink.rewind();
                } else if (Engine.isKeyPressed(5)) {
                    // The first key 5 press only shows the cursor. After that, the index is
                    // cursorRow * columns + cursorCol; with 4 columns, row 2 and column 1 give 9.
                    if (!cursorShown) {
                        cursorShown = true;
                    } else {
                        sel = (byte) (cursorRow * columns + cursorCol);
                    }
                    cursorBlink.reset();
                    cursorBlink.rewind();
                }

                // Only cells in state 0 can be picked, so picking the same cell twice or a cell
                // already revealed is ignored.
                if (sel < boardTileCount && boardTiles[sel].state == 0) {
                    boardTiles[sel].startShrink();

                    // firstPick at boardTileCount means this pick is the first of a pair.
                    if (firstPick >= boardTileCount) {
                        // First selection
                        engine.playSoundEffect(26);
                        firstPick = (byte) sel;
                    } else {
                        // Second selection
                        lastPairFirst = firstPick;
                        // lastPairSecond and lastPairFirst also copy the pick, but only secondPick and
                        // firstPick are read later in this code.
                        secondPick = (byte) sel;
                        lastPairSecond = (byte) sel;

                        // Switch to matching phase
                        gamePhase = 6;
                        // Prepares the one-second mismatch delay without running it. Phase 6
                        // starts it only if the revealed values differ.
                        mismatchTimer.stop();
                        mismatchTimer.setMaximum(1000);
                        attempts++;

                        // This value check drives only the streak counter, the badge, the arrow,
                        // the sound and matchedPairs. Phase 6 compares the values again to choose
                        // the cell animations.
                        if (boardTiles[firstPick].spriteIndex == boardTiles[secondPick].spriteIndex) {
                            // Match found
                            matchStreak++;

                            // The badge unlocks only at exactly three matches in a row, if it is
                            // not already held anywhere and the game is not in free play.
                            if (!Engine.isInTable((byte) 16)
                                    && !engine.hasAchievement((byte) 16)
                                    && matchStreak == 3) {
                                if (!freePlay) {
                                    engine.unlockAchievement((byte) 16);
                                    unlockedItems[unlockedCount++] = 16;
                                }
                            }

                            // Draw arrow at second-selected cell
                            Engine.sequencer.play(0, 1);
                            // Moves the shared arrow onto the second cell as match feedback.
                            Engine.sequencer.setFrame(0);
                            Engine.sequencer.offsetX = boardTiles[secondPick].position.x;
                            Engine.sequencer.offsetY = boardTiles[secondPick].position.y;

                            engine.playSoundEffect(25);
                            matchedPairs++;
                        } else {
                            // A mismatch breaks the streak.
                            matchStreak = 0;
                            engine.playSoundEffect(34);
                        }
                    }
                }

                // The cursor animation advances only after the cursor has been revealed.
                if (cursorShown) {
                    cursorBlink.tick(timeStep, null);
                }
                break;

            case 6: // Matching phase
                boardTimer.update(timeStep);

                // When mismatchTimer is active, a mismatch is waiting out its delay. Once it
                // finishes, both cells are reset, the picks are cleared and input resumes.
                if (mismatchTimer.isActive()) {
                    mismatchTimer.update(timeStep);
                    if (mismatchTimer.isComplete()) {
                        boardTiles[firstPick].startExpand();
                        boardTiles[secondPick].startExpand();
                        secondPick = firstPick = boardTileCount;
                        gamePhase = 5;
                    }
                } else if (boardTiles[firstPick].state == 1
                        && boardTiles[secondPick].state == 1) {
                    // Both picked cells are revealed
                    if (boardTiles[firstPick].spriteIndex == boardTiles[secondPick].spriteIndex) {
                        // Matched: start cell animations
                        Color color = (turn == 0) ? Gauge.lightBlue : Gauge.darkBlue;

                        // First cell
                        Sprite anim = new Sprite(
                                boardTiles[firstPick].borderColor,
                                color,
                                500
                        );
                        // Both matched cells get a 500 ms animation toward the image set picked by
                        // turn.
                        boardTiles[firstPick].startEffect(anim);
                        anim.rewind();

                        // Second cell similarly
                        anim = new Sprite(
                                boardTiles[secondPick].borderColor,
                                color,
                                500
                        );
                        boardTiles[secondPick].startEffect(anim);
                        anim.rewind();

                        // Reset selection indices
                        secondPick = firstPick = boardTileCount;
                        // The board counts as complete only when no cell is in state 0 or 2. If
                        // any is, play returns to input instead of phase 7.
                        gamePhase = 7;

                        // Back to input while any cell is still unsolved
                        for (int k = 0; k < boardTileCount; k++) {
                            // The scan stops at the first unfinished cell.
                            if (boardTiles[k].state == 0 || boardTiles[k].state == 2) {
                                gamePhase = 5;
                                break;
                            }
                        }
                    } else {
                        // Not matched: start the delay before the cells are hidden again
                        mismatchTimer.start();
                    }
                }

                // Update all cells
                for (int k = 0; k < boardTileCount; k++) {
                    // Cells keep updating in every branch, which lets their reveal reach state 1
                    // that the check above waits for.
                    boardTiles[k].update(timeStep);
                }
                break;

            case 7:  // All pairs found
                finished = true;

                // On completion every cell is switched to the same image set.
                Color winColor = (turn == 0) ? Gauge.lightBlue : Gauge.darkBlue;
                for (int k = 0; k < boardTileCount; k++) {
                    boardTiles[k].borderColor = winColor;
                }

                engine.playSound(11);

                endMessage = Engine.getString(233);
                isVibrating = true;
                gamePhase = 9;
                break;

            case 8:
                endMessage     = Engine.getString(20);
                isVibrating = false;
                gamePhase = 9;
                break;

            case 9: {
                timerRunning = false;
                recordStats();

                String[] messageLines = new String[6];
                messageLines[0] = Engine.getString(190);
                messageLines[1] = endMessage;
                messageLines[2] = Engine.getString(15);
                messageLines[3] = Engine.formatTime(finalTime);

                // The credit goes to scores[2]: the first value is stored directly, and later ones
                // go through Engine.min.
                if (!freePlay && finished) {
                    engine.roundBestTimes[2] = (short) (
                            engine.roundBestTimes[2] == 0
                                    ? finalTime
                                    : Engine.min(engine.roundBestTimes[2], finalTime)
                    );

                    messageLines[4] = Engine.getString(177);
                    messageLines[5] = Engine.formatTime(engine.roundBestTimes[2]);
                }

                engine.setupChoices(messageLines, null);
                // The matching board shows its message from phase 10, then waits in phase 12.
                gamePhase = 10;
                Engine.setActions((byte) 2, (byte) -1);
            }
            break;

            // Starts the message once the engine is ready.
            case 10:
                if (Engine.isPanelClosed()) {
                    engine.fadeOut();
                    gamePhase = 12;
                }
                break;

            // Begins a new round once the engine is done.
            case 12:
                if (engine.isFadeDone()) {
                    leaveGame();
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

        int x, beginRow, endRow, gridCol, gridRow;
        int rowY = 30; // Y coordinate where the board starts

        // 2) Compute which rows (0..5) are "active" vs. "inactive"
        beginRow = (6 - rows) >> 1;              // index of first active row
        // beginRow centres the board rows in the 6-row frame; for example, 4 rows give beginRow 1.
        endRow   = beginRow + rows - 1;           // index of last active row

        // 3) Draw the shaded cells outside the playing area
        for (gridRow = 0; gridRow < 6; gridRow++, rowY += cellHeight) {

            // Outside the active vertical range? Draw them as inactive
            if (gridRow < beginRow || gridRow > endRow) {
                // Entire row is inactive
                for (x = baseX + (( (areaWidth ) - (cellPixelWidth * 6)) >> 1), gridCol = 0;
                     gridCol < 6;
                     gridCol++, x += cellPixelWidth)
                {
                    // Each shaded cell is drawn only if it overlaps the painter's clip area.
                    if (painter.intersectsClip(x, rowY,
                            x + cellPixelWidth,
                            rowY + cellHeight))
                    {
                        Gauge.drawShadedBox(painter, new Point(x, rowY),
                                cellPixelWidth, cellHeight,
                                Gauge.brickRed);
                    }
                }
            }

            else if (columns < 6)
            {
                // Row is partially inactive: draw leading and trailing bins
                for (x = baseX + (( (areaWidth)  - (cellPixelWidth * 6)) >> 1), gridCol = 0;
                     gridCol < (6 - columns) >> 1;
                     gridCol++, x += cellPixelWidth) {
                    if (painter.intersectsClip(x, rowY,
                            x + cellPixelWidth,
                            rowY + cellHeight))
                    {
                        Gauge.drawShadedBox(painter, new Point(x, rowY),
                                cellPixelWidth, cellHeight,
                                Gauge.brickRed);
                    }
                }

                // Skip "active" block in the middle; then continue as inactive
                for (x = x + cellPixelWidth * columns, gridCol += columns;
                     gridCol < 6;
                     gridCol++, x += cellPixelWidth)
                {
                    if (painter.intersectsClip(x, rowY,
                            x + cellPixelWidth,
                            rowY + cellHeight))
                    {
                        Gauge.drawShadedBox(painter, new Point(x, rowY),
                                cellPixelWidth, cellHeight,
                                Gauge.brickRed);
                    }
                }
            }
        }

        // 4) Draw the cells that intersect the clip area
        for (int iCell = 0; iCell < boardTileCount; iCell++) {
            // Cells come after the shading so they paint over it, and cells outside the clip are
            // skipped.
            if (painter.intersectsClip(boardTiles[iCell].getX(0), boardTiles[iCell].getY(0),
                    boardTiles[iCell].getX(0) + cellPixelWidth, boardTiles[iCell].getY(0) + cellHeight)) {
                boardTiles[iCell].paint(painter);
            }
        }

        // 5) Cursor frame
        if (cursorShown && !cursorBlink.isActive() && gamePhase == 5) {
            // The frame is drawn only in the input phase, after the cursor has been revealed and
            // once its animation has stopped. Its thickness comes from Engine.max using the
            // average of screenSize x and y shifted right by 7.
            int pulse = (engine.screenSize.x + engine.screenSize.y) >> 1;
            int thickness = Engine.max(pulse >> 7, 1);
            for (int t = 0; t < thickness; t++) {
                // Each pass t fills a rectangle inset t px on every side. For example, t = 1 gives
                // x + 1 and a width of cellPixelWidth - 2.
                painter.setRgbColor(turn == 0
                        ? Gauge.gold
                        : Gauge.crimson);
                painter.fillRect(
                        boardX + cursorCol * cellPixelWidth + t,
                        boardY +   cursorRow * cellHeight + t,
                        cellPixelWidth - (t << 1),
                        cellHeight     - (t << 1)
                );
            }
        }

        // 6) Draw arrow overlay
        Engine.sequencer.draw();

        // 7) Draw the result message or the score panel
        if (gamePhase == 10) {
            // Phase 10 shows the engine's message in place of the stats, which are drawn only
            // while the timer runs.
            engine.renderPanel(painter);
        } else if (timerRunning) {
            drawStats();
        }

        // 8) Draw the tutorial overlay
        if (gamePhase == 1) {
            // Background behind the text
            Engine.clearScreen(0, 0,
                    ( 0 + 176) - (0),
                    ( 0 + 204) - (0),
                    0);

            // Title
            Engine.menuSprite.setPalette(1);
            // The tutorial fills a 176 x 204 area and centres its text on x = 88.
            Engine.menuSprite.drawString(Engine.graphicsContext, Engine.getString(5), 88, 8,
                    Graphics.TOP | Graphics.HCENTER);

            // Instruction lines
            Engine.menuSprite.setPalette(0);
            String message = Engine.getString(222);
            // Element 0 of the wrap result is used as the line count. For example, 3 lines at
            // height 12 with spacing 2 place the arrow at 8 + 20 + 36 + 4 + 18 = 86.
            short[] lines = Engine.menuSprite.wrapText(message, 156, false);

            Engine.menuSprite.drawPage(Engine.graphicsContext, message, lines,
                    88, 8 + 20,
                    0, -1,
                    Graphics.TOP | Graphics.HCENTER,
                    -1);

            // Arrow below the text
            int arrowY = 8
                    + 20
                    + ( lines[0] * Engine.menuSprite.getLineHeight()
                    + (lines[0] - 1) * Engine.menuSprite.getLineSpacing() )
                    + 18;
            // The tutorial arrow sits below the last wrapped line, which is why its y depends on
            // the line count.
            tutorialArrow.offsetX = 88;
            tutorialArrow.offsetY = arrowY;
            tutorialArrow.draw();

            engine.drawBlinkingLabel(Engine.graphicsContext, Engine.getString(209),
                    90, 184,
                    Graphics.HCENTER | Graphics.VCENTER);
        } else if (gamePhase == 12 && engine.isFadeDone()) {
            // After the message finishes in phase 12, the screen is cleared to colour 0 until
            // leaveGame runs.
            painter.setColor(0);
            painter.fillRect(0, 0,
                    ( 0 + 176) - (0),
                    ( 0 + 204) - (0));
        }
    }


    /**
     * Draws the matching board's status row: attempts, matches and elapsed seconds.
     */
    private void drawStats() {
        // attempts is drawn here: it counts second picks.
        String attemptsText = Engine.getString(159) + String.valueOf(attempts);
        Engine.textSprite.drawString(Engine.graphicsContext, attemptsText, 15, 180,
                Graphics.TOP | Graphics.LEFT);

        // matchedPairs is the number of matched pairs.
        String matchesText = Engine.getString(90) + String.valueOf(matchedPairs);
        Engine.textSprite.drawString(Engine.graphicsContext, matchesText, 98, 180,
                Graphics.TOP | Graphics.LEFT);

        // Label and value meet at x = 128, one right-aligned and one left-aligned, just as
        // drawTimeLabel does at x = 90.
        Engine.textSprite.drawString(Engine.graphicsContext, Engine.getString(14),
                128, 191, Graphics.TOP | Graphics.RIGHT);

        // Reads seconds straight from boardTimer rather than elapsedSeconds, so the value matches
        // the timer even on ticks where phase 5 did not run.
        int elapsed = boardTimer.getFilled() / 1000;
        Engine.textSprite.drawString(Engine.graphicsContext,
                Engine.formatTime(elapsed),
                128, 191,
                Graphics.TOP | Graphics.LEFT);
    }


}
