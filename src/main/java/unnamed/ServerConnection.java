/*
 * Keeps one background session with a messaging server, using either HTTP POST requests polled on
 * a timer (transport mode 1) or a persistent socket that carries newline-terminated request lines
 * (mode 2). The constructor starts a thread that sends a "check" request to learn the dispatch
 * host and port, queues a handshake, and then runs a loop that takes requests off a queue, sends
 * them, and adds polls or pings when the queue is idle. Public builder methods fill Hashtables and
 * hand them to enqueue. Each request that is actually sent is also appended to a response queue,
 * so handleResponse can pair every reply with the oldest unanswered request. Event lines arrive
 * through parseIncoming, and the cookies, server time token and stored login credentials are
 * shared state that stamps later requests and rebuilds the session in recover.
 */
package unnamed;

import unnamed.Account;
import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.ChatEntry;
import com.ralnerex.messenger.Credentials;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.Preferences;
import com.ralnerex.messenger.PresenceStatus;
import com.ralnerex.messenger.UserProfile;
import com.ralnerex.messenger.UiLayoutManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * The class is Runnable only for the thread the constructor starts; run performs one
 * connect-and-serve cycle and returns once the send loop has ended.
 */
public final class ServerConnection implements Runnable {
   private static final String placeholder = null;
   /**
    * Supplies the two addresses from which the static initializer builds httpUrl and socketUrl.
    */
   private static final ServerConfig serverConfig = ServerConfig.getInstance();
   /**
    * Entry address used only by the initial check request; later traffic goes to the host and port
    * that check returns.
    */
   private static final String httpUrl;
   private static final String socketUrl;
   private final String operatorName;
   private final String userAgent;
   /**
    * Outgoing requests waiting to be sent. It is also the monitor that guards closed, serverHost
    * and serverPort, and its notifyAll calls wake the send loop and the check wait.
    */
   private final BannerQueue requestQueue;
   /**
    * Requests already written, in send order; handleResponse takes the head to learn which request
    * a reply answers.
    */
   private final BannerQueue responseQueue;
   /**
    * 1 selects HTTP POST with polling, 2 selects the persistent socket; the value is fixed for the
    * life of the object.
    */
   private final int transportMode;
   /**
    * Once true, enqueue refuses new requests and pollLoop returns as soon as the request queue is
    * empty.
    */
   private volatile boolean closed;
   /**
    * Set true only at the end of finishConnect, after the send loop has returned, whether or not
    * the check succeeded.
    */
   private volatile boolean connected;
   /**
    * True only between a successful connect and the next closeConnection or deactivate;
    * writeRequest sends nothing while it is false.
    */
   private volatile boolean ready;
   /**
    * Enables timed HTTP polling in pollLoop; it is set by onLoggedIn and is never cleared in this
    * class.
    */
   private volatile boolean loggedIn;
   private final ViewCallbacks listener;
   /**
    * Static, so every instance shares it; it maps lowercased cookie names to raw values and is
    * emptied by loginRequest.
    */
   private static final Hashtable cookies;
   /**
    * Last time token received from the server. It is copied into each request as e_time, and the
    * empty string means none is known yet.
    */
   private String serverTime;
   /**
    * Milliseconds pollLoop waits before an HTTP poll; activity resets it to 2000 and each idle
    * wait adds 5000 until it reaches at least 40000.
    */
   private int pollDelay;
   private String serverHost;
   private String serverPort;
   private String updateUrl;
   /**
    * Number of reconnect attempts since the last successful send; recover announces reconnecting
    * and queues the recovery requests only when it becomes 1.
    */
   private int retryCount;
   /**
    * These static credentials and the hash are captured at login or account creation and replayed
    * by recover to rebuild the session.
    */
   private static String loginUser;
   private static String loginPassword;
   private static String loginNetwork;
   private static String sessionHash;
   /**
    * Set when a request is queued during a retry; the next successful send then triggers
    * onRelogin.
    */
   private boolean pendingResend;
   private boolean paused;
   /**
    * -1 means no reply is being timed; otherwise it is the time a wait for a reply began, and
    * pollLoop calls recover once it is more than 20 s old.
    */
   private long lastPingTime;
   private Connection connection;
   private HttpConnection httpConnection;
   /**
    * Reader for the socket input stream; it is replaced on every connect and closed by
    * closeConnection.
    */
   private ResponseReader socketReader;
   private OutputStream outputStream;
   /**
    * Reader for the current HTTP response; it exists only while postRequest is running and is
    * cleared in its finally block.
    */
   private ResponseReader httpReader;
   private final Random random;
   /**
    * At most one typing repeater exists at a time, shared by direct and room typing; starting a
    * new one always halts the old one first.
    */
   private RefreshThread typingTimer;
   private final AppContext app;
   /**
    * Progress callback for the upload in flight. sendFile and postImage set it, and writeEncoded
    * clears it when the upload finishes or is cancelled.
    */
   private TransferListener uploadListener;
   private volatile boolean uploadCancelled;
   /**
    * Reused map that parseIncoming clears for each line; the listener receives this same instance,
    * so its contents change when the next line is parsed.
    */
   private final Hashtable eventParams;
   /**
    * Set by parseIncoming for most event codes so that the next loop pass sends a ping on the
    * socket.
    */
   private volatile boolean pingRequested;
   private volatile boolean autoReconnect = true;

   /**
    * All fields are initialised before the thread starts, because run begins on the new thread
    * immediately and may execute before the caller holds the reference. The operator name and user
    * agent are read once here.
    */
   public ServerConnection(AppContext app, int transportMode, ViewCallbacks listener) {
      super();
      this.closed = false;
      this.ready = false;
      this.loggedIn = false;
      this.retryCount = 0;
      this.pendingResend = false;
      this.paused = false;
      this.lastPingTime = -1L;
      this.eventParams = new Hashtable();
      this.pingRequested = false;
      this.transportMode = transportMode;
      this.listener = listener;
      this.app = app;
      this.requestQueue = new BannerQueue();
      this.responseQueue = new BannerQueue();
      this.operatorName = AppContext.getDevice().getOperator();
      this.userAgent = AppContext.getDevice().getDownloadUserAgent();
      this.random = new Random();
      // Starting from the empty string lets handleResponse adopt the first e_time it sees.
      this.serverTime = "";
      (new Thread(this)).start();
   }

   /**
    * Sends one request as a form-encoded POST and reads the response headers synchronously. It
    * returns true only when the server sent an e_result header, and in that case it has already
    * run handleResponse on those headers.
    */
   private boolean postRequest(Hashtable request, String url) {
      String action = (String)request.get("e_action");
      boolean isPoll = "poll".equals(action);
      // Any request other than a poll counts as user activity and resets the poll back-off to 2
      // seconds.
      if(request != null && !isPoll) {
         this.pollDelay = 2000;
      }

      Hashtable headers = new Hashtable();
      this.listener.onRequestSent();
      if(this.serverTime != null && !this.serverTime.equals("")) {
         request.put("e_time", this.serverTime);
      }

      // Each cookie is also copied into the form body as its own field, in addition to the URL
      // suffix and the Cookie header added below.
      if(!cookies.isEmpty()) {
         Enumeration cookieNames = cookies.keys();

         while(cookieNames.hasMoreElements()) {
            String name = (String)cookieNames.nextElement();
            request.put(name, cookies.get(name));
         }
      }

      StringBuffer body = new StringBuffer();
      boolean first = true;
      boolean isFileUpload;
      // Polls, file uploads and picture uploads get a longer watchdog timeout, because they can
      // legitimately keep the connection busy.
      if(!isPoll && "send_file".equals(action)) {
         isFileUpload = true;
      } else {
         isFileUpload = false;
      }

      boolean longTimeout;
      if(!isPoll && !isFileUpload && !"set_picture".equals(action)) {
         longTimeout = false;
      } else {
         longTimeout = true;
      }

      Enumeration keys = request.keys();

      // Builds name=value pairs joined by '&', in the Hashtable's enumeration order, which is not
      // fixed; for example, e_action=poll and e_time=5 become "e_action=poll&e_time=5" or the
      // reverse.
      while(keys.hasMoreElements()) {
         if(!first) {
            body.append('&');
         } else {
            first = false;
         }

         String key = (String)keys.nextElement();
         String value = null;
         Object entry = request.get(key);
         // Attachment bytes are Base64-encoded into the body, and then the attachment is released
         // and a collection requested to free the raw data before sending.
         if(entry instanceof Attachment) {
            Attachment attachment = (Attachment)entry;
            Object data = attachment.get();
            if(data instanceof byte[]) {
               value = new String(Base64Util.encode((byte[])data));
            }

            attachment.release();
            System.gc();
         } else {
            value = (String)entry;
         }

         if(value != null) {
            body.append(key).append('=').append(Credentials.urlEncode(value));
         }
      }

      // getBytes uses the platform default encoding, so the body relies on urlEncode having
      // produced ASCII-only text.
      byte[] bodyBytes = body.toString().getBytes();
      ConnectionWatchdog watchdog = ConnectionWatchdog.getInstance();
      Thread thread = Thread.currentThread();
      OutputStream output = null;

      try {
         // The thread registers with the watchdog before the first blocking call; checkOwner runs
         // between blocking steps and the finally block always releases the registration.
         watchdog.begin(thread, null);

         if(longTimeout) {
            watchdog.extendTimeout(10);
         }

         long nonce = this.random.nextLong();
         String cookieValue = cookieHeader();
         String urlCookies;
         if(cookies.isEmpty()) {
            urlCookies = "";
         } else {
            urlCookies = (new StringBuffer(";")).append(cookieValue).toString();
         }

         String requestUrl = (new StringBuffer()).append(url).append(urlCookies).append("?cnt=").append(nonce).toString();
         this.httpConnection = (HttpConnection)Connector.open(ProxySettingsScreen.decorateUrl(requestUrl), Connector.READ_WRITE, true);
         this.httpConnection.setRequestMethod("POST");
         ProxySettingsScreen.applyProxyHeaders(this.httpConnection);
         this.httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
         this.httpConnection.setRequestProperty("Content-Length", Integer.toString(bodyBytes.length));
         this.httpConnection.setRequestProperty("Cache-Control", "no-store, no-cache, no-transform");
         if(!cookies.isEmpty()) {
            this.httpConnection.setRequestProperty("Cookie", cookieValue);
         }

         watchdog.checkOwner(thread);
         output = this.httpConnection.openOutputStream();
         watchdog.checkOwner(thread);
         TransferListener currentListener;
         synchronized(this) {
            currentListener = this.uploadListener;
         }

         // A file upload that has a progress listener streams the finished body through
         // writeEncoded, which reports progress block by block; everything else is written in one
         // call.
         if(isFileUpload && currentListener != null) {
            this.writeEncoded(bodyBytes, output);
         } else {
            output.write(bodyBytes);
         }

         output.flush();
         // The output stream is closed and nulled before the response is read, so the finally
         // block does not close it a second time.
         output.close();
         output = null;
         watchdog.checkOwner(thread);
         // For retrieve_file, proxy, proxy_convert and get_contacts the reader is not started
         // here; handleResponse starts it after beginBinary for the first three.
         this.httpReader = new ResponseReader(this.httpConnection.openInputStream(), this, this.httpConnection);
         Object requestAction = request.get("e_action");
         boolean streamsBody;
         if(!"retrieve_file".equals(requestAction) && !"proxy".equals(requestAction) && !"proxy_convert".equals(requestAction) && !"get_contacts".equals(requestAction)) {
            streamsBody = false;
         } else {
            streamsBody = true;
         }

         if(!streamsBody) {
            this.httpReader.start(false);
         }

         watchdog.checkOwner(thread);
         int headerIndex = 0;
         Vector setCookies = new Vector();
         String headerKey;

         // Walks header fields from index 0 until a null key. Names are lowercased so
         // handleResponse can look up keys such as e_result and content-length, and identical
         // Set-Cookie values are kept only once.
         while((headerKey = this.httpConnection.getHeaderFieldKey(headerIndex)) != null) {
            String name = headerKey.toLowerCase();
            String headerValue = this.httpConnection.getHeaderField(headerIndex++);
            if("set-cookie".equals(name)) {
               if(!setCookies.contains(headerValue)) {
                  setCookies.addElement(headerValue);
               }
            } else {
               headers.put(name, headerValue);
            }
         }

         storeCookies(setCookies);
         // Without e_result the reply is not recorded in responseQueue, so handleResponse is never
         // called and the caller treats the send as failed.
         if(headers.get("e_result") == null) {
            return false;
         }

         // The request is appended just before handleResponse, whose removeFirst then pairs the
         // reply with it.
         this.responseQueue.add(request);
         this.handleResponse(headers);
         return true;
      } catch (IOException e) {
         return false;
      } catch (SecurityException e) {
         return false;
      } finally {
         watchdog.release(thread);
         // The finally block runs on every exit, including early returns, so the reader reference,
         // the stream and the connection are always dropped.
         this.httpReader = null;
         if(output != null) {
            try {
               output.close();
            } catch (IOException e) {
               ;
            }
         }

         if(this.httpConnection != null) {
            try {
               this.httpConnection.close();
            } catch (IOException e) {
               ;
            }

            this.httpConnection = null;
         }

      }
   }

   /**
    * Walks the headers from last to first, so when one name appears twice the earliest header is
    * stored last and wins. "SID=abc; Path=/" becomes name "sid" and value "abc", and a value of
    * "deleted" removes the cookie.
    */
   private static void storeCookies(Vector setCookies) {
      if(setCookies != null) {
         for(int i = setCookies.size() - 1; i >= 0; --i) {
            String cookie = (String)setCookies.elementAt(i);
            int attributesStart = cookie.indexOf(59);
            if(attributesStart >= 0) {
               cookie = cookie.substring(0, attributesStart);
            }

            int separator = cookie.indexOf(61);
            // A separator at index 0 would leave an empty name, so only separators at index 1 or
            // later store anything.
            if(separator > 0) {
               String name = cookie.substring(0, separator).toLowerCase().trim();
               String value = cookie.substring(separator + 1);
               if("deleted".equals(value.trim())) {
                  cookies.remove(name);
               } else {
                  cookies.put(name, value);
               }
            }
         }
      }

   }

   /**
    * Joins every cookie as name=value separated by ';' with no spaces, for example
    * "sid=abc;lang=en", in Hashtable order; with no cookies it returns the empty string.
    */
   private static String cookieHeader() {
      if(cookies.isEmpty()) {
         return "";
      } else {
         StringBuffer header = new StringBuffer();
         Enumeration names = cookies.keys();
         Object name = names.nextElement();
         header.append(name);
         header.append('=');
         header.append(cookies.get(name));

         while(names.hasMoreElements()) {
            name = names.nextElement();
            header.append(';');
            header.append(name);
            header.append('=');
            header.append(cookies.get(name));
         }

         return header.toString();
      }
   }

   /**
    * Writes one request to the socket as a single line of name=value fields, each ending in ';',
    * followed by a newline; it returns false when the socket is not ready or the write fails.
    */
   private boolean writeRequest(Hashtable request) {
      this.listener.onRequestSent();
      boolean readerIdle;
      // The reader counts as idle when it is missing or has seen no input for more than 10
      // seconds.
      if(this.socketReader == null) {
         readerIdle = true;
      } else if(AppContext.currentTime() - this.socketReader.getLastActivity() > 10000L) {
         readerIdle = true;
      } else {
         readerIdle = false;
      }

      // Starts the reply timer only if none is running and the reader is idle, and not for login,
      // account creation, contact and profile fetches, logout, check or uploads, whose replies may
      // be slow; pollLoop uses the timer to detect a dead socket.
      if(this.getLastPingTime() == -1L && readerIdle && !request.get("e_action").equals("ea_login") && !request.get("e_action").equals("get_contacts") && !request.get("e_action").equals("ea_get_profile") && !request.get("e_action").equals("logout") && !request.get("e_action").equals("check") && !request.get("e_action").equals("send_file") && !request.get("e_action").equals("set_picture") && !request.get("e_action").equals("ea_create")) {
         this.setLastPingTime(AppContext.currentTime());
      }

      // When the socket is not ready nothing is queued as awaiting a reply; the false result sends
      // pollLoop into recover.
      if(!this.ready) {
         return false;
      } else {
         // The request is recorded before writing so the reply can be matched even if it arrives
         // while writing is still in progress; a failed write removes it again.
         this.responseQueue.add(request);

         try {
            if(this.serverTime != null && !this.serverTime.equals("")) {
               request.put("e_time", this.serverTime);
            }

            if(!cookies.isEmpty()) {
               request.put("Cookie", cookieHeader());
            }

            synchronized(this) {
               ;
            }

            Enumeration keys = request.keys();

            while(keys.hasMoreElements()) {
               String key = (String)keys.nextElement();
               String value = null;
               byte[] data = null;
               Object entry = request.get(key);
               if(entry instanceof Attachment) {
                  Attachment attachment = (Attachment)entry;
                  data = (byte[])attachment.get();
                  attachment.release();
               } else {
                  value = (String)entry;
               }

               // Binary fields are written as "key=" followed by the streamed Base64, and
               // writeEncoded adds the closing ';' in socket mode. Text fields become, for
               // example, "e_action=ping;".
               if(data != null) {
                  byte[] prefix = (new StringBuffer()).append(key).append("=").toString().getBytes();
                  this.outputStream.write(prefix);
                  this.writeEncoded(data, this.outputStream);
                  System.gc();
               } else if(value != null) {
                  byte[] field = (new StringBuffer()).append(key).append("=").append(Credentials.urlEncode(value)).append(";").toString().getBytes();
                  this.outputStream.write(field);
               }
            }

            byte[] lineEnd = "\n".getBytes();
            this.outputStream.write(lineEnd);
            this.outputStream.flush();
            return true;
         } catch (IOException e) {
            // removeLast undoes the add above, so responseQueue holds only requests that were
            // actually written.
            this.responseQueue.removeLast();
            return false;
         }
      }
   }

   // Base64-encodes the data in blocks of 12 bytes, escaping '+' as %2B and padding with %3D.
   private synchronized void writeEncoded(byte[] data, OutputStream output) throws IOException {
      // blockCount rounds up: 25 bytes gives 3 blocks of 12, 12 and 1 bytes. progressStep reports
      // about every tenth of the blocks, but at least every block, so 100 blocks report every 10
      // and 3 blocks report every one.
      boolean socketMode = this.transportMode == 2;
      int blockCount = (data.length + 11) / 12;
      int progressStep = Math.max(1, 10 * blockCount / 100);
      boolean hasListener = this.uploadListener != null;
      // One block is four groups of four characters, and escaping '+' takes three bytes, so 4 × 4
      // × 3 = 48 bytes is the largest a chunk can be.
      byte[] chunk = new byte[48];

      for(int block = 0; block < blockCount; ++block) {
         int length = 0;
         int offset = block * 12;

         // Each group packs up to three input bytes big-endian into 24 bits, shifting by 16, 8 and
         // 0, and treats bytes past the end as zero.
         for(int group = 0; group < 4 && offset < data.length; ++group) {
            int bits = 0;

            for(int i = 0; i < 3; ++i) {
               byte value = offset < data.length?data[offset++]:0;
               int unsigned = value & 255;
               bits |= unsigned << (2 - i << 3);
            }

            // Extracts the four 6-bit values from the high bits down and maps each one to a Base64
            // character.
            for(int i = 0; i < 4; ++i) {
               int sextet = bits >> (3 - i) * 6 & 63;
               byte encoded;
               if((encoded = Base64Util.encodeChar(sextet)) == 43) {
                  chunk[length++] = 37;
                  chunk[length++] = 50;
                  chunk[length++] = 66;
               } else {
                  chunk[length++] = encoded;
               }
            }
         }

         // Cancellation is honoured only on the socket and only after the first block. It fires
         // onCancel and stops before writing the current chunk.
         if(hasListener && this.uploadCancelled && socketMode && block > 0) {
            this.uploadListener.onCancel();
            break;
         }

         output.write(chunk, 0, length);
         // Progress starts at 10 and grows with the block index; with 100 blocks, block 50 reports
         // 10 + 50 = 60.
         if(hasListener && block % progressStep == 0) {
            int progress = 10 + block * 100 / blockCount;
            this.uploadListener.onProgress(progress);
         }

         // Over HTTP the thread re-registers with the watchdog after every block, this time
         // passing the open connection.
         if(!socketMode) {
            ConnectionWatchdog watchdog = ConnectionWatchdog.getInstance();
            watchdog.begin(Thread.currentThread(), this.httpConnection);
         }
      }

      // Padding is derived from the input length alone: 25 bytes leaves 25 % 3 = 1, so 2 escaped
      // '=' are written; 24 bytes write none.
      int padding;
      if(data.length % 3 == 0) {
         padding = 0;
      } else {
         padding = 3 - data.length % 3;
      }

      for(int i = 0; i < padding; ++i) {
         output.write("%3D".getBytes());
      }

      // On the socket the binary field ends with ';', like text fields do in writeRequest.
      if(socketMode) {
         output.write(";".getBytes());
      }

      // onComplete fires for every HTTP upload and for socket uploads that were not cancelled.
      if(hasListener && (!this.uploadCancelled || !socketMode)) {
         this.uploadListener.onComplete();
      }

      // The cancel flag and the listener are reset so the next upload starts without stale state.
      this.uploadCancelled = false;
      this.uploadListener = null;
   }

   /**
    * Makes writeRequest refuse to send until connect succeeds again; the socket itself stays open.
    */
   public final synchronized void deactivate() {
      this.ready = false;
   }

   /**
    * Replaces any existing socket with a new one. The input reader is started before the output
    * stream is opened, and ready is set only after both exist. On failure ready stays false and
    * only the address is printed.
    */
   private void connect(String address) {
      try {
         address = ProxySettingsScreen.decorateUrl(address);
         this.closeConnection();
         // A new socket has nothing outstanding, so the reply timer is cleared.
         this.setLastPingTime(-1L);
         this.connection = Connector.open(address);
         this.socketReader = new ResponseReader(((StreamConnection)this.connection).openInputStream(), this, null);
         this.socketReader.start(true);
         this.outputStream = ((StreamConnection)this.connection).openOutputStream();
         this.ready = true;
      } catch (Exception e) {
         this.ready = false;
         System.out.println(address);
      }
   }

   /**
    * Pairs a reply with the oldest request in responseQueue and acts according to that request's
    * e_action, so it must be called exactly once per sent request and in send order. Afterwards it
    * applies any set-cookie entry in the reply and adopts its e_time.
    */
   final void handleResponse(Hashtable response) {
      Hashtable sentRequest = (Hashtable)this.responseQueue.removeFirst();
      Object action = sentRequest.get("e_action");
      boolean ok = "OK".equals(response.get("e_result"));
      // Any successful reply, and any recover reply even if it failed, stops the reply timer.
      if(ok || action.equals("recover")) {
         this.setLastPingTime(-1L);
      }

      // Login and account-creation replies for the main account are handled in the last branch;
      // every other action is handled here.
      if(!action.equals("ea_login") && !action.equals("ea_create")) {
         // A "login" reply comes from networkLoginRequest. Success marks the session logged in,
         // while failure clears the login message and sends the UI to the switch-user command.
         if(action.equals("login")) {
            if(ok) {
               this.onLoggedIn();
            } else {
               this.app.setLoginMessage("");
               this.app.getActionHandler().dispatch(new CommandEvent(this.app.getMainScreen(), CommandEvent.SWITCH_USER, UiLayoutManager.getInstance().getString("%TXT_SWITCH_USER%")));
            }
         } else if(action.equals("check")) {
            // Host and port are stored under the queue lock even when the check failed, and
            // notifyAll wakes connectAndCheck, which is waiting on that lock in socket mode.
            synchronized(this.requestQueue) {
               this.serverHost = (String)response.get("e_server");
               this.serverPort = (String)response.get("e_port");
               this.requestQueue.notifyAll();
            }

            if(ok) {
               String status = (String)response.get("e_status");
               String error = (String)response.get("e_error");
               boolean updateAvailable = "true".equals(response.get("e_updateavailable"));
               this.app.setUpdateAvailable(updateAvailable);
               synchronized(this) {
                  this.updateUrl = (String)response.get("e_update");
               }

               // e_status "1" shows e_error only when one is present, passing false; "2" always
               // shows it, passing true.
               if(status.equals("1")) {
                  if(error != null) {
                     this.listener.onNotice(error, false);
                  }
               } else if(status.equals("2")) {
                  this.listener.onNotice(error, true);
               }
            }
         } else if(action.equals("recover")) {
            this.listener.onReconnectEnded();
            if(!ok) {
               this.listener.onConnectionError();
            }
         } else if(action.equals("poll")) {
            if(!ok) {
               String error = (String)response.get("e_error");
               this.listener.onNotice(error, true);
            }
         } else if(!action.equals("proxy") && !action.equals("proxy_convert")) {
            // The payload length comes from the content-length header over HTTP and from the
            // e_length field on the socket. Only the HTTP reader must be started here, because
            // postRequest held it back for this action.
            if(action.equals("retrieve_file")) {
               if(ok) {
                  String fileUrl = (String)sentRequest.get("e_url");
                  Hashtable transfer = new Hashtable();
                  transfer.put("url", fileUrl);
                  transfer.put("command", "retrieve_file");
                  int length;
                  if(this.getTransportMode() == 1) {
                     length = Integer.parseInt((String)response.get("content-length"));
                     this.httpReader.beginBinary(length, transfer);
                     this.httpReader.start(false);
                  } else {
                     length = Integer.parseInt((String)response.get("e_length"));
                     this.socketReader.beginBinary(length, transfer);
                  }
               } else {
                  this.setLastPingTime(-1L);
                  UiLayoutManager layout = UiLayoutManager.getInstance();
                  String message = (new StringBuffer()).append(layout.getString("%TXT_REC_FAILED%")).append(": ").append((String)response.get("e_error")).toString();
                  this.listener.onNotice(message, false);
                  Hashtable transfer = new Hashtable();
                  transfer.put("url", sentRequest.get("e_url"));
                  transfer.put("command", "retrieve_file");
                  this.listener.onDownloadFailed(transfer);
               }
            } else if(action.equals("get_banner")) {
               // Banner replies are applied only when ProxySettingsScreen.settings[2] parses to 2.
               // A failure registers a null banner.
               if(Integer.parseInt(ProxySettingsScreen.settings[2]) == 2) {
                  if(ok) {
                     String timeout = (String)response.get("e_timeout");
                     String bannerId = (String)response.get("e_banner_id");
                     this.app.getBannerManager().setRefreshInterval(Integer.parseInt(timeout));
                     this.app.getBannerManager().registerBanner(bannerId);
                  } else {
                     this.app.getBannerManager().registerBanner(null);
                     this.setLastPingTime(-1L);
                  }
               }
            } else if(action.equals("send_file")) {
               if(!ok) {
                  this.setLastPingTime(-1L);
                  UiLayoutManager layout = UiLayoutManager.getInstance();
                  String error = (String)response.get("e_error");
                  // A size mismatch triggers onReset instead of showing a failure message.
                  if(!"FILE_TRANSFER_SIZE_MISMATCH".equals(error)) {
                     String message = (new StringBuffer()).append(layout.getString("%TXT_SEND_FAILED%")).append(": ").append(error).toString();
                     this.listener.onInfo(message);
                  } else {
                     this.listener.onReset();
                  }
               } else {
                  this.listener.onSync();
               }
            } else if(action.equals("add_contact")) {
               if(!ok) {
                  this.setLastPingTime(-1L);
                  String error = (String)response.get("e_error");
                  this.listener.onAddContactFailed(error);
               }
            } else if(action.equals("request_survey")) {
               if(ok) {
                  boolean enabled = "true".equals(response.get("e_enabled"));
                  if(enabled) {
                     String surveyUrl = (String)response.get("e_url");
                     String surveyName = (String)response.get("e_name");
                     this.app.showSurvey(surveyUrl, surveyName);
                  }
               } else {
                  this.setLastPingTime(-1L);
               }
            } else if(action.equals("request_dyk")) {
               if(ok) {
                  String tip = (String)response.get("e_dyk");
                  this.listener.onTip(tip);
               } else {
                  this.setLastPingTime(-1L);
               }
            } else if(action.equals("network_support")) {
               if(ok) {
                  String networks = (String)response.get("e_networks");
                  this.listener.onNetworkSupport(networks);
               } else {
                  this.listener.onNetworkSupport(null);
                  this.setLastPingTime(-1L);
               }
            } else if(action.equals("enable_lifestream")) {
               // The feed is refreshed only when the request turned the stream on and the server
               // agreed; turning it off, even successfully, just clears the reply timer.
               if(ok && sentRequest.get("e_enabled").equals("1")) {
                  this.app.getFeedRepository().refresh();
               } else {
                  this.setLastPingTime(-1L);
               }
            } else if(action.equals("ea_remove_login")) {
               // The accounts screen is shown and preferences saved only if the presence editor is
               // still open when the reply arrives.
               if(ok && this.app.getMainScreen().isSettingsPanelShown("edit_presence")) {
                  this.app.getMainScreen().showSettingsPanel("settings_accounts", "settings_accounts_main");
                  this.app.savePreferences();
               }
            } else if(!action.equals("comment")) {
               if(action.equals("post_message")) {
                  if(ok) {
                     ModalDialog dialog = new ModalDialog("modal_comment_posted", UiLayoutManager.getInstance().getString("%TXT_LIFESTREAM_POSTED%"), "Success", this.app.getActionHandler(), null, this.app.getMainScreen().getPopupManager());
                     this.app.getMainScreen().getPopupManager().show(dialog);
                  }
               } else if(action.equals("targeting")) {
                  if(ok) {
                     this.listener.onTargetingSaved();
                  }
               } else if(action.equals("post_image")) {
                  this.app.onImagePosted();
               }
            }
         } else {
            Hashtable transfer = new Hashtable();
            transfer.put("url", sentRequest.get("e_url"));
            transfer.put("command", action);
            if(ok) {
               int length;
               if(this.getTransportMode() == 1) {
                  length = Integer.parseInt((String)response.get("content-length"));
                  this.httpReader.beginBinary(length, transfer);
                  this.httpReader.start(false);
               } else {
                  length = Integer.parseInt((String)response.get("e_length"));
                  this.socketReader.beginBinary(length, transfer);
               }
            } else {
               this.listener.onDownloadFailed(transfer);
               this.setLastPingTime(-1L);
            }
         }
      } else {
         // The phone UUID is adopted only once, while preferences hold none; it is sent back in
         // later logins and account creations.
         Preferences preferences = this.app.getPreferences();
         if(preferences.getPhoneUuid() == null) {
            String phoneUuid = (String)response.get("e_phone_uuid");
            if(phoneUuid != null) {
               preferences.setPhoneUuid(phoneUuid);
               this.app.savePreferences();
            }
         }

         if(ok) {
            this.onLoggedIn();
            // The session hash kept here is what recover sends to resume the session after the
            // connection drops.
            synchronized(this) {
               sessionHash = (String)response.get("e_hash");
            }
         }

         if(sentRequest.get("e_network").equals("MASTER")) {
            if(ok) {
               if(response.containsKey("e_hash")) {
                  this.app.setHash((String)response.get("e_hash"));
               }

               // Banners stay on unless the server reports the account as paid.
               this.app.getBannerManager().enable(!"true".equals(response.get("e_paid")));
            } else {
               this.setLastPingTime(-1L);
               String error = (String)response.get("e_error");
               // A failed main login is retried once with the stored profile, unless the code is
               // MASTER_INVALID; the profile's retried flag stops a second retry, and after that
               // onLoginFailed runs.
               if(action.equals("ea_login")) {
                  boolean invalid = false;
                  if("MASTER_INVALID".equals(response.get("e_code"))) {
                     invalid = true;
                  }

                  boolean retried = false;
                  if(!invalid) {
                     UserProfile account = this.app.getUserProfile();
                     if(!account.hasRetriedLogin()) {
                        account.setRetriedLogin(true);
                        this.loginRequest(account);
                        retried = true;
                     }
                  }

                  if(!retried) {
                     this.app.onLoginFailed(invalid, error);
                  }
               } else if(action.equals("ea_create")) {
                  // Account-creation errors reach the listener prefixed with "KO_", for example
                  // "KO_" followed by the server's e_error text.
                  this.listener.onError((new StringBuffer("KO_")).append(error).toString());
               }
            }
         } else {
            // Replies for other networks locate the matching account by user and network, and
            // report only failures.
            Network network = Network.fromName((String)sentRequest.get("e_network"));
            Account account = this.app.findAccount((String)sentRequest.get("e_user"), network);
            if(!ok) {
               this.listener.onSessionChanged(account, false);
            }
         }
      }

      // Parses a single set-cookie entry the same way storeCookies does. This changes the static
      // map, which the code here guards with this object's lock.
      String cookie = (String)response.get("set-cookie");
      if(cookie != null) {
         int attributesStart = cookie.indexOf(59);
         if(attributesStart >= 0) {
            cookie = cookie.substring(0, attributesStart);
         }

         int separator = cookie.indexOf(61);
         if(separator > 0) {
            String name = cookie.substring(0, separator).toLowerCase().trim();
            String value = cookie.substring(separator + 1);
            synchronized(this) {
               if("deleted".equals(value.trim())) {
                  cookies.remove(name);
               } else {
                  cookies.put(name, value);
               }
            }
         }
      }

      // The server time is taken from a reply only while none is known; after that only
      // parseIncoming updates it.
      synchronized(this) {
         String time = (String)response.get("e_time");
         if(time != null && this.serverTime.equals("")) {
            this.serverTime = time;
         }

      }
   }

   private void onLoggedIn() {
      this.app.onLoggedIn();
      this.loggedIn = true;
   }

   /**
    * Passes downloaded bytes and their transfer properties straight to the listener.
    */
   public final void forwardData(byte[] data, Hashtable properties) {
      this.listener.onDownloaded(data, properties);
   }

   /**
    * Asks the entry server which host and port to use. Over HTTP the answer is handled inside
    * postRequest before it returns. On the socket it waits on the queue lock for handleResponse to
    * set serverHost, for at most about 20 seconds, and then closes the entry socket.
    */
   private boolean connectAndCheck() {
      Hashtable request = new Hashtable();
      request.put("e_action", "check");
      request.put("e_version", "J2ME2");
      this.addCommonParams(request, false);
      if(this.app.getUserProfile() != null) {
         request.put("e_user", this.app.getUserProfile().getUser());
      }

      request.put("e_network", "MASTER");
      boolean success;
      if(this.transportMode == 1) {
         success = this.postRequest(request, httpUrl);
      } else {
         this.connect(socketUrl);
         success = this.writeRequest(request);
         if(success) {
            long start = AppContext.currentTime();
            long elapsed = 0L;
            synchronized(this.requestQueue) {
               // Each wait uses the time remaining out of 20 s, so a wake-up after 12 s waits
               // about 8 s more. The loop also ends on shutdown or once 19.5 s have passed.
               for(; !this.closed && this.serverHost == null && elapsed < 19500L; elapsed = AppContext.currentTime() - start) {
                  try {
                     this.requestQueue.wait(20000L - elapsed);
                  } catch (InterruptedException e) {
                     ;
                  }
               }

               if(this.serverHost == null) {
                  success = false;
               }
            }
         }

         this.closeConnection();
      }

      return success;
   }

   public final void run() {
      // Runs on the constructor's thread and blocks until the send loop ends.
      this.finishConnect(this.connectAndCheck());
   }

   /**
    * Skips the check and reuses the stored host and port. It runs on the calling thread, and the
    * loop starts with the retry count raised and a short poll delay.
    */
   public final void reconnect() {
      if(!this.autoReconnect) {
         return;
      }

      this.setRetryCount(this.getRetryCount() + 1);
      this.pollDelay = 2000;
      this.finishConnect(true);
   }

   private void finishConnect(boolean checked) {
      boolean socketFailed = false;
      boolean httpFailed = false;
      if(checked) {
         String socketAddress;
         String dispatchUrl;
         synchronized(this.requestQueue) {
            // Host and port are read under the same lock handleResponse uses to write them.
            socketAddress = (new StringBuffer("socket://")).append(this.serverHost).append(":").append(this.serverPort).toString();
            dispatchUrl = (new StringBuffer("http://")).append(this.serverHost).append("/dispatch").toString();
         }

         if(this.transportMode == 2 && !this.closed) {
            this.connect(socketAddress);
         }

         // The handshake is queued before the loop starts, so it is the first request the loop
         // sends.
         this.enqueue(handshakeRequest("2.20"));
         this.pollLoop(dispatchUrl, socketAddress);
      } else if(this.transportMode == 2) {
         socketFailed = true;
      } else if(this.transportMode == 1) {
         httpFailed = true;
      }

      this.closeConnection();
      this.connected = true;
      if(socketFailed && !this.closed) {
         this.listener.onSocketFailed();
      } else if(httpFailed && !this.closed) {
         this.listener.onHttpFailed();
      }

      // After this point enqueue rejects every request, so this instance cannot be reused after
      // the loop ends.
      this.closed = true;
   }

   /**
    * Runs until shutdown and the queue is empty. Each pass may add a poll or a ping, checks for an
    * overdue socket reply, then takes the head of the queue without removing it, sends it, and
    * removes it only if sending succeeded, so a failed send is retried.
    */
   private void pollLoop(String dispatchUrl, String socketAddress) {
      boolean needPoll = false;

      long lastPing;
      long now;
      for(lastPing = AppContext.currentTime(); !this.closed || !this.requestQueue.isEmpty(); ) {
         Hashtable request = null;
         if(needPoll) {
            Hashtable poll = new Hashtable();
            poll.put("e_action", "poll");
            poll.put("e_format", "EMF");
            poll.put("e_timeout", "5000");
            String time = this.serverTime;
            if(time == null || this.serverTime.equals("")) {
               time = "0";
            }

            poll.put("e_time", time);
            this.enqueue(poll);
            needPoll = false;
         }

         now = AppContext.currentTime();
         // The ping condition reads as (a minute since the last ping and the queue is empty) or a
         // ping was requested. Over HTTP the timer and flag are reset but no ping is sent.
         if(now - lastPing >= 60000L && this.requestQueue.isEmpty() || this.pingRequested) {
            if(this.transportMode == 2) {
               Hashtable ping = new Hashtable();
               ping.put("e_action", "ping");
               this.enqueue(ping);
            }

            lastPing = now;
            this.pingRequested = false;
         }

         if(this.transportMode == 2) {
            long pingTime = this.getLastPingTime();
            boolean readerIdle;
            if(this.socketReader == null) {
               // For the overdue-reply check the reader counts as idle after 5 seconds without
               // input, shorter than the 10 seconds writeRequest uses.
               readerIdle = true;
            } else if(AppContext.currentTime() - this.socketReader.getLastActivity() > 5000L) {
               readerIdle = true;
            } else {
               readerIdle = false;
            }

            // If a reply is over 20 s late and the reader is idle, the session is rebuilt and
            // every unanswered request is queued again behind the handshake and recover requests
            // that recover pushed to the front.
            if(pingTime != -1L && now - pingTime > 20000L && readerIdle) {
               this.recover(socketAddress);

               while(!this.responseQueue.isEmpty()) {
                  this.enqueue((Hashtable)this.responseQueue.removeFirst());
               }
            }
         }

         synchronized(this.requestQueue) {
            if(this.closed && this.requestQueue.isEmpty()) {
               return;
            }

            if(this.requestQueue.size() > 0) {
               request = (Hashtable)this.requestQueue.peek();
            } else if(this.transportMode == 1 && this.loggedIn) {
               try {
                  this.requestQueue.wait(this.pollDelay);
               } catch (InterruptedException e) {
                  ;
               }

               if(this.pollDelay < 40000) {
                  this.pollDelay += 5000;
               }

               needPoll = true;
            } else {
               try {
                  // The expression always gives 20000 ms, so an idle socket loop wakes at least
                  // every 20 seconds to check pings and timeouts.
                  this.requestQueue.wait(Math.min(60000, 20000));
               } catch (InterruptedException e) {
                  ;
               }
            }
         }

         // While paused the head request stays in place and the loop checks again every 3 seconds.
         if(!this.isPaused()) {
            if(request != null) {
               boolean sent;
               if(this.transportMode == 1) {
                  sent = this.postRequest(request, dispatchUrl);
               } else {
                  sent = this.writeRequest(request);
               }

               // Only after a successful send is the head removed, under the lock, since shutdown
               // or clearQueue may have emptied the queue meanwhile. A completed retry announces
               // onRelogin if requests were queued during it.
               if(sent) {
                  synchronized(this.requestQueue) {
                     if(!this.requestQueue.isEmpty()) {
                        this.requestQueue.removeFirst();
                     }
                  }

                  if(this.getRetryCount() > 0) {
                     if(this.pendingResend) {
                        this.listener.onRelogin();
                        this.pendingResend = false;
                     }

                     this.setRetryCount(0);
                  }
               } else {
                  // After a failed send the unanswered requests are dropped from responseQueue,
                  // while the failed request stays at the head for the next pass.
                  this.recover(socketAddress);
                  this.responseQueue.clear();
               }
            }
         } else {
            try {
               Thread.sleep(3000L);
            } catch (InterruptedException e) {
               ;
            }
         }
      }

   }

   /**
    * Does nothing once closed. With a session hash it counts the retry, and on the first retry
    * only it pushes a handshake and then a recover request to the front of the queue; it then
    * reopens the socket or, over HTTP, shortens the poll delay. It always sleeps 7 s, which
    * throttles retries.
    */
   private void recover(String socketAddress) {
      if(!this.closed) {
         if(sessionHash != null) {
            this.setRetryCount(this.getRetryCount() + 1);
            if(this.getRetryCount() == 1) {
               this.listener.onReconnecting();
               Hashtable request = null;
               synchronized(this) {
                  String hash = sessionHash;
                  String network = loginNetwork;
                  String time = this.serverTime;
                  String user = loginUser;
                  String password = loginPassword;
                  request = new Hashtable();
                  request.put("e_action", "recover");
                  request.put("e_hash", hash);
                  request.put("e_network", network);
                  request.put("e_time", time);
                  request.put("e_user", user);
                  request.put("e_password", password);
               }

               // The two addFirst calls run in reverse, so the queue ends up as handshake,
               // recover, and then whatever was already waiting.
               this.requestQueue.addFirst(request);
               this.requestQueue.addFirst(handshakeRequest("2.20"));
            }

            if(this.transportMode == 2) {
               this.connect(socketAddress);
            } else {
               this.pollDelay = 2000;
            }
         }

         try {
            Thread.sleep(7000L);
         } catch (InterruptedException e) {
            ;
         }

      }
   }

   /**
    * Networks with a typing mode get one request carrying e_mode on or off. For other networks the
    * request goes to a RefreshThread started only while typing, and stopping just halts the
    * current one.
    */
   public final void sendTyping(Contact contact, boolean typing) {
      Hashtable request = new Hashtable();
      request.put("e_action", "typing");
      request.put("e_hash", contact.getAccount().getHash());
      request.put("e_user", contact.getUser());
      request.put("e_network", contact.getAccount().getNetwork().toString().toUpperCase());
      if(contact.getAccount().getNetwork().supportsTypingMode()) {
         String mode;
         if(typing) {
            mode = "on";
         } else {
            mode = "off";
         }

         request.put("e_mode", mode);
         this.enqueue(request);
      } else {
         if(this.typingTimer != null) {
            this.typingTimer.halt();
            this.typingTimer = null;
         }

         if(typing) {
            this.typingTimer = new RefreshThread(this, request, (byte)0);
            this.typingTimer.start();
         }
      }

   }

   public final void sendTargeting(int age, String gender, int ratings) {
      Hashtable request = new Hashtable();
      request.put("e_action", "targeting");
      request.put("e_gender", gender);
      request.put("e_age", String.valueOf(age));
      request.put("e_ratings", String.valueOf(ratings));
      this.enqueue(request);
   }

   /**
    * Only a socket upload in progress can be cancelled; the flag takes effect at writeEncoded's
    * next block boundary, never before the second block.
    */
   public final boolean cancelUpload() {
      boolean cancelled;
      if(this.uploadListener != null && this.transportMode == 2) {
         this.uploadCancelled = true;
         cancelled = true;
      } else {
         cancelled = false;
      }

      return cancelled;
   }

   /**
    * Room typing is sent only for networks that support it, and it replaces any direct-typing
    * timer because both share one field.
    */
   public final void sendTypingRoom(ChatEntry chat, boolean typing) {
      if(chat.getAccount().getNetwork().supportsRoomTyping()) {
         Hashtable request = new Hashtable();
         request.put("e_action", "typing_room");
         request.put("e_hash", chat.getAccount().getHash());
         request.put("e_room", chat.getConferenceId());
         request.put("e_network", chat.getAccount().getNetwork().toString().toUpperCase());
         if(this.typingTimer != null) {
            this.typingTimer.halt();
            this.typingTimer = null;
         }

         if(typing) {
            this.typingTimer = new RefreshThread(this, request, (byte)0);
            this.typingTimer.start();
         }
      }

   }

   private static Hashtable handshakeRequest(String protocol) {
      Hashtable request = new Hashtable();
      request.put("e_action", "handshake");
      request.put("e_protocol", protocol);
      return request;
   }

   /**
    * Starts a fresh main-account session: it clears all cookies, sends hidden or online status,
    * and stores the credentials that recover will replay. It returns the queued table itself.
    */
   public final Hashtable loginRequest(UserProfile account) {
      cookies.clear();
      Hashtable request = new Hashtable();
      request.put("e_action", "ea_login");
      request.put("e_user", account.getUser());
      request.put("e_password", account.getPassword());
      request.put("e_version", "J2ME2");
      String status;
      if(account.isHidden()) {
         status = "HDN";
      } else {
         status = "NLN";
      }

      request.put("e_status", status);
      request.put("e_network", "MASTER");
      request.put("e_service", Network.getServiceName());
      request.put("e_authlogin", "true");
      this.addCommonParams(request, true);
      String phoneUuid = this.app.getPreferences().getPhoneUuid();
      if(phoneUuid != null) {
         request.put("e_phone_uuid", phoneUuid);
      }

      synchronized(this) {
         loginUser = account.getUser();
         loginPassword = account.getPassword();
         loginNetwork = "MASTER";
      }

      this.enqueue(request);
      return request;
   }

   public final void enableLifestream(Account account, boolean enabled, int limit) {
      Hashtable request = new Hashtable();
      request.put("e_action", "enable_lifestream");
      request.put("e_hash", account.getHash());
      request.put("e_network", account.getNetwork().toString().toUpperCase());
      String flag;
      if(enabled) {
         flag = "1";
      } else {
         flag = "0";
      }

      request.put("e_enabled", flag);
      request.put("e_format", "xml");
      request.put("e_lifestream_types", "txt,link,photo,video");
      request.put("e_limit", String.valueOf(limit));
      this.enqueue(request);
   }

   public final void postComment(Account account, String entry, String comment) {
      Hashtable request = new Hashtable();
      request.put("e_action", "comment");
      request.put("e_hash", account.getHash());
      request.put("e_network", account.getNetwork().toString().toUpperCase());
      request.put("e_comment", comment);
      request.put("e_entry", entry);
      this.enqueue(request);
   }

   public final void likeEntry(Account account, String entry, boolean liked) {
      Hashtable request = new Hashtable();
      request.put("e_action", "like");
      request.put("e_hash", account.getHash());
      request.put("e_network", account.getNetwork().toString().toUpperCase());
      request.put("e_entry", entry);
      String flag;
      if(liked) {
         flag = "1";
      } else {
         flag = "0";
      }

      request.put("e_enabled", flag);
      this.enqueue(request);
   }

   public final void postMessage(Account account, String message) {
      Hashtable request = new Hashtable();
      request.put("e_action", "post_message");
      request.put("e_hash", account.getHash());
      request.put("e_network", account.getNetwork().toString().toUpperCase());
      request.put("e_message", message);
      this.enqueue(request);
   }

   /**
    * The listener is installed before the request is queued so writeEncoded can report progress.
    * The upload wraps an Object array holding the image attachment and an optional description,
    * and e_length is the Base64 length of the image.
    */
   public final void postImage(Account account, Attachment upload, TransferListener transferListener) {
      synchronized(this) {
         this.uploadListener = transferListener;
      }

      System.gc();
      Object[] parts = (Object[])upload.get();
      Attachment image = (Attachment)parts[0];
      String description = (String)parts[1];
      Hashtable request = new Hashtable();
      request.put("e_action", "post_image");
      request.put("e_hash", account.getHash());
      request.put("e_network", account.getNetwork().toString().toUpperCase());
      request.put("e_length", String.valueOf(Base64Util.encodedLength((byte[])image.get())));
      if(description != null) {
         request.put("e_description", description);
      }

      request.put("e_data", image);
      this.enqueue(request);
   }

   public final void updateStream(Account account) {
      Hashtable request = new Hashtable();
      request.put("e_action", "update_stream");
      request.put("e_hash", account.getHash());
      request.put("e_network", account.getNetwork().toString().toUpperCase());
      this.enqueue(request);
   }

   /**
    * The target network goes in e_service, while e_network is set to MASTER after the common
    * parameters are added.
    */
   public final void sendNetworkLogin(Account account, PresenceStatus status) {
      Hashtable request = new Hashtable();
      request.put("e_action", "ea_login_network");
      request.put("e_status", status.getCode());
      request.put("e_user", account.getUser());
      request.put("e_service", account.getNetwork().toString().toUpperCase());
      request.put("e_version", "J2ME2");
      this.addCommonParams(request, true);
      request.put("e_network", "MASTER");
      this.enqueue(request);
   }

   /**
    * The third argument is not read. The request carries the account password in plaintext
    * encoding, and its reply is handled in the "login" branch of handleResponse.
    */
   public final Hashtable networkLoginRequest(Account account, PresenceStatus status, boolean unused) {
      Hashtable request = new Hashtable();
      request.put("e_action", "login");
      request.put("e_user", account.getUser());
      request.put("e_service", Network.getServiceName());
      request.put("e_password", account.getPassword());
      request.put("e_network", account.getNetwork().toString().toUpperCase());
      request.put("e_version", "J2ME2");
      request.put("e_status", status.getCode());
      request.put("e_encoding", "plaintext");
      request.put("e_login_all", "1");
      if(account.getNetwork().usesAuthLogin()) {
         request.put("e_authlogin", "true");
      }

      this.addCommonParams(request, true);
      request.put("e_network", account.getNetwork().toString().toUpperCase());
      this.enqueue(request);
      return request;
   }

   public final void requestSurvey(UserProfile account) {
      Hashtable request = new Hashtable();
      request.put("e_action", "request_survey");
      request.put("e_version", "J2ME2");
      String locale = this.app.getPreferences().getLocale().replace('_', '-');
      request.put("e_locale", locale);
      request.put("e_hash", account.getHash());
      request.put("e_network", "MASTER");
      this.addCommonParams(request, false);
      this.enqueue(request);
   }

   /**
    * Adds device, operator, build number and application version to a request; the user agent is
    * added only when asked for and known.
    */
   private void addCommonParams(Hashtable request, boolean withUserAgent) {
      if(withUserAgent && this.userAgent != null) {
         request.put("e_user-agent", this.userAgent);
      }

      DeviceProfile profile = AppContext.getDevice();
      String device = profile.getDeviceName();
      request.put("e_device", device);
      request.put("e_operator", this.operatorName);
      DeviceProfile buildProfile = AppContext.getDevice();
      String build = String.valueOf(buildProfile.getVersionCode());
      request.put("e_build", build);
      String version = AppMIDlet.getInstance().getAppProperty("MIDlet-Version");
      request.put("e_feversion", version);
   }

   public final Hashtable getNetworkSupport() {
      Hashtable request = new Hashtable();
      request.put("e_action", "network_support");
      request.put("e_version", "J2ME2");
      this.addCommonParams(request, false);
      request.put("e_network", "MASTER");
      this.enqueue(request);
      return request;
   }

   public final Hashtable getDyk() {
      Hashtable request = new Hashtable();
      request.put("e_action", "request_dyk");
      request.put("e_version", "J2ME2");
      this.addCommonParams(request, false);
      String locale = this.app.getPreferences().getLocale().replace('_', '-');
      request.put("e_locale", locale);
      this.enqueue(request);
      return request;
   }

   /**
    * Sends a logout only for an account that is logged in and has a non-empty hash.
    */
   public final void logoutNetwork(Account account) {
      if(account.isLoggedIn() && account.getHash() != null && !account.getHash().equals("")) {
         Hashtable request = new Hashtable();
         request.put("e_action", "logout");
         request.put("e_hash", account.getHash());
         request.put("e_network", account.getNetwork().toString().toUpperCase());
         this.enqueue(request);
      }

   }

   /**
    * Ends the main-account session; enqueue does not count it as activity during a retry.
    */
   public final void logout() {
      Hashtable request = new Hashtable();
      request.put("e_action", "logout");
      request.put("e_network", "MASTER");
      this.enqueue(request);
   }

   public final void sendFeatureLog(UserProfile account, String log) {
      Hashtable request = new Hashtable();
      request.put("e_action", "feature_log");
      request.put("e_log", log);
      request.put("e_version", "J2ME2");
      request.put("e_network", "MASTER");
      request.put("e_hash", account.getHash());
      this.enqueue(request);
   }

   public final Hashtable createAccount(UserProfile account) {
      Hashtable request = new Hashtable();
      request.put("e_action", "ea_create");
      request.put("e_user", account.getUser());
      request.put("e_password", account.getPassword());
      request.put("e_network", "MASTER");
      request.put("e_email", account.getEmail());
      request.put("e_gender", String.valueOf(account.getGender()));
      request.put("e_dob", account.getBirthDate());
      request.put("e_terms", "true");
      String newsletter;
      if(account.wantsNewsletter()) {
         newsletter = "true";
      } else {
         newsletter = "false";
      }

      request.put("e_newsletter", newsletter);
      request.put("e_version", "J2ME2");
      this.addCommonParams(request, true);
      String phoneUuid = this.app.getPreferences().getPhoneUuid();
      if(phoneUuid != null) {
         request.put("e_phone_uuid", phoneUuid);
      }

      synchronized(this) {
         loginUser = account.getUser();
         loginPassword = account.getPassword();
         loginNetwork = "MASTER";
      }

      this.enqueue(request);
      return request;
   }

   public final void addLogin(Account account, UserProfile master) {
      Hashtable request = new Hashtable();
      request.put("e_action", "ea_add_login");
      request.put("e_network", "MASTER");
      request.put("e_user", account.getUser());
      request.put("e_password", account.getPassword());
      request.put("e_service", account.getNetwork().toString().toUpperCase());
      request.put("e_initial", account.getInitialStatus().getCode());
      request.put("e_signin", "true");
      request.put("e_version", "J2ME2");
      this.addCommonParams(request, false);
      request.put("e_hash", master.getHash());
      if(account.getNetwork().usesAuthLogin()) {
         request.put("e_authlogin", "true");
      }

      this.enqueue(request);
      this.app.registerAccount(account.getNetwork(), account.getUser(), account);
   }

   public final void updateLogin(Account account, UserProfile master, String newUser) {
      Hashtable request = new Hashtable();
      request.put("e_action", "ea_update_login");
      request.put("e_network", "MASTER");
      request.put("e_user", account.getUser());
      if(newUser != null) {
         request.put("e_newuser", newUser);
      }

      if(account.getPassword() != null && !account.getPassword().equals("")) {
         request.put("e_password", account.getPassword());
         if(account.getNetwork().usesAuthLogin()) {
            request.put("e_authlogin", "true");
         }
      }

      request.put("e_service", account.getNetwork().toString().toUpperCase());
      String signIn;
      if(account.isSignInEnabled()) {
         signIn = "true";
      } else {
         signIn = "false";
      }

      request.put("e_signin", signIn);
      request.put("e_hash", master.getHash());
      this.enqueue(request);
   }

   public final void removeLogin(Account account) {
      Hashtable request = new Hashtable();
      request.put("e_action", "ea_remove_login");
      request.put("e_network", "MASTER");
      request.put("e_user", account.getUser());
      request.put("e_service", account.getNetwork().toString().toUpperCase());
      this.enqueue(request);
   }

   public final void getProfile() {
      Hashtable request = new Hashtable();
      request.put("e_action", "ea_get_profile");
      request.put("e_network", "MASTER");
      this.enqueue(request);
   }

   public final void sendScreen(Account account, String screen) {
      if(screen != null && screen.length() > 0) {
         Hashtable request = new Hashtable();
         request.put("e_action", "screen");
         request.put("e_screen", screen);
         request.put("e_hash", account.getHash());
         request.put("e_network", account.getNetwork().toString().toUpperCase());
         this.enqueue(request);
      }

   }

   public final void saveProfile(UserProfile account, String profile) {
      Hashtable request = new Hashtable();
      request.put("e_action", "save_profile");
      request.put("e_profile", profile);
      request.put("e_network", "MASTER");
      request.put("e_hash", account.getHash());
      this.enqueue(request);
   }

   public final void sendStatus(UserProfile account) {
      Hashtable request = new Hashtable();
      request.put("e_action", "status");
      request.put("e_status", account.getStatus().getCode());
      request.put("e_message", account.getDisplayStatus(false));
      request.put("e_network", "MASTER");
      request.put("e_hash", account.getHash());
      this.enqueue(request);
   }

   /**
    * Offline status always sends an empty message, and e_busy is "true" only when the status icon
    * is "status_busy".
    */
   public final void sendStatusMessage(Account account, PresenceStatus status, String message) {
      Hashtable request = new Hashtable();
      request.put("e_action", "status");
      request.put("e_status", status.getCode());
      request.put("e_network", account.getNetwork().toString().toUpperCase());
      request.put("e_hash", account.getHash());
      String text;
      if(status == PresenceStatus.OFFLINE) {
         text = "";
      } else {
         text = message;
      }

      request.put("e_message", text);
      String busy;
      if(status.getIconName().equals("status_busy")) {
         busy = "true";
      } else {
         busy = "false";
      }

      request.put("e_busy", busy);
      this.enqueue(request);
   }

   public final void inviteContact(Account account, String room, String user, String message) {
      Hashtable request = new Hashtable();
      request.put("e_action", "invite_contact");
      request.put("e_user", user);
      request.put("e_room", room);
      request.put("e_message", message);
      request.put("e_hash", account.getHash());
      request.put("e_network", account.getNetwork().toString().toUpperCase());
      this.enqueue(request);
   }

   public final void addContact(Account account, String user, String group) {
      Hashtable request = new Hashtable();
      request.put("e_action", "add_contact");
      request.put("e_user", user);
      request.put("e_group", group);
      request.put("e_hash", account.getHash());
      request.put("e_network", account.getNetwork().toString().toUpperCase());
      this.enqueue(request);
   }

   public final void deleteContact(Contact contact) {
      Hashtable request = new Hashtable();
      request.put("e_action", "delete_contact");
      request.put("e_user", contact.getUser());
      request.put("e_network", contact.getAccount().getNetwork().toString().toUpperCase());
      request.put("e_hash", contact.getAccount().getHash());
      this.enqueue(request);
   }

   /**
    * e_add and e_block are always opposites: accepting sends true and false, rejecting sends false
    * and true.
    */
   public final void acceptContact(Account account, String user, boolean accept) {
      Hashtable request = new Hashtable();
      request.put("e_action", "accept_contact");
      request.put("e_user", user);
      String add;
      if(accept) {
         add = "true";
      } else {
         add = "false";
      }

      request.put("e_add", add);
      String block;
      if(accept) {
         block = "false";
      } else {
         block = "true";
      }

      request.put("e_block", block);
      request.put("e_network", account.getNetwork().toString().toUpperCase());
      request.put("e_hash", account.getHash());
      this.enqueue(request);
   }

   /**
    * Sends block_contact when the contact is currently flagged blocked and unblock_contact
    * otherwise.
    */
   public final void toggleBlock(Contact contact) {
      String action;
      if(contact.isBlocked()) {
         action = "block_contact";
      } else {
         action = "unblock_contact";
      }

      Hashtable request = new Hashtable();
      request.put("e_action", action);
      request.put("e_user", contact.getUser());
      request.put("e_network", contact.getAccount().getNetwork().toString().toUpperCase());
      request.put("e_hash", contact.getAccount().getHash());
      this.enqueue(request);
   }

   /**
    * Chats with a conference id send buzz_room with e_room, and direct chats send buzz with
    * e_user.
    */
   public final void buzz(ChatEntry chat) {
      Hashtable request = new Hashtable();
      if(chat.getConferenceId() != null) {
         request.put("e_action", "buzz_room");
         request.put("e_room", chat.getConferenceId());
      } else {
         request.put("e_action", "buzz");
         request.put("e_user", chat.getContactId());
      }

      request.put("e_network", chat.getAccount().getNetwork().toString().toUpperCase());
      request.put("e_hash", chat.getAccount().getHash());
      this.enqueue(request);
   }

   public final void requestPicture(Contact contact) {
      Hashtable request = new Hashtable();
      request.put("e_action", "request_picture");
      request.put("e_user", contact.getUser());
      request.put("e_network", contact.getAccount().getNetwork().toString().toUpperCase());
      request.put("e_hash", contact.getAccount().getHash());
      this.enqueue(request);
   }

   /**
    * Area 1 adds e_area=logout, and a type of 0 leaves e_type out entirely.
    */
   public final void getBanner(int width, int height, String format, int type, int area) {
      Hashtable request = new Hashtable();
      request.put("e_action", "get_banner");
      request.put("e_width", String.valueOf(width));
      request.put("e_height", String.valueOf(height));
      request.put("e_format", format);
      request.put("e_version", "J2ME2");
      this.addCommonParams(request, true);
      if(area == 1) {
         request.put("e_area", "logout");
      }

      if(type != 0) {
         request.put("e_type", String.valueOf(type));
      }

      this.enqueue(request);
   }

   /**
    * The picture stays an Attachment in the table and is encoded only at send time, after which it
    * is released.
    */
   public final void setPicture(Attachment picture) {
      Hashtable request = new Hashtable();
      System.gc();
      request.put("e_action", "set_picture");
      request.put("e_network", "MASTER");
      request.put("e_data", picture);
      this.enqueue(request);
   }

   /**
    * The file name is always sent as "image.jpg", and e_length is the Base64 length of the data
    * computed before queuing.
    */
   public final void sendFile(Attachment file, Contact contact, TransferListener transferListener) {
      synchronized(this) {
         this.uploadListener = transferListener;
      }

      System.gc();
      int length = Base64Util.encodedLength((byte[])file.get());
      Hashtable request = new Hashtable();
      request.put("e_action", "send_file");
      request.put("e_file", "image.jpg");
      request.put("e_user", contact.getUser());
      request.put("e_network", contact.getAccount().getNetwork().toString().toUpperCase());
      request.put("e_hash", contact.getAccount().getHash());
      request.put("e_length", String.valueOf(length));
      request.put("e_data", file);
      this.enqueue(request);
   }

   /**
    * The reply is handled in the retrieve_file branch of handleResponse, which streams the body to
    * the listener as binary.
    */
   public final void retrieveFile(String url, String user, int maxSize, String format) {
      Hashtable request = new Hashtable();
      request.put("e_action", "retrieve_file");
      request.put("e_url", url);
      request.put("e_user", user);
      request.put("e_max", String.valueOf(maxSize));
      request.put("e_format", format);
      request.put("e_network", "MASTER");
      this.enqueue(request);
   }

   /**
    * e_data is sent as an empty value; the reply is handled in the proxy branch of handleResponse.
    */
   public final void proxyRequest(String url) {
      Hashtable request = new Hashtable();
      request.put("e_action", "proxy");
      request.put("e_url", url);
      request.put("e_data", "");
      this.enqueue(request);
   }

   public final void proxyConvert(String url, int width, int height, String format, String hash) {
      Hashtable request = new Hashtable();
      request.put("e_action", "proxy_convert");
      request.put("e_height", String.valueOf(height));
      request.put("e_width", String.valueOf(width));
      request.put("e_format", format);
      request.put("e_url", url);
      if(hash != null) {
         request.put("e_hash", hash);
      }

      this.enqueue(request);
   }

   /**
    * Like buzz, the choice between a room message and a direct message depends on whether the chat
    * has a conference id.
    */
   public final void sendChatMessage(ChatEntry chat, String message) {
      Hashtable request = new Hashtable();
      if(chat.getConferenceId() != null) {
         request.put("e_action", "send_message_room");
         request.put("e_room", chat.getConferenceId());
      } else {
         request.put("e_action", "send_message");
         request.put("e_user", chat.getContactId());
      }

      request.put("e_message", message);
      request.put("e_network", chat.getAccount().getNetwork().toString().toUpperCase());
      request.put("e_hash", chat.getAccount().getHash());
      this.enqueue(request);
   }

   public final void sendMessage(Contact contact, String message) {
      Hashtable request = new Hashtable();
      request.put("e_action", "send_message");
      request.put("e_user", contact.getUser());
      request.put("e_message", message);
      request.put("e_network", contact.getAccount().getNetwork().toString().toUpperCase());
      request.put("e_hash", contact.getAccount().getHash());
      this.enqueue(request);
   }

   public final void leaveRoom(ChatEntry chat) {
      Hashtable request = new Hashtable();
      if(chat.getConferenceId() != null) {
         request.put("e_action", "leave_room");
         request.put("e_room", chat.getConferenceId());
      } else {
         request.put("e_action", "leave");
         request.put("e_user", chat.getContactId());
      }

      request.put("e_network", chat.getAccount().getNetwork().toString().toUpperCase());
      request.put("e_hash", chat.getAccount().getHash());
      this.enqueue(request);
   }

   public final void acceptInvitation(Account account, String room) {
      Hashtable request = new Hashtable();
      request.put("e_room", room);
      request.put("e_action", "accept_invitation");
      request.put("e_network", account.getNetwork().toString().toUpperCase());
      request.put("e_hash", account.getHash());
      this.enqueue(request);
   }

   public final void declineInvitation(Account account, String room) {
      Hashtable request = new Hashtable();
      request.put("e_room", room);
      request.put("e_action", "decline_invitation");
      request.put("e_network", account.getNetwork().toString().toUpperCase());
      request.put("e_hash", account.getHash());
      request.put("e_message", "Declined.");
      this.enqueue(request);
   }

   // A line has the form code:time:field:field:name=value;name=value...
   public final void parseIncoming(String line, boolean batched) {
      // Lines without exactly four colons are ignored. For "10:1234:a:b:x=1;y=2" the code is 10,
      // the time is "1234", the two middle fields are "a" and "b", and the parameters are x=1 and
      // y=2.
      if(line != null) {
         this.listener.onDataReceived();
         int separators = 0;

         for(int i = 0; i < line.length(); ++i) {
            if(line.charAt(i) == ':') {
               ++separators;
            }
         }

         if(separators == 4) {
            String[] parts = new String[5];
            int start = 0;

            for(int i = 0; i < parts.length; ++i) {
               int end;
               if((end = line.indexOf(58, start)) < 0) {
                  end = line.length();
               }

               // An empty field, as in "10::a:b:", becomes the empty string instead of failing.
               parts[i] = start < end?line.substring(start, end):"";
               start = end + 1;
            }

            this.eventParams.clear();

            int end;
            // Each pair runs from pos to the next ';'. Values are URL-decoded and backticks turned
            // into apostrophes, and the loop stops when fewer than three characters remain.
            for(int pos = 0; pos < parts[4].length() - 2; pos = end + 1) {
               if((end = parts[4].indexOf(59, pos)) < 0) {
                  end = parts[4].length();
               }

               int separator = parts[4].indexOf(61, pos);
               String name = parts[4].substring(pos, separator);
               String encoded = separator < end?parts[4].substring(separator + 1, end):"";
               String value = Credentials.urlDecode(encoded).replace('`', '\'');
               this.eventParams.put(name, value);
            }

            // Every parsed line updates the server time and resets the HTTP poll delay, because
            // incoming traffic counts as activity.
            synchronized(this) {
               this.serverTime = parts[1];
               this.pollDelay = 2000;
            }

            int code = Integer.parseInt(parts[0]);
            // Code 36 carries a gzipped batch encoded in Base64. Each newline-separated line is
            // parsed recursively with batched set, a trailing fragment is parsed only if it is
            // longer than 5 characters, and onBatchEnd fires afterwards.
            if(code == 36) {
               String content = (String)this.eventParams.get("content");
               if(content != null) {
                  byte[] decoded = Base64Util.decode(content.getBytes());
                  ByteArrayInputStream input = new ByteArrayInputStream(decoded);
                  InputStreamReader reader = null;

                  try {
                     GZIPInputStream decoder = new GZIPInputStream(input);
                     // Several spellings of UTF-8 are tried in turn, and the platform default
                     // reader is the fallback.
                     String[] charsets = new String[]{"UTF-8", "utf-8", "UTF8", "utf8"};

                     for(int i = 0; reader == null && i < charsets.length; ++i) {
                        try {
                           reader = new InputStreamReader(decoder, charsets[i]);
                        } catch (UnsupportedEncodingException e) {
                           // try the next spelling of the charset name
                        }
                     }

                     if(reader == null) {
                        reader = new InputStreamReader(decoder);
                     }

                     StringBuffer buffer = new StringBuffer(100);
                     int read;

                     while((read = reader.read()) != -1) {
                        if((char)read == '\n') {
                           this.parseIncoming(buffer.toString(), true);
                           buffer = new StringBuffer(100);
                        } else {
                           buffer.append((char)read);
                        }
                     }

                     if(buffer.length() > 5) {
                        this.parseIncoming(buffer.toString(), true);
                     }
                  } catch (IOException e) {
                     ;
                  } finally {
                     if(reader != null) {
                        try {
                           reader.close();
                        } catch (IOException e) {
                           ;
                        }
                     }

                     try {
                        input.close();
                     } catch (IOException e) {
                        ;
                     }

                  }

                  this.listener.onBatchEnd();
               }
            } else {
               this.listener.onServerResponse(code, parts[2], parts[3], this.eventParams, batched);
            }

            // Every code except 21 asks the loop to send a ping soon.
            if(code != 21) {
               this.pingRequested = true;
            }
         }

      }
   }

   /**
    * During a retry, any request other than ping, logout or typing ends the reconnect display and
    * marks a resend. Requests are accepted only until shutdown, and notifyAll wakes the waiting
    * loop.
    */
   public final boolean enqueue(Hashtable request) {
      if(this.getRetryCount() > 0 && !request.get("e_action").equals("ping") && !request.get("e_action").equals("logout") && !request.get("e_action").equals("typing")) {
         this.listener.onReconnectEnded();
         synchronized(this) {
            this.pendingResend = true;
         }
      }

      synchronized(this.requestQueue) {
         if(this.closed) {
            return false;
         } else {
            this.requestQueue.add(request);
            this.requestQueue.notifyAll();
            return true;
         }
      }
   }

   /**
    * Marks the session closed and wakes the loop. Without clear, requests already queued are still
    * sent before the loop returns.
    */
   public final void shutdown(boolean clear) {
      synchronized(this.requestQueue) {
         if(clear) {
            this.requestQueue.clear();
         }

         this.closed = true;
         this.requestQueue.notifyAll();
      }
   }

   /**
    * Drops every waiting request without closing; requests already sent stay in responseQueue to
    * receive their replies.
    */
   public final void clearQueue() {
      synchronized(this.requestQueue) {
         this.requestQueue.clear();
         this.requestQueue.notifyAll();
      }
   }

   /**
    * Returns the request the loop would send next, or whatever the queue's peek gives when it is
    * empty.
    */
   public final Hashtable peekRequest() {
      synchronized(this.requestQueue) {
         return (Hashtable)this.requestQueue.peek();
      }
   }

   /**
    * Closes only the socket side; HTTP connections are opened and closed within postRequest. Each
    * step runs even if the one before failed, and ready always ends false.
    */
   private void closeConnection() {
      if(this.socketReader != null) {
         this.socketReader.close(true);
      }

      this.socketReader = null;

      try {
         if(this.outputStream != null) {
            this.outputStream.close();
         }
      } catch (IOException e) {
         ;
      }

      this.outputStream = null;

      try {
         if(this.connection != null) {
            this.connection.close();
         }
      } catch (IOException e) {
         ;
      }

      this.connection = null;
      this.ready = false;
   }

   public final void setAutoReconnect(boolean autoReconnect) {
      this.autoReconnect = autoReconnect;
   }

   public final synchronized boolean isConnected() {

      return this.connected;
   }

   public final int getTransportMode() {
      return this.transportMode;
   }

   public final synchronized String getUpdateUrl() {
      return this.updateUrl;
   }

   private synchronized boolean isPaused() {
      return this.paused;
   }

   public final synchronized void setPaused(boolean paused) {
      this.paused = paused;
   }

   private synchronized void setRetryCount(int retryCount) {
      this.retryCount = retryCount;
   }

   private synchronized int getRetryCount() {
      return this.retryCount;
   }

   private synchronized long getLastPingTime() {
      return this.lastPingTime;
   }

   private synchronized void setLastPingTime(long lastPingTime) {
      this.lastPingTime = lastPingTime;
   }

   public final String getServerHost() {
      return this.serverHost;
   }

   public final String getServerPort() {
      return this.serverPort;
   }

   public final String getServerTime() {
      return this.serverTime;
   }

   static {
      // The HTTP and socket entry addresses come from the same config, with its flag set to false
      // for HTTP and true for the socket; both are decorated with the proxy settings once, when
      // the class loads.
      httpUrl = ProxySettingsScreen.decorateUrl((new StringBuffer("http://")).append(serverConfig.getServerAddress(false)).toString());
      socketUrl = ProxySettingsScreen.decorateUrl((new StringBuffer("socket://")).append(serverConfig.getServerAddress(true)).toString());
      cookies = new Hashtable();
   }
}
