package unnamed;

/**
 * Soft-key menu of the OVERLAY screen: Select on the focused item and Back.
 */
public final class OverlayMenu extends MenuBuilder {
    private final MessengerMainScreen screen;

    public OverlayMenu(MessengerMainScreen owner, MessengerMainScreen screen) {
        super(owner, null);
        this.screen = screen;
    }

    public final void refresh() {
        labelFocusedItem(MessengerMainScreen.getFocusOf(screen));
        setBack(MessengerMainScreen.getSoftKeysOf(screen));
    }
}
