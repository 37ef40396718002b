/*
 * Exercises the sign-in screen end to end against the gateway server that AppDriver runs. The
 * class-level setup starts the app once with three accounts and extra JAD lines, and every test
 * then shares that running app and the server's Store. Tests that raise a notice close it again.
 * The remember-profile test signs out first if another test has left the sign-in screen, so the
 * tests do not depend on their run order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralnerex.messenger.AppContext;

/** Sign in (J1) and sign out / sign in again (J2), through the keys, against the stand-in. */
public class SignInTest {

    @BeforeClass
    public static void startApp() throws Exception {
        // This must come before start(), because the device settings are read from these JAD lines
        // when the app starts.
        AppDriver.jadLines += "ralneRex-Signin-Timeout: 90 s\nralneRex-Font-Size: medium\n";
        // Each entry pairs a user with a password, split at the colon; the tests below sign in as
        // alice with "secret" and as bob and carol with "pw".
        AppDriver.start(new String[] { "alice:secret", "bob:pw", "carol:pw" });
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
    }

    /**
     * This only types and submits; it does not wait for the outcome. Callers, including
     * StatusTest, wait for the screen or notice they expect.
     */
    static void signIn(String user, String password) throws Exception {
        AppDriver.type("username", user);
        AppDriver.type("password", password);
        AppDriver.key(AppDriver.gameKey(javax.microedition.lcdui.Canvas.FIRE));
    }

    /** Ticks a check box of the sign-in form by tapping it (fire on the sign-in screen signs in). */
    static CheckBoxItem tick(String name) {
        // The walk adds the box's own position to the position of each parent, which turns a
        // relative position into canvas coordinates. The starting 5, 5 puts the tap just inside
        // the top-left corner. For example, a box at posX 10 in a parent at posX 3 gives x = 5 +
        // 10 + 3 = 18.
        CheckBoxItem box = (CheckBoxItem) AppDriver.screens().viewFor(ScreenId.SIGN_IN).getRootItem().findChild(name);
        int x = 5, y = 5;
        for (Screen s = box; s != null; s = s.getParent()) {
            x += s.posX;
            y += s.posY;
        }
        // Pressing and then releasing at the same point makes a tap, which toggles the box. The
        // caller reads the new state from the returned box.
        AppContext.getInstance().getCanvas().pointerPressed(x, y);
        AppContext.getInstance().getCanvas().pointerReleased(x, y);
        return box;
    }

    /** Remember password: after sign-out, Exit and a new start, the form shows the user, her password and the ticked box. */
    @Test
    public void aRememberedProfileFillsTheFormAfterARestart() throws Exception {
        if (AppDriver.screens().getCurrentScreen() != ScreenId.SIGN_IN)
            SettingsTest.signOut();
        // Because the tap toggles the box, this assertion also requires that the box was unticked
        // beforehand.
        assertTrue(tick("remember").isChecked());
        ChatTest.signIn("carol", "pw");
        SettingsTest.quit();
        // After the restart, the fields checked below can only be filled from what the app kept
        // from carol's sign-in.
        AppDriver.restart();
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
        Screen form = AppDriver.screens().viewFor(ScreenId.SIGN_IN).getRootItem();
        assertEquals("carol", ((TextInputItem) form.findChild("username")).getText());
        assertEquals("pw", ((TextInputItem) form.findChild("password")).getText());
        assertTrue(((CheckBoxItem) form.findChild("remember")).isChecked());
    }

    /** This run's JAD gives the sign-in timeout as "90 s" and the font size as "medium", no numbers: the defaults stand. */
    @Test
    public void aSignInTimeoutOrFontSizeThatIsNoNumberIsTheDefault() throws Exception {
        assertEquals(90000, AppContext.getDevice().getSigninTimeout());
        assertEquals(2, AppContext.getDevice().getFontSize());
    }

    @Test
    public void wrongPasswordShowsTheNoticeAndStaysOnSignIn() throws Exception {
        // The wrong password is only rejected by the server, so the notice appears asynchronously;
        // that is why this test uses waitFor, unlike the empty-name test.
        signIn("alice", "nope");
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return AppDriver.screens().getPopupManager().isShowing();
            }
        });
        assertEquals(ScreenId.SIGN_IN, AppDriver.screens().getCurrentScreen());
        assertTrue(!AppContext.getInstance().isOnline());
        // Closing the notice returns the shared app to a plain sign-in form for the next test.
        AppDriver.screens().getPopupManager().close(true);
    }

    @Test
    public void anEmptyUserNameIsRefused() throws Exception {
        // The notice is asserted at once, with no wait, and no server connection may exist.
        // Together these show that the empty name is refused inside the app before anything is
        // sent.
        signIn("", "secret");
        assertTrue(AppDriver.screens().getPopupManager().isShowing());
        assertEquals(ScreenId.SIGN_IN, AppDriver.screens().getCurrentScreen());
        assertTrue(AppContext.getInstance().getServerConnection() == null);
        AppDriver.screens().getPopupManager().close(true);
    }

    @Test
    public void signsInAndShowsTheContactList() throws Exception {
        signIn("bob", "pw");
        AppDriver.waitForScreen(ScreenId.MAIN);
        assertTrue(AppContext.getInstance().isOnline());
        assertNotNull(AppDriver.screens().getContactsTree());
        // The server's threads change the Store while holding its monitor, so the test reads bob's
        // session under the same lock.
        synchronized (AppDriver.server.store) {
            gateway.Store.Session session = AppDriver.server.store.master("bob").session;
            assertTrue(session != null && session.alive);
        }
    }
}
