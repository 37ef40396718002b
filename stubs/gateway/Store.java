package gateway;

// Stand-in for the messenger service's gateway server: its in-memory state. Master accounts, IM network
// identities hosted as local namespaces (one per network name and user), sessions with their ordered event
// queues, rooms, stored files and feed posts. Every method runs under the Store's monitor.

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Store {
    public static final String MASTER = "MASTER";
    /** Presence code shown for signed-off, hidden or blocking users. */
    public static final String OFFLINE = "FLN";

    public static final class Master {
        public final String user;
        public String password, email = "", phoneUuid, profile, targetId, picture;
        public boolean newsletter, paid;
        public Session session;

        Master(String user, String password) {
            this.user = user;
            this.password = password;
        }
    }

    /** One account on one IM network; the contact list, authorizations and offline messages live here. */
    public static final class Identity {
        public final String net, user;
        public String password, nick, status = "NLN", message = "", dp;
        public Master owner;
        public boolean signin = true, feedOn;
        public int feedLimit = 20;
        public final Map<String, String> groups = new LinkedHashMap<>();      // id -> name
        public final Map<String, String[]> contacts = new LinkedHashMap<>();  // key -> {user, group id}
        public final Set<String> allowed = new HashSet<>();                   // may see my presence
        public final Set<String> blocked = new HashSet<>();
        public final Map<String, String> pending = new LinkedHashMap<>();     // asked to add me: key -> user
        public final List<String[]> offline = new ArrayList<>();              // {from, msg, time}
        public Session session;
        public String hash;

        Identity(String net, String user, String password) {
            this.net = net;
            this.user = user;
            this.password = password;
            this.nick = user;
        }

        public String key() {
            return user.toLowerCase();
        }

        public boolean online() {
            return session != null && session.alive;
        }
    }

    public static final class Session {
        public final String sid, hash;
        public final Master master;          // null for a per-network login without a master account
        public final Map<String, Identity> ids = new LinkedHashMap<>();   // network hash -> identity
        public boolean alive = true;
        public String endReason, phoneUuid;
        GatewayServer.Conn conn;              // socket transport, null for HTTP
        long lastActive = System.currentTimeMillis(), ack, written;
        final List<Object[]> queue = new ArrayList<>();                  // {Long seq, String line}

        Session(String sid, String hash, Master master) {
            this.sid = sid;
            this.hash = hash;
            this.master = master;
        }

        public String account() {
            return master != null ? master.user : "";
        }

        /** Lines not yet acknowledged by the client's cursor (e_time). */
        public List<String> pendingLines() {
            List<String> out = new ArrayList<>();
            for (Object[] e : queue) out.add((String) e[1]);
            return out;
        }
    }

    public static final class Room {
        public final String net, id;
        public final Set<Identity> members = new LinkedHashSet<>(), invited = new LinkedHashSet<>();

        Room(String net, String id) {
            this.net = net;
            this.id = id;
        }
    }

    public static final class Blob {
        public final String id, name;
        public final byte[] data;

        Blob(String id, String name, byte[] data) {
            this.id = id;
            this.name = name;
            this.data = data;
        }
    }

    public static final class Post {
        public final String id;
        public final long num, date;
        public final Identity author;
        public final String type, body, url;
        public final Set<String> likes = new LinkedHashSet<>();
        public final List<Object[]> comments = new ArrayList<>();       // {Identity, String body, Long date}

        Post(long num, Identity author, String type, String body, String url) {
            this.num = num;
            this.id = "p" + num;
            this.date = System.currentTimeMillis();
            this.author = author;
            this.type = type;
            this.body = body;
            this.url = url;
        }
    }

    public final Map<String, Master> masters = new LinkedHashMap<>();
    public final Map<String, Identity> identities = new LinkedHashMap<>();
    public final Map<String, Session> bySid = new LinkedHashMap<>(), byHash = new LinkedHashMap<>();
    public final Map<String, Room> rooms = new LinkedHashMap<>();
    public final Map<String, Blob> blobs = new LinkedHashMap<>();
    public final List<Post> posts = new ArrayList<>();
    /** Native network names: the e_service values master logins have used. */
    public final Set<String> nativeNets = new LinkedHashSet<>();
    private final GatewayServer server;
    private long seq = System.currentTimeMillis(), counter;

    Store(GatewayServer server) {
        this.server = server;
    }

    // ----------------------------------------------------------------- accounts and identities

    public Master master(String user) {
        return user == null ? null : masters.get(user.toLowerCase());
    }

    public Master addMaster(String user, String password) {
        Master m = new Master(user, password);
        masters.put(user.toLowerCase(), m);
        return m;
    }

    /** Finds an identity; a master's identity on a native network is created on first use. */
    public Identity identity(String net, String user) {
        if (net == null || user == null) return null;
        net = net.toUpperCase();
        Identity id = identities.get(net + "/" + user.toLowerCase());
        Master m;
        if (id == null && nativeNets.contains(net) && (m = master(user)) != null) {
            id = register(net, m.user, m.password);
            id.owner = m;
        }
        return id;
    }

    public Identity register(String net, String user, String password) {
        Identity id = new Identity(net.toUpperCase(), user, password);
        identities.put(id.net + "/" + user.toLowerCase(), id);
        return id;
    }

    public List<Identity> owned(Master m) {
        List<Identity> out = new ArrayList<>();
        for (Identity id : identities.values()) {
            if (id.owner == m) out.add(id);
        }
        return out;
    }

    String token(int len) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        java.util.Random r = new java.security.SecureRandom();
        for (int i = 0; i < len; i++) b.append(chars.charAt(r.nextInt(chars.length())));
        return b.toString();
    }

    long nextNumber() {
        return ++counter;
    }

    // ----------------------------------------------------------------- sessions and event queues

    public Session newSession(Master master) {
        Session s = new Session(token(20), token(32), master);
        bySid.put(s.sid, s);
        byHash.put(s.hash, s);
        if (master != null) master.session = s;
        return s;
    }

    /** Finds a session by its master hash or by the hash of one of its network identities. */
    Session sessionByHash(String hash) {
        if (hash == null) return null;
        Session s = byHash.get(hash);
        if (s != null) return s;
        for (Session x : bySid.values()) {
            if (x.ids.containsKey(hash)) return x;
        }
        return null;
    }

    /** Signs off every identity of the session; with a reason the session stays findable (kicked). */
    public void endSession(Session s, String reason) {
        if (!s.alive) return;
        for (Identity id : new ArrayList<>(s.ids.values())) signOff(id);
        s.alive = false;
        s.endReason = reason;
        if (s.master != null && s.master.session == s) s.master.session = null;
        if (reason == null) {
            bySid.remove(s.sid);
            byHash.remove(s.hash);
        }
        if (s.conn != null) {
            flush(s);
            s.conn.session = null;
            s.conn = null;
        }
        notifyAll();
    }

    long currentSeq() {
        return seq;
    }

    /** Queues one event line "code:seq:account:NETWORK:k=v;...;" and pushes it on a socket session. */
    public void push(Session s, int code, String account, String net, String... kv) {
        long now = System.currentTimeMillis();
        seq = Math.max(seq + 1, now);
        StringBuilder b = new StringBuilder();
        b.append(code).append(':').append(seq).append(':').append(account).append(':').append(net).append(':');
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] != null) b.append(kv[i]).append('=').append(GatewayServer.enc(kv[i + 1])).append(';');
        }
        s.queue.add(new Object[] {seq, b.toString()});
        flush(s);
        notifyAll();
    }

    public void toId(Identity id, int code, String... kv) {
        if (id.online()) push(id.session, code, id.user, id.net, kv);
    }

    public void toMaster(Session s, int code, String... kv) {
        push(s, code, s.account(), MASTER, kv);
    }

    /** Drops the lines the client has confirmed with its cursor. */
    void ack(Session s, long time) {
        if (time <= s.ack) return;
        s.ack = time;
        s.queue.removeIf(e -> (Long) e[0] <= time);
    }

    /** Writes unsent lines to the session's socket (not while that socket is still answering a request). */
    void flush(Session s) {
        GatewayServer.Conn c = s.conn;
        if (c == null || c.busy) return;
        for (Object[] e : s.queue) {
            long q = (Long) e[0];
            if (q <= s.written || q <= s.ack) continue;
            if (!c.writeLine((String) e[1])) {
                if (s.conn == c) s.conn = null;
                c.session = null;
                return;
            }
            s.written = q;
        }
    }

    void bind(Session s, GatewayServer.Conn c) {
        if (s.conn == c) return;
        if (s.conn != null) s.conn.session = null;
        if (c != null && c.session != null && c.session.conn == c) c.session.conn = null;
        s.conn = c;
        if (c != null) c.session = s;
        s.written = s.ack;     // a new socket gets every line not yet acknowledged
    }

    // ----------------------------------------------------------------- presence and contact lists

    static boolean hiddenCode(String status) {
        return status == null || status.isEmpty() || status.equals(OFFLINE) || status.equals("HDN")
                || status.equalsIgnoreCase("OFFLINE") || status.equalsIgnoreCase("OFF");
    }

    /** The presence of t as the viewer may see it. */
    public String visible(Identity t, Identity viewer) {
        if (!t.online() || hiddenCode(t.status)) return OFFLINE;
        if (viewer != null && (t.blocked.contains(viewer.key()) || !t.allowed.contains(viewer.key()))) return OFFLINE;
        return t.status;
    }

    String[] contactLine(Identity t, Identity viewer, String action) {
        String[] group = viewer.contacts.get(t.key());
        boolean sees = t.allowed.contains(viewer.key()) && !t.blocked.contains(viewer.key());
        return new String[] {"action", action, "user", t.user, "screen", t.nick, "status", visible(t, viewer),
                "cs", sees ? t.message : "", "dp", sees ? t.dp : null,
                "group", group != null && !group[1].isEmpty() ? group[1] : null,
                "blocked", viewer.blocked.contains(t.key()) ? "true" : "false"};
    }

    /** Pushes t's presence, nickname, status message and picture to the contacts who have t, and to t. */
    public void broadcast(Identity t) {
        for (Identity v : identities.values()) {
            if (v != t && v.net.equals(t.net) && v.online() && v.contacts.containsKey(t.key())) {
                toId(v, 2, contactLine(t, v, "update"));
            }
        }
        selfUpdate(t);
    }

    void selfUpdate(Identity t) {
        toId(t, 2, "action", "update", "user", t.user, "screen", t.nick, "status", t.status, "cs", t.message,
                "dp", t.dp);
    }

    /** Pushes t's view to a single viewer that has t in its list. */
    void refresh(Identity t, Identity viewer) {
        if (viewer.online() && viewer.contacts.containsKey(t.key())) toId(viewer, 2, contactLine(t, viewer, "update"));
    }

    /** Signs an identity in on a session: hash, online, groups, contacts, requests, offline messages. */
    public void signIn(Session s, Identity id, String status) {
        if (id.session != null && id.session != s) signOff(id);
        if (id.session != s) {
            id.hash = token(24);
            id.session = s;
            s.ids.put(id.hash, id);
        }
        if (status != null && !status.isEmpty()) id.status = status;
        toId(id, 20, "hash", id.hash);
        toId(id, 0);
        for (Map.Entry<String, String> g : id.groups.entrySet()) {
            toId(id, 13, "action", "add", "id", g.getKey(), "name", g.getValue());
        }
        for (String k : id.contacts.keySet()) {
            Identity c = identities.get(id.net + "/" + k);
            if (c != null) toId(id, 2, contactLine(c, id, "add"));
        }
        for (String user : id.pending.values()) {
            Identity c = identity(id.net, user);
            toId(id, 2, "action", "new", "user", user, "screen", c != null ? c.nick : user);
        }
        for (String[] m : id.offline) toId(id, 18, "from", m[0], "msg", m[1], "time", m[2]);
        id.offline.clear();
        broadcast(id);
    }

    public void signOff(Identity id) {
        Session s = id.session;
        if (s == null) return;
        for (Room r : new ArrayList<>(rooms.values())) {
            if (r.members.contains(id)) leaveRoom(r, id);
        }
        s.ids.remove(id.hash);
        id.session = null;
        id.hash = null;
        id.feedOn = false;
        broadcast(id);
    }

    /** A one-to-one message, kept for the next sign-in when the receiver is offline. */
    public void deliver(Identity from, Identity to, String msg) {
        if (to.blocked.contains(from.key())) return;
        if (to.online()) {
            toId(to, 3, "from", from.user, "msg", msg);
        } else {
            to.offline.add(new String[] {from.user, msg, String.valueOf(System.currentTimeMillis())});
        }
    }

    // ----------------------------------------------------------------- rooms

    public Room room(String net, String id, boolean create) {
        String k = net + "/" + id;
        Room r = rooms.get(k);
        if (r == null && create) rooms.put(k, r = new Room(net, id));
        return r;
    }

    void roomEvent(Room r, Identity who, String action) {
        for (Identity m : r.members) {
            if (m != who) toId(m, 10, "user", who.user, "original", who.nick, "room", r.id, "action", action);
        }
    }

    public void joinRoom(Room r, Identity who) {
        r.invited.remove(who);
        if (!r.members.add(who)) return;
        roomEvent(r, who, "joined");
        for (Identity m : r.members) {
            if (m != who) toId(who, 10, "user", m.user, "original", m.nick, "room", r.id, "action", "joined");
        }
    }

    public void leaveRoom(Room r, Identity who) {
        if (r.members.remove(who)) roomEvent(r, who, "left");
        if (r.members.isEmpty()) rooms.remove(r.net + "/" + r.id);
    }

    // ----------------------------------------------------------------- files

    public Blob addBlob(String name, byte[] data) {
        Blob b = new Blob("f" + nextNumber(), name, data);
        blobs.put(b.id, b);
        return b;
    }

    public String url(Blob b) {
        return "http://" + server.host + ":" + server.httpPort() + "/files/" + b.id + "/" + b.name;
    }

    /** Finds a stored file by its URL, or the picture behind a ".../<user>/picture" URL. */
    public byte[] fetch(String url) {
        if (url == null) return null;
        int f = url.indexOf("/files/");
        if (f >= 0) {
            String rest = url.substring(f + 7);
            int slash = rest.indexOf('/');
            Blob b = blobs.get(slash >= 0 ? rest.substring(0, slash) : rest);
            return b == null ? null : b.data;
        }
        if (url.endsWith("/picture")) {
            String head = url.substring(0, url.length() - 8);
            String user = head.substring(head.lastIndexOf('/') + 1);
            for (Identity id : identities.values()) {
                if (id.user.equalsIgnoreCase(user) && id.dp != null) return fetch(id.dp);
            }
        }
        return null;
    }

    // ----------------------------------------------------------------- feed

    public Post post(String id) {
        for (Post p : posts) {
            if (p.id.equals(id)) return p;
        }
        return null;
    }

    /** True when the viewer's feed shows posts by the author. */
    boolean reads(Identity viewer, Identity author) {
        if (viewer == author) return true;
        return viewer.net.equals(author.net) && viewer.contacts.containsKey(author.key())
                && author.allowed.contains(viewer.key()) && !author.blocked.contains(viewer.key());
    }

    /** Sends a post (again, after a like or comment) to every online reader whose feed is on. */
    public void spread(Post p) {
        for (Identity v : identities.values()) {
            if (v.online() && v.feedOn && reads(v, p.author)) sendEntry(p, v);
        }
    }

    /** Sends the newest posts a viewer may read, up to its limit, oldest first. */
    public void sendFeed(Identity v) {
        List<Post> mine = new ArrayList<>();
        for (int i = posts.size() - 1; i >= 0 && mine.size() < v.feedLimit; i--) {
            if (reads(v, posts.get(i).author)) mine.add(0, posts.get(i));
        }
        for (Post p : mine) sendEntry(p, v);
    }

    void sendEntry(Post p, Identity v) {
        toId(v, 27, "type", "xml", "content", entryXml(p, v), "from", p.author.user);
    }

    static String entryXml(Post p, Identity v) {
        StringBuilder b = new StringBuilder("<entry>");
        el(b, "id", p.id);
        el(b, "date", String.valueOf(p.date));
        el(b, "type", p.type);
        el(b, "body", p.body);
        b.append("<from>");
        el(b, "id", p.author.user);     // the author's user id on the network: the client finds the contact by it
        el(b, "name", p.author.nick);
        el(b, "type", p.author == v ? "me" : "user");
        b.append("</from>");
        if (p.url != null) {
            b.append("<link>");
            el(b, "url", p.url);
            el(b, "title", p.body);
            el(b, "thumbnail", p.url);
            b.append("</link>");
        }
        el(b, "likes_count", String.valueOf(p.likes.size()));
        el(b, "comments_count", String.valueOf(p.comments.size()));
        el(b, "user_likes", String.valueOf(p.likes.contains(v.net + "/" + v.key())));
        if (!p.comments.isEmpty()) {
            b.append("<comments>");
            for (Object[] c : p.comments) {
                b.append("<comment>");
                el(b, "body", (String) c[1]);
                el(b, "date", String.valueOf(c[2]));
                b.append("<from>");
                el(b, "name", ((Identity) c[0]).nick);
                b.append("</from></comment>");
            }
            b.append("</comments>");
        }
        return b.append("</entry>").toString();
    }

    private static void el(StringBuilder b, String name, String text) {
        b.append('<').append(name).append('>');
        String t = text == null ? "" : text;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c == '&') b.append("&amp;");
            else if (c == '<') b.append("&lt;");
            else if (c == '>') b.append("&gt;");
            else b.append(c);
        }
        b.append("</").append(name).append('>');
    }
}
