import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Assert;
import org.junit.Test;

/**
 * Mini-games 3 (memory pairs) and 4 (mines), played in the emulator: each once from the main menu
 * as a player does, then the rules they rest on through the game's own code.
 */
public class MemoryMinesTest {

    // ---- access to the running screen class (its fields are private) ----

    static Field fieldOf(Class type, String name) {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    static Object get(String name) {
        return Player.field(Engine.currentScene, name);
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) {
        try {
            fieldOf(GameState.class, name).set(Engine.currentScene, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static Gauge[] cards() {
        return (Gauge[]) get("memoryCards");
    }

    static Gauge[] cells() {
        return (Gauge[]) get("mineCells");
    }

    /** Runs a method of the screen class on the display thread, between two frames of the game. */
    static void call(final String name, final Class[] types, final Object[] args) {
        call(Engine.currentScene, name, types, args);
    }

    /** Runs a method of the game on the display thread, between two frames of the game. */
    static void call(final Object target, final String name, final Class[] types, final Object[] args) {
        Player.onGameThread(new Runnable() {
            public void run() {
                try {
                    Method m = target.getClass().getDeclaredMethod(name, types);
                    m.setAccessible(true);
                    m.invoke(target, args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /** Waits until the game's sub-state (roundState) is one of the values; returns it. */
    static int waitForStep(int[] steps, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            int step = num("roundState");
            for (int i = 0; i < steps.length; i++) {
                if (step == steps[i]) {
                    // a frame or two for the step's own set-up (e.g. a panel sliding in)
                    Player.sleep(2 * Player.FRAME);
                    return step;
                }
            }
            if (System.currentTimeMillis() > end) {
                Assert.fail("game step " + step);
            }
            Player.sleep(Player.FRAME / 2);
        }
    }

    static int waitForStep(int step, long ms) {
        return waitForStep(new int[] {step}, ms);
    }

    /** Main menu -> mini-games page -> game (entry 1 + id) -> difficulty (1..5), as a player. */
    static void openGame(int game, int level) {
        Player.toMainMenu();
        Player.press(Player.DOWN);
        Player.press(Player.DOWN);
        Player.press(Player.FIRE);
        Assert.assertEquals(1, GameState.currentMenu);
        for (int i = 0; i <= game; i++) {
            Player.press(Player.DOWN);
        }
        Player.press(Player.FIRE);
        Assert.assertEquals(4, GameState.currentMenu);
        for (int i = 1; i < level; i++) {
            Player.press(Player.DOWN);
        }
        Player.press(Player.FIRE);
        Player.waitForState(6, 10000);
        Assert.assertEquals(game, GameState.screenMode);
    }

    /** Skips the help pages shown on a game's first round and waits for play. */
    static void toPlay() {
        while (waitForStep(new int[] {1, 5}, 5000) == 1) {
            Player.press(Player.FIRE);
        }
    }

    /** Moves the board cursor (column cursorColumn, row cursorRow) with the arrow keys. */
    static void moveTo(int index, int columns) {
        while (num("cursorColumn") != index % columns) {
            Player.press(num("cursorColumn") < index % columns ? Player.RIGHT : Player.LEFT);
        }
        while (num("cursorRow") != index / columns) {
            Player.press(num("cursorRow") < index / columns ? Player.DOWN : Player.UP);
        }
    }

    /** Starts a round as the game's own menus and map do: startGame(game, practice, level). */
    static void start(int game, boolean practice, int level) {
        call("startGame", new Class[] {byte.class, boolean.class, byte.class},
                new Object[] {new Byte((byte) game), Boolean.valueOf(practice), new Byte((byte) level)});
        Player.sleep(2 * Player.FRAME);
        Player.waitForState(6, 10000);
        toPlay();
    }

    /** Puts the cursor on a cell (row-major index) and presses a key there. */
    static void pressAt(int index, int columns, int key) {
        set("cursorColumn", new Byte((byte) (index % columns)));
        set("cursorRow", new Byte((byte) (index / columns)));
        Player.press(key);
    }

    static int count(Gauge[] cells, boolean mines, int state) {
        int n = 0;
        for (int i = 0; i < cells.length; i++) {
            if ((cells[i].decoration > 8) == mines && (state < 0 || cells[i].state == state)) {
                n++;
            }
        }
        return n;
    }

    /** Mines next to cell i of a columns-wide board. */
    static int minesAround(Gauge[] cells, int i, int columns) {
        int rows = cells.length / columns;
        int n = 0;
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                int c = i % columns + dx;
                int r = i / columns + dy;
                if ((dx != 0 || dy != 0) && c >= 0 && c < columns && r >= 0 && r < rows
                        && cells[r * columns + c].decoration > 8) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Every safe cell holds the count of the mines around it. */
    static void assertCounts(Gauge[] cells, int columns) {
        for (int i = 0; i < cells.length; i++) {
            if (cells[i].decoration <= 8) {
                Assert.assertEquals("cell " + i, minesAround(cells, i, columns), cells[i].decoration);
            }
        }
    }

    /** Reveals safe cells with the reveal key until the round leaves play; returns the step. */
    static int clearMines(int columns, boolean asPlayer) {
        Gauge[] cells = cells();
        while (num("roundState") == 5) {
            int i = 0;
            while (cells[i].state == 1 || cells[i].decoration > 8) {
                i++;
            }
            if (asPlayer) {
                moveTo(i, columns);
                Player.press(Player.FIRE);
            } else {
                pressAt(i, columns, Player.FIRE);
            }
        }
        return waitForStep(12, 3000);
    }

    /** The index of the other card with the same face as card i. */
    static int partner(int i) {
        Gauge[] cards = cards();
        for (int j = 0; j < cards.length; j++) {
            if (j != i && cards[j].spriteIndex == cards[i].spriteIndex) {
                return j;
            }
        }
        throw new IllegalStateException("no partner for " + i);
    }

    // ---- game 3, memory pairs ----

    /**
     * Main menu -> mini-games -> pairs -> difficulty 1: a 4x3 board; a mismatch turns back, a
     * pick on a found card changes nothing, all six pairs end the round with a win; moves and
     * pairs are counted; the result closes back to the menu (quick play keeps no statistics).
     */
    public static class MemoryPlayed implements Runnable {
        public void run() {
            openGame(3, 1);
            toPlay();
            // record stores outlive a test in this JVM: compare with the counts before the round
            int plays = Engine.instance.roundCounts[3];
            Assert.assertEquals(4, num("gridColumns"));
            Assert.assertEquals(3, num("gridRows"));
            Assert.assertEquals(12, num("cellCount"));
            Gauge[] cards = cards();
            // a mismatch: card 0 and a card of another face
            int other = partner(0) == 1 ? 2 : 1;
            moveTo(0, 4);
            Player.press(Player.FIRE);
            moveTo(other, 4);
            Player.press(Player.FIRE);
            // the two picks differ: they stay up for a second, then turn back
            waitForStep(6, 1000);
            waitForStep(5, 3000);
            Player.sleep(500);
            Assert.assertEquals(0, cards[0].state);
            Assert.assertEquals(0, cards[other].state);
            Assert.assertEquals(1, num("moveCount"));
            Assert.assertEquals(0, num("pairCount"));
            boolean mistakeMade = false;
            for (int i = 0; i < 12; i++) {
                if (cards[i].state != 0) {
                    continue;
                }
                int j = partner(i);
                moveTo(i, 4);
                Player.press(Player.FIRE);
                moveTo(j, 4);
                Player.press(Player.FIRE);
                int step = waitForStep(new int[] {5, 10}, 3000);
                Assert.assertEquals(1, cards[i].state);
                Assert.assertEquals(1, cards[j].state);
                if (step == 5 && !mistakeMade) {
                    // picking a card already found changes nothing
                    int moves = num("moveCount");
                    Player.press(Player.FIRE);
                    Assert.assertEquals(5, num("roundState"));
                    Assert.assertEquals(12, num("firstPick"));
                    Assert.assertEquals(1, cards[j].state);
                    Assert.assertEquals(moves, num("moveCount"));
                    mistakeMade = true;
                }
            }
            waitForStep(10, 3000);
            Assert.assertEquals(7, num("moveCount"));
            Assert.assertEquals(6, num("pairCount"));
            Assert.assertEquals(Engine.getString(233), get("memoryResult"));
            Assert.assertEquals(plays, Engine.instance.roundCounts[3]);
            Player.press(Player.FIRE);
            Player.waitForState(4, 5000);
            // quick play returns to the mini-games page
            Assert.assertEquals(1, GameState.currentMenu);
        }
    }

    @Test
    public void memoryPlayedFromMenu() throws Exception {
        Emulator.play(MemoryPlayed.class);
    }

    /**
     * Boards of difficulties 1..5: 4x3, 4x4, 4x5, 6x5 and 6x6 face-down cards laid out row by row,
     * each face (of 18) on exactly two cards.
     */
    public static class MemoryBoards implements Runnable {
        public void run() {
            Player.toMainMenu();
            int[] columns = {4, 4, 4, 6, 6};
            int[] rows = {3, 4, 5, 5, 6};
            for (int d = 1; d <= 5; d++) {
                start(3, true, d);
                Assert.assertEquals(columns[d - 1], num("gridColumns"));
                Assert.assertEquals(rows[d - 1], num("gridRows"));
                Gauge[] cards = cards();
                Assert.assertEquals(columns[d - 1] * rows[d - 1], num("cellCount"));
                int[] faces = new int[18];
                for (int i = 0; i < num("cellCount"); i++) {
                    Assert.assertEquals(0, cards[i].state);
                    faces[cards[i].spriteIndex]++;
                    Assert.assertEquals(cards[i / columns[d - 1] * columns[d - 1]].position.x
                            + i % columns[d - 1] * num("cellWidth"), cards[i].position.x);
                    Assert.assertEquals(cards[i % columns[d - 1]].position.y
                            + i / columns[d - 1] * num("cellHeight"), cards[i].position.y);
                }
                for (int f = 0; f < 18; f++) {
                    Assert.assertTrue("face " + f, faces[f] == 0 || faces[f] == 2);
                }
            }
        }
    }

    @Test
    public void memoryBoardsByDifficulty() throws Exception {
        Emulator.play(MemoryBoards.class);
    }

    /**
     * A round started as the world map starts it (not quick play): the win records a play, a win,
     * the time and the best time, writes difficulty 2 into the game's unlock field, shows the
     * best time on the result, and three pairs in a row queue achievement 16, shown after the
     * round (screen state 13).
     */
    public static class MemoryRecorded implements Runnable {
        public void run() {
            Player.toMainMenu();
            // record stores outlive a test in this JVM: start from fresh statistics
            call(Engine.instance, "resetStats", new Class[0], new Object[0]);
            start(3, false, 1);
            // each game's 2-bit unlock field starts at 3 (Engine.resetStats)
            Assert.assertEquals(3, Engine.instance.getUnlockedLevel(true, (byte) 3));
            Gauge[] cards = cards();
            for (int i = 0; i < 12; i++) {
                if (cards[i].state == 0) {
                    pressAt(i, 4, Player.FIRE);
                    pressAt(partner(i), 4, Player.FIRE);
                    waitForStep(new int[] {5, 10}, 3000);
                }
            }
            waitForStep(10, 3000);
            int time = num("roundSeconds");
            Assert.assertTrue(time > 0);
            Assert.assertEquals(1, Engine.instance.roundCounts[3]);
            Assert.assertEquals(1, Engine.instance.roundWins[3]);
            Assert.assertEquals(time, Engine.instance.roundBestTimes[3]);
            Assert.assertEquals(time, Engine.instance.roundTotalTimes[3]);
            Assert.assertEquals(2, Engine.instance.getUnlockedLevel(true, (byte) 3));
            String[] lines = Player.panelLines();
            Assert.assertEquals(Engine.getString(233), lines[1]);
            Assert.assertEquals(Engine.formatTime(time), lines[3]);
            Assert.assertEquals(Engine.getString(177), lines[4]);
            Assert.assertEquals(Engine.formatTime(time), lines[5]);
            // achievement 16 (three pairs in a row) is queued once, then shown after the round
            Assert.assertEquals(16, ((int[]) get("unlockQueue"))[0]);
            Player.press(Player.FIRE);
            Player.waitForState(13, 5000);
        }
    }

    @Test
    public void memoryRoundRecorded() throws Exception {
        Emulator.play(MemoryRecorded.class);
    }

    // ---- game 4, mines ----

    /**
     * Main menu -> mini-games -> mines -> difficulty 1: two help pages, a 5x5 board with 4 mines;
     * the first reveal, made on a mine, is safe (the mine moves, the counts follow); a flag takes
     * one of the four and gives it back; a reveal on a flagged cell changes nothing; revealing
     * every safe cell wins, marks the rest, and the result closes back to the mini-games page.
     */
    public static class MinesPlayed implements Runnable {
        public void run() {
            openGame(4, 1);
            toPlay();
            Assert.assertEquals(5, num("gridColumns"));
            Assert.assertEquals(5, num("gridRows"));
            Assert.assertEquals(4, GameState.totalScore);
            Gauge[] cells = cells();
            Assert.assertEquals(4, count(cells, true, -1));
            int mine = 0;
            while (cells[mine].decoration <= 8) {
                mine++;
            }
            moveTo(mine, 5);
            Player.press(Player.FIRE);
            Assert.assertEquals(5, num("roundState"));
            Assert.assertEquals(1, cells[mine].state);
            Assert.assertTrue(cells[mine].decoration <= 8);
            Assert.assertEquals(4, count(cells, true, -1));
            assertCounts(cells, 5);
            Assert.assertEquals(21 - count(cells, false, 1), num("safeCellsLeft"));
            mine = 0;
            while (cells[mine].decoration <= 8) {
                mine++;
            }
            moveTo(mine, 5);
            Player.press('*');
            Assert.assertEquals(4, cells[mine].state);
            Assert.assertEquals(3, GameState.totalScore);
            int left = num("safeCellsLeft");
            Player.press(Player.FIRE);
            Assert.assertEquals(5, num("roundState"));
            Assert.assertEquals(4, cells[mine].state);
            Assert.assertEquals(left, num("safeCellsLeft"));
            Player.press('*');
            Assert.assertEquals(0, cells[mine].state);
            Assert.assertEquals(4, GameState.totalScore);
            clearMines(5, true);
            Assert.assertEquals(Engine.getString(233), Player.panelLines()[1]);
            Assert.assertEquals(0, num("safeCellsLeft"));
            Assert.assertEquals(21, count(cells, false, 1));
            Assert.assertEquals(4, count(cells, true, 4));
            Player.press(Player.FIRE);
            Player.waitForState(4, 5000);
            Assert.assertEquals(1, GameState.currentMenu);
        }
    }

    @Test
    public void minesPlayedFromMenu() throws Exception {
        Emulator.play(MinesPlayed.class);
    }

    /**
     * Boards of difficulties 1..5: 5x5/4, 7x7/8, 9x9/10, 13x13/24 and 16x16/40 mines, as many
     * flags as mines, and every safe cell counting the mines around it.
     */
    public static class MinesBoards implements Runnable {
        public void run() {
            Player.toMainMenu();
            int[] sides = {5, 7, 9, 13, 16};
            int[] mines = {4, 8, 10, 24, 40};
            for (int d = 1; d <= 5; d++) {
                start(4, true, d);
                Assert.assertEquals(sides[d - 1], num("gridColumns"));
                Assert.assertEquals(sides[d - 1], num("gridRows"));
                Gauge[] cells = cells();
                Assert.assertEquals(sides[d - 1] * sides[d - 1], cells.length);
                Assert.assertEquals(mines[d - 1], count(cells, true, 0));
                Assert.assertEquals(cells.length - mines[d - 1], count(cells, false, 0));
                Assert.assertEquals(mines[d - 1], GameState.totalScore);
                assertCounts(cells, sides[d - 1]);
            }
        }
    }

    @Test
    public void minesBoardsByDifficulty() throws Exception {
        Emulator.play(MinesBoards.class);
    }

    /**
     * Rounds started as the world map starts them: a first reveal on an empty cell floods open
     * every cell around each empty one; a reveal on a mine loses, records a play but no win, and
     * the retry prompt restarts the same difficulty; the won retry records the win, time and best
     * time, writes difficulty 2 into the unlock field and leaves through achievement 1 (screen state 13).
     */
    public static class MinesRecorded implements Runnable {
        public void run() {
            Player.toMainMenu();
            // record stores outlive a test in this JVM: start from fresh statistics
            call(Engine.instance, "resetStats", new Class[0], new Object[0]);
            start(4, false, 1);
            Gauge[] cells = cells();
            int empty = 0;
            while (cells[empty].decoration != 0) {
                empty++;
            }
            pressAt(empty, 5, Player.FIRE);
            int open = count(cells, false, 1);
            Assert.assertTrue(open > 1);
            Assert.assertEquals(21 - open, num("safeCellsLeft"));
            for (int i = 0; i < 25; i++) {
                if (cells[i].state == 1 && cells[i].decoration == 0) {
                    for (int j = 0; j < 25; j++) {
                        if (Math.abs(j % 5 - i % 5) <= 1 && Math.abs(j / 5 - i / 5) <= 1) {
                            Assert.assertEquals("cell " + j + " next to " + i, 1, cells[j].state);
                        }
                    }
                }
            }
            int mine = 0;
            while (cells[mine].decoration <= 8) {
                mine++;
            }
            pressAt(mine, 5, Player.FIRE);
            waitForStep(12, 3000);
            Assert.assertEquals(Engine.getString(162), Player.panelLines()[1]);
            Assert.assertNull(Player.panelLines()[4]);
            Assert.assertEquals(1, Engine.instance.roundCounts[4]);
            Assert.assertEquals(0, Engine.instance.roundWins[4]);
            Assert.assertEquals(3, Engine.instance.getUnlockedLevel(true, (byte) 4));
            Player.press(Player.FIRE);
            waitForStep(15, 5000);
            Player.press(Player.FIRE);
            Player.sleep(2 * Player.FRAME);
            Player.waitForState(6, 10000);
            toPlay();
            Assert.assertEquals(1, num("gameLevel"));
            Assert.assertEquals(0, count(cells(), false, 1));
            clearMines(5, false);
            int time = num("roundSeconds");
            Assert.assertEquals(Engine.getString(233), Player.panelLines()[1]);
            Assert.assertEquals(Engine.formatTime(time), Player.panelLines()[5]);
            Assert.assertEquals(2, Engine.instance.roundCounts[4]);
            Assert.assertEquals(1, Engine.instance.roundWins[4]);
            Assert.assertEquals(time, Engine.instance.roundBestTimes[4]);
            Assert.assertEquals(2, Engine.instance.getUnlockedLevel(true, (byte) 4));
            // achievement 1 (a won round) is shown after the round
            Assert.assertEquals(1, ((int[]) get("unlockQueue"))[0]);
            Player.press(Player.FIRE);
            Player.waitForState(13, 5000);
        }
    }

    @Test
    public void minesRoundRecorded() throws Exception {
        Emulator.play(MinesRecorded.class);
    }
}
