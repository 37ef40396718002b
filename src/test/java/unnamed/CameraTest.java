package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VideoControl;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralnerex.messenger.ChatEntry;

/**
 * Send a picture taken with the camera (J13). The run reports a camera as a handset's platform does, through
 * the system properties DeviceProfile reads; the camera is the stand-in Manager's capture player (stubs/).
 */
public class CameraTest {

    static ChatTest.Peer bob;

    @BeforeClass
    public static void startApp() throws Exception {
        System.setProperty("supports.video.capture", "true");
        // a portrait camera: 120x160 JPEG snapshots
        System.setProperty("video.snapshot.encodings", "encoding=jpeg&width=120&height=160 encoding=png");
        AppDriver.start(new String[] { "alice:secret", "bob:pw" });
        ChatTest.befriend("alice", "bob");
        bob = new ChatTest.Peer("bob", "pw");
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
        SignInTest.signIn("alice", "secret");
        AppDriver.waitForScreen(ScreenId.MAIN);
    }

    @Test
    public void sendsAPictureTakenWithTheCamera() throws Exception {
        final ChatEntry chat = PictureTest.openChat("bob");
        final int before = chat.getMessages().size();
        // Cancel goes back to the chat
        PictureTest.option(CommandEvent.SEND_IMAGE);
        AppDriver.waitForScreen(ScreenId.CAMERA);
        AppDriver.key(-7);
        AppDriver.waitForScreen(ScreenId.MAIN);
        assertTrue(AppDriver.screens().getChatContainer().getSelectedTab() == chat.getForm());
        PictureTest.option(CommandEvent.SEND_IMAGE);
        AppDriver.waitForScreen(ScreenId.CAMERA);
        CameraView camera = (CameraView) AppDriver.screens().viewFor(ScreenId.CAMERA).getRootItem().findChild("viewfinder");
        VideoControl video = (VideoControl) PictureTest.field(camera, CameraView.class, "videoControl");
        // the viewfinder fits the portrait encoding as the landscape one is fitted (160x120 gives 160x90)
        assertEquals(90, video.getDisplayWidth());
        assertEquals(160, video.getDisplayHeight());
        AppDriver.key(PictureTest.fire());              // Snap
        String line = bob.await(3, "msg=%23file");
        String url = java.net.URLDecoder.decode(line.substring(line.indexOf("http")), "UTF-8").replace(";", "");
        BufferedImage sent;
        synchronized (AppDriver.server.store) {
            sent = ImageIO.read(new java.io.ByteArrayInputStream(AppDriver.server.store.fetch(url)));
        }
        assertEquals(120, sent.getWidth());
        assertEquals(160, sent.getHeight());
        AppDriver.waitForScreen(ScreenId.MAIN);
        assertTrue(chat.getMessages().size() > before && chat.getMessages().lastElement() instanceof ImageMessageItem);
        assertTrue(PictureTest.field(chat.getMessages().lastElement(), ImageMessageItem.class, "imageComponent") != null);
    }

    @Test
    public void aNewSnapshotSizeChoosesItsOwnEncodingAndTheSnapshotKeepsItsAspect() throws Exception {
        CameraView camera = (CameraView) AppDriver.screens().viewFor(ScreenId.CAMERA).getRootItem().findChild("viewfinder");
        try {
            // no listed JPEG covers 256x192, so the 120x160 one taken for 96x96 goes and the camera's default is used
            camera.setSnapshotSize(256, 192);
            assertNull(PictureTest.field(camera, CameraView.class, "snapshotEncoding"));
            PictureTest.openChat("bob");
            PictureTest.option(CommandEvent.SEND_IMAGE);
            AppDriver.waitForScreen(ScreenId.CAMERA);
            // the default 320x240 snapshot is scaled into 256x192 as a 4:3 picture
            CameraView.captureSnapshot(camera);
            Image image = CameraView.peekSnapshotImage(camera);
            assertEquals(256, image.getWidth());
            assertEquals(192, image.getHeight());
            AppDriver.key(-7);
            AppDriver.waitForScreen(ScreenId.MAIN);
        } finally {
            camera.setSnapshotSize(96, 96);
        }
    }

    @Test
    public void postsAPhotoTakenWithTheCamera() throws Exception {
        AppDriver.waitFor(() -> AppDriver.screens().getChatContainer().findTab("lifestream") != null);
        FeedTest.toFeed();
        AppDriver.focus("post_lifestream_button");
        FeedTest.key(Canvas.RIGHT);
        FeedTest.key(Canvas.FIRE);                          // Photo: the camera
        AppDriver.waitForScreen(ScreenId.PHOTO_CAPTURE);
        AppDriver.key(PictureTest.fire());                  // Snap
        MessageComposer box = ChatTest.composer();
        box.setString("Selfie");
        AppDriver.command(box, Command.OK);
        AppDriver.waitFor(() -> AppDriver.screens().getPopupManager().isShowing());
        AppDriver.screens().getPopupManager().close(true);
        AppDriver.waitFor(() -> FeedTest.post("Selfie") != null && FeedTest.post("Selfie").isType("photo"));
    }
}
