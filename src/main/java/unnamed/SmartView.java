/*
 * Shows a scrollable vertical list of widgets under a title bar, with keyboard and touch
 * navigation, a selected row, and link and menu command handling. Adding, removing or replacing
 * items while the view is current calls startPreparing, which queues the view on the shared worker
 * thread. layoutItems then assigns each widget its position, tracks progress for the bar drawn
 * across the top, and restores the selection and scroll position. Paint, hit-testing and
 * navigation all read the widgets' y values, so they rely on the last layout. The widget vector is
 * locked one element at a time, so loops re-check its size on each step.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Works in content coordinates, where y 0 is the top of the first widget; scrollOffset is the
 * content y shown at the top of the viewport, and screen y equals content y minus scrollOffset.
 */
public class SmartView extends BaseScreen implements CommandListener, Scrollable, FieldSetter {
    public static final Command okCommand = new Command( Lang.translate("OK"), Command.OK, 1 );

    /**
     * Distance scrolled per arrow press when no row selection is made or when the selected widget
     * does not take the key itself.
     */
    private static final int defaultStep = barHeight;

    private static final Command cancelCommand = new Command( Lang.translate("Cancel"), Command.CANCEL, 10 );

    public static final Command saveCommand = new Command( Lang.translate("Save"), Command.OK, 1 );

    public static final Command backCommand = new Command( Lang.translate("Back"), Command.BACK, 1000 );

    /**
     * One dispatcher is shared by every view, so each pointer handler points it at this view
     * before passing on the event.
     */
    private static ScrollFlinger touchDispatcher = new ScrollFlinger();

    public SmartView(String title, Image image, boolean autoScroll) {
        super.setTitleAndIcon(title, image);
        widgets = new Vector();
        this.baseTitle = title;
        this.autoScroll = autoScroll;

        setCanvasCommandListener(this);

        scrollOffset = 0;

        // The viewport height depends on the title height, so it must be set after the title and
        // icon.
        recalcViewport();
    }

    public SmartView() {
        this(null, null, false);
    }

    public final void recalcViewport() {
        // Two pixels are kept out of the viewport, one above the items (paintItems starts at 1
        // plus the title height) and one below.
        viewportHeight = BaseScreen.screenHeight - 2 - getTitleHeight();
    }

    public final void setTitleAndIcon(String title, Image icon) {
        super.setTitleAndIcon(title, icon);
        // A new title or icon can change the title height, so the viewport is sized again before
        // repainting.
        recalcViewport();
        requestRepaint();
    }

    public final int getScrollOffset() {
        return scrollOffset;
    }

    /**
     * Subclasses may swap in another command; commandAction and getCommands compare and add
     * whatever command this field holds.
     */
    public Command closeCommand = backCommand;

    public MenuCommand openBrowserCommand = new MenuCommand(0, Lang.translate("Open in browser"), Command.SCREEN, 0, null);

    public MenuCommand subscribeCommand = new MenuCommand(0, Lang.translate("Subscribe"), Command.SCREEN, 1, null);

    public final Widget getSelectedItem() {
        synchronized (widgets) {

            return this.selectedIndex >= 0 && this.selectedIndex < widgets.size() ? (Widget) widgets.elementAt(this.selectedIndex) : null;

        }

    }

    /**
     * Returns 0 for an index outside the list, so getItemScreenY(-1) is minus scrollOffset rather
     * than an error.
     */
    private int getItemTop(int index) {
        synchronized (widgets) {
            if(index < 0 || index >= widgets.size()) return 0;
            return ((Widget)widgets.elementAt(index)).y;
        }
    }

    public Vector widgets;

    /**
     * A negative value leaves the background unfilled; zero or more fills the clip area with that
     * colour before the items are drawn.
     */
    public int backgroundColor = -1;

    public int viewportHeight = 0;

    public final int getItemScreenY(int index) {
        return getItemTop(index) - this.scrollOffset;
    }

    public void paintContent(Graphics graphics) {
        paintItems(graphics);
        paintTitle(graphics, 0, graphics.getClipWidth());
        paintProgressBar(graphics);
    }

    /**
     * Draws a one-pixel line across the top; while a widget is being laid out it is shortened to
     * the progress, e.g. 40 percent of a 240-pixel clip draws up to x 96, otherwise it spans the
     * full width.
     */
    private void paintProgressBar(Graphics graphics) {
        int width = graphics.getClipWidth();
        if(preparingItem != null) {
            width = getProgressPercent() * width / 100;
        }
        graphics.setColor(0);
        graphics.drawLine(0, 0, width, 0);
    }

    /**
     * The selected selectable widget is skipped in the main loop and painted last, so its
     * highlight lies on top of its neighbours and is drawn only when the selection is not hidden.
     */
    private void paintItems(Graphics graphics) {
        Widget paintItem;
        if (this.backgroundColor >= 0) {
            graphics.setColor(this.backgroundColor);
            graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
        }

        graphics.setFont(font);

        int width = graphics.getClipWidth();
        int height = graphics.getClipHeight();

        int top = 1 + getTitleHeight();
        int currentWidth = (width - 2) - getVisibleScrollbarWidth();
        int paintHeight = height - top;
        int yOffset = 0;

        int i = -1;
        while (true) {
            Object item;
            synchronized (widgets) {
                i++;
                if (i >= widgets.size()) break;
                item = widgets.elementAt(i);
            }
            if(!(item instanceof Widget)) continue;
            // Until layout finishes, markLastPending makes every item before pendingIndex stay
            // unpainted.
            if(i < pendingIndex && pendingIndex >= 0) continue;
            if(!(paintItem = (Widget)item).visible) continue;
            if(paintItem instanceof OptionItem) {
                OptionItem optionItem = (OptionItem)paintItem;
                // alternate row colours
                optionItem.setBackColor(Colors.rowColors[ yOffset % 2]);
                // The row counter advances before the viewport checks below, so a row keeps the
                // same colour however far the list is scrolled.
                yOffset++;
            }
            // Items are in y order after layout, so the first one starting below the viewport ends
            // the loop.
            if(paintItem.y > scrollOffset + viewportHeight) break;
            if(paintItem.y + paintItem.getVisibleHeight() < scrollOffset || (i == selectedIndex && paintItem.isSelectable())) continue;
            paintItem.paint(graphics, 1, top, currentWidth, paintHeight, paintItem.y - scrollOffset, false);
        }

        paintItem = getSelectedItem();
        if (paintItem != null && paintItem.isSelectable()) {
            paintItem.paint(graphics, 1, top, currentWidth, paintHeight, paintItem.y - scrollOffset, !selectionHidden);
        }
    }

    private Widget getItemAt(int index) {
        synchronized (widgets) {

            return index >= 0 && index < widgets.size() ? (Widget) widgets.elementAt(index) : null;

        }
    }

    public final int getItemHeight(int index) {
        Widget item = this.getItemAt(index);
        if (item != null) {
            return item.getVisibleHeight();
        } else {
            return 0;
        }
    }

    /**
     * True when the two spans share at least one pixel, e.g. start 290 length 20 against start 0
     * length 300 gives 310 > 0 and 290 < 300.
     */
    private static boolean overlaps(int aStart, int aLength, int bStart, int bLength) {
        return aStart + aLength > bStart && aStart < bStart + bLength;
    }

    /**
     * A widget counts as visible only if its visible flag is set and its content span overlaps the
     * viewport once converted to screen coordinates.
     */
    public final boolean isItemVisible(int index) {
        synchronized (widgets) {

            if (index < 0 || index >= widgets.size()) return false;
            if (!((Widget) widgets.elementAt(index)).visible)
                return false;

        }
        return overlaps(this.getItemScreenY(index), this.getItemHeight(index), 0, viewportHeight);
    }

    /**
     * Up and down move the selection row by row; left and right page through the list, or in paged
     * selection mode select the first or last row that fits fully on screen. Returns false only
     * for actions other than the four arrows, so handleKey can try FIRE.
     */
    public final boolean handleArrowKey(int action) {
        Widget selectedItem;
        if (action == Canvas.DOWN) {
            this.moveSelection(Canvas.DOWN);
        } else if (action == Canvas.UP) {
            this.moveSelection(Canvas.UP);
        } else if (action == Canvas.RIGHT) {
            if (this.isPagedSelection()) {
                int next = -1;
                synchronized (widgets) {
                    // Keeps the last visible row whose bottom still fits in the viewport; with no
                    // selection (-1) the loop does not run and next stays -1.
                    for (int i = this.selectedIndex; i >= 0 && i < widgets.size(); i++) {
                        Widget item = (Widget) widgets.elementAt(i);
                        if(item.visible) {
                            if (this.getItemScreenY(i) + this.getItemHeight(i) > viewportHeight) break;
                            next = i;
                        }
                    }
                }
                // The selection is already the last fully shown row, so the view scrolls: to the
                // selected row's top, or one page down when nothing is selected (e.g. both indexes
                // -1).
                if (next == this.selectedIndex) {
                    selectedItem = this.getSelectedItem();
                    if (selectedItem == null) {
                        this.pageDown();
                    } else {
                        this.setScrollOffsetClamped(selectedItem.y);
                    }
                }
                this.selectedIndex = next;
                this.requestRepaint();
            } else {
                // The action variable is reused, first as a flag meaning a page move is still
                // needed and then to hold the old scroll offset.
                action = 1;
                Widget currentItem = this.getItemAt(this.selectedIndex);
                Widget nextItem = this.getItemAt(this.findNextSelectable(Canvas.DOWN));
                // A next selectable widget with the same y sits on the same row, so right moves
                // across the row instead of paging.
                if (currentItem != null && nextItem != null && currentItem != nextItem && currentItem.y == nextItem.y) {
                    action = 0;
                    this.moveSelection(Canvas.DOWN);
                }
                if (action != 0) {
                    action = this.scrollOffset;
                    this.pageDown();
                    // Only when the page move actually scrolled and left the selection off screen
                    // is the next selectable row below chosen.
                    if (this.scrollOffset != action && !this.isItemVisible(this.selectedIndex)) {
                        this.selectedIndex = this.findNextSelectable(Canvas.DOWN);
                        this.requestRepaint();
                    }
                }
            }
        } else {
            if (action != Canvas.LEFT) return false;
            if (this.isPagedSelection()) {
                int prev = -1;
                synchronized (widgets) {
                    for (int i = this.selectedIndex; i >= 0 && i < widgets.size(); --i) {
                        Widget item = (Widget) widgets.elementAt(i);
                        if(item.visible) {
                            // Walking upward, the scan stops at the first visible row above the
                            // top of the viewport, so prev is the topmost row still fully shown.
                            if (this.getItemScreenY(i) < 0) break;
                            prev = i;
                        }
                    }
                }
                if (prev == this.selectedIndex) {
                    selectedItem = this.getSelectedItem();
                    if (selectedItem == null) {
                        this.pageUp();
                    } else {
                        // Scrolls so the selected row's bottom lines up with the viewport bottom,
                        // bringing the rows above it into view.
                        this.setScrollOffsetClamped(selectedItem.y - viewportHeight + selectedItem.getVisibleHeight());
                    }
                }
                this.selectedIndex = prev;
                this.requestRepaint();
            } else {
                action = 1;
                selectedItem = this.getItemAt(this.selectedIndex);
                Widget previousItem = this.getItemAt(this.findNextSelectable(Canvas.UP));
                // A previous selectable widget with the same y sits on the same row, so left moves
                // across the row instead of paging.
                if (selectedItem != null && previousItem != null && selectedItem != previousItem && selectedItem.y == previousItem.y) {
                    action = 0;
                    this.moveSelection(Canvas.UP);
                }
                if (action != 0) {
                    action = this.scrollOffset;
                    this.pageUp();
                    if (this.scrollOffset != action && !this.isItemVisible(this.selectedIndex)) {
                        this.selectedIndex = this.findNextSelectable(Canvas.UP);
                        this.requestRepaint();
                    }
                }
            }
        }
        return true;
    }

    public int scrollOffset = 0;

    /**
     * With selectableOnly false this returns the first widget showing in the viewport; with true,
     * the first one that can also be selected. Returns -1 if none match.
     */
    public final int findFirstSelectableIndex(boolean selectableOnly) {
        synchronized (widgets) {

            for (int i = 0; i < widgets.size(); i++) {
                if (isItemVisible(i) && (!selectableOnly || getItemAt(i).isSelectable())) {
                    return i;

                }

            }
            return -1;
        }

    }

    public final int findLastSelectableIndex(boolean selectableOnly) {
        synchronized (widgets) {

            for (int i = widgets.size() - 1; i >= 0; --i) {
                if (isItemVisible(i) && (!selectableOnly || getItemAt(i).isSelectable())) {
                    return i;

                }

            }
            return -1;
        }

    }

    /**
     * Returns the nearest visible selectable widget in the given direction, or the current index
     * if there is none. With no selection it starts from the first or last such widget.
     */
    private int findNextSelectable(int action) {
        int index = this.selectedIndex;
        if (index < 0) {
            return action == Canvas.DOWN ? this.findFirstSelectableIndex(true) : this.findLastSelectableIndex(true);
        } else {
            int step = action == Canvas.DOWN ? 1 : -1;
            synchronized (widgets) {
                for (int i = index + step; i >= 0 && i < widgets.size(); i += step) {
                    Widget item = (Widget) widgets.elementAt(i);
                    if (this.isItemVisible(i) && item.isSelectable()) return i;

                }
            }

            return this.selectedIndex;
        }
    }

    /**
     * Subclasses return true to make left and right select whole screenfuls of rows instead of
     * paging past them.
     */
    public boolean isPagedSelection() {
        return false;
    }

    /**
     * The selected widget first gets the key through handleKeyScroll. A positive result scrolls by
     * that many pixels, zero just repaints, and a negative one moves the selection to the next
     * selectable widget.
     */
    private final void moveSelection(int direction) {
        Widget oldItem = this.getItemAt(this.selectedIndex);
        int step;
        if (this.selectionHidden) {
            step = defaultStep;
        } else {
            step = oldItem == null ? -1 : oldItem.handleKeyScroll(direction, this.getItemScreenY(this.selectedIndex), viewportHeight, defaultStep);
        }

        if (step < 0) {
            int oldIndex = this.selectedIndex;
            this.selectedIndex = this.findNextSelectable(direction);
            // If the new selection is off screen, crosses the edge it moves toward, or did not
            // change, the view scrolls by the default step instead, so the selection reaches the
            // screen a step at a time.
            if (!this.isItemVisible(this.selectedIndex) || direction == Canvas.UP && this.getItemScreenY(this.selectedIndex) < 0 || direction == Canvas.DOWN && this.getItemScreenY(this.selectedIndex) + this.getItemHeight(this.selectedIndex) >= viewportHeight || oldIndex == this.selectedIndex) {
                step = defaultStep;
            }
        }

        if (step > 0) {
            this.setScrollOffsetClamped(this.scrollOffset + (direction == Canvas.DOWN ? step : -step));
        }

        this.requestRepaint();
    }

    /**
     * Marks the current last item so layoutItems scrolls to it once done; on an empty list this
     * stores -1, which means no pending item.
     */
    public final void markLastPending() {
        synchronized (widgets) {

            this.pendingIndex = widgets.size() - 1;

        }

    }

    public String baseTitle;

    public String getBaseTitle() {
        return this.baseTitle;
    }

    private String description;

    public final String getDescription() {
        return this.description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    private int totalHeight = 0;

    /**
     * The height is cached; a value of zero or less makes it be worked out again from the widgets.
     */
    public final int getTotalHeight() {
        if (this.totalHeight <= 0) {
            this.computeTotalHeight();
        }

        return this.totalHeight;
    }

    /**
     * Takes the bottom of the last visible widget as the content height, since layout puts later
     * widgets lower, and adds the bottom padding; with no visible widgets it is just the padding.
     */
    private void computeTotalHeight() {
        synchronized (widgets) {
            int newHeight = 0;
            for (int i = widgets.size() - 1; i >= 0; i--) {
                Widget item = (Widget) widgets.elementAt(i);
                if(item.visible) {
                    newHeight = item.y + item.getVisibleHeight();
                    break;
                }
            }
            this.totalHeight = newHeight + Images.bottomPadding;
        }

    }

    /**
     * Not clamped, so the offset may pass the end of the content; use setScrollOffsetClamped to
     * stay in range.
     */
    public final void setScrollOffset(int scrollOffset) {
        this.scrollOffset = scrollOffset;
        requestRepaint();
    }

    /**
     * Caps the offset at the total height minus the viewport, then at zero. E.g. total 500,
     * viewport 300, request 350 gives 200; when the content is shorter than the viewport the cap
     * is negative and the offset becomes 0.
     */
    public final void setScrollOffsetClamped(int scrollOffset) {
        this.scrollOffset = scrollOffset;
        int totalHeight = this.getTotalHeight();
        if (this.scrollOffset + viewportHeight > totalHeight) {
            this.scrollOffset = totalHeight - viewportHeight;
        }

        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }

        this.requestRepaint();
    }

    public final void scrollToEnd() {
        this.setScrollOffsetClamped(this.getTotalHeight() - viewportHeight);
    }

    /**
     * Resets selection and scroll before emptying the list, so nothing points past the end of the
     * empty list.
     */
    public void clearItems() {
        this.selectedIndex = -1;
        this.scrollOffset = 0;
        synchronized (widgets) {
            this.widgets.removeAllElements();
        }
        this.requestRepaint();
    }

    private int pendingIndex = -1;

    /**
     * Content y to scroll to after the next layout, used only when no pending index is set; -1
     * means none.
     */
    public int pendingScrollOffset = -1;

    public final SeparatorItem addHeaderItem() {
        SeparatorItem header = new SeparatorItem(this, 0);
        this.addItem(header);
        return header;
    }

    public void removeItem(Widget item) {
        synchronized (widgets) {
            widgets.removeElement(item);
            // Keeps the selection in range after a removal; removing the last remaining item
            // leaves it at -1.
            if (selectedIndex >= widgets.size()) {
                selectedIndex = widgets.size() - 1;
            }
        }
        if(this.isCurrent()) startPreparing();
    }

    public Widget addItem(Widget item) {
        synchronized (widgets) {
            widgets.addElement(item);
        }
        if(this.isCurrent()) startPreparing();
        return item;
    }

    public final Widget insertItem(Widget item, int index) {
        synchronized (widgets) {
            widgets.insertElementAt(item, index);
        }
        if(this.isCurrent()) startPreparing();
        return item;
    }

    public final Widget replaceItem(Widget oldItem, Widget newItem) {
        synchronized (widgets) {
            int index = widgets.indexOf(oldItem);
            if (index >= 0) {
                widgets.setElementAt(newItem, index);
            }
        }
        if(this.isCurrent()) startPreparing();
        return newItem;
    }

    public final Widget addEntry(String key, String text, int startIndex, int endIndex) {
        return this.addItem(new PlainTextItem(this, text, startIndex, endIndex, 0, -1, -1, key));
    }

    public final PlainTextItem addSimpleEntry(String text) {
        return this.addTextEntry(text, -1, -1);
    }

    public final PlainTextItem addTextEntry(String text, int startIndex, int endIndex) {
        PlainTextItem item = new PlainTextItem(this, text, startIndex, endIndex);
        this.addItem(item);
        return item;
    }

    public final PlainTextItem addIndentedEntry(String text, int flags) {
        return (PlainTextItem) this.addItem(new PlainTextItem(this, text, flags));
    }

    public final PlainTextItem addStyledEntry(String text, int flags, int textColor, int backColor) {
        return (PlainTextItem) this.addItem(new PlainTextItem(this, text, flags, textColor, backColor));
    }

    /**
     * Counts nested calls to adjustSuspendDepth; preparing is allowed while the count is zero or
     * more and blocked once it is negative.
     */
    private int suspendDepth = 0;

    private boolean prepareEnabled = true;

    public final void adjustSuspendDepth(boolean increment) {
        this.suspendDepth = increment ? this.suspendDepth + 1 : this.suspendDepth - 1;
        prepareEnabled = suspendDepth >= 0;
        // Once preparing is allowed again, layout restarts at once if this view is current.
        if(prepareEnabled && this.isCurrent()) startPreparing();
    }

    public final boolean runCommandItem(ButtonItem item) {
        if (item != null && item.command != null) {
            // The command goes through commandAction as if chosen from the menu, with the canvas
            // as its source.
            commandAction(item.command, canvas);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Buttons run their command; any other widget's key is treated as a link and passed to
     * handleLink.
     */
    public boolean activateItem(Widget item) {
        return item instanceof ButtonItem ? this.runCommandItem((ButtonItem) item) : this.handleLink(item.key);
    }

    /**
     * Subclass hook: return true to consume a command and skip the close and menu command handling
     * below.
     */
    public boolean handleCommand(Command command) {
        return false;
    }

    public void commandAction(Command command, Displayable display) {
        dismissMenu();
        // The browser and subscribe commands carry the link that handleLink stored in their data
        // field.
        if (command == this.openBrowserCommand) {
            this.openUrl((String) this.openBrowserCommand.data);
        } else if (command == this.subscribeCommand) {
            RssApi rssUrlInput = (RssApi) ServiceRegistry.lookup("RssInterface");
            if (rssUrlInput != null) {
                rssUrlInput.subscribe((String) this.subscribeCommand.data);
            }
        } else if (this.handleCommand(command)) {
            return;
        }

        if (command == this.closeCommand) {
            goBack();
        } else if (command instanceof MenuCommand) {
            MenuCommand menuCommand = (MenuCommand) command;
            switch (menuCommand.kind) {
                // Wakes any threads waiting on the lock object carried in the command's data after
                // marking the operation as cancelled.
                case 4:
                    this.clearProgress();
                    super.cancelled = true;
                    Object lock = menuCommand.data;
                    if (lock != null) {
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    }
                    break;
                case 7:
                    MORANGE.showUpgradeForm();
            }
        }
    }

    public void populateCommands(Vector result) {
    }

    /**
     * The close command is always offered first, then subclasses add their own through
     * populateCommands.
     */
    public Vector getCommands() {
        Vector result = new Vector();
        addCommandSorted(result, this.closeCommand);
        this.populateCommands(result);
        return result;
    }

    public void onRefresh() {
    }

    public final void deactivateBase() {
        super.goBack();
    }

    public void onActivate() {
        this.startPreparing();
    }

    public void show() {
        super.show();
        this.startPreparing();
    }

    /**
     * Leaving the view stops any layout in progress and drops all items, so returning later starts
     * from an empty list.
     */
    public void goBack() {
        super.goBack();
        this.scrollOffset = 0;
        if (this.preparing) {
            this.stopPreparing();
        }

        this.clearItems();
    }

    /**
     * Index into widgets of the selected row; -1 means no selection.
     */
    public int selectedIndex = -1;

    /**
     * When true, arrow keys only scroll, taps are ignored, and the first FIRE press shows the
     * selection instead of activating it.
     */
    private boolean selectionHidden = false;

    /**
     * When true, layout keeps the view at the bottom if it was already there, so appended content
     * stays in view.
     */
    private boolean autoScroll;

    public void onPointerPressed(int x, int y) {
        this.requestRepaint();
        touchDispatcher.setTarget(this);
        touchDispatcher.onPress(x, y);
    }

    public final void onPointerDragged(int x, int y) {
        touchDispatcher.setTarget(this);
        touchDispatcher.onDrag(x, y);
    }

    public void onPointerReleased(int x, int y) {
        this.requestRepaint();
        touchDispatcher.setTarget(this);
        touchDispatcher.onRelease(x, y);
    }

    /**
     * Converts the screen y to content y, e.g. tap y 50 with title height 20 and offset 100 gives
     * 130. Mode bit 1 selects the hit widget if selectable and bit 2 activates it; only the first
     * hit widget is used.
     */
    public final void clickAt(int x, int y, int mode) {
        if(selectionHidden) return;
        y += scrollOffset - getTitleHeight();

        Widget item;
        int i = -1;

        while (true) {
            synchronized (widgets) {
                i++;
                if (i >= widgets.size()) break;
                item = (Widget) widgets.elementAt(i);
            }
            if(item.visible) {
                // Widgets are in y order, so the first one starting below the viewport ends the
                // search.
                if(item.y > this.scrollOffset + viewportHeight) break;
                if(item.y + item.getVisibleHeight() >= this.scrollOffset && item.hitTest(x, y)) {
                    if ((mode & 1) != 0 && item.isSelectable()) {
                        this.selectedIndex = i;
                        this.requestRepaint();
                    }

                    if ((mode & 2) != 0) {
                        item.onSelect();
                    }
                    break;
                }
            }
        }
    }

    public boolean handleKey(int key) {
        int action = gameAction(key);
        boolean handled = this.handleArrowKey(action);
        // FIRE is only considered after the arrow handler declines the key.
        if (!handled && action == Canvas.FIRE) {
            if (selectionHidden) {
                selectionHidden = false;
                handled = true;
                requestRepaint();
            } else {
                Widget selectedItem = this.getItemAt(this.selectedIndex);
                // An off-screen selection is not activated, so FIRE never acts on a row the user
                // cannot see.
                if (selectedItem != null && this.isItemVisible(this.selectedIndex)) {
                    selectedItem.onSelect();
                    handled = true;
                }
            }
        }
        return handled;
    }

    public final void onSizeChanged() {
        this.recalcViewport();
        this.requestRepaint();
    }

    public final void pageDown() {
        this.setScrollOffsetClamped(this.scrollOffset + viewportHeight);
        // If paging moved the selection off screen it is dropped rather than left hidden.
        if (!this.isItemVisible(this.selectedIndex)) {
            this.selectedIndex = -1;
        }
    }

    /**
     * Layout progress in work units, written by layoutItems and read by getProgressPercent while
     * painting; volatile so each side sees the other's writes.
     */
    private volatile int doneWork = 0;

    private volatile int totalWork = 0;

    /**
     * Cleared by stopPreparing to end the layout loops early between widgets.
     */
    private volatile boolean preparing = false;

    private volatile Widget preparingItem;

    /**
     * Does nothing while preparing is suspended; otherwise it queues this view on the shared
     * worker thread.
     */
    public final synchronized void startPreparing() {
        if (!prepareEnabled) {
            return;
        }
        this.preparing = true;
        WorkerThread.getInstance().enqueue(this);
    }

    private void stopPreparing() {
        this.preparing = false;
        WorkerThread.getInstance().dequeue(this);
        Widget item = this.preparingItem;
        if (item != null) {
            // The widget being laid out is told to stop too, so a long layout ends without waiting
            // for it to finish.
            item.cancelLayout();
        }
    }

    /**
     * Returns 100 when there is no work. Otherwise the current widget's own progress counts as one
     * unit: e.g. totalWork 10, doneWork 4, widget at 3 of 6 gives itemProgress 50 and (400 + 50) /
     * 10 = 45.
     */
    private int getProgressPercent() {
        int total = this.totalWork;
        if (total == 0) {
            return 100;
        }
        Widget item = this.preparingItem;
        // firstNonZero keeps the divisor at least 1 when a widget reports zero work.
        int itemProgress = item == null ? 0 : item.getLayoutProgress() * 100 / IoUtil.firstNonZero(item.getLayoutWork(), 1);
        return (this.doneWork * 100 + itemProgress) / total;
    }

    /**
     * The same width layoutItems passes to each widget as its maximum.
     */
    public static int getLayoutWidth() {
        return BaseScreen.screenWidth - 2 - getScrollbarWidth();
    }

    /**
     * Puts the item's top at the top of the viewport without clamping, and drops the selection if
     * that scroll hid it.
     */
    public final synchronized void scrollToItem(int index) {
        synchronized (widgets) {
            if (index >= 0 && index < widgets.size()) {
                this.setScrollOffset(((Widget) widgets.elementAt(index)).y);
                if (!this.isItemVisible(this.selectedIndex)) {
                    this.selectedIndex = -1;
                }
            }
        }
    }

    private void scrollToSelection() {
        Widget selected = this.getSelectedItem();
        if (selected == null) {
            return;
        }
        this.setScrollOffsetClamped(selected.y);
    }

    public final void pageUp() {
        this.setScrollOffsetClamped(this.scrollOffset - viewportHeight);
        if (!this.isItemVisible(this.selectedIndex)) {
            this.selectedIndex = -1;
        }
    }

    /**
     * Lays out every visible widget in order, then applies any pending scroll, restores the
     * selection and updates the total height. The loops check preparing on each step, so
     * stopPreparing can end them at any widget.
     */
    public final void layoutItems() {
        // Read before layout, because layout changes the total height that isAtEnd compares
        // against.
        boolean wasAtEnd = isAtEnd();
        Widget selectedItem = getSelectedItem();
        // A selected widget that has been hidden cannot stay selected.
        if(selectedItem != null && !selectedItem.visible) {
            selectedIndex = -1;
            selectedItem = null;
        }
        try {
            totalWork = 0;
            synchronized (widgets) {
                for (int i = 0; i < widgets.size() && preparing; i++) {
                    Widget item = (Widget) widgets.elementAt(i);
                    totalWork += item.getLayoutWork();
                }
            }
            doneWork = 0;
            int yPos = 0;
            int posX = 0;
            int posY = 0;
            int maxWidth = BaseScreen.screenWidth - 2 - getScrollbarWidth();
            int lastUpdatedPercent = 0;
            int i = -1;
            while (preparing) {
                synchronized (widgets) {
                    i++;
                    if(i >= widgets.size()) break;

                    preparingItem = (Widget)widgets.elementAt(i);
                    if(!preparingItem.visible) continue;
                }
                // Flag bit 1 starts a new row at x 0 on the next free y; other widgets continue
                // from where the previous one ended.
                if((preparingItem.flags & 1) != 0) {
                    posX = 0;
                    posY = yPos;
                }
                preparingItem.layoutAt(posX, posY, yPos, maxWidth);
                posX = preparingItem.endX;
                posY = preparingItem.endY;
                yPos = preparingItem.nextY;
                doneWork += preparingItem.getLayoutWork();

                final int percent = getProgressPercent();
                // Repaints when the percent has moved by a multiple of ten since the last repaint,
                // including when it has not moved.
                if((percent - lastUpdatedPercent) % 10 == 0) {
                    lastUpdatedPercent = percent;
                    requestRepaint();
                }
            }

            totalWork = 0;
            doneWork = 0;
            preparingItem = null;
        } catch(Exception e) {
            MORANGE.instance.log.logLine("SmartView.prepare: " + e);
        }
        // A pending item takes priority over a pending scroll offset; each is used once and reset
        // to -1.
        if(pendingIndex >= 0) {
            scrollToItem(pendingIndex);
            pendingIndex = -1;
        } else if(pendingScrollOffset >= 0) {
            setScrollOffset(pendingScrollOffset);
            pendingScrollOffset = -1;
        }
        // The selection is restored by widget rather than by index, since items may have been
        // inserted or removed before it.
        if(selectedItem != null && selectedItem.visible) {
            selectItem(selectedItem);
        } else if(!widgets.isEmpty() && (selectedIndex < 0 || !isItemVisible(selectedIndex))) {
            selectedIndex = findFirstSelectableIndex(true);
        }
        computeTotalHeight();
        // Runs after the height is recomputed so the clamped scroll uses the new content height.
        if(!isItemVisible(selectedIndex)) {
            scrollToSelection();
        }
        if(autoScroll && wasAtEnd) scrollToEnd();
        requestRepaint();
    }

    /**
     * Type 1 sets the base title, 2 the displayed title, 3 the icon from encoded image bytes
     * (skipped when the data is null), 4 the description; other types are ignored.
     */
    public final void setField(byte type, byte[] data) {
        switch(type) {
            case 1: {
                baseTitle = StringUtil.decode(data);
                break;
            }
            case 2: {
                setTitle(StringUtil.decode(data));
                break;
            }
            case 3: {
                if(data != null) {
                    setIcon(Image.createImage(data, 0, data.length));
                }
                break;
            }
            case 4: {
                setDescription(StringUtil.decode(data));
                break;
            }
        }
    }

    /**
     * Clears the list, passes this view to IoUtil.readEntries as the field setter for the header,
     * then reads widgets until the stream reports nothing left.
     */
    public final void readFrom(InputStream stream) throws IOException {
        clearItems();
        IoUtil.readEntries(stream, this);
        while(stream.available() > 0) {
            Widget item = Widget.readItem(this, stream);
            addItem(item);
        }
    }

    /**
     * Writes the base title as a short block, then a single zero byte, then each widget in list
     * order.
     */
    public final void writeTo(OutputStream stream) throws IOException {
        IoUtil.writeShortBlock(stream, StringUtil.encode(getBaseTitle()));
        stream.write(0);
        int i = -1;
        while(true) {
            Widget item;
            synchronized (widgets) {
                i++;
                if(i >= widgets.size()) break;

                item = (Widget) widgets.elementAt(i);
            }
            if(item != null) {
                item.writeTo(stream);
            }
        }
    }

    public final void selectItem(Widget item) {
        synchronized (widgets) {

            this.selectedIndex = widgets.indexOf(item);

        }

        this.requestRepaint();
    }

    public void onItemFocused(Widget item) {
    }

    /**
     * Compares the link without its leading '#', ignoring case, against the start of each widget's
     * text; e.g. "#news" matches "News feed". Returns -1 if nothing matches.
     */
    private int findItemByPrefix(String prefix) {
        int index = -1;
        do {
            Widget item;
            String text;
            synchronized(widgets) {
                index++;
                if(index >= widgets.size()) return -1;
                item = (Widget)widgets.elementAt(index);
            }
            if(item != null) {
                text = item.text;
                // the prefix starts with '#', which is skipped when comparing
                if(StringUtil.isEmpty(text) || !prefix.regionMatches(true, 1, text, 0, prefix.length() - 1)) {
                    continue;
                }
                return index;
            }
        } while(true);
    }

    public boolean handleLink(String link) {
        if(StringUtil.isEmpty(link)) return false;
        // A lone "#" is neither an anchor nor a URL, so nothing happens.
        if(link.startsWith("#") && link.length() > 1) {
            int item = findItemByPrefix(link);
            if(item >= 0) {
                scrollToItem(item);
                return true;
            }
        } else if(link.indexOf("://") > 0) {
            Vector actions = new Vector();
            // The link is stored on both commands so commandAction can read it back when one is
            // chosen.
            openBrowserCommand.data = link;
            subscribeCommand.data = link;
            actions.addElement(openBrowserCommand);
            RssApi rssInput = (RssApi)ServiceRegistry.lookup("RssInterface");
            if(rssInput != null) {
                actions.addElement(subscribeCommand);
            }

            actions.addElement(MenuCommand.cancelCommand);
            addMenu(Lang.translate("Select an action"), '[' + link + ']', null, actions, 0);
        }
        // Returns true only when an anchor was found and scrolled to; opening the action menu
        // still returns false.
        return false;
    }

    /**
     * True when the viewport reaches the end of the content, including when the content is shorter
     * than the viewport.
     */
    public final boolean isAtEnd() {
        return this.scrollOffset >= this.getTotalHeight() - viewportHeight;
    }

    /**
     * Replaces the block of command items between the two marker headers
     * with items for the current menu commands.
     */
    public final void rebuildCommandItems() {
        synchronized (widgets) {
            // Searches from the end for the start marker and removes items from there through the
            // end marker; without an end marker everything after the start marker is removed.
            for (int i = widgets.size() - 1; i >= 0; i--) {
                Widget item = (Widget) widgets.elementAt(i);
                if (item instanceof SeparatorItem && StringUtil.equals("DD028407A73542eeB6B79D6641364290", item.text)) {
                    while (i < widgets.size()) {
                        Widget removed = (Widget) widgets.elementAt(i);
                        widgets.removeElementAt(i);
                        if (StringUtil.equals("9A584C354A83493dB036C9E8B8567226", removed.text)) break;
                    }
                    break;
                }
            }
        }
        // The new block is appended at the end of the list, wherever the old one stood.
        SeparatorItem startMarker = addHeaderItem();
        startMarker.setText("DD028407A73542eeB6B79D6641364290");
        Vector commands = super.getMenuCommands();
        if (commands != null) {
            for (int i = 0; i < commands.size(); i++) {
                // The first button gets flag 1 and the last flag 2, with 0 in between; a single
                // command gets only flag 1.
                addItem(new ButtonItem(this, (Command) commands.elementAt(i), i == 0 ? 1 : i == commands.size() - 1 ? 2 : 0));
            }
        }
        addHeaderItem().setText("9A584C354A83493dB036C9E8B8567226");
    }

    /**
     * Removes to minus from items starting at index from, since each removal shifts the next one
     * down; does nothing if to is not greater than from or from is negative.
     */
    public final void removeItems(int from, int to) {
        if (to > from && from >= 0) {
            synchronized (widgets) {
                for (int count = to - from; count > 0; count--) {
                    widgets.removeElementAt(from);
                }
            }
        }
    }

    public final int getScrollHeight() {
        return this.getTotalHeight();
    }

    public final int getPageHeight() {
        return viewportHeight;
    }

    /**
     * Maps the thumb position onto the content, e.g. y 120, title 20, offset 0, total 1000 and
     * list height 200 give offset 500 before clamping.
     */
    public final void dragThumbTo(int y, int offset) {
        this.setScrollOffsetClamped((y - this.getTitleHeight() - offset) * this.getTotalHeight() / super.getListHeight());
    }
}
