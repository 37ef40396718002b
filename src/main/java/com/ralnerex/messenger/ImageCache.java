package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import unnamed.Account;
import unnamed.AppCanvas;
import unnamed.DownloadListener;
import unnamed.ServerConnection;

/**
 * Pictures by request (URL + size suffix): avatars ("_dp"), feed thumbnails ("_thumb") and the
 * own picture, and pictures sent in chats ("_file"). A miss asks the gateway to fetch and convert the
 * picture (proxy_convert; a chat picture whole, with retrieve_file) and returns null; when the data
 * arrives (this is the proxy and the file DownloadListener) the image is kept and
 * the ImageListeners are told; a URL that fails is not asked for again. The least recently used
 * images are dropped beyond MAX_IMAGES.
 */
public final class ImageCache implements DownloadListener {
	private static final int MAX_IMAGES = 40;
	private static final int AVATAR_SIZE = 48;
	private static final int PLACEHOLDER_SIZE = 48;

	/** ContactInfo -> Image. */
	private final Hashtable images = new Hashtable();
	/** Requests with an image, least recently used first. */
	private final Vector usage = new Vector();
	/** URL -> Vector of the ContactInfo requests waiting for it. */
	private final Hashtable pending = new Hashtable();
	/** URLs the server could not deliver; they are not asked for again. */
	private final Hashtable failed = new Hashtable();
	private final Vector listeners = new Vector();
	private ContactInfo ownAvatar = new ContactInfo("", null);
	private Image placeholder;

	public void addListener(final ImageListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.addElement(listener);
			}
		}
	}

	public void removeListener(final ImageListener listener) {
		synchronized (listeners) {
			listeners.removeElement(listener);
		}
	}

	/**
	 * The cached image for the request, or null. On a miss the picture is requested from the
	 * server once; listeners hear onImageLoaded when it arrives or fails.
	 */
	public Image getImage(final ContactInfo request) {
		if (request == null || !request.hasUrl()) {
			return null;
		}
		final String url = request.getUrl();
		synchronized (this) {
			final Image image = (Image) images.get(request);
			if (image != null) {
				usage.removeElement(request);
				usage.addElement(request);
				return image;
			}
			if (failed.containsKey(url)) {
				return null;
			}
			Vector waiting = (Vector) pending.get(url);
			if (waiting != null) {
				if (!waiting.contains(request)) {
					waiting.addElement(request);
				}
				return null;
			}
			waiting = new Vector();
			waiting.addElement(request);
			pending.put(url, waiting);
		}
		final ServerConnection connection = AppContext.getInstance().getServerConnection();
		if (connection == null) {
			// Not connected: forget the request, so a later call asks again.
			synchronized (this) {
				pending.remove(url);
			}
			return null;
		}
		final int size = sizeFor(request.getSuffix());
		final UserProfile profile = AppContext.getInstance().getUserProfile();
		if ("_file".equals(request.getSuffix()) && profile != null) {
			connection.retrieveFile(url, profile.getUser(), size, "jpg");
			return null;
		}
		connection.proxyConvert(url, size, size, "png", null);
		return null;
	}

	/** The picture of an own account (its avatar URL), or null. */
	public Image getAvatar(final Account account) {
		return getImage(new ContactInfo("_dp", account.getAvatarUrl()));
	}

	/**
	 * An image to show while no avatar request is active: any cached picture of the URL, otherwise
	 * a blank square.
	 */
	public synchronized Image getPlaceholder(final String url) {
		if (url != null) {
			for (final Enumeration e = images.keys(); e.hasMoreElements();) {
				final ContactInfo key = (ContactInfo) e.nextElement();
				if (url.equals(key.getUrl())) {
					return (Image) images.get(key);
				}
			}
		}
		if (placeholder == null) {
			placeholder = Image.createImage(PLACEHOLDER_SIZE, PLACEHOLDER_SIZE);
		}
		return placeholder;
	}

	/** The request for the user's own picture (without a URL until one is set). */
	public synchronized ContactInfo getOwnAvatar() {
		return ownAvatar;
	}

	/** Makes the URL the user's own picture and returns its request. */
	public synchronized ContactInfo setOwnAvatar(final String url) {
		ownAvatar = new ContactInfo("", url);
		return ownAvatar;
	}

	public void onDownloaded(final byte[] data, final String url) {
		final Vector waiting;
		synchronized (this) {
			waiting = (Vector) pending.remove(url);
		}
		if (waiting == null) {
			return;
		}
		Image image = null;
		try {
			image = Image.createImage(data, 0, data.length);
		} catch (final Throwable e) {
			// Not a decodable picture, or no memory for it: reported as a failure.
			image = null;
		}
		synchronized (this) {
			if (image == null) {
				failed.put(url, url);
			}
			for (int i = 0; image != null && i < waiting.size(); i++) {
				store((ContactInfo) waiting.elementAt(i), image);
			}
		}
		notifyListeners(waiting, image);
	}

	public void onDownloadFailed(final String url) {
		final Vector waiting;
		synchronized (this) {
			waiting = (Vector) pending.remove(url);
			if (waiting != null) {
				failed.put(url, url);
			}
		}
		if (waiting != null) {
			notifyListeners(waiting, null);
		}
	}

	private void store(final ContactInfo request, final Image image) {
		images.put(request, image);
		usage.removeElement(request);
		usage.addElement(request);
		while (usage.size() > MAX_IMAGES) {
			images.remove(usage.elementAt(0));
			usage.removeElementAt(0);
		}
	}

	private void notifyListeners(final Vector requests, final Image image) {
		final ImageListener[] targets;
		synchronized (listeners) {
			targets = new ImageListener[listeners.size()];
			listeners.copyInto(targets);
		}
		for (int r = 0; r < requests.size(); r++) {
			final ContactInfo request = (ContactInfo) requests.elementAt(r);
			for (int i = 0; i < targets.length; i++) {
				targets[i].onImageLoaded(request, image, image != null);
			}
		}
	}

	/**
	 * Pixel size asked of the server: avatars are small, thumbnails half the screen width, other
	 * pictures (the profile view) 90% of the smaller screen side.
	 */
	private static int sizeFor(final String suffix) {
		if ("_dp".equals(suffix)) {
			return AVATAR_SIZE;
		}
		if ("_thumb".equals(suffix) || "_file".equals(suffix)) {
			return Math.max(AVATAR_SIZE, AppCanvas.getScreenWidth() / 2);
		}
		final int side = Math.min(AppCanvas.getScreenWidth(), AppCanvas.getScreenHeight());
		return Math.max(AVATAR_SIZE, side * 9 / 10);
	}
}
