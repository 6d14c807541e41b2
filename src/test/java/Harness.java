import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the MIDlet DoomRPG headless in MicroEmulator, with its own MIDlet class loader and an
 * in-memory record store, the way org.microemu.app.Headless does, and runs a test's scenario
 * (a public static method of the test class) through that loader, so it sees the game's statics.
 */
public final class Harness {
    private static MIDlet running;

    /**
     * Runs the scenario in a freshly started game.
     */
    public static void run(Class test, String scenario) throws Throwable {
        start(null);
        invoke(test, scenario);
    }

    /**
     * Starts the game again over the record store of the one running now.
     */
    public static void restart() throws Exception {
        start(MIDletBridge.getRecordStoreManager());
    }

    private static void start(RecordStoreManager store) throws Exception {
        // On the first run there is no context. Otherwise the old MIDlet is destroyed before a
        // second emulator starts.
        MIDletContext context = running == null ? null : MIDletBridge.getMIDletContext(running);
        if (context != null) {
            context.getMIDletAccess().destroyApp(true);
        }
        Headless headless = new Headless();
        // The emulator is read from Headless by reflection, so this depends on that field's name.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(headless);
        ArrayList params = new ArrayList();
        params.add("--rms");
        params.add("memory");
        params.add("DoomRPG");
        emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // This comes after initParams so that it replaces the fresh "--rms memory" store with the
        // old one on a restart.
        if (store != null) {
            emulator.setRecordStoreManager(store);
        }
        MIDlet previous = running;
        emulator.initMIDlet(true);
        // The loop polls for up to 500 × 10 ms, five seconds, for a new MIDlet. If none appears,
        // running stays the previous one and no error is raised.
        for (int i = 0; i < 500 && (running = MIDletBridge.getCurrentMIDlet()) == previous; ++i) {
            Thread.sleep(10);
        }
    }

    /**
     * Whether the emulator has let go of the running MIDlet, as it does once the MIDlet calls
     * notifyDestroyed; waits up to three seconds for it.
     */
    public static boolean destroyed() throws InterruptedException {
        for (int i = 0; i < 300 && MIDletBridge.getMIDletContext(running) != null; ++i) {
            Thread.sleep(10);
        }
        return MIDletBridge.getMIDletContext(running) == null;
    }

    /**
     * Runs the scenario in the game running now.
     */
    public static void invoke(Class test, String scenario) throws Throwable {
        try {
            // The test class is loaded again through the MIDlet's loader, so the scenario's
            // statics are the game's. Its own failure is rethrown in place of the reflective
            // wrapper.
            running.getClass().getClassLoader().loadClass(test.getName()).getMethod(scenario).invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
