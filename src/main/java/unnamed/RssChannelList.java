/*
 * Manages the singleton list screen of RSS channel subscriptions. It loads channels from a
 * per-user local store and from the server, sends subscribe, delete and refresh requests, and
 * handles the server's tagged responses. Replies arrive through onMessage, which routes each
 * response by its request kind and then its record kind. The handlers here merge, add or delete
 * channels; other replies go to the items screen, the category screens or the item display code.
 * Alongside the channel widgets it keeps latestItems, an ordered cache of recent items from every
 * channel's item store, guarded by its own monitor and copied into dashboard rows by refreshItems.
 * Channels waiting for their items sit in two paired vectors, and processNextPendingSubscription
 * drains one entry per call.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import morange.component.rss.I;

public final class RssChannelList extends ItemListScreen implements MessageHandler, TextListener, Runnable {
  
    // singleton instance
    public static RssChannelList instance;
    
    // action token for updating all channels
    private static final Object UPDATE_ALL_TOKEN = new Object();
    
    // tag of the "More" row
    private static final Object MORE_ROW_TAG = new Object();
    
    private MORANGE mainApp;

    /**
     * Set to null by the constructor; refreshItems returns at once while it stays null.
     */
    public Vector dashboardRows;
    
    // menu commands
    private Command shareCommand; 
    
    /**
     * The two "-" commands get priorities next to the inherited delete and back commands, so
     * populateCommands can place them as menu separators.
     */
    private Command separatorBefore, refreshCommand, updateAllCommand, separatorAfter;
    
    // items screen
    public RssItemsScreen itemManager;
    
    // local config keys
    public static String MAX_ITEMS_PER_CHANNEL_KEY = "RSS_MAX_ITEMS_PER_CHANNEL",
                         DELETE_AFTER_READ_KEY = "RSS_DELETE_ITEM_AFTER_READ",
                         ALLOW_PUSH_KEY = "RSS_ALLOW_PUSH";
    
    // user config
    public static int maxItemsPerChannel = Integer.parseInt(ConfigStore.loadConfigOrDefault(MAX_ITEMS_PER_CHANNEL_KEY, "10")),
    
                      BUFFER_SIZE = 1024, MAX_LIST_SIZE = 100;
    
    /**
     * Both flags are read from ConfigStore once, when the class loads. deleteAfterRead is true
     * only for a stored "1", with "0" as the default. allowPush is true only for a stored "1",
     * with "1" as the default, so it stays on unless another value was saved.
     */
    static public boolean deleteAfterRead = (ConfigStore.loadConfigOrDefault(DELETE_AFTER_READ_KEY, "0").equals("1")),
    
                          allowPush = (ConfigStore.loadConfigOrDefault(ALLOW_PUSH_KEY, "1").equals("1"));
    
    // runtime state: latest items
    private Vector latestItems = new Vector();
    
    // helper buffers
    private Vector pendingSubscriptions = new Vector(),
                   pendingCounts = new Vector();
    
    /**
     * Private, so instances come only from getInstance. It publishes itself in instance before the
     * rest of the setup runs. It registers as the handler for dispatcher types 4 and 15, which
     * destroy removes again. The parent receives sort mode -1 when RssRootScreen.sortingEnabled is
     * set, else 0.
     */
    private RssChannelList() {       
        super(Lang.translate("RSS Channels"), RssRootScreen.sortingEnabled ? -1 : 0);
        instance = this;
        mainApp = MORANGE.instance;
        dashboardRows = null;
        
        itemManager = RssItemsScreen.getInstance();
        
        // Replaces the inherited new-item command with a relabelled one at the same priority.
        // handleCommand's identity test against super.newItemCmd therefore matches this new
        // object.
        super.newItemCmd = new Command(Lang.translate("Add channel"), Command.SCREEN, super.newItemCmd.getPriority());
        
        shareCommand = new Command(Lang.translate("Share"), Command.SCREEN, super.newItemCmd.getPriority() + 1);
        
        // Each priority is an offset from an inherited command (new item, delete, search or back),
        // so the added entries sort next to those commands.
        separatorBefore = new Command("-", Command.SCREEN, super.deleteCmd.getPriority() + 1);
        
        refreshCommand = new Command(Lang.translate("Refresh list"), Command.SCREEN, super.searchCmd.getPriority() + 2);
        
        updateAllCommand = new Command(Lang.translate("Update all"), Command.SCREEN, super.searchCmd.getPriority() + 3);
        
        separatorAfter = new Command("-", Command.SCREEN, super.backCmd.getPriority() - 1);
        
        // destroy must remove both registrations with these same type keys.
        mainApp.networkManager.dispatcher.addProcessor(4, this);
        mainApp.networkManager.dispatcher.addProcessor(15, this);
    }//end constructor()
    
    /**
     * Unregisters both handlers and clears instance, so the next getInstance call builds a fresh
     * screen.
     */
    public final void destroy() {
        mainApp.networkManager.dispatcher.removeProcessor(4, this);
        mainApp.networkManager.dispatcher.removeProcessor(15, this);
        
        instance = null;
    }//end destroy()
    
    //----------------------------------
    // Implement singleton pattern
    public static synchronized RssChannelList getInstance() {
        // Synchronized so two threads cannot both see null and build two screens. The constructor
        // stores itself in instance, so the new object returned here is also the cached one.
        if (instance != null)
            return instance;
        return new RssChannelList();
    }//end getInstance()
    
    //----------------------------------
    // Override createItem(int)
    //  - return RssFeed object
    public final BaseItem createItem(int recordId) {
        // Rows of this list are RssFeed objects created from their record id.
        return new RssFeed(recordId);
    }//end createItem(int)
    
    /**
     * Creates the item through the items screen and loads only its record header from the given
     * open store. A header load failure is logged, and the item is still tested. Returns null when
     * byte field 0 is non-zero, so such items never enter latestItems.
     */
    private RssItem buildItem(DualRecordStore store, int recordId) {
        RssItem item = (RssItem)itemManager.createItem(recordId);
        
        try {
            store.loadRecordHeader(item);
        } catch (Exception error) {
            MORANGE.instance.log.logLine("buildLatestItems: " + error);
        }
        if (item.getByte((byte) 0) != 0)
            return null;
        return item;
    }//end buildItem(DualRecordStore, int)
     
    /**
     * Looks up the stored entry that findItem matches to item and removes that exact object. If
     * nothing matches, removeElement receives null and the list is left unchanged.
     */
    public final void removeLatestItem(RssItem item) {
        synchronized (latestItems) {
            latestItems.removeElement(ItemListScreen.findItem(latestItems, item));
        }
    }//end removeLatestItem(RssItem)
    
    /**
     * Removes every cached item whose long field 0 equals subscriptionId. The index steps back
     * after each removal so the element shifted into slot i is checked too. Example: with ids
     * [5,7,5] and subscriptionId 5, i=0 removes the first 5, i returns to 0 and keeps 7, then i=1
     * removes the last 5.
     */
    private void removeItemsForChannel(long subscriptionId) {
        synchronized (latestItems) {
            for (int i = 0; i < latestItems.size(); ++i) {
                if (((RssItem)latestItems.elementAt(i)).getLong((byte) 0) == subscriptionId) {
                    latestItems.removeElementAt(i);

                    --i;
                }
            }//end for()
        }
    }//end removeItemsForChannel(long)
    
    /**
     * Opens the channel's item store, merges its items into latestItems and closes the store on
     * each return path shown. A store with no records returns early. A single record is inserted
     * without the order check or the trim to ten.
     */
    public final void loadChannelItems(long subscriptionId) {
        RssItem item;
        
        int ids[];
        DualRecordStore store = RssItemsScreen.storeFor(subscriptionId);
        
        store.openStores();
        ids = store.getRecordIds();
        if (ids == null || ids.length == 0) {
            store.closeStores();
            return;
        }
        if (ids.length == 1) {
            if ((item = buildItem(store, ids[0])) != null)
                synchronized (latestItems) {
                    ItemListScreen.insertSorted(latestItems, item, 1);
                }
            store.closeStores();
            return;
        }
        // iterate ids in ascending order
        int start = 0;
        int end = ids.length;
        int step = 1;
        
        // Picks the walk direction from the first two ids, so ids stored in either order are
        // visited from smallest to largest. Example: ids [9,4,2] give start 2, end -1 and step -1,
        // visiting 2, 4, then 9.
        if (ids[0] > ids[1]) {
            start = ids.length - 1;
            end = -1;
            step = -1;
        }
        synchronized (latestItems) {
            // previous is the first entry already cached before this channel's items are added. It
            // stays fixed for the whole loop.
            RssItem previous = (RssItem)(latestItems.isEmpty() ? null : latestItems.firstElement());
            
            for (int k = start; k != end; k += step)
                if ((item = buildItem(store, ids[k])) != null) {
                    // Stops at the first item whose long field 1 is smaller than that of previous,
                    // so the remaining ids of this store are never read.
                    if (previous != null && item.getLong((byte) 1) < previous.getLong((byte) 1))
                        break;
                    ItemListScreen.insertSorted(latestItems, item, 1);
                }

            // Drops entries from the end until ten remain.
            while (latestItems.size() > 10)
                latestItems.removeElementAt(latestItems.size() -1);
        }
        store.closeStores();
    }//end loadChannelItems(long)
    
    // reload all items
    private void reloadItems() {
        // Locks latestItems and then widgets; loadChannelItems takes the latestItems monitor
        // again, which works because Java monitors are reentrant.
        synchronized (latestItems) {
            // clear loaded
            latestItems.removeAllElements();
            
            // reload
            synchronized (widgets) {
                for (int i = 0; i < widgets.size(); ++i)
                    loadChannelItems(((RssFeed)widgets.elementAt(i)).getLong((byte) 0));
            }
        }
    }//end reloadItems()

    /**
     * The parent load must run first, because reloadItems reads the channel ids from widgets.
     */
    public final void loadFromStore() {
        super.loadFromStore();
        
        reloadItems();
    }//end loadFromStore()
    
    /**
     * Returns without sending when requireOnline fails. Only requests with a non-empty connection
     * name call beginActivity. onMessage calls endActivity only for responses with a non-empty
     * requestId.
     */
    public final void sendRequest(String connectionName, TaggedRecord request, Object tag) {
        if (! requireOnline())
            return;
        if (! StringUtil.isEmpty(connectionName))
            mainApp.networkManager.beginActivity();
        mainApp.networkManager.sendRequest(connectionName, request.getServiceType(), 0, request, tag);
    }//end sendRequest(String, TaggedRecord, Object)
    
    //----------------------------------
    // Send request to server
    private void loadFromServer() {
        showProgress(Lang.translate("Loading RSS channels"), mainApp.networkManager);
        // No connection name is given, so no network activity starts. A reply whose requestKind is
        // 1 is handled by processFeedList.
        sendRequest(null, new TaggedRecord((byte) 1, null), null);
    }//end loadFromServer()
    
    //----------------------------------
    // Send subscription request
    public final void subscribe(RssFeed feed) {
        TaggedRecord record;
        Vector buffer;
        
        if (feed == null)
            return;        
        if (feed.getString((byte) 1).indexOf("://") < 0)
            feed.setString((byte) 1, "http://" + feed.getString((byte) 1));
        
        synchronized (widgets) {
            for (int i = 0; i < widgets.size(); ++i)
                if (StringUtil.equals(((RssFeed)widgets.elementAt(i)).getString((byte) 1), feed.getString((byte) 1), true)) {
                    BaseScreen.canvas.currentScreen.addMenu(Lang.translate("RSS Feed Subscription"), Lang.translate("This channel is already in your list."), 1);
                    return;
                }
        }
        BaseScreen.canvas.currentScreen.showNotice(Lang.translate("Subscribing to ") + StringUtil.orDefault(feed.getString((byte) 0), feed.getString((byte) 1)));
        buffer = new Vector();
        buffer.addElement(feed.getString((byte) 1));
        record = new TaggedRecord((byte) 3, buffer);
        // The fresh id starts a network activity, and the feed becomes the tag that onMessage
        // hands to handleSubscribeResult as the pending object.
        sendRequest(IoUtil.nextId(), record, feed);

    }//end subscribe(RssFeed)
    
    /**
     * For UPDATE_ALL_TOKEN, walks the channels one at a time until cancelled. For each one it
     * requests new items from the channel's int field 0, then polls every 100 ms until the items
     * screen's status becomes null, showing that status under the channel name. Any other action
     * goes to the parent.
     */
    public final void runJob(Object action) {
        if (action == UPDATE_ALL_TOKEN) {
            RssFeed subscription;
            int index;
            String status;
            
            // The suspend depth is lowered here and raised after the loop. The completion menu is
            // shown even when the loop ended through cancellation.
            adjustSuspendDepth(false);
            
            index = -1;
            while (!cancelled) {
                synchronized (widgets) {
                    // The index is advanced and read inside the widgets lock, but the lock is
                    // released before the network wait, so channels added or removed meanwhile
                    // shift which entry comes next.
                    if (++index >= widgets.size()) break;
                    subscription = (RssFeed)widgets.elementAt(index);
                }
                status = Lang.translate("Updating") + " " + subscription.getString((byte) 0);
                setStatus(status);
                
                RssItemsScreen.requestItems(subscription, subscription.getInt((byte) 0));
                // Setting a status makes the wait loop below run; that loop does not test
                // cancelled and ends only when itemManager.status is null.
                itemManager.setStatus(Lang.translate("Loading"));

                while (itemManager.status != null) {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception error) {}
                    setStatus(status + "\n" + itemManager.status);
                }
            }
		    clearProgress();
		    adjustSuspendDepth(true);
		    addMenu(Lang.translate("Information"), Lang.translate("All channels updated."), 1);
        } else
            super.runJob(action);
    }//end run(Object)
    
    /**
     * runJob recognizes UPDATE_ALL_TOKEN by reference identity, so it must be this same object.
     */
    private void updateAllChannels() {
        showNotice(Lang.translate("Updating all channels"));
        runAsync(UPDATE_ALL_TOKEN);
    }//end updateAllChannels()

    /**
     * Returns silently when no service is registered under "EmailInterface" or when feed is null.
     * Otherwise opens an email draft whose body is string field 0, a blank line, then the URL in
     * string field 1.
     */
    public static void shareChannel(RssFeed feed) {
        String text;
        EmailService emailService;
        
        if ((emailService = (EmailService)ServiceRegistry.lookup("EmailInterface")) == null || feed == null)
            return;
        text = feed.getString((byte) 0) + "\n\n" + feed.getString((byte) 1);
        emailService.composeEmail(null, null, Lang.translate("Check this out"), text, null, null);
    }//end shareChannel(RssFeed)
    
    public final String getHelpText() {
        return I.getTitle();
    }//end getHelpText()
    
    /**
     * Refresh and update-all are consumed even when offline; requireOnline decides only whether
     * the work starts. For the inherited new-item and delete commands, it returns true only when
     * requireOnline fails, and false otherwise.
     */
    public final boolean handleCommand(Command c) {
        boolean result = false;
        
        if (c == refreshCommand) {
            if (requireOnline()) 
                loadFromServer();
            result = true;
        } else if (c == updateAllCommand) {
            if (requireOnline())
                updateAllChannels();
            result = true;
        } else if (c == shareCommand) {
            shareChannel((RssFeed)getCurrentItem());
            result = true;
        } else if (c == super.newItemCmd || c == super.deleteCmd)
            result = !requireOnline();
        return result;
    }//end handleCommand(Command)
    
    /**
     * Share is added only while an item is selected.
     */
    public final void populateCommands(Vector commands) {
        addCommandSorted(commands, separatorBefore);
        addCommandSorted(commands, separatorAfter);

        //main display view
        addCommandSorted(commands, refreshCommand);
        addCommandSorted(commands, super.newItemCmd);
         if (getCurrentItem() != null) {
            addCommandSorted(commands, shareCommand);
        }
        addCommandSorted(commands, refreshCommand);
        addCommandSorted(commands, updateAllCommand);
        // With no channels, the delete command is removed from the list the caller passed in.
        // Otherwise it is added.
        if (widgets.isEmpty()) {
            commands.removeElement(super.deleteCmd);
        } else {
            addCommandSorted(commands, super.deleteCmd);
        }
    }//end populateCommands()
    
    public final void onRefresh() {
        ValueTextBox box = new ValueTextBox(Lang.translate("Please input a URL:"), "http://", 500, TextField.NON_PREDICTIVE | TextField.URL);
        
        box.open(this);
    }//end showWelcome()
    
    public final void accept(String input) {
        RssFeed feed;
        
        if (! StringUtil.isEmpty(input) && input.indexOf("://") >= 0) {
            feed = new RssFeed(-1);
            feed.setString((byte) 1, input);
            subscribe(feed);
        } else
            addMenu(Lang.translate("Error"), Lang.translate("Invalid URL") + ":\n" + input, 1);
    }//end accept(String)
    
    /**
     * Linear search under the widgets lock by long field 0, the same field removeItemsForChannel
     * and processItemState use as the channel id. Returns null when no channel matches.
     */
    public final RssFeed findChannel(long id) {
        RssFeed subscription;
        
        synchronized (widgets) {
            for (int i = 0; i < widgets.size(); ++i) {
                subscription = (RssFeed)widgets.elementAt(i);
                if (id == subscription.getLong((byte) 0))
                    return subscription;
            }
        }
        return null;
    }//end findChannel(long)
    
    /**
     * Removes the channel from the store and the list, and when updateServer is set sends a kind-4
     * request with its id. It then drops its items from the items screen and from latestItems.
     * processFeedList and removeItemsOf call it with updateServer false, so server-driven
     * deletions are not echoed back.
     */
    public final void deleteItem(BaseItem item, boolean updateServer) {
        RssFeed subscription;
        Vector buffer;
        
        if (item == null || !(item instanceof RssFeed))
            return;
        
        subscription = (RssFeed)item;
        // remove subscription from channels
        removeFromStore(subscription);
        removeItem(subscription);
        
        if (updateServer) {
            buffer = new Vector();
            
            buffer.addElement(new Long(subscription.getLong((byte) 0)));
            sendRequest(null, new TaggedRecord((byte) 4, buffer), null);
        }
        itemManager.removeChannelItems(subscription);
        removeItemsForChannel(subscription.getLong((byte) 0));               
    }//end deleteItem(BaseItem, boolean)
    
    /**
     * Non-RssFeed selections are ignored; a channel opens in the items screen.
     */
    public final void onItemSelected(BaseItem item) {
        if (item == null || !(item instanceof RssFeed))
            return;
        itemManager.openChannel((RssFeed)item);        
    }//end onItemSelected(BaseRecord)
    
    public final void reloadFromServer() {
        loadFromServer();
    }//end reloadFromServer()
    
    //----------------------------------
    // Form update utils
    public final void refreshItems() {
        Vector buffer;
        
        // Clears the dashboard rows first. A non-empty status of this screen, or else of the items
        // screen, then fills row 0 alone. Otherwise cached items fill the rows and a More row
        // follows them.
        if ((buffer = dashboardRows) == null)
            return;
        
        TextRow.resetAll(buffer);
        // reload items if fewer than ten are loaded
        if (latestItems.size() < 10)
            reloadItems();
        if (!cancelled && !StringUtil.isEmpty(status)) {
            TextRow.getItem(buffer, 0).setItem(status, null, null, RssRootScreen.getInstance(), 0);
            return;
        }
        if (!itemManager.cancelled && !StringUtil.isEmpty(itemManager.status)) {
            TextRow.getItem(buffer, 0).setItem(itemManager.status, null, null, RssRootScreen.getInstance(), 0);
            return;
        }

        int index = 0;
        RssItem item;
        Vector collection;
        
        // fill data
        synchronized (latestItems) {
            collection = latestItems;
            
            // Leaves the last row free for More. Example: with 5 rows, at most 4 items are
            // written, and More goes to the row after the last item written. Items whose byte
            // field 0 equals 1 are skipped.
            for (int count = collection.size(), i = 0; i < count && index < buffer.size() - 1; ++i) {
                if (((RssItem)collection.elementAt(i)).getByte((byte) 0) != 1) {
                    item = (RssItem)collection.elementAt(i);
                    TextRow.getItem(buffer, index).setContent(item.getString((byte) 0), item.getIcon(), item.getBadge(), item, RssRootScreen.getInstance(), 0);
                    ++index;
                }
            }//end for()
        }
        // the More option
        TextRow.getItem(buffer, index).setItem(Lang.translate("More"), null, MORE_ROW_TAG, RssRootScreen.getInstance(), 1);
    }//end refreshItems()
    
    public final boolean hasChannels() {
        if (!widgets.isEmpty())
            return true;
        return false;
    }//end hasChannels()
    
    /**
     * True while either this list or the items screen is loading.
     */
    public final boolean hasPendingWork() {
        return loading || itemManager.loading;
    }//end hasPendingWork()
    
    /**
     * Each user name gets its own "MoRssFeed" store.
     */
    public final void openUserStore(String userName) {
        super.setStore(new DualRecordStore("MoRssFeed", userName));
    }//end openUserStore(String)
    
    /**
     * The More row shows this full screen. An item row resolves its channel through the item's
     * long field 0 and switches the items screen to that channel if it is not current. It then
     * opens the matching item there. A channel or item that is no longer found ends the action
     * silently.
     */
    public final void onItemAction(TextRow entry) {
        Object tag;
        RssFeed channel;
        
        tag = entry.tag;
            
        // the More action
        if (tag == MORE_ROW_TAG) {
            this.show();
            return;
        }
        // ignore invalid items
        if (!(tag instanceof RssItem))
            return;
        
        RssItem rssItem = (RssItem)tag;
        
        if ((channel = findChannel(rssItem.getLong((byte) 0))) == null) 
            return;
        if (itemManager.currentChannel != channel)
            itemManager.setChannel(channel);            
        if ((rssItem = (RssItem)itemManager.findItem(rssItem)) != null)
            itemManager.onItemSelected(rssItem);
    }//end onItemAction(TextRow)
    
    // update if new data received
    private void addIfChanged(RssFeed feed) {
        RssFeed existing;
        int lastItemId;
        
        // A channel not yet listed is stored. With push allowed, its items are requested starting
        // from 0. Otherwise boolean field 0 is set before storing.
        if ((existing = (RssFeed)findItem(feed)) == null) { // new item
            if (allowPush) {
                addAndStoreItem(feed);
                RssItemsScreen.requestItems(feed, 0);
            }
            else {
	            feed.setBoolean((byte) 0, true);
	            addAndStoreItem(feed);
            }
        } else { // existing channel
        	// Local int field 0 is saved before copyFrom and restored after, so the server's value
        	// never replaces it. Only a larger server value acts, calling requestItems from the
        	// saved value, or setting boolean field 0 when push is off. Example: local 12 and
        	// server 15 call requestItems with 12, and 12 stays stored.
        	lastItemId = existing.getInt((byte) 0);
        	if (feed.hasInt((byte) 0) && feed.getInt((byte) 0) > existing.getInt((byte) 0)) {
                if (allowPush)
                    RssItemsScreen.requestItems(existing, lastItemId);
                else
                	existing.setBoolean((byte) 0, true);
            }
            // changed, we should synchronize in anyway
            existing.copyFrom(feed);
        	existing.setInt((byte) 0, lastItemId);
            addToStore(existing, true);
        }
    }//end addIfChanged(RssFeed)
    
    // process channel update information
    private void processChannelUpdate(TaggedRecord record) {
        // Handles only kind-17 records, each entry an RssFeed. If addIfChanged throws, the raise
        // after the loop is skipped and the exception reaches onMessage's catch.
        if (record.kind != 17)
            return;
        adjustSuspendDepth(false);
        
        Vector data = record.items;
        
        for (int i = 0; i < data.size(); ++i)
            addIfChanged((RssFeed)data.elementAt(i));
        adjustSuspendDepth(true);
    }//end processChannelUpdate(TaggedRecord)
    
    /**
     * Reads entries in groups of three: a Long channel id, an Integer of read flags, and a third
     * value not used here. Example: [7L, 3, x, 9L, 0, y] updates channels 7 and 9. Unknown ids are
     * skipped, and the store is opened once around all writes.
     */
    private void processItemState(TaggedRecord record) {
        if (record.kind != 23)
            return;
        
        RssFeed channel;
        Vector data;
        
        // update status
        store.openStores();
        data = record.items;
        for (int i = 0; i < data.size(); i+=3) {
            if ((channel = findChannel(((Long)data.elementAt(i)).longValue())) != null) {
                channel.setReadFlags(((Integer)data.elementAt(i + 1)).intValue());
                
                addToStore(channel, false);
            }
        }
        store.closeStores();        
    }//end processItemState(TaggedRecord)
    
    /**
     * Handles only kind-17 records, treated as the complete channel list. Local channels missing
     * from it are deleted without telling the server. Received channels are added or merged, with
     * local int field 0 kept. With push allowed, they are also queued for item loading. Any
     * exception is logged and ends processing.
     */
    private void processFeedList(TaggedRecord record) {
        try {
            if (record.kind != 17)
                return;
            Vector buffer = record.items;
            adjustSuspendDepth(false);
            store.openStores();
            RssFeed local, received;
            int lastItemId;
            
            synchronized (widgets) {
                for (int i = 0; i < widgets.size(); ++i) {
                    local = (RssFeed)widgets.elementAt(i);
                    // The index steps back after deleteItem so the element now in slot i is
                    // examined on the next pass.
                    if (ItemListScreen.findItem(buffer, local) == null) {
                        deleteItem(local, false);
                        --i;
                    }
                }
            }
            for (int i = 0; i < buffer.size(); ++i) {
                received = (RssFeed)buffer.elementAt(i);
                local = (RssFeed)findItem(received);
                // isFirst is false when the channel is already queued, so a repeated list does not
                // queue it a second time.
                boolean isFirst = ItemListScreen.findItem(pendingSubscriptions, received) == null;
                
                // New channels are queued with a start count of 0.
                if (local == null) {
                	addAndStoreItem(received);
                	if (isFirst && allowPush) {
                        synchronized (pendingSubscriptions) {
                            pendingSubscriptions.addElement(received);
                            synchronized (pendingCounts) {
                                pendingCounts.addElement(new Integer(0));
                            }
                        }
                    }
                } else {
                	// Existing channels queue their saved int field 0 and keep it after copyFrom,
                	// the same rule as addIfChanged.
                	lastItemId = local.getInt((byte) 0);
                	if (isFirst && allowPush) {
                        synchronized (pendingSubscriptions) {
                            pendingSubscriptions.addElement(local);
                            synchronized (pendingCounts) {
                                pendingCounts.addElement(new Integer(lastItemId));
                            }
                        }
                    }
                    local.copyFrom(received);
                    local.setInt((byte) 0, lastItemId);
                    addToStore(local, false);
                }
            }//end for()
            
            store.closeStores();
            adjustSuspendDepth(true);
            if (isCurrent() && widgets.isEmpty())
                addMenu(Lang.translate("Information"), Lang.translate("No channels."), 0);
            // With push allowed, only the first queued channel is requested now; each later one
            // needs another processNextPendingSubscription call. With push off, both queues are
            // emptied.
            if (allowPush)
            	processNextPendingSubscription();
            else {
                pendingSubscriptions.removeAllElements();
                pendingCounts.removeAllElements();
            }
        } catch (Exception error) {
            mainApp.log.logLine("onRespListFeeds: " + error);
        }
    }//end processFeedList(TaggedRecord)
    
    /**
     * Both vectors are emptied together under the pendingSubscriptions lock so their entries stay
     * paired by index.
     */
    public final void clearPendingSubscriptions() {
        synchronized (pendingSubscriptions) {
            pendingSubscriptions.removeAllElements();
            pendingCounts.removeAllElements();
        }
    }//end clearPendingSubscriptions()
    
    /**
     * Requests items for the head channel with its paired count, then removes both heads; an empty
     * queue does nothing. Example: queues [A,B] and [0,12] request A from 0 and leave [B] and
     * [12].
     */
    public final void processNextPendingSubscription() {
        synchronized (pendingSubscriptions) {
            if (pendingSubscriptions.isEmpty())
                return;
            
            // The returned instance is discarded; the call only obtains the items screen singleton
            // before requestItems runs.
            RssItemsScreen.getInstance();
            RssItemsScreen.requestItems((RssFeed)pendingSubscriptions.firstElement(), ((Integer)pendingCounts.firstElement()).intValue());
            
            pendingSubscriptions.removeElementAt(0);
            pendingCounts.removeElementAt(0);
        }
    }//end processNextPendingSubscription()
    
    /**
     * Handles only kind-19 records listing channel ids as Longs. One probe RssFeed is reused, with
     * only its long field 0 changed for each id, and matched through findItem. Ids with no local
     * channel are ignored.
     */
    private void removeItemsOf(TaggedRecord record) {
        if (record.kind != 19)
            return;
        
        RssFeed item = new RssFeed(-1);
        RssFeed found;
        Vector ids = record.items;
        
        for (int i = 0; i < ids.size(); ++i) {
            item.setLong((byte) 0, ((Long)ids.elementAt(i)).longValue());
            found = (RssFeed)findItem(item);
            if (found != null)
                deleteItem(found, false);
        }
    }//end removeItemsOf(TaggedRecord)
    
    /**
     * For kind 17, it reports success, and the first returned channel takes the local feed's
     * fields through mergeFrom and its record id before being stored and shown. An empty reply
     * list only reports success. Every outcome ends in a menu on the current screen.
     */
    private void handleSubscribeResult(TaggedRecord record, RssFeed feed) {
        byte kind = record.kind;
        StringBuffer buffer = new StringBuffer();
        
        // success
        if (kind == 17) {
            RssFeed subscription;
            
            buffer.append(Lang.translate("Subscribed to")).append(" ").append(StringUtil.orDefault(feed.getString((byte) 0), feed.getString((byte) 1)));
            subscription = (RssFeed)(record.items.isEmpty() ? null : record.items.firstElement());
            if (subscription != null) {
                subscription.mergeFrom(feed);
                subscription.recordId = feed.recordId;
            	addAndStoreItem(subscription);
                refreshView();
            }
        } else {
            byte code;
            
            buffer.append(feed.getString((byte) 0)).append(" ").append(Lang.translate("Subscription failed."));
            // Any other kind expects a Byte at items[0]; codes 1 to 3 add a reason line with the
            // URL, and other codes add nothing.
            switch (code = ((Byte)record.items.elementAt(0)).byteValue()) {
                case 1:
                    buffer.append("\n").append(Lang.translate("Invalid URL")).append(":\n").append(feed.getString((byte) 1));
                    break;
                case 2:
                    buffer.append("\n").append(Lang.translate("No feed found")).append(":\n").append(feed.getString((byte) 1));
                    break;
                case 3:
                    buffer.append("\n").append(Lang.translate("Feed parsing error")).append(":\n").append(feed.getString((byte) 1));
                    break;    
            }//end switch()
        }//end if
        BaseScreen.canvas.currentScreen.addMenu(Lang.translate("RSS Feed Subscription"), buffer.toString(), 1);
    }//end handleSubscribeResult(TaggedRecord, RssFeed)
    
    //----------------------------------
    // Implement MessageHandler interface
    public final ServiceMessage readMessage(int messageType, InputStream input) throws IOException {
         // Every message type is parsed the same way, as a TaggedRecord read from the stream.
         return new TaggedRecord(input);
    }//end readMessage(int, InputStream)
    
    /**
     * Drops responses that fail IoUtil.checkTransferResult. The pending object stored for the
     * request id is taken out once and cast to the type the chosen handler expects. Routing tests
     * requestKind first and the record kind only afterwards, so a reply whose requestKind matches
     * an earlier branch is not routed by its kind. Exceptions from any branch are logged.
     */
    public final void onMessage(String requestId, ServiceMessage response) {
        if (!IoUtil.checkTransferResult(response, this))
            return;
        try {
            // check and set network status
            if (!StringUtil.isEmpty(requestId))
                mainApp.networkManager.endActivity();
            
            TaggedRecord record = (TaggedRecord)response;
            Object pending = mainApp.networkManager.takePendingCallback(requestId);
            byte version = record.requestKind, action = record.kind;

            // protocol switch
            if (version == 1) {
                clearProgress();
                processFeedList(record);
            } else if (version == 33) {
                itemManager.onResponse(record, (RssFeed)pending);
            } else if (version == 34 || version == 38) {
                DisplayRssItem.dispatchItemContent(record, (RssItem)pending);
            } else if (version == 35) {
            	DisplayRssItem.dispatchItemResources(record, (RssItem)pending);
            } else if (version == 37 || version == 36)
            	DisplayRssItem.dispatchFetchResource(record, (RssResource)pending);
            else if (version == 5 || version == 9) {
            	CategoryScreen.getInstance().onResponse(record);
            } else if (version == 6) {
            	CategoryChannelList.getInstance().onItemsLoaded(record, (RssCategory)pending);
            } else if (version == 3) { // subscribe/new channel
                clearProgress();                
                handleSubscribeResult(record, (RssFeed)pending);
            } else if (action == 17) {
                processChannelUpdate(record);
            } else if (version == 19 || action == 19) {
                removeItemsOf(record);
            } else if (action == 23) {
            	if (pending instanceof RssCategory)
            		CategoryChannelList.getInstance().onItemsUpdated(record);
            	else
            		processItemState(record);
            }
            // Runs after every routed message, whichever branch handled it.
            mainApp.navigator.refreshCurrentItem(false, false);
            // process pushed data
            if (action == 17 && !record.items.isEmpty()) {
                Vector buffer = new Vector();
                Vector feeds = record.items;
                
                for (int i = 0; i < feeds.size(); ++i)
                    buffer.addElement(new Long(((RssFeed)feeds.elementAt(i)).getLong((byte) 0)));
                sendRequest(IoUtil.nextId(), new TaggedRecord((byte) 11, buffer), pending);
            }
        } catch (Exception error) {
            MORANGE.instance.log.logLine("processRss: " + error);
        }
    }//end onMessage(String, ServiceMessage)

}//end RssChannelList
