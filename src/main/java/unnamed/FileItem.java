/*
 * Models one entry of a file listing that is read from a binary stream and shown as a list row.
 * readFromStream fills the fields in a fixed order, and setText stores the name and picks a type
 * icon from its extension. Folder state is a bit in byte field 0, and ownership depends on string
 * 3 being ".". An empty string 2 marks an entry shown with two lines and a location or owner icon.
 * compareRank orders entries for display and checks ServerFileBrowser.shareEntry by identity.
 */
package unnamed;

import Main.MORANGE;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class FileItem extends BaseItem {
    private static final byte ATTR_IS_FOLDER = 1;

    public FileItem() {
        super(ServerFileBrowser.getInstance());
    }

    // 1: documents, 2: pictures, 0: anything else
    public final int getCategory() {
        // The result depends only on the ending of string field 1, the name set by setText; for
        // example, "Notes.LOG" gives 1.
        if (matchesExtension(getString((byte) 1), ".txt|.doc|.ini|.log|.cpp|.h|.java|.html|.php|.asp|.jsp|.dsw|.dsp|")) {
            return 1;
        } else if (matchesExtension(getString((byte) 1), ".jpg|.jpeg|.bmp|.tif|.gif|.png")) {
            return 2;
        } else {
            return 0;
        }
    }

    public final boolean isFolder() {
        return (getByte((byte) 0) & ATTR_IS_FOLDER) != 0;
    }

    public final void readFromStream(InputStream is) {
        try {
            // The stream must carry fields in this order: string 0, the flag byte, int 1, int 0,
            // the name, then string 2. Any read error is only logged, and fields set before it
            // keep their values.
            setString((byte) 0, StringUtil.decode(IoUtil.readByteArray(is)));
            setByte((byte) 0, (byte) is.read());
            setInt((byte) 1, IoUtil.readInt(is));
            setInt((byte) 0, IoUtil.readInt(is));
            setText(StringUtil.decode(IoUtil.readShortBlock(is)));
            setString((byte) 2, StringUtil.decode(IoUtil.readByteArray(is)));
        } catch (Exception e) {
            MORANGE.instance.log.logLine("File.fromBytes: " + e);
        }
    }

    private static boolean matchesExtension(String name, String exts) {
        if (StringUtil.isEmpty(name)) return false;

        // Names are lowercased but tokens are not, so each extension must be listed in lower case.
        DelimitedTokenizer tk = new DelimitedTokenizer(exts, "|");
        while (tk.hasMoreElements()) {
            if (name.toLowerCase().endsWith(tk.nextToken())) {
                return true;
            }
        }
        return false;
    }

    public static Image iconForFileName(String name) {
        // .doc is tested before the document list so it gets its own icon rather than the generic
        // text one.
        if ((name = name.toLowerCase()).endsWith(".doc")) {
            return Images.get(FileIcons.ICON_DOC);
        } else if (name.endsWith(".xls")) {
            return Images.get(FileIcons.ICON_XLS);
        } else if (matchesExtension(name, ".txt|.doc|.ini|.log|.cpp|.h|.java|.html|.php|.asp|.jsp|.dsw|.dsp|")) {
            return Images.get(FileIcons.ICON_TXT);
        } else if (matchesExtension(name, ".jpg|.jpeg|.bmp|.tif|.gif|.png")) {
            return Images.get(FileIcons.ICON_IMG);
        } else {
            return Images.get(Images.fileIcon);
        }
    }

    public final void setText(String text) {
        setString((byte) 1, text);
        fileTypeIcon = iconForFileName(text);
    }

    public final String getTypeLabel() {
        return isFolder() ? Lang.translate("Folder") : Lang.translate("File");
    }

    private static final byte LOCATION_LOCAL = 1;
    private static final byte LOCATION_REMOTE = 2;
    private static final byte INT_FIELD_COUNT = 6;
    private static final byte STRING_FIELD_COUNT = 5;

    public final byte getLocationType() {
        String path = getString((byte) 0);
        // An indexOf result of 0 or -1 means the character is absent or only leading. For example,
        // "photos" is local, "C:\x" and "a/b" are remote, and an empty path is remote.
        if (!StringUtil.isEmpty(path) && path.indexOf('/') <= 0 && path.indexOf(':') <= 0) {
            return LOCATION_LOCAL;
        } else {
            return LOCATION_REMOTE;
        }
    }

    public final boolean isTogglable() {
        return !isFolder();
    }

    public final int compareRank(BaseItem itemA) {
        // Returning 1 places the share entry after the other item, while ".." returns -1 to come
        // first.
        if (this == ServerFileBrowser.shareEntry) {
            return 1;
        }
        if (getString((byte) 1).equals("..")) {
            return -1;
        }
        FileItem a = (FileItem) itemA;
        boolean isOwn = isOwnedByUser();
        boolean otherIsOwn = a.isOwnedByUser();
        if (isOwn != otherIsOwn) {
            return isOwn ? -1 : 1;
        }
        // LOCATION_LOCAL is 1 and LOCATION_REMOTE is 2, so local entries sort ahead of remote
        // ones.
        byte loc = getLocationType();
        byte otherLoc = a.getLocationType();
        if (loc != otherLoc) {
            return loc - otherLoc;
        }
        byte flags = getByte((byte) 0);
        byte otherFlags = a.getByte((byte) 0);
        if ((flags & ATTR_IS_FOLDER) != (otherFlags & ATTR_IS_FOLDER)) {
            // A folder against a file gives -(1-0) = -1, which puts folders before files; ties
            // fall through to a name comparison.
            return -((flags & ATTR_IS_FOLDER) - (otherFlags & ATTR_IS_FOLDER));
        }
        return StringUtil.compare(getString((byte) 1), a.getString((byte) 1));
    }

    /**
     * The indices used in this class stay within these counts: ints 0, 1 and 5 of six, and strings
     * 0 to 4 of five.
     */
    public final byte getIntFieldCount() {
        return INT_FIELD_COUNT;
    }

    public final byte getStringFieldCount() {
        return STRING_FIELD_COUNT;
    }

    public final boolean isOwnedByUser() {
        return StringUtil.equals(getString((byte) 3), ".");
    }

    public final String getOwnerName() {
        return isOwnedByUser() ? Lang.translate("Yourself") :
                StringUtil.isEmpty(getString((byte) 4)) ? StringUtil.lastSegment(getString((byte) 3)) : getString((byte) 4);
    }

    /**
     * Starts as the empty image and changes only through setText.
     */
    private Image fileTypeIcon = Images.emptyImage;

    public final Image getIcon() {
        if (this == ServerFileBrowser.shareEntry) {
            return Images.get(FileIcons.ICON_SNAPSHOT);
        }
        // An empty string 2 selects a location or ownership icon. Otherwise ".." and folders get
        // fixed icons, and files keep the icon chosen in setText.
        if (StringUtil.isEmpty(getString((byte) 2))) {
            if (getLocationType() == LOCATION_REMOTE) {
                return Images.get(FileIcons.ICON_COMPUTER);
            } else {
                return Images.get(isOwnedByUser() ? FileIcons.ICON_MOSPACE : FileIcons.ICON_SHARED);
            }
        } else {
            if (getString((byte) 1).equals("..")) {
                return Images.get(Images.upIcon);
            } else if (isFolder()) {
                return Images.get(Images.folderIcon);
            }
        }

        return fileTypeIcon;
    }

    public final String getTextAt(int lineIndex) {
        if (lineIndex == 0) {
            return this == ServerFileBrowser.shareEntry ? Lang.translate("Upload a picture") : getString((byte) 1);
        } else if (lineIndex == 1) {
            if (this == ServerFileBrowser.shareEntry) {
                return Lang.translate("Upload a snapshot to MoSpace");
            }
            if (isOwnedByUser()) {
                return getLocationType() == LOCATION_REMOTE ? Lang.translate("Your computer") :
                        getInt((byte) 5) / 1000 + "KB" + " " + Lang.translate("free");
            } else {
                return Lang.translate("Shared by") + " " + getString((byte) 4);
            }
        } else {
            return "";
        }
    }

    public final String getSuffixLabel() {
        return (isFolder() || this == ServerFileBrowser.shareEntry) ? "" :
                (IoUtil.toKilobytes(getInt((byte) 0)) + "KB");
    }

    public final byte getByteFieldCount() {
        return 1;
    }

    public final byte getFlagFieldCount() {
        return 1;
    }

    public final byte getMaxLines() {
        // Entries with an empty string 2 show the second line from getTextAt, and others show only
        // the name.
        return (byte) (StringUtil.isEmpty(getString((byte) 2)) ? 2 : 1);
    }
}
