package com.ralnerex.messenger;

import java.util.Enumeration;

import unnamed.Account;

/**
 * Snapshot of the client's session settings, sent to the server with save_profile when the user
 * signs out (MessengerMainScreen.signOut). toString() gives "key=value;" pairs.
 */
public final class SessionState {
	private static SessionState instance;

	private SessionState() {
	}

	public static synchronized SessionState getInstance() {
		if (instance == null) {
			instance = new SessionState();
		}
		return instance;
	}

	/**
	 * Taken at the time of the call from the preferences and the network accounts, e.g.
	 * "locale=en_GB;sortby=0;...;accounts=msn:a@b.c,icq:123;".
	 */
	public final String toString() {
		final AppContext app = AppContext.getInstance();
		final Preferences p = app.getPreferences();
		final StringBuffer b = new StringBuffer();
		append(b, "locale", p.getLocale());
		append(b, "customColor", String.valueOf(p.getCustomColor()));
		append(b, "sortby", String.valueOf(p.getSortBy()));
		append(b, "showby", String.valueOf(p.getShowBy()));
		append(b, "hideoffline", String.valueOf(p.isHideOffline()));
		append(b, "directTextInput", String.valueOf(p.isDirectTextInput()));
		append(b, "sound", String.valueOf(p.getSoundLevel()));
		append(b, "vibra", String.valueOf(p.isVibraEnabled()));
		append(b, "showdp", String.valueOf(p.isShowDisplayPictures()));
		append(b, "showdyk", String.valueOf(p.isShowDidYouKnow()));
		append(b, "showrecentchats", String.valueOf(p.isShowRecentChats()));
		final StringBuffer accounts = new StringBuffer();
		for (final Enumeration e = app.getAccounts().elements(); e.hasMoreElements();) {
			final Account account = (Account) e.nextElement();
			if (accounts.length() > 0) {
				accounts.append(',');
			}
			accounts.append(account.getNetwork().toString().toLowerCase()).append(':').append(account.getUser());
		}
		append(b, "accounts", accounts.toString());
		return b.toString();
	}

	private static void append(final StringBuffer b, final String key, final String value) {
		b.append(key).append('=').append(value).append(';');
	}
}
