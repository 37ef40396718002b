package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.UiLayoutManager;

/** The "lifestream" tab of a profile whose only account has no feed: the promo panel, whose button adds one. */
public class FeedPromoTest {

    @Test
    public void anAccountWithoutAFeedGetsThePromoPanel() throws Exception {
        AppDriver.start(new String[] { "alice:secret", "carol:c" });
        synchronized (AppDriver.server.store) {
            // carol's only account is on ICQ: her name on the native network belongs to someone else
            AppDriver.server.store.register("MESSENGER", "carol", "c").owner = AppDriver.server.store.master("alice");
            AppDriver.server.store.register("ICQ", "carol", "c").owner = AppDriver.server.store.master("carol");
        }
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
        SignInTest.signIn("carol", "c");
        AppDriver.waitForScreen(ScreenId.MAIN);
        AppDriver.waitFor(() -> AppDriver.screens().getChatContainer().findTab("lifestream") != null);
        assertEquals("[icq:carol]", AppContext.getInstance().getAccounts().toString());
        for (int i = 0; i < 5 && !AppDriver.screens().isLifestreamActive(); i++)
            AppDriver.key(AppDriver.gameKey(Canvas.RIGHT));
        AppDriver.waitFor(() -> AppDriver.screens().isLifestreamPanelShown("lifestream_promo"));
        TextItem title = (TextItem) AppDriver.screens().findContactsItem("lifestream_promo").findChild("promo_title");
        assertEquals(UiLayoutManager.getInstance().getString("%TXT_PROMO_TITLE_1%"), title.getText());
        AppDriver.focus("promo_btn");
        AppDriver.key(AppDriver.gameKey(Canvas.FIRE));       // Add account
        AppDriver.waitForScreen(ScreenId.PROVIDER_LIST);
    }
}
