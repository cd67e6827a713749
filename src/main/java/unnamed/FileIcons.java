package unnamed;

public final class FileIcons extends Icons {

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
        try {
            load(ICON_DOC, "/files/doc.png");
            load(ICON_XLS, "/files/xls.png");
            load(ICON_IMG, "/files/img.png");
            load(ICON_TXT, "/files/txt.png");
            load(ICON_SNAPSHOT, "/files/snapshot.png");
            load(ICON_MOSPACE, "/files/mospace.png");
            load(ICON_SHARED, "/files/shared.png");
            load(ICON_COMPUTER, "/files/computer.png");
            load(ICON_DEFAULT, "/files/_icon.png");
        } catch (Exception error) {
            // keep silence
        }
    }//end <static>

}//end FileIcons
