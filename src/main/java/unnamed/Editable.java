package unnamed;

/**
 * An input widget whose value can be validated: with validating on it reports every change to
 * the validator (FocusManager), which has the value checked once the focus leaves the field.
 */
public interface Editable {

    /** Turns validation of this field on or off (the layout's "validate" attribute). */
    void setValidating(boolean validating);

    /** True while validation is on, so changes and focus loss are reported. */
    boolean isEditing();
}
