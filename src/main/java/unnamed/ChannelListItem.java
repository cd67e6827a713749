package unnamed;

import javax.microedition.lcdui.Image;

public final class ChannelListItem extends OptionItem
{
    public Object channel;

    public ChannelListItem(Object obj)
    {
        super(RssRootScreen.getInstance());
        channel = obj;
    }

    public final String getTextAt(int i)
    {
        if (channel == RssChannelList.getInstance())
        {
            if (i == 0)
                return Lang.translate("My channels");

            if (i == 1)
                return Lang.translate("Your RSS subscriptions");

        } else

        if (channel == CategoryScreen.getInstance())
        {
            if (i == 0)
                return Lang.translate("Categories");

            if (i == 1)
                return Lang.translate("Browse RSS categories");

        } else

        if (this == RssRootScreen.settingsItem)
        {
            if (i == 0)
                return Lang.translate("Search for RSS channels");

            if (i == 1)
                return "";

        } else

        if (this == RssRootScreen.sortItem)
        {
            if (i == 0)
                return Lang.translate("RSS Settings");

            if (i == 1)
                return "";
        }

        return super.getTextAt(i);
    }

    public final String getSuffixLabel()
    {
        if (channel == RssChannelList.getInstance())
            return (new StringBuffer()).append("(").append(((ItemListScreen)RssChannelList.getInstance()).matchingItems.size()).append(")").toString();

        if (channel == CategoryScreen.getInstance())
        {
            if (((SmartView)CategoryScreen.getInstance()).widgets.isEmpty())
                return "";
            else
                return (new StringBuffer()).append("(").append(((SmartView)CategoryScreen.getInstance()).widgets.size()).append(")").toString();
        } else
        {
            return super.getSuffixLabel();
        }
    }

    public final byte getMaxLines()
    {
        return (byte)(this != RssRootScreen.sortItem ? 2 : 1);
    }

    public final Image getIcon()
    {
        if (channel == RssChannelList.getInstance())
            return Images.get(RssIcons.feedIcon);

        if (channel == CategoryScreen.getInstance())
            return Images.get(Images.categoryIcon);

        if (this == RssRootScreen.settingsItem)
            return Images.get(Images.searchIcon);

        if (this == RssRootScreen.sortItem)
            return Images.get(Images.settingsIcon);
        else
            return super.getIcon();
    }

    public final void onSelect()
    {
        if (channel == RssChannelList.getInstance())
            ((SmartView)RssChannelList.getInstance()).show();
        else
        if (channel == CategoryScreen.getInstance())
            CategoryScreen.getInstance().show();
        else
        if (this == RssRootScreen.settingsItem)
            return;
        else
        if (this == RssRootScreen.sortItem)
            ((SmartView)new RssSettingsForm()).show();
        else
            super.onSelect();
    }
}
