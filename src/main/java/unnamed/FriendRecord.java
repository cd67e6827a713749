package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Friend search criteria and paging, sent as the type 12 request.
 */
public final class FriendRecord {
    /** Page size. */
    public static final int DEFAULT_TIMEOUT = 10;

    public int id; // offset of the current page
    public int sequence; // total hits
    public boolean enabled; // with picture
    public boolean flagged; // online only
    public String note; // nickname
    public byte priority; // gender: 0 any, 1 female, 2 male
    public String name; // region code
    public byte level; // minimum age, -1 for none
    public byte sortOrder; // maximum age, -1 for none

    public FriendRecord() {
        reset();
    }

    public final void reset() {
        id = 0;
        sequence = 0;
        enabled = false;
        flagged = false;
        note = null;
        priority = 0;
        name = null;
        level = -1;
        sortOrder = -1;
    }

    /** i32 offset, u16 page size, u8 online only, u8 with picture, u8 gender, str8 region, str8 nickname, u8 min age, u8 max age. */
    public final void write(OutputStream out) throws IOException {
        IoUtil.writeInt(out, id);
        IoUtil.writeShort(out, DEFAULT_TIMEOUT);
        out.write(flagged ? 1 : 0);
        out.write(enabled ? 1 : 0);
        out.write(priority);
        IoUtil.writeByteArray(out, StringUtil.encode(name));
        IoUtil.writeByteArray(out, StringUtil.encode(note));
        out.write(level);
        out.write(sortOrder);
    }
}
