/*
 * Drives the signed-in client through key presses and checks each contact action twice: in the
 * tree and popups it shows, and in the server's Store, which the tests read directly. startApp
 * runs once for the class and creates seven accounts. It befriends bob with alice, carol and erin,
 * keeps alice online through a Peer, signs bob in and waits for the first tree. All tests share
 * that one session and Store and change the same contact list, so Store fields are read only
 * inside synchronized(store).
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import gateway.Store;

/** Add a contact and answer requests (J8), block / unblock / delete (J9), through the keys. */
public class ContactActionsTest {
    /**
     * The server's own Store. The tests lock on it before reading any field, because the server
     * thread may be changing it.
     */
    static Store store;

    @BeforeClass
    public static void startApp() throws Exception {
        // Each account is given as "user:password", matching the signIn("bob", "pw") call below.
        AppDriver.start(new String[] { "bob:pw", "alice:a", "carol:c", "dave:d", "erin:e", "frank:f", "gina:g" });
        AppDriver.server.setNativeNetwork("messenger");
        store = AppDriver.server.store;
        ChatTest.befriend("bob", "alice");
        ChatTest.befriend("bob", "carol");
        ChatTest.befriend("bob", "erin");
        // The Peer is kept open and never closed, so alice stays online; that is why she shows as
        // NLN in the expected rows.
        new ChatTest.Peer("alice", "a");
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
        SignInTest.signIn("bob", "pw");
        AppDriver.waitForScreen(ScreenId.MAIN);
        // Only the "Other contacts" group appears because befriending leaves no named group. The
        // leading "+" means it is expanded.
        ContactsTest.waitRows("[+Other contacts, alice NLN, carol FLN, erin FLN]");
    }

    static Store.Identity bob() {
        return store.identity("MESSENGER", "bob");
    }

    static Popup topPopup() throws Exception {
        // Popups live in a private Vector of the PopupManager, read here by reflection. The
        // topmost popup is the last element, and null is returned when none is open.
        java.lang.reflect.Field f = PopupManager.class.getDeclaredField("popups");
        f.setAccessible(true);
        java.util.Vector popups = (java.util.Vector) f.get(AppDriver.screens().getPopupManager());
        return popups.isEmpty() ? null : (Popup) popups.lastElement();
    }

    static Popup waitPopup(final String id) throws Exception {
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                try {
                    // Any reflection failure counts as "not yet", so the wait keeps polling
                    // instead of failing early.
                    return topPopup() != null && id.equals(topPopup().getId());
                } catch (Exception e) {
                    return false;
                }
            }
        });
        return topPopup();
    }

    /**
     * Selecting alice first puts the main tree in front, so the Options menu offers Add buddy. The
     * second key -6 submits the typed username.
     */
    static void addContact(String user) throws Exception {
        ContactsTest.select("alice");
        AppDriver.menu(-6, "%TXT_ADD_BUDDY%");
        assertTrue(AppDriver.screens().isContactsPanelShown("add_buddy"));
        AppDriver.type("username", user);
        AppDriver.key(-6);
    }

    @Test
    public void addsAContactThatStaysOfflineUntilItAccepts() throws Exception {
        addContact("dave");
        // dave appears at once but stays FLN. The request is still pending, and the Store records
        // it on both sides: a contact for bob and a pending entry on dave's identity.
        ContactsTest.waitRows("[+Other contacts, alice NLN, carol FLN, dave FLN, erin FLN]");
        assertTrue(AppDriver.screens().isContactsPanelShown("contactstree_main"));
        synchronized (store) {
            assertTrue(bob().contacts.containsKey("dave"));
            assertTrue(store.identity("MESSENGER", "dave").pending.containsKey("bob"));
        }
        ChatTest.Peer dave = new ChatTest.Peer("dave", "d");
        // dave is online as a Peer, so accepting with e_add "true" turns his row to NLN.
        dave.send("accept_contact", new String[] { "e_user", "bob", "e_add", "true", "e_network", "MESSENGER" });
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return ContactsTest.rows().contains("dave NLN");
            }
        });
        dave.close();
    }

    @Test
    public void anUnknownUserGivesTheInvalidBuddyMessage() throws Exception {
        addContact("nobody");
        // "nobody" has no account, so the server answers with the invalidbuddy popup. FIRE
        // dismisses it and leaves no popup open.
        waitPopup("invalidbuddy");
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
        assertNull(topPopup());
        synchronized (store) {
            assertFalse(bob().contacts.containsKey("nobody"));
        }
    }

    @Test
    public void aRequestFromAnotherUserIsAcceptedOrDeclined() throws Exception {
        ChatTest.Peer frank = new ChatTest.Peer("frank", "f");
        frank.send("add_contact", new String[] { "e_user", "bob", "e_network", "MESSENGER" });
        // An incoming add_contact raises a popup with id "new": a Notification of type 1 whose
        // text starts with the requester's name.
        Popup question = waitPopup("new");
        assertEquals(1, ((Notification) question).getType());
        assertTrue(((TextItem) question.findChild("popup_text")).getText().startsWith("frank "));
        AppDriver.key(-6); // Yes
        // Accepting adds frank to the tree, online because his Peer is still connected.
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return ContactsTest.rows().contains("frank NLN");
            }
        });
        ChatTest.Peer gina = new ChatTest.Peer("gina", "g");
        gina.send("add_contact", new String[] { "e_user", "bob", "e_network", "MESSENGER" });
        waitPopup("new");
        AppDriver.key(-7); // No
        // Declining does not just drop the request; it puts gina in bob's blocked list. The check
        // below confirms that only frank ended up in allowed.
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                synchronized (store) {
                    return bob().blocked.contains("gina");
                }
            }
        });
        synchronized (store) {
            assertTrue(bob().allowed.contains("frank") && !bob().allowed.contains("gina"));
        }
        frank.close();
        gina.close();
    }

    /**
     * Reads the Store under its lock so the condition can be polled from waitFor.
     */
    static boolean blocks(String user) {
        synchronized (store) {
            return bob().blocked.contains(user);
        }
    }

    @Test
    public void blocksFromOptionsAndUnblocksFromTheProfile() throws Exception {
        ContactsTest.select("alice");
        // The node is kept from before the action so its local blocked flag can be compared with
        // the server's state after each step.
        final Contact alice = (Contact) AppDriver.screens().getContactsTree().getSelectedNode();
        AppDriver.menu(-6, "%TXT_BLOCK%");
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return blocks("alice");
            }
        });
        assertTrue(alice.isBlocked());
        // Block and unblock are tried both ways: unblock from the profile, then block from the
        // profile, then unblock from Options after key -7 returns to the tree.
        AppDriver.menu(-6, "%TXT_VIEW_PROFILE%");
        AppDriver.menu(-6, "%TXT_UNBLOCK%");
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return !blocks("alice");
            }
        });
        assertFalse(alice.isBlocked());
        AppDriver.menu(-6, "%TXT_BLOCK%");
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return blocks("alice");
            }
        });
        AppDriver.key(-7);
        AppDriver.menu(-6, "%TXT_UNBLOCK%");
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                // Waits for the server and the tree node together, since either can lag behind the
                // other.
                return !blocks("alice") && !alice.isBlocked();
            }
        });
    }

    @Test
    public void deletesFromOptionsAndFromTheProfile() throws Exception {
        // erin is deleted from Options with no wait. carol is deleted from her profile, and one
        // wait below covers both removals.
        ContactsTest.select("erin");
        AppDriver.menu(-6, "%TXT_DELETE%");
        ContactsTest.select("carol");
        AppDriver.menu(-6, "%TXT_VIEW_PROFILE%");
        AppDriver.menu(-6, "%TXT_DELETE%");
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return ContactsTest.rows().toString().indexOf("erin") < 0 && ContactsTest.rows().toString().indexOf("carol") < 0;
            }
        });
        // Deleting from the profile returns to the tree panel.
        assertTrue(AppDriver.screens().isContactsPanelShown("contactstree_main"));
        synchronized (store) {
            assertFalse(bob().contacts.containsKey("erin") || bob().contacts.containsKey("carol"));
        }
    }
}
