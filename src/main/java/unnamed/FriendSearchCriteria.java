package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Friend search criteria and paging, sent as the type 12 request.
 */
public final class FriendSearchCriteria {
    /** Page size. */
    public static final int PAGE_SIZE = 10;

    public int offset; // offset of the current page
    public int totalHits; // total hits
    public boolean withPicture; // with picture
    public boolean onlineOnly; // online only
    public String nickname; // nickname
    public byte gender; // gender: 0 any, 1 female, 2 male
    public String regionCode; // region code
    public byte minAge; // minimum age, -1 for none
    public byte maxAge; // maximum age, -1 for none

    public FriendSearchCriteria() {
        reset();
    }

    /**
     * Age bounds default to -1, which means no limit.
     */
    public final void reset() {
        offset = 0;
        totalHits = 0;
        withPicture = false;
        onlineOnly = false;
        nickname = null;
        gender = 0;
        regionCode = null;
        minAge = -1;
        maxAge = -1;
    }

    /** i32 offset, u16 page size, u8 online only, u8 with picture, u8 gender, str8 region, str8 nickname, u8 min age, u8 max age. */
    public final void write(OutputStream out) throws IOException {
        IoUtil.writeInt(out, offset);
        IoUtil.writeShort(out, PAGE_SIZE);
        out.write(onlineOnly ? 1 : 0);
        out.write(withPicture ? 1 : 0);
        out.write(gender);
        IoUtil.writeByteArray(out, StringUtil.encode(regionCode));
        IoUtil.writeByteArray(out, StringUtil.encode(nickname));
        // write() keeps only the low byte, so -1 goes out as 0xFF.
        out.write(minAge);
        out.write(maxAge);
    }
}
