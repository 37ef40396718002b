package com.ralnerex.messenger;

import java.util.Vector;

import unnamed.Account;
import unnamed.Contact;
import unnamed.DirectInputForm;
import unnamed.TabPage;
import unnamed.TextItem;

/**
 * One chat session (1:1, or a conference once a room is known) and the chat form that shows it.
 * The form's data points back here. Its child Vector is the message list; the participant list
 * is a second Vector that can be shown in its place.
 */
public final class ChatEntry {
	private final String contactId;
	private final Account account;
	private String conferenceId;
	private final DirectInputForm form;
	private final Vector messages;
	/** Logins of the other people in the chat. */
	private final Vector participants = new Vector();
	/** One item per participant, in the same order, for the participant view. */
	private final Vector participantItems = new Vector();

	/**
	 * @param contactId the other user's login (or the room, for a chat opened by a room message)
	 * @param account the account the chat runs on
	 * @param title the tab title
	 */
	public ChatEntry(final String contactId, final Account account, final String title) {
		this.contactId = contactId;
		this.account = account;
		this.form = new DirectInputForm(title);
		this.form.setData(this);
		this.messages = this.form.getChildren();
		addParticipant(contactId);
	}

	public Account getAccount() {
		return account;
	}

	/** The room id, or null while this is a 1:1 chat. */
	public synchronized String getConferenceId() {
		return conferenceId;
	}

	public String getContactId() {
		return contactId;
	}

	public synchronized boolean isGroupChat() {
		return conferenceId != null;
	}

	/**
	 * The contact of the only other participant (of a 1:1 chat, or of a room only one other has
	 * joined) when it is in the contact list, else null.
	 */
	public Contact getContact() {
		final String user = getOtherUser();
		return user != null ? AppContext.getInstance().getContactList().findContact(user, account) : null;
	}

	/** The other user of a 1:1 chat, or of a room only one other has joined, else null. */
	public synchronized String getOtherUser() {
		return conferenceId == null ? contactId : participants.size() == 1 ? (String) participants.elementAt(0) : null;
	}

	public TabPage getForm() {
		return form;
	}

	/** The message items; the same Vector the form shows as its children. */
	public Vector getMessages() {
		return messages;
	}

	public synchronized Vector getParticipants() {
		return participants;
	}

	public synchronized Vector getParticipantItems() {
		return participantItems;
	}

	/**
	 * A user joined room: the chat becomes that conference. Returns true when the user was not a
	 * participant yet.
	 */
	public synchronized boolean addParticipant(final String user, final String room) {
		if (conferenceId == null && room != null) {
			conferenceId = room;
			// A chat opened by a room message was keyed by the room, which is no participant.
			final int roomIndex = indexOf(room);
			if (roomIndex >= 0) {
				participants.removeElementAt(roomIndex);
				participantItems.removeElementAt(roomIndex);
			}
		}
		return addParticipant(user);
	}

	/** A user left the room. */
	public synchronized void removeParticipant(final String user) {
		final int index = indexOf(user);
		if (index >= 0) {
			participants.removeElementAt(index);
			participantItems.removeElementAt(index);
		}
	}

	private synchronized boolean addParticipant(final String user) {
		if (user == null || indexOf(user) >= 0) {
			return false;
		}
		final Contact contact = AppContext.getInstance().getContactList().findContact(user, account);
		final TextItem item = new TextItem("participant", contact != null ? contact.getName() : user, AppContext
				.getInstance().getActionHandler());
		item.setData(contact != null ? (Object) contact : user);
		participants.addElement(user);
		participantItems.addElement(item);
		return true;
	}

	private int indexOf(final String user) {
		for (int i = 0; i < participants.size(); i++) {
			if (((String) participants.elementAt(i)).equalsIgnoreCase(user)) {
				return i;
			}
		}
		return -1;
	}
}
