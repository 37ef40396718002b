package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.AppMIDlet;

import gateway.GatewayServer;

/**
 * Test helper: starts the gateway stand-in on free loopback ports and the MIDlet under MicroEmulator's
 * Headless host in this JVM (one MIDlet per test class; surefire forks a JVM per class), then works the
 * program through its keys as a user would.
 */
public final class AppDriver {
    public static GatewayServer server;
    /** Further Headless arguments, set before start (e.g. "--impl", "org.microemu.cldc.file.FileSystem"). */
    public static String[] headlessArgs = new String[0];

    static String[] withHeadlessArgs(String[] args) {
        String[] all = new String[headlessArgs.length + args.length];
        System.arraycopy(headlessArgs, 0, all, 0, headlessArgs.length);
        System.arraycopy(args, 0, all, headlessArgs.length, args.length);
        return all;
    }

    public static void start(String[] users) throws Exception {
        server = new GatewayServer(0, 0);
        server.setQuiet(true);
        server.setLanguages(new File("stubs/languages"));
        for (int i = 0; i < users.length; i++) {
            int c = users[i].indexOf(':');
            server.addUser(users[i].substring(0, c), users[i].substring(c + 1), false);
        }
        server.start();
        File jad = File.createTempFile("messenger", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-Name: Messenger\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: ralneRex\n"
                + "MIDlet-1: Messenger, , com.ralnerex.messenger.AppMIDlet\n"
                + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
                + "AppServer: 127.0.0.1:" + server.socketPort() + "\n"
                + "ResourceURL: http://127.0.0.1:" + server.httpPort() + "\n" + jadLines);
        w.close();
        final String[] args = withHeadlessArgs(new String[] { "--propertiesjad", jad.getPath(), "--appclassloader", "system", "--rms", "memory",
                "com.ralnerex.messenger.AppMIDlet" });
        System.setProperty("java.awt.headless", "true");
        Thread t = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        };
        t.setDaemon(true);
        t.start();
        waitFor(new Condition() {
            public boolean holds() {
                AppContext app = AppContext.getInstance();
                return app != null && app.getMainScreen() != null && app.getMainScreen().getCurrentScreen() != null;
            }
        });
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(Condition c) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (c.holds())
                return;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting");
    }

    public static void waitForScreen(final ScreenId id) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return screens().getCurrentScreen() == id && display().getCurrent() instanceof AppCanvas
                        && canvasField("state") == 2;
            }
        });
    }

    /** A private int field of the canvas: "state" is 2 once the splash has given way to the screens. */
    static int canvasField(String name) {
        try {
            Field f = AppCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(AppContext.getInstance().getCanvas());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static MessengerMainScreen screens() {
        return AppContext.getInstance().getMainScreen();
    }

    static DisplayAccess displayAccess() {
        return MIDletBridge.getMIDletAccess(AppMIDlet.getInstance()).getDisplayAccess();
    }

    static Display display() {
        return Display.getDisplay(AppMIDlet.getInstance());
    }

    /**
     * Presses and releases a key on the current screen, through the host's event queue. After 30 s
     * without input the canvas idles and drops the first key, as on the phone: the canvas is first
     * marked as having input, as any key does, and the key is pressed once it is awake.
     */
    public static void key(int keyCode) throws Exception {
        final Field idle = AppCanvas.class.getDeclaredField("idle");
        idle.setAccessible(true);
        Field dirty = AppCanvas.class.getDeclaredField("dirty");
        dirty.setAccessible(true);
        final AppCanvas canvas = AppContext.getInstance().getCanvas();
        dirty.setBoolean(canvas, true);
        waitFor(new Condition() {
            public boolean holds() {
                try {
                    return !idle.getBoolean(canvas);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        });
        displayAccess().keyPressed(keyCode);
        displayAccess().keyReleased(keyCode);
        Thread.sleep(150);
    }

    public static int gameKey(int gameAction) {
        return AppContext.getInstance().getCanvas().getKeyCode(gameAction);
    }

    /** Opens a soft key's submenu (-6 left, -7 right) and picks the entry with this label (a %TXT_..% key). */
    public static void menu(int softKey, String label) throws Exception {
        String text = com.ralnerex.messenger.UiLayoutManager.getInstance().getString(label);
        key(softKey);
        final Field f = CommandMap.class.getDeclaredField("menu");
        f.setAccessible(true);
        waitFor(new Condition() {
            public boolean holds() {
                return screens().getSoftKeys().isMenuOpen();
            }
        });
        CommandEvent[] entries = (CommandEvent[]) f.get(screens().getSoftKeys());
        for (int i = 0; entries != null && i < entries.length; i++) {
            if (text.equals(entries[i].getLabel())) {
                key(gameKey(javax.microedition.lcdui.Canvas.FIRE));
                return;
            }
            key(gameKey(javax.microedition.lcdui.Canvas.DOWN));
        }
        throw new AssertionError("no menu entry " + text);
    }

    /** Moves the focus to the item with the given name on the current view (down, then up). */
    public static void focus(String name) throws Exception {
        for (int i = 0; i < 60; i++) {
            Screen f = screens().getFocusedItem();
            if (f != null && name.equals(f.getName()))
                return;
            key(gameKey(i < 30 ? javax.microedition.lcdui.Canvas.DOWN : javax.microedition.lcdui.Canvas.UP));
        }
        throw new AssertionError("no focusable item " + name);
    }

    /** Opens the text field's editor with a digit key, types into it and confirms with its OK command. */
    public static void type(String name, final String text) throws Exception {
        focus(name);
        key(javax.microedition.lcdui.Canvas.KEY_NUM1);
        waitFor(new Condition() {
            public boolean holds() {
                return display().getCurrent() instanceof TextBox;
            }
        });
        TextBox box = (TextBox) display().getCurrent();
        box.setString(text);
        command(box, Command.OK);
        waitFor(new Condition() {
            public boolean holds() {
                return display().getCurrent() instanceof AppCanvas;
            }
        });
    }

    /** Opens the Options (left soft key) menu and picks the entry with the given CommandEvent id. */
    public static void menu(int commandId) throws Exception {
        Field f = CommandMap.class.getDeclaredField("menu");
        f.setAccessible(true);
        // the left key holds a command of its own (e.g. Quit) until the screen has something to offer
        waitFor(new Condition() {
            public boolean holds() {
                return screens().getSoftKeys().getCommand(0) == -1;
            }
        });
        key(-6);
        CommandEvent[] entries = null;
        for (int i = 0; i < 20 && entries == null; i++, Thread.sleep(100))
            entries = (CommandEvent[]) f.get(screens().getSoftKeys());
        if (entries == null)
            throw new AssertionError("no Options menu");
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].getType() == commandId) {
                for (int k = 0; k < i; k++)
                    key(gameKey(javax.microedition.lcdui.Canvas.DOWN));
                key(gameKey(javax.microedition.lcdui.Canvas.FIRE));
                return;
            }
        }
        key(-7);
        throw new AssertionError("no menu entry " + commandId);
    }

    /**
     * Further JAD lines ("Name: value\n"), set before start. The soft-key codes are given, as
     * without them the program first asks the user to press each soft key (LEFT/RIGHT_KEY_SETUP).
     */
    public static String jadLines = "ralneRex-Softkey-Left: -6\nralneRex-Softkey-Right: -7\n";

    /** URLs the program asked the device to open (MIDlet.platformRequest; Headless reports them as messages). */
    public static final Vector openedUrls = new Vector();
    static {
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                String prefix = "MIDlet requests that the device handle the following URL: ";
                if (text != null && text.startsWith(prefix))
                    openedUrls.addElement(text.substring(prefix.length()));
            }
        });
    }

    /**
     * After the program has ended (Quit), starts the MIDlet again in this JVM on the same record
     * stores, as the phone would. The device profile the old run cached in a static is dropped,
     * as a new VM starts without it.
     */
    public static void restart() throws Exception {
        final AppContext old = AppContext.getInstance();
        waitFor(new Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(AppMIDlet.getInstance()) == null;
            }
        });
        Field device = AppContext.class.getDeclaredField("device");
        device.setAccessible(true);
        device.set(null, null);
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(new Condition() {
            public boolean holds() {
                AppContext app = AppContext.getInstance();
                return app != old && app != null && app.getMainScreen() != null && app.getMainScreen().getCurrentScreen() != null;
            }
        });
    }

    static void command(Displayable d, int type) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(d);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getCommandType() == type) {
                displayAccess().commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command of type " + type);
    }
}
