package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

import Main.MORANGE;

public class StartupTest {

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
        assertTrue("network test result shown", Harness.waitFor(20000, new Harness.Cond() {
            public boolean ok() {
                CommandPopup p = m.navigator.menu;
                return p != null && "Testing Results".equals(p.title);
            }
        }));
        assertTrue(m.navigator.items3.contains(StatusScreen.getInstance()));
        MIDletBridge.getMIDletAccess(m).getDisplayAccess().keyPressed(-5);
        assertTrue("welcome menu shown", Harness.waitFor(5000, new Harness.Cond() {
            public boolean ok() {
                CommandPopup p = m.navigator.menu;
                return p != null && "Welcome".equals(p.title);
            }
        }));
        Vector l = labels(m.navigator.menu);
        assertEquals("[Login, Register Now, Register Later, Help, Exit]", l.toString());
    }
}
