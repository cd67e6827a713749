/*
 * Lists the RSS channels of one category a page at a time, fetching each page from the server
 * through the shared channel list. openCategory binds the category into the search query and
 * requests the first page only when no matching channels are already held. The reply arrives in
 * onItemsLoaded, which replaces that category's entries and puts the page position in the title.
 * The offset field holds the first index of the current page; refresh, previous and next all
 * resend the same request from it, and selecting a channel opens its items in the items screen.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import morange.component.rss.I;

public final class CategoryChannelList extends ItemListScreen implements
		Runnable {

	/**
	 * Set by the constructor itself, so getInstance only has to construct once.
	 */
	public static CategoryChannelList instance = null;

	private MORANGE app;

	private Command nextCommand;

	private Command previousCommand;

	private Command subscribeChannelCommand;

	private Command shareCommand;

	private Command separatorTop;

	private Command refreshCommand;

	private Command separatorBottom;

	public RssItemsScreen itemsScreen;

	private int offset = 0;

	/**
	 * Synchronized so that two first calls cannot build two screens; the constructor stores itself
	 * in instance before returning.
	 */
	public static synchronized CategoryChannelList getInstance() {
		if (instance == null) {
			new CategoryChannelList(); // instance is actually returned at
									// instantiation
		}

		return instance;
	}

	private CategoryChannelList() {
		// The sort mode passed to the base list, -1 or 0, follows RssRootScreen.sortingEnabled
		// when the singleton is built and is not read again afterwards.
		super(Lang.translate("RSS Channels"),
				RssRootScreen.sortingEnabled ? -1
						: 0);

		instance = this;
		app = MORANGE.instance;
		itemsScreen = RssItemsScreen.getInstance();
		searchQuery = new SearchQuery();

		newItemCmd = deleteCmd = null;

		// Priorities are taken from the inherited commands, so Subscribe and Share sort just after
		// Open and the separators and paging commands sit just before Search and Back.
		subscribeChannelCommand = new Command(Lang.translate("Subscribe"),
				Command.ITEM, openCmd.getPriority() + 1);
		shareCommand = new Command(Lang.translate("Share"), Command.ITEM,
				openCmd.getPriority() + 2);

		separatorTop = new Command("-", Command.ITEM, searchCmd.getPriority()
				- 1);

		// The label carries the page size, so it reads as Next followed by the number of channels
		// per page.
		nextCommand = new Command(Lang.translate("Next") + " "
				+ RssChannelList.MAX_LIST_SIZE, Command.ITEM,
				backCmd.getPriority() - 8);
		previousCommand = new Command(Lang.translate("Previous") + " "
				+ RssChannelList.MAX_LIST_SIZE, Command.ITEM,
				backCmd.getPriority() - 7);

		refreshCommand = new Command(Lang.translate("Refresh list"),
				Command.ITEM, backCmd.getPriority() - 6);

		separatorBottom = new Command("-", Command.ITEM, backCmd
				.getPriority() - 3);
	}

	/**
	 * Resets scrolling, filters the list down to this category, and selects the first match or -1
	 * when there is none. Only an empty result triggers a network load, so reopening a category
	 * reuses channels already loaded and the page offset restarts at 0.
	 */
	public final void openCategory(final RssCategory category) {
		pendingScrollOffset = 0;
		
		searchQuery.setData(category);
		updateMatches();
		selectedIndex = matchingItems.isEmpty() ? -1 : 0;
		scrollToItem(selectedIndex);

		setTitle(category.getString((byte) 0));

		offset = 0;

		if (matchingItems.isEmpty()) {
			loadChannels(category, offset, RssChannelList.MAX_LIST_SIZE);
		}
	}

	/**
	 * Shows progress, then sends a kind 6 record holding the category's int field 0, the start
	 * index and the count. The category goes along as context, so the reply can be matched back to
	 * it.
	 */
	private void loadChannels(final RssCategory category, final int from,
			final int count) {
		showProgress(Lang.translate("Loading RSS channels"), app.networkManager);

		final Vector channelsParam = new Vector();

		channelsParam.addElement(new Integer(category.getInt((byte) 0)));
		channelsParam.addElement(new Integer(from));
		channelsParam.addElement(new Integer(count));

		RssChannelList.getInstance().sendRequest(IoUtil.nextId(),
				new TaggedRecord((byte) 6, channelsParam),
				category);
	}

	public final String getHelpText() {
		return I.getTitle();
	}

	/**
	 * Refresh, share and subscribe report the command as handled. Previous and next reload at
	 * once, without the online check, and leave the result false.
	 */
	public final boolean handleCommand(final Command c) {
		boolean ret = false;

		if (c == refreshCommand) {
			if (requireOnline()) {
				loadChannels(((RssCategory) searchQuery.data), offset,
						RssChannelList.MAX_LIST_SIZE);
			}

			ret = true;
		} else if (c == shareCommand) {
			RssChannelList.shareChannel((RssFeed) getCurrentItem());
			ret = true;
		} else if (c == previousCommand) {
			// Clamped at zero; for example, with a page size of 20 an offset of 10 gives -10,
			// which becomes 0 and reloads the first page.
			offset -= RssChannelList.MAX_LIST_SIZE;

			if (offset < 0) {
				offset = 0;
			}

			loadChannels(((RssCategory) searchQuery.data), offset,
					RssChannelList.MAX_LIST_SIZE);
		} else if (c == nextCommand) {
			offset += RssChannelList.MAX_LIST_SIZE;
			loadChannels(((RssCategory) searchQuery.data), offset,
					RssChannelList.MAX_LIST_SIZE);
		} else if (c == subscribeChannelCommand) {
			if (requireOnline()) {
				RssChannelList.getInstance().subscribe(
						(RssFeed) getCurrentItem());
			}

			ret = true;
		} else if (c == newItemCmd || c == deleteCmd) {
			// Reported as handled only when requireOnline fails; otherwise the command is left to
			// the caller.
			ret = !requireOnline();
		}

		return ret;
	}

	public final void populateCommands(final Vector commands) {
		addCommandSorted(commands, separatorTop);
		addCommandSorted(commands, separatorBottom);

		addCommandSorted(commands, refreshCommand);

		final RssCategory category = ((RssCategory) searchQuery.data);

		if (category != null) {
			if (offset > 0) {
				addCommandSorted(commands, previousCommand);
			}

			// Next is offered only while channels remain past this page, with category int field 1
			// taken as the total. For example, offset 20 with 20 entries against a total of 45
			// gives 40 < 45, so Next appears.
			if ((offset + widgets.size()) < category
					.getInt((byte) 1)) {
				addCommandSorted(commands, nextCommand);
			}
		}

		addCommandSorted(commands, subscribeChannelCommand);

		if (getCurrentItem() != null) {
			addCommandSorted(commands, shareCommand);
		}
	}

	/**
	 * Linear scan under the widgets lock, matching the id against each feed's long field 0;
	 * returns null when no feed matches.
	 */
	public final RssFeed findChannel(final long id) {
		synchronized (widgets) {
			for (int i = 0; i < widgets.size(); i++) {
				final RssFeed current = (RssFeed) widgets.elementAt(i);

				if (id == current.getLong((byte) 0)) {
					return current;
				}
			}
		}

		return null;
	}

	public final void deleteItem(final BaseItem item,
			final boolean deleted) {
		if (item == null || !(item instanceof RssFeed)) {
			return;
		}

		final RssFeed current = (RssFeed) item;

		removeItem(current);

		// A channel's items are dropped only when the main channel list holds no matching feed.
		if (RssChannelList.getInstance()
				.findItem(current) == null) {
			itemsScreen.removeChannelItems(current);
		}
	}

	public final void onItemSelected(final BaseItem item) {
		if (item == null || !(item instanceof RssFeed)) {
			return;
		}

		itemsScreen.openChannel((RssFeed) item);
	}

	/**
	 * A null category removes every entry. deleteItem takes the entry out of the list, so i is
	 * stepped back to revisit the element that shifts into its slot.
	 */
	public final void removeItemsOf(final RssCategory category) {
		synchronized (widgets) {
			for (int i = 0; i < widgets.size(); i++) {
				final RssFeed item = (RssFeed) widgets.elementAt(i);

				if (category == null || item.category == category) {
					deleteItem(item, false);
					i--;
				}
			}
		}
	}

	/**
	 * Handles only kind 23 replies; ids not on screen are skipped, and the screen is prepared
	 * again once all triples are applied.
	 */
	public final void onItemsUpdated(final TaggedRecord record) {
		if (record.kind != 23) {
			return;
		}

		final Vector records = record.items;

		// Records come in triples: channel id, read flags, link
		for (int i = 0; i < records.size(); i += 3) {
			final RssFeed channel = findChannel(((Long) records.elementAt(i))
					.longValue());

			if (channel == null) {
				continue;
			}

			channel.setReadFlags(((Integer) records.elementAt(i + 1)).intValue());
			channel.link = ((String) records.elementAt(i + 2));
		}

		startPreparing();
	}

	/**
	 * Handles only kind 17 replies that carry a category. The suspend depth is lowered before the
	 * bulk replace and raised again after it.
	 */
	public final void onItemsLoaded(final TaggedRecord record,
			final RssCategory category) {
		if (record.kind != 17) {
			return;
		}

		if (category == null) {
			return;
		}

		clearProgress();
		adjustSuspendDepth(false);

		RssChannelList.getInstance();
		final Vector records = record.items;

		removeItemsOf(category);

		for (int i = 0; i < records.size(); i++) {
			final RssFeed feed = (RssFeed) records.elementAt(i);
			feed.category = category;

			addItem(feed);
		}

		updateMatches();

		// The title shows a one-based start against the total; for example, offset 20 with a total
		// of 45 gives "(21/45)".
		setTitle(Lang.translate("RSS Channels") + "(" + (offset + 1) + "/"
				+ category.getInt((byte) 1) + ")");

		adjustSuspendDepth(true);
	}
}
