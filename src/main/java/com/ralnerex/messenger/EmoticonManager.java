package com.ralnerex.messenger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import unnamed.SpriteImage;

/**
 * The emoticon table of one network: text keys such as ":)" mapped to their SpriteImage. Tables
 * come from /emoticons.txt, one emoticon per line: "networks sprite key key ...", where networks
 * is "*" (every hosted network) or a comma list of network names and sprite is a SpriteImage descriptor
 * ("image/offsetX:offsetY:width:height:frames"). The first key of a line is the text inserted for
 * that emoticon on each of its networks. Images load lazily on a background thread and are
 * dropped again after long disuse.
 */
public final class EmoticonManager {
	private static final String TABLE_RESOURCE = "/emoticons.txt";

	/** Network -> EmoticonManager, filled on first use. */
	private static Hashtable tables;

	private static final Vector pending = new Vector();
	private static final Vector loaded = new Vector();
	private static Thread loader;

	private final Hashtable tokens = new Hashtable();
	private Vector sortedKeys;

	private EmoticonManager() {
	}

	/** The table for a network, or null for none (a null network means text without emoticons). */
	public static EmoticonManager forOwner(final Network network) {
		if (network == null) {
			return null;
		}
		return (EmoticonManager) getTables().get(network);
	}

	/** Every key of the table, longest first, so that the first match is the longest one. */
	public synchronized Vector getSortedKeys() {
		if (sortedKeys == null) {
			final Vector keys = new Vector();
			for (final Enumeration e = tokens.keys(); e.hasMoreElements();) {
				final String key = (String) e.nextElement();
				int i = 0;
				while (i < keys.size() && ((String) keys.elementAt(i)).length() >= key.length()) {
					i++;
				}
				keys.insertElementAt(key, i);
			}
			sortedKeys = keys;
		}
		return sortedKeys;
	}

	public SpriteImage getToken(final Object key) {
		return (SpriteImage) tokens.get(key);
	}

	/** Queues an emoticon whose image is not loaded yet for the background loader. */
	public static void registerToken(final SpriteImage token) {
		synchronized (pending) {
			if (!pending.contains(token)) {
				pending.addElement(token);
				if (loader == null) {
					loader = new Thread() {
						public void run() {
							loadImages();
						}
					};
					loader.start();
				}
				pending.notifyAll();
			}
		}
	}

	/** The source image of an emoticon sprite, from the layout's images, or null. */
	public static Image getEmoticonImage(final String path) {
		return UiLayoutManager.getInstance().getImage(path);
	}

	/**
	 * Loader thread: loads queued images, and every 10 s releases loaded images that have not
	 * been drawn for a while (SpriteImage.isExpired).
	 */
	private static void loadImages() {
		while (true) {
			SpriteImage next = null;
			synchronized (pending) {
				if (pending.isEmpty()) {
					try {
						pending.wait(10000L);
					} catch (final InterruptedException e) {
					}
				}
				if (!pending.isEmpty()) {
					next = (SpriteImage) pending.firstElement();
				}
			}
			if (next != null) {
				try {
					next.loadImage();
				} catch (final Exception e) {
					// A bad image is skipped; the next draw queues it again.
				}
				synchronized (pending) {
					pending.removeElement(next);
				}
				if (!loaded.contains(next)) {
					loaded.addElement(next);
				}
			}
			for (int i = loaded.size() - 1; i >= 0; i--) {
				if (((SpriteImage) loaded.elementAt(i)).isExpired()) {
					loaded.removeElementAt(i);
				}
			}
		}
	}

	private static synchronized Hashtable getTables() {
		if (tables == null) {
			tables = new Hashtable();
			final Hashtable sprites = new Hashtable();
			final InputStream in = EmoticonManager.class.getResourceAsStream(TABLE_RESOURCE);
			if (in != null) {
				try {
					final InputStreamReader reader = new InputStreamReader(in, "UTF-8");
					StringBuffer line = new StringBuffer();
					int c;
					while ((c = reader.read()) != -1) {
						if (c == '\n') {
							addLine(line.toString(), sprites);
							line = new StringBuffer();
						} else if (c != '\r') {
							line.append((char) c);
						}
					}
					addLine(line.toString(), sprites);
				} catch (final IOException e) {
					// The lines read so far stay in effect.
				} finally {
					try {
						in.close();
					} catch (final IOException e) {
					}
				}
			}
		}
		return tables;
	}

	private static void addLine(final String line, final Hashtable sprites) {
		final Vector fields = split(line.trim());
		if (fields.size() < 3 || ((String) fields.elementAt(0)).startsWith("#")) {
			return;
		}
		final String networks = (String) fields.elementAt(0);
		final String descriptor = (String) fields.elementAt(1);
		SpriteImage sprite = (SpriteImage) sprites.get(descriptor);
		if (sprite == null) {
			sprite = new SpriteImage(descriptor);
			sprites.put(descriptor, sprite);
		}
		for (final Enumeration e = Network.elements(); e.hasMoreElements();) {
			final Network network = (Network) e.nextElement();
			if (!appliesTo(networks, network)) {
				continue;
			}
			EmoticonManager table = (EmoticonManager) tables.get(network);
			if (table == null) {
				table = new EmoticonManager();
				tables.put(network, table);
			}
			sprite.putIfAbsent(network, (String) fields.elementAt(2));
			for (int i = 2; i < fields.size(); i++) {
				table.tokens.put(fields.elementAt(i), sprite);
			}
		}
	}

	private static boolean appliesTo(final String networks, final Network network) {
		if (networks.equals("*")) {
			return true;
		}
		final String name = network.toString();
		int start = 0;
		while (start <= networks.length()) {
			int end = networks.indexOf(',', start);
			if (end < 0) {
				end = networks.length();
			}
			if (networks.substring(start, end).equalsIgnoreCase(name)) {
				return true;
			}
			start = end + 1;
		}
		return false;
	}

	private static Vector split(final String line) {
		final Vector fields = new Vector();
		int i = 0;
		while (i < line.length()) {
			while (i < line.length() && (line.charAt(i) == ' ' || line.charAt(i) == '\t')) {
				i++;
			}
			final int start = i;
			while (i < line.length() && line.charAt(i) != ' ' && line.charAt(i) != '\t') {
				i++;
			}
			if (i > start) {
				fields.addElement(line.substring(start, i));
			}
		}
		return fields;
	}
}
