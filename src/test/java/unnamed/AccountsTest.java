/*
 * Drives the account settings of the running messenger with simulated key presses, then checks the
 * result in two places: the app's own model and the gateway server's Store. The app side is the
 * AppContext accounts, the contact list and the account list items read by reflection. The class
 * setup registers ICQ identities on the server and signs alice in. The tests run in name order and
 * share one app session, so later tests rely on earlier ones, for example e reuses the carol
 * account that a adds. The helpers navigate to the accounts tab, add or edit an account and poll
 * for state changes.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.Network;

import gateway.Store;

/** IM network accounts (J4): add, edit the login (a new user name), disable/enable, remove, through the keys, against the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountsTest {

    /**
     * Runs once for the class: one MIDlet and one server serve every test below.
     */
    @BeforeClass
    public static void startApp() throws Exception {
        AppDriver.start(new String[] { "alice:secret" });
        Store st = AppDriver.server.store;
        synchronized (st) {
            // dave allows carol and sits in carol's contacts, so dave should appear once carol's
            // account signs in; the Store lock keeps server threads out while the maps change.
            Store.Identity carol = st.register("ICQ", "carol", "cpw"), dave = st.register("ICQ", "dave", "dpw");
            carol.contacts.put("dave", new String[] { "dave", "" });
            dave.allowed.add("carol");
            st.register("ICQ", "frank", "fpw");
            // gina gets the same setup as carol so the removal test can see dave disappear.
            st.register("ICQ", "gina", "gpw").contacts.put("dave", new String[] { "dave", "" });
            dave.allowed.add("gina");
        }
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
        SignInTest.signIn("alice", "secret");
        AppDriver.waitForScreen(ScreenId.MAIN);
    }

    static int fire() {
        return AppDriver.gameKey(Canvas.FIRE);
    }

    /** Settings, then right to the accounts tab. */
    static void openAccounts() throws Exception {
        // -7 is the right soft key; it is pressed only when Settings is not already showing, so
        // repeated calls do not leave the screen.
        if (AppDriver.screens().getCurrentScreen() != ScreenId.SETTINGS) {
            AppDriver.key(-7);
            AppDriver.waitForScreen(ScreenId.SETTINGS);
        }
        // An open add-account or edit panel is closed first, because the tab row is only stepped
        // through from the settings view.
        if (AppDriver.screens().isSettingsPanelShown("addaccount_ea") || AppDriver.screens().isSettingsPanelShown("edit_presence"))
            AppDriver.key(-7);
        // At most four RIGHT presses; if the accounts tab still isn't shown, the assertion fails.
        for (int i = 0; i < 4 && !AppDriver.screens().isSettingsPanelShown("settings_accounts_main"); i++)
            AppDriver.key(AppDriver.gameKey(Canvas.RIGHT));
        assertTrue(AppDriver.screens().isSettingsPanelShown("settings_accounts_main"));
    }

    /**
     * Returns as soon as Save is pressed; callers wait for the outcome themselves through
     * account(), waitState or popupText.
     */
    static void addAccount(String network, String user, String password) throws Exception {
        openAccounts();
        AppDriver.focus("add_acc");
        AppDriver.key(fire());
        AppDriver.waitForScreen(ScreenId.PROVIDER_LIST);
        // The provider item is named from the network, so "icq" focuses "provider_icq".
        AppDriver.focus("provider_" + network);
        AppDriver.key(fire());
        AppDriver.type("username", user);
        AppDriver.type("password", password);
        AppDriver.focus("save");
        AppDriver.key(fire());
    }

    /**
     * Polls until the app holds an ICQ account with this user, then looks it up again to return
     * it; times out through AppDriver.waitFor after 300 tries of 100 ms.
     */
    static Account account(final String user) throws Exception {
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return AppContext.getInstance().findAccount(user, Network.fromName("icq")) != null;
            }
        });
        return AppContext.getInstance().findAccount(user, Network.fromName("icq"));
    }

    /**
     * Compares the raw state number; the tests wait for 2 after sign-in and 3 after sign-in is
     * switched off.
     */
    static void waitState(final Account a, final int state) throws Exception {
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return a.getState() == state;
            }
        });
    }

    /** The text of the popup with that id in the popup stack (a tip may show above it), null when none. */
    static String popupText(String id) {
        try {
            // Reads the private popup stack and searches it by id instead of taking the top,
            // because a tip can cover the wanted popup.
            Field f = PopupManager.class.getDeclaredField("popups");
            f.setAccessible(true);
            java.util.Vector v = (java.util.Vector) f.get(AppDriver.screens().getPopupManager());
            for (int i = 0; i < v.size(); i++) {
                Popup p = (Popup) v.elementAt(i);
                if (id.equals(p.getId()))
                    return ((TextItem) p.findChild("popup_text")).getText();
            }
            return null;
        } catch (Exception e) {
            // Reflection failures become AssertionError, so this can run inside a Condition, which
            // declares no checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** The text of the account's item in the accounts list, null when it has none. */
    static String itemText(Account a) throws Exception {
        AccountListManager m = AppDriver.screens().getAccountsManager();
        // sessionsByItem maps each list TextItem to its account; the lookup runs in reverse and
        // compares by identity.
        Field f = AccountListManager.class.getDeclaredField("sessionsByItem");
        f.setAccessible(true);
        java.util.Hashtable h = (java.util.Hashtable) f.get(m);
        for (java.util.Enumeration k = h.keys(); k.hasMoreElements();) {
            TextItem item = (TextItem) k.nextElement();
            if (h.get(item) == a)
                return item.getText();
        }
        return null;
    }

    @Test
    public void a_addsAnAccountThatSignsInWithItsContacts() throws Exception {
        addAccount("icq", "carol", "cpw");
        final Account carol = account("carol");
        // Contacts are checked only after the account reaches state 2.
        waitState(carol, 2);
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return AppContext.getInstance().getContactList().findContact("dave", carol) != null;
            }
        });
        // The list item shows an icon token and then the user name; the disabled test expects the
        // grey token instead.
        assertEquals("`iicq` carol", itemText(carol));
        synchronized (AppDriver.server.store) {
            Store.Identity id = AppDriver.server.store.identity("ICQ", "carol");
            // On the server the identity is now owned by alice, online, and has the same hash the
            // app holds.
            assertEquals("alice", id.owner.user);
            assertTrue(id.online());
            assertEquals(id.hash, carol.getHash());
        }
    }

    @Test
    public void b_wrongPasswordShowsTheServersMessage() throws Exception {
        addAccount("icq", "frank", "nope");
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return popupText("accounterror") != null;
            }
        });
        // The server's error text is shown verbatim, and the failed login leaves no account
        // behind.
        assertEquals("Wrong password for frank", popupText("accounterror"));
        assertNull(AppContext.getInstance().findAccount("frank", Network.fromName("icq")));
        // The popup is closed so that it doesn't block the key navigation of later tests.
        AppDriver.screens().getPopupManager().close(true);
    }

    @Test
    public void c_emptyUserIsRefused() throws Exception {
        // An empty user name is refused on the client: the invalid-entry popup is checked at once,
        // with no polling.
        addAccount("icq", "", "x");
        assertEquals(com.ralnerex.messenger.UiLayoutManager.getInstance().getString("%TXT_INVALIDENTRY%"), popupText("addaccount"));
        AppDriver.screens().getPopupManager().close(true);
    }

    /** Settings, accounts tab, fire on the account's item: its edit panel. */
    static void editAccount(Account a) throws Exception {
        openAccounts();
        // At most 20 DOWN presses to move the selection onto the account; the assertion fails if
        // it isn't reached.
        for (int i = 0; i < 20 && AppDriver.screens().getAccountsManager().getSelectedSession() != a; i++)
            AppDriver.key(AppDriver.gameKey(Canvas.DOWN));
        assertSame(a, AppDriver.screens().getAccountsManager().getSelectedSession());
        AppDriver.key(fire());
        assertTrue(AppDriver.screens().isSettingsPanelShown("edit_presence"));
    }

    @Test
    public void d_editsTheLogin() throws Exception {
        addAccount("icq", "erin", "epw");
        final Account erin = account("erin");
        waitState(erin, 2);
        editAccount(erin);
        // Only the user name is retyped; the password stays as it was.
        AppDriver.type("username", "erin2");
        AppDriver.focus("save");
        AppDriver.key(fire());
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                // The rename counts as done when the account carries the new name and has signed
                // in again.
                return "erin2".equals(erin.getUser()) && erin.getState() == 2;
            }
        });
        assertEquals("`iicq` erin2", itemText(erin));
        synchronized (AppDriver.server.store) {
            assertTrue(AppDriver.server.store.identity("ICQ", "erin2").online());
            // After the rename the old identity has no owner left on the server.
            assertNull(AppDriver.server.store.identity("ICQ", "erin").owner);
        }
    }

    /**
     * Serves for both switching off and switching on: it flips the "signin" check box and saves.
     */
    static void toggleSignIn(Account a) throws Exception {
        editAccount(a);
        AppDriver.focus("signin");
        AppDriver.key(fire());
        AppDriver.focus("save");
        AppDriver.key(fire());
    }

    @Test
    public void e_disablesAndEnablesAnAccount() throws Exception {
        // Depends on test a having added carol.
        final Account carol = account("carol");
        waitState(carol, 2);
        toggleSignIn(carol);
        waitState(carol, 3);
        assertEquals("`iicq_grey` carol", itemText(carol));
        assertNull(AppContext.getInstance().getContactList().findContact("dave", carol));
        // The server also drops the session and clears the identity's signin flag; the check runs
        // under the Store lock.
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                synchronized (AppDriver.server.store) {
                    Store.Identity id = AppDriver.server.store.identity("ICQ", "carol");
                    return !id.online() && !id.signin;
                }
            }
        });
        // A second toggle turns sign-in back on, and dave returns to carol's contacts.
        toggleSignIn(carol);
        waitState(carol, 2);
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return AppContext.getInstance().getContactList().findContact("dave", carol) != null;
            }
        });
    }

    @Test
    public void f_removesAnAccount() throws Exception {
        addAccount("icq", "gina", "gpw");
        final Account gina = account("gina");
        waitState(gina, 2);
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return AppContext.getInstance().getContactList().findContact("dave", gina) != null;
            }
        });
        editAccount(gina);
        AppDriver.focus("remove");
        AppDriver.key(fire());
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                // Removal happens in the background, so the test waits until the account leaves
                // AppContext's list.
                return !AppContext.getInstance().getAccounts().contains(gina);
            }
        });
        assertNull(itemText(gina));
        assertNull(AppContext.getInstance().getContactList().findContact("dave", gina));
        synchronized (AppDriver.server.store) {
            Store.Identity id = AppDriver.server.store.identity("ICQ", "gina");
            // The server releases the identity: it has no owner and is offline.
            assertTrue(id.owner == null && !id.online());
        }
    }

    @Test
    public void g_renamingAnAccountWithoutAnItemLeavesTheListAsItIs() throws Exception {
        // Calls the list manager directly instead of through keys; the test passes if neither call
        // throws.
        AccountListManager list = AppDriver.screens().getAccountsManager();
        // an account on the hidden network gets no item in the list; its new name has nothing to change
        Account hidden = new Account(Network.HIDDEN, "ghost");
        // Takes the same app lock that other direct UI calls in these tests take.
        synchronized (AppContext.getLock()) {
            list.addAccount(hidden);
            list.updateAccountName(hidden);
        }
    }
}
