/*
 * Exercises group chat between the signed-in client and two server peers, alice and carol, each
 * befriended with the client's account. One test starts a conference from a contact, reads the
 * invitation lines both peers receive to learn the room, has both accept, then checks participants
 * and room messages in both directions. The invited helper makes a peer invite the client and then
 * send a chat message whose text is the room name, so the test can see that later input arrives
 * while the invitation question stays on screen. The last test checks that Back on the invite
 * panel returns to the chat it came from.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralnerex.messenger.ChatEntry;
import com.ralnerex.messenger.UiLayoutManager;

/** Group chat (J12): a conference started from a contact, invitations both ways, room messages. */
public class GroupChatTest {
    static ChatTest.Peer alice, carol;

    @BeforeClass
    public static void startApp() throws Exception {
        // Three server accounts: alice and carol are driven by the test, and the client signs in
        // as bob.
        AppDriver.start(new String[] { "alice:secret", "bob:pw", "carol:c" });
        ChatTest.befriend("bob", "alice");
        ChatTest.befriend("bob", "carol");
        alice = new ChatTest.Peer("alice", "secret");
        carol = new ChatTest.Peer("carol", "c");
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
        ChatTest.signIn();
    }

    @Test
    public void conferenceWithInvitedContactsReachesEveryMember() throws Exception {
        ChatTest.selectContact("alice");
        AppDriver.menu(-6, "%TXT_STARTCONFERENCE%");
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return AppDriver.screens().isContactsPanelShown("invite_buddy");
            }
        });
        // FIRE on the focused invitee entry selects it before the invitations are sent.
        AppDriver.focus("invitee");
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
        AppDriver.key(-6);
        // Both peers get an invitation line from bob; alice's line supplies the room name.
        String line = alice.await(17, "user=bob");
        carol.await(17, "user=bob");
        // The room is the text after "room=" up to the line's last char, so a line ending
        // "room=r7;" gives "r7".
        final String room = line.substring(line.indexOf("room=") + 5, line.length() - 1);
        alice.send("accept_invitation", new String[] { "e_room", room, "e_network", "MESSENGER" });
        carol.send("accept_invitation", new String[] { "e_room", room, "e_network", "MESSENGER" });
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                ChatEntry chat = ChatTest.chatWith(room);
                // The participant count leaves out the client's own user, so two means both peers
                // joined.
                return chat != null && chat.isGroupChat() && chat.getParticipants().size() == 2;
            }
        });
        final ChatEntry chat = ChatTest.chatWith(room);
        AppDriver.menu(-6, "%TXT_VIEW_PARTICIPANTS%");
        String names = ChatTest.popupText();
        // The popup lists the participants one per line, in either order.
        assertTrue(names.equals("alice\ncarol\n") || names.equals("carol\nalice\n"));
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
        // The first FIRE closes the popup, leaving nothing shown.
        assertEquals(null, ChatTest.popupText());
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
        ChatTest.compose("hello all");
        // Each member receives the text percent-encoded and tagged with the room.
        alice.await(3, "msg=hello%20all;room=" + room);
        carol.await(3, "msg=hello%20all;room=" + room);
        carol.send("send_message_room", new String[] { "e_room", room, "e_network", "MESSENGER", "e_message", "hi from carol" });
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return "hi from carol".equals(ChatTest.lastText(chat));
            }
        });
        // carol's room message is relayed to alice as well.
        alice.await(3, "msg=hi%20from%20carol");
    }

    /**
     * The other user invites this one, then writes before the answer (a second line reaches the
     * client): the code's question shows; Yes joins the room, No declines it.
     */
    static String invited(ChatTest.Peer peer, final String user, final String room) throws Exception {
        // The invitation carries an empty message.
        peer.send("invite_contact", new String[] { "e_user", "bob", "e_room", room, "e_network", "MESSENGER", "e_message", "" });
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                try {
                    return ChatTest.popupText() != null;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        // Using the room name as the text lets the wait below tell when this later line has been
        // shown.
        peer.send("send_message", new String[] { "e_user", "bob", "e_network", "MESSENGER", "e_message", room });
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return ChatTest.chatWith(user) != null && room.equals(ChatTest.lastText(ChatTest.chatWith(user)));
            }
        });
        // The question is read after the chat message arrived, so it shows that the question stays
        // up.
        return ChatTest.popupText();
    }

    @Test
    public void invitationsReceivedAreAcceptedOrDeclined() throws Exception {
        String join = UiLayoutManager.getInstance().getString("%TXT_JOIN_CONFERENCE%");
        // The question is the inviter's name, a newline, then the localised join prompt.
        assertEquals("alice:\n" + join, invited(alice, "alice", "r1"));
        // This key answers yes: the peer sees bob join the room, and a chat for it opens.
        AppDriver.key(-6);
        alice.await(10, "user=bob;original=bob;room=r1;action=joined");
        assertTrue(ChatTest.chatWith("r1") != null);
        assertEquals("carol:\n" + join, invited(carol, "carol", "r2"));
        // This key answers no: the peer gets "Declined." in the room, no chat opens and no
        // question is left.
        AppDriver.key(-7);
        carol.await(3, "from=bob;msg=Declined.;room=r2");
        assertEquals(null, ChatTest.chatWith("r2"));
        assertEquals(null, ChatTest.popupText());
    }

    /** Back on the invite panel returns to the chat it was opened from; the Contacts tab shows its list again. */
    @Test
    public void backFromTheInvitePanelReturnsToTheChat() throws Exception {
        ChatTest.selectContact("alice");
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
        // Sending an empty text leaves a chat with alice open without adding to it.
        ChatTest.compose("");
        final ChatEntry chat = ChatTest.chatWith("alice");
        AppDriver.menu(-6, "%TXT_STARTCONFERENCE%");
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return AppDriver.screens().isContactsPanelShown("invite_buddy");
            }
        });
        AppDriver.key(-7);
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                // The chat's own form must be the selected tab again after Back.
                return AppDriver.screens().getChatContainer().getSelectedTab() == chat.getForm();
            }
        });
        ChatTest.selectContact("alice");
        // Choosing the contact again shows the contact tree, not the invite panel.
        assertTrue(AppDriver.screens().isContactsPanelShown("contactstree_main"));
    }
}
