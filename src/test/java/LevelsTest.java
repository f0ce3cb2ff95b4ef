import org.junit.Assert;
import org.junit.Test;

/**
 * The puzzle levels (screenMode 5..14: a LevelScene board where the cursor finds the listed units),
 * started from the story map, from "Quick puzzle" on the main menu and from the mini-games page, and
 * mini-game 1 (the timed matching round on a LevelScene board), played in the emulator as a player
 * does. Positions of the units are read from the running game's own objects.
 */
public class LevelsTest {

    static GameState screen() {
        return Engine.currentScene;
    }

    static LevelScene stage() {
        return Engine.currentScene.stage;
    }

    /** The state of the board round (GameState.roundState). */
    static int sel() {
        return Engine.currentScene.roundState;
    }

    /** The running game (GameState screenMode: 1 matching round, 5..14 the ten puzzle levels). */
    static int mode() {
        return Player.intField(screen(), "screenMode");
    }

    /** Waits until the board round is in state s; fails after ms. */
    static void waitForRound(int s, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (GameState.currentState != 6 || sel() != s) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("round state " + sel() + " (screen " + GameState.currentState + "), expected " + s);
            }
            Player.sleep(Player.FRAME / 4);
        }
        if (s == 5 || s == 6) {
            waitPanel();
        }
    }

    /** Waits until the panel on screen (Engine's list, pages or result) takes keys. */
    static void waitPanel() {
        for (int k = 0; k < 100 && Engine.menuState != 2; k++) {
            Player.sleep(Player.FRAME / 4);
        }
        Assert.assertEquals(2, Engine.menuState);
    }

    static boolean inside(Unit u, int x, int y) {
        return x >= u.position.x && x < u.position.x + u.width && y >= u.position.y && y < u.position.y + u.height;
    }

    /** The point of u's box the cursor can reach (it is kept in 0..318 x 0..315) nearest its centre. */
    static int[] aim(Unit u) {
        int x = Math.max(0, Math.min(318, u.position.x + (u.width >> 1)));
        int y = Math.max(0, Math.min(315, u.position.y + (u.height >> 1)));
        return new int[] {x, y};
    }

    /**
     * Moves the cursor with the arrow keys and the diagonals (1, 3, 7, 9) until it is within 8 px of
     * (x, y) on each axis; a held key moves it about 6 px a frame, and it stops when the key is let go.
     */
    static void moveCursorTo(int x, int y) {
        LevelScene s = stage();
        int held = 0;
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            int dx = x - s.playerX;
            int dy = y - s.playerY;
            int h = dx > 7 ? 1 : dx < -7 ? -1 : 0;
            int v = dy > 7 ? 1 : dy < -7 ? -1 : 0;
            int key = h == 0 && v == 0 ? 0
                    : h == 0 ? (v < 0 ? Player.UP : Player.DOWN)
                    : v == 0 ? (h < 0 ? Player.LEFT : Player.RIGHT)
                    : v < 0 ? (h < 0 ? '1' : '3') : (h < 0 ? '7' : '9');
            if (key != held) {
                if (held != 0) {
                    Engine.instance.keyReleased(held);
                }
                if (key != 0) {
                    Engine.instance.keyPressed(key);
                }
                held = key;
            }
            if (key == 0) {
                Player.sleep(Player.FRAME);
                if (s.playerVel.x == 0 && s.playerVel.y == 0 && Math.abs(x - s.playerX) <= 8 && Math.abs(y - s.playerY) <= 8) {
                    return;
                }
            }
            Player.sleep(5);
        }
        if (held != 0) {
            Engine.instance.keyReleased(held);
        }
        Assert.fail("cursor stuck at " + s.playerX + "," + s.playerY + ", aiming at " + x + "," + y);
    }

    /** Puts the cursor on the unit directly (the same fields the arrow keys move) and presses 5 there. */
    static void jumpAndCapture(final Unit u) {
        Player.onGameThread(new Runnable() {
            public void run() {
                LevelScene s = stage();
                int[] p = aim(u);
                s.playerX = p[0];
                s.playerY = p[1];
                s.resetView();
            }
        });
        Player.press('5');
    }

    /**
     * Waits for the end of the capture burst (the board takes no key before it); in assist mode (on
     * by default) the unit list then shows again.
     */
    static void waitCaptureDone() {
        for (int k = 0; k < 100 && sel() == 3 && stage().captured != null && !stage().allCaptured; k++) {
            Player.sleep(Player.FRAME / 4);
        }
    }

    /** Waits for the end of the capture burst and closes the unit list that assist mode shows. */
    static void captureDone() {
        waitCaptureDone();
        if (sel() == 5) {
            waitPanel();
            Player.press(Player.RIGHT_SOFT);
            waitForRound(3, 3000);
        }
    }

    /** From the board's loading to play (state 3): confirms the intro pages, the unit list and the hint. */
    static void toPlay() {
        for (int k = 0; k < 40 && !(sel() == 3 && Engine.menuState == 4); k++) {
            Player.press(sel() == 5 ? Player.RIGHT_SOFT : Player.FIRE);
        }
        Assert.assertEquals(3, sel());
    }

    /** Captures every unit not taken yet by jumping onto it; the round then shows its result. */
    static void solveByJumps() {
        LevelScene s = stage();
        for (int i = 0; i < s.unitCount; i++) {
            if (!s.units[i].checked) {
                jumpAndCapture(s.units[i]);
                Assert.assertTrue("unit " + i + " not captured: sel " + sel() + " cursor " + s.playerX + "," + s.playerY
                        + " box " + s.units[i].position.x + "," + s.units[i].position.y + " " + s.units[i].width + "x" + s.units[i].height
                        + " captured " + s.captured + " active " + s.active + " panel " + Engine.menuState, s.units[i].checked);
                captureDone();
            }
        }
    }

    /** A free point (inside no named unit) within the cursor's reach. */
    static int[] freePoint() {
        LevelScene s = stage();
        for (int y = 20; y < 300; y += 10) {
            for (int x = 20; x < 300; x += 10) {
                boolean free = true;
                for (int i = 0; i < s.unitCount; i++) {
                    if (inside(s.units[i], x, y) || inside(s.units[i], x + 6, y + 6) || inside(s.units[i], x - 6, y - 6)
                            || inside(s.units[i], x + 6, y - 6) || inside(s.units[i], x - 6, y + 6)) {
                        free = false;
                    }
                }
                if (free) {
                    return new int[] {x, y};
                }
            }
        }
        throw new AssertionError("no free point");
    }

    /** Main menu "story" entry, the world map on level 0, its sub-map, and the selected stage. */
    static void startStoryStage() {
        Player.press(Player.DOWN);
        Player.press(Player.FIRE);
        StoryTest.mapIdle();
        Player.press(Player.FIRE);
        Player.sleep(4 * Player.FRAME);
        StoryTest.mapIdle();
        Assert.assertEquals(1, GameState.mapView);
        Player.press(Player.FIRE);
    }

    /** From the end of a story round back to the map, confirming the achievement pages on the way. */
    static void backToMap() {
        for (int k = 0; k < 100 && GameState.currentState != 11; k++) {
            if (GameState.currentState == 13 && sel() == 0) {
                Player.press(Player.FIRE);
            } else {
                Player.sleep(200);
            }
        }
        Player.waitForState(11, 10000);
    }

    /**
     * Job 1, a puzzle level as the story starts it (level 0's first stage, screenMode 5 at difficulty
     * 2): the loading screen, the intro pages, the unit list, the first-time hint; the cursor moves
     * with arrows and diagonals and the camera follows; 5 over nothing captures nothing; 5 over a
     * listed unit captures it (blink; assist mode, on by default, shows the list again with the unit
     * ticked); the right soft key opens the list and its detail view; the last capture solves the level; the result shows time and best time; the
     * statistics and achievement 0 are recorded and the story goes on.
     */
    public static class PuzzleLevel implements Runnable {
        public void run() {
            Player.toMainMenu();
            Engine e = Engine.instance;
            GameState.reachedLevel = 0;
            GameState.stagesWon = 0;
            boolean hint = !e.isHintShown(5);
            int plays = e.itemCounts[0];
            int best = e.itemBestTimes[0];
            int total = e.itemTotalTimes[0];
            int found = e.itemPoints[0];
            startStoryStage();
            Player.waitForState(10, 5000);
            Player.waitForState(6, 20000);
            Assert.assertEquals(5, mode());
            Assert.assertEquals(2, Player.intField(stage(), "difficulty"));
            Assert.assertEquals(0, sel());
            // three intro pages (texts 35..37), then the unit list (no rows to pick yet)
            Assert.assertEquals(3, Player.intField(Engine.instance, "textCount"));
            waitPanel();
            Player.press(Player.FIRE);
            Player.press(Player.FIRE);
            Player.press(Player.FIRE);
            waitForRound(5, 3000);
            Assert.assertSame(stage().units, Player.field(Engine.instance, "units"));
            Player.press(Player.FIRE);
            if (hint) {
                // the hint page, first time only
                waitForRound(1, 3000);
                Player.press(Player.FIRE);
            }
            waitForRound(3, 3000);

            LevelScene s = stage();
            Assert.assertEquals(8, s.unitCount);
            int scrollY = s.scroll.y;
            int[] free = freePoint();
            moveCursorTo(free[0], free[1]);
            Player.press('5');
            for (int i = 0; i < s.unitCount; i++) {
                Assert.assertFalse(s.units[i].checked);
            }
            Assert.assertNull(s.captured);
            Assert.assertTrue(s.missed);
            Assert.assertEquals(3, sel());

            boolean cameraMoved = false;
            for (int i = 0; i < s.unitCount; i++) {
                Unit u = s.units[i];
                int[] p = aim(u);
                moveCursorTo(p[0], p[1]);
                cameraMoved |= s.scroll.y != scrollY;
                Assert.assertTrue("cursor " + s.playerX + "," + s.playerY + " not on unit " + i, inside(u, s.playerX, s.playerY));
                Player.press('5');
                Assert.assertTrue("unit " + i + " not captured", u.checked);
                if (i == s.unitCount - 1) {
                    break;
                }
                Assert.assertSame(u, s.captured);
                Assert.assertNotNull("no blink", u.effect);
                waitCaptureDone();
                // assist mode: the list shows again, on the captured unit, ticked
                waitForRound(5, 1000);
                Assert.assertEquals(i, Player.intField(Engine.instance, "selectedIndex"));
                Assert.assertTrue(((Unit[]) Player.field(Engine.instance, "units"))[i].checked);
                Player.press(Player.FIRE);
                waitForRound(3, 2000);
                if (i == 0) {
                    // the right soft key: the list with its detail view, back, close
                    Player.press(Player.RIGHT_SOFT);
                    waitForRound(5, 2000);
                    Assert.assertEquals(0, Player.intField(Engine.class, "menuMode"));
                    Player.press(Player.FIRE);
                    Assert.assertEquals(1, Player.intField(Engine.instance, "subState"));
                    Player.press(Player.RIGHT_SOFT);
                    Assert.assertEquals(0, Player.intField(Engine.instance, "subState"));
                    Assert.assertEquals(5, sel());
                    Player.press(Player.RIGHT_SOFT);
                    waitForRound(3, 2000);
                }
            }
            Assert.assertTrue(cameraMoved);
            Assert.assertTrue(s.allCaptured);

            // result: time and best time, confirmed; then the round is left
            waitForRound(6, 5000);
            int seconds = Player.intField(screen(), "roundSeconds");
            best = best == 0 ? seconds : Math.min(best, seconds);
            String[] lines = Player.panelLines();
            Assert.assertEquals(4, lines.length);
            Assert.assertEquals(Engine.formatTime(seconds), lines[1]);
            Assert.assertEquals(Engine.formatTime(best), lines[3]);
            Player.press(Player.FIRE);
            backToMap();
            Assert.assertEquals(plays + 1, e.itemCounts[0]);
            Assert.assertEquals(best, e.itemBestTimes[0]);
            Assert.assertEquals(total + seconds, e.itemTotalTimes[0]);
            Assert.assertEquals(found + 8, e.itemPoints[0]);
            Assert.assertTrue(e.hasAchievement((byte) 0));
            Assert.assertEquals(1, GameState.stagesWon);
        }
    }

    @Test
    public void puzzleLevelPlaysToTheEnd() throws Exception {
        Emulator.play(PuzzleLevel.class);
    }

    /**
     * Job 2, "Quick puzzle" (main menu entry 195): it plays the next puzzle level in free play,
     * straight into the unit list, and a solved level moves the next one on, from the last level
     * back to the first. 5 again on a unit already taken takes nothing.
     */
    public static class QuickPuzzle implements Runnable {
        public void run() {
            Player.toMainMenu();
            Engine.practicePuzzle = 9;
            int plays = Engine.instance.itemCounts[9];
            Player.press(Player.FIRE);
            Player.waitForState(6, 20000);
            Assert.assertEquals(14, mode());
            Assert.assertTrue(((Boolean) Player.field(screen(), "practiceRound")).booleanValue());
            Player.press(Player.FIRE);
            Player.press(Player.FIRE);
            waitForRound(5, 3000);
            Player.press(Player.RIGHT_SOFT);
            waitForRound(3, 3000);

            LevelScene s = stage();
            jumpAndCapture(s.units[0]);
            Assert.assertTrue(s.units[0].checked);
            captureDone();
            Assert.assertFalse(s.missed);
            Player.press('5');
            Assert.assertTrue(s.missed);
            Assert.assertNull(s.captured);
            Assert.assertEquals(3, sel());
            for (int i = 1; i < s.unitCount; i++) {
                Assert.assertFalse(s.units[i].checked);
            }
            solveByJumps();

            waitForRound(6, 5000);
            Assert.assertEquals(2, Player.panelLines().length);
            Player.press(Player.FIRE);
            Player.waitForState(4, 10000);
            Assert.assertEquals(0, GameState.currentMenu);
            Assert.assertEquals(0, Engine.practicePuzzle);
            Assert.assertEquals(plays, Engine.instance.itemCounts[9]);

            Player.press(Player.FIRE);
            Player.waitForState(6, 20000);
            Assert.assertEquals(5, mode());
        }
    }

    @Test
    public void quickPuzzlePlaysTheNextLevel() throws Exception {
        Emulator.play(QuickPuzzle.class);
    }

    /**
     * Job 3, a level chosen on the mini-games page (page 2; level 4, the board with moving balls) at
     * the page's difficulty 3; the arrows do not move the cursor while the unit list is open; the
     * solved level goes back to the mini-games list.
     */
    public static class PageLevel implements Runnable {
        public void run() {
            Player.toMainMenu();
            Player.press(Player.DOWN);
            Player.press(Player.DOWN);
            Player.press(Player.FIRE);
            Player.press(Player.FIRE);
            Assert.assertEquals(2, GameState.currentMenu);
            for (int i = 0; i < 4; i++) {
                Player.press(Player.DOWN);
            }
            Player.press(Player.FIRE);
            Player.waitForState(6, 20000);
            Assert.assertEquals(9, mode());
            Assert.assertEquals(3, Player.intField(stage(), "difficulty"));
            Assert.assertEquals(45, Player.intField(stage(), "ballCount"));
            for (int k = 0; k < 10 && sel() != 5; k++) {
                Player.press(Player.FIRE);
            }
            waitForRound(5, 3000);
            LevelScene s = stage();
            int x = s.playerX;
            int y = s.playerY;
            Player.press(Player.LEFT);
            Player.press('3');
            Assert.assertEquals(x, s.playerX);
            Assert.assertEquals(y, s.playerY);
            toPlay();
            solveByJumps();
            waitForRound(6, 5000);
            Player.press(Player.FIRE);
            Player.waitForState(4, 10000);
            Assert.assertEquals(1, GameState.currentMenu);
        }
    }

    @Test
    public void levelFromMiniGamesPage() throws Exception {
        Emulator.play(PageLevel.class);
    }

    /** The matching round's timer (GameState.pauseBox). */
    static Gauge roundTimer() {
        return (Gauge) Player.field(screen(), "pauseBox");
    }

    /** Matches of side 0 in the matching round. */
    static int matches() {
        return ((byte[]) Player.field(screen(), "playerFinds"))[0];
    }

    /**
     * From the matching round's loading to play (state 5): the count message (open in round state 0,
     * which draws it, with the count and the level's name), the first-time hint.
     */
    static void toMatching() {
        Player.waitForState(6, 20000);
        Assert.assertEquals(1, mode());
        waitPanel();
        for (int k = 0; k < 40 && sel() != 0; k++) {
            Player.sleep(Player.FRAME / 2);
        }
        Assert.assertEquals(0, sel());
        String text = (String) Player.field(Engine.instance, "currentText");
        Assert.assertTrue(text, text.indexOf(" " + stage().unitCount + " ") > 0
                && text.indexOf(Engine.getString(23 + Player.intField(screen(), "stageIndex"))) > 0);
        Player.press(Player.FIRE);
        for (int k = 0; k < 40 && sel() != 5; k++) {
            if (sel() == 1) {
                Player.press(Player.FIRE);
            }
            Player.sleep(Player.FRAME / 2);
        }
        Assert.assertEquals(5, sel());
    }

    /**
     * Issue 9 game 1, the timed matching round, as the story plays it (level 0, stage 2, difficulty
     * 1): the count message, the hint, the countdown of 60 s, 5 over nothing matches nothing, each
     * find counts a match, finding all wins; the result shows time and best time, the statistics
     * record the play, the win and the time, and difficulty 2 is opened (the code records it in the game's two-bit field).
     */
    public static class MatchingRound implements Runnable {
        public void run() {
            Player.toMainMenu();
            Engine e = Engine.instance;
            GameState.reachedLevel = 0;
            GameState.stagesWon = 2;
            int plays = e.roundCounts[1];
            int wins = e.roundWins[1];
            int best = e.roundBestTimes[1];
            int total = e.roundTotalTimes[1];
            startStoryStage();
            toMatching();
            Assert.assertEquals(1, Player.intField(screen(), "gameLevel"));
            Assert.assertEquals(60000, roundTimer().getMaximum());
            LevelScene s = stage();
            Assert.assertEquals(3, s.unitCount);
            Player.sleep(1200);
            Assert.assertTrue(Player.intField(screen(), "raceSecondsLeft") < 60);

            Player.onGameThread(new Runnable() {
                public void run() {
                    int[] p = freePoint();
                    stage().playerX = p[0];
                    stage().playerY = p[1];
                    stage().resetView();
                }
            });
            Player.press('5');
            Assert.assertEquals(0, matches());
            Assert.assertEquals(5, sel());
            for (int i = 0; i < s.unitCount; i++) {
                jumpAndCapture(s.units[i]);
                Assert.assertEquals(i + 1, matches());
            }
            waitForRound(17, 2000);
            Player.press(Player.FIRE);
            for (int k = 0; k < 20 && sel() != 13; k++) {
                Player.press(Player.FIRE);
            }
            waitForRound(13, 2000);
            waitPanel();
            int seconds = Player.intField(GameState.class, "roundSeconds");
            best = best == 0 ? seconds : Math.min(best, seconds);
            String[] lines = Player.panelLines();
            Assert.assertEquals(Engine.getString(233), lines[1]);
            Assert.assertEquals(Engine.formatTime(seconds), lines[3]);
            Assert.assertEquals(Engine.formatTime(best), lines[5]);
            Assert.assertEquals(plays + 1, e.roundCounts[1]);
            Assert.assertEquals(wins + 1, e.roundWins[1]);
            Assert.assertEquals(best, e.roundBestTimes[1]);
            Assert.assertEquals(total + seconds, e.roundTotalTimes[1]);
            Assert.assertEquals(2, e.getUnlockedLevel(true, (byte) 1));
            Player.press(Player.FIRE);
            backToMap();
        }
    }

    @Test
    public void matchingRoundInStory() throws Exception {
        Emulator.play(MatchingRound.class);
    }

    /**
     * The matching round from the mini-games list (free play, difficulty 2: 4 units, 60 s) lost when
     * the time runs out (the `#` `*` cheat spends the timer): the result says time out, the retry
     * prompt restarts the same round; nothing is recorded in free play.
     */
    public static class MatchingRetry implements Runnable {
        public void run() {
            Player.toMainMenu();
            Engine.cheatsEnabled = true;
            int plays = Engine.instance.roundCounts[1];
            Player.press(Player.DOWN);
            Player.press(Player.DOWN);
            Player.press(Player.FIRE);
            Player.press(Player.DOWN);
            Player.press(Player.DOWN);
            Player.press(Player.FIRE);
            Player.press(Player.DOWN);
            Player.press(Player.FIRE);
            toMatching();
            Assert.assertEquals(2, Player.intField(screen(), "gameLevel"));
            Assert.assertEquals(4, stage().unitCount);
            jumpAndCapture(stage().units[0]);
            Assert.assertEquals(1, matches());
            Player.press('#');
            Player.press('*');
            Assert.assertTrue(roundTimer().isComplete());
            for (int k = 0; k < 20 && sel() != 13; k++) {
                Player.press(Player.FIRE);
            }
            waitForRound(13, 2000);
            waitPanel();
            Assert.assertEquals(Engine.getString(162), Player.panelLines()[1]);
            Player.press(Player.FIRE);
            waitForRound(16, 3000);
            Player.sleep(2 * Player.FRAME);
            Assert.assertEquals(0, Player.intField(Engine.instance, "selectedOption"));
            Player.press(Player.FIRE);
            Player.waitForState(10, 5000);
            toMatching();
            Assert.assertEquals(0, matches());
            Assert.assertEquals(plays, Engine.instance.roundCounts[1]);
        }
    }

    @Test
    public void matchingRoundRetry() throws Exception {
        Emulator.play(MatchingRetry.class);
    }

    static void setKeys(int bits) {
        try {
            java.lang.reflect.Field f = Engine.class.getDeclaredField("keysLastFrame");
            f.setAccessible(true);
            f.setInt(null, bits);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The rules every level rests on, for the ten levels at the difficulties they are played at (2
     * story, 3 mini-games page and quick puzzle): the loading steps the loading screen runs all end;
     * the named units (5 or 6 standard ones, the level's own, the owned bonus items) fit the list (at
     * most 15), lie apart and each has a point the cursor can reach; pressing 5 there (the capture
     * the key runs in LevelScene.update) takes exactly that unit, and the last one solves the level.
     */
    public static class AllLevels implements Runnable {
        public void run() {
            Player.toMainMenu();
            for (int level = 0; level < 10; level++) {
                for (int d = 2; d <= 3; d++) {
                    final byte lv = (byte) level;
                    final byte diff = (byte) d;
                    Player.onGameThread(new Runnable() {
                        public void run() {
                            LevelScene s = LevelScene.create(lv, diff);
                            s.loadResources();
                            s.buildBackground();
                            s.placeItems();
                            int steps = 0;
                            while (!s.placeDecorations()) {
                                Assert.assertTrue("level " + lv + " placement does not end", ++steps < 40);
                            }
                            s.initEffects();
                            s.width = 308;
                            s.height = 210;
                            s.resetView();
                            String where = "level " + lv + " difficulty " + diff + ": ";
                            Assert.assertTrue(where + s.unitCount, s.unitCount >= 5 && s.unitCount <= 15);
                            Assert.assertEquals(where, lv == 9, s.chosenType < 0);
                            s.active = true;
                            for (int i = 0; i < s.unitCount; i++) {
                                Unit u = s.units[i];
                                int[] p = aim(u);
                                Assert.assertTrue(where + "unit " + i + " out of reach", inside(u, p[0], p[1]));
                                for (int j = 0; j < s.unitCount; j++) {
                                    Assert.assertTrue(where + "units " + i + " and " + j + " overlap", i == j || !inside(s.units[j], p[0], p[1]));
                                }
                                s.playerX = p[0];
                                s.playerY = p[1];
                                s.resetView();
                                setKeys(1 << 5);
                                s.update(Engine.frameDelta);
                                setKeys(0);
                                Assert.assertSame(where + "unit " + i, u, s.captured);
                                Assert.assertEquals(where, i == s.unitCount - 1, s.allCaptured);
                            }
                            s.unloadResources();
                        }
                    });
                }
            }
        }
    }

    @Test
    public void allTenLevelsLoadAndCanBeSolved() throws Exception {
        Emulator.play(AllLevels.class);
    }

    /**
     * Issue 15: every listed unit of a story stage lies wholly inside the area the cursor can reach
     * (0..318 x 0..315), for the puzzle stage of each of the ten levels, started from the story map
     * and twice more from the pause menu's restart.
     */
    public static class StoryUnitsInReach implements Runnable {
        public void run() {
            Player.toMainMenu();
            for (int level = 0; level < 10; level++) {
                GameState.reachedLevel = level;
                GameState.stagesWon = 0;
                StoryTest.selectEntry(1);
                Player.press(Player.FIRE);
                StoryTest.mapIdle();
                if (level < 9) {
                    StoryTest.openLevel();
                }
                Player.press(Player.FIRE);
                for (int start = 0; start < 3; start++) {
                    Player.waitForState(6, 20000);
                    Assert.assertEquals(level + 5, mode());
                    LevelScene s = stage();
                    for (int i = 0; i < s.unitCount; i++) {
                        Unit u = s.units[i];
                        Assert.assertTrue("level " + level + " unit " + i + " at " + u.position.x + "," + u.position.y,
                                u.position.x >= 0 && u.position.y >= 0 && u.position.x + u.width <= 319 && u.position.y + u.height <= 316);
                    }
                    // pause menu: restart, then back to the main menu (each answered yes)
                    Player.press(Player.LEFT_SOFT);
                    Player.waitForState(3, 5000);
                    FrontEndTest.chooseMain(start < 2 ? "restartRoundItem" : "backItem");
                    FrontEndTest.answer(0);
                }
                Player.waitForState(4, 10000);
            }
        }
    }

    @Test
    public void storyStageUnitsLieInReach() throws Exception {
        Emulator.play(StoryUnitsInReach.class);
    }
}
