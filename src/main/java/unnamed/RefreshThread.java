/*
 * Background thread that passes one parameter table to its connection's enqueue method in a loop,
 * waiting on its own monitor between sends. halt() sets the stop flag and wakes the wait, so the
 * loop ends without sitting out the full pause.
 */
package unnamed;

import java.util.Hashtable;

// Re-sends the same parameters every five seconds until stopped
final class RefreshThread extends Thread {

    private final ServerConnection owner;
    private final Hashtable params;
    private boolean stopped;

    private RefreshThread(ServerConnection owner, Hashtable params) {
        this.owner = owner;
        stopped = false;
        this.params = params;
    }

    /**
     * Synchronized so the flag write and notify share run's monitor.
     */
    public final synchronized void halt() {

        stopped = true;
        notifyAll();
    }

    /**
     * A send happens before the first stop check, so halting before start still sends once. An
     * interrupt only ends the wait early.
     */
    public final void run() {
        while (true) {
            owner.enqueue(params);
            synchronized (RefreshThread.this) {
                try {
                    RefreshThread.this.wait(5000L);
                } catch (InterruptedException e) {
                }
                if (stopped) {
                    return;
                }
            }
        }
    }

    RefreshThread(ServerConnection owner, Hashtable params, byte i) {
        this(owner, params);
    }
}
