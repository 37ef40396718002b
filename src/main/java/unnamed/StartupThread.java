/*
 * Runs AppCanvas.initialize for one canvas off the paint thread.
 */
package unnamed;

final class StartupThread extends java.lang.Thread {
	private final AppCanvas app;
	StartupThread(AppCanvas app) {
		this.app = app;
	}
	public final void run() {
		AppCanvas.initialize(app);
	}
}
