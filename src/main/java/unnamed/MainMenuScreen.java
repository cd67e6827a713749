/*
 * Shows a main menu that presents one app component at a time as a 64-pixel-wide icon with its
 * title and four shared text rows, plus a strip of colored squares for all components along the
 * bottom. Arrow keys, swipes and taps on the squares go through selectItem, which moves the shared
 * rows vector to the newly selected item and starts a slide that run() advances through
 * Display.callSerially until scrollOffset returns to zero. A background thread cycles two
 * highlight colors while any component needs attention, and a 500 ms timer task keeps the clock
 * text current and refreshes a loading item's rows. getCommands builds the soft-key menu from user
 * and network state, and commandAction and handleMenuCommand dispatch the chosen entries.
 */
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
	/**
	 * Side of each square in the bottom strip; stays 0 until addItem sets it to 4% of the screen
	 * width.
	 */
	private int itemSize= 0;
	private int dotGap= 1;
	
	/**
	 * Grows to the tallest icon added and never shrinks, so the layout below the icon stays fixed
	 * once a tall icon has appeared.
	 */
	private int imageHeight= 64;
	private int titleGap= 5;
	
	/**
	 * -1 means the title has focus; 0 to 3 indexes a row in rows. FIRE and Open act on whichever
	 * has focus.
	 */
	private int focusIndex;
	
	public int busyColor;
	public int activeColor;
	private TableCursor grayTicker;
	private TableCursor yellowTicker;
	/**
	 * The four TextRow objects are created once and passed to whichever item is current through
	 * setRows, so only the selected item fills them.
	 */
	private Vector rows;
	
	private Command addCreditCommand;
	private MenuCommand addCreditItem;
	private Command exitCommand;
	private MenuCommand exitItem;
	private Command openCommand;
	public Vector components;
	/**
	 * While false, arrow keys are ignored, the bottom strip and the title marker are hidden, and
	 * resume shows the welcome menu.
	 */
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
	private Command settingsSeparatorCommand;
	private MenuCommand loginItem;
	private MenuCommand registerItem;
	private MenuCommand registerLaterItem;
	private MenuCommand helpItem;
	private MORANGE owner;
	private int selectedIndex;
	private String clockText;
	/**
	 * Horizontal shift of the current icon during a slide; zero means idle, which is what isIdle
	 * tests and what enables row drawing and row hit tests.
	 */
	private int scrollOffset= 0;
	private int imageOffsetX= 0;
	public int marginX;
	public int contentY;
	public long animStartTime;
	public AppComponent selectedItem;
	/**
	 * -1 means no press is in progress; onPointerReleased uses the x recorded at press time to
	 * detect a swipe.
	 */
	public int pressX= -1;
	public int pressY;

	public MainMenuScreen(final MORANGE midlet) {
		marginX= 15;
		contentY= 0;
		animStartTime= -1;
		pressY= -1;
		owner= midlet;
		
		// The third argument is the Command priority; the values 0 to 8 place related entries next
		// to each other.
		openCommand= new Command(Lang.translate("Open"), Command.SCREEN, 0);
		aboutCommand= new Command(Lang.translate("About"), Command.SCREEN, 0);
	
		separatorCommand= new Command("-", Command.SCREEN, 1);
		if (midlet.addCredit) {
			addCreditCommand= new Command(Lang.translate("Add credit"), Command.SCREEN, 2);
		}

		// Exactly one of subscribeCommand and upgradeCommand is built, depending on whether the
		// SubOps application property is set.
		if (!StringUtil.isEmpty(midlet.getAppProperty("SubOps"))) {
			subscribeCommand= new Command(Lang.translate("Subscribe"), Command.SCREEN, 3);
		} else {
			upgradeCommand= new Command(Lang.translate("Upgrade account"), Command.SCREEN, 3);
		}
		
		goOfflineCommand= new Command(Lang.translate("Go offline"), Command.SCREEN, 4);
		goOnlineCommand= new Command(Lang.translate("Go online"), Command.SCREEN, 4);
		
		settingsSeparatorCommand= new Command("-", Command.SCREEN, 5);
		
		settingsCommand= new Command(Lang.translate("Settings"), Command.SCREEN, 6);
	
		helpCommand= new Command(Lang.translate("Help"), Command.SCREEN, 7);
		exitCommand= new Command(Lang.translate("Exit"), Command.SCREEN, 8);
		// These welcome-menu entries are told apart in handleMenuCommand by identity; optional
		// ones stay null unless the matching midlet flag or property is set, and showWelcome skips
		// the null ones.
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
		
		setCanvasCommandListener(this);
		
		components= new Vector();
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
			// Waits 2 s between checks, then, while this screen is shown and some component needs
			// attention, advances both color tickers and repaints every 50 ms, which makes the
			// matching squares flash.
			final Thread t= new Thread() {
				private final MainMenuScreen owner;
				public void run() {
					for (;;) {
						try {
							Thread.sleep(2000);
						} catch (final Exception ignore) {
							// ignore
						}
						while (isCurrent() && anyNeedsAttention()) {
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

				private boolean anyNeedsAttention() {
					boolean result= false;
					// Takes the same components lock as the other readers so that addItem or
					// removeItem cannot change the vector during the scan.
					synchronized(owner.components) {
						for (int i= 0; i < owner.components.size(); i++) {
							if (((AppComponent)owner.components.elementAt(i)).needsAttention()) {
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

				// Runs every 500 ms; the clock string is rebuilt only when the minute changes.
				public void run() {
					final long now= System.currentTimeMillis();
					if (!DateUtil.isSameMinute(lastMinute, now)) {
						lastMinute= now;
						clockText= DateUtil.formatTime(now);
					}
					if (isCurrent()) {
						final AppComponent item= getCurrentItem();
						// The rows are refreshed on every tick while the item is loading, and once
						// more on the first tick after loading ends so that the final content is
						// shown; first starts true, so the first tick also refreshes once.
						if (item != null && item.isLoading()) {
							refreshCurrentItem(false, false);
							first= true;
						} else if (first) {
							refreshCurrentItem(false, false);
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
			// First run is immediate, then every 500 ms on the midlet's shared timer.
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
		// The status item gets About in place of Open.
		addCommandSorted(commands, getCurrentItem() == StatusScreen.getInstance() ? aboutCommand : openCommand);
		addCommandSorted(commands, separatorCommand);
		addCommandSorted(commands, addCreditCommand);
		// Upgrade or Subscribe is offered only to a user who is both guest-or-special and
		// registered.
		if (owner.isGuest() || owner.isSpecialUser()) {
			if (owner.isRegisteredUser()) {
				addCommandSorted(commands, upgradeCommand);
				addCommandSorted(commands, subscribeCommand);
			}
		}
		addCommandSorted(commands, settingsSeparatorCommand);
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
		// Not forced, so nothing happens unless this screen is current; focus goes back to the
		// title.
		refreshCurrentItem(false, true);
		return;
	}

	public final void refreshAfterChange() {
		refreshCurrentItem(false, true);
		return;
	}

	public final void refreshAfterReload() {
		refreshCurrentItem(false, true);
		return;
	}

	public final void setMenuVisible(final boolean val) {
		menuVisible= val;
		requestRepaint();
		return;
	}


	public final void onActivate() {
		// Forced because the screen may not yet report itself as current while it is being
		// activated.
		refreshCurrentItem(true, true);
		return;
	}


	public final void confirmGoOffline() {
		// The confirmation carries StatusScreen.disconnectToken as its data, which
		// handleMenuCommand checks before calling goOffline.
		addMenu(Lang.translate("Confirmation"), Lang.translate("Confirm to go offline?"), 12, StatusScreen.disconnectToken);
		return;
	}


	public final void goOnline() {
		// The offline flag is saved before connecting or disconnecting so the chosen mode is
		// stored.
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
	
	
	/**
	 * Shows the current item when the title has focus, otherwise activates the focused row.
	 */
	private void activateSelected() {
		if (focusIndex == -1) {
			final AppComponent item;
			if ((item= getCurrentItem()) != null) {
				item.show();
			}
		} else {
			getCurrentRow().activate();
		}
		return;
	}
	
	private void handleMenuCommand(final MenuCommand command) {
		// The menu is dismissed before acting, so any screen opened below is not covered by it.
		dismissMenu();
		if (command.kind == 2 && command.data == StatusScreen.disconnectToken) {
			goOffline();
		} else {
			switch (command.kind) {
			case 0:
				if (command == loginItem) {
					MORANGE.showLoginForm();
				} else if (command == registerItem) {
					// Registration first drops the connection, then opens the form with empty
					// fields.
					goOffline();
					MORANGE.showRegistrationScreen("", "", "");
				} else if (command == subscribeItem) {
					new SubscriptionScreen(ConfigStore.loadConfig("LAST_USER")).show();
				} else if (command == addCreditItem) {
					new AddCreditForm(ConfigStore.loadConfig("LAST_USER"), "").show();
				} else if (command == registerLaterItem) {
					MORANGE.instance.loginUnregistered();
				} else if (command == helpItem) {
					showHelp();
				} else if (command == exitItem) {
					owner.destroyApp(true);
				}
				break;

			case 1:
			case 2: {
				final Object data= command.data;
				// Matches the data attached to the exit confirmation in commandAction.
				if (data == exitCommand) {
					owner.destroyApp(true);
				} else if (data instanceof SysInfoMessage) {
					final SysInfoMessage request= (SysInfoMessage)data;
					final String url;
					// type 4 carries the update URL as its second argument
					if (request.action == 4 && !StringUtil.isEmpty(url= (String)request.args.elementAt(1))) {
						try {
							// On success the app exits once the platform has accepted the update
							// URL; if the platform throws, an error dialog is shown and the
							// exception is logged.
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
			// Exit is not immediate: the confirmation menu returns with exitCommand as its data,
			// and handleMenuCommand then destroys the app.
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
			new SettingsScreen().show();
		} else if (command instanceof MenuCommand) {
			handleMenuCommand((MenuCommand)command);
		}
	}
	
	
	public final void addItem(final AppComponent item) {
		// Null items, unselectable items and items already present are ignored, so each component
		// appears once.
		if (item == null || !item.isSelectable()) {
			return;
		}
		synchronized(components) {
			if (components.contains(item)) {
				return;
			}
			components.addElement(item);
		}
		// For example, a 240-pixel-wide screen gives squares of 240 * 4 / 100 = 9 pixels.
		itemSize= screenWidth * 4 / 100;
		final int iconHeight= item.getAppIcon().getHeight();
		if (iconHeight > imageHeight) {
			imageHeight= iconHeight;
		}
		requestRepaint();
		return;
	}
	
	
	public final void removeItem(final AppComponent item) {
		synchronized(components) {
			components.removeElement(item);
		}
		requestRepaint();
		return;
	}


	public final void clearItems() {
		synchronized(components) {
			components.removeAllElements();
		}
		// Forced so that focus is reset even when the screen is not shown; with the list now
		// empty, no item is refreshed.
		refreshCurrentItem(true, true);
		return;
	}
	

	public final AppComponent getCurrentItem() {
		AppComponent item= null;
		synchronized(components) {
			// Returns null when the list is empty or selectedIndex is out of range, for example
			// after removals.
			if (selectedIndex >= 0 && selectedIndex < components.size()) {
				item= (AppComponent)components.elementAt(selectedIndex);
			}
		}
		return item;
	}


	private TextRow getCurrentRow() {
		if (focusIndex >= 0 && rows != null && focusIndex < rows.size()) {
			return (TextRow)rows.elementAt(focusIndex);
		}
		return null;
	}


	/**
	 * Handles navigation only while the menu is visible and a valid item is selected; returns
	 * whether the key was used.
	 */
	private boolean handleArrowKey(final int gameAction) {
		if (!menuVisible) {
			return false;
		}
		synchronized(components) {
			if (selectedIndex < 0 || selectedIndex >= components.size()) {
				return false;
			}
		}
		switch (gameAction) {
		case Canvas.DOWN:
		case Canvas.UP: {
			// Up and down do nothing if the first row is empty, because then no row can take
			// focus.
			if (((TextRow)rows.elementAt(0)).isEmpty()) {
				return false;
			}
			if (gameAction == Canvas.DOWN) {
				focusIndex++;
			} else if (gameAction == Canvas.UP) {
				focusIndex--;
			}
			// Focus is clamped to -1 (the title) through the last row. For example, with rows 0
			// and 1 filled and focus on row 1, DOWN moves to row 2, which is empty, so the loop
			// below steps back to row 1.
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
			// Stepping past either end wraps around inside selectItem.
			selectItem(selectIndex);
			return true;
		}
		}
		return false;
	}
	
	
	/**
	 * Synchronized on the screen; force skips the isCurrent check, and resetFocus returns focus to
	 * the title, which also happens if focus is past the last row.
	 */
	public final synchronized void refreshCurrentItem(final boolean force, final boolean resetFocus) {
		if (!force && !isCurrent()) {
			return;
		}
		final AppComponent item;
		if ((item= getCurrentItem()) == null) {
			return;
		}
		item.refreshRows();
		if (resetFocus || focusIndex >= rows.size()) {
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
		// Distance grows with the time since the last frame, so a full screen width takes about
		// 300 ms: for example, width 240 and 25 ms elapsed give 25 * 240 / 300 = 20 pixels.
		final int scrollIncrement= (int)(System.currentTimeMillis() - animStartTime) * screenWidth / 300;
		if (scrollOffset > 0) {
			// At least one pixel per frame so the slide always ends, and the offset is clamped at
			// zero rather than overshooting.
			scrollOffset -= scrollIncrement <= 0 ? 1 : scrollIncrement;
			if (scrollOffset < 0) {
				scrollOffset= 0;
			}
			// The start time is reset each frame so the next step measures only the time since
			// this frame.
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
			// Reaching zero ends the loop; -1 makes the next slide start its own timing.
			animStartTime= -1;
		}
		return;
	}


	public final void selectItem(final int index) {
		int newIndex= index;
		AppComponent item;
		if ((item= getCurrentItem()) != null) {
			// The shared rows leave the old item before being handed to the new one, so only one
			// item writes to them at a time.
			item.setRows(null);
		}
		final int delta;
		synchronized(components) {
			// Wrapping sets a fixed direction: with 3 items and item 2 selected, RIGHT asks for
			// index 3, which becomes 0 with delta 1. With an empty list, index -1 remains and
			// getCurrentItem returns null.
			if (newIndex < 0) {
				newIndex= components.size() - 1;
				delta= -1;
			} else if (newIndex >= components.size()) {
				newIndex= 0;
				delta= 1;
			} else {
				delta= newIndex - selectedIndex;
			}
		}
		selectedIndex= newIndex;
		final AppComponent newItem;
		if ((newItem= getCurrentItem()) != null) {
			newItem.setRows(rows);
		}
		refreshCurrentItem(true, true);
		// A forward move starts the new icon one screen width to the right, where it slides in
		// while the previous icon slides out left; a backward move mirrors this, and reselecting
		// the same index gives no slide.
		scrollOffset= delta < 0 ? -screenWidth : ((delta > 0) ? screenWidth : 0);
		requestRepaint();
		MORANGE.instance.display.callSerially(this);
		return;
	}
	

	/**
	 * Uses the same layout as paintContent: rows start below the title bar, the icon and a
	 * 10-pixel gap, each barHeight tall with 3 pixels between them. Returns -1 while sliding or
	 * when no row is hit.
	 */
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
		// A horizontal swipe longer than a fifth of the width changes item: on a 240-pixel screen,
		// moving more than 48 pixels left selects the next item and more than 48 right the
		// previous one.
		final int minSwipeDistance = screenWidth / 5;
		final int startX = pressX;
		pressX= -1;
		pressY= -1;
		if (startX >= 0) {
			if (x - startX < -minSwipeDistance) {
				handleArrowKey(Canvas.RIGHT);
				return;
			}
			if (x - startX > minSwipeDistance) {
				handleArrowKey(Canvas.LEFT);
				return;
			}
		}
		
		// The 64 by 64 icon area, at the position painted last, opens the current selection.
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
		// Hit-testing the bottom strip uses the same centered layout as paintContent; tapping the
		// selected square shows that item, and any other square selects it.
		int hit= -1;
		synchronized(components) {
			int itemX= (screenWidth - (itemSize + dotGap) * components.size()) / 2;
			int itemY= screenHeight - 3 - itemSize;
			
			for (int i= 0; i < components.size(); i++) {
				if (IoUtil.contains(x, y, itemX, itemY, itemSize, itemSize)) {
					if (selectedIndex == i) {
						getCurrentItem().show();
					} else {
						hit= i;
					}
					break;
				}
				
				itemX += itemSize + dotGap;
			}
		}
		// selectItem locks the screen: the clock task locks the screen before the list
		if (hit >= 0) {
			selectItem(hit);
		}
		return;
	}

	public final void onPointerDragged(final int x, final int y) {
		// Dragging moves row focus along with the finger but does not activate anything.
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
		// Recorded for swipe detection on release; the touched row also takes focus right away.
		pressX= x;
		pressY= y;
		selectRowAt(x, y);
		return;
	}

	public final boolean handleKey(final int keyCode) {
		// FIRE activates the focused entry; any other key goes to arrow navigation.
		final int gameAction= gameAction(keyCode);
		if (gameAction == Canvas.FIRE) {
			activateSelected();
			return true;
		}
		return handleArrowKey(gameAction);
	}
	
	
	public final boolean isIdle() {
		return scrollOffset == 0;
	}
	
	
	private AppComponent getPreviousItem() {
		int index= selectedIndex - 1;
		AppComponent item= null;
		synchronized(components) {
			// Wraps to the last item; with a single item this returns the current one, which
			// paintContent then does not draw twice.
			if (index < 0) {
				index= components.size() - 1;
			}
			item= (AppComponent)components.elementAt(index);
		}
		return item;
	}

	
	private AppComponent getNextItem() {
		int index= selectedIndex + 1;
		AppComponent item= null;
		synchronized(components) {
			if (index >= components.size()) {
				index= 0;
			}
			item= (AppComponent)components.elementAt(index);
		}
		return item;
	}
	
	
	public final void paintContent(final Graphics g) {
		final int width= g.getClipWidth();
		final int height= g.getClipHeight();
		g.setFont(font);
		// Recomputed on each paint and read afterwards by the pointer handlers: for example,
		// height 320, imageHeight 64 and barHeight 20 give 320 / 2 - 64 - 20 = 76.
		contentY= height / 2 - imageHeight - barHeight;
		g.setColor(0);		
		int clockX= (width - FontWidthCache.stringWidth(font, clockText)) / 2;
		// When the space above the icon is no taller than one line of text, the clock moves from
		// the center to the right edge.
		if (contentY <= font.getHeight()) {
			clockX= width - FontWidthCache.stringWidth(font, clockText);
		}
		g.drawString(clockText, clockX, Images.textY, Graphics.LEFT | Graphics.TOP);
		// Centers the 64-pixel icon; onPointerReleased tests taps against this same position.
		imageOffsetX= (screenWidth - 64) / 2;
		AppComponent currentItem= getCurrentItem();
		if (currentItem != null) {
			g.drawImage(currentItem.getAppIcon(), scrollOffset + imageOffsetX, contentY, Graphics.LEFT | Graphics.TOP);
			// During a slide the neighbouring icon is drawn one screen width away so that both
			// move together.
			if (scrollOffset > 0) {
				final AppComponent previousItem;
				if ((previousItem= getPreviousItem()) != null && previousItem != currentItem) {
					g.drawImage(previousItem.getAppIcon(), scrollOffset + imageOffsetX - screenWidth, contentY, Graphics.LEFT | Graphics.TOP);
				}
			} else if (scrollOffset < 0) {
				final AppComponent nextItem= getNextItem();
				if (scrollOffset != 0 && nextItem != null && nextItem != currentItem) {
					g.drawImage(nextItem.getAppIcon(), scrollOffset + imageOffsetX + screenWidth, contentY, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
		if ((currentItem= getCurrentItem()) != null) {
			final int x0= marginX;
			final String title= currentItem.getBaseTitle();
			final int y0= contentY + imageHeight + titleGap;
			// The gray copy one pixel down and to the right gives the black title a shadow.
			g.setColor(0xCCCCCC);
			g.drawString(title, x0 + 1, y0 + 1, Graphics.LEFT | Graphics.TOP);
			g.setColor(0);
			g.drawString(title, x0, y0, Graphics.LEFT | Graphics.TOP);
			// The '>' marker shows title focus only when idle and when the menu is visible.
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
		// Rows and the separator line are drawn only when idle, matching findRowAt, which ignores
		// taps during a slide.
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
			synchronized(components) {
				// The strip is centered: with 5 items, squares of 9 and gap 1 on a width of 240,
				// it starts at (240 - 10 * 5) / 2 = 95.
				int x= (width - (itemSize + dotGap) * components.size()) / 2;
				final int dotY=height-3-itemSize;
				for (int i=0;i<components.size();i++) {
					final AppComponent item=(AppComponent) components.elementAt(i);
					// The selected square uses the flashing activeColor if its item needs
					// attention, otherwise a content or plain selected color; the others use
					// busyColor or the unselected colors in the same order.
					g.setColor(i==selectedIndex?(item.needsAttention()?activeColor:(item.hasContent()?Colors.UNREAD_SELECTED:Colors.SELECTED)):(item.needsAttention()?busyColor:(item.hasContent()?Colors.UNREAD:Colors.NORMAL)));
					g.fillRect(x,dotY, itemSize, itemSize);
					x+= itemSize + dotGap;
				}
			}
		}
	}
	
	
	public final void showWelcome() {
		final Vector cmds = new Vector();
		cmds.addElement(loginItem);
		// Login is always first and Exit always last; Register is left out only when the NoReg
		// property equals "1".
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
		// The welcome menu is shown only while the main menu is hidden, so resuming a logged-in
		// session leaves the screen unchanged.
		if (!menuVisible) {
			showWelcome();
		}
	}

	public final void selectPrevious() {
		// Wrapping at either end is done by selectItem.
		selectItem(selectedIndex - 1);
	}

	public final void selectNext() {
		selectItem(selectedIndex + 1);
	}

}
