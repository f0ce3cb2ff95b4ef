import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the MIDlet the way MicroEmulator's headless runner does (its MIDlet class loader, a 320x240
 * resizable device, record stores in memory) and runs a scenario inside that class loader, so that the
 * scenario sees the very classes and statics of the running game.
 */
final class Emulator {

    private Emulator() {
    }

    /**
     * Ends the game an earlier play left running, starts a fresh game and runs the scenario's run()
     * in its class loader; rethrows its failure.
     */
    static void play(Class scenario) throws Exception {
        end();
        Common common = new Common(new org.microemu.EmulatorContext() {
            private final org.microemu.DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final org.microemu.device.InputMethod inputMethod = new J2SEInputMethod();
            private final org.microemu.device.DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final org.microemu.device.FontManager fontManager = new J2SEFontManager();

            public org.microemu.DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public org.microemu.device.InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public org.microemu.device.DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public org.microemu.device.FontManager getDeviceFontManager() {
                return fontManager;
            }

            public java.io.InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        });
        common.initParams(new ArrayList(Arrays.asList(new String[] {
                "--rms", "memory", "--resizableDevice", "320", "240", "GloftWALL"})),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        start(common, scenario);
    }

    /**
     * Starts the game again on the record stores the last game left (as a player starts it again
     * on the same phone), with the same device, and runs the scenario in the new game's class
     * loader.
     */
    static void playAgain(Class scenario) throws Exception {
        end();
        Common last = (Common) MIDletBridge.getMicroEmulator();
        java.lang.reflect.Field context = Common.class.getDeclaredField("emulatorContext");
        context.setAccessible(true);
        Common common = new Common((org.microemu.EmulatorContext) context.get(last));
        common.initParams(new ArrayList(Arrays.asList(new String[] {
                "--rms", "memory", "--resizableDevice", "320", "240", "GloftWALL"})),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.setRecordStoreManager(last.getRecordStoreManager());
        start(common, scenario);
    }

    /** The game the last play started, and the display thread that runs its frame loop. */
    private static javax.microedition.midlet.MIDlet game;
    private static Thread loop;

    /**
     * Starts the MIDlet, takes its display thread (the frame loop runs there, queued by
     * callSerially) and runs the scenario in the game's class loader.
     */
    private static void start(Common common, Class scenario) throws Exception {
        common.initMIDlet(true);
        game = MIDletBridge.getCurrentMIDlet();
        final java.util.concurrent.ArrayBlockingQueue thread = new java.util.concurrent.ArrayBlockingQueue(1);
        javax.microedition.lcdui.Display.getDisplay(game).callSerially(new Runnable() {
            public void run() {
                thread.add(Thread.currentThread());
            }
        });
        loop = (Thread) thread.take();
        ((Runnable) game.getClass().getClassLoader().loadClass(scenario.getName()).newInstance()).run();
    }

    /**
     * Ends the game the last play started and waits until it has ended. While its frame loop runs,
     * it calls the game's own destroyApp, which stops the loop; the loop's next step then ends the
     * MIDlet (notifyDestroyed), so that the loop is the only thread that ends the MIDlet's context.
     * Its display thread stops once that is done, and joining it is the wait: no frame loop of one
     * test runs on into the next, and MicroEmulator's context map is not read meanwhile.
     */
    static void end() throws Exception {
        if (loop != null) {
            if (loop.isAlive()) {
                game.getClass().getMethod("destroyApp", new Class[] {boolean.class}).invoke(game, new Object[] {Boolean.TRUE});
            }
            loop.join(60000);
            org.junit.Assert.assertFalse("the game's frame loop did not end", loop.isAlive());
            loop = null;
        }
    }
}
