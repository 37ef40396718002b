/*
 * Drives the first-run language chooser on a phone whose locale has no built-in strings, against
 * the gateway's language directory. The tests run in name order and depend on it: a_ has the
 * gateway serve a cut-down file that must be rejected, then restores the full directory so that b_
 * can download the real one. b_ checks that the download reaches the screens built before it and
 * that the choice is kept over a restart. The static helpers read private fields by reflection and
 * are shared with NoticesTest, OptionsTest and SettingsTest.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.Credentials;
import com.ralnerex.messenger.UiLayoutManager;

/**
 * Language download (J22) on a phone whose language (de-DE) is not built in: the first-run screen
 * lists the stand-in's matrix.php; OK downloads the chosen file under the LOADING bar.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageTest {

    @BeforeClass
    public static void startApp() throws Exception {
        // The locale must be set before start, because the app reads it at launch to decide that
        // the chooser (CONFIRM_CHANGE) comes before the sign-in screen.
        System.setProperty("microedition.locale", "de-DE");
        AppDriver.start(new String[] { "alice:secret" });
        AppDriver.waitForScreen(ScreenId.CONFIRM_CHANGE);
    }

    /**
     * The chooser is the child named "language" of the CONFIRM_CHANGE root; the cast fails at once
     * if that view is laid out differently.
     */
    static DropDownItem languages() {
        return (DropDownItem) AppDriver.screens().viewFor(ScreenId.CONFIRM_CHANGE).getRootItem().findChild("language");
    }

    /**
     * Reads CommandMap's private labels array directly, so a slot past its length throws
     * ArrayIndexOutOfBoundsException rather than returning null.
     */
    static String softKey(int slot) throws Exception {
        Field f = CommandMap.class.getDeclaredField("labels");
        f.setAccessible(true);
        return ((String[]) f.get(AppDriver.screens().getSoftKeys()))[slot];
    }

    /**
     * The last element of PopupManager's private popups Vector is taken as the popup on top; an
     * empty Vector gives null, which callers such as OptionsTest.waitPopup poll on.
     */
    static Popup topPopup() throws Exception {
        Field f = PopupManager.class.getDeclaredField("popups");
        f.setAccessible(true);
        Vector popups = (Vector) f.get(AppDriver.screens().getPopupManager());
        return popups.isEmpty() ? null : (Popup) popups.lastElement();
    }

    @Test
    public void a_aFileWithTooFewEntriesIsNotTakenAndTheFailureIsShown() throws Exception {
        // A copy holding only the first 20 lines of the German file, served from a temporary
        // directory, so the client receives a file with too few entries.
        File dir = Files.createTempDirectory("languages").toFile();
        List<String> lines = Files.readAllLines(new File("stubs/languages/de_DE.txt").toPath());
        Files.write(new File(dir, "de_DE.txt").toPath(), lines.subList(0, 20));
        AppDriver.server.setLanguages(dir);
        // the phone's language is preselected
        assertEquals("Deutsch", AppContext.getInstance().getLanguageLoader().getKeys()
                .elementAt(languages().getOptionList().getSelectedIndex()));
        // The left soft key confirms the preselected entry and starts the download.
        AppDriver.key(-6); // OK
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
        // The failure popup may come after the sign-in screen is up, so the test polls for it
        // instead of checking once.
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return AppDriver.screens().getPopupManager().isShowing();
            }
        });
        assertEquals(UiLayoutManager.getInstance().getString("%TXT_LANG_FAILED%"),
                ((TextItem) topPopup().findChild("popup_text")).getText());
        // Neither a language preference nor a language.txt record may be left behind by the
        // rejected file.
        assertNull(AppContext.getInstance().getPreferences().getLanguage());
        assertNull(Credentials.loadData("language.txt"));
        // Restoring the full directory here is what lets b_ download a complete file; the popup is
        // closed so that b_ starts with no popup open.
        AppDriver.server.setLanguages(new File("stubs/languages"));
        AppDriver.screens().getPopupManager().close(true);
    }

    @Test
    public void b_theChosenLanguageIsDownloadedShownAndKeptAfterARestart() throws Exception {
        // still a first run: the chooser comes again
        SettingsTest.quit();
        // No language was saved, so the restarted app treats this as a first run again.
        AppDriver.restart();
        AppDriver.waitForScreen(ScreenId.CONFIRM_CHANGE);
        assertEquals(2, languages().getOptionList().getChildren().size());
        // the LOADING bar of the screens built at start (the download builds them again)
        ProgressPanel loading = (ProgressPanel) AppDriver.screens().viewFor(ScreenId.LOADING).getRootItem();
        AppDriver.key(-6);
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
        // The bar's private progress field is read directly; 100 shows the download's bar ran to
        // its end.
        Field progress = ProgressBarItem.class.getDeclaredField("progress");
        progress.setAccessible(true);
        assertEquals(100, progress.getInt(loading.getProgressBar()));
        assertEquals("de_DE", AppContext.getInstance().getPreferences().getLanguage());
        assertTrue(Credentials.loadData("language.txt").length > 0);
        assertEquals("Anmelden", UiLayoutManager.getInstance().getString("%TXT_SIGNIN%"));
        // the screens built before the download show the new strings too
        assertEquals("Optionen", softKey(0));
        assertEquals("Anmelden", softKey(1));
        // The Settings screen is needed to see the third soft-key label.
        SettingsTest.signInAndOpenSettings();
        assertEquals("Zurück", softKey(2));
        assertEquals("Kontakte", ((TabPage) ((ItemContainer) AppDriver.screens().viewFor(ScreenId.MAIN).getRootItem())
                .findTab("contactstree")).getTitle());

        // after a restart: no chooser, the sign-in screen in German
        SettingsTest.quit();
        // With de_DE saved, the restart skips the chooser and goes straight to sign-in.
        AppDriver.restart();
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
        assertEquals("Optionen", softKey(0));
        assertEquals("Anmelden", softKey(1));
    }
}
