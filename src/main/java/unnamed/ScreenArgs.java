package unnamed;

import javax.microedition.lcdui.Canvas;

import com.ralnerex.messenger.AppContext;

/**
 * Key listener of the first-run language screen (ScreenId.CONFIRM_CHANGE): the digit keys 1..9
 * pick the language at that position in its "language" drop-down; other keys go on as usual.
 */
public final class ScreenArgs implements KeyListener {

    public final boolean handleKey(int key) {
        if (key < Canvas.KEY_NUM1 || key > Canvas.KEY_NUM9) {
            return true;
        }
        Screen root = AppContext.getInstance().getMainScreen().viewFor(ScreenId.CONFIRM_CHANGE).getRootItem();
        Screen item = root != null ? root.findChild("language") : null;
        int index = key - Canvas.KEY_NUM1;
        if (item instanceof DropDownItem && index < ((DropDownItem) item).getOptionList().getChildren().size()) {
            ((DropDownItem) item).selectIndex(index);
            ((DropDownItem) item).notifyChange();
            return false;
        }
        return true;
    }
}
