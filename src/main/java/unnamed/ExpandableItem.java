package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import com.ralnerex.messenger.AppContext;

/**
 * A collapsible group: a title bar ("ex_panel_title_name", title left, count right) above its
 * items, which are laid out and focusable only while the group is expanded. Fire on the title,
 * or on the group itself when the group takes the focus, expands or collapses it.
 */
public class ExpandableItem extends ButtonComponent implements ActionHandler {

    private final TabBarItem titleItem;
    private final Vector items = new Vector();
    private boolean expanded;

    /**
     * @param expanded whether the group starts expanded
     * @param selectable true: the group itself takes the focus; false: its title bar does
     */
    public ExpandableItem(String id, String title, boolean expanded, boolean selectable, ActionHandler handler) {
        super(id, handler);
        this.expanded = expanded;
        setState(13);
        setFocusable(selectable);
        titleItem = new TabBarItem("ex_panel_title_name", title, "", this);
        titleItem.disableCentering(false);
        titleItem.disableBorder(false);
        titleItem.disableHighlight(false);
        titleItem.setFocusable(!selectable);
        super.addItem(titleItem);
    }

    public final boolean isExpanded() {
        return expanded;
    }

    /** Shows the number (for example of comments) at the right of the title bar. */
    public final void setCount(int count) {
        titleItem.setRightText(String.valueOf(count));
    }

    /** Adds an item below the title; it shows while the group is expanded. */
    public void addItem(Screen item) {
        items.addElement(item);
        if (expanded) {
            super.addItem(item);
        } else {
            item.setParent(this);
        }
    }

    public final void clearItems() {
        for (int i = 0; i < items.size(); i++) {
            super.removeItem((Screen) items.elementAt(i));
        }
        items.removeAllElements();
    }

    public void removeItem(Screen item) {
        items.removeElement(item);
        super.removeItem(item);
    }

    /** Expands or collapses the group and lays out the screen around it again. */
    public final void toggle() {
        expanded = !expanded;
        for (int i = 0; i < items.size(); i++) {
            Screen item = (Screen) items.elementAt(i);
            if (expanded) {
                super.addItem(item);
            } else {
                super.removeItem(item);
                item.setParent(this);
            }
        }
        relayout();
        for (Screen p = getParent(); p != null; p = p.getParent()) {
            p.relayout();
        }
        MessengerMainScreen main = AppContext.getInstance().getMainScreen();
        if (!expanded) {
            Screen focus = main.getFocusedItem();
            if (focus != null && focus != this && focus != titleItem && contains(focus)) {
                main.focusItem(isFocusable() ? (Screen) this : titleItem);
            }
        }
        main.updateSoftKeys();
    }

    /** Fire on the title bar toggles the group; other events go to the handler. */
    public final void dispatch(CommandEvent event) {
        if (event.getSource() == titleItem) {
            toggle();
        } else if (handler != null) {
            handler.dispatch(event);
        }
    }

    public boolean keyPressed(int keyCode, int action) {
        if (action == Canvas.FIRE && isFocusable()) {
            toggle();
            return false;
        }
        return true;
    }

    public void onPointerDrag(int x, int y, int type) {
        if (isFocusable() && y < titleItem.posY + titleItem.height) {
            if (type == 1) {
                AppContext.getInstance().getMainScreen().focusItem(this);
            } else if (type == 3) {
                toggle();
            }
            return;
        }
        super.onPointerDrag(x, y, type);
    }
}
