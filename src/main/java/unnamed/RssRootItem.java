/*
 * One entry on the RSS root screen whose heading, subtitle, count suffix, icon and select action
 * depend on which entry it is. The channel-list and category entries are recognised by comparing
 * targetScreen with those screens' singletons, the search and settings entries by identity with
 * RssRootScreen's static items. Any other entry keeps the OptionItem behaviour.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class RssRootItem extends OptionItem
{
    public Object targetScreen;

    public RssRootItem(Object target)
    {
        super(RssRootScreen.getInstance());
        targetScreen = target;
    }

    /**
     * Index 0 is the heading and 1 the subtitle; other indexes, and entries that match none of the
     * four cases, use the base text.
     */
    public final String getTextAt(int i)
    {
        if (targetScreen == RssChannelList.getInstance())
        {
            if (i == 0)
                return Lang.translate("My channels");

            if (i == 1)
                return Lang.translate("Your RSS subscriptions");

        } else

        if (targetScreen == CategoryScreen.getInstance())
        {
            if (i == 0)
                return Lang.translate("Categories");

            if (i == 1)
                return Lang.translate("Browse RSS categories");

        } else

        if (this == RssRootScreen.searchItem)
        {
            if (i == 0)
                return Lang.translate("Search for RSS channels");

            if (i == 1)
                return "";

        } else

        if (this == RssRootScreen.settingsItem)
        {
            if (i == 0)
                return Lang.translate("RSS Settings");

            if (i == 1)
                return "";
        }

        return super.getTextAt(i);
    }

    /**
     * The channel list shows its matching-item count, such as "(12)"; categories show their widget
     * count, or nothing when they have none.
     */
    public final String getSuffixLabel()
    {
        if (targetScreen == RssChannelList.getInstance())
            return (new StringBuffer()).append("(").append(RssChannelList.getInstance().matchingItems.size()).append(")").toString();

        if (targetScreen == CategoryScreen.getInstance())
        {
            if (CategoryScreen.getInstance().widgets.isEmpty())
                return "";
            else
                return (new StringBuffer()).append("(").append(CategoryScreen.getInstance().widgets.size()).append(")").toString();
        } else
        {
            return super.getSuffixLabel();
        }
    }

    /**
     * The settings entry gets one line, every other entry two.
     */
    public final byte getMaxLines()
    {
        return (byte)(this != RssRootScreen.settingsItem ? 2 : 1);
    }

    public final Image getIcon()
    {
        if (targetScreen == RssChannelList.getInstance())
            return Images.get(RssIcons.feedIcon);

        if (targetScreen == CategoryScreen.getInstance())
            return Images.get(Images.categoryIcon);

        if (this == RssRootScreen.searchItem)
            return Images.get(Images.searchIcon);

        if (this == RssRootScreen.settingsItem)
            return Images.get(Images.settingsIcon);
        else
            return super.getIcon();
    }

    /**
     * The search entry does nothing when selected.
     */
    public final void onSelect()
    {
        if (targetScreen == RssChannelList.getInstance())
            RssChannelList.getInstance().show();
        else
        if (targetScreen == CategoryScreen.getInstance())
            CategoryScreen.getInstance().show();
        else
        if (this == RssRootScreen.searchItem)
            return;
        else
        if (this == RssRootScreen.settingsItem)
            new RssSettingsForm().show();
        else
            super.onSelect();
    }
}
