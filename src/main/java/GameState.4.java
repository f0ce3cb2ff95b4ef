/*
 * Runs the in-game screen shared by several mini-games, chosen by the static currentGame. Ids 0–4
 * each have their own code path, and ids 5–14 share one puzzle path that uses variant = id − 5.
 * startGame records the mode and difficulty and starts a transition. recordStats updates counters,
 * unlocks, bonus progress and the list of newly set achievement bits, then saves. leaveGame and
 * handleDialog use that list's count to pick the next transition, and releaseGame and returnToMenu
 * branch per game on the same id. Static fields such as game, messageLabel, markers and
 * sharedSprites are shared by all instances, so they outlive any single screen.
 */
import javax.microedition.lcdui.Image;

public final class GameState extends Screen implements Drawable {
    private DataReader reader;
    static SpriteSheet sharedSheet;
    private byte subState;
    public static byte pendingGame;
    private boolean paused;
    private byte menuIndex;
    private byte menuCount;
    private boolean canContinue;
    public SpriteSheet iconSheet;
    public SpriteSheet frameSheet;
    private SpriteSheet markerSheet;
    public SpriteSheet buttonSheet;
    private ListItem backItem;
    private ListItem retryItem;
    private ListItem nextItem;
    public int state;
    private TextBox[] scoreLabels;
    private boolean levelCleared;
    private ListItem menuItem;
    private ListItem quitItem;
    /**
     * Read once, when the class is initialised, from Game.gameTable.
     */
    private static int tableSize = Game.gameTable.length;
    private Cursor selector;
    private static int frameCounter = 0;
    private byte step;
    private static int lastSelection = -1;
    private ListItem extraItem;
    private int scrollX;
    private int scrollY;
    private Cursor pointer;
    /**
     * Five x,y pairs, all holding the same values.
     */
    private static short[][] layoutOrigins = {{160, 350}, {160, 350}, {160, 350}, {160, 350}, {160, 350}};
    private short[] originX;
    private short[] originY;
    private TextBox[] pegs;
    private SpriteSheet boardSheet;
    private TextBox hintLabel;
    private boolean bonusEarned;
    private byte puzzleIndex;
    private int moveCount;
    private Token[] tokens;
    private SpriteSheet pieceSheet;
    private static byte[] soundIds;
    private Image backgroundImage;
    private TextBox[] leftColumn;
    private TextBox[] rightColumn;
    private TextBox titleLabel;
    private Layout wordLayout;
    private SpriteSheet letterSheet;
    private Cursor upArrow;
    private Cursor downArrow;
    private Cursor leftArrow;
    private Cursor rightArrow;
    private int remainingMoves;
    private int targetCount;
    private SpriteSheet tileSheet;
    private TextBox[] tiles;
    private Screen overlay;
    private TextBox[] cells;
    private short cellCount;
    private short cellsLeft;
    private boolean firstReveal;
    private boolean flagUsed;
    private Cursor cellCursor;
    private SpriteSheet cellSheet;
    private byte variant;
    public boolean challengeMode;
    private static int elapsedSeconds;
    private boolean practice;
    private byte difficulty;
    private boolean won;
    private int newAchievements;
    public static byte currentGame;
    private byte columns;
    private byte rows;
    private Layout gridLayout;
    private byte tileCount;
    public PuzzleGame puzzle;
    public static SpriteSheet sharedSprites;
    private int[] unlockedList;
    private int unlockedCount;
    private int unlockedShown;
    private static boolean loaded;
    private static int completion;
    private boolean awaitingDialog;
    private boolean scrolling;
    private short offsetX;
    private short lastOffsetY;
    private short lastOffsetX;
    private short offsetY;
    private boolean labelsCreated;
    private static TextBox messageLabel;
    private static SpriteSheet markerSprites;
    private static Cursor[] markers;
    static int bonusChance;
    private static int bonusOdds;
    private static int bonusTotal;
    public static int bonusLevel;
    static int exitReason;
    public static int bonusRounds;
    private static byte[] screenIds;
    private boolean bonusTriggered;
    private static Game game;
    public static int lastScreen;

    /**
     * The border is one twentieth of the frame width, never below 1, and is added on both sides.
     * For example, a frame 30 wide gives 30/20 = 1, so 32, and a frame 60 wide gives a border of
     * 3, so 66.
     */
    private int cellWidth() {
        int border = Game.max(1, cellSheet.frameWidth(0) / 20);
        return cellSheet.frameWidth(0) + (border << 1);
    }

    /**
     * The border comes from the frame width, not the height, so every side of a cell gets the same
     * border.
     */
    private int cellHeight() {
        int border = Game.max(1, cellSheet.frameWidth(0) / 20);
        return cellSheet.frameHeight(0) + (border << 1);
    }

    /**
     * Multiplying by 5 and shifting right by 1 gives two and a half frame widths using integer
     * maths, so a frame 30 wide gives 75.
     */
    private int cursorWidth() {
        return cellSheet.frameWidth(0) * 5 >> 1;
    }

    private int cursorHeight() {
        return cellSheet.frameHeight(0) * 5 >> 1;
    }

    // Puts a mine on a random free cell and raises the counts of its neighbours.
    private void placeMine() {
        // Picks random cells until one holds 8 or less, because values above 8 mark mines. At
        // least one such cell must exist, or this loop never ends.
        int index;
        do {
            index = Game.random(cellCount);
        } while (cells[index].value > 8);
        int col = index % columns;
        int row = index / columns;
        // The loop below also visits this cell at dx = dy = 0, so a new mine ends at 10.
        // Neighbouring mines are raised as well and stay above 8.
        cells[index].value = 9;
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                // The bounds check keeps an edge cell from spilling into the next or previous row.
                // For example, at col 0 the dx = −1 neighbour is skipped.
                if (col + dx >= 0 && col + dx < columns && row + dy >= 0 && row + dy < rows) {
                    cells[index + dx + dy * columns].value++;
                }
            }
        }
    }

    private void dumpBoard() {
        for (int row = 0; row < rows; row++) {
            String line = "";
            for (int col = 0; col < columns; col++) {
                line = new StringBuffer().append(line).append(" ").append(cells[row * columns + col].value).toString();
            }
        }
    }

    /**
     * Reveals one cell, using row-major indexing (index = row * columns + col). It returns at once
     * for a cell already at status 1, which is what stops the flood fill from looping.
     */
    private void reveal(int col, int row) {
        int index = row * columns + col;
        if (cells[index].status == 1) {
            return;
        }
        // The cell is marked before any recursion, so neighbours that reach back to it return at
        // once.
        cells[index].status = 1;
        if (cells[index].value > 8) {
            // Hitting a mine after the first reveal sets state 10 and returns without touching
            // cellsLeft.
            if (!firstReveal) {
                state = 10;
                return;
            }
            // The first reveal never hits a mine: the mine is moved elsewhere.
            placeMine();
            dumpBoard();
            int mineCol = index % columns;
            int mineRow = index / columns;
            // Recounts this cell from zero: each neighbouring mine adds one, and each plain
            // neighbour drops one because this cell is no longer a mine. For example, a corner
            // cell with one mine neighbour and two plain ones ends at 1, and the two plain cells
            // each lose 1.
            cells[index].value = 0;
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if ((dy != 0 || dx != 0) && mineCol + dx >= 0 && mineCol + dx < columns && mineRow + dy >= 0 && mineRow + dy < rows) {
                        int neighbour = index + dx + dy * columns;
                        if (cells[neighbour].value > 8) {
                            cells[index].value++;
                        } else {
                            cells[neighbour].value--;
                        }
                    }
                }
            }
            // Both branches lower cellsLeft once per newly revealed safe cell.
            cellsLeft--;
            game.playSound(19);
        } else {
            cellsLeft--;
        }
        // A zero cell has no mine next to it, so recursive reveals from here never reach the mine
        // branch, even while firstReveal is still true. Neighbours at status 4 are left alone.
        if (cells[index].value == 0) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (col + dx >= 0 && col + dx < columns && row + dy >= 0 && row + dy < rows && (dx != 0 || dy != 0)
                            && cells[(row + dy) * columns + col + dx].status != 4) {
                        reveal(col + dx, row + dy);
                    }
                }
            }
        }
        // Cleared only after the whole flood fill, so every nested call above still saw the
        // first-reveal value.
        firstReveal = false;
    }

    private void showGameOver() {
        showResults(false);
    }

    /**
     * Sets state 5 and passes the index of puzzle.selected to game.showResults, or −1 when nothing
     * is selected. If selected is not among the first pieceCount pieces, the scan stops at
     * pieceCount and that index is passed.
     */
    private void showResults(boolean animate) {
        state = 5;
        if (puzzle.selected == null) {
            game.showResults(puzzle.pieces, puzzle.pieceCount, -1, animate);
        } else {
            int selectedIndex;
            for (selectedIndex = 0; selectedIndex < puzzle.pieceCount && puzzle.selected != puzzle.pieces[selectedIndex]; selectedIndex++) {}
            game.showResults(puzzle.pieces, puzzle.pieceCount, selectedIndex, animate);
        }
        game.playSound(17);
        // Challenge mode shows indicator (2, 3), and every other case shows (2, 1).
        if (challengeMode) {
            Game.setIndicator((byte) 2, (byte) 3);
            return;
        }
        Game.setIndicator((byte) 2, (byte) 1);
    }

    /**
     * Frees what the current game holds, case by case, and always ends with dispose(). The puzzle
     * ids 5–14 share one path that calls freeResources only when Game.isCached() is false, then
     * asks for garbage collection.
     */
    private void releaseGame() {
        switch (currentGame) {
            case 0:
                game.stopSound();
                boardSheet = null;
                if (messageLabel != null) {
                    messageLabel.release();
                }
                if (pegs != null) {
                    // Walks a fixed nine entries, so pegs must have at least nine slots.
                    for (int i = 0; i < 9; i++) {
                        if (pegs[i] != null) {
                            pegs[i].release();
                        }
                    }
                }
                break;
            case 1:
                game.stopSound();
                if (messageLabel != null) {
                    messageLabel.release();
                }
                if (puzzle != null) {
                    puzzle.release();
                    puzzle = null;
                }
                if (tokens != null) {
                    tokens = null;
                }
                sharedSprites = null;
                cellCursor = null;
                pieceSheet = null;
                break;
            case 2:
                game.stopSound();
                if (messageLabel != null) {
                    messageLabel.release();
                }
                leftColumn = null;
                rightColumn = null;
                backgroundImage = null;
                wordLayout = null;
                sharedSprites = null;
                upArrow = null;
                downArrow = null;
                leftArrow = null;
                rightArrow = null;
                letterSheet = null;
                titleLabel = null;
                break;
            case 3:
                game.stopSound();
                if (tiles != null) {
                    // Bounded by tileCount rather than the array length.
                    for (int i = 0; i < tileCount; i++) {
                        if (tiles[i] != null) {
                            tiles[i].release();
                        }
                    }
                    tiles = null;
                }
                if (messageLabel != null) {
                    messageLabel.release();
                }
                gridLayout = null;
                tileSheet = null;
                break;
            case 4:
                game.stopAllSounds();
                if (overlay != null) {
                    overlay.dispose();
                }
                if (messageLabel != null) {
                    messageLabel.release();
                }
                cells = null;
                gridLayout = null;
                cellSheet = null;
                sharedSprites = null;
                cellCursor = null;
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
                game.stopSound();
                if (puzzle != null) {
                    puzzle.release();
                    puzzle = null;
                }
                sharedSprites = null;
                if (!Game.isCached()) {
                    game.freeResources();
                }
                System.gc();
                break;
            default:
                break;
        }
        dispose();
    }

    /**
     * Leaves the game screen only when state is not one of the values listed for that game;
     * otherwise nothing happens. The puzzle ids go through openScreen(currentGame − 5), so game 7
     * opens screenIds[2].
     */
    private void returnToMenu() {
        switch (currentGame) {
            case 0:
                if (state != 9 && state != 10 && state != 11 && state != 12) {
                    game.setScreen(8);
                    return;
                }
                break;
            case 1:
                if (state != 9 && state != 13 && state != 14 && state != 16) {
                    openScreen(puzzleIndex);
                    return;
                }
                break;
            case 2:
                if (state != 9 && state != 13 && state != 14) {
                    game.setScreen(1);
                    return;
                }
                break;
            case 3:
                if (state != 9 && state != 10 && state != 12) {
                    game.setScreen(1);
                    return;
                }
                break;
            case 4:
                if (state != 11 && state != 12 && state != 14 && state != 15) {
                    game.setScreen(8);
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
                if (state != 4 && state != 6) {
                    openScreen(currentGame - 5);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Needs screenIds filled and index within its range. It also records the target screen in
     * lastScreen.
     */
    public static void openScreen(int index) {
        game.setScreen((int) screenIds[index]);
        lastScreen = screenIds[index];
    }

    /**
     * Updates variant only for ids 5 and up, so the other games leave the earlier value in place.
     * loaded is cleared after the transition is requested.
     */
    private void startGame(byte gameId, boolean practice, byte difficulty) {
        this.practice = practice;
        this.difficulty = difficulty;
        currentGame = gameId;
        if (gameId >= 5) {
            variant = (byte) (gameId - 5);
        }
        transition(6, 1, (byte) 16);
        loaded = false;
    }

    /**
     * Practice rounds skip finishRound and go straight to transition 4. Otherwise, a non-empty
     * unlockedCount picks transition 13 over exitToMenu.
     */
    private void leaveGame() {
        if (practice) {
            transition(4, 2, (byte) 5);
            return;
        }
        finishRound();
        if (unlockedCount > 0) {
            transition(13, 4, (byte) 5);
            return;
        }
        exitToMenu();
    }

    /**
     * In practice mode only the tutorial step moves, by one per cleared level, and it wraps to 0
     * on reaching 10 (step 9 cleared → 10 → 0). Nothing is saved on that path.
     */
    private void recordStats() {
        if (practice) {
            if (levelCleared) {
                Game.tutorialStep++;
            }
            if (Game.tutorialStep == 10) {
                Game.tutorialStep = 0;
            }
            return;
        }
        // The streak grows on every non-practice round, whether won or not.
        game.streak++;
        if (game.streak > game.bestStreak) {
            game.bestStreak = game.streak;
        }
        // The snapshot is compared with the bitmask after all unlocks below to find the bits this
        // round set.
        int previousAchievements = game.achievements;
        if (won && difficulty == 5 && !game.hasAchievement((byte) 5)) {
            game.markBeaten(currentGame);
            boolean allBeaten = true;
            if (!game.isBeaten((byte) 14)) {
                allBeaten = false;
            }
            if (allBeaten) {
                game.unlockAchievement((byte) 5);
            }
            String beaten = "Beat : ";
            for (int i = 0; i < 15; i++) {
                if (game.isBeaten((byte) i)) {
                    beaten = new StringBuffer().append(beaten).append(" ,").append(i).toString();
                }
            }
        }
        if (!game.hasAchievement((byte) 10) && completion == 99) {
            game.unlockAchievement((byte) 10);
        }
        // A win raises the next difficulty for the same game, up to 5. For ids 5–7, the first win
        // instead unlocks game id + 3 at level 2 if that is still 0, so game 6 unlocks game 9.
        if (won) {
            if (currentGame < 5) {
                if (difficulty < 4) {
                    game.setUnlock(true, currentGame, (byte) (difficulty + 1));
                }
            } else if (currentGame - 5 < 3 && game.getUnlock(true, (byte) (currentGame + 3)) == 0) {
                game.setUnlock(true, (byte) (currentGame + 3), (byte) 2);
            } else if (difficulty < 4) {
                game.setUnlock(true, currentGame, (byte) (difficulty + 1));
            }
        }
        switch (currentGame) {
            case 0:
                game.playCount[0]++;
                if (won) {
                    game.unlockAchievement((byte) 3);
                    game.winCount[0]++;
                    // A stored best time of 0 means none yet, so the first result is taken as is
                    // and later ones keep the minimum.
                    game.bestTime[0] = (short) (game.bestTime[0] == 0 ? elapsedSeconds : Game.min(game.bestTime[0], elapsedSeconds));
                    if (difficulty == 5) {
                        game.unlockAchievement((byte) 8);
                    }
                }
                if (bonusEarned) {
                    game.bonusCount++;
                }
                game.totalTime[0] += elapsedSeconds;
                break;
            case 1:
                game.playCount[1]++;
                if (won) {
                    if (elapsedSeconds < 30) {
                        game.unlockAchievement((byte) 12);
                    }
                    if (!puzzle.hintUsed && difficulty == 5) {
                        game.unlockAchievement((byte) 15);
                    }
                    game.winCount[1]++;
                    game.bestTime[1] = (short) (game.bestTime[1] == 0 ? elapsedSeconds : Game.min(game.bestTime[1], elapsedSeconds));
                }
                game.totalTime[1] += elapsedSeconds;
                break;
            case 2:
                game.playCount[2]++;
                game.winCount[2]++;
                game.bestTime[2] = (short) (game.bestTime[2] == 0 ? elapsedSeconds : Game.min(game.bestTime[2], elapsedSeconds));
                game.totalTime[2] += elapsedSeconds;
                if (elapsedSeconds < 45) {
                    game.unlockAchievement((byte) 4);
                }
                if (difficulty == 5) {
                    game.unlockAchievement((byte) 14);
                }
                break;
            case 3:
                if (remainingMoves <= 25 && difficulty == 4) {
                    game.unlockAchievement((byte) 6);
                }
                game.playCount[3]++;
                game.winCount[3]++;
                game.bestTime[3] = (short) (game.bestTime[3] == 0 ? elapsedSeconds : Game.min(game.bestTime[3], elapsedSeconds));
                game.totalTime[3] += elapsedSeconds;
                break;
            case 4:
                game.playCount[4]++;
                if (won) {
                    game.unlockAchievement((byte) 1);
                    game.winCount[4]++;
                    game.bestTime[4] = (short) (game.bestTime[4] == 0 ? elapsedSeconds : Game.min(game.bestTime[4], elapsedSeconds));
                }
                if (won && !flagUsed && difficulty == 5) {
                    game.unlockAchievement((byte) 11);
                }
                game.totalTime[4] += elapsedSeconds;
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
                    game.unlockAchievement((byte) 0);
                    game.puzzlePlays[variant]++;
                    game.puzzleBestTime[variant] = (short) (game.puzzleBestTime[variant] == 0 ? elapsedSeconds : Game.min(game.puzzleBestTime[variant], elapsedSeconds));
                    game.puzzleTotalTime[variant] += elapsedSeconds;
                    game.puzzleMoves[variant] += puzzle.pieceCount;
                    game.puzzleScore[variant] += puzzle.score;
                    if (elapsedSeconds < 30) {
                        game.unlockAchievement((byte) 2);
                    }
                    if (puzzle.theme >= 0) {
                        // The theme is stored offset by 25, and achievement 7 needs all five theme
                        // flags set.
                        game.markTheme((byte) (puzzle.theme - 25));
                        boolean allThemes = true;
                        for (int i = 0; i < 5; i++) {
                            if (!game.hasTheme((byte) i)) {
                                allThemes = false;
                                break;
                            }
                        }
                        if (allThemes) {
                            game.unlockAchievement((byte) 7);
                        }
                    }
                    boolean allPlayed = true;
                    // Achievement 9 needs each of the ten variants played at least once.
                    for (int i = 0; i < 10; i++) {
                        if (game.puzzlePlays[i] < 1) {
                            allPlayed = false;
                            break;
                        }
                    }
                    if (allPlayed) {
                        game.unlockAchievement((byte) 9);
                    }
                    // Bonus-mode finishes mark the variant, and achievement 17 needs the first
                    // nine marked.
                    if (puzzle.bonusMode) {
                        game.markVariant((byte) (currentGame - 5));
                        boolean allVariants = true;
                        for (int i = 0; i < 9; i++) {
                            if (!game.hasVariant((byte) i)) {
                                allVariants = false;
                                break;
                            }
                        }
                        if (allVariants) {
                            game.unlockAchievement((byte) 17);
                        }
                    }
                    if (!puzzle.hintUsed) {
                        game.unlockAchievement((byte) 13);
                    }
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
        if (won) {
            // A won round may roll a bonus. bonusLevel climbs 0→1→2→3 while bonusTotal counts
            // those steps, and a roll at level 3 adds a bonus round and resets the level to 0.
            bonusTriggered = Game.rollChance(bonusChance, bonusOdds);
            if (bonusTriggered) {
                if (bonusLevel < 3) {
                    bonusLevel++;
                    bonusTotal++;
                } else {
                    bonusRounds++;
                    bonusLevel = 0;
                }
            }
        }
        // Collect the achievements unlocked by this round.
        newAchievements = previousAchievements ^ game.achievements;
        unlockedShown = 0;
        for (int i = 0; i < 18; i++) {
            if ((newAchievements >> i & 1) == 1) {
                unlockedList[unlockedCount++] = i;
            }
        }
        // Saves only after every counter, unlock and bonus value above has been updated.
        game.save();
    }

    /**
     * Input is refused while a dialog is pending. Game 4 also refuses it in state 6.
     */
    public final boolean acceptsInput() {
        switch (currentGame) {
            case 4:
                if (state != 6 && !awaitingDialog) {
                    return true;
                }
                return false;
            default:
                if (!awaitingDialog) {
                    return true;
                }
                return false;
        }
    }

    /**
     * Polls the dialog, where −1 means no answer yet and the dialog stays pending. Answer 0
     * restarts the same game with the same practice and difficulty. Any other answer goes on by
     * canContinue and unlockedCount, and awaitingDialog is cleared only after an answer.
     */
    private void handleDialog() {
        int choice = game.pollDialog();
        if (choice != -1) {
            if (choice == 0) {
                startGame(currentGame, practice, difficulty);
            } else if (!canContinue) {
                transition(4, 2, (byte) 5);
            } else if (unlockedCount > 0) {
                transition(13, 4, (byte) 5);
            } else {
                exitReason = 1;
                goNextLevel();
            }
            awaitingDialog = false;
        }
    }

    /**
     * Static, so it clears the markers shared by every instance. It assumes exactly four entries.
     */
    private static void clearMarkers() {
        if (markers != null) {
            for (int i = 0; i < 4; i++) {
                markers[i] = null;
            }
        }
        markers = null;
        markerSprites = null;
    }

    /**
     * Resets the scroll offsets and rebuilds the HUD. Markers are built only when markerSprites
     * exists, taking interleaved x,y pairs from markerSheet and shifting each y by the top value
     * of that frame's bounds.
     */
    private void initHud(boolean flag, boolean redraw, int x, int y) {
        scrolling = false;
        offsetY = 0;
        lastOffsetY = offsetY;
        offsetX = 0;
        lastOffsetX = offsetX;
        if (markerSprites != null) {
            int[] points = markerSheet.collectPoints(0, null, 0, -1);
            markers = new Cursor[4];
            for (int i = 0; i < 4; i++) {
                markers[i] = new Cursor(markerSprites, 0, 0);
                markers[i].setFrame(i, -1);
                int[] bounds = new int[4];
                markerSprites.getFrameBounds(bounds, i, 0, 0, 0, 0);
                markers[i].x = points[i * 2];
                markers[i].y = points[i * 2 + 1] + bounds[1];
            }
        }
        // Forced false just before the check, so the four score labels are rebuilt on every call.
        labelsCreated = false;
        if (!labelsCreated) {
            for (int i = 0; i < 4; i++) {
                scoreLabels[i] = new TextBox(5, (byte) 8);
                scoreLabels[i].color = Game.labelColors[i];
                scoreLabels[i].lineHeight = 20;
                scoreLabels[i].style = Game.labelStyles[i];
            }
            labelsCreated = true;
        }
        // The static label is created once and reused by later instances.
        if (messageLabel == null) {
            messageLabel = new TextBox(8, (short) 20, (short) 1000, null, Game.font, new Color(16777215), true, (byte) 16);
            messageLabel.show();
        }
        resetView(0, 0);
        int baseY = game.screenSize.y;
        for (int i = 0; i < 4; i++) {
            scoreLabels[i].width = game.screenSize.x;
            ((Widget) scoreLabels[i]).height = game.screenSize.y << 1;
            // Spaces the labels at fifths of the screen width, then nudges each by a quarter of
            // spacing.x. For example, at width 320 with spacing 100, the labels start at 64, 128,
            // 192 and 256; 64 is below 100 and moves to 39, while 128 moves to 153.
            scoreLabels[i].position.x = game.screenSize.x * (i + 1) / 5;
            if (scoreLabels[i].position.x < game.spacing.x) {
                scoreLabels[i].position.x -= game.spacing.x >> 2;
            } else {
                scoreLabels[i].position.x += game.spacing.x >> 2;
            }
            // Each label starts at the bottom edge (screenSize.y) with an offset of spacing.x and
            // a lifetime of 200, and animate(0) applies that start position.
            scoreLabels[i].position.y = baseY;
            scoreLabels[i].offset.x = game.spacing.x;
            scoreLabels[i].offset.y = 0;
            scoreLabels[i].lifetime = 200;
            scoreLabels[i].animate(0);
        }
        messageLabel.location.x = 160;
        // Puzzle ids place the message at y 228 and the others at 231, always centred on x 160 and
        // wrapped at 278.
        if (currentGame >= 5) {
            messageLabel.location.y = 228;
        } else {
            messageLabel.location.y = 231;
        }
        messageLabel.setWidthLimit(278);
    }

    /**
     * Advances the markers, score labels and message by delta. It relies on initHud having built
     * the markers while markerSprites was set.
     */
    private void updateHud(int delta) {
        if (markerSprites != null) {
            for (int i = 0; i < 4; i++) {
                markers[i].update(delta);
            }
        }
        for (int i = 0; i < 4; i++) {
            scoreLabels[i].animate(delta);
        }
        if (messageLabel != null) {
            messageLabel.update(delta);
        }
    }
}
