/*
 * A date entry item with day, month and year groups of 2, 2 and 4 characters, held in the
 * inherited digits buffer at positions 0-1, 2-3 and 4-7. cursor indexes that buffer and fieldIndex
 * names the current group; syncFieldIndex and moveCursorToField keep the two in step. keyPressed
 * range-checks each typed digit. It moves between groups only when the current group is valid or
 * can be zero-padded, and resets a broken group to letter placeholders on UP/DOWN. FIRE opens a
 * numeric TextBox for the current group, and commandAction validates the returned value, writes it
 * back and moves to the next group. paintButton draws the three boxes, and onPointerDrag maps a
 * touch position to a group.
 */
package unnamed;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.UiLayoutManager;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class DateField extends DigitInputItem implements CommandListener
{
    private TextBox dateBox;
    private Command okCommand;
    private Command cancelCommand;
    private Displayable previousDisplayable;
    /**
     * 0 is day, 1 is month and 2 is year.
     */
    private int fieldIndex = 0;
    
    public DateField(String name, String label, ActionHandler actionHandler, String initialDate) 
    {
        // The groups are 2, 2 and 4 digits wide, matching the substrings getPartText cuts.
        super(name, label, actionHandler, new int[]{2,2,4}, initialDate);

        // boxWidth is the width of one digit cell: the default-font width of "M" plus 2 pixels.
        // paintButton and onPointerDrag both lay out with it.
        super.boxWidth = UiLayoutManager.getInstance().measureText("M", Network.DEFAULT, 0) + 2;
    }
    
    public boolean keyPressed(int key, int action) 
    {
        // A key that does not map to a digit falls through to the navigation branch below.
        char c = DigitInputItem.mapKeyToDigit(key);
        if (Character.isDigit(c))
        {
            if (isEditing())
            {
                // The change is reported to FocusManager only while the item is in editing state.
                FocusManager.notifyChanged(this);
            }
            
            switch(cursor)
            {
                case(0):
                    // A first day digit above 3 cannot begin a valid day, so it is stored with a
                    // leading zero and the cursor jumps past the day. Pressing 5 at position 0
                    // gives "05" with the cursor at 2.
                    if (c > '3')
                    {
                        digits.setCharAt(cursor, '0');
                        digits.setCharAt(cursor+1, c);
                        cursor = (cursor + 2) % digitCount;
                        syncFieldIndex();
                        return false;
                    }
                    break;
                    
                case(1):
                    // After a leading '3' the only accepted second digits are 0 and 1. For
                    // example, "3" then "5" is refused and the buffer stays unchanged.
                    if (digits.charAt(cursor-1) == '3' && c > '1')
                    {
                        return true;
                    }
                    break;
                    
                case(2):
                    // A first month digit above 1 is zero-padded the same way: 4 gives "04" and
                    // the cursor moves to the year start at 4.
                    if (c > '1')
                    {
                        digits.setCharAt(cursor, '0');
                        digits.setCharAt(cursor+1, c);
                        cursor = (cursor + 2) % digitCount;
                        syncFieldIndex();
                        return false;
                    }
                    break;
                
                case(3):
                    // After a leading '1' the month's second digit must be 0-2, so 13 is refused.
                    if (digits.charAt(cursor-1) == '1' && c > '2')
                    {
                        return true;
                    }
                    break;
                    
                case(4):
                    // validate YYYY
                    if (c < '1')
                    {
                        return true;
                    }
                    break;
                    
                case(5):
                    // A year starting with 1 must continue with 9: "18" is refused and "19" is
                    // accepted. The later year digits are not checked here.
                    if (digits.charAt(cursor-1) == '1' && c < '9')
                    {
                        return true;
                    }
            }
            
            // An accepted digit is written, and the cursor advances modulo digitCount, wrapping
            // back to the start after the last position. syncFieldIndex then recomputes the group.
            digits.setCharAt(cursor, c);
            cursor = (cursor+1) % digitCount;
            syncFieldIndex();
        }
        else
        {
            if (action == Canvas.LEFT)
            {
                // At the start of a part, LEFT leaves for the previous part. A half-typed day
                // or month is padded first. An invalid year or an unpaddable part keeps the focus.
                if (fieldIndex << 1 == cursor)
                {
                    if (this.isPartValid(fieldIndex))
                    {
                        // At the day group previousField does nothing, so LEFT there keeps the
                        // focus yet still returns false.
                        previousField();
                        return false;
                    }
                    else if (fieldIndex != 2)
                    {
                        if (this.padSingleDigit(fieldIndex))
                        {
                            previousField();
                            return false;
                        }
                        return true;
                    }
                }
                else
                {
                    // Away from the group start, LEFT only steps the cursor back one digit inside
                    // the group.
                    cursor = (cursor-1) % digitCount;
                }
            }
            else if (action == Canvas.RIGHT)
            {
                // RIGHT moves to the next part under the same rules, wrapping from year back to
                // day.
                if (this.isPartValid(fieldIndex))
                {
                    nextField();
                    return false;
                }
                else if (fieldIndex != 2)
                {
                    if (this.padSingleDigit(fieldIndex))
                    {
                        nextField();
                        return false;
                    }
                    return true;
                }
            }
            else if (action == Canvas.UP || action == Canvas.DOWN)
            {
                // A group that is invalid and cannot be padded is reset to its placeholder
                // letters. The year is never padded, so a half-typed year such as "19" becomes
                // "YYYY".
                if (!this.isPartValid(fieldIndex) && (fieldIndex == 2 || !this.padSingleDigit(fieldIndex)))
                {
                    switch(fieldIndex)
                    {
                        case(0):
                            // Placeholder letters are non-digits, so paintButton draws them light
                            // grey and isValidPart rejects them.
                            this.setPartText(0, "DD");
                            break;
                            
                        case(1):
                            this.setPartText(1, "MM");
                            break;
                            
                        case(2):
                            this.setPartText(2, "YYYY");
                            break;
                    }
                    
                    return true;
                }
            }
            else if (action == Canvas.FIRE)
            {
                UiLayoutManager mgr;
                Display display;
                String text;
                
                display = Display.getDisplay(AppMIDlet.getInstance());
                previousDisplayable = display.getCurrent();
                
                text=  this.getPartText(fieldIndex);
                mgr = UiLayoutManager.getInstance();
                try
                {
                    // The box is prefilled only when the group is numeric. A placeholder such as
                    // "DD" fails to parse, so the box opens empty.
                    Integer.parseInt(text);
                }
                catch (Exception ex)
                {
                    text = null;
                }
                
                switch(fieldIndex)
                {
                    case(0):
                        // Each box's capacity equals its group size.
                        dateBox  = new TextBox(mgr.getString("%TXT_DAY%"), text, groupSizes[0], TextField.NUMERIC);
                        break;
                    case(1):
                        dateBox  = new TextBox(mgr.getString("%TXT_MONTH%"), text, groupSizes[1], TextField.NUMERIC);
                        break;
                    case(2):
                        dateBox  = new TextBox(mgr.getString("%TXT_YEAR%"), text, groupSizes[2], TextField.NUMERIC);
                        break;
                }
                // On devices that need it, capacity grows by one. commandAction trims any surplus
                // back to the group size.
                if (AppContext.getInstance().needsLargerTextBox())
                {
                    dateBox.setMaxSize(dateBox.getMaxSize() + 1);
                }
                // The commands are created on first use and reused for every later opening.
                okCommand = (okCommand != null ? okCommand : (new Command(mgr.getString("%TXT_OK%"), Command.OK, 1)));
                cancelCommand = (cancelCommand != null ? cancelCommand : (new Command(mgr.getString("%TXT_CANCEL%"), Command.CANCEL, 2)));
                
                dateBox.addCommand(okCommand);
                dateBox.addCommand(cancelCommand);
                
                dateBox.setCommandListener(this);
                display.setCurrent(dateBox);
            }
            return true;
        }
        return false;
    }
    
    private void nextField()
    {
        // RIGHT from the year wraps back to the day group.
        fieldIndex = (fieldIndex + 1) % groupSizes.length;
        moveCursorToField();
    }
    
    private void previousField()
    {
        // There is no backward wrap: at the day group the index stays at 0.
        if (fieldIndex > 0)
        {
            fieldIndex = (fieldIndex - 1) % groupSizes.length;
            moveCursorToField();
        }
    }
    
    private boolean padSingleDigit(int field)
    {
        boolean padded = false;
        // Pads the current group when it holds one digit followed by a non-digit. If 7 was typed
        // over "DD", giving "7D", it becomes "07" and true is returned.
        int offset = (fieldIndex << 1);
        char ch = digits.charAt(offset);
        if (Character.isDigit(ch) && !Character.isDigit(digits.charAt(offset+1)))
        {
            digits.setCharAt(offset, '0');
            digits.setCharAt(offset+1, ch);
            padded = true;
        }
        return padded;
    }
    
    /**
     * The text must parse as an integer, and then the day must be at most 31, the month at most 12
     * and the year at least 1900. For example "12" passes as a month and "13" fails. Any parse
     * failure, including empty text, makes the group invalid.
     */
    private static boolean isValidPart(int field, String text)
    {
        boolean valid = true;
        try
        {
            int value = Integer.parseInt(text);
            switch(field)
            {
                case(0):
                    if (value > 31)
                    {
                        valid = false;
                    }
                    break;
                case(1):
                    if (value > 12)
                    {
                        valid = false;
                    }
                    break;
                case(2):
                    if (value < 1900)
                    {
                        valid = false;
                    }
                    break;
            }
        } 
        catch (Exception ex)
        {
            valid = false;
        }
        return valid;
    }
    
    private boolean isPartValid(int field)
    {
        return isValidPart(field, this.getPartText(field));
    }
    
    private String getPartText(int field)
    {
        switch(field)
        {
            case(0):
                // Each group is a fixed substring of the buffer matching the 2, 2, 4 layout.
                return digits.toString().substring(0,2);
            case(1):
                return digits.toString().substring(2,4);
            case(2):
                return digits.toString().substring(4, 8);
        }
        return null;
    }
    
    private void setPartText(int field, String text)
    {
        // The text is written from the start of the current group, so year text lands at positions
        // 4-7.
        int offset = (fieldIndex << 1);
        for (int i=0;   i<text.length();    i++)
        {
            digits.setCharAt(offset++, text.charAt(i));
        }
    }
    
    private void moveCursorToField()
    {
        // The cursor goes to the first digit of the current group.
        cursor = this.fieldIndex << 1;
    }

    private void syncFieldIndex()
    {
        // Running totals of the group sizes are 2, 4 and 8, and the first total above the cursor
        // names its group. A cursor of 5 passes 2 and 4 and stops at 8, giving fieldIndex 2.
        int offset = 0;
        for (int i = 0; i < groupSizes.length; i++)
        {
            offset += groupSizes[i];
            if (cursor < offset)
            {
                fieldIndex = i;
                return;
            }
        }
    }

    public void paintButton(Graphics g)
    {
        super.paintButton(g);

        final int x = posX + insetX;
        // The boxes start 2 pixels below the label.
        final int y = posY + insetY + label.height + 2;

        if (isSelected())
        {
            //draw selection gradient
            UiLayoutManager.drawGradient(g, posX, y - 2, width, lineHeight + 5, layout.selectByTheme(UiLayoutManager.paletteAlternate), layout.selectByTheme(UiLayoutManager.paletteOcean));
        }
        else
        {
            // While unselected, the cursor is reset to the group start, so focus returns at the
            // first digit.
            this.moveCursorToField();
        }
           
        int x1 = x;
        
        UiLayoutManager mgr = UiLayoutManager.getInstance();
        // Bit 0x200 of the elapsed time flips the orange highlight of the current group on and
        // off.
        boolean blink = (AppCanvas.getElapsed() & 0x200) == 0;
        int i = 0;
        
        for (int k=0;   k < groupSizes.length;   k++)
        {
            int groupSize = groupSizes[k];
            
            // Each box is its digit cells plus 2 pixels, so a day box is 2 * boxWidth + 2.
            int groupWidth = (groupSize * boxWidth) + 2;

            g.setColor(0xffffff);
            g.fillRect(x1+1, y+1, (groupWidth-1), (lineHeight-1));
            g.setColor((isSelected() ? (fieldIndex == k && blink ? 0xfa5800 : 0x666666) : 0x666666));
            g.drawRect(x1, y, groupWidth, lineHeight);
            
            if (isSelected() && fieldIndex == k && blink)
            {
                g.drawRect(x1-1, y-1, groupWidth+2, lineHeight+2);
            }

            // Digits start 4 pixels inside each box, and a further 6 pixels separate the groups.
            x1 += 4;

            for (int j=0;    j<groupSize;   j++)
            {
                // i walks every buffer position across all groups. The cursor character is orange,
                // digits dark grey and placeholder letters light grey.
                if (isSelected() && (i == cursor))
                {
                    mgr.setTextColor(0xfa5800);
                }
                else if (Character.isDigit(digits.charAt(i)))
                {
                    mgr.setTextColor(0x666666);
                }
                else
                {
                    mgr.setTextColor(0x999999);
                }
                mgr.drawChar(g, digits.charAt(i), x1, y);
                i++;
                x1 += boxWidth;
            }
            x1 += 6;
        }
    }
    
    public void onPointerDrag(int x, int y, int type)
    {
        AppContext.getInstance().getMainScreen().focusItem(this);
        
        // x1 is roughly the right edge of the day box, and the month box ends two cells plus 8
        // pixels later. With boxWidth 10, touches left of insetX + 22 pick the day, left of insetX
        // + 50 the month, and anything further right the year.
        int x1 = posX + insetX + (boxWidth << 1) + 2;
        
        if (x < x1)
        {
            fieldIndex = 0;
        }
        else if (x < x1 + (boxWidth << 1) + 8)
        {
            fieldIndex = 1;
        }
        else
        {
            fieldIndex = 2;
        }

        if (type == 3)
        {
            // Type 3 opens the numeric editor for the hit part, the same as FIRE.
            this.keyPressed(-1, Canvas.FIRE);
        }
    }

    // CommandListener
    public void commandAction(Command c, Displayable d) 
    {
        // Cancel skips straight to restoring the previous screen.
        if (c.getCommandType() == Command.OK)
        {
            String value = dateBox.getString();
            int maxlen = groupSizes[fieldIndex];
            // Input may exceed the group size by one when the capacity was raised, so it is cut
            // back here.
            if (value.length() > maxlen)
            {
                value = value.substring(0,maxlen);
                dateBox.setString(value);
            }
            // A year shorter than four digits returns early and leaves the editor open.
            if (fieldIndex == 2 && value.length() < 4)
            {
                return;
            }
            else if ((fieldIndex == 0 || fieldIndex == 1) && value.length() == 1)
            {
                // A one-digit day or month is zero-padded, so "7" becomes "07".
                value = ("0"+value);
            }
        
            // An invalid value such as month "13", or an empty one, also returns early and keeps
            // the editor on screen.
            if (!isValidPart(fieldIndex, value))
            {
                return;
            }
            
            if (this.isEditing())
            {
                FocusManager.notifyChanged(this);
            }
            this.setPartText(fieldIndex, value);
            // After storing the value, focus moves on to the next group, wrapping from year to
            // day.
            this.nextField();
        }
        // The commands are kept for reuse; only the box and the remembered screen are dropped.
        Display.getDisplay(AppMIDlet.getInstance()).setCurrent(previousDisplayable);
        previousDisplayable = null;
        dateBox = null;
    }
}
