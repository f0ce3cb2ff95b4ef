import org.junit.Assert;
import org.junit.Test;

/**
 * Story mode (world map of ten levels, each level's sub-map of four stages) and the cheat keys, played
 * in the emulator as a player does. GameState's map statics: selectedLevel = selected level, reachedLevel =
 * newest level reached, stagesWon = stages won on it, mapView = view (0 world map, 1 sub-map);
 * selectedStage = selected stage and lastOpenStage = last open stage (private, read by reflection).
 */
public class StoryTest {

    /** A field of the screen class (static, or of the running screen instance). */
    static Object field(String name) {
        return Player.field(Engine.currentScene, name);
    }

    static int intField(String name) {
        return ((Number) field(name)).intValue();
    }

    static boolean flag(String name) {
        return ((Boolean) field(name)).booleanValue();
    }

    /**
     * From the start to the main menu with the saved statistics and progress at their start values
     * (the record store outlives one emulator run).
     */
    static void startFresh() {
        Player.toMainMenu();
        Engine.instance.resetStats();
        Engine.cheatsEnabled = false;
    }

    /** The menu cheat code: * # * #; the main menu then waits a second. */
    static void enterCheatCode() {
        Player.press('*');
        Player.press('#');
        Player.press('*');
        Player.press('#');
        Player.sleep(1300);
    }

    /** Waits until the map takes keys: camera pan, intro message and sub-map walk over. */
    static void mapIdle() {
        Player.waitForState(11, 15000);
        for (int k = 0; k < 100; k++) {
            boolean walking = GameState.mapView == 1 && GameState.ballWalking;
            if (flag("panDone") && !walking && Engine.menuState == 4) {
                break;
            }
            if (flag("introOpen") && Engine.menuState == 2) {
                Player.press(Player.FIRE);
            }
            Player.sleep(Player.FRAME);
        }
        Player.sleep(2 * Player.FRAME);
    }

    /** Main menu "story" entry (index 1) to the world map. */
    static void openStory() {
        Player.press(Player.DOWN);
        Player.press(Player.FIRE);
        mapIdle();
        Assert.assertEquals(0, GameState.mapView);
    }

    /** World map to the selected level's sub-map. */
    static void openLevel() {
        Player.press(Player.FIRE);
        Player.sleep(4 * Player.FRAME);
        mapIdle();
        Assert.assertEquals(1, GameState.mapView);
    }

    /** The running game mode (GameState screenMode: 0..4 mini-games, 5..14 puzzle levels). */
    static int mode() {
        return intField("screenMode");
    }

    /**
     * Plays the round that is starting: confirms its messages, and once play runs (no panel up)
     * enters * then # (the puzzle levels after a move of the cursor), until the round is left.
     */
    static void winStage() {
        Player.waitForState(6, 15000);
        boolean cheated = false;
        for (int k = 0; k < 60 && GameState.currentState == 6; k++) {
            int sel = Engine.currentScene.roundState;
            if (!cheated && sel >= 3 && Engine.menuState == 4 && (mode() < 5 || sel == 3)) {
                if (mode() >= 5) {
                    Player.press(Player.RIGHT);
                }
                Player.press('*');
                Player.press('#');
                cheated = true;
            } else {
                Player.press(Player.FIRE);
            }
        }
        Assert.assertTrue("round not left", GameState.currentState != 6);
    }

    /** From the end of a story round back to a map view, confirming the messages on the way. */
    static void toMap() {
        for (int k = 0; k < 60 && GameState.currentState != 11; k++) {
            if (GameState.currentState == 13 && Engine.currentScene.roundState == 0) {
                Player.press(Player.FIRE);
            } else {
                Player.sleep(300);
            }
        }
        mapIdle();
    }

    /**
     * Story from the main menu: the world map opens on level 0, its sub-map on the level's puzzle
     * with the other stages locked (moving onto a locked stage changes nothing); winning the puzzle
     * opens and selects stage 1 (tic-tac-toe at difficulty 1); the player moves between open stages,
     * starts stage 1, leaves it from the pause menu ("back to the level map") and goes back to the
     * world map.
     */
    public static class PlayStoryMap implements Runnable {
        public void run() {
            startFresh();
            enterCheatCode();
            openStory();
            Assert.assertEquals(0, GameState.selectedLevel);
            openLevel();
            Assert.assertEquals(0, intField("selectedStage"));
            Assert.assertEquals(0, intField("lastOpenStage"));
            Player.press(Player.RIGHT);
            Player.press(Player.UP);
            Assert.assertEquals(0, intField("selectedStage"));

            Player.press(Player.FIRE);
            Player.waitForState(6, 15000);
            Assert.assertEquals(5, mode());
            winStage();
            toMap();
            Assert.assertEquals(1, GameState.mapView);
            Assert.assertEquals(1, GameState.stagesWon);
            Assert.assertEquals(0, GameState.reachedLevel);
            Assert.assertEquals(1, intField("selectedStage"));
            Assert.assertEquals(1, intField("lastOpenStage"));

            Player.press(Player.LEFT);
            Assert.assertEquals(0, intField("selectedStage"));
            Player.press(Player.RIGHT);
            Assert.assertEquals(1, intField("selectedStage"));
            Player.press(Player.FIRE);
            Player.waitForState(6, 15000);
            Assert.assertEquals(0, mode());
            Assert.assertEquals(1, intField("gameLevel"));

            Player.press(Player.LEFT_SOFT);
            Player.waitForState(3, 5000);
            Player.press(Player.DOWN);
            Player.press(Player.DOWN);
            Player.press(Player.FIRE);
            // The confirmation (text 231) starts on "no".
            Player.press(Player.UP);
            Player.press(Player.FIRE);

            mapIdle();
            Assert.assertEquals(1, GameState.mapView);
            Assert.assertEquals(1, GameState.stagesWon);

            Player.press(Player.RIGHT_SOFT);
            mapIdle();
            Assert.assertEquals(0, GameState.mapView);
            Assert.assertEquals(0, GameState.selectedLevel);
        }
    }

    @Test
    public void storyMapPlaysStagesInOrder() throws Exception {
        Emulator.play(PlayStoryMap.class);
    }

    /**
     * Winning the last stage of a level shows the level-end message (text 228 + level name), opens
     * the next level and puts the world map on it; a stage won again on an older level moves no
     * progress.
     */
    public static class LevelEnd implements Runnable {
        public void run() {
            startFresh();
            Engine.cheatsEnabled = true;
            GameState.stagesWon = 3;
            openStory();
            openLevel();
            Assert.assertEquals(3, intField("selectedStage"));
            Player.press(Player.FIRE);
            winStage();
            boolean message = false;
            for (int k = 0; k < 100 && GameState.currentState != 11; k++) {
                if (GameState.currentState == 13 && Engine.currentScene.roundState == 0) {
                    Player.press(Player.FIRE);
                }
                if (GameState.currentState == 13 && Engine.currentScene.roundState == 2) {
                    message = true;
                }
                Player.sleep(Player.FRAME);
            }
            Assert.assertTrue("no level-end message", message);
            mapIdle();
            Assert.assertEquals(0, GameState.mapView);
            Assert.assertEquals(1, GameState.reachedLevel);
            Assert.assertEquals(0, GameState.stagesWon);
            Assert.assertEquals(1, GameState.selectedLevel);

            Player.press(Player.RIGHT);
            mapIdle();
            Assert.assertEquals(0, GameState.selectedLevel);
            openLevel();
            Assert.assertEquals(3, intField("lastOpenStage"));
            Assert.assertEquals(0, intField("selectedStage"));
            Player.press(Player.FIRE);
            winStage();
            toMap();
            Assert.assertEquals(1, GameState.reachedLevel);
            Assert.assertEquals(0, GameState.stagesWon);
        }
    }

    @Test
    public void lastStageEndsLevelAndOpensNext() throws Exception {
        Emulator.play(LevelEnd.class);
    }

    /**
     * Level 9 has one stage, started straight from the world map; winning it ends the story with
     * the ending view (records, view 2), shown once, whose back key opens the credits (about).
     */
    public static class Ending implements Runnable {
        public void run() {
            startFresh();
            Engine.cheatsEnabled = true;
            GameState.reachedLevel = 9;
            openStory();
            Assert.assertEquals(9, GameState.selectedLevel);
            Player.press(Player.FIRE);
            Player.waitForState(6, 15000);
            Assert.assertEquals(14, mode());
            winStage();
            for (int k = 0; k < 60 && GameState.currentState != 9; k++) {
                if (GameState.currentState == 13 && Engine.currentScene.roundState == 0) {
                    Player.press(Player.FIRE);
                } else {
                    Player.sleep(300);
                }
            }
            Player.waitForState(9, 10000);
            Assert.assertEquals(2, intField("statsView"));
            // The ending view counts itself as seen (progress 2 on level 9) and saves.
            Assert.assertEquals(2, GameState.stagesWon);
            Assert.assertFalse(Engine.isFinalStage());
            Player.press(Player.RIGHT_SOFT);
            Player.waitForState(7, 5000);
            Assert.assertTrue(flag("showingAbout"));
        }
    }

    @Test
    public void lastLevelEndsStory() throws Exception {
        Emulator.play(Ending.class);
    }

    /** Moves the main menu's selection to the given index with up/down. */
    static void selectEntry(int index) {
        MenuList menu = (MenuList) field("menu");
        for (int k = 0; k < 12 && menu.getSelectedIndex() != index; k++) {
            Player.press(menu.getSelectedIndex() < index ? Player.DOWN : Player.UP);
        }
        Assert.assertEquals(index, menu.getSelectedIndex());
    }

    /** Main menu (page 0 or 1) to a free-play round of mini-game entry (1..5) at difficulty 1. */
    static void startMiniGame(int entry) {
        if (GameState.currentMenu == 0) {
            selectEntry(2);
            Player.press(Player.FIRE);
        }
        Assert.assertEquals(1, GameState.currentMenu);
        selectEntry(entry);
        Player.press(Player.FIRE);
        Player.press(Player.FIRE);
        Player.waitForState(6, 15000);
        Assert.assertEquals(entry - 1, mode());
    }

    /** Confirms the round's messages until play runs with no panel up (state at least from). */
    static void toPlay(int from) {
        for (int k = 0; k < 30 && !(Engine.currentScene.roundState >= from && Engine.menuState == 4); k++) {
            Player.press(Player.FIRE);
        }
        Assert.assertTrue(Engine.currentScene.roundState >= from);
    }

    /**
     * The cheats as a player enters them: a slip in the menu code (* # # * #) starts it again and
     * turns nothing on; the full code * # * # turns cheats on; in a tic-tac-toe round * then # wins
     * it for the player, in the next round # then * makes it a draw (then the retry prompt, answered
     * no); in the achievements list # unlocks all 18.
     */
    public static class Cheats implements Runnable {
        public void run() {
            startFresh();
            Player.press('*');
            Player.press('#');
            Player.press('#');
            Player.press('*');
            Player.press('#');
            Player.sleep(1300);
            Assert.assertFalse(Engine.cheatsEnabled);
            Player.press('*');
            Player.press('#');
            Player.sleep(1300);
            Assert.assertTrue(Engine.cheatsEnabled);

            startMiniGame(1);
            toPlay(4);
            Player.press('*');
            Player.press('#');
            for (int k = 0; k < 40 && Engine.currentScene.roundState < 9; k++) {
                Player.sleep(Player.FRAME);
            }
            Assert.assertTrue(flag("roundWon"));
            Assert.assertEquals(Engine.getString(18) + Engine.getString(21), field("resultText"));
            for (int k = 0; k < 20 && GameState.currentState == 6; k++) {
                Player.press(Player.FIRE);
            }
            Player.waitForState(4, 10000);

            startMiniGame(1);
            toPlay(4);
            Player.press('#');
            Player.press('*');
            for (int k = 0; k < 40 && Engine.currentScene.roundState < 9; k++) {
                Player.sleep(Player.FRAME);
            }
            Assert.assertFalse(flag("roundWon"));
            Assert.assertEquals(Engine.getString(20), field("resultText"));
            for (int k = 0; k < 20 && Engine.currentScene.roundState != 12; k++) {
                Player.press(Player.FIRE);
            }
            Assert.assertEquals(12, Engine.currentScene.roundState);
            Player.press(Player.DOWN);
            Player.press(Player.FIRE);
            Player.waitForState(4, 10000);

            Player.press(Player.RIGHT_SOFT);
            Assert.assertEquals(0, GameState.currentMenu);
            MenuList menu = (MenuList) field("menu");
            for (int k = 0; k < 12 && menu.getSelectedItem() != field("achievementsItem"); k++) {
                Player.press(Player.DOWN);
            }
            Player.press(Player.FIRE);
            Player.waitForState(5, 5000);
            Assert.assertEquals(0, Engine.instance.achievementBits);
            Player.press('#');
            Assert.assertEquals((1 << 18) - 1, Engine.instance.achievementBits & ((1 << 18) - 1));
        }
    }

    @Test
    public void cheatKeysWinDrawAndUnlock() throws Exception {
        Emulator.play(Cheats.class);
    }

    /** # then * in game 1 (the timed two-side round) runs the playing side's clock out at once. */
    public static class TimeOut implements Runnable {
        public void run() {
            startFresh();
            Engine.cheatsEnabled = true;
            startMiniGame(2);
            toPlay(5);
            Assert.assertEquals(5, Engine.currentScene.roundState);
            Player.press('#');
            Player.press('*');
            Assert.assertTrue(((Gauge) field("pauseBox")).isComplete());
            Assert.assertTrue(Engine.currentScene.roundState != 5);
            Assert.assertFalse(flag("roundWon"));
        }
    }

    @Test
    public void hashThenStarTimesGameOneOut() throws Exception {
        Emulator.play(TimeOut.class);
    }
}
