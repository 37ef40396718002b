/*
 * Checks how ServerConfig turns the "AppServer" application property into its socket and HTTP
 * addresses, and its fallbacks when the property is missing. A stub emulator answers property
 * lookups from a shared table that each test refills through configWith before reading the
 * addresses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

public class ServerConfigTest {

    /**
     * Static because the emulator stub in the static block reads it; configWith clears it each
     * time, so one test's server value does not reach the next.
     */
    private static final Hashtable properties = new Hashtable();

    static {
        // Installed once when the class loads, before any test builds a MIDlet.
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return null; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return (String) properties.get(key); }
            public InputStream getResourceAsStream(String name) { return null; }
            public void notifyDestroyed(MIDletContext context) { }
            public void destroyMIDletContext(MIDletContext context) { }
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { return false; }
        });
    }

    private static ServerConfig configWith(String server) {
        properties.clear();
        // Passing null leaves the property out entirely, which is the case defaultsWithoutProperty
        // needs.
        if (server != null)
            properties.put("AppServer", server);
        // ServerConfig is a shared instance, so each call also gives it a fresh MIDlet.
        ServerConfig config = ServerConfig.getInstance();
        config.setMidlet(new MIDlet() {
            protected void startApp() { }
            protected void pauseApp() { }
            protected void destroyApp(boolean unconditional) { }
        });
        return config;
    }

    @Test
    public void hostAndPortSplitForSocketAndHttp() {
        ServerConfig config = configWith("127.0.0.1:4100");
        assertEquals("127.0.0.1:4100", config.getServerAddress(true));
        assertEquals("127.0.0.1/dispatch", config.getServerAddress(false));
    }

    @Test
    public void noPortMeansPort110() {
        assertEquals("localhost:110", configWith("localhost").getServerAddress(true));
    }

    @Test
    public void defaultsWithoutProperty() {
        ServerConfig config = configWith(null);
        assertEquals("s-connector.messenger.example:110", config.getServerAddress(true));
        assertEquals("h-connector.messenger.example/dispatch", config.getServerAddress(false));
        assertEquals("http://get.messenger.example", config.getResourceUrl());
    }
}
