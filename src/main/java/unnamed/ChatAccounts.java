/*
 * Holds the chat account list as a singleton screen that is also an app component and the handler
 * for network channel 5. Construction builds the chat screens and registers with the dispatcher.
 * Shutdown undoes both and clears the singleton, so the next getInstance builds a fresh object.
 * Requests leave through sendRequest as ChatMessage objects. Replies come back through onMessage,
 * which switches on the reply type to update an account's status, reconcile the account list or
 * finish a pending add. Two shared ShortcutAccount entries sit in the list beside real accounts,
 * and connect and disconnect ignore them.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import morange.component.chat.I;

final public class ChatAccounts extends ItemListScreen implements AppComponent, MessageHandler {
	static public ChatAccounts instance;
	private MORANGE app;
	private Vector dashboardRows;

	private Command historySeparator, historyCommand, refreshCommand, settingsSeparator, settingsCommand, helpCommand;
	/**
	 * Shared shortcut rows, added by loadFromStore after the stored accounts. onItemSelected
	 * matches them by identity to open the friends list or the add-account screen instead of
	 * logging in.
	 */
	public final static ShortcutAccount contactsItem = new ShortcutAccount(), addAccountItem = new ShortcutAccount();

	public static String alertSoundPath = "/chat/alert.amr", vibrationKey = "CHAT_ENABLE_VIBRATION",
			foregroundKey = "CHAT_BRING_TO_FOREGROUND", audioAlertKey = "CHAT_ENABLE_AUDIO_ALERT",
			backlightKey = "CHAT_ENABLE_BACKLIGHT", autoLoginKey = "CHAT_AUTO_LOGIN", saveHistoryKey = "CHAT_SAVE_HISTORY";
	/**
	 * A stored value counts as enabled only when it equals "1" exactly. Auto-login, history saving
	 * and backlight default to off here, while the other flags below default to on.
	 */
	public static boolean foregroundEnabled, vibrationEnabled, audioAlertEnabled, backlightEnabled, autoLogin = ConfigStore.loadConfigOrDefault(autoLoginKey, "0").equals("1"), saveHistory = ConfigStore.loadConfigOrDefault(saveHistoryKey, "0").equals("1");
	public static int alertLength = 1500;

	static {
		foregroundEnabled = ConfigStore.loadConfigOrDefault(foregroundKey, "1").equals("1");
		vibrationEnabled = ConfigStore.loadConfigOrDefault(vibrationKey, "1").equals("1");
		audioAlertEnabled = ConfigStore.loadConfigOrDefault(audioAlertKey, "1").equals("1");
		backlightEnabled = ConfigStore.loadConfigOrDefault(backlightKey, "0").equals("1");
	}

	/**
	 * The constructor stores itself in instance before anything else, so getInstance can return it
	 * even though the result of new is discarded.
	 */
	private ChatAccounts() {
		super(Lang.translate("CChat"), -1);
		instance = this;
		app = MORANGE.instance;
		dashboardRows = null;
		// Replaces the inherited new-item command but keeps its priority. handleCommand compares
		// against super.newItemCmd, so the replacement must be stored back into that field.
		super.newItemCmd = new Command(Lang.translate("Add account"), Command.SCREEN, super.newItemCmd.getPriority());
		// These commands get consecutive priorities from backCmd-6 to backCmd-1, which fixes their
		// order relative to each other and to back.
		historySeparator = new Command("-", Command.SCREEN, super.backCmd.getPriority() - 6);
		historyCommand = new Command(Lang.translate("History"), Command.SCREEN, super.backCmd.getPriority() - 5);
		refreshCommand = new Command(Lang.translate("Refresh list"), Command.SCREEN, super.backCmd.getPriority() - 4);
		settingsSeparator = new Command("-", Command.SCREEN, super.backCmd.getPriority() - 3);
		settingsCommand = new Command(Lang.translate("Settings"), Command.SCREEN, super.backCmd.getPriority() - 2);
		helpCommand = new Command(Lang.translate("Help"), Command.SCREEN, super.backCmd.getPriority() - 1);
		ChatRootScreen.getInstance();
		ChatRecordsScreen.getInstance();
		ChatInterface.ensureInstance();
		// Registers this object for channel 5, so replies on that channel reach readMessage and
		// onMessage. shutdown removes the same registration.
		app.networkManager.dispatcher.addProcessor(5, this);
	}

	// Tears down the chat screens and returns the released instance, or null if none existed.
	public static AppComponent shutdown() {
		if (instance == null)
			return null;
		ChatRootScreen.getInstance().closeAll();
		ChatRecordsScreen.getInstance();
		ChatRecordsScreen.release();
		ChatInterface.release();
		// Unregisters while instance is still set, because the dispatcher is reached through
		// instance.app.
		instance.app.networkManager.dispatcher.removeProcessor(5, instance);
		ChatAccounts old = instance;
		instance = null;
		return old;
	}

	/**
	 * Synchronized so that two first calls cannot both construct an instance.
	 */
	public synchronized static ChatAccounts getInstance() {
		if (instance == null)
			new ChatAccounts();
		return instance;
	}

	public final BaseItem createItem(int index) {
		return new ChatAccount(index);
	}

	public final String getHelpText() {
		return I.getTitle();
	}

	public void populateCommands(Vector cmds) {
		BaseScreen.addCommandSorted(cmds, historySeparator);
		BaseScreen.addCommandSorted(cmds, historyCommand);
		BaseScreen.addCommandSorted(cmds, refreshCommand);
		BaseScreen.addCommandSorted(cmds, settingsSeparator);
		BaseScreen.addCommandSorted(cmds, settingsCommand);
		BaseScreen.addCommandSorted(cmds, helpCommand);
	}

	/**
	 * New-item and delete are reported as handled only when requireOnline fails. When online, ret
	 * stays false and this method does not consume them. Refresh is always consumed, but it sends
	 * a request only when online.
	 */
	public boolean handleCommand(Command cmd) {
		boolean ret = false;
		if ((cmd == super.newItemCmd) || (cmd == super.deleteCmd))
			ret = !super.requireOnline();
		if (cmd == historyCommand) {
			ChatRecordsScreen.getInstance().show();
			ret = true;
		} else if (cmd == refreshCommand) {
			if (super.requireOnline())
				requestAccounts();
			ret = true;
		} else if (cmd == settingsCommand) {
			(new ChatSettings()).show();
			ret = true;
		} else if (cmd == helpCommand) {
			showHelp();
			ret = true;
		}
		return ret;
	}

	private void showHelp() {
		new ResourceTextScreen(Lang.translate("Help") + " [" + getBaseTitle() + "]", Images.get(Images.helpIcon)).loadResource("/chat/help.txt");
	}

	/**
	 * A null item or a non-account item is ignored. With remove true, the account is also sent as
	 * action 11 with direction 1. processAccounts passes false, so reconciling the list deletes
	 * only locally.
	 */
	public final void deleteItem(BaseItem item, boolean remove) {
		if (item == null)
			return;
		if (!(item instanceof ChatAccount))
			return;
		ChatAccount ca = (ChatAccount) item;
		super.removeFromStore(ca);
		super.removeItem(ca);
		if (remove) {
			Vector contacts = new Vector();
			contacts.addElement(item);
			sendRequest((byte) 11, contacts, null, 1, null);
		}
	}

	/**
	 * Non-guest users can always log in. A guest is refused while any account has status 1 (set by
	 * connect) or status 2 (set on a successful login reply), which limits guests to one active
	 * account.
	 */
	public final boolean canLogin() {
		if (!app.isGuest())
			return true;
		synchronized (super.widgets) {
			for (int i = 0; i < super.widgets.size(); ++i) {
				ChatAccount ca = (ChatAccount) super.widgets.elementAt(i);
				if ((ca.status == 2) || (ca.status == 1))
					return false;
			}
			return true;
		}
	}

	public final void onItemSelected(BaseItem item) {
		if (!(item instanceof ChatAccount))
			return;
		// requireOnline is checked before the shortcut cases, so even the friends and add-account
		// shortcuts do nothing offline.
		if (!requireOnline())
			return;
		ChatAccount acc;
		if (item == contactsItem) {
			ContactInterface contacts = (ContactInterface) ServiceRegistry.lookup("ContactInterface");
			if (contacts != null)
				contacts.showFriends();
			return;
		}
		if (item == addAccountItem) {
			onRefresh();
			return;
		}
		acc = (ChatAccount) item;
		// Error code 6 comes from a login reply (see onMessage case 4). Such an account goes to
		// the verification form instead of reconnecting.
		if (acc.errorCode == 6) {
			LoginVerificationForm.showFor(acc);
			return;
		}
		// The chat view is opened whether or not a login was started here.
		if ((acc.status == 0) && canLogin())
			connect(acc);
		ChatRootScreen.getInstance().selectChat(acc);
	}

	public final void onRefresh() {
		(new AddAccountScreen()).show();
	}

	/**
	 * guid and tag travel with the request. onMessage calls takePendingCallback with the reply id
	 * to get the tag back, which is how an add reply finds its account.
	 */
	public final void sendRequest(byte action, Vector values, String guid, int dir, Object tag) {
		ChatMessage msg = new ChatMessage(action, values);
		app.networkManager.sendRequest(guid, 5, dir, msg, tag);
	}

	public final void sendAdd(ChatAccount acc) {
		Vector values = new Vector();
		values.addElement(acc);
		// A fresh id plus the account as tag lets reply type 9 recover this exact ChatAccount
		// object.
		sendRequest((byte) 9, values, IoUtil.nextId(), 0, acc);
	}

	public final void disconnect(ChatAccount acc) {
		Vector values;
		if ((acc == null) || (acc instanceof ShortcutAccount))
			return;
		values = new Vector();
		values.addElement(acc);
		sendRequest((byte) 5, values, null, 0, null);
		// Local status is reset right after sending action 5, without waiting for any reply, and
		// the account's contacts are dropped from the root screen.
		acc.setConnectionStatus(0);
		acc.errorCode = 3;
		ChatRootScreen.getInstance().removeContactsOf(acc);
	}

	public final void connect(ChatAccount acc) {
		Vector values;
		if (!requireOnline())
			return;
		if (acc instanceof ShortcutAccount)
			return;
		values = new Vector();
		values.addElement(acc);
		sendRequest((byte) 4, values, IoUtil.nextId(), 0, acc);
		// Status 1 stays until reply type 4 sets 2 (code 0) or 3 (any other code). canLogin counts
		// status 1 as active, so a pending login already blocks a guest.
		acc.setConnectionStatus(1);
		acc.errorCode = 3;
		acc.showOfflineContacts = false;
	}

	public void openUserStores(String from) {
		// Both stores are keyed by app.userName, so each user gets separate account and history
		// records.
		setStore(new DualRecordStore("ChatAccount", app.userName));
		ChatRecordsScreen.getInstance().setStore(new DualRecordStore("ChatRec", app.userName));
	}

	public final void loadFromStore() {
		super.loadFromStore();
		addItem(contactsItem);
		addItem(addAccountItem);
		ChatRecordsScreen.getInstance().loadFromStore();
	}

	/**
	 * Reconciles the local list with the server reply in two passes inside one open store session.
	 * If the user cancelled the progress dialog, the reply is dropped.
	 */
	private void processAccounts(ChatMessage reply) {
		if (cancelled)
			return;
		clearProgress();
		try {
			super.adjustSuspendDepth(false);
			Vector accounts = reply.values;
			super.store.openStores();
			synchronized (super.widgets) {
				for (int i = 0; i < super.widgets.size(); ++i) {
					ChatAccount old = (ChatAccount) super.widgets.elementAt(i);
					if (old instanceof ShortcutAccount)
						continue;
					// Accounts missing from the reply are removed by header. i is decremented
					// because the removal shifts the next element into slot i.
					if (findItem(accounts, old.header) == null) {
						deleteItem(old, false);
						--i;
					}
				}
			}
			for (int i = 0; i < accounts.size(); ++i) {
				ChatContact cc = (ChatContact) accounts.elementAt(i);
				ChatAccount ca = new ChatAccount(cc);
				// Only accounts not already listed are added and stored, so repeated refreshes do
				// not create duplicates.
				if (super.findItem(ca) == null)
					super.addAndStoreItem(ca);
			}
			super.store.closeStores();
			super.adjustSuspendDepth(true);
			MORANGE.instance.navigator.refreshCurrentItem(false, false);
		} catch (Exception ex) {
			app.log.logLine("ChatAccounts.processResponse: " + ex);
		}
	}

	private void requestAccounts() {
		// The progress shown here is cleared by processAccounts when reply type 6 arrives.
		showProgress(Lang.translate("Loading chat accounts"), MORANGE.instance.networkManager);
		sendRequest((byte) 6, null, null, 0, null);
	}

	private void reconnectAll() {
		synchronized (super.widgets) {
			// Guests reconnect at most the first list entry. With three entries, a guest loops
			// once and other users loop three times. connect skips shortcut entries.
			int max = app.isGuest() ? Math.min(1, super.widgets.size()) : super.widgets.size();
			for (int i = 0; i < max; ++i)
				connect((ChatAccount) super.widgets.elementAt(i));
		}
	}

	public final void onConnected() {
		requestAccounts();
		if (autoLogin)
			reconnectAll();
	}

	public final void onDisconnected() {
		synchronized (super.widgets) {
			// Calls disconnect on every entry, shortcuts included, which disconnect ignores. The
			// dashboard rows are refreshed afterwards.
			for (int i = 0; i < super.widgets.size(); ++i)
				disconnect((ChatAccount) super.widgets.elementAt(i));
		}
		refreshRows();
	}

	public boolean isSelectable() {
		return true;
	}

	public Image getAppIcon() {
		return Images.get(ChatIcons.chatIcon);
	}

	public String getBaseTitle() {
		return Lang.translate("CChat");
	}

	public void setRows(Vector items) {
		this.dashboardRows = items;
	}

	/**
	 * Fills the dashboard rows, which must have been handed over by setRows first. If any sessions
	 * are pending, row 0 shows the newest one, the last element. Otherwise, contacts with a
	 * session fill the rows but leave one free. With 4 rows and 5 active contacts, rows 0 to 2 get
	 * contacts and row 3 gets "Show all". With no active contacts, row 0 shows the empty message.
	 */
	public void refreshRows() {
		if (dashboardRows == null)
			return;
		TextRow.resetAll(dashboardRows);
		Vector chats = ChatRootScreen.getInstance().pendingSessions;
		if (!chats.isEmpty()) {
			ChatSession chat = (ChatSession) chats.elementAt(chats.size() - 1);
			TextRow prop = TextRow.getItem(dashboardRows, 0);
			prop.setContent(chat.contact.getDisplayName() + ": " + chat.lastText, chat.getStatusIcon(), chat.contact.getBadge(), chat.contact, this, 0);
		} else {
			Vector recents = ChatRootScreen.getInstance().widgets;
			int size = 0;
			for (int i = 0; (i < recents.size()) && (size < dashboardRows.size() - 1); ++i) {
				OptionItem item = (BaseItem) recents.elementAt(i);
				if (!(item instanceof ChatContact) || (((ChatContact) item).session == null))
					continue;
				TextRow prop = TextRow.getItem(dashboardRows, size);
				prop.setContent(((ChatContact) item).getDisplayName(), item.getIcon(), item.getBadge(), item, this, 0);
				++size;
			}
			if (size == 0) {
				TextRow.getItem(dashboardRows, 0).setItem(Lang.translate("No chat in progress."), null, null, null, 0);
			} else {
				TextRow.getItem(dashboardRows, size).setItem(Lang.translate("Show all"), null, ChatRootScreen.allChats, this, 1);
			}
		}
	}

	public boolean hasContent() {
		if (!super.matchingItems.isEmpty())
			return true;
		return false;
	}

	public boolean needsAttention() {
		return ChatRootScreen.getInstance().hasPending();
	}

	public void onItemAction(TextRow row) {
		MORANGE.instance.navigator.selectedItem = this;
		Object tag = row.tag;
		// The "Show all" row is tagged with ChatRootScreen.allChats, which is passed straight to
		// selectChat.
		if (tag == ChatRootScreen.allChats)
			ChatRootScreen.getInstance().selectChat((ChatAccount) tag);
		else if (row.tag instanceof ChatContact) {
			ChatRootScreen.getInstance().onItemSelected((ChatContact) row.tag);
		}
	}

	public ServiceMessage readMessage(int messageType, InputStream in) throws IOException {
		// Every message on this channel is parsed as a ChatMessage, whatever its type.
		return new ChatMessage(in);
	}

	public void onMessage(String id, ServiceMessage msg) {
		if (!IoUtil.checkTransferResult(msg, this))
			return;
		try {
			ChatMessage reply = (ChatMessage) msg;
			// The pending callback is fetched for every reply, but only case 9 uses it.
			Object pending = app.networkManager.takePendingCallback(id);
			switch (reply.type) {
			case 1:
				ChatRootScreen.getInstance().onFriendAdded(reply);
				break;
			case 2:
			case 3:
			case 7:
				ChatRootScreen.getInstance().onContactsUpdated(reply);
				break;
			// Login result: value 0 identifies the account and value 1 is a status byte. The byte
			// is kept as errorCode, so 6 later triggers the verification form. 0 gives connection
			// status 2, and any other value gives 3.
			case 4: {
				Vector values = reply.values;
				ChatContact cc = (ChatContact) values.elementAt(0);
				ChatAccount acc = new ChatAccount(cc);
				acc = (ChatAccount) super.findItem(acc);
				Byte status;
				status = (Byte) values.elementAt(1);
				if (acc != null) {
					acc.errorCode = status.byteValue();
					switch (status.byteValue()) {
					case 0:
						acc.setConnectionStatus(2);
						break;
					default:
						acc.setConnectionStatus(3);
					}
					ChatRootScreen.getInstance().refreshAccountStatus();
					super.refreshView();
				}
				break;
			}
			case 6:
				processAccounts(reply);
				break;
			// Add result: the status byte is written into header field 1, and the account is
			// stored only when it is 0. notifyAll wakes any thread waiting on that account object.
			case 9: {
				Vector values = reply.values;
				Byte status = (Byte) values.elementAt(1);
				ChatAccount adding = (ChatAccount) pending;
				if (adding != null) {
					adding.header.setByte((byte) 1, status.byteValue());
					if (status.byteValue() == 0)
						super.addAndStoreItem(adding);
					synchronized (adding) {
						adding.notifyAll();
					}
					super.refreshView();
				}
				break;
			}
			case 10: {
				Vector values = reply.values;
				ChatAccount account = (ChatAccount) values.elementAt(0);
				Byte status = (Byte) values.elementAt(1);
				account = (ChatAccount) super.findItem(account);
				// Accounts already at status 0 are left alone. Others move to status 4 and their
				// contacts are marked offline.
				if ((account != null) && (account.status != 0)) {
					account.setConnectionStatus(4);
					account.errorCode = 3;
					ChatRootScreen.getInstance().setContactsOffline(account);
					ChatRootScreen.getInstance().refreshAccountStatus();
					ChatRootScreen.getInstance().refreshView();
				}
				break;
			}
			case 14: {
				byte[] image = (byte[]) reply.values.elementAt(1);
				LoginVerificationForm.showCaptcha(image);
				break;
			}
			default:
				break;
			}
		} catch (Exception ex) {
			MORANGE.instance.log.logLine("processChat: " + ex);
		}
	}
}
