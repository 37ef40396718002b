package unnamed;

import com.ralnerex.messenger.AppContext;

/**
 * One-shot timer thread with a movable deadline: after start() it sleeps until the time last given
 * to scheduleAt (AppContext.currentTime() scale), then runs its task once, unless cancelled first.
 */
public final class RefreshTimer extends Thread {

    private final Runnable task;
    private long deadline;
    private boolean cancelled;

    public RefreshTimer(Runnable task) {
        this.task = task;
    }

    /** Moves the deadline, earlier or later, to the given absolute time. */
    public final synchronized void scheduleAt(long time) {
        deadline = time;
        notifyAll();
    }

    /** Stops the timer; the task will not run if it has not started yet. */
    public final synchronized void cancel() {
        cancelled = true;
        notifyAll();
    }

    public final void run() {
        synchronized (this) {
            while (!cancelled) {
                long wait = deadline - AppContext.currentTime();
                if (wait <= 0) {
                    break;
                }
                try {
                    wait(wait);
                } catch (InterruptedException e) {
                    // keep waiting for the deadline
                }
            }
            if (cancelled) {
                return;
            }
        }
        task.run();
    }
}
