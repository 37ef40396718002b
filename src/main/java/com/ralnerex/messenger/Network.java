package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Vector;

import unnamed.Account;

/**
 * An IM network hosted by the gateway (the e_network/e_service name on the wire) and the features
 * it supports. A Network also owns the emoticon set used when its text is drawn (StringParser).
 */
public final class Network {
	// Every instance in index order, and the hosted ones that fromName resolves and the provider
	// list offers. Both are filled by the constructor, so they must be declared first.
	private static final Vector all = new Vector();
	private static final Vector hosted = new Vector();

	private static final int LIFESTREAM = 1;
	private static final int NICKNAME = 2;
	private static final int CONFERENCE = 4;
	private static final int BLOCKING = 8;
	private static final int OFFLINE_MESSAGES = 16;
	private static final int REMOVAL = 32;
	private static final int NUDGES = 64;
	private static final int GROUP_NUDGES = 128;
	private static final int TYPING_MODE = 256;
	private static final int ROOM_TYPING = 512;
	private static final int AUTH_LOGIN = 1024;
	private static final int CONTACTS_ONLY = 2048;

	/** The service's own network: linked to every master login, and the one with the lifestream. */
	public static final Network NATIVE = new Network("messenger", "Messenger", LIFESTREAM | NICKNAME | CONFERENCE
			| BLOCKING | OFFLINE_MESSAGES | REMOVAL | NUDGES | GROUP_NUDGES | TYPING_MODE | ROOM_TYPING | AUTH_LOGIN
			| CONTACTS_ONLY, 0, true);

	static {
		new Network("msn", "MSN", NICKNAME | CONFERENCE | BLOCKING | OFFLINE_MESSAGES | REMOVAL | NUDGES | TYPING_MODE
				| ROOM_TYPING | CONTACTS_ONLY, 2000, true);
		new Network("yahoo", "Yahoo", CONFERENCE | BLOCKING | OFFLINE_MESSAGES | REMOVAL | NUDGES | TYPING_MODE
				| CONTACTS_ONLY, 2000, true);
		new Network("icq", "ICQ", NICKNAME | BLOCKING | OFFLINE_MESSAGES | REMOVAL | TYPING_MODE | CONTACTS_ONLY, 2000,
				true);
		new Network("jabber", "Jabber", CONFERENCE | REMOVAL | TYPING_MODE, 2000, true);
	}

	/** A network known by name only: its accounts are kept but get no item in the account list. */
	public static final Network HIDDEN = new Network("hidden", "Hidden", 0, 0, false);

	/** What fromName gives for any name the table does not host, MASTER included. */
	public static final Network UNKNOWN = new Network("unknown", "Unknown", 0, 0, false);

	/** The network whose emoticons and style apply to text that belongs to no account. */
	public static final Network DEFAULT = NATIVE;

	private final int index;
	private final String name;
	private final String displayName;
	private final int features;
	private final int retryDelay;

	private Network(final String name, final String displayName, final int features, final int retryDelay,
			final boolean isHosted) {
		this.index = all.size();
		this.name = name;
		this.displayName = displayName;
		this.features = features;
		this.retryDelay = retryDelay;
		all.addElement(this);
		if (isHosted) {
			hosted.addElement(this);
		}
	}

	/**
	 * Case-insensitive lookup of a hosted network; null and unhosted names give UNKNOWN.
	 */
	public static Network fromName(final String name) {
		if (name != null) {
			for (int i = 0; i < hosted.size(); i++) {
				final Network network = (Network) hosted.elementAt(i);
				if (network.name.equalsIgnoreCase(name)) {
					return network;
				}
			}
		}
		return UNKNOWN;
	}

	/** The hosted networks, in table order (the add-account provider list). */
	public static Enumeration elements() {
		return hosted.elements();
	}

	/** Number of Network instances; getIndex() is below it for every one. */
	public static int count() {
		return all.size();
	}

	/** The e_service value of a master or legacy login: the native network. */
	public static String getServiceName() {
		return NATIVE.name.toUpperCase();
	}

	/** Account list text: the network icon followed by the account's display name. */
	public static String getLabel(final Account account) {
		return new StringBuffer().append("`i").append(account.getNetwork().getIconName()).append("` ")
				.append(account.getDisplayName()).toString();
	}

	public int getIndex() {
		return index;
	}

	public String getDisplayName() {
		return displayName;
	}

	/** Image key of the network icon; "_grey" is appended for the disabled look. */
	public String getIconName() {
		return name;
	}

	public boolean supportsLifestream() {
		return (features & LIFESTREAM) != 0;
	}

	/** Own nickname can be edited, and a nickname change renames the account. */
	public boolean supportsNickname() {
		return (features & NICKNAME) != 0;
	}

	public boolean supportsConference() {
		return (features & CONFERENCE) != 0;
	}

	public boolean supportsBlocking() {
		return (features & BLOCKING) != 0;
	}

	public boolean supportsOfflineMessages() {
		return (features & OFFLINE_MESSAGES) != 0;
	}

	public boolean supportsRemoval() {
		return (features & REMOVAL) != 0;
	}

	public boolean supportsNudges(final boolean groupChat) {
		return (features & (groupChat ? GROUP_NUDGES : NUDGES)) != 0;
	}

	/** Typing is sent as on/off; otherwise a typing notice lasts 5 s and is repeated. */
	public boolean supportsTypingMode() {
		return (features & TYPING_MODE) != 0;
	}

	public boolean supportsRoomTyping() {
		return (features & ROOM_TYPING) != 0;
	}

	/** Logins on this network send e_authlogin=true. */
	public boolean usesAuthLogin() {
		return (features & AUTH_LOGIN) != 0;
	}

	/** Messages from non-contacts can be dropped here when the user accepts contacts only. */
	public boolean supportsContactsOnly() {
		return (features & CONTACTS_ONLY) != 0;
	}

	/** A status message goes with every presence except offline. */
	public boolean supportsStatusMessage(final PresenceStatus presence) {
		return presence != null && presence != PresenceStatus.OFFLINE;
	}

	/** Milliseconds to wait before a legacy login is retried. */
	public int getRetryDelay() {
		return retryDelay;
	}

	/** The lower-case network name; callers upper-case it for e_network. */
	public String toString() {
		return name;
	}
}
