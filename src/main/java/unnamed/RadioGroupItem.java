/*
 * A vertical radio list under a caption, used as an Editable form field. focusIndex is the row
 * under the cursor and selectedIndex the checked row; both start at -1. Keys and pointer move the
 * focus, FIRE copies it into the selection, and getSelectedValue maps the selection to the
 * option's value. relayout stacks caption, rows and an optional error hint to set the heights;
 * setError adds or removes the hint and relayouts the parent. While validating, each FIRE reports
 * the field to FocusManager.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.UiLayoutManager;

public final class RadioGroupItem extends ButtonComponent implements Editable {
    /**
     * RadioOption entries in the order added; an element's index is its row.
     */
    private final Vector options;
    private final Image checkedIcon;
    private final Image uncheckedIcon;
    /**
     * The unchecked icon's width sets the text offset for both icons.
     */
    private final int checkWidth;
    private final TextItem caption;
    private TextItem hintLabel;
    private int selectedIndex;
    private int focusIndex;
    private boolean validating;

    public RadioGroupItem(String name, String captionText, ActionHandler handler) {
        super(name, handler);
        this.options = new Vector();
        // -1 means nothing chosen, and getSelectedValue returns null.
        this.selectedIndex = -1;
        this.focusIndex = -1;
        this.setFocusable(true);
        this.insetX = 4;
        this.caption = new TextItem("", captionText, null);
        this.caption.setFocusable(false);
        this.caption.setTextColor(6710886);
        this.caption.setFontType(1);
        this.caption.insetX = 0;
        this.addItem(this.caption);
        UiLayoutManager ui = UiLayoutManager.getInstance();
        this.checkedIcon = ui.getImage("radio_checked_idle");
        this.uncheckedIcon = ui.getImage("radio_clear_idle");
        this.checkWidth = this.uncheckedIcon.getWidth();
    }

    /**
     * Adding does not relayout; the height counts the new row only after relayout or
     * onSizeChanged.
     */
    public final void addOption(String label, String value) {
        this.options.addElement(new RadioOption(label, value));
    }

    public final void onSizeChanged(int width) {
        super.onSizeChanged(width);
        this.relayout();
    }

    /**
     * One line of font 1 plus 2 px, shared by layout, hit-testing and painting so they agree.
     */
    private static int getOptionHeight() {
        return UiLayoutManager.getInstance().getLineHeight(1) + 2;
    }

    public final void setCaptionColor(int color) {
        this.caption.setTextColor(color);
    }

    public final void setCaptionShadowColor(int color) {
        this.caption.setShadowColor(color);
    }

    public final void relayout() {
        super.relayout();
        // Rows times row height: 3 options with a 14 px line give 3 * 16 = 48.
        this.contentHeight = this.options.size() * getOptionHeight();
        if (this.hintLabel != null) {
            // The hint sits 2 px below the last row, with 2 px more beneath it.
            this.hintLabel.posY = this.caption.posY + this.caption.height + this.contentHeight + 2;
            this.viewHeight = this.hintLabel.posY + this.hintLabel.height + 2;
        } else {
            this.viewHeight = this.caption.posY + this.caption.height + this.contentHeight;
        }

        // The full height is 4 px taller than the view.
        this.height = this.viewHeight + 4;
    }

    public final void onPointerDrag(int x, int y, int type) {
        // Any pointer event first focuses the group.
        AppContext.getInstance().getMainScreen().focusItem(this);
        if (type == 3) {
            // Row bottoms accumulate from the caption bottom, and the first bottom at or below y
            // picks the row. With the caption ending at 20 and 16 px rows, y = 30 picks row 0 and
            // y = 40 picks row 1. A y below the last row leaves focusIndex unchanged.
            int offsetY = this.insetY + this.caption.posY + this.caption.height;
            int size = this.options.size();
            int optionHeight = getOptionHeight();

            for (int i = 0; i < size; ++i) {
                offsetY += optionHeight;
                if (y <= offsetY) {
                    this.focusIndex = i;
                    break;
                }
            }

            // Acts as a FIRE key, so a tap selects the row it hit.
            this.keyPressed(-1, Canvas.FIRE);
        }
    }

    public final boolean keyPressed(int keyCode, int button) {
        // FIRE makes the focused row the selection, and -1 clears it. notifyChanged runs
        // before the assignment, and only while validating is set.
        if (button == Canvas.FIRE) {
            int index = this.focusIndex;
            if (this.validating) {
                FocusManager.notifyChanged(this);
            }

            this.selectedIndex = index;
            return false;
        } else if (button == Canvas.LEFT) {
            // LEFT and RIGHT wrap around. RIGHT needs at least one option, since it takes the
            // modulo of the count.
            this.focusIndex = this.focusIndex - 1 < 0 ? this.options.size() - 1 : this.focusIndex - 1;
            return false;
        } else if (button == Canvas.RIGHT) {
            this.focusIndex = (this.focusIndex + 1) % this.options.size();
            return false;
        } else if (button == Canvas.UP) {
            // UP and DOWN stop at the ends and return true there, leaving the key unhandled.
            if (this.focusIndex > 0) {
                --this.focusIndex;
                return false;
            }

            return true;
        } else if (button == Canvas.DOWN) {
            if (this.focusIndex < this.options.size() - 1) {
                ++this.focusIndex;
                return false;
            }

            return true;
        } else {
            return true;
        }
    }

    public final void paintButton(Graphics g) {
        // Painting seeds row focus: it becomes 0 when the group is selected without one and -1
        // when the group is not selected.
        this.focusIndex = this.isSelected() ? (this.focusIndex == -1 ? 0 : this.focusIndex) : -1;
        UiLayoutManager ui = UiLayoutManager.getInstance();
        super.paintButton(g);
        int drawX = this.posX + this.insetX + 4;
        // drawY is a row centre, since the anchor is VCENTER | LEFT. The first row is 8 px below the
        // caption.
        int drawY = this.posY + this.insetY + this.caption.posY + this.caption.height + 8;
        int optHeight = getOptionHeight();
        RadioOption currentOpt = null;
        int count = this.options.size();

        for (int i = 0; i < count; ++i) {
            currentOpt = (RadioOption) this.options.elementAt(i);
            boolean checked = i == this.selectedIndex;
            boolean focused = i == this.focusIndex;
            if (this.isSelected() && focused) {
                // The highlight band spans the full width, centred on the row.
                UiLayoutManager.drawGradient(g, this.posX, drawY - optHeight / 2, this.width, optHeight, this.layout.selectByTheme(UiLayoutManager.paletteAlternate), this.layout.selectByTheme(UiLayoutManager.paletteOcean));
            }

            Image icon = checked ? this.checkedIcon : this.uncheckedIcon;
            g.drawImage(icon, drawX, drawY, Graphics.VCENTER | Graphics.LEFT);
            // Text starts 4 px after the icon.
            int textX = drawX + (this.checkWidth + 4);
            // The colour is reset on every row so only the focused row is drawn in the highlight
            // colour.
            ui.setTextColor(0);
            if (this.isSelected() && focused) {
                ui.setTextColor(16777215);
            }

            ui.drawRow(g, currentOpt.getLabels(), textX, drawY, false, true, 0);
            drawY += optHeight;
            drawX = this.posX + this.insetX + 4;
        }

    }

    public final String getSelectedValue() {
        // The chosen option's value, or null while nothing is chosen.
        return this.selectedIndex < 0 ? null : ((RadioOption) this.options.elementAt(this.selectedIndex)).getValue();
    }

    public final int getCaptionHeight() {
        return this.caption.getTextHeight();
    }

    /**
     * State 1 highlights the field; any other state also removes the error hint.
     */
    public final void setActive(int state) {
        this.caption.setStatus(state);
        if (state == 1) {
            this.setHighlighted(true);
        } else {
            this.setError(null);
            this.setHighlighted(false);
        }

    }

    public final boolean isEditing() {
        return this.validating;
    }

    public final void setValidating(boolean validating) {
        this.validating = validating;
    }

    /**
     * A non-empty hint creates the label once and later calls only replace its text; null or empty
     * removes it. The parent relayouts so siblings move with the changed height; without a parent
     * that step is skipped.
     */
    public final void setError(String hint) {
        if (hint != null && hint.length() > 0) {
            if (this.hintLabel == null) {
                this.hintLabel = new TextItem("", hint, this.handler);
                this.hintLabel.setFocusable(false);
                this.hintLabel.setTextColor(10357519);
                this.hintLabel.setFontType(1);
                this.hintLabel.insetX = 4;
                this.addItem(this.hintLabel);
            } else {
                this.hintLabel.setText(hint);
            }

            if (this.getParent() != null) {
                this.getParent().relayout();
            }
        } else if (this.hintLabel != null) {
            this.removeItem(this.hintLabel);
            this.hintLabel = null;
            if (this.getParent() != null) {
                this.getParent().relayout();
            }
        }

    }
}
