package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The modal layer of the main screen: a stack of popups of which only the top one is painted,
 * gets the keys and taps and sets the soft keys. A popup shown again under the same id replaces
 * the earlier one; closing the top one uncovers the one below.
 */
public final class PopupManager {
    private final MessengerMainScreen screen;
    private final Vector popups = new Vector();

    public PopupManager(MessengerMainScreen screen) {
        this.screen = screen;
    }

    public final void show(Popup popup) {
        for (int i = popups.size() - 1; i >= 0; i--) {
            Popup shown = (Popup) popups.elementAt(i);
            if (shown == popup || shown.getId() != null && shown.getId().equals(popup.getId())) {
                popups.removeElementAt(i);
            }
        }
        popup.onShown(this, AppCanvas.getElapsed());
        layout(popup);
        popups.addElement(popup);
        screen.updateSoftKeys();
    }

    /** Closes every popup (all) or only the top one. */
    public final void close(boolean all) {
        if (popups.isEmpty()) {
            return;
        }
        if (all) {
            popups.removeAllElements();
        } else {
            popups.removeElementAt(popups.size() - 1);
        }
        screen.updateSoftKeys();
    }

    /** Closes the given popup wherever it is in the stack. */
    public final void dismiss(Popup popup) {
        if (popups.removeElement(popup)) {
            screen.updateSoftKeys();
        }
    }

    public final boolean isShowing() {
        return !popups.isEmpty();
    }

    /** Lets the top popup set the soft keys; false if it leaves them to the screen. */
    public final boolean fillSoftKeys(CommandMap softKeys) {
        Popup top = top();
        return top != null && top.fillSoftKeys(softKeys);
    }

    /** Keys go to the top popup. Returns false when the key was consumed. */
    public final boolean handleKey(int keyCode, int action) {
        Popup top = top();
        return top == null || top.handleKey(keyCode, action);
    }

    /** Taps go to the top popup. Returns true when the tap was taken. */
    public final boolean handlePointer(int x, int y, int type) {
        Popup top = top();
        if (top == null) {
            return false;
        }
        if (top.isPassive()) {
            if (type == 1) {
                dismiss(top);
            }
            return false;
        }
        if (x >= top.posX && x < top.posX + top.width && y >= top.posY && y < top.posY + top.height) {
            top.onPointerDrag(x - top.posX, y - top.posY, type);
        }
        return true;
    }

    /** Closes timed-out popups, then paints the top one and an open soft-key menu over it. */
    public final void paint(Graphics g) {
        int now = AppCanvas.getElapsed();
        for (int i = popups.size() - 1; i >= 0; i--) {
            Popup popup = (Popup) popups.elementAt(i);
            if (popup.isExpired(now)) {
                dismiss(popup);
            }
        }
        Popup top = top();
        if (top != null) {
            g.setClip(0, 0, AppCanvas.getScreenWidth(), AppCanvas.getScreenHeight() - screen.getSoftKeys().getHeight());
            top.paint(g);
        }
        screen.getSoftKeys().paintMenu(g);
    }

    /** Fits the popups to a new screen size. */
    public final void relayout() {
        for (int i = 0; i < popups.size(); i++) {
            layout((Popup) popups.elementAt(i));
        }
    }

    private void layout(Popup popup) {
        popup.layoutIn(AppCanvas.getScreenWidth(), AppCanvas.getScreenHeight() - screen.getSoftKeys().getHeight());
    }

    private Popup top() {
        return popups.isEmpty() ? null : (Popup) popups.lastElement();
    }
}
