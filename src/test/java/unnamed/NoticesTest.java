/*
 * Checks what the gateway's update check and survey replies lead to, how the soft keys behave when
 * the JAD names its own key codes, and the out-of-memory alert. The JAD lines and the reply fields
 * are set before sign-in, which is when the client asks for them. Tests run in name order because
 * y_ and z_ raise out-of-memory handling and z_ ends the MIDlet, so both have to come last. The
 * menu helper is shared with KeySetupTest.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.AppMIDlet;

/**
 * What the stand-in's check and request_survey replies carry (J28), the out-of-memory alert's
 * commands, and soft-key codes from the JAD (J30): this run's JAD names -21 and -22.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NoticesTest {

    @BeforeClass
    public static void startApp() throws Exception {
        // Set before start, since the JAD is read at launch; with these lines -21 and -22 act as
        // the soft keys instead of the usual codes.
        AppDriver.jadLines = "ralneRex-Softkey-Left: -21\nralneRex-Softkey-Right: -22\n";
        AppDriver.start(new String[] { "alice:secret" });
        // The gateway exists only once AppDriver.start has run, and these fields only matter for
        // the replies sent after sign-in in b_.
        AppDriver.server.checkStatus = "1";
        AppDriver.server.checkMessage = "Version 2 is out";
        AppDriver.server.updateUrl = "http://get.example/messenger.jad";
        AppDriver.server.surveyUrl = "http://survey.example/1";
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
    }

    /**
     * Returns CommandMap's private menu field; callers treat null as a closed Options menu and
     * non-null as an open one.
     */
    static Object menu() throws Exception {
        Field f = CommandMap.class.getDeclaredField("menu");
        f.setAccessible(true);
        return f.get(AppDriver.screens().getSoftKeys());
    }

    @Test
    public void a_theSoftKeysAreTheJadsCodes() throws Exception {
        // With the JAD's codes in force, -6 is an ordinary key and must not open the menu.
        AppDriver.key(-6);
        assertNull(menu());
        AppDriver.key(-21);
        assertTrue(menu() != null);
        // The right soft key closes the menu that -21 opened.
        AppDriver.key(-22);
        assertNull(menu());
    }

    @Test
    public void b_theUpdateNoticeOpensTheNewVersionAndTheSurveyIsOpened() throws Exception {
        SignInTest.signIn("alice", "secret");
        AppDriver.waitForScreen(ScreenId.MAIN);
        // Waiting for the survey URL first means the replies after sign-in have been handled, so
        // both the tip and the update notice are in place.
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return AppDriver.openedUrls.contains("http://survey.example/1");
            }
        });
        // The tip is on top of the update notice, so it is dismissed first to reach the notice
        // underneath.
        AppDriver.screens().getPopupManager().dismiss(OptionsTest.waitPopup("dyk")); // the tip, over the notice
        assertEquals("Version 2 is out", OptionsTest.popupText("updatemessage"));
        assertTrue(AppContext.getInstance().isUpdateAvailable());
        // FIRE confirms the notice, which opens the update URL given by the gateway.
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE)); // OK
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return AppDriver.openedUrls.contains("http://get.example/messenger.jad");
            }
        });
    }

    /** Memory runs out while starting, before the messenger exists: the alert shows and startup ends. */
    @Test
    public void y_anOutOfMemoryBeforeTheMessengerExistsShowsTheAlert() throws Exception {
        // A canvas made here, not the app's own, stands for one still starting; its private state
        // field must read 1 after showOutOfMemory.
        AppCanvas starting = new AppCanvas();
        starting.showOutOfMemory();
        Field state = AppCanvas.class.getDeclaredField("state");
        state.setAccessible(true);
        assertEquals(1, state.getInt(starting));
        // Puts the app's canvas back on the display so that z_ starts from the running messenger
        // and not from this canvas's alert.
        AppDriver.display().setCurrent(AppContext.getInstance().getCanvas());
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return AppDriver.display().getCurrent() instanceof AppCanvas;
            }
        });
    }

    @Test
    public void z_theOutOfMemoryAlertsDownloadOpensThePreviousVersionAndEnds() throws Exception {
        // This time the app's own canvas runs out of memory, so the alert carries the commands of
        // a running messenger.
        AppContext.getInstance().getCanvas().showOutOfMemory();
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return AppDriver.display().getCurrent() instanceof Alert;
            }
        });
        // The alert's OK command is its Download entry.
        AppDriver.command(AppDriver.display().getCurrent(), Command.OK); // Download
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                // MicroEmulator drops the MIDlet's context once it has ended, so null here shows
                // that Download also shut the app down.
                return MIDletBridge.getMIDletContext(AppMIDlet.getInstance()) == null;
            }
        });
        // the host reports the opened URL on a thread of its own
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                // A result greater than 0 requires "reason=oom" to follow other text, such as the
                // URL's path, rather than open the string.
                return ((String) AppDriver.openedUrls.lastElement()).indexOf("reason=oom") > 0;
            }
        });
    }
}
