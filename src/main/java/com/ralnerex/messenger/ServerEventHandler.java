package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import unnamed.Base64Util;
import unnamed.ActionHandler;
import unnamed.Account;
import unnamed.Contact;
import unnamed.DeviceProfile;
import unnamed.DownloadListener;
import unnamed.DropDownItem;
import unnamed.Form2;
import unnamed.Group;
import unnamed.LifestreamGroupItem;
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

public final class ServerEventHandler implements ViewCallbacks {
    private final MessengerMainScreen chatUi;
    private final LifestreamGroupItem contactManager;
    private final Vector accounts;
    private final PopupManager alertManager;
    private final ActionHandler displayTarget;
    private final UiLayoutManager strings;
    private final Vector proxyListeners;
    private final Vector fileListeners;
    private final Vector pendingMessages;
    private final AppContext client;
    private final String[] encodings = { "UTF-8", "utf-8", "UTF8", "utf8" };

    public ServerEventHandler(AppContext clientRef) {
        this.client = clientRef;
        this.chatUi = clientRef.o();
        this.contactManager = clientRef.E();
        this.accounts = clientRef.u();
        this.displayTarget = clientRef.t();
        this.alertManager = this.chatUi.M();
        this.strings = UiLayoutManager.a();
        this.proxyListeners = new Vector();
        this.fileListeners = new Vector();
        this.pendingMessages = new Vector();
    }

    public final void onNotice(String message, boolean disconnect) {
        synchronized (AppContext.y()) {
            if (disconnect) {
                disconnectAll();
                alertManager.b(new Notification("updatemessage", strings.a("%TXT_ALERT%"), message, "warning", 0, displayTarget, null));
            } else {
                alertManager.b(new Notification("updatemessage", strings.a("%TXT_ALERT%"), message, "warning", 2, displayTarget, null));
            }
        }
    }

    public final void onSessionChanged(Account account, boolean socketBad) {
        int sessionState = account.h();
        if (sessionState == 0) {
            return;
        }
        synchronized (AppContext.y()) {
            if (client.r().C()) {
                client.N().a(account);
            }
            if (chatUi.H() != null) {
                boolean continueScanning = false;
                while (!continueScanning) {
                    continueScanning = true;
                    Enumeration forms = chatUi.H().B().elements();
                    while (forms.hasMoreElements()) {
                        Form2 form = (Form2) forms.nextElement();
                        Object target = form.a_();
                        if (target instanceof ChatRoom) {
                            ChatRoom room = (ChatRoom) target;
                            if (room.e() == account) {
                                chatUi.J().removeElement(room);
                                chatUi.H().c(form);
                                continueScanning = false;
                                break;
                            }
                        }
                    }
                }
                FeedManager.a().a(account);
                LifestreamGroupItem contacts = client.E();
                FeedManager feed = FeedManager.a();
                contacts.a(true);
                feed.a(true);
                Vector contactList = contacts.f();
                for (int i = 0; i < contactList.size(); i++) {
                    Contact contact = (Contact) contactList.elementAt(i);
                    if (contact.e() == account) {
                        contacts.b(contact);
                        feed.a(contact, false);
                    }
                }
                feed.c();
                client.E().a(false);
                feed.a(false);
                client.k();
            }
            if (socketBad) {
                account.a(4);
            } else {
                account.a(3);
            }
            chatUi.i();
        }
    }

    public final void onLogin(boolean firstRun) {
        synchronized (AppContext.y()) {
            if (firstRun) {
                DropDownItem languageDropdown = (DropDownItem) chatUi.a(ScreenId.f).c().f("language");
                LanguageLoader languageManager = client.A();
                Enumeration languages = languageManager.b().elements();
                while (languages.hasMoreElements()) {
                    String lang = (String) languages.nextElement();
                    languageDropdown.i().a(lang);
                }
                String currentLocale = UiLayoutManager.e().toLowerCase();
                int selectedIndex = 0;
                int index = 0;
                Enumeration localeFiles = languageManager.c().elements();
                while (localeFiles.hasMoreElements()) {
                    String file = (String) localeFiles.nextElement();
                    String normalizedFile = file.toLowerCase();
                    if (normalizedFile.indexOf(currentLocale) >= 0) {
                        selectedIndex = index;
                        break;
                    }
                    index++;
                }
                languageDropdown.c(selectedIndex);
                chatUi.a(ScreenId.f, true, new ScreenArgs());
            } else {
                chatUi.a(ScreenId.m, true);
            }
            client.a((ServerConnection) null);
        }
    }

    public final void onStart() {
        synchronized (AppContext.y()) {
            alertManager.a(true);
            Notification notice = new Notification("connectionlost", "CONNECTION_LOST", 3, displayTarget, null);
            alertManager.b(notice);
            client.p().b(true);
        }
    }

    public final void onAlert() {
        synchronized (AppContext.y()) {
            if (!client.z()) {
                Notification notice = new Notification("reconnecting", strings.a("%TXT_RECONNECT1%"), strings.a("%TXT_RECONNECT2%"), "info", 4, displayTarget, null);
                Reminder reminder = new Reminder("test", 20, displayTarget);
                reminder.b(strings.a(0));
                reminder.a(notice.v());
                notice.b(reminder);
                notice.a(notice.w());
                alertManager.b(notice);
                client.b(true);
            }
        }
    }

    public final void onLogout() {
        synchronized (AppContext.y()) {
            client.b(false);
            alertManager.a(true);
        }
    }

    public final void onLogin() {
        synchronized (AppContext.y()) {
            disconnectAll();
            ServerConnection connection = client.p();
            if (connection.k() == 1) {
                Hashtable args = connection.i();
                connection.h();
                connection.b(args);
            }
            connection.a(client.D());
            ModalDialog processing = new ModalDialog("relogged", strings.a("%TXT_RELOGGED%"), "info", displayTarget, null, alertManager);
            alertManager.b(processing);
        }
    }

    public final void onConnected() {
        synchronized (AppContext.y()) {
            chatUi.a(ScreenId.i, true);
            ServerConnection connection = client.p();
            if (connection != null) {
                connection.a(true);
                client.a((ServerConnection) null);
            }
        }
    }

    public final void onRefresh() {
        synchronized (AppContext.y()) {
            disconnectAll();
            client.a(new ServerConnection(client, 1, this));
            Vector requestList = client.C();
            Enumeration requests = requestList.elements();
            while (requests.hasMoreElements()) {
                Hashtable requestData = (Hashtable) requests.nextElement();
                client.p().b(requestData);
            }
            chatUi.i();
        }
    }

    public final void onClear() {
        Preferences settings = client.r();
        settings.a((byte) -1);
        settings.a(-1L);
        client.V();
    }

    public final void onStop() {
        synchronized (AppContext.y()) {
            chatUi.Q().d();
        }
    }

    public final void onResume() {
        synchronized (AppContext.y()) {
            chatUi.Q().e();
        }
    }

    public final void onServerResponse(int msgType, String transaction, String accountLogin, Hashtable params, boolean queuePush) {
        ServiceType service = ServiceType.b(accountLogin);
        Account account = null;
        synchronized (AppContext.y()) {
            ServerConnection connection = client.p();
            if (connection == null) {
                return;
            }
            if (msgType != 20 || service == ServiceType.e) {
                if (service != ServiceType.e) {
                    account = client.a(transaction, service);
                    if (account == null) {
                        return;
                    }
                    if (!account.k()) {
                        if (msgType == 1 && account.h() == 4) {
                            account.a(3);
                            chatUi.i();
                        }
                        return;
                    }
                } else if (msgType != 15 && msgType != 35 && msgType != 39 && !accountLogin.equals("MASTER") && msgType != 25) {
                    return;
                }
            }
        }
        switch (msgType) {
            case 0:
                synchronized (AppContext.y()) {
                    UserProfile userProfile;
                    if (accountLogin.equals("MASTER")) {
                        if (client.J() != null) {
                            client.K();
                        }
                        userProfile = client.D();
                        userProfile.a(true);
                        userProfile.e(false);
                        Preferences settings = client.r();
                        if (settings.D() == 0) {
                            settings.a(AppContext.b());
                            settings.a((byte) 0);
                        }
                        client.V();
                        client.p().b(userProfile);
                        if (settings.E() != -1 && settings.F() > 0) {
                            client.p().a(settings.F(), settings.G(), settings.H());
                        }
                        chatUi.B();
                        FeedManager.a().b(userProfile);
                        Account google = null;
                        for (int i = 0; i < this.accounts.size(); i++) {
                            Account item = (Account) this.accounts.elementAt(i);
                            if (ServiceType.d.toString().toLowerCase().equals(item.q().toLowerCase())) {
                                google = item;
                            } else if (item.f() == ServiceType.c) {
                                google = null;
                                break;
                            }
                        }
                        if (google != null) {
                            promptFacebookConnect(google, strings.a("%TXT_FBCONNECT_CONVERT%"));
                        }
                    } else {
                        account.a(true);
                        account.a(2);
                        userProfile = client.D();
                        if (userProfile == null) {
                            userProfile = createGuestProfile();
                        }
                        if (userProfile != null && account.l() != userProfile.m()) {
                            client.p().a(account, userProfile.m(), account.m());
                        }
                        if (userProfile != null && !account.s() && userProfile.f()) {
                            client.p().a(account, userProfile.m(), userProfile.d(false));
                        }
                        account.c(true);
                        ((UiEventHandler) client.t()).a(account);
                        chatUi.i();
                        client.V();
                        if (client.r().C() && account.f().j() && LifestreamManager.a().a(account)) {
                            client.p().a(account, true, LifestreamManager.a().b());
                        }
                    }
                }
                break;
            case 1:
                synchronized (AppContext.y()) {
                    boolean needsLogin = false;
                    UserProfile userProfile = client.D();
                    String errorReason;

                    errorReason = (String) params.get("reason");

                    if (account != null) {
                        if (account.b() != null && account.h() == 1) {
                            needsLogin = !retryWithLowercaseNick(account);
                        } else {
                            needsLogin = true;
                        }

                        if (needsLogin) {
                            onSessionChanged(account, false);
                            ((UiEventHandler) client.t()).b(account);
                            String body;
                            if ((userProfile == null || !userProfile.e()) && account.equals(client.S())) {
                                client.d(account);
                                if (userProfile != null) {
                                    client.p().c(account);
                                }
                                client.Q();
                                chatUi.a(ScreenId.t, false);
                                body = strings.a("%TXT_WR_CRED%");
                            } else {
                                body = strings.a("%TXT_DISCONNECTED%") + "\n" + strings.a("%TXT_ACCOUNT%") + ": " + account.a() + " (" + account.f().toString() + ")" + (errorReason != null ? ("\n" + errorReason) : "");
                            }
                            alertManager.b(new Notification("disconnected", strings.a("%TXT_ALERT%"), body, "warning", 0, displayTarget, account));
                        }
                    } else if (userProfile != null && !userProfile.n()) {
                        userProfile.a(false);
                        disconnectAll();
                        String body = strings.a("%TXT_DISCONNECTED%") + "\n " + ((errorReason != null) ? ("\n" + errorReason) : "");
                        alertManager.b(new Notification("disconnected", strings.a("%TXT_ALERT%"), body, "warning", 0, displayTarget, account));
                    }
                }
                break;
            case 2:
                handleContactUpdate(account, params);
                break;
            case 3:
                handleIncomingMessage(account, params, true);
                break;
            case 4:
                synchronized (AppContext.y()) {
                    handleAwayMode(account, params);
                }
                break;
            case 5:
                synchronized (AppContext.y()) {
                    boolean needsLogin = false;

                    if (account.b() != null && account.h() == 1) {
                        needsLogin = lowercaseNick(account) != null;
                    }

                    if (!needsLogin) {
                        String body = "Error: " + ((String) params.get("error")) + "\n" + strings.a("%TXT_ACCOUNT%") + ": " + account.a() + " (" + account.f().toString() + ")";
                        ((UiEventHandler) client.t()).a(account, body);
                    }
                }
                break;
            case 10:
                synchronized (AppContext.y()) {
                    handleRoomPresence(account, params);
                }
                break;
            case 12:
                synchronized (AppContext.y()) {
                    handleNudge(account, params);
                }
                break;
            case 13:
                synchronized (AppContext.y()) {
                    handleGroupAdd(account, params);
                }
                break;
            case 14:
                synchronized (AppContext.y()) {
                    handleFileOffer(account, params);
                }
                break;
            case 15:
                synchronized (AppContext.y()) {
                    handleSystemMessage(params);
                }
                break;
            case 16:
                synchronized (AppContext.y()) {
                    handleStatusMessage(account, params);
                }
                break;
            case 17:
                synchronized (AppContext.y()) {
                    handleInvitation(account, params);
                }
                break;
            case 18:
                synchronized (AppContext.y()) {
                    handleIncomingMessage(account, params, false);
                }
                break;
            case 19:
                synchronized (AppContext.y()) {
                    handleAccountInfo(params);
                }
                break;
            case 20:
                synchronized (AppContext.y()) {
                    if (accountLogin.equals("MASTER")) {
                        break;
                    }
                    handleServiceLogin(service, transaction, params);
                    return;
                }
            case 22:
                synchronized (AppContext.y()) {
                    handleRename(params);
                }
                break;
            case 23:
                synchronized (AppContext.y()) {
                    handleServiceStatus(params);
                }
                break;
            case 24:
                synchronized (AppContext.y()) {
                    handleLoginResult(params);
                }
                break;
            case 25:
                synchronized (AppContext.y()) {
                    handleTargetId(params);
                }
                break;
            case 27:
                handleXmlEntry(account, params, queuePush);
                return;
            case 32:
                synchronized (AppContext.y()) {
                    handleLastSeen(account, params);
                }
                break;
            case 35:
                handleBanner(params);
                return;
            case 39:
                synchronized (AppContext.y()) {
                    handleOAuthStatus(account, params);
                }
                break;
        }
    }

    private void handleXmlEntry(Account account, Hashtable params, boolean accumulate) {
        String xmlContent = (String) params.get("content");
        String sender = (String) params.get("from");
        String type = (String) params.get("type");

        if (xmlContent != null && "xml".equals(type)) {
            InputStreamReader xmlReader = null;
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
            XmlElement rootElement = XmlParser.a(xmlReader);
            try {
                if (xmlReader != null) {
                    xmlReader.close();
                }
            } catch (IOException e) {
            }
            if (rootElement != null && "entry".equals(rootElement.e())) {
                Hashtable streamData = Credentials.a(rootElement);
                String messageId = (String) streamData.get("id");
                long messageDate = Long.parseLong((String) streamData.get("date"));
                Contact sourceContact = null;
                if (sender != null) {
                    sourceContact = this.contactManager.a(sender, account);
                }
                StreamItem newItem = new StreamItem(messageId, messageDate, sourceContact, account, streamData);
                boolean liked = "true".equals(newItem.a("user_likes"));
                newItem.a(liked);
                if (accumulate) {
                    pendingMessages.addElement(newItem);
                } else {
                    client.N().b(newItem);
                }
            }
        }
    }

    private void handleBanner(Hashtable params) {
        String status = (String) params.get("status");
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
                        client.g().a(bannerData);
                    } else if ("2".equals(bannerType)) {
                        String base64Image = (String) params.get("content_base64");
                        byte[] imageData = Base64Util.c(base64Image.getBytes());
                        client.g().a(imageData, bannerData);
                    }
                }
            } else {
                client.g().a();
            }
        } catch (Exception e) {
        } finally {
            client.g().b((String) params.get("banner_id"));
        }
    }

    private void handleLastSeen(Account account, Hashtable params) {
        String userId = (String) params.get("user");
        long lastSeenTime = Long.parseLong((String) params.get("time"));
        Contact contact = this.contactManager.a(userId, account);
        if (contact != null) {
            FeedManager.a().a(contact, lastSeenTime);
            FeedManager.a().c();
        } else {
            FeedManager.a().a(account, userId, lastSeenTime);
        }
    }

    private void handleFileOffer(Account account, Hashtable params) {
        String type = (String) params.get("type");
        if ("3".equals(type)) {
            String userId = (String) params.get("user");
            String avatarUrl = (String) params.get("file");
            if (userId != null && avatarUrl != null && avatarUrl.length() > 10) {
                if (userId.toLowerCase().equals(account.a().toLowerCase())) {
                    updateOwnAvatar(account, avatarUrl);
                } else {
                    Contact contact = this.contactManager.a(userId, account);
                    if (contact != null) {
                        contact.b(avatarUrl);
                    }
                }
            }
        }
    }

    private void handleAccountInfo(Hashtable params) {
        String email = (String) params.get("email");
        boolean newsletterEnabled = params.get("newsletter").equals("1");
        UserProfile profile = client.D();
        if (profile != null) {
            profile.i(email);
            profile.b(newsletterEnabled);
        }
    }

    private void handleAwayMode(Account sessionInfo, Hashtable messageData) {
        String fromUser = (String) messageData.get("from");
        String modeValue = (String) messageData.get("mode");
        boolean modeOn = modeValue != null ? modeValue.equals("on") : true;
        Contact participant = this.contactManager.a(fromUser, sessionInfo);
        if (participant != null && !fromUser.toLowerCase().equals(sessionInfo.a().toLowerCase())) {
            ServiceType serviceType = sessionInfo.f();
            participant.a(!serviceType.y() ? AppContext.b() + 5000L : modeOn ? -1L : 0L);
        }
    }

    private void handleSystemMessage(Hashtable messageData) {
        Notification systemMsg = new Notification("system", this.strings.a("%TXT_ALERT%"), (String) messageData.get("message"), "warning", 0, this.displayTarget, null);
        this.alertManager.b(systemMsg);
    }

    private void handleInvitation(Account sessionInfo, Hashtable messageData) {
        messageData.put("session", sessionInfo);
        String userId = (String) messageData.get("user");
        Contact contact = this.contactManager.a(userId, sessionInfo);
        String inviteMessage = (String) messageData.get("msg");
        if (inviteMessage.equals("")) {
            inviteMessage = this.strings.a("%TXT_JOIN_CONFERENCE%");
        }
        if (contact != null) {
            userId = contact.f();
        }
        Notification invitation = new Notification("invitation", this.strings.a("%TXT_INVITATION%"), new StringBuffer().append(userId).append(":\n").append(inviteMessage).toString(), "question", 1, this.displayTarget, messageData);
        this.alertManager.b(invitation);
    }

    private void handleStatusMessage(Account transaction, Hashtable memberStatus) {
        String userId = (String) memberStatus.get("user");
        Contact contact = null;
        if (userId.toLowerCase().equals(transaction.a().toLowerCase())) {
            String userMessage = (String) memberStatus.get("msg");
            if (userMessage != null) {
                userMessage = Credentials.f(userMessage);
                transaction.k(userMessage);
                if (client.D() != null) {
                    client.D().b(userMessage, false);
                }
            }
        }
        if (userId != null) {
            contact = this.contactManager.a(userId, transaction);
            if (contact != null) {
                String userMessage = (String) memberStatus.get("msg");
                if (userMessage != null) {
                    contact.c(Credentials.f(userMessage));
                }
            }
        }
        chatUi.i();
    }

    private void handleNudge(Account sessionInfo, Hashtable messageData) {
        Form2 chatForm = null;
        String fromUser = (String) messageData.get("from");
        Contact participant = this.contactManager.a(fromUser, sessionInfo);
        String roomId = (String) messageData.get("room");
        if (!fromUser.toLowerCase().equals(sessionInfo.a().toLowerCase())) {
            if (roomId != null) {
                chatForm = chatUi.a(sessionInfo, roomId);
            }
            if (chatForm == null) {
                chatForm = chatUi.a(sessionInfo, fromUser);
            }
            if (chatForm == null) {
                chatForm = chatUi.a(roomId == null ? fromUser : roomId, sessionInfo, participant == null ? fromUser : participant.f(), true);
            }
            String nudgeText = new StringBuffer().append(participant == null ? fromUser : participant.f()).append(" ").append(this.strings.a("%TXT_SENTNUDGE%")).toString();
            chatUi.a(chatForm, nudgeText, null, false);
            if (chatForm != this.chatUi.H().i() || !((Displayable) client.n()).isShown()) {
                chatForm.c(true);
            }
            SoundPlayer.a().a(1);
            SoundPlayer.a().b();
        }
    }

    private void handleRoomPresence(Account sessionInfo, Hashtable messageData) {
        String userId = (String) messageData.get("user");
        Contact participant = this.contactManager.a(userId, sessionInfo);
        String display = (String) messageData.get("original");
        String roomId = (String) messageData.get("room");
        if (!userId.toLowerCase().equals(sessionInfo.a().toLowerCase())) {
            boolean active = false;
            if (display == null) {
                display = userId;
            }
            Form2 chatForm = null;
            if (roomId != null) {
                chatForm = chatUi.a(sessionInfo, roomId);
            }
            if (chatForm == null) {
                chatForm = chatUi.a(roomId == null ? display : roomId, sessionInfo, participant == null ? display : participant.f(), true);
            }
            ChatRoom room = (ChatRoom) chatForm.a_();
            MessageComposer composer = chatUi.I();
            if (composer.b() != null) {
                active |= composer.b().b().equals(participant == null ? display : participant.b());
            } else if (composer.a() != null) {
                active |= composer.a().equals(room.a() == null ? room.b() : room.a());
            }
            String action = (String) messageData.get("action");
            String statusText = null;
            if (action.equals("joined")) {
                if (room.a(userId, roomId)) {
                    statusText = new StringBuffer().append(participant == null ? userId : participant.f()).append(" ").append(this.strings.a("%TXT_JOINEDROOM%")).toString();
                }
            } else if (action.equals("left")) {
                statusText = new StringBuffer().append(participant == null ? userId : participant.f()).append(" ").append(this.strings.a("%TXT_LEFTROOM%")).toString();
                room.a((String) messageData.get("user"));
            }
            if (active) {
                composer.a(sessionInfo, null, room.a() == null ? room.b() : room.a());
            }
            if (statusText != null) {
                chatUi.a(room.d(), statusText, null, false);
            }
            chatUi.H().b(chatForm);
        }
    }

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
            Group group = sessionInfo.i(groupId);
            if (group == null) {
                group = new Group(groupId, groupName);
                sessionInfo.a(group);
            }
        }
    }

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

            if (userId == null || userId.toLowerCase().equals(account.a().toLowerCase())) {
                synchronized (AppContext.y()) {
                    account.l((String) params.get("screen"));
                    PresenceStatus presence = PresenceStatus.a((String) params.get("status"));

                    if (presence == PresenceStatus.h && "true".equals(params.get("bi"))) {
                        presence = PresenceStatus.i;
                    }

                    account.a(presence);
                    String statusMessage = (String) params.get("cs");
                    if (statusMessage == null) {
                        statusMessage = "";
                    } else {
                        account.k(statusMessage);
                    }

                    if (account.n() != null && account.n().length() > 0) {
                        if (account.f().C()) {
                            client.o().P().c(account);

                            if (client.r().C()) {
                                LifestreamManager.a().c(account);
                            }
                        }
                        client.T();
                    }

                    UserProfile selfProfile = client.D();
                    if (selfProfile != null && account.f().a(presence) && account.s()) {
                        selfProfile.b(statusMessage, false);
                    }

                    String profilePic = (String) params.get("dp");
                    if (profilePic != null && profilePic.length() > 10) {
                        updateOwnAvatar(account, profilePic);
                    }
                }
            }

            if (userId != null) {
                Contact contact = this.contactManager.a(userId, account);
                if (contact != null) {
                    PresenceStatus oldStatus = contact.j();
                    applyContactData(contact, params);
                    ((UiEventHandler) client.t()).a(contact, oldStatus, account);
                }
            }
        } else if ("add".equals(operation)) {
            Contact newContact = client.E().a((String) params.get("user"), account);
            if (newContact == null) {
                newContact = new Contact(account, (String) params.get("user"));
                applyContactData(newContact, params);
            }
        } else if ("del".equals(operation)) {
            String userId = (String) params.get("user");
            synchronized (AppContext.y()) {
                Contact contactToRemove = client.E().a(userId, account);
                if (contactToRemove != null) {
                    client.a(contactToRemove);
                }
            }
        } else {
            if ("new".equals(operation)) {
                Contact contact = new Contact(account, (String) params.get("user"));
                contact.a((String) params.get("screen"));
                Notification request = new Notification(
                        "new",
                        this.strings.a("%TXT_NEW_USER%"),
                        contact.b() + " " + this.strings.a("%TXT_USERREQUEST%"),
                        "question",
                        1,
                        this.displayTarget,
                        contact);
                synchronized (AppContext.y()) {
                    this.alertManager.b(request);
                }
            }
        }
    }

    private void handleIncomingMessage(Account transaction, Hashtable messageData, boolean deliveredNow) {
        String sender = (String) messageData.get("from");
        String room = null;
        boolean newChat = false;
        String userId = transaction.a();
        int atIndex1 = sender.indexOf('@');
        int atIndex2 = userId.indexOf('@');
        // Compare sender with own login, ignoring a domain part present on only one side
        boolean fromOther = false;
        if (atIndex1 * atIndex2 >= 0) {
            fromOther = !sender.toLowerCase().equals(userId.toLowerCase());
        } else if (atIndex1 > 0) {
            fromOther = !sender.substring(0, atIndex1).toLowerCase().equals(userId.toLowerCase());
        } else {
            fromOther = !sender.toLowerCase().equals(userId.substring(0, atIndex2).toLowerCase());
        }
        if (fromOther) {
            Contact contact = contactManager.a(sender, transaction);
            if (contact != null || !transaction.f().i() || !client.r().A()) {
                room = (String) messageData.get("room");
                Form2 chatForm = null;
                if (room != null) {
                    chatForm = chatUi.a(transaction, room);
                }
                if (chatForm == null) {
                    chatForm = chatUi.a(transaction, sender);
                }
                if (chatForm == null) {
                    newChat = true;
                    room = (room == null) ? sender : room;
                    chatForm = chatUi.a(room, transaction, contact == null ? sender : contact.f(), false);
                }
                Object source = (contact == null) ? sender : contact;
                if (!deliveredNow) {
                    long messageDate = Long.parseLong((String) messageData.get("time"));
                    chatUi.a(chatForm, messageData.get("msg"), source, messageDate, newChat);
                } else {
                    chatUi.a(chatForm, messageData.get("msg"), source, newChat);
                }
                if (chatForm != this.chatUi.H().i() || !((Displayable) client.n()).isShown()) {
                    SoundPlayer.a().a(0);
                    SoundPlayer.a().b();
                    chatForm.c(true);
                    if (contact != null) {
                        chatForm.P().addElement(contact);
                        contact.c(true);
                    }
                }
                if (contact != null) {
                    contact.a(0L);
                }
            }
        }
    }

    private static String lowercaseNick(Account account) {
        if (account == null) {
            return null;
        }

        StringBuffer normalized = new StringBuffer(account.b());
        if (normalized.length() > 0) {
            char first = normalized.charAt(0);
            if (Character.isUpperCase(first)) {
                normalized.setCharAt(0, Character.toLowerCase(first));
                return normalized.toString();
            }
        }

        return null;
    }

    private boolean retryWithLowercaseNick(Account account) {
        String modifiedNick = lowercaseNick(account);

        if (modifiedNick != null) {
            account.b(modifiedNick);

            UserProfile userProfile = client.D();
            if (userProfile != null) {
                client.p().a(account, client.D(), null);
                client.p().a(account, client.D().m());
            } else {
                int retryDelay = account.f().c();
                if (retryDelay > 0) {
                    try {
                        Thread.sleep(retryDelay);
                    } catch (InterruptedException e) {
                    }
                }

                client.Q();
                client.e(account);
            }

            return true;
        }

        return false;
    }

    private void applyContactData(Contact contact, Hashtable params) {
        String nick = (String) params.get("screen");
        if (nick != null) {
            contact.a(nick);
        }

        String blockStatus = (String) params.get("blocked");
        if (blockStatus != null) {
            contact.a(blockStatus.equals("true"));
        }

        String statusValue = (String) params.get("status");
        if (statusValue != null) {
            PresenceStatus presence = PresenceStatus.a(statusValue);
            if (presence == PresenceStatus.h && "true".equals(params.get("bi"))) {
                presence = PresenceStatus.i;
            }

            contact.a(presence);
        } else if (contact.j() == null) {
            contact.a(PresenceStatus.g);
        }

        String statusMessage = (String) params.get("cs");
        if (statusMessage != null) {
            contact.c(statusMessage);
        }

        String profileUrl = (String) params.get("dp");
        if (profileUrl != null && profileUrl.length() > 10) {
            contact.b(profileUrl);
        }

        String groupName = (String) params.get("group");
        if (groupName != null) {
            Group target = contact.e().i(groupName);
            contact.a(target);
        }

        if (contact.o() == null) {
            // Fall back to the unnamed group, creating it when missing
            if (groupName == null || groupName.length() != 0) {
                contact.a(contact.e().i(""));
            }

            if (contact.o() == null) {
                String title = this.strings.a("%TXT_OCON%");
                Group targetGroup = new Group("", title);
                contact.e().a(targetGroup);
                contact.a(targetGroup);
            }
        }

        synchronized (AppContext.y()) {
            contactManager.a(contact);
            FeedManager.a().b(contact);
        }
    }

    private void disconnectAll() {
        Enumeration accountEnum = this.accounts.elements();
        while (accountEnum.hasMoreElements()) {
            Account account = (Account) accountEnum.nextElement();
            onSessionChanged(account, false);
        }
    }

    private void handleLoginResult(Hashtable params) {
        String outcome = (String) params.get("status");
        outcome = outcome.toUpperCase();
        String type = (String) params.get("operation");

        if (outcome.equals("FAIL")) {
            String errorMessage = (String) params.get("msg");

            if (!type.equals("create") && type.equals("add_login")) {
                ((UiEventHandler) client.t()).a(null, errorMessage);
            }
        } else if (outcome.equals("OK")) {
            if (type.equals("remove_login")) {
                String username = (String) params.get("user");
                String serviceType = (String) params.get("service");
                ServiceType service = ServiceType.b(serviceType);

                Account accountToRemove = client.a(username, service);
                if (accountToRemove != null) {
                    client.d(accountToRemove);
                }
            } else if (type.equals("add_login")) {
                String username = (String) params.get("user");
                String serviceType = (String) params.get("service");
                ServiceType service = ServiceType.b(serviceType);

                Account existingAccount = client.a(username, service);
                if (existingAccount == null) {
                    Account newAccount = new Account(service, username);
                    newAccount.a(0);
                    client.c(newAccount);
                }
            }
        }
    }

    public final void onLoginFailed(String reason) {
        if (client.p() != null) {
            client.p().f();
        }
        client.a((UserProfile) null);
        if (reason != null && reason.toUpperCase().equals("KO_MASTER_EXISTS")) {
            createGuestProfile();
            return;
        }
        ((UiEventHandler) client.t()).a(true);
    }

    public final void onSendFailed(String error) {
        if (!AppContext.a().j()) {
            synchronized (AppContext.y()) {
                Notification failure = new Notification("sendingerror", strings.a("%TXT_SEND_FAILED%"), new StringBuffer().append(strings.a("%TXT_SEND_FAILED%")).append(":").append(error).toString(), "warning", 3, displayTarget, null);
                alertManager.b(failure);
                Contact recipient = client.M();
                client.p().a(recipient, new StringBuffer().append(recipient.e().n()).append(": ").append(error).toString());
            }
        }
    }

    public final void onSendFinished() {
        finishSend(false);
    }

    public final void onSendCancelled() {
        finishSend(true);
    }

    private void finishSend(boolean cancelled) {
        if (!AppContext.a().j()) {
            synchronized (AppContext.y()) {
                client.U();
                if (cancelled) {
                    Contact recipient = client.M();
                    client.p().a(recipient, new StringBuffer().append(recipient.e().n()).append(": ").append(strings.a("%TXT_SEND_CANCEL%")).toString());
                }
            }
        }
    }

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
                ServiceType service = ServiceType.b(serviceName);
                Account target = account == null ? client.a(userId, service) : account;
                if (target != null && target.h() == 2) {
                    promptFacebookConnect(target, strings.a("%TXT_FBCONNECT_EXP_PERM%"));
                }
                return;
            }
            default:
                synchronized (AppContext.y()) {
                    alertManager.b(new Notification("oauth_error", strings.a("%TXT_T_OAUTH%"), strings.a("%TXT_OAUTH_FAILED%"), "warning", 0, displayTarget, null));
                }
                return;
        }
    }

    private void handleTargetId(Hashtable params) {
        String targetId = (String) params.get("targetid");
        String ageText = "0";
        String gender = "";
        if (Credentials.h(targetId)) {
            int genderIndex = targetId.indexOf("1:");
            if (genderIndex != -1) {
                gender = targetId.substring(genderIndex + 2, targetId.indexOf(";", genderIndex));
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
            if (age > 0 && age < 100) {
                Preferences settings = client.r();
                settings.g(age);
                settings.g(gender);
                settings.a((byte) -1);
                settings.a(-1L);
                client.V();
            }
        }
    }

    private void handleServiceLogin(ServiceType service, String userId, Hashtable params) {
        Account account = client.a(userId, service);
        boolean created = account == null;
        if (created) {
            Account known = client.b(service.toString(), userId);
            account = known == null ? new Account(service, userId) : known;
            client.c(account);
        }
        if (account != null) {
            account.a(1);
            account.c(true);
            account.j((String) params.get("hash"));
            if (created) {
                client.t();
            }
        }
    }

    private void handleServiceStatus(Hashtable params) {
        String serviceName = (String) params.get("service");
        String userId = (String) params.get("user");
        ServiceType service = ServiceType.b(serviceName);
        Account account = client.a(userId, service);
        if (account == null || !account.q().toLowerCase().equals(serviceName.toLowerCase())) {
            account = new Account(service, userId);
            account.a(0);
            if (service == ServiceType.e) {
                account.m(serviceName);
            }
            client.c(account);
        }
        account.b(params.get("signin").equals("true"));
        account.a(params.get("valid").equals("true"));
    }

    private void handleRename(Hashtable params) {
        String userId = (String) params.get("user");
        String newUserId = (String) params.get("newuser");
        String serviceName = (String) params.get("service");
        ServiceType service = ServiceType.b(serviceName);
        Account account;
        if (service != ServiceType.e && userId != null && newUserId != null
                && (account = client.a(userId, service)) != null) {
            account.a(newUserId);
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

    public final void onData(byte[] data, Hashtable headers) {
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
            client.g().a(data, headers);
            return;
        }

        if (targets != null) {
            for (int i = 0; i < targets.length; i++) {
                DownloadListener listener = targets[i];
                listener.a(data, targetUrl);
            }
        }
    }

    public final void onUpdate(Hashtable params) {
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
            synchronized (AppContext.y()) {
                for (int i = 0; i < targets.length; i++) {
                    DownloadListener listener = targets[i];
                    listener.a(resourceUrl);
                }
            }
        }
    }

    public final void onWarning(String message) {
        synchronized (AppContext.y()) {
            Notification warning = new Notification("invalidbuddy", strings.a("%TXT_T_NOTADDBUDDY%"), message != null ? message : strings.a("%TXT_INVALIDENTRY%"), "warning", 0, displayTarget, null);
            alertManager.b(warning);
        }
    }

    public final void onMessage(String text) {
        if (text != null && text.length() != 0) {
            ModalDialog toast = new ModalDialog("dyk", text, "info", this.displayTarget, null, this.alertManager);
            toast.c(5000);
            toast.j(true);
            synchronized (AppContext.y()) {
                this.alertManager.b(toast);
            }
        }
    }

    public final void onInfo(String message) {
        synchronized (AppContext.y()) {
            client.c(message);
        }
    }

    private void promptFacebookConnect(Account fbAccount, String message) {
        this.alertManager.a(true);
        Notification prompt;
        prompt = new Notification("fbConnectRequired", this.strings.a("%TXT_FBCONNECT_TITLE%"), "`ifacebook`+`iebuddy_icon`", "facebook", 1, this.displayTarget, fbAccount);

        prompt.a(fbAccount);
        TextItem head = prompt.B();
        head.a(prompt.w());
        head.d(true);
        String headText = null;
        if (fbAccount.f() == ServiceType.c) {
            if (fbAccount.n() != null && fbAccount.n().length() > 0) {
                headText = new StringBuffer().append(fbAccount.n()).append(" (").append(fbAccount.a()).append(")").toString();
            } else {
                headText = fbAccount.a();
            }
        } else if (ServiceType.d.toString().toLowerCase().equals(fbAccount.q().toLowerCase())) {
            headText = fbAccount.a();
        }
        if (headText != null) {
            TextItem headItem = new TextItem("", headText, this.displayTarget);
            headItem.u(1);
            prompt.b(headItem);
        }
        TextItem body = new TextItem("", message, this.displayTarget);
        prompt.b(body);
        this.alertManager.b(prompt);
    }

    private UserProfile createGuestProfile() {
        Random random = new Random();
        StringBuffer idBuffer = new StringBuffer("J2ME");
        AppContext.a();
        idBuffer.append(DeviceProfile.i()).append("_");
        RandomToken tokenA = new RandomToken(64, random);
        String uniqueId = idBuffer.append(tokenA.a(32)).toString();
        RandomToken tokenB = new RandomToken(64, random);
        String authToken = tokenB.a(32);
        UserProfile dummyProfile = new UserProfile(uniqueId, authToken);
        dummyProfile.i("fake@messenger.example");
        dummyProfile.a('F');
        dummyProfile.a(1);
        dummyProfile.b(1);
        dummyProfile.c(1800);
        client.a(dummyProfile);
        client.p().c(dummyProfile);
        return dummyProfile;
    }

    private void updateOwnAvatar(Account account, String avatarUrl) {
        account.n(avatarUrl);
        ImageCache cache = client.O();
        ImageRequest currentRequest = cache.b();
        if (avatarUrl != null && (!currentRequest.a() || ServiceType.c.equals(account.f()))) {
            ImageRequest newRequest = cache.b(avatarUrl);
            ((UiEventHandler) client.t()).a(newRequest);
        }
    }

    public final void onRetry() {
        if (!pendingMessages.isEmpty()) {
            client.N().a(pendingMessages);
            pendingMessages.removeAllElements();
        }
    }
}
