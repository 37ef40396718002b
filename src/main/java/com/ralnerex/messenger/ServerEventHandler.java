/*
 * Receives callbacks from the server connection and the download layer, and turns them into
 * changes to accounts, contacts, chat tabs, stream items, preferences and on-screen alerts. Most
 * server traffic enters through onServerResponse, which first drops messages for unknown or
 * inactive accounts and then dispatches on an integer message type to one private handler per
 * type. Shared UI and account state is guarded by the single AppContext lock; most handlers run
 * inside it, and the few that don't take it for the parts that touch shared lists. Stream items
 * can be buffered in pendingMessages until onBatchEnd flushes them in one call. Download results
 * fan out to the registered file or proxy listeners according to the request's command header.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import unnamed.Base64Util;
import unnamed.ActionHandler;
import unnamed.Account;
import unnamed.Contact;
import unnamed.DeviceProfile;
import unnamed.DownloadListener;
import unnamed.DropDownItem;
import unnamed.TabPage;
import unnamed.Group;
import unnamed.MessageComposer;
import unnamed.MessengerMainScreen;
import unnamed.ModalDialog;
import unnamed.Notification;
import unnamed.PopupManager;
import unnamed.RandomToken;
import unnamed.Reminder;
import unnamed.ScreenArgs;
import unnamed.ScreenId;
import unnamed.ServerConnection;
import unnamed.StreamItem;
import unnamed.TextItem;
import unnamed.ViewCallbacks;
import unnamed.XmlElement;
import unnamed.XmlParser;

/**
 * Implements the ViewCallbacks contract for one AppContext; all collaborators are read from that
 * context once, at construction.
 */
public final class ServerEventHandler implements ViewCallbacks {
    private final MessengerMainScreen chatUi;
    private final ContactList contactManager;
    private final Vector accounts;
    private final PopupManager alertManager;
    private final ActionHandler displayTarget;
    private final UiLayoutManager strings;
    /**
     * Listeners told about "proxy" and "proxy_convert" downloads; addProxyListener keeps each
     * listener in it at most once.
     */
    private final Vector proxyListeners;
    /**
     * Listeners told about "retrieve_file" downloads, also kept free of duplicates by
     * addFileListener.
     */
    private final Vector fileListeners;
    /**
     * Stream items collected while a server batch is in progress (queuePush true); onBatchEnd
     * hands them to the feed repository and empties the vector.
     */
    private final Vector pendingMessages;
    private final AppContext client;
    /**
     * Spellings of UTF-8 tried in order when re-encoding XML content; the first one the runtime
     * accepts is used, and the platform default applies only if all four are rejected.
     */
    private final String[] encodings = { "UTF-8", "utf-8", "UTF8", "utf8" };

    /**
     * Caches the main screen, contact list, account vector and action handler from the context, so
     * later changes to those references in AppContext are not seen here; the popup manager comes
     * from the main screen.
     */
    public ServerEventHandler(AppContext clientRef) {
        this.client = clientRef;
        this.chatUi = clientRef.getMainScreen();
        this.contactManager = clientRef.getContactList();
        this.accounts = clientRef.getAccounts();
        this.displayTarget = clientRef.getActionHandler();
        this.alertManager = this.chatUi.getPopupManager();
        this.strings = UiLayoutManager.getInstance();
        this.proxyListeners = new Vector();
        this.fileListeners = new Vector();
        this.pendingMessages = new Vector();
    }

    /**
     * With disconnect set, every account session is ended first and the alert is shown with type
     * 0; otherwise only the alert is shown, with type 2.
     */
    public final void onNotice(String message, boolean disconnect) {
        synchronized (AppContext.getLock()) {
            if (disconnect) {
                disconnectAll();
                alertManager.show(new Notification("updatemessage", strings.getString("%TXT_ALERT%"), message, "warning", 0, displayTarget, null));
            } else {
                alertManager.show(new Notification("updatemessage", strings.getString("%TXT_ALERT%"), message, "warning", 2, displayTarget, null));
            }
        }
    }

    /**
     * Tears down one account's session: its chat tabs, its contacts and its feed entries are
     * removed, and it ends in state 4 when the socket was bad or state 3 otherwise. Accounts in
     * state 0 are left untouched, which also makes disconnectAll skip them.
     */
    public final void onSessionChanged(Account account, boolean socketBad) {
        int sessionState = account.getState();
        if (sessionState == 0) {
            return;
        }
        synchronized (AppContext.getLock()) {
            if (client.getPreferences().isLifestreamEnabled()) {
                client.getFeedRepository().removeAccount(account);
            }
            if (chatUi.getChatContainer() != null) {
                boolean done = false;
                // Removing a tab while enumerating the tab vector would disturb the enumeration,
                // so each pass removes one matching tab, breaks, and starts over; the loop ends on
                // the first pass that finds no tab of this account.
                while (!done) {
                    done = true;
                    Enumeration forms = chatUi.getChatContainer().getTabs().elements();
                    while (forms.hasMoreElements()) {
                        TabPage form = (TabPage) forms.nextElement();
                        Object target = form.getData();
                        if (target instanceof ChatEntry) {
                            ChatEntry chat = (ChatEntry) target;
                            if (chat.getAccount() == account) {
                                chatUi.getChatEntries().removeElement(chat);
                                chatUi.getChatContainer().removeTab(form);
                                done = false;
                                break;
                            }
                        }
                    }
                }
                FeedManager.getInstance().removeAccount(account);
                ContactList contacts = client.getContactList();
                FeedManager feed = FeedManager.getInstance();
                // Batch mode on both the contact list and the feed lets the removals below be
                // applied together, committed, and followed by one refresh instead of one per
                // contact.
                contacts.setBatch(true);
                feed.setBatch(true);
                Vector contactList = contacts.getContacts();
                for (int i = 0; i < contactList.size(); i++) {
                    Contact contact = (Contact) contactList.elementAt(i);
                    if (contact.getAccount() == account) {
                        contacts.removeContact(contact);
                        feed.setTracked(contact, false);
                    }
                }
                feed.commit();
                client.getContactList().setBatch(false);
                feed.setBatch(false);
                client.getMainScreen().refreshContacts();
            }
            // State 4 is what onServerResponse later looks for: a type-1 message for an inactive
            // account in state 4 moves it back to 3.
            if (socketBad) {
                account.setState(4);
            } else {
                account.setState(3);
            }
            chatUi.updateSoftKeys();
        }
    }

    /**
     * On first run fills the language drop-down and opens the confirmation screen; otherwise opens
     * the sign-in screen. In both cases the stored connection is cleared afterwards.
     */
    public final void onLogin(boolean firstRun) {
        synchronized (AppContext.getLock()) {
            if (firstRun) {
                DropDownItem languageDropdown = (DropDownItem) chatUi.viewFor(ScreenId.CONFIRM_CHANGE).getRootItem().findChild("language");
                LanguageLoader languageManager = client.getLanguageLoader();
                Enumeration languages = languageManager.getKeys().elements();
                while (languages.hasMoreElements()) {
                    String lang = (String) languages.nextElement();
                    languageDropdown.getOptionList().addOption(lang);
                }
                // The index found in the file-name list is applied to the option list built from
                // the keys, so the two lists are taken to be in the same order. Example: locale
                // "de" with file names "en.txt", "de.txt" selects index 1; no match leaves index
                // 0.
                String currentLocale = UiLayoutManager.getLocale().toLowerCase();
                int selectedIndex = 0;
                int index = 0;
                Enumeration localeFiles = languageManager.getFileNames().elements();
                while (localeFiles.hasMoreElements()) {
                    String file = (String) localeFiles.nextElement();
                    String normalizedFile = file.toLowerCase();
                    if (normalizedFile.indexOf(currentLocale) >= 0) {
                        selectedIndex = index;
                        break;
                    }
                    index++;
                }
                languageDropdown.selectIndex(selectedIndex);
                chatUi.showScreen(ScreenId.CONFIRM_CHANGE, true, new ScreenArgs());
            } else {
                chatUi.showScreen(ScreenId.SIGN_IN, true);
            }
            client.setConnection(null);
        }
    }

    /**
     * Closes any open alerts before showing the connection-lost notice, then pauses the server
     * connection so no further requests go out until it is resumed elsewhere.
     */
    public final void onConnectionLost() {
        synchronized (AppContext.getLock()) {
            alertManager.close(true);
            Notification notice = new Notification("connectionlost", "CONNECTION_LOST", 3, displayTarget, null);
            alertManager.show(notice);
            client.getServerConnection().setPaused(true);
        }
    }

    /**
     * The reconnecting flag makes this show its notice only once per reconnect cycle;
     * onReconnectEnded clears the flag and closes the alert.
     */
    public final void onReconnecting() {
        synchronized (AppContext.getLock()) {
            if (!client.isReconnecting()) {
                Notification notice = new Notification("reconnecting", strings.getString("%TXT_RECONNECT1%"), strings.getString("%TXT_RECONNECT2%"), "info", 4, displayTarget, null);
                // Reminder item added to the notice with the notice's text colour and the first
                // font from the layout manager.
                Reminder reminder = new Reminder("test", 20, displayTarget);
                reminder.setFont(strings.getFont(0));
                reminder.setTextColor(notice.getTextColor());
                notice.addItem(reminder);
                notice.setIcon(notice.getIcon());
                alertManager.show(notice);
                client.setReconnecting(true);
            }
        }
    }

    /**
     * Ends a reconnect cycle: clears the flag checked by onReconnecting and closes the current
     * alert.
     */
    public final void onReconnectEnded() {
        synchronized (AppContext.getLock()) {
            client.setReconnecting(false);
            alertManager.close(true);
        }
    }

    /**
     * Ends all sessions and queues a fresh login for the user profile, then tells the user they
     * were logged in again.
     */
    public final void onRelogin() {
        synchronized (AppContext.getLock()) {
            disconnectAll();
            ServerConnection connection = client.getServerConnection();
            // In transport mode 1 the queue is cut down to its head request only: the first entry
            // is peeked, everything is cleared, and that entry is queued again ahead of the login
            // request.
            if (connection.getTransportMode() == 1) {
                Hashtable args = connection.peekRequest();
                connection.clearQueue();
                connection.enqueue(args);
            }
            connection.loginRequest(client.getUserProfile());
            ModalDialog processing = new ModalDialog("relogged", strings.getString("%TXT_RELOGGED%"), "info", displayTarget, null, alertManager);
            alertManager.show(processing);
        }
    }

    /**
     * Shows the connection-error screen, then shuts down and forgets the connection if one exists;
     * with no connection only the screen changes.
     */
    public final void onConnectionError() {
        synchronized (AppContext.getLock()) {
            chatUi.showScreen(ScreenId.CONNECTION_ERROR, true);
            ServerConnection connection = client.getServerConnection();
            if (connection != null) {
                connection.shutdown(true);
                client.setConnection(null);
            }
        }
    }

    /**
     * Ends every session, replaces the connection with a new one in transport mode 1 that reports
     * back to this handler, and queues every pending request from the context on it in its stored
     * order.
     */
    public final void onSocketFailed() {
        synchronized (AppContext.getLock()) {
            disconnectAll();
            client.setConnection(new ServerConnection(client, 1, this));
            Vector requestList = client.getPendingRequests();
            Enumeration requests = requestList.elements();
            while (requests.hasMoreElements()) {
                Hashtable requestData = (Hashtable) requests.nextElement();
                client.getServerConnection().enqueue(requestData);
            }
            chatUi.updateSoftKeys();
        }
    }

    /**
     * Stores -1 in both the targeting state and the first-use time; the MASTER login path only
     * sends targeting when the state is not -1, and only stamps the first-use time when it is 0,
     * so these values stop both.
     */
    public final void onTargetingSaved() {
        Preferences settings = client.getPreferences();
        settings.setTargetingState((byte) -1);
        settings.setFirstUseTime(-1L);
        client.savePreferences();
    }

    public final void onDataReceived() {
        synchronized (AppContext.getLock()) {
            chatUi.getStatusBar().flashIncoming();
        }
    }

    public final void onRequestSent() {
        synchronized (AppContext.getLock()) {
            chatUi.getStatusBar().flashOutgoing();
        }
    }

    /**
     * Entry point for parsed server messages. The first locked block filters; the switch then
     * dispatches on msgType, and each case takes the lock again itself, except types 2, 27 and 35,
     * which run without the lock here.
     */
    public final void onServerResponse(int msgType, String userId, String networkName, Hashtable params, boolean queuePush) {
        Network service = Network.fromName(networkName);
        Account account = null;
        synchronized (AppContext.getLock()) {
            ServerConnection connection = client.getServerConnection();
            // Nothing is processed while there is no server connection, whatever the message type.
            if (connection == null) {
                return;
            }
            // Type 20 for a known network skips the account checks, because that message is what
            // creates the account; for every other message on a known network the account must
            // exist and be active.
            if (msgType != 20 || service == Network.UNKNOWN) {
                if (service != Network.UNKNOWN) {
                    account = client.findAccount(userId, service);
                    if (account == null) {
                        return;
                    }
                    if (!account.isActive()) {
                        // An inactive account in state 4 that gets a type-1 message is moved to
                        // state 3 before the message is dropped.
                        if (msgType == 1 && account.getState() == 4) {
                            account.setState(3);
                            chatUi.updateSoftKeys();
                        }
                        return;
                    }
                } else if (msgType != 15 && msgType != 35 && msgType != 39 && !networkName.equals("MASTER") && msgType != 25) {
                    return;
                }
            }
        }
        switch (msgType) {
            case 0:
                synchronized (AppContext.getLock()) {
                    UserProfile userProfile;
                    // A MASTER type-0 message means the user profile itself signed in: the sign-in
                    // timer is cancelled, the first-use time is stamped once, a survey is
                    // requested and targeting is sent if still pending.
                    if (networkName.equals("MASTER")) {
                        if (client.getPendingSignIn() != null) {
                            client.cancelSignInTimer();
                        }
                        userProfile = client.getUserProfile();
                        userProfile.setConnected(true);
                        userProfile.setRetriedLogin(false);
                        Preferences settings = client.getPreferences();
                        if (settings.getFirstUseTime() == 0) {
                            settings.setFirstUseTime(AppContext.currentTime());
                            settings.setTargetingState((byte) 0);
                        }
                        client.savePreferences();
                        client.getServerConnection().requestSurvey(userProfile);
                        if (settings.getTargetingState() != -1 && settings.getAge() > 0) {
                            client.getServerConnection().sendTargeting(settings.getAge(), settings.getGender(), settings.getRatings());
                        }
                        chatUi.showMain();
                        FeedManager.getInstance().setProfile(userProfile);
                        // Picks the last account whose network name matches HIDDEN
                        // case-insensitively, but any NATIVE account found in the scan clears the
                        // choice and ends it. Example: HIDDEN-named then NATIVE gives null, so no
                        // prompt is shown.
                        Account google = null;
                        for (int i = 0; i < this.accounts.size(); i++) {
                            Account item = (Account) this.accounts.elementAt(i);
                            if (Network.HIDDEN.toString().toLowerCase().equals(item.getNetworkName().toLowerCase())) {
                                google = item;
                            } else if (item.getNetwork() == Network.NATIVE) {
                                google = null;
                                break;
                            }
                        }
                        if (google != null) {
                            promptFacebookConnect(google, strings.getString("%TXT_FBCONNECT_CONVERT%"));
                        }
                    } else {
                        // Type 0 for a single network: the account becomes logged in, state 2 and
                        // active, and the profile's status is pushed to it.
                        account.setLoggedIn(true);
                        account.setState(2);
                        userProfile = client.getUserProfile();
                        // With no profile yet a guest profile is created, which also asks the
                        // server to register it; createGuestProfile returns the new profile, so
                        // the status checks below still run.
                        if (userProfile == null) {
                            userProfile = createGuestProfile();
                        }
                        // Sends the profile status with the account's own message when presence
                        // differs; the second check then sends the profile's status text when the
                        // account has no message of its own.
                        if (userProfile != null && account.getPresence() != userProfile.getStatus()) {
                            client.getServerConnection().sendStatusMessage(account, userProfile.getStatus(), account.getStatusMessage());
                        }
                        if (userProfile != null && !account.hasStatusMessage() && userProfile.hasStatusText()) {
                            client.getServerConnection().sendStatusMessage(account, userProfile.getStatus(), userProfile.getDisplayStatus(false));
                        }
                        account.setActive(true);
                        client.getActionHandler().onAccountSignedIn(account);
                        chatUi.updateSoftKeys();
                        client.savePreferences();
                        // Lifestream is enabled on the server only when the preference, the
                        // network and the manager's per-account setting all allow it.
                        if (client.getPreferences().isLifestreamEnabled() && account.getNetwork().supportsLifestream() && LifestreamManager.getInstance().isEnabled(account)) {
                            client.getServerConnection().enableLifestream(account, true, LifestreamManager.getInstance().getLimit());
                        }
                    }
                }
                break;
            // Type 1 is a sign-in failure: with an account it is a per-network failure, without
            // one it is a failure of the whole profile.
            case 1:
                synchronized (AppContext.getLock()) {
                    boolean needsLogin = false;
                    UserProfile userProfile = client.getUserProfile();
                    String errorReason;

                    errorReason = (String) params.get("reason");

                    if (account != null) {
                        // Only an account with a user name in state 1 gets the lowercase-nick
                        // retry; if the retry is started the failure is not shown yet.
                        if (account.getUser() != null && account.getState() == 1) {
                            needsLogin = !retryWithLowercaseNick(account);
                        } else {
                            needsLogin = true;
                        }

                        if (needsLogin) {
                            onSessionChanged(account, false);
                            client.getActionHandler().onAccountSignInFailed(account);
                            String body;
                            // When the failing account is the one being signed in and the login
                            // was not already retried, the account is dropped, the sign-in is
                            // reset and the user goes back to the sign-in screen with a
                            // wrong-credentials message. Other failures just report the disconnect
                            // with the server's reason, if any.
                            if ((userProfile == null || !userProfile.hasRetriedLogin()) && account.equals(client.getSignInAccount())) {
                                client.removeAccount(account);
                                if (userProfile != null) {
                                    client.getServerConnection().removeLogin(account);
                                }
                                client.resetSignIn();
                                chatUi.showScreen(ScreenId.SIGN_IN, false);
                                body = strings.getString("%TXT_WR_CRED%");
                            } else {
                                body = strings.getString("%TXT_DISCONNECTED%") + "\n" + strings.getString("%TXT_ACCOUNT%") + ": " + account.getUser() + " (" + account.getNetwork().toString() + ")" + (errorReason != null ? ("\n" + errorReason) : "");
                            }
                            alertManager.show(new Notification("disconnected", strings.getString("%TXT_ALERT%"), body, "warning", 0, displayTarget, account));
                        }
                    } else if (userProfile != null && !userProfile.isBusy()) {
                        userProfile.setConnected(false);
                        disconnectAll();
                        String body = strings.getString("%TXT_DISCONNECTED%") + "\n " + ((errorReason != null) ? ("\n" + errorReason) : "");
                        alertManager.show(new Notification("disconnected", strings.getString("%TXT_ALERT%"), body, "warning", 0, displayTarget, account));
                    }
                }
                break;
            case 2:
                handleContactUpdate(account, params);
                break;
            case 3:
                synchronized (AppContext.getLock()) {
                    handleIncomingMessage(account, params, true);
                }
                break;
            case 4:
                synchronized (AppContext.getLock()) {
                    handleTypingMode(account, params);
                }
                break;
            // Type 5 is an account error; it is reported unless a lowercase-nick retry would
            // apply, and unlike type 1 this path does not start the retry itself.
            case 5:
                synchronized (AppContext.getLock()) {
                    boolean retryPossible = false;

                    if (account.getUser() != null && account.getState() == 1) {
                        retryPossible = lowercaseNick(account) != null;
                    }

                    if (!retryPossible) {
                        String body = "Error: " + ((String) params.get("error")) + "\n" + strings.getString("%TXT_ACCOUNT%") + ": " + account.getUser() + " (" + account.getNetwork().toString() + ")";
                        client.getActionHandler().showAccountError(account, body);
                    }
                }
                break;
            case 10:
                synchronized (AppContext.getLock()) {
                    handleRoomPresence(account, params);
                }
                break;
            case 12:
                synchronized (AppContext.getLock()) {
                    handleNudge(account, params);
                }
                break;
            case 13:
                synchronized (AppContext.getLock()) {
                    handleGroupAdd(account, params);
                }
                break;
            case 14:
                synchronized (AppContext.getLock()) {
                    handleFileOffer(account, params);
                }
                break;
            case 15:
                synchronized (AppContext.getLock()) {
                    handleSystemMessage(params);
                }
                break;
            case 16:
                synchronized (AppContext.getLock()) {
                    handleStatusMessage(account, params);
                }
                break;
            case 17:
                synchronized (AppContext.getLock()) {
                    handleInvitation(account, params);
                }
                break;
            case 18:
                synchronized (AppContext.getLock()) {
                    handleIncomingMessage(account, params, false);
                }
                break;
            case 19:
                synchronized (AppContext.getLock()) {
                    handleAccountInfo(params);
                }
                break;
            // Inside the switch the break leaves the switch, so a MASTER type-20 message does
            // nothing; other type-20 messages create or update the account in handleServiceLogin.
            case 20:
                synchronized (AppContext.getLock()) {
                    if (networkName.equals("MASTER")) {
                        break;
                    }
                    handleServiceLogin(service, userId, params);
                    return;
                }
            case 22:
                synchronized (AppContext.getLock()) {
                    handleRename(params);
                }
                break;
            case 23:
                synchronized (AppContext.getLock()) {
                    handleServiceStatus(params);
                }
                break;
            case 24:
                synchronized (AppContext.getLock()) {
                    handleLoginResult(params);
                }
                break;
            case 25:
                synchronized (AppContext.getLock()) {
                    handleTargetId(params);
                }
                break;
            // Stream entries are passed on with queuePush, which decides whether they are buffered
            // for onBatchEnd or stored at once.
            case 27:
                handleXmlEntry(account, params, queuePush);
                return;
            case 32:
                synchronized (AppContext.getLock()) {
                    handleLastSeen(account, params);
                }
                break;
            case 35:
                handleBanner(params);
                return;
            case 39:
                synchronized (AppContext.getLock()) {
                    handleOAuthStatus(account, params);
                }
                break;
        }
    }

    /**
     * Parses an XML "entry" payload into a StreamItem. Messages without content or with a type
     * other than "xml" are ignored, and so are XML documents whose root tag is not "entry".
     */
    private void handleXmlEntry(Account account, Hashtable params, boolean accumulate) {
        String xmlContent = (String) params.get("content");
        String sender = (String) params.get("from");
        String type = (String) params.get("type");

        if (xmlContent != null && "xml".equals(type)) {
            InputStreamReader xmlReader = null;
            // Re-encodes the string and reads it back through a reader so XmlParser gets a
            // character stream; an UnsupportedEncodingException just moves on to the next
            // spelling.
            for (int i = 0; i < this.encodings.length; i++) {
                try {
                    byte[] rawData = xmlContent.getBytes(this.encodings[i]);
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(rawData);
                    xmlReader = new InputStreamReader(byteStream, this.encodings[i]);
                    break;
                } catch (UnsupportedEncodingException e) {
                }
            }
            if (xmlReader == null) {
                ByteArrayInputStream fallbackStream = new ByteArrayInputStream(xmlContent.getBytes());
                xmlReader = new InputStreamReader(fallbackStream);
            }
            // The reader is closed right after parsing; an IOException from close is ignored,
            // since the data was already read from memory.
            XmlElement rootElement = XmlParser.parse(xmlReader);
            try {
                if (xmlReader != null) {
                    xmlReader.close();
                }
            } catch (IOException e) {
            }
            if (rootElement != null && "entry".equals(rootElement.getTagName())) {
                Hashtable streamData = Credentials.toTable(rootElement);
                String messageId = (String) streamData.get("id");
                // The entry table must hold a numeric "date"; a missing or non-numeric value
                // throws NumberFormatException out of this method.
                long messageDate = Long.parseLong((String) streamData.get("date"));
                Contact sourceContact = null;
                if (sender != null) {
                    sourceContact = this.contactManager.findContact(sender, account);
                }
                StreamItem newItem = new StreamItem(messageId, messageDate, sourceContact, account, streamData);
                // An item the user already liked is stored as read; others start unread.
                boolean liked = "true".equals(newItem.getValue("user_likes"));
                newItem.setRead(liked);
                if (accumulate) {
                    pendingMessages.addElement(newItem);
                } else {
                    client.getFeedRepository().addItem(newItem);
                }
            }
        }
    }

    /**
     * Delivers a banner to the banner manager: type "1" as text, type "2" as an image decoded from
     * base64; any non-success status only asks the manager whether to refresh.
     */
    private void handleBanner(Hashtable params) {
        String status = (String) params.get("status");
        // Any exception, for example from missing image content, is swallowed, and the finally
        // block still unregisters the banner id, so a failed banner doesn't stay registered.
        try {
            if ("success".equals(status)) {
                String bannerType = (String) params.get("type");
                if ("1".equals(bannerType) || "2".equals(bannerType)) {
                    String linkUrl = (String) params.get("link");
                    String text = (String) params.get("text");
                    String bannerId = (String) params.get("banner_id");
                    Hashtable bannerData = new Hashtable();
                    bannerData.put("type", bannerType);
                    bannerData.put("link", linkUrl);
                    bannerData.put("banner_id", bannerId);
                    if ("1".equals(bannerType)) {
                        bannerData.put("text", text);
                        client.getBannerManager().onTextLoaded(bannerData);
                    } else if ("2".equals(bannerType)) {
                        String base64Image = (String) params.get("content_base64");
                        byte[] imageData = Base64Util.decode(base64Image.getBytes());
                        client.getBannerManager().onImageLoaded(imageData, bannerData);
                    }
                }
            } else {
                client.getBannerManager().checkRefresh();
            }
        } catch (Exception e) {
        } finally {
            client.getBannerManager().unregisterBanner((String) params.get("banner_id"));
        }
    }

    /**
     * Stores a last-seen time taken from the "time" string, which must be numeric. A known contact
     * gets it and the feed is committed; an unknown user id is recorded against the account
     * instead, without a commit.
     */
    private void handleLastSeen(Account account, Hashtable params) {
        String userId = (String) params.get("user");
        long lastSeenTime = Long.parseLong((String) params.get("time"));
        Contact contact = this.contactManager.findContact(userId, account);
        if (contact != null) {
            FeedManager.getInstance().setLastSeen(contact, lastSeenTime);
            FeedManager.getInstance().commit();
        } else {
            FeedManager.getInstance().setLastSeen(account, userId, lastSeenTime);
        }
    }

    /**
     * Only type "3" offers are handled, as avatar changes; the URL must be longer than ten
     * characters. The user id is compared case-insensitively with the account's own user to tell a
     * change of the own avatar from a contact's.
     */
    private void handleFileOffer(Account account, Hashtable params) {
        String type = (String) params.get("type");
        if ("3".equals(type)) {
            String userId = (String) params.get("user");
            String avatarUrl = (String) params.get("file");
            if (userId != null && avatarUrl != null && avatarUrl.length() > 10) {
                if (userId.toLowerCase().equals(account.getUser().toLowerCase())) {
                    updateOwnAvatar(account, avatarUrl);
                } else {
                    Contact contact = this.contactManager.findContact(userId, account);
                    if (contact != null) {
                        contact.setAvatarUrl(avatarUrl);
                        client.getActionHandler().onAvatarChanged(contact);
                    }
                }
            }
        }
    }

    /**
     * Copies the email and newsletter flag into the profile; params must contain "newsletter",
     * since equals is called on it directly.
     */
    private void handleAccountInfo(Hashtable params) {
        String email = (String) params.get("email");
        boolean newsletterEnabled = params.get("newsletter").equals("1");
        UserProfile profile = client.getUserProfile();
        if (profile != null) {
            profile.setEmail(email);
            profile.setNewsletter(newsletterEnabled);
        }
    }

    /**
     * Sets how long a contact is shown as typing. Networks without typing support get a fixed
     * window: now plus 5000 ms, so at time 1000 the value is 6000. Otherwise "on", or a missing
     * mode, gives -1 and any other mode gives 0.
     */
    private void handleTypingMode(Account sessionInfo, Hashtable messageData) {
        String fromUser = (String) messageData.get("from");
        String modeValue = (String) messageData.get("mode");
        boolean modeOn = modeValue != null ? modeValue.equals("on") : true;
        Contact participant = this.contactManager.findContact(fromUser, sessionInfo);
        // Typing notices about the account's own user are ignored, compared case-insensitively.
        if (participant != null && !fromUser.toLowerCase().equals(sessionInfo.getUser().toLowerCase())) {
            Network serviceType = sessionInfo.getNetwork();
            participant.setTypingUntil(!serviceType.supportsTypingMode() ? AppContext.currentTime() + 5000L : modeOn ? -1L : 0L);
        }
    }

    /**
     * Shows the server's "message" text as a warning alert of type 0 with no attached data.
     */
    private void handleSystemMessage(Hashtable messageData) {
        Notification systemMsg = new Notification("system", this.strings.getString("%TXT_ALERT%"), (String) messageData.get("message"), "warning", 0, this.displayTarget, null);
        this.alertManager.show(systemMsg);
    }

    /**
     * Puts the account into the message table under "session", then offers a conference invitation
     * whose data is the account and the room id. An empty message gets the localised default text,
     * and a known contact is shown by name rather than id.
     */
    private void handleInvitation(Account sessionInfo, Hashtable messageData) {
        messageData.put("session", sessionInfo);
        String userId = (String) messageData.get("user");
        Contact contact = this.contactManager.findContact(userId, sessionInfo);
        String inviteMessage = (String) messageData.get("msg");
        if (inviteMessage.equals("")) {
            inviteMessage = this.strings.getString("%TXT_JOIN_CONFERENCE%");
        }
        if (contact != null) {
            userId = contact.getName();
        }
        Notification invitation = new Notification("invitation", this.strings.getString("%TXT_INVITATION%"), new StringBuffer().append(userId).append(":\n").append(inviteMessage).toString(), "question", 1, this.displayTarget, new Object[] {sessionInfo, messageData.get("room")});
        this.alertManager.show(invitation);
    }

    /**
     * Handles a status-message change. When it concerns the account's own user, the entity-decoded
     * text goes to the account and to the profile; in every case a contact with that id also gets
     * the decoded text.
     */
    private void handleStatusMessage(Account account, Hashtable memberStatus) {
        String userId = (String) memberStatus.get("user");
        Contact contact = null;
        if (userId.toLowerCase().equals(account.getUser().toLowerCase())) {
            String userMessage = (String) memberStatus.get("msg");
            if (userMessage != null) {
                userMessage = Credentials.decodeEntities(userMessage);
                account.setStatusMessage(userMessage);
                if (client.getUserProfile() != null) {
                    client.getUserProfile().setStatusText(userMessage, false);
                }
            }
        }
        if (userId != null) {
            contact = this.contactManager.findContact(userId, account);
            if (contact != null) {
                String userMessage = (String) memberStatus.get("msg");
                if (userMessage != null) {
                    contact.setStatusMessage(Credentials.decodeEntities(userMessage));
                }
            }
        }
        chatUi.updateSoftKeys();
    }

    /**
     * Shows a nudge in a chat: the tab for the room is looked up first, then the tab for the
     * sender, and a new tab is created only if neither exists. Nudges from the account's own user
     * are ignored.
     */
    private void handleNudge(Account sessionInfo, Hashtable messageData) {
        TabPage chatForm = null;
        String fromUser = (String) messageData.get("from");
        Contact participant = this.contactManager.findContact(fromUser, sessionInfo);
        String roomId = (String) messageData.get("room");
        if (!fromUser.toLowerCase().equals(sessionInfo.getUser().toLowerCase())) {
            if (roomId != null) {
                chatForm = chatUi.findChat(sessionInfo, roomId);
            }
            if (chatForm == null) {
                chatForm = chatUi.findChat(sessionInfo, fromUser);
            }
            if (chatForm == null) {
                chatForm = chatUi.createChat(roomId == null ? fromUser : roomId, sessionInfo, participant == null ? fromUser : participant.getName(), true);
            }
            String nudgeText = new StringBuffer().append(participant == null ? fromUser : participant.getName()).append(" ").append(this.strings.getString("%TXT_SENTNUDGE%")).toString();
            chatUi.addMessage(chatForm, nudgeText, null, false);
            // The tab is marked unread only when it is not the selected tab or the canvas is
            // hidden; sound and vibration play either way.
            if (chatForm != this.chatUi.getChatContainer().getSelectedTab() || !client.getCanvas().isShown()) {
                chatForm.setUnread(true);
            }
            SoundPlayer.getInstance().play(SoundPlayer.NUDGE);
            SoundPlayer.getInstance().vibrate();
        }
    }

    /**
     * Handles a user joining or leaving a room: finds or creates the room's tab, posts a status
     * line, and re-points the composer if it was aimed at this user or room. Events about the
     * account's own user are skipped.
     */
    private void handleRoomPresence(Account sessionInfo, Hashtable messageData) {
        String userId = (String) messageData.get("user");
        Contact participant = this.contactManager.findContact(userId, sessionInfo);
        String display = (String) messageData.get("original");
        String roomId = (String) messageData.get("room");
        if (!userId.toLowerCase().equals(sessionInfo.getUser().toLowerCase())) {
            boolean active = false;
            if (display == null) {
                display = userId;
            }
            TabPage chatForm = null;
            if (roomId != null) {
                chatForm = chatUi.findChat(sessionInfo, roomId);
            }
            if (chatForm == null) {
                // Without a room id the tab is keyed by the display name, which falls back to the
                // user id when "original" is missing.
                chatForm = chatUi.createChat(roomId == null ? display : roomId, sessionInfo, participant == null ? display : participant.getName(), true);
            }
            ChatEntry room = (ChatEntry) chatForm.getData();
            MessageComposer composer = chatUi.getEditTextView();
            // active is true when the composer is writing to this participant, or when its key
            // equals the room's conference id, or its contact id if there is no conference; the
            // composer context is then set again after the participant change.
            if (composer.getTarget() != null) {
                active |= composer.getTarget().getContactId().equals(participant == null ? display : participant.getUser());
            } else if (composer.getKey() != null) {
                active |= composer.getKey().equals(room.getConferenceId() == null ? room.getContactId() : room.getConferenceId());
            }
            String action = (String) messageData.get("action");
            String statusText = null;
            if (action.equals("joined")) {
                // A join posts a line only when addParticipant returns true; a leave always posts
                // one and removes the participant.
                if (room.addParticipant(userId, roomId)) {
                    statusText = new StringBuffer().append(participant == null ? userId : participant.getName()).append(" ").append(this.strings.getString("%TXT_JOINEDROOM%")).toString();
                }
            } else if (action.equals("left")) {
                statusText = new StringBuffer().append(participant == null ? userId : participant.getName()).append(" ").append(this.strings.getString("%TXT_LEFTROOM%")).toString();
                room.removeParticipant((String) messageData.get("user"));
            }
            if (active) {
                composer.setContext(sessionInfo, null, room.getConferenceId() == null ? room.getContactId() : room.getConferenceId());
            }
            if (statusText != null) {
                chatUi.addMessage(room.getForm(), statusText, null, false);
            }
            chatUi.getChatContainer().selectTab(chatForm);
            chatUi.updateSoftKeys();
        }
    }

    /**
     * Registers a group on the account; a missing action counts as "add" and any other action is
     * ignored. A missing or empty id falls back to the name, and an id that already exists leaves
     * the existing group unchanged.
     */
    private static void handleGroupAdd(Account sessionInfo, Hashtable messageData) {
        String groupAction = (String) messageData.get("action");
        if (groupAction == null) {
            groupAction = "add";
        }
        if (groupAction.equals("add")) {
            String groupName = (String) messageData.get("name");
            String groupId = (String) messageData.get("id");
            if (groupId == null || groupId.length() == 0) {
                groupId = groupName;
            }
            Group group = sessionInfo.findGroup(groupId);
            if (group == null) {
                group = new Group(groupId, groupName);
                sessionInfo.addGroup(group);
            }
        }
    }

    /**
     * Applies one contact-list event, chosen by "action": update, add (the default), del, or new.
     * Messages without an account are ignored.
     */
    private void handleContactUpdate(Account account, Hashtable params) {
        if (account == null) {
            return;
        }
        String operation = (String) params.get("action");
        if (operation == null) {
            operation = "add";
        }
        if ("update".equals(operation)) {
            String userId = (String) params.get("user");

            // A missing user id, or one equal to the account's own user ignoring case, means the
            // update describes the account itself.
            if (userId == null || userId.toLowerCase().equals(account.getUser().toLowerCase())) {
                synchronized (AppContext.getLock()) {
                    account.setNickname((String) params.get("screen"));
                    PresenceStatus presence = PresenceStatus.fromCode((String) params.get("status"));

                    // An AWAY status with "bi" set to "true" is stored as IDLE; applyContactData
                    // applies the same rule to contacts.
                    if (presence == PresenceStatus.AWAY && "true".equals(params.get("bi"))) {
                        presence = PresenceStatus.IDLE;
                    }

                    account.setPresence(presence);
                    String statusMessage = (String) params.get("cs");
                    // A missing "cs" leaves the account's message unchanged but becomes "" for the
                    // profile update below.
                    if (statusMessage == null) {
                        statusMessage = "";
                    } else {
                        account.setStatusMessage(statusMessage);
                    }

                    // A non-empty nickname is shown in the accounts list, and in lifestream when
                    // enabled, only on networks that support nicknames; the display name is
                    // refreshed for any non-empty nickname.
                    if (account.getNickname() != null && account.getNickname().length() > 0) {
                        if (account.getNetwork().supportsNickname()) {
                            client.getMainScreen().getAccountsManager().updateAccountName(account);


                            if (client.getPreferences().isLifestreamEnabled()) {
                                LifestreamManager.getInstance().updateAccountName(account);
                            }
                        }
                        client.refreshDisplayName();
                    }

                    UserProfile selfProfile = client.getUserProfile();
                    if (selfProfile != null && account.getNetwork().supportsStatusMessage(presence) && account.hasStatusMessage()) {
                        selfProfile.setStatusText(statusMessage, false);
                    }

                    String profilePic = (String) params.get("dp");
                    if (profilePic != null && profilePic.length() > 10) {
                        updateOwnAvatar(account, profilePic);
                    }
                }
            }

            // A non-null user id also updates the matching contact, so a self update can change a
            // contact entry with the same id; listeners get the presence from before the update.
            if (userId != null) {
                Contact contact = this.contactManager.findContact(userId, account);
                if (contact != null) {
                    PresenceStatus oldStatus = contact.getPresence();
                    applyContactData(contact, params);
                    client.getActionHandler().onPresenceChanged(contact, oldStatus, account);
                }
            }
        } else if ("add".equals(operation)) {
            // An "add" for a contact that already exists does nothing; a new Contact is registered
            // with the contact manager by applyContactData.
            Contact newContact = client.getContactList().findContact((String) params.get("user"), account);
            if (newContact == null) {
                newContact = new Contact(account, (String) params.get("user"));
                applyContactData(newContact, params);
            }
        } else if ("del".equals(operation)) {
            String userId = (String) params.get("user");
            synchronized (AppContext.getLock()) {
                Contact contactToRemove = client.getContactList().findContact(userId, account);
                if (contactToRemove != null) {
                    client.getContactList().removeContact(contactToRemove);
                }
            }
        } else {
            // A "new" event only asks the user whether to accept the request; the Contact is
            // attached to the notification and not added to the list here.
            if ("new".equals(operation)) {
                Contact contact = new Contact(account, (String) params.get("user"));
                contact.setNickname((String) params.get("screen"));
                Notification request = new Notification(
                        "new",
                        this.strings.getString("%TXT_NEW_USER%"),
                        contact.getUser() + " " + this.strings.getString("%TXT_USERREQUEST%"),
                        "question",
                        1,
                        this.displayTarget,
                        contact);
                synchronized (AppContext.getLock()) {
                    this.alertManager.show(request);
                }
            }
        }
    }

    /**
     * Places one chat message in the right tab. deliveredNow false means a stored offline message,
     * which is added with its "time" value. Messages from the account's own user are dropped.
     */
    private void handleIncomingMessage(Account account, Hashtable messageData, boolean deliveredNow) {
        String sender = (String) messageData.get("from");
        String room = null;
        boolean newChat = false;
        String userId = account.getUser();
        int senderAtIndex = sender.indexOf('@');
        int userAtIndex = userId.indexOf('@');
        // Compare sender with own login, ignoring a domain part present on only one side
        boolean fromOther = false;
        // The product is non-negative when both ids have an '@' or neither does (or one has it at
        // index 0), so they are compared whole. Example: sender "bob@host" and user "bob" give 3 ×
        // -1 < 0, and "bob" is compared with "bob", so the message counts as the user's own.
        if (senderAtIndex * userAtIndex >= 0) {
            fromOther = !sender.toLowerCase().equals(userId.toLowerCase());
        } else if (senderAtIndex > 0) {
            fromOther = !sender.substring(0, senderAtIndex).toLowerCase().equals(userId.toLowerCase());
        } else {
            fromOther = !sender.toLowerCase().equals(userId.substring(0, userAtIndex).toLowerCase());
        }
        if (fromOther) {
            Contact contact = contactManager.findContact(sender, account);
            // Messages from unknown senders are accepted unless the network supports contacts-only
            // mode and the preference has it turned on.
            if (contact != null || !account.getNetwork().supportsContactsOnly() || !client.getPreferences().isContactsOnly()) {
                room = (String) messageData.get("room");
                TabPage chatForm = null;
                if (room != null) {
                    chatForm = chatUi.findChat(account, room);
                }
                if (chatForm == null) {
                    chatForm = chatUi.findChat(account, sender);
                }
                if (chatForm == null) {
                    newChat = true;
                    // A new tab is keyed by the room id when given, otherwise by the sender;
                    // newChat is passed to the screen with the message.
                    room = (room == null) ? sender : room;
                    chatForm = chatUi.createChat(room, account, contact == null ? sender : contact.getName(), false);
                }
                Object source = (contact == null) ? sender : contact;
                if (!deliveredNow) {
                    long messageDate = Long.parseLong((String) messageData.get("time"));
                    chatUi.addOfflineMessage(chatForm, messageData.get("msg"), source, messageDate, newChat);
                } else {
                    chatUi.addMessage(chatForm, messageData.get("msg"), source, newChat);
                }
                // Messages for a tab the user isn't looking at play a sound, vibrate and mark the
                // tab unread; a known contact is also added to the tab's unread senders and
                // flagged as new.
                if (chatForm != this.chatUi.getChatContainer().getSelectedTab() || !client.getCanvas().isShown()) {
                    SoundPlayer.getInstance().play(SoundPlayer.MESSAGE);
                    SoundPlayer.getInstance().vibrate();
                    chatForm.setUnread(true);
                    if (contact != null) {
                        chatForm.getUnreadSenders().addElement(contact);
                        contact.setNew(true);
                    }
                }
                // A received message ends the sender's typing indication.
                if (contact != null) {
                    contact.setTypingUntil(0L);
                }
            }
        }
    }

    /**
     * Returns the user name with its first character lowercased, but only if that character is
     * upper case; otherwise null, also for a null account or an empty name. Example: "Alice" gives
     * "alice", while "alice" gives null, so a second failure finds nothing to retry.
     */
    private static String lowercaseNick(Account account) {
        if (account == null) {
            return null;
        }

        StringBuffer normalized = new StringBuffer(account.getUser());
        if (normalized.length() > 0) {
            char first = normalized.charAt(0);
            if (Character.isUpperCase(first)) {
                normalized.setCharAt(0, Character.toLowerCase(first));
                return normalized.toString();
            }
        }

        return null;
    }

    /**
     * Retries a failed network login under the lowercased nick and returns whether a retry was
     * started.
     */
    private boolean retryWithLowercaseNick(Account account) {
        String modifiedNick = lowercaseNick(account);

        if (modifiedNick != null) {
            account.setUser(modifiedNick);

            // With a profile, the stored login is updated and the network login is sent on the
            // current connection; without one, the sign-in is reset and started again after the
            // network's retry delay.
            UserProfile userProfile = client.getUserProfile();
            if (userProfile != null) {
                client.getServerConnection().updateLogin(account, client.getUserProfile(), null);
                client.getServerConnection().sendNetworkLogin(account, client.getUserProfile().getStatus());
            } else {
                int retryDelay = account.getNetwork().getRetryDelay();
                if (retryDelay > 0) {
                    try {
                        // The sleep runs on the calling thread; from onServerResponse that thread
                        // holds the AppContext lock for the whole delay. An interrupt just ends
                        // the wait early.
                        Thread.sleep(retryDelay);
                    } catch (InterruptedException e) {
                    }
                }

                client.resetSignIn();
                client.signIn(account);
            }

            return true;
        }

        return false;
    }

    /**
     * Copies the contact fields present in params onto the contact, keeps the current value for
     * fields that are missing, and then registers the contact with the contact manager and the
     * feed.
     */
    private void applyContactData(Contact contact, Hashtable params) {
        String nick = (String) params.get("screen");
        if (nick != null) {
            contact.setNickname(nick);
        }

        String blockStatus = (String) params.get("blocked");
        if (blockStatus != null) {
            contact.setBlocked(blockStatus.equals("true"));
        }

        String statusValue = (String) params.get("status");
        if (statusValue != null) {
            PresenceStatus presence = PresenceStatus.fromCode(statusValue);
            if (presence == PresenceStatus.AWAY && "true".equals(params.get("bi"))) {
                presence = PresenceStatus.IDLE;
            }

            contact.setPresence(presence);
        } else if (contact.getPresence() == null) {
            contact.setPresence(PresenceStatus.OFFLINE);
        }

        String statusMessage = (String) params.get("cs");
        if (statusMessage != null) {
            contact.setStatusMessage(statusMessage);
        }

        String profileUrl = (String) params.get("dp");
        if (profileUrl != null && profileUrl.length() > 10) {
            contact.setAvatarUrl(profileUrl);
        }

        String groupName = (String) params.get("group");
        if (groupName != null) {
            // A group name that the account doesn't know sets the contact's group to whatever
            // findGroup returns for it, so the fallback below can still run.
            Group target = contact.getAccount().findGroup(groupName);
            contact.setGroup(target);
        }

        if (contact.getGroup() == null) {
            // Fall back to the unnamed group, creating it when missing
            if (groupName == null || groupName.length() != 0) {
                contact.setGroup(contact.getAccount().findGroup(""));
            }

            // If there is still no group, one with id "" and the localised title is created on the
            // account and used.
            if (contact.getGroup() == null) {
                String title = this.strings.getString("%TXT_OCON%");
                Group targetGroup = new Group("", title);
                contact.getAccount().addGroup(targetGroup);
                contact.setGroup(targetGroup);
            }
        }

        // The lock is reentrant, so callers that already hold it can reach this point.
        synchronized (AppContext.getLock()) {
            contactManager.addContact(contact);
            FeedManager.getInstance().updateContact(contact);
        }
    }

    /**
     * Ends the session of every account through onSessionChanged with socketBad false; accounts in
     * state 0 are skipped there.
     */
    private void disconnectAll() {
        Enumeration accountEnum = this.accounts.elements();
        while (accountEnum.hasMoreElements()) {
            Account account = (Account) accountEnum.nextElement();
            onSessionChanged(account, false);
        }
    }

    /**
     * Handles the result of an account operation. The status is upper-cased before comparing, so
     * "ok" and "OK" are the same, and params must hold both "status" and "operation".
     */
    private void handleLoginResult(Hashtable params) {
        String outcome = (String) params.get("status");
        outcome = outcome.toUpperCase();
        String type = (String) params.get("operation");

        if (outcome.equals("FAIL")) {
            String errorMessage = (String) params.get("msg");

            // Of the failures, only an "add_login" failure is shown to the user.
            if (!type.equals("create") && type.equals("add_login")) {
                client.getActionHandler().showAccountError(null, errorMessage);
            }
        } else if (outcome.equals("OK")) {
            if (type.equals("remove_login")) {
                String username = (String) params.get("user");
                String serviceType = (String) params.get("service");
                Network service = Network.fromName(serviceType);

                Account accountToRemove = client.findAccount(username, service);
                if (accountToRemove != null) {
                    client.removeAccount(accountToRemove);
                }
            } else if (type.equals("add_login")) {
                String username = (String) params.get("user");
                String serviceType = (String) params.get("service");
                Network service = Network.fromName(serviceType);

                Account existingAccount = client.findAccount(username, service);
                // A successful "add_login" for an account that doesn't exist yet adds it in state
                // 0.
                if (existingAccount == null) {
                    Account newAccount = new Account(service, username);
                    newAccount.setState(0);
                    client.addAccount(newAccount);
                }
            }
        }
    }

    /**
     * Logs out and clears the profile. The reason KO_MASTER_EXISTS, in any case, creates a guest
     * profile instead of returning to sign-in; that path needs a server connection, because
     * createGuestProfile calls createAccount on it.
     */
    public final void onLoginFailed(String reason) {
        if (client.getServerConnection() != null) {
            client.getServerConnection().logout();
        }
        client.setUserProfile(null);
        if (reason != null && reason.toUpperCase().equals("KO_MASTER_EXISTS")) {
            createGuestProfile();
            return;
        }
        client.getActionHandler().showSignIn(true);
    }

    /**
     * On devices where isLg is true this does nothing. Otherwise it shows the error and sends the
     * file recipient a message made of the account's nickname and the error text.
     */
    public final void onSendFailed(String error) {
        if (!AppContext.getDevice().isLg()) {
            synchronized (AppContext.getLock()) {
                Notification failure = new Notification("sendingerror", strings.getString("%TXT_SEND_FAILED%"), new StringBuffer().append(strings.getString("%TXT_SEND_FAILED%")).append(":").append(error).toString(), "warning", 3, displayTarget, null);
                alertManager.show(failure);
                Contact recipient = client.getFileRecipient();
                client.getServerConnection().sendMessage(recipient, new StringBuffer().append(recipient.getAccount().getNickname()).append(": ").append(error).toString());
            }
        }
    }

    public final void onSendFinished() {
        finishSend(false);
    }

    public final void onSendCancelled() {
        finishSend(true);
    }

    // ViewCallbacks under the names ServerConnection calls them by
    public final void onError(String reason) {
        onLoginFailed(reason);
    }

    public final void onSync() {
        onSendFinished();
    }

    public final void onReset() {
        onSendCancelled();
    }

    public final void onHttpFailed() {
        onConnectionError();
    }

    public final void onNetworkSupport(String networks) {
        client.getActionHandler().onNetworkSupport(networks);
    }


    /**
     * Ends the file transfer on devices where isLg is false; a cancelled transfer also sends the
     * recipient a cancellation message prefixed with the account's nickname.
     */
    private void finishSend(boolean cancelled) {
        if (!AppContext.getDevice().isLg()) {
            synchronized (AppContext.getLock()) {
                client.endFileTransfer();
                if (cancelled) {
                    Contact recipient = client.getFileRecipient();
                    client.getServerConnection().sendMessage(recipient, new StringBuffer().append(recipient.getAccount().getNickname()).append(": ").append(strings.getString("%TXT_SEND_CANCEL%")).toString());
                }
            }
        }
    }

    /**
     * Handles an OAuth status code: 0 is ignored, 200 re-prompts an account in state 2 to connect,
     * and any other code shows an OAuth-failed alert. "status" must be a number, or parseInt
     * throws.
     */
    private void handleOAuthStatus(Account account, Hashtable params) {
        String userId = (String) params.get("user");
        String serviceName = (String) params.get("service");
        switch (Integer.parseInt((String) params.get("status"))) {
            case 0:
                return;
            case 200: {
                if (account == null && (userId == null || serviceName == null)) {
                    return;
                }
                Network service = Network.fromName(serviceName);
                // The account from the message is preferred; without one, the account is looked up
                // by user and service, and a missing user or service ends the handling.
                Account target = account == null ? client.findAccount(userId, service) : account;
                if (target != null && target.getState() == 2) {
                    promptFacebookConnect(target, strings.getString("%TXT_FBCONNECT_EXP_PERM%"));
                }
                return;
            }
            default:
                synchronized (AppContext.getLock()) {
                    alertManager.show(new Notification("oauth_error", strings.getString("%TXT_T_OAUTH%"), strings.getString("%TXT_OAUTH_FAILED%"), "warning", 0, displayTarget, null));
                }
                return;
        }
    }

    /**
     * Reads gender and age from a target id shaped like "1:<gender>;2:<age>". Example: "1:0;2:25"
     * gives gender "0", mapped to "M", and age 25; other gender codes are stored as they are.
     */
    private void handleTargetId(Hashtable params) {
        String targetId = (String) params.get("targetid");
        String ageText = "0";
        String gender = "";
        if (Credentials.isValidTargetId(targetId)) {
            int genderIndex = targetId.indexOf("1:");
            if (genderIndex != -1) {
                int genderEnd = targetId.indexOf(";", genderIndex);
                gender = genderEnd != -1 ? targetId.substring(genderIndex + 2, genderEnd) : targetId.substring(genderIndex + 2);
                if (gender.equals("0")) {
                    gender = "M";
                } else if (gender.equals("1")) {
                    gender = "F";
                }
            }
            int ageIndex = targetId.indexOf("2:");
            if (ageIndex != -1) {
                int ageEnd = targetId.indexOf(";", ageIndex);
                if (ageEnd != -1) {
                    ageText = targetId.substring(ageIndex + 2, ageEnd);
                } else {
                    ageText = targetId.substring(ageIndex + 2);
                }
            }
            int age = -1;
            try {
                age = Integer.parseInt(ageText);
            } catch (NumberFormatException e) {
            }
            // Only ages 1 to 99 are saved; a missing or non-numeric age stays -1 and nothing is
            // stored. Saving also sets the same "targeting done" values as onTargetingSaved.
            if (age > 0 && age < 100) {
                Preferences settings = client.getPreferences();
                settings.setAge(age);
                settings.setGender(gender);
                settings.setTargetingState((byte) -1);
                settings.setFirstUseTime(-1L);
                client.savePreferences();
            }
        }
    }

    /**
     * Creates the account if it doesn't exist, preferring one the context has already registered
     * for this service and user over a new one; in either case the account is set to state 1,
     * active, with the server's hash.
     */
    private void handleServiceLogin(Network service, String userId, Hashtable params) {
        Account account = client.findAccount(userId, service);
        boolean created = account == null;
        if (created) {
            Account known = client.takeRegisteredAccount(service, userId);
            account = known == null ? new Account(service, userId) : known;
            client.addAccount(account);
        }
        if (account != null) {
            // State 1 is the state in which a later sign-in failure (types 1 and 5) tries the
            // lowercase-nick retry.
            account.setState(1);
            account.setActive(true);
            account.setHash((String) params.get("hash"));
            if (created) {
                client.getActionHandler();
            }
        }
    }

    /**
     * Makes sure an account exists for the reported service and user, then stores its "signin" and
     * "valid" flags; params must contain both, since equals is called on them directly.
     */
    private void handleServiceStatus(Hashtable params) {
        String serviceName = (String) params.get("service");
        String userId = (String) params.get("user");
        Network service = Network.fromName(serviceName);
        Account account = client.findAccount(userId, service);
        // A found account whose network name differs from serviceName, ignoring case, is not
        // reused; a new one is added, and for an unrecognised service it keeps the raw name.
        if (account == null || !account.getNetworkName().toLowerCase().equals(serviceName.toLowerCase())) {
            account = new Account(service, userId);
            account.setState(0);
            if (service == Network.UNKNOWN) {
                account.setNetworkName(serviceName);
            }
            client.addAccount(account);
        }
        account.setSignInEnabled(params.get("signin").equals("true"));
        account.setLoggedIn(params.get("valid").equals("true"));
    }

    /**
     * Changes an account's user id; unknown services, missing ids or an unknown account leave
     * everything unchanged.
     */
    private void handleRename(Hashtable params) {
        String userId = (String) params.get("user");
        String newUserId = (String) params.get("newuser");
        String serviceName = (String) params.get("service");
        Network service = Network.fromName(serviceName);
        Account account;
        if (service != Network.UNKNOWN && userId != null && newUserId != null
                && (account = client.findAccount(userId, service)) != null) {
            account.setUser(newUserId);
        }
    }

    public final void addProxyListener(DownloadListener listener) {
        if (!this.proxyListeners.contains(listener)) {
            this.proxyListeners.addElement(listener);
        }
    }

    public final void addFileListener(DownloadListener listener) {
        if (!this.fileListeners.contains(listener)) {
            this.fileListeners.addElement(listener);
        }
    }

    /**
     * Routes a finished download by its "command" header. For "retrieve_file" and the proxy
     * commands, the listener vector is copied into an array first, so listeners added during the
     * callbacks don't change this loop. Banner images go to the banner manager, and other commands
     * are ignored.
     */
    public final void onDownloaded(byte[] data, Hashtable headers) {
        DownloadListener[] targets = null;
        String command = (String) headers.get("command");
        String targetUrl = (String) headers.get("url");

        if (command.equals("retrieve_file")) {
            targets = new DownloadListener[this.fileListeners.size()];
            this.fileListeners.copyInto(targets);
        } else if (command.equals("proxy") || command.equals("proxy_convert")) {
            targets = new DownloadListener[this.proxyListeners.size()];
            this.proxyListeners.copyInto(targets);
        } else if (command.equals("get_banner")) {
            client.getBannerManager().onImageLoaded(data, headers);
            return;
        }

        if (targets != null) {
            for (int i = 0; i < targets.length; i++) {
                DownloadListener listener = targets[i];
                listener.onDownloaded(data, targetUrl);
            }
        }
    }

    /**
     * Same routing as onDownloaded, but the failure callbacks run under the AppContext lock, and
     * there is no banner case.
     */
    public final void onDownloadFailed(Hashtable params) {
        DownloadListener[] targets = null;
        String resourceUrl = (String) params.get("url");
        String command = (String) params.get("command");

        if (command.equals("retrieve_file")) {
            targets = new DownloadListener[this.fileListeners.size()];
            this.fileListeners.copyInto(targets);
        } else if (command.equals("proxy") || command.equals("proxy_convert")) {
            targets = new DownloadListener[this.proxyListeners.size()];
            this.proxyListeners.copyInto(targets);
        }

        if (targets != null) {
            synchronized (AppContext.getLock()) {
                for (int i = 0; i < targets.length; i++) {
                    DownloadListener listener = targets[i];
                    listener.onDownloadFailed(resourceUrl);
                }
            }
        }
    }

    /**
     * Shows the server's message, or the localised invalid-entry text when it is null.
     */
    public final void onAddContactFailed(String message) {
        synchronized (AppContext.getLock()) {
            Notification warning = new Notification("invalidbuddy", strings.getString("%TXT_T_NOTADDBUDDY%"), message != null ? message : strings.getString("%TXT_INVALIDENTRY%"), "warning", 0, displayTarget, null);
            alertManager.show(warning);
        }
    }

    /**
     * Empty or null tips are ignored; others are shown as a dialog that closes after 5000 ms or on
     * a key press.
     */
    public final void onTip(String text) {
        if (text != null && text.length() != 0) {
            ModalDialog toast = new ModalDialog("dyk", text, "info", this.displayTarget, null, this.alertManager);
            toast.setTimeout(5000);
            toast.setCloseOnKey(true);
            synchronized (AppContext.getLock()) {
                this.alertManager.show(toast);
            }
        }
    }

    public final void onInfo(String message) {
        synchronized (AppContext.getLock()) {
            client.getCanvas().showInfo(strings.getString("%TXT_ALERT%"), message);
        }
    }

    /**
     * Replaces any open alert with a connect prompt whose data is the given account. NATIVE
     * accounts show "nickname (user)" in a bold-style head line, or just the user when there is no
     * nickname; HIDDEN-named accounts show the user; other accounts get no head line.
     */
    private void promptFacebookConnect(Account fbAccount, String message) {
        this.alertManager.close(true);
        Notification prompt;
        prompt = new Notification("fbConnectRequired", this.strings.getString("%TXT_FBCONNECT_TITLE%"), "`ifacebook`+`iebuddy_icon`", "facebook", 1, this.displayTarget, fbAccount);

        prompt.setData(fbAccount);
        TextItem head = prompt.getHeader();
        head.setIcon(prompt.getIcon());
        head.setCentered(true);
        String headText = null;
        if (fbAccount.getNetwork() == Network.NATIVE) {
            if (fbAccount.getNickname() != null && fbAccount.getNickname().length() > 0) {
                headText = new StringBuffer().append(fbAccount.getNickname()).append(" (").append(fbAccount.getUser()).append(")").toString();
            } else {
                headText = fbAccount.getUser();
            }
        } else if (Network.HIDDEN.toString().toLowerCase().equals(fbAccount.getNetworkName().toLowerCase())) {
            headText = fbAccount.getUser();
        }
        if (headText != null) {
            TextItem headItem = new TextItem("", headText, this.displayTarget);
            headItem.setFontType(1);
            prompt.addItem(headItem);
        }
        TextItem body = new TextItem("", message, this.displayTarget);
        prompt.addItem(body);
        this.alertManager.show(prompt);
    }

    /**
     * Builds a profile from a fixed prefix, the device version code, "_" and a 64-bit random token
     * in base 32, with a second random token as its auth token and fixed placeholder details. It
     * becomes the current profile and the server is asked to create the account.
     */
    private UserProfile createGuestProfile() {
        Random random = new Random();
        StringBuffer idBuffer = new StringBuffer("J2ME");
        AppContext.getDevice();
        idBuffer.append(DeviceProfile.getVersionCode()).append("_");
        RandomToken tokenA = new RandomToken(64, random);
        String uniqueId = idBuffer.append(tokenA.toString(32)).toString();
        RandomToken tokenB = new RandomToken(64, random);
        String authToken = tokenB.toString(32);
        UserProfile dummyProfile = new UserProfile(uniqueId, authToken);
        dummyProfile.setEmail("fake@messenger.example");
        dummyProfile.setGender('F');
        dummyProfile.setDay(1);
        dummyProfile.setMonth(1);
        dummyProfile.setYear(1800);
        client.setUserProfile(dummyProfile);
        client.getServerConnection().createAccount(dummyProfile);
        return dummyProfile;
    }

    /**
     * Records the avatar URL on the account. The shared own-avatar image is replaced only when
     * none has a URL yet or the account is on the NATIVE network, and in that case the new image
     * is shown.
     */
    private void updateOwnAvatar(Account account, String avatarUrl) {
        account.setAvatarUrl(avatarUrl);
        ImageCache cache = client.getImageCache();
        ContactInfo currentRequest = cache.getOwnAvatar();
        if (avatarUrl != null && (!currentRequest.hasUrl() || Network.NATIVE.equals(account.getNetwork()))) {
            ContactInfo newRequest = cache.setOwnAvatar(avatarUrl);
            client.getActionHandler().showOwnAvatar(newRequest);
        }
    }

    /**
     * Hands all stream items buffered by handleXmlEntry to the feed repository in one call, then
     * empties the buffer so they are not added twice.
     */
    public final void onBatchEnd() {
        if (!pendingMessages.isEmpty()) {
            client.getFeedRepository().addItems(pendingMessages);
            pendingMessages.removeAllElements();
        }
    }
}
