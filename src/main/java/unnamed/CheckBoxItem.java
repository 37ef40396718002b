package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppContext;

/**
 * Checkbox skeleton item
 *
 *
 */
public final class CheckBoxItem extends ButtonComponent implements Editable {

    /** Checked state. By default if item is constructed, then it is not checked. */
    private boolean checked;

    /** Enabled state. */
    private boolean enabled = true;

    /** Checkbox item label. */
    private final TextItem label;

    /** Checkbox item hint. May be null if not specified. */
    private TextItem hint;

    /** Validation flag and user tag. */
    private boolean validating;
    private Object tag;

    /** Cleared while a pointer press or release is handled; gates focus updates. */
    private boolean pressable = true;

    /** Label icons for the enabled and disabled state, may be null. */
    private final AnimatedImage enabledIcon;
    private final AnimatedImage disabledIcon;

    /** Default box size. */
    private final int boxSize = 9;

    /**
     * @param   name    internal name
     * @param   handler event handler
     * @param   text    text to be displayed
     */
    public CheckBoxItem(String name, String text, ActionHandler handler) {
        this(name, text, 1, handler);
    }

    /**
     * @param handler     handler to associate the item with on the created list.
     * @param text 		  item label.
     * @param name        item internal name.
     * @param style       item text style.
     */
    private CheckBoxItem(String name, String text, int style, ActionHandler handler) {
        this(name, text, 1, null, null, handler);
    }

    /**
     * @param handler     handler to associate the item with on the created list.
     * @param text 		  item label.
     * @param name        item internal name.
     * @param style       item text style.
     */
    public CheckBoxItem(String name, String text, int style, AnimatedImage enabledIcon, AnimatedImage disabledIcon, ActionHandler handler) {
        super(name, handler);
        setFocusable(true);

        drawFocusFrame = false;
        insetX = 0;

        this.enabledIcon = enabledIcon;
        this.disabledIcon = disabledIcon;

        // Create checkbox item name label.
        this.label = new TextItem("", text, null);
        label.setFocusable(false);
        label.setTextColor(0);
        label.setFontType(style);
        label.insetX = 4;
        label.setDisplayFlags(13);
        addItem(label);

        setChecked(false);
        setEnabledState(true);
    }

    protected final void updateLayout() {
        super.updateLayout();
        label.setWidth(width);

        label.textWidth = width - boxSize + 4;
    }

    /**
     * Sets the checked state.
     * @param state   new checked state.
     */
    public final void setChecked(boolean state) {
        if (validating && checked != state) {
            setLabelAnchor(0);
        }
        this.checked = state;
    }

    public final void onPointerDrag(int x, int y, int type) {
        pressable = true;
        if (type == 1 || type == 2) {
            pressable = false;
        }
        if (isFocusable()) {
            AppContext.getInstance().getMainScreen().focusItem(this);
        }
        if (type == 3) {
            keyPressed(-1, Canvas.FIRE);
        }
    }

    /**
     * Sets the label color.
     * @param color   new label color.
     */
    public final void setLabelColor(int color){
        label.setTextColor(color);
    }

    /**
     * Sets the shadow colour of the item text.
     * @param color  shadow colour
     */
    public final void setLabelShadowColor(int color) {
        label.setShadowColor(color);
    }

    protected final void onFocusChanged() {
        // skip the focus update while a pointer press or release is handled
        if (pressable) {
            super.onFocusChanged();
        }
    }

    public final boolean keyPressed(int keyCode, int action) {
        pressable = true;
        if (action == Canvas.FIRE && enabled) {
            setChecked(!checked);
            if (handler != null) {
                // try to process key-change event
                handler.dispatch(new CommandEvent(this,
                        1, null));
            }
        } else {
            return true;
        }
        // the event was consumed
        return false;
    }

    public final void setLabel(String text) {
        if (text != null) {
                label.setText(text);
        }
    }

    public final void setWidth(int newWidth) {
        super.setWidth(newWidth);
        relayout();
        // if hint is present - consider it
        if (hint != null) {
            viewHeight = hint.posY + hint.height + 2;
        } else {
            viewHeight = label.posY + label.height + 2;
        }
        height = viewHeight + 4;
    }

    public final void paint(Graphics g) {
        // highlight the label while focused
        label.setHighlighted(isSelected());

        super.paint(g);
        int x = posX + insetX + 4;
        int y = posY + insetY + label.posY + (label.height - boxSize) / 2;

        g.setColor(0xffffff);
        g.fillRect(x, y, boxSize, boxSize);
        g.setColor(0x666666);
        g.drawRect(x, y, boxSize, boxSize);

        if (checked) {
            // fill box with darker color
            g.setColor(enabled ? 0x7ed449 : 0x999999);
            g.fillRect(x + 2, y + 2, boxSize - 3, boxSize - 3);
            // draw tick
            g.setColor(enabled ? 0xaddf86 : 0x666666);
            g.drawLine(x + 2, y + 2,
                    x + 2 + boxSize - 4, y + 2);
            g.drawLine(x + 2, y + 2,
                    x + 2, y + 2 + boxSize - 5);
            g.setColor(enabled ? 0x4cc410 : 0x999999);
            g.drawLine(x + 2, y + 2 + boxSize - 4,
                    x + 2 + boxSize - 4, y + 2 + boxSize - 4);
            g.drawLine(x + 2 + boxSize - 4, y + 2 + 1,
                    x + 2 + boxSize - 4, y + 2 + boxSize - 4);
        }
    }

    /**
     * Method is provided to ask about checkbox item state.
     */
    public final boolean isChecked() {
        return checked;
    }

    public final boolean isEditing() {
        return validating;
    }

    public final void setValidating(boolean validating) {
        this.validating = validating;
    }

    public final void setDescription(String des) {
    }

    public final void setHint(String hintString) {
        if (hint == null) {
            hint = new TextItem("", hintString, handler);
            hint.setFocusable(false);
            hint.setFontType(2);
            hint.setTextColor(0x999999);
            hint.insetX = 4;
            hint.insetY = 0;
            hint.setDisplayFlags(13);
            addItem(hint);
        } else {
            hint.setText(hintString);
        }
    }

    // get width of label text
    public final int getLabelWidth() {
        return label.getTextWidth();
    }

    // forcewise set label to newMode alignment
    public final void setLabelAnchor(int newMode) {
        label.setState(newMode);
    }

    /**
     * @return object assigned with the item.
     * @see #setTag(java.lang.Object)
     */
    public final Object getTag() {
        return tag;
    }

    /**
     * @param   obj     tag to associate with the item
     * @see #getTag()
     */
    public final void setTag(Object obj) {
        this.tag = obj;
    }

    /**
     *
     * @param state   new enabled state of item.
     */
    public final void setEnabledState(boolean state) {
        enabled = state;

        if (enabled) {
            // Set the enabled icon on the label.
            if (enabledIcon != null) {
                label.setIcon(enabledIcon);
            }
            // Set label color for the enabled state.
            setLabelColor(0x000000);
        } else {
            // Set the disabled icon on the label.
            if (disabledIcon != null) {
                label.setIcon(disabledIcon);
            }
            // Set label color for the disabled state.
            setLabelColor(0x808080);
        }
    }

    public final boolean isEnabled() {
        return enabled;
    }
}
