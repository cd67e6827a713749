/*
 * Represents one RSS feed in the channel list, keeping its values in BaseItem's typed slots.
 * parseFromStream reads them from a stream: a long, two strings, a scaled int and an int.
 * getHeaderBytes and setHeaderBytes store a fixed-order header record, and the data record carries
 * no content. Long slot 0 identifies the feed: it is used in isSameAs and to find its item store,
 * whose record count sets storedItemCount and so the icon colour.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class RssFeed extends BaseItem implements ItemData {

    public int recordId = -1;

    public String link;

    public RssCategory category;

    public int storedItemCount;

    // - instance -----------------------------------------------------------------------------------------------------

    private int dataRecordId = -1;

    { storedItemCount = 0; }

    public final byte getStringFieldCount() { return 2; }

    public final byte getIntFieldCount() { return 2; }

    public final byte getLongFieldCount() { return 2; }

    public final byte getFlagFieldCount() { return 2; }

    public RssFeed(int id) {
        super(RssChannelList.getInstance());
        recordId = id;
    }

    public RssFeed(InputStream reader) {
        super(RssChannelList.getInstance());
        parseFromStream(reader);
    }

    private void parseFromStream(InputStream reader) {
        try {
            setLong((byte)0, IoUtil.readLong(reader));
            setStringIfNotEmpty((byte)0, StringUtil.decode(IoUtil.readByteArray(reader)));
            setStringIfNotEmpty((byte)1, StringUtil.decode(IoUtil.readByteArray(reader)));
            // The stream value is multiplied by 1000 before storing, so 60 becomes 60000.
            setLong((byte)1, 1000L * IoUtil.readInt(reader));
            setInt((byte)0, IoUtil.readInt(reader));
            // The final block in the stream is skipped and not stored.
            IoUtil.skipBlock(reader);
        } catch(Exception e) {
            Main.MORANGE.instance.log.logLine("RssFeed.fromBytes: " + e);
        }
    }

    public final void setHeaderRecordId(int id) { this.recordId = id; }

    public final int getHeaderRecordId() { return recordId; }

    public final void setDataRecordId(int id) { dataRecordId = id; }

    /**
     * While no separate data record id is set (-1), the header record id stands in for it.
     */
    public final int getDataRecordId() { return dataRecordId == -1 ? recordId : dataRecordId; }

    public final void setHeaderBytes(byte[] data) {
        if(data == null) return;

        DataInputStream reader = new DataInputStream(new ByteArrayInputStream(data));

        try {
            // Each field is read only while bytes remain, so a shorter record still loads its
            // leading fields; the order must match getHeaderBytes.
            if(reader.available() > 0) setLong((byte)0, reader.readLong());
            if(reader.available() > 0) setString((byte)0, reader.readUTF());
            if(reader.available() > 0) setString((byte)1, reader.readUTF());
            if(reader.available() > 0) setLong((byte)1, reader.readLong());
            if(reader.available() > 0) setInt((byte)0, reader.readInt());
            if(reader.available() > 0) setBoolean((byte)0, reader.readBoolean());
            if(reader.available() > 0) dataRecordId = reader.readInt();
            if(reader.available() > 0) setBoolean((byte)1, reader.readBoolean());
            if(reader.available() > 0) setInt((byte)1, reader.readInt());
        } catch(Exception e) {
            Main.MORANGE.instance.log.logLine("RssFeed.setHeaderBytes: " + e);
        }

        // This runs even if parsing failed, counting the records in the store for long slot 0; a
        // count above zero selects the coloured icon.
        storedItemCount = RssItemsScreen.storeFor(getLong((byte)0)).getRecordCount();
    }

    public final byte[] getHeaderBytes() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(buffer);

        try {
            // This write order is the record layout that setHeaderBytes reads back. Add new fields
            // only at the end so older, shorter records still load.
            writer.writeLong(getLong((byte)0)); // 8
            writer.writeUTF(getString((byte)0));
            writer.writeUTF(getString((byte)1));
            writer.writeLong(getLong((byte)1)); // 8
            writer.writeInt(getInt((byte)0));
            writer.writeBoolean(getBoolean((byte)0));
            writer.writeInt(dataRecordId); // 4
            writer.writeBoolean(getBoolean((byte)1));
            writer.writeInt(getInt((byte)1));
            writer.flush(); writer.close();
        } catch(Exception e) {
            Main.MORANGE.instance.log.logLine("RssFeed.getHeaderBytes: " + e);
        }

        return buffer.toByteArray();
    }

    /**
     * Feeds keep no data record content: input is ignored and the shared empty array is returned.
     */
    public final void setDataBytes(byte[] data) { }

    public final byte[] getDataBytes() { return ItemData.EMPTY_BYTES; }

    public final int getRank() { return 0; }

    public final int compareRank(BaseItem other) {
        if(!(other instanceof RssFeed)) return 0;

        // Sorts feeds by string slot 0, and any non-feed item compares as equal.
        return getString((byte)0).compareTo(((RssFeed)other).getString((byte)0));
    }

    public final Image getIcon() {
        Image image;

        if(storedItemCount > 0) {
            image = Images.get(RssIcons.feedIcon);
        } else {
            image = Images.getGray(RssIcons.feedIcon);
        }

        return image;
    }

    public final String getTextAt(int field) {

        if(field == 0) {
            return getString((byte)0);
        } else if(field == 1) {
            return StringUtil.normalize(link);
        }

        return "";
    }

    public final String getSuffixLabel() {
        int count;

        // A positive int slot 1 shows as, for example, "(5)"; zero or a negative value shows
        // nothing.
        if((count = getInt((byte)1)) > 0) {
            return "(" + String.valueOf(count) + ")";
        }

        return "";
    }

    public final byte getMaxLines() {
        // A second line is used only when there is a link to show as text field 1.
        return StringUtil.isEmpty(link) ? (byte)1 : (byte)2;
    }

    public final boolean isSameAs(BaseItem another) {
        if(!(another instanceof RssFeed)) return false;

        RssFeed other = (RssFeed)another;

        if(other.getLong((byte)0) == getLong((byte)0)) {
            return true;
        }

        return false;
    }

    public final void setReadFlags(int flags) {
        // Only bit 0 is used, so flags 3 sets boolean slot 1 to true and flags 2 sets it to false.
        setBoolean((byte)1, (flags & 1) == 1);
    }

    public final boolean matches(SearchQuery query) {
        // A feed matches only when the query is empty or its data is this feed's category, and the
        // base item match must also hold.
        if(SearchQuery.isEmpty(query) || category == query.data) {
            if(super.matches(query)) {
                return true;
            }
        }

        return false;
    }

}
