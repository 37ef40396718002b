package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.UiLayoutManager;

/**
 * A list of text options (items named "0", "1", ...) with one selected, which up and down move.
 * As the popup of a drop-down it takes no room while closed; open, it is at most maxHeight tall
 * and scrolls to keep the selection in view.
 */
public class OptionList extends ButtonComponent {

    private final Object[] values;
    private final boolean wrap;
    private final int itemStyle;
    private final Network style;
    private int selectedIndex = -1;
    private boolean popup;
    private boolean open = true;
    private int maxHeight;

    /**
     * @param options the option texts (null: none yet)
     * @param values data kept on each option item (null: none)
     * @param wrap whether up and down wrap around at the ends
     * @param itemStyle button style of the option items
     * @param style emoticon set of the option texts (null: none)
     */
    public OptionList(String name, String[] options, Object[] values, ActionHandler handler, boolean wrap,
            int itemStyle, Network style) {
        super(name, handler);
        this.values = values;
        this.wrap = wrap;
        this.itemStyle = itemStyle;
        this.style = style;
        setState(2);
        if (options != null) {
            for (int i = 0; i < options.length; i++) {
                addOption(options[i]);
            }
        }
    }

    /** Adds an option at the end; false for null or a text already listed. */
    public final boolean addOption(Object option) {
        if (option == null) {
            return false;
        }
        String text = option.toString();
        for (int i = 0; i < getChildren().size(); i++) {
            if (((TextItem) getChildren().elementAt(i)).getText().equals(text)) {
                return false;
            }
        }
        int index = getChildren().size();
        TextItem item = new TextItem(String.valueOf(index), text, null, style);
        item.setState(itemStyle);
        item.setFocusable(false);
        item.disableBorder(true);
        item.setFocusedColor(0xFFFFFF);
        if (values != null && index < values.length) {
            item.setData(values[index]);
        }
        addItem(item);
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        relayout();
        return true;
    }

    public void clear() {
        super.clear();
        selectedIndex = -1;
        relayout();
    }

    public final boolean isEmpty() {
        return getChildren().isEmpty();
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /** Selects an option; an index outside the list is ignored. */
    public final void setSelectedIndex(int index) {
        if (index >= 0 && index < getChildren().size()) {
            selectedIndex = index;
            showSelected();
        }
    }

    public final void setPopup(boolean popup) {
        this.popup = popup;
        relayout();
    }

    public final boolean isOpen() {
        return open;
    }

    /** Opens or closes the list; the owner is laid out again for the new height. */
    public final void setOpen(boolean open) {
        this.open = open;
        relayout();
        if (getParent() != null) {
            getParent().relayout();
        }
    }

    public final void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        relayout();
    }

    public void relayout() {
        int y = 0;
        for (int i = 0; i < getChildren().size(); i++) {
            Screen item = (Screen) getChildren().elementAt(i);
            item.setWidth(viewWidth);
            item.setX(insetX);
            item.setY(insetY + y);
            y += item.height;
        }
        contentHeight = y;
        int h = contentHeight + 2 * insetY;
        if (maxHeight > 0 && h > maxHeight) {
            h = maxHeight;
        }
        if (popup && !open) {
            h = 0;
        }
        height = h;
        updateLayout();
        showSelected();
    }

    private void showSelected() {
        if (selectedIndex >= 0 && selectedIndex < getChildren().size()) {
            Screen item = (Screen) getChildren().elementAt(selectedIndex);
            if (item.posY - insetY < scrollOffset) {
                scrollTo(item.posY - insetY);
            } else if (item.posY + item.height - insetY > scrollOffset + viewHeight) {
                scrollTo(item.posY + item.height - insetY - viewHeight);
            } else {
                scrollTo(scrollOffset);
            }
        }
    }

    /** Up and down move the selection. */
    public boolean keyPressed(int keyCode, int action) {
        int count = getChildren().size();
        if (count == 0 || action != Canvas.UP && action != Canvas.DOWN) {
            return true;
        }
        int index = selectedIndex + (action == Canvas.UP ? -1 : 1);
        if (index < 0) {
            index = wrap ? count - 1 : 0;
        } else if (index >= count) {
            index = wrap ? 0 : count - 1;
        }
        setSelectedIndex(index);
        return false;
    }

    /**
     * Pressing or dragging over an option selects it. The drop-down passes its own coordinates,
     * so they are taken relative to the parent.
     */
    public void onPointerDrag(int x, int y, int type) {
        int contentY = y - posY + scrollOffset;
        for (int i = 0; i < getChildren().size(); i++) {
            Screen item = (Screen) getChildren().elementAt(i);
            if (contentY >= item.posY && contentY < item.posY + item.height) {
                setSelectedIndex(i);
                return;
            }
        }
    }

    public void paintButton(Graphics g) {
        if (popup && !open) {
            return;
        }
        if (selectedIndex >= 0 && selectedIndex < getChildren().size()) {
            Screen item = (Screen) getChildren().elementAt(selectedIndex);
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            super.paintButton(g);
            g.clipRect(posX + 1, posY + 1, width - 2, height - 2);
            UiLayoutManager.drawGradient(g, posX + insetX, posY + item.posY - scrollOffset, viewWidth,
                    item.height, ColorUtil.pickColor(UiLayoutManager.paletteAlternate),
                    ColorUtil.pickColor(UiLayoutManager.paletteOcean));
            g.translate(posX, posY - scrollOffset);
            ((TextItem) item).setSelectedStyle(true);
            item.paint(g);
            ((TextItem) item).setSelectedStyle(false);
            g.translate(-posX, -(posY - scrollOffset));
            g.setClip(clipX, clipY, clipW, clipH);
        } else {
            super.paintButton(g);
        }
    }
}
