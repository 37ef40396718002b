/*
 * Keeps a panel of account buttons in step with the app's accounts. The constructor registers this
 * object with the app as an account listener and places a fixed add-account item first. Each
 * account passed to addAccount then gets its own item, recorded in sessionsByItem so that clicks,
 * focus and status changes can be mapped back to the account. Accounts on the hidden network never
 * get an item. It listens on each added account, and its update methods refresh that account's
 * item. Clicks go through dispatch, which turns them into add or edit commands for the app's
 * action handler.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import com.ralnerex.messenger.AccountEventHandler;
import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.EventListener;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.UiLayoutManager;

public class AccountListManager implements ActionHandler, EventListener, AccountEventHandler {

	private final ButtonComponent panel;
	private final AppContext app;
	/**
	 * Maps each account's TextItem to its Account. The add-account item is never a key, which is
	 * how dispatch tells it apart.
	 */
	private final Hashtable sessionsByItem;
	/**
	 * Only set and read through setSelected and getSelected; nothing here ties it to panel focus.
	 */
	private Account selected;

	public AccountListManager(AppContext app, ButtonComponent panel) {
		this.panel = panel;
		this.app = app;
		this.app.addAccountListener(this);
		this.sessionsByItem = new Hashtable();
		// The label begins with the same backtick icon token form that updateStatus builds for
		// account items.
		TextItem addAccountItem = new TextItem("add_acc", new StringBuffer().append("`iadd` ").append(UiLayoutManager.getInstance().getString("%TXT_ADD_ACCOUNT%")).toString(),
				this);
		addAccountItem.setTextColor(10066329);
		addAccountItem.setState(7);
		addAccountItem.setBackgroundColor(16777215);
		addAccountItem.setClickable(true);
		addAccountItem.setFocusable(true);
		addAccountItem.setMinHeight(ButtonComponent.minButtonHeight);
		this.panel.addItem(addAccountItem);
		this.panel.relayout();
	}

	public final Account getSelected() {
		return this.selected;
	}

	public final void setSelected(Account account) {
		this.selected = account;
	}

	public final void addAccount(Account session) {
		// Network names are compared case-insensitively, so an account on any casing of the hidden
		// network's name is skipped entirely: it gets no item and no listener.
		if (!Network.HIDDEN.toString().toLowerCase().equals(session.getNetworkName().toLowerCase())) {
			TextItem button = new TextItem("session", Network.getLabel(session), this, session.getNetwork());
			button.setState(7);
			button.setBackgroundColor(16777215);
			button.setIcon(new AnimatedImage("edit_acc", 1));
			button.setClickable(true);
			button.setFocusable(true);
			button.setMinHeight(ButtonComponent.minButtonHeight);
			this.panel.addItem(button);
			this.sessionsByItem.put(button, session);
			session.addListener(this);
			this.panel.relayout();
		}
	}

	public final void updateAccountName(Account account) {
		TextItem b = findItem(account);
		// An account without an item (on the hidden network, or already removed) has nothing to rename.
		if (b != null)
			b.setText(Network.getLabel(account));
	}

	public final void removeAccount(Account account) {
		if (!Network.HIDDEN.toString().toLowerCase().equals(account.getNetworkName().toLowerCase())) {
			TextItem button = findItem(account);
			if (button != null) {
				this.panel.removeItem(button);
				this.panel.relayout();
				// The map still holds the removed item here, so a size above one means at least
				// one other account remains when the main screen is asked to resize.
				if (this.sessionsByItem.size() > 1) {
					this.app.getMainScreen().onResize();
				}
				this.sessionsByItem.remove(button);
			}
			// Runs even when no item was found for the account.
			account.removeListener(this);
		}
	}

	/**
	 * Linear scan that compares by identity, not equals. Returns null for accounts never added or
	 * already removed.
	 */
	private TextItem findItem(Account session) {
		Enumeration keys = this.sessionsByItem.keys();
		while (keys.hasMoreElements()) {
			TextItem item = (TextItem) keys.nextElement();
			Account account = (Account) this.sessionsByItem.get(item);
			if (account == session) {
				return item;
			}
		}
		return null;
	}

	public final Account getSelectedSession() {
		Screen selected = this.app.getMainScreen().getFocusedItem();

		if ((selected instanceof TextItem)) {
			// The item's string form is compared with the "session" id that addAccount gives
			// account items. Other focused TextItems fall back to their attached data.
			if (selected.toString().equals("session")) {
				return (Account) this.sessionsByItem.get(selected);
			}
			Object data = ((TextItem) selected).getData();
			if ((data instanceof Account)) {
				return (Account) data;
			}
		}
		return null;
	}

	public final void dispatch(CommandEvent event) {
		// Only type 1 events are handled. A source missing from the map can only be the
		// add-account item, so it triggers ADD_ACCOUNT.
		if (event.getType() == 1) {
			TextItem source = (TextItem) event.getSource();
			Account account = (Account) this.sessionsByItem.get(source);
			if (account == null) {
				this.app.getActionHandler().dispatch(new CommandEvent(this.app.getMainScreen(), CommandEvent.ADD_ACCOUNT, null));
				return;
			}
			// Accounts in state 4, which updateStatus shows as not connected, do not open the edit
			// command.
			if (account.getState() != 4) {
				this.app.getActionHandler().dispatch(new CommandEvent(this.app.getMainScreen(), CommandEvent.EDIT_ACCOUNT, account));
			}
		}
	}

	public final Account getSession(TextItem item) {
		return (Account) this.sessionsByItem.get(item);
	}

	public final void updateStatus(Account account) {
		TextItem button = findItem(account);
		if (button != null) {
			Network brand = account.getNetwork();
			String text = account.getDisplayName();
			// States 0 and 3, and state 4, get grey text and a "_grey" icon token; state 1 gets a
			// spinner. State 2 and any other value break out of the switch to the default edit
			// icon with black text.
			switch (account.getState()) {
			case 0:
			case 3:
				button.setIcon(new AnimatedImage("edit_acc", 1));
				button.setTextColor(8421504);
				button.setText(new StringBuffer().append("`i").append(brand.getIconName()).append("_grey` ").append(text).toString());
				return;
			case 1:
				button.setIcon(new AnimatedImage("spinner_s", 7));
				button.setTextColor(0);
				button.setText(new StringBuffer().append("`i").append(brand.getIconName()).append("` ").append(text).toString());
				return;
			case 4:
				button.setIcon(new AnimatedImage("notconnected", 2));
				button.setTextColor(8421504);
				button.setText(new StringBuffer().append("`i").append(brand.getIconName()).append("_grey` ").append(text).toString());
				return;
			case 2:
			}
			button.setIcon(new AnimatedImage("edit_acc", 1));
			button.setTextColor(0);
			button.setText(new StringBuffer().append("`i").append(brand.getIconName()).append("` ").append(text).toString());
		}
	}

	/**
	 * Yields accounts in the Hashtable's own order, not in panel order.
	 */
	public final Enumeration getSessions() {
		return this.sessionsByItem.elements();
	}
}
