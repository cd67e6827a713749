/*
 * Builds the root list of the RSS component as a single shared view and answers the AppComponent
 * calls, most of which are forwarded to the shared RssChannelList. Properties read at construction
 * set the root URL, sorting and whether categories are flattened into this list. In flat mode
 * reloadItems copies CategoryScreen's widgets in here, activateItem routes them back to
 * CategoryScreen, and extra refresh and settings commands are created; otherwise fixed category
 * and settings rows are added. getInstance creates the view and destroyInstance tears it down
 * together with its dependents.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import morange.component.rss.I;

public final class RssRootScreen
	extends SmartView implements AppComponent
{
	public static RssRootScreen instance;

	public static RssRootItem feedsItem
		, categoriesItem, searchItem, settingsItem;
	private RssChannelList feedList;
	private CategoryScreen categoryScreen;

	private Command openCommand, refreshCommand, settingsCommand
		, helpCommand;

	public static String rootUrl;
	public static boolean flatCategories;
	public static boolean sortingEnabled;

	private RssRootScreen() {
		super(Lang.translate("CRSS"), null, false);
		instance = this;
		rootUrl = null;
		// When RssRoot is "1", rootUrl is the domain without its first character: "@abc" gives
		// "abc", and a null domain falls back to "@", which gives an empty string.
		if (MORANGE.instance.getPropertyOr("RssRoot"
			, "0").equals("1")
		) {
			rootUrl = StringUtil.orDefault(MORANGE.instance.domain, "@").substring(1);
		}
		flatCategories = MORANGE.instance.getPropertyOr("RssFlatCats", "0").equals("1");
		sortingEnabled = MORANGE.instance.getPropertyOr("RssSorting", "1").equals("1");

		RssInterfaceHandler.create();
		feedList = RssChannelList.getInstance();
		categoryScreen = CategoryScreen.getInstance();
		openCommand = new Command(Lang.translate("Open"), Command.ITEM,0);
		helpCommand = new Command(Lang.translate("Help"), Command.SCREEN, super.closeCommand.getPriority() -1);
		feedsItem = new RssRootItem(feedList);
		categoriesItem = new RssRootItem(categoryScreen);
		searchItem = new RssRootItem(null);
		settingsItem = new RssRootItem(null);
		addItem(feedsItem);
		// In flat mode only the feeds row is added up front and categories arrive later through
		// reloadItems; refreshCommand and settingsCommand are created only in this mode and stay
		// null otherwise.
		if (flatCategories) {
			refreshCommand = new Command(Lang.translate("Refresh list"), Command.SCREEN, super.closeCommand.getPriority() -4);
			settingsCommand = new Command(Lang.translate("RSS Settings"), Command.SCREEN, super.closeCommand.getPriority() -5);
		}
		else {
			addItem(categoriesItem);
			addItem(settingsItem);
		}
	}

	/**
	 * Returns the instance that was torn down, or null if there was none, after disposing the
	 * interface handler, destroying the feed list and clearing the category screen.
	 */
	public static AppComponent destroyInstance() {
		if (RssRootScreen.instance == null) return null;
		RssInterfaceHandler.dispose();
		RssRootScreen.instance.feedList.destroy();
		CategoryScreen.clearInstance();
		RssRootScreen result = RssRootScreen.instance;
		RssRootScreen.instance = null;
		return result;
	}

	public final boolean isDialog() {
		return false;
	}

	public synchronized static RssRootScreen getInstance() {
		if (instance == null) new RssRootScreen();
		return instance;
	}

	public final boolean isPagedSelection() {
		return true;
	}

	public final Vector getCommands() {
		Vector result = super.getCommands();
		BaseScreen.addCommandSorted(result, openCommand);
		BaseScreen.addCommandSorted(result, refreshCommand);
		BaseScreen.addCommandSorted(result, settingsCommand);
		BaseScreen.addCommandSorted(result, helpCommand);
		return result;
	}

	public final boolean handleCommand(Command command) {
		if (command == openCommand) {
			super.getSelectedItem().onSelect();
			return true;
		}
		if (command == refreshCommand) {
			CategoryScreen.getInstance().loadCategories();
			return true;
		}
		if (command == settingsCommand) {
			new RssSettingsForm().show();
			return true;
		}
		if (command == helpCommand) {
			showHelp();
			return true;
		}
		return false;
	}

	private void showHelp() {
		new ResourceTextScreen(
			Lang.translate("Help")
				+ " [" + this.getBaseTitle() + "]",
			Images.get(Images.helpIcon)
		).loadResource("/rss/help.txt");
	}

	public final void reloadItems() {
		// Outside flat mode the fixed rows are kept as they are.
		if (!flatCategories) return;
		synchronized (super.widgets) {
			for (int index = 0; index < super.widgets.size(); index++) {
				Object element = super.widgets.elementAt(index);
				if (element instanceof RssCategory) {
					// Stepping the index back after a removal makes the element that moved into
					// this slot get checked too.
					super.widgets.removeElementAt(index);
					index--;
				}
			}
			// CategoryScreen's widgets are appended while both locks are held, always taking this
			// view's widgets lock first.
			Vector list = CategoryScreen.getInstance().widgets;
			synchronized (list) {
				for (int index = 0; index < list.size(); index++) {
					super.widgets.addElement(list.elementAt(index));
				}
			}
		}
		// Layout is restarted only when this view is the one showing.
		if (isCurrent()) startPreparing();
		return;
	}

	public final boolean activateItem(Widget item) {
		// Category rows that flat mode copies here are still handled by CategoryScreen.
		if (item instanceof RssCategory) {
			CategoryScreen.getInstance().onItemSelected((RssCategory) item);
			return true;
		}
		return super.activateItem(item);
	}

	public final void onConnected() {
		feedList.reloadFromServer();
		// Categories are fetched here only in flat mode; otherwise CategoryScreen holds them as
		// its own row.
		if (flatCategories) CategoryScreen.getInstance().loadCategories();
	}
	public final void loadFromStore() {
		feedList.loadFromStore();
	}
	public final void onDisconnected() {
		refreshRows();
	}

	public final String getHelpText() {
		return I.getTitle();
	}
	public final boolean isSelectable() {
		return true;
	}
	public final Image getAppIcon() {
		return Images.get(RssIcons.logoIcon);
	}
	public final String getBaseTitle() {
		return Lang.translate("CRSS");
	}
	public final void setRows(Vector list) {
		feedList.dashboardRows = list;
	}
	public final void refreshRows() {
		feedList.refreshItems();
	}
	public final boolean hasContent() {
		return feedList.hasChannels();
	}
	public final boolean needsAttention() {
		return feedList.hasPendingWork();
	}
	public final void openUserStores(String message) {
		feedList.openUserStore(message);
	}
	public final boolean isLoading() {
		return feedList.loading;
	}
	public final void show() {
		super.show();
	}
	/**
	 * Does not call the base goBack: it deactivates the base view, clears the category channel
	 * list and refreshes the navigator's current item.
	 */
	public final void goBack() {
		super.deactivateBase();
		CategoryScreen.clearChannelList();
		MORANGE.instance.navigator.refreshCurrentItem(true, true);
	}
	public final void onItemAction(TextRow item) {
		// This component is recorded as the navigator's selection before the feed list handles the
		// row.
		MORANGE.instance.navigator.selectedItem = this;
		feedList.onItemAction(item);
	}
}
