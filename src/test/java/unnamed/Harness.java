package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Boots MicroEmulator's MIDlet context once per JVM (as org.microemu.app.Headless does) with the shipped JAD. */
final class Harness {
    static Common common;

    static synchronized void boot() throws IOException {
        if (common != null) {
            return;
        }
        EmulatorContext ctx = new EmulatorContext() {
            DisplayComponent dc = new NoUiDisplayComponent();
            InputMethod im = new J2SEInputMethod();
            DeviceDisplay dd = new J2SEDeviceDisplay(this);
            FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String n) { return Harness.class.getResourceAsStream(n); }
            public boolean platformRequest(String u) { return false; }
        };
        Common c = new Common(ctx) {
            {
                InputStream in = Harness.class.getResourceAsStream("/MORANGE.jad");
                try {
                    jad.read(in);
                } finally {
                    in.close();
                }
            }
        };
        c.setRecordStoreManager(new MemoryRecordStoreManager());
        c.initParams(new ArrayList(Arrays.asList("--logCallLocation", "false")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        common = c;
    }

    /** A fresh MIDlet instance with its own context, started as the emulator starts it. */
    static MIDlet start(Class midletClass) throws Exception {
        boot();
        MIDletBridge.setThreadMIDletContext(null);
        MIDlet m = (MIDlet) midletClass.newInstance();
        MIDletBridge.setThreadMIDletContext(null);
        MIDletBridge.setCurrentMIDlet(m);
        MIDletBridge.getMIDletAccess(m).startApp();
        return m;
    }

    /** Waits up to ms for the condition, polling: the emulator runs screens on its own threads. */
    static boolean waitFor(long ms, Cond c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (c.ok()) {
                return true;
            }
            Thread.sleep(50);
        }
        return c.ok();
    }

    interface Cond {
        boolean ok() throws Exception;
    }
}
