package com.ralnerex.messenger;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.XmlElement;

/**
 * The master login (user, password, session hash, e-mail, newsletter choice) that UserProfile
 * extends, plus the static text, URL-encoding and record-store helpers the client shares.
 */
public class Credentials {
	private final String user;
	private final String password;
	private String hash;
	private String email;
	private boolean newsletter;
	private boolean retriedLogin;

	public Credentials(final String user, final String password) {
		this.user = user;
		this.password = password;
	}

	public final String getUser() {
		return user;
	}

	public final String getPassword() {
		return password;
	}

	/** The master session hash from the ea_login reply; null before login. */
	public final synchronized String getHash() {
		return hash;
	}

	public final synchronized void setHash(final String hash) {
		this.hash = hash;
	}

	public final synchronized String getEmail() {
		return email;
	}

	public final synchronized void setEmail(final String email) {
		this.email = email;
	}

	public final synchronized boolean wantsNewsletter() {
		return newsletter;
	}

	public final synchronized void setNewsletter(final boolean newsletter) {
		this.newsletter = newsletter;
	}

	/** Set when a failed ea_login has been sent once more; cleared when the master logs in. */
	public final synchronized boolean hasRetriedLogin() {
		return retriedLogin;
	}

	public final synchronized void setRetriedLogin(final boolean retriedLogin) {
		this.retriedLogin = retriedLogin;
	}

	// ---- text helpers ----

	/** True for a non-null, non-empty string. */
	public static boolean isNotEmpty(final String text) {
		return text != null && text.length() > 0;
	}

	/** Case-insensitive substring test; false when either string is null. */
	public static boolean contains(final String text, final String part) {
		if (text == null || part == null) {
			return false;
		}
		return text.toLowerCase().indexOf(part.toLowerCase()) >= 0;
	}

	/**
	 * Checks the targeting id of event 25: entries "key:value;" with a numeric key, e.g.
	 * "1:0;2:33;". The last entry may lack its ';'.
	 */
	public static boolean isValidTargetId(final String targetId) {
		if (targetId == null || targetId.length() == 0) {
			return false;
		}
		int start = 0;
		while (start < targetId.length()) {
			int end = targetId.indexOf(';', start);
			if (end < 0) {
				end = targetId.length();
			}
			final int colon = targetId.indexOf(':', start);
			if (colon <= start || colon >= end) {
				return false;
			}
			for (int i = start; i < colon; i++) {
				if (!Character.isDigit(targetId.charAt(i))) {
					return false;
				}
			}
			start = end + 1;
		}
		return true;
	}

	/**
	 * Replaces the XML character entities (&amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos; and
	 * numeric ones) that status messages relayed from IM networks carry. Unknown entities stay.
	 */
	public static String decodeEntities(final String text) {
		if (text == null || text.indexOf('&') < 0) {
			return text;
		}
		final StringBuffer out = new StringBuffer(text.length());
		int i = 0;
		while (i < text.length()) {
			final char c = text.charAt(i);
			final int semi = c == '&' ? text.indexOf(';', i) : -1;
			if (semi > i + 1 && semi - i <= 10) {
				final String entity = text.substring(i + 1, semi);
				int decoded = -1;
				if (entity.equals("amp")) {
					decoded = '&';
				} else if (entity.equals("lt")) {
					decoded = '<';
				} else if (entity.equals("gt")) {
					decoded = '>';
				} else if (entity.equals("quot")) {
					decoded = '"';
				} else if (entity.equals("apos")) {
					decoded = '\'';
				} else if (entity.charAt(0) == '#' && entity.length() > 1) {
					try {
						if (entity.charAt(1) == 'x' || entity.charAt(1) == 'X') {
							decoded = Integer.parseInt(entity.substring(2), 16);
						} else {
							decoded = Integer.parseInt(entity.substring(1));
						}
					} catch (NumberFormatException e) {
						decoded = -1;
					}
				}
				if (decoded >= 0 && decoded <= 0xFFFF) {
					out.append((char) decoded);
					i = semi + 1;
					continue;
				}
			}
			out.append(c);
			i++;
		}
		return out.toString();
	}

	// ---- percent-encoding of request and reply values ----

	/**
	 * Percent-encodes the UTF-8 form of a value: letters, digits and "._~-" stay, every other byte
	 * becomes %XX.
	 */
	public static String urlEncode(final String value) {
		if (value == null) {
			return "";
		}
		byte[] bytes;
		try {
			bytes = value.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = value.getBytes();
		}
		final StringBuffer out = new StringBuffer(bytes.length + 16);
		for (int i = 0; i < bytes.length; i++) {
			final int b = bytes[i] & 0xFF;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '.' || b == '_'
					|| b == '~' || b == '-') {
				out.append((char) b);
			} else {
				out.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
			}
		}
		return out.toString();
	}

	/**
	 * Turns %XX sequences back into bytes and reads the result as UTF-8. Characters up to 0xFF
	 * count as single bytes (the reader maps each received byte to one char); a malformed %
	 * sequence is kept as it is.
	 */
	public static String urlDecode(final String value) {
		if (value == null || value.indexOf('%') < 0) {
			return value;
		}
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream(value.length());
		int i = 0;
		while (i < value.length()) {
			final char c = value.charAt(i);
			if (c == '%' && i + 2 < value.length() && hexValue(value.charAt(i + 1)) >= 0
					&& hexValue(value.charAt(i + 2)) >= 0) {
				bytes.write((hexValue(value.charAt(i + 1)) << 4) | hexValue(value.charAt(i + 2)));
				i += 3;
			} else {
				if (c <= 0xFF) {
					bytes.write(c);
				} else {
					try {
						final byte[] utf = String.valueOf(c).getBytes("UTF-8");
						bytes.write(utf, 0, utf.length);
					} catch (UnsupportedEncodingException e) {
						bytes.write('?');
					}
				}
				i++;
			}
		}
		final byte[] data = bytes.toByteArray();
		try {
			return new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(data);
		}
	}

	private static final String HEX = "0123456789ABCDEF";

	private static int hexValue(final char c) {
		if (c >= '0' && c <= '9') {
			return c - '0';
		}
		if (c >= 'A' && c <= 'F') {
			return c - 'A' + 10;
		}
		if (c >= 'a' && c <= 'f') {
			return c - 'a' + 10;
		}
		return -1;
	}

	// ---- lifestream entry XML ----

	/**
	 * Turns an element's children into a table keyed by tag name: a leaf gives its text, an element
	 * with children a nested table, and a tag that repeats a Vector of those values in order.
	 */
	public static Hashtable toTable(final XmlElement element) {
		final Hashtable table = new Hashtable();
		final Vector children = element.getChildren();
		for (int i = 0; i < children.size(); i++) {
			final XmlElement child = (XmlElement) children.elementAt(i);
			final Object value = child.getChildren().isEmpty() ? child.getText() : toTable(child);
			final String name = child.getTagName();
			final Object previous = table.get(name);
			if (previous == null) {
				table.put(name, value);
			} else if (previous instanceof Vector) {
				((Vector) previous).addElement(value);
			} else {
				final Vector repeated = new Vector();
				repeated.addElement(previous);
				repeated.addElement(value);
				table.put(name, repeated);
			}
		}
		return table;
	}

	// ---- record-store files ----

	/**
	 * Largest download the client accepts: half the free heap, because a download is buffered
	 * whole before it is stored.
	 */
	public static int getMaxContentLength() {
		System.gc();
		final long half = Runtime.getRuntime().freeMemory() / 2;
		return half > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) half;
	}

	/** Reads a file saved with saveFile, or null when there is none. */
	public static byte[] loadData(final String name) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			if (store.getNumRecords() == 0) {
				return null;
			}
			return store.getRecord(1);
		} catch (RecordStoreException e) {
			return null;
		} finally {
			close(store);
		}
	}

	/** Stores data as the single record of a record store named after the file. */
	public static boolean saveFile(final String name, final byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			return true;
		} catch (RecordStoreException e) {
			return false;
		} finally {
			close(store);
		}
	}

	private static void close(final RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
	}
}
