package unnamed;

import com.ralnerex.messenger.UiLayoutManager;

/**
 * Soft-key menu of the SETTINGS screen: Edit on an account, Select/Edit on other items, and
 * Back, or Quit while every account is disabled (the main screen would send the user back here).
 */
public final class SettingsMenu extends MenuBuilder {
    private final MessengerMainScreen screen;

    public SettingsMenu(MessengerMainScreen owner, MessengerMainScreen screen) {
        super(owner, null);
        this.screen = screen;
    }

    public final void refresh() {
        CommandMap softKeys = MessengerMainScreen.getSoftKeysOf(screen);
        Screen focus = MessengerMainScreen.getFocusOf(screen);
        AccountListManager accounts = MessengerMainScreen.getAccounts(screen);
        UiLayoutManager strings = UiLayoutManager.getInstance();
        if (accounts != null && focus instanceof TextItem && accounts.getSession((TextItem) focus) != null) {
            // Fire on an account item opens its editor (AccountListManager).
            softKeys.set(1, strings.getString("%TXT_EDIT%"), -1, null);
        } else {
            labelFocusedItem(focus);
        }
        if (MessengerMainScreen.getMessengerOf(screen).allAccountsDisabled()) {
            softKeys.set(2, strings.getString("%TXT_QUIT%"), CommandEvent.EXIT, null);
        } else {
            setBack(softKeys);
        }
    }
}
