package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Alert sounds and vibration for incoming events, at the sound level (0..10, 0 = silent) and
 * with the vibration setting from the Preferences.
 */
public final class SoundPlayer {
	/** Sound of an incoming chat message. */
	public static final int MESSAGE = 0;
	/** Sound of an incoming nudge. */
	public static final int NUDGE = 1;

	private static final String[] RESOURCES = { "/message.wav", "/nudge.wav" };
	private static SoundPlayer instance;

	/** The sound files, read once on first use. */
	private final byte[][] sounds = new byte[RESOURCES.length][];

	private SoundPlayer() {
	}

	public static synchronized SoundPlayer getInstance() {
		if (instance == null) {
			instance = new SoundPlayer();
		}
		return instance;
	}

	/** Plays one of the sounds (MESSAGE, NUDGE) unless the sound level is 0. */
	public final void play(final int sound) {
		final Preferences preferences = AppContext.getInstance().getPreferences();
		final int level = preferences != null ? preferences.getSoundLevel() : 0;
		if (level <= 0 || sound < 0 || sound >= RESOURCES.length) {
			return;
		}
		try {
			if (sounds[sound] == null) {
				sounds[sound] = readResource(RESOURCES[sound]);
			}
			final Player player = Manager.createPlayer(new ByteArrayInputStream(sounds[sound]), "audio/x-wav");
			if (player == null) {
				return;
			}
			player.realize();
			final VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
			if (volume != null) {
				volume.setLevel(level * 10);
			}
			player.start();
		} catch (Exception e) {
			// No sound on this device; the event itself is not affected.
			AppContext.log("SoundPlayer", "play failed: " + e);
		}
	}

	/** Vibrates briefly if vibration is switched on. */
	public final void vibrate() {
		final Preferences preferences = AppContext.getInstance().getPreferences();
		if (preferences != null && preferences.isVibraEnabled()) {
			Display.getDisplay(AppMIDlet.getInstance()).vibrate(400);
		}
	}

	private byte[] readResource(final String name) throws IOException {
		final InputStream in = getClass().getResourceAsStream(name);
		if (in == null) {
			throw new IOException("missing " + name);
		}
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[512];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
