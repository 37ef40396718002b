package unnamed;

import java.util.Vector;

/**
 * Validator of the Editable fields: it remembers the fields changed while validation is on and,
 * when the focus leaves such a field, sends it to its handler as a changed item
 * (CommandEvent type 1) so that the final value is checked once.
 */
public final class FocusManager {

    /** Changed fields whose value has not been checked yet. */
    private static final Vector pending = new Vector();

    private FocusManager() {
    }

    /** A validating field changed its value. */
    public static void notifyChanged(Editable field) {
        if (!pending.contains(field)) {
            pending.addElement(field);
        }
    }

    /** The field is being edited again; its pending check is dropped until the next change. */
    public static void release(Editable field) {
        pending.removeElement(field);
    }

    /** The focus left the field: a pending change is sent to the field's handler for checking. */
    public static void hideKeyboard(Editable field) {
        if (pending.removeElement(field) && field instanceof Screen) {
            Screen item = (Screen) field;
            if (item.handler != null) {
                item.handler.dispatch(new CommandEvent(item, 1, null));
            }
        }
    }
}
