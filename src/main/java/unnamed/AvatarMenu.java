package unnamed;

import com.ralnerex.messenger.UiLayoutManager;

/**
 * Soft-key menu of the AVATAR screen: Change while the picture can be changed (fire on it picks
 * a new one), and Back.
 */
public final class AvatarMenu extends MenuBuilder {
    private final MessengerMainScreen screen;

    public AvatarMenu(MessengerMainScreen owner, MessengerMainScreen screen) {
        super(owner, null);
        this.screen = screen;
    }

    public final void refresh() {
        CommandMap softKeys = MessengerMainScreen.getSoftKeysOf(screen);
        Screen focus = MessengerMainScreen.getFocusOf(screen);
        if (focus instanceof ContactAvatarItem && focus.isFocusable()) {
            softKeys.set(1, UiLayoutManager.getInstance().getString("%TXT_CHANGE%"), -1, null);
        } else {
            labelFocusedItem(focus);
        }
        setBack(softKeys);
    }
}
