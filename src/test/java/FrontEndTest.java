/*
 * Drives the running game's front end the way a player does: key presses go through Player, and
 * results are checked by reading the game's fields by name, including private and static ones. The
 * helpers near the top do the shared work. menu and label read the current scene's list and an
 * entry's text. choose and answer move a selection and confirm it. The start and win helpers take
 * the game from the main menu into a round and back. Every scenario starts with Player.toMainMenu
 * and runs inside the game's class loader through Emulator, so it sees the live statics. Each test
 * ends the game in a finally block.
 */
import org.junit.Assert;
import org.junit.Test;

/**
 * The front end as a player drives it: main menu, options, records, achievements, help, about,
 * pause, exit, saved progress, suspend and resume. Each scenario runs in the running game (see
 * Emulator) and presses keys through Engine's key handling.
 */
public class FrontEndTest {

    /**
     * The list is looked up on Engine.currentScene at each call, so after a scene change a caller
     * gets the list of whichever scene is current, not one cached earlier.
     */
    static MenuList menu() {
        return (MenuList) Player.field(Engine.currentScene, "menu");
    }

    /**
     * Reads the private text of the entry's widget; scenarios compare it with Engine.getString ids
     * to tell which string an entry shows, for example 197 against 196 on the story entry.
     */
    static String label(MenuItem item) {
        return (String) Player.field(item.widget, "text");
    }

    /** Moves the list's selection down to the item, as the player does, and presses 5. */
    static void choose(MenuList list, MenuItem item) {
        // The DOWN loop runs first, at most 20 presses, stopping as soon as the item is selected;
        // if that never happens, up to 20 UP presses try the other way. The assertSame then fails
        // for an item the selection can't reach, such as a disabled row, which the list skips.
        // FIRE is pressed only after the item is confirmed selected.
        Assert.assertNotNull(item);
        for (int i = 0; i < 20 && list.getSelectedItem() != item; i++) {
            Player.press(Player.DOWN);
        }
        for (int i = 0; i < 20 && list.getSelectedItem() != item; i++) {
            Player.press(Player.UP);
        }
        Assert.assertSame(item, list.getSelectedItem());
        Player.press(Player.FIRE);
    }

    /** Chooses a main-menu entry by its field name. */
    static void chooseMain(String itemField) {
        // The item is found by field name on the current scene, so the same helper picks
        // pause-menu entries such as resumeRoundItem or backItem as well as main-menu ones.
        choose(menu(), (MenuItem) Player.field(Engine.currentScene, itemField));
    }

    /** Answers the open yes/no dialog: 0 yes, 1 no. */
    static void answer(int option) {
        // At most three DOWN presses are made while selectedOption differs from the wanted option.
        // FIRE is pressed whether or not it was reached, so a wrong answer shows up in the
        // caller's later asserts rather than here.
        for (int i = 0; i < 3 && Player.intField(Engine.instance, "selectedOption") != option; i++) {
            Player.press(Player.DOWN);
        }
        Player.press(Player.FIRE);
    }


    /** Waits until an int field of the owner has the value; fails after ms. */
    static void waitForInt(Object owner, String name, int value, long ms) {
        // The deadline is fixed once, before polling. The assert inside the loop fails only after
        // it has passed, and its message shows the current and the expected value. Between reads
        // it sleeps half a frame, so with ms 5000 the field is read at most about 5000 / (FRAME /
        // 2) times.
        long end = System.currentTimeMillis() + ms;
        while (Player.intField(owner, name) != value) {
            Assert.assertTrue(name + " " + Player.intField(owner, name) + ", expected " + value,
                    System.currentTimeMillis() < end);
            Player.sleep(Player.FRAME / 2);
        }
    }

    /** From the main menu to a free-play round of tic-tac-toe (game 0) at difficulty 1. */
    static void startTicTacToe() {
        // moreItem opens the menu page where GameState.currentMenu becomes 1, as MainMenuEntries
        // checks. DOWN and FIRE move on to page 4, the second FIRE starts the round, and the wait
        // allows 10 s for the state to become 6.
        chooseMain("moreItem");
        Player.press(Player.DOWN);
        Player.press(Player.FIRE);
        Assert.assertEquals(4, GameState.currentMenu);
        Player.press(Player.FIRE);
        Player.waitForState(6, 10000);
        Assert.assertEquals(0, GameState.screenMode);
    }

    /**
     * From the main menu to a story round: the cheat code (* # * #) on, the story, its intro
     * closed, level 0's sub-level map, its second sub-level opened with the map's '*' and started
     * (tic-tac-toe at difficulty 1); ends on the player's first turn.
     */
    static void startStoryTicTacToe() {
        // The four keys are pressed in sequence. The 1200 ms sleep gives the frame loop time to
        // handle them before Engine.cheatsEnabled is read.
        Player.press('*');
        Player.press('#');
        Player.press('*');
        Player.press('#');
        Player.sleep(1200);
        Assert.assertTrue(Engine.cheatsEnabled);
        chooseMain("continueItem");
        Player.waitForState(11, 10000);
        // menuState must reach 2 before the two FIRE presses, so the presses reach the intro once
        // it is up; the second wait for state 11 then lands on the sub-level map, which mapView 1
        // confirms.
        waitForInt(Engine.instance, "menuState", 2, 5000);
        Player.press(Player.FIRE);
        Player.press(Player.FIRE);
        Player.waitForState(11, 10000);
        Assert.assertEquals(1, Player.intField(GameState.class, "mapView"));
        // The '*' press is held back until ballWalking turns false, so it is made only after the
        // map's walk has ended.
        while (((Boolean) Player.field(GameState.class, "ballWalking")).booleanValue()) {
            Player.sleep(Player.FRAME);
        }
        Player.press('*');
        Assert.assertEquals(1, Player.intField(GameState.class, "selectedStage"));
        Player.press(Player.FIRE);
        Player.waitForState(6, 10000);
        Assert.assertEquals(0, GameState.screenMode);
        toPlayersTurn();
    }

    /**
     * Presses FIRE at most ten times while roundState is below 4, getting past whatever the round
     * shows before the player's turn; the assert fails if ten presses were not enough.
     */
    static void toPlayersTurn() {
        for (int i = 0; i < 10 && Engine.currentScene.roundState < 4; i++) {
            Player.press(Player.FIRE);
        }
        Assert.assertTrue(Engine.currentScene.roundState >= 4);
    }

    /** Wins the running tic-tac-toe round with the '*' '#' cheat and closes the result panel. */
    static void winRound() {
        // After the two keys, up to 8 s are allowed for roundState to reach 10. The FIRE after
        // that closes the result panel.
        Player.press('*');
        Player.press('#');
        waitForInt(Engine.currentScene, "roundState", 10, 8000);
        Player.press(Player.FIRE);
    }

    /** From the story's sub-level map back to the main menu (world map, "leave?" yes). */
    static void storyMapToMainMenu() {
        // The first RIGHT_SOFT goes from the sub-level map up to the world map, which mapView 0
        // confirms. The second asks to leave, and answer(0) says yes before waiting for state 4.
        while (((Boolean) Player.field(GameState.class, "ballWalking")).booleanValue()) {
            Player.sleep(Player.FRAME);
        }
        Player.press(Player.RIGHT_SOFT);
        Player.waitForState(11, 5000);
        Assert.assertEquals(0, Player.intField(GameState.class, "mapView"));
        Player.press(Player.RIGHT_SOFT);
        answer(0);
        Player.waitForState(4, 10000);
    }

    /** Row of an achievement in the list, where the hidden ones are left out. */
    static int achievementRow(int id) {
        // Counts the ids below id that Engine.isInTable reports false for, so ids it reports true
        // for take no row. Example: with only id 1 reported true, achievementRow(3) counts ids 0
        // and 2 and returns 2. Called with 18, it counts the shown ids 0 to 17, which Achievements
        // compares with the list's length.
        int row = 0;
        for (byte i = 0; i < id; i++) {
            if (!Engine.isInTable(i)) {
                row++;
            }
        }
        return row;
    }

    // ---- 2. main menu, page 0 ----

    public static class MainMenuEntries implements Runnable {
        /**
         * Each entry in items is paired with the state at the same index in states: help and about
         * both wait for 7. RIGHT_SOFT must bring each one back to state 4 within 3 s.
         */
        public void run() {
            Player.toMainMenu();
            MenuList menu = menu();
            // all eleven entries, the link and bonus ones too (the Platform stand-in offers them)
            Assert.assertEquals(11, menu.getItemCount());
            // no story progress yet: the story entry reads 197 ("new")
            Assert.assertEquals(Engine.getString(197),
                    label((MenuItem) Player.field(Engine.currentScene, "continueItem")));
            String[] items = {"optionsItem", "scoresItem", "achievementsItem", "helpItem", "aboutItem"};
            int[] states = {8, 9, 5, 7, 7};
            for (int i = 0; i < items.length; i++) {
                chooseMain(items[i]);
                Player.waitForState(states[i], 3000);
                Player.press(Player.RIGHT_SOFT);
                Player.waitForState(4, 3000);
            }
            chooseMain("moreItem");
            Assert.assertEquals(1, GameState.currentMenu);
            Assert.assertEquals(Engine.getString(156), label(menu().getSelectedItem()));
            // Leaving the more page with RIGHT_SOFT returns currentMenu to 0 and keeps the
            // selection on the entry that opened it, index 2.
            Player.press(Player.RIGHT_SOFT);
            Assert.assertEquals(0, GameState.currentMenu);
            Assert.assertEquals(2, menu().getSelectedIndex());
            // extraItem and bonusItem both reach state 12; the first is closed with FIRE, the
            // second with RIGHT_SOFT.
            chooseMain("extraItem");
            Player.waitForState(12, 3000);
            Player.press(Player.FIRE);
            Player.waitForState(4, 3000);
            chooseMain("bonusItem");
            Player.waitForState(12, 3000);
            Player.press(Player.RIGHT_SOFT);
            Player.waitForState(4, 3000);
            // story: the world map, through the loading screen
            chooseMain("continueItem");
            Player.waitForState(11, 10000);
        }
    }

    @Test
    public void mainMenuEntries() throws Exception {
        // Emulator.end runs even when play throws. It stops the game's frame loop and joins it, so
        // no loop from this test runs on into the next one.
        try {
            Emulator.play(MainMenuEntries.class);
        } finally {
            Emulator.end();
        }
    }

    public static class QuickPuzzle implements Runnable {
        public void run() {
            Player.toMainMenu();
            chooseMain("playItem");
            Player.waitForState(6, 10000);
            // Quick play opens the round in the screen mode Engine.practicePuzzle + 5, unlike a
            // tic-tac-toe round from the more page, which opens in mode 0.
            Assert.assertEquals(Engine.practicePuzzle + 5, GameState.screenMode);
        }
    }

    @Test
    public void quickPuzzleStartsARound() throws Exception {
        try {
            Emulator.play(QuickPuzzle.class);
        } finally {
            Emulator.end();
        }
    }

    // ---- 3. options ----

    public static class Options implements Runnable {
        public void run() {
            Player.toMainMenu();
            chooseMain("optionsItem");
            Player.waitForState(8, 3000);
            // The options list is read from GameState's static achievementMenu field. With no
            // saved progress it has three entries; ReadBackAndReset expects four once progress
            // exists.
            MenuList list = (MenuList) Player.field(GameState.class, "achievementMenu");
            // no progress yet: sound, music, assist, no reset entry
            Assert.assertEquals(3, list.getItemCount());
            choose(list, (MenuItem) Player.field(Engine.currentScene, "soundItem"));
            answer(1);
            Assert.assertFalse(Engine.instance.soundEnabled);
            // Answering no to each toggle switches that setting off. statsFlag is checked as true
            // before autoRetryItem is chosen, so the assert after it shows that this entry alone
            // turned it off.
            choose(list, (MenuItem) Player.field(Engine.currentScene, "musicOptionItem"));
            answer(1);
            Assert.assertFalse(Engine.instance.musicEnabled);
            Assert.assertTrue(Engine.instance.statsFlag);
            choose(list, (MenuItem) Player.field(Engine.currentScene, "autoRetryItem"));
            answer(1);
            Assert.assertFalse(Engine.instance.statsFlag);
            choose(list, (MenuItem) Player.field(Engine.currentScene, "soundItem"));
            answer(0);
            Assert.assertTrue(Engine.instance.soundEnabled);
            Player.press(Player.RIGHT_SOFT);
            Player.waitForState(4, 3000);
        }
    }

    @Test
    public void optionsToggleSoundMusicAssist() throws Exception {
        try {
            Emulator.play(Options.class);
        } finally {
            Emulator.end();
        }
    }

    // ---- 6. help and about ----

    public static class HelpAndAbout implements Runnable {
        public void run() {
            Player.toMainMenu();
            chooseMain("helpItem");
            Player.waitForState(7, 3000);
            MenuList topics = (MenuList) Player.field(Engine.currentScene, "helpMenu");
            Assert.assertEquals(3, topics.getItemCount());
            int[] pages = {3, 5, 6};
            for (int t = 0; t < 3; t++) {
                // Choosing the selected topic opens page t + 1 of the help. RIGHT moves helpTopic
                // from 0 to 1, and two LEFT presses go 1, 0 and then wrap to the last page.
                // Example: topic 2 has 6 pages, so helpTopic ends at 5.
                choose(topics, topics.getSelectedItem());
                Assert.assertEquals(t + 1, Player.intField(Engine.currentScene, "helpPage"));
                Assert.assertEquals(pages[t], Player.intField(Engine.currentScene, "helpPageTotal"));
                Player.press(Player.RIGHT);
                Assert.assertEquals(1, Player.intField(Engine.currentScene, "helpTopic"));
                Player.press(Player.LEFT);
                Player.press(Player.LEFT);
                Assert.assertEquals(pages[t] - 1, Player.intField(Engine.currentScene, "helpTopic"));
                Player.press(Player.RIGHT_SOFT);
                Assert.assertEquals(0, Player.intField(Engine.currentScene, "helpPage"));
                Player.press(Player.DOWN);
            }
            Player.press(Player.RIGHT_SOFT);
            Player.waitForState(4, 3000);
            chooseMain("aboutItem");
            Player.waitForState(7, 3000);
            int before = Player.intField(Engine.currentScene, "textScroll");
            Player.sleep(500);
            int slow = Player.intField(Engine.currentScene, "textScroll") - before;
            Assert.assertTrue(slow > 0);
            // keyPressed is called without a matching keyReleased, so DOWN stays held for the
            // whole 500 ms. The held scroll must be more than one and a half times the unheld one:
            // with slow 10, fast must be at least 16.
            Engine.instance.keyPressed(Player.DOWN);
            before = Player.intField(Engine.currentScene, "textScroll");
            Player.sleep(500);
            int fast = Player.intField(Engine.currentScene, "textScroll") - before;
            Engine.instance.keyReleased(Player.DOWN);
            Assert.assertTrue("down held scrolls faster: " + slow + " " + fast, fast > slow * 3 / 2);
            Player.press(Player.RIGHT_SOFT);
            Player.waitForState(4, 3000);
        }
    }

    @Test
    public void helpPagesAndAboutScroll() throws Exception {
        try {
            Emulator.play(HelpAndAbout.class);
        } finally {
            Emulator.end();
        }
    }

    // ---- 8. exit from the main menu; "No" leaves everything as it was ----

    public static class ExitFromMainMenu implements Runnable {
        public void run() {
            Player.toMainMenu();
            chooseMain("exitItem");
            // The exit entry hides the menu while the dialog is open; no shows it again and the
            // state stays 4. The FIRE after that picks exit again, because the selection stayed on
            // it, and yes makes loopState negative within a second.
            Assert.assertFalse(menu().visible);
            answer(1);
            Assert.assertTrue(menu().visible);
            Assert.assertEquals(4, GameState.currentState);
            Player.press(Player.FIRE);
            answer(0);
            Player.sleep(1000);
            Assert.assertTrue(Player.intField(Engine.instance, "loopState") < 0);
        }
    }

    @Test
    public void exitFromMainMenuAsksFirst() throws Exception {
        try {
            Emulator.play(ExitFromMainMenu.class);
        } finally {
            Emulator.end();
        }
    }

    // ---- 4. records ----

    public static class Records implements Runnable {
        public void run() {
            Player.toMainMenu();
            startStoryTicTacToe();
            // pause in a story round: back to the level map, then the round again
            Player.press(Player.LEFT_SOFT);
            Player.waitForState(3, 3000);
            chooseMain("backToMapItem");
            answer(0);
            Player.waitForState(11, 10000);
            Assert.assertEquals(1, Player.intField(GameState.class, "mapView"));
            while (((Boolean) Player.field(GameState.class, "ballWalking")).booleanValue()) {
                Player.sleep(Player.FRAME);
            }
            Assert.assertEquals(1, Player.intField(GameState.class, "selectedStage"));
            Player.press(Player.FIRE);
            Player.waitForState(6, 10000);
            toPlayersTurn();
            winRound();
            Player.waitForState(13, 10000);
            Player.press(Player.FIRE);
            Player.waitForState(11, 15000);
            storyMapToMainMenu();
            Engine engine = Engine.instance;
            Assert.assertEquals(1, engine.roundCounts[0]);
            Assert.assertEquals(1, engine.roundWins[0]);
            chooseMain("scoresItem");
            Player.waitForState(9, 3000);
            MenuList list = (MenuList) Player.field(GameState.class, "achievementMenu");
            // Of the seven rows, the first six open statsView 1 and RIGHT_SOFT returns to 0;
            // shownItem must follow each DOWN. The seventh opens statsView 3, which puts a new
            // list of ten level rows into achievementMenu, so it is read again.
            Assert.assertEquals(7, list.getItemCount());
            // the overall page and the five game pages
            for (int i = 0; i < 6; i++) {
                Player.press(Player.FIRE);
                Assert.assertEquals(1, Player.intField(GameState.class, "statsView"));
                Player.press(Player.RIGHT_SOFT);
                Assert.assertEquals(0, Player.intField(GameState.class, "statsView"));
                Player.press(Player.DOWN);
                Assert.assertSame(list.getSelectedItem(), Player.field(Engine.currentScene, "shownItem"));
            }
            // the ten level pages
            Player.press(Player.FIRE);
            Assert.assertEquals(3, Player.intField(GameState.class, "statsView"));
            list = (MenuList) Player.field(GameState.class, "achievementMenu");
            Assert.assertEquals(10, list.getItemCount());
            for (int i = 0; i < 10; i++) {
                Player.press(Player.FIRE);
                Assert.assertEquals(4, Player.intField(GameState.class, "statsView"));
                Player.press(Player.RIGHT_SOFT);
                Assert.assertEquals(3, Player.intField(GameState.class, "statsView"));
                Player.press(Player.DOWN);
            }
            Player.press(Player.RIGHT_SOFT);
            Assert.assertEquals(0, Player.intField(GameState.class, "statsView"));
            Player.press(Player.RIGHT_SOFT);
            Player.waitForState(4, 3000);
        }
    }

    @Test
    public void recordsShowTheRoundsPlayed() throws Exception {
        try {
            Emulator.play(Records.class);
        } finally {
            Emulator.end();
        }
    }

    // ---- 5. achievements ----

    public static class Achievements implements Runnable {
        public void run() {
            Player.toMainMenu();
            chooseMain("achievementsItem");
            Player.waitForState(5, 3000);
            MenuList list = (MenuList) Player.field(GameState.class, "achievementMenu");
            // With no progress, the list holds exactly the shown achievements. FIRE opens a detail
            // view (achievementState 1), and RIGHT_SOFT closes it before a second RIGHT_SOFT
            // leaves the screen.
            Assert.assertEquals(achievementRow(18), list.getItemCount());
            Player.press(Player.FIRE);
            Assert.assertEquals(1, Player.intField(GameState.class, "achievementState"));
            Player.press(Player.RIGHT_SOFT);
            Assert.assertEquals(0, Player.intField(GameState.class, "achievementState"));
            Player.press(Player.RIGHT_SOFT);
            Player.waitForState(4, 3000);
            // a story round that wins tic-tac-toe unlocks achievement 3
            startStoryTicTacToe();
            winRound();
            Player.waitForState(13, 10000);
            // The story win queues exactly one unlock, id 3. The list read again afterwards marks
            // the row that achievementRow gives for id 3 and leaves id 0's row unmarked.
            Assert.assertEquals(1, Player.intField(Engine.currentScene, "unlockCount"));
            Assert.assertEquals(3, ((int[]) Player.field(Engine.currentScene, "unlockQueue"))[0]);
            Assert.assertTrue(Engine.instance.hasAchievement((byte) 3));
            Player.press(Player.FIRE);
            Player.waitForState(11, 15000);
            storyMapToMainMenu();
            chooseMain("achievementsItem");
            Player.waitForState(5, 3000);
            list = (MenuList) Player.field(GameState.class, "achievementMenu");
            Assert.assertTrue(list.checked[achievementRow(3)]);
            Assert.assertFalse(list.checked[achievementRow(0)]);
        }
    }

    @Test
    public void achievementsListDetailAndUnlock() throws Exception {
        try {
            Emulator.play(Achievements.class);
        } finally {
            Emulator.end();
        }
    }

    // ---- 7. pause, and 8. exit from it ----

    public static class Pause implements Runnable {
        public void run() {
            Player.toMainMenu();
            startTicTacToe();
            Player.press(Player.LEFT_SOFT);
            Player.waitForState(3, 3000);
            MenuList menu = menu();
            // String ids of the pause entries, in list order. The loop checks each selected label
            // and then moves DOWN, so the selection must start on the first entry.
            int[] texts = {172, 215, 136, 154, 189, 171, 1};
            Assert.assertEquals(texts.length, menu.getItemCount());
            for (int i = 0; i < texts.length; i++) {
                Assert.assertEquals(Engine.getString(texts[i]), label(menu.getSelectedItem()));
                Player.press(Player.DOWN);
            }
            chooseMain("resumeRoundItem");
            Player.waitForState(6, 3000);
            // resumed with the round's soft keys: the menu icon only
            Assert.assertArrayEquals(new byte[] {2, -1}, (byte[]) Player.field(Engine.class, "softKeyActions"));
            Player.press(Player.LEFT_SOFT);
            Player.waitForState(3, 3000);
            chooseMain("optionsItem");
            Player.waitForState(8, 3000);
            Player.press(Player.RIGHT_SOFT);
            Player.waitForState(3, 3000);
            chooseMain("helpItem");
            Player.waitForState(7, 3000);
            Player.press(Player.RIGHT_SOFT);
            Player.waitForState(3, 3000);
            // replay: "No" leaves the menu as it was, "Yes" starts the round again
            chooseMain("restartRoundItem");
            answer(1);
            Assert.assertEquals(3, GameState.currentState);
            Assert.assertTrue(menu().visible);
            chooseMain("restartRoundItem");
            answer(0);
            Player.waitForState(6, 10000);
            Player.press(Player.LEFT_SOFT);
            Player.waitForState(3, 3000);
            // miniGamesItem returns to state 4 on menu page 1. RIGHT_SOFT then goes back to page
            // 0, where startTicTacToe expects to find moreItem; backItem instead lands on page 0
            // directly.
            chooseMain("miniGamesItem");
            answer(0);
            Player.waitForState(4, 10000);
            Assert.assertEquals(1, GameState.currentMenu);
            Player.press(Player.RIGHT_SOFT);
            startTicTacToe();
            Player.press(Player.LEFT_SOFT);
            Player.waitForState(3, 3000);
            chooseMain("backItem");
            answer(0);
            Player.waitForState(4, 10000);
            Assert.assertEquals(0, GameState.currentMenu);
            startTicTacToe();
            Player.press(Player.LEFT_SOFT);
            Player.waitForState(3, 3000);
            chooseMain("exitItem");
            answer(0);
            Player.sleep(1000);
            Assert.assertTrue(Player.intField(Engine.instance, "loopState") < 0);
        }
    }

    @Test
    public void pauseMenuEntries() throws Exception {
        try {
            Emulator.play(Pause.class);
        } finally {
            Emulator.end();
        }
    }

    // ---- 9. saved progress; 3. reset progress ----

    public static class SaveProgress implements Runnable {
        public void run() {
            Player.toMainMenu();
            chooseMain("optionsItem");
            Player.waitForState(8, 3000);
            // Switches assist off, so that the next start can check statsFlag was saved as false.
            choose((MenuList) Player.field(GameState.class, "achievementMenu"), (MenuItem) Player.field(Engine.currentScene, "autoRetryItem"));
            answer(1);
            Player.press(Player.RIGHT_SOFT);
            Player.waitForState(4, 3000);
            startStoryTicTacToe();
            winRound();
            Player.waitForState(13, 10000);
            Player.press(Player.FIRE);
            Player.waitForState(11, 15000);
            storyMapToMainMenu();
            // The game is ended with exit and yes before playAgain starts the next one on the same
            // record stores.
            chooseMain("exitItem");
            answer(0);
            Player.sleep(1000);
        }
    }

    public static class ReadBackAndReset implements Runnable {
        public void run() {
            Player.toMainMenu();
            Engine engine = Engine.instance;
            // Every value here was written by SaveProgress's game and read back from the shared
            // record stores. Once progress exists, the story entry reads string 196 instead of
            // 197.
            Assert.assertFalse(engine.statsFlag);
            Assert.assertEquals(1, engine.roundCounts[0]);
            Assert.assertTrue(engine.hasAchievement((byte) 3));
            Assert.assertEquals(2, GameState.stagesWon);
            Assert.assertEquals(Engine.getString(196),
                    label((MenuItem) Player.field(Engine.currentScene, "continueItem")));
            chooseMain("optionsItem");
            Player.waitForState(8, 3000);
            MenuList list = (MenuList) Player.field(GameState.class, "achievementMenu");
            Assert.assertEquals(4, list.getItemCount());
            choose(list, (MenuItem) Player.field(Engine.currentScene, "resetProgressItem"));
            // No keeps the fourth entry and the saved counts. Yes sets optionIndex to 2 and
            // removes the reset entry; the FIRE after it must bring optionIndex back to 0 within 3
            // s, and only then are the counts, the achievement and the stage found erased.
            answer(1);
            Assert.assertEquals(4, list.getItemCount());
            Assert.assertEquals(1, engine.roundCounts[0]);
            choose(list, (MenuItem) Player.field(Engine.currentScene, "resetProgressItem"));
            answer(0);
            Assert.assertEquals(2, Player.intField(Engine.currentScene, "optionIndex"));
            Assert.assertEquals(3, list.getItemCount());
            Player.press(Player.FIRE);
            waitForInt(Engine.currentScene, "optionIndex", 0, 3000);
            Assert.assertEquals(0, engine.roundCounts[0]);
            Assert.assertFalse(engine.hasAchievement((byte) 3));
            Assert.assertTrue(Engine.isStageZero());
            Player.press(Player.RIGHT_SOFT);
            Player.waitForState(4, 3000);
            Assert.assertEquals(Engine.getString(197),
                    label((MenuItem) Player.field(Engine.currentScene, "continueItem")));
            chooseMain("exitItem");
            answer(0);
            Player.sleep(1000);
        }
    }

    public static class ReadBackErased implements Runnable {
        public void run() {
            // A third start on the same stores confirms the reset was written: counts and
            // achievement are gone, and assist is back on.
            Player.toMainMenu();
            Assert.assertEquals(0, Engine.instance.roundCounts[0]);
            Assert.assertFalse(Engine.instance.hasAchievement((byte) 3));
            Assert.assertTrue(Engine.instance.statsFlag);
            Assert.assertEquals(Engine.getString(197),
                    label((MenuItem) Player.field(Engine.currentScene, "continueItem")));
        }
    }

    @Test
    public void progressIsSavedReadBackAndReset() throws Exception {
        // The order matters: each playAgain starts on the record stores the game before left, so
        // the second and third scenarios depend on the first having run.
        try {
            Emulator.play(SaveProgress.class);
            Emulator.playAgain(ReadBackAndReset.class);
            Emulator.playAgain(ReadBackErased.class);
        } finally {
            Emulator.end();
        }
    }

    // ---- 10. suspend and resume ----

    public static class SuspendResume implements Runnable {
        public void run() {
            Player.toMainMenu();
            // DOWN is held through keyPressed alone. hideNotify must clear keysDown to 0, and
            // after showNotify the main menu stays in state 4.
            Engine.instance.keyPressed(Player.DOWN);
            Player.sleep(2 * Player.FRAME);
            Engine.instance.hideNotify();
            Assert.assertEquals(0, Player.intField(Engine.class, "keysDown"));
            Engine.instance.showNotify();
            Player.sleep(4 * Player.FRAME);
            Assert.assertEquals(4, GameState.currentState);
            // hidden during play: back with the pause menu
            startTicTacToe();
            // Hiding and showing the game during a round opens the pause menu (state 3);
            // RIGHT_SOFT leaves it back to the round.
            Engine.instance.hideNotify();
            Engine.instance.showNotify();
            Player.waitForState(3, 3000);
            Player.press(Player.RIGHT_SOFT);
            Player.waitForState(6, 3000);
        }
    }

    @Test
    public void suspendAndResume() throws Exception {
        try {
            Emulator.play(SuspendResume.class);
        } finally {
            Emulator.end();
        }
    }

    // ---- a panel open when a round is left does not follow into the next round ----

    public static class PanelLeftOpen implements Runnable {
        public void run() {
            Player.toMainMenu();
            chooseMain("playItem");
            Player.waitForState(6, 10000);
            // The wait makes sure menuState is 2 before the round is left through the pause menu.
            // In the next round menuState must read 4 and roundState must not be negative.
            waitForInt(Engine.class, "menuState", 2, 5000);
            Player.press(Player.LEFT_SOFT);
            Player.waitForState(3, 3000);
            chooseMain("backItem");
            answer(0);
            Player.waitForState(4, 10000);
            startTicTacToe();
            Assert.assertEquals(4, Engine.menuState);
            Assert.assertTrue(Player.intField(Engine.currentScene, "roundState") >= 0);
        }
    }

    @Test
    public void panelLeftOpenClosesWithTheRound() throws Exception {
        try {
            Emulator.play(PanelLeftOpen.class);
        } finally {
            Emulator.end();
        }
    }
}
