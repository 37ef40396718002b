/*
 * Builds a lazily loaded tree of folders and image files from the device file system, rooted at
 * the file system roots. Folders are listed on demand, either directly or on a FolderLoader
 * thread. Each load makes that folder current, stores it as the preferred photo directory and
 * notifies listeners. Image files are read whole, or scaled through a scaler loaded by name when
 * too large, on an ImageLoader thread. Static package-level helpers give access to the private
 * loading and notification methods.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.Preferences;

public final class FileExplorer {

	private static FileExplorer instance;
	private final Vector listeners;
	private final FileItem rootNode;
	private FileItem currentNode;
	/**
	 * Read once when the singleton is built, so the app context must already exist by then.
	 */
	private final Preferences prefs = AppContext.getInstance().getPreferences();

	/**
	 * Lazy creation is not synchronized. The first call also lists the roots and walks to the
	 * start directory.
	 */
	public static final FileExplorer getInstance() {

		if (instance == null) {
			instance = new FileExplorer();
		}
		return instance;
	}

	private FileExplorer() {
		this.rootNode = new FileItem(null, "", 0);
		this.listeners = new Vector();
		// Roots must be listed before loadStartDirectory runs, because findRoot only searches the
		// root node's existing children.
		loadChildren(null);
		loadStartDirectory();
	}

	private void loadStartDirectory() {
		FileItem current = null;
		try {
			String dir = this.prefs.getPhotoDirectory();
			if (dir == null) {
				dir = System.getProperty("fileconn.dir.photos");
			}
			if ((dir != null) && (!dir.equals("")) && (dir.startsWith("file:///"))) {
				dir = dir.substring(8);
				if (!dir.endsWith("/")) {
					dir = new StringBuffer().append(dir).append("/").toString();
				}
				int index = dir.indexOf("/");
				for (; index != -1; index = dir.indexOf("/")) {
					String url = dir.substring(0, index + 1);
					dir = dir.substring(index + 1);
					if (current == null) {
						current = findRoot(url);
					} else {
						current = addChild(current, url);
					}
					current.setExpanded(true);
				}
				setCurrent(current);
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Compares names case-insensitively against the root node's direct children only.
	 */
	private FileItem findRoot(String drive) {
		Enumeration e = this.rootNode.children();
		while (e.hasMoreElements()) {
			FileItem file = (FileItem) e.nextElement();
			if (drive.toLowerCase().equals(file.getName().toLowerCase())) {
				return file;
			}
		}
		return null;
	}

	public final void addListener(FileExplorerListener listener) {
		// Duplicate registrations are ignored, so each listener is called once per event.
		if (!this.listeners.contains(listener)) {
			this.listeners.addElement(listener);
		}
	}

	public final void loadChildrenAsync(FileItem folder) {
		new FolderLoader(this, folder).start();
	}

	private void loadChildren(FileItem folder) {
		AppContext.getDevice();
		if (DeviceProfile.supportsFileConnection()) {
			// A folder flagged for refresh is emptied before the loaded check below.
			if ((folder != null) && (folder.needsRefresh())) {
				folder.clearChildren();
			}
			if ((folder == null) || (!folder.isLoaded())) {
				boolean drivesOnly = false;
				FileConnection con = null;
				try {
					String url = null;
					Enumeration e = null;
					// A null folder means the roots. They are listed through FileSystemRegistry
					// and attached to rootNode, optionally keeping only names that end in ":/".
					if (folder == null) {
						e = FileSystemRegistry.listRoots();
						folder = this.rootNode;
						drivesOnly = AppContext.getDevice().listDrivesOnly();
					} else {
						url = folder.getUrl();
						// Only URLs ending in "/" are listed.
						con = (FileConnection) Connector.open(url, Connector.READ);
						if (url.endsWith("/")) {
							e = con.list();
						}
					}

					if (e != null) {
						while (e.hasMoreElements()) {
							String child = (String) e.nextElement();
							if ((!drivesOnly) || (child.endsWith(":/"))) {
								addChild(folder, child);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (con != null) {
						try {
							con.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Runs even for an already loaded folder, so every call updates the current folder and
			// fires onFolderLoaded.
			setCurrent(folder);
			for (int i = 0; i < this.listeners.size(); i++) {
				FileExplorerListener listener = (FileExplorerListener) this.listeners.elementAt(i);
				listener.onFolderLoaded(folder);
			}
		}
	}

	/**
	 * Classifies by name, matching extensions case-insensitively: jpg or jpeg gives 1, png gives
	 * 3, gif gives 2, and a trailing slash gives 0. Any other name is dropped and null is
	 * returned, so "notes.txt" adds nothing.
	 */
	private static FileItem addChild(FileItem folder, String name) {
		int type = -1;
		if ((name.toLowerCase().endsWith("jpg")) || (name.toLowerCase().endsWith("jpeg"))) {
			type = 1;
		} else if (name.toLowerCase().endsWith("png")) {
			type = 3;
		} else if (name.toLowerCase().endsWith("gif")) {
			type = 2;
		} else if (name.endsWith("/")) {
			type = 0;
		}

		if (type != -1) {
			FileItem child = new FileItem(folder, name, type);
			folder.add(child);
			return child;
		}
		return null;
	}

	public final void loadImageAsync(FileItem node) {
		AppContext.getDevice();
		if (DeviceProfile.supportsFileConnection()) {
			new ImageLoader(this, node).start();
		}
	}

	private byte[] readImageBytes(FileItem node, int maxSize) {
		byte[] imageBytes = null;
		AppContext.getDevice();
		if (DeviceProfile.supportsFileConnection()) {
			FileConnection con = null;
			InputStream in = null;
			try {
				con = (FileConnection) Connector.open(node.getUrl(), Connector.READ);
				int fileSize = (int) con.fileSize();
				boolean readFull = AppContext.getDevice().readFullImages();
				// With readFullImages false and maxSize 100000, a 60000-byte file is read as is,
				// while a 250000-byte file goes to resizeImage.
				boolean readAsIs = (fileSize < 512000000) && ((readFull) || (fileSize <= maxSize));

				if (readAsIs) {
					in = con.openInputStream();
					imageBytes = new byte[fileSize];
					int offset = 0;
					int count;
					// Stops at end of stream, leaving any unread tail as zeros. An exception
					// yields null.
					while ((offset < fileSize) && ((count = in.read(imageBytes, offset, fileSize - offset)) > 0)) {
						offset += count;
					}
				} else {
					// The stream is assigned to in so that the finally block closes it after
					// scaling.
					imageBytes = resizeImage(in = con.openInputStream(), fileSize);
				}
			} catch (Exception e) {
				AppContext.logError("FileExplorer", "Error reading image", e);
				imageBytes = null;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ignored) {
					}

				}

				if (con != null) {
					try {
						con.close();
					} catch (IOException ignored) {
					}

				}

			}

		}

		return imageBytes;
	}

	/**
	 * The scaler class is loaded by name only when the device supports image processing. Any
	 * Throwable, including a missing class, is logged and gives null.
	 */
	private static byte[] resizeImage(InputStream in, int fileSize) {
		byte[] resizedImage = null;
		if (DeviceProfile.supportsImageProcessing()) {
			try {
				ImageScaler scaler = (ImageScaler) Class.forName("unnamed.MidpImageScaler").newInstance();
				resizedImage = scaler.scale(in, fileSize, 300);
			} catch (Throwable e) {
				AppContext.logError("FileExplorer", "Error resizing image", e);
			}
		}
		return resizedImage;
	}

	public final FileItem getCurrent() {
		// Falls back to the root node when no folder is current.
		return (this.currentNode == null) ? this.rootNode : this.currentNode;
	}

	/**
	 * The root node has no parent, so making it current leaves the saved directory unchanged; only
	 * null clears it.
	 */
	private void setCurrent(FileItem current) {
		this.currentNode = current;
		if (current == null) {
			this.prefs.setPhotoDirectory(null);
		} else if (current.getParent() != null) {
			this.prefs.setPhotoDirectory(current.getUrl());
		}
	}

	static void loadChildrenFor(FileExplorer explorer, FileItem folder) {
		explorer.loadChildren(folder);
	}

	static byte[] readImageFor(FileExplorer explorer, FileItem node, int maxSize) {
		return explorer.readImageBytes(node, maxSize);
	}

	// Reads the frame size from the JPEG SOF0 header and compares its pixel count with the limit.
	static boolean isSmallJpeg(FileExplorer explorer, byte[] data, int maxPixels) {
		int pos = 0;

		// The first two bytes must be 255 then 216, or the result is false.
		if ((0xFF & data[(pos++)]) == 255)
			do {
				if ((0xFF & data[(pos++)]) != 216)
					break;
				int w = Integer.MAX_VALUE;
				int h = Integer.MAX_VALUE;

				// Each marker segment is 255, a marker byte and a two-byte big-endian length that
				// counts itself, hence the skip of markerSize - 2.
				while ((0xFF & data[(pos++)]) == 255) {
					int marker = 0xFF & data[(pos++)];
					int markerSize = (0xFF & data[(pos++)]) << 8 | 0xFF & data[(pos++)];
					if (marker == 192) {
						// Skips one byte, then reads two 16-bit big-endian values.
						pos++;
						w = (0xFF & data[(pos++)]) << 8 | 0xFF & data[(pos++)];
						h = (0xFF & data[(pos++)]) << 8 | 0xFF & data[(pos)];
						break;
					}
					pos += markerSize - 2;
				}

				// The product is taken as a long so large dimensions cannot overflow. If no 192
				// marker appears before a non-255 byte, both values stay at Integer.MAX_VALUE and
				// the check fails for any int limit.
				if ((long) h * w > maxPixels) {
					return false;
				}

				return true;
			}								while (false);

		return false;
	}

	static void notifyImage(FileExplorer explorer, byte[] data, Image image) {
		// Requests garbage collection before handing the data to each listener in registration
		// order.
		System.gc();
		for (int i = 0; i < explorer.listeners.size(); i++) {
			FileExplorerListener listener = (FileExplorerListener) explorer.listeners.elementAt(i);
			listener.onImageLoaded(data, image);
		}
	}

}
