/*
 * Holds one user profile in BaseItem's typed slots and moves it between three forms. The first is
 * the tagged network record, read by readFrom and written by write. The second is a fixed-order
 * header record for local storage, handled by getHeaderBytes and setHeaderBytes. The third is a
 * separate picture record handled by getDataBytes and setDataBytes. readField and fieldBytes share
 * one tag-to-slot mapping, so a tag list given to write reproduces what the stream constructor
 * reads. The header record also stores the picture record id, linking the two. For list display,
 * online friends rank first, then by name.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

/**
 * A Morange user profile: a friend, the user's own profile or a search hit.
 * Strings: 0 Morange ID, 1 email, 2 nickname, 3 mobile, 4 real name, 5 website, 6 region code, 7 self intro.
 * Int 0: user id. Long 0: birthday. Bytes: 0 online, 1 flags (bit 0 = approved), 2 gender, 3 weight, 4 height.
 * Flag 0: has picture.
 * On the wire: i32 user id, str8 Morange ID, u8 n, then n tagged fields (u8 tag, str16 value).
 */
public final class Friend extends BaseItem implements ItemData {
    public int recordId = -1; // header record, -1 if not stored
    private int dataId = -1; // picture record, -1 if not stored
    public Object chatId;
    /**
     * avatar is the decoded image; picture keeps the raw bytes so they can be stored as the data
     * record.
     */
    public Image avatar;
    private byte[] picture;
    /**
     * Set once any tag above 3 has been read, and never cleared.
     */
    private boolean complete;

    public final byte getStringFieldCount() { return 8; }
    public final byte getIntFieldCount() { return 1; }
    public final byte getLongFieldCount() { return 1; }
    public final byte getByteFieldCount() { return 5; }
    public final byte getFlagFieldCount() { return 1; }

    public Friend(int recordId) {
        super(FriendsScreen.getInstance());
        this.recordId = recordId;
    }

    public Friend(InputStream in) {
        super(FriendsScreen.getInstance());
        readFrom(in);
    }

    public Friend(InputStream in, SmartView owner) {
        super(owner);
        readFrom(in);
    }

    private void readFrom(InputStream in) {
        try {
            // Order matches write: i32 user id, length-prefixed Morange ID, count byte, then the
            // fields. An error is logged and keeps whatever fields were read before it.
            setInt((byte) 0, IoUtil.readInt(in));
            setString((byte) 0, StringUtil.decode(IoUtil.readByteArray(in)));
            // At end of stream read returns -1, so the loop runs zero times.
            int n = in.read();
            for (int i = 0; i < n; i++) {
                readField(in);
            }
        } catch (Exception e) {
            MORANGE.instance.log.logLine("Friend.fromBytes: " + e);
        }
    }

    private void readField(InputStream in) throws Exception {
        byte tag = (byte) in.read();
        byte[] data = IoUtil.readShortBlock(in);
        // First data byte, or 0 for an empty value, used by the single-byte tags.
        byte b = (data == null || data.length == 0) ? 0 : data[0];
        // Tags 1 to 3 are online state, flags and picture flag; any tag above 3, including unknown
        // ones, marks the record complete.
        complete |= tag > 3;
        // Tag to slot: 1 online, 2 flags, 3 picture flag, 4 nickname, 5 real name, 6 gender, 8
        // birthday, 9 region, 10 height, 11 weight, 14 website, 21 intro, 22 email, 23 mobile. The
        // block of an unknown tag is still consumed and then dropped.
        switch (tag) {
        case 1:
            setByte((byte) 0, b);
            break;
        case 2:
            setByte((byte) 1, b);
            break;
        case 3:
            setBoolean((byte) 0, b != 0);
            break;
        case 4:
            setString((byte) 2, StringUtil.decode(data));
            break;
        case 5:
            setString((byte) 4, StringUtil.decode(data));
            break;
        case 6:
            setByte((byte) 2, b);
            break;
        case 8:
            // The wire birthday is in seconds and is stored in milliseconds; e.g. 86400 becomes
            // 86400000.
            setLong((byte) 0, 1000L * IoUtil.bytesToInt(data));
            break;
        case 9:
            setString((byte) 6, StringUtil.decode(data));
            break;
        case 10:
            setByte((byte) 4, b);
            break;
        case 11:
            setByte((byte) 3, b);
            break;
        case 14:
            setString((byte) 5, StringUtil.decode(data));
            break;
        case 21:
            setString((byte) 7, StringUtil.decode(data));
            break;
        case 22:
            setString((byte) 1, StringUtil.decode(data));
            break;
        case 23:
            setString((byte) 3, StringUtil.decode(data));
            break;
        }
    }

    private byte[] fieldBytes(byte tag) {
        switch (tag) {
        case 1:
            return new byte[] { getByte((byte) 0) };
        case 2:
            return new byte[] { getByte((byte) 1) };
        case 3:
            return new byte[] { (byte) (getBoolean((byte) 0) ? 1 : 0) };
        case 4:
            return StringUtil.encode(getString((byte) 2));
        case 5:
            return StringUtil.encode(getString((byte) 4));
        case 6:
            return new byte[] { getByte((byte) 2) };
        case 8:
            // Milliseconds back to whole seconds; e.g. 86400999 gives 86400.
            return IoUtil.intToBytes((int) (getLong((byte) 0) / 1000L));
        case 9:
            return StringUtil.encode(getString((byte) 6));
        case 10:
            return new byte[] { getByte((byte) 4) };
        case 11:
            return new byte[] { getByte((byte) 3) };
        case 14:
            return StringUtil.encode(getString((byte) 5));
        case 21:
            return StringUtil.encode(getString((byte) 7));
        case 22:
            return StringUtil.encode(getString((byte) 1));
        case 23:
            return StringUtil.encode(getString((byte) 3));
        }
        // An unknown tag gives null, which write counts and emits as nothing.
        return null;
    }

    /** Writes the profile with the given tagged fields, the counterpart of the stream constructor. */
    public final void write(OutputStream out, byte[] tags) throws IOException {
        IoUtil.writeInt(out, getInt((byte) 0));
        IoUtil.writeByteArray(out, StringUtil.encode(getString((byte) 0)));
        // Fields are counted first because the count byte precedes them, so fieldBytes is built
        // twice for each tag.
        int n = 0;
        for (int i = 0; tags != null && i < tags.length; i++) {
            if (fieldBytes(tags[i]) != null) {
                n++;
            }
        }
        out.write(n);
        // With null tags, n is 0 and the n > 0 test stops the loop before tags is touched.
        for (int i = 0; n > 0 && i < tags.length; i++) {
            byte[] data = fieldBytes(tags[i]);
            if (data != null) {
                out.write(tags[i]);
                IoUtil.writeShortBlock(out, data);
            }
        }
    }

    /** True when the record carried profile fields, not just a presence update. */
    public final boolean isComplete() {
        return complete;
    }

    public final boolean isOnline() {
        // Online state is byte slot 0, set from wire tag 1.
        return getByte((byte) 0) != 0;
    }

    public final String getFullName() {
        // Falls back from nickname to real name to Morange ID, skipping null or empty values.
        if (!StringUtil.isEmpty(getString((byte) 2))) {
            return getString((byte) 2);
        }
        if (!StringUtil.isEmpty(getString((byte) 4))) {
            return getString((byte) 4);
        }
        return getString((byte) 0);
    }

    public final void setPhoto(byte[] data, Image img) {
        picture = data;
        // Bytes are decoded only when no image is given. On failure the error is logged and the
        // avatar becomes null, clearing the picture flag while the bytes are still kept.
        if (img == null && data != null) {
            try {
                img = Image.createImage(data, 0, data.length);
            } catch (Exception e) {
                MORANGE.instance.log.logLine("Friend.setPhoto: " + e);
            }
        }
        avatar = img;
        setBoolean((byte) 0, img != null);
    }

    public final void loadData() {
        // Only a positive header record id triggers a load; the default -1 does not.
        if (recordId > 0) {
            FriendsScreen.getInstance().loadRecordData(this);
        }
    }

    public final void unloadData() {
        // Frees the image and bytes only; the profile slots are kept.
        avatar = null;
        picture = null;
    }

    public final void setHeaderRecordId(int recordId) {
        this.recordId = recordId;
    }

    public final int getHeaderRecordId() {
        return recordId;
    }

    public final void setDataRecordId(int dataId) {
        this.dataId = dataId;
    }

    public final int getDataRecordId() {
        return dataId;
    }

    public final void setHeaderBytes(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        // Reads in the order getHeaderBytes writes; each step first checks available(), so a
        // shorter record leaves the later slots unchanged.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        try {
            for (byte i = 0; i < 8 && in.available() > 0; i++) {
                setString(i, in.readUTF());
            }
            if (in.available() > 0) {
                setInt((byte) 0, in.readInt());
            }
            if (in.available() > 0) {
                setLong((byte) 0, in.readLong());
            }
            // Byte slots start at 1: slot 0, the online state, is neither written nor read here.
            for (byte i = 1; i < 5 && in.available() > 0; i++) {
                setByte(i, in.readByte());
            }
            if (in.available() > 0) {
                setBoolean((byte) 0, in.readBoolean());
            }
            if (in.available() > 0) {
                // The last int links to the picture record.
                dataId = in.readInt();
            }
        } catch (Exception e) {
            MORANGE.instance.log.logLine("Friend.setHeaderBytes: " + e);
        }
    }

    public final byte[] getHeaderBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Order: 8 strings, user id, birthday, byte slots 1 to 4, picture flag, picture record
            // id.
            for (byte i = 0; i < 8; i++) {
                out.writeUTF(getString(i));
            }
            out.writeInt(getInt((byte) 0));
            out.writeLong(getLong((byte) 0));
            for (byte i = 1; i < 5; i++) {
                out.writeByte(getByte(i));
            }
            out.writeBoolean(getBoolean((byte) 0));
            out.writeInt(dataId);
            out.flush();
            out.close();
        } catch (Exception e) {
            MORANGE.instance.log.logLine("Friend.getHeaderBytes: " + e);
        }
        return bytes.toByteArray();
    }

    public final void setDataBytes(byte[] bytes) {
        // Data no longer than EMPTY_BYTES counts as no picture and leaves the current photo
        // unchanged.
        if (bytes == null || bytes.length <= ItemData.EMPTY_BYTES.length) {
            return;
        }
        setPhoto(bytes, null);
    }

    public final byte[] getDataBytes() {
        // Returns EMPTY_BYTES when there is no picture, which setDataBytes then ignores when
        // reloading.
        return picture == null ? ItemData.EMPTY_BYTES : picture;
    }

    /** Online friends first, then by name. */
    public final int compareRank(BaseItem other) {
        // other must be a Friend, or the cast throws ClassCastException.
        Friend f = (Friend) other;
        boolean mine = isOnline();
        boolean his = f.isOnline();
        if (mine == his) {
            return StringUtil.compare(getFullName(), f.getFullName());
        }
        // With differing online states the online one sorts first; e.g. this online and the other
        // offline gives -1.
        return mine ? -1 : 1;
    }

    public final Image getIcon() {
        if (isOnline()) {
            return Images.get(Images.contactIcon);
        }
        // Offline friends get the gray variant of the same icon.
        return Images.getGray(Images.contactIcon);
    }

    public final Image getBadge() {
        // A clear bit 0 in the flags byte means unapproved and shows a badge; otherwise an empty
        // image is returned.
        if ((getByte((byte) 1) & 1) == 0) {
            return Images.get(ContactIcons.unapprovedIcon);
        }
        return Images.emptyImage;
    }

    public final String getTextAt(int index) {
        return index == 0 ? getFullName() : "";
    }

    public final byte getMaxLines() {
        return 1;
    }

    public final boolean isSameAs(BaseItem other) {
        if (!(other instanceof Friend)) {
            return false;
        }
        // Identity is decided by Morange ID, string slot 0, not by the user id.
        return StringUtil.equals(getString((byte) 0), other.getString((byte) 0), true);
    }
}
