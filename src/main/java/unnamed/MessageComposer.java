/*
 * Provides a text box for writing a message in one of three modes: mode 0 sends up to 1024
 * characters, mode 1 posts up to 420, and mode 2 posts under a caption title. No commands are
 * attached until resetMode or setContext runs applyMode, so one of them must be called before the
 * screen is shown. When a command fires, commandAction turns it into a CommandEvent for the
 * navigator and then shows the previous screen again in full-screen mode. setContext stores the
 * recipient, contact and session key and always forces mode 0, while resetMode clears all three.
 */
package unnamed;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.ChatEntry;
import com.ralnerex.messenger.UiLayoutManager;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.Ticker;

public final class MessageComposer extends TextBox implements CommandListener {

    /**
     * Character limit for modes 1 and 2. Mode 0 uses the 1024 limit, which is also the one given
     * to the constructor.
     */
    private static final int MAX_SIZE_POST = 420;
    private final Command postCommand;
    /**
     * The alternate post and send commands are created only when the application is online at
     * construction and are null otherwise, so every use checks for null first.
     */
    private final Command postAltCommand;
    private final Command sendAltCommand;
    private final Command sendCommand;
    private final Command backCommand;
    private final Command insertEmoticonCommand;
    private final Command insertQuickTextCommand;
    private final Ticker infoTicker;
    private final ActionHandler navigator;
    private final Displayable previousScreen;
    private ChatEntry target;
    private Account recipient;
    private String contextKey;
    /**
     * Current composing mode, 0 to 2, set only through applyMode. It selects the command set and
     * the event ids that commandAction emits.
     */
    private int mode;
    private Object userData;

    public MessageComposer(ActionHandler navigator, Displayable previousScreen) {
        super("Compose", null, 1024, 0);
        this.navigator = navigator;
        this.previousScreen = previousScreen;
        mode = 0;
        UiLayoutManager ui = UiLayoutManager.getInstance();
        postCommand = new Command(ui.getString("%TXT_POST%"), Command.OK, 1);
        sendCommand = new Command(ui.getString("%TXT_SEND%"), Command.OK, 1);
        if (AppContext.getInstance().isOnline()) {
            postAltCommand = new Command(ui.getString("%TXT_POST%"), Command.BACK, 1);
            sendAltCommand = new Command(ui.getString("%TXT_SEND%"), Command.BACK, 1);
        } else {
            postAltCommand = null;
            sendAltCommand = null;
        }
        backCommand = new Command(ui.getString("%TXT_BACK%"), Command.BACK, 2);
        insertEmoticonCommand = new Command(ui.getString("%TXT_INSERT_EMOTICON%"), Command.SCREEN, 3);
        insertQuickTextCommand = new Command(ui.getString("%TXT_INSERT_QUICKTEXT%"), Command.SCREEN, 4);
        setCommandListener(this);
        infoTicker = new Ticker("");
    }

    /**
     * The two insert commands yield events 2 and 3 in any mode. Otherwise the text, with null read
     * as empty, is sent as event 4 in mode 0, event 6 in mode 1 or event 7 in mode 2. Back gives
     * event 5 in mode 0 and event 8 in modes 1 and 2. A command that matches nothing in the
     * current mode produces no event and leaves this screen showing.
     */
    public final void commandAction(Command c, Displayable d) {
        CommandEvent ce = null;
        if (c == insertEmoticonCommand) {
            ce = new CommandEvent(null, 2, null);
        } else if (c == insertQuickTextCommand) {
            ce = new CommandEvent(null, 3, null);
        } else {
            String text = getString();
            if (text == null)
                text = "";
            // Every backtick in the text becomes an apostrophe before it is dispatched.
            text = text.replace('`', '\'');

            switch (mode) {
            case 0:
                if (c == sendCommand || (sendAltCommand != null && c == sendAltCommand)) {
                    ce = new CommandEvent(null, 4, text);
                } else if (c == backCommand) {
                    ce = new CommandEvent(null, 5, null);
                }
                break;

            case 1:
                if (c == postCommand || (postAltCommand != null && c == postAltCommand)) {
                    ce = new CommandEvent(null, 6, text);
                } else if (c == backCommand) {
                    ce = new CommandEvent(null, 8, null);
                }
                break;

            case 2:
                if (c == postCommand || (postAltCommand != null && c == postAltCommand)) {
                    ce = new CommandEvent(null, 7, text);
                } else if (c == backCommand) {
                    ce = new CommandEvent(null, 8, null);
                }
                break;

            default:
                throw new IllegalArgumentException((new StringBuffer()).append("Invalid commandAction for mode: ").append(mode).toString());
            }
        }

        // Dispatch comes first, and then the ticker is cleared and the previous screen is shown
        // again. Even the insert events therefore leave this screen.
        if (ce != null) {
	        navigator.dispatch(ce);
	        setTicker(null);
	        Display.getDisplay(AppMIDlet.getMidlet()).setCurrent(previousScreen);
	        AppContext.getInstance().getCanvas().setFullScreenMode(true);
        }

    }

    /**
     * The joined text has to fit the current maximum size, because TextBox.setString throws
     * IllegalArgumentException otherwise.
     */
    public final void appendText(String appendee) {
    	String text = getString()+appendee;
    	setString(text);
    }

    /**
     * Null or blank text hides the ticker. The same Ticker instance is reused for every non-blank
     * message.
     */
    public final void setTickerText(String text) {
        infoTicker.setString(text == null ? "" : text);
        if (text == null || text.trim().length() <= 0)
            setTicker(null);
        else
            setTicker(infoTicker);
    }

    public final void resetMode(int mode) {
        recipient = null;
        target = null;
        contextKey = null;
        applyMode(mode);
    }

    public final void setContext(Account account, ChatEntry contact, String chatSessionID) {
        this.recipient = account;
        this.target = contact;
        contextKey = chatSessionID;
        applyMode(0);
    }

    public final String getKey() {
        return contextKey;
    }

    public final ChatEntry getTarget() {
        return target;
    }

    public final Account getRecipient() {
        return recipient;
    }

    /**
     * Lowering the maximum size trims any longer text already in the box, as TextBox.setMaxSize
     * does. All commands are removed before the mode's own set is added, so repeated calls never
     * stack duplicates.
     */
    private void applyMode(int mode) {
        this.mode = mode;
        switch (mode) {
        case 0:
        	setMaxSize(1024);
        	break;
        case 1:
        case 2:
        	setMaxSize(MAX_SIZE_POST);
        	break;
        default:
            throw new IllegalArgumentException((new StringBuffer()).append("Invalid MessageTextBoxMode: ").append(mode).toString());
        }

        if (sendCommand != null)
            removeCommand(sendCommand);
        if (sendAltCommand != null)
            removeCommand(sendAltCommand);
        if (postCommand != null)
            removeCommand(postCommand);
        if (postAltCommand != null)
            removeCommand(postAltCommand);
        if (backCommand != null)
            removeCommand(backCommand);
        if (insertEmoticonCommand != null)
            removeCommand(insertEmoticonCommand);
        if (insertQuickTextCommand != null)
            removeCommand(insertQuickTextCommand);

        UiLayoutManager ui = UiLayoutManager.getInstance();
        setTitle(ui.getString("%TXT_COMPOSE%"));
        switch (mode) {
        case 0:
        	addCommand(sendCommand);
            if (sendAltCommand != null)
                addCommand(sendAltCommand);
            addCommand(insertQuickTextCommand);
            break;
        // Mode 2 swaps in the caption title and then falls through to add the same post commands
        // as mode 1.
        case 2:
        	setTitle(ui.getString("%TXT_CAPTION%"));
        case 1:
        	addCommand(postCommand);
            if (postAltCommand != null)
                addCommand(postAltCommand);
            break;
        default:
            throw new IllegalArgumentException((new StringBuffer()).append("Invalid MessageTextBoxMode: ").append(mode).toString());
        }
        // Back and insert-emoticon are shared by every mode, while insert-quick-text is added only
        // in mode 0.
        addCommand(backCommand);
        addCommand(insertEmoticonCommand);
    }

    public final void setUserData(Object object) {
        userData = object;
    }

    public final Object getUserData() {
        return userData;
    }

}
