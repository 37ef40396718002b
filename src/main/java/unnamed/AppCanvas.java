/*
 * Drives the MIDlet's full-screen canvas: a background loop thread repaints at a fixed rate, and
 * paint steps through a startup sequence that times the splash, launches StartupThread and then
 * hands drawing and input to the main screen. The state field links them: 0 while starting, 1 once
 * initialize has built the messenger and main screen, and 2 once the splash has shown for 500 ms,
 * when input, banner refreshes and timeout checks start reaching the main screen. Input or
 * showNotify marks the canvas dirty, and 30 s without either makes it idle, painting black until
 * the next input wakes it. hideNotify and showNotify stop and restart the loop thread.
 */
package unnamed;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.UiLayoutManager;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AppCanvas
extends Canvas implements MessageHost, Runnable {
    private int lastMemCheck;
    private static int screenWidth = -1;
    private static int screenHeight = -1;
    private static boolean hasPointerEvents;
    /**
     * Milliseconds since startTime, written once per loop pass; as an int it covers about 24 days.
     */
    private static volatile int elapsedMillis;
    private static final long startTime = System.currentTimeMillis();
    private long splashStart;
    private int state;
    /**
     * Counts paints during states 0 and 1; each value selects one startup step in paint.
     */
    private int stage;
    private int frameDelay;
    /**
     * Time in ms that the first splash paint took; written by paint and read by getFrameRateHint
     * on the startup thread.
     */
    private volatile int initDuration;
    private volatile boolean paused = false;
    private volatile boolean dirty = true;
    private volatile boolean idle = false;
    private MessengerMainScreen mainScreen;
    private AppContext messenger;
    private Thread loopThread = null;
    private SplashScreen splash;
    public AppCanvas() {
        lastMemCheck = 0;
        setFullScreenMode(true);
        frameDelay = 200;
        hasPointerEvents = hasPointerEvents();
        debugEnabled = AppContext.getDevice().isShowMemoryInfo();
	}

	/**
	 * A splash paint slower than 60 ms picks 5 frames per second, otherwise 11.
	 */
	public final int getFrameRateHint() {
		return (initDuration > 60 ? 5: 11);
	}

	/**
	 * Pointer types passed on are 1 press, 2 drag and 3 release. While idle, a touch only sets
	 * dirty, which the loop turns back into active painting; it is not delivered.
	 */
	protected final void pointerPressed(int x, int y) {
		dirty = true;
		if (idle)
			return;
		switch (state) {
			case 2 :
				if (mainScreen != null) {
					mainScreen.handlePointer(x, y, 1);
					return;
				}
		}
	}

	protected final void pointerDragged(int x, int y) {
		dirty = true;
		if (idle)
			return;
		switch (state) {
			case 2 :
				if (mainScreen != null) {
					mainScreen.handlePointer(x, y, 2);
					return;
				}
		}
	}

	protected final void pointerReleased(int x, int y) {
		dirty = true;
		if (idle)
			return;
		switch (state) {
			case 2 :
				if (mainScreen != null) {
					mainScreen.handlePointer(x, y, 3);
					return;
				}
		}
	}

	/**
	 * Held keys repeat as presses, so they also feed the key sequence detector.
	 */
	protected final void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	protected final void keyPressed(int keyCode) {
		// "#564#" toggles the log overlay, "#564*" shows the logs in an alert
		boolean showLogs = false;
			// keySequence counts matched keys. A wrong key resets it to 0 without being tried as a
			// new first key. The fifth match acts and then resets the count.
			switch(keySequence) {
				case 0:
					if (keyCode == KEY_POUND) {
						keySequence ++;
					} else
						keySequence = 0;
					break;
				case 1:
					if (keyCode == KEY_NUM5) {
						keySequence ++;
					} else
						keySequence = 0;
					break;
				case 2:
					if (keyCode == KEY_NUM6) {
						keySequence ++;
					} else
						keySequence = 0;
					break;
				case 3:
					if (keyCode == KEY_NUM4) {
						keySequence ++;
					} else
						keySequence = 0;
					break;
				case 4:
					if (keyCode == KEY_POUND) {
						keySequence ++;
					} else if (keyCode == KEY_STAR) {
						// star means logs
						showLogs = true;
						keySequence ++;
					} else
						keySequence = 0;
					break;
				default:
					keySequence = 0;
					break;
			}
			if (keySequence == 5) {
				if (showLogs) {
					showAlert("##LOGS##", AppContext.getLogs(), AlertType.ERROR);
				} else {
					logsVisible = !logsVisible;
				}
				keySequence = 0;
			}

		dirty = true;
		if (idle)
			return;
		switch (state) {
			case 2 :
				if (mainScreen != null && !messenger.isExiting()) {
					// Integer.MAX_VALUE marks no game action: only negative key codes are mapped,
					// and a code that getGameAction rejects keeps the marker.
					int act = Integer.MAX_VALUE;
					if (keyCode < 0) {
						try {
							act = getGameAction(keyCode);
						} catch (IllegalArgumentException e) {
							// ignore
						}
					}
					mainScreen.keyPressed(keyCode, act);
					return;
				}
		}
	}

	protected final void keyReleased(int keyCode) {
		if (state == 2 && mainScreen != null && !messenger.isExiting()) {
			if (keyCode < 0) {
				try {
					getGameAction(keyCode);
				} catch (IllegalArgumentException e) {
					// ignore
				}
			}
			return;
		}
	}

	/**
	 * Clearing loopThread makes the running loop fail its identity check and end on its next pass.
	 */
	protected final synchronized void hideNotify() {
		loopThread = null;
		if (mainScreen != null)
			mainScreen.onHide();
	}

	protected final synchronized void showNotify() {
		dirty = true;
		// A thread starts only when none is recorded, so repeated showNotify calls do not stack
		// loops.
		if (loopThread == null) {
			loopThread = new Thread(this);
			loopThread.start();
		}
		if (mainScreen != null) {
			mainScreen.onShow();
		}
	}


	public final void pause() {
		paused = true;
	}

	public final void resume() {
		paused = false;
	}

	private synchronized Thread getLoopThread() {
		return loopThread;
	}

	private synchronized void clearLoopThread() {
		loopThread = null;
	}

	public final void run() {
		long lastUpdate = System.currentTimeMillis();
		long now;
		long lastDirty = lastUpdate;
		boolean stillIdle = false;
		// The state 0 test lets the loop run before initialize has created messenger.
		while ((state == 0 || !messenger.isExiting())
			&& Thread.currentThread() == getLoopThread()) {
            // While paused or idle, only the first pass repaints (drawing the black idle screen)
            // and checks memory; later passes just sleep.
            if (paused || idle) {
				if (!stillIdle) {
					stillIdle = true;
					repaint();
					checkMemory();
				}
            } else {
				stillIdle = false;
				repaint();
				checkMemory();
            }
			elapsedMillis = (int) ((now = System.currentTimeMillis()) - startTime);
			// Fixed-rate pacing: with frameDelay 200, lastUpdate 1000 and now 1150 it sleeps 50 ms
			// and moves lastUpdate to 1200. If now were 1250 the loop is behind, so it sleeps 10
			// ms and restarts the schedule at 1250. No wait is shorter than 10 ms.
			long sleep = lastUpdate + frameDelay - now;
			if (sleep > 0) {
				if (sleep < 10)
					sleep = 10;
				try {
					Thread.sleep(sleep);
				} catch (InterruptedException e) {
				}
				lastUpdate += frameDelay;
			} else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
				lastUpdate = now;
			}

			// dirty is consumed once per pass; 30000 ms with no input or showNotify makes the
			// canvas idle.
			if (dirty) {
				lastDirty = now;
				idle = false;
				dirty = false;
			} else if (now - lastDirty > 30000) {
				idle = true;
			}
        }
        // A loop stopped only by hideNotify leaves the MIDlet running; the MIDlet exits only when
        // the messenger reports it is exiting.
        if (messenger != null) {
			if (messenger.isExiting()) {
				AppMIDlet.getInstance().exit();
			}
        }
	}

	/**
	 * Called from the loop on each active pass and once on entering idle.
	 */
	private void checkMemory() {
		if (state != 2)
			return;
		// The banner refresh runs at most once per 15 s of elapsed time. The timeout check runs on every
		// pass in state 2.
		if (elapsedMillis - lastMemCheck > 15000) {
			lastMemCheck = elapsedMillis;
			messenger.getBannerManager().refresh();
		}
		ConnectionWatchdog.getInstance().checkTimeout();

	}

	private static boolean logsVisible = false;

	protected final void paint(Graphics g) {
		// If creating the screen-sized image throws an Error, offscreen drawing is switched off
		// for later paints.
		if (useOffscreen) {
			try {
				Image img = Image.createImage(screenWidth, screenHeight);
				g = img.getGraphics();
			} catch (Error e) {
				useOffscreen = false;
			}
		}
		// paint
		if (state == 0 || state == 1) {
			// Stage 1 captures the screen size. Stage 2 builds the splash and times its first
			// paint. Stage 3 starts StartupThread and falls through to draw the splash. Later
			// stages redraw it until state is 1 and 500 ms have elapsed since the splash was
			// built, which moves to state 2.
			switch (stage) {
				case 0 :
					break;
				case 1 :
					screenWidth = getWidth();
					screenHeight = getHeight();
					break;
				case 2 : // splash
					splash = new SplashScreen();
					splash.setText("Starting Parlo...");
					splashStart = elapsedMillis;
					long paintStart = System.currentTimeMillis();
					splash.paintSplash(g);
					initDuration = (int) (System.currentTimeMillis() - paintStart);
					break;
				case 3 :
					state = 0;
					new StartupThread(this).start();
				default:
					splash.paintSplash(g);
					if (state == 1) {
						if (elapsedMillis - splashStart >= 500) {
							state = 2;
							splash = null;
						}
					}
					break;
			}
			stage ++;

			if (logsVisible)
				AppContext.drawLogs(g);
		} else  {
			// Idle draws plain black instead of the main screen.
			if (idle) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0x00000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
			} else {
				mainScreen.paint(g);
				if (logsVisible)
					AppContext.drawLogs(g);
			}
			// Memory overlay: free and total heap bytes drawn at 10,40, with the previous colour
			// restored afterwards.
			if (debugEnabled) {
				int col = g.getColor();
				g.setColor(0x000000ff);
				g.drawString(Runtime.getRuntime().freeMemory() + "/" + Runtime.getRuntime().totalMemory(), 10, 40, Graphics.TOP | Graphics.LEFT);
				g.setColor(col);
			}
		}
	}


	/**
	 * Frees resources, stops the loop, drops the main screen and collects garbage before building
	 * the alert, then shuts down any messenger. Setting state 1 keeps the pointer and key handlers
	 * away from the dropped main screen.
	 */
	public final void showOutOfMemory() {
		AppContext.releaseResources();
		clearLoopThread();
		mainScreen = null;
		System.gc();
		Alert alert = new Alert("Out of Memory", "Your phone does not have enough " +
			"memory to continue. Please report this to Parlo at this address: " +
			"feedback@parlo.example, so we can fix this issue. Please make sure to include " +
			"the following information: \nPhone type: " + AppContext.getDevice().getDeviceName() +
			", build: " + AppContext.getDevice().getVersionCode() +"\nFor now, you can download the previous version.", null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		Command exitCommand = new Command("Exit", Command.EXIT, 1);
		alert.addCommand(exitCommand);
		Command downloadCommand = new Command("Download", Command.OK, 1);
		alert.addCommand(downloadCommand);

		alert.setCommandListener(new OutOfMemoryCommandListener(this, exitCommand, downloadCommand));
		Display.getDisplay(AppMIDlet.getInstance()).setCurrent(alert);
		// During startup the messenger may not exist yet.
		if (messenger != null)
			messenger.shutdown();
		messenger = null;
		this.state = 1;
	}

	/**
	 * Wall-clock time as of the loop's last pass, not the current instant.
	 */
	public static long getTime() {
		return startTime + elapsedMillis;
	}

	public static int getElapsed() {
		return elapsedMillis;
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	public static boolean hasPointer() {
		return hasPointerEvents;
	}

	/**
	 * Updates the sizes that getScreenWidth and getScreenHeight return before the main screen lays out
	 * again.
	 */
	protected final void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;
		if  (mainScreen != null) {
			mainScreen.onResize();
		}
	}
	private static boolean useOffscreen = false;
	private final boolean debugEnabled;
	/* count consecutive presses */
	private int keySequence = 0;

	public static boolean areLogsVisible() {
		return logsVisible;
	}

	public final void showInfo(String title, String txt) {
		showAlert(title, txt, AlertType.INFO);
	}
	/**
	 * The alert stays up until its back command, labelled from the string table, returns the
	 * display to the canvas.
	 */
	private void showAlert(String title, String txt, final AlertType type) {
		final Alert alert = new Alert(title, txt, null, type);
		alert.setTimeout(Alert.FOREVER);
		String label = UiLayoutManager.getInstance().getString("%TXT_BACK%");
		final Command back = new Command(label, Command.BACK, 1);
		alert.addCommand(back);
		alert.setCommandListener(new BackCommandListener(this));
		Display.getDisplay(AppMIDlet.getInstance()).setCurrent(alert);

	}

	/**
	 * Runs on StartupThread. The locale needs at least two characters, whose lowercase form names
	 * the strings file, with en.txt as the fallback. An OutOfMemoryError shows the out-of-memory
	 * alert, which sets state 1 itself. Success sets state 1 so paint can finish the splash.
	 */
	static void initialize(final AppCanvas canvas) {
		try {
			ServerConfig.getInstance().setMidlet(AppMIDlet.getInstance());
			final UiLayoutManager ulm = UiLayoutManager.getInstance();
			String lang = UiLayoutManager.getLocale().substring(0, 2).toLowerCase();
			if (!ulm.loadStrings(lang + ".txt", false)) {
				ulm.loadStrings("en.txt", false);
			}
			ulm.loadStrings("language.txt", true);
			ulm.reloadLayout();
			int fps = canvas.getFrameRateHint();
			AppContext.log("AppCanvas", "FPS: " + fps);
			// 1000/11 gives 90 ms per frame and 1000/5 gives 200.
			canvas.frameDelay = 1000 / fps;
			canvas.messenger = AppContext.create(canvas);
			// mainScreen is set before state 1, so paint and input find it once state 2 is
			// reached.
			canvas.mainScreen = canvas.messenger.getMainScreen();
		} catch (OutOfMemoryError e) {
			canvas.showOutOfMemory();
			return;
		}
		canvas.state = 1;
	}

}
