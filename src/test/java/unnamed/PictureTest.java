/*
 * Exercises pictures with no camera: choosing one with the in-app file explorer, changing the own
 * picture, and receiving and downloading pictures, plus the upload encoding and a cancelled
 * upload. Setup points user.home at a fresh temporary directory, so MicroEmulator's JSR-75 file
 * system sees a photos folder holding one PNG and one text file, then signs alice in with bob and
 * carol as peers. The tests do not fix their order; each helper works its way from the current
 * screen (openChat, openPhotos, openOwnPicture) instead of assuming one. The gateway's store is
 * shared with its threads, so every read of it holds its monitor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.ChatEntry;
import com.ralnerex.messenger.UiLayoutManager;

/**
 * Pictures without a camera: send one picked with the file explorer (J14), change the own picture (J15),
 * receive and download one (J16); the upload encoding and the size-mismatch branch. The file explorer
 * runs over MicroEmulator's JSR-75 FileSystem, whose root is user.home/.microemulator/filesystem.
 */
public class PictureTest {

    /**
     * Peers that read what alice sends them with await and send requests on their own sessions
     * with send.
     */
    static ChatTest.Peer bob, carol;
    static File photos;

    @BeforeClass
    public static void startApp() throws Exception {
        // user.home must change before start, so the emulator's file system root is inside this
        // temporary directory rather than the real home.
        File home = java.nio.file.Files.createTempDirectory("pictures").toFile();
        System.setProperty("user.home", home.getPath());
        photos = new File(home, ".microemulator/filesystem/c/photos");
        photos.mkdirs();
        // The PNG should be listed; the text file is there to show the explorer leaves it out.
        picture(new File(photos, "sunset.png"), 400, 300);
        new File(photos, "notes.txt").createNewFile();
        // Selects the emulator's JSR-75 file system implementation; like the other settings it
        // only takes effect if set before start.
        AppDriver.headlessArgs = new String[] { "--impl", "org.microemu.cldc.file.FileSystem" };
        AppDriver.start(new String[] { "alice:secret", "bob:pw", "carol:c" });
        ChatTest.befriend("alice", "bob");
        ChatTest.befriend("alice", "carol");
        bob = new ChatTest.Peer("bob", "pw");
        carol = new ChatTest.Peer("carol", "c");
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
        SignInTest.signIn("alice", "secret");
        AppDriver.waitForScreen(ScreenId.MAIN);
    }

    /**
     * Draws a gradient: red grows with x, green with y, blue stays at 90, e.g. at x=200 of w=400
     * red is 200*255/400=127. The format follows the extension, PNG for names ending in "png" and
     * JPEG for anything else.
     */
    static void picture(File file, int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8 | 90);
        ImageIO.write(img, file.getName().endsWith("png") ? "png" : "jpg", file);
    }

    /** Moves the focus down the file explorer to the entry with this label. */
    static void focusFile(final String label) throws Exception {
        // The listing is filled after the panel shows, so the wait also needs at least one entry.
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return AppDriver.screens().isContactsPanelShown("fileexplorer")
                        && AppDriver.screens().findContactsItem("fileexplorer").getChildren().size() > 0;
            }
        });
        // Twenty DOWN presses is the search limit; a label not reached by then fails with the full
        // listing in the message.
        for (int i = 0; i < 20; i++) {
            Screen f = AppDriver.screens().getFocusedItem();
            if (f instanceof TextItem && label.equals(((TextItem) f).getText()))
                return;
            AppDriver.key(AppDriver.gameKey(Canvas.DOWN));
        }
        throw new AssertionError("no file entry " + label + " in " + labels());
    }

    /**
     * Joins every entry's text with a trailing '|', e.g. "..|sunset.png|" for a folder with one
     * picture.
     */
    static String labels() {
        StringBuffer b = new StringBuffer();
        java.util.Vector v = AppDriver.screens().findContactsItem("fileexplorer").getChildren();
        for (int i = 0; i < v.size(); i++)
            b.append(((TextItem) v.elementAt(i)).getText()).append('|');
        return b.toString();
    }

    /** Goes to c/photos/ in the file explorer, unless it starts there (the folder of an earlier pick). */
    static void openPhotos() throws Exception {
        // A null photo directory means no earlier pick, so the explorer opens at the root and has
        // to step into c/ and photos/; otherwise it already starts in the remembered folder.
        if (AppContext.getInstance().getPreferences().getPhotoDirectory() == null) {
            focusFile("c/");
            AppDriver.key(fire());
            focusFile("photos/");
            AppDriver.key(fire());
        }
    }

    /** Opens the chat with the contact and leaves the composer, so the chat tab is current. */
    static ChatEntry openChat(String user) throws Exception {
        // FIRE on a contact opens the composer, and invoking its private backCommand directly
        // leaves it without sending, so the chat tab stays current.
        ChatTest.selectContact(user);
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return AppDriver.display().getCurrent() instanceof MessageComposer;
            }
        });
        MessageComposer composer = (MessageComposer) AppDriver.display().getCurrent();
        Field back = MessageComposer.class.getDeclaredField("backCommand");
        back.setAccessible(true);
        AppDriver.displayAccess().commandAction((javax.microedition.lcdui.Command) back.get(composer), composer);
        AppDriver.waitForScreen(ScreenId.MAIN);
        return ChatTest.chatWith(user);
    }

    /** Options (left soft key), then down to the entry with this command and fire. */
    static void option(int command) throws Exception {
        // The menu's entries are read from the private menu array to find the index of the wanted
        // command type; DOWN is then pressed until the private menuIndex matches that index.
        final CommandMap keys = AppDriver.screens().getSoftKeys();
        AppDriver.key(-6);
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return keys.isMenuOpen();
            }
        });
        CommandEvent[] entries = (CommandEvent[]) field(keys, CommandMap.class, "menu");
        int i = 0;
        while (i < entries.length && entries[i].getType() != command)
            i++;
        assertTrue("no menu entry " + command, i < entries.length);
        while (((Integer) field(keys, CommandMap.class, "menuIndex")).intValue() != i)
            AppDriver.key(AppDriver.gameKey(Canvas.DOWN));
        AppDriver.key(fire());
    }

    static int fire() {
        return AppDriver.gameKey(Canvas.FIRE);
    }

    /**
     * Reads any private field by reflection; c must be the class that declares the field, not a
     * subclass.
     */
    static Object field(Object o, Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void sendsAPicturePickedWithTheFileExplorer() throws Exception {
        // The message count before the pick lets the test spot the new picture message.
        final ChatEntry chat = openChat("bob");
        final int before = chat.getMessages().size();
        option(CommandEvent.SEND_IMAGE);
        openPhotos();
        focusFile("sunset.png");
        // Only folders and jpg, png and gif files are listed, so notes.txt is left out even though
        // it sits in the folder.
        assertEquals("..|sunset.png|", labels());      // no notes.txt: folders and jpg/png/gif only
        // Files made after the listing appear only after Refresh; broken.png has a picture
        // extension but no picture inside.
        picture(new File(photos, "later.jpg"), 40, 30);
        java.nio.file.Files.write(new File(photos, "broken.png").toPath(), "no picture".getBytes());
        AppDriver.key(-6);                              // Refresh
        focusFile("later.jpg");
        focusFile("sunset.png");
        AppDriver.key(fire());
        // %23 is the URL-encoded '#', so this waits for the "#file" message that carries the
        // picture's link.
        String line = bob.await(3, "msg=%23file");
        AppDriver.waitForScreen(ScreenId.MAIN);
        assertTrue(chat.getMessages().size() > before && chat.getMessages().lastElement() instanceof ImageMessageItem);
        // The link starts at "http"; after URL-decoding, semicolons are dropped so the string
        // matches the key the store uses.
        String url = java.net.URLDecoder.decode(line.substring(line.indexOf("http")), "UTF-8").replace(";", "");
        BufferedImage sent;
        synchronized (AppDriver.server.store) {
            sent = ImageIO.read(new java.io.ByteArrayInputStream(AppDriver.server.store.fetch(url)));
        }
        // The 400x300 source is wider than 320, so the sent JPEG is cut down to 320 wide.
        assertEquals(320, sent.getWidth());             // a JPEG of at most 320 a side
        ProgressPanel waiting = (ProgressPanel) AppDriver.screens().viewFor(ScreenId.WAITING).getRootItem();
        // The WAITING bar's private progress field must be past 50 once the send is done.
        assertTrue(((Integer) field(waiting.getProgressBar(), ProgressBarItem.class, "progress")).intValue() > 50);
        // the folder is remembered: the next pick starts in it; Cancel goes back
        assertEquals("file:///c/photos/", AppContext.getInstance().getPreferences().getPhotoDirectory());
        // After the send, focus is back on the chat's form.
        assertTrue(AppDriver.screens().getFocusedItem() == chat.getForm());
        // No openPhotos here: the remembered folder makes the explorer open in c/photos directly.
        option(CommandEvent.SEND_IMAGE);
        // a file that is no picture: "invalid entry", nothing is sent
        focusFile("broken.png");
        AppDriver.key(fire());
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                try {
                    return UiLayoutManager.getInstance().getString("%TXT_INVALIDENTRY%").equals(ChatTest.popupText());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        // FIRE dismisses the invalid-entry popup, after which none is left.
        AppDriver.key(fire());
        assertEquals(null, ChatTest.popupText());
        // The right soft key leaves the explorer and returns to the contact list.
        AppDriver.key(-7);
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return AppDriver.screens().isContactsPanelShown("contactstree_main");
            }
        });
    }

    /**
     * A backtick in a file name is shown as written, not read as the start of markup, also where the
     * name wraps just after it; markup with no closing backtick runs to the end of the name.
     */
    @Test
    public void fileNamesWithABacktickAreListed() throws Exception {
        // The temporary files are made after the explorer is open, so Refresh is needed to list
        // them.
        openChat("bob");
        option(CommandEvent.SEND_IMAGE);
        openPhotos();
        File odd = new File(photos, "bob`s party.png");
        File other = new File(photos, "a`nother.png");
        File wrapped = new File(photos, "x` bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb.png");
        picture(odd, 40, 30);
        picture(other, 40, 30);
        picture(wrapped, 40, 30);
        try {
            AppDriver.key(-6);                          // Refresh
            // Starting on ".." and pressing DOWN ten times covers the seven entries here, whatever
            // order the file system gives.
            focusFile("..");
            java.util.Set seen = new java.util.HashSet();
            for (int i = 0; i < 10; i++) {              // the listing's order is the file system's
                seen.add(((TextItem) AppDriver.screens().getFocusedItem()).getText());
                AppDriver.key(AppDriver.gameKey(Canvas.DOWN));
            }
            assertTrue(labels(), seen.contains(odd.getName()) && seen.contains(other.getName()) && seen.contains(wrapped.getName()));
        } finally {
            odd.delete();
            other.delete();
            wrapped.delete();
        }
        AppDriver.key(-7);
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return AppDriver.screens().isContactsPanelShown("contactstree_main");
            }
        });
    }

    /**
     * A room only carol has joined (bob, invited too, does not answer) counts as a one-to-one chat:
     * Send picture goes to carol, the Options offer her profile, and what is written in the room
     * still goes to the room.
     */
    @Test
    public void aRoomWithOneOtherSendsThePictureToHer() throws Exception {
        openChat("bob");
        // Opens the left soft-key menu and picks the entry with that label, which leads to the
        // invite panel.
        AppDriver.menu(-6, "%TXT_STARTCONFERENCE%");
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return AppDriver.screens().isContactsPanelShown("invite_buddy");
            }
        });
        AppDriver.focus("invitee");
        AppDriver.key(fire());
        AppDriver.key(-6);                              // Invite: carol, and bob of the chat
        // The invite line ends with the room id; everything after "room=" except the line's last
        // character is taken as that id.
        String invite = carol.await(17, "user=alice");
        final String room = invite.substring(invite.indexOf("room=") + 5, invite.length() - 1);
        // Only carol accepts; bob stays silent, so the room must settle at one participant and be
        // the selected tab.
        carol.send("accept_invitation", new String[] { "e_room", room, "e_network", "MESSENGER" });
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                ChatEntry chat = ChatTest.chatWith(room);
                return chat != null && chat.isGroupChat() && chat.getParticipants().size() == 1
                        && AppDriver.screens().getChatContainer().getSelectedTab() == chat.getForm();
            }
        });
        final Contact her = contact("carol");
        AppDriver.waitFor(new AppDriver.Condition() {   // the Options offer her profile
            public boolean holds() {
                try {
                    // The first of the private submenus is searched for a VIEW_PROFILE entry whose
                    // data is carol's own Contact object.
                    CommandEvent[] options = ((CommandEvent[][]) field(AppDriver.screens().getSoftKeys(), CommandMap.class, "submenus"))[0];
                    for (int i = 0; options != null && i < options.length; i++)
                        if (options[i].getType() == CommandEvent.VIEW_PROFILE && options[i].getData() == her)
                            return true;
                    return false;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        option(CommandEvent.SEND_IMAGE);
        openPhotos();
        focusFile("sunset.png");
        AppDriver.key(fire());
        carol.await(3, "msg=%23file");
        AppDriver.waitForScreen(ScreenId.MAIN);
        // FIRE on the room's messages opens the composer addressed to the room, not to carol, as
        // the room= check below shows.
        AppDriver.key(fire());                          // on the room's messages: the composer for the room
        ChatTest.compose("in the room");
        carol.await(3, "msg=in%20the%20room;room=" + room);
    }

    /** Settings, the status tab, Picture: the AVATAR screen. */
    static void openOwnPicture() throws Exception {
        // Up to five LEFT presses reach the main contact panel, the right soft key opens Settings,
        // and up to four RIGHT presses reach the status tab.
        for (int i = 0; i < 5 && !AppDriver.screens().isContactsPanelShown("contactstree_main"); i++)
            AppDriver.key(AppDriver.gameKey(Canvas.LEFT));
        AppDriver.key(-7);
        AppDriver.waitForScreen(ScreenId.SETTINGS);
        for (int i = 0; i < 4 && !AppDriver.screens().isSettingsPanelShown("settings_ea_main"); i++)
            AppDriver.key(AppDriver.gameKey(Canvas.RIGHT));
        AppDriver.focus("mypicture");
        AppDriver.key(fire());
        AppDriver.waitForScreen(ScreenId.AVATAR);
    }

    @Test
    public void changesTheOwnPicture() throws Exception {
        // FIRE on the AVATAR screen is Change, which opens the file explorer in the remembered
        // photos folder.
        openOwnPicture();
        AppDriver.key(fire());                          // Change
        focusFile("later.jpg");
        AppDriver.key(fire());
        // Bob is told of the new picture through a line of type 14 that must carry type=3.
        String line = bob.await(14, "user=alice");
        assertTrue(line, line.indexOf("type=3") >= 0);
        // Waits until the avatar item has a contact with a picture URL, meaning the change came
        // back from the server.
        final ContactAvatarItem avatar = AppDriver.screens().getAvatarItem();
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return avatar.getContact() != null && avatar.getContact().hasUrl();
            }
        });
        // it shows here: the picture screen loads the new picture
        openOwnPicture();
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                try {
                    return field(avatar, ContactAvatarItem.class, "avatarImage") != null;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        AppDriver.key(-7);
        AppDriver.waitForScreen(ScreenId.SETTINGS);
    }

    @Test
    public void receivesAndDownloadsAPicture() throws Exception {
        final ChatEntry chat = openChat("bob");
        // The bytes are sent base64-encoded; e_length is the encoded length (n+2)/3*4, e.g. 10
        // bytes give 12/3*4=16 characters.
        byte[] jpeg = java.nio.file.Files.readAllBytes(new File(photos, "later.jpg").toPath());
        String hash;
        synchronized (AppDriver.server.store) {
            // Bob's identity hash, read under the store lock, goes with each message he sends
            // alice.
            hash = AppDriver.server.store.identity("MESSENGER", "bob").hash;
        }
        int before = chat.getMessages().size();
        bob.send("send_file", new String[] { "e_file", "image.jpg", "e_user", "alice", "e_network", "MESSENGER", "e_hash", hash,
                "e_length", "" + (jpeg.length + 2) / 3 * 4, "e_data", java.util.Base64.getEncoder().encodeToString(jpeg) });
        final ImageMessageItem item = awaitPicture(chat, before);
        // A received picture is only announced; its image is not ready until Download is pressed.
        assertTrue(!item.isImageReady());
        AppDriver.screens().focusItem(item);
        AppDriver.key(fire());                          // Download
        final ExpandableTextItem preview = (ExpandableTextItem) field(item, ImageMessageItem.class, "chatImageItem");
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                try {
                    return field(preview, ExpandableTextItem.class, "image") != null;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        // a picture the server no longer has: the download fails with the notice
        before = chat.getMessages().size();
        // A "#file" message whose link points to port 1 on this machine, so fetching it fails.
        bob.send("send_message", new String[] { "e_user", "alice", "e_network", "MESSENGER", "e_hash", hash,
                "e_message", "#file http://127.0.0.1:1/files/gone/image.jpg" });
        final ImageMessageItem gone = awaitPicture(chat, before);
        AppDriver.screens().focusItem(gone);
        AppDriver.key(fire());
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return AppDriver.screens().getPopupManager().isShowing();
            }
        });
        Notification notice = (Notification) ((java.util.Vector) field(AppDriver.screens().getPopupManager(), PopupManager.class,
                "popups")).lastElement();
        // The notice's body must begin with the receive-failed text; further detail may follow it.
        String text = ((TextItem) field(notice, Notification.class, "body")).getText();
        assertTrue(text, text.startsWith(com.ralnerex.messenger.UiLayoutManager.getInstance().getString("%TXT_REC_FAILED%")));
        AppDriver.screens().getPopupManager().close(true);
    }

    /** The contact with this login, once the stand-in has delivered it. */
    static Contact contact(String user) throws Exception {
        // Polls the contact list up to 100 times at 100 ms, about ten seconds, before giving up.
        for (int t = 0; t < 100; t++, Thread.sleep(100)) {
            java.util.Vector contacts = AppContext.getInstance().getContactList().getContacts();
            for (int i = 0; i < contacts.size(); i++)
                if (((Contact) contacts.elementAt(i)).getUser().equals(user))
                    return (Contact) contacts.elementAt(i);
        }
        throw new AssertionError("no contact " + user);
    }

    /** Records what an upload reports. */
    static final class Progress implements TransferListener {
        /**
         * Volatile because the connection calls these from its own thread while the test thread
         * reads them.
         */
        volatile int last = -1, completed, cancelled;

        public void onProgress(int progress) {
            last = progress;
        }

        public void onComplete() {
            completed++;
        }

        public void onCancel() {
            cancelled++;
        }
    }

    /** Sends the bytes with sendFile and returns what the stand-in stored once it has decoded them. */
    static byte[] upload(byte[] data, Progress progress, boolean cancel) throws Exception {
        // The count before the upload marks where the new blob will be found.
        final int blobs;
        synchronized (AppDriver.server.store) {
            blobs = AppDriver.server.store.blobs.size();
        }
        ServerConnection connection = AppContext.getInstance().getServerConnection();
        // The recipient is set before sendFile so the transfer is addressed to bob.
        AppContext.getInstance().setFileRecipient(contact("bob"), null);
        synchronized (connection) {
            // the upload is written only once this monitor is free, so the cancel comes first
            connection.sendFile(new Attachment(data), contact("bob"), progress);
            // Holding the connection's monitor keeps the upload from being written, so
            // cancelUpload must succeed and return true.
            if (cancel)
                assertTrue(connection.cancelUpload());
        }
        if (cancel)
            return null;
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                synchronized (AppDriver.server.store) {
                    return AppDriver.server.store.blobs.size() > blobs;
                }
            }
        });
        synchronized (AppDriver.server.store) {
            // The entry at the old count, read under the lock, is taken as the blob stored by this
            // upload.
            return ((gateway.Store.Blob) AppDriver.server.store.blobs.values().toArray()[blobs]).data;
        }
    }

    @Test
    public void theUploadEncodingIsWhatTheStandInDecodes() throws Exception {
        // The sizes give every remainder of division by 3 (1, 2, 0, 1, 1, 2, 1), so each base64
        // padding case is checked; seed 7 keeps the bytes the same on every run.
        int[] sizes = { 1, 2, 3, 4, 13, 107, 1000 };
        java.util.Random random = new java.util.Random(7);
        for (int i = 0; i < sizes.length; i++) {
            byte[] data = new byte[sizes[i]];
            random.nextBytes(data);
            Progress progress = new Progress();
            assertTrue("size " + sizes[i], java.util.Arrays.equals(data, upload(data, progress, false)));
            assertEquals(1, progress.completed);
            // Each upload completes once and reports progress of at least 10.
            assertTrue(progress.last >= 10);
        }
    }

    @Test
    public void aCancelledUploadIsASizeMismatchAndTellsTheRecipient() throws Exception {
        // 5000 zero bytes are far more than reach the gateway before the cancel, so the sizes
        // cannot match.
        byte[] data = new byte[5000];
        Progress progress = new Progress();
        upload(data, progress, true);
        // the stand-in got 12 of 5000 bytes: FILE_TRANSFER_SIZE_MISMATCH, and the client tells bob it cancelled
        String line = bob.await(3, "msg=alice");
        // The line is URL-decoded before looking for the cancel text, which must come after other
        // text in the line.
        assertTrue(line, java.net.URLDecoder.decode(line, "UTF-8").indexOf(
                com.ralnerex.messenger.UiLayoutManager.getInstance().getString("%TXT_SEND_CANCEL%")) > 0);
        assertEquals(1, progress.cancelled);
        assertEquals(0, progress.completed);
    }

    /**
     * Waits until the chat has more messages than before and the last is a picture, then returns
     * that picture message.
     */
    static ImageMessageItem awaitPicture(final ChatEntry chat, final int before) throws Exception {
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return chat.getMessages().size() > before && chat.getMessages().lastElement() instanceof ImageMessageItem;
            }
        });
        return (ImageMessageItem) chat.getMessages().lastElement();
    }
}
