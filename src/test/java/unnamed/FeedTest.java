/*
 * Checks the client's feed ("lifestream") against the test server: reading, liking, commenting,
 * refreshing, following links, chatting with a post's author, posting, feed settings and switching
 * an account's feed off. Class setup points user.home at a temporary directory so the emulator's
 * file system holds a photo to upload, then starts the server with alice and bob, has alice post
 * once and signs bob in. Tests share one running client, so each begins with toFeed, which brings
 * the UI back to the main feed list from wherever the last test left it. Lookup helpers search the
 * client's stream, the shown list and the server's posts by body text; server state is read only
 * while holding the store's lock.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.LifestreamManager;
import com.ralnerex.messenger.UiLayoutManager;

import gateway.Store;

/**
 * The lifestream: read the feed, open a post, like/unlike, comment, open its link, chat with the author (J17);
 * post a status and a photo (J18); the feed settings (J19). Alice is a peer of the stand-in and posts too.
 */
public class FeedTest {
    /**
     * alice's connection, used to post and to watch for what the client sends her way.
     */
    static ChatTest.Peer alice;

    @BeforeClass
    public static void startApp() throws Exception {
        File home = java.nio.file.Files.createTempDirectory("feed").toFile();
        // The emulator keeps its file system under user.home, so the photo written below is
        // visible to the client as c/photos/sunset.png.
        System.setProperty("user.home", home.getPath());
        File photos = new File(home, ".microemulator/filesystem/c/photos");
        photos.mkdirs();
        PictureTest.picture(new File(photos, "sunset.png"), 400, 300);
        // This file-system implementation is what makes the file browser used for photo posts
        // available.
        AppDriver.headlessArgs = new String[] { "--impl", "org.microemu.cldc.file.FileSystem" };
        AppDriver.start(new String[] { "alice:secret", "bob:pw" });
        ChatTest.befriend("alice", "bob");
        alice = new ChatTest.Peer("alice", "secret");
        // alice's post is sent only after this line arrives, and before bob signs in, so it is
        // already in the feed he loads.
        alice.await(0, "MESSENGER");
        alice.send("post_message", new String[] { "e_network", "MESSENGER", "e_message", "Hello from alice" });
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
        SignInTest.signIn("bob", "pw");
        AppDriver.waitForScreen(ScreenId.MAIN);
        // The lifestream tab appears only after sign-in has completed.
        AppDriver.waitFor(() -> AppDriver.screens().getChatContainer().findTab("lifestream") != null);
    }

    static FeedRepository feed() {
        return AppContext.getInstance().getFeedRepository();
    }

    /** The client's copy of the post with this text, or null. */
    static StreamItem post(String body) {
        // Linear search by the "body" value; the first match wins, so tests keep post texts
        // distinct.
        Vector stream = feed().getStream();
        for (int i = 0; i < stream.size(); i++)
            if (body.equals(((StreamItem) stream.elementAt(i)).getValue("body")))
                return (StreamItem) stream.elementAt(i);
        return null;
    }

    static Store.Post serverPost(String body) {
        // Reads the server's post list without locking it itself; callers that read while the
        // client is active hold the store's lock.
        for (Store.Post p : AppDriver.server.store.posts)
            if (p.body.equals(body))
                return p;
        return null;
    }

    /** The entry shown for the post in the feed list, or null. */
    static PostItem shown(String body) {
        Vector items = feed().getFeedView().getChildren();
        // The feed view also holds children that are not posts, so those are skipped.
        for (int i = 0; i < items.size(); i++)
            if (items.elementAt(i) instanceof PostItem && body.equals(((PostItem) items.elementAt(i)).getPost().getValue("body")))
                return (PostItem) items.elementAt(i);
        return null;
    }

    static void key(int gameAction) throws Exception {
        AppDriver.key(AppDriver.gameKey(gameAction));
    }

    /** Back to the feed list on the "lifestream" tab, from a composer, a chat or a post's details. */
    static void toFeed() throws Exception {
        // A composer is left through its own Back command first, since keys would go to it.
        if (AppDriver.display().getCurrent() instanceof MessageComposer)
            back();
        AppDriver.waitForScreen(ScreenId.MAIN);
        // At most five RIGHT presses reach the lifestream tab; the wait at the end fails if they
        // are not enough.
        for (int i = 0; i < 5 && !AppDriver.screens().isLifestreamActive(); i++)
            key(Canvas.RIGHT);
        // An open post's details are left with Back, which the wait below shows returns to the
        // main feed panel.
        if (AppDriver.screens().isLifestreamPanelShown("lifestream_details"))
            AppDriver.key(-7);
        AppDriver.waitFor(() -> AppDriver.screens().isLifestreamPanelShown("lifestream_main"));
    }

    /** The composer's Back command. */
    static void back() throws Exception {
        MessageComposer box = (MessageComposer) AppDriver.display().getCurrent();
        // backCommand is private, so it is read by reflection and fired as if pressed.
        java.lang.reflect.Field back = MessageComposer.class.getDeclaredField("backCommand");
        back.setAccessible(true);
        AppDriver.displayAccess().commandAction((Command) back.get(box), box);
    }

    /** Moves down the feed to the post and opens it with FIRE. */
    static Screen openPost(String body) throws Exception {
        toFeed();
        AppDriver.waitFor(() -> shown(body) != null);
        // shown is looked up again on each pass, so the comparison uses the current entry; thirty
        // DOWN presses bound the walk.
        for (int i = 0; i < 30 && AppDriver.screens().getFocusedItem() != shown(body); i++)
            key(Canvas.DOWN);
        key(Canvas.FIRE);
        AppDriver.waitFor(() -> AppDriver.screens().isLifestreamPanelShown("lifestream_details"));
        return AppDriver.screens().findContactsItem("lifestream_details");
    }

    static String png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 40 by 30 blank RGB PNG is base64-encoded to serve as the image data that alice posts.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return java.util.Base64.getEncoder().encodeToString(out.toByteArray());
    }

    static Object field(Object o, Class c, String name) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become unchecked errors, so the helper can be called inside
            // waitFor lambdas.
            throw new AssertionError(e);
        }
    }

    @Test
    public void readsOpensLikesCommentsRefreshesOpensLinksAndChats() throws Exception {
        final Screen details = openPost("Hello from alice");
        // The details view has a likes tab bar and an expandable comments section.
        assertTrue(details.findChild("likes") instanceof TabBarItem && details.findChild("comments") instanceof ExpandableItem);
        AppDriver.menu(CommandEvent.LIKE);
        // The default of 0 keeps a post that has no likes_count from passing the check for 1.
        AppDriver.waitFor(() -> post("Hello from alice").getInt("likes_count", 0) == 1 && post("Hello from alice").isRead());
        synchronized (AppDriver.server.store) {
            // The server stores a like as network/user.
            assertTrue(serverPost("Hello from alice").likes.contains("MESSENGER/bob"));
        }
        AppDriver.menu(CommandEvent.UNLIKE);                 // offered now: the liked flag came back
        // Here the default is 1, so a missing count cannot pass as 0.
        AppDriver.waitFor(() -> post("Hello from alice").getInt("likes_count", 1) == 0 && !post("Hello from alice").isRead());
        AppDriver.type("comment", "Nice one");
        AppDriver.focus("add_comment_button");
        key(Canvas.FIRE);
        AppDriver.waitFor(() -> "Nice one".equals(post("Hello from alice").getValue("comments.comment[0].body")));
        // The exact class is compared, so a subclass of ListItem in slot 1 would not count.
        AppDriver.waitFor(() -> details.findChild("comments").getChildren().elementAt(1).getClass() == ListItem.class);
        // liked elsewhere: Refresh brings the post again
        synchronized (AppDriver.server.store) {
            // The like is added only on the server; the client learns of it only when the feed is
            // fetched again.
            serverPost("Hello from alice").likes.add("MESSENGER/alice");
        }
        toFeed();
        AppDriver.menu(CommandEvent.LIFESTREAM_REFRESH);
        // bob's like was withdrawn and alice's added, so the refreshed count is 1 again.
        AppDriver.waitFor(() -> post("Hello from alice").getInt("likes_count", 0) == 1);
        // a photo's link opens in the browser
        alice.send("post_image", new String[] { "e_network", "MESSENGER", "e_description", "Beach", "e_data", png() });
        openPost("Beach");
        AppDriver.focus("");
        key(Canvas.FIRE);                                    // Download: POST_OPEN
        // Opening the link hands the post's link.url to the platform, which the driver records.
        AppDriver.waitFor(() -> AppDriver.openedUrls.contains(post("Beach").getValue("link.url")));
        // Chat with the author
        openPost("Hello from alice");
        AppDriver.menu(CommandEvent.CHAT);
        ChatTest.composer();
        assertNotNull(ChatTest.chatWith("alice"));
        // Leaves the composer that the chat opened, so the next test starts on the feed.
        toFeed();
    }

    /** A photo posted while the feed is open: once its thumbnail is in, the posts below move down. */
    @Test
    public void aPhotoThatArrivesInTheOpenFeedPushesThePostsBelowDown() throws Exception {
        toFeed();
        alice.send("post_image", new String[] { "e_network", "MESSENGER", "e_description", "Pier", "e_data", png() });
        // Both the entry and its loaded thumbnail must be there before the layout is checked.
        AppDriver.waitFor(() -> shown("Pier") != null && thumbnail("Pier") != null);
        AppDriver.waitFor(() -> {
            // The client's lock keeps the layout from changing while positions are read.
            synchronized (AppContext.getLock()) {
                int bottom = 0;
                for (Object o : feed().getFeedView().getChildren()) {
                    Screen item = (Screen) o;
                    // No visible item may start above the bottom of the visible item before it:
                    // for an item at 0 with height 40, the next must start at 40 or lower, and one
                    // at 30 fails.
                    if (item.isVisible() && item.posY < bottom)
                        return false;
                    // Hidden items do not move the running bottom.
                    bottom = item.isVisible() ? item.posY + item.height : bottom;
                }
                return true;
            }
        });
    }

    @Test
    public void postsAStatusAndAPhoto() throws Exception {
        toFeed();
        AppDriver.focus("post_lifestream_button");
        key(Canvas.FIRE);                                    // Status
        MessageComposer box = ChatTest.composer();
        // The status composer accepts at most 420 characters.
        assertEquals(420, box.getMaxSize());
        box.setString("My first status");
        AppDriver.command(box, Command.OK);
        AppDriver.waitFor(() -> AppDriver.screens().getPopupManager().isShowing());
        // PopupManager keeps its popups in a private vector; the newest is last.
        Vector popups = (Vector) field(AppDriver.screens().getPopupManager(), PopupManager.class, "popups");
        assertEquals("modal_comment_posted", ((Popup) popups.lastElement()).getId());
        AppDriver.screens().getPopupManager().close(true);
        toFeed();
        AppDriver.focus("post_lifestream_button");
        // The photo button sits to the right of the status button.
        key(Canvas.RIGHT);
        key(Canvas.FIRE);                                    // Photo: no camera here, so a file
        // With no camera, the photo comes from the file browser: c/, then photos/, then the file.
        PictureTest.focusFile("c/");
        key(Canvas.FIRE);
        PictureTest.focusFile("photos/");
        key(Canvas.FIRE);
        PictureTest.focusFile("sunset.png");
        key(Canvas.FIRE);
        box = ChatTest.composer();
        // A photo's composer asks for a caption, and the caption becomes the post's body.
        assertEquals(UiLayoutManager.getInstance().getString("%TXT_CAPTION%"), box.getTitle());
        box.setString("Sunset");
        AppDriver.command(box, Command.OK);
        AppDriver.waitFor(() -> AppDriver.screens().getPopupManager().isShowing());
        AppDriver.screens().getPopupManager().close(true);
        toFeed();
        AppDriver.waitFor(() -> shown("My first status") != null && shown("Sunset") != null);
        assertTrue(post("My first status").isFromMe() && post("Sunset").isType("photo"));
        synchronized (AppDriver.server.store) {
            // The server received the post as a photo, not as text.
            assertEquals("photo", serverPost("Sunset").type);
        }
    }

    /** Opens Settings on the feed settings panel, toggles the named checkboxes and saves with Back. */
    static void feedSettings(int limitDowns, String... toggles) throws Exception {
        toFeed();
        AppDriver.key(-7);
        AppDriver.waitForScreen(ScreenId.SETTINGS);
        // Up to six RIGHT presses bring up the feed panel of Settings.
        for (int i = 0; i < 6 && !AppDriver.screens().isSettingsPanelShown("settings_lifestreams_main"); i++)
            key(Canvas.RIGHT);
        // A count of 0 leaves the limit unchanged.
        if (limitDowns > 0)
            SettingsTest.pick("limit_combo", limitDowns);
        for (String name : toggles) {
            AppDriver.focus(name);
            // FIRE flips the focused checkbox, so passing the same name twice cancels out.
            key(Canvas.FIRE);
        }
        AppDriver.key(-7);                                   // Back saves
        AppDriver.waitForScreen(ScreenId.MAIN);
    }

    static Object thumbnail(String body) {
        // The post entry's thumbnail is the private image of its last child.
        return field(shown(body).getChildren().lastElement(), ExpandableTextItem.class, "image");
    }

    @Test
    public void settingsAreStoredSentAndSeenInTheFeed() throws Exception {
        feedSettings(2, "low_data");                         // high (30), low-data mode on
        // Reads the stored settings record back, to check what was saved and not only what is
        // shown.
        SettingsStore stored = new SettingsStore("lifestream_settings");
        // The defaults of -1 and false make a value that was never stored fail the check.
        assertEquals(30, stored.getInt("lifestream_limit", -1));
        assertTrue(stored.getBoolean("lifestream_low_data", false));
        AppDriver.waitFor(() -> {
            synchronized (AppDriver.server.store) {
                // The new limit also reaches the server, as part of bob's identity there.
                return AppDriver.server.store.identity("MESSENGER", "bob").feedLimit == 30;
            }
        });
        alice.send("post_image", new String[] { "e_network", "MESSENGER", "e_description", "Dunes", "e_data", png() });
        toFeed();
        AppDriver.waitFor(() -> shown("Dunes") != null);
        Object camera = UiLayoutManager.getInstance().getImage("camera_icon");
        assertTrue(shown("Dunes").isAvatarHidden());
        assertNotNull(camera);
        // In low-data mode the avatar is hidden and the thumbnail is the shared camera icon
        // itself.
        assertSame(camera, thumbnail("Dunes"));
        // off again: the feed is built anew with the thumbnails (twice, as the second time once failed)
        for (int i = 0; i < 2; i++) {
            feedSettings(0, "low_data");
            toFeed();
            // Comparing with the camera icon by identity shows that a real thumbnail replaced it.
            AppDriver.waitFor(() -> shown("Dunes") != null && !shown("Dunes").isAvatarHidden() && thumbnail("Dunes") != camera);
            if (i == 0)
                feedSettings(0, "low_data");
        }
    }

    @Test
    public void anAccountSwitchedOffLeavesTheFeedAndComesBack() throws Exception {
        toFeed();
        // Each pass toggles the account's feed checkbox: pass 0 switches it off and pass 1
        // switches it back on.
        for (int on = 0; on < 2; on++) {
            AppDriver.key(-7);
            AppDriver.waitForScreen(ScreenId.SETTINGS);
            for (int i = 0; i < 6 && !AppDriver.screens().isSettingsPanelShown("settings_lifestreams_main"); i++)
                key(Canvas.RIGHT);
            AppDriver.focus("session");
            key(Canvas.FIRE);
            AppDriver.key(-7);
            AppDriver.waitForScreen(ScreenId.MAIN);
            final boolean expected = on == 1;
            AppDriver.waitFor(() -> {
                synchronized (AppDriver.server.store) {
                    return AppDriver.server.store.identity("MESSENGER", "bob").feedOn == expected;
                }
            });
            // The tab and the alice post both leave when the feed is off and both return when it
            // is back on.
            AppDriver.waitFor(() -> (AppDriver.screens().getChatContainer().findTab("lifestream") != null) == expected
                    && (post("Hello from alice") != null) == expected);
            Object account = AppContext.getInstance().getAccounts().elementAt(0);
            // The per-account table is keyed by the account's string form; String.valueOf turns a
            // missing value into "null", which matches neither expected value.
            assertEquals(String.valueOf(expected), String.valueOf(new SettingsStore("lifestream_settings").getTable(account.toString()).get("enabled")));
        }
    }

    @Test
    public void setLimitStoresTheGivenAmount() {
        LifestreamManager settings = LifestreamManager.getInstance();
        int before = settings.getLimit();
        settings.setLimit(20);
        assertEquals(20, settings.getLimit());
        // applyState copies the manager's values into the Settings controls.
        settings.applyState();
        // A limit of 20 selects the second option of the limit list.
        assertEquals(1, ((DropDownItem) AppDriver.screens().findItemByName("settings_lifestreams_main").findChild("limit_combo"))
                .getOptionList().getSelectedIndex());
        // Restores the earlier limit so the other tests see it.
        settings.setLimit(before);
    }
}
