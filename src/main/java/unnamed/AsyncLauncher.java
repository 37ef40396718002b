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
	public static void sendSms(String s, String s1, Screen screen,
			ActionHandler actionhandler, Object obj) {
		if (DeviceProfile.supportsSmsMessaging())
			(new SmsSender(s, s1, actionhandler, screen, obj)).start();
	}
}
