package unnamed;

import Main.MORANGE;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MainMenuScreen extends BaseScreen implements CommandListener, Runnable {
	private int itemSize= 0;
	private int itemGap2= 1;
	
	private int imageHeight= 64;
	private int titleGap= 5;
	
	private int focusIndex;
	
	public int busyColor;
	public int activeColor;
	private TableCursor grayTicker;
	private TableCursor yellowTicker;
	private Vector rows;
	
	private Command addCreditCommand;
	private MenuCommand addCreditItem;
	private Command exitCommand;
	private MenuCommand exitItem;
	private Command openCommand;
	public Vector items3;
	public boolean menuVisible;
	private Command goOnlineCommand;
	private Command goOfflineCommand;
	private Command aboutCommand;
	private Command helpCommand;
	private Command settingsCommand;
	private Command upgradeCommand;
	private MenuCommand upgradeItem;
	private Command subscribeCommand;
	private MenuCommand subscribeItem;
	private Command separatorCommand;
	private Command separatorCommand2;
	private MenuCommand loginItem;
	private MenuCommand registerItem;
	private MenuCommand registerLaterItem;
	private MenuCommand helpItem;
	private MORANGE owner;
	private int selectedIndex;
	private String clockText;
	private int scrollOffset= 0;
	private int imageOffsetX= 0;
	public int marginX;
	public int contentY;
	public long animStartTime;
	public CalendarItemView selectedItem;
	public int pressX= -1;
	public int pressY;

	public MainMenuScreen(final MORANGE midlet) {
		marginX= 15;
		contentY= 0;
		animStartTime= -1;
		pressY= -1;
		owner= midlet;
		
		openCommand= new Command(Lang.translate("Open"), Command.SCREEN, 0);
		aboutCommand= new Command(Lang.translate("About"), Command.SCREEN, 0);
	
		separatorCommand= new Command("-", Command.SCREEN, 1);
		if (midlet.addCredit) {
			addCreditCommand= new Command(Lang.translate("Add credit"), Command.SCREEN, 2);
		}

		if (!StringUtil.isEmpty(midlet.getAppProperty("SubOps"))) {
			subscribeCommand= new Command(Lang.translate("Subscribe"), Command.SCREEN, 3);
		} else {
			upgradeCommand= new Command(Lang.translate("Upgrade account"), Command.SCREEN, 3);
		}
		
		goOfflineCommand= new Command(Lang.translate("Go offline"), Command.SCREEN, 4);
		goOnlineCommand= new Command(Lang.translate("Go online"), Command.SCREEN, 4);
		
		separatorCommand2= new Command("-", Command.SCREEN, 5);
		
		settingsCommand= new Command(Lang.translate("Settings"), Command.SCREEN, 6);
	
		helpCommand= new Command(Lang.translate("Help"), Command.SCREEN, 7);
		exitCommand= new Command(Lang.translate("Exit"), Command.SCREEN, 8);
		loginItem= new MenuCommand(0, Lang.translate("Login"), Command.SCREEN, 1, null);
		
		registerItem= new MenuCommand(0, Lang.translate("Register Now"), Command.SCREEN, 3, null);
		if (!StringUtil.isEmpty(midlet.getAppProperty("SubOps"))) {
			subscribeItem= new MenuCommand(0, Lang.translate("Subscribe"), Command.SCREEN, 4, null);
		}
		if (midlet.addCredit) {
			addCreditItem= new MenuCommand(0, Lang.translate("Add Credit"), Command.SCREEN, 5, null);
		}
		if (midlet.showStartRegLater) {
			registerLaterItem= new MenuCommand(0, Lang.translate("Register Later"), Command.SCREEN, 6, null);
		}
		if (midlet.showStartHelp) {
			helpItem= new MenuCommand(0, Lang.translate("Help"), Command.SCREEN, 7, null);
		}
		exitItem= new MenuCommand(0, Lang.translate("Exit"), Command.SCREEN, 8, null);
		
		setCommandListener2(this);
		
		items3= new Vector();
		selectedIndex= 0;
		focusIndex= -1;
		rows= new Vector();
		for (int i= 0; i < 4; i++) {
			rows.addElement(new TextRow());
		}

		menuVisible= false;
		
		grayTicker= new TableCursor(0xCCCCCC, 0);
		yellowTicker= new TableCursor(0xFFCCCC, 0);
		
		clockText= DateUtil.formatTime(System.currentTimeMillis());
		
		{
			final Thread t= new Thread() {
				private final MainMenuScreen owner;
				public void run() {
					for (;;) {
						try {
							Thread.sleep(2000);
						} catch (final Exception ignore) {
							// ignore
						}
						while (isCurrent() && hasReminderDue()) {
							owner.busyColor= owner.grayTicker.next();
							owner.grayTicker.next();
							owner.activeColor= owner.yellowTicker.next();
							owner.yellowTicker.next();
							requestRepaint();
							try {
								Thread.sleep(50);
							} catch (final Exception ignore) {
								// ignore
							}
						}
					}
				}

				private boolean hasReminderDue() {
					boolean result= false;
					synchronized(owner.items3) {
						for (int i= 0; i < owner.items3.size(); i++) {
							if (((CalendarItemView)owner.items3.elementAt(i)).isReminderDue()) {
								result= true;
								break;
							}
						}
					}
					return result;
				}

				{
					owner= MainMenuScreen.this;
				}
			};
			t.start();
		}
		
		{
			final TimerTask timerTask= new TimerTask() {
				private long lastMinute;
				private boolean first;
				private final MainMenuScreen screen;

				public void run() {
					final long now= System.currentTimeMillis();
					if (!DateUtil.isSameMinute(lastMinute, now)) {
						lastMinute= now;
						clockText= DateUtil.formatTime(now);
					}
					if (isCurrent()) {
						final CalendarItemView item= getCurrentItem();
						if (item != null && item.isEditable()) {
							closeCurrentItem(false, false);
							first= true;
						} else if (first) {
							closeCurrentItem(false, false);
							first= false;
						}
						requestRepaint();
					}
				}

				{
					screen= MainMenuScreen.this;
					first= true;
				}

			};
			MORANGE.instance.getTimer().schedule(timerTask, 0L, 500L);
		}
		
		return;
	}


	public final String getHelpText() {
		return Lang.translate("Main Menu");
	}

	public final Vector getCommands() {
		final Vector commands= new Vector();
		addCommandSorted(commands, exitCommand);
		addCommandSorted(commands, getCurrentItem() == StatusScreen.getInstance() ? aboutCommand : openCommand);
		addCommandSorted(commands, separatorCommand);
		addCommandSorted(commands, addCreditCommand);
		if (owner.isGuest() || owner.isSpecialUser()) {
			if (owner.isRegisteredUser()) {
				addCommandSorted(commands, upgradeCommand);
				addCommandSorted(commands, subscribeCommand);
			}
		}
		addCommandSorted(commands, separatorCommand2);
		addCommandSorted(commands, settingsCommand);
		addCommandSorted(commands, helpCommand);
		// network state: 0 offline, 1 online
		switch (MORANGE.instance.networkManager.state) {
		case 0:
			addCommandSorted(commands, goOnlineCommand);
			break;
			
		case 1:
			addCommandSorted(commands, goOfflineCommand);
			break;
			
		default:
			break;
		}
		return commands;
	}

	public final void refreshAfterUpdate() {
		closeCurrentItem(false, true);
		return;
	}

	public final void refreshAfterChange() {
		closeCurrentItem(false, true);
		return;
	}

	public final void refreshAfterReload() {
		closeCurrentItem(false, true);
		return;
	}

	public final void setMenuVisible(final boolean val) {
		menuVisible= val;
		requestRepaint();
		return;
	}


	public final void onActivate() {
		closeCurrentItem(true, true);
		return;
	}


	public final void confirmGoOffline() {
		addMenu(Lang.translate("Confirmation"), Lang.translate("Confirm to go offline?"), 12, StatusScreen.disconnectToken);
		return;
	}


	public final void goOnline() {
		ConfigStore.saveConfig("OFFLINEMODE", "0");
		owner.loginSaved();
		return;
	}

	public final void goOffline() {
		ConfigStore.saveConfig("OFFLINEMODE", "1");
		owner.disconnect();
		return;
	}

	private static void showHelp() {
		new ResourceTextScreen(Lang.translate("Help"), Images.get(Images.helpIcon)).loadResource("/help.txt");
		return;
	}
	
	
	private void activateSelected() {
		if (focusIndex == -1) {
			final CalendarItemView item;
			if ((item= getCurrentItem()) != null) {
				item.show();
			}
		} else {
			getCurrentRow().activate();
		}
		return;
	}
	
	private void handleItemAction(final MenuCommand item) {
		dismissMenu();
		if (item.kind == 2 && item.data == StatusScreen.disconnectToken) {
			goOffline();
		} else {
			switch (item.kind) {
			case 0:
				if (item == loginItem) {
					MORANGE.showLoginForm();
				} else if (item == registerItem) {
					goOffline();
					MORANGE.showRegistrationScreen("", "", "");
				} else if (item == subscribeItem) {
					new SubscriptionScreen(ConfigStore.loadConfig("LAST_USER")).show();
				} else if (item == addCreditItem) {
					new AddCreditForm(ConfigStore.loadConfig("LAST_USER"), "").show();
				} else if (item == registerLaterItem) {
					((MORANGE)MORANGE.instance).loginUnregistered();
				} else if (item == helpItem) {
					showHelp();
				} else if (item == exitItem) {
					owner.destroyApp(true);
				}
				break;

			case 1:
			case 2: {
				final Object data= item.data;
				if (data == exitCommand) {
					owner.destroyApp(true);
				} else if (data instanceof SysInfoMessage) {
					final SysInfoMessage request= (SysInfoMessage)data;
					final String url;
					// type 4 carries the update URL as its second argument
					if (request.action == 4 && !StringUtil.isEmpty(url= (String)request.args.elementAt(1))) {
						try {
							owner.platformRequest(url);
							owner.destroyApp(true);
						} catch (final Exception e) {
							addMenu(Lang.translate("Error"), Lang.translate("Auto update is not supported by your phone."), 1);
							owner.log.logLine("UpdateMIDlet: " + e);
						}
					}
				}
				break;
			}

			case 3:
				break;

			case 7:
				MORANGE.showUpgradeForm();
				break;
			}
		}
	}
	
	
	public final void commandAction(final Command command, final Displayable displayable) {
		if (command == exitCommand) {
			addMenu(Lang.translate("Confirmation"), Lang.translate("Confirm to exit?"), 12, exitCommand);
		}
		else if (command == helpCommand) {
			showHelp();
		}
		else if (command == goOfflineCommand) {
			confirmGoOffline();
		}
		else if (command == goOnlineCommand) {
			goOnline();
		}
		else if (command == openCommand) {
			activateSelected();
		}
		else if (command == addCreditCommand) {
			new AddCreditForm(owner.userName, "").show();
		}
		else if (command == upgradeCommand) {
			MORANGE.showUpgradeForm();
		}
		else if (command == subscribeCommand) {
			new SubscriptionScreen(owner.userName).show();
		}
		else if (command == aboutCommand) {
			StatusScreen.getInstance().show();
		}
		else if (command == settingsCommand) {
			((SmartView)new SettingsScreen()).show();
		} else if (command instanceof MenuCommand) {
			handleItemAction((MenuCommand)command);
		}
	}
	
	
	public final void addItem(final CalendarItemView item2) {
		if (item2 == null || !item2.isSelectable()) {
			return;
		}
		synchronized(items3) {
			if (items3.contains(item2)) {
				return;
			}
			items3.addElement(item2);
		}
		itemSize= screenWidth * 4 / 100;
		final int h2= item2.getIcon2().getHeight();
		if (h2 > imageHeight) {
			imageHeight= h2;
		}
		requestRepaint();
		return;
	}
	
	
	public final void removeItem(final CalendarItemView item2) {
		synchronized(items3) {
			items3.removeElement(item2);
		}
		requestRepaint();
		return;
	}


	public final void clearItems() {
		synchronized(items3) {
			items3.removeAllElements();
		}
		closeCurrentItem(true, true);
		return;
	}
	

	public final CalendarItemView getCurrentItem() {
		CalendarItemView i= null;
		synchronized(items3) {
			if (selectedIndex >= 0 && selectedIndex < items3.size()) {
				i= (CalendarItemView)items3.elementAt(selectedIndex);
			}
		}
		return i;
	}


	private TextRow getCurrentRow() {
		if (focusIndex >= 0 && rows != null && focusIndex < rows.size()) {
			return (TextRow)rows.elementAt(focusIndex);
		}
		return null;
	}


	private boolean handleKey3(final int gameAction) {
		if (!menuVisible) {
			return false;
		}
		synchronized(items3) {
			if (selectedIndex < 0 || selectedIndex >= items3.size()) {
				return false;
			}
		}
		switch (gameAction) {
		case Canvas.DOWN:
		case Canvas.UP: {
			if (((TextRow)rows.elementAt(0)).isEmpty()) {
				return false;
			}
			if (gameAction == Canvas.DOWN) {
				focusIndex++;
			} else if (gameAction == Canvas.UP) {
				focusIndex--;
			}
			if (focusIndex < -1) {
				focusIndex= -1;
			}
			if (focusIndex >= rows.size()) {
				focusIndex= rows.size() - 1;
			}
			// step back over empty rows
			while (focusIndex >= 0 && getCurrentRow().isEmpty()) {
				focusIndex--;
			}
			requestRepaint();
			return true;
		}
			
		case Canvas.RIGHT:
		case Canvas.LEFT: {
			int selectIndex= selectedIndex;
			if (gameAction == Canvas.RIGHT) {
				selectIndex= selectedIndex + 1;
			} else if (gameAction == Canvas.LEFT) {
				selectIndex= selectedIndex - 1;
			}
			selectItem(selectIndex);
			return true;
		}
		}
		return false;
	}
	
	
	public final synchronized void closeCurrentItem(final boolean force, final boolean result) {
		if (!force && !isCurrent()) {
			return;
		}
		final CalendarItemView item;
		if ((item= getCurrentItem()) == null) {
			return;
		}
		item.refreshItems();
		if (result || focusIndex >= rows.size()) {
			focusIndex= -1;
		}
		return;
	}


	public final void onSizeChanged() {
		selectItem(selectedIndex);
		return;
	}


	public final void run() {
		if (animStartTime == -1L) {
			animStartTime= System.currentTimeMillis();
		}
		final int scrollIncrement= (int)(System.currentTimeMillis() - animStartTime) * screenWidth / 300;
		if (scrollOffset > 0) {
			scrollOffset -= scrollIncrement <= 0 ? 1 : scrollIncrement;
			if (scrollOffset < 0) {
				scrollOffset= 0;
			}
			animStartTime= System.currentTimeMillis();
			requestRepaint();
			MORANGE.instance.display.callSerially(this);
		} else if (scrollOffset < 0) {
			scrollOffset += scrollIncrement <= 0 ? 1 : scrollIncrement;
			if (scrollOffset > 0) {
				scrollOffset= 0;
			}
			animStartTime= System.currentTimeMillis();
			requestRepaint();
			MORANGE.instance.display.callSerially(this);
		} else {
			animStartTime= -1;
		}
		return;
	}


	public final void selectItem(final int index) {
		int index2= index;
		CalendarItemView item;
		if ((item= getCurrentItem()) != null) {
			item.setItems(null);
		}
		final int delta;
		synchronized(items3) {
			if (index2 < 0) {
				index2= items3.size() - 1;
				delta= -1;
			} else if (index2 >= items3.size()) {
				index2= 0;
				delta= 1;
			} else {
				delta= index2 - selectedIndex;
			}
		}
		selectedIndex= index2;
		final CalendarItemView item2;
		if ((item2= getCurrentItem()) != null) {
			item2.setItems(rows);
		}
		closeCurrentItem(true, true);
		scrollOffset= delta < 0 ? -screenWidth : ((delta > 0) ? screenWidth : 0);
		requestRepaint();
		MORANGE.instance.display.callSerially(this);
		return;
	}
	

	private int findRowAt(final int x, final int y) {
		final int rowHeight = barHeight;
		int itemY= contentY + titleGap + rowHeight;
		itemY += imageHeight;
		itemY += 10;
		final Vector rows = this.rows;
		if (isIdle()) {
			if (rows != null) {
				final int w= screenWidth - marginX - marginX;
				for (int i= 0; i < rows.size(); i++) {
					rows.elementAt(i);
					
					if (IoUtil.contains(x, y, marginX, itemY, w, rowHeight)) {
						return i;
					}
					itemY += rowHeight + 3;
				}
			}
		}
		return -1;
	}
	
	
	public final void onPointerReleased(final int x, final int y) {
		final int MIN_HORIZONTAL_DRAGG_DISTANCE = screenWidth / 5;
		final int startX = pressX;
		pressX= -1;
		pressY= -1;
		if (startX >= 0) {
			if (x - startX < -MIN_HORIZONTAL_DRAGG_DISTANCE) {
				handleKey3(Canvas.RIGHT);
				return;
			}
			if (x - startX > MIN_HORIZONTAL_DRAGG_DISTANCE) {
				handleKey3(Canvas.LEFT);
				return;
			}
		}
		
		if (IoUtil.contains(x, y, imageOffsetX, contentY, 64, 64)) {
			activateSelected();
			return;
		}
		if (isIdle()) {
			focusIndex= findRowAt(x, y);
			if (focusIndex >= 0) {
				activateSelected();
			}
		}
		int hit= -1;
		synchronized(items3) {
			int itemX= (screenWidth - (itemSize + itemGap2) * items3.size()) / 2;
			int itemY= screenHeight - 3 - itemSize;
			
			for (int i= 0; i < items3.size(); i++) {
				if (IoUtil.contains(x, y, itemX, itemY, itemSize, itemSize)) {
					if (selectedIndex == i) {
						getCurrentItem().show();
					} else {
						hit= i;
					}
					break;
				}
				
				itemX += itemSize + itemGap2;
			}
		}
		// selectItem locks the screen: the clock task locks the screen before the list
		if (hit >= 0) {
			selectItem(hit);
		}
		return;
	}

	public final void onPointerDragged(final int x, final int y) {
		selectRowAt(x, y);
		return;
	}

	private void selectRowAt(final int x, final int y) {
		if (isIdle()) {
			focusIndex= findRowAt(x, y);
			requestRepaint();
		}
	}

	public final void onPointerPressed(final int x, final int y) {
		pressX= x;
		pressY= y;
		selectRowAt(x, y);
		return;
	}

	public final boolean handleKey(final int keyCode) {
		final int gameAction= gameAction(keyCode);
		System.currentTimeMillis();
		if (gameAction == Canvas.FIRE) {
			activateSelected();
			return true;
		}
		return handleKey3(gameAction);
	}
	
	
	public final boolean isIdle() {
		return scrollOffset == 0;
	}
	
	
	private CalendarItemView getPreviousItem() {
		int index= selectedIndex - 1;
		CalendarItemView item= null;
		synchronized(items3) {
			if (index < 0) {
				index= items3.size() - 1;
			}
			item= (CalendarItemView)items3.elementAt(index);
		}
		return item;
	}

	
	private CalendarItemView getNextItem() {
		int index= selectedIndex + 1;
		CalendarItemView item= null;
		synchronized(items3) {
			if (index >= items3.size()) {
				index= 0;
			}
			item= (CalendarItemView)items3.elementAt(index);
		}
		return item;
	}
	
	
	public final void paintContent(final Graphics g) {
		final int width= g.getClipWidth();
		final int height= g.getClipHeight();
		g.setFont(font);
		contentY= height / 2 - imageHeight - barHeight;
		g.setColor(0);		
		int _x= (width - FontWidthCache.stringWidth(font, clockText)) / 2;
		if (contentY <= font.getHeight()) {
			_x= width - FontWidthCache.stringWidth(font, clockText);
		}
		g.drawString(clockText, _x, Images.textY, Graphics.LEFT | Graphics.TOP);
		imageOffsetX= (screenWidth - 64) / 2;
		CalendarItemView item2= getCurrentItem();
		if (item2 != null) {
			g.drawImage(item2.getIcon2(), scrollOffset + imageOffsetX, contentY, Graphics.LEFT | Graphics.TOP);
			if (scrollOffset > 0) {
				final CalendarItemView item3;
				if ((item3= getPreviousItem()) != null && item3 != item2) {
					g.drawImage(item3.getIcon2(), scrollOffset + imageOffsetX - screenWidth, contentY, Graphics.LEFT | Graphics.TOP);
				}
			} else if (scrollOffset < 0) {
				final CalendarItemView item3= getNextItem();
				if (scrollOffset != 0 && item3 != null && item3 != item2) {
					g.drawImage(item3.getIcon2(), scrollOffset + imageOffsetX + screenWidth, contentY, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
		if ((item2= getCurrentItem()) != null) {
			final int x0= marginX;
			final String title= item2.getTitle2();
			final int y0= contentY + imageHeight + titleGap;
			g.setColor(0xCCCCCC);
			g.drawString(title, x0 + 1, y0 + 1, Graphics.LEFT | Graphics.TOP);
			g.setColor(0);
			g.drawString(title, x0, y0, Graphics.LEFT | Graphics.TOP);
			if (isIdle() && focusIndex == -1 && menuVisible) {
				g.setColor(0);
				final int hw= 0;
				g.drawChar('>', x0 - font.charWidth('>') - font.charWidth(' ') + hw, y0, Graphics.LEFT | Graphics.TOP);
			}
		}
		int y= contentY + titleGap + barHeight;
		y += imageHeight;
		g.setColor(0xCCCCCC);
		if (isIdle()) {
			g.drawLine(marginX, y, width - marginX, y);
		}
		y += 10;
		final Vector rows = this.rows;
		if (isIdle() && rows != null) {
			final int w= width - marginX - marginX;
			for (int i= 0; i < rows.size(); i++) {
				final TextRow row= (TextRow)rows.elementAt(i);
				final int h= barHeight;
				if (i == focusIndex) {
					row.paint(g, marginX, y, w, h, true);
				} else {
					row.paint(g, marginX, y, w, h, false);
				}
				y += h + 3;
			}
		}
		if (menuVisible) {
			synchronized(items3) {
				int x= (width - (itemSize + itemGap2) * items3.size()) / 2;
				final int y2=height-3-itemSize;
				for (int i=0;i<items3.size();i++) {
					final CalendarItemView item3=(CalendarItemView) items3.elementAt(i);
					g.setColor(i==selectedIndex?(item3.isReminderDue()?activeColor:(item3.hasNextAppointment()?Colors.UNREAD_SELECTED:Colors.SELECTED)):(item3.isReminderDue()?busyColor:(item3.hasNextAppointment()?Colors.UNREAD:Colors.NORMAL)));
					g.fillRect(x,y2, itemSize, itemSize);
					x+= itemSize + itemGap2;
				}
			}
		}
	}
	
	
	public final void showWelcome() {
		final Vector cmds = new Vector();
		cmds.addElement(loginItem);
		if (!StringUtil.equals(owner.getAppProperty("NoReg"), "1")) {
			cmds.addElement(registerItem);
		}
		if (registerLaterItem != null) {
			cmds.addElement(registerLaterItem);
		}
		if (subscribeItem != null) {
			cmds.addElement(subscribeItem);
		}
		if (addCreditItem != null) {
			cmds.addElement(addCreditItem);
		}
		if (helpItem != null) {
			cmds.addElement(helpItem);
		}
		cmds.addElement(exitItem);
		clearProgress();
		addMenu(Lang.translate("Welcome"), Lang.translate("Welcome to Morange!"), this, cmds, 0);
	}

	public final void showPaymentReminder() {
		addMenu(Lang.translate("Reminder"), Lang.translate("Payment due") + ": " + DateUtil.formatDate(owner.paymentDueDate, true) + "\n" + Lang.translate("Please add credit."), 1);
	}

	public final void resume() {
		if (!menuVisible) {
			showWelcome();
		}
	}

	public final void selectPrevious() {
		selectItem(selectedIndex - 1);
	}

	public final void selectNext() {
		selectItem(selectedIndex + 1);
	}

}
