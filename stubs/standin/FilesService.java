// Stand-in for the MORANGE server (not part of the client): used by the tests and by the README start command.
package standin;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Services 6 and 16/6, the file storage (client classes FileMessage and FileItem), on real folders:
 * <ul>
 * <li>location 1, each user's own storage ("MoSpace"): DATA/mospace/&lt;user&gt;/ with a quota (10 MB unless
 * {@link #setQuota}). Its entries have ids without '/' or ':' (the client tells the locations apart by that): "." is
 * the root, other ids are the relative path with '%', '/' and ':' escaped as %25, %2F, %3A.</li>
 * <li>location 2, the shared "PC" folder: DATA/shared/, the same for every user. Its entries are paths
 * "PC:/dir/file", the root is "PC:".</li>
 * </ul>
 * Without a data directory both live in a temporary directory. Body C→S: str8 command | str16 arg* | raw data;
 * S→C: str8 command | result; on type 16 both are prefixed with i32 6.
 */
public final class FilesService implements Service {
    static final int TYPE = 6;
    static final int WRAPPER = 16;
    /** Root name of location 2. */
    public static final String SHARED_ROOT = "PC:";
    public static final long DEFAULT_QUOTA = 10L * 1024 * 1024;

    /** get/getPartial/touch/append status codes (FileMessage.statusMessages). */
    static final int OK = 0, INVALID = 1, NOT_FOUND = 2, DENIED = 3, FAILED = 4, QUOTA = 5;

    private static final String IMAGES = ".jpg|.jpeg|.bmp|.tif|.gif|.png|";

    private final File base;
    /** user name → Long quota in bytes */
    private final Hashtable quotas = new Hashtable();

    private FilesService(File base) {
        this.base = base;
    }

    /** Registers the service for types 6 and 16 on the server; folders under its data dir, or a temp dir. */
    public static FilesService install(Server server) {
        File dir = server.getDataDir();
        if (dir == null) {
            try {
                dir = Files.createTempDirectory("standin-files").toFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        FilesService s = new FilesService(dir);
        server.register(TYPE, s);
        server.register(WRAPPER, s);
        return s;
    }

    /** The user's own storage folder (location 1). */
    public File ownFolder(String user) {
        File f = new File(new File(base, "mospace"), user.trim().toLowerCase());
        f.mkdirs();
        return f;
    }

    /** The shared folder (location 2, "PC:"). */
    public File sharedFolder() {
        File f = new File(base, "shared");
        f.mkdirs();
        return f;
    }

    public void setQuota(String user, long bytes) {
        quotas.put(user.trim().toLowerCase(), new Long(bytes));
    }

    long quota(String user) {
        Long q = (Long) quotas.get(user);
        return q == null ? DEFAULT_QUOTA : q.longValue();
    }

    public void handle(Session session, Packet p) throws IOException {
        Wire.Reader r = p.reader();
        int location = 1;
        if (p.type == WRAPPER) {
            if (r.i32() != TYPE) {
                return;
            }
            location = 2;
        }
        String cmd = r.str8();
        Vector args = new Vector();
        byte[] data = null;
        while (r.available() > 0) {
            args.addElement(r.str16());
            if (cmd.equals("append") && args.size() == 2) {
                data = r.rest();
            }
        }
        String user = session.user().name;
        Wire.Writer w = new Wire.Writer();
        if (location == 2) {
            w.i32(TYPE);
        }
        w.str8(cmd);
        if (cmd.equals("ls -root")) {
            w.gz0();
            if (location == 1) {
                w.str8(".").str8(user).str8("").str16("");
            } else {
                w.str8(SHARED_ROOT).str8("").str8("").str16(SHARED_ROOT);
            }
        } else if (cmd.equals("quota")) {
            long q = quota(user);
            long used = used(ownFolder(user));
            w.i32(clip(q)).i32(clip(used)).i32(count(ownFolder(user))).i32(clip(Math.max(0, q - used)));
        } else if (cmd.equals("ls")) {
            w.gz0();
            list(user, location, arg(args, 0), w);
        } else if (cmd.equals("get -c")) {
            get(resolve(user, location, arg(args, 0)), num(arg(args, 1)), num(arg(args, 2)), w);
        } else if (cmd.equals("getPartial")) {
            getPartial(resolve(user, location, arg(args, 0)), num(arg(args, 1)), num(arg(args, 2)), w);
        } else if (cmd.equals("rm -rf")) {
            File f = resolve(user, location, arg(args, 0));
            if (location == 1 && f != null && !isRoot(user, f)) {
                delete(f);
            }
            return;
        } else if (cmd.equals("touch -createParentAtRoot")) {
            touch(user, args, w);
        } else if (cmd.equals("append")) {
            w.u8(append(user, location, arg(args, 0), data));
        } else {
            session.server().log("files: unknown command " + cmd);
            w.u8(INVALID);
        }
        session.reply(p, w.toByteArray());
    }

    public void loggedIn(Session session) {
    }

    // ---------------------------------------------------------------- commands

    private void list(String user, int location, String id, Wire.Writer w) {
        File dir = resolve(user, location, id);
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            w.str8(idOf(user, location, f)).u8(f.isDirectory() ? 1 : 0).i32((int) (f.lastModified() / 1000))
                    .i32(f.isDirectory() ? 0 : clip(f.length())).str16(f.getName()).str8(id);
        }
    }

    private static void get(File f, int width, int height, Wire.Writer w) throws IOException {
        if (f == null || !f.isFile()) {
            w.u8(f != null && f.isDirectory() ? INVALID : NOT_FOUND);
            return;
        }
        byte[] content = Files.readAllBytes(f.toPath());
        if (matches(f.getName(), IMAGES)) {
            content = scaled(content, width, height);
            if (content == null) {
                w.u8(INVALID);
                return;
            }
        }
        w.u8(OK).gz0().bytes(content);
    }

    private static void getPartial(File f, int offset, int max, Wire.Writer w) throws IOException {
        if (f == null || !f.isFile()) {
            w.u8(NOT_FOUND);
            return;
        }
        RandomAccessFile in = new RandomAccessFile(f, "r");
        try {
            long n = Math.max(0, Math.min(max, in.length() - offset));
            byte[] chunk = new byte[(int) n];
            in.seek(offset);
            in.readFully(chunk);
            w.u8(OK).gz0().bytes(chunk);
        } finally {
            in.close();
        }
    }

    /** args: user name, folder at the user's root (".pic"), file name; answers status and the new file's id. */
    private void touch(String user, Vector args, Wire.Writer w) throws IOException {
        File root = ownFolder(user);
        String folder = arg(args, 1);
        String name = arg(args, 2);
        if (!user.equalsIgnoreCase(arg(args, 0))) {
            w.u8(DENIED).str8("");
            return;
        }
        File f = inside(root, folder.length() == 0 ? name : folder + "/" + name);
        if (f == null || name.length() == 0) {
            w.u8(INVALID).str8("");
            return;
        }
        if (used(root) >= quota(user)) {
            w.u8(QUOTA).str8("");
            return;
        }
        f.getParentFile().mkdirs();
        if (!f.exists() && !f.createNewFile()) {
            w.u8(FAILED).str8("");
            return;
        }
        w.u8(OK).str8(idOf(user, 1, f));
    }

    private int append(String user, int location, String id, byte[] data) throws IOException {
        File f = resolve(user, location, id);
        if (f == null || !f.isFile()) {
            return NOT_FOUND;
        }
        if (data == null) {
            data = new byte[0];
        }
        if (location == 1 && used(ownFolder(user)) + data.length > quota(user)) {
            return QUOTA;
        }
        FileOutputStream out = new FileOutputStream(f, true);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        return OK;
    }

    // ---------------------------------------------------------------- paths

    /** The file an id (location 1) or path (location 2) names, or null when it is outside the location. */
    private File resolve(String user, int location, String id) {
        if (location == 1) {
            return ".".equals(id) ? ownFolder(user) : inside(ownFolder(user), unescape(id));
        }
        if (!id.startsWith(SHARED_ROOT)) {
            return null;
        }
        return inside(sharedFolder(), id.substring(SHARED_ROOT.length()));
    }

    private String idOf(String user, int location, File f) {
        File root = location == 1 ? ownFolder(user) : sharedFolder();
        String rel = root.toURI().relativize(f.toURI()).getPath();
        if (rel.endsWith("/")) {
            rel = rel.substring(0, rel.length() - 1);
        }
        return location == 1 ? (rel.length() == 0 ? "." : escape(rel)) : SHARED_ROOT + "/" + rel;
    }

    private boolean isRoot(String user, File f) {
        return f.equals(ownFolder(user)) || f.equals(sharedFolder());
    }

    private static File inside(File root, String rel) {
        try {
            File f = new File(root, rel).getCanonicalFile();
            String r = root.getCanonicalPath();
            return f.getPath().equals(r) || f.getPath().startsWith(r + File.separator) ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    static String escape(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append(c == '%' ? "%25" : c == '/' ? "%2F" : c == ':' ? "%3A" : String.valueOf(c));
        }
        return sb.toString();
    }

    static String unescape(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static long used(File f) {
        if (f.isFile()) {
            return f.length();
        }
        long n = 0;
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            n += used(files[i]);
        }
        return n;
    }

    private static int count(File f) {
        if (f.isFile()) {
            return 1;
        }
        int n = 0;
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            n += count(files[i]);
        }
        return n;
    }

    private static void delete(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        f.delete();
    }

    // ---------------------------------------------------------------- helpers

    /** An image scaled down to fit width × height (never up), as PNG; null if it cannot be decoded. */
    static byte[] scaled(byte[] content, int width, int height) throws IOException {
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(content));
        if (src == null) {
            return null;
        }
        double s = 1;
        if (width > 0 && height > 0) {
            s = Math.min(1, Math.min((double) width / src.getWidth(), (double) height / src.getHeight()));
        }
        int w = Math.max(1, (int) Math.round(src.getWidth() * s));
        int h = Math.max(1, (int) Math.round(src.getHeight() * s));
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(dst, "png", out);
        return out.toByteArray();
    }

    private static boolean matches(String name, String exts) {
        String n = name.toLowerCase();
        int dot = n.lastIndexOf('.');
        return dot >= 0 && exts.indexOf(n.substring(dot) + "|") >= 0;
    }

    private static String arg(Vector args, int i) {
        return i < args.size() ? (String) args.elementAt(i) : "";
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int clip(long v) {
        return (int) Math.min(Integer.MAX_VALUE, v);
    }
}
