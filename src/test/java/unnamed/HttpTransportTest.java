package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralnerex.messenger.AppContext;

import gateway.GatewayServer;
import gateway.Store;

/**
 * Sign in over HTTP (J1): the socket fails, the client falls back to HTTP. Its first HTTP request
 * goes to port 80 (ServerConfig drops the port), so the stand-in's HTTP listener must be there; the
 * test is skipped when port 80 cannot be had.
 */
public class HttpTransportTest {

    @BeforeClass
    public static void startApp() throws Exception {
        GatewayServer http = new GatewayServer(0, 80);
        http.setQuiet(true);
        http.setLanguages(new File("stubs/languages"));
        http.addUser("carol", "pw3", false);
        try {
            http.start();
        } catch (IOException e) {
            Assume.assumeNoException("port 80 is busy", e);
        }
        AppDriver.start(new String[] { "carol:pw3" });
        AppDriver.waitForScreen(ScreenId.SIGN_IN);
        // the JAD's socket port goes dead
        AppDriver.server.stop();
        AppDriver.server = http;
    }

    @Test
    public void signsInOverHttpWhenTheSocketFails() throws Exception {
        SignInTest.signIn("carol", "pw3");
        AppDriver.waitForScreen(ScreenId.MAIN);
        assertEquals(1, AppContext.getInstance().getServerConnection().getTransportMode());
        synchronized (AppDriver.server.store) {
            Store.Session session = AppDriver.server.store.master("carol").session;
            assertTrue(session != null && session.alive);
        }
    }
}
