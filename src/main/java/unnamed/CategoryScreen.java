/*
 * Shows a list of RSS categories as a lazily created singleton and opens the chosen category in
 * the channel list. loadCategories sends one of two request records through RssChannelList,
 * depending on whether the root screen has a root URL. The reply comes back through onResponse,
 * which rebuilds the list and then reloads the root screen's items. show triggers a load only when
 * the list is empty, so the loaded categories stay in place between visits.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import morange.component.rss.I;

public final class CategoryScreen extends ItemListScreen
{
    /*
     * Private members.
     */
    private MORANGE midlet;
    /**
     * Only command this screen adds, via populateCommands; its priority value is four below the
     * back command's.
     */
    private Command refreshCommand;

    /*
     * Public instance.
     */
    public static CategoryScreen instance;

    /*
     * Private constructor, use getInstance().
     */
    private CategoryScreen()
    {
        // Initialize
        super(Lang.translate("Categories"), RssRootScreen.sortingEnabled ? -1 : 0);
        // The constructor publishes itself here, which is why getInstance can call new without
        // keeping the result.
        instance = this;
        midlet = MORANGE.instance;
        // Clears the inherited new-item and delete commands.
        newItemCmd = null;
        deleteCmd = null;
        refreshCommand = new Command(Lang.translate("Refresh list"), Command.SCREEN, backCmd.getPriority() - 4);
    }

    // Override facility method
    public final void deleteItem(BaseItem item, boolean itemIsNew)
    {
        // Ignore
    }

    /**
     * Drops the singleton so the next getInstance call builds a new screen; unlike getInstance,
     * this method is not synchronized.
     */
    public static void clearInstance()
    {
        instance = null;
    }

    public static synchronized CategoryScreen getInstance()
    {
        if (instance == null)
        {
            new CategoryScreen();
        }
        return instance;
    }

    /**
     * Loads the list of categories.
     */
    public final void loadCategories()
    {
        // An empty root URL selects the built-in channel request; any other value asks for the
        // categories found at that URL.
        if (StringUtil.isEmpty(RssRootScreen.getInstance().rootUrl))
        {
            // Prepare to load supported RSS channels
            int region = StringUtil.language.equals("cn") ? 2 : 1;

            // Load categories
            CategoryChannelList.getInstance().removeItemsOf((RssCategory)null);
            showProgress(Lang.translate("Loading RSS categories"), midlet.networkManager);
            Vector items = new Vector();
            items.addElement(new Byte((byte)region));
            items.addElement(new Integer(0));
            items.addElement(new Integer(0));
            // Sends a record of kind 5 that holds the region byte and two zero Integers; the reply
            // is handled by onResponse.
            RssChannelList.getInstance().sendRequest(null, new TaggedRecord((byte)5, items), null);
        }
        else
        {
            // Load from URL
            showProgress(Lang.translate("Loading RSS categories"), midlet.networkManager);
            Vector items = new Vector();
            items.addElement(RssRootScreen.getInstance().rootUrl);
            // Sends a record of kind 9 that holds only the root URL.
            RssChannelList.getInstance().sendRequest(null, new TaggedRecord((byte)9, items), null);
        }
    }

    // Override helper method
    public final String getHelpText()
    {
        return I.getTitle();
    }

    // Override callback method
    public final boolean handleCommand(Command cmd)
    {
        boolean result = false;
        // The refresh command counts as handled even when requireOnline returns false and nothing
        // is loaded.
        if (cmd == refreshCommand)
        {
            if (requireOnline())
            {
                loadCategories();
            }
            result = true;
        }
        return result;
    }

    // Override callback method
    public final void populateCommands(Vector targetList)
    {
        addCommandSorted(targetList, refreshCommand);
    }

    // Override helper method
    public final void clearItems()
    {
        clearChannelList();
        super.clearItems();
    }

    /**
     * Removes the items shown in the channel list.
     */
    public static void clearChannelList()
    {
        CategoryChannelList.getInstance().removeItemsOf((RssCategory)null);
    }

    // Override helper method
    public final void show()
    {
        super.show();
        if (widgets.isEmpty())
        {
            loadCategories();
        }
    }

    // Override facility method
    public final void onRefresh()
    {
        // Ignore
    }

    // Override facility method
    public final void onItemSelected(BaseItem item)
    {
        if (item != null && item instanceof RssCategory)
        {
            RssCategory cat = (RssCategory)item;
            // The false/true pair of adjustSuspendDepth calls wraps showing the channel list and
            // opening the category, so the two calls stay balanced.
            adjustSuspendDepth(false);
            CategoryChannelList.getInstance().show();
            CategoryChannelList.getInstance().openCategory(cat);
            adjustSuspendDepth(true);
        }
    }

    // Override callback method
    public final void onResponse(TaggedRecord resp)
    {
        // Progress is cleared for every response, including the ones ignored below.
        clearProgress();
        // Only kind 20 replaces the list; any other kind leaves the current items as they are.
        if (resp.kind != 20)
        {
            return;
        }

        // Update items
        clearItems();
        adjustSuspendDepth(false);
        Vector items = resp.items;
        for (int i = 0; i < items.size(); i++)
        {
            // Each element is cast to RssCategory, so any other element type throws a
            // ClassCastException.
            addItem((RssCategory)items.elementAt(i));
        }
        // Matches are updated once, after all categories have been added.
        updateMatches();
        adjustSuspendDepth(true);

        // Refresh rss items
        RssRootScreen.getInstance().reloadItems();
    }
}
