package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Rss item model
 */
public final class RssItem extends BaseItem implements ItemData
{
    /**
     * The id of the item
     */
    public int id = -1;

    /**
     * Extra status stored for the item, -1 when unset
     */
    private int extraId = -1;

    /**
     * Content shown: 0 unset, 1 full text, 2 original content
     */
    private byte contentMode = 0;

    /**
     * Title for the item
     */
    public String content;

    /**
     * Collection of included rss resources
     */
    public Vector resources;

    /**
     * Cache the screen for faster access
     */
    private static RssItemsScreen itemsScreen = RssItemsScreen.getInstance();

    /**
     * Flag value used for read state
     */
    public final byte getStringFieldCount()
    {
        // String indices 0 to 3 are used below.
        return 4;
    }

    /**
     * Flag value used for starred state
     */
    public final byte getIntFieldCount()
    {
        // Int indices 0 to 2 are used below.
        return 3;
    }

    /**
     * Kind of this item
     */
    public final byte getByteFieldCount()
    {
        // Byte index 0 drives the read icon and byte index 1 drives the badge.
        return 2;
    }

    /**
     * Comparison level of this item
     */
    public final byte getLongFieldCount()
    {
        // Long index 1 holds a time in milliseconds; getRank turns it back into seconds.
        return 2;
    }

    /**
     * Constructor
     * @param id Rss items id for this item
     */
    public RssItem(int id)
    {
        super(RssItemsScreen.getInstance());
        this.id = id;
    }

    /**
     * Create a new item from the given stream
     * @param in data to use for initialisation of the item
     */
    public RssItem(InputStream in)
    {
        super(RssItemsScreen.getInstance());
        readHeader(in);
    }

    /**
     * Get title for this item
     * @return item's title
     */
    public final String getContent()
    {
        // content is null after unloadData, so this returns "" instead.
        return StringUtil.nullToEmpty(content);
    }

    /**
     * Tells whether the item shows its full text
     * @return true for the full text, false otherwise
     */
    public final boolean isFullText()
    {
        return contentMode == 1;
    }

    /**
     * Set whether the item shows its full text or its original content
     * @param fullText true for the full text
     */
    public final void setFullText(boolean fullText)
    {
        // 0 is only seen until the first set or read, and hasContentMode reports that.
        contentMode = (fullText ? (byte)1 : (byte)2);
    }

    /**
     * Tells whether the content shown has been set
     */
    public final boolean hasContentMode()
    {
        return contentMode != 0;
    }

    /**
     * Notify the screen about this item
     */
    public final void loadData()
    {
        //Only for items with a real id
        if(id > 0)
        {
            // Ids 0 and the default -1 never reach the screen.
            itemsScreen.loadRecordData(this);
        }
    }

    /**
     * Release the title and resources of the item
     */
    public final void unloadData()
    {
        // Only the data part is dropped. Header fields stay, and setDataBytes fills these again.
        content = null;
        resources = null;
    }

    /**
     * Read the received bytes
     * @param in stream to read
     */
    private void readHeader(InputStream in)
    {
        try
        {
            //Save details to store
            setLong((byte)0, IoUtil.readLong(in));
            // The read order must match the stream. Later fields keep their old values if any read
            // throws.
            setInt((byte)0, IoUtil.readInt(in));
            setString((byte)0, StringUtil.decode(
              IoUtil.readByteArray(in)));
            // Seconds are widened to long before multiplying. For example, 1,700,000,000 s becomes
            // 1,700,000,000,000 ms, which would overflow an int.
            setLong((byte)1, 1000L * IoUtil.readInt(in));
            setString((byte)1, StringUtil.decode(IoUtil.readByteArray(in)));

            setString((byte)2, StringUtil.decode(
                IoUtil.readByteArray(in)));

            setString((byte)3, StringUtil.decode(
                IoUtil.readByteArray(in)));

            // At end of stream read() returns -1, which is stored as byte -1.
            setByte((byte)1, (byte)in.read());

            IoUtil.skipBlock(in);
        }
        catch(Exception e)
        {
            MORANGE.instance.log.logLine("RssItem.fromBytes: " + e);
        }
    }

    /**
     * Set the id for this item
     * @param id the id to store
     */
    public final void setHeaderRecordId(int id)
    {
        this.id = id;
    }

    /**
     * Get the id of this item
     * @return the id of the item
     */
    public final int getHeaderRecordId()
    {
        return id;
    }

    /**
     * Set the extra status for this item
     * @param status the status to store
     */
    public final void setDataRecordId(int status)
    {
        this.extraId = status;
    }

    /**
     * Get status to use with item
     * @return the extra status if set, otherwise the id
     */
    public final int getDataRecordId()
    {
        // -1 means unset, and the id is used instead.
        return extraId == -1 ? id : extraId;
    }

    /**
     * Set header values from the given bytes
     * @param data the bytes to read, ignored if null
     */
    public final void setHeaderBytes(byte[] data)
    {
        // The fields are read in the order getHeaderBytes writes them. Each read happens only
        // while bytes remain, so a shorter record loads its leading fields and leaves the later
        // ones untouched. A record cut inside a field throws, and the error is logged.
        if(data == null)
        {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try
        {
            if(in.available() > 0)
            {
                setLong((byte)0, in.readLong());
            }
            if(in.available() > 0)
            {
                setInt((byte)0, in.readInt());
            }
            if(in.available() > 0)
            {
                setString((byte)0, in.readUTF());
            }
            if(in.available() > 0)
            {
                setString((byte)1, in.readUTF());
            }
            if(in.available() > 0)
            {
                setString((byte)2, in.readUTF());
            }
            if(in.available() > 0)
            {
                setString((byte)3, in.readUTF());
            }
            if(in.available() > 0)
            {
                setLong((byte)1, in.readLong());
            }

            if(in.available() > 0)
            {
                setByte((byte)0, in.readByte());
            }
            if(in.available() > 0)
            {
                setByte((byte)1, in.readByte());
            }

            if(in.available() > 0)
            {
                setInt((byte)1, in.readInt());
            }
            if(in.available() > 0)
            {
                setInt((byte)2, in.readInt());
            }
            if(in.available() > 0)
            {
                extraId = in.readInt();
            }
            if(in.available() > 0)
            {
                // The value is read only to keep the position; getHeaderBytes always writes false
                // here.
                in.readBoolean();
            }
            if(in.available() > 0)
            {
                // contentMode is the last field, so records written before it existed leave it at
                // 0.
                contentMode = in.readByte();
            }
        }
        catch(Exception e)
        {
            MORANGE.instance.log.logLine("RssItem.setHeaderBytes: " + e);
        }
    }

    /**
     * Get header values as bytes
     * @return the header bytes
     */
    public final byte[] getHeaderBytes()
    {
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(dataStream);
        try
        {
            // This order must mirror setHeaderBytes. Appending new fields only at the end keeps
            // older, shorter records readable.
            out.writeLong(getLong((byte)0));
            out.writeInt(getInt((byte)0));
            // writeUTF accepts at most 65535 encoded bytes. A longer string throws, which is
            // logged, and only the bytes written so far are returned.
            out.writeUTF(getString((byte)0));
            out.writeUTF(getString((byte)1));
            out.writeUTF(getString((byte)2));
            out.writeUTF(getString((byte)3));
            out.writeLong(getLong((byte)1));

            out.writeByte(getByte((byte)0));
            out.writeByte(getByte((byte)1));

            out.writeInt(getInt((byte)1));
            out.writeInt(getInt((byte)2));

            out.writeInt(extraId);
            out.writeBoolean(false);
            out.writeByte(contentMode);
            out.flush();
            out.close();
        }
        catch(Exception e)
        {
            MORANGE.instance.log.logLine("RssItem.getHeaderBytes: " + e);
        }
        return dataStream.toByteArray();
    }

    /**
     * Set Rss Resource data values in this item
     * @param data the data to set, ignored if null
     */
    public final void setDataBytes(byte[] data)
    {
        if(data == null)
        {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try
        {
            if(in.available() > 0)
            {
                // An empty array leaves content unchanged.
                content = in.readUTF();
            }
            // resources is always replaced, even when no bytes follow the content.
            resources = new Vector();
            for(byte i = 0; in.available() > 0; i++)
            {
                // The loop ends only once the resources read have consumed every remaining byte.
                // The index is a byte, so the 129th resource gets -128.
                resources.addElement(new RssResource(in, i, true));
            }
        }
        catch(Exception e)
        {
            MORANGE.instance.log.logLine("RssItem.setDataBytes: " + e);
        }
    }

    /**
     * Get title and resources as bytes
     * @return the data bytes
     */
    public final byte[] getDataBytes()
    {
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(dataStream);
        try
        {
            // A null content is written as "", so setDataBytes always finds the string first.
            out.writeUTF(StringUtil.nullToEmpty(content));
            if(resources != null)
            {
                for(int i = 0; i < resources.size(); i++)
                {
                    RssResource dataItem = (RssResource)resources.elementAt(i);
                    dataItem.writeTo(out, true);
                }
            }
            out.flush();
            out.close();
        }
        catch(Exception e)
        {
            MORANGE.instance.log.logLine("RssItem.getDataBytes: " + e);
        }
        return dataStream.toByteArray();
    }

    /**
     * Rank is the stored time in seconds
     */
    public final int getRank()
    {
        // Milliseconds are turned back into seconds to fit an int. For example, 1,700,000,000,000
        // ms gives 1,700,000,000.
        return (int)(getLong((byte)1) / 1000L);
    }

    /**
     * Compare by rank, then by number
     */
    public final int compareRank(BaseItem item)
    {
        if(item instanceof RssItem)
        {
            RssItem other = (RssItem)item;
            int rank = super.compareRank(item);
            if(rank == 0)
            {
                // On equal rank, the item with the smaller int index 0 sorts first.
                return getInt((byte)0) - other.getInt((byte)0);
            }
            return rank;
        }
        return super.compareRank(item);
    }

    /**
     * Get the icon of the item
     */
    public final Image getIcon()
    {
        // Byte index 0 equal to 0 means unread.
        if(getByte((byte)0) == 0)
        {
            return Images.get(RssIcons.unreadIcon);
        }
        return Images.readItemIcon;
    }

    /**
     * Get the badge of the item, if any
     */
    public final Image getBadge()
    {
        // Read as unsigned, stored values 128 to 255 count as positive. For example, byte -1 gives
        // 255 and shows the badge.
        if(IoUtil.unsignedByte(getByte((byte)1)) > 0)
        {
            return Images.get(Images.badgeIcon);
        }
        return null;
    }

    /**
     * Get the text of the item
     */
    public final String getTextSource()
    {
        return getString((byte)0);
    }

    /**
     * Number of lines used to display the item
     */
    public final byte getMaxLines()
    {
        return 2;
    }

    /**
     * Items are the same when their stored long and int values match
     */
    public final boolean isSameAs(BaseItem item)
    {
        if(!(item instanceof RssItem))
        {
            return false;
        }
        RssItem other = (RssItem)item;
        // Both long index 0 and int index 0 must match; titles and times are ignored.
        return other.getLong((byte)0) == getLong((byte)0)
          && other.getInt((byte)0) == getInt((byte)0);
    }
}
