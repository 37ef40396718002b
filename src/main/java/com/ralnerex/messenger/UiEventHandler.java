package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import unnamed.Account;
import unnamed.ActionHandler;
import unnamed.AsyncLauncher;
import unnamed.Attachment;
import unnamed.BannerManager;
import unnamed.CameraView;
import unnamed.ChatMessageItem;
import unnamed.CheckBoxItem;
import unnamed.CommandEvent;
import unnamed.Contact;
import unnamed.ContactAvatarItem;
import unnamed.ContactTreeNode;
import unnamed.ContactsTree;
import unnamed.DirectInputForm;
import unnamed.DropDownItem;
import unnamed.EmoticonSelect;
import unnamed.FileExplorer;
import unnamed.FileExplorerListener;
import unnamed.FileItem;
import unnamed.TabPage;
import unnamed.Group;
import unnamed.ImageMessageItem;
import unnamed.ItemContainer;
import unnamed.MessengerMainScreen;
import unnamed.Notification;
import unnamed.Popup;
import unnamed.PopupManager;
import unnamed.ProgressPanel;
import unnamed.Reminder;
import unnamed.Screen;
import unnamed.ScreenId;
import unnamed.ScreenState;
import unnamed.ServerConnection;
import unnamed.SmsSender;
import unnamed.StepSlider;
import unnamed.StreamItem;
import unnamed.TextInputItem;
import unnamed.TextItem;

/**
 * The application's command switch: every CommandEvent from the menus, soft keys, widgets, popups
 * and server handler arrives here and is handed on to the screen, the connection or the models.
 */
public final class UiEventHandler implements ActionHandler, FileExplorerListener {
	/** What a snapshot or a picked picture is for (the tag given to CameraView.takeSnapshot). */
	private static final String SEND_PICTURE = "send";
	private static final String POST_PICTURE = "post";
	private static final String OWN_PICTURE = "picture";

	private final AppContext client;
	private final UiLayoutManager localizer;
	private MessengerMainScreen screens;

	/** The account being edited on the "edit_presence" panel. */
	private Account editedAccount;
	/** The account a contact is added to from the "add_buddy" panel. */
	private Account buddyAccount;
	/** The chat the "invite_buddy" panel invites into, or null for a new conference. */
	private ChatEntry inviteChat;
	private Contact inviteContact;
	/** Where a picture goes: SEND_PICTURE to imageRecipient, POST_PICTURE, OWN_PICTURE. */
	private String imagePurpose;
	private Contact imageRecipient;
	/** The chat Send picture was picked in; the picture shows there. */
	private ChatEntry imageChat;
	/** A photo waiting for its lifestream caption. */
	private byte[] pendingPost;
	/** The chat an emoticon or quick text is sent to, or null to insert it into the composer. */
	private ChatEntry insertTarget;
	/** The main screen's tab shown when the composer opened. */
	private TabPage composerTab;
	/** The provider list is built when the network_support answer arrives. */
	private boolean providerListPending;

	public UiEventHandler(final AppContext client) {
		this.client = client;
		this.localizer = UiLayoutManager.getInstance();
	}

	/**
	 * Called by the main screen's constructor; the other two arguments are unused (null there).
	 */
	public final void init(final MessengerMainScreen screens, final Object unused1, final Object unused2) {
		this.screens = screens;
	}

	// Accessors for the helper classes of this package.

	static AppContext getClient(final UiEventHandler owner) {
		return owner.client;
	}

	static MessengerMainScreen getScreens(final UiEventHandler owner) {
		return owner.screens;
	}

	static PopupManager getDialogs(final UiEventHandler owner) {
		return owner.screens.getPopupManager();
	}

	static UiLayoutManager getLocalizer(final UiEventHandler owner) {
		return owner.localizer;
	}

	static void retryLoginFromStatic(final UiEventHandler owner) {
		owner.retryLogin();
	}

	// ActionHandler

	public final void dispatch(final CommandEvent event) {
		synchronized (AppContext.getLock()) {
			final Object source = event.getSource();
			if (source instanceof Popup) {
				onPopupAnswer(((Popup) source).getId(), event.getType(), event.getData());
			} else if (event.getType() >= 100) {
				onCommand(event.getType(), source, event.getLabel(), event.getData());
			} else if (source == null) {
				onTaskResult(event.getType(), event.getData());
			} else {
				onWidget((Screen) source, event.getType(), event.getData());
			}
		}
	}

	/** The menu, soft-key and screen commands (CommandEvent constants). */
	private void onCommand(final int type, final Object source, final String label, final Object data) {
		switch (type) {
		// sign-in, sign-out, connection
		case CommandEvent.SIGN_IN:
			signIn();
			break;
		case CommandEvent.EXIT:
			// Quit while signed in signs out (the only way out of the main screen's menus); the
			// sign-in screen's Exit ends the program
			if (client.getServerConnection() != null) {
				screens.signOut();
				break;
			}
		case CommandEvent.REDIRECT_QUIT:
			client.shutdown();
			break;
		case CommandEvent.SWITCH_USER:
			if (client.getServerConnection() != null) {
				screens.signOut();
			} else {
				ProfileStore.getInstance().clear();
				setText(screens.viewFor(ScreenId.SIGN_IN).getRootItem(), "username", "");
				setText(screens.viewFor(ScreenId.SIGN_IN).getRootItem(), "password", "");
				client.showSignIn();
			}
			break;
		case CommandEvent.CONNECT:
		case CommandEvent.CONNECTION_RETRY:
		case CommandEvent.REDIRECT_RETRY:
			screens.setOffline(false);
			retryLogin();
			break;
		case CommandEvent.CONNECT_CANCEL:
			screens.signOut();
			break;
		case CommandEvent.CONNECTING_CANCEL:
			client.onLoginFailed(false, null);
			break;
		case CommandEvent.WAITING_CANCEL:
			// WAITING is shown during a picture upload (and a sign-in)
			if (client.getFileRecipient() != null && client.getServerConnection() != null) {
				client.getServerConnection().cancelUpload();
				client.endFileTransfer();
			} else {
				client.onLoginFailed(false, null);
			}
			break;
		case CommandEvent.REDIRECT_GOTO:
			if (client.getServerConnection() != null && client.getServerConnection().getUpdateUrl() != null) {
				client.openUrl(client.getServerConnection().getUpdateUrl());
			}
			break;
		case CommandEvent.NOTICE_OK:
			showHome();
			break;
		case CommandEvent.CONFIRM_CHANGE_OK:
			if (!loadLanguage((DropDownItem) screens.viewFor(ScreenId.CONFIRM_CHANGE).getRootItem().findChild("language"))) {
				client.showSignIn();
			}
			break;
		case CommandEvent.LEFT_KEY_PRESSED:
			screens.showScreen(ScreenId.RIGHT_KEY_SETUP, true);
			break;
		case CommandEvent.RIGHT_KEY_PRESSED:
			client.start();
			break;

		// general screens
		case CommandEvent.ABOUT:
		case CommandEvent.HELP:
			screens.showSettingsPanel("about", "aboutpanel");
			break;
		case CommandEvent.SETTINGS:
			screens.loadSettings();
			// the general panel, with its first item focused
			screens.showSettingsPanel("settings_general", "settings_general_main");
			break;
		case CommandEvent.MINIMIZE:
			Display.getDisplay(AppMIDlet.getInstance()).setCurrent(null);
			break;
		case CommandEvent.BACK:
			goBack();
			break;
		case CommandEvent.CONFIRM_YES:
		case CommandEvent.CONFIRM_CANCEL:
		case CommandEvent.OTHER_CANCEL:
		case CommandEvent.IN_PLACE_CANCEL:
		case CommandEvent.DETAILS_BACK:
		case CommandEvent.VIEWER_BACK:
			showPrevious();
			break;
		case 999:
			// "Handler Menu": the in-memory log
			client.getCanvas().showInfo("##LOGS##", AppContext.getLogs());
			break;

		// accounts
		case CommandEvent.ADD_ACCOUNT:
			showProviders();
			break;
		case CommandEvent.EDIT_ACCOUNT:
			editAccount((Account) data);
			break;

		// contacts
		case CommandEvent.OPEN_CONVERSATION:
			// FIRE on a chat's messages (sent by the main screen) writes in that chat, a room too
			if (data instanceof Contact && source != screens) {
				openChat((Contact) data, true);
			} else if (currentChat() != null) {
				openComposer(currentChat());
			}
			break;
		case CommandEvent.CHAT:
			chat();
			break;
		case CommandEvent.SEND_OFFLINE_MESSAGE:
			openChat((Contact) data, true);
			break;
		case CommandEvent.VIEW_PROFILE:
			showProfile((Contact) data);
			break;
		case CommandEvent.PROFILE_BACK:
		case CommandEvent.ADD_BUDDY_BACK:
		case CommandEvent.SMS_BACK:
			showContactList();
			break;
		case CommandEvent.ADD_BUDDY:
			showAddBuddy(data);
			break;
		case CommandEvent.ADD_BUDDY_CONFIRM:
			addBuddy();
			break;
		case CommandEvent.DELETE_CONTACT:
			client.getServerConnection().deleteContact((Contact) data);
			showContactList();
			break;
		case CommandEvent.BLOCK:
			// toggleBlock sends the request for the flag's new value
			((Contact) data).setBlocked(!((Contact) data).isBlocked());
			client.getServerConnection().toggleBlock((Contact) data);
			screens.updateSoftKeys();
			break;
		case CommandEvent.TOGGLE_GROUP:
			toggleGroup();
			break;
		case CommandEvent.VISIT_AD:
			BannerManager.openBannerLink(client.getBannerManager().getBanner(0));
			break;
		case CommandEvent.SMS_A_FRIEND:
		case CommandEvent.SEND_TEXT_MESSAGE:
			showSms(data instanceof Contact ? (Contact) data : null);
			break;
		case CommandEvent.SEND_SMS:
			sendSms();
			break;
		case SmsSender.SMS_SENT:
		case SmsSender.SMS_FAILED:
			// the notice after the screen change, which closes popups
			showContactList();
			showNotice("sms", type == SmsSender.SMS_SENT ? "%TXT_SMS_SENT%" : "%TXT_SMS_FAILED%");
			break;

		// chats
		case CommandEvent.SEND_MESSAGE:
			if (source instanceof DirectInputForm) {
				sendText((ChatEntry) ((DirectInputForm) source).getData(), (String) data);
				if (((DirectInputForm) source).getDirectInput() != null) {
					((DirectInputForm) source).getDirectInput().clear();
				}
			} else if (currentChat() != null) {
				((DirectInputForm) currentChat().getForm()).sendDirectInput();
			}
			break;
		case CommandEvent.DELETE_MESSAGE:
			if (currentChat() != null && ((DirectInputForm) currentChat().getForm()).getDirectInput() != null) {
				((DirectInputForm) currentChat().getForm()).getDirectInput().keyPressed(-8, 0);
			}

			break;
		case CommandEvent.CLOSE_CHAT:
			if (currentChat() != null) {
				closeChat(currentChat());
			}
			screens.showMain();
			break;
		case CommandEvent.SEND_NUDGE:
			client.getServerConnection().buzz(currentChat());
			break;
		case CommandEvent.START_CONFERENCE:
			showInvite();
			break;
		case CommandEvent.INVITE:
			invite();
			break;
		case CommandEvent.INVITE_BACK:
			// the contacts tab shows its list again; then back to the chat the panel was opened from
			showContactList();
		case CommandEvent.CHAT_BACK:
			showChatOrMain(inviteChat != null ? inviteChat : currentChat());
			break;
		case CommandEvent.VIEW_PARTICIPANTS:
			showParticipants(currentChat());
			break;
		case CommandEvent.OPEN_EMOTICONS:
			showEmoticons(currentChat());
			break;
		case CommandEvent.EMOTICON_INSERT:
			insertText(((EmoticonSelect) screens.findContactsItem("emoselect")).getSelectedText());
			break;
		case CommandEvent.OPEN_QUICKTEXTS:
			showQuickTexts(currentChat());
			break;
		case CommandEvent.QUICKTEXT_INSERT:
			if (screens.getFocusedItem() instanceof TextItem) {
				insertText(((TextItem) screens.getFocusedItem()).getText());
			} else if (screens.getFocusedItem() instanceof TextInputItem) {
				insertText(((TextInputItem) screens.getFocusedItem()).getText());
			}
			break;
		case CommandEvent.EMOTICON_BACK:
		case CommandEvent.QUICKTEXTS_BACK:
			if (screens.getPreviousScreen() == ScreenId.SETTINGS) {
				screens.showScreen(ScreenId.SETTINGS, true);
			} else {
				leaveInsertPanel();
			}
			break;
		case CommandEvent.EDIT_QUICKTEXTS:
			// fire on a quick text opens its editor
			screens.fireFocused();
			break;
		case CommandEvent.DOWNLOAD_IMAGE:
			if (screens.getFocusedItem() instanceof ImageMessageItem) {
				((ImageMessageItem) screens.getFocusedItem()).loadPreview();
			}
			break;

		// pictures
		case CommandEvent.SEND_IMAGE:
			imageChat = currentChat();
			imageRecipient = data instanceof Contact ? (Contact) data : imageChat != null ? imageChat.getContact() : null;
			pickPicture(SEND_PICTURE, ScreenId.CAMERA);
			break;
		case CommandEvent.CAMERA_SNAP:
			camera(ScreenId.CAMERA).takeSnapshot(imagePurpose);
			break;
		case CommandEvent.PHOTO_SNAP:
			camera(ScreenId.PHOTO_CAPTURE).takeSnapshot(imagePurpose);
			break;
		case CommandEvent.CAMERA_CANCEL:
			camera(ScreenId.CAMERA).stopCamera();
			// from the main screen: back to the chat it was opened from (or the contact list)
			if (screens.getPreviousScreen() == ScreenId.MAIN) {
				showChatOrMain(currentChat());
			} else {
				showPrevious();
			}
			break;
		case CommandEvent.PHOTO_CANCEL:
			camera(ScreenId.PHOTO_CAPTURE).stopCamera();
			showPrevious();
			break;
		case CommandEvent.SNAPSHOT_TAKEN:
			usePicture(label, ((CameraView) source).getSnapshotBytes(), (Image) data);
			((CameraView) source).clearSnapshot();
			break;
		case CommandEvent.FILE_SELECT:
			openFile(screens.getFocusedItem() != null ? screens.getFocusedItem().getData() : null);
			break;
		case CommandEvent.FILE_REFRESH:
			FileExplorer.getInstance().getCurrent().setExpanded(true);
			new WorkerThread(this).start();
			break;
		case CommandEvent.FILE_CANCEL:
			// the explorer is a panel of the main screen: the contacts tab gets its list back
			showContactList();
			break;

		// lifestream
		case CommandEvent.LIFESTREAM_REFRESH:
			refreshLifestream();
			break;
		case CommandEvent.VIEW_LIFESTREAM_DETAILS:
		case CommandEvent.OPEN_POST:
		case CommandEvent.OPEN_TEXT_POST:
			if (source == client.getFeedRepository().getItemCache().getCurrentDetail()) {
				// fire on the open post is the centre key (Download, Goto)
				screens.getSoftKeys().triggerCenter();
			} else {
				openPost((StreamItem) data, type == CommandEvent.OPEN_TEXT_POST);
			}
			break;
		case CommandEvent.LIFESTREAM_DETAILS_BACK:
			client.getFeedRepository().getItemCache().close();
			break;
		case CommandEvent.LIKE:
		case CommandEvent.UNLIKE:
			like(type == CommandEvent.LIKE);
			break;
		case CommandEvent.VIEW_POST:
			viewPost();
			break;
		case CommandEvent.POST_OPEN:
			if (openedPost() != null && openedPost().getValue("link.url") != null) {
				client.openUrl(openedPost().getValue("link.url"));
			}
			break;
		default:
			break;
		}
	}

	/** Results of the composer (2 to 8) and the language download (21 to 23); they have no source. */
	private void onTaskResult(final int type, final Object data) {
		switch (type) {
		case 2: // insert emoticon into the composer
			leaveComposer();
			showEmoticons(null);
			break;
		case 3: // insert quick text into the composer
			leaveComposer();
			showQuickTexts(null);
			break;
		case 4: // send
			leaveComposer();
			final ChatEntry chat = screens.getEditTextView().getTarget();
			if (chat != null && ((String) data).length() > 0) {
				sendText(chat, (String) data);
				screens.getEditTextView().setString("");
			}
			break;
		case 6: // post a status to the lifestream
			leaveComposer();
			if (lifestreamAccount() != null && ((String) data).length() > 0) {
				client.getServerConnection().postMessage(lifestreamAccount(), (String) data);
				screens.getEditTextView().setString("");
			}
			break;
		case 7: // post the pending photo with this caption
			leaveComposer();
			if (lifestreamAccount() != null && pendingPost != null) {
				client.getServerConnection().postImage(lifestreamAccount(),
						new Attachment(new Object[] { new Attachment(pendingPost), data }), null);
				screens.getEditTextView().setString("");
			}
			pendingPost = null;
			break;
		case 5:
		case 8: // back
			leaveComposer();
			pendingPost = null;
			break;
		case 21: // language loaded (the loader has reloaded the strings)
		case 22: // failed
		case 23: // too big
			client.showSignIn();
			// after the screen change, which closes popups
			if (type != 21) {
				showNotice("language", type == 22 ? "%TXT_LANG_FAILED%" : "%TXT_LANG_TOO_BIG%");
			}
			break;
		default:
			break;
		}
	}

	/** Widget events (1 clicked or changed, 2 tapped, 11 selection changed, 41 renamed). */
	private void onWidget(final Screen source, final int type, final Object data) {
		if (screens == null || screens.getCurrentScreen() == null) {
			// widgets send events while the screens are still being built
			return;
		}
		final String name = source.getName();
		if (source instanceof Reminder) {
			// the reconnect countdown ran out: the notice goes, reconnecting goes on by itself
			client.setReconnecting(false);
			screens.getPopupManager().close(false);
		} else if (source instanceof CameraView) {
			return;
		} else if (source instanceof ChatMessageItem && type == 11) {
			screens.focusItem(source);
		} else if (source instanceof ChatMessageItem && type == 1) {
			// fire on a message is the centre key (Chat, Send, Download)
			screens.getSoftKeys().triggerCenter();
		} else if (name != null && name.startsWith("provider_") && source.getData() instanceof Network) {
			showAddAccount((Network) source.getData());
		} else if ("save".equals(name)) {
			if (screens.isSettingsPanelShown("edit_presence")) {
				saveAccount();
			} else {
				addAccount();
			}
		} else if ("remove".equals(name) && editedAccount != null) {
			client.getServerConnection().removeLogin(editedAccount);
		} else if (source instanceof ContactAvatarItem && source == screens.getAvatarItem()) {

			pickPicture(OWN_PICTURE, ScreenId.CAMERA);
		} else if ("file".equals(name) && source.getData() instanceof FileItem) {
			// fire on an entry of the file explorer: Open / Select
			openFile(source.getData());
		} else if ("mypicture".equals(name)) {
			// the own picture on the AVATAR screen, where Change picks a new one
			screens.showScreen(ScreenId.AVATAR, true);
		} else if ("edit_quicktexts".equals(name)) {
			showQuickTexts(null);
		} else if ("quicktext".equals(name) && screens.isContactsPanelShown("quicktexts")) {
			saveQuickText(source);
		} else if ("add_comment_button".equals(name)) {
			comment((StreamItem) source.getProperty("lifestream"), (TextInputItem) source.getProperty("comment"));
		} else if ("likes".equals(name)) {
			like(!((StreamItem) source.getData()).isRead());
		} else if ("post_lifestream_button".equals(name) && data instanceof Integer) {
			if (((Integer) data).intValue() == 0) {
				screens.getEditTextView().resetMode(1);
				showComposer();
			} else {
				pickPicture(POST_PICTURE, ScreenId.PHOTO_CAPTURE);
			}
		} else if ("promo_btn".equals(name)) {
			showProviders();
		} else if (("pcl_dl_button".equals(name) || source instanceof ImageMessageItem) && screens.getFocusedItem() instanceof ImageMessageItem) {
			// fire on a picture not yet loaded: Download
			((ImageMessageItem) screens.getFocusedItem()).loadPreview();
		} else if ("participant".equals(name)) {
			final ChatEntry chat = currentChat();
			if (source.getData() instanceof Contact) {
				openChat((Contact) source.getData(), false);
			} else if (chat != null) {
				final String user = (String) source.getData();
				openChat(chat.getAccount(), user, user, false);
			}
		} else if (type == 41 && source instanceof unnamed.AccountNameForm) {
			final int index = ((unnamed.AccountNameForm) source).getAccountId();
			if (index >= 0 && index < client.getAccounts().size()) {
				client.getServerConnection().updateLogin((Account) client.getAccounts().elementAt(index),
						client.getUserProfile(), ((TextItem) source).getText());
			}
		}
		// a changed widget may change what the soft keys offer (e.g. Add once a name is typed)
		screens.updateSoftKeys();
	}

	/** Answers of popups, told apart by their id. */
	private void onPopupAnswer(final String id, final int type, final Object data) {
		final boolean yes = type == CommandEvent.CONFIRM_YES;
		if ("new".equals(id)) {
			final Contact contact = (Contact) data;
			client.getServerConnection().acceptContact(contact.getAccount(), contact.getUser(), yes);
		} else if ("invitation".equals(id)) {
			// the account and room, read when the invitation arrived (the line's table is reused)
			final Account account = (Account) ((Object[]) data)[0];
			final String room = (String) ((Object[]) data)[1];
			if (yes) {
				client.getServerConnection().acceptInvitation(account, room);
				openChat(account, room, room, false);
			} else {
				client.getServerConnection().declineInvitation(account, room);
			}
		} else if ("reconnecting".equals(id)) {
			// Cancel: stop trying and go back to the sign-in screen
			client.setReconnecting(false);
			screens.signOut();
		} else if ("updatemessage".equals(id) && client.isUpdateAvailable() && client.getServerConnection() != null
				&& client.getServerConnection().getUpdateUrl() != null) {
			client.openUrl(client.getServerConnection().getUpdateUrl());
		} else if ("connectionlost".equals(id)) {
			retryLogin();
		} else if ("fbConnectRequired".equals(id) && yes) {
			// sign the account in again, so the server can ask for the missing permission: through
			// the service account when there is one (its linked accounts have no password here)
			if (client.getUserProfile() != null && client.getServerConnection() != null) {
				client.getServerConnection().sendNetworkLogin((Account) data, client.getUserProfile().getStatus());
			} else {
				client.signIn((Account) data);
			}
		}
	}

	// Callbacks from ServerEventHandler.

	/** A network account is signed in (server event 0). */
	public final void onAccountSignedIn(final Account account) {
		synchronized (AppContext.getLock()) {
			if (account == client.getSignInAccount()) {
				client.resetSignIn();
				screens.showMain();
			}
			// the "lifestream" tab: the feed, or the promo panel where no account has one
			screens.updateLifestream(false);
			if (screens.getChatContainer().findTab("lifestream") != null) {
				client.getFeedRepository().getItemCache().getEmptyOrPromoItem();
			}
			screens.updateSoftKeys();
		}
	}

	/** A network account's sign-in failed or it was disconnected (server event 1). */
	public final void onAccountSignInFailed(final Account account) {
		synchronized (AppContext.getLock()) {
			if (screens.getAccountsManager() != null) {
				screens.getAccountsManager().updateStatus(account);
			}
			if (account == client.getSignInAccount()) {
				client.resetSignIn();
			}
		}
	}

	/** An account error (server event 5), or, with no account, a failed ea_add_login. */
	public final void showAccountError(final Account account, final String message) {
		synchronized (AppContext.getLock()) {
			screens.getPopupManager().show(new Notification("accounterror", localizer.getString("%TXT_ALERT%"),
					message != null ? message : localizer.getString("%TXT_INVALIDENTRY%"), "warning", 0, this, account));
			if (account == null && screens.isSettingsPanelShown("addaccount_ea")) {
				screens.showSettingsPanel("settings_accounts", "settings_accounts_main");
			}
		}
	}

	/** A contact's presence or details changed (server event 2). */
	public final void onPresenceChanged(final Contact contact, final PresenceStatus oldStatus, final Account account) {
		synchronized (AppContext.getLock()) {
			if (screens.getContactsTree() != null && oldStatus != contact.getPresence()) {
				screens.refreshContacts();
			}
			screens.updateSoftKeys();
		}
	}

	/** The own picture changed: the avatar screen shows it. */
	public final void showOwnAvatar(final ContactInfo request) {
		synchronized (AppContext.getLock()) {
			screens.showContactInfo(request);
		}
	}

	/** The service login failed (invalid: wrong user or password). */
	public final void showSignIn(final boolean invalid) {
		client.onLoginFailed(invalid, null);
	}

	/** The network_support answer (null when it failed): the provider list can be shown now. */
	public final void onNetworkSupport(final String networks) {
		synchronized (AppContext.getLock()) {
			if (providerListPending) {
				providerListPending = false;
				buildProviderList();
			}
		}
	}

	// FileExplorerListener (called on the loader threads)

	public final void onFolderLoaded(final FileItem folder) {
		synchronized (AppContext.getLock()) {
			final Screen panel = screens.findContactsItem("fileexplorer");
			panel.clear();
			if (folder.getParent() != null) {
				addFileItem(panel, "..", folder.getParent());
			}
			for (final Enumeration e = folder.children(); e.hasMoreElements();) {
				final FileItem child = (FileItem) e.nextElement();
				addFileItem(panel, child.getName(), child);
			}
			panel.relayout();
			screens.focusFirstItem();
		}
	}

	public final void onImageLoaded(final byte[] data, final Image image) {
		synchronized (AppContext.getLock()) {
			if (data == null) {
				showNotice("picture", "%TXT_INVALIDENTRY%");
			} else {
				showContactList();
				usePicture(imagePurpose, data, image);
			}
		}
	}

	// Sign-in

	/**
	 * At start the sign-in form shows the stored profile: its user, and its password where
	 * Remember password was ticked.
	 */
	public final void fillSignIn() {
		final Vector profiles = ProfileStore.getInstance().getProfiles();
		if (!profiles.isEmpty()) {
			final UserProfile profile = (UserProfile) profiles.firstElement();
			final Screen form = screens.viewFor(ScreenId.SIGN_IN).getRootItem();
			setText(form, "username", profile.getUser());
			setText(form, "password", profile.getPassword());
			((CheckBoxItem) form.findChild("remember")).setChecked(profile.isRemember());
			((CheckBoxItem) form.findChild("hidden")).setChecked(profile.isHidden());
		}
	}

	private void signIn() {
		final Screen form = screens.viewFor(ScreenId.SIGN_IN).getRootItem();
		final String user = textOf(form, "username").trim();
		final String password = textOf(form, "password");
		if (user.length() == 0 || password.length() == 0) {
			showNotice("signin", "%TXT_INVALIDENTRY%");
			return;
		}
		final UserProfile profile = new UserProfile(user, password);
		profile.setRemember(isChecked(form, "remember"));
		if (profile.setHidden(isChecked(form, "hidden"))) {
			// the session starts invisible: this status is sent once the service account is in
			profile.setStatus(PresenceStatus.HIDDEN);
		}

		if (profile.isRemember()) {
			ProfileStore.getInstance().add(profile);
		}
		new MessageDispatcher(this, profile).run();
	}

	/**
	 * Signs in again on a new connection: the service profile, or the network account that was
	 * being signed in on its own.
	 */
	private void retryLogin() {
		final ServerConnection old = client.getServerConnection();
		if (old != null) {
			old.setAutoReconnect(false);
			old.shutdown(true);
			client.setConnection(null);
		}
		final Account account = client.getSignInAccount();
		if (account != null) {
			client.signIn(account);
		} else if (client.getUserProfile() != null) {
			new MessageDispatcher(this, client.getUserProfile()).run();
		} else {
			client.showSignIn();
		}
	}

	/** Back to the contact list from a panel of its tab (showMain keeps the panel when MAIN is current). */
	private void showContactList() {
		screens.showMainPanel("contactstree", "contactstree_main", true);
	}

	/** The main screen when signed in, otherwise the sign-in screen. */
	private void showHome() {
		if (client.isOnline()) {
			screens.showMain();
		} else {
			client.showSignIn();
		}
	}

	private void showPrevious() {
		final ScreenId previous = screens.getPreviousScreen();
		if (previous == ScreenId.MAIN || previous == null || previous == ScreenId.EDIT_TEXT) {
			showHome();
		} else {
			screens.showScreen(previous, true);
		}
	}

	/** Back: a settings sub-panel returns to its list; settings themselves are saved. */
	private void goBack() {
		if (screens.getCurrentScreen() != ScreenId.SETTINGS) {
			showPrevious();
		} else if (screens.isSettingsPanelShown("addaccount_ea") || screens.isSettingsPanelShown("edit_presence")) {
			screens.showSettingsPanel("settings_accounts", "settings_accounts_main");
		} else if (client.allAccountsDisabled()) {
			screens.showSettingsPanel("settings_accounts", "settings_accounts_main");
		} else {
			saveSettings();
			showHome();
		}
	}

	/** The settings screen's values go to the preferences, the contact list and the server. */
	private void saveSettings() {
		final Preferences prefs = client.getPreferences();
		final Screen general = screens.findItemByName("settings_general_main");
		if (general != null) {
			prefs.setCustomColor(selectedIndex(general, "customColor", prefs.getCustomColor()));
			prefs.setSortBy(selectedIndex(general, "sortby", prefs.getSortBy()));
			prefs.setShowBy(selectedIndex(general, "showby", prefs.getShowBy()));
			prefs.setHideOffline(isChecked(general, "hideoffline"));
			prefs.setDirectTextInput(isChecked(general, "directTextInput"));
			if (general.findChild("sound") instanceof StepSlider) {
				prefs.setSoundLevel(((StepSlider) general.findChild("sound")).getSelectedStep());
			}
			prefs.setVibraEnabled(isChecked(general, "vibra"));
			prefs.setShowDisplayPictures(isChecked(general, "showdp"));
			prefs.setShowDidYouKnow(isChecked(general, "showdyk"));
			prefs.setShowRecentChats(isChecked(general, "showrecentchats"));
		}
		client.savePreferences();
		client.applyPreferences(prefs.getCustomColor());
		if (screens.getContactsTree() != null) {
			screens.getContactsTree().applySettings(prefs.getSortBy(), prefs.getShowBy(), prefs.isHideOffline());
		}
		final Screen status = screens.findItemByName("settings_ea_main");
		final UserProfile profile = client.getUserProfile();
		final ServerConnection connection = client.getServerConnection();
		if (status != null && profile != null && connection != null) {
			final PresenceStatus presence = selectedPresence(selectedIndex(status, "status", 0));
			final TextInputItem custom = (TextInputItem) status.findChild("custom");
			final TextInputItem nick = (TextInputItem) status.findChild("nick");
			if (presence != profile.getStatus() || custom.isModified()) {
				profile.setStatus(presence);
				profile.setStatusText(custom.getText(), true);
				connection.sendStatus(profile);
				for (final Enumeration e = client.getAccounts().elements(); e.hasMoreElements();) {
					final Account account = (Account) e.nextElement();
					if (account.getState() == 2) {
						connection.sendStatusMessage(account, presence, profile.getDisplayStatus(false));
					}
				}
			}
			if (nick.isModified()) {
				profile.setNickname(nick.getText());
				for (final Enumeration e = client.getAccounts().elements(); e.hasMoreElements();) {
					final Account account = (Account) e.nextElement();
					if (account.getNetwork().supportsNickname() && account.getState() == 2) {
						connection.sendScreen(account, nick.getText());
					}
				}
			}
			custom.clearModified(false);
			nick.clearModified(false);
		}
		if (prefs.isLifestreamEnabled() && LifestreamManager.getInstance().saveChanges()) {
			screens.updateLifestream(false);
		}
	}

	/** The n-th presence of the status drop-down, which lists every presence but offline. */
	private static PresenceStatus selectedPresence(final int index) {
		int i = 0;
		for (final Enumeration e = PresenceStatus.values(null); e.hasMoreElements();) {
			final PresenceStatus presence = (PresenceStatus) e.nextElement();
			if (presence != PresenceStatus.OFFLINE && i++ == index) {
				return presence;
			}
		}
		return PresenceStatus.ONLINE;
	}

	// Accounts

	/** The provider list follows the server's network_support answer when online. */
	private void showProviders() {
		if (client.getServerConnection() != null && client.isOnline()) {
			providerListPending = true;
			client.getServerConnection().getNetworkSupport();
		} else {
			buildProviderList();
		}
	}

	private void buildProviderList() {
		final ScreenState state = screens.viewFor(ScreenId.PROVIDER_LIST);
		new ProviderListBuilder(this, state, (unnamed.ButtonComponent) state.getRootItem(), client.getAccounts().isEmpty()).run();
	}

	private void showAddAccount(final Network network) {
		screens.showSettingsPanel("settings_accounts", "addaccount_ea");
		final Screen panel = screens.findItemByName("addaccount_ea");
		((DropDownItem) panel.findChild("provider")).selectByText(network.getDisplayName());
		setText(panel, "username", "");
		setText(panel, "password", "");
	}

	/** ea_add_login for the account typed on the "addaccount_ea" panel. */
	private void addAccount() {
		final Screen panel = screens.findItemByName("addaccount_ea");
		final String user = textOf(panel, "username").trim();
		final String password = textOf(panel, "password");
		if (user.length() == 0 || client.getUserProfile() == null || client.getServerConnection() == null) {
			showNotice("addaccount", "%TXT_INVALIDENTRY%");
			return;
		}
		final Account account = new Account(networkAt(selectedIndex(panel, "provider", 0)), user);
		account.setPassword(password);
		account.setSignInEnabled(true);
		client.getServerConnection().addLogin(account, client.getUserProfile());
		screens.showSettingsPanel("settings_accounts", "settings_accounts_main");
	}

	private static Network networkAt(final int index) {
		int i = 0;
		for (final Enumeration e = Network.elements(); e.hasMoreElements();) {
			final Network network = (Network) e.nextElement();
			if (i++ == index) {
				return network;
			}
		}
		return Network.DEFAULT;
	}

	private void editAccount(final Account account) {
		editedAccount = account;
		screens.showSettingsPanel("settings_accounts", "edit_presence");
		final Screen panel = screens.findItemByName("edit_presence");
		setText(panel, "username", account.getUser());
		setText(panel, "password", "");
		if (panel.findChild("signin") instanceof CheckBoxItem) {
			((CheckBoxItem) panel.findChild("signin")).setChecked(account.isSignInEnabled());
		}
	}

	/** ea_update_login with the values of the "edit_presence" panel. */
	private void saveAccount() {
		final Screen panel = screens.findItemByName("edit_presence");
		final String user = textOf(panel, "username").trim();
		final String password = textOf(panel, "password");
		if (editedAccount == null || client.getUserProfile() == null || client.getServerConnection() == null) {
			return;
		}
		if (password.length() > 0) {
			editedAccount.setPassword(password);
		}
		if (panel.findChild("signin") instanceof CheckBoxItem) {
			editedAccount.setSignInEnabled(((CheckBoxItem) panel.findChild("signin")).isChecked());
		}
		client.getServerConnection().updateLogin(editedAccount, client.getUserProfile(),
				user.length() > 0 && !user.equals(editedAccount.getUser()) ? user : null);
		if (!editedAccount.isSignInEnabled()) {
			// switched off: the server signs it out, so its contacts and chats go and its item greys
			client.getEventHandler().onSessionChanged(editedAccount, false);
		}
		screens.showSettingsPanel("settings_accounts", "settings_accounts_main");
	}

	// Contacts

	private void chat() {
		if (screens.isLifestreamPanelShown("lifestream_details") && openedPost() != null) {
			final StreamItem post = openedPost();
			final Contact author = client.getContactList().findContact(post.getFromId(), post.getSession());
			if (author != null) {
				openChat(author, true);
			}
		} else if (screens.isContactsPanelShown("contactstree_main")) {
			final ContactTreeNode node = screens.getContactsTree().getSelectedNode();
			if (node instanceof Contact) {
				openChat((Contact) node, true);
			}
		} else if (currentChat() != null) {
			openComposer(currentChat());
		}
	}

	private void toggleGroup() {
		final ContactsTree tree = screens.getContactsTree();
		if (tree != null && tree.getSelectedNode() instanceof Group) {
			final Group group = (Group) tree.getSelectedNode();
			group.setExpanded(!group.isExpanded());
			screens.refreshContacts();
			screens.updateSoftKeys();
		}
	}

	/** The "profile" panel: name, presence and status message, and the picture (asked for when unknown). */
	private void showProfile(final Contact contact) {
		final Screen panel = screens.findContactsItem("profile");
		final ContactAvatarItem picture = (ContactAvatarItem) panel.findChild("picture");
		final PresenceStatus presence = contact.getPresence() != null ? contact.getPresence() : PresenceStatus.OFFLINE;
		final String message = contact.getStatusMessage();
		setText(panel, "name", contact.getName());
		setText(panel, "status", localizer.getString(presence.getLabel())
				+ (message != null && message.length() > 0 ? ": " + message : ""));
		picture.setProperty("contact", contact);
		picture.setContact(new ContactInfo("_dp", contact.getAvatarUrl()));
		if (contact.getAvatarUrl() == null) {
			// a blank picture until server event 14 brings the URL
			picture.unregisterContact();
			client.getServerConnection().requestPicture(contact);
		}
		screens.showMainPanel("contactstree", "profile", true);
	}

	/** A contact's picture URL arrived (server event 14): the profile shows it if it is that contact's. */
	public final void onAvatarChanged(final Contact contact) {
		synchronized (AppContext.getLock()) {
			final ContactAvatarItem picture = (ContactAvatarItem) screens.findContactsItem("profile").findChild("picture");
			if (contact.equals(picture.getProperty("contact"))) {
				picture.setContact(new ContactInfo("_dp", contact.getAvatarUrl()));
			}
		}
	}

	/** The "add_buddy" panel, for the account of the chat, the selected contact or the first one online. */
	private void showAddBuddy(final Object data) {
		final Screen panel = screens.findContactsItem("add_buddy");
		buddyAccount = null;
		if (data instanceof ChatEntry) {
			final String user = ((ChatEntry) data).getOtherUser();
			buddyAccount = ((ChatEntry) data).getAccount();
			setText(panel, "username", user != null ? user : "");
		} else {
			if (screens.getContactsTree() != null && screens.getContactsTree().getSelectedNode() instanceof Contact) {
				buddyAccount = ((Contact) screens.getContactsTree().getSelectedNode()).getAccount();
			}
			setText(panel, "username", "");
		}
		for (final Enumeration e = client.getAccounts().elements(); buddyAccount == null && e.hasMoreElements();) {
			final Account account = (Account) e.nextElement();
			if (account.getState() == 2) {
				buddyAccount = account;
			}
		}
		screens.showMainPanel("contactstree", "add_buddy", true);
	}

	private void addBuddy() {
		final String user = textOf(screens.findContactsItem("add_buddy"), "username").trim();
		if (buddyAccount != null && user.length() > 0) {
			client.getServerConnection().addContact(buddyAccount, user, "");
		}
		showContactList();
	}

	private void showSms(final Contact contact) {
		final Screen panel = screens.findContactsItem("send_sms");
		setText(panel, "number", "");
		setText(panel, "message", contact == null ? localizer.getString("%TXT_SMS_INVITE%") : "");
		screens.showMainPanel("contactstree", "send_sms", true);
	}

	private void sendSms() {
		final Screen panel = screens.findContactsItem("send_sms");
		final String number = textOf(panel, "number").trim();
		if (number.length() == 0) {
			showNotice("sms", "%TXT_INVALIDENTRY%");
			return;
		}
		AsyncLauncher.sendSms(number, textOf(panel, "message"), panel, this, null);
	}

	// Chats

	/** The chat of the selected tab of the main screen, or null. */
	private ChatEntry currentChat() {
		final ItemContainer container = screens.getChatContainer();
		final TabPage tab = container != null ? container.getSelectedTab() : null;
		return tab != null && tab.getData() instanceof ChatEntry ? (ChatEntry) tab.getData() : null;
	}

	private void openChat(final Contact contact, final boolean compose) {
		openChat(contact.getAccount(), contact.getUser(), contact.getName(), compose);
	}

	/**
	 * Shows the chat with the user (made if needed) as the selected tab; without direct text
	 * input, compose then opens the text box for it.
	 */
	private void openChat(final Account account, final String user, final String title, final boolean compose) {
		TabPage form = screens.findChat(account, user);
		final ChatEntry active = currentChat();
		if (client.getPreferences().isSingleWindow() && active != null && (form == null || active != form.getData())) {
			closeChat(active);
		}
		if (form == null) {
			form = screens.createChat(user, account, title != null ? title : user, true);
		}
		showChatOrMain((ChatEntry) form.getData());
		if (compose && !client.getPreferences().isDirectTextInput()) {
			openComposer((ChatEntry) form.getData());
		}
	}

	private void showChatOrMain(final ChatEntry chat) {
		final ItemContainer container = screens.getChatContainer();
		if (chat == null || container == null || !screens.getChatEntries().contains(chat)) {
			screens.showMain();
			return;
		}
		final TabPage form = chat.getForm();
		if (!container.getTabs().contains(form)) {
			container.insertTab(form, 2);
		}
		if (screens.getCurrentScreen() != ScreenId.MAIN) {
			screens.showScreen(ScreenId.MAIN, false);
		}
		container.selectTab(form);
		form.setUnread(false);
		screens.focusItem(form);
	}

	private void closeChat(final ChatEntry chat) {
		if (client.getServerConnection() != null) {
			client.getServerConnection().leaveRoom(chat);
		}
		screens.getChatContainer().removeTab(chat.getForm());
		screens.getChatEntries().removeElement(chat);
	}

	private void openComposer(final ChatEntry chat) {
		screens.getEditTextView().setContext(chat.getAccount(), chat, chat.getConferenceId());
		showComposer();
	}

	private void showComposer() {
		composerTab = screens.getChatContainer().getSelectedTab();
		screens.showScreen(ScreenId.EDIT_TEXT, false);
	}

	/** The composer has given the display back: the screen it was opened from is current again. */
	private void leaveComposer() {
		if (screens.getCurrentScreen() == ScreenId.EDIT_TEXT) {
			final ScreenId previous = screens.getPreviousScreen();
			screens.showScreen(previous != null && previous != ScreenId.EDIT_TEXT ? previous : ScreenId.MAIN, false);
		}
	}

	/** Sends the text to the chat and shows it there as sent by the account. */
	private void sendText(final ChatEntry chat, final String text) {
		if (chat == null || text == null || text.length() == 0 || client.getServerConnection() == null) {
			return;
		}
		if (chat.isGroupChat()) {
			client.getServerConnection().sendChatMessage(chat, text);
		} else {
			final Contact contact = chat.getContact();
			client.getServerConnection().sendMessage(contact != null ? contact : new Contact(chat.getAccount(), chat.getContactId()), text);
		}
		screens.addMessage(chat.getForm(), text, chat.getAccount(), false);
		screens.getStatusBar().flashOutgoing();
	}

	/** The "invite_buddy" panel: one check box per online contact of the chat's account. */
	private void showInvite() {
		inviteChat = currentChat();
		inviteContact = null;
		Account account = null;
		if (inviteChat != null) {
			account = inviteChat.getAccount();
		} else if (screens.getContactsTree() != null && screens.getContactsTree().getSelectedNode() instanceof Contact) {
			inviteContact = (Contact) screens.getContactsTree().getSelectedNode();
			account = inviteContact.getAccount();
		}
		if (account == null) {
			return;
		}
		final Screen panel = screens.findContactsItem("invite_buddy");
		panel.clear();
		for (final Enumeration e = client.getContactList().getContacts().elements(); e.hasMoreElements();) {
			final Contact contact = (Contact) e.nextElement();
			if (contact.getAccount() == account && contact != inviteContact && contact.getPresence() != PresenceStatus.OFFLINE
					&& (inviteChat == null || !inviteChat.getParticipants().contains(contact.getUser()))) {
				final CheckBoxItem box = new CheckBoxItem("invitee", contact.getName(), this);
				box.setTag(contact);
				panel.addItem(box);
			}
		}
		panel.relayout();
		screens.showMainPanel("contactstree", "invite_buddy", true);
	}

	/** invite_contact for every checked contact, into the chat's room or a new one. */
	private void invite() {
		final Vector invitees = new Vector();
		if (inviteContact != null) {
			invitees.addElement(inviteContact);
		} else if (inviteChat != null && !inviteChat.isGroupChat() && inviteChat.getContact() != null) {
			invitees.addElement(inviteChat.getContact());
		}
		for (final Enumeration e = screens.findContactsItem("invite_buddy").getChildren().elements(); e.hasMoreElements();) {
			final Object item = e.nextElement();
			if (item instanceof CheckBoxItem && ((CheckBoxItem) item).isChecked()) {
				invitees.addElement(((CheckBoxItem) item).getTag());
			}
		}
		if (invitees.isEmpty()) {
			return;
		}
		final Account account = ((Contact) invitees.firstElement()).getAccount();
		final String room = inviteChat != null && inviteChat.isGroupChat() ? inviteChat.getConferenceId()
				: account.getUser() + "_" + AppContext.currentTime();
		final String message = localizer.getString("%TXT_JOIN_CONFERENCE%");
		for (int i = 0; i < invitees.size(); i++) {
			client.getServerConnection().inviteContact(account, room, ((Contact) invitees.elementAt(i)).getUser(), message);
		}
		openChat(account, room, room, false);
	}

	private void showParticipants(final ChatEntry chat) {
		if (chat == null) {
			return;
		}
		final StringBuffer names = new StringBuffer();
		for (final Enumeration e = chat.getParticipantItems().elements(); e.hasMoreElements();) {
			names.append(((TextItem) e.nextElement()).getText()).append('\n');
		}
		screens.getPopupManager().show(new Notification("participants", localizer.getString("%TXT_VIEW_PARTICIPANTS%"),
				names.toString(), "info", 2, this, chat));
	}

	private void showEmoticons(final ChatEntry chat) {
		insertTarget = chat;
		final Network network = chat != null ? chat.getAccount().getNetwork()
				: screens.getEditTextView().getRecipient() != null ? screens.getEditTextView().getRecipient().getNetwork() : Network.DEFAULT;
		((EmoticonSelect) screens.findContactsItem("emoselect")).setTarget(network, chat);
		screens.showMainPanel("contactstree", "emoselect", true);
	}

	/** The quick texts panel, with the stored texts in place of the layout's. */
	private void showQuickTexts(final ChatEntry chat) {
		insertTarget = chat;
		final Vector items = screens.findContactsItem("quicktexts").getChildren();
		for (int i = 0; i < items.size(); i++) {
			final String text = client.getPreferences().getQuickText(i);
			if (text != null && items.elementAt(i) instanceof TextInputItem) {
				((TextInputItem) items.elementAt(i)).setText(text);
			}
		}
		screens.showMainPanel("contactstree", "quicktexts", true);
	}

	/** An edited quick text is stored by its position, and kept after a restart. */
	private void saveQuickText(final Screen item) {
		final int index = screens.findContactsItem("quicktexts").getChildren().indexOf(item);
		final String text = ((TextInputItem) item).getText();
		if (index >= 0 && !text.equals(client.getPreferences().getQuickText(index))) {
			client.getPreferences().setQuickText(index, text);
			client.savePreferences();
		}
	}

	/** An emoticon or quick text: sent to the chat it was opened for, or added to the composer. */
	private void insertText(final String text) {
		if (text == null) {
			return;
		}
		if (insertTarget != null) {
			sendText(insertTarget, text);
		} else {
			screens.getEditTextView().appendText(text);
		}
		leaveInsertPanel();
	}

	/** Leaves the emoticon or quick text panel for the chat it was opened for, or the composer. */
	private void leaveInsertPanel() {
		screens.showMainPanel("contactstree", "contactstree_main", insertTarget == null && screens.getEditTextView().getTarget() == null);
		if (insertTarget != null) {
			showChatOrMain(insertTarget);
		} else {
			// back to the tab, and its focus, that the composer was opened from (a feed post has no chat)
			screens.getChatContainer().selectTab(composerTab);
			showChatOrMain(screens.getEditTextView().getTarget());
			showComposer();
		}
	}

	// Pictures

	private CameraView camera(final ScreenId id) {
		return (CameraView) screens.viewFor(id).getRootItem().findChild("viewfinder");
	}

	/** Takes a picture with the camera when there is one, otherwise picks one with the file explorer. */
	private void pickPicture(final String purpose, final ScreenId cameraScreen) {
		imagePurpose = purpose;
		if (!client.isCameraDisabled() && camera(cameraScreen) != null) {
			screens.showScreen(cameraScreen, true);
			// the viewfinder fills its panel: startCamera fits the video into the view's size
			camera(cameraScreen).setHeight(screens.viewFor(cameraScreen).getRootItem().viewHeight);
			camera(cameraScreen).startCamera();
		} else {
			screens.showMainPanel("contactstree", "fileexplorer", true);
			new WorkerThread(this).start();
		}
	}

	private void addFileItem(final Screen panel, final String label, final FileItem file) {
		final TextItem item = new TextItem("file", label, this);
		item.setData(file);
		item.setFocusable(true);
		panel.addItem(item);
	}

	private void openFile(final Object data) {
		if (!(data instanceof FileItem)) {
			return;
		}
		if (((FileItem) data).isFile()) {
			FileExplorer.getInstance().loadImageAsync((FileItem) data);
		} else {
			FileExplorer.getInstance().addListener(this);
			FileExplorer.getInstance().loadChildrenAsync((FileItem) data);
		}
	}

	/** A snapshot or a picked picture goes where it was asked for, as a JPEG. */
	private void usePicture(final String purpose, final byte[] data, final Image image) {
		if (data == null) {
			return;
		}
		final byte[] jpeg = toJpeg(data);
		final ServerConnection connection = client.getServerConnection();
		if (SEND_PICTURE.equals(purpose) && imageRecipient != null && connection != null) {
			final TabPage form = imageChat != null ? imageChat.getForm() : screens.findChat(imageRecipient.getAccount(), imageRecipient.getUser());
			client.setFileRecipient(imageRecipient, form);
			if (form != null && image != null) {
				screens.addMessage(form, image, imageRecipient.getAccount(), false);
			}
			// the WAITING screen's bar shows the upload's progress
			final ProgressPanel waiting = (ProgressPanel) screens.viewFor(ScreenId.WAITING).getRootItem();
			waiting.showProgress(true);
			connection.sendFile(new Attachment(jpeg), imageRecipient, waiting.getProgressBar());
			screens.showScreen(ScreenId.WAITING, true);
		} else if (POST_PICTURE.equals(purpose)) {
			pendingPost = jpeg;
			screens.showMain();
			screens.getEditTextView().resetMode(2);
			showComposer();
		} else if (OWN_PICTURE.equals(purpose) && connection != null) {
			connection.setPicture(new Attachment(jpeg));
			showHome();
		}
	}

	/** JPEG at most 320 pixels on the longer side. */
	private static byte[] toJpeg(final byte[] data) {
		final Image image = Image.createImage(data, 0, data.length);
		int width = image.getWidth();
		int height = image.getHeight();
		if (width > 320 || height > 320) {
			if (width >= height) {
				height = height * 320 / width;
				width = 320;
			} else {
				width = width * 320 / height;
				height = 320;
			}
		}
		return UiLayoutManager.encodeScaledJpeg(data, width, height);
	}

	// Lifestream

	/** The first signed-in account whose lifestream is switched on, or null. */
	private Account lifestreamAccount() {
		for (final Enumeration e = client.getAccounts().elements(); e.hasMoreElements();) {
			final Account account = (Account) e.nextElement();
			if (account.getState() == 2 && account.getNetwork().supportsLifestream()
					&& LifestreamManager.getInstance().isEnabled(account)) {
				return account;
			}
		}
		return null;
	}

	private void refreshLifestream() {
		for (final Enumeration e = client.getAccounts().elements(); e.hasMoreElements();) {
			final Account account = (Account) e.nextElement();
			if (account.getState() == 2 && account.getNetwork().supportsLifestream()
					&& LifestreamManager.getInstance().isEnabled(account)) {
				client.getServerConnection().updateStream(account);
			}
		}
	}

	private StreamItem openedPost() {
		final unnamed.LifestreamManager details = client.getFeedRepository().getItemCache();
		return details.hasCurrentDetail() ? details.getCurrentDetail().getPost() : null;
	}

	/** The details of a post; a text post opened for a reply has the comment field focused. */
	private void openPost(final StreamItem post, final boolean reply) {
		if (post == null) {
			return;
		}
		final unnamed.LifestreamManager details = client.getFeedRepository().getItemCache();
		details.open(post, details.getScreen());
		if (reply) {
			final Screen field = screens.findContactsItem("lifestream_details").findChild("comment");
			if (field != null) {
				screens.focusItem(field);
			}
		}
	}

	private void like(final boolean liked) {
		final StreamItem post = openedPost();
		if (post == null || client.getServerConnection() == null) {
			return;
		}
		client.getServerConnection().likeEntry(post.getSession(), post.getKey(), liked);
		// the post's read flag holds "liked"
		post.setRead(liked);
		openPost(post, false);
	}

	private void comment(final StreamItem post, final TextInputItem field) {
		if (post == null || field == null || field.getText().length() == 0 || client.getServerConnection() == null) {
			return;
		}
		client.getServerConnection().postComment(post.getSession(), post.getKey(), field.getText());
		field.setText("");
	}

	/** The whole text of a long post on the DETAILS screen. */
	private void viewPost() {
		final StreamItem post = openedPost();
		final Screen text = screens.viewFor(ScreenId.DETAILS).getRootItem().findChild("text");
		if (post != null && text instanceof TextItem) {
			((TextItem) text).setText(post.getValue("body"));
			screens.showScreen(ScreenId.DETAILS, true);
		}
	}


	// Language

	/** Downloads the language picked in the drop-down; false if nothing was picked. */
	private boolean loadLanguage(final DropDownItem languages) {
		final Vector files = client.getLanguageLoader().getFileNames();
		final int index = languages != null ? languages.getOptionList().getSelectedIndex() : -1;
		if (index < 0 || index >= files.size()) {
			return false;
		}
		screens.showScreen(ScreenId.LOADING, true);
		new LoadTask(this, client.getLanguageLoader(), (String) files.elementAt(index)).start();
		return true;
	}

	// Small helpers

	private void showNotice(final String id, final String textKey) {
		screens.getPopupManager().show(new Notification(id, localizer.getString("%TXT_ALERT%"), localizer.getString(textKey),
				"warning", 0, this, null));
	}

	private static String textOf(final Screen root, final String name) {
		final Screen item = root != null ? root.findChild(name) : null;
		if (item instanceof TextInputItem) {
			return ((TextInputItem) item).getText();
		}
		if (item instanceof TextItem) {
			return ((TextItem) item).getText();
		}
		return "";
	}

	private static void setText(final Screen root, final String name, final String text) {
		final Screen item = root != null ? root.findChild(name) : null;
		if (item instanceof TextInputItem) {
			((TextInputItem) item).setText(text);
		} else if (item instanceof TextItem) {
			((TextItem) item).setText(text);
		}
	}

	private static boolean isChecked(final Screen root, final String name) {
		final Screen item = root.findChild(name);
		return item instanceof CheckBoxItem && ((CheckBoxItem) item).isChecked();
	}

	private static int selectedIndex(final Screen root, final String name, final int fallback) {
		final Screen item = root.findChild(name);
		return item instanceof DropDownItem ? ((DropDownItem) item).getOptionList().getSelectedIndex() : fallback;
	}
}
