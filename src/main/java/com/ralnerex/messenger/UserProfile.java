/*
 * Holds one user's credentials together with their profile details and presence state. The
 * nickname, gender, birth date, hidden and remember fields are read and written under the instance
 * monitor. The busy and connected flags are volatile and are accessed without locking.
 * setStatusText and getDisplayStatus together decide which status line is kept and shown.
 */
package com.ralnerex.messenger;

import unnamed.ConversationRow;

/**
 * User profile container.
 */
public final class UserProfile extends Credentials {
	private String nickname;
	private char gender;
	private int day;
	private int month;
	private int year;
	private boolean hidden;
	private boolean remember;
	private String displayName;

	private PresenceStatus status = PresenceStatus.ONLINE;
	private String statusMessage;

	private String statusText = null;
	private boolean firstSet = true;

	private volatile boolean busy = false;
	private volatile boolean connected;

	private ConversationRow listener = null;

	public UserProfile(final String user, final String password) {
		super(user, password);
		// The null check runs after the superclass constructor, so a null argument throws only
		// once super has already run.
		if (user == null || password == null) {
			throw new NullPointerException("user or password null");
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(final boolean connected) {
		this.connected = connected;
	}

	public void removeListener(final ConversationRow listener) {
		// Clears the listener only when the one passed is the current listener, so removing an
		// outdated listener leaves a newer one in place.
		if (this.listener == listener) {
			this.listener = null;
		}
	}

	public void setListener(final ConversationRow listener) {
		if (this.listener != listener) {
			this.listener = listener;
		}
	}

	public boolean hasStatusText() {
		return statusText != null;
	}

	/**
	 * Returns true only when a non-null nickname differs from the stored one. A null argument is
	 * still stored, but the call returns false.
	 */
	public synchronized boolean setNickname(final String nickname) {
		if (nickname != null && !nickname.equals(this.nickname)) {
			this.nickname = nickname;
			return true;
		}
		this.nickname = nickname;
		return false;
	}

	public synchronized String getNickname() {
		return nickname;
	}

	public synchronized void setStatusMessage(final String statusMsg) {
		statusMessage = statusMsg;
	}

	public synchronized String getStatusMessage() {
		return statusMessage;
	}

	public synchronized char getGender() {
		return gender;
	}

	public synchronized void setGender(final char gender) {
		// Upper-casing is done first, so 'f' is stored as 'F'. Any other letter throws, and the
		// stored gender stays unchanged.
		final char c = Character.toUpperCase(gender);
		if (c != 'M' && c != 'F') {
			throw new IllegalArgumentException("Gender must be M of F");
		}
		this.gender = c;
	}

	public synchronized void setDay(final int day) {
		this.day = day;
	}

	public synchronized void setMonth(final int month) {
		this.month = month;
	}

	public synchronized void setYear(final int year) {
		this.year = year;
	}

	public synchronized boolean isHidden() {
		return hidden;
	}

	public synchronized boolean setHidden(final boolean hidden) {
		if (hidden != this.hidden) {
			this.hidden = hidden;
			return true;
		}
		return false;
	}

	public synchronized String getBirthDate() {
		// The parts are not padded, so day 5, month 3 and year 1990 give "5-3-1990".
		return day + "-" + month + "-" + year;
	}

	public synchronized boolean isRemember() {
		return remember;
	}

	public synchronized void setRemember(final boolean remember) {
		this.remember = remember;
	}

	public PresenceStatus getStatus() {
		return status;
	}

	public void setStatus(final PresenceStatus status) {
		this.status = status;
	}

	public String getDisplayStatus(final boolean displayNothingIfNull) {
		if (statusText != null) {
			return statusText;
		}
		// When no status text is set, a true flag yields the localized click-here prompt, and a
		// false flag yields an empty string.
		if (displayNothingIfNull) {
			return UiLayoutManager.getInstance().getString("%TXT_CLICKHERE_PM%");
		}
		return "";
	}

	public void setStatusText(String statusText, final boolean override) {
		// simply remove clickhere text
		if (statusText != null
				&& (statusText.length() == 0 || statusText.equals(UiLayoutManager.getInstance().getString("%TXT_CLICKHERE_PM%")))) {
			statusText = null;
		}

		if (firstSet || override || statusText == null) {
			this.statusText = statusText;
		}
		else {
			if (this.statusText == null || !statusText.endsWith(this.statusText)) {
				this.statusText = null;
			}
		}

		firstSet = false;
	}

	public boolean isBusy() {
		return busy;
	}

	public void setBusy(final boolean busy) {
		this.busy = busy;
	}

	public void setDisplayName(final String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}
}
