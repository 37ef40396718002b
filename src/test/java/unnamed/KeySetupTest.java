package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.ralnerex.messenger.AppContext;

/**
 * Soft-key calibration (J30) when the JAD names no soft keys, and Minimize (J29), which the
 * Options menu offers on a Nokia (microedition.platform, read when the program starts again).
 */
public class KeySetupTest {

    @Test
    public void theSoftKeysAreLearntAtStartAndANokiaOffersMinimize() throws Exception {
        AppDriver.jadLines = "";
        AppDriver.start(new String[] { "alice:secret" });
        AppDriver.waitForScreen(ScreenId.LEFT_KEY_SETUP);
        AppDriver.key(AppDriver.gameKey(Canvas.DOWN)); // a navigation key is not taken
        assertEquals(ScreenId.LEFT_KEY_SETUP, AppDriver.screens().getCurrentScreen());
        AppDriver.key(-21);
        AppDriver.waitForScreen(ScreenId.RIGHT_KEY_SETUP);
        AppDriver.key(-22);
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
        AppDriver.key(-6); // no longer a soft key
        assertNull(NoticesTest.menu());
        AppDriver.key(-21);
        assertTrue(NoticesTest.menu() != null);
        AppDriver.key(-22);

        // Exit (the last entry of Options), then the program again on a Nokia
        System.setProperty("microedition.platform", "Nokia6300/07.21");
        AppDriver.key(-21);
        for (int i = 0; i < 3; i++)
            AppDriver.key(AppDriver.gameKey(Canvas.DOWN));
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
        AppDriver.restart();
        AppDriver.waitForScreen(ScreenId.LEFT_KEY_SETUP);
        AppDriver.key(-6);
        AppDriver.key(-7);
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
        OptionsTest.signIn("alice", "secret");
        AppDriver.screens().getPopupManager().close(true);
        AppDriver.menu(CommandEvent.MINIMIZE);
        // MicroEmulator ignores Display.setCurrent(null), the request to go to the background;
        // the program goes on signed in
        assertTrue(AppContext.getInstance().isOnline());
        assertFalse(AppContext.getInstance().isExiting());
    }
}
