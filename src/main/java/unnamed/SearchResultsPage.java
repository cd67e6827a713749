package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import morange.component.contact.I;

/**
 * The screen we use to hold search results
 */
public final class SearchResultsPage extends ItemListScreen
{
    /**
     * Singleton search page
     */
    public static SearchResultsPage instance;

    /**
     * Command to advance to next results
     */
    private Command nextCommand;

    /**
     * Command to return to previous results
     */
    private Command previousCommand;

    /**
     * Command to add current person as friend
     */
    private Command addFriendCommand;

    /**
     * Information about current search
     */
    public static FriendSearchCriteria searchState = new FriendSearchCriteria();

    /**
     * Constructor
     */
    private SearchResultsPage()
    {
        // The constructor stores itself in instance, which is what getInstance returns.
        super(Lang.translate("Search Results"), -1);
        setIcon(Images.get(Images.searchIcon));
        instance = this;
        // Lower priority values rank first in MIDP, so Next (-8) ranks ahead of Previous (-7), and
        // both rank ahead of open.
        nextCommand = new Command(Lang.translate("Next") + " "
          + FriendSearchCriteria.PAGE_SIZE, Command.SCREEN,
          openCmd.getPriority() - 8);
        previousCommand = new Command(Lang.translate("Previous") + " "
          + FriendSearchCriteria.PAGE_SIZE, Command.SCREEN,
          openCmd.getPriority() - 7);
        addFriendCommand = new Command(Lang.translate("Add as friend"),
          Command.SCREEN, backCmd.getPriority() + 1);
        // The inherited delete, new-item and search commands are cleared for this page.
        deleteCmd = newItemCmd = searchCmd = null;
    }

    /**
     * Singleton accessor
     * @return the singleton search page
     */
    public static synchronized SearchResultsPage getInstance()
    {
        if(instance == null)
        {
            new SearchResultsPage();
        }
        return instance;
    }

    /**
     * Show the search page and request the current page of results
     */
    public static synchronized void showAndSearch()
    {
        SearchResultsPage page = getInstance();

        // The page is shown before the request, so the progress indicator appears on it.
        page.show();
        page.requestPage(searchState);
    }

    /**
     * Leave the screen and reset the search
     */
    public final void goBack()
    {
        super.goBack();
        clearItems();
        searchState.reset();
        // Clearing the singleton makes the next search build a fresh page. Results that arrive
        // after leaving are dropped by onSearchResults.
        instance = null;
    }

    /**
     * Get help text to describe this screen
     * @return the help text describing this screen
     */
    public final String getHelpText()
    {
        return I.getTitle();
    }

    /**
     * Add the paging and friend commands to the given list
     * @param commands the list of commands to fill
     */
    public final void populateCommands(Vector commands)
    {
        // Previous appears only past the first page. Next appears while results remain beyond this
        // page: offset 20, 10 shown and 35 hits gives 30 < 35, so Next is shown.
        if(searchState.offset > 0)
        {
            addCommandSorted(commands, previousCommand);
        }
        if((searchState.offset + widgets.size()) < searchState.totalHits)
        {
            addCommandSorted(commands, nextCommand);
        }
        addCommandSorted(commands, addFriendCommand);
    }

    /**
     * Handle the paging and friend commands
     * @param command the selected command
     * @return true if the command was handled
     */
    public final boolean handleCommand(Command command)
    {
        if(command == previousCommand)
        {
            if(requireOnline())
            {
                // The offset never goes below 0.
                searchState.offset -= FriendSearchCriteria.PAGE_SIZE;
                if(searchState.offset < 0)
                {
                    searchState.offset = 0;
                }
                requestPage(searchState);
            }
        }
        else if(command == nextCommand)
        {
            if(requireOnline())
            {
                // No upper bound is applied here; populateCommands offers Next only while more
                // hits remain.
                searchState.offset += FriendSearchCriteria.PAGE_SIZE;
                requestPage(searchState);
            }
        }
        else if(command == addFriendCommand)
        {
            if(requireOnline())
            {
                FriendsScreen.getInstance().addFriend(
                  (Friend)getCurrentItem());
            }
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * Request a page of search results
     * @param criteria the search to request
     */
    private void requestPage(FriendSearchCriteria criteria)
    {
        // A null criteria sends nothing and shows no progress.
        if(criteria == null)
        {
            return;
        }
        showProgress(Lang.translate("Loading"), MORANGE.instance.networkManager);

        Vector packets = new Vector();
        packets.addElement(criteria);
        FriendsScreen.getInstance().sendRequest((byte)12, packets, null, 0);
    }

    /**
     * Populate and show viewer when an item is selected
     * @param item the item which was selected
     */
    public final void onItemSelected(BaseItem item)
    {
        if(item != null)
        {
            if(item instanceof Friend)
            {
                FriendScreen.openFriend((Friend)item, false);
            }
        }
    }

    /**
     * Called when a search result is received
     * @param results the list of search results
     */
    public static synchronized void onSearchResults(TypedRecord results)
    {
        // This is null once the page has been left, and then the results are ignored.
        SearchResultsPage page = SearchResultsPage.instance;
        if(page != null)
        {
            page.applySearchResults(results);
        }
    }

    /**
     * Called when a search result is received
     * @param results the list of search results
     */
    private void applySearchResults(TypedRecord results)
    {
        clearProgress();
        Vector packets = results.items;
        // Element 0 holds the total hit count, and negative totals become 0. Element 1 is not read
        // here; friends start at index 2.
        searchState.totalHits = ((Integer)packets.elementAt(0)).intValue();
        if(searchState.totalHits < 0)
        {
            searchState.totalHits = 0;
        }
        clearItems();
        FriendsScreen friendScreen = FriendsScreen.getInstance();
        for(int i = 2; i < packets.size(); i++)
        {
            Friend friend = (Friend)packets.elementAt(i);

            //Compare with current friend
            if(friendScreen.isOwnProfile(friend))
            {
                // The own profile's data takes part in the merge in place of a friends-list match.
                friend.mergeFrom(friendScreen.ownProfile);
            }
            else
            {
                //Compare with all friends
                Friend sameFriend = (Friend)friendScreen.findItem(friend);
                if(sameFriend != null)
                {
                    friend.mergeFrom(sameFriend);
                }
            }
            addItem(friend);
        }
        // The title then shows the first result's position over the total. For example, offset 20
        // and 35 hits gives "(21/35)".
        refreshView();

        //Update the title to display the current page number
        setTitle(Lang.translate("Search Results") + "("
          + (searchState.offset + 1) + "/" + searchState.totalHits + ")");
    }
}
