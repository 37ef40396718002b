package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.ServerConnection;

/**
 * Counts how often features are used and reports the counts to the server as a feature log
 * ("qsearch=3;..."), batched one minute after the first unreported use.
 */
public final class UsageCounter {
	private static final long REPORT_DELAY = 60000L;

	private static UsageCounter instance;

	private final Hashtable counts = new Hashtable();
	private final Timer timer = new Timer();
	private boolean reportScheduled;

	private UsageCounter() {
	}

	public static synchronized UsageCounter getInstance() {
		if (instance == null) {
			instance = new UsageCounter();
		}
		return instance;
	}

	public synchronized void increment(final String key) {
		final Integer count = (Integer) counts.get(key);
		counts.put(key, new Integer(count == null ? 1 : count.intValue() + 1));
		if (!reportScheduled) {
			reportScheduled = true;
			timer.schedule(new TimerTask() {
				public void run() {
					report();
				}
			}, REPORT_DELAY);
		}
	}

	/** Sends the counts gathered so far; without a signed-in connection they wait for the next use. */
	private synchronized void report() {
		reportScheduled = false;
		final AppContext app = AppContext.getInstance();
		final ServerConnection connection = app.getServerConnection();
		final UserProfile profile = app.getUserProfile();
		if (connection == null || profile == null || counts.isEmpty()) {
			return;
		}
		final StringBuffer log = new StringBuffer();
		for (final Enumeration e = counts.keys(); e.hasMoreElements();) {
			final String key = (String) e.nextElement();
			log.append(key).append('=').append(counts.get(key)).append(';');
		}
		counts.clear();
		connection.sendFeatureLog(profile, log.toString());
	}
}
