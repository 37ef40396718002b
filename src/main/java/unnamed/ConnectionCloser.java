/*
 * Background thread that the watchdog starts on timeout. It closes the connection the watchdog
 * still holds, ignoring close errors, then asks the app's server connection, if there is one, to
 * reconnect.
 */
package unnamed;

import java.io.IOException;

import com.ralnerex.messenger.AppContext;

final class ConnectionCloser extends Thread {

	private final ConnectionWatchdog owner;

	ConnectionCloser(ConnectionWatchdog owner) {
		this.owner = owner;
	}

	public final void run() {
		if (ConnectionWatchdog.getConnection(this.owner) != null) {
			try {
				ConnectionWatchdog.getConnection(this.owner).close();
			} catch (IOException ignored) {
			}

		}

		ServerConnection serverConnection = AppContext.getInstance().getServerConnection();
		if (serverConnection != null) {
			serverConnection.reconnect();
		}
	}

}
