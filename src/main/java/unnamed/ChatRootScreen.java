package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import morange.component.chat.I;

public final class ChatRootScreen
	extends ItemListScreen
	implements Indicator, TextListener
{
	public static ChatRootScreen instance;

	private ChatAccount currentChat;

	// The chat commands:
	private Command writeEmailCommand, propertiesCommand;
	private Command showNicknamesCommand, showIdsCommand;
	private Command loginCommand, separatorBefore, separatorAfter
		, showOfflineCommand, hideOfflineCommand, logoutCommand;

	public static final ChatAccount allChats = new ChatAccount(-1);

	/** Sessions waiting for attention, the latest last. */
	public Vector activeTabs;
	/** Sessions cycled through by onSelect. */
	private Vector contactViews;

	public boolean showIds;

	private ChatRootScreen() {
		super(Lang.translate("Chat"), -1);

		this.activeTabs = new Vector();
		this.contactViews = new Vector();
		this.showIds = true;
		instance = this;

		super.searchQuery = new SearchQuery();

		this.loginCommand = new Command(Lang.translate("Login"), Command.SCREEN, 0);
		this.writeEmailCommand = new Command(Lang.translate("Write email")
			, Command.SCREEN, super.backCmd.getPriority() - 9);
		this.propertiesCommand = new Command(Lang.translate("Properties")
			, Command.SCREEN, super.backCmd.getPriority() - 8);
		this.separatorBefore = new Command("-"
			, Command.SCREEN, super.backCmd.getPriority() - 7);
		super.newItemCmd = new Command(Lang.translate("Add friend")
			, Command.SCREEN, super.backCmd.getPriority() - 6);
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

	public final void stopPreparing() {
		if (this.currentChat != null) {
			this.setIcon(this.currentChat.getIcon());
			if (this.currentChat.errorCode == 6) {
				LoginVerificationForm.showFor(this.currentChat);
			}
		}
	}

	public final String getHelpText() {
		return I.getTitle();
	}

	public final void populateCommands(Vector result) {
		if (this.currentChat != null && this.currentChat != ChatRootScreen.allChats) {
			if (!this.currentChat.enabled && this.currentChat.header.isFlagged()) {
				BaseScreen.addCommandSorted(result, this.showOfflineCommand);
			}
			else if (this.currentChat.header.isFlagged()) {
				BaseScreen.addCommandSorted(result, this.hideOfflineCommand);
			}
			Command command = this.loginCommand;
			if (this.currentChat.status == 2 || this.currentChat.status == 1) {
				command = this.logoutCommand;
			}
			BaseScreen.addCommandSorted(result, command);
		}
		if (super.getCurrentItem() != null) {
			ChatContact current = (ChatContact) super.getCurrentItem();
			if (current.getString((byte) 0).indexOf('@') > 0) {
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

	public final boolean handleCommand(Command command) {
		if (command == this.logoutCommand) {
			this.addMenu(Lang.translate("Confirmation")
				, Lang.translate("Confirm to logout?")
				, 12, this.logoutCommand);
			return true;
		}
		if (command == this.newItemCmd || command == this.deleteCmd) {
			return !this.requireOnline();
		}
		if (command == this.loginCommand) {
			if (this.requireOnline()) {
				if (ChatAccounts.getInstance().isIdle()) {
					ChatAccounts.getInstance().connect(this.currentChat);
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
			this.currentChat.enabled = false;
			Vector discarded = new Vector();
			synchronized (super.matchingItems) {
				for (int index = 0; index < super.matchingItems.size(); index++) {
					ChatContact contact = (ChatContact) super.matchingItems.elementAt(index);
					if (!contact.isFlagged() && contact.avatar == null) discarded.addElement(contact);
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
			ChatContact current = (ChatContact) super.getCurrentItem();
			this.showProperties(current);
		}
		else if (command == this.showNicknamesCommand) {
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
			if (menuCommand.kind != 2) return false;
			Object data = menuCommand.data;
			if (data == this.logoutCommand) {
				this.goBack();
				ChatAccounts.getInstance().dismiss(this.currentChat);
			}
			else if (data == this.showOfflineCommand) {
				this.currentChat.enabled = true;
				Vector siblings = new Vector();
				siblings.addElement(this.currentChat);
				ChatAccounts.getInstance().sendRequest((byte) 3
					, siblings, null, 0, null);
			}
			else return false;
		}
		else return false;
		return true;
	}

	private static void emailContact(ChatContact current) {
		if (current == null) return;
		EmailService service = (EmailService) ServiceRegistry.lookup("EmailInterface");
		if (service == null) return;
		String email = current.getString((byte) 0);
		String nickName = current.getString((byte) 3);
		service.composeEmail(email, nickName, null, null, null, null);
		return;
	}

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

	public final void deleteItem(BaseItem item, boolean local) {
		this.removeItem((Widget) item);
		ChatContact contact = (ChatContact) item;
		if (contact.avatar != null) ChatRootScreen.refreshSession(contact.avatar);
		if (local && this.currentChat != null && !StringUtil.isEmpty(contact.getString((byte) 0))) {
			Vector siblings = new Vector();
			siblings.addElement(this.currentChat);
			siblings.addElement(contact.getString((byte) 0));
			ChatAccounts.getInstance().sendRequest((byte) 13, siblings, null, 0, null);
		}
	}

	public final void onItemSelected(BaseItem item) {
		if (!(item instanceof ChatContact)) return;
		ChatContact contact = (ChatContact) item;
		if (contact.avatar == null) {
			ChatSession session = new ChatSession(contact);
			session.disconnect();
			session.onLogin();
			session.setVoice(contact.isFlagged());
		}
		else {
			contact.avatar.disconnect();
		}
	}

	public final void onRefresh() {
		ValueTextBox searchForm = new ValueTextBox(Lang.translate("New Contact")
			, "", 500, TextField.NON_PREDICTIVE | TextField.EMAILADDR
		);
		searchForm.open(this);
	}

	/** Cycles view messages between chat sessions. */
	public final void onSelect(int delta, ChatScreen current, int width) {
		if (!(BaseScreen.canvas.currentScreen instanceof ChatScreen
			&& BaseScreen.canvas.currentScreen == current
		)) return;

		if (delta < 0) delta = this.contactViews.size() - 1;
		if (delta >= this.contactViews.size()) delta = 0;

		ChatSession nextTab = (ChatSession) this
			.contactViews.elementAt(delta);

		if (nextTab.screen != current) {
			current.navigateTo(nextTab.screen, width);
		}
	}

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
		Vector siblings = new Vector();
		siblings.addElement(account);
		siblings.addElement(contactId);
		ChatAccounts.getInstance().sendRequest((byte) 12, siblings, null, 0, null);
	}

	public final void accept(String value) {
		if (StringUtil.isEmpty(value)) return;
		this.addContact(this.currentChat, value);
	}

	public final void goBack() {
		if (this.currentChat != null && this.currentChat.header != null
			&& !this.currentChat.header.isFlagged()
		) this.removeChat(this.currentChat);

		super.goBack();
	}

	public final String getEmptyText() {
		if (this.currentChat == null) return super.getEmptyText();
		return this.currentChat.getStatusText();
	}

	private static void refreshSession(ChatSession session) {
		session.register();
		session.onRefresh();
		session.close();
	}

	public final void removeChat(ChatAccount account) {
		super.adjustSuspendDepth(false);
		int index = -1;
		while (true) {
			ChatContact contact;
			synchronized (super.widgets) {
				index += 1;
				if (index >= super.widgets.size()) break;
				contact = (ChatContact) super.widgets.elementAt(index);
			}
			if (contact.group == account) {
				this.deleteItem(contact, false);
				index -= 1;
			}
		}
		super.adjustSuspendDepth(true);
	}

	public final void hideChat(ChatAccount account) {
		super.adjustSuspendDepth(false);
		int index = -1;
		while (true) {
			ChatContact contact;
			synchronized (super.widgets) {
				index += 1;
				if (index >= super.widgets.size()) break;
				contact = (ChatContact) super.widgets.elementAt(index);
			}
			if (contact.group == account) {
				contact.setByte((byte) 1, (byte) 0);
				ChatSession session = contact.avatar;
				if (session != null) session.setVoice(false);
			}
		}
		super.adjustSuspendDepth(true);
	}

	public final void selectChat(ChatAccount account) {
		if (account != this.currentChat) this.pendingScrollOffset = 0;
		this.showChat(account);
		this.show();
	}

	private void showChat(ChatAccount account) {
		this.currentChat = account;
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

	public final void onFriendAdded(MoTalkMessage message) {
		Vector serverMessages = message.values;
		ChatContact contact = (ChatContact) serverMessages.elementAt(0);
		ChatContact source = (ChatContact) serverMessages.elementAt(1);
		String messageText = (String) serverMessages.elementAt(2);
		ChatAccount session = (ChatAccount) ChatAccounts
			.getInstance().findItem(new ChatAccount(source));
		if (session == null) return;
		contact.setAccount(session);
		ChatContact listEntry = (ChatContact) this.findItem(contact);
		if (listEntry == null) {
			listEntry = contact;
			this.addItem(listEntry);
			this.refreshView();
		}
		ChatSession chatSession = listEntry.avatar;
		if (chatSession == null) chatSession = new ChatSession(listEntry);
		chatSession.sendText(messageText);
	}

	public synchronized final void onContactsUpdated(MoTalkMessage message) {
		Vector values = message.values;
		if (values.size() <= 0) return;
		ChatContact source = (ChatContact) values.elementAt(0);
		ChatAccount session = (ChatAccount) ChatAccounts
			.getInstance().findItem(new ChatAccount(source));
		if (session == null) return;
		super.adjustSuspendDepth(false);
		int index = 1;
		while (index < values.size()) {
			ChatContact contact = (ChatContact) values.elementAt(index);
			contact.setAccount(session);
			ChatContact listEntry = (ChatContact) this.findItem(contact);
			if (listEntry == null) {
				listEntry = contact;
				if (session.enabled || contact.isFlagged()) {
					this.addItem(listEntry);
				}
			}
			else {
				ChatSession listEntrySession = listEntry.avatar;
				if (listEntrySession != null && listEntry.isFlagged() != contact.isFlagged()) {
					listEntrySession.setVoice(contact.isFlagged());
				}
				if (listEntrySession != null) listEntrySession.onPictureRequest();
				listEntry.mergeFrom(contact);
				this.removeItem((Widget) listEntry);
				this.addItem(listEntry);
				if (!session.enabled && !listEntry.isFlagged()) {
					if (listEntrySession == null) {
						this.deleteItem(listEntry, false);
					}
				}
			}
			index++;
		}
		super.adjustSuspendDepth(true);
		ChatAccounts.getInstance().refreshRows();
		return;
	}

	// Interface methods
	public final Image getIcon() {
		if (this.hasPending()) return Images.get(ChatIcons.tintedIndicatorIcon);
		return null;
	}

	public final void invoke() {
		ChatSession last = null;
		synchronized (this) {
			if (this.hasPending()) last = (ChatSession) this.activeTabs.lastElement();
		}
		if (last != null) {
			MORANGE.instance.navigator.selectedItem = ChatAccounts.getInstance();
			this.onItemSelected(last.account);
		}
	}

	public synchronized final boolean hasPending() {
		if (this.activeTabs.isEmpty()) return false;
		return true;
	}

	public synchronized final void addPending(ChatSession session) {
		this.activeTabs.removeElement(session);
		this.activeTabs.addElement(session);
		ChatAccounts.getInstance().refreshRows();
		((Canvas) BaseScreen.canvas).repaint();
	}

	public synchronized final void removePending(ChatSession session) {
		this.activeTabs.removeElement(session);
	}

	public final boolean isPending(ChatSession session) {
		return this.activeTabs.contains(session);
	}

	public synchronized final void addView(ChatSession session) {
		this.contactViews.addElement(session);
		if (BaseScreen.canvas.currentScreen instanceof ChatScreen) ((Canvas) BaseScreen.canvas).repaint();
	}

	public synchronized final void removeView(ChatSession session) {
		this.contactViews.removeElement(session);
		if (BaseScreen.canvas.currentScreen instanceof ChatScreen) ((Canvas) BaseScreen.canvas).repaint();
	}

	public final int indexOfView(ChatSession session) {
		return this.contactViews.indexOf(session);
	}

	public final int viewCount() {
		return this.contactViews.size();
	}

	public final ChatSession getItemAt(int index) {
		return (ChatSession) this.contactViews.elementAt(index);
	}
}
