package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ChatSession implements SysInfoHandler {
	public ChatScreen screen;
	public ChatContact account;
	public boolean connected = false;
	public Vector pending = new Vector();
	public String lastText;

	public ChatSession(ChatContact account) {
		this.account = account;
		this.screen = new ChatScreen(this);
		account.avatar = this;
		ChatRootScreen.getInstance().addView(this);
	}

	public final void register() {
		ChatRecordsScreen.getInstance().saveLines(this);
	}

	public final void setConnected(boolean connected) {
		this.connected = connected;
		if (connected)
			ChatRootScreen.getInstance().addPending(this);
		else
			ChatRootScreen.getInstance().removePending(this);
	}

	private void sendStartNotice() {
		this.screen.addMessage(
				ChatScreen.MESSAGE_MARK,
				Lang.translate("Started at") + ": "
						+ DateUtil.formatFull(System.currentTimeMillis()));
		ContactApi list;
		if ((list = (ContactApi) ServiceRegistry
				.lookup("ContactInterface")) != null
				&& this.account != null && this.account.tag != null)
			list.refreshFriend(this.account.tag);
	}

	public final void onLogin() {
		if (this.account.getByte((byte) 1) != 0)
			this.sendStartNotice();
	}

	public final void close() {
		ChatRootScreen.getInstance().removeView(this);
		ChatRootScreen.getInstance().removePending(this);
		this.screen.clearItems();
		if (this.account != null) {
			if (this.account.tag != null)
				((ItemListScreen) ChatRootScreen.getInstance())
						.removeItem(this.account);
			this.account.avatar = null;
		}

		ContactApi list;
		if ((list = (ContactApi) ServiceRegistry
				.lookup("ContactInterface")) != null
				&& this.account != null && this.account.tag != null) {
			list.refreshFriend(this.account.tag);
			list.clearChatSession(this.account.tag);
		}

		this.account = null;
		this.pending.removeAllElements();
	}

	public final void onRefresh() {
		this.screen.goBack();
	}

	public final Image getStatusIcon() {
		if (this.connected)
			return Images.get(ChatIcons.connectedIcon);
		else
			return this.account != null
					&& this.account.getByte((byte) 1) != 0 ? Images
					.get(Images.onlineIcon) : Images
					.getGray(Images.onlineIcon);
	}

	public final void setVoice(boolean state) {
		if (state && !this.screen.online)
			this.screen.onOnline();
		else if (!state && this.screen.online)
			this.screen.onOffline();
		if (this.account != null && this.account.tag != null)
			if (state)
				this.account.setByte((byte) 1, (byte) 1);
			else
				this.account.setByte((byte) 1, (byte) 0);
	}

	public final void onPictureRequest() {
		this.screen.setTitle(this.account.getDisplayName());
	}

	public final void sendText(String text) {
		this.lastText = text;
		if (this.screen.widgets.isEmpty())
			this.sendStartNotice();
		this.screen.addMessage(this.account.getDisplayName(), text);
		if (!this.screen.isCurrent())
			this.setConnected(true);
		MORANGE.instance.alert(ChatAccounts.alertLength,
				ChatAccounts.foregroundEnabled,
				ChatAccounts.vibrationEnabled,
				ChatAccounts.backlightEnabled,
				ChatAccounts.audioAlertEnabled ? ChatAccounts.alertSoundPath
						: null);
	}

	private void sendNote(String note) {
		this.screen.addMessage("", note);
	}

	public final void sendPicture(Image image) {
		this.sendText(Lang.translate("Received picture:"));
		this.screen.addItem(new ImageItem(this.screen, image, 3, null, SmartView
				.getLayoutWidth()));
	}

	public final void disconnect() {
		this.setConnected(false);
		this.screen.show();
	}

	public final void sendMessage(String msg) {
		if (this.account.tag != null) {
			ContactApi list;
			if ((list = (ContactApi) ServiceRegistry
					.lookup("ContactInterface")) != null)
				list.sendChatText(this.account.tag, msg);
		} else {
			Vector payload = new Vector();
			payload.addElement(this.account.group.header);
			payload.addElement(this.account);
			payload.addElement(msg);
			ChatAccounts.getInstance().sendRequest(
					(byte) 1, payload, null, 0,
					null);
		}
	}

	public final void sendPhoto(byte[] data, Image img) {
		if (this.account.tag != null) {
			ContactApi list;
			if ((list = (ContactApi) ServiceRegistry
					.lookup("ContactInterface")) != null) {
				list.sendChatPicture(this.account.tag, data);
			}
			this.sendNote(Lang.translate("Sent picture:"));
			this.screen.addItem(new ImageItem(this.screen, img, 3, null,
					SmartView.getLayoutWidth()));
		} else {
			Vector payload = new Vector();
			payload.addElement(SnapshotSupport.snapshotFormat());
			payload.addElement(data);
			String key = IoUtil.nextId();
			SysInfoMessage rq = new SysInfoMessage(
					(byte) 7, payload);
			MORANGE.instance.networkManager.dispatcher.addNamedHandler(key,
					this);
			MORANGE.instance.networkManager.sendRequest(key,
					18,
					0, rq, (MessageHandler) null);
		}
	}

	public final void handle(SysInfoMessage rq) {
		switch (rq.action) {
		case 7:
			String msg = (String) rq.args.elementAt(0);
			this.sendMessage(msg);
			this.sendNote(msg);
		}
	}
}
