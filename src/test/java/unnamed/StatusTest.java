/*
 * Tests presence, status message and nickname in both directions between alice, who uses the app,
 * and bob, who is a raw socket client. The setup makes the two mutual contacts in the server's
 * Store and signs bob in over the socket. Only after that does it sign alice in through the UI. A
 * Peer thread collects every line bob receives, and expect polls those lines. One test changes
 * alice's status through the UI and checks both bob's lines and the status bar; the other sends
 * bob's changes and checks alice's copy of the contact.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.PresenceStatus;

import gateway.Store;

/** Presence, status message and nickname (J20): alice on the program, bob a second client of the stand-in. */
public class StatusTest {
    /**
     * This is set once in the setup and shared by both tests; the socket is never closed. The
     * daemon flag keeps the reader thread from holding the JVM open.
     */
    static Peer bob;

    /** A second user talking to the stand-in over its socket, in the client's line format. */
    static final class Peer extends Thread {
        final Socket socket;
        /**
         * Vector is synchronized, because the reader thread adds lines while the test thread scans
         * them in expect.
         */
        final Vector lines = new Vector();

        /**
         * The reader thread starts inside the constructor, so lines that arrive right after the
         * connection are not missed.
         */
        Peer(int port) throws Exception {
            socket = new Socket("127.0.0.1", port);
            setDaemon(true);
            start();
        }

        /**
         * The arguments alternate key and value, and each pair becomes key=value; with the value
         * URL-encoded. For example, send("e_action", "screen") writes "e_action=screen;\n". An odd
         * count throws ArrayIndexOutOfBoundsException at kv[i + 1].
         */
        void send(String... kv) throws Exception {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < kv.length; i += 2)
                b.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8")).append(';');
            OutputStream out = socket.getOutputStream();
            out.write(b.append('\n').toString().getBytes("UTF-8"));
            out.flush();
        }

        /**
         * Bytes are gathered until each newline, and the whole line is URL-decoded before it is
         * stored. That lets expect match plain text such as "at lunch". The loop ends at the end
         * of the stream or on any exception.
         */
        public void run() {
            try {
                InputStream in = socket.getInputStream();
                StringBuilder b = new StringBuilder();
                for (int c; (c = in.read()) >= 0;) {
                    if (c != '\n') {
                        b.append((char) c);
                    } else {
                        lines.addElement(java.net.URLDecoder.decode(b.toString(), "UTF-8"));
                        b.setLength(0);
                    }
                }
            } catch (Exception e) {
            }
        }

        /** Waits for a received line that contains every part. */
        void expect(final String... parts) throws Exception {
            // A match needs a single line that holds all the parts. Lines are never removed, so a
            // line that arrived before the call also counts.
            AppDriver.waitFor(new AppDriver.Condition() {
                public boolean holds() {
                    for (int i = 0; i < lines.size(); i++) {
                        String l = (String) lines.elementAt(i);
                        boolean all = true;
                        for (int j = 0; j < parts.length; j++)
                            all &= l.contains(parts[j]);
                        if (all)
                            return true;
                    }
                    return false;
                }
            });
        }
    }

    @BeforeClass
    public static void startApp() throws Exception {
        AppDriver.start(new String[] { "alice:secret", "bob:pw" });
        AppDriver.server.setNativeNetwork("messenger");
        Store st = AppDriver.server.store;
        synchronized (st) {
            // Both sides list each other as contacts and as allowed. Actions.setStatus sends
            // presence and message changes only to an online contact that the sender allows, so
            // each user sees the other's changes. The second array element is the contact's group,
            // and it is empty here.
            Store.Identity a = st.identity("MESSENGER", "alice"), b = st.identity("MESSENGER", "bob");
            a.contacts.put("bob", new String[] { "bob", "" });
            b.contacts.put("alice", new String[] { "alice", "" });
            a.allowed.add("bob");
            b.allowed.add("alice");
        }
        bob = new Peer(AppDriver.server.socketPort());
        // This is a master sign-in on the MESSENGER service. Waiting for these parts makes sure
        // bob's session is up before alice signs in, so alice finds bob on her list.
        bob.send("e_action", "ea_login", "e_user", "bob", "e_password", "pw", "e_service", "MESSENGER", "e_network", "MASTER", "e_status", "NLN");
        bob.expect("0:", ":bob:MESSENGER:");
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
        SignInTest.signIn("alice", "secret");
        AppDriver.waitForScreen(ScreenId.MAIN);
    }

    static Account own() {
        return AppContext.getInstance().findAccount("alice", Network.NATIVE);
    }

    /**
     * The status bar object must be a ConversationRow. A misspelled field name throws
     * NoSuchFieldException.
     */
    static Object rowField(String name) throws Exception {
        java.lang.reflect.Field f = ConversationRow.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(AppDriver.screens().getStatusBar());
    }

    @Test
    public void changesPresenceMessageAndNickFromTheStatusBar() throws Exception {
        // Up to five UP presses move the selection to the status bar. If it is never reached, the
        // FIRE press goes elsewhere and the settings-panel assertion fails.
        for (int i = 0; i < 5 && !AppDriver.screens().getStatusBar().isSelected(); i++)
            AppDriver.key(AppDriver.gameKey(Canvas.UP));
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
        assertTrue(AppDriver.screens().isSettingsPanelShown("settings_ea_main"));
        // The lines bob expects below show that this choice sets alice's status to AWY.
        AppDriver.focus("status");
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
        AppDriver.key(AppDriver.gameKey(Canvas.DOWN));
        AppDriver.key(AppDriver.gameKey(Canvas.DOWN));
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
        AppDriver.type("custom", "at lunch");
        AppDriver.type("nick", "Ali");
        AppDriver.key(-7);
        AppDriver.waitForScreen(ScreenId.MAIN);
        // The update line carries the nickname, the status and the custom message together.
        bob.expect(":bob:MESSENGER:action=update;user=alice;screen=Ali;status=AWY;cs=at lunch;");
        // A separate line carries the message on its own. Actions.setStatus sends it only when the
        // message differs from the one stored before.
        bob.expect(":bob:MESSENGER:user=alice;msg=at lunch;");
        // The status bar and the account label update asynchronously, so all four values are
        // polled together.
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                try {
                    // the status bar, and the account's label (a nickname renames the account)
                    return "Ali".equals(rowField("titleSource")) && "at lunch".equals(rowField("subtitleSource"))
                            && "status_away".equals(rowField("statusIcon")) && "`imessenger` Ali".equals(AccountsTest.itemText(own()));
                } catch (Exception e) {
                    // Rethrowing makes a reflection failure fail the test at once, instead of
                    // counting as a condition that has not yet held.
                    throw new AssertionError(e);
                }
            }
        });
    }

    @Test
    public void theOtherUsersChangesShowHere() throws Exception {
        // The contact may not exist yet when the test starts. It is looked up only after it
        // appears, then kept for the polling below.
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return AppContext.getInstance().getContactList().findContact("bob", own()) != null;
            }
        });
        final Contact c = AppContext.getInstance().getContactList().findContact("bob", own());
        // Because the network is MASTER, Actions.handle applies the status to every account in
        // bob's session.
        bob.send("e_action", "status", "e_network", "MASTER", "e_status", "BSY", "e_message", "in a meeting");
        // No e_hash is sent, so Actions.handle finds bob's account by matching the network name;
        // it then sets the nick and broadcasts it.
        bob.send("e_action", "screen", "e_network", "MESSENGER", "e_screen", "Bobby");
        // The two changes arrive as separate events, so the test waits until all three values hold
        // at once.
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return "Bobby".equals(c.getName()) && c.getPresence() == PresenceStatus.BUSY
                        && "in a meeting".equals(c.getStatusMessage());
            }
        });
    }
}
