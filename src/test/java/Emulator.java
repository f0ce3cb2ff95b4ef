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
        common.initMIDlet(true);
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        ((Runnable) loader.loadClass(scenario.getName()).newInstance()).run();
    }

    /**
     * Starts the game again on the record stores the last game left (as a player starts it again
     * on the same phone), with the same device, and runs the scenario in the new game's class
     * loader.
     */
    static void playAgain(Class scenario) throws Exception {
        Common last = (Common) MIDletBridge.getMicroEmulator();
        java.lang.reflect.Field context = Common.class.getDeclaredField("emulatorContext");
        context.setAccessible(true);
        Common common = new Common((org.microemu.EmulatorContext) context.get(last));
        common.initParams(new ArrayList(Arrays.asList(new String[] {
                "--rms", "memory", "--resizableDevice", "320", "240", "GloftWALL"})),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.setRecordStoreManager(last.getRecordStoreManager());
        common.initMIDlet(true);
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        ((Runnable) loader.loadClass(scenario.getName()).newInstance()).run();
    }

    /**
     * Ends the game the last play started, as the device ends a MIDlet (destroyApp), so that its
     * frame loop does not run on into the next test.
     */
    static void end() throws Exception {
        javax.microedition.midlet.MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet != null) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
    }
}
