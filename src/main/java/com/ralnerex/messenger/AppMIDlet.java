package com.ralnerex.messenger;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppCanvas;

/**
 * The MIDlet: shows the single AppCanvas, which starts the application on its first paints.
 */
public final class AppMIDlet extends MIDlet {
	private static AppMIDlet instance;
	private AppCanvas canvas;

	public AppMIDlet() {
		// Set at construction, so the instance exists before startApp and the first paint.
		instance = this;
	}

	public static AppMIDlet getInstance() {
		return instance;
	}

	public static AppMIDlet getMidlet() {
		return instance;
	}

	/**
	 * The first call creates the canvas. A later call (resume after pauseApp) shows it again.
	 */
	protected final void startApp() {
		instance = this;
		if (canvas == null) {
			canvas = new AppCanvas();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(final boolean unconditional) {
	}

	public final void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
