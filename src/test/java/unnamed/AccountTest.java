package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import Main.MORANGE;

public class AccountTest {

    @Test
    public void loginReachesTheServerAndSendsInit() throws Exception {
        MORANGE m = Harness.startLoggedIn("alice@mail.example", "secret");
        assertTrue(Harness.server().isOnline("alice@mail.example"));
        assertEquals("alice@mail.example", m.userName);
    }
}
