/*
 * Forwards painting, key, pointer and size events to whichever BaseScreen is current, and keeps
 * the canvas's commands matching that screen's getMenuCommands. Command changes are applied
 * through callSerially and postponed while beginUpdate/endUpdate nesting is open. Fired commands
 * reach the screen's own listener later on the event thread. A search TextBox replaces the canvas
 * while the user types; an accepted text becomes a filter tied to the screen that opened it, drawn
 * as a bar along that screen's bottom until dismissSearch clears it.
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
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/*
    The one MIDP canvas hosting every BaseScreen.
*/
public final class ScreenCanvas extends Canvas implements CommandListener {
    /**
     * Written by navigate; each event handler reads it once into a local so one event uses one
     * screen throughout.
     */
    public BaseScreen currentScreen;

    // hides the "#:" indicator label while the search bar is up
    public boolean labelHidden;

    /**
     * Commands this canvas has added, kept because a MIDP Displayable cannot list its own
     * commands, so they can all be removed before a screen's new set is added.
     */
    private Vector shownCommands = new Vector();
    /**
     * Nesting count of beginUpdate calls; command syncing waits until it returns to zero.
     */
    private int updateDepth;
    /**
     * Set by clearKeys; blocks key repeats until the next press or release.
     */
    private boolean keysCleared;

    private TextBox searchBox;
    private Command searchOkCommand;
    private Command searchCancelCommand;
    /**
     * The screen that opened the search box and owns the current filter; searchText is null
     * whenever no filter is active.
     */
    private BaseScreen searchScreen;
    private String searchText;

    private void updateSize() {
        BaseScreen.screenWidth = getWidth();
        BaseScreen.screenHeight = getHeight();
    }

    public final void navigate(BaseScreen s, int mode) {
        // Sizes are refreshed before activate so the screen works with the current canvas
        // dimensions.
        updateSize();
        currentScreen = s;
        // Returning to the screen that owns an active filter hides the indicator label again; any
        // other screen shows it.
        labelHidden = searchText != null && searchScreen == s;
        syncCommandsLater();
        s.activate();
        repaint();
    }

    public final synchronized void beginUpdate() {
        updateDepth++;
    }

    /**
     * The count never drops below zero, and only the call that closes the outermost level
     * schedules a sync.
     */
    public final void endUpdate() {
        synchronized (this) {
            if (updateDepth > 0) {
                updateDepth--;
            }
            if (updateDepth > 0) {
                return;
            }
        }
        syncCommandsLater();
    }

    // the phone reads a displayable's commands on the event thread: change them there alone
    private void syncCommandsLater() {
        MORANGE.instance.display.callSerially(new Runnable() {
            public void run() {
                syncCommands();
            }
        });
    }

    private void syncCommands() {
        synchronized (this) {
            // Checked again on the event thread because a beginUpdate may have started after this
            // sync was posted; its endUpdate will post another.
            if (updateDepth > 0) {
                return;
            }
        }
        BaseScreen s = currentScreen;
        Vector commands = s == null ? null : s.getMenuCommands();
        // All previous commands are removed before the new set is added, so commands the screen
        // dropped disappear and the order follows the screen's list.
        synchronized (shownCommands) {
            for (int i = 0; i < shownCommands.size(); i++) {
                removeCommand((Command) shownCommands.elementAt(i));
            }
            shownCommands.removeAllElements();
            if (commands != null) {
                for (int i = 0; i < commands.size(); i++) {
                    Command c = (Command) commands.elementAt(i);
                    addCommand(c);
                    shownCommands.addElement(c);
                }
            }
        }
        // Goes through the override below, which records the screen as listener while the canvas
        // itself stays registered.
        setCommandListener(s instanceof CommandListener ? (CommandListener) s : null);
    }

    private boolean sameCommands(Vector commands) {
        synchronized (shownCommands) {
            // Compares by reference and position: shown [A, B] against [B, A] counts as different
            // and triggers a resync, and a null list matches only an empty shown set.
            if (commands == null || commands.size() != shownCommands.size()) {
                return commands == null && shownCommands.isEmpty();
            }
            for (int i = 0; i < commands.size(); i++) {
                if (commands.elementAt(i) != shownCommands.elementAt(i)) {
                    return false;
                }
            }
            return true;
        }
    }

    public final void clearKeys() {
        keysCleared = true;
    }

    /**
     * Built once and reused, limited to 100 characters and prefilled with the active filter so it
     * can be edited.
     */
    public final void showSearch() {
        BaseScreen s = currentScreen;
        if (s == null) {
            return;
        }
        searchScreen = s;
        if (searchBox == null) {
            searchOkCommand = new Command(Lang.translate("OK"), Command.OK, 1);
            searchCancelCommand = new Command(Lang.translate("Cancel"), Command.CANCEL, 2);
            searchBox = new TextBox(Lang.translate("Search"), "", 100, TextField.ANY);
            searchBox.addCommand(searchOkCommand);
            searchBox.addCommand(searchCancelCommand);
            searchBox.setCommandListener(this);
        }
        searchBox.setString(searchText == null ? "" : searchText);
        MORANGE.instance.display.setCurrent(searchBox);
    }

    public final void dismissSearch() {
        if (searchBox != null && MORANGE.instance.display.getCurrent() == searchBox) {
            MORANGE.instance.display.setCurrent(this);
        }
        BaseScreen s = searchScreen;
        // The screen gets onSearch("") only when a filter was active, so it can drop that filter;
        // with no filter, dismissing calls nothing on the screen.
        boolean filtered = searchText != null;
        searchScreen = null;
        searchText = null;
        labelHidden = false;
        if (filtered && s != null) {
            s.onSearch("");
        }
        repaint();
    }

    // The screens' listener. The canvas takes their commands and hands them on once the display shows the canvas
    // again: a phone's command menu may be a screen of its own that is still current when the command fires.
    private CommandListener screenListener;

    public final void setCommandListener(CommandListener l) {
        screenListener = l;
        super.setCommandListener(this);
    }

    public final void commandAction(final Command c, final Displayable d) {
        // Commands from any displayable other than the search box belong to the current screen and
        // are posted through callSerially.
        if (d != searchBox) {
            final CommandListener l = screenListener;
            if (l != null) {
                MORANGE.instance.display.callSerially(new Runnable() {
                    public void run() {
                        l.commandAction(c, d);
                    }
                });
            }
            return;
        }
        // The canvas is shown again for both OK and Cancel.
        MORANGE.instance.display.setCurrent(this);
        BaseScreen s = searchScreen;
        if (c == searchOkCommand && s != null) {
            String text = searchBox.getString().trim();
            // A blank entry clears the filter, but the screen still receives onSearch with the
            // empty text. Cancel leaves an active filter in place and forgets the owning screen
            // only when no filter exists.
            searchText = text.length() == 0 ? null : text;
            labelHidden = searchText != null && s == currentScreen;
            s.onSearch(text);
        } else if (searchText == null) {
            searchScreen = null;
        }
        repaint();
    }

    private void paintSearchBar(Graphics g) {
        Font f = Images.font;
        // The bar is one font line plus 2 pixels, set against the bottom edge: a 14-pixel font
        // gives a 16-pixel bar starting at getHeight() - 16.
        int h = f.getHeight() + 2;
        int y = getHeight() - h;
        String label = Lang.translate("Search") + ": " + searchText;
        g.setFont(f);
        g.setColor(0xEEEEEE);
        g.fillRect(0, y, getWidth(), h);
        g.setColor(0x888888);
        g.drawLine(0, y, getWidth(), y);
        g.setColor(0);
        g.drawString(label, 2, y + 1, Graphics.TOP | Graphics.LEFT);
    }

    protected final void paint(Graphics g) {
        updateSize();
        BaseScreen s = currentScreen;
        if (s == null) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            return;
        }
        s.paintScreen(g);
        // a screen changes its commands with its state (a mode, a loaded text): show them as it paints
        if (!sameCommands(s.getMenuCommands())) {
            syncCommandsLater();
        }
        if (searchText != null && searchScreen == s) {
            // The clip is reset to the whole canvas so the bar is drawn whatever clip the screen's
            // painting left set.
            g.setClip(0, 0, getWidth(), getHeight());
            paintSearchBar(g);
        }
    }

    protected final void keyPressed(int keyCode) {
        // A fresh press lifts the block set by clearKeys.
        keysCleared = false;
        BaseScreen s = currentScreen;
        if (s != null) {
            s.keyPressed(keyCode);
        }
    }

    protected final void keyRepeated(int keyCode) {
        // Repeats reach the screen as ordinary presses, except after clearKeys until the key is
        // pressed again or released.
        if (keysCleared) {
            return;
        }
        BaseScreen s = currentScreen;
        if (s != null) {
            s.keyPressed(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        keysCleared = false;
    }

    protected final void pointerPressed(int x, int y) {
        BaseScreen s = currentScreen;
        if (s != null) {
            s.pointerPressed(x, y);
        }
    }

    protected final void pointerReleased(int x, int y) {
        BaseScreen s = currentScreen;
        if (s != null) {
            s.pointerReleased(x, y);
        }
    }

    protected final void pointerDragged(int x, int y) {
        BaseScreen s = currentScreen;
        if (s != null) {
            s.pointerDragged(x, y);
        }
    }

    /**
     * Uses the sizes passed in rather than getWidth and getHeight, then lets the screen adjust to
     * them.
     */
    protected final void sizeChanged(int w, int h) {
        BaseScreen.screenWidth = w;
        BaseScreen.screenHeight = h;
        BaseScreen s = currentScreen;
        if (s != null) {
            s.onSizeChanged();
        }
    }

    /**
     * Refreshes size and commands at once when the canvas becomes visible again, for example after
     * the search box closes.
     */
    protected final void showNotify() {
        updateSize();
        syncCommands();
    }
}
