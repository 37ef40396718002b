package com.ralnerex.messenger;

import java.util.Vector;

import unnamed.Account;
import unnamed.Contact;
import unnamed.MessengerMainScreen;

/**
 * The contacts of all IM accounts (AppContext.getContactList). Each change rebuilds the contacts
 * tree, except inside a batch, which rebuilds it once when it ends.
 */
public final class ContactList {
	private final Vector contacts = new Vector();
	private boolean batch;

	/**
	 * The contact with that user id on that account; ids compare without case.
	 */
	public final synchronized Contact findContact(final String user, final Account account) {
		if (user == null) {
			return null;
		}
		for (int i = 0; i < contacts.size(); i++) {
			final Contact contact = (Contact) contacts.elementAt(i);
			if (contact.getAccount() == account && user.toLowerCase().equals(contact.getUser().toLowerCase())) {
				return contact;
			}
		}
		return null;
	}

	/**
	 * Adds the contact unless it is already listed; a listed one only refreshes the tree.
	 */
	public final void addContact(final Contact contact) {
		synchronized (this) {
			if (!contacts.contains(contact)) {
				contacts.addElement(contact);
			}
		}
		changed();
	}

	public final void removeContact(final Contact contact) {
		synchronized (this) {
			contacts.removeElement(contact);
		}
		changed();
	}

	/**
	 * A copy, so callers may remove contacts while walking it.
	 */
	public final synchronized Vector getContacts() {
		final Vector copy = new Vector(contacts.size());
		for (int i = 0; i < contacts.size(); i++) {
			copy.addElement(contacts.elementAt(i));
		}
		return copy;
	}

	public final void clear() {
		synchronized (this) {
			contacts.removeAllElements();
		}
		changed();
	}

	/**
	 * true starts a batch of changes, false ends it and rebuilds the tree once.
	 */
	public final void setBatch(final boolean batch) {
		synchronized (this) {
			this.batch = batch;
		}
		changed();
	}

	private void changed() {
		synchronized (this) {
			if (batch) {
				return;
			}
		}
		final AppContext app = AppContext.getInstance();
		final MessengerMainScreen main = app != null ? app.getMainScreen() : null;
		if (main != null) {
			main.refreshContacts();
		}
	}
}
