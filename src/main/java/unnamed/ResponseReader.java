/*
 * Reads a server response stream byte by byte and turns it into calls on a ServerConnection.
 * Newline-terminated lines starting with '#' become parameter tables for handleResponse, and other
 * lines go to parseIncoming. After beginBinary, a fixed number of raw bytes are gathered and
 * passed to forwardData. When built with an HttpConnection, the reading thread registers with
 * ConnectionWatchdog and checks after every read that it is still the owner. It stops without
 * deactivating the handler once another thread has taken over.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.Credentials;

public final class ResponseReader implements Runnable {

	private final ServerConnection handler;
	private final InputStream input;
	private final HttpConnection connection;
	/**
	 * Set only by close. It stops the read loop and keeps closeAndNotify from closing again or
	 * deactivating the handler.
	 */
	private volatile boolean closed = false;
	private long lastActivity = -1L;
	private volatile boolean collectingBinary = false;
	private byte[] binaryBuffer;
	private int binaryPos;
	private Hashtable headers;
	private boolean tracked;
	private volatile boolean running = true;

	public ResponseReader(InputStream input, ServerConnection handler, HttpConnection connection) {
		this.tracked = false;
		this.input = input;
		this.handler = handler;
		this.lastActivity = AppContext.currentTime();
		if (connection != null) {
			this.tracked = true;
			this.connection = connection;
		} else {
			this.connection = null;
		}
	}

	/**
	 * An explicit close never calls handler.deactivate, unlike a read failure.
	 */
	public final synchronized void close(boolean stopImmediately) {
		closed = true;
		try {
			input.close();
		} catch (IOException e) {

		}
	}

	/**
	 * Deactivates the handler only when asked, and only if close was not called first.
	 */
	private synchronized void closeAndNotify(boolean deactivate) {
		if (!closed) {
			try {
				input.close();
			} catch (IOException e) {
			}
			if (deactivate) {
				handler.deactivate();
			}
		}
	}

	/**
	 * Sizes of zero or less are ignored and leave line mode in effect.
	 */
	public final void beginBinary(int binarySize, Hashtable headers) {
		if (binarySize > 0) {
			this.collectingBinary = true;
			this.binaryPos = 0;
			this.binaryBuffer = new byte[binarySize];
			this.headers = headers;
		}
	}

	public final void start(boolean dedicatedThread) {
		if (dedicatedThread) {
			new Thread(this).start();
		} else {
			run();
		}
	}

	public final synchronized long getLastActivity() {
		return this.lastActivity;
	}

	public final void run() {
		boolean buffered = AppContext.getDevice().useBufferedReads();
		// Unbuffered mode reads one byte per call through read(), so the one-byte array is never
		// filled.
		byte[] buffer = new byte[buffered ? 2048 : 1];
		int pos = 0;
		int readCount = 0;
		StringBuffer line = new StringBuffer();
		int byteValue = 0;
		this.lastActivity = AppContext.currentTime();
		ConnectionWatchdog watchdog = ConnectionWatchdog.getInstance();
		int loopCount = 0;
		readLoop: while ((byteValue != -1) && (!this.closed)) {

			try {
				if (!buffered) {
					byteValue = this.input.read();
				} else {
					if (pos >= readCount) {
						readCount = this.input.read(buffer, 0, buffer.length);
						// End of stream in buffered mode leaves the loop directly; unbuffered mode
						// ends it through the byteValue check in the loop condition.
						if (readCount == -1) {
							break readLoop;
						}
						pos = 0;
					}
					byteValue = 0xFF & buffer[(pos++)];
				}

				if (this.tracked) {
					try {
						watchdog.checkOwner(Thread.currentThread());
					} catch (OwnershipException lost) {
						return;
					}
				}
			} catch (IOException e) {
				// A read error after ownership was lost closes the stream without deactivating the
				// handler.
				if (this.tracked) {
					try {
						watchdog.checkOwner(Thread.currentThread());
					} catch (OwnershipException lost) {
						closeAndNotify(false);
						return;
					}
				}
				closeAndNotify(true);
				return;
			}
			if (byteValue != -1) {
				// On every 102nd byte the activity time and the watchdog's start time are
				// refreshed, so a long line or binary body does not trip the timeout.
				if (loopCount++ > 100) {
					loopCount = 0;

					synchronized (this) {
						this.lastActivity = AppContext.currentTime();
					}

					if (this.tracked) {
						watchdog.begin(Thread.currentThread(), this.connection);
					}

				}

				// Binary bytes bypass line handling, so newline bytes inside the body are kept.
				if (this.collectingBinary) {
					this.binaryBuffer[(this.binaryPos++)] = ((byte) byteValue);

					if (this.binaryPos == this.binaryBuffer.length) {
						this.handler.forwardData(this.binaryBuffer, this.headers);
						this.collectingBinary = false;
						this.binaryBuffer = null;
					}
				} else if (byteValue == 10) {
					if (line.length() > 0) {
						if (line.charAt(0) == '#') {
							// Command line: "#name=value;name=value;..."
							String cmdLine = line.toString();
							Hashtable parameters = new Hashtable();
							int index = 0;

							int len = cmdLine.length();
							// A pair is kept only if a ';' follows its value. "#a=1;b=2;" yields
							// a=1 and b=2, while in "#a=1;b=2" the last pair reaches the end of
							// the line and is dropped.
							while (index < len) {
								int start = ++index;
								while ((index < len) && (cmdLine.charAt(index) != '=')) {
									index++;
								}
								int mid = index++;
								while ((index < len) && (cmdLine.charAt(index) != ';')) {
									index++;
								}
								int end = index;
								if ((start >= len) || (mid >= len) || (mid + 1 >= len) || (end >= len)) {
									break;
								}
								String name = cmdLine.substring(start, mid);
								String value = cmdLine.substring(mid + 1, end);

								value = Credentials.urlDecode(value);

								// Backticks in decoded values become apostrophes.
								value = value.replace('`', '\'');

								parameters.put(name, value);
							}
							if (!this.closed) {
								this.handler.handleResponse(parameters);
							}
						} else {
							if (!this.closed) {
								this.handler.parseIncoming(line.toString(), false);
							}
							Thread.yield();
						}
						line.delete(0, line.length());

						synchronized (this) {
							this.lastActivity = AppContext.currentTime();
						}
						if (this.tracked) {
							watchdog.begin(Thread.currentThread(), this.connection);
						}
					}
				} else {
					// Each byte value becomes one char, and carriage returns are kept as they are.
					line.append((char) byteValue);
				}
			}
		}
		// Ending at end of stream deactivates the handler only while running is true.
		closeAndNotify(this.running);
	}

}
