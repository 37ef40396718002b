package unnamed;

import com.ralnerex.messenger.UiLayoutManager;

/**
 * The soft-key menu of one screen (the "painter" of its ScreenState): on refresh it puts its
 * MenuOptions into the main screen's soft-key bar. Subclasses build the menu from the screen state.
 */
public class MenuBuilder {
    protected final MessengerMainScreen owner;
    private final MenuOptions options;

    public MenuBuilder(MessengerMainScreen owner, MenuOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public void refresh() {
        if (options != null) {
            options.applyTo(owner.getSoftKeys());
        }
    }

    public final boolean hasCenterCommand() {
        return options != null ? options.hasCenterCommand() : firesCenter();
    }

    /** For a menu built on refresh: whether fire triggers the centre command it has set. */
    protected boolean firesCenter() {
        return false;
    }

    /** The centre key of the menu's options, or a label for what fire does on the focused item. */
    public final void useDefaultCenter() {
        if (options == null || !options.applyCenter(owner.getSoftKeys())) {
            labelFocusedItem(MessengerMainScreen.getFocusOf(owner));
        }
    }

    /** Sets the centre label (without a command) to what fire does on the given item. */
    protected final void labelFocusedItem(Screen focus) {
        if (focus == null || !focus.isFocusable()) {
            return;
        }
        String key = "%TXT_SELECT%";
        if (focus instanceof TextInputItem && ((TextInputItem) focus).isEditable()) {
            key = "%TXT_EDIT%";
        } else if (focus instanceof CheckBoxItem && ((CheckBoxItem) focus).isChecked()) {
            key = "%TXT_UNSELECT%";
        }
        owner.getSoftKeys().set(1, UiLayoutManager.getInstance().getString(key), -1, null);
    }

    /** Sets the right key to Back (CommandEvent.BACK). */
    protected final void setBack(CommandMap softKeys) {
        softKeys.set(2, UiLayoutManager.getInstance().getString("%TXT_BACK%"), CommandEvent.BACK, null);
    }
}
