import org.junit.Assert;
import org.junit.Test;

public class StartTest {

    /** Splash, sound prompt (yes), title, main menu, as the MIDlet starts in the emulator. */
    public static class ReachMainMenu implements Runnable {
        public void run() {
            Player.toMainMenu();
            Assert.assertTrue(Engine.instance.soundEnabled);
            Assert.assertTrue(Engine.instance.musicEnabled);
        }
    }

    @Test
    public void startReachesMainMenu() throws Exception {
        Emulator.play(ReachMainMenu.class);
    }
}
