package unnamed;

public final class SoftKeyItem extends TextItem {

    public SoftKeyItem(String key, String text, ActionHandler handler) {
        super(key, text, handler);
    }

    /**
     * Only charCode 1 is acted on, and it is forwarded as keyPressed(-1, 8). All other input
     * is ignored.
     */
    public final void onKeyAction(int keyItem, int state, int charCode) {
        if(charCode == 1) {
            keyPressed(-1, 8);
            return;
        } else {
            return;
        }
    }
}
