package unnamed;

/**
 * Soft-key menu of the CUSTOM screen (a page built from the layout): Select on the focused
 * item and Back.
 */
public final class CustomScreenMenu extends MenuBuilder {
    private final MessengerMainScreen screen;

    public CustomScreenMenu(MessengerMainScreen owner, MessengerMainScreen screen) {
        super(owner, null);
        this.screen = screen;
    }

    public final void refresh() {
        labelFocusedItem(MessengerMainScreen.getFocusOf(screen));
        setBack(MessengerMainScreen.getSoftKeysOf(screen));
    }
}
