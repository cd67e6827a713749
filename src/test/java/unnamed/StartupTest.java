/*
 * Drives the MORANGE MIDlet in the emulator through Harness: it starts, shows the "Testing
 * Results" menu of its network test, and after a press of key code -5 shows the "Welcome" menu.
 * The first test checks that path step by step. The others reuse it through
 * startToWelcomeWithoutServer and then probe one part each: sorted command insertion, the scroll
 * accelerator, text wrapping after a cancel, and a navigator left with no items.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.MIDletBridge;

import Main.MORANGE;

public class StartupTest {

    /**
     * Collects each MenuCommand label in menu order, so the Vector's toString can be compared with
     * a literal such as "[Login, Help]".
     */
    static Vector labels(CommandPopup menu) {
        Vector v = new Vector();
        for (int i = 0; i < menu.commands.size(); i++) {
            v.addElement(((MenuCommand) menu.commands.elementAt(i)).label);
        }
        return v;
    }

    @Test
    public void startReachesMainMenuWithStatusItemAndWelcomeMenu() throws Exception {
        final MORANGE m = (MORANGE) Harness.start(MORANGE.class);
        // Polls for up to 20000 ms; the null check is needed because the navigator has no menu
        // until the first popup appears.
        assertTrue("network test result shown", Harness.waitFor(20000, new Harness.Cond() {
            public boolean ok() {
                CommandPopup p = m.navigator.menu;
                return p != null && "Testing Results".equals(p.title);
            }
        }));
        assertTrue(m.navigator.components.contains(StatusScreen.getInstance()));
        // Sends key code -5 through this MIDlet's display access; the Welcome menu must follow
        // within 5000 ms.
        MIDletBridge.getMIDletAccess(m).getDisplayAccess().keyPressed(-5);
        assertTrue("welcome menu shown", Harness.waitFor(5000, new Harness.Cond() {
            public boolean ok() {
                CommandPopup p = m.navigator.menu;
                return p != null && "Welcome".equals(p.title);
            }
        }));
        // The order of the labels is checked as well as their names.
        assertEquals("[Login, Register Now, Register Later, Help, Exit]", labels(m.navigator.menu).toString());
    }

    /** Starts MORANGE without the stand-in server, as the first test does, so each start shows the network test result; closes it. */
    static MORANGE startToWelcomeWithoutServer() throws Exception {
        MORANGE m = (MORANGE) Harness.start(MORANGE.class);
        Harness.waitForMenu(m.navigator, "Testing Results", 20000);
        Harness.key(-5);
        Harness.waitForMenu(m.navigator, "Welcome", 5000);
        return m;
    }

    @Test
    public void aCommandOfTheLowestPriorityIsAddedLast() throws Exception {
        startToWelcomeWithoutServer();
        Vector v = new Vector();
        Command back = new Command("Back", Command.BACK, 1000);
        Command close = new Command("Close", Command.SCREEN, 1000);
        // Priorities Back 1000, Open 1, Close 1000 are expected to end as Open, Back, Close: lower
        // numbers first, with equal priorities kept in insertion order, so Close, added after
        // Back, lands last.
        BaseScreen.addCommandSorted(v, back);
        BaseScreen.addCommandSorted(v, new Command("Open", Command.SCREEN, 1));
        BaseScreen.addCommandSorted(v, close);
        assertEquals(3, v.size());
        assertSame(back, v.elementAt(1));
        assertSame(close, v.elementAt(2));
    }

    @Test
    public void scrollAcceleratorMovesByTheAmountAsked() throws Exception {
        startToWelcomeWithoutServer();
        final int[] moved = new int[1];
        // The listener sums every delta it gets, so however the accelerator splits the movement,
        // the total after one second must be exactly -40.
        new ScrollAccelerator(new ValueListener() {
            public void onValue(int delta, Object source) {
                moved[0] += delta;
            }
        }).start(-40);
        Thread.sleep(1000);
        assertEquals(-40, moved[0]);
    }

    @Test
    public void popupsWrapTheirTextAfterAWrapWasCancelled() throws Exception {
        final MORANGE m = startToWelcomeWithoutServer();
        // Even with the shared wrapper cancelled first, the popup's "Saved" text must still come
        // out wrapped into one line.
        TextWrapper.getInstance().cancel();
        assertEquals(1, m.navigator.addMenu("Information", "Saved", 1).lines.size());
    }

    @Test
    public void mainMenuWithoutComponentsKeepsTheTimerAndSelects() throws Exception {
        final MORANGE m = startToWelcomeWithoutServer();
        assertTrue(m.navigator.isCurrent());
        // The pause after emptying the list lets any pending work run against no items before the
        // timer is checked.
        m.navigator.clearItems();
        Thread.sleep(1000);
        final boolean[] ran = new boolean[1];
        // A task with zero delay shows that the MIDlet's Timer still runs, and was not stopped by
        // work on the empty list.
        m.getTimer().schedule(new TimerTask() {
            public void run() {
                ran[0] = true;
            }
        }, 0L);
        assertTrue("timer still runs", Harness.waitFor(2000, new Harness.Cond() {
            public boolean ok() {
                return ran[0];
            }
        }));
        // Selecting index 0 of an empty list must not throw; once the status item is added, the
        // same index selects it.
        m.navigator.selectItem(0);
        m.navigator.addItem(StatusScreen.getInstance());
        m.navigator.selectItem(0);
        assertSame(StatusScreen.getInstance(), m.navigator.getCurrentItem());
    }
}
