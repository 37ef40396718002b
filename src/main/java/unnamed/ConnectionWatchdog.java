/*
 * Singleton that tracks one in-flight HTTP connection and the object that owns it. begin stamps
 * the start time and owner, and checkTimeout fires a ConnectionCloser once the limit passes.
 * release and checkOwner let an owner confirm it still holds the slot. A startTime of -1 means
 * nothing is tracked.
 */
package unnamed;

import javax.microedition.io.HttpConnection;

public final class ConnectionWatchdog {

	private static ConnectionWatchdog instance = new ConnectionWatchdog();
	private int startTime;
	private Object owner;
	private HttpConnection connection;
	private int timeoutFactor;

	private ConnectionWatchdog() {
		this.timeoutFactor = 1;
		this.startTime = -1;
	}

	public static ConnectionWatchdog getInstance() {
		return instance;
	}

	public final synchronized void checkTimeout() {
		if (this.startTime != -1) {
			int now = AppCanvas.getElapsed();
			// With factor 1 and begin at 5000, a check at 25001 gives 20001 > 20000 and closes the
			// connection.
			if (now - this.startTime > 20000 * this.timeoutFactor) {
				// reset() clears the connection, which ConnectionCloser has yet to close: it is kept
				HttpConnection hung = this.connection;
				reset();
				this.connection = hung;
				new ConnectionCloser(this).start();
			}
		}
	}

	private void reset() {
		this.timeoutFactor = 1;
		this.startTime = -1;
		this.owner = null;
		this.connection = null;
	}

	public final synchronized void begin(Object owner, HttpConnection connection) {
		this.startTime = AppCanvas.getElapsed();
		this.owner = owner;
		this.connection = connection;
	}

	public final synchronized void release(Object owner) throws OwnershipException {
		if (this.owner == owner) {
			reset();
		} else {
			throw new OwnershipException();
		}
	}

	public final synchronized void checkOwner(Object owner) throws OwnershipException {
		if (this.owner != owner) {
			throw new OwnershipException();
		}
	}

	/**
	 * Sets the factor to 10, which makes the limit 200000 until the next reset.
	 */
	public final synchronized void extendTimeout(int factor) {
		this.timeoutFactor = 10;
	}

	static HttpConnection getConnection(ConnectionWatchdog watchdog) {
		return watchdog.connection;
	}

}
