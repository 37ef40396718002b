package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Signing in while every account's sign-in is switched off shows the "all accounts disabled" dialog on the accounts tab. */
public class AllAccountsDisabledTest {

    @Test
    public void showsTheDialogOnTheAccountsTab() throws Exception {
        AppDriver.start(new String[] { "alice:secret" });
        AppDriver.server.setNativeNetwork("messenger");
        synchronized (AppDriver.server.store) {
            AppDriver.server.store.identity("MESSENGER", "alice").signin = false;
        }
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
        SignInTest.signIn("alice", "secret");
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return AccountsTest.popupText("all_accounts_disabled") != null;
            }
        });
        assertEquals(ScreenId.SETTINGS, AppDriver.screens().getCurrentScreen());
        assertTrue(AppDriver.screens().isSettingsPanelShown("settings_accounts_main"));
    }
}
