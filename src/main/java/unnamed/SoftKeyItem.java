package unnamed;

import javax.microedition.lcdui.Canvas;

public final class SoftKeyItem extends TextItem {

    public SoftKeyItem(String key, String text, ActionHandler handler) {
        super(key, text, handler);
    }

    /**
     * Only charCode 1 is acted on, and it is forwarded as a fire key press. All other input
     * is ignored.
     */
    public final void onKeyAction(int keyItem, int state, int charCode) {
        if(charCode == 1) {
            keyPressed(-1, Canvas.FIRE);
            return;
        } else {
            return;
        }
    }
}
