package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.ChatEntry;

/** Sign out and switch user, then quit (J2), through the keys, against the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {

    @BeforeClass
    public static void startApp() throws Exception {
        AppDriver.start(new String[] { "alice:secret", "bob:pw" });
        ChatTest.befriend("alice", "bob");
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
        ChatTest.signIn();
        quit();
        final java.lang.reflect.Field splash = MessengerMainScreen.class.getDeclaredField("signOutShowUntil");
        splash.setAccessible(true);
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                try {
                    return splash.getInt(AppDriver.screens()) != -1;
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        });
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

    /** Whether the peer has a line with every fragment. */
    static boolean received(ChatTest.Peer peer, String a, String b) {
        for (int i = 0; i < peer.lines.size(); i++) {
            String l = (String) peer.lines.elementAt(i);
            if (l.indexOf(a) >= 0 && l.indexOf(b) >= 0)
                return true;
        }
        return false;
    }

    /**
     * Signing in again: "Sign in as invisible" keeps the user offline to the others until Online is
     * picked; the last session's chat leaves no tab behind that the next one duplicates.
     */
    @Test
    public void ab_signingInAgainAsInvisibleStaysHiddenWithOneTabPerPartner() throws Exception {
        final ChatTest.Peer bob = new ChatTest.Peer("bob", "pw");
        bob.send("send_message", new String[] { "e_user", "alice", "e_network", "MESSENGER", "e_message", "one" });
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return ChatTest.chatWith("bob") != null;
            }
        });
        quit();
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
        bob.lines.removeAllElements();
        // the box is ticked by tapping it (fire on the sign-in screen signs in)
        assertTrue(SignInTest.tick("hidden").isChecked());
        ChatTest.signIn("alice", "secret");
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return StatusTest.own() != null && StatusTest.own().isActive();
            }
        });
        bob.send("send_message", new String[] { "e_user", "alice", "e_network", "MESSENGER", "e_message", "two" });
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return ChatTest.chatWith("bob") != null && "two".equals(ChatTest.lastText(ChatTest.chatWith("bob")));
            }
        });
        int tabs = 0;
        for (int i = 0; i < AppDriver.screens().getChatContainer().getTabs().size(); i++)
            if (((TabPage) AppDriver.screens().getChatContainer().getTabs().elementAt(i)).getData() instanceof ChatEntry)
                tabs++;
        assertEquals(1, tabs);
        assertEquals(1, AppDriver.screens().getChatEntries().size());
        synchronized (AppDriver.server.store) {
            assertEquals("HDN", AppDriver.server.store.identity("MESSENGER", "alice").status);
        }
        assertTrue(!received(bob, "user=alice;", "status=NLN"));

        for (int i = 0; i < 5 && !AppDriver.screens().getStatusBar().isSelected(); i++)
            AppDriver.key(AppDriver.gameKey(Canvas.UP));
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
        AppDriver.focus("status");
        // the drop-down shows Invisible (Online, Busy, Away, Invisible); Online is picked
        assertEquals(3, ((DropDownItem) AppDriver.screens().getFocusedItem()).getOptionList().getSelectedIndex());
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
        for (int i = 0; i < 3; i++)
            AppDriver.key(AppDriver.gameKey(Canvas.UP));
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
        AppDriver.key(-7);
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return received(bob, "user=alice;", "status=NLN");
            }
        });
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
