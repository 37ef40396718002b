/*
 * Form for a chat entry, whose data is a ChatEntry, with an optional direct text input placed 2 px
 * below it. The input is created on first need when the direct text input preference is on.
 * keyPressed routes keys three ways. Up and down move focus between the form and a lone PostItem
 * child. Other non-arrow keys go to the input or, on fire, send its text. Fire on the focused form
 * opens the conversation. Typing status changes are sent to the server for that chat.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.ChatEntry;
import com.ralnerex.messenger.Preferences;

public final class DirectInputForm extends TabPage implements TextInputListener {

	private final Preferences settings;
	private final CommandMap commandMap;
	private TextInput directInput;
	private boolean typing;

	public DirectInputForm(String title) {
		super(title, "", "", null);
		layoutMode = 0;
		setFocusable(true);

		this.settings = AppContext.getInstance().getPreferences();
		this.commandMap = AppContext.getInstance().getMainScreen().getSoftKeys();

	}

	public final void relayout() {
		super.relayout();
		if (this.hasDirectInput() == true) {
			this.directInput.setY(posY + height
					+ 2);
		}
	}

	public final void setWidth(int w) {
		super.setWidth(w);
		if (this.hasDirectInput() == true) {
			this.directInput.setWidth(w);
		}
	}

	/**
	 * Leaves room for the direct input below the form.
	 */
	public final void setMaxHeight(int max) {
		if (this.hasDirectInput() == true) {
			// With max 200 and an input 30 high, the form gets 168.
			super.setMaxHeight(max - directInput.getHeight()
					- 2);
			return;
		}
		super.setMaxHeight(max);
	}

	public final void paint(Graphics graphics) {

		super.paint(graphics);

		if (this.hasDirectInput() == true) {
			this.directInput.paint(graphics);
		}

	}

	public final boolean keyPressed(int key, int action) {

		Screen screen = AppContext.getInstance().getMainScreen().getFocusedItem();

		// Only applies when the sole child is a PostItem; focus toggles between that child and the
		// form.
		if ((action == Canvas.UP || action == Canvas.DOWN)
				&& (this.getChildren().size() == 1)
				&& (this.getChildren().firstElement() instanceof PostItem)) {
			if (screen instanceof PostItem) {
				AppContext.getInstance().getMainScreen().focusItem(this);
			}
			else {
				AppContext.getInstance().getMainScreen().focusItem((Screen) this.getChildren().firstElement());
			}
			// Returns false after acting itself and true when no branch acted; otherwise it passes
			// back the input's own result.
			return false;
		}
		else if (this.hasDirectInput() == true
				&& action != Canvas.LEFT
				&& action != Canvas.RIGHT
				&& action != Canvas.UP
				&& action != Canvas.DOWN) {
			// Fire sends only while soft key 1 holds SEND_MESSAGE; otherwise it reaches the input
			// like other keys.
			if (action == Canvas.FIRE
					&& CommandEvent.SEND_MESSAGE == this.commandMap
							.getCommand(1)) {
				this.sendDirectInput();
				return false;
			}
			else {
				boolean handled = this.directInput.keyPressed(key, action);
				// A key the input did not consume, with text present, marks the user as typing,
				// which is reported to the server.
				if (handled == false && this.directInput.getText().equals("") == false) {
					this.setTyping(true);
				}
				return handled;
			}
		}
		else {
			if (screen == this && action == Canvas.FIRE) {
				ChatEntry receiver = (ChatEntry) this.getData();
				AppContext
						.getInstance()
						.getActionHandler()
						.dispatch(
								new CommandEvent(AppContext.getInstance().getMainScreen(),
										CommandEvent.OPEN_CONVERSATION, receiver.getContact()));
				return false;
			}
		}

		return true;
	}

	/**
	 * Creates the input on the first call with the preference on. If the preference is turned off
	 * later, the object stays but this reports false, so layout, paint and keys ignore it.
	 */
	private boolean hasDirectInput() {

		boolean enabled = this.settings.isDirectTextInput();
		if (enabled == true && this.directInput == null) {

			this.directInput = new TextInput("directInputTxt", AppContext
					.getInstance().getActionHandler());
			this.directInput.setSelected(true);
			this.directInput.setListener(this);
		}

		return enabled;
	}

	public final TextInput getDirectInput() {
		return this.directInput;
	}

	public final boolean isTyping() {
		return this.typing;
	}

	public final boolean isEmpty() {
		// Whitespace-only text counts as empty.
		if (this.directInput == null
				|| this.directInput.getText().trim().equals("")) {
			return true;
		}

		return false;
	}

	public final void setTyping(boolean typing) {
		// Only changes are sent, so repeated calls with the same value reach the server once.
		if (typing == this.typing) {
			return;
		}

		this.typing = typing;

		ChatEntry receiver = (ChatEntry) this.getData();
		// Group chats report to the room. One-to-one chats need a contact; with none, nothing is
		// sent, though the flag still changes.
		if (receiver.isGroupChat() == true) {
			AppContext.getInstance().getServerConnection().sendTypingRoom(
					receiver, typing);
		}
		else if (receiver.getContact() != null) {
			AppContext.getInstance().getServerConnection().sendTyping(receiver.getContact(), typing);
		}
	}

	/**
	 * Checks whether the form contains at least one ChatMessageItem.
	 * 
	 * @return Whether a ChatMessageItem is present
	 */
	public final boolean hasSubItem() {
		Enumeration children = this.getChildren().elements();
		while (children.hasMoreElements()) {
			if (children.nextElement() instanceof ChatMessageItem) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Sends the current text without clearing it. The input must already exist, which
	 * hasDirectInput ensures while the preference is on.
	 */
	public final void sendDirectInput() {
		AppContext.getInstance().getActionHandler().dispatch(
				new CommandEvent(this, CommandEvent.SEND_MESSAGE, this.directInput
						.getText()));
	}
}
