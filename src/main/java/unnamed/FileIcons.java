/*
 * Declares nine shared icon keys as plain Object instances and, when the class is first loaded,
 * registers each one with an image resource path through the inherited register method. The keys
 * hold no data; only their object identity tells them apart. Any exception thrown during
 * registration is swallowed, so class initialization still completes.
 */
package unnamed;

public final class FileIcons extends Images {

    public static Object ICON_DEFAULT = new Object(),

                         ICON_DOC = new Object(),

                         ICON_XLS = new Object(),

                         ICON_TXT = new Object(),

                         ICON_IMG = new Object(),

                         ICON_MOSPACE = new Object(),

                         ICON_SHARED = new Object(),

                         ICON_COMPUTER = new Object(),

                         ICON_SNAPSHOT = new Object();

    static {
        // One try block wraps all nine calls, so the first failure skips every registration after
        // it, including the default icon, which is registered last.
        try {
            register(ICON_DOC, "/files/doc.png");
            register(ICON_XLS, "/files/xls.png");
            register(ICON_IMG, "/files/img.png");
            register(ICON_TXT, "/files/txt.png");
            register(ICON_SNAPSHOT, "/files/snapshot.png");
            register(ICON_MOSPACE, "/files/mospace.png");
            register(ICON_SHARED, "/files/shared.png");
            register(ICON_COMPUTER, "/files/computer.png");
            register(ICON_DEFAULT, "/files/_icon.png");
        } catch (Exception error) {
            // keep silence
        }
    }//end <static>

}//end FileIcons
