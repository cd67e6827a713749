package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One chat view per contact. The constructor links contact.session back to this and registers the
 * view with the root screen. close() undoes both links.
 */
public final class ChatSession implements SysInfoHandler {
	public ChatScreen screen;
	public ChatContact contact;
	public boolean unread = false;
	public Vector unsavedLines = new Vector();
	public String lastText;

	public ChatSession(ChatContact contact) {
		this.contact = contact;
		this.screen = new ChatScreen(this);
		contact.session = this;
		ChatRootScreen.getInstance().addView(this);
	}

	public final void saveHistory() {
		ChatRecordsScreen.getInstance().saveLines(this);
	}

	public final void setUnread(boolean unread) {
		this.unread = unread;
		if (unread)
			ChatRootScreen.getInstance().addPending(this);
		else
			ChatRootScreen.getInstance().removePending(this);
	}

	private void addStartNotice() {
		this.screen.addMessage(
				ChatScreen.MESSAGE_MARK,
				Lang.translate("Started at") + ": "
						+ DateUtil.formatFull(System.currentTimeMillis()));
		ContactApi list;
		if ((list = (ContactApi) ServiceRegistry
				.lookup("ContactInterface")) != null
				&& this.contact != null && this.contact.tag != null)
			list.refreshFriend(this.contact.tag);
	}

	public final void addStartNoticeIfOnline() {
		// Byte slot 1 of the contact is the online flag. setOnline writes the same slot, and
		// getStatusIcon reads it.
		if (this.contact.getByte((byte) 1) != 0)
			this.addStartNotice();
	}

	public final void close() {
		ChatRootScreen.getInstance().removeView(this);
		ChatRootScreen.getInstance().removePending(this);
		this.screen.clearItems();
		if (this.contact != null) {
			if (this.contact.tag != null)
				ChatRootScreen.getInstance()
						.removeItem(this.contact);
			this.contact.session = null;
		}

		ContactApi list;
		if ((list = (ContactApi) ServiceRegistry
				.lookup("ContactInterface")) != null
				&& this.contact != null && this.contact.tag != null) {
			list.refreshFriend(this.contact.tag);
			list.clearChatSession(this.contact.tag);
		}

		// The contact is cleared only after the refresh and clear calls above, which still read
		// contact.tag. After close, refreshTitle, receiveText and sendMessage would dereference a
		// null contact.
		this.contact = null;
		this.unsavedLines.removeAllElements();
	}

	public final void closeScreen() {
		this.screen.goBack();
	}

	public final Image getStatusIcon() {
		if (this.unread)
			return Images.get(ChatIcons.connectedIcon);
		else
			return this.contact != null
					&& this.contact.getByte((byte) 1) != 0 ? Images
					.get(Images.onlineIcon) : Images
					.getGray(Images.onlineIcon);
	}

	public final void setOnline(boolean online) {
		if (online && !this.screen.online)
			this.screen.onOnline();
		else if (!online && this.screen.online)
			this.screen.onOffline();
		if (this.contact != null && this.contact.tag != null)
			if (online)
				this.contact.setByte((byte) 1, (byte) 1);
			else
				this.contact.setByte((byte) 1, (byte) 0);
	}

	public final void refreshTitle() {
		this.screen.setTitle(this.contact.getDisplayName());
	}

	public final void receiveText(String text) {
		this.lastText = text;
		// The start notice is added only when the screen holds no widgets yet, so it marks the
		// first message after open or clearItems.
		if (this.screen.widgets.isEmpty())
			this.addStartNotice();
		this.screen.addMessage(this.contact.getDisplayName(), text);
		// Unread is flagged only when this chat is not on display. open() clears it again.
		if (!this.screen.isCurrent())
			this.setUnread(true);
		MORANGE.instance.alert(ChatAccounts.alertLength,
				ChatAccounts.foregroundEnabled,
				ChatAccounts.vibrationEnabled,
				ChatAccounts.backlightEnabled,
				ChatAccounts.audioAlertEnabled ? ChatAccounts.alertSoundPath
						: null);
	}

	private void addNote(String note) {
		this.screen.addMessage("", note);
	}

	public final void receivePicture(Image image) {
		this.receiveText(Lang.translate("Received picture:"));
		this.screen.addItem(new ImageItem(this.screen, image, 3, null, SmartView
				.getLayoutWidth()));
	}

	public final void open() {
		this.setUnread(false);
		this.screen.show();
	}

	public final void sendMessage(String msg) {
		// Contacts with a tag go through the ContactInterface service, and the text is dropped if
		// that lookup returns null. Contacts without a tag send request type 1 carrying header,
		// contact and text.
		if (this.contact.tag != null) {
			ContactApi list;
			if ((list = (ContactApi) ServiceRegistry
					.lookup("ContactInterface")) != null)
				list.sendChatText(this.contact.tag, msg);
		} else {
			Vector payload = new Vector();
			payload.addElement(this.contact.account.header);
			payload.addElement(this.contact);
			payload.addElement(msg);
			ChatAccounts.getInstance().sendRequest(
					(byte) 1, payload, null, 0,
					null);
		}
	}

	public final void sendPhoto(byte[] data, Image img) {
		if (this.contact.tag != null) {
			ContactApi list;
			if ((list = (ContactApi) ServiceRegistry
					.lookup("ContactInterface")) != null) {
				list.sendChatPicture(this.contact.tag, data);
			}
			this.addNote(Lang.translate("Sent picture:"));
			this.screen.addItem(new ImageItem(this.screen, img, 3, null,
					SmartView.getLayoutWidth()));
		} else {
			Vector payload = new Vector();
			payload.addElement(SnapshotSupport.snapshotFormat());
			payload.addElement(data);
			String key = IoUtil.nextId();
			SysInfoMessage request = new SysInfoMessage(
					(byte) 7, payload);
			// The handler is registered under the fresh key before the request is sent, so the
			// reply for that key reaches handle().
			MORANGE.instance.networkManager.dispatcher.addNamedHandler(key,
					this);
			MORANGE.instance.networkManager.sendRequest(key,
					18,
					0, request, (MessageHandler) null);
		}
	}

	public final void handle(SysInfoMessage request) {
		switch (request.action) {
		// An action 7 reply carries text as its first argument. It is sent to the contact and also
		// echoed locally as a note.
		case 7:
			String msg = (String) request.args.elementAt(0);
			this.sendMessage(msg);
			this.addNote(msg);
		}
	}
}
