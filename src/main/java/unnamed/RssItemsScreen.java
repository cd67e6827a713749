/*
 * Singleton list screen for the items of one RSS feed, kept in a per-feed DualRecordStore named
 * from the feed id. setChannel binds the screen to a feed and loads its stored items. openChannel
 * also asks the server for items when the list is empty or the feed's boolean 0 is set. onResponse
 * handles the reply to requestItems. It writes the items into the visible list, or straight into
 * the feed's store when another feed is shown, trims to RssChannelList.maxItemsPerChannel, and
 * updates the feed's int 0 (highest item id), int 1 and storedItemCount. Matched
 * adjustSuspendDepth(false)/(true) calls bracket the loading work.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import morange.component.rss.I;

public final class RssItemsScreen extends ItemListScreen {

    public static RssItemsScreen instance;
    private MORANGE app;
    public RssFeed currentChannel;
    private Command subscribeChannelCommand;
    private Command shareCommand;
    private Command topSeparator;
    private Command refreshCommand;
    private Command bottomSeparator;

    /**
     * The constructor publishes itself through instance. Subscribe and Share get priorities one
     * and two above Open, Refresh gets one above Search, and the separators sit one below Search
     * and Back. Nulling newItemCmd leaves this screen without a new-item command.
     */
    private RssItemsScreen() {
        super(Lang.translate("RSS Items"), 1);
        instance = this;
        this.app = MORANGE.instance;
        this.subscribeChannelCommand = new Command(Lang.translate("Subscribe"), Command.SCREEN, super.openCmd.getPriority() + 1);
        this.shareCommand = new Command(Lang.translate("Share"), Command.SCREEN, super.openCmd.getPriority() + 2);
        this.topSeparator = new Command("-", Command.SCREEN, super.searchCmd.getPriority() - 1);
        this.refreshCommand = new Command(Lang.translate("Refresh list"), Command.SCREEN, super.searchCmd.getPriority() + 1);
        this.bottomSeparator = new Command("-", Command.SCREEN, super.backCmd.getPriority() - 1);
        super.newItemCmd = null;
    }

    /**
     * Synchronized so that only one screen is created; the constructor itself assigns instance.
     */
    public static synchronized RssItemsScreen getInstance() {
        if(instance == null) {
            new RssItemsScreen();
        }
        return instance;
    }

    /**
     * Drops the store and the feed before the base goBack, so a later open starts from an empty,
     * unbound list.
     */
    public final void goBack() {
        super.store = null;
        this.currentChannel = null;
        super.clearItems();
        super.goBack();
    }

    public final void openChannel(RssFeed channel) {
        adjustSuspendDepth(false);
        setChannel(channel);
        show();
        // Fetches when nothing came from the store or when the feed's boolean 0 is set. The flag
        // is cleared first, and the request is sent only when requireOnline returns true.
        if(this.currentChannel != null && (this.widgets.isEmpty() || this.currentChannel.getBoolean((byte) 0))) {
            this.currentChannel.setBoolean((byte) 0, false);
            if(requireOnline()) {
                loadItems();
            }
        }
        adjustSuspendDepth(true);
    }

    /**
     * Example: feed id 42 gives a store named "RssItem42", opened with the current user name.
     */
    public static DualRecordStore storeFor(long id) {
        return new DualRecordStore("RssItem" + id, MORANGE.instance.userName);
    }

    public final void setChannel(RssFeed channel) {
        this.currentChannel = channel;
        clearItems();
        if(this.currentChannel == null) {
            return;
        }
        // Binds the store before loading so that loadFromStore reads this feed's records, then
        // shows the feed's string 0 as the title and scrolls to the top.
        super.setStore(storeFor(channel.getLong((byte) 0)));
        loadFromStore();
        super.setTitle(channel.getString((byte) 0));
        this.setScrollOffsetClamped(0);
    }

    public final BaseItem createItem(int recordId) {
        return new RssItem(recordId);
    }

    public final void loadFromStore() {
        // Deletes the stores under the bare name "RssItem", with no id, before loading the
        // per-feed store.
        new DualRecordStore("RssItem", MORANGE.instance.userName).deleteStores();
        super.loadFromStore();
        synchronized(this.widgets) {
            for(int i = 0; i < this.widgets.size(); i++) {
                RssItem item = (RssItem) this.widgets.elementAt(i);
                // An item without its own content mode takes the full-text setting (boolean 1) of
                // its feed. The feed is looked up first in RssChannelList and then in
                // CategoryChannelList. If neither list knows the feed, the item is left unchanged.
                if(!item.hasContentMode()) {
                    BaseItem channel;
                    channel = RssChannelList.getInstance().findChannel(item.getLong((byte) 0));
                    if(channel == null) {
                        channel = CategoryChannelList.getInstance().findChannel(item.getLong((byte) 0));
                    }
                    if(channel != null) {
                        item.setFullText(channel.getBoolean((byte) 1));
                    }
                }
            }
        }
    }

    /**
     * The parameters are the feed id, 0, the per-feed item limit, and lastItemId when the feed
     * already stores items (0 otherwise). They are sent as record kind 33 under a fresh id, with
     * the feed passed along so onResponse receives it back.
     */
    public static void requestItems(RssFeed channel, int lastItemId) {
        Vector params = new Vector();
        params.addElement(new Long(channel.getLong((byte) 0)));
        params.addElement(new Integer(0));
        params.addElement(new Integer(RssChannelList.maxItemsPerChannel));
        params.addElement(new Integer(channel.storedItemCount > 0 ? lastItemId : 0));
        RssChannelList.getInstance().sendRequest(IoUtil.nextId(), new TaggedRecord((byte) 33, params), channel);
    }

    private void loadItems() {
        super.showProgress(Lang.translate("Loading RSS items"), this.app.networkManager);
        requestItems(this.currentChannel, this.currentChannel.getInt((byte) 0));
    }

    public final String getHelpText() {
        return I.getTitle();
    }

    /**
     * For the delete command, handled is the negation of requireOnline. When offline it is
     * reported as handled; when online it returns false and the delete is left to other handlers.
     */
    public final boolean handleCommand(Command cmd) {
        boolean handled = false;
        if(cmd == this.refreshCommand) {
            if(requireOnline()) {
                loadItems();
            }
            handled = true;
        } else if(cmd == this.shareCommand) {
            RssChannelList.shareChannel(this.currentChannel);
            handled = true;
        } else if(cmd == this.subscribeChannelCommand) {
            // The feed is copied before goBack, because goBack sets currentChannel to null.
            if(requireOnline()) {
                RssFeed channel = this.currentChannel;
                goBack();
                RssChannelList.getInstance().subscribe(channel);
            }
            handled = true;
        } else if(cmd == super.deleteCmd) {
            handled = !requireOnline();
        }
        return handled;
    }

    public final void populateCommands(Vector commands) {
        addCommandSorted(commands, this.topSeparator);
        addCommandSorted(commands, this.bottomSeparator);
        if(this.currentChannel != null) {
            addCommandSorted(commands, this.shareCommand);
        }
        if(this.currentChannel != null) {
            addCommandSorted(commands, this.refreshCommand);
        }
        // Subscribe is offered only for a feed with a negative recordId. onResponse also never
        // writes such feeds to the channel list store.
        if(this.currentChannel != null && this.currentChannel.recordId < 0) {
            addCommandSorted(commands, this.subscribeChannelCommand);
        }
        if(this.currentChannel == null) {
            // With no feed bound there is nothing to delete, so the inherited delete command is
            // removed.
            commands.removeElement(super.deleteCmd);
        }
    }

    public final void onRefresh() {
    }

    /**
     * Removes the item from its store, from the list and from the channel list's latest items.
     * Feed counters change only when the item's long 0 equals the bound feed's id. int 1 drops
     * only for items whose byte 0 is 0.
     */
    public final void deleteItem(BaseItem item, boolean deleting) {
        if(item == null || !(item instanceof RssItem)) {
            return;
        }
        RssItem rssItem = (RssItem) item;
        removeFromStore(rssItem);
        super.removeItem(rssItem);
        RssChannelList.getInstance().removeLatestItem(rssItem);
        if(this.currentChannel != null && this.currentChannel.getLong((byte) 0) == rssItem.getLong((byte) 0)) {
            this.currentChannel.storedItemCount--;
            if(rssItem.getByte((byte) 0) == 0) {
                this.currentChannel.setInt((byte) 1, this.currentChannel.getInt((byte) 1) - 1);
            }
        }
    }

    public final void removeChannelItems(RssFeed channel) {
        storeFor(channel.getLong((byte) 0)).deleteStores();
        if(channel == this.currentChannel) {
            super.clearItems();
        }
    }

    public final void onItemSelected(BaseItem item) {
        if(item == null || !(item instanceof RssItem)) {
            return;
        }
        DisplayRssItem.show((RssItem) item);
    }

    public final void onResponse(TaggedRecord res, RssFeed channel) {
        // Captured before clearProgress. Dialogs are shown only for a reply about the feed
        // currently displayed.
        boolean showDialog = channel == this.currentChannel && super.menu != null;
        super.clearProgress();
        if(channel == null) {
            return;
        }
        if(this.cancelled) {
            return;
        }
        // Only replies of kind 49 carry items; any other kind is ignored.
        if(res.kind != 49) {
            return;
        }
        DualRecordStore storeTo = null;
        try {
            Vector items = res.items;
            if(items.isEmpty()) {
                if(showDialog) {
                    addMenu(Lang.translate("Information"), Lang.translate("No new items."), 1);
                }
                return;
            }
            int newItems = 0;
            if(showDialog) {
                showNotice(Lang.translate("Processing"));
            }
            RssChannelList channelList = RssChannelList.getInstance();
            channelList.adjustSuspendDepth(false);
            adjustSuspendDepth(false);
            // The displayed feed reuses the screen's already-bound store; any other feed gets a
            // store opened by its id.
            storeTo = this.currentChannel == channel ? super.store : storeFor(channel.getLong((byte) 0));
            // When the reply has at least as many items as the store holds, the store is wiped and
            // int 1 reset before the items are added. Example: stored 10, reply 12 → wipe; stored
            // 10, reply 5 → append.
            if(storeTo.getRecordCount() > 0 && items.size() >= storeTo.getRecordCount()) {
                storeTo.deleteStores();
                if(channel == this.currentChannel) {
                    super.clearItems();
                }
                channel.setInt((byte) 1, 0);
            }
            int lastItemId = channel.getInt((byte) 0);
            storeTo.openStores();
            for(int i = 0; i < items.size(); i++) {
                setStatus("(" + (i + 1) + "/" + items.size() + ")");
                RssItem itm = (RssItem) items.elementAt(i);
                if(!itm.hasContentMode()) {
                    itm.setFullText(channel.getBoolean((byte) 1));
                }
                // Keeps the highest int 0 seen. Example: stored 100 and items 101 and 105 give
                // 105, which is saved to int 0 below and sent with the next request.
                if(itm.getInt((byte) 0) > lastItemId) {
                    lastItemId = itm.getInt((byte) 0);
                }
                if(this.currentChannel == channel) {
                    super.addAndStoreItem(itm);
                } else {
                    storeTo.addRecord(itm, null);
                }
                newItems++;
                itm.unlock();
            }
            int maxItems = RssChannelList.maxItemsPerChannel;
            if(maxItems > 0) {
                if(this.currentChannel == channel && this.widgets.size() > maxItems) {
                    synchronized(this.widgets) {
                        // Deletes from the end of the list until at most maxItems remain.
                        // deleteItem also lowers the feed's counters.
                        while(this.widgets.size() > maxItems) {
                            deleteItem((BaseItem) this.widgets.elementAt(this.widgets.size() - 1), false);
                        }
                    }
                } else if(this.currentChannel != channel && storeTo.getRecordCount() > maxItems) {
                    int[] ids = storeTo.getRecordIds();
                    int from = 0;
                    int to = ids.length;
                    int incr = 1;
                    // The store has more than maxItems records and maxItems is at least 1, so ids
                    // has at least two entries. Both branches begin with the highest record id.
                    // Example: ids {3,4,5,6} with max 2 deletes 6, then 5. An item whose byte 0 is
                    // 0 lowers int 1 as it is deleted.
                    if(ids[0] < ids[1]) {
                        from = ids.length - 1;
                        to = -1;
                        incr = -1;
                    }
                    for(int i = from; i != to && storeTo.getRecordCount() > maxItems; i += incr) {
                        RssItem itm = (RssItem) createItem(ids[i]);
                        storeTo.loadRecordHeader(itm);
                        if(itm.getByte((byte) 0) == 0) {
                            channel.setInt((byte) 1, channel.getInt((byte) 1) - 1);
                        }
                        storeTo.deleteRecord(itm);
                    }
                }
            }
            storeTo.closeStores();
            channel.setBoolean((byte) 0, false);
            channel.setInt((byte) 0, lastItemId);
            channel.storedItemCount = storeTo.getRecordCount();
            // int 1 grows by the full reply size after any trimming above.
            channel.setInt((byte) 1, channel.getInt((byte) 1) + items.size());
            // Only feeds with a non-negative recordId are written back to the channel list store.
            if(channel.recordId >= 0) {
                channelList.addToStore(channel, false);
            }
            if(newItems > 0) {
                // Reloads the channel list's item data for this feed only when something was
                // added.
                channelList.loadChannelItems(channel.getLong((byte) 0));
            }
            adjustSuspendDepth(true);
            channelList.adjustSuspendDepth(true);
            storeTo = null;
            super.clearProgress();
            this.selectedIndex = 0;
            MORANGE.instance.navigator.refreshCurrentItem(false, false);
            if(showDialog && isCurrent()) {
                String msg = null;
                if(newItems > 0) {
                    msg = newItems + " " + Lang.translate("items added.");
                }
                if(msg == null) {
                    msg = Lang.translate("No new items.");
                }
                addMenu(Lang.translate("Information"), msg, 0);
            }
            // When push is allowed, each finished reply moves on to the next queued subscription.
            if(RssChannelList.allowPush) {
                RssChannelList.getInstance().processNextPendingSubscription();
            }
        } catch(Exception e) {
            this.app.log.logLine("Items.onRespGetNewItems: " + e);
            // storeTo is non-null only between opening the store and the normal release at the
            // end. In that window both suspend depths were lowered, so they are raised again here
            // and the store is closed. Setting storeTo to null earlier keeps a later failure from
            // releasing twice.
            if(storeTo != null) {
                storeTo.closeStores();
                adjustSuspendDepth(true);
                RssChannelList.getInstance().adjustSuspendDepth(true);
                super.clearProgress();
            }
        }
    }
}
