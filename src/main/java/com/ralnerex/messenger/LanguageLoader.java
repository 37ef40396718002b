/*
 * Downloads language resources from a server directory formed from the configured resource URL.
 * loadMatrix reads the list of available languages into the parallel keys and fileNames vectors.
 * loadLanguage downloads one language file, keeps only its text entries, saves them as
 * language.txt and reloads the UI strings. Every load takes a new generation number. cancel, or
 * any later load, makes an earlier load stale, so that load stops at its next check without
 * dispatching an event. Both parsers ignore everything before a "**start**" marker and report
 * progress as they read.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.ActionHandler;
import unnamed.CommandEvent;
import unnamed.DeviceProfile;
import unnamed.ProxySettingsScreen;
import unnamed.ServerConfig;
import unnamed.TransferListener;

public final class LanguageLoader {
	private static String                 baseUrl          = ServerConfig.getInstance().getResourceUrl() + "/languages/3.0/";
	/**
	 * These spellings of UTF-8 are tried in order, and the first one the platform accepts is used.
	 * If none is accepted, the reader falls back to the platform default encoding.
	 */
	private static final String[]         encodings        = { "UTF-8", "utf-8", "UTF8", "utf8" };
	private final Vector                  keys;
	private final Vector                  fileNames;
	/**
	 * Shared by every load on this instance and changed only under the monitor. Each load compares
	 * its own copy against this value through isStale.
	 */
	private int                           generation       = 0;
	private String                        query            = "";

	public LanguageLoader() {
		keys = new Vector();
		fileNames = new Vector();
	}

	public final synchronized void cancel() {
		generation++;
	}

	private synchronized boolean isStale(final int gen) {
		return generation != gen;
	}

	public final Vector getKeys() {
		return keys;
	}

	public final Vector getFileNames() {
		return fileNames;
	}

	/**
	 * Event 22 is dispatched on each failure path here. Event 21 is dispatched only after at least
	 * 25 text entries have been saved and applied, and event 23 when the content length exceeds
	 * the limit. The language code is the first five characters of url, so url must be at least
	 * five characters long.
	 */
	public final void loadLanguage(final ActionHandler parent, final String url, final TransferListener progress) {
		final int maxLength = Credentials.getMaxContentLength();
		final int gen;
		synchronized (this) {
			gen = ++generation;
		}

		HttpConnection con = null;
		InputStream in = null;
		InputStreamReader reader = null;

		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		int entryCount = 0;

		progress.onProgress(0);

		try {
			con = (HttpConnection) Connector.open(ProxySettingsScreen.decorateUrl(baseUrl + url));

			con.setRequestMethod(HttpConnection.GET);
			ProxySettingsScreen.applyProxyHeaders(con);

			in = con.openInputStream();
			// The length counts bytes, while the reader yields characters. utf8Length turns each
			// character into an estimated byte count so progress can be compared against this
			// value.
			int total = (int) con.getLength();

			if (total > maxLength) {
				parent.dispatch(new CommandEvent(null, 23, null));
				return;
			}

			if (total <= 0) {
				// An unknown length falls back to a 1024 estimate, and Math.min keeps progress at
				// or below 100. For example, 2048 bytes read against 1024 reports 100 rather than
				// 200.
				total = 1024;
			}

			String encodingString = null;

			for (int i = 0; i < encodings.length; ++i) {
				try {
					reader = new InputStreamReader(in, encodings[i]);
					encodingString = encodings[i];
					break;
				}
				catch (final UnsupportedEncodingException e) {
				}
			}

			if (reader == null) {
				reader = new InputStreamReader(in);
			}

			int c;
			int bytesRead = 0;
			final StringBuffer line = new StringBuffer();
			boolean started = false;
			boolean inValue = false;
			// Holds one character read ahead by the line-end check. The next pass consumes it
			// before calling the reader again.
			int prev = -1;
			int percentCount = 0;

			do {
				if (prev != -1) {
					c = prev;
					prev = -1;
				}
				else {
					c = reader.read();
				}

				bytesRead += utf8Length(c);
				progress.onProgress(Math.min(100, (bytesRead * 100) / total));

				// An entry ends at CR, LF or end of stream. Once "%...%=" has been seen it also
				// ends at a space, so for "%TXT_A%=Hi there" the space after "Hi" triggers the
				// look-ahead below.
				if (started && (c == 0x0A || c == 0x0D || c == -1 || c == 0x20 && inValue)) {
					if (isStale(gen)) {
						return;
					}
					// the entry continues unless the next line starts a new one
					if (c != -1 && (prev = reader.read()) != '%') {
						line.append((char) c);
						continue;
					}

					final String lineString = stripTags(line.toString());

					final int n = lineString.indexOf("%TXT");
					// Only entries that contain "%TXT" are written and counted. Each one gets a
					// newline, except the entry ended by end of stream.
					if (n != -1) {
						if (encodingString != null) {
							os.write(lineString.getBytes(encodingString));
						}
						else {
							os.write(lineString.getBytes());
						}
						if (c != -1) {
							os.write('\n');
						}
						++entryCount;
					}
					line.delete(0, line.length());
					inValue = false;
					percentCount = 0;
				}
				else {
					if (!started) {
						// The marker is searched before the current character is appended. The
						// character right after "**start**" therefore becomes the first character
						// of the first entry.
						if (line.toString().indexOf("**start**") != -1) {
							line.delete(0, line.length());
							started = true;
						}
					}
					else {
						if ((char) c == '%') {
							++percentCount;
						}
						else if (percentCount >= 2 && (char) c  == '=') {
							inValue = true;
						}
					}

					line.append((char) c);
				}
			}
			while (c != -1);
		}
		catch (final IOException e) {
			parent.dispatch(new CommandEvent(null, 22, null));
			return;
		}
		catch (final SecurityException e) {
			parent.dispatch(new CommandEvent(null, 22, null));
			return;
		}
		finally {
			closeReader(reader);
			closeStream(in);
			closeConnection(con);
		}

		// Checked after the finally block has closed the connection, so a load cancelled during
		// the last entry saves nothing.
		if (isStale(gen)) {
			return;
		}

		final UiLayoutManager mgr = UiLayoutManager.getInstance();

		final byte[] data = os.toByteArray();
		try {
			os.close();
		}
		catch (final IOException e) {
		}

		// Fewer than 25 entries is treated as a failed download, and the current language file is
		// left untouched.
		if (entryCount >= 25) {
			final AppContext app = AppContext.getInstance();

			app.getFeedRepository().getItemCache().clearDetails();


			if (!Credentials.saveFile("language.txt", data)) {
				parent.dispatch(new CommandEvent(null, 22, null));
				return;
			}
			mgr.loadStrings("language.txt", true);

			final Preferences preferences = app.getPreferences();
			preferences.setCustomLanguage(true);
			AppContext.getInstance();
			preferences.setLanguageBuild(DeviceProfile.getVersionCode());
			// Takes the first five characters of the requested file name, for example "de_DE" from
			// "de_DE.txt".
			preferences.setLanguage(url.substring(0, 5));

			app.savePreferences();

			mgr.getString(preferences.getLanguage());
			app.refreshUi();

			parent.dispatch(new CommandEvent(null, 21, null));
		}
		else {
			parent.dispatch(new CommandEvent(null, 22, null));
		}
	}

	/**
	 * Text inside <...> is dropped and each '>' becomes a newline, e.g. "a<b>c" gives "a\nc". An
	 * unclosed '<' drops the rest of the entry. Only &apos; is decoded. Entries containing
	 * QT_EMPTY are returned unchanged.
	 */
	private static String stripTags(final String input) {
		if (input.indexOf("QT_EMPTY") != -1) {
			return input;
		}

		boolean outside = true;
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < input.length(); ++i) {
			final char c = input.charAt(i);
			if (c == '<') {
				outside = false;
			}
			else if (c == '>') {
				outside = true;
				sb.append('\n');
			}
			else if (outside) {
				sb.append(c);
			}
		}
		String s = sb.toString();

		// replace html chars
		int pos;
		while ((pos = s.indexOf("&apos;")) != -1)
			s = s.substring(0, pos) + "'" + s.substring(pos + 6);

		return s;
	}

	/**
	 * The query is appended only to the matrix request. hasVersion reports whether it has been
	 * set.
	 */
	public final void setVersion(final String version) {
		query = "?v=" + version;
	}

	/**
	 * Entries are appended to keys and fileNames, and nothing here clears them. For example, the
	 * line "English = en_US" adds the key "English" and the file name "en_US.txt". Any exception,
	 * checked or not, passes to the caller through sneakyThrow.
	 */
	public final void loadMatrix(final TransferListener progress) {
		try {
			final int gen;
			HttpConnection con = null;
			InputStream in = null;
			InputStreamReader reader = null;

			synchronized (this) {
				gen = ++generation;
			}

			try {
				con = (HttpConnection) Connector.open(ProxySettingsScreen.decorateUrl(baseUrl + "matrix.php" + query));

				con.setRequestMethod(HttpConnection.GET);
				ProxySettingsScreen.applyProxyHeaders(con);

				in = con.openInputStream();

				for (int i = 0; i < encodings.length; ++i) {
					try {
						reader = new InputStreamReader(in, encodings[i]);
						break;
					}
					catch (final UnsupportedEncodingException e) {
					}
				}

				if (reader == null) {
					reader = new InputStreamReader(in);
				}

				int total = (int) con.getLength();

				if (total <= 0) {
					total = 1024;
				}

				int c;
				int bytesRead = 0;
				final StringBuffer line = new StringBuffer();
				boolean started = false;
				boolean equalsOn = false;
				boolean underscoreOn = false;
				int equalsOffset = 0;

				do {
					c = reader.read();

					bytesRead += utf8Length(c);
					progress.onProgress(Math.min(100, (bytesRead * 100) / total));

					// Once " = " and a lowercase pair followed by '_' have been seen, a space ends
					// the entry. This cuts "en_US extra" at "en_US".
					if (started && (c == 0x0A || c == 0x0D || c == -1 || c == 0x20 && equalsOn && underscoreOn)) {
						if (isStale(gen)) {
							return;
						}

						final String lineString = line.toString();

						final int underscoreLoc = lineString.indexOf('_');
						// Accepts a line only if the first '_' has two lowercase letters before it
						// and two uppercase letters after it, as in "en_US".
						if (lineString.indexOf(" = ") != -1
								&& underscoreLoc != -1
								&& underscoreLoc - 2 > 0
								&& underscoreLoc + 2 < lineString.length()
								&& lineString.charAt(underscoreLoc - 1) >= 'a'
								&& lineString.charAt(underscoreLoc - 2) >= 'a'
								&& lineString.charAt(underscoreLoc - 1) <= 'z'
								&& lineString.charAt(underscoreLoc - 2) <= 'z'
								&& lineString.charAt(underscoreLoc + 1) >= 'A'
								&& lineString.charAt(underscoreLoc + 2) >= 'A'
								&& lineString.charAt(underscoreLoc + 1) <= 'Z'
								&& lineString.charAt(underscoreLoc + 2) <= 'Z') {
							final int equalsIndex = lineString.indexOf('=');
							if (equalsIndex >= 0) {
								String key = lineString.substring(0, equalsIndex).trim();
								final String value = lineString.substring(equalsIndex + 1).trim();
								keys.addElement(key);
								fileNames.addElement(value + ".txt");
							}
						}
						line.delete(0, line.length());
						equalsOn = false;
						underscoreOn = false;
						equalsOffset = 0;
					}
					else {
						if (!started) {
							if (line.toString().indexOf("**start**") != -1) {
								line.delete(0, line.length());
								started = true;
							}
						}
						else {
							// Marks an '=' preceded by a space. equalsOffset records where that
							// '=' sits in the line.
							if ((char) c == '=' && line.length() > 0 && line.charAt(line.length() - 1) == ' ') {
								equalsOn = true;
								equalsOffset = line.length();
							}
							else if (equalsOn && (char) c == '_' && line.charAt(line.length() - 1) >= 'a'
									&& line.charAt(line.length() - 1) <= 'z' && equalsOffset == line.length() - 4) {
								underscoreOn = true;
							}
						}

						line.append((char) c);
					}
				}
				while (c != -1);
			}
			finally {
				closeReader(reader);
				closeStream(in);
				closeConnection(con);
			}
		}
		catch (final Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Returns an estimated encoded size used only to advance the progress count. End of stream
	 * (-1) counts as one byte.
	 */
	private static int utf8Length(final int c) {
		if (c < 0x7F) {
			return 1;
		}
		else if (c < 0x7FF) {
			return 2;
		}
		else if (c < 0xFFFF) {
			return 3;
		}
		else {
			return 4;
		}
	}

	public final boolean hasVersion() {
		return query != null && query.length() > 0;
	}

	/**
	 * The close helpers swallow their exceptions, so a failure closing the reader cannot stop the
	 * stream and connection from being closed.
	 */
	private static void closeReader(final InputStreamReader reader) {
		if (reader != null) {
			try {
				reader.close();
			}
			catch (final Exception e) {
			}
		}
	}

	private static void closeConnection(final Connection c) {
		if (c != null) {
			try {
				c.close();
			}
			catch (final Exception e) {
			}
		}
	}

	private static void closeStream(final InputStream in) {
		if (in != null) {
			try {
				in.close();
			}
			catch (final Exception e) {
			}
		}
	}

	// Rethrows any exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
