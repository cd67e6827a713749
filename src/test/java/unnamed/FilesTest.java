package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import Main.MORANGE;
import standin.FilesService;
import standin.Packet;
import standin.Service;
import standin.Session;

/** The Files component (ServerFileBrowser and friends) against the stand-in's services 6 and 16/6 on real folders. */
public class FilesTest {
    static final String USER = "alice@mail.example";
    static MORANGE m;
    /**
     * The real service, kept for direct folder and quota access after the wrapper replaces it in
     * the server.
     */
    static FilesService files;
    /**
     * Temporary directory backing the phone's file system; downloads land under root/Downloads
     * inside it.
     */
    static File phone;
    static File own;
    static File shared;
    /** the offset of each getPartial the client sent, in order */
    static final Vector partials = new Vector();

    @BeforeClass
    public static void start() throws Exception {
        // JSR-75 FileConnection as run.sh registers it, before the component looks for it
        phone = Files.createTempDirectory("phone").toFile();
        // The download tests open root/ then Downloads/, so this folder must exist before the
        // browser lists it.
        new File(phone, "root/Downloads").mkdirs();
        Map p = new HashMap();
        p.put("fsRoot", phone.getAbsolutePath());
        // Registered before login so the component finds a file system when it first looks for
        // one.
        new org.microemu.cldc.file.FileSystem().registerImplementation(p);

        // Fetched before register(6, ...) below, which replaces the entry with the recording
        // wrapper.
        files = (FilesService) Harness.server().getService(6);
        own = files.ownFolder(USER);
        shared = files.sharedFolder();
        // "Hello from MoSpace.\n" is 20 bytes, the size the email attachment tests expect for
        // notes.txt.
        write(new File(own, "notes.txt"), "Hello from MoSpace.\n");
        // "Inside docs.\n" is 13 bytes, the size expected for the docs/readme.txt attachment.
        write(new File(own, "docs/readme.txt"), "Inside docs.\n");
        write(new File(shared, "photos/note.txt"), "shared\n");
        final Service real = files;
        Harness.server().register(6, new Service() {
            public void handle(Session s, Packet pk) throws IOException {
                // The first str8 of each packet is the request name; argAt opens its own reader,
                // so this read does not consume the arguments that follow.
                if ("getPartial".equals(pk.reader().str8())) {
                    // Argument 1 of a getPartial request is recorded as the requested offset, in
                    // order of arrival.
                    partials.addElement(argAt(pk, 1));
                }
                // Every packet, recorded or not, is passed on unchanged, so the client sees the
                // real service's replies.
                real.handle(s, pk);
            }

            public void loggedIn(Session s) {
            }
        });
        m = Harness.startLoggedIn(USER, "secret");
    }

    /**
     * Skips the str8 request name, then reads n + 1 str16 values and returns the last, so n = 1
     * gives the second argument.
     */
    static String argAt(Packet pk, int n) {
        standin.Wire.Reader r = pk.reader();
        r.str8();
        String a = null;
        for (int i = 0; i <= n; i++) {
            a = r.str16();
        }
        return a;
    }

    static void write(File f, String text) throws IOException {
        // Creates missing parents so nested paths such as docs/readme.txt or photos/note.txt can
        // be written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- helpers

    /** Shows Files at its top level, as the carousel entry does, and waits for both locations. */
    static ServerFileBrowser top() throws Exception {
        // A single shared instance, so any state left by one test (folder, flags) is seen by the
        // next.
        final ServerFileBrowser fb = ServerFileBrowser.getInstance();
        // onItemAction(null) opens Files only when it is not already showing.
        if (!fb.isCurrent()) {
            fb.onItemAction(null);
            waitForScreen(ServerFileBrowser.class);
        }
        // Tests leave the browser in subfolders, so each starts again from the top-level listing.
        run(fb, "Goto root");
        waitForEntry(fb, "MoSpace");
        waitForEntry(fb, FilesService.SHARED_ROOT);
        return fb;
    }

    static FileItem entry(ServerFileBrowser fb, String name) {
        // Locking the Vector takes the same monitor its own methods use, so no other Vector call
        // can change the list during the scan.
        synchronized (fb.widgets) {
            for (int i = 0; i < fb.widgets.size(); i++) {
                Object o = fb.widgets.elementAt(i);
                // getString((byte) 1) is compared as the shown name; the first match is returned.
                if (o instanceof FileItem && name.equals(((FileItem) o).getString((byte) 1))) {
                    return (FileItem) o;
                }
            }
        }
        return null;
    }

    /**
     * Builds a diagnostic such as "notes.txt+,docs-," where + marks entries also in matchingItems;
     * it casts every widget to FileItem.
     */
    static String names(ServerFileBrowser fb) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < fb.widgets.size(); i++) {
            sb.append(((FileItem) fb.widgets.elementAt(i)).getString((byte) 1)).append(fb.matchingItems.contains(fb.widgets.elementAt(i)) ? "+" : "-").append(',');
        }
        return sb.toString();
    }

    static FileItem waitForEntry(final ServerFileBrowser fb, final String name) throws Exception {
        // An entry counts only when it is both listed and in matchingItems; on timeout the message
        // shows the title, the listing and the current screen.
        assertTrue("no entry " + name + " in " + fb.title + " " + names(fb) + " on " + BaseScreen.canvas.currentScreen, Harness.waitFor(8000, new Harness.Cond() {
            public boolean ok() {
                return entry(fb, name) != null && fb.matchingItems.contains(entry(fb, name));
            }
        }));
        return entry(fb, name);
    }

    /** Selects the named entry and presses the select key on it. */
    static void open(ServerFileBrowser fb, String name) throws Exception {
        select(fb, waitForEntry(fb, name));
        Harness.key(-5);
    }

    /** Selects the item once the list has settled (a layout pass keeps the selection it started with). */
    static void select(final SmartView v, final Widget item) throws Exception {
        // Each poll selects again and checks after 200 ms, so a selection reset by a layout pass
        // is redone until it holds or 8 seconds pass.
        assertTrue(Harness.waitFor(8000, new Harness.Cond() {
            public boolean ok() throws Exception {
                v.selectItem(item);
                Thread.sleep(200);
                return v.getSelectedItem() == item;
            }
        }));
    }

    /** Runs the screen's command with that label, as its menu does. */
    static void run(SmartView screen, String label) {
        // The first command whose label matches is run, with the shared canvas as the displayable;
        // no match throws AssertionError.
        Vector cmds = screen.getCommands();
        for (int i = 0; i < cmds.size(); i++) {
            Command c = (Command) cmds.elementAt(i);
            if (label.equals(c.getLabel())) {
                screen.commandAction(c, BaseScreen.canvas);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    static BaseScreen waitForScreen(final Class c) throws Exception {
        assertTrue("no " + c.getSimpleName(), Harness.waitFor(8000, new Harness.Cond() {
            public boolean ok() {
                return c.isInstance(BaseScreen.canvas.currentScreen);
            }
        }));
        // Reads the current screen again after the wait, so this is whatever is showing at return.
        return BaseScreen.canvas.currentScreen;
    }

    /** Presses select on the screen's message box and waits until it is gone. */
    static void close(final BaseScreen s) throws Exception {
        Harness.key(-5);
        assertTrue(Harness.waitFor(8000, new Harness.Cond() {
            public boolean ok() {
                // The message box is gone once the screen's menu field is null.
                return s.menu == null;
            }
        }));
    }

    static String menuText(BaseScreen s, String title) throws Exception {
        // Waits up to 8 seconds for a menu with that title and returns its message text.
        return Harness.waitForMenu(s, title, 8000).message;
    }

    // ---------------------------------------------------------------- tests

    @Test
    public void browsesOwnStorageAndSharedFoldersUpAndBack() throws Exception {
        ServerFileBrowser fb = top();
        open(fb, "MoSpace");
        waitForEntry(fb, "notes.txt");
        open(fb, "docs");
        waitForEntry(fb, "readme.txt");
        assertEquals("MoSpace/docs", fb.title);
        open(fb, "..");
        waitForEntry(fb, "notes.txt");
        // Written after the folder was listed, so it appears only once Refresh list fetches the
        // listing again.
        write(new File(own, "later.txt"), "new");
        run(fb, "Refresh list");
        waitForEntry(fb, "later.txt");
        // Every listed entry should be matching, so both counts are equal.
        assertEquals(fb.widgets.size(), fb.matchingItems.size()); // the count is of the listed entries only
        run(fb, "Goto root");
        open(fb, FilesService.SHARED_ROOT);
        open(fb, "photos");
        waitForEntry(fb, "note.txt");
        assertEquals("PC:/photos", fb.title);
        open(fb, "..");
        waitForEntry(fb, "photos");
    }

    @Test
    public void propertiesShowTheQuotaAndFreeSpace() throws Exception {
        ServerFileBrowser fb = top();
        // Computed from the folder's current size, including files earlier tests left behind.
        long free = FilesService.DEFAULT_QUOTA - used(own);
        // The entry shows whole kilobytes by integer division, e.g. 1234567 bytes free gives
        // "1234KB free".
        assertEquals(free / 1000 + "KB free", waitForEntry(fb, "MoSpace").getTextAt(1));
        select(fb, entry(fb, "MoSpace"));
        run(fb, "Properties");
        String text = menuText(fb, "Properties");
        assertTrue(text, text.indexOf("Free space: " + free + " bytes") >= 0);
        assertTrue(text, text.indexOf("Owner: Yourself") >= 0);
        close(fb);
    }

    @Test
    public void viewsTextAndImagesScaledToTheScreen() throws Exception {
        // An 800x600 image has a 4:3 ratio; the expected width is min(screenWidth, screenHeight *
        // 4 / 3), e.g. a 240x320 screen gives min(240, 426) = 240, within 1 pixel.
        BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(img, "png", new File(own, "wide.png"));
        ServerFileBrowser fb = top();
        open(fb, "MoSpace");
        open(fb, "notes.txt");
        ItemMenuForm form = (ItemMenuForm) waitForScreen(ItemMenuForm.class);
        // The text viewer's first widget holds the file's whole content.
        assertEquals("Hello from MoSpace.\n", ((PlainTextItem) form.widgets.elementAt(0)).displayText);
        form.goBack();
        open(fb, "wide.png");
        form = (ItemMenuForm) waitForScreen(ItemMenuForm.class);
        Image shown = ((ImageItem) form.widgets.elementAt(0)).image;
        assertEquals(Math.min(BaseScreen.screenWidth, BaseScreen.screenHeight * 4 / 3), shown.getWidth(), 1);
        assertTrue(shown.getHeight() <= BaseScreen.screenHeight);
        form.goBack();
    }

    @Test
    public void downloadsToAPhoneFolderInChunksResumedAtEachOffset() throws Exception {
        // 900000 bytes from a Random seeded with 1, so the content is the same on every run.
        byte[] big = new byte[900000];
        new Random(1).nextBytes(big);
        Files.write(new File(own, "big.bin").toPath(), big);
        ServerFileBrowser fb = top();
        open(fb, "MoSpace");
        select(fb, waitForEntry(fb, "big.bin"));
        run(fb, "Download");
        FileBrowser local = (FileBrowser) waitForScreen(FileBrowser.class);
        assertEquals("Local Files", local.title);
        pick(local, "root/");
        pick(local, "Downloads/");
        // Cleared just before OK, so only this download's requests are compared below.
        partials.removeAllElements();
        run(local, "OK");
        File saved = new File(phone, "root/Downloads/big.bin");
        assertEquals("File saved at:\n/root/Downloads/", menuText(local, "Information"));
        assertArrayEquals(big, Files.readAllBytes(saved.toPath()));
        // Chunks of 400000 give offsets 0, 400000 and 800000, and a last request at 900000, the
        // file length.
        assertEquals("[0, 400000, 800000, 900000]", partials.toString());
        close(local);
        waitForScreen(ServerFileBrowser.class);
    }

    /** Waits for the Local Files entry and opens it. */
    static void pick(final FileBrowser local, final String name) throws Exception {
        // A one-element array carries the found widget out of the anonymous condition.
        final Widget[] found = new Widget[1];
        assertTrue("no local entry " + name, Harness.waitFor(8000, new Harness.Cond() {
            public boolean ok() {
                synchronized (local.widgets) {
                    for (int i = 0; i < local.widgets.size(); i++) {
                        Widget w = (Widget) local.widgets.elementAt(i);
                        // Local entries are matched by their data value, e.g. "root/".
                        if (name.equals(w.data)) {
                            found[0] = w;
                            return true;
                        }
                    }
                }
                return false;
            }
        }));
        select(local, found[0]);
        run(local, "Open");
        assertTrue("not in " + name, Harness.waitFor(8000, new Harness.Cond() {
            public boolean ok() {
                // Waits until the opened folder's name is part of the browser's path.
                return local.path.contains(name);
            }
        }));
    }

    @Test
    public void deletesAServerFileAfterConfirmation() throws Exception {
        File old = new File(own, "old.txt");
        write(old, "old");
        ServerFileBrowser fb = top();
        open(fb, "MoSpace");
        open(fb, "old.txt");
        ItemMenuForm form = (ItemMenuForm) waitForScreen(ItemMenuForm.class);
        run(form, "Delete");
        CommandPopup confirm = Harness.waitForMenu(form, "Confirmation", 8000);
        // Answers yes on the confirmation as its menu would.
        form.commandAction(confirm.yesItem, BaseScreen.canvas);
        assertTrue(Harness.waitFor(8000, new Harness.Cond() {
            public boolean ok() {
                return !old.exists();
            }
        }));
        // Checked once the file is gone on disk; the listing must no longer contain it.
        assertEquals(null, entry(fb, "old.txt"));
    }

    @Test
    public void sendsAFileByEmailAndChoosesAnAttachment() throws Exception {
        ServerFileBrowser fb = top();
        open(fb, "MoSpace");
        open(fb, "docs");
        open(fb, "readme.txt");
        ItemMenuForm form = (ItemMenuForm) waitForScreen(ItemMenuForm.class);
        run(form, "Send by Email");
        ComposeEmailForm compose = (ComposeEmailForm) waitForScreen(ComposeEmailForm.class);
        // Each attachment reads "key name size", e.g. "docs%2Freadme.txt readme.txt 13": the path
        // with "/" percent-encoded, the name and 13 bytes.
        assertEquals("[docs%2Freadme.txt readme.txt 13]", attachments(compose));

        // Email's "Add attachment" opens Files as a chooser, in the folder open last
        run(compose, "Add attachment");
        // The chooser opens in docs, where readme.txt was opened, and ".." leads up to notes.txt.
        waitForScreen(ServerFileBrowser.class);
        waitForEntry(fb, "readme.txt");
        open(fb, "..");
        select(fb, waitForEntry(fb, "notes.txt"));
        run(fb, "Select");
        waitForScreen(ComposeEmailForm.class);
        // The chosen file is appended after the first attachment, with its 20 bytes.
        assertEquals("[docs%2Freadme.txt readme.txt 13, notes.txt notes.txt 20]", attachments(compose));
        compose.goBack();
    }

    @Test
    public void sendsAFileByEmailFromTheListMenu() throws Exception {
        ServerFileBrowser fb = top();
        open(fb, "MoSpace");
        select(fb, waitForEntry(fb, "notes.txt"));
        run(fb, "Send by Email");
        ComposeEmailForm compose = (ComposeEmailForm) waitForScreen(ComposeEmailForm.class);
        assertEquals("[notes.txt notes.txt 20]", attachments(compose));
        compose.goBack();
    }

    /** Opens MoSpace with a file listed that is then deleted on the server. */
    static ServerFileBrowser listedThenGone(String name) throws Exception {
        // Deleted on disk after the listing arrives, so the client still shows an entry the server
        // no longer has.
        File gone = new File(own, name);
        write(gone, "soon gone");
        ServerFileBrowser fb = top();
        open(fb, "MoSpace");
        waitForEntry(fb, name);
        gone.delete();
        return fb;
    }

    /** Downloads the listed file to root/Downloads/ and returns the message shown at the end. */
    static String download(ServerFileBrowser fb, String name) throws Exception {
        select(fb, waitForEntry(fb, name));
        run(fb, "Download");
        FileBrowser local = (FileBrowser) waitForScreen(FileBrowser.class);
        pick(local, "root/");
        pick(local, "Downloads/");
        run(local, "OK");
        // The message is read before close(), which waits for the box to go away.
        String text = menuText(local, "Information");
        close(local);
        waitForScreen(ServerFileBrowser.class);
        return text;
    }

    @Test
    public void aDownloadOfAFileGoneFromTheServerFails() throws Exception {
        ServerFileBrowser fb = listedThenGone("gone.bin");
        assertEquals("Saving failed.", download(fb, "gone.bin"));
    }

    @Test
    public void downloadsAfterACancelledOpening() throws Exception {
        ServerFileBrowser fb = top();
        open(fb, "MoSpace");
        waitForEntry(fb, "notes.txt");
        // Reset in finally because the browser instance is shared with the other tests.
        fb.cancelled = true; // what Cancel on the "Opening" progress leaves behind
        try {
            assertEquals("File saved at:\n/root/Downloads/", download(fb, "notes.txt"));
        } finally {
            fb.cancelled = false;
        }
    }

    static String attachments(ComposeEmailForm compose) throws Exception {
        // The attachments field is private, so it is read by reflection; a null list yields "[]".
        Field f = ComposeEmailForm.class.getDeclaredField("attachments");
        f.setAccessible(true);
        Vector v = (Vector) f.get(compose);
        Vector r = new Vector();
        for (int i = 0; v != null && i < v.size(); i++) {
            EmailAttachment a = (EmailAttachment) v.elementAt(i);
            // Formats each attachment as getString(0), getString(1) and getInt(0), separated by
            // spaces.
            r.addElement(a.getString((byte) 0) + " " + a.getString((byte) 1) + " " + a.getInt((byte) 0));
        }
        return r.toString();
    }

    @Test
    public void showsTheHelpText() throws Exception {
        ServerFileBrowser fb = top();
        run(fb, "Help");
        ResourceTextScreen help = (ResourceTextScreen) waitForScreen(ResourceTextScreen.class);
        assertEquals("Help [Files]", help.title);
        assertTrue(((PlainTextItem) help.widgets.elementAt(0)).displayText.startsWith("Files lets you browse"));
        help.goBack();
    }

    @Test
    public void uploadsASnapshotIntoThePicFolderWithinTheQuota() throws Exception {
        ServerFileBrowser fb = top();
        byte[] jpeg = "snapshot bytes".getBytes(StandardCharsets.UTF_8);
        // Calls the snapshot callback directly with 14 bytes of data and null as the second
        // argument.
        fb.onPictureTaken(jpeg, null);
        assertEquals("File uploaded to .pic folder.", menuText(fb, "Information"));
        // .pic must hold exactly one file, a .jpg with the sent bytes.
        File[] pics = new File(own, ".pic").listFiles();
        assertEquals(1, pics.length);
        assertTrue(pics[0].getName().endsWith(".jpg"));
        assertArrayEquals(jpeg, Files.readAllBytes(pics[0].toPath()));
        close(fb);

        // quota exceeded: the file is made but the data refused
        files.setQuota(USER, used(own) + 5);
        try {
            fb.onPictureTaken(jpeg, null);
            assertEquals("Uploading failed.", menuText(fb, "Error"));
            close(fb);
        } finally {
            // Restored in finally so later tests in the shared folder are not refused.
            files.setQuota(USER, FilesService.DEFAULT_QUOTA);
        }
        // Still 14 bytes in total: the refused upload left its file but added no data to it.
        assertEquals(jpeg.length, used(new File(own, ".pic")));
    }

    @Test
    public void aFileGoneFromTheServerCannotBeOpened() throws Exception {
        ServerFileBrowser fb = listedThenGone("gone.txt");
        open(fb, "gone.txt");
        assertEquals("Cannot open file.", menuText(fb, "Error"));
        close(fb);
    }

    /**
     * Sums file lengths recursively; a directory adds nothing itself, and a plain file has no
     * listing, so the loop is skipped for it.
     */
    static long used(File f) {
        long n = f.isFile() ? f.length() : 0;
        File[] list = f.listFiles();
        for (int i = 0; list != null && i < list.length; i++) {
            n += used(list[i]);
        }
        return n;
    }
}
