package unnamed;

/**
 * Thrown by ConnectionWatchdog when a thread that no longer owns the watchdog checks or releases
 * it (its connection was closed by a timeout and replaced). Unchecked, since the request code lets
 * it end the replaced thread.
 */
public class OwnershipException extends RuntimeException {

    public OwnershipException() {
        super();
    }
}
