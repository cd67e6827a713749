package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import Main.MORANGE;
import standin.Server;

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
    /**
     * Set only at the end of a boot that succeeds, so it doubles as the once-per-JVM flag; a boot
     * that throws leaves it null, and the next call tries again from the start.
     */
    static Common common;

    /**
     * Synchronized and guarded by common, so test classes that call it from different threads
     * still share one emulator setup.
     */
    static synchronized void boot() throws IOException {
        if (common != null) {
            return;
        }
        // Pairs a display component that draws nowhere with the J2SE input method, display and
        // font manager. Resources resolve through this class's loader, so the JAD and app
        // resources come from the test classpath. platformRequest turns down every request by
        // returning false.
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
                // Runs as an instance initializer, after Common's constructor, so jad already
                // holds the JAD's parameters when initParams reads them below; the finally closes
                // the stream even when reading fails.
                InputStream in = Harness.class.getResourceAsStream("/MORANGE.jad");
                try {
                    jad.read(in);
                } finally {
                    in.close();
                }
            }
        };
        // Record stores live only in memory, so each JVM run starts with empty stores and writes
        // nothing to disk.
        c.setRecordStoreManager(new MemoryRecordStoreManager());
        c.initParams(new ArrayList(Arrays.asList("--logCallLocation", "false")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        common = c;
    }

    /** A fresh MIDlet instance with its own context, started as the emulator starts it. */
    static MIDlet start(Class midletClass) throws Exception {
        boot();
        // The thread's MIDlet context is reset to null before the constructor runs and again after
        // it, so neither the new instance nor later calls on this thread pick up a context left
        // from an earlier start.
        MIDletBridge.setThreadMIDletContext(null);
        MIDlet m = (MIDlet) midletClass.newInstance();
        MIDletBridge.setThreadMIDletContext(null);
        MIDletBridge.setCurrentMIDlet(m);
        // startApp is reached through the MIDlet's access object, the same path the emulator uses
        // to start a MIDlet.
        MIDletBridge.getMIDletAccess(m).startApp();
        return m;
    }

    static Server server;

    /** The stand-in server on 127.0.0.1:4018 and :8080, where the JAD's SERVER points. */
    static synchronized Server server() throws IOException {
        if (server == null) {
            server = new Server(null);
            server.start(4018, 8080);
        }
        return server;
    }

    /** Starts MORANGE against the stand-in server, closes the network test result and waits for the welcome menu. */
    static MORANGE startToWelcome() throws Exception {
        server();
        final MORANGE m = (MORANGE) start(MORANGE.class);
        // The first menu, the network test result, comes up only after start-up checks, so it gets
        // the longer 60 s; key -5 closes it, and the Welcome menu follows.
        waitForMenu(m.navigator, "Testing Results", 60000);
        key(-5);
        waitForMenu(m.navigator, "Welcome", 30000);
        return m;
    }

    /** Starts MORANGE and logs the user in (created on the stand-in server first), as the login form does. */
    static MORANGE startLoggedIn(final String user, String password) throws Exception {
        // The account is created only when it is missing, because test classes in one JVM share
        // the server; a second login with the same user reuses the account.
        if (server().getUser(user) == null) {
            server().createUser(user, password);
        }
        final MORANGE m = startToWelcome();
        m.login(user, password);
        // login returns before the network exchange ends, so this polls until the network
        // manager's state is 1 and userName holds the user, and fails after 60 s.
        if (!waitFor(60000, new Cond() {
            public boolean ok() {
                return m.networkManager.state == 1 && user.equals(m.userName);
            }
        })) {
            throw new AssertionError("not logged in as " + user);
        }
        return m;
    }

    /** Presses and releases a key on the emulator's event thread, where the emulator delivers keys. */
    static void key(final int code) throws Exception {
        // The display access of the current MIDlet is looked up on the calling thread. Press and
        // release then run back to back in one event-thread task, so no other event comes between
        // them.
        final org.microemu.DisplayAccess da = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        ui(new Runnable() {
            public void run() {
                da.keyPressed(code);
                da.keyReleased(code);
            }
        });
    }

    /** Runs r on the emulator's event thread and waits for it. */
    static void ui(final Runnable r) throws Exception {
        // A one-element array serves as a flag the inner classes can set and the poll can read. It
        // is set in a finally, so an exception in r still ends the wait.
        final boolean[] done = new boolean[1];
        MORANGE.instance.display.callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } finally {
                    done[0] = true;
                }
            }
        });
        // Waits at most 10 s for the task; the result of waitFor is not checked here.
        waitFor(10000, new Cond() {
            public boolean ok() {
                return done[0];
            }
        });
    }

    /**
     * Polls the screen's menu field until a popup with this exact title is showing. When none
     * appears in time, the error names the screen and the title it shows instead, if it shows one.
     */
    static CommandPopup waitForMenu(final BaseScreen screen, final String title, long ms) throws Exception {
        if (!waitFor(ms, new Cond() {
            public boolean ok() {
                CommandPopup p = screen.menu;
                return p != null && title.equals(p.title);
            }
        })) {
            throw new AssertionError("no menu \"" + title + "\" on " + screen + (screen.menu == null ? "" : ", but \"" + screen.menu.title + "\""));
        }
        return screen.menu;
    }

    /** Waits up to ms for the condition, polling: the emulator runs screens on its own threads. */
    static boolean waitFor(long ms, Cond c) throws Exception {
        // Polls every 50 ms until the deadline, then checks once more, so a condition that turns
        // true during the last sleep still counts. With ms of 0 the loop never runs and only that
        // final check decides.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (c.ok()) {
                return true;
            }
            Thread.sleep(50);
        }
        return c.ok();
    }

    /**
     * ok may throw, so a condition can do work such as painting or reflection while it polls.
     */
    interface Cond {
        boolean ok() throws Exception;
    }
}
