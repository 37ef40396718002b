package javax.microedition.media;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

/**
 * Stand-in for MicroEmulator 2.0.4's JSR-135 Manager, which stands ahead of it on the class path (target/classes
 * before the MicroEmulator jars). Sound players and tones are made as MicroEmulator makes them; a "capture://"
 * locator, for which MicroEmulator returns null, gives a stand-in camera: a player whose VideoControl takes
 * snapshots of a generated picture (a colour gradient with a disc that moves from one snapshot to the next),
 * JPEG or PNG as the snapshot type asks, of the type's width and height (default 320x240).
 */
public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static PCTone pcTone;

    public Manager() {
    }

    public static String[] getSupportedContentTypes(String protocol) {
        // This is always an empty array here, whereas JSR-135 lists the supported content types.
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator != null && locator.startsWith("capture://")) {
            return new CapturePlayer(locator);
        }
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        // An unknown type gives null here and a null type throws NullPointerException, whereas
        // JSR-135 throws MediaException or works out the type from the stream.
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        if (pcTone == null) {
            pcTone = new PCTone();
        }
        pcTone.play(note, duration, volume);
    }

    /** The stand-in camera: a capture player that is its own VideoControl. */
    static final class CapturePlayer implements Player, VideoControl {
        private static int shots;
        private final String locator;
        private final Vector<PlayerListener> listeners = new Vector<>();
        private int state = UNREALIZED;
        private int x, y, width = 160, height = 120;
        private boolean visible;

        CapturePlayer(String locator) {
            this.locator = locator;
        }

        public void realize() throws MediaException {
            check();
            if (state < REALIZED) state = REALIZED;
        }

        public void prefetch() throws MediaException {
            realize();
            if (state < PREFETCHED) state = PREFETCHED;
        }

        public void start() throws MediaException {
            prefetch();
            state = STARTED;
            tell(PlayerListener.STARTED);
        }

        public void stop() throws MediaException {
            check();
            if (state == STARTED) {
                state = PREFETCHED;
                tell(PlayerListener.STOPPED);
            }
        }

        public void deallocate() {
            if (state > REALIZED && state != CLOSED) state = REALIZED;
        }

        public void close() {
            if (state != CLOSED) {
                state = CLOSED;
                tell(PlayerListener.CLOSED);
            }
        }

        private void check() {
            if (state == CLOSED) throw new IllegalStateException("player closed");
        }

        private void tell(String event) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.elementAt(i).playerUpdate(this, event, null);
            }
        }

        public long setMediaTime(long now) throws MediaException {
            return 0;
        }

        public long getMediaTime() {
            return TIME_UNKNOWN;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return locator.startsWith("capture://image") ? "image/jpeg" : "video/x-raw";
        }

        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener listener) {
            if (listener != null && !listeners.contains(listener)) listeners.addElement(listener);
        }

        public void removePlayerListener(PlayerListener listener) {
            listeners.removeElement(listener);
        }

        public Control[] getControls() {
            return new Control[] { this };
        }

        public Control getControl(String type) {
            return "VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type) ? this : null;
        }

        // VideoControl: the viewfinder's place is kept; nothing is drawn over the canvas.

        public Object initDisplayMode(int mode, Object arg) {
            // This returns null for every mode, whereas in JSR-135 USE_GUI_PRIMITIVE returns a GUI
            // object.
            return null;
        }

        public void setDisplayLocation(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public int getDisplayX() {
            return x;
        }

        public int getDisplayY() {
            return y;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public void setDisplaySize(int width, int height) throws MediaException {
            if (width < 1 || height < 1) throw new IllegalArgumentException("display size");
            this.width = width;
            this.height = height;
        }

        public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
        }

        public int getSourceWidth() {
            return 320;
        }

        public int getSourceHeight() {
            return 240;
        }

        public int getDisplayWidth() {
            return width;
        }

        public int getDisplayHeight() {
            return height;
        }

        /** "encoding=jpeg&width=160&height=120": a JPEG of that size; PNG unless JPEG is asked for. */
        public byte[] getSnapshot(String imageType) throws MediaException {
            check();
            String type = imageType == null ? "" : imageType.toLowerCase();
            int w = param(type, "width=", 320), h = param(type, "height=", 240);
            boolean jpeg = type.indexOf("jpeg") >= 0 || type.indexOf("jpg") >= 0;
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setPaint(new GradientPaint(0, 0, new Color(30, 90, 200), w, h, new Color(240, 200, 60)));
            g.fillRect(0, 0, w, h);
            int shot;
            synchronized (CapturePlayer.class) {
                shot = shots++;
            }
            int d = Math.max(4, Math.min(w, h) / 3);
            g.setColor(new Color(200, 40, 40));
            g.fillOval((shot * d / 2) % Math.max(1, w - d), (h - d) / 2, d, d);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, jpeg ? "jpg" : "png", out);
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
            return out.toByteArray();
        }

        private static int param(String type, String name, int fallback) {
            int at = type.indexOf(name);
            if (at < 0) return fallback;
            int end = at + name.length();
            while (end < type.length() && Character.isDigit(type.charAt(end))) end++;
            return end > at + name.length() ? Integer.parseInt(type.substring(at + name.length(), end)) : fallback;
        }
    }
}
