package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.StringParser;
import com.ralnerex.messenger.UiLayoutManager;

/**
 * Tab control ("tabcontrol"): a header row with the short titles of its TabPage tabs and, below it,
 * the selected tab, which is its only attached child. Left and right (or a tap on a title) switch
 * tabs; the focus moves into the tab shown. Unread chat tabs are drawn in orange.
 */
public class ItemContainer extends ButtonComponent {

    private final Vector tabs = new Vector();
    private TabPage selected;

    public ItemContainer(String id, ActionHandler handler) {
        super(id, handler);
        setState(11);
    }

    public final void addTab(TabPage tab) {
        if (!tabs.contains(tab)) {
            tabs.addElement(tab);
        }
        if (selected == null) {
            selectTab(tab);
        }
    }

    /** Puts the tab at the position (-1: at the end), moving it there if it is already a tab. */
    public final void insertTab(TabPage tab, int pos) {
        tabs.removeElement(tab);
        if (pos < 0 || pos > tabs.size()) {
            pos = tabs.size();
        }
        tabs.insertElementAt(tab, pos);
        if (selected == null) {
            selectTab(tab);
        }
    }

    /** Removes the tab; if it was shown, its neighbour is shown instead. */
    public final void removeTab(TabPage tab) {
        int index = tabs.indexOf(tab);
        if (index < 0) {
            return;
        }
        tabs.removeElementAt(index);
        if (tab == selected) {
            if (tabs.isEmpty()) {
                selected = null;
                clear();
            } else {
                show((TabPage) tabs.elementAt(index > 0 ? index - 1 : 0), tab);
            }
        }
    }

    /** Drops every tab. */
    public final void reset() {
        tabs.removeAllElements();
        selected = null;
        clear();
    }

    /** Shows the tab. */
    public final void selectTab(TabPage tab) {
        if (tab != null && tab != selected && tabs.contains(tab)) {
            show(tab, selected);
        }
    }

    /**
     * Attaches the tab in place of the one shown. If the focus was inside the old tab, the old
     * tab remembers it and the focus moves to the new tab's remembered or first focusable item.
     */
    private void show(TabPage tab, TabPage old) {
        AppContext app = AppContext.getInstance();
        MessengerMainScreen main = app != null ? app.getMainScreen() : null;
        Screen focus = main != null ? main.getFocusedItem() : null;
        boolean moveFocus = focus != null && old != null && old.contains(focus);
        if (moveFocus) {
            old.setFocusedItem(focus);
        }
        selected = tab;
        clear();
        addItem(tab);
        tab.setUnread(false);
        relayout();
        if (moveFocus) {
            Screen target = tab.getFocusedItem();
            if (target == null || !tab.contains(target) || !target.isVisible() || !target.isFocusable()) {
                target = firstFocusable(tab);
            }
            if (target != null) {
                main.focusItem(target);
            }
        }
    }

    private static Screen firstFocusable(Screen root) {
        Screen item = root;
        while (true) {
            Screen next = item.nextFocusable(false);
            if (next == item || next == null || !root.contains(next)) {
                return root.isFocusable() ? root : null;
            }
            if (next.isVisible() && next.isFocusable()) {
                return next;
            }
            item = next;
        }
    }

    public final TabPage getSelectedTab() {
        return selected;
    }

    public final int getSelectedIndex() {
        return tabs.indexOf(selected);
    }

    /** The tabs, in header order. */
    public final Vector getTabs() {
        return tabs;
    }

    public final TabPage findTab(String name) {
        for (int i = 0; i < tabs.size(); i++) {
            TabPage tab = (TabPage) tabs.elementAt(i);
            if (name.equals(tab.getName())) {
                return tab;
            }
        }
        return null;
    }

    /** Finds an item by name inside any tab, also in the panels a TabContainer does not show. */
    public final Screen findItem(String name) {
        for (int i = 0; i < tabs.size(); i++) {
            TabPage tab = (TabPage) tabs.elementAt(i);
            Screen item = tab.findChild(name);
            if (item == null && tab instanceof TabContainer) {
                item = ((TabContainer) tab).findItemByKey(name);
            }
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    public final int getHeaderHeight() {
        return layout.getLineHeight(1) + 6;
    }

    /** The inner width of the tab shown. */
    public final int getContentWidth() {
        return selected != null ? selected.viewWidth : viewWidth;
    }

    /** The selected tab fills the area below the header. */
    public void relayout() {
        if (selected != null && !tabs.contains(selected)) {
            // removed through getTabs()
            TabPage old = selected;
            selected = null;
            clear();
            if (!tabs.isEmpty()) {
                show((TabPage) tabs.firstElement(), old);
                return;
            }
        }
        int header = getHeaderHeight();
        if (selected != null) {
            selected.setX(insetX);
            selected.setY(insetY + header);
            selected.setWidth(viewWidth);
            selected.setMaxHeight(viewHeight - header);
            selected.relayout();
        }
        contentHeight = viewHeight;
        scrollOffset = 0;
    }

    /** Left and right switch to the neighbouring tab, wrapping around. */
    public boolean keyPressed(int keyCode, int action) {
        if ((action == Canvas.LEFT || action == Canvas.RIGHT) && tabs.size() > 1) {
            int count = tabs.size();
            int index = tabs.indexOf(selected);
            index = (index + (action == Canvas.LEFT ? count - 1 : 1)) % count;
            show((TabPage) tabs.elementAt(index), selected);
            return false;
        }
        return true;
    }

    /** A tap on a title shows that tab; other pointer events go to the tab shown. */
    public void onPointerDrag(int x, int y, int type) {
        if (y < insetY + getHeaderHeight()) {
            if (type == 3) {
                int[] xs = titlePositions();
                for (int i = 0; i < tabs.size(); i++) {
                    if (x >= xs[i] && x < xs[i + 1]) {
                        show((TabPage) tabs.elementAt(i), selected);
                        break;
                    }
                }
            }
            return;
        }
        super.onPointerDrag(x, y, type);
    }

    private Object[] titleRow(TabPage tab) {
        return new StringParser(tab.getShortTitle(), Network.DEFAULT).parseAll(true);
    }

    /**
     * Left edges of the titles (relative to this widget) and, last, the right edge of the final
     * one. The row is shifted left when needed so that the selected title is visible.
     */
    private int[] titlePositions() {
        int[] xs = new int[tabs.size() + 1];
        int x = 0;
        for (int i = 0; i < tabs.size(); i++) {
            xs[i] = x;
            x += layout.measureTotalWidth(titleRow((TabPage) tabs.elementAt(i)), 1) + 12;
        }
        xs[tabs.size()] = x;
        int index = tabs.indexOf(selected);
        int shift = 0;
        if (index >= 0 && xs[index + 1] > viewWidth) {
            shift = xs[index + 1] - viewWidth;
        }
        for (int i = 0; i < xs.length; i++) {
            xs[i] += insetX - shift;
        }
        return xs;
    }

    public void paintButton(Graphics g) {
        super.paintButton(g);
        int header = getHeaderHeight();
        int[] xs = titlePositions();
        int top = posY + insetY;
        g.setColor(ColorUtil.pickColor(UiLayoutManager.paletteOcean));
        g.drawLine(posX, top + header - 1, posX + width, top + header - 1);
        for (int i = 0; i < tabs.size(); i++) {
            TabPage tab = (TabPage) tabs.elementAt(i);
            int x = posX + xs[i];
            int w = xs[i + 1] - xs[i];
            if (x + w < posX || x > posX + width) {
                continue;
            }
            int color;
            if (tab == selected) {
                g.setColor(0xFFFFFF);
                g.fillRect(x + 1, top + 2, w - 2, header - 2);
                g.setColor(ColorUtil.pickColor(UiLayoutManager.paletteOcean));
                g.drawRect(x + 1, top + 2, w - 3, header - 2);
                color = 0x000000;
            } else {
                color = tab.isUnread() ? 0xF06000 : 0x666666;
            }
            layout.setTextColor(color);
            layout.drawRow(g, titleRow(tab), x + 6, top + 4, false, false, tab == selected ? 1 : 0);
        }
    }
}
