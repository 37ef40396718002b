package unnamed;

public final class SoftKeyItem extends TextItem {

    public SoftKeyItem(String key, String text, ActionHandler handler) {
        super(key, text, handler);
    }

    /**
     * Only charCode 1 is acted on, and it is forwarded as handleKeyInput(-1, 8). All other input
     * is ignored.
     */
    public final void onKeyAction(int keyItem, int state, int charCode) {
        if(charCode == 1) {
            handleKeyInput(-1, 8);
            return;
        } else {
            return;
        }
    }
}
