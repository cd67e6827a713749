package unnamed;

public final class FileApiLoader {

    public static boolean isSupported() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    public static LocalFileSaver createLocalFileSaver() {
        try {
            // The implementation is loaded by name so it is only touched when the file API exists
            Class clazz = Class.forName("javax.microedition.io.file.FileConnection");
            // FileConnection is probed first, so devices without the file API throw here and get
            // null before FileBrowser is ever loaded.
            clazz = Class.forName("unnamed.FileBrowser");
            return (LocalFileSaver) clazz.newInstance();
        } catch (Throwable e) {}
        return null;
    }
}
