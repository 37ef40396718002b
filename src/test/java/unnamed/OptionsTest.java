/*
 * Covers what a signed-in contact list offers: ad banners, the Options menu's SMS invite and Help,
 * the tip popup, the key sequences that reveal diagnostics, and prompts the server pushes to a
 * session. The methods run in name order and share one session: a_ signs in and out as the paid
 * user carol, and b_ signs in as alice, who stays signed in for every later test. Popup helpers
 * (waitPopup, popupText, signIn) are used by the other test classes too. Server state is only
 * changed while holding the store's monitor, which the gateway's threads share.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.UiLayoutManager;

/**
 * The contact list's banner (J26), its Options menu (SMS invite J27, Help/About J28), the
 * "did you know" tip (J28), the hidden diagnostics (J31) and the prompts the server pushes (J32).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    /** Told about the banners of the logout slot (1). */
    static final Vector logoutBanners = new Vector();

    /**
     * Carol is marked paid before anyone signs in, under the store lock, so her sign-in reply
     * already carries the paid flag.
     */
    @BeforeClass
    public static void startApp() throws Exception {
        AppDriver.start(new String[] { "alice:secret", "carol:pw" });
        synchronized (AppDriver.server.store) {
            AppDriver.server.store.master("carol").paid = true;
        }
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
        // The observer is registered on banner slot 1 only, which b_ uses to show that slot 0's
        // banner reaches no one else.
        AppContext.getInstance().getBannerManager().addObserver(new BannerObserver() {
            public void onBannerChanged(Banner banner) {
                logoutBanners.addElement(banner);
            }

            public void onVisibilityChanged(boolean visible) {
            }
        }, 1);
    }

    static void fire() throws Exception {
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
    }

    /**
     * Polls until the topmost popup has this id; reflection errors are rethrown as AssertionError
     * because holds() cannot throw checked exceptions.
     */
    static Popup waitPopup(final String id) throws Exception {
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                try {
                    return LanguageTest.topPopup() != null && id.equals(LanguageTest.topPopup().getId());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        return LanguageTest.topPopup();
    }

    /**
     * The popup's text lives in its child named "popup_text"; waiting for the popup first keeps
     * this from reading a null.
     */
    static String popupText(String id) throws Exception {
        return ((TextItem) waitPopup(id).findChild("popup_text")).getText();
    }

    static void signIn(String user, String password) throws Exception {
        SignInTest.signIn(user, password);
        AppDriver.waitForScreen(ScreenId.MAIN);
    }

    @Test
    public void a_aPaidAccountGetsNoBanner() throws Exception {
        // Runs first so that carol's paid session is over before alice's banners are checked.
        signIn("carol", "pw");
        // A fixed pause gives any banner request time to arrive; there is no event to wait on for
        // something that should not happen.
        Thread.sleep(2000);
        assertNull(AppContext.getInstance().getBannerManager().getBanner(0));
        assertFalse(AppDriver.screens().getContactsTree().getSelectedNode() instanceof AdItem);
        // the sign-in reply's e_paid turns banner refreshing off, so none is asked for
        java.lang.reflect.Field enabled = BannerManager.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        assertFalse(enabled.getBoolean(AppContext.getInstance().getBannerManager()));
        // Signing out leaves the sign-in screen for b_, which signs in as alice.
        SettingsTest.signOut();
    }

    @Test
    public void b_theBannerIsShownAndVisitOpensItsLink() throws Exception {
        signIn("alice", "secret");
        // the tip asked for at sign-in ("showdyk" is on), from the stand-in's list
        assertTrue(popupText("dyk").length() > 0);
        // Closing the tip lets the contact list take focus, where the banner item becomes the
        // selected node.
        AppDriver.screens().getPopupManager().close(true);
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return AppDriver.screens().getContactsTree().getSelectedNode() instanceof AdItem;
            }
        });
        AdItem ad = (AdItem) AppDriver.screens().getContactsTree().getSelectedNode();
        assertSame(AppContext.getInstance().getBannerManager().getBanner(0), ad.getBanner());
        // Slot 1 of the soft keys holds the command FIRE triggers, so VISIT_AD there means FIRE
        // opens the ad.
        assertEquals(CommandEvent.VISIT_AD, AppDriver.screens().getSoftKeys().getCommand(1));
        fire();
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return AppDriver.openedUrls.contains(ad.getBanner().getLink());
            }
        });
        assertTrue(ad.getBanner().getLink().startsWith("http://ads.example/"));
        // the logout area's banner (slot 1) goes to the observers of slot 1 only
        assertTrue(logoutBanners.contains(AppContext.getInstance().getBannerManager().getBanner(1)));
        assertFalse(logoutBanners.contains(ad.getBanner()));
    }

    @Test
    public void c_smsAFriendSendsTheInviteThroughTheDevice() throws Exception {
        // Each element of SENT is a String[] of address and text, as read below.
        Vector sent = org.microemu.cldc.sms.Connection.SENT;
        AppDriver.menu(CommandEvent.SMS_A_FRIEND);
        assertTrue(AppDriver.screens().isContactsPanelShown("send_sms"));
        // without a number nothing is sent
        AppDriver.key(-6);
        assertEquals(UiLayoutManager.getInstance().getString("%TXT_INVALIDENTRY%"), popupText("sms"));
        AppDriver.screens().getPopupManager().close(true);
        AppDriver.type("number", "+4917012345");
        AppDriver.key(-6); // Send
        assertEquals(UiLayoutManager.getInstance().getString("%TXT_SMS_SENT%"), popupText("sms"));
        // Exactly one, because the first attempt with no number sent nothing.
        assertEquals(1, sent.size());
        String[] sms = (String[]) sent.elementAt(0);
        assertEquals("sms://+4917012345", sms[0]);
        assertEquals(UiLayoutManager.getInstance().getString("%TXT_SMS_INVITE%"), sms[1]);
        assertTrue(AppDriver.screens().isContactsPanelShown("contactstree_main"));
        AppDriver.screens().getPopupManager().close(true);
    }

    @Test
    public void d_helpShowsTheAboutPanelWhosePoundKeysShowTheConnection() throws Exception {
        AppDriver.menu(CommandEvent.HELP);
        assertTrue(AppDriver.screens().isSettingsPanelShown("aboutpanel"));
        TextItem text = (TextItem) AppDriver.screens().findItemByName("aboutpanel").findChild("text");
        String about = text.getText();
        // Three pound presses add the connection lines to the About text and three more take them
        // off, giving back the exact text read before.
        for (int i = 0; i < 3; i++)
            AppDriver.key(Canvas.KEY_POUND);
        assertEquals(about + "\n\nConnection: SOCKET\nServer: 127.0.0.1:" + AppDriver.server.socketPort(), text.getText());
        for (int i = 0; i < 3; i++)
            AppDriver.key(Canvas.KEY_POUND);
        assertEquals(about, text.getText());
        AppDriver.key(-7);
        AppDriver.waitForScreen(ScreenId.MAIN);
    }

    @Test
    public void e_poundKeysShowTheLogOverlayAndTheLogAlert() throws Exception {
        // The keys #, 5, 6, 4, # toggle the log overlay on and then off; ending the same keys with
        // * opens the log alert instead.
        int[] overlay = { Canvas.KEY_POUND, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM4, Canvas.KEY_POUND };
        for (int i = 0; i < overlay.length; i++)
            AppDriver.key(overlay[i]);
        assertTrue(AppCanvas.areLogsVisible());
        for (int i = 0; i < overlay.length; i++)
            AppDriver.key(overlay[i]);
        assertFalse(AppCanvas.areLogsVisible());
        // Only the last key differs, so the first four presses still build the same sequence.
        overlay[4] = Canvas.KEY_STAR;
        for (int i = 0; i < overlay.length; i++)
            AppDriver.key(overlay[i]);
        Alert alert = (Alert) AppDriver.display().getCurrent();
        assertEquals("##LOGS##", alert.getTitle());
        assertTrue(alert.getString().length() > 0);
        AppDriver.command(alert, Command.BACK);
        AppDriver.waitForScreen(ScreenId.MAIN);
    }

    @Test
    public void f_theServerAsksToConnectAnAccountAgainOrTellsOfAnOAuthError() throws Exception {
        // Pushes a message of type 39 to alice's live session with status 200; the client answers
        // with a prompt whose data is alice's account.
        synchronized (AppDriver.server.store) {
            AppDriver.server.store.toMaster(AppDriver.server.store.master("alice").session, 39, "status", "200",
                    "user", "alice", "service", "MESSENGER");
        }
        Popup prompt = waitPopup("fbConnectRequired");
        final Account account = AppContext.getInstance().findAccount("alice", com.ralnerex.messenger.Network.NATIVE);
        assertSame(account, prompt.getData());
        // A short sleep lets the account change state before its state is read.
        AppDriver.key(-6); // Yes: the account signs in again through the service account
        Thread.sleep(500);
        assertEquals(2, account.getState());
        synchronized (AppDriver.server.store) {
            // The same push with status 401 brings the OAuth error popup instead.
            AppDriver.server.store.toMaster(AppDriver.server.store.master("alice").session, 39, "status", "401",
                    "user", "alice", "service", "MESSENGER");
        }
        assertEquals(UiLayoutManager.getInstance().getString("%TXT_OAUTH_FAILED%"), popupText("oauth_error"));
        AppDriver.screens().getPopupManager().close(true);
    }
}
