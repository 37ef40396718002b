/*
 * Handles one client request at a time, in three stages that the order of the two switches and the
 * NETWORK_ACTIONS check enforce. The first stage finds the caller's session from the socket
 * connection, then the sid cookie, then e_hash. It rebinds a live session to the current socket,
 * or unbinds it when the request came over HTTP, and acknowledges the client's e_time cursor.
 * Sign-in, session and ping-type actions run even for a dead or missing session; any other action
 * on a dead session gets KO with that session's end reason. Master-level actions come next, and
 * the remaining actions run for the caller's account on one network, chosen by e_hash or else by
 * e_network. Every path fills a Reply with the result fields, the raw bytes for downloads, a
 * cookie and the session.
 */
package gateway;

// Stand-in for the messenger service's gateway server: one handler for each e_action the client sends.
// A handler reads the request fields, changes the Store and queues event lines for the sessions concerned;
// it returns the result fields (HTTP headers or the socket '#' line) and, for downloads, the raw bytes.

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import gateway.Store.Identity;
import gateway.Store.Master;
import gateway.Store.Post;
import gateway.Store.Room;
import gateway.Store.Session;

final class Actions {

    static final class Reply {
        final Map<String, String> fields = new LinkedHashMap<>();
        byte[] binary;
        String cookie;
        Session session;

        Reply ok() {
            fields.put("e_result", "OK");
            return this;
        }

        Reply ko(String error) {
            fields.put("e_result", "KO");
            if (error != null) fields.put("e_error", error);
            return this;
        }

        Reply put(String key, String value) {
            if (value != null) fields.put(key, value);
            return this;
        }
    }

    private static final Set<String> NETWORK_ACTIONS = Set.of("status", "screen", "send_message", "typing", "buzz",
            "leave", "invite_contact", "accept_invitation", "decline_invitation", "send_message_room", "buzz_room",
            "typing_room", "leave_room", "add_contact", "accept_contact", "delete_contact", "block_contact",
            "unblock_contact", "request_picture", "send_file", "enable_lifestream", "update_stream", "post_message",
            "post_image", "like", "comment");
    /** The "did you know" tips, handed out in turn. */
    private static final String[] TIPS = { "Press 8 on the status bar to change your status.",
            "Press a digit on a text field to start typing.", "Quick texts answer a chat in two keys." };
    private final GatewayServer server;
    private final Store store;

    Actions(GatewayServer server) {
        this.server = server;
        this.store = server.store;
    }

    private static String up(String s) {
        return s == null ? null : s.toUpperCase();
    }

    private static long num(String s, long dflt) {
        try {
            return s == null ? dflt : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static String or(String s, String dflt) {
        return s == null ? dflt : s;
    }

    /** Runs one request; called with the Store's monitor held. conn is null for HTTP. */
    Reply handle(Map<String, String> q, GatewayServer.Conn conn, String sid) {
        String a = or(q.get("e_action"), "");
        Reply r = new Reply();
        Session s = conn != null ? conn.session : null;
        if (s == null && sid != null) s = store.bySid.get(sid);
        if (s == null) s = store.sessionByHash(q.get("e_hash"));
        if (s != null && s.alive && !a.equals("check")) {
            if (conn != null) store.bind(s, conn);
            else if (s.conn != null) store.bind(s, null);   // the client fell back from the socket to HTTP
        }
        r.session = s;
        if (s != null) {
            s.lastActive = System.currentTimeMillis();
            long t = num(q.get("e_time"), 0);
            if (t > 0) store.ack(s, t);
        }
        if (!a.equals("ping") && !a.equals("poll")) {
            server.log((conn != null ? "socket " : "http ") + a + " " + or(q.get("e_user"), "")
                    + (s != null ? " [" + s.account() + "]" : ""));
        }
        boolean signIn = a.equals("check") || a.equals("handshake") || a.equals("ping") || a.equals("ea_login")
                || a.equals("ea_create") || a.equals("login") || a.equals("recover") || a.equals("logout");
        if (s != null && !s.alive && !signIn) return r.ko(s.endReason);

        switch (a) {
            case "check":
                r.ok().put("e_status", server.checkStatus).put("e_error", server.checkMessage)
                        .put("e_updateavailable", "" + (server.updateUrl != null)).put("e_update", server.updateUrl)
                        .put("e_port", "" + server.socketPort());
                return r.put("e_server", conn != null ? server.host : server.host + ":" + server.httpPort());
            case "handshake":
            case "ping":
            case "feature_log":
                return r.ok();
            case "poll":
                return s == null || !s.alive ? r.ko(s == null ? "Session expired" : s.endReason) : r.ok();
            case "ea_login":
                return eaLogin(q, conn, r);
            case "ea_create":
                return eaCreate(q, conn, r);
            case "login":
                return networkLogin(q, conn, r, s);
            case "recover":
                return recover(q, conn, r);
            case "logout":
                return logout(q, r, s);
            default:
                break;
        }
        if (s == null) return r.ko("Not signed in");
        Master m = s.master;
        switch (a) {
            case "ea_add_login":
            case "ea_update_login":
            case "ea_remove_login":
            case "ea_login_network":
                return m == null ? r.ko("Not signed in") : accounts(a, q, r, s, m);
            case "ea_get_profile":
                if (m != null) {
                    store.toMaster(s, 19, "email", m.email, "newsletter", m.newsletter ? "1" : "0");
                    if (m.targetId != null) store.toMaster(s, 25, "targetid", m.targetId);
                }
                return r.ok();
            case "save_profile":
                if (m != null) m.profile = q.get("e_profile");
                return r.ok();
            case "targeting":
                if (m != null) {
                    m.targetId = "1:" + ("F".equalsIgnoreCase(q.get("e_gender")) ? 1 : 0) + ";2:" + num(q.get("e_age"), 0) + ";";
                }
                return r.ok();
            case "request_survey":
                return r.ok().put("e_enabled", "" + (server.surveyUrl != null)).put("e_url", server.surveyUrl)
                        .put("e_name", "survey");
            case "request_dyk":
                return r.ok().put("e_dyk", TIPS[(int) (store.nextNumber() % TIPS.length)]);
            case "network_support": {
                Set<String> nets = new LinkedHashSet<>(store.nativeNets);
                for (Identity id : store.identities.values()) nets.add(id.net);
                return r.ok().put("e_networks", String.join(",", nets));
            }
            case "get_banner":
                return banner(q, r, s);
            case "status":
                if (!"MASTER".equals(up(q.get("e_network")))) break;
                for (Identity id : new ArrayList<>(s.ids.values())) setStatus(id, q.get("e_status"), q.get("e_message"));
                return r.ok();
            case "set_picture":
                return setPicture(q, r, s);
            case "retrieve_file":
            case "proxy":
            case "proxy_convert":
                return download(a, q, r);
            default:
                break;
        }
        if (!NETWORK_ACTIONS.contains(a)) return r.ko("UNKNOWN_ACTION");
        Identity me = s.ids.get(q.get("e_hash"));
        if (me == null) {
            for (Identity id : s.ids.values()) {
                if (id.net.equals(up(q.get("e_network")))) me = id;
            }
        }
        if (me == null) return r.ko("Account not signed in");
        return network(a, q, r, me);
    }

    // ----------------------------------------------------------------- master sign-in

    private Reply eaLogin(Map<String, String> q, GatewayServer.Conn conn, Reply r) {
        Master m = store.master(q.get("e_user"));
        if (m == null || !m.password.equals(q.get("e_password"))) {
            return r.ko("Wrong user name or password").put("e_code", "MASTER_INVALID");
        }
        if (q.get("e_service") != null && !q.get("e_service").isEmpty()) store.nativeNets.add(up(q.get("e_service")));
        return startSession(q, conn, r, m, up(q.get("e_service")));
    }

    private Reply eaCreate(Map<String, String> q, GatewayServer.Conn conn, Reply r) {
        String user = or(q.get("e_user"), "").trim(), password = or(q.get("e_password"), "");
        if (user.isEmpty() || password.isEmpty() || user.indexOf(':') >= 0 || user.indexOf(';') >= 0) {
            return r.ko("INVALID_USER");
        }
        if (store.master(user) != null) return r.ko("MASTER_EXISTS");
        Master m = store.addMaster(user, password);
        m.email = or(q.get("e_email"), "");
        m.newsletter = "true".equals(q.get("e_newsletter"));
        // made from a per-network login (the client's guest profile): the accounts of that session become the new user's
        if (r.session != null && r.session.master == null) {
            for (Identity id : r.session.ids.values()) if (id.owner == null) id.owner = m;
        }
        return startSession(q, conn, r, m, store.nativeNets.isEmpty() ? null : store.nativeNets.iterator().next());
    }

    /** A new session for the master: result, then 0 MASTER, then 23 (and sign-in) for every linked account. */
    private Reply startSession(Map<String, String> q, GatewayServer.Conn conn, Reply r, Master m, String nativeNet) {
        String uuid = q.get("e_phone_uuid");
        Session old = m.session;
        if (old != null && old.alive) {
            boolean same = old == r.session || (conn != null && old.conn == conn) || (uuid != null && uuid.equals(old.phoneUuid));
            if (!same) store.toMaster(old, 1, "reason", "Signed in from another device");
            store.endSession(old, same ? null : "Signed in from another device");
        }
        if (r.session != null && r.session.alive) store.endSession(r.session, null);
        Session s = store.newSession(m);
        s.phoneUuid = uuid != null ? uuid : "P" + store.token(24);
        if (m.phoneUuid == null) m.phoneUuid = s.phoneUuid;
        if (conn != null) store.bind(s, conn);
        r.session = s;
        r.cookie = "sid=" + s.sid;
        r.ok().put("e_hash", s.hash).put("e_time", "" + store.currentSeq()).put("e_paid", "" + m.paid)
                .put("e_phone_uuid", s.phoneUuid);
        List<Identity> ids = new ArrayList<>();
        Identity own = nativeNet == null ? null : store.identity(nativeNet, m.user);
        if (own != null && own.owner == null) own.owner = m;
        if (own != null && own.owner == m) ids.add(own);
        for (Identity id : store.owned(m)) {
            if (id != own) ids.add(id);
        }
        String status = or(q.get("e_status"), "NLN");
        // the linked accounts come before "0 MASTER", whose handler looks through them (and shows the main screen)
        for (Identity id : ids) store.toMaster(s, 23, "service", id.net, "user", id.user, "signin", "" + id.signin, "valid", "true");
        store.toMaster(s, 0);
        for (Identity id : ids) {
            if (id.signin) store.signIn(s, id, status);
        }
        return r;
    }

    /** The per-network sign-in used without a master account. */
    private Reply networkLogin(Map<String, String> q, GatewayServer.Conn conn, Reply r, Session s) {
        String net = up(q.get("e_network")), user = q.get("e_user"), password = or(q.get("e_password"), "");
        if (net == null || user == null || user.isEmpty()) return r.ko("Missing user");
        Identity id = store.identity(net, user);
        if (id == null) id = store.register(net, user, password);
        else if (!Objects.equals(id.password, password)) return r.ko("Wrong user name or password");
        if (s == null || !s.alive) {
            s = store.newSession(null);
            s.phoneUuid = q.get("e_phone_uuid");
            if (conn != null) store.bind(s, conn);
            r.cookie = "sid=" + s.sid;
        }
        r.session = s;
        r.ok().put("e_hash", s.hash).put("e_time", "" + store.currentSeq());
        store.signIn(s, id, q.get("e_status"));
        return r;
    }

    private Reply recover(Map<String, String> q, GatewayServer.Conn conn, Reply r) {
        Session t = store.sessionByHash(q.get("e_hash"));
        if (t == null && r.session != null) t = r.session;
        if (t == null || !t.alive || t.master == null || !t.master.user.equalsIgnoreCase(or(q.get("e_user"), ""))
                || !t.master.password.equals(q.get("e_password"))) {
            return r.ko("Session not found");
        }
        if (conn != null) store.bind(t, conn);
        long time = num(q.get("e_time"), 0);
        if (time > 0) store.ack(t, time);
        t.written = t.ack;      // the socket resends every line after the client's cursor
        r.session = t;
        return r.ok();
    }

    private Reply logout(Map<String, String> q, Reply r, Session s) {
        if ("MASTER".equals(up(q.get("e_network"))) || q.get("e_network") == null) {
            if (s != null) store.endSession(s, null);
            r.cookie = "sid=deleted";
            return r.ok();
        }
        Identity id = s == null ? null : s.ids.get(q.get("e_hash"));
        if (id != null) store.signOff(id);
        return r.ok();
    }

    // ----------------------------------------------------------------- linked network accounts

    private Reply accounts(String a, Map<String, String> q, Reply r, Session s, Master m) {
        String net = up(q.get("e_service")), user = or(q.get("e_user"), "").trim(), password = q.get("e_password");
        String op = a.substring(3);
        if (net == null || user.isEmpty()) return r.ko("Missing account");
        Identity id = store.identity(net, user);
        if (a.equals("ea_login_network")) {
            if (id == null || id.owner != m) return r.ko("Unknown account");
            id.signin = true;
            store.signIn(s, id, q.get("e_status"));
            return r.ok();
        }
        if (a.equals("ea_remove_login")) {
            if (id != null && id.owner == m) {
                store.signOff(id);
                id.owner = null;
            }
            store.toMaster(s, 24, "status", "OK", "operation", op, "user", user, "service", net);
            return r.ok();
        }
        String error = null;
        if (a.equals("ea_add_login")) {
            if (id == null) {
                id = store.register(net, user, or(password, ""));
            } else if (id.owner != null && id.owner != m) {
                error = "This account is linked to another user";
            } else if (!Objects.equals(id.password, password)) {
                error = "Wrong password for " + user;
            }
            if (error == null && q.get("e_initial") != null) id.status = q.get("e_initial");
        } else {
            String newUser = q.get("e_newuser");
            if (id == null || id.owner != m) {
                error = "Unknown account";
            } else if (newUser != null && !newUser.trim().isEmpty() && !newUser.trim().equalsIgnoreCase(user)) {
                Identity n = store.identity(net, newUser.trim());
                if (n != null && n.owner != null && n.owner != m) {
                    error = "This account is linked to another user";
                } else if (n != null && password != null && !Objects.equals(n.password, password)) {
                    error = "Wrong password for " + newUser;
                } else {
                    if (n == null) n = store.register(net, newUser.trim(), password != null ? password : id.password);
                    store.signOff(id);
                    id.owner = null;
                    n.signin = id.signin;
                    store.toMaster(s, 22, "user", id.user, "newuser", n.user, "service", net);
                    id = n;
                }
            } else if (password != null && !password.isEmpty()) {
                id.password = password;
            }
        }
        if (error != null) {
            store.toMaster(s, 24, "status", "FAIL", "operation", op, "msg", error, "user", user, "service", net);
            return r.ko(error);
        }
        id.owner = m;
        id.signin = !"false".equals(q.get("e_signin"));
        store.toMaster(s, 24, "status", "OK", "operation", op, "user", id.user, "service", net);
        store.toMaster(s, 23, "service", net, "user", id.user, "signin", "" + id.signin, "valid", "true");
        if (id.signin && id.session != s) store.signIn(s, id, null);
        else if (!id.signin) store.signOff(id);
        return r.ok();
    }

    // ----------------------------------------------------------------- actions of one network account

    private Reply network(String a, Map<String, String> q, Reply r, Identity me) {
        String user = q.get("e_user"), msg = or(q.get("e_message"), "");
        Identity to = user == null ? null : store.identity(me.net, user);
        Room room = q.get("e_room") == null ? null : store.room(me.net, q.get("e_room"), false);
        switch (a) {
            case "status":
                setStatus(me, q.get("e_status"), q.get("e_message"));
                return r.ok();
            case "screen":
                me.nick = or(q.get("e_screen"), me.nick);
                store.broadcast(me);
                return r.ok();
            case "send_message":
                if (to == null) store.toId(me, 5, "error", "Unknown user " + user);
                else store.deliver(me, to, msg);
                return r.ok();
            case "typing":
            case "buzz":
                if (to != null && to.online() && !to.blocked.contains(me.key())) {
                    if (a.equals("buzz")) store.toId(to, 12, "from", me.user);
                    else store.toId(to, 4, "from", me.user, "mode", q.get("e_mode"));
                }
                return r.ok();
            case "leave":
                return r.ok();
            case "invite_contact":
                room = store.room(me.net, or(q.get("e_room"), "room" + store.nextNumber()), true);
                store.joinRoom(room, me);
                if (to == null || !to.online()) {
                    store.toId(me, 5, "error", user + " is not online");
                } else {
                    room.invited.add(to);
                    store.toId(to, 17, "user", me.user, "msg", msg, "room", room.id);
                }
                return r.ok();
            case "accept_invitation":
                if (room == null) return r.ko("No such room");
                store.joinRoom(room, me);
                return r.ok();
            case "decline_invitation":
                if (room != null) {
                    room.invited.remove(me);
                    for (Identity x : room.members) store.toId(x, 3, "from", me.user, "msg", msg, "room", room.id);
                }
                return r.ok();
            case "send_message_room":
            case "buzz_room":
            case "typing_room":
                if (room == null || !room.members.contains(me)) return r.ko("Not in this room");
                for (Identity x : room.members) {
                    if (x == me) continue;
                    if (a.equals("send_message_room")) store.toId(x, 3, "from", me.user, "msg", msg, "room", room.id);
                    else if (a.equals("buzz_room")) store.toId(x, 12, "from", me.user, "room", room.id);
                    else store.toId(x, 4, "from", me.user, "room", room.id);
                }
                return r.ok();
            case "leave_room":
                if (room != null) store.leaveRoom(room, me);
                return r.ok();
            case "add_contact":
                return addContact(q, r, me, to, user);
            case "accept_contact":
                if (to == null) return r.ko("Unknown user " + user);
                me.pending.remove(to.key());
                if ("true".equals(q.get("e_add"))) {
                    me.allowed.add(to.key());
                    me.blocked.remove(to.key());
                    if (!me.contacts.containsKey(to.key())) {
                        me.contacts.put(to.key(), new String[] {to.user, ""});
                        store.toId(me, 2, store.contactLine(to, me, "add"));
                    }
                    store.refresh(me, to);
                } else if ("true".equals(q.get("e_block"))) {
                    me.blocked.add(to.key());
                }
                return r.ok();
            case "delete_contact":
                if (to == null) return r.ko("Unknown user " + user);
                me.contacts.remove(to.key());
                me.allowed.remove(to.key());
                store.toId(me, 2, "action", "del", "user", to.user);
                store.refresh(me, to);
                return r.ok();
            case "block_contact":
            case "unblock_contact":
                if (to == null) return r.ko("Unknown user " + user);
                if (a.equals("block_contact")) me.blocked.add(to.key());
                else me.blocked.remove(to.key());
                store.toId(me, 2, "action", "update", "user", to.user, "blocked", "" + a.equals("block_contact"));
                store.refresh(me, to);
                return r.ok();
            case "request_picture":
                if (to != null && to.dp != null && to.allowed.contains(me.key()) && !to.blocked.contains(me.key())) {
                    store.toId(me, 14, "type", "3", "user", to.user, "file", to.dp);
                }
                return r.ok();
            case "send_file":
                return sendFile(q, r, me, to);
            case "enable_lifestream":
                me.feedOn = "1".equals(q.get("e_enabled"));
                me.feedLimit = (int) num(q.get("e_limit"), 20);
                if (me.feedLimit <= 0) me.feedLimit = 20;     // -1: the client has no amount chosen yet
                if (me.feedOn) store.sendFeed(me);
                return r.ok();
            case "update_stream":
                store.sendFeed(me);
                return r.ok();
            case "post_message":
            case "post_image":
                return post(a, q, r, me);
            case "like":
            case "comment": {
                Post p = store.post(q.get("e_entry"));
                if (p == null) return r.ko("No such entry");
                if (a.equals("comment")) {
                    p.comments.add(new Object[] {me, or(q.get("e_comment"), ""), System.currentTimeMillis()});
                } else if ("1".equals(q.get("e_enabled"))) {
                    p.likes.add(me.net + "/" + me.key());
                } else {
                    p.likes.remove(me.net + "/" + me.key());
                }
                store.spread(p);
                return r.ok();
            }
            default:
                return r.ko("UNKNOWN_ACTION");
        }
    }

    private void setStatus(Identity id, String status, String message) {
        boolean changed = message != null && !message.equals(id.message);
        if (status != null && !status.isEmpty()) id.status = status;
        if (message != null) id.message = message;
        store.broadcast(id);
        if (!changed) return;
        for (Identity v : store.identities.values()) {
            if (v.online() && v.net.equals(id.net) && v.contacts.containsKey(id.key())
                    && id.allowed.contains(v.key()) && !id.blocked.contains(v.key())) {
                store.toId(v, 16, "user", id.user, "msg", id.message);
            }
        }
        store.toId(id, 16, "user", id.user, "msg", id.message);
    }

    private Reply addContact(Map<String, String> q, Reply r, Identity me, Identity to, String user) {
        if (to == null) return r.ko("User " + user + " was not found");
        if (to == me) return r.ko("You cannot add yourself");
        String group = or(q.get("e_group"), "").trim();
        if (!group.isEmpty() && !me.groups.containsKey(group)) {
            me.groups.put(group, group);
            store.toId(me, 13, "action", "add", "id", group, "name", group);
        }
        me.contacts.put(to.key(), new String[] {to.user, group});
        me.allowed.add(to.key());
        store.toId(me, 2, store.contactLine(to, me, "add"));
        if (!to.allowed.contains(me.key()) && !to.pending.containsKey(me.key()) && !to.blocked.contains(me.key())) {
            to.pending.put(me.key(), me.user);
            store.toId(to, 2, "action", "new", "user", me.user, "screen", me.nick);
        }
        store.refresh(me, to);
        return r.ok();
    }

    // ----------------------------------------------------------------- pictures, files, feed, banners

    private Reply sendFile(Map<String, String> q, Reply r, Identity me, Identity to) {
        byte[] data = GatewayServer.lenientBase64(or(q.get("e_data"), ""));
        long length = num(q.get("e_length"), 0);
        if (data.length == 0 || data.length < 3 * length / 4 - 3) return r.ko("FILE_TRANSFER_SIZE_MISMATCH");
        if (to == null) return r.ko("Unknown user");
        String name = or(q.get("e_file"), "image.jpg").replaceAll("[^A-Za-z0-9._-]", "_");
        store.deliver(me, to, "#file " + store.url(store.addBlob(name, data)));
        return r.ok();
    }

    private Reply setPicture(Map<String, String> q, Reply r, Session s) {
        byte[] data = GatewayServer.lenientBase64(or(q.get("e_data"), ""));
        if (data.length == 0) return r.ko("No picture");
        String url = store.url(store.addBlob(GatewayServer.isPng(data) ? "picture.png" : "picture.jpg", data));
        List<Identity> ids = s.master != null ? store.owned(s.master) : new ArrayList<>(s.ids.values());
        if (s.master != null) s.master.picture = url;
        for (Identity id : ids) {
            id.dp = url;
            store.toId(id, 14, "type", "3", "user", id.user, "file", url);
            for (Identity v : store.identities.values()) {
                if (v.online() && v.net.equals(id.net) && v.contacts.containsKey(id.key())
                        && id.allowed.contains(v.key()) && !id.blocked.contains(v.key())) {
                    store.toId(v, 14, "type", "3", "user", id.user, "file", url);
                }
            }
        }
        return r.ok();
    }

    private Reply download(String a, Map<String, String> q, Reply r) {
        byte[] data = store.fetch(q.get("e_url"));
        if (data == null) return r.ko("File not found");
        String format = or(q.get("e_format"), "");
        if (a.equals("retrieve_file")) {
            int max = (int) num(q.get("e_max"), 0);
            r.binary = max > 0 ? GatewayServer.convert(data, max, max, format) : data;
        } else if (a.equals("proxy_convert")) {
            r.binary = GatewayServer.convert(data, (int) num(q.get("e_width"), 0), (int) num(q.get("e_height"), 0), format);
        } else {
            r.binary = data;
        }
        return r.ok();
    }

    private Reply post(String a, Map<String, String> q, Reply r, Identity me) {
        Post p;
        if (a.equals("post_message")) {
            String text = or(q.get("e_message"), "").trim();
            if (text.isEmpty()) return r.ko("Empty message");
            p = new Post(store.nextNumber(), me, "txt", text, null);
        } else {
            byte[] data = GatewayServer.lenientBase64(or(q.get("e_data"), ""));
            if (data.length == 0) return r.ko("No picture");
            String url = store.url(store.addBlob(GatewayServer.isPng(data) ? "photo.png" : "photo.jpg", data));
            p = new Post(store.nextNumber(), me, "photo", or(q.get("e_description"), ""), url);
        }
        store.posts.add(p);
        store.spread(p);
        return r.ok();
    }

    private Reply banner(Map<String, String> q, Reply r, Session s) {
        if (s.master == null || s.master.paid) return r.ko("No banner");
        String id = "b" + store.nextNumber();
        byte[] png = GatewayServer.blankPng((int) num(q.get("e_width"), 1), (int) num(q.get("e_height"), 1));
        r.ok().put("e_timeout", "60000").put("e_banner_id", id);
        store.toMaster(s, 35, "status", "success", "type", "2", "banner_id", id, "link", "http://ads.example/" + id,
                "content_base64", java.util.Base64.getEncoder().encodeToString(png));
        return r;
    }
}
