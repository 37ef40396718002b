/*
 * Drives the general settings through key presses: it signs in, opens Settings, and changes two
 * drop-downs, three check boxes and the sound slider. It then checks that Back has stored them in
 * Preferences and applied the theme and the offline filter. After quitting and restarting the
 * program, it signs in again and reads the same values back from the Settings widgets.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.Preferences;
import com.ralnerex.messenger.UiLayoutManager;

/** General settings (J21): changed on the Settings screen, saved by Back, applied at once and after a restart. */
public class SettingsTest {

    @BeforeClass
    public static void startApp() throws Exception {
        AppDriver.start(new String[] { "alice:secret" });
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
    }

    /**
     * FIRE's effect depends on the focused item: it opens or closes a drop-down, toggles a check
     * box, or signs in on the sign-in screen.
     */
    static void fire() throws Exception {
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));
    }

    /**
     * FIRE in the password field submits the sign-in, and the right soft key (-7) on the main
     * screen opens Settings.
     */
    static void signInAndOpenSettings() throws Exception {
        AppDriver.type("username", "alice");
        AppDriver.type("password", "secret");
        fire();
        AppDriver.waitForScreen(ScreenId.MAIN);
        AppDriver.key(-7);
        AppDriver.waitForScreen(ScreenId.SETTINGS);
    }

    /** Opens a drop-down, moves down the given number of options and closes it on the new one. */
    static void pick(String name, int downs) throws Exception {
        AppDriver.focus(name);
        fire();
        // Moves from the current option, so the final index is the start index plus downs; the
        // test expects 2 for customColor and 1 for sortby.
        for (int i = 0; i < downs; i++)
            AppDriver.key(AppDriver.gameKey(Canvas.DOWN));
        fire();
    }

    static int selected(String name) {
        // Reads the widget inside the settings_general_main container rather than Preferences, so
        // after the restart it checks what the screen actually loaded.
        return ((DropDownItem) AppDriver.screens().findItemByName("settings_general_main").findChild(name)).getOptionList().getSelectedIndex();
    }

    static boolean checked(String name) {
        return ((CheckBoxItem) AppDriver.screens().findItemByName("settings_general_main").findChild(name)).isChecked();
    }

    /** Quit on the main screen (after Back from settings) signs out. */
    static void signOut() throws Exception {
        // Closes any open popup first, so the following key presses reach the screen underneath.
        AppDriver.screens().getPopupManager().close(true);
        if (AppDriver.screens().getCurrentScreen() == ScreenId.SETTINGS) {
            AppDriver.key(-7);
            AppDriver.waitForScreen(ScreenId.MAIN);
        }
        // The left soft key (-6) is Exit only when that command is bound to it; otherwise Exit is
        // chosen from the Options menu.
        if (AppDriver.screens().getSoftKeys().getCommand(0) == CommandEvent.EXIT)
            AppDriver.key(-6);
        else
            AppDriver.menu(CommandEvent.EXIT);
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
    }

    /** Signs out if signed in; Exit on the sign-in screen ends the program. */
    static void quit() throws Exception {
        if (AppDriver.screens().getCurrentScreen() != ScreenId.SIGN_IN)
            signOut();
        // Only reached on the sign-in screen, where Exit ends the program instead of signing out.
        AppDriver.menu(CommandEvent.EXIT);
    }

    @Test
    public void settingsAreSavedAppliedAtOnceAndKeptAfterARestart() throws Exception {
        signInAndOpenSettings();
        pick("customColor", 2);
        pick("sortby", 1);
        AppDriver.focus("hideoffline");
        fire();
        AppDriver.focus("directTextInput");
        fire();
        AppDriver.focus("sound");
        // Two steps to the right on the slider; the stored level is expected to be 7 afterwards.
        AppDriver.key(AppDriver.gameKey(Canvas.RIGHT));
        AppDriver.key(AppDriver.gameKey(Canvas.RIGHT));
        AppDriver.focus("showdyk");
        fire();
        // Back from Settings is what saves and applies the changes, so the Preferences checks must
        // come after it.
        AppDriver.key(-7);
        AppDriver.waitForScreen(ScreenId.MAIN);

        Preferences prefs = AppContext.getInstance().getPreferences();
        assertEquals(2, prefs.getCustomColor());
        assertEquals(2, UiLayoutManager.getInstance().getThemeIndex());
        assertEquals(1, prefs.getSortBy());
        assertTrue(prefs.isHideOffline() && AppDriver.screens().getContactsTree().isHidingOffline());
        assertTrue(prefs.isDirectTextInput());
        assertEquals(7, prefs.getSoundLevel());
        assertFalse(prefs.isShowDidYouKnow());

        quit();
        // The restart is valid only after quit, which has signed out and exited, so the values
        // seen next must come from storage.
        AppDriver.restart();
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
        signInAndOpenSettings();
        assertEquals(2, selected("customColor"));
        assertEquals(1, selected("sortby"));
        assertTrue(checked("hideoffline") && checked("directTextInput") && !checked("showdyk"));
        assertEquals(7, ((StepSlider) AppDriver.screens().findItemByName("settings_general_main").findChild("sound")).getSelectedStep());
        // The contacts tree must hide offline contacts again after the restart, not only store the
        // setting.
        assertTrue(AppDriver.screens().getContactsTree().isHidingOffline());
    }
}
