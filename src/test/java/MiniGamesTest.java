import java.util.HashMap;
import java.util.LinkedList;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * Mini-games 0 (tic-tac-toe against the computer) and 2 (sliding picture puzzle): each played to its
 * end from the main menu's mini-games page, then the rules they rest on, driven through the game's
 * own code (GameState's round state machine; boards set up between two frames on the game thread).
 */
public class MiniGamesTest {

    /** Ends each test's game so that its frame loop does not run on into the next test. */
    @After
    public void endGame() throws Exception {
        Emulator.end();
    }

    // ---- reading and driving the screen class -------------------------------------------------

    static java.lang.reflect.Field field(String name) throws Exception {
        java.lang.reflect.Field f = GameState.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) {
        return Player.field(Engine.currentScene, name);
    }

    static int getInt(String name) {
        return Player.intField(Engine.currentScene, name);
    }

    static void setByte(String name, int value) {
        try {
            field(name).setByte(Engine.currentScene, (byte) value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(String name, Class[] types, Object[] args) {
        try {
            java.lang.reflect.Method m = GameState.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(Engine.currentScene, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts a round the way the world map does (GameState.startGame), or as practice. */
    static void startGame(int game, boolean practice, int level) {
        call("startGame", new Class[] {Byte.TYPE, Boolean.TYPE, Byte.TYPE},
                new Object[] {new Byte((byte) game), Boolean.valueOf(practice), new Byte((byte) level)});
    }

    static int round() {
        return Engine.currentScene.roundState;
    }

    /** Waits until the round (GameState.roundState) reaches one of the given states. */
    static int waitRound(int[] states, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            int now = round();
            for (int i = 0; i < states.length; i++) {
                if (now == states[i] && GameState.currentState == 6) {
                    Player.sleep(3 * Player.FRAME);
                    return now;
                }
            }
            if (System.currentTimeMillis() > end) {
                Assert.fail("round state " + now + " (screen " + GameState.currentState + ")");
            }
            Player.sleep(20);
        }
    }

    static void waitRound(int state, long ms) {
        waitRound(new int[] {state}, ms);
    }

    /** From the main menu: mini-games page, the game's entry, then the difficulty entry. */
    static void openFromMiniGamesPage(int game, int level) {
        Player.press(Player.DOWN);
        Player.press(Player.DOWN);
        Player.press(Player.FIRE);
        for (int i = 0; i <= game; i++) {
            Player.press(Player.DOWN);
        }
        Player.press(Player.FIRE);
        for (int i = 1; i < level; i++) {
            Player.press(Player.DOWN);
        }
        Player.press(Player.FIRE);
        Player.waitForState(6, 10000);
    }

    /** Closes the one-time help page of a fresh game when it shows. */
    static void passHelpPage() {
        if (waitRound(new int[] {1, 5}, 10000) == 1) {
            Player.press(Player.FIRE);
        }
    }

    // ---- game 0: tic-tac-toe ---------------------------------------------------------------------

    static final byte[][] LINES = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {0, 3, 6}, {1, 4, 7}, {2, 5, 8}, {0, 4, 8}, {2, 4, 6}};

    static Cell[] cells() {
        return (Cell[]) get("boardSquares");
    }

    static boolean marked(Cell c) {
        return (c.state & 0x10) != 0 || c.state == 8;
    }

    /** The side (0 player, 1 computer) holding a full line, or -1. */
    static int lineWinner(Cell[] b) {
        for (int l = 0; l < 8; l++) {
            Cell x = b[LINES[l][0]];
            Cell y = b[LINES[l][1]];
            Cell z = b[LINES[l][2]];
            if (marked(x) && marked(y) && marked(z) && x.owner == y.owner && y.owner == z.owner) {
                return x.owner;
            }
        }
        return -1;
    }

    /** A free cell that completes a line holding two marks of the side, or -1. */
    static int completing(Cell[] b, int side) {
        for (int l = 0; l < 8; l++) {
            int own = 0;
            int free = -1;
            for (int p = 0; p < 3; p++) {
                Cell c = b[LINES[l][p]];
                if (c.state == 0) {
                    free = LINES[l][p];
                } else if (marked(c) && c.owner == side) {
                    own++;
                }
            }
            if (own == 2 && free >= 0) {
                return free;
            }
        }
        return -1;
    }

    /** The player's pick: win, block, centre, a corner, any free cell. */
    static int pick(Cell[] b) {
        int cell = completing(b, 0);
        if (cell < 0) {
            cell = completing(b, 1);
        }
        int[] order = {4, 0, 2, 6, 8, 1, 3, 5, 7};
        for (int i = 0; cell < 0; i++) {
            if (b[order[i]].state == 0) {
                cell = order[i];
            }
        }
        return cell;
    }

    /** Waits for the player's turn (state 5, side 0, cursor placed) or the round's end. */
    static boolean waitPlayerTurn() {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            int now = round();
            if (now >= 7 && now <= 12) {
                return false;
            }
            if (now == 5 && getInt("currentPlayer") == 0 && getInt("selectedCell") >= 0) {
                return true;
            }
            Assert.assertTrue("round state " + now, System.currentTimeMillis() < end);
            Player.sleep(20);
        }
    }

    /** Moves the cursor with arrows and the 1/3/7/9 diagonals, checking every step, then marks. */
    static void moveCursorAndMark(int target) {
        int cursor = getInt("selectedCell");
        while (cursor != target) {
            int dr = Integer.signum(target / 3 - cursor / 3);
            int dc = Integer.signum(target % 3 - cursor % 3);
            int key;
            if (dr != 0 && dc != 0) {
                key = dr < 0 ? (dc < 0 ? '1' : '3') : (dc < 0 ? '7' : '9');
            } else if (dr != 0) {
                key = dr < 0 ? Player.UP : Player.DOWN;
            } else {
                key = dc < 0 ? Player.LEFT : Player.RIGHT;
            }
            Player.press(key);
            int next = cursor + 3 * dr + dc;
            Assert.assertEquals("cursor from " + cursor + " by key " + key, next, getInt("selectedCell"));
            cursor = next;
        }
        Player.press('5');
    }

    /**
     * Main menu, mini-games page, tic-tac-toe, difficulty 2 (the computer starts): the player
     * moves the cursor to its picks and marks them until the round ends; the result matches the
     * board, the summary panel shows it with the time, and a loss or draw offers the retry prompt
     * (answered no). The practice round leaves the statistics alone and ends on the mini-games page.
     */
    public static class TicTacToePlayed implements Runnable {
        public void run() {
            Player.toMainMenu();
            int plays = Engine.instance.roundCounts[0];
            openFromMiniGamesPage(0, 2);
            Assert.assertEquals(0, GameState.screenMode);
            passHelpPage();
            int marks = 0;
            while (waitPlayerTurn()) {
                Cell[] b = cells();
                int computer = 0;
                for (int i = 0; i < 9; i++) {
                    if (marked(b[i]) && b[i].owner == 1) {
                        computer++;
                    }
                }
                Assert.assertEquals("the computer answers every mark", marks + 1, computer);
                moveCursorAndMark(pick(b));
                marks++;
            }
            waitRound(10, 10000);
            Cell[] b = cells();
            int winner = lineWinner(b);
            String result = winner == 0 ? Engine.getString(18) + Engine.getString(21)
                    : winner == 1 ? Engine.getString(19) + Engine.getString(21) : Engine.getString(20);
            String[] panel = Player.panelLines();
            Assert.assertEquals(Engine.getString(190), panel[0]);
            Assert.assertEquals(result, panel[1]);
            Assert.assertEquals(Engine.getString(15), panel[2]);
            Assert.assertNotNull(panel[3]);
            Assert.assertNull("practice shows no best time", panel[4]);
            Player.press(Player.FIRE);
            if (winner != 0) {
                waitRound(12, 5000);
                Player.press(Player.DOWN);
                Player.press(Player.FIRE);
            }
            Player.waitForState(4, 10000);
            Assert.assertEquals("back on the mini-games page", 1, GameState.currentMenu);
            Assert.assertEquals("practice records nothing", plays, Engine.instance.roundCounts[0]);
        }
    }

    @Test
    public void ticTacToePlayedFromMiniGamesPage() throws Exception {
        Emulator.play(TicTacToePlayed.class);
    }

    /** Sets the board (-1 free, 0 player, 1 computer) between two frames, then runs after. */
    static void setBoard(final int[] marks, final Runnable after) {
        Player.onGameThread(new Runnable() {
            public void run() {
                Cell[] b = cells();
                for (int i = 0; i < 9; i++) {
                    b[i].state = marks[i] < 0 ? 0 : 16;
                    b[i].owner = marks[i] < 0 ? 0 : marks[i];
                }
                if (after != null) {
                    after.run();
                }
            }
        });
    }

    /** Hands the turn to the computer the way state 6 does (side 1, state 4). */
    static final Runnable COMPUTER_TURN = new Runnable() {
        public void run() {
            setByte("currentPlayer", 1);
            Engine.currentScene.roundState = 4;
        }
    };

    /**
     * Cursor keys from the centre reach all eight neighbours; keys into the board's edge (arrows and
     * diagonals from corners and edge cells) leave the cursor where it is; 5 on a marked cell
     * changes nothing and the turn stays with the player.
     */
    public static class TicTacToeCursor implements Runnable {
        public void run() {
            Player.toMainMenu();
            openFromMiniGamesPage(0, 1);
            passHelpPage();
            Assert.assertTrue(waitPlayerTurn());
            int[] keys = {Player.UP, Player.DOWN, Player.LEFT, Player.RIGHT, '1', '3', '7', '9'};
            int[] fromCentre = {1, 7, 3, 5, 0, 2, 6, 8};
            for (int i = 0; i < keys.length; i++) {
                setByte("selectedCell", 4);
                Player.press(keys[i]);
                Assert.assertEquals("key " + keys[i] + " from 4", fromCentre[i], getInt("selectedCell"));
            }
            int[][] blocked = {{0, Player.UP}, {0, Player.LEFT}, {0, '1'}, {0, '3'}, {0, '7'},
                {8, Player.DOWN}, {8, Player.RIGHT}, {8, '9'}, {8, '3'}, {8, '7'},
                {3, Player.LEFT}, {5, Player.RIGHT}, {2, '9'}, {6, '7'}};
            for (int i = 0; i < blocked.length; i++) {
                setByte("selectedCell", blocked[i][0]);
                Player.press(blocked[i][1]);
                Assert.assertEquals("key " + blocked[i][1] + " into the edge from " + blocked[i][0],
                        blocked[i][0], getInt("selectedCell"));
            }
            setBoard(new int[] {0, 1, -1, -1, -1, -1, -1, -1, -1}, null);
            setByte("selectedCell", 1);
            Player.press('5');
            Player.sleep(300);
            Cell[] b = cells();
            Assert.assertEquals(5, round());
            Assert.assertEquals(0, getInt("currentPlayer"));
            Assert.assertEquals(1, b[1].owner);
            for (int i = 2; i < 9; i++) {
                Assert.assertEquals(0, b[i].state);
            }
        }
    }

    @Test
    public void ticTacToeCursorKeysAndEdges() throws Exception {
        Emulator.play(TicTacToeCursor.class);
    }

    /**
     * The computer's line weights at difficulty 5: it blocks the player's two in a line, and with
     * two of its own in an open line it completes that line rather than block; the completed line
     * is a loss for the player (text 19+21), and the retry prompt's yes starts a fresh round.
     */
    public static class TicTacToeComputer implements Runnable {
        public void run() {
            Player.toMainMenu();
            openFromMiniGamesPage(0, 5);
            passHelpPage();
            Assert.assertTrue(waitPlayerTurn());
            // player on 0 and 4, computer on 2: only cell 8 stops the diagonal
            setBoard(new int[] {0, -1, 1, -1, 0, -1, -1, -1, -1}, COMPUTER_TURN);
            Assert.assertTrue(waitPlayerTurn());
            Assert.assertEquals(1, cells()[8].owner);
            Assert.assertEquals(16, cells()[8].state);
            // computer on 0 and 1 (cell 2 free), player on 3 and 4 (cell 5 free): it takes 2
            setBoard(new int[] {1, 1, -1, 0, 0, -1, 0, -1, -1}, COMPUTER_TURN);
            Assert.assertFalse(waitPlayerTurn());
            waitRound(10, 10000);
            Cell[] b = cells();
            Assert.assertEquals(1, b[2].owner);
            Assert.assertEquals(8, b[0].state);
            Assert.assertEquals(8, b[1].state);
            Assert.assertEquals(8, b[2].state);
            Assert.assertEquals(0, b[5].state);
            Assert.assertEquals(Engine.getString(19) + Engine.getString(21), Player.panelLines()[1]);
            Player.press(Player.FIRE);
            waitRound(12, 5000);
            Player.press(Player.FIRE);
            Player.waitForState(6, 10000);
            Assert.assertTrue(waitPlayerTurn());
            b = cells();
            for (int i = 0; i < 9; i++) {
                Assert.assertEquals("fresh board after retry", 0, b[i].state);
            }
            Assert.assertEquals(5, getInt("gameLevel"));
        }
    }

    @Test
    public void ticTacToeComputerBlocksAndWins() throws Exception {
        Emulator.play(TicTacToeComputer.class);
    }

    /**
     * A mark that leaves every line holding both sides is a draw at once, with a cell still free
     * (text 20), and the retry prompt follows; its no goes back to the mini-games page.
     */
    public static class TicTacToeDraw implements Runnable {
        public void run() {
            Player.toMainMenu();
            openFromMiniGamesPage(0, 1);
            passHelpPage();
            Assert.assertTrue(waitPlayerTurn());
            // X O X / X O O / O _ _ : the player blocks 1-4-7 on cell 7, cell 8 stays free
            setBoard(new int[] {0, 1, 0, 0, 1, 1, 1, -1, -1}, null);
            setByte("selectedCell", 7);
            Player.press('5');
            waitRound(10, 5000);
            Assert.assertEquals(0, cells()[8].state);
            Assert.assertEquals(Engine.getString(20), Player.panelLines()[1]);
            Player.press(Player.FIRE);
            waitRound(12, 5000);
            Player.press(Player.DOWN);
            Player.press(Player.FIRE);
            Player.waitForState(4, 10000);
            Assert.assertEquals(1, GameState.currentMenu);
        }
    }

    @Test
    public void ticTacToeDrawDetectedEarly() throws Exception {
        Emulator.play(TicTacToeDraw.class);
    }

    /**
     * A round started the way the world map starts it (not practice) and won: plays, wins, best and
     * total time recorded, difficulty 2 unlocked, achievement 3, the best time on the summary, and
     * the round ends on the achievements-unlocked screen.
     */
    public static class TicTacToeRecorded implements Runnable {
        public void run() {
            Player.toMainMenu();
            // the memory record store outlives one game in this JVM: start from fresh statistics
            Engine.instance.resetStats();
            Player.onGameThread(new Runnable() {
                public void run() {
                    startGame(0, false, 1);
                }
            });
            Player.waitForState(6, 10000);
            passHelpPage();
            Assert.assertTrue(waitPlayerTurn());
            Player.sleep(1100);
            setBoard(new int[] {0, 0, -1, 1, 1, -1, -1, -1, -1}, null);
            setByte("selectedCell", 2);
            Player.press('5');
            waitRound(10, 5000);
            Engine e = Engine.instance;
            int seconds = getInt("roundSeconds");
            Assert.assertTrue(seconds >= 1);
            Assert.assertEquals(Engine.getString(18) + Engine.getString(21), Player.panelLines()[1]);
            Assert.assertEquals(1, e.roundCounts[0]);
            Assert.assertEquals(1, e.roundWins[0]);
            Assert.assertEquals(seconds, e.roundBestTimes[0]);
            Assert.assertEquals(seconds, e.roundTotalTimes[0]);
            Assert.assertEquals(2, e.getUnlockedLevel(true, (byte) 0));
            Assert.assertTrue(e.hasAchievement((byte) 3));
            Assert.assertEquals(Engine.getString(177), Player.panelLines()[4]);
            Assert.assertEquals(Engine.formatTime(seconds), Player.panelLines()[5]);
            Player.press(Player.FIRE);
            Player.waitForState(13, 10000);
        }
    }

    @Test
    public void ticTacToeStoryRoundRecorded() throws Exception {
        Emulator.play(TicTacToeRecorded.class);
    }

    // ---- game 2: sliding picture puzzle ----------------------------------------------------------

    /** Slot -> home index of the tile there; the gap's tile included. */
    static int[] tiles() {
        Gauge[] t = (Gauge[]) get("puzzleTiles");
        int cols = getInt("gridColumns");
        int[] home = new int[t.length];
        for (int i = 0; i < t.length; i++) {
            home[i] = t[i].column + cols * t[i].row;
        }
        return home;
    }

    /** Solvable iff the permutation's parity equals the parity of the gap's distance from home. */
    static boolean solvable(int[] home, int gap, int cols) {
        int[] p = (int[]) home.clone();
        int swaps = 0;
        for (int i = 0; i < p.length; i++) {
            while (p[i] != i) {
                int j = p[i];
                p[i] = p[j];
                p[j] = j;
                swaps++;
            }
        }
        int target = home[gap];
        int distance = Math.abs(gap / cols - target / cols) + Math.abs(gap % cols - target % cols);
        return (swaps & 1) == (distance & 1);
    }

    /** Keys that solve a 3x3 board (breadth first); a key slides the tile beside the gap into it. */
    static int[] solve(int[] home, int gap) {
        int[] dGap = {3, -3, 1, -1};
        int[] keys = {Player.UP, Player.DOWN, Player.LEFT, Player.RIGHT};
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < home.length; i++) {
            s.append((char) ('a' + home[i]));
        }
        String start = s.toString() + gap;
        HashMap from = new HashMap();
        LinkedList queue = new LinkedList();
        from.put(start, "");
        queue.add(start);
        while (!queue.isEmpty()) {
            String now = (String) queue.removeFirst();
            String board = now.substring(0, 9);
            int g = now.charAt(9) - '0';
            if (board.equals("abcdefghi")) {
                String path = (String) from.get(now);
                int[] out = new int[path.length()];
                for (int i = 0; i < out.length; i++) {
                    out[i] = keys[path.charAt(i) - '0'];
                }
                return out;
            }
            for (int k = 0; k < 4; k++) {
                int n = g + dGap[k];
                if (n < 0 || n > 8 || (k >= 2 && n / 3 != g / 3)) {
                    continue;
                }
                char[] c = board.toCharArray();
                char t = c[g];
                c[g] = c[n];
                c[n] = t;
                String next = new String(c) + n;
                if (!from.containsKey(next)) {
                    from.put(next, (String) from.get(now) + k);
                    queue.add(next);
                }
            }
        }
        throw new AssertionError("no solution");
    }

    /** Presses the key and waits for the slide to end (back in state 5) or the solve (7 and on). */
    static void slide(int key) {
        Player.press(key);
        waitRound(new int[] {5, 7, 9, 13}, 5000);
    }

    /**
     * Main menu, mini-games page, sliding puzzle, difficulty 1: the player slides the tiles with the
     * arrows until the picture is whole; the round reports the win (text 233) with its time, and the
     * panel's confirm goes back to the mini-games page. The practice round leaves the statistics
     * alone.
     */
    public static class PuzzlePlayed implements Runnable {
        public void run() {
            Player.toMainMenu();
            int plays = Engine.instance.roundCounts[2];
            openFromMiniGamesPage(2, 1);
            Assert.assertEquals(2, GameState.screenMode);
            passHelpPage();
            waitRound(5, 5000);
            int[] keys = solve(tiles(), getInt("emptySlot"));
            Assert.assertTrue(keys.length > 0);
            for (int i = 0; i < keys.length; i++) {
                Assert.assertEquals(5, round());
                slide(keys[i]);
            }
            waitRound(13, 5000);
            int[] home = tiles();
            for (int i = 0; i < home.length; i++) {
                Assert.assertEquals(i, home[i]);
            }
            String[] panel = Player.panelLines();
            Assert.assertEquals(Engine.getString(190), panel[0]);
            Assert.assertEquals(Engine.getString(233), panel[1]);
            Assert.assertEquals(Engine.getString(15), panel[2]);
            Assert.assertEquals(Engine.formatTime(getInt("roundSeconds")), panel[3]);
            Assert.assertNull("practice shows no best time", panel[4]);
            Player.press(Player.FIRE);
            Player.waitForState(4, 10000);
            Assert.assertEquals("back on the mini-games page", 1, GameState.currentMenu);
            Assert.assertEquals("practice records nothing", plays, Engine.instance.roundCounts[2]);
        }
    }

    @Test
    public void slidingPuzzlePlayedFromMiniGamesPage() throws Exception {
        Emulator.play(PuzzlePlayed.class);
    }

    /**
     * Grid size by difficulty (3x3, 3x4, 4x4, 4x5, 5x5), every shuffle solvable and at least half
     * scrambled by the game's inversion count, the gap in the last slot below difficulty 3; slides
     * into the board's edge change nothing.
     */
    public static class PuzzleRules implements Runnable {
        public void run() {
            Player.toMainMenu();
            int[] cols = {3, 3, 4, 4, 5};
            int[] rows = {3, 4, 4, 5, 5};
            for (int level = 1; level <= 5; level++) {
                final int l = level;
                Player.onGameThread(new Runnable() {
                    public void run() {
                        startGame(2, true, l);
                    }
                });
                Player.waitForState(6, 10000);
                if (level == 1) {
                    passHelpPage();
                }
                waitRound(5, 5000);
                int n = cols[level - 1] * rows[level - 1];
                Assert.assertEquals(cols[level - 1], getInt("gridColumns"));
                Assert.assertEquals(rows[level - 1], getInt("gridRows"));
                int[] home = tiles();
                Assert.assertEquals(n, home.length);
                int gap = getInt("emptySlot");
                Assert.assertFalse(((Gauge[]) get("puzzleTiles"))[gap].visible);
                if (level < 3) {
                    Assert.assertEquals(n - 1, gap);
                    Assert.assertEquals(n - 1, home[gap]);
                }
                Assert.assertTrue("solvable at difficulty " + level, solvable(home, gap, cols[level - 1]));
                int inversions = ((Integer) call("countInversions", new Class[0], new Object[0])).intValue();
                Assert.assertEquals(0, inversions & 1);
                Assert.assertTrue(inversions >= (n - 2) * (n - 1) / 4);
                if (level == 1) {
                    // the gap sits in the bottom-right corner: nothing lies right of or below it
                    Player.press(Player.LEFT);
                    Player.press(Player.UP);
                    Assert.assertEquals(5, round());
                    Assert.assertEquals(gap, getInt("emptySlot"));
                    Assert.assertTrue(java.util.Arrays.equals(home, tiles()));
                }
            }
        }
    }

    @Test
    public void slidingPuzzleGridShuffleAndEdges() throws Exception {
        Emulator.play(PuzzleRules.class);
    }

    /**
     * A round started the way the world map starts it (not practice), solved: the solved check
     * runs after the last slide, plays, wins, best and total time recorded, difficulty 2 unlocked,
     * achievement 4 (under 45 s), the best time on the summary, and the round ends on the
     * achievements-unlocked screen.
     */
    public static class PuzzleRecorded implements Runnable {
        public void run() {
            Player.toMainMenu();
            // the memory record store outlives one game in this JVM: start from fresh statistics
            Engine.instance.resetStats();
            Player.onGameThread(new Runnable() {
                public void run() {
                    startGame(2, false, 1);
                }
            });
            Player.waitForState(6, 10000);
            passHelpPage();
            waitRound(5, 5000);
            Player.sleep(1100);
            // the picture one slide from whole: tiles home, then the game's moveCell takes the gap up
            Player.onGameThread(new Runnable() {
                public void run() {
                    Gauge[] t = (Gauge[]) get("puzzleTiles");
                    int cols = getInt("gridColumns");
                    Gauge[] home = new Gauge[t.length];
                    for (int i = 0; i < t.length; i++) {
                        home[t[i].column + cols * t[i].row] = t[i];
                    }
                    for (int i = 0; i < t.length; i++) {
                        t[i] = home[i];
                        t[i].position.x = getInt("gridX") + (i % cols) * getInt("cellWidth");
                        t[i].position.y = getInt("gridY") + (i / cols) * getInt("cellHeight");
                        if (!t[i].visible) {
                            setByte("emptySlot", i);
                        }
                    }
                    call("moveCell", new Class[] {Byte.TYPE, Boolean.TYPE}, new Object[] {new Byte((byte) 0), Boolean.TRUE});
                }
            });
            waitRound(5, 5000);
            Assert.assertEquals(5, getInt("emptySlot"));
            slide(Player.UP);
            waitRound(13, 5000);
            Engine e = Engine.instance;
            int seconds = getInt("roundSeconds");
            Assert.assertTrue(seconds >= 1);
            Assert.assertEquals(Engine.getString(233), Player.panelLines()[1]);
            Assert.assertEquals(1, e.roundCounts[2]);
            Assert.assertEquals(1, e.roundWins[2]);
            Assert.assertEquals(seconds, e.roundBestTimes[2]);
            Assert.assertEquals(seconds, e.roundTotalTimes[2]);
            Assert.assertEquals(2, e.getUnlockedLevel(true, (byte) 2));
            Assert.assertTrue(e.hasAchievement((byte) 4));
            Assert.assertEquals(Engine.getString(177), Player.panelLines()[4]);
            Assert.assertEquals(Engine.formatTime(seconds), Player.panelLines()[5]);
            Player.press(Player.FIRE);
            Player.waitForState(13, 10000);
        }
    }

    @Test
    public void slidingPuzzleStoryRoundRecorded() throws Exception {
        Emulator.play(PuzzleRecorded.class);
    }
}
