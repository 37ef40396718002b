package gateway;

// Stand-in for the messenger service's gateway server (the JAD's AppServer and ResourceURL), for runs and tests
// on one machine. JDK only, in memory, loopback only. It speaks the client's line protocol on a socket port and
// its HTTP protocol (POST /dispatch, with long polls) on an HTTP port; the same HTTP port serves the language
// matrix and language files (/languages/3.0/, from stubs/languages) and the files users sent (/files/).
//   java -cp target/classes gateway.GatewayServer --socket 4110 --http 80 --user alice:secret --user bob:secret
// Options: --socket PORT (default 4110), --http PORT (default 80; the client's first HTTP check always uses 80),
// --user NAME:PASSWORD[:paid] (repeatable), --native NETWORK (a further native network; MESSENGER and every
// e_service of ea_login are native: each master has its account there),
// --heartbeat MS (idle-socket heartbeat, default 2000, 0 = off), --languages DIR (default stubs/languages), --quiet.

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class GatewayServer {
    /** Actions whose HTTP body the client does not read as event lines (or that have no session yet). */
    private static final java.util.Set<String> UNREAD_BODY = java.util.Set.of("check", "retrieve_file", "proxy",
            "proxy_convert", "get_contacts");
    final String host = "127.0.0.1";
    public final Store store = new Store(this);
    private final Actions actions = new Actions(this);
    private final int socketWanted, httpWanted;
    private final List<Conn> conns = new ArrayList<>();
    private ServerSocket socketServer;
    private HttpServer http;
    private volatile boolean running;
    private volatile long heartbeatMs = 2000;
    private File languages = new File("stubs/languages");
    private volatile boolean quiet;
    /** The check reply: e_status (0 fine, 1 notice, 2 notice and disconnect) with its message, and a newer client's URL. */
    public volatile String checkStatus = "0", checkMessage, updateUrl;
    /** A survey offered to every master after sign-in (request_survey), or null. */
    public volatile String surveyUrl;

    /** Port 0 picks a free port; read the real ones with socketPort() and httpPort() after start(). */
    public GatewayServer(int socketPort, int httpPort) {
        this.socketWanted = socketPort;
        this.httpWanted = httpPort;
        store.nativeNets.add("MESSENGER");   // the client's native network (Network.getServiceName())
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int socketPort = 4110, httpPort = 80;
        List<String[]> users = new ArrayList<>();
        String nativeNet = null, languages = null;
        long heartbeat = 2000;
        boolean quiet = false;
        for (int i = 0; i < args.length; i++) {
            String v = i + 1 < args.length ? args[i + 1] : "";
            switch (args[i]) {
                case "--socket": socketPort = Integer.parseInt(v); i++; break;
                case "--http": httpPort = Integer.parseInt(v); i++; break;
                case "--user": users.add(v.split(":", 3)); i++; break;
                case "--native": nativeNet = v; i++; break;
                case "--heartbeat": heartbeat = Long.parseLong(v); i++; break;
                case "--languages": languages = v; i++; break;
                case "--quiet": quiet = true; break;
                default:
                    System.err.println("usage: gateway.GatewayServer [--socket PORT] [--http PORT] [--user NAME:PASSWORD[:paid]]..."
                            + " [--native NETWORK] [--heartbeat MS] [--languages DIR] [--quiet]");
                    System.exit(2);
            }
        }
        GatewayServer g = new GatewayServer(socketPort, httpPort);
        g.setHeartbeat(heartbeat);
        g.setQuiet(quiet);
        if (languages != null) g.setLanguages(new File(languages));
        for (String[] u : users) {
            if (u.length < 2) throw new IllegalArgumentException("--user needs NAME:PASSWORD");
            g.addUser(u[0], u[1], u.length > 2 && u[2].equals("paid"));
        }
        if (nativeNet != null) g.setNativeNetwork(nativeNet);
        g.start();
        System.out.println("gateway stand-in: socket " + g.host + ":" + g.socketPort() + ", http " + g.host + ":"
                + g.httpPort() + ", languages " + g.languages.getAbsolutePath());
    }

    public void addUser(String user, String password, boolean paid) {
        synchronized (store) {
            store.addMaster(user, password).paid = paid;
        }
    }

    public void setHeartbeat(long millis) {
        heartbeatMs = millis;
    }

    public void setLanguages(File dir) {
        languages = dir;
    }

    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    public void setNativeNetwork(String net) {
        synchronized (store) {
            store.nativeNets.add(net.toUpperCase());
        }
    }

    public void start() throws IOException {
        InetAddress lo = InetAddress.getByName(host);
        socketServer = new ServerSocket(socketWanted, 50, lo);
        http = HttpServer.create(new InetSocketAddress(lo, httpWanted), 50);
        http.createContext("/dispatch", this::dispatch);
        http.createContext("/languages/3.0/", this::language);
        http.createContext("/files/", this::file);
        http.createContext("/", ex -> send(ex, 404, "text/plain", "not found\n".getBytes()));
        http.setExecutor(Executors.newCachedThreadPool(daemons("gateway-http")));
        http.start();
        running = true;
        daemons("gateway-socket").newThread(this::acceptLoop).start();
        daemons("gateway-timer").newThread(this::timerLoop).start();
    }

    public void stop() {
        running = false;
        try {
            socketServer.close();
        } catch (IOException e) {
            // closing anyway
        }
        http.stop(0);
        synchronized (store) {
            for (Conn c : new ArrayList<>(conns)) c.close();
        }
    }

    public int socketPort() {
        return socketServer.getLocalPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    void log(String line) {
        if (!quiet) System.out.println("gateway: " + line);
    }

    private static java.util.concurrent.ThreadFactory daemons(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    // ----------------------------------------------------------------- socket transport

    /** One client socket. Writes happen with the Store's monitor held, so lines never interleave. */
    static final class Conn {
        final Socket socket;
        final OutputStream out;
        Store.Session session;
        /** Heartbeats go to every socket from its accept on, except one whose last request was check. */
        boolean busy, active = true;
        long lastWrite = System.currentTimeMillis();

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        boolean writeLine(String line) {
            return write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
        }

        boolean write(byte[] data) {
            try {
                out.write(data);
                out.flush();
                lastWrite = System.currentTimeMillis();
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already gone
            }
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket sock = socketServer.accept();
                Conn c = new Conn(sock);
                synchronized (store) {
                    conns.add(c);
                }
                daemons("gateway-conn").newThread(() -> serve(c)).start();
            } catch (IOException e) {
                if (running) log("accept failed: " + e);
            }
        }
    }

    /** Reads LF-terminated request lines "key=value;key=value;...;" and answers each with one '#' line. */
    private void serve(Conn c) {
        try (InputStream in = new BufferedInputStream(c.socket.getInputStream())) {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                if (b != '\n') {
                    if (line.size() < 64 << 20) line.write(b);
                    continue;
                }
                String text = line.toString(StandardCharsets.ISO_8859_1).trim();
                line.reset();
                if (!text.isEmpty()) answer(c, parse(text, ';'));
            }
        } catch (IOException e) {
            // the client closed the socket
        } finally {
            synchronized (store) {
                conns.remove(c);
                if (c.session != null && c.session.conn == c) {
                    c.session.conn = null;
                    c.session.lastActive = System.currentTimeMillis();
                }
                c.session = null;
            }
            c.close();
        }
    }

    private void answer(Conn c, Map<String, String> q) {
        synchronized (store) {
            c.busy = true;
            Actions.Reply r;
            try {
                r = actions.handle(q, c, cookieSid(q.get("Cookie")));
            } catch (RuntimeException e) {
                e.printStackTrace();
                r = new Actions.Reply().ko("Server error");
            }
            // a socket the client opens again sends nothing for 7 s (recover) and needs heartbeats meanwhile
            c.active = !"check".equals(q.get("e_action"));
            StringBuilder b = new StringBuilder("#");
            for (Map.Entry<String, String> f : r.fields.entrySet()) {
                b.append(f.getKey()).append('=').append(enc(f.getValue())).append(';');
            }
            if (r.cookie != null) b.append("set-cookie=").append(enc(r.cookie)).append(';');
            if (r.binary != null) b.append("e_length=").append(r.binary.length).append(';');
            byte[] head = b.append('\n').toString().getBytes(StandardCharsets.ISO_8859_1);
            if (r.binary != null) {
                head = Arrays.copyOf(head, head.length + r.binary.length);
                System.arraycopy(r.binary, 0, head, head.length - r.binary.length, r.binary.length);
            }
            c.write(head);
            c.busy = false;
            if (c.session != null) store.flush(c.session);
        }
    }

    /** Heartbeat line 21 on idle sockets (a no-op event for the client) and session expiry. */
    private void timerLoop() {
        while (running) {
            try {
                Thread.sleep(heartbeatMs > 0 ? Math.min(500, heartbeatMs) : 1000);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.currentTimeMillis();
            synchronized (store) {
                for (Conn c : new ArrayList<>(conns)) {
                    if (heartbeatMs <= 0 || !c.active || now - c.lastWrite < heartbeatMs) continue;
                    Store.Session s = c.session;
                    long cursor = s == null ? 0 : Math.max(s.written, s.ack);
                    c.writeLine("21:" + (cursor > 0 ? cursor : "") + ":" + (s != null ? s.account() : "") + ":MASTER:");
                }
                for (Store.Session s : new ArrayList<>(store.bySid.values())) {
                    if (s.conn == null && now - s.lastActive > (s.alive ? 180000 : 600000)) {
                        store.endSession(s, null);
                        store.bySid.remove(s.sid);
                        store.byHash.remove(s.hash);
                    }
                }
            }
        }
    }

    // ----------------------------------------------------------------- HTTP transport and resources

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).trim();
            if (!body.isEmpty() && body.indexOf('=') < 0) {
                // send_file with progress: the whole form body arrives base64-encoded (%2B for '+', %3D padding)
                body = new String(lenientBase64(body.replace("%2B", "+").replace("%3D", "=")), StandardCharsets.ISO_8859_1);
            }
            Map<String, String> q = parse(body, '&');
            String sid = cookieSid(ex.getRequestHeaders().getFirst("Cookie"));
            String path = ex.getRequestURI().getRawPath();
            if (sid == null && path.indexOf(';') >= 0) sid = cookieSid(path.substring(path.indexOf(';') + 1));
            if (sid == null) sid = q.get("sid");
            String action = q.get("e_action");
            Actions.Reply r;
            StringBuilder events = new StringBuilder();
            synchronized (store) {
                long start = store.currentSeq();
                r = actions.handle(q, null, sid);
                Store.Session s = r.session;
                boolean poll = "poll".equals(action) && "OK".equals(r.fields.get("e_result"));
                if (s != null && r.binary == null && !UNREAD_BODY.contains(String.valueOf(action))) {
                    long until = System.currentTimeMillis() + Math.min(Math.max(0, parseLong(q.get("e_timeout"))), 30000);
                    while (poll && s.alive && s.queue.isEmpty() && System.currentTimeMillis() < until) {
                        try {
                            store.wait(Math.max(1, until - System.currentTimeMillis()));
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    // A reply carries the lines queued before the request; lines it caused go with the next poll,
                    // because the client reads the body before it handles the result.
                    for (Object[] e : s.queue) {
                        if (poll || (Long) e[0] <= start) events.append((String) e[1]).append('\n');
                    }
                }
            }
            Headers h = ex.getResponseHeaders();
            for (Map.Entry<String, String> f : r.fields.entrySet()) h.set(f.getKey(), ascii(f.getValue()));
            if (r.cookie != null) h.add("Set-Cookie", r.cookie + "; Path=/");
            h.set("Cache-Control", "no-store");
            if (r.binary != null) send(ex, 200, "application/octet-stream", r.binary);
            else send(ex, 200, "text/plain; charset=UTF-8", events.toString().getBytes(StandardCharsets.ISO_8859_1));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        }
    }

    /** GET /languages/3.0/matrix.php (built from the files held) and /languages/3.0/xx_YY.txt. */
    private void language(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getRawPath().substring("/languages/3.0/".length());
        if (name.indexOf(';') >= 0) name = name.substring(0, name.indexOf(';'));
        if (name.equals("matrix.php")) {
            StringBuilder b = new StringBuilder("Languages held by the gateway stand-in\n**start**\n");
            String[] files = languages.list((d, n) -> n.matches("[a-z][a-z]_[A-Z][A-Z]\\.txt"));
            Arrays.sort(files == null ? new String[0] : files);
            for (String f : files == null ? new String[0] : files) {
                b.append(languageName(new File(languages, f))).append(" = ").append(f, 0, 5).append('\n');
            }
            send(ex, 200, "text/plain; charset=UTF-8", b.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        File f = new File(languages, name);
        if (name.matches("[a-z][a-z]_[A-Z][A-Z]\\.txt") && f.isFile()) {
            send(ex, 200, "text/plain; charset=UTF-8", Files.readAllBytes(f.toPath()));
        } else {
            send(ex, 404, "text/plain", "no such language\n".getBytes());
        }
    }

    /** The display name from a language file's "name: ..." header line (before **start**). */
    private static String languageName(File f) throws IOException {
        for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (l.startsWith("name:")) return l.substring(5).trim().replace('_', ' ');
            if (l.contains("**start**")) break;
        }
        return f.getName().substring(0, 5).replace('_', ' ');
    }

    private void file(HttpExchange ex) throws IOException {
        byte[] data;
        synchronized (store) {
            data = store.fetch(ex.getRequestURI().getRawPath());
        }
        if (data == null) send(ex, 404, "text/plain", "no such file\n".getBytes());
        else send(ex, 200, isPng(data) ? "image/png" : "image/jpeg", data);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);   // always a Content-Length
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ----------------------------------------------------------------- encodings

    /** Percent-encodes the UTF-8 bytes of s, leaving only [A-Za-z0-9._~-] as they are. */
    static String enc(String s) {
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes(StandardCharsets.UTF_8)) {
            int c = x & 0xff;
            if (c < 128 && (Character.isLetterOrDigit(c) || ".-_~".indexOf(c) >= 0)) b.append((char) c);
            else b.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
        }
        return b.toString();
    }

    /** Decodes %XX and '+'; the bytes are read as UTF-8, or as ISO-8859-1 when they are not valid UTF-8. */
    static String dec(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                out.write(' ');
            } else if (c == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c < 256) {
                out.write(c);
            } else {
                out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            }
        }
        byte[] bytes = out.toByteArray();
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    /** Splits "k=v<sep>k=v<sep>..." and decodes names and values. */
    static Map<String, String> parse(String text, char separator) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String part : text.split(String.valueOf(separator))) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(dec(part.substring(0, eq)), dec(part.substring(eq + 1)));
        }
        return q;
    }

    private static String cookieSid(String cookies) {
        if (cookies == null) return null;
        for (String c : cookies.split(";")) {
            String t = c.trim();
            if (t.toLowerCase().startsWith("sid=")) return t.substring(4);
        }
        return null;
    }

    private static String ascii(String v) {
        StringBuilder b = new StringBuilder();
        for (char c : v.toCharArray()) b.append(c >= 32 && c < 127 ? c : '?');
        return b.toString();
    }

    private static long parseLong(String s) {
        try {
            return s == null ? 5000 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 5000;
        }
    }

    /**
     * Decodes standard base64 and the client's own form, where every group is written whole and the '='
     * padding marks are appended after it (so they count bytes to drop, not missing characters).
     */
    static byte[] lenientBase64(String value) {
        String s = value.trim().replace(' ', '+');
        int pad = 0;
        while (s.endsWith("=")) {
            s = s.substring(0, s.length() - 1);
            pad++;
        }
        s = s.replaceAll("[^A-Za-z0-9+/]", "");
        try {
            if (pad > 0 && s.length() % 4 == 0) {
                byte[] b = Base64.getDecoder().decode(s);
                return Arrays.copyOf(b, Math.max(0, b.length - pad));
            }
            if (s.length() % 4 == 1) s = s.substring(0, s.length() - 1);
            while (s.length() % 4 != 0) s += "=";
            return Base64.getDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    static boolean isPng(byte[] data) {
        return data.length > 4 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
    }

    /** Scales an image down to fit width x height (0 = any) and encodes it as png or jpeg; others pass through. */
    static byte[] convert(byte[] data, int width, int height, String format) {
        try {
            BufferedImage in = ImageIO.read(new ByteArrayInputStream(data));
            if (in == null) return data;
            boolean png = format != null && format.toLowerCase().contains("png");
            double f = 1.0;
            if (width > 0) f = Math.min(f, (double) width / in.getWidth());
            if (height > 0) f = Math.min(f, (double) height / in.getHeight());
            if (f >= 1.0 && png == isPng(data)) return data;
            int w = Math.max(1, (int) Math.round(in.getWidth() * f)), h = Math.max(1, (int) Math.round(in.getHeight() * f));
            BufferedImage out = new BufferedImage(w, h, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(in, 0, 0, w, h, Color.WHITE, null);
            g.dispose();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(out, png ? "png" : "jpg", bytes);
            return bytes.toByteArray();
        } catch (IOException | RuntimeException e) {
            return data;
        }
    }

    /** The stand-in banner: a blank white PNG of the requested size. */
    static byte[] blankPng(int width, int height) {
        BufferedImage img = new BufferedImage(Math.max(1, Math.min(width, 1024)), Math.max(1, Math.min(height, 1024)),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
