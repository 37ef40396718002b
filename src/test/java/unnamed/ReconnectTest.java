package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.io.HttpConnection;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ralnerex.messenger.AppContext;

import gateway.GatewayServer;
import gateway.Store;

/** The sign-in timeout (J1) and reconnecting after the stand-in drops the connection or restarts (J3). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReconnectTest {

    @BeforeClass
    public static void startApp() throws Exception {
        AppDriver.start(new String[] { "bob:pw" });
        // a paid user: no banner requests, which (queued while reconnecting) would close the notice
        synchronized (AppDriver.server.store) {
            AppDriver.server.store.master("bob").paid = true;
        }
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
    }

    /** The id of the top popup, or null. */
    static String popup() {
        try {
            Method m = PopupManager.class.getDeclaredMethod("top");
            m.setAccessible(true);
            Popup p = (Popup) m.invoke(AppDriver.screens().getPopupManager());
            return p == null ? null : p.getId();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** An outage is seen at the next request, at the latest the ping after 60 s of quiet. */
    static void waitForPopup(final String id, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !id.equals(popup()); i++) {
            Thread.sleep(100);
        }
        assertEquals(id, popup());
    }

    static void waitLong(AppDriver.Condition c, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !c.holds(); i++) {
            Thread.sleep(100);
        }
        assertTrue(c.holds());
    }

    /** The socket the stand-in has bound to bob's session, or null. */
    static Object socketOf(String user) throws Exception {
        synchronized (AppDriver.server.store) {
            Store.Session session = AppDriver.server.store.master(user).session;
            Field f = Store.Session.class.getDeclaredField("conn");
            f.setAccessible(true);
            return session == null ? null : f.get(session);
        }
    }

    @Test
    public void a_watchdogClosesTheHungConnectionItTimedOut() throws Exception {
        final boolean[] closed = { false };
        HttpConnection hung = (HttpConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { HttpConnection.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        closed[0] |= method.getName().equals("close");
                        return null;
                    }
                });
        ConnectionWatchdog watchdog = ConnectionWatchdog.getInstance();
        watchdog.begin(Thread.currentThread(), hung);
        Field start = ConnectionWatchdog.class.getDeclaredField("startTime");
        start.setAccessible(true);
        start.setInt(watchdog, AppCanvas.getElapsed() - 20001);
        watchdog.checkTimeout();
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return closed[0];
            }
        });
    }

    @Test
    public void b_signInTimeoutShowsItsNoticeAndSignsInAgain() throws Exception {
        Field timeout = DeviceProfile.class.getDeclaredField("signinTimeout");
        timeout.setAccessible(true);
        int usual = timeout.getInt(AppContext.getDevice());
        timeout.setInt(AppContext.getDevice(), 1500);
        try {
            synchronized (AppDriver.server.store) {
                // the stand-in answers nothing while its store is held
                SignInTest.signIn("bob", "pw");
                waitForPopup("sigin_timeout", 10);
                assertEquals(ScreenId.SIGNING_IN, AppDriver.screens().getCurrentScreen());
            }
            AppDriver.waitForScreen(ScreenId.MAIN);
            assertTrue(AppContext.getInstance().isOnline());
        } finally {
            timeout.setInt(AppContext.getDevice(), usual);
        }
        AppDriver.screens().getPopupManager().close(true);
    }

    /** A quiet connection (no heartbeat, no traffic for longer than the answer timeout) is kept. */
    @Test
    public void bb_aQuietConnectionIsNotRecovered() throws Exception {
        final Object socket = socketOf("bob");
        AppDriver.server.setHeartbeat(0);
        try {
            Thread.sleep(26000);
        } finally {
            AppDriver.server.setHeartbeat(2000);
        }
        assertTrue(socketOf("bob") == socket);
        assertEquals(null, popup());
    }

    @Test
    public void c_droppedConnectionShowsReconnectingAndRecovers() throws Exception {
        final ServerConnection connection = AppContext.getInstance().getServerConnection();
        // twice: the answer to recover ends the reconnect (the notice goes), so the next outage shows it again
        for (int i = 0; i < 2; i++) {
            final Object socket = socketOf("bob");
            Method close = socket.getClass().getDeclaredMethod("close");
            close.setAccessible(true);
            close.invoke(socket);
            waitForPopup("reconnecting", 90);
            // recover binds the session to the client's new socket
            waitLong(new AppDriver.Condition() {
                public boolean holds() {
                    try {
                        return socketOf("bob") != null && socketOf("bob") != socket && popup() == null;
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }, 30);
        }
        assertTrue(connection == AppContext.getInstance().getServerConnection() && AppContext.getInstance().isOnline());
        assertEquals(ScreenId.MAIN, AppDriver.screens().getCurrentScreen());
    }

    @Test
    public void d_restartedServerShowsConnectionErrorAndRetrySignsInAgain() throws Exception {
        int socket = AppDriver.server.socketPort(), http = AppDriver.server.httpPort();
        AppDriver.server.stop();
        AppDriver.server = new GatewayServer(socket, http);
        AppDriver.server.setQuiet(true);
        AppDriver.server.setLanguages(new File("stubs/languages"));
        AppDriver.server.addUser("bob", "pw", true);
        // the old server's port may take a moment to come free
        for (int i = 0;; i++) {
            try {
                AppDriver.server.start();
                break;
            } catch (java.net.BindException e) {
                if (i == 50)
                    throw e;
                Thread.sleep(100);
            }
        }
        // the session is gone: recover fails (the screen is shown just before the connection is dropped)
        waitLong(new AppDriver.Condition() {
            public boolean holds() {
                return AppDriver.screens().getCurrentScreen() == ScreenId.CONNECTION_ERROR
                        && AppContext.getInstance().getServerConnection() == null;
            }
        }, 100);
        assertEquals(CommandEvent.CONNECTION_RETRY, AppDriver.screens().getSoftKeys().getCommand(2));
        AppDriver.key(-7);
        AppDriver.waitForScreen(ScreenId.MAIN);
        assertTrue(socketOf("bob") != null);
        // after Retry, an outage shows the notice again; its Cancel ends at the sign-in screen
        AppDriver.server.stop();
        waitForPopup("reconnecting", 90);
        AppDriver.key(-7);
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
    }
}
