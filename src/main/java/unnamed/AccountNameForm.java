/*
 * An account-name item with an edit icon that lets the user rename the account in a full-screen
 * text box. showEditor remembers the current screen, builds Save and Cancel commands and opens a
 * box prefilled with the item's text. commandAction handles both commands: only Save stores the
 * edited text and dispatches event 41. Either command brings back the remembered screen and drops
 * the editor references. showEditor must run before commandAction, which reads editBox.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.UiLayoutManager;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class AccountNameForm extends TextItem implements CommandListener
{
    private TextBox editBox;
    private final AnimatedImage accountIcon;
    private final String title;
    private Command saveCommand;
    private Command cancelCommand;
    private final int accountId;
    
    /**
     * The screen shown before the editor opened. It is restored on either command and then
     * cleared.
     */
    private Displayable previousDisplayable;

    public AccountNameForm(String name, int accountId, String title, String text, ActionHandler actionHandler, Network protocol)
    {
        super(name, text, actionHandler, protocol);
        
        // A one-frame icon; setIconEnabled switches between it and no icon.
        this.accountIcon = new AnimatedImage("edit_acc", 1);
        this.title = title;
        this.accountId = accountId;
        setFocusable(true);
        this.setIconEnabled(true);
    }
    
    public final void showEditor()
    {
        Display display;
        UiLayoutManager mgr;

        display = Display.getDisplay(AppMIDlet.getInstance());
        previousDisplayable = display.getCurrent();
        mgr = UiLayoutManager.getInstance();
        saveCommand = new Command(mgr.getString("%TXT_SAVE%"), Command.OK, 1);
        cancelCommand = new Command(mgr.getString("%TXT_CANCEL%"), Command.CANCEL, 2);
        // The box holds up to 100 characters of any input. The current text must fit, because a
        // TextBox rejects initial text longer than its capacity.
        editBox = new TextBox(title, getText(), 100, TextField.ANY);
        editBox.addCommand(saveCommand);
        editBox.addCommand(cancelCommand);
        editBox.setCommandListener(this);
        display.setCurrent(editBox);
    }
    
    public void commandAction(Command command, Displayable displayable) 
    {
        if (command == saveCommand)
        {
            // Backticks become apostrophes before storing, so "Bob`s" is saved as "Bob's".
            setText(editBox.getString().replace('`', '\''));
            handler.dispatch(new CommandEvent(this, 41, null));
        }
        // This runs for Save and Cancel alike, so the previous screen always comes back.
        Display.getDisplay(AppMIDlet.getInstance()).setCurrent(previousDisplayable);
        previousDisplayable = null;
        editBox = null;
        saveCommand = null;
        cancelCommand = null;
    }

    public final int getAccountId()
    {
        return accountId;
    }

    public final void setIconEnabled(boolean enabled)
    {
        if (enabled)
        {
            setIcon(this.accountIcon);
        }
        else
        {
            setIcon(null);
        }
    }
}
