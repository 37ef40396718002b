package unnamed;

/**
 * Construction only creates a BannerQueue. sendSms is static and needs no instance.
 */
public class AsyncLauncher {
	public AsyncLauncher() {
		this(1);
	}

	private AsyncLauncher(int i) {
		new BannerQueue();
	}

	// Sends on a background thread, only when wireless messaging is available.
	public static void sendSms(String number, String text, Screen screen,
			ActionHandler handler, Object userData) {
		if (DeviceProfile.supportsSmsMessaging())
			(new SmsSender(number, text, handler, screen, userData)).start();
	}
}
