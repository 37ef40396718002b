package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.Account;
import unnamed.AppCanvas;
import unnamed.BannerManager;
import unnamed.Contact;
import unnamed.DeviceProfile;
import unnamed.FeedRepository;
import unnamed.MessengerMainScreen;
import unnamed.ModalDialog;
import unnamed.Notification;
import unnamed.PopupManager;
import unnamed.ProgressPanel;
import unnamed.ScreenId;
import unnamed.ServerConnection;

/**
 * The application object: holds the main screen, the connection, the accounts, the preferences
 * and the shared services, and runs sign-in and sign-out. Commands go to its UiEventHandler.
 */
public final class AppContext {
	private static final Object lock = new Object();
	private static final Vector logLines = new Vector();
	private static final int MAX_LOG_LINES = 40;
	private static AppContext instance;
	private static DeviceProfile device;

	private final AppCanvas canvas;
	private final Preferences preferences;
	private final Vector accounts = new Vector();
	private final Vector accountListeners = new Vector();
	/** Accounts sent with ea_add_login, by network and user, until the server confirms them. */
	private final Hashtable registeredAccounts = new Hashtable();
	private final ContactList contactList = new ContactList();
	private final LanguageLoader languageLoader = new LanguageLoader();
	private final BannerManager bannerManager = new BannerManager();
	private final ImageCache imageCache;
	private final FeedRepository feedRepository;
	private final UiEventHandler actionHandler;
	private final MessengerMainScreen mainScreen;
	private final ServerEventHandler eventHandler;
	/** Sign-in requests of the current attempt, sent again when the socket falls back to HTTP. */
	private final Vector pendingRequests = new Vector();

	private ServerConnection connection;
	private UserProfile userProfile;
	private Hashtable pendingSignIn;
	private Timer signInTimer;
	private Account signInAccount;
	private Contact fileRecipient;
	private unnamed.TabPage fileChat;
	private String loginMessage = "";
	private boolean updateAvailable;
	private boolean reconnecting;
	private boolean online;
	private boolean signOutComplete;
	private volatile boolean exiting;

	/**
	 * The instance is published before anything else is built, because building the screens
	 * already asks getInstance() for layout flags.
	 */
	private AppContext(final AppCanvas canvas) {
		instance = this;
		this.canvas = canvas;
		preferences = new Preferences();
		imageCache = new ImageCache();
		feedRepository = new FeedRepository(this);
		actionHandler = new UiEventHandler(this);
		mainScreen = new MessengerMainScreen(this);
		mainScreen.buildScreens();
		actionHandler.fillSignIn();
		eventHandler = new ServerEventHandler(this);
		eventHandler.addProxyListener(imageCache);
		eventHandler.addFileListener(imageCache);
	}

	/**
	 * Called once from AppCanvas.initialize, after the strings and the layout are loaded. Ends on
	 * the soft-key setup, the first-run language screen or the sign-in screen.
	 */
	public static AppContext create(final AppCanvas canvas) {
		final AppContext app = new AppContext(canvas);
		if (getDevice().getSoftkeyLeft() == null || getDevice().getSoftkeyRight() == null) {
			// No soft-key codes in the JAD: the user presses each soft key first (UiEventHandler
			// goes on with start()).
			app.mainScreen.showScreen(ScreenId.LEFT_KEY_SETUP, true);
		} else {
			app.start();
		}
		return app;
	}

	/**
	 * Once the soft keys are known: the first-run language screen where the phone's language is
	 * not built in and none was downloaded, otherwise the sign-in screen.
	 */
	public final void start() {
		if (preferences.getLanguage() == null && !hasBuiltInLanguage()) {
			mainScreen.showScreen(ScreenId.LOADING, true);
			new Thread() {
				public void run() {
					chooseLanguage();
				}
			}.start();
		} else {
			showSignIn();
		}
	}

	/**
	 * Whether the strings of the phone's language come with the program (AppCanvas.initialize
	 * loads "<lang>.txt", else "en.txt").
	 */
	private static boolean hasBuiltInLanguage() {
		final java.io.InputStream in = AppContext.class.getResourceAsStream("/" + UiLayoutManager.getLocale().substring(0, 2).toLowerCase() + ".txt");
		try {
			return in != null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (final java.io.IOException e) {
			}
		}
	}

	/**
	 * Loads the matrix of languages under the LOADING screen's bar and shows the first-run
	 * language screen (ServerEventHandler.onLogin(true)); the sign-in screen if it cannot be
	 * loaded.
	 */
	private void chooseLanguage() {
		try {
			languageLoader.loadMatrix(((ProgressPanel) mainScreen.viewFor(ScreenId.LOADING).getRootItem()).getProgressBar());
		} catch (final Exception e) {
			logError("AppContext", "language matrix", e);
		}
		if (languageLoader.getKeys().isEmpty()) {
			showSignIn();
		} else {
			eventHandler.onLogin(true);
		}
	}

	public static AppContext getInstance() {
		return instance;
	}

	/**
	 * Built on first use from the running MIDlet, so it is there before the canvas exists.
	 */
	public static synchronized DeviceProfile getDevice() {
		if (device == null) {
			device = new DeviceProfile(AppMIDlet.getInstance());
		}
		return device;
	}

	/**
	 * The one lock for the UI model, shared by the screens and the server event handler.
	 */
	public static Object getLock() {
		return lock;
	}

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	// Log kept in memory for the #564 overlay, newest last.

	public static void log(final String tag, final String message) {
		final String line = tag + ": " + message;
		System.out.println(line);
		synchronized (logLines) {
			logLines.addElement(line);
			while (logLines.size() > MAX_LOG_LINES) {
				logLines.removeElementAt(0);
			}
		}
	}

	public static void logError(final String tag, final String message, final Throwable error) {
		log(tag, message + ": " + error);
	}

	public static String getLogs() {
		final StringBuffer b = new StringBuffer();
		synchronized (logLines) {
			for (int i = 0; i < logLines.size(); i++) {
				b.append(logLines.elementAt(i)).append('\n');
			}
		}
		return b.toString();
	}

	/**
	 * Draws the newest log lines that fit, bottom-aligned, in white on black over the screen.
	 */
	public static void drawLogs(final Graphics g) {
		final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		final int lineHeight = font.getHeight();
		final int width = AppCanvas.getScreenWidth();
		final int height = AppCanvas.getScreenHeight();
		g.setClip(0, 0, width, height);
		g.setFont(font);
		synchronized (logLines) {
			int y = height;
			for (int i = logLines.size() - 1; i >= 0 && y - lineHeight >= 0; i--) {
				y -= lineHeight;
				g.setColor(0x000000);
				g.fillRect(0, y, width, lineHeight);
				g.setColor(0xffffff);
				g.drawString((String) logLines.elementAt(i), 0, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * After an OutOfMemoryError: drops the log and the loaded images so the error alert can be
	 * shown.
	 */
	public static void releaseResources() {
		synchronized (logLines) {
			logLines.removeAllElements();
		}
		UiLayoutManager.getInstance().clearImages();
		System.gc();
	}

	// The objects this context holds.

	public final MessengerMainScreen getMainScreen() {
		return mainScreen;
	}

	public final AppCanvas getCanvas() {
		return canvas;
	}

	public final UiEventHandler getActionHandler() {
		return actionHandler;
	}

	public final ServerEventHandler getEventHandler() {
		return eventHandler;
	}

	public final Preferences getPreferences() {
		return preferences;
	}

	public final void savePreferences() {
		preferences.save();
	}

	public final ContactList getContactList() {
		return contactList;
	}

	public final ImageCache getImageCache() {
		return imageCache;
	}

	public final FeedRepository getFeedRepository() {
		return feedRepository;
	}

	public final BannerManager getBannerManager() {
		return bannerManager;
	}

	public final LanguageLoader getLanguageLoader() {
		return languageLoader;
	}

	public final synchronized ServerConnection getServerConnection() {
		return connection;
	}

	/**
	 * Replaces the connection; null when it has ended. A new one reconnects on its own after a
	 * timeout.
	 */
	public final synchronized void setConnection(final ServerConnection connection) {
		this.connection = connection;
		if (connection != null) {
			connection.setAutoReconnect(true);
		}
	}

	/**
	 * The signed-in service (MASTER) profile; null before sign-in and for a network-only login.
	 */
	public final synchronized UserProfile getUserProfile() {
		return userProfile;
	}

	public final void setUserProfile(final UserProfile profile) {
		synchronized (this) {
			userProfile = profile;
		}
		refreshDisplayName();
	}

	// Network accounts.

	public final Vector getAccounts() {
		return accounts;
	}

	/**
	 * The account of that network whose user id matches, ignoring case; null if none.
	 */
	public final Account findAccount(final String user, final Network network) {
		if (user == null) {
			return null;
		}
		synchronized (accounts) {
			for (int i = 0; i < accounts.size(); i++) {
				final Account account = (Account) accounts.elementAt(i);
				if (account.getNetwork() == network && user.toLowerCase().equals(account.getUser().toLowerCase())) {
					return account;
				}
			}
		}
		return null;
	}

	/**
	 * Adds the account and tells the account listeners.
	 */
	public final void addAccount(final Account account) {
		synchronized (accounts) {
			if (accounts.contains(account)) {
				return;
			}
			accounts.addElement(account);
		}
		final Object[] listeners = copyListeners();
		for (int i = 0; i < listeners.length; i++) {
			((EventListener) listeners[i]).addAccount(account);
		}
	}

	/**
	 * Removes the account with its contacts and tells the account listeners.
	 */
	public final void removeAccount(final Account account) {
		synchronized (accounts) {
			if (!accounts.removeElement(account)) {
				return;
			}
		}
		final Enumeration contacts = contactList.getContacts().elements();
		while (contacts.hasMoreElements()) {
			final Contact contact = (Contact) contacts.nextElement();
			if (contact.getAccount() == account) {
				contactList.removeContact(contact);
			}
		}
		final Object[] listeners = copyListeners();
		for (int i = 0; i < listeners.length; i++) {
			((EventListener) listeners[i]).removeAccount(account);
		}
	}

	/**
	 * A listener already registered, or null, is ignored.
	 */
	public final void addAccountListener(final EventListener listener) {
		synchronized (accountListeners) {
			if (!accountListeners.contains(listener)) {
				accountListeners.addElement(listener);
			}
		}
	}

	private Object[] copyListeners() {
		synchronized (accountListeners) {
			final Object[] copy = new Object[accountListeners.size()];
			accountListeners.copyInto(copy);
			return copy;
		}
	}

	/**
	 * Remembers an account being added with ea_add_login (its password and settings), until
	 * the server's login push for it arrives.
	 */
	public final void registerAccount(final Network network, final String user, final Account account) {
		synchronized (registeredAccounts) {
			registeredAccounts.put(registrationKey(network, user), account);
		}
	}

	/**
	 * Takes the account registered under that network and user, or null.
	 */
	public final Account takeRegisteredAccount(final Network network, final String user) {
		synchronized (registeredAccounts) {
			return (Account) registeredAccounts.remove(registrationKey(network, user));
		}
	}

	private static String registrationKey(final Network network, final String user) {
		return (network + ":" + user).toLowerCase();
	}

	public final boolean isAddBuddyEnabled() {
		synchronized (accounts) {
			for (int i = 0; i < accounts.size(); i++) {
				if (((Account) accounts.elementAt(i)).getState() == 2) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when there are accounts and every one has sign-in switched off.
	 */
	public final boolean allAccountsDisabled() {
		synchronized (accounts) {
			for (int i = 0; i < accounts.size(); i++) {
				if (((Account) accounts.elementAt(i)).isSignInEnabled()) {
					return false;
				}
			}
			return accounts.size() > 0;
		}
	}

	/**
	 * Shows the first network nickname, or else the user id, as the status-bar title.
	 */
	public final void refreshDisplayName() {
		final UserProfile profile = getUserProfile();
		if (profile == null) {
			return;
		}
		String name = profile.getUser();
		synchronized (accounts) {
			for (int i = 0; i < accounts.size(); i++) {
				final String nick = ((Account) accounts.elementAt(i)).getNickname();
				if (nick != null && nick.length() > 0) {
					name = nick;
					break;
				}
			}
		}
		profile.setDisplayName(name);
		mainScreen.getStatusBar().refresh();
	}

	// Sign-in.

	/**
	 * Signs in to the service account: sends ea_login on the connection (made here if there is
	 * none) and starts the sign-in timeout.
	 */
	public final void signIn(final UserProfile profile) {
		setUserProfile(profile);
		profile.setRetriedLogin(false);
		startSignIn(ensureConnection().loginRequest(profile));
	}

	/**
	 * Signs in to one network account on its own (no service account), e.g. again after a
	 * failed first attempt.
	 */
	public final void signIn(final Account account) {
		synchronized (this) {
			signInAccount = account;
		}
		addAccount(account);
		startSignIn(ensureConnection().networkLoginRequest(account, account.getInitialStatus(), false));
	}

	private ServerConnection ensureConnection() {
		synchronized (this) {
			signOutComplete = false;
			if (connection != null) {
				return connection;
			}
		}
		// Socket first; ServerEventHandler.onSocketFailed falls back to HTTP when the socket fails.
		setConnection(new ServerConnection(this, 2, eventHandler));
		return getServerConnection();
	}

	private void startSignIn(final Hashtable request) {
		synchronized (this) {
			pendingSignIn = request;
			pendingRequests.addElement(request);
			if (signInTimer != null) {
				signInTimer.cancel();
			}
			signInTimer = new Timer();
			signInTimer.schedule(new SignInTimeoutTask(actionHandler), getDevice().getSigninTimeout());
		}
		mainScreen.showScreen(ScreenId.SIGNING_IN, true);
	}

	/**
	 * The login request of the sign-in in progress, or null.
	 */
	public final synchronized Hashtable getPendingSignIn() {
		return pendingSignIn;
	}

	/**
	 * Ends the sign-in timeout; the sign-in no longer counts as pending.
	 */
	public final synchronized void cancelSignInTimer() {
		if (signInTimer != null) {
			signInTimer.cancel();
			signInTimer = null;
		}
		pendingSignIn = null;
	}

	public final Vector getPendingRequests() {
		return pendingRequests;
	}

	/**
	 * The network account being signed in on its own, or null.
	 */
	public final synchronized Account getSignInAccount() {
		return signInAccount;
	}

	/**
	 * Forgets the sign-in in progress.
	 */
	public final void resetSignIn() {
		cancelSignInTimer();
		synchronized (this) {
			signInAccount = null;
			pendingRequests.removeAllElements();
		}
	}

	/**
	 * The login request was answered OK.
	 */
	public final void onLoggedIn() {
		synchronized (this) {
			online = true;
			pendingRequests.removeAllElements();
		}
		mainScreen.setOffline(false);
		// the "showdyk" setting: a "did you know" tip (ServerEventHandler.onTip shows it)
		if (preferences.isShowDidYouKnow() && getServerConnection() != null) {
			getServerConnection().getDyk();
		}
	}

	/**
	 * The service login failed: the connection is dropped and the sign-in screen shows the
	 * error (invalid: wrong user or password).
	 */
	public final void onLoginFailed(final boolean invalid, final String error) {
		resetSignIn();
		final ServerConnection old;
		synchronized (this) {
			old = connection;
			connection = null;
			online = false;
		}
		if (old != null) {
			old.setAutoReconnect(false);
			old.shutdown(true);
		}
		final UiLayoutManager strings = UiLayoutManager.getInstance();
		setLoginMessage(invalid ? strings.getString("%TXT_WR_CRED%") : error);
		showSignIn();
	}

	public final synchronized boolean isOnline() {
		return online;
	}

	/**
	 * The server's session hash for the service account, sent with later requests.
	 */
	public final void setHash(final String hash) {
		final UserProfile profile = getUserProfile();
		if (profile != null) {
			profile.setHash(hash);
		}
	}

	/**
	 * Text shown once when the sign-in screen is shown next; "" for none.
	 */
	public final synchronized void setLoginMessage(final String message) {
		loginMessage = message != null ? message : "";
	}

	public final synchronized void setUpdateAvailable(final boolean available) {
		updateAvailable = available;
	}

	/**
	 * A newer client is offered (check reply); its URL is ServerConnection.getUpdateUrl().
	 */
	public final synchronized boolean isUpdateAvailable() {
		return updateAvailable;
	}

	public final synchronized boolean isReconnecting() {
		return reconnecting;
	}

	public final synchronized void setReconnecting(final boolean reconnecting) {
		this.reconnecting = reconnecting;
	}

	/**
	 * Shows the sign-in screen, with the pending login message, if any, in a dialog.
	 */
	public final void showSignIn() {
		mainScreen.showScreen(ScreenId.SIGN_IN, true);
		final String message;
		synchronized (this) {
			message = loginMessage;
			loginMessage = "";
		}
		if (message.length() > 0) {
			mainScreen.getPopupManager().show(new Notification("loginmessage", UiLayoutManager.getInstance().getString("%TXT_ALERT%"), message, "warning", 0, actionHandler, null));
		}
	}

	// Sign-out (MessengerMainScreen.signOut, then finishSignOut and showSignIn from its paint).

	/**
	 * The session hash is dropped before the connection closes.
	 */
	public final void clearSession() {
		setHash(null);
		synchronized (this) {
			online = false;
		}
	}

	/**
	 * Forgets the connection, the accounts and the contacts.
	 */
	public final void finishSignOut() {
		resetSignIn();
		synchronized (this) {
			connection = null;
			online = false;
			signOutComplete = true;
		}
		final Object[] all;
		synchronized (accounts) {
			all = new Object[accounts.size()];
			accounts.copyInto(all);
		}
		for (int i = 0; i < all.length; i++) {
			// its chat tabs go too, so that the next sign-in opens its own
			eventHandler.onSessionChanged((Account) all[i], false);
			removeAccount((Account) all[i]);
		}
		contactList.clear();
	}

	public final synchronized boolean isSignOutComplete() {
		return signOutComplete;
	}

	// File transfer (send_file): the recipient and the chat it was sent from are kept until the server answers.

	public final synchronized void setFileRecipient(final Contact recipient, final unnamed.TabPage chat) {
		fileRecipient = recipient;
		fileChat = chat;
	}

	public final synchronized Contact getFileRecipient() {
		return fileRecipient;
	}

	/**
	 * The upload finished or was cancelled: the chat it was sent from is shown again.
	 */
	public final void endFileTransfer() {
		mainScreen.showMain();
		if (fileChat != null && mainScreen.getChatContainer().getTabs().contains(fileChat)) {
			mainScreen.getChatContainer().selectTab(fileChat);
			mainScreen.focusItem(fileChat);
		}
	}

	// Device- and layout-dependent flags.

	/**
	 * A "length" attribute in the layout limits text fields.
	 */
	public final boolean limitsFieldLength() {
		return true;
	}

	public final boolean hasPictureUpload() {
		return getDevice().supportsVideoCapture();
	}

	/**
	 * Without a camera the viewfinder panel is left out of the layout.
	 */
	public final boolean isCameraDisabled() {
		return !hasPictureUpload();
	}

	/**
	 * Some handsets' native text box keeps one character fewer than its maximum size.
	 */
	public final boolean needsLargerTextBox() {
		return getDevice().isKcm();
	}

	// Actions.

	/**
	 * The colour theme from the preferences (0 to 6).
	 */
	public final void applyPreferences(final int customColor) {
		UiLayoutManager.getInstance().setThemeIndex(customColor);
	}

	/**
	 * After new strings were loaded: the screens are built again from them, as at start.
	 */
	public final void refreshUi() {
		mainScreen.buildScreens();
	}

	public final void showSurvey(final String url, final String name) {
		log("AppContext", "survey " + name);
		openUrl(url);
	}

	/**
	 * post_image was answered: the same notice as for a posted status.
	 */
	public final void onImagePosted() {
		final PopupManager popups = mainScreen.getPopupManager();
		popups.show(new ModalDialog("modal_comment_posted", UiLayoutManager.getInstance().getString("%TXT_LIFESTREAM_POSTED%"), "Success", actionHandler, null, popups));
	}

	/**
	 * Opens the URL in the phone's browser (MIDlet.platformRequest).
	 */
	public final void openUrl(final String url) {
		try {
			AppMIDlet.getInstance().platformRequest(url);
		} catch (ConnectionNotFoundException e) {
			log("AppContext", "cannot open " + url);
		}
	}

	public final boolean isExiting() {
		return exiting;
	}

	/**
	 * Ends the application: logs out, closes the connection and saves the preferences. The
	 * canvas loop sees isExiting() and exits the MIDlet.
	 */
	public final void shutdown() {
		exiting = true;
		cancelSignInTimer();
		final ServerConnection old;
		synchronized (this) {
			old = connection;
			connection = null;
		}
		if (old != null) {
			old.setAutoReconnect(false);
			old.logout();
			old.shutdown(false);
		}
		preferences.save();
	}
}
