/*
 * One radio choice: its display text in a one-element array, the form drawRow takes, and its
 * submitted value.
 */
package unnamed;

final class RadioOption {
    private final String value;
    private final String[] labels;

    RadioOption(String label, String value) {
        this.labels = new String[]{label};
        this.value = value;
    }

    public final String[] getLabels() {
        return this.labels;
    }

    public final String getValue() {
        return this.value;
    }
}
