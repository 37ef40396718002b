package com.ralnerex.messenger;

/**
 * An image request: a picture URL plus the size suffix ("_dp" avatar, "_thumb" thumbnail) it is
 * wanted at. It is the ImageCache key, so equal URL and suffix mean the same image.
 */
public final class ContactInfo {
	private final String suffix;
	private final String url;

	public ContactInfo(final String suffix, final String url) {
		this.suffix = suffix;
		this.url = url;
	}

	public String getSuffix() {
		return suffix;
	}

	public String getUrl() {
		return url;
	}

	/** True when there is a URL to load. */
	public boolean hasUrl() {
		return url != null && url.length() > 0;
	}

	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof ContactInfo)) {
			return false;
		}
		final ContactInfo other = (ContactInfo) obj;
		return same(url, other.url) && same(suffix, other.suffix);
	}

	public int hashCode() {
		return (url == null ? 0 : url.hashCode()) * 31 + (suffix == null ? 0 : suffix.hashCode());
	}

	private static boolean same(final String a, final String b) {
		return a == null ? b == null : a.equals(b);
	}
}
