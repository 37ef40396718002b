package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.AppMIDlet;

/** Sign out and switch user, then quit (J2), through the keys, against the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {

    @BeforeClass
    public static void startApp() throws Exception {
        AppDriver.start(new String[] { "alice:secret", "bob:pw" });
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
    }

    /** Quit on the main screen: the left soft key itself, or the last entry of its Options. */
    static void quit() throws Exception {
        if (AppDriver.screens().getSoftKeys().getCommand(0) == CommandEvent.EXIT)
            AppDriver.key(-6);
        else
            AppDriver.menu(CommandEvent.EXIT);
    }

    @Test
    public void a_quitSignsOutThroughTheSplashAndAnotherUserSignsIn() throws Exception {
        SignInTest.signIn("bob", "pw");
        AppDriver.waitForScreen(ScreenId.MAIN);
        quit();
        final java.lang.reflect.Field splash = MessengerMainScreen.class.getDeclaredField("signOutShowUntil");
        splash.setAccessible(true);
        assertTrue(splash.getInt(AppDriver.screens()) != -1);
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
        assertNull(AppContext.getInstance().getServerConnection());
        // the session state was saved before the connection closed (the stand-in may still be reading it)
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                synchronized (AppDriver.server.store) {
                    return AppDriver.server.store.master("bob").profile != null;
                }
            }
        });
        SignInTest.signIn("alice", "secret");
        AppDriver.waitForScreen(ScreenId.MAIN);
        assertEquals("alice", AppContext.getInstance().getUserProfile().getUser());
        // the splash is over: the main screen is painted, not the splash
        assertEquals(-1, splash.getInt(AppDriver.screens()));
        synchronized (AppDriver.server.store) {
            assertTrue(AppDriver.server.store.master("alice").session.alive);
        }
    }

    @Test
    public void b_exitOnTheSignInScreenEndsTheMidlet() throws Exception {
        quit();
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
        AppDriver.menu(CommandEvent.EXIT);
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != AppMIDlet.getInstance();
            }
        });
        assertTrue(AppContext.getInstance().isExiting());
    }
}
