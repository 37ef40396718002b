package unnamed;

import javax.microedition.lcdui.Canvas;

import com.ralnerex.messenger.AppContext;

/**
 * A caption above a value that left and right step through a fixed number of choices (index -1
 * is "none"). Subclasses give the number of choices and the markup that shows the current one.
 */
public abstract class ChoiceItem extends ButtonComponent {

    /** The caption. */
    protected final TextItem label;
    private final TextItem valueItem;
    private int selectedIndex = -1;

    public ChoiceItem(String name, String label, ActionHandler handler) {
        super(name, handler);
        setState(3);
        this.label = new TextItem(name + "_label", label, null);
        this.label.setFocusable(false);
        this.label.setFontType(1);
        this.label.setTextColor(0x666666);
        valueItem = new TextItem(name + "_value", "", null);
        valueItem.setFocusable(false);
        addItem(this.label);
        addItem(valueItem);
    }

    /** The number of choices. */
    protected abstract int getChoiceCount();

    /** Markup showing the current choice. */
    protected abstract String buildChoiceMarkup();

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /** Selects a choice; an index outside -1 and the last choice is ignored. */
    public final void setSelectedIndex(int index) {
        if (index >= -1 && index < getChoiceCount()) {
            selectedIndex = index;
            valueItem.setText(buildChoiceMarkup());
        }
    }

    /** Selects the default: no choice. */
    public final void selectDefault() {
        setSelectedIndex(-1);
    }

    public void relayout() {
        valueItem.setText(buildChoiceMarkup());
        super.relayout();
    }

    /** Right (and fire) go to the next choice, left to the previous one, both wrapping. */
    public boolean keyPressed(int keyCode, int action) {
        int count = getChoiceCount();
        if (count <= 0 || action != Canvas.LEFT && action != Canvas.RIGHT) {
            return true;
        }
        int index = selectedIndex;
        if (action == Canvas.RIGHT) {
            index = index + 1 >= count ? 0 : index + 1;
        } else {
            index = index - 1 < 0 ? count - 1 : index - 1;
        }
        setSelectedIndex(index);
        if (handler != null) {
            handler.dispatch(new CommandEvent(this, 1, new Integer(index)));
        }
        return false;
    }

    /** A press focuses the item; a tap on the value selects the next choice. */
    public void onPointerDrag(int x, int y, int type) {
        if (type == 1 && isFocusable()) {
            AppContext.getInstance().getMainScreen().focusItem(this);
        } else if (type == 3 && y >= valueItem.posY) {
            keyPressed(-1, Canvas.RIGHT);
        }
    }
}
