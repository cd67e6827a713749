/*
 * Base for full-screen views that share one static canvas, whose currentScreen field marks the
 * active screen. paintScreen clears the background, draws a scrollbar for Scrollable subclasses,
 * then calls paintContent, paints the shared indicator row and draws any popup on top. Pointer and
 * key input goes first to the open popup, then to the scrollbar or indicators, and only then to
 * subclass hooks such as handleKey and onPointerPressed. Each screen creates its popup lazily and
 * reuses it for messages and progress. previousScreen records where goBack returns, either another
 * screen or a plain Displayable.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen {

    /**
     * Single canvas used by every screen; isCurrent, requestRepaint and buildMenu all compare
     * against its currentScreen, so only the active screen may show popups or trigger repaints.
     */
    public static final ScreenCanvas canvas = new ScreenCanvas();

    /**
     * Screen size in pixels from which the scrollbar strip, the minimum thumb length and the
     * right-aligned indicator position are computed.
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Pixels left after each indicator icon, both when laying the row out and when hit-testing it.
     */
    public int indicatorGap = 1;

    public CommandPopup menu;
    /**
     * Where goBack returns: a BaseScreen is navigated to on the canvas, a Displayable is set on
     * the display, and null falls back to the navigator screen.
     */
    public Object previousScreen;
    /**
     * Reset to false each time a progress popup is opened.
     */
    public boolean cancelled;
    public static Font font = Images.font;

    public static int barHeight = Images.barHeight;

    public static int textY = Images.textY;
    public String title;
    public Image icon;
    /**
     * Indicators shared by all screens and drawn in the top row; entries without an icon are
     * skipped everywhere.
     */
    public static Vector indicators = new Vector();

    /**
     * Message of the progress popup; setStatus also pushes it into an open popup, and
     * clearProgress resets it to null.
     */
    public String status;
    /**
     * Adds the item only if Vector.contains finds no equal entry, so repeated calls keep one copy.
     */
    public static void addIndicator(Indicator item) {
        if (!indicators.contains(item)) {
            indicators.addElement(item);
        }
    }

    public static void removeIndicator(Indicator item) {
        indicators.removeElement(item);
    }
    /**
     * Source attached to the current progress popup; dismissMenu detaches it with attach(null) and
     * forgets it.
     */
    private ProgressSource progressSource;
    /**
     * Offset from the thumb top to the press point, passed to dragThumbTo while dragging; reset to
     * -1 on each press and release.
     */
    private int thumbGrabOffset = -1;
    /**
     * True only while a press that began on the scrollbar thumb is being dragged.
     */
    private boolean scrolling = false;
    /**
     * Clip size from the last paint; a change in either dimension makes paintScreen call
     * onSizeChanged.
     */
    private int lastWidth;
    private int lastHeight;

    public BaseScreen() {
        previousScreen = null;
    }

    public boolean isClosable() {
        return true;
    }

    /**
     * Creates the popup on first use and returns the same instance afterwards; clearMenu drops it
     * so the next call builds a new one.
     */
    public final synchronized CommandPopup getMenu() {
        if (menu == null) {
            menu = new CommandPopup(this);
        }
        return menu;
    }

    /**
     * Returns null without touching the popup unless this screen is current on the canvas. The
     * progress source replaces any earlier one and is attached only after show has filled the
     * popup.
     */
    private synchronized CommandPopup buildMenu(
            String title, String text, int flags, int buttonMask, Object tag,
            CommandListener listener, Vector cmds, ProgressSource source) {
        if (canvas.currentScreen != this) {
            return null;
        }
        CommandPopup newMenu = getMenu();

        newMenu.show(title, text, flags, buttonMask, tag, listener, cmds);

        progressSource = source;
        if (source != null) {
            source.attach(newMenu);
        }
        return newMenu;
    }

    /**
     * Command-list variant: flags pass through unchanged and the button mask is 0.
     */
    public final CommandPopup addMenu(String title, String text,
            CommandListener l, Vector items, int flags) {
        return buildMenu(title, text, 0 | flags, 0, null, l, items, null);
    }

    public final CommandPopup addMenu(String title, String text, int buttonMask) {
        return buildMenu(title, text, 0, buttonMask, null, null, null, null);
    }

    public final CommandPopup addMenu(String title, String text, int buttonMask,
            Object tag) {
        return buildMenu(title, text, 0, buttonMask, tag, null, null, null);
    }

    /**
     * Flag value 1 is used only by this variant, the one that attaches a progress source.
     */
    public final CommandPopup addMenu(String title, String text, int buttonMask,
            ProgressSource progressSource, Object tag) {
        return buildMenu(title, text, 1, buttonMask,
                tag, null, null, progressSource);
    }

    public final boolean hasMenu() {
        return menu != null;
    }

    /**
     * Drops the reference without dismissing the popup.
     */
    public final synchronized void clearMenu() {
        menu = null;
    }

    /**
     * Detaches the progress source before dismissing. The popup object is kept, so getMenu reuses
     * it.
     */
    public final void dismissMenu() {
        if (progressSource != null) {
            progressSource.attach(null);
            progressSource = null;
        }
        if (menu != null) {
            menu.dismiss();
        }
    }

    /**
     * The swap is bracketed by beginUpdate and endUpdate on the canvas. A repaint is requested
     * only when the popup actually changes.
     */
    public final void setMenu(CommandPopup newMenu) {
        CommandPopup oldMenu = menu;
        canvas.beginUpdate();
        menu = newMenu;
        canvas.endUpdate();
        if (oldMenu != newMenu) {
            requestRepaint();
        }
    }

    public static int gameAction(int keyCode) {
        return canvas.getGameAction(keyCode);
    }

    public static int keyCode(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    /**
     * Returns null while a popup is open, otherwise the subclass list from getCommands.
     */
    public final Vector getMenuCommands() {
        if (hasMenu()) {
            return null;
        }
        return getCommands();
    }

    public String getHelpText() {
        return null;
    }

    /**
     * Keeps items in ascending priority and skips null or already present commands. A new command
     * goes after all commands of equal priority: with priorities 1, 2, 2, 5, a new 2 passes
     * indices 0 to 2 and is inserted at index 3, before the 5.
     */
    public static void addCommandSorted(Vector items, Command cmd) {
        if (cmd == null || items.contains(cmd)) {
            return;
        }
        // Fast path: appends when the list is empty or its last priority is not greater than the
        // new one.
        if (items.isEmpty() || ((Command) items.elementAt(items.size() - 1))
                .getPriority() <= cmd.getPriority()) {
            items.addElement(cmd);
            return;
        }
        for (int i = 0; i < items.size(); ++i) {
            Command c = (Command) items.elementAt(i);
            if (c.getPriority() <= cmd.getPriority()) {
                continue;
            }
            items.insertElementAt(cmd, i);
            return;
        }
    }

    public boolean isDialog() {
        return false;
    }

    public boolean isTransient() {
        return false;
    }

    /**
     * The canvas is shared, so only the current screen may replace its listener.
     */
    public final void setCanvasCommandListener(CommandListener listener) {
        if (isCurrent()) {
            canvas.setCommandListener(listener);
        }
    }

    public final void setTitle(String title) {
        setTitleAndIcon(title, icon);
    }

    /**
     * setTitle and setIcon both route through here and keep the other value, so one override sees
     * every change.
     */
    public void setTitleAndIcon(String title, Image icon) {
        this.title = title;
        this.icon = icon;
    }

    public final void setIcon(Image icon) {
        setTitleAndIcon(title, icon);
    }

    public final boolean isCurrent() {
        return canvas.currentScreen == this;
    }

    public final void requestRepaint() {
        if (isCurrent()) {
            canvas.repaint();
        }
    }

    /**
     * Opens a popup with button mask 0 and no progress source.
     */
    public final CommandPopup showProgress(String text) {
        cancelled = false;
        return addMenu(Lang.translate("Progress"), text, 0, null, null);
    }

    /**
     * Passes a null source, so no progress is attached to the notice.
     */
    public final CommandPopup showNotice(String text) {
        return showProgress(text, null, null);
    }

    public final CommandPopup showProgress(String status, ProgressSource progressSource) {
        return showProgress(status, progressSource, null);
    }

    /**
     * Stores status so setStatus and clearProgress track it, then opens the popup with button mask
     * 2.
     */
    public final CommandPopup showProgress(String status, ProgressSource progressSource,
            Object tag) {
        cancelled = false;
        this.status = status;
        return addMenu(Lang.translate("Progress"), status,
                2, progressSource, tag);
    }

    public final void clearProgress() {
        status = null;
        dismissMenu();
    }

    /**
     * Reads menu once into a local, so a concurrent clearMenu cannot null it between the check and
     * the call.
     */
    public void setStatus(String status) {
        this.status = status;
        CommandPopup current = menu;
        if (current != null) {
            current.setMessage(status);
        }
    }

    public final void activate() {
        onActivate();
    }

    /**
     * Any exception from the platform request is reported in an error popup with button mask 1,
     * and the method returns false.
     */
    public final boolean openUrl(String url) {
        try {
            MORANGE.instance.platformRequest(url);
            return true;
        } catch (Exception e) {
            addMenu(Lang.translate("Error"),
                    Lang.translate("Your device does not support this function."),
                    1);
            return false;
        }
    }

    public abstract boolean handleKey(int keyCode);

    public Vector getCommands() {
        return null;
    }

    /**
     * Tests for a hit on the right-edge strip between list top and bottom, inclusive. With change
     * set, a hit also pages toward y. On a 240-pixel-wide screen the strip is 240*6/180 = 8
     * pixels, so x >= 232 counts.
     */
    public final boolean hitScrollbar(int x, int y, boolean change) {
        if (!(this instanceof Scrollable)) {
            return false;
        }
        int listY = getListTop();
        // the scrollbar takes the rightmost 6/180 of the screen width
        int sbarWidth = screenWidth * 6 / 180;
        if (x < screenWidth - sbarWidth || y < listY
                || y > listY + getListHeight()) {
            return false;
        }
        if (change) {
            pageToward(y);
        }
        return true;

    }

    public void onPointerPressed(int x, int y) {
    }

    public void onPointerReleased(int x, int y) {
    }

    public void onPointerDragged(int x, int y) {
    }

    /**
     * Dispatches the press to the popup, then the scrollbar (which may page immediately), then the
     * indicators, then the subclass hook.
     */
    public void pointerPressed(int x, int y) {
        scrolling = false;
        thumbGrabOffset = -1;
        if (menu != null && menu.pressAt(x, y)) {
            return;
        }
        boolean hitSbar = hitScrollbar(x, y, true);
        int thumbY = getThumbY();
        int thumbHeight = getThumbHeight();
        // Dragging starts only when the press lands on the thumb, between thumbY and
        // thumbY+thumbHeight inclusive.
        scrolling = hitSbar && y >= thumbY && y <= thumbY + thumbHeight;
        thumbGrabOffset = y - thumbY;
        if (hitSbar) {
            return;
        }
        // Called with null graphics only to hit-test the indicator row.
        Indicator indicator = paintIndicators(null, x, y);
        if (indicator != null) {
            indicator.invoke();
            return;
        }
        onPointerPressed(x, y);
    }

    /**
     * Drag state is cleared first, so a drag ends even when the popup or scrollbar consumes the
     * release.
     */
    public void pointerReleased(int x, int y) {
        scrolling = false;
        thumbGrabOffset = -1;
        if (menu != null && menu.releaseAt(x, y)) {
            return;
        }
        if (hitScrollbar(x, y, false)) {
            return;
        }
        onPointerReleased(x, y);
    }

    /**
     * While scrolling, moves go only to the thumb and never reach onPointerDragged.
     */
    public void pointerDragged(int x, int y) {
        if (scrolling) {
            ((Scrollable) this).dragThumbTo(y, thumbGrabOffset);
            return;
        }
        onPointerDragged(x, y);
    }

    /**
     * Dispatches the key to the popup, then the pound key to the indicators, then the subclass
     * handleKey. Only unhandled keys 3 or -11 return via goBack.
     */
    public final void keyPressed(int key) {
        gameAction(key);
        // the 1 key acts as fire
        if (key == Canvas.KEY_NUM1) {
            key = keyCode(Canvas.FIRE);
        }
        if (menu != null && menu.onKey(key)) {
            return;
        }
        // Pound opens the first indicator with an icon. Pending keys are cleared and the navigator
        // is shown before the indicator is invoked.
        if (key == Canvas.KEY_POUND) {
            for (int i = 0; i < indicators.size(); ++i) {
                Indicator item = (Indicator) indicators.elementAt(i);
                Image icon = item.getIcon();
                if (icon != null) {
                    canvas.clearKeys();
                    MORANGE.instance.navigator
                        .show();
                    item.invoke();
                    return;
                }
            }
        }
        if (handleKey(key)) {
            return;
        }
        if (key == Canvas.KEY_NUM3 || key == -11) {
            goBack();
        }
    }

    /**
     * Returns the track width only when the thumb is shorter than the list, the same test
     * paintScreen uses to draw it; otherwise 0.
     */
    public final int getVisibleScrollbarWidth() {
        if (!(this instanceof Scrollable)) {
            return 0;
        }
        int thumbHeight = getThumbHeight();
        int listHeight = getListHeight();
        if (thumbHeight <= 0 || thumbHeight >= listHeight) {
            return 0;
        }
        // Equals the length of the track color array, matching the x offset paintScreen draws the
        // track at.
        return Colors.pageTrack.length;
    }

    public static int getScrollbarWidth() {
        return Colors.pageTrack.length;
    }

    public void onActivate() {
    }

    public abstract void paintContent(Graphics g);

    public String getSubtitle() {
        return null;
    }

    public int getMatchCount() {
        return -1;
    }

    /**
     * A title bar is reserved only for a non-empty title or an icon.
     */
    public final int getTitleHeight() {
        if (StringUtil.isEmpty(title) && icon == null) {
            return 0;
        }
        return barHeight;
    }

    /**
     * Draws the tiled bar only when title or icon has width and centres both horizontally. Returns
     * the y below the bar and its separator, where content starts. With width 240, x 0 and title
     * plus icon 100 wide, left is (240-100)/2 = 70.
     */
    public final int paintTitle(Graphics g, int x, int width) {
        g.setFont(font);
        int y = x;
        int textWidth = 0;
        if (!StringUtil.isEmpty(title)) {
            textWidth += FontWidthCache.stringWidth(font, title);
        }
        if (icon != null) {
            textWidth += icon.getWidth();
        }
        int left = x + (width - textWidth) / 2;
        if (textWidth > 0) {
            IoUtil.drawTiledBar(g, x, y, width, barHeight, 0xd3e2fe);
            y += barHeight;
        }
        if (icon != null) {
            g.drawImage(icon, left, 0, 0);
        }
        if (!StringUtil.isEmpty(title)) {
            Font oldFont = g.getFont();
            g.setFont(Images.boldFont);
            g.setColor(0x000000);
            g.drawString(title, left + (icon == null ? 0 : icon.getWidth()), textY, 0);
            g.setFont(oldFont);
        }
        // The one-pixel grey separator is drawn only for a non-empty title and adds 1 to the
        // returned y.
        if (!StringUtil.isEmpty(title)) {
            g.setColor(0x888888);
            g.drawLine(0, y, width, y);
            ++y;
        }
        return y;
    }

    /**
     * The size comes from the clip; onSizeChanged runs before anything is painted.
     */
    public final void paintScreen(Graphics g) {
        int width = g.getClipWidth();
        int height = g.getClipHeight();
        boolean resized = width != lastWidth;
        lastWidth = width;
        if (height != lastHeight) {
            resized = true;
            lastHeight = height;
        }
        if (resized) {
            onSizeChanged();
        }

        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        // The track and thumb are drawn only when the thumb is shorter than the list, meaning the
        // content overflows.
        if (this instanceof Scrollable) {
            int listHeight = getListHeight();
            int listY = getListTop();
            int thumbHeight = getThumbHeight();
            int thumbY = getThumbY();
            int[] thumbColors = Colors.pageThumb;
            if (thumbHeight > 0 && thumbHeight < listHeight) {
                IoUtil.drawLineSeries(g, Colors.pageTrack,
                        screenWidth - Colors.pageTrack.length, listY, listHeight, true, false);
                IoUtil.drawLineSeries(g, thumbColors,
                        screenWidth - thumbColors.length, thumbY, thumbHeight, true, false);
            }
        }

        // Content, indicators and popup are painted in this order, so each layer covers the one
        // before.
        paintContent(g);
        paintIndicators(g, -1, -1);
        if (menu != null) {
            menu.paint(g);
        }
    }
    private static final String INDICATOR_LABEL = "#:";

    // Draws the indicator icons (when g is not null) and returns the one at (x, y).
    private Indicator paintIndicators(Graphics g, int x, int y) {
        // First pass sums icon widths plus gaps so the row can be right-aligned.
        int width = 0;
        for (int i = 0; i < indicators.size(); ++i) {
            Indicator item = (Indicator) indicators.elementAt(i);
            Image image = item.getIcon();
            if (image == null) {
                continue;
            }
            width += image.getWidth() + indicatorGap;
        }

        int labelWidth = FontWidthCache.stringWidth(font, INDICATOR_LABEL);
        // indicatorPosition 0 puts the label 16 pixels from the left; any other value ends the
        // label and icons 16 pixels before the right edge.
        int labelX = MORANGE.instance.indicatorPosition == 0
                ? 16 : screenWidth - width - labelWidth - 16;
        int itemX = labelX + labelWidth;
        Indicator hit = null;
        // Counts icons so that a lone icon can get a larger hit area below.
        int icons = 0;
        for (int i = 0; i < indicators.size(); ++i) {
            Indicator item = (Indicator) indicators.elementAt(i);
            Image image = item.getIcon();
            if (image == null) {
                continue;
            }
            ++icons;
        }
        boolean hasIcon = false;
        for (int i = 0; i < indicators.size(); ++i) {
            Indicator item = (Indicator) indicators.elementAt(i);
            Image image = item.getIcon();
            if (image == null) {
                continue;
            }
            hasIcon = true;
            if (g != null) {
                g.drawImage(image, itemX, 0, Graphics.TOP | Graphics.LEFT);
            }
            // With one icon, its hit box is twice its width and height from its top-left corner;
            // with several icons, each box matches its image.
            if ((icons == 1) ? IoUtil.contains(x, y, itemX, 0, image.getWidth() * 2,
                    image.getHeight() * 2) : IoUtil.contains(x, y, itemX, 0, image.getWidth(),
                    image.getHeight())) {
                hit = item;
            }
            itemX += image.getWidth() + indicatorGap;

        }
        // The label appears only when at least one icon exists and the canvas has not hidden it.
        if (g != null && hasIcon && !canvas.labelHidden) {
            g.setColor(0);
            g.drawString(INDICATOR_LABEL, labelX, 0, 0);
        }
        return hit;
    }

    /**
     * The next screen inherits this screen's previousScreen, so going back from it skips this
     * screen.
     */
    public final void navigateTo(BaseScreen next, int flags) {
        next.previousScreen = previousScreen;
        canvas.navigate(next, flags);
        next.show();
    }

    /**
     * If the canvas is already displayed, a screen that is not current becomes current with flag 1
     * and remembers the previous canvas screen. Otherwise it remembers the displayed Displayable,
     * navigates with flag 0, puts the canvas on display and requests a repaint.
     */
    public void show() {
        Displayable current = MORANGE.instance.display.getCurrent();
        if (current == canvas) {
            if (!isCurrent()) {
                previousScreen = canvas.currentScreen;
                canvas.navigate(this, 1);
            }
        } else {
            previousScreen = current;
            canvas.navigate(this, 0);
            MORANGE.instance.display.setCurrent(canvas);
            requestRepaint();
        }
    }

    /**
     * Overwrites whatever previousScreen show recorded.
     */
    public final void showWithPrevious(Object previous) {
        show();
        previousScreen = previous;
    }

    /**
     * The navigator screen never leaves. Any other screen dismisses its popup and returns to
     * previousScreen, with null meaning the navigator and a BaseScreen reached with flag 2.
     * previousScreen is cleared in every case.
     */
    public void goBack() {
        if (this != MORANGE.instance.navigator) {
            dismissMenu();
            if (previousScreen == null) {
                MORANGE.instance.navigator.showWithPrevious(null);
            } else if (previousScreen instanceof Displayable) {
                MORANGE.instance.display.setCurrent((Displayable) previousScreen);
            } else if (previousScreen instanceof BaseScreen) {
                canvas.navigate((BaseScreen) previousScreen, 2);
            }
        }
        previousScreen = null;
    }

    /**
     * Network state 1 counts as online; otherwise an information popup is shown and false is
     * returned.
     */
    public final boolean requireOnline() {
        if (MORANGE.instance.networkManager.state != 1) {
            addMenu(Lang.translate("Information"),
                    Lang.translate("You need to get online to use this feature."),
                    1);
            return false;
        }
        return true;
    }

    /**
     * Button mask 66 is used only when the screen is a CommandListener and the user is registered;
     * otherwise the mask is 1.
     */
    public final void showPremiumReminder(String action) {
        clearProgress();
        addMenu(Lang.translate("Reminder"),
                Lang.translate("Only Premium users can ")
                + action, (this instanceof CommandListener
                        && MORANGE.instance.isRegisteredUser())
                ? 66 : 1);
    }

    public void onSizeChanged() {
        requestRepaint();
    }

    /**
     * The list starts under the title bar and fills the rest of the screen height; both getters
     * return -1 for screens that are not Scrollable.
     */
    public final int getListTop() {
        if (!(this instanceof Scrollable)) {
            return -1;
        }
        return getTitleHeight();
    }

    public final int getListHeight() {
        if (!(this instanceof Scrollable)) {
            return -1;
        }
        return screenHeight - getTitleHeight();
    }

    /**
     * Scales the list height by the visible fraction, but never below 20/208 of the screen height.
     * A 200-pixel list with page 100 and content 1000 gives 20; on a 320-tall screen the minimum
     * 20*320/208 = 30 wins.
     */
    public final int getThumbHeight() {
        if (!(this instanceof Scrollable)) {
            return -1;
        }
        int len = ((Scrollable) this).getScrollHeight();
        if (len <= 0) {
            return -1;
        }
        int listHeight = getListHeight();
        int pageHeight = ((Scrollable) this).getPageHeight();
        return Math.max(20*screenHeight/208, listHeight * pageHeight/len);
    }

    /**
     * Maps the scroll offset proportionally into the list, then clamps it so the thumb cannot pass
     * the list bottom, which the minimum length could cause. Offset 900, content 1000 and a
     * 200-pixel list at top 20 give 180+20 = 200, clamped to 220-30 = 190 for a 30-pixel thumb.
     */
    public final int getThumbY() {
        if (!(this instanceof Scrollable)) {
            return -1;
        }
        int len = ((Scrollable) this).getScrollHeight();
        if (len <= 0) {
            return -1;
        }
        int scrollOffset = ((Scrollable) this).getScrollOffset();
        int thumb = getThumbHeight();
        int listHeight = getListHeight();
        int y = scrollOffset * listHeight / len;
        int listY = getListTop();
        y += listY;
        if (y + thumb > listY + listHeight) {
            y = listY + listHeight - thumb;
        }
        return y;
    }

    /**
     * Pages up above the thumb and down below it; a point on the thumb, or a screen with no
     * content, does nothing.
     */
    public final void pageToward(int y) {
        if (!(this instanceof Scrollable)) {
            return;
        }
        int thumb = getThumbHeight();
        int thumbY = getThumbY();
        if (thumb < 0) {
            return;
        }
        if (y < thumbY) {
            ((Scrollable) this).pageUp();
        } else if (y > thumbY + thumb) {
            ((Scrollable) this).pageDown();
        }
    }

    public void onSearch(String text) {
    }
}
