/*
 * Runs the chat contact list as a single shared screen that shows the contacts of one chat
 * account, or of the allChats sentinel, and keeps the chat sessions opened from it. Server updates
 * come in through onContactsUpdated and onFriendAdded, which merge contacts into the list and
 * route text to sessions. User commands go through populateCommands and handleCommand, which send
 * numbered requests via ChatAccounts. The screen also acts as an indicator: pendingSessions drives
 * its icon and invoke(), while contactViews is the ring that showSessionAt cycles through.
 * getInstance creates the screen and registers it as an indicator; closeAll undoes both.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import morange.component.chat.I;

/**
 * Only one live instance is kept in the static field; the constructor is private, so getInstance
 * is the only way to build one.
 */
public final class ChatRootScreen
	extends ItemListScreen
	implements Indicator, TextListener
{
	public static ChatRootScreen instance;

	/**
	 * The account whose contacts are listed; null until selectChat is first called, and every
	 * account-specific command checks for that.
	 */
	private ChatAccount currentAccount;

	// The chat commands:
	private Command writeEmailCommand, propertiesCommand;
	private Command showNicknamesCommand, showIdsCommand;
	/**
	 * Only one of each show/hide and login/logout pair is offered at a time, chosen in
	 * populateCommands from the account state.
	 */
	private Command loginCommand, separatorBefore, separatorAfter
		, showOfflineCommand, hideOfflineCommand, logoutCommand;

	/**
	 * A sentinel account with id -1 that stands for "every account"; showChat gives it its own
	 * title and no icon, and populateCommands offers no login or offline commands for it.
	 */
	public static final ChatAccount allChats = new ChatAccount(-1);

	/** Sessions waiting for attention, the latest last. */
	public Vector pendingSessions;
	/** Sessions cycled through by showSessionAt. */
	private Vector contactViews;

	/**
	 * Flipped by the nickname/ID commands; populateCommands offers showIdsCommand while this is
	 * true and showNicknamesCommand while it is false.
	 */
	public boolean showIds;

	private ChatRootScreen() {
		super(Lang.translate("Chat"), -1);

		this.pendingSessions = new Vector();
		this.contactViews = new Vector();
		this.showIds = true;
		// The field is set before BaseScreen.addIndicator runs, so the instance is already
		// reachable while it is being registered.
		instance = this;

		super.searchQuery = new SearchQuery();

		// Every other priority is an offset from backCmd's priority, from -9 up to -1; each
		// show/hide pair shares one value because only one of the pair is ever added.
		this.loginCommand = new Command(Lang.translate("Login"), Command.SCREEN, 0);
		this.writeEmailCommand = new Command(Lang.translate("Write email")
			, Command.SCREEN, super.backCmd.getPriority() - 9);
		this.propertiesCommand = new Command(Lang.translate("Properties")
			, Command.SCREEN, super.backCmd.getPriority() - 8);
		this.separatorBefore = new Command("-"
			, Command.SCREEN, super.backCmd.getPriority() - 7);
		super.newItemCmd = new Command(Lang.translate("Add friend")
			, Command.SCREEN, super.backCmd.getPriority() - 6);
		// The delete command keeps the label inherited from the base class but is rebuilt with its
		// own priority slot.
		super.deleteCmd = new Command(super.deleteCmd.getLabel()
			, Command.SCREEN, super.backCmd.getPriority() - 5);
		this.separatorAfter = new Command("-"
			, Command.SCREEN, super.backCmd.getPriority() - 4);
		this.showNicknamesCommand = new Command(Lang.translate("Show nicknames")
			, Command.SCREEN, super.backCmd.getPriority() - 3);
		this.showIdsCommand = new Command(Lang.translate("Show IDs")
			, Command.SCREEN, super.backCmd.getPriority() - 3);
		this.showOfflineCommand = new Command(Lang.translate("Show offline contacts")
			, Command.SCREEN, super.backCmd.getPriority() - 2);
		this.hideOfflineCommand = new Command(Lang.translate("Hide offline contacts")
			, Command.SCREEN, super.backCmd.getPriority() - 2);
		this.logoutCommand = new Command(Lang.translate("Logout")
			, Command.SCREEN, super.backCmd.getPriority() - 1);

		BaseScreen.addIndicator(this);
	}

	/**
	 * After this, the next getInstance builds and registers a fresh screen.
	 */
	public final void closeAll() {
		BaseScreen.removeIndicator(this);
		ChatRootScreen.instance = null;
	}

	/**
	 * Returns the static instance of this class. Create if no instance exists.
	 *
	 * @return The single instance of this class.
	 */
	public synchronized static ChatRootScreen getInstance()
	{
		if (ChatRootScreen.instance == null) new ChatRootScreen();
		return ChatRootScreen.instance;
	}

	public final BaseItem createItem(int id) {
		return null;
	}

	/**
	 * Mirrors the current account's icon onto the screen; accounts whose errorCode is 6 also get
	 * the login verification form.
	 */
	public final void refreshAccountStatus() {
		if (this.currentAccount != null) {
			this.setIcon(this.currentAccount.getIcon());
			if (this.currentAccount.errorCode == 6) {
				LoginVerificationForm.showFor(this.currentAccount);
			}
		}
	}

	public final String getHelpText() {
		return I.getTitle();
	}

	/**
	 * Builds the menu from the current state: account commands only for a real account, email and
	 * properties only when a contact is focused, and always both separators plus one of the
	 * nickname/ID toggles.
	 */
	public final void populateCommands(Vector result) {
		if (this.currentAccount != null && this.currentAccount != ChatRootScreen.allChats) {
			// Offline contacts can be shown or hidden only while the account header reports
			// online; offline accounts get neither command.
			if (!this.currentAccount.showOfflineContacts && this.currentAccount.header.isOnline()) {
				BaseScreen.addCommandSorted(result, this.showOfflineCommand);
			}
			else if (this.currentAccount.header.isOnline()) {
				BaseScreen.addCommandSorted(result, this.hideOfflineCommand);
			}
			Command command = this.loginCommand;
			// Logout replaces login when status is 1 or 2.
			if (this.currentAccount.status == 2 || this.currentAccount.status == 1) {
				command = this.logoutCommand;
			}
			BaseScreen.addCommandSorted(result, command);
		}
		if (super.getCurrentItem() != null) {
			// The email command needs an '@' after the first character of the contact's tag-0
			// string, so "a@b" (index 1) qualifies but "@b" (index 0) does not, and it also needs
			// a registered "EmailInterface" service.
			if (((ChatContact) super.getCurrentItem()).getString((byte) 0).indexOf('@') > 0) {
				EmailService service = (EmailService) ServiceRegistry.lookup("EmailInterface");
				if (service != null) BaseScreen.addCommandSorted(result, this.writeEmailCommand);
			}
			BaseScreen.addCommandSorted(result, this.propertiesCommand);
		}
		BaseScreen.addCommandSorted(result, this.separatorAfter);
		BaseScreen.addCommandSorted(result, this.separatorBefore);
		Command command = this.showNicknamesCommand;
		if (this.showIds) command = this.showIdsCommand;
		BaseScreen.addCommandSorted(result, command);
	}

	/**
	 * Returns true when the command was consumed here; confirmations for logout and showing
	 * offline contacts come back later as a MenuCommand whose data is the original command.
	 */
	public final boolean handleCommand(Command command) {
		if (command == this.logoutCommand) {
			this.addMenu(Lang.translate("Confirmation")
				, Lang.translate("Confirm to logout?")
				, 12, this.logoutCommand);
			return true;
		}
		// Returns false when requireOnline() passes and true when it fails, so the command is
		// reported as consumed only when the online check fails.
		if (command == this.newItemCmd || command == this.deleteCmd) {
			return !this.requireOnline();
		}
		if (command == this.loginCommand) {
			if (this.requireOnline()) {
				// With a login slot available the account connects; otherwise the premium reminder
				// is shown instead.
				if (ChatAccounts.getInstance().canLogin()) {
					ChatAccounts.getInstance().connect(this.currentAccount);
				}
				else {
					super.showPremiumReminder(Lang.translate("login to multiple chat accounts."));
				}
			}
			return true;
		}
		else if (command == this.showOfflineCommand) {
			if (this.requireOnline()) {
				this.addMenu(Lang.translate("Confirmation")
					, Lang.translate("Confirm to get offline contacts?")
					, 12, this.showOfflineCommand);
				return true;
			}
			return false;
		}
		else if (command == this.hideOfflineCommand) {
			// Hiding takes effect locally at once: offline contacts without an open session are
			// dropped, and contacts with a session stay listed.
			this.currentAccount.showOfflineContacts = false;
			Vector discarded = new Vector();
			// Candidates are gathered under the matchingItems lock and deleted afterwards, so
			// deleteItem, which removes items and may close sessions, runs outside that lock.
			synchronized (super.matchingItems) {
				for (int index = 0; index < super.matchingItems.size(); index++) {
					ChatContact contact = (ChatContact) super.matchingItems.elementAt(index);
					if (!contact.isOnline() && contact.session == null) discarded.addElement(contact);
				}
			}
			for (int index = 0; index < discarded.size(); index++) {
				this.deleteItem((ChatContact) discarded.elementAt(index), false);
			}
			return true;
		}
		else if (command == this.writeEmailCommand) {
			ChatRootScreen.emailContact((ChatContact) super.getCurrentItem());
		}
		else if (command == this.propertiesCommand) {
			this.showProperties((ChatContact) super.getCurrentItem());
		}
		else if (command == this.showNicknamesCommand) {
			// These toggles repaint and return false, unlike the other handled branches.
			this.showIds = true;
			this.requestRepaint();
			return false;
		}
		else if (command == this.showIdsCommand) {
			this.showIds = false;
			this.requestRepaint();
			return false;
		}
		else if (command instanceof MenuCommand) {
			MenuCommand menuCommand = (MenuCommand) command;
			// Only menu results of kind 2 are acted on; any other kind is reported as not handled.
			if (menuCommand.kind != 2) return false;
			Object data = menuCommand.data;
			if (data == this.logoutCommand) {
				// The screen is left first, and only then is the account disconnected.
				this.goBack();
				ChatAccounts.getInstance().disconnect(this.currentAccount);
			}
			else if (data == this.showOfflineCommand) {
				// The flag is set before the server is asked for the contacts, so
				// onContactsUpdated adds the offline entries it receives.
				this.currentAccount.showOfflineContacts = true;
				Vector values = new Vector();
				values.addElement(this.currentAccount);
				ChatAccounts.getInstance().sendRequest((byte) 3
					, values, null, 0, null);
			}
			else return false;
		}
		else return false;
		return true;
	}

	/**
	 * Silently does nothing without a contact or an email service; the contact's tag-0 string is
	 * the address and its tag-3 string the display name.
	 */
	private static void emailContact(ChatContact current) {
		if (current == null) return;
		EmailService service = (EmailService) ServiceRegistry.lookup("EmailInterface");
		if (service == null) return;
		String email = current.getString((byte) 0);
		String nickName = current.getString((byte) 3);
		service.composeEmail(email, nickName, null, null, null, null);
		return;
	}

	/**
	 * Shows tag 3 as the name and tag 0 as the ID in an information menu.
	 */
	private void showProperties(ChatContact current) {
		if (current == null) return;
		StringBuffer result = new StringBuffer();
		result.append(Lang.translate("Name")).append(": ")
			.append(current.getString((byte) 3)).append("\n");
		result.append(Lang.translate("ID")).append(": ")
			.append(current.getString((byte) 0)).append("\n");
		this.addMenu(Lang.translate("Properties"), result.toString()
			, 1);
	}

	/**
	 * The list entry is removed and any open session is saved and closed; the server hears of it
	 * (request 13) only when asked to and when there is an account and a non-empty contact ID.
	 */
	public final void deleteItem(BaseItem item, boolean notifyServer) {
		this.removeItem(item);
		ChatContact contact = (ChatContact) item;
		if (contact.session != null) ChatRootScreen.closeSession(contact.session);
		if (notifyServer && this.currentAccount != null && !StringUtil.isEmpty(contact.getString((byte) 0))) {
			Vector values = new Vector();
			values.addElement(this.currentAccount);
			values.addElement(contact.getString((byte) 0));
			ChatAccounts.getInstance().sendRequest((byte) 13, values, null, 0, null);
		}
	}

	/**
	 * A contact without a session gets a new one, which is opened, given a start notice and synced
	 * to the contact's online state; an existing session is only reopened.
	 */
	public final void onItemSelected(BaseItem item) {
		if (!(item instanceof ChatContact)) return;
		ChatContact contact = (ChatContact) item;
		if (contact.session == null) {
			ChatSession session = new ChatSession(contact);
			session.open();
			session.addStartNoticeIfOnline();
			session.setOnline(contact.isOnline());
		}
		else {
			contact.session.open();
		}
	}

	/**
	 * Opens an input box (up to 500 characters, email-style input) with this screen as listener,
	 * so the entered ID reaches accept() and then addContact.
	 */
	public final void onRefresh() {
		ValueTextBox inputBox = new ValueTextBox(Lang.translate("New Contact")
			, "", 500, TextField.NON_PREDICTIVE | TextField.EMAILADDR
		);
		inputBox.open(this);
	}

	/** Cycles view messages between chat sessions. */
	public final void showSessionAt(int index, ChatScreen current, int transition) {
		// Acts only when the screen passed in is the one currently shown, so stale navigation
		// calls from a screen in the background are ignored.
		if (!(BaseScreen.canvas.currentScreen instanceof ChatScreen
			&& BaseScreen.canvas.currentScreen == current
		)) return;

		// Wraps at the ends rather than taking a modulo: with 3 views, index -1 becomes 2 and
		// index 3 becomes 0, and any index past the end also becomes 0.
		if (index < 0) index = this.contactViews.size() - 1;
		if (index >= this.contactViews.size()) index = 0;

		ChatSession nextTab = (ChatSession) this
			.contactViews.elementAt(index);

		// Navigating is skipped when the target session already owns the current screen.
		if (nextTab.screen != current) {
			current.navigateTo(nextTab.screen, transition);
		}
	}

	/**
	 * A throwaway contact carrying only the account and ID is used as the lookup key; duplicates
	 * produce an information message, while new IDs are listed at once and then sent to the server
	 * as request 12.
	 */
	private void addContact(ChatAccount account, String contactId) {
		if (account == null || StringUtil.isEmpty(contactId)) return;

		ChatContact fresh = new ChatContact();
		fresh.setAccount(account);
		fresh.setString((byte) 0, contactId);

		if (this.findItem(fresh) != null) {
			this.addMenu(Lang.translate("Information")
				, Lang.translate("This friend is already in your list.")
				, 1);
			return;
		}

		this.addItem(fresh);
		this.refreshView();
		Vector values = new Vector();
		values.addElement(account);
		values.addElement(contactId);
		ChatAccounts.getInstance().sendRequest((byte) 12, values, null, 0, null);
	}

	public final void accept(String value) {
		if (StringUtil.isEmpty(value)) return;
		this.addContact(this.currentAccount, value);
	}

	/**
	 * Contacts of an account whose header is offline are removed on leaving, so they do not linger
	 * in the shared list.
	 */
	public final void goBack() {
		if (this.currentAccount != null && this.currentAccount.header != null
			&& !this.currentAccount.header.isOnline()
		) this.removeContactsOf(this.currentAccount);

		super.goBack();
	}

	public final String getEmptyText() {
		if (this.currentAccount == null) return super.getEmptyText();
		return this.currentAccount.getStatusText();
	}

	private static void closeSession(ChatSession session) {
		session.saveHistory();
		session.closeScreen();
		session.close();
	}

	/**
	 * The widgets lock is held only while reading one element, so deleteItem runs unlocked; after
	 * a deletion the index is stepped back one so the same position is read again.
	 */
	public final void removeContactsOf(ChatAccount account) {
		// This call and the one after the loop are paired around the batch; the only exit is the
		// break, which always reaches the closing call.
		super.adjustSuspendDepth(false);
		int index = -1;
		while (true) {
			ChatContact contact;
			synchronized (super.widgets) {
				index += 1;
				if (index >= super.widgets.size()) break;
				contact = (ChatContact) super.widgets.elementAt(index);
			}
			if (contact.account == account) {
				this.deleteItem(contact, false);
				index -= 1;
			}
		}
		super.adjustSuspendDepth(true);
	}

	public final void setContactsOffline(ChatAccount account) {
		super.adjustSuspendDepth(false);
		int index = -1;
		while (true) {
			ChatContact contact;
			synchronized (super.widgets) {
				index += 1;
				if (index >= super.widgets.size()) break;
				contact = (ChatContact) super.widgets.elementAt(index);
			}
			if (contact.account == account) {
				// Each matching contact's byte field 1 is set to 0 and its open session is told it
				// is offline; the contacts stay in the list.
				contact.setByte((byte) 1, (byte) 0);
				ChatSession session = contact.session;
				if (session != null) session.setOnline(false);
			}
		}
		super.adjustSuspendDepth(true);
	}

	public final void selectChat(ChatAccount account) {
		// The scroll position is reset only when switching to a different account; reselecting the
		// same one keeps it.
		if (account != this.currentAccount) this.pendingScrollOffset = 0;
		this.showChat(account);
		this.show();
	}

	/**
	 * Sets the current account before the search data, so updateMatches filters by the newly
	 * chosen account.
	 */
	private void showChat(ChatAccount account) {
		this.currentAccount = account;
		Image image;
		if (account == ChatRootScreen.allChats) {
			this.setTitle(Lang.translate("All Chats"));
			image = null;
		}
		else {
			this.setTitle(account.header.getString((byte) 0));
			image = account.getIcon();
		}
		this.setIcon(image);
		super.searchQuery.setData(account);
		this.updateMatches();
	}

	/**
	 * Expects values [contact, source, text]: the source resolves the account, unknown accounts
	 * are ignored, and the text goes to the session of the existing or newly added list entry.
	 */
	public final void onFriendAdded(ChatMessage message) {
		Vector serverMessages = message.values;
		ChatContact contact = (ChatContact) serverMessages.elementAt(0);
		ChatContact source = (ChatContact) serverMessages.elementAt(1);
		String messageText = (String) serverMessages.elementAt(2);
		ChatAccount account = (ChatAccount) ChatAccounts
			.getInstance().findItem(new ChatAccount(source));
		if (account == null) return;
		contact.setAccount(account);
		ChatContact listEntry = (ChatContact) this.findItem(contact);
		if (listEntry == null) {
			listEntry = contact;
			this.addItem(listEntry);
			this.refreshView();
		}
		ChatSession chatSession = listEntry.session;
		// A session created here is not opened; it only receives the text.
		if (chatSession == null) chatSession = new ChatSession(listEntry);
		chatSession.receiveText(messageText);
	}

	/**
	 * values[0] is the source contact that identifies the account, and each later element is a
	 * contact update; an empty vector or an unknown account changes nothing.
	 */
	public synchronized final void onContactsUpdated(ChatMessage message) {
		Vector values = message.values;
		if (values.size() <= 0) return;
		ChatContact source = (ChatContact) values.elementAt(0);
		ChatAccount account = (ChatAccount) ChatAccounts
			.getInstance().findItem(new ChatAccount(source));
		if (account == null) return;
		super.adjustSuspendDepth(false);
		int index = 1;
		while (index < values.size()) {
			ChatContact contact = (ChatContact) values.elementAt(index);
			contact.setAccount(account);
			ChatContact listEntry = (ChatContact) this.findItem(contact);
			if (listEntry == null) {
				listEntry = contact;
				// New contacts are listed only if they are online or the account shows offline
				// contacts.
				if (account.showOfflineContacts || contact.isOnline()) {
					this.addItem(listEntry);
				}
			}
			else {
				ChatSession listEntrySession = listEntry.session;
				// The old online state is compared before mergeFrom overwrites it; otherwise the
				// session would never see the change.
				if (listEntrySession != null && listEntry.isOnline() != contact.isOnline()) {
					listEntrySession.setOnline(contact.isOnline());
				}
				if (listEntrySession != null) listEntrySession.refreshTitle();
				listEntry.mergeFrom(contact);
				// The merged entry is removed and added again rather than updated in place, and is
				// then deleted if offline contacts are hidden and it has no session.
				this.removeItem(listEntry);
				this.addItem(listEntry);
				if (!account.showOfflineContacts && !listEntry.isOnline()) {
					if (listEntrySession == null) {
						this.deleteItem(listEntry, false);
					}
				}
			}
			index++;
		}
		super.adjustSuspendDepth(true);
		// Account rows are refreshed only once the whole batch is merged.
		ChatAccounts.getInstance().refreshRows();
		return;
	}

	// Interface methods
	public final Image getIcon() {
		// The tinted indicator shows while any session is pending; otherwise there is no icon.
		if (this.hasPending()) return Images.get(ChatIcons.tintedIndicatorIcon);
		return null;
	}

	/**
	 * The newest pending session is read under the lock, but the navigator update and the opening
	 * of the session happen after the lock is released.
	 */
	public final void invoke() {
		ChatSession last = null;
		synchronized (this) {
			if (this.hasPending()) last = (ChatSession) this.pendingSessions.lastElement();
		}
		if (last != null) {
			MORANGE.instance.navigator.selectedItem = ChatAccounts.getInstance();
			this.onItemSelected(last.contact);
		}
	}

	public synchronized final boolean hasPending() {
		if (this.pendingSessions.isEmpty()) return false;
		return true;
	}

	/**
	 * Removing before adding keeps each session listed once and moves a repeat notification to the
	 * end, the "latest" spot that invoke() reads.
	 */
	public synchronized final void addPending(ChatSession session) {
		this.pendingSessions.removeElement(session);
		this.pendingSessions.addElement(session);
		ChatAccounts.getInstance().refreshRows();
		BaseScreen.canvas.repaint();
	}

	public synchronized final void removePending(ChatSession session) {
		this.pendingSessions.removeElement(session);
	}

	public final boolean isPending(ChatSession session) {
		return this.pendingSessions.contains(session);
	}

	/**
	 * A repaint is requested only while a chat screen is showing, since the view list matters only
	 * there.
	 */
	public synchronized final void addView(ChatSession session) {
		this.contactViews.addElement(session);
		if (BaseScreen.canvas.currentScreen instanceof ChatScreen) BaseScreen.canvas.repaint();
	}

	public synchronized final void removeView(ChatSession session) {
		this.contactViews.removeElement(session);
		if (BaseScreen.canvas.currentScreen instanceof ChatScreen) BaseScreen.canvas.repaint();
	}

	/**
	 * Returns -1 for a session that is not in the view ring.
	 */
	public final int indexOfView(ChatSession session) {
		return this.contactViews.indexOf(session);
	}

	public final int viewCount() {
		return this.contactViews.size();
	}

	public final ChatSession getSessionAt(int index) {
		return (ChatSession) this.contactViews.elementAt(index);
	}
}
