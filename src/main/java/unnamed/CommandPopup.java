/*
 * Modal popup drawn over a BaseScreen. show builds its rows from a title, a wrapped message, an
 * optional progress bar and buttons chosen by a bit mask plus extra commands, sorts the buttons by
 * priority, sizes the box and installs itself with setMenu. As a TimerTask it runs every 50 ms
 * once scheduled, cycling the shared highlight color, requesting repaints and closing message-only
 * popups after two seconds. drawMenu computes one layout for both painting and pointer hit
 * testing, so taps match what was drawn. Keys and taps move the selection; activation calls the
 * listener, then dismiss clears the state and cancels the timer, after which show does nothing.
 */
package unnamed;

import Main.MORANGE;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CommandPopup
		extends TimerTask
		implements ProgressListener {
	
	/** 按钮字体 */
	public static Font menuFont;
	
	/** 行高 */
	public static int itemHeight;
	
	/** 基线偏移 */
	public static int textBaseline;
	
	/** 选中项颜色表 */
	public static TableCursor ticker;
	
	/** 当前高亮颜色 */
	public static int highlightColor;
	
	/** 定时器是否已安排 */
	private boolean scheduled;
	
	/** 上次更新时间 */
	private long lastUpdate;
	
	/** 自动关闭时间 */
	private long autoDismissAt;
	
	/** 关联的父界面 */
	public BaseScreen screen;
	
	
	/** 标题 */
	public String title;
	
	/** 文本所有行 */
	public Vector lines;
	
	/** 行（位置）数 */
	public int rowCount;
	
	/** 实际文字宽 */
	public int textWidth;
	
	/** 是否显示进度图标 */
	public boolean showProgressBar;
	
	/** 进度值 */
	public int progress;
	
	/** 文本 */
	public String message;
	
	/** 菜单选项 */
	public Vector commands;
	
	/** 当前选中选项 */
	public int selectedIndex;
	
	/** 按钮统一宽 */
	public int contentWidth;

	/** 指令监听器 */
	public CommandListener listener;
	
	
	/** 否按钮 */
	public MenuCommand noItem;
	
	/** 取消按钮 */
	public MenuCommand cancelItem;
	
	/** 是按钮 */
	public MenuCommand yesItem;
	
	/** 确定按钮 */
	public MenuCommand okItem;
	
	/** 不再提示按钮 */
	public MenuCommand notAgainItem;
	
	/** 隐藏按钮 */
	public MenuCommand hideItem;
	
	/** 立即升级按钮 */
	public MenuCommand upgradeItem;


	/**
	 * 构造菜单
	 * 
	 * @param parent 父界面
	 */
	public CommandPopup(BaseScreen parent) {
		this.scheduled = false;
		this.lastUpdate = System.currentTimeMillis();
		this.showProgressBar = false;
		// -1 means no progress reported yet; drawMenu only picks the selected bar image once
		// progress is above 0.
		this.progress = -1;
		this.commands = new Vector();
		this.lines = new Vector();
		this.selectedIndex = 0;
		this.screen = parent;
	}
	
	
	/**
	 * 执行任务
	 */
	public final void run() {
		// Read into a local because dismiss can null the field between the check and the repaint
		// call below.
		BaseScreen screen = this.screen;
		if (screen == null) {
			// A null screen means the popup was reset, so the task cancels itself rather than
			// repainting nothing forever.
			stopTimer();
			return;
		}
		// 超时自动关闭
		if (this.autoDismissAt > 0L && System.currentTimeMillis() - this.autoDismissAt >= 2000L) {
			// autoDismissAt holds the show time only for popups with no buttons and no progress
			// bar; shown at t, the first tick at or after t+2000 closes it.
			dismiss();
			return;
		}
		// Ticks arrive every 50 ms but the color only advances when more than 50 ms have passed;
		// each advance steps the cursor two entries and bumps the shared IoUtil.scrollOffset
		// counter.
		if (System.currentTimeMillis() - lastUpdate > 50L) {
			highlightColor = ticker.next();
			highlightColor = ticker.next();
			lastUpdate = System.currentTimeMillis();
			IoUtil.scrollOffset++;
		}
		// Repaints on every tick, so the progress value and highlight color show up without any
		// other trigger.
		screen.requestRepaint();
	}
	
	/**
	 * 显示菜单
	 * 
	 * @param title 标题
	 * @param message 消息
	 * @param flags 标记位
	 * @param buttonMask 按钮掩码
	 * @param tag 标记
	 * @param listener 监听器
	 * @param commands 额外指令
	 */
	public final synchronized void show(String title, String message, int flags, int buttonMask, Object tag, CommandListener listener, Vector commands) {
		// dismiss and reset clear screen, so a dismissed popup can never be shown again and needs
		// a new instance.
		if (this.screen == null) {
			return;
		}
		BaseScreen screen;
		// Re-showing an already active popup clears the old content first; reset nulls screen,
		// which the next line restores from the local copy.
		if ((screen = this.screen).menu == this) {
			reset();
		}
		this.screen = screen;
		this.listener = listener;
		// Without an explicit listener the screen itself is used when it implements
		// CommandListener; otherwise activation only dismisses.
		if (listener == null) {
			if ((screen = this.screen) instanceof CommandListener) {
				this.listener = (CommandListener)screen;
			}
		}
		// rowCount starts at 1 for the title row, which drawMenu always reserves even when the
		// title is empty; setMessage then adds the wrapped line count.
		this.rowCount = 0;
		this.title = title;
		this.rowCount += 1;
		setMessage(message);
		this.selectedIndex = 0;
		this.commands.removeAllElements();
		// Built-in buttons are added in a fixed order (OK, Cancel, Yes, No, Not again, Hide,
		// Upgrade Now) before sorting, each carrying the caller's tag.
		if ((buttonMask & 0x1) != 0) {
			this.okItem = new MenuCommand(1, Lang.translate("OK"), Command.SCREEN, 0, tag);
			this.commands.addElement(this.okItem);
		}
		if ((buttonMask & 0x2) != 0) {
			this.cancelItem = new MenuCommand(4, Lang.translate("Cancel"), Command.SCREEN, 2, tag);
			this.commands.addElement(this.cancelItem);
		}
		if ((buttonMask & 0x4) != 0) {
			this.yesItem = new MenuCommand(2, Lang.translate("Yes"), Command.SCREEN, 0, tag);
			this.commands.addElement(this.yesItem);
		}
		if ((buttonMask & 0x8) != 0) {
			this.noItem = new MenuCommand(3, Lang.translate("No"), Command.SCREEN, 1, tag);
			this.commands.addElement(this.noItem);
		}
		if ((buttonMask & 0x10) != 0) {
			this.notAgainItem = new MenuCommand(5, Lang.translate("Not again"), Command.SCREEN, 1, tag);
			this.commands.addElement(this.notAgainItem);
		}
		if ((buttonMask & 0x20) != 0) {
			this.hideItem = new MenuCommand(6, Lang.translate("Hide"), Command.SCREEN, 1, tag);
			this.commands.addElement(this.hideItem);
		}
		if ((buttonMask & 0x40) != 0) {
			this.upgradeItem = new MenuCommand(7, Lang.translate("Upgrade Now"), Command.SCREEN, 0, tag);
			this.commands.addElement(this.upgradeItem);
		}
		// Extra commands are appended after the built-ins and must be MenuCommand instances, since
		// sizing and drawing cast every element to that type.
		if (commands != null) {
			for (int i = 0; i < commands.size(); i++) {
				this.commands.addElement(commands.elementAt(i));
			}
		}
		// In-place exchange sort, ascending by getPriority. It swaps only on a strictly greater
		// priority but is not stable: priorities [1a, 1b, 0] end as [0, 1b, 1a].
		if (this.commands.size() > 0) {
			for (int i = 0; i < this.commands.size() - 1; i++) {
				for (int j = i + 1; j < this.commands.size(); j++) {
					Command current;
					Command other;
					if ((current = (Command)this.commands.elementAt(i)).getPriority() > (other = (Command)this.commands.elementAt(j)).getPriority()) {
						this.commands.setElementAt(other, i);
						this.commands.setElementAt(current, j);
					}
				}
			}
		}
		// Each command adds one row to the box height used by drawMenu.
		this.rowCount += this.commands.size();
		this.contentWidth = 0;
		for (int i = 0; i < this.commands.size(); i++) {
			MenuCommand item;
			int width;
			// The width of every button is the widest label plus its icon width, e.g. a 40 px
			// label with a 12 px icon gives 52; getIcon must not return null here.
			if ((width = (menuFont.stringWidth((item = (MenuCommand)this.commands.elementAt(i)).label) + item.getIcon().getWidth())) > this.contentWidth) {
				this.contentWidth = width;
			}
		}
		// A floor of 30 keeps buttons usable when all labels are short or empty.
		if (this.contentWidth < 30) {
			this.contentWidth = 30;
		}
		boolean needsTimer = false;
		// Flag bit 0x1 turns on the progress bar and the timer that repaints it.
		if ((flags & 0x1) != 0) {
			this.showProgressBar = true;
			needsTimer = true;
		}
		if (!this.commands.isEmpty()) {
			needsTimer = true;
		}
		// Only a popup with neither buttons nor a progress bar gets a start time; -1 disables the
		// two-second auto close in run.
		this.autoDismissAt = !this.showProgressBar && this.commands.isEmpty() ? System.currentTimeMillis() : -1L;
		if (this.autoDismissAt > 0L) {
			needsTimer = true;
		}
		// A TimerTask can be scheduled only once, and java.util.Timer throws IllegalStateException
		// on a second schedule, so the flag guards repeated show calls.
		if (needsTimer && !this.scheduled) {
			this.scheduled = true;
			MORANGE.instance.getTimer().schedule(this, 0L, 50L);
		}
		// Installing as the screen's menu makes the screen paint this popup and route keys and
		// pointer events to it.
		this.screen.setMenu(this);
		this.screen.requestRepaint();
	}
	
	
	/**
	 * 停止
	 */
	private void stopTimer() {
		// TimerTask.cancel stops any further run calls; the task cannot be scheduled again
		// afterwards.
		this.scheduled = false;
		cancel();
	}
	
	/**
	 * 重置菜单
	 */
	private void reset() {
		// Clearing screen turns later show, run and drawMenu calls into no-ops.
		this.screen = null;
		this.title = null;
		this.message = null;
		this.lines.removeAllElements();
		this.commands.removeAllElements();
		this.listener = null;
		this.textWidth = 0;
		this.showProgressBar = false;
		this.autoDismissAt = -1L;
	}
	
	/**
	 * 关闭菜单
	 */
	public final synchronized void dismiss() {
		BaseScreen screen;
		// Only the popup currently installed on its screen may close; if another popup has
		// replaced it, nothing is cleared here.
		if (this.screen == null || (screen = this.screen).menu != this) {
			return;
		}
		if ((screen = this.screen) != null) {
			screen.setMenu(null);
			screen.requestRepaint();
		}
		// State is cleared before the timer is cancelled; a run already in progress then finds
		// screen null and cancels too.
		reset();
		stopTimer();
	}
	
	/**
	 * 设置进度值
	 * 
	 * @param v 进度值
	 */
	public final synchronized void onProgress(int v) {
		// Read by drawMenu, which passes it with 100 as the maximum when drawing the bar.
		this.progress = v;
	}
	
	static {
		// Metrics are copied once at class load, so later changes to the Images values are not
		// seen by popups.
		menuFont = Images.font;
		itemHeight = Images.defaultItemHeight;
		textBaseline = Images.baselineOffset;
		ticker = new TableCursor(Colors.menuCursorColor, 0);
		highlightColor = Colors.highlightColor;
	}
	
	/**
	 * 设置文本
	 * 
	 * @param message 消息
	 */
	public final synchronized void setMessage(String message) {
		// rowCount is adjusted by the change in line count so the title and button rows stay
		// counted, e.g. 4 rows with 2 old lines and 3 new lines becomes 5.
		this.message = message;
		this.rowCount -= this.lines.size();
		this.lines.removeAllElements();
		// Wrap width is the screen width minus 10, matching the 5 px margin on each side that
		// drawMenu leaves around the box.
		TextWrapper.getInstance().wrapText(message, this.lines, menuFont, 0, BaseScreen.screenWidth - 10, -1, -1, -1);
		this.rowCount += this.lines.size();
		this.textWidth = 0;
		for (int i = 0; i < this.lines.size(); i++) {
			TextLine line;
			int width;
			// Each line is measured as a substring of the message using the wrapper's start and
			// length.
			if ((width = menuFont.substringWidth(this.message, (line = (TextLine)this.lines.elementAt(i)).start, line.length())) > this.textWidth) {
				this.textWidth = width;
			}
		}
		// Adds 10 px padding, then enforces a 100 px minimum: a 70 px widest line gives 100, a 150
		// px one gives 160.
		this.textWidth += 10;
		if (this.textWidth < 100) {
			this.textWidth = 100;
		}
		BaseScreen screen;
		if ((screen = this.screen) != null) {
			screen.requestRepaint();
		}
	}

	/**
	 * 移动光标
	 * 
	 * @param action 按钮码
	 * @return 是否命中
	 */
	private boolean moveSelection(int action) {
		// Only UP and DOWN move the selection; any other action returns false without a repaint.
		if (action == Canvas.UP) {
			--this.selectedIndex;
		} else {
			if (action != Canvas.DOWN) {
				return false;
			}
			++this.selectedIndex;
		}
		// Clamped to the command range; with no commands size-1 is -1, so selectedIndex ends at -1
		// and getSelectedCommand returns null.
		if (this.selectedIndex < 0) {
			this.selectedIndex = 0;
		}
		if (this.selectedIndex >= commands.size()) {
			selectedIndex = commands.size() - 1;
		}
		this.screen.requestRepaint();
		return true;
	}

	/**
	 * 取选中指令
	 * 
	 * @return 指令实例
	 */
	private Command getSelectedCommand() {
		if (selectedIndex < 0 || this.selectedIndex >= this.commands.size()) {
			return null;
		}
		return (Command)this.commands.elementAt(selectedIndex);
	}

	/**
	 * 处理按下事件
	 * 
	 * @param x x坐标位
	 * @param y y坐标位
	 * @return 已处理
	 */
	public final boolean pressAt(int x, int y) {
		int index;
		// A null Graphics makes drawMenu lay out without drawing and return the hit row; a miss
		// still consumes the event.
		if ((index = this.drawMenu(null, x, y)) < 0) {
			return true;
		}
		this.selectedIndex = index;
		this.screen.requestRepaint();
		return true;
	}

	/**
	 * 处理抬起事件
	 * 
	 * @param x x坐标位
	 * @param y y坐标位
	 * @return 已处理
	 */
	public final boolean releaseAt(int x, int y) {
		int index;
		if ((index = this.drawMenu(null, x, y)) < 0) {
			return true;
		}
		this.selectedIndex = index;
		this.screen.requestRepaint();
		// Press only highlights; release on a button both selects and activates it.
		activateSelected();
		return true;
	}

	/**
	 * 激活已选按钮
	 */
	private void activateSelected() {
		// With no valid selection the popup stays open and no listener is called.
		if (getSelectedCommand() == null) {
			return;
		}
		if (this.listener != null) {
			// The listener runs before dismiss, so it still sees this popup installed on the
			// screen; BaseScreen.canvas is passed as the displayable.
			this.listener.commandAction(getSelectedCommand(), BaseScreen.canvas);
		}
		this.dismiss();
	}

	/**
	 * 按键事件
	 * 
	 * @param key 按键码
	 * @return 是否已处理
	 */
	public final boolean onKey(int key) {
		int action;
		// A message-only popup closes on any key.
		if (this.commands.isEmpty() && !this.showProgressBar) {
			this.dismiss();
			return true;
		}
		// FIRE activates; every other action goes to moveSelection, and the method returns true
		// either way, so the popup swallows all keys while shown.
		switch (action = BaseScreen.gameAction(key)) {
		case Canvas.FIRE: {
			activateSelected();
			break;
		}
		default: {
			moveSelection(action);
			break;
		}
		}
		return true;
	}

	/**
	 * 绘制实现外框
	 * 
	 * @param name 按钮文字
	 * @param g 画笔
	 * @param font 字体
	 * @param x x坐标位
	 * @param y y坐标位
	 * @param width 宽度
	 * @param height 高度
	 * @param selected 是否选中
	 * @param img 后缀图标
	 */
	private void drawButton(String name, Graphics g, Font font, int x, int y, int width, int height, boolean selected, Image img) {
		int buttonHeight = height;
		// The button box is centered in the given width and padded 5 px each side: width 120 with
		// contentWidth 60 gives boxX = x+25 and boxWidth 70.
		int boxX = x + (width - this.contentWidth) / 2 - 5;
		int boxY = y - 0;
		int boxWidth = this.contentWidth + 10;
		int boxHeight = buttonHeight + 0;
		FontWidthCache.stringWidth(font, name);
		int textX = boxX + 5;
		int textY = boxY + 1 + 0;
		if (selected) {
			// The selected button gets a tiled fill; its border uses the animated highlightColor
			// that run keeps changing.
			IoUtil.drawTiledBar(g, boxX, boxY, boxWidth, boxHeight, Colors.selectionColor);
		} else {
			g.setColor(selected ? Colors.selectionColor : 16777215);
			g.fillRect(boxX, boxY, boxWidth, boxHeight);
		}
		g.setColor(selected ? highlightColor : 13421772);
		g.drawRect(boxX, boxY, boxWidth, boxHeight);
		g.setColor(0);
		g.drawString(name, textX, textY + CommandPopup.textBaseline, 0);
		if (img != null) {
			// The icon sits at the right end of the box, vertically centered in the button height.
			g.drawImage(img, boxX + this.contentWidth - 5 + 3, textY + (buttonHeight - img.getHeight()) / 2, 0);
		}
	}

	/**
	 * 绘制结构；画笔为空时只做命中检测
	 * 
	 * @param g 画笔
	 * @param pointerX 触点x坐标
	 * @param pointerY 触点y坐标
	 * @return 触点命中的选项索引号，未命中为 -1
	 */
	private int drawMenu(Graphics g, int pointerX, int pointerY) {
		Image menuImg = null;
		if (this.screen == null) {
			return -1;
		}
		if (this.showProgressBar) {
			if (this.progress > 0) {
				menuImg = Images.get(Images.ICON_SELECTED);
			} else {
				menuImg = Images.get(Images.ICON_NORMAL);
			}
		}
		// The bar row is the bar image height plus 2, or just 2 when no bar is shown.
		int iconRowHeight = menuImg == null ? 0 : menuImg.getHeight();
		iconRowHeight += 2;
		// Hit testing uses the full screen size while painting uses the clip size, so taps line up
		// only when the clip covers the whole screen.
		int areaWidth = g == null ? BaseScreen.screenWidth : g.getClipWidth();
		int areaHeight = g == null ? BaseScreen.screenHeight : g.getClipHeight();
		int boxWidth = Math.min(this.textWidth, areaWidth - 10);
		// e.g. itemHeight 16, rowCount 4 (title, one line, two buttons), no bar: 64 + 2 + 2 + 4 +
		// 10 = 82 px.
		int boxHeight = CommandPopup.itemHeight * this.rowCount + 2 + iconRowHeight + this.commands.size() * 2 + 10;
		// The box is centered vertically, and horizontally inside a 5 px margin on each side.
		int y = (areaHeight - boxHeight) / 2;
		int x = 5 + (areaWidth - 10 - boxWidth) / 2;
		if (g != null) {
			// The shadow is offset by the number of bevel colors, one line per color.
			int shadowSize = Colors.bevelColors.length;
			g.setColor(15658734);
			g.fillRect(x, y, boxWidth, boxHeight);
			g.setColor(8947848);
			g.drawRect(x, y - 1, boxWidth, boxHeight + 1);
			// 右侧与底部阴影
			IoUtil.drawLineSeries(g, Colors.bevelColors, x + boxWidth, y + shadowSize, boxHeight, true, true);
			IoUtil.drawLineSeries(g, Colors.bevelColors, x + shadowSize, y + boxHeight, boxWidth, false, true);
		}
		if (g != null) {
			g.setFont(CommandPopup.menuFont);
		}
		int curY = y;
		// The title is drawn only when painting and non-empty, but its row height is always
		// skipped below.
		if (g != null && !StringUtil.isEmpty(this.title)) {
			int titleX = x + 1;
			IoUtil.drawTiledBar(g, titleX, curY, boxWidth - 1, CommandPopup.itemHeight, 13886206);
			titleX += (boxWidth - FontWidthCache.stringWidth(CommandPopup.menuFont, this.title)) / 2;
			g.setColor(0);
			g.drawString(this.title, titleX, curY + CommandPopup.textBaseline, 0);
		}
		curY += CommandPopup.itemHeight;
		curY += 5;
		if (g != null) {
			g.setColor(0);
			int lineX = x + 1;
			for (int i = 0; i < this.lines.size(); ++i) {
				TextLine line = (TextLine)this.lines.elementAt(i);
				String lineText = this.message;
				int start = line.start;
				int length = line.length();
				g.drawSubstring(lineText, start, length, lineX + (boxWidth - CommandPopup.menuFont.substringWidth(lineText, start, length)) / 2, curY, 20);
				curY += CommandPopup.itemHeight;
			}
		} else {
			// The hit-test path skips drawing but advances by the same amount, keeping button
			// positions identical in both modes.
			curY += CommandPopup.itemHeight * this.lines.size();
		}
		if (this.showProgressBar && menuImg != null) {
			curY += 2;
			if (g != null) {
				int imgWidth = menuImg.getWidth();
				int barWidth = boxWidth - 10;
				// The bar is centered on whole multiples of the image width: boxWidth 100 and
				// image 12 give barWidth 90, seven tiles of 84 px, and an offset of 8.
				IoUtil.drawTiledImage(g, x + 1 + (boxWidth - imgWidth * (barWidth / imgWidth)) / 2, curY, barWidth, menuImg, iconRowHeight, this.progress, 100);
			}
			curY += iconRowHeight;
		}
		curY += 2;
		int hitIndex = -1;
		int buttonHeight = CommandPopup.itemHeight;
		int buttonX = x + 1;
		for (int i = 0; i < this.commands.size(); ++i) {
			MenuCommand item;
			String label = (item = (MenuCommand)this.commands.elementAt(i)).label;
			// A command with a null label gets no drawing, no hit area and no vertical space,
			// though it still counts in rowCount.
			if (label == null) {
				continue;
			}
			if (g != null) {
				drawButton(label, g, CommandPopup.menuFont, buttonX, curY, boxWidth, buttonHeight, i == this.selectedIndex, item.getIcon());
			}
			// The hit area spans the full box width, not just the drawn button; rows never
			// overlap, so at most one matches.
			if (IoUtil.contains(pointerX, pointerY, buttonX, curY, boxWidth, buttonHeight)) {
				hitIndex = i;
			}
			// Each button takes its row height plus a 2 px gap, matching the per-command 2 px in
			// the box height.
			curY += buttonHeight + 0 + 2;
		}
		return hitIndex;
	}

	/**
	 * 绘制
	 * 
	 * @param g 画笔
	 */
	public final synchronized void paint(Graphics g) {
		// Coordinates of -1 make the hit test miss, so painting never changes the selection.
		this.drawMenu(g, -1, -1);
	}
}
