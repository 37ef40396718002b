/*
 * A labelled text input: a grey label, an input line and an optional dark-red message below. The
 * input line shows the stored text, or asterisks in password mode, or the hint in grey when the
 * text is empty. Editing happens in a native TextBox, opened by FIRE, a digit key or a type-3
 * touch. commandAction stores the result on OK and marks the item as modified. setText re-renders
 * the input line, asks the parent to lay out again and dispatches event 1 on every call. setStatus
 * switches the input icon, the highlight and the message together.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.UiLayoutManager;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class TextInputItem extends ButtonComponent implements Editable, CommandListener
{
    private final TextItem labelItem;
    private TextItem messageItem;
    protected TextItem inputItem;
    /**
     * Used as the TextBox capacity when the editor opens.
     */
    private int maxLength = 100;
    private boolean passwordMode = false;
    /**
     * The real value; inputItem only shows a rendering of it.
     */
    private String text = "";
    private String hint;
    private boolean editable = true;
    /**
     * Set only when an edit is saved with OK, and reset by clearModified.
     */
    private boolean modified = false;
    
    private int inputType;
    private Command saveCommand;
    private Command cancelCommand;
    private TextBox textBox;
    
    private Displayable previousDisplayable;
    
    private Object tag;
    /**
     * While set, setText reports changes to FocusManager; isEditing returns this flag.
     */
    private boolean validating;

    public TextInputItem(String name, String label, String text, ActionHandler actionHandler)
    {
        super(name, actionHandler);

        setFocusable(true);
        drawFocusFrame = false;
        insetX = 0;
        insetY = 2;
        
        this.labelItem = new TextItem("", label, null);
        this.labelItem.setFocusable(false);
        this.labelItem.setTextColor(0x666666);
        this.labelItem.setFontType(1);
        
        // A null or all-blank label is hidden.
        if (label == null || label.trim().length() == 0)
        {
            this.labelItem.setVisible(false);
        }
        
        this.labelItem.insetX = 4;
        this.addItem(this.labelItem);

        this.inputItem = new TextItem("", text, null);
        this.inputItem.setFocusable(false);
        this.addItem(this.inputItem);
        // Applies the text styling. No hint is set yet, so empty text shows as blank.
        setText(text);

    }

    public final void setLabelColor(int color)
    {
        this.labelItem.setTextColor(color);
    }

    public final void setLabelShadowColor(int color)
    {
        this.labelItem.setShadowColor(color);
    }

    public final String getText()
    {
        return this.text;
    }

    /**
     * Sets the input text.
     */
    public final void setText(String text)
    {
        // The text is stored before masking, so getText returns the unmasked value.
        this.text = text;

        if (this.validating)
        {
            FocusManager.notifyChanged(this);
        }
        
        if (text != null && text.length() > 0)
        {
            this.inputItem.setTextColor(0x000000);
            this.inputItem.setFocusedColor(0x000000);
            this.inputItem.setFontType(0);
            
            if (this.passwordMode)
            {
                // The mask has the same length as the text: "abc" shows as "***".
                char[] masked = new char[text.length()];
                for (int i = 0; i < masked.length; i++)
                {
                    masked[i] = '*';
                }
                text = new String(masked);
                this.inputItem.setText(text);
            }
            else
            {
                this.inputItem.setText(text);
            }
        }
        else if (this.hint != null && this.hint.length() > 0)
        {
            this.inputItem.setTextColor(0x999999);
            this.inputItem.setFocusedColor(0x999999);
            this.inputItem.setFontType(0);
            this.inputItem.setText(this.hint);
        }
        else
        {
            this.inputItem.setText("");
        }

        // The parent lays out again because the rendered text may change height.
        if (getParent() != null)
        {
            getParent().relayout();
        }
        // Event 1 is sent on every call, including the re-renders from setHint and
        // enablePasswordMode.
        handler.dispatch(new CommandEvent(this, 1, null));
    }

    public final void setMessage(String message)
    {
        // Null or empty text removes the message if one exists.
        if (message == null || message.length() <= 0)
        {
            if (messageItem != null)
            {
                removeItem(messageItem);
                messageItem = null;

                if (getParent() != null)
                {
                    getParent().relayout();
                }
            }

        }
        else if (messageItem == null)
        {
            // The message item is created on first use. onSizeChanged treats it as the bottom
            // child.
            messageItem = new TextItem("", message, handler);
            messageItem.setFocusable(false);
            messageItem.setTextColor(0x9e0b0f);
            messageItem.setFontType(1);
            messageItem.insetX = 4;
            addItem(messageItem);

            if (getParent() != null)
            {
                getParent().relayout();
            }
        }
        else
        {
            messageItem.setText(message);

            if (getParent() != null)
            {
                getParent().relayout();
            }
        }
    }

    public final void setLabel(String text)
    {
        // A null label is ignored; otherwise the label is shown even if it was hidden at
        // construction.
        if (text != null)
        {
            labelItem.setText(text);
            if (!this.labelItem.isVisible())
            {
                labelItem.setVisible(true);
            }
        }
    }

    /**
     * Recalculates the item's height below its last child.
     */
    public void onSizeChanged(int width)
    {
        super.onSizeChanged(width);
        // Layout must run before the child positions are read. For example, an input at posY 20
        // with height 16 gives viewHeight 38 and height 42.
        relayout();
        if (messageItem != null)
        {
            viewHeight = messageItem.posY + messageItem.height + 2;
        }
        else
        {
            viewHeight = inputItem.posY + inputItem.height + 2;
        }
        height = viewHeight + 4;
    }

    /**
     * Enables password mode on the input.
     */
    public final void enablePasswordMode(boolean enabled)
    {
        // Sets password mode and re-renders the stored text, masked while it is on.
        this.passwordMode = enabled;
        this.setText(text);
    }

    public void onPointerDrag(int x, int y, int type)
    {
        if (type == 3)
        {
            // The editor opens only if the item is editable, but event 2 is dispatched either way.
            this.keyPressed(-1, Canvas.FIRE);
            if (handler != null)
            {
                handler.dispatch(new CommandEvent(this, 2, null));
            }
        }
    }

    /**
     * Opens a text box to edit the value when the item is selected or a
     * digit key is pressed.
     *
     * @return false if the text box was opened
     */
    public boolean keyPressed(int keyCode, int action)
    {
        // Opens on fire or on any digit key, but only while editable.
        if (this.editable && (action == Canvas.FIRE || (keyCode >= '0' && keyCode <= '9')))
        {
            //show text box
            
            Display display;
            UiLayoutManager mgr;

            display = Display.getDisplay(AppMIDlet.getInstance());
            previousDisplayable = display.getCurrent();
            mgr = UiLayoutManager.getInstance();
            this.saveCommand = new Command(mgr.getString("%TXT_OK%"), Command.OK, 1);
            this.cancelCommand = new Command(mgr.getString("%TXT_CANCEL%"), Command.CANCEL, 2);

            if (passwordMode)
            {
                // The PASSWORD flag in inputType follows the password mode at each opening.
                this.inputType |= TextField.PASSWORD;
            }
            else
            {
                this.inputType &= ~TextField.PASSWORD;
            }
            String initialText = this.text;
            // When the text is exactly eight asterisks or the localized click-here prompt, the box
            // opens empty instead.
            if (this.text != null 
                    && (this.text.equals("********") || this.text.equals(UiLayoutManager.getInstance().getString("%TXT_CLICKHERE_PM%"))))
            {
                initialText = "";
            }
            // The label text becomes the box title. The initial text must fit within maxLength.
            this.textBox = new TextBox(this.labelItem.getText(), initialText, this.maxLength, this.inputType);
            this.textBox.addCommand(this.saveCommand);
            this.textBox.addCommand(this.cancelCommand);
            this.textBox.setCommandListener(this);
            display.setCurrent(this.textBox);

            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Renders the item.
     *
     * @param g The graphics instance.
     */
    public void paintButton(Graphics g)
    {
        // The selection style is applied to the input line before the base class paints the
        // children.
        this.inputItem.setSelectedStyle(isSelected());
        super.paintButton(g);
    }

    // CommandListener
    public void commandAction(Command c, Displayable d)
    {
        if (c == saveCommand)
        {
            String value = textBox.getString();
            
            if (passwordMode)
            {
                // Password input is stored exactly as typed; other input has backticks turned into
                // apostrophes.
                setText(value);
            }
            else
            {
                setText(value.replace('`', '\''));
            }
            this.modified = true;
        }
        // The previous screen comes back for OK and Cancel alike.
        Display.getDisplay(AppMIDlet.getInstance()).setCurrent(previousDisplayable);
        previousDisplayable = null;
        textBox = null;
        saveCommand = null;
        cancelCommand = null;
    }

    public final TextItem getInputItem()
    {
        return this.inputItem;
    }

    public final void setMaxLength(int max)
    {
        this.maxLength = max;
    }

    public final int getStatus()
    {
        return this.labelItem.getStatus();
    }

    public final void setStatus(int status)
    {
        // The label keeps the status, and getStatus reads it back from there.
        this.labelItem.setStatus(status);

        if (status == 1)
        {
            // Status 1 shows an error icon and highlights the item, leaving any message in place.
            this.inputItem.setIcon(new AnimatedImage("input_notok", 1));
            this.setHighlighted(true);
        }
        else if (status == 2)
        {
            this.setHighlighted(false);
            this.setMessage(null);
            // Statuses 2 and 3 clear the message and show an OK icon or a 7-frame spinner; any
            // other value removes the icon.
            this.inputItem.setIcon(new AnimatedImage("input-ok", 1));
        }
        else if (status == 3)
        {
            this.setHighlighted(false);
            this.setMessage(null);
            this.inputItem.setIcon(new AnimatedImage("spinner_s", 7));
            
        }
        else
        {
            this.setHighlighted(false);
            this.setMessage(null);
            this.inputItem.setIcon(null);
        }
    }

    public final Object getTag()
    {
        return this.tag;
    }

    public final void setTag(Object tag)
    {
        this.tag = tag;
    }

    public final boolean isEditable()
    {
        return this.editable;
    }

    public final void setEditable(boolean editable)
    {
        this.editable = editable;
    }

    public final void setInputType(int inputType)
    {
        this.inputType = inputType;
    }

    public final boolean isEditing()
    {
        return this.validating;
    }

    public final void setValidating(boolean validating)
    {
        this.validating = validating;
    }

    public final void setHint(String hint)
    {
        this.hint = hint;
        // The item re-renders so that a new hint appears at once when the text is empty.
        this.setText(this.text);
    }
    
    public final boolean isModified()
    {
        return this.modified;
    }
    
    public final void clearModified(boolean b)
    {
        this.modified = false;
    }
}
