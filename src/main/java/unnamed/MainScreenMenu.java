package unnamed;

/**
 * Soft-key menu of the MAIN screen: built by the main screen for the shown panel (contacts,
 * chats, lifestream, emoticons, ...).
 */
public final class MainScreenMenu extends MenuBuilder {
    private final MessengerMainScreen screen;

    public MainScreenMenu(MessengerMainScreen owner, MessengerMainScreen screen) {
        super(owner, null);
        this.screen = screen;
    }

    public final void refresh() {
        MessengerMainScreen.dispatchMenu(screen, this);
    }

    /** On the quick texts, fire is the centre key: Insert, or Edit when opened from the settings. */
    protected final boolean firesCenter() {
        return screen.isContactsPanelShown("quicktexts");
    }
}
