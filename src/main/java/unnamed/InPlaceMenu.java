package unnamed;

/**
 * Soft-key menu of the IN_PLACE screen: its options (Cancel) plus a centre label for the
 * focused item.
 */
public final class InPlaceMenu extends MenuBuilder {
    private final MessengerMainScreen screen;

    public InPlaceMenu(MessengerMainScreen owner, MessengerMainScreen screen, MenuOptions options) {
        super(owner, options);
        this.screen = screen;
    }

    public final void refresh() {
        super.refresh();
        if (MessengerMainScreen.getSoftKeysOf(screen).getCommand(1) == -1) {
            labelFocusedItem(MessengerMainScreen.getFocusOf(screen));
        }
    }
}
