/*
 * Edits a fixed-length run of digits drawn as boxes beneath a centred grey label, split into
 * groups whose sizes come from the constructor. Digit keys overwrite the character under the
 * cursor and move it on, while LEFT and RIGHT only move it, and every move wraps around the total
 * digit count. paintButton reads the same buffer and cursor to draw each box, outlining the cursor
 * box when the item is selected and the device flag allows it. setWidth runs relayout before it
 * computes the height, and setHint adds or removes a red hint row below the boxes and asks the
 * parent to relayout.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.UiLayoutManager;

/**
 * DigitInputItem is an input item that consists of a number of groups of digits, each group separated by a short dash.
 */
public class DigitInputItem extends ButtonComponent implements Editable {

    protected final int lineHeight;
    protected int boxWidth;
    protected final TextItem label;
    private TextItem hint;
    /**
     * Holds one character per box. The initial value must supply at least digitCount characters,
     * because keyPressed and paintButton index it up to digitCount - 1 and StringBuffer throws
     * past its length. Non-digit characters are drawn as lighter placeholders.
     */
    protected final StringBuffer digits;
    /**
     * Sizes of the digit groups in drawing order. Their sum is digitCount, which must be above
     * zero because the cursor wraps with % digitCount.
     */
    protected final int groupSizes[];
    protected int digitCount;
    /**
     * Index into digits of the box being edited, kept in 0..digitCount-1 by the wrapping
     * arithmetic in keyPressed.
     */
    protected int cursor = 0;
    private boolean validating;

    public DigitInputItem(String key, String label, ActionHandler actionHandler, int groupSizes[], String value) {
        super(key, actionHandler);
        this.groupSizes = groupSizes;
        for (int i = 0; i < groupSizes.length; i++)
            digitCount += groupSizes[i];

        digits = new StringBuffer(digitCount);
        digits.append(value);
        lineHeight = UiLayoutManager.getInstance().getLineHeight(0);
        // A box is the measured width of "0" plus 6 pixels of padding around the drawn character.
        boxWidth = UiLayoutManager.getInstance().measureText("0", Network.DEFAULT, 0) + 6;
        setState(0);
        setFocusable(true);
        // insetX also serves as the left inset of the first box in paintButton.
        insetX = 4;
        insetY = 2;
        this.label = new TextItem("", label, null);
        this.label.setTextColor(0x666666);
        this.label.setState(Graphics.HCENTER);
        this.label.setFocusable(false);
        this.label.insetX = 0;
        addItem(this.label);
    }

    public final void setWidth(int displayWidth) {
        super.setWidth(displayWidth);
        relayout();
        // The height is the label's bottom edge plus one box row and a 5-pixel gap. relayout has
        // to run first so that label.posY is current. The outer height adds 4 more pixels.
        viewHeight = (label.posY + label.height) + lineHeight + 5;
        if(hint != null)
            viewHeight += hint.height + 2;
        height = viewHeight + 4;
    }

    public final void relayout() {
        super.relayout();
        if(hint != null)
            hint.posY = (label.posY + label.height) + lineHeight + 5;
    }

    /**
     * Returns false when the key was consumed and true to let the caller handle it. With
     * digitCount 6 and cursor 5, a digit is written at index 5 and the cursor wraps to 0; LEFT
     * from 0 goes to 5.
     */
    public boolean keyPressed(int keyCode, int action) {
        char digitChar;
        if(Character.isDigit(digitChar = mapKeyToDigit(keyCode))) {
            // While validating, a pending check is released before the digit is written.
            if(isEditing())
                FocusManager.release(this);
            digits.setCharAt(cursor, digitChar);
            cursor = (cursor + 1) % digitCount;
            return false;
        }
        if(action == Canvas.LEFT) {
            cursor = cursor - 1 < 0 ? digitCount - 1 : cursor - 1;
            return false;
        }
        if(action == Canvas.RIGHT) {
            cursor = (cursor + 1) % digitCount;
            return false;
        } else {
            return true;
        }
    }

    /**
     * Maps a key code to its digit character. Any other code returns 'a', which callers reject
     * with Character.isDigit. Each letter code below yields the digit listed with it.
     */
    static char mapKeyToDigit(int keyCode) {
        char digitChar = 'a';
        switch(keyCode) {
        case 48: // '0'
            digitChar = '0';
            break;

        case 49: // '1'
            digitChar = '1';
            break;

        case 50: // '2'
            digitChar = '2';
            break;

        case 51: // '3'
            digitChar = '3';
            break;

        case 52: // '4'
            digitChar = '4';
            break;

        case 53: // '5'
            digitChar = '5';
            break;

        case 54: // '6'
            digitChar = '6';
            break;

        case 55: // '7'
            digitChar = '7';
            break;

        case 56: // '8'
            digitChar = '8';
            break;

        case 57: // '9'
            digitChar = '9';
            break;

        case 109: // 'm'
            digitChar = '0';
            break;

        case 114: // 'r'
            digitChar = '1';
            break;

        case 116: // 't'
            digitChar = '2';
            break;

        case 121: // 'y'
            digitChar = '3';
            break;

        case 102: // 'f'
            digitChar = '4';
            break;

        case 103: // 'g'
            digitChar = '5';
            break;

        case 104: // 'h'
            digitChar = '6';
            break;

        case 118: // 'v'
            digitChar = '7';
            break;

        case 98: // 'b'
            digitChar = '8';
            break;

        case 110: // 'n'
            digitChar = '9';
            break;
        }
        return digitChar;
    }

    public void paintButton(Graphics g) {
        super.paintButton(g);
        // DateField draws its own content; only the base button is painted for it.
        if(this instanceof DateField)
            return;
        int xPos = posX + insetX;
        // The boxes sit 2 pixels below the label. The selection gradient starts 2 pixels above
        // them, is lineHeight + 5 tall and spans the full item width.
        int yPos = (posY + insetY + label.height) + 2;
        if(isSelected()) {
            UiLayoutManager.drawGradient(g, posX, yPos - 2, width, lineHeight + 5, ColorUtil.pickColor(UiLayoutManager.paletteAlternate), ColorUtil.pickColor(UiLayoutManager.paletteOcean));
        }
        UiLayoutManager ui = UiLayoutManager.getInstance();
        // The cursor is highlighted only when bit 0x200 of the device flags is clear.
        boolean hasKeypadInput = (DeviceProfile.getFlags() & 0x200) == 0;
        int digitPosition = 0;
        // Each box advances xPos by boxWidth + 3, and each group adds 6 more, leaving a 9-pixel
        // gap with the dash drawn 3 to 6 pixels into it. With groups {3, 3}, posX 0, insetX 4 and
        // boxWidth 10, the boxes start at 4, 17 and 30, the dash runs from 43 to 46, and the
        // second group starts at 49, 62 and 75.
        for (int group = 0; group < groupSizes.length; group++) {
            if(group > 0) {
                g.setColor(0x999999);
                g.drawLine(xPos - 6, yPos + (lineHeight / 2), xPos - 3, yPos + (lineHeight / 2));
            }
            for (int digit = 0; digit < groupSizes[group]; digit++) {
                g.setColor(0xffffff);
                g.fillRect(xPos + 1, yPos + 1, boxWidth - 1, lineHeight - 1);
                int outlineColor = 0x666666;
                if(isSelected())
                    if(digitPosition == cursor && hasKeypadInput)
                        outlineColor = 0xfa5800;
                    else
                        outlineColor = 0x666666;
                g.setColor(outlineColor);
                g.drawRect(xPos, yPos, boxWidth, lineHeight);
                // A second rectangle one pixel further out thickens the outline of the cursor box.
                if(isSelected() && digitPosition == cursor && hasKeypadInput)
                    g.drawRect(xPos - 1, yPos - 1, boxWidth + 2, lineHeight + 2);
                if(Character.isDigit(digits.charAt(digitPosition)))
                    ui.setTextColor(0x666666);
                else
                    ui.setTextColor(0x999999);

                char dc = digits.charAt(digitPosition++);
                ui.drawChar(g, dc, xPos + 3, yPos);
                xPos += boxWidth + 3;
            }

            xPos += 6;
        }

    }

    public final int getLabelHeight() {
        return label.getTextHeight();
    }

    /**
     * A textState of 1 highlights the item. Any other value clears the highlight and removes the
     * hint.
     */
    public final void setLabelState(int textState) {
        label.setStatus(textState);
        if(textState == 1) {
            setHighlighted(true);
            return;
        }
        setHighlighted(false);
        setHint(null);
    }

    public final boolean isEditing() {
        return validating;
    }

    public final void setValidating(boolean validating) {
        this.validating = validating;
    }

    /**
     * A null or empty hint removes the hint row. Otherwise the hint item is created on first use
     * and reused after that. In both cases the parent, if there is one, is asked to relayout
     * because a row was added or removed.
     */
    public final void setHint(String hint) {
        if(hint != null && hint.length() > 0) {
            if(this.hint == null) {
                this.hint = new TextItem("", hint, handler);
                this.hint.setFocusable(false);
                this.hint.setTextColor(0x9e0b0f);
                this.hint.setState(1);
                this.hint.insetX = 4;
                addItem(this.hint);
            } else {
                this.hint.setText(hint);
            }
            if(getParent() != null)
                getParent().relayout();
        } else
        if(this.hint != null) {
            removeItem(this.hint);
            this.hint = null;
            if(getParent() != null)
                getParent().relayout();
        }
    }


}
