/*
 * Drives the contact tree through key presses and checks what it shows by turning its private row
 * list into text. startApp seeds bob's contacts straight into the Store: alice in the "Friends"
 * group with a status message, and carol with an empty group id, which the tree lists under "Other
 * contacts". It then brings alice online, signs bob in and waits for the four rows. Tests that
 * change presence or settings set them back before ending, so each test starts from the same four
 * rows. The helpers here are also used by ContactActionsTest.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralnerex.messenger.AppContext;

import gateway.Store;

/** Contact list (J5), quick search (J6), profile and picture (J7), through the keys, against the stand-in. */
public class ContactsTest {
    static Store store;

    @BeforeClass
    public static void startApp() throws Exception {
        AppDriver.start(new String[] { "bob:pw", "alice:a", "carol:c" });
        AppDriver.server.setNativeNetwork("messenger");
        store = AppDriver.server.store;
        synchronized (store) {
            Store.Identity bob = store.identity("MESSENGER", "bob");
            bob.groups.put("g1", "Friends");
            bob.contacts.put("alice", new String[] { "alice", "g1" });
            // The empty group id places carol under "Other contacts" in the expected rows.
            bob.contacts.put("carol", new String[] { "carol", "" });
            store.identity("MESSENGER", "alice").allowed.add("bob");
            store.identity("MESSENGER", "carol").allowed.add("bob");
            store.identity("MESSENGER", "alice").message = "at work";
        }
        online("alice", true);
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
        SignInTest.signIn("bob", "pw");
        AppDriver.waitForScreen(ScreenId.MAIN);
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                // Four rows: two group headers and two contacts.
                return rows().size() == 4;
            }
        });
    }

    /** Signs the stand-in user in on a session of its own, or off. */
    static void online(String user, boolean on) {
        synchronized (store) {
            Store.Identity id = store.identity("MESSENGER", user);
            // Going online opens a new session for the user's master account with presence NLN;
            // going offline signs the identity off.
            if (on)
                store.signIn(store.newSession(store.master(user)), id, "NLN");
            else
                store.signOff(id);
        }
    }

    /** The rows the tree shows, as text: "+Group" / "-Group" (expanded / collapsed), "name PRESENCE". */
    static Vector rows() {
        // The tree's rows are a private Vector, read by reflection. Each row becomes text: groups
        // as "+" or "-" plus the name, contacts as the name plus the presence code. Rows of any
        // other type are skipped, and a reflection failure becomes an AssertionError.
        Vector out = new Vector();
        try {
            java.lang.reflect.Field f = ContactsTree.class.getDeclaredField("rows");
            f.setAccessible(true);
            Vector rows = (Vector) f.get(AppDriver.screens().getContactsTree());
            for (int i = 0; i < rows.size(); i++) {
                Object o = rows.elementAt(i);
                if (o instanceof Group)
                    out.addElement((((Group) o).isExpanded() ? "+" : "-") + ((Group) o).getName());
                else if (o instanceof Contact)
                    out.addElement(((Contact) o).getName() + " " + ((Contact) o).getPresence().getCode());
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return out;
    }

    /**
     * If the wait ends in an AssertionError, the assertEquals repeats the comparison so the
     * failure shows the expected and the actual rows.
     */
    static void waitRows(final String expected) throws Exception {
        try {
            AppDriver.waitFor(new AppDriver.Condition() {
                public boolean holds() {
                    return rows().toString().equals(expected);
                }
            });
        } catch (AssertionError e) {
            assertEquals(expected, rows().toString());
        }
    }

    /**
     * Presses UP up to six times, then DOWN up to six times, and stops as soon as the target is
     * selected. For example, from carol, the fourth row, three UPs reach Friends. Past twelve
     * presses, the assertion fails.
     */
    static void select(String text) throws Exception {
        AppDriver.screens().showMain();
        for (int i = 0; i < 12 && !text.equals(selected()); i++)
            AppDriver.key(AppDriver.gameKey(i < 6 ? Canvas.UP : Canvas.DOWN));
        assertEquals(text, selected());
    }

    static String selected() {
        Object o = AppDriver.screens().getContactsTree().getSelectedNode();
        // Returns null when nothing is selected or the node is neither a group nor a contact.
        return o instanceof Group ? ((Group) o).getName() : o instanceof Contact ? ((Contact) o).getName() : null;
    }

    @Test
    public void showsGroupsAndContactsWithLivePresence() throws Exception {
        waitRows("[+Friends, alice NLN, +Other contacts, carol FLN]");
        online("alice", false);
        waitRows("[+Friends, alice FLN, +Other contacts, carol FLN]");
        online("carol", true);
        waitRows("[+Friends, alice FLN, +Other contacts, carol NLN]");
        online("carol", false);
        online("alice", true);
        waitRows("[+Friends, alice NLN, +Other contacts, carol FLN]");
    }

    @Test
    public void fireOnAGroupTogglesIt() throws Exception {
        select("Friends");
        // FIRE on an expanded group collapses it and hides its contacts; a second FIRE brings
        // alice back.
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
        waitRows("[-Friends, +Other contacts, carol FLN]");
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
        waitRows("[+Friends, alice NLN, +Other contacts, carol FLN]");
    }

    @Test
    public void quickSearchSelectsTheFirstMatchingContact() throws Exception {
        select("Friends");
        // Three presses of key 2 in quick search end on carol. One more press moves the selection
        // to alice.
        for (int i = 0; i < 3; i++)
            AppDriver.key(Canvas.KEY_NUM2);
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return "carol".equals(selected());
            }
        });
        AppDriver.key(Canvas.KEY_NUM2);
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return "alice".equals(selected());
            }
        });
    }

    /** Opens Settings, moves a drop-down's selection by steps (down, or up when negative) or flips a check box (0), and goes back. */
    static void setting(String name, int steps) throws Exception {
        // From the main screen, key -7 opens Settings. With steps 0, only FIRE is pressed, which
        // flips a check box. Otherwise FIRE opens the drop-down, the arrows move it, and a second
        // FIRE confirms the choice.
        AppDriver.screens().showMain();
        AppDriver.key(-7);
        AppDriver.waitForScreen(ScreenId.SETTINGS);
        AppDriver.focus(name);
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
        if (steps != 0) {
            for (int i = 0; i < Math.abs(steps); i++)
                AppDriver.key(AppDriver.gameKey(steps > 0 ? Canvas.DOWN : Canvas.UP));
            AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
        }
        AppDriver.key(-7);
        AppDriver.waitForScreen(ScreenId.MAIN);
    }

    @Test
    public void sortShowByAndHideOfflineChangeTheList() throws Exception {
        online("alice", false);
        online("carol", true);
        waitRows("[+Friends, alice FLN, +Other contacts, carol NLN]");
        // One step in showby groups by network under "Messenger", and a second step gives a flat
        // list. One step in sortby puts alice before carol, and hideoffline removes the offline
        // alice.
        setting("showby", 1);
        waitRows("[+Messenger, carol NLN, alice FLN]");
        setting("showby", 1);
        waitRows("[carol NLN, alice FLN]");
        setting("sortby", 1);
        waitRows("[alice FLN, carol NLN]");
        setting("hideoffline", 0);
        waitRows("[carol NLN]");
        // Undoes each setting in turn, then swaps presence back, so later tests see the starting
        // rows.
        setting("hideoffline", 0);
        setting("sortby", -1);
        setting("showby", -2);
        online("carol", false);
        online("alice", true);
        waitRows("[+Friends, alice NLN, +Other contacts, carol FLN]");
    }

    static String text(String name) {
        return ((TextItem) AppDriver.screens().findContactsItem("profile").findChild(name)).getText();
    }

    @Test
    public void profileShowsNameStatusAndThePictureItAsksFor() throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // Builds a 64 by 64 PNG in memory and stores it as a blob, whose URL becomes carol's
        // picture.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 64, 1), "png", png);
        synchronized (store) {
            store.identity("MESSENGER", "carol").dp = store.url(store.addBlob("picture.png", png.toByteArray()));
        }
        select("alice");
        AppDriver.menu(-6, "%TXT_VIEW_PROFILE%");
        assertTrue(AppDriver.screens().isContactsPanelShown("profile"));
        assertEquals("alice", text("name"));
        // The status line is the localized online label, then ": ", then the contact's message.
        assertEquals(com.ralnerex.messenger.UiLayoutManager.getInstance().getString("%TXT_ONLINE%") + ": at work", text("status"));
        AppDriver.key(-7);
        select("carol");
        AppDriver.menu(-6, "%TXT_VIEW_PROFILE%");
        assertEquals("carol", text("name"));
        final ContactAvatarItem picture = (ContactAvatarItem) AppDriver.screens().findContactsItem("profile").findChild("picture");
        // Passes only once the avatar item holds a contact and the image cache has that contact's
        // picture, so it needs the client to fetch the image.
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return picture.getContact() != null
                        && AppContext.getInstance().getImageCache().getImage(picture.getContact()) != null;
            }
        });
        AppDriver.key(-7);
        assertTrue(AppDriver.screens().isContactsPanelShown("contactstree_main"));
    }

    /** The labels of the Options menu of the selected row (opened and closed with the soft keys). */
    static String optionsMenu() throws Exception {
        // The menu entries are read by reflection from the soft keys while the menu is open. It is
        // then closed with key -7, and the labels are joined with commas.
        AppDriver.key(-6);
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return AppDriver.screens().getSoftKeys().isMenuOpen();
            }
        });
        java.lang.reflect.Field f = CommandMap.class.getDeclaredField("menu");
        f.setAccessible(true);
        CommandEvent[] entries = (CommandEvent[]) f.get(AppDriver.screens().getSoftKeys());
        AppDriver.key(-7);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < entries.length; i++)
            b.append(entries[i].getLabel()).append(i + 1 < entries.length ? "," : "");
        return b.toString();
    }

    @Test
    public void optionsMenusOfAGroupAndAContactEndWithTheHandlerMenuHelpAndQuit() throws Exception {
        select("Friends");
        String group = optionsMenu();
        // The label string is passed as the message, so a failure shows the whole menu.
        assertTrue(group, group.endsWith(",Handler Menu,Help,Quit"));
        select("alice");
        String contact = optionsMenu();
        assertTrue(contact, contact.endsWith(",Handler Menu,Help,Quit"));
    }

    @Test
    public void removeItemNamedRemovesAdjacentMatches() throws Exception {
        // Two tabs with the same name are appended next to each other. The count returning to the
        // earlier value shows that one call removed both.
        ItemContainer root = (ItemContainer) AppDriver.screens().viewFor(ScreenId.SETTINGS).getRootItem();
        int before = root.getTabs().size();
        root.getTabs().addElement(new TabPage("extra", "x", "x", null));
        root.getTabs().addElement(new TabPage("extra", "x", "x", null));
        java.lang.reflect.Method m = MessengerMainScreen.class.getDeclaredMethod("removeItemNamed", ScreenId.class, String.class);
        m.setAccessible(true);
        m.invoke(AppDriver.screens(), ScreenId.SETTINGS, "extra");
        assertEquals(before, root.getTabs().size());
    }
}
