package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A presence state with its wire code (e_status and the "status" event parameter), icon key and
 * localized label.
 */
public final class PresenceStatus {
	// Filled by the constructor, so declared before the constants.
	private static final Vector all = new Vector();
	private static final Vector selectable = new Vector();

	public static final PresenceStatus ONLINE = new PresenceStatus("NLN", "status_online", "%TXT_ONLINE%", true);
	public static final PresenceStatus BUSY = new PresenceStatus("BSY", "status_busy", "%TXT_BUSY%", true);
	public static final PresenceStatus AWAY = new PresenceStatus("AWY", "status_away", "%TXT_AWAY%", true);
	/** Set by the server instead of AWAY when the contact went away by being idle ("bi"). */
	public static final PresenceStatus IDLE = new PresenceStatus("IDL", "status_idle", "%TXT_IDLE%", false);
	public static final PresenceStatus HIDDEN = new PresenceStatus("HDN", "status_invisible", "%TXT_INVISIBLE%", true);
	public static final PresenceStatus OFFLINE = new PresenceStatus("FLN", "status_offline", "%TXT_OFFLINE%", true);

	private final String code;
	private final String iconName;
	private final String labelKey;

	private PresenceStatus(final String code, final String iconName, final String labelKey, final boolean isSelectable) {
		this.code = code;
		this.iconName = iconName;
		this.labelKey = labelKey;
		all.addElement(this);
		if (isSelectable) {
			selectable.addElement(this);
		}
	}

	/**
	 * Case-insensitive lookup by wire code. No code means OFFLINE; a code this table does not know
	 * still means the contact is present, so it gives ONLINE.
	 */
	public static PresenceStatus fromCode(final String code) {
		if (code == null) {
			return OFFLINE;
		}
		for (int i = 0; i < all.size(); i++) {
			final PresenceStatus status = (PresenceStatus) all.elementAt(i);
			if (status.code.equalsIgnoreCase(code)) {
				return status;
			}
		}
		return ONLINE;
	}

	/**
	 * The presences a user can pick, in menu order. Every network in the Network table takes the
	 * same set, so the network (or null for all) does not narrow it.
	 */
	public static Enumeration values(final Network network) {
		return selectable.elements();
	}

	public String getCode() {
		return code;
	}

	/** Image key of the presence icon, e.g. "status_busy". */
	public String getIconName() {
		return iconName;
	}

	public String getLabel() {
		return UiLayoutManager.getInstance().getString(labelKey);
	}

	public String toString() {
		return code;
	}
}
