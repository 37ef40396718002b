package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.SettingsStore;

/**
 * The remembered sign-in profiles, kept in the RMS store "profiles" (one entry per user). The
 * password is kept only for a profile whose remember flag is set.
 */
public final class ProfileStore {
	private static ProfileStore instance;
	private final SettingsStore store;

	private ProfileStore() {
		store = new SettingsStore("profiles");
	}

	public static synchronized ProfileStore getInstance() {
		if (instance == null) {
			instance = new ProfileStore();
		}
		return instance;
	}

	public final synchronized void clear() {
		store.clear();
		store.save();
	}

	/**
	 * Stores or replaces the profile of that user. A null profile is ignored.
	 */
	public final synchronized void add(final UserProfile profile) {
		if (profile == null || profile.getUser() == null) {
			return;
		}
		final Hashtable entry = new Hashtable();
		final boolean remember = profile.isRemember();
		entry.put("remember", remember ? Boolean.TRUE : Boolean.FALSE);
		entry.put("hidden", profile.isHidden() ? Boolean.TRUE : Boolean.FALSE);
		if (remember && profile.getPassword() != null) {
			entry.put("password", profile.getPassword());
		}
		store.putTable(profile.getUser(), entry);
		store.save();
	}

	/**
	 * The stored profiles as new UserProfile objects; without a remembered password the password
	 * is empty.
	 */
	public final synchronized Vector getProfiles() {
		final Vector result = new Vector();
		for (final Enumeration e = store.keys(); e.hasMoreElements();) {
			final String user = (String) e.nextElement();
			final Hashtable entry = store.getTable(user);
			if (entry == null) {
				continue;
			}
			final Object password = entry.get("password");
			final UserProfile profile = new UserProfile(user, password instanceof String ? (String) password : "");
			profile.setRemember(Boolean.TRUE.equals(entry.get("remember")));
			profile.setHidden(Boolean.TRUE.equals(entry.get("hidden")));
			result.addElement(profile);
		}
		return result;
	}
}
