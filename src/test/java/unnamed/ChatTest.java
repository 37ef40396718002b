/*
 * Tests one-to-one chat and nudges with bob signed in on the emulated app, while alice and carol
 * are raw socket Peers that write request lines and collect every reply line. The class setup
 * creates three server users and befriends bob with alice and carol. Carol then sends bob a
 * message, logs out and waits for all three replies before bob signs in, so that message is
 * delivered as an offline one. All tests share one app session and the alice Peer, and most close
 * their chat at the end so that chatWith finds a fresh entry next time. Checks combine app state
 * (chat entries, message items, composer fields read by reflection) with lines the Peers receive
 * and the server's Store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.ChatEntry;
import com.ralnerex.messenger.UiLayoutManager;

import gateway.Store;

/**
 * One-to-one chat (J10) and nudges (J11) against the stand-in, with alice on the other side as a
 * plain socket client; the rules: offline delivery both ways, the message list cap of 30.
 */
public class ChatTest {

    /** The other user: a plain socket client of the stand-in, speaking the client's line format. */
    static final class Peer extends Thread {
        /**
         * Filled by the reader thread and scanned by polling threads; Vector's synchronized
         * methods let both touch it.
         */
        final Vector lines = new Vector();
        private final Socket socket;
        private final OutputStream out;

        /**
         * The reader thread starts before the login is sent, so no reply to the login is lost.
         */
        Peer(String user, String password) throws Exception {
            socket = new Socket("127.0.0.1", AppDriver.server.socketPort());
            out = socket.getOutputStream();
            setDaemon(true);
            start();
            // Logs in on the MASTER network for the MESSENGER service with status NLN; replies
            // arrive as lines in `lines`.
            send("ea_login", new String[] { "e_user", user, "e_password", password, "e_network", "MASTER",
                    "e_service", "MESSENGER", "e_status", "NLN" });
        }

        public void run() {
            try {
                // ISO-8859-1 turns each byte into one char; lines are kept raw, so fragments
                // passed to await use the URL-encoded form, as in "msg=hello%20alice".
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                for (String l; (l = in.readLine()) != null;) {
                    lines.addElement(l);
                }
            } catch (Exception e) {
                // closed
            }
        }

        void send(String action, String[] kv) throws Exception {
            // Builds "e_action=<action>;" and then each key=URL-encoded value pair with ';',
            // ending in a newline; send("buzz", {"e_user","bob"}) writes
            // "e_action=buzz;e_user=bob;\n". An odd-length kv throws
            // ArrayIndexOutOfBoundsException.
            StringBuffer b = new StringBuffer("e_action=" + action + ";");
            for (int i = 0; i < kv.length; i += 2) {
                b.append(kv[i]).append('=').append(java.net.URLEncoder.encode(kv[i + 1], "UTF-8")).append(';');
            }
            out.write((b.append('\n').toString()).getBytes("UTF-8"));
            out.flush();
        }

        /** Waits for an event line with this code whose text contains the fragment. */
        String await(final int code, final String fragment) throws Exception {
            // A one-element array carries the match out of the anonymous Condition.
            final String[] found = new String[1];
            AppDriver.waitFor(new AppDriver.Condition() {
                public boolean holds() {
                    for (int i = 0; i < lines.size(); i++) {
                        String l = (String) lines.elementAt(i);
                        // The code is matched together with its colon, so code 3 matches "3:..."
                        // but not "30:...".
                        if (l.startsWith(code + ":") && l.indexOf(fragment) >= 0) {
                            found[0] = l;
                            return true;
                        }
                    }
                    return false;
                }
            });
            return found[0];
        }

        /** Waits for the results of the first n requests. */
        void awaitResults(final int n) throws Exception {
            AppDriver.waitFor(new AppDriver.Condition() {
                public boolean holds() {
                    // Counts every line starting with "#" from the start on each poll;
                    // awaitResults(3) after login, send_message and logout waits for all three
                    // replies.
                    int results = 0;
                    for (int i = 0; i < lines.size(); i++)
                        if (((String) lines.elementAt(i)).startsWith("#"))
                            results++;
                    return results >= n;
                }
            });
        }

        /**
         * Closing the socket ends the reader's readLine, and the thread stops.
         */
        void close() throws Exception {
            socket.close();
        }
    }

    /**
     * Makes each user a contact of the other and allowed by the other; contacts are keyed by key()
     * and show the plain user name.
     */
    static void befriend(String a, String b) {
        synchronized (AppDriver.server.store) {
            Store.Identity x = AppDriver.server.store.identity("MESSENGER", a);
            Store.Identity y = AppDriver.server.store.identity("MESSENGER", b);
            x.contacts.put(y.key(), new String[] { y.user, "" });
            x.allowed.add(y.key());
            y.contacts.put(x.key(), new String[] { x.user, "" });
            y.allowed.add(x.key());
        }
    }

    static Peer alice;

    @BeforeClass
    public static void startApp() throws Exception {
        AppDriver.start(new String[] { "alice:secret", "bob:pw", "carol:c" });
        befriend("bob", "alice");
        befriend("bob", "carol");
        alice = new Peer("alice", "secret");
        // Carol writes while bob is still signed out and then logs out; awaiting three results
        // makes sure all of this is done before bob signs in.
        Peer away = new Peer("carol", "c");
        away.send("send_message", new String[] { "e_user", "bob", "e_network", "MESSENGER", "e_message", "while you were away" });
        away.send("logout", new String[] { "e_network", "MASTER" });
        away.awaitResults(3);
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
        signIn();
    }

    /** Signs bob in and lets the "did you know" toast that follows the sign-in time out. */
    static void signIn() throws Exception {
        signIn("bob", "pw");
    }

    /** Signs the user in and lets the toast that follows the sign-in time out. */
    static void signIn(String user, String password) throws Exception {
        SignInTest.signIn(user, password);
        AppDriver.waitForScreen(ScreenId.MAIN);
        // Gives the toast up to 3 s to appear and then waits for it to go; if none appears, the
        // second wait passes at once.
        for (int i = 0; i < 30 && popupText() == null; i++)
            Thread.sleep(100);
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                try {
                    return popupText() == null;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
    }

    /** Puts the contacts tree's selection on the contact with this login. */
    static Contact selectContact(String user) throws Exception {
        // At most five RIGHT presses to reach the contactstree tab; this loop does not assert, and
        // the loop below fails with "no contact" instead.
        for (int i = 0; i < 5 && !"contactstree".equals(AppDriver.screens().getChatContainer().getSelectedTab().getName()); i++)
            AppDriver.key(AppDriver.gameKey(Canvas.RIGHT));
        // At most 20 DOWN presses, checking the selected node before each press.
        for (int i = 0; i < 20; i++) {
            Object node = AppDriver.screens().getContactsTree().getSelectedNode();
            if (node instanceof Contact && ((Contact) node).getUser().equals(user))
                return (Contact) node;
            AppDriver.key(AppDriver.gameKey(Canvas.DOWN));
        }
        throw new AssertionError("no contact " + user);
    }

    static ChatEntry chatWith(String key) {
        Vector chats = AppDriver.screens().getChatEntries();
        for (int i = 0; i < chats.size(); i++) {
            ChatEntry c = (ChatEntry) chats.elementAt(i);
            // Conference chats match by conference id and others by contact id.
            if (key.equals(c.getConferenceId() != null ? c.getConferenceId() : c.getContactId()))
                return c;
        }
        return null;
    }

    static String lastText(ChatEntry chat) {
        // Casts the last message to TextItem, so it throws ClassCastException when an image item
        // is last.
        return chat.getMessages().isEmpty() ? null : ((TextItem) chat.getMessages().lastElement()).getText();
    }

    static MessageComposer composer() throws Exception {
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return AppDriver.display().getCurrent() instanceof MessageComposer;
            }
        });
        return (MessageComposer) AppDriver.display().getCurrent();
    }

    /** Writes the text in the composer and sends it with its OK command. */
    static void compose(String text) throws Exception {
        MessageComposer composer = composer();
        composer.setString(text);
        // Sends through the composer's OK command and returns once the main screen is back.
        AppDriver.command(composer, javax.microedition.lcdui.Command.OK);
        AppDriver.waitForScreen(ScreenId.MAIN);
    }

    static String timeText(Object item) throws Exception {
        // Joins the private time tokens into one string: "hh:mm" for a live message, with a day
        // prefix for an offline one.
        java.lang.reflect.Field f = ChatMessageItem.class.getDeclaredField("timeChars");
        f.setAccessible(true);
        Object[] tokens = (Object[]) f.get(item);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < tokens.length; i++)
            b.append(tokens[i]);
        return b.toString();
    }

    @Test
    public void chatSendsReceivesAndCloses() throws Exception {
        selectContact("alice");
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
        compose("");
        final ChatEntry chat = chatWith("alice");
        int before = chat.getMessages().size();
        assertEquals(ScreenId.MAIN, AppDriver.screens().getCurrentScreen());
        // FIRE in an open chat opens the composer again, with the "hello" draft still unsent.
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
        final MessageComposer composer = composer();
        composer.setString("hello");
        // alice writes while the composer is open; the message must show on its ticker without
        // touching the draft.
        alice.send("send_message", new String[] { "e_user", "bob", "e_network", "MESSENGER", "e_message", "there?" });
        // the incoming text shows on the composer's ticker (TextBox.setTicker does nothing under MicroEmulator)
        final java.lang.reflect.Field ticker = MessageComposer.class.getDeclaredField("infoTicker");
        ticker.setAccessible(true);
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                try {
                    return "there?".equals(((javax.microedition.lcdui.Ticker) ticker.get(composer)).getString());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        assertEquals("hello", composer.getString());
        compose("hello alice");
        alice.await(3, "msg=hello%20alice");
        assertTrue(alice.lines.toString().indexOf("from=bob;msg=;") < 0);
        // before + 2 counts the incoming "there?" and the sent "hello alice", capped at the list
        // limit of 30.
        assertEquals(Math.min(30, before + 2), chat.getMessages().size());
        assertEquals("hello alice", lastText(chat));
        assertTrue(timeText(chat.getMessages().lastElement()).matches("\\d\\d:\\d\\d"));

        // A typing notice sets the contact's typing flag, and the next message from alice clears
        // it.
        alice.send("typing", new String[] { "e_user", "bob", "e_network", "MESSENGER", "e_mode", "on" });
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return chat.getContact().isTyping();
            }
        });
        alice.send("send_message", new String[] { "e_user", "bob", "e_network", "MESSENGER", "e_message", "hi bob" });
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return "hi bob".equals(lastText(chat)) && !chat.getContact().isTyping();
            }
        });
        // An incoming item carries the contact as its data.
        assertEquals(chat.getContact(), ((ChatMessageItem) chat.getMessages().lastElement()).getData());

        // The right soft key closes the chat, which removes both its entry and its tab.
        AppDriver.key(-7);
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return chatWith("alice") == null;
            }
        });
        assertTrue(!AppDriver.screens().getChatContainer().getTabs().contains(chat.getForm()));
    }

    @Test
    public void aPictureForTheChatOpenInTheComposerIsAddedToIt() throws Exception {
        selectContact("alice");
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
        compose("");
        final ChatEntry chat = chatWith("alice");
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
        composer();
        // a picture sent to this chat (as Send picture adds it) while its text is being written
        synchronized (com.ralnerex.messenger.AppContext.getLock()) {
            // Added under the app lock while the composer covers the chat, as Send picture would
            // add it; an 8x8 image is enough.
            AppDriver.screens().addMessage(chat.getForm(), javax.microedition.lcdui.Image.createImage(8, 8), chat.getAccount(), false);
        }
        assertTrue(chat.getMessages().lastElement() instanceof ImageMessageItem);
        // An empty send leaves the composer, and the chat is closed for the next test.
        compose("");
        AppDriver.key(-7);
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return chatWith("alice") == null;
            }
        });
    }

    /** Settings, the "directTextInput" check box, Back (which saves the settings). */
    static void toggleDirectInput() throws Exception {
        // Selects a contact first so the right soft key opens Settings from the contacts view; the
        // same call switches the option back at the end of the test.
        selectContact("alice");
        AppDriver.key(-7);
        AppDriver.waitForScreen(ScreenId.SETTINGS);
        AppDriver.focus("directTextInput");
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
        AppDriver.key(-7);
        AppDriver.waitForScreen(ScreenId.MAIN);
    }

    @Test
    public void directInputSendsWithTypingNotices() throws Exception {
        toggleDirectInput();
        assertTrue(AppContext.getInstance().getPreferences().isDirectTextInput());
        selectContact("alice");
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return chatWith("alice") != null && AppDriver.screens().getChatContainer().getSelectedTab() == chatWith("alice").getForm();
            }
        });
        ChatEntry chat = chatWith("alice");
        // Plain char codes go straight into the chat's direct input field, with no composer.
        AppDriver.key('o');
        AppDriver.key('k');
        assertEquals("ok", ((DirectInputForm) chat.getForm()).getDirectInput().getText());
        // Typing sends a code 4 mode=on notice; FIRE sends the text as code 3 and then mode=off.
        alice.await(4, "mode=on");
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
        alice.await(3, "msg=ok");
        alice.await(4, "mode=off");
        assertEquals("ok", lastText(chat));
        assertEquals("", ((DirectInputForm) chat.getForm()).getDirectInput().getText());
        toggleDirectInput();
        assertTrue(!AppContext.getInstance().getPreferences().isDirectTextInput());
    }

    @Test
    public void nudgeReachesTheOtherSideAndAnIncomingOneShowsItsLine() throws Exception {
        selectContact("alice");
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
        compose("");
        // The nudge comes from the left soft key's menu, and alice receives a code 12 line from
        // bob.
        AppDriver.menu(-6, "%TXT_SEND_NUDGE%");
        alice.await(12, "from=bob");
        alice.send("buzz", new String[] { "e_user", "bob", "e_network", "MESSENGER" });
        final ChatEntry chat = chatWith("alice");
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                // An incoming nudge shows as the sender's name followed by the localized nudge
                // text.
                return ("alice " + UiLayoutManager.getInstance().getString("%TXT_SENTNUDGE%")).equals(lastText(chat));
            }
        });
    }

    @Test
    public void messagesToAndFromOfflineUsersArriveWhenTheySignIn() throws Exception {
        // The chat with carol exists from sign-in: first a localized offline notice, then carol's
        // message with mode 2 and a time with a day prefix.
        ChatEntry chat = chatWith("carol");
        assertEquals(UiLayoutManager.getInstance().getString("%TXT_REC_OFFL%"), ((TextItem) chat.getMessages().elementAt(0)).getText());
        assertEquals("while you were away", ((TextItem) chat.getMessages().elementAt(1)).getText());
        assertEquals(2, ((ChatMessageItem) chat.getMessages().elementAt(1)).getMode());
        assertTrue(timeText(chat.getMessages().elementAt(1)).matches("\\d+ \\d\\d:\\d\\d"));

        selectContact("carol");
        // Here the menu is opened with FIRE on the selected contact, not with a soft key.
        AppDriver.menu(AppDriver.gameKey(Canvas.FIRE), "%TXT_SEND_OFFLINE_MESSAGE%");
        compose("see you later");
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                synchronized (AppDriver.server.store) {
                    // Carol is signed out, so the server keeps the message in her offline list,
                    // with the text at index 1.
                    java.util.List offline = AppDriver.server.store.identity("MESSENGER", "carol").offline;
                    return !offline.isEmpty() && "see you later".equals(((String[]) offline.get(0))[1]);
                }
            }
        });
        Peer carol = new Peer("carol", "c");
        // When carol signs in, the stored message reaches her as a code 18 line.
        carol.await(18, "from=bob;msg=see%20you%20later;time=");
        carol.close();
    }

    @Test
    public void chatKeepsTheLatest30Messages() throws Exception {
        // 35 messages against a cap of 30 drop the first five, which leaves m5 to m34.
        for (int i = 0; i < 35; i++)
            alice.send("send_message", new String[] { "e_user", "bob", "e_network", "MESSENGER", "e_message", "m" + i });
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return chatWith("alice") != null && "m34".equals(lastText(chatWith("alice")));
            }
        });
        ChatEntry chat = chatWith("alice");
        assertEquals(30, chat.getMessages().size());
        assertEquals("m5", ((TextItem) chat.getMessages().firstElement()).getText());
    }

    /** The text of the popup on top, or null when none is shown. */
    static String popupText() throws Exception {
        // Unlike AccountsTest.popupText, which searches by id, this returns only the topmost
        // popup's text.
        java.lang.reflect.Field f = PopupManager.class.getDeclaredField("popups");
        f.setAccessible(true);
        Vector popups = (Vector) f.get(AppDriver.screens().getPopupManager());
        return popups.isEmpty() ? null : ((TextItem) ((Screen) popups.lastElement()).findChild("popup_text")).getText();
    }
}
