package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.Account;
import unnamed.Contact;

/**
 * Tracks the contacts of the signed-in profile with the time each was last seen (event 32), and
 * keeps them ordered most recent first. Not the lifestream feed.
 */
public final class FeedManager {
	private static FeedManager instance;

	private UserProfile profile;
	/** Contact to last-seen time (Long, 0 when never seen). */
	private final Hashtable lastSeen = new Hashtable();
	/** Last-seen times for users that are not (yet) contacts, keyed by account and user. */
	private final Hashtable pending = new Hashtable();
	/** The tracked contacts, most recently seen first. */
	private final Vector recent = new Vector();
	private boolean batch;
	private boolean dirty;

	private FeedManager() {
	}

	public static synchronized FeedManager getInstance() {
		if (instance == null) {
			instance = new FeedManager();
		}
		return instance;
	}

	/** A new profile starts with nothing tracked. */
	public synchronized void setProfile(final UserProfile profile) {
		if (this.profile != profile) {
			this.profile = profile;
			lastSeen.clear();
			pending.clear();
			recent.removeAllElements();
			dirty = false;
		}
	}

	/** While a batch is open, changes are only collected; closing it commits them. */
	public synchronized void setBatch(final boolean batch) {
		this.batch = batch;
		if (!batch) {
			commit();
		}
	}

	/** Adds a contact, or keeps it if already tracked, taking any time seen before it was one. */
	public synchronized void updateContact(final Contact contact) {
		if (!lastSeen.containsKey(contact)) {
			final Long early = (Long) pending.remove(pendingKey(contact.getAccount(), contact.getUser()));
			lastSeen.put(contact, early != null ? early : new Long(0L));
			dirty = true;
			if (!batch) {
				commit();
			}
		}
	}

	/** Starts (true) or stops (false) tracking a contact. */
	public synchronized void setTracked(final Contact contact, final boolean tracked) {
		if (tracked) {
			updateContact(contact);
		} else if (lastSeen.remove(contact) != null) {
			dirty = true;
			if (!batch) {
				commit();
			}
		}
	}

	public synchronized void setLastSeen(final Contact contact, final long time) {
		lastSeen.put(contact, new Long(time));
		dirty = true;
	}

	/** Remembers a time for a user that is not a contact yet. */
	public synchronized void setLastSeen(final Account account, final String user, final long time) {
		pending.put(pendingKey(account, user), new Long(time));
	}

	/** Drops everything that belongs to an account. */
	public synchronized void removeAccount(final Account account) {
		final Enumeration contacts = lastSeen.keys();
		while (contacts.hasMoreElements()) {
			final Contact contact = (Contact) contacts.nextElement();
			if (contact.getAccount() == account) {
				lastSeen.remove(contact);
				dirty = true;
			}
		}
		final String prefix = pendingKey(account, "");
		final Enumeration keys = pending.keys();
		while (keys.hasMoreElements()) {
			final String key = (String) keys.nextElement();
			if (key.startsWith(prefix)) {
				pending.remove(key);
			}
		}
		if (!batch) {
			commit();
		}
	}

	/** Re-sorts the tracked contacts after changes, most recently seen first. */
	public synchronized void commit() {
		if (!dirty) {
			return;
		}
		dirty = false;
		recent.removeAllElements();
		final Enumeration contacts = lastSeen.keys();
		while (contacts.hasMoreElements()) {
			final Contact contact = (Contact) contacts.nextElement();
			final long time = ((Long) lastSeen.get(contact)).longValue();
			int pos = 0;
			while (pos < recent.size() && ((Long) lastSeen.get(recent.elementAt(pos))).longValue() >= time) {
				pos++;
			}
			recent.insertElementAt(contact, pos);
		}
	}

	private static String pendingKey(final Account account, final String user) {
		return new StringBuffer().append(account.toString()).append('\n').append(user.toLowerCase()).toString();
	}
}
