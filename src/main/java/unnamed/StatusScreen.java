package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * About screen that also builds the status rows (user, account, network, update). It handles
 * update action 4 and processor 19 messages for billing and balance.
 */
public final class StatusScreen extends BaseScreen implements
		CommandListener, AppComponent,
		SysInfoHandler, MessageHandler {


	public static StatusScreen instance;
	/**
	 * Tokens are compared by identity in onItemAction to pick a row's action.
	 */
	private static final Object installUpdateToken = new Object();
	private static final Object helpToken = new Object();
	private static final Object billingToken = new Object();
	private static final Object vipToken = new Object();
	private static final Object networkToken = new Object();
	public static final Object reconnectToken = new Object();
	public static final Object disconnectToken = new Object();
	private Command backCommand;
	private Vector rows;
	private boolean showingTraffic = false;
	private Vector listeners = new Vector();
	private SysInfoMessage pendingUpdate;
	private String statusMessage;
	public boolean active = false;

	private MORANGE app;

	private static String[] defaultLines;
	/**
	 * lines shares the defaultLines array until the traffic view swaps in its own array. goBack
	 * restores the defaults.
	 */
	private String[] lines = defaultLines;
	private int lastUserStatus = -1;
	private int lastUserFlags = -1;
	private int lastKilobytes = -1;
	private int lastNetworkState = -1;
	private String lastUser = "";
	private String lastDisplayName = "";
	private SysInfoMessage lastPendingUpdate = null;

	static {
		defaultLines = new String[] { Images.appName + " " + Images.appVersion,
				"Your Mobile Edge", "Example Labs", "" };
		// application properties "About0".."About3" override the default lines
		for (int i = 0; i < defaultLines.length; i++) {
			String aboutLine;
			// An empty or missing property keeps the built-in line.
			if (!StringUtil.isEmpty(aboutLine = MORANGE.instance.getAppProperty("About"
					+ i)))
				defaultLines[i] = aboutLine;
		}
	}

	public StatusScreen() {
		// The instance is set in the constructor, so getInstance returns a directly created screen
		// too. A second construction replaces the reference and registers the handlers again.
		instance = this;
		this.rows = null;
		this.backCommand = new Command(Lang.translate("Back"),
				Command.BACK, 1);
		this.setCanvasCommandListener(this);
		this.app = MORANGE.instance;
		this.app.networkManager.dispatcher.addActionHandler((byte)4, this);
		MORANGE.instance.networkManager.dispatcher.addProcessor(
				19, this);
	}

	public static synchronized StatusScreen getInstance() {
		if (instance == null)
			new StatusScreen();
		return instance;
	}

	public final void addListener(BalanceListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener))
				listeners.addElement(listener);
		}
	}

	public final void removeListener(BalanceListener listener) {
		synchronized (listeners) {
			listeners.removeElement(listener);
		}
	}

	public final void setStatus(String status) {
		this.statusMessage = status;
		this.requestRepaint();
	}

	private void handleUpdate(SysInfoMessage rq) {
		this.pendingUpdate = rq;
		// Argument 2 equal to 1 forces the update prompt now. Otherwise the message is only stored
		// and offered through the install row. Argument 0 is the version text.
		if (((Byte) this.pendingUpdate.args.elementAt(2)).byteValue() == 1) {
			MORANGE.instance.navigator.show();
			// Blocks the calling thread, polling every 50 ms, until the navigator is displayed, so
			// canvas.currentScreen is the navigator when addMenu runs.
			while (!MORANGE.instance.navigator.isCurrent())
				try {
					Thread.sleep(50L);
				} catch (Exception e) {
				}
			canvas.currentScreen.addMenu(
					Lang.translate("Information"),
					Lang.translate("Your Morange must be updated now.")
							+ "\n("
							+ Lang.translate("New Version")
							+ " "
							+ ((String) this.pendingUpdate.args.elementAt(0))
							+ ")", 1, this.pendingUpdate);
		}
	}

	private void showUpdatePrompt() {
		// The prompt appears only while the navigator is current. Otherwise nothing happens.
		if (MORANGE.instance.navigator.isCurrent())
			canvas.currentScreen.addMenu(
					Lang.translate("Information"),
					Lang.translate("Update now?")
							+ "\n("
							+ Lang.translate("New Version")
							+ " "
							+ ((String) this.pendingUpdate.args.elementAt(0))
							+ ")", 12,
					this.pendingUpdate);
	}

	public final boolean handleKey(int keyCode) {
		// Any key closes the screen only when active, yet the key is always reported as handled.
		if (this.active)
			this.goBack();
		return true;
	}

	public final void onPointerReleased(int x, int y) {
		if (this.active)
			this.goBack();
	}

	public final void goBack() {
		this.showingTraffic = false;
		this.lines = defaultLines;
		super.goBack();
	}

	public final boolean isClosable() {
		return this.active;
	}

	public final void paintContent(Graphics g) {
		int width = g.getClipWidth();
		int height = g.getClipHeight();
		Image img = this.getAppIcon();
		int x = (width - img.getWidth()) / 2;
		// Centres the icon plus four text rows vertically. For height 200, icon 60 and barHeight
		// 15: y = (200 - 60 - 60) / 2 = 40.
		int y = (height - img.getHeight() - BaseScreen.barHeight * 4) / 2;
		g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
		g.setColor(0);
		g.setFont(BaseScreen.font);
		y += img.getHeight() + BaseScreen.barHeight / 2;
		if (this.lines != null)
			for (int i = 0, size = this.lines.length; i < size; y += BaseScreen.barHeight) {
				String line = StringUtil.nullToEmpty(this.lines[i]);
				x = (width - FontWidthCache.stringWidth(BaseScreen.font,
						line)) / 2;
				g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
				i++;
			}

		String msg;
		if (!StringUtil.isEmpty(msg = this.statusMessage)) {
			x = (width - FontWidthCache.stringWidth(BaseScreen.font,
					msg)) / 2;
			// The status message sits on the bottom bar in light grey (0xCCCCCC).
			y = height - BaseScreen.barHeight;
			g.setColor(13421772);
			g.drawString(msg, x, y, 0);
		}
	}

	public final Vector getCommands() {
		Vector cmds = new Vector();
		BaseScreen.addCommandSorted(cmds, this.backCommand);
		return cmds;
	}

	public final void commandAction(Command cmd, Displayable d) {
		if (cmd == this.backCommand)
			this.goBack();
	}

	public final void onConnected() {
	}

	public final void onDisconnected() {
	}

	public final void openUserStores(String text) {
	}

	public final void loadFromStore() {
	}

	public final boolean isSelectable() {
		return true;
	}

	public final Image getAppIcon() {
		return Images.get(Images.logo);
	}

	public final String getBaseTitle() {
		return Images.appName;
	}

	public final void setRows(Vector items) {
		this.rows = items;
		// Resetting the cached values guarantees the next refreshRows rebuilds the rows.
		this.lastUserStatus = -1;
		this.lastUserFlags = -1;
		this.lastKilobytes = -1;
		this.lastNetworkState = -1;
		this.lastUser = "";
		this.lastDisplayName = "";
		this.lastPendingUpdate = null;
	}

	public final void refreshRows() {
		Vector items;
		if ((items = this.rows) == null)
			return;
		// lastKilobytes holds total/1000, so this test passes only when the byte total is an exact
		// multiple of 1000. For example, 12345 bytes stores 12, and 12000 does not equal 12345.
		if (this.lastKilobytes * 1000 == MORANGE.instance.networkManager
				.getTotalBytes()
				&& this.lastNetworkState == MORANGE.instance.networkManager.state
				&& this.lastUserStatus == MORANGE.instance.userStatus
				&& this.lastUserFlags == MORANGE.instance.userFlags
				&& this.lastUser.equals(MORANGE.instance.userName)
				&& this.lastPendingUpdate == this.pendingUpdate)
			return;
		this.lastKilobytes = MORANGE.instance.networkManager
				.getTotalBytes()
				/ 1000;
		this.lastNetworkState = MORANGE.instance.networkManager.state;
		this.lastUserStatus = MORANGE.instance.userStatus;
		this.lastUserFlags = MORANGE.instance.userFlags;
		String userName = MORANGE.instance.userName;
		String statusText;
		switch (this.lastNetworkState) {
		case 0:
			statusText = Lang.translate("Offline");
			break;

		case 1:
			statusText = Lang.translate("Online");
			break;

		case 2:
			statusText = Lang.translate("Connecting");
			// While connecting without a user name, the connecting name is shown instead.
			if (StringUtil.isEmpty(userName))
				userName = MORANGE.instance.connectingUserName;
			break;

		default:
			statusText = "";
			break;
		}
		if (!StringUtil.equals(this.lastUser, userName)) {
			this.lastUser = userName;
			this.lastDisplayName = MORANGE.instance.getDisplayName();
		}
		this.lastPendingUpdate = this.pendingUpdate;
		// From here userName holds the account row text, which stays empty with a null tag unless
		// online.
		userName = "";
		Object tag = null;
		if (this.lastNetworkState == 1)
			if ((this.app.userFlags & 2) != 0
					|| (this.app.userFlags & 1) != 0) {
				userName = Lang.translate("Payment due") + " "
						+ DateUtil.formatDate(this.app.paymentDueDate, true);
				tag = vipToken;
			} else if (this.app.userStatus == 1) {
				userName = Lang.translate("Standard Account");
				// Unregistered names get no billing action on their row.
				tag = MORANGE.isUnregisteredName(this.lastUser) ? null
						: billingToken;
			} else if (this.app.userStatus == 100) {
				userName = this.app.showExpiry
						&& this.app.vipUntil > 0L ? Lang
						.translate("VIP till")
						+ " "
						+ DateUtil.formatDate(this.app.vipUntil,
								true) : Lang.translate("VIP");
				tag = vipToken;
			}

		// Rows fill in a fixed order. The portal row exists only when a URL is set, shifting later
		// indices by one, and the update row comes last.
		TextRow.resetAll(items);
		int index = 0;
		if (!StringUtil.isEmpty(this.app.wapPortalUrl))
			TextRow.getItem(items, index++).setItem(
					this.app.wapPortalText, null,
					this.app.wapPortalUrl, this, 0);
		TextRow.getItem(items, index++).setItem(
				Lang.translate("User") + ": "
						+ StringUtil.nullToEmpty(this.lastDisplayName), null,
				helpToken, this, 0);
		TextRow.getItem(items, index++).setItem(userName, null, tag, this, 0);
		TextRow.getItem(items, index++).setItem(
				Lang.translate("Network")
						+ ": "
						+ this.lastKilobytes
						+ " "
						+ Lang.translate("KB")
						+ " ("
						+ statusText + ")",
				null, networkToken, this, 0);
		if (this.lastPendingUpdate != null)
			TextRow.getItem(items, index++).setItem(
					Lang.translate("Install new version"), null,
					installUpdateToken, this, 1);
	}

	public final boolean hasContent() {
		if (MORANGE.instance.networkManager.state == 1)
			return true;
		else
			return false;
	}

	public final boolean needsAttention() {
		// Needs attention while connecting or while an update is pending.
		if (!MORANGE.instance.networkManager.isConnecting()
				&& this.pendingUpdate == null)
			return false;
		else
			return true;
	}

	public final boolean isLoading() {
		return false;
	}

	public final void onItemAction(TextRow item) {
		MORANGE.instance.navigator.selectedItem = this;
		Object tag = item.tag;
		// Rows with a null tag just show this screen.
		if (tag == null)
			this.show();
		else if (tag == installUpdateToken)
			this.showUpdatePrompt();
		else if (tag == reconnectToken)
			MORANGE.instance.navigator.goOnline();
		else if (tag == disconnectToken)
			MORANGE.instance.navigator.confirmGoOffline();
		else if (tag == helpToken)
			(new ResourceTextScreen(Lang.translate("Help"), Images
					.get(Images.helpIcon)))
					.loadResource("/switch.txt");
		else if (tag == billingToken)
			MORANGE.showUpgradeForm();
		else if (tag == networkToken) {
			this.showingTraffic = true;
			// A fresh two-line array is filled by the task below. Entries are null until its first
			// run, which paint turns into empty strings.
			this.lines = new String[2];
			// refreshes the clock and traffic lines every second while loading
			TimerTask task = new TimerTask() {
				private int lastBytes = -1;
				private long lastTime = -1L;

				public final void run() {
					// The task cancels itself on its first tick after goBack clears
					// showingTraffic.
					if (!StatusScreen.isShowingTraffic(StatusScreen.this)) {
						this.cancel();
						return;
					}
					long time = System.currentTimeMillis();
					// The clock line changes only when the minute does. The initial -1 forces the
					// first update.
					if (!DateUtil.isSameMinute(this.lastTime, time)) {
						this.lastTime = time;
						StatusScreen.getLines(StatusScreen.this)[1] = DateUtil
								.formatFull(time, true, true);
						StatusScreen.this.requestRepaint();
					}
					int bytes = MORANGE.instance.networkManager
							.getTotalBytes();
					if (bytes != this.lastBytes) {
						this.lastBytes = bytes;
						StatusScreen.getLines(StatusScreen.this)[0] = Lang
								.translate("Data Traffic")
								+ ": "
								+ bytes
								+ " "
								+ Lang.translate("bytes");
						StatusScreen.this.requestRepaint();
					}
				}
			};
			MORANGE.instance.getTimer().schedule(task, 0L, 1000L);
			this.show();
		}
		else {
			// The portal row's tag is the URL string itself, matched by identity.
			if (tag == this.app.wapPortalUrl){
				this.openUrl(this.app.wapPortalUrl);
			}
		}
	}

	public static void requestBalance() {
		ValueRecord rq = new ValueRecord((byte) 50, null);
		MORANGE.instance.networkManager.sendRequest(null, 19,
				0, rq, null);
	}

	public final void handle(SysInfoMessage rq) {
		switch (rq.action) {
		case 4:
			this.handleUpdate(rq);
			break;

		}
	}

	public final ServiceMessage readMessage(int id, InputStream in)
			throws IOException {
		// Only type 19 is parsed here. Other types yield null.
		return id == 19 ? new ValueRecord(in) : null;
	}

	public final void onMessage(String tag, ServiceMessage data) {
		try {
			ValueRecord rp = (ValueRecord) data;
			switch (rp.type) {
			case 4:
				String senderId = (String) rp.fields.elementAt(0);
				String smsInvoice = (String) rp.fields.elementAt(1);
				boolean match = false;
				if (SmsSupport.isSupported()) {
					MORANGE.instance.log.logLine("BillSMS: " + senderId
							+ " " + smsInvoice);
					TextMessageSender sender = SmsSupport.createSender();
					match = sender.send(senderId, smsInvoice);
				}
				Vector fields = new Vector();
				fields.addElement(senderId);
				fields.addElement(smsInvoice);
				// Byte 0 is sent when the SMS send succeeded, and 1 otherwise, including when SMS
				// is unsupported.
				fields.addElement(new Byte(match ? (byte) 0 : (byte) 1));
				ValueRecord response = new ValueRecord(
						(byte) 4, fields);
				MORANGE.instance.networkManager.sendRequest(null,
						19, 0, response,
						null);
				break;

			case 50:
				this.app.balance = ((Integer) rp.fields
						.elementAt(0)).intValue();
				// Listeners are notified under the list lock, after the new balance is stored.
				synchronized (this.listeners) {
					for (int i = 0; i < this.listeners.size(); i++) {
						BalanceListener listener = (BalanceListener) this.listeners
								.elementAt(i);
						listener.onBalanceChanged();
					}
				}
				break;

			default:
				// Other types go to the open upgrade form first, then to the verification form.
				// They are dropped if neither is open.
				UpgradeAccountForm form;
				if ((form = UpgradeAccountForm.getOpenInstance()) != null)
					form.onResponse(data);
				else {
					UpgradeVerificationForm check;
					if ((check = UpgradeVerificationForm
							.getOpenInstance()) != null)
						check.onResponse(data);
				}
			}
		} catch (Exception e) {
			MORANGE.instance.log.logLine("ProcessBilling: "
					+ e);
		}
	}
	/**
	 * Static accessors used by the traffic timer task.
	 */
	public static boolean isShowingTraffic(StatusScreen screen) {
		return screen.showingTraffic;
	}

	public static String[] getLines(StatusScreen screen) {
		return screen.lines;
	}
}
