/*
 * Drives the client through emoticon and quick-text use in a chat with alice, a peer connected to
 * the test server, checking both what the client shows and what alice receives. The class setup
 * registers alice and bob, befriends them and signs the client in before any test runs. The
 * helpers reach into private emulator and UI state through reflection: the composer's command
 * list, the soft-key labels, a text item's laid-out rows and a sprite's loaded image. The
 * quick-text test ends with a restart and a new sign-in, and it returns to the main screen so
 * later tests start from there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralnerex.messenger.ChatEntry;
import com.ralnerex.messenger.UiLayoutManager;

/** Emoticons (J24) and quick texts (J25), in a chat with another user of the stand-in. */
public class EmoticonQuickTextTest {
    static ChatTest.Peer alice;

    @BeforeClass
    public static void startApp() throws Exception {
        // Two accounts exist on the server: alice is driven by the test, and bob is the one the
        // client signs in with.
        AppDriver.start(new String[] { "alice:secret", "bob:pw" });
        ChatTest.befriend("bob", "alice");
        alice = new ChatTest.Peer("alice", "secret");
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
        ChatTest.signIn();
    }

    /** Picks the composer's command with this label (a %TXT_..% key). */
    static void composerCommand(String label) throws Exception {
        MessageComposer composer = ChatTest.composer();
        // getCommands is not public on the emulator's Displayable, so it is looked up and opened
        // by reflection.
        Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(composer);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            // Labels are compared after localisation, so the caller passes the key and the match
            // follows the active language.
            if (c.getLabel().equals(UiLayoutManager.getInstance().getString(label))) {
                // The command is fired through the display's listener, as a soft-key press would
                // fire it; only the first matching command runs.
                AppDriver.displayAccess().commandAction(c, composer);
                return;
            }
        }
        // Reached only when no command carries the label.
        throw new AssertionError("no command " + label);
    }

    /** The stand-in's percent-encoding of an event value. */
    static String enc(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Letters and digits pass through; any other char becomes % and two upper-case hex
            // digits: OR with 0x100 forces three digits and substring(1) drops the leading 1, so a
            // space (0x20) gives 0x120, then "20", then "%20".
            b.append(Character.isLetterOrDigit(c) ? String.valueOf(c) : "%" + Integer.toHexString(0x100 | c).substring(1).toUpperCase());
        }
        return b.toString();
    }

    static void waitForPanel(final String name) throws Exception {
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                // Requiring the canvas to be current as well means later key presses reach the
                // picker and not a text box that is still on screen.
                return AppDriver.screens().isContactsPanelShown(name) && AppDriver.display().getCurrent() instanceof AppCanvas;
            }
        });
    }

    static String softKey(int slot) throws Exception {
        // CommandMap keeps its soft-key labels in a private array; the tests read slot 1 to see
        // which action the picker offers.
        java.lang.reflect.Field f = CommandMap.class.getDeclaredField("labels");
        f.setAccessible(true);
        return ((String[]) f.get(AppDriver.screens().getSoftKeys()))[slot];
    }

    @Test
    public void emoticonsAreInsertedOrSentAndDrawnInReceivedText() throws Exception {
        // from the composer: the chosen emoticon goes into the text being written
        ChatTest.selectContact("alice");
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
        // The composer opens empty, so this text is the whole prefix that the emoticon is appended
        // to.
        ChatTest.composer().setString("sad ");
        composerCommand("%TXT_INSERT_EMOTICON%");
        waitForPanel("emoselect");
        // Opened from the composer, the picker's action inserts.
        assertEquals(UiLayoutManager.getInstance().getString("%TXT_INSERT%"), softKey(1));
        // Moves off the first emoticon, so the test checks a choice other than the default one.
        AppDriver.key(AppDriver.gameKey(Canvas.RIGHT));
        String chosen = ((EmoticonSelect) AppDriver.screens().findContactsItem("emoselect")).getSelectedText();
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
        // The emoticon's text is appended right after the existing text, with no separator added.
        assertEquals("sad " + chosen, ChatTest.composer().getString());
        AppDriver.command(ChatTest.composer(), Command.OK);
        // alice sees the whole message percent-encoded, for example "sad " becomes "sad%20".
        alice.await(3, "msg=sad%20" + enc(chosen) + ";");

        // from the chat's Options: the chosen emoticon is sent to the chat
        AppDriver.waitForScreen(ScreenId.MAIN);
        AppDriver.menu(-6, "%TXT_INSERT_EMOTICON%");
        waitForPanel("emoselect");
        // Opened from the chat's Options, the same picker's action sends instead of inserting.
        assertEquals(UiLayoutManager.getInstance().getString("%TXT_SEND%"), softKey(1));
        // No key is pressed before FIRE, so the selection that the picker opens with is sent.
        chosen = ((EmoticonSelect) AppDriver.screens().findContactsItem("emoselect")).getSelectedText();
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
        alice.await(3, "msg=" + enc(chosen) + ";");
        final ChatEntry chat = ChatTest.chatWith("alice");
        assertEquals(chosen, ChatTest.lastText(chat));

        // received text: the emoticon is parsed into its sprite, whose image is loaded to be drawn
        alice.send("send_message", new String[] { "e_user", "bob", "e_network", "MESSENGER", "e_message", "hi :D" });
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return "hi :D".equals(ChatTest.lastText(chat));
            }
        });
        java.lang.reflect.Field rows = TextItem.class.getDeclaredField("fullRows");
        rows.setAccessible(true);
        // fullRows holds one array per laid-out row; the second row of the newest message ends
        // with the parsed ":D".
        Object[] last = ((Object[][]) rows.get(chat.getMessages().lastElement()))[1];
        final SpriteImage sprite = (SpriteImage) last[last.length - 1];
        // The row keeps the very sprite instance that the network's emoticon manager holds for
        // ":D", not a copy of it.
        assertTrue(sprite == com.ralnerex.messenger.EmoticonManager.forOwner(chat.getAccount().getNetwork()).getToken(":D"));
        final java.lang.reflect.Field image = SpriteImage.class.getDeclaredField("image");
        image.setAccessible(true);
        // The sprite exists at once, but its image is filled in later, so the test polls until the
        // image field is set.
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                try {
                    return image.get(sprite) != null;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
    }

    /** From a feed post's composer: Back from the picker, then from the composer, ends on the feed's Status bar. */
    @Test
    public void backFromThePickerOfAFeedPostEndsWhereTheComposerOpened() throws Exception {
        // The lifestream tab appears only after sign-in has finished, and toFeed needs it to be
        // there.
        AppDriver.waitFor(() -> AppDriver.screens().getChatContainer().findTab("lifestream") != null);
        FeedTest.toFeed();
        AppDriver.focus("post_lifestream_button");
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));       // Status
        composerCommand("%TXT_INSERT_EMOTICON%");
        waitForPanel("emoselect");
        AppDriver.key(-7);                                   // Back
        // The picker's Back must hand control to the composer again, not to the feed.
        ChatTest.composer();
        FeedTest.back();
        AppDriver.waitForScreen(ScreenId.MAIN);
        assertTrue(AppDriver.screens().isLifestreamActive());
        // Focus goes back to the button the composer was opened from.
        assertEquals("post_lifestream_button", AppDriver.screens().getFocusedItem().getName());
    }

    @Test
    public void quickTextsAreInsertedAndEditedTextsKeptAfterARestart() throws Exception {
        ChatTest.selectContact("alice");
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
        composerCommand("%TXT_INSERT_QUICKTEXT%");
        waitForPanel("quicktexts");
        AppDriver.key(AppDriver.gameKey(Canvas.DOWN));
        // The second quick text goes into an empty composer, so the composer holds exactly that
        // text.
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
        assertEquals(UiLayoutManager.getInstance().getString("%TXT_QT_2%"), ChatTest.composer().getString());
        AppDriver.command(ChatTest.composer(), Command.OK);
        alice.await(3, "msg=I%27m%20on%20my%20way.;");

        // from the chat's Options: Edit changes the third text, Insert sends it
        AppDriver.waitForScreen(ScreenId.MAIN);
        AppDriver.menu(-6, "%TXT_INSERT_QUICKTEXT%");
        waitForPanel("quicktexts");
        AppDriver.key(AppDriver.gameKey(Canvas.DOWN));
        AppDriver.key(AppDriver.gameKey(Canvas.DOWN));
        // On the picker opened from Options, this soft key opens a text box that edits the focused
        // third text.
        AppDriver.key(-6);
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return AppDriver.display().getCurrent() instanceof TextBox;
            }
        });
        ((TextBox) AppDriver.display().getCurrent()).setString("On the bus");
        // Confirming the text box saves the edit and brings the picker back with the same entry
        // focused.
        AppDriver.command(AppDriver.display().getCurrent(), Command.OK);
        waitForPanel("quicktexts");
        // From Options, FIRE sends the edited text directly rather than inserting it.
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
        alice.await(3, "msg=On%20the%20bus;");
        assertEquals("On the bus", ChatTest.lastText(ChatTest.chatWith("alice")));

        // after a restart, the edited list is the one the settings' Quick texts show
        ChatTest.selectContact("alice");
        SettingsTest.quit();
        AppDriver.restart();
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
        ChatTest.signIn();
        // From the main screen this key opens Settings, as the wait below confirms.
        AppDriver.key(-7);
        AppDriver.waitForScreen(ScreenId.SETTINGS);
        AppDriver.focus("edit_quicktexts");
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
        waitForPanel("quicktexts");
        // In Settings the picker's action edits rather than inserts or sends.
        assertEquals(UiLayoutManager.getInstance().getString("%TXT_EDIT%"), softKey(1));
        Vector texts = AppDriver.screens().findContactsItem("quicktexts").getChildren();
        // The edit made before the restart is still there after it, which shows that the list is
        // stored.
        assertEquals("On the bus", ((TextInputItem) texts.elementAt(2)).getText());
        // The first entry was never edited, so it still holds the localised default.
        assertEquals(UiLayoutManager.getInstance().getString("%TXT_QT_1%"), ((TextInputItem) texts.elementAt(0)).getText());
        AppDriver.key(-7);
        AppDriver.waitForScreen(ScreenId.SETTINGS);
        AppDriver.key(-7);
        AppDriver.waitForScreen(ScreenId.MAIN);
    }
}
