package unnamed;

/**
 * Short info popup (toast): a text with an icon and OK (CommandEvent.NOTICE_OK). With a timeout
 * it closes by itself; set to close on any key, it leaves the soft keys, keys and taps to the
 * screen and just goes away on the first one.
 */
public final class ModalDialog extends Popup {
    private boolean closeOnKey;

    public ModalDialog(String id, String text, String iconName, ActionHandler handler, Object data,
            PopupManager owner) {
        super(id, handler, data);
        manager = owner;
        TextItem body = new TextItem("popup_text", text, null);
        body.setFocusable(false);
        body.setIcon(new AnimatedImage(iconName, 1));
        addItem(body);
        setButton(1, "%TXT_OK%", CommandEvent.NOTICE_OK);
    }

    public final void setCloseOnKey(boolean closeOnKey) {
        this.closeOnKey = closeOnKey;
    }

    final boolean fillSoftKeys(CommandMap softKeys) {
        return !closeOnKey && super.fillSoftKeys(softKeys);
    }

    final boolean handleKey(int keyCode, int action) {
        if (closeOnKey) {
            manager.dismiss(this);
            return true;
        }
        return super.handleKey(keyCode, action);
    }

    final boolean isPassive() {
        return closeOnKey;
    }
}
