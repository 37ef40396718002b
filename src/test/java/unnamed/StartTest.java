/*
 * Starts the app with a single account and checks that it opens on the sign-in screen with a
 * user-name field, a password field and soft keys.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsOnTheSignInScreenWithItsFields() throws Exception {
        AppDriver.start(new String[] { "alice:secret" });
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
        Screen form = AppDriver.screens().viewFor(ScreenId.SIGN_IN).getRootItem();
        assertTrue(form.findChild("username") instanceof TextInputItem);
        assertTrue(form.findChild("password") instanceof TextInputItem);
        assertNotNull(AppDriver.screens().getSoftKeys());
        assertEquals(ScreenId.SIGN_IN, AppDriver.screens().getCurrentScreen());
    }
}
