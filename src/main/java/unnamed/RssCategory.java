package unnamed;

import Main.MORANGE;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Rss category item model
 */
public final class RssCategory extends BaseItem
{
    /**
     * Ensure RssChannelList.getInstance() is called before use
     */
    static
    {
        // Loading this class always creates the RssChannelList instance before any category
        // exists.
        RssChannelList.getInstance();
    }

    /**
     * Flag value used for read state
     */
    public final byte getStringFieldCount()
    {
        // Only string index 0, the name, is used in this class.
        return 1;
    }

    /**
     * Flag value used for starred state
     */
    public final byte getIntFieldCount()
    {
        // Int index 0 holds the id and int index 1 holds the item count.
        return 2;
    }

    /**
     * Constructor
     */
    public RssCategory()
    {
        super(CategoryScreen.getInstance());
    }

    /**
     * Constructor
     * @param in stream to read the category from
     */
    public RssCategory(InputStream in)
    {
        super(CategoryScreen.getInstance());
        // If the stream fails partway, the fields read before the failure keep their values and
        // the error is only logged.
        readHeader(in);
    }

    /**
     * Read category details from the given stream
     * @param in stream to read
     */
    private void readHeader(InputStream in)
    {
        try
        {
            // The read order must match the stream: id, then name bytes, then item count.
            setInt((byte)0, IoUtil.readInt(in));
            setString((byte)0, StringUtil.decode(
              IoUtil.readByteArray(in)));
            setInt((byte)1, IoUtil.readInt(in));
        }
        catch(Exception e)
        {
            MORANGE.instance.log.logLine("RssCategory.fromBytes: " + e);
        }
    }

    /**
     * Categories all have the same rank
     */
    public final int getRank()
    {
        return 0;
    }

    /**
     * Compare categories by name
     */
    public final int compareRank(BaseItem item)
    {
        if(!(item instanceof RssCategory))
        {
            // Anything that is not a category compares equal rather than throwing.
            return 0;
        }
        return getString((byte)0).compareTo(
          ((RssCategory)item).getString((byte)0));
    }

    /**
     * Get the icon, depending on whether the category has items
     */
    public final Image getIcon()
    {
        // A count of zero or less shows the gray version of the feed icon.
        if(getInt((byte)1) > 0)       //Has Rss items
        {
            return Images.get(RssIcons.feedIcon);
        }
        return Images.getGray(RssIcons.feedIcon);
    }

    /**
     * Get the text at the given line
     */
    public final String getTextAt(int line)
    {
        //Get strings at their columns
        switch(line)
        {
            case 0:
                return getString((byte)0);
        }
        return "";
    }

    /**
     * Get the item count as a label
     */
    public final String getSuffixLabel()
    {
        // A count of 5 shows as "(5)".
        return "(" + getInt((byte)1) + ")";
    }

    /**
     * Number of lines used to display the item
     */
    public final byte getMaxLines()
    {
        return 1;
    }

    /**
     * Categories are the same when their ids match
     */
    public final boolean isSameAs(BaseItem item)
    {
        if(!(item instanceof RssCategory))
        {
            return false;
        }
        RssCategory other = (RssCategory)item;
        // Only the id is compared, so two categories with different names but the same id count as
        // the same.
        return other.getInt((byte)0) == getInt((byte)0);
    }
}
