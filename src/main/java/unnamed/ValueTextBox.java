/*
 * A text entry screen that replaces whatever is on the display and remembers it. OK restores that
 * screen first, then passes the entered text to the callback. Back only restores the screen.
 */
package unnamed;

import Main.MORANGE;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class ValueTextBox extends TextBox implements CommandListener
{
    public Command okCommand, backCommand;

    /**
     * Whatever was on the display when opened; only Displayable values are shown again.
     */
    public Object previous;
    public TextListener callback;

    public ValueTextBox(String title, String text, int max)
    {
        this(title, text, max, 0);
    }

    public ValueTextBox(String title, String text, int max, int constraints)
    {
        super(title, text, max, constraints);
        okCommand = new Command(Lang.translate("OK"), Command.OK, 0);
        backCommand = new Command(Lang.translate("Back"), Command.BACK, 1);
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable src)
    {
        if (c == okCommand)
        {
            // The callback runs between adjustSuspendDepth(false) and adjustSuspendDepth(true) on
            // the previous SmartView, if there is one.
            SmartView task = IoUtil.asSmartView(previous);
            if (task != null) task.adjustSuspendDepth(false);
            restorePrevious();
            callback.accept(getString());
            // Cleared after one use, so another OK needs a new open call.
            callback = null;
            if (task != null) task.adjustSuspendDepth(true);
        }
        else if (c == backCommand)
        {
            restorePrevious();
        }
    }
    
    public final void open(TextListener callback)
    {
        this.callback = callback;
        activate();
    }

    private void activate()
    {
        Displayable d = MORANGE.instance.display.getCurrent();
        // Returns early when already shown, so previous is not overwritten with this box.
        if (d == this) return;
        previous = d;
        MORANGE.instance.display.setCurrent(this);
    }

    private void restorePrevious()
    {
        if (previous == null)
        {
            // With nothing remembered, it falls back to the navigator.
            MORANGE.instance.navigator.showWithPrevious(null);
        }
        else if (previous instanceof Displayable)
        {
            MORANGE.instance.display.setCurrent((Displayable)previous);
        }
        previous = null;
    }
}
