package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.UserProfile;

import gateway.Store;

/**
 * Create an account: the guest account (ea_create) that the client makes when a network account
 * signs in on its own with no user signed in. No screen offers that sign-in: the test starts at
 * AppContext.signIn(Account), the entry that retryLogin and the Facebook-connect answer use.
 */
public class CreateAccountTest {

    @BeforeClass
    public static void startApp() throws Exception {
        AppDriver.start(new String[0]);
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
    }

    @Test
    public void aNetworkSignInWithoutAUserCreatesAndSignsInAGuestAccount() throws Exception {
        Account dave = new Account(Network.NATIVE, "dave");
        dave.setPassword("pw4");
        synchronized (AppContext.getLock()) {
            AppContext.getInstance().signIn(dave);
        }
        AppDriver.waitForScreen(ScreenId.MAIN);
        final UserProfile guest = AppContext.getInstance().getUserProfile();
        assertTrue(guest.getUser().startsWith("J2ME"));
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                synchronized (AppDriver.server.store) {
                    // the account is signed in (state 2) when the stand-in's push for it arrives
                    return AppDriver.server.store.master(guest.getUser()) != null && guest.getHash() != null
                            && dave.getState() == 2;
                }
            }
        });
        synchronized (AppDriver.server.store) {
            Store.Master master = AppDriver.server.store.master(guest.getUser());
            assertTrue(master.session.alive);
            Store.Identity identity = AppDriver.server.store.identity("MESSENGER", "dave");
            assertTrue(identity.owner == master && identity.online());
        }
    }
}
