/*
 * Shows a camera viewfinder inside a button component and captures one snapshot from it.
 * chooseEncoding picks the snapshot encoding and size from the platform's listed encodings.
 * startCamera opens a player whose video is laid over the app canvas, and pauses that canvas.
 * takeSnapshot hands the capture to a SnapshotThread, which calls captureSnapshot; that stores the
 * encoded bytes and a scaled image together under this object's lock. paintButton then draws the
 * image, and stopCamera closes the player and resumes the canvas.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraView extends ButtonComponent {
  /**
   * Largest size of the stored image; larger captures are scaled down to fit, and listed encodings
   * are matched against it.
   */
  private int snapshotWidth = 96, snapshotHeight = 96;
  private Player player;
  private VideoControl videoControl;
  private String snapshotEncoding;
  /**
   * Size named by the chosen encoding's width and height parameters, or 0 when none was found;
   * startCamera uses it to shape the display.
   */
  private int encodedWidth, encodedHeight;
  private Image snapshotImage;
  private byte[] snapshotBytes;
  private Object tag;
  /**
   * Set on the calling thread and cleared on the snapshot thread, hence volatile; while true,
   * takeSnapshot starts no second capture.
   */
  private volatile boolean capturing;

    public CameraView(String key, ActionHandler actionHandler) {
        super(key, actionHandler);
        chooseEncoding();
    }

  public final void setSnapshotSize(int width, int height) {
    snapshotWidth = width;
    snapshotHeight = height;
    // On a high-resolution camera, chooseEncoding replaces this size with 256 by 192.
    chooseEncoding();
  }
  
  private void chooseEncoding() {
    // An encoding chosen for an earlier size is dropped, so the search below starts afresh.
    snapshotEncoding = null;
    encodedWidth = 0;
    encodedHeight = 0;
    // The property lists encodings separated by spaces; when it is null or 3 characters or fewer,
    // no listed encoding is used.
    String encodings = System.getProperty("video.snapshot.encodings");
    if (com.ralnerex.messenger.AppContext.getDevice().hasHighResCamera()) {
      snapshotWidth = 256;
      snapshotHeight = 192;
    } 
    if (encodings != null && encodings.length() > 3) {
      Vector encs = new Vector();
      int pos = 0;
      int space = encodings.indexOf(" ");
      // Each space-separated part becomes one entry, and the text after the last space is added
      // below, so a list without spaces yields one entry.
      while (space != -1) {
        String e = encodings.substring(pos, space).trim();
        encs.addElement(e);
        pos = space + 1;
        if (pos < encodings.length()) {
          space = encodings.indexOf(" ", pos);
        } else {
          space = -1;
        } 
      } 
      encs.addElement(encodings.substring(pos));
      boolean supportsSize = com.ralnerex.messenger.AppContext.getDevice().supportsSnapshotSize();
      // The first pass stops at the first bare JPEG entry. Only when the device accepts a size is
      // that entry used, with the wanted size appended; otherwise the encoding stays null and the
      // second pass runs.
      Enumeration enumeration = encs.elements();
      while (enumeration.hasMoreElements()) {
        String e = (String)enumeration.nextElement();
        if (e.equals("encoding=jpeg") || e.equals("encoding=jpg") || e.equals("encoding=image/jpeg") || e.equals("encoding=image/jpg")) {
          if (supportsSize)
            snapshotEncoding = (new StringBuffer()).append(e).append("&width=").append(snapshotWidth).append("&height=").append(snapshotHeight).toString(); 
          break;
        } 
      } 
      if (snapshotEncoding == null) {
        // pick the smallest listed JPEG size that still covers the wanted snapshot size
        int mw = 100000;
        int mh = 100000;
        enumeration = encs.elements();
        while (enumeration.hasMoreElements()) {
          String e = (String)enumeration.nextElement();
          if (e.startsWith("encoding=jpeg") || e.startsWith("encoding=jpg") || e.startsWith("encoding=image/jpeg") || e.startsWith("encoding=image/jpg")) {
            int width = parseParam(e, "width=");
            int height = parseParam(e, "height=");
            // For a wanted 96 by 96 and the entries width=160&height=120 then
            // width=640&height=480, the first is taken and lowers the bounds to 160 and 120, so
            // the second fails. Entries lacking either parameter are skipped.
            if (width != -1 && height != -1 && width < mw && height < mh && width >= snapshotWidth && height >= snapshotHeight) {
              snapshotEncoding = e;
              mw = width;
              mh = height;
              encodedWidth = mw;
              encodedHeight = mh;
            } 
          } 
        } 
      } 
    } 
    // With nothing chosen, only a high-resolution camera falls back to plain JPEG. Otherwise the
    // encoding stays null, which getSnapshot takes as the platform's default format.
    if (snapshotEncoding == null && com.ralnerex.messenger.AppContext.getDevice().hasHighResCamera())
      snapshotEncoding = "encoding=jpeg"; 
  }
  
  /**
   * Reads the digits right after the first occurrence of name, so "encoding=jpeg&width=160" with
   * "width=" gives 160; returns -1 when the name is absent or no digit follows.
   */
  private static int parseParam(String encoding, String name) {
    int loc = encoding.indexOf(name);
    if (loc != -1) {
      String numStr = "";
      int offset = 0;
      while (loc + name.length() + offset < encoding.length()) {
        char c = encoding.charAt(loc + name.length() + offset++);
        if (!Character.isDigit(c)) {
          break;
        } 
        numStr = (new StringBuffer()).append(numStr).append(c).toString();
      } 
      if (numStr.length() > 0)
        return Integer.parseInt(numStr); 
    } 
    return -1;
  }
  
  public final boolean takeSnapshot(String purpose) {
    // Returns false when it starts a capture, and true when a snapshot is held or a capture is
    // running. A new capture also needs the bytes cleared by clearSnapshot or startCamera.
    if (snapshotBytes == null && !capturing) {
      capturing = true;
      (new SnapshotThread(this, purpose)).start();
      return false;
    } 
    return true;
  }
  
  public final Image getScaledPreview() {
    return com.ralnerex.messenger.UiLayoutManager.scaleToHalfWidth(snapshotImage);
  }
  
  public final void paintButton(Graphics g) {
    super.paintButton(g);
    // The lock keeps the image from changing while it is measured and drawn centred in the view.
    synchronized (this) {
      if (snapshotImage != null) {
    	int y = posY + scrollOffset;
        g.drawImage(snapshotImage, (viewWidth - snapshotImage.getWidth()) / 2, y + (viewHeight - snapshotImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
      } 
    } 
  }
  
  public final void startCamera() {
    setSnapshot(null, null);
    // A camera that fails to open below leaves no player or control of an earlier run behind.
    player = null;
    videoControl = null;
    // Open and start failures are ignored; if one occurs before the control is fetched,
    // videoControl stays null and captureSnapshot returns without an image.
    try {
      String locator;
      boolean supportsImapi = com.ralnerex.messenger.AppContext.getDevice().supportsImageCapture();
      if (supportsImapi) {
        locator = "capture://image";
      } else {
        locator = "capture://video";
      } 
      com.ralnerex.messenger.AppContext.log("V", (new StringBuffer()).append("Using locator: ").append(locator).toString());
      com.ralnerex.messenger.AppContext.log("V", (new StringBuffer()).append("Platform: ").append(com.ralnerex.messenger.AppContext.getDevice().toString()).toString());
      player = Manager.createPlayer(locator);
      player.realize();
      boolean slideOut = com.ralnerex.messenger.AppContext.getDevice().hasSlideOutCamera();
      AppCanvas canvas = com.ralnerex.messenger.AppContext.getInstance().getCanvas();
      videoControl = (VideoControl)player.getControl("VideoControl");
      if (videoControl != null) {
        int contentWidth = viewWidth;
        int contentHeight = viewHeight;
        // The video is drawn straight onto the canvas.
        videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
        // The display is clamped to the view less 10 px across and 20 px down, then shaped by the
        // encoding. With a 176 by 200 view, a 96 by 96 snapshot and a 160 by 120 encoding, it goes
        // 96 by 96, then 160 by 120, then the height becomes 120 * 120 / 160 = 90.
        if (!com.ralnerex.messenger.AppContext.getDevice().keepsDefaultDisplaySize()) {
          int width = snapshotWidth > (contentWidth - 10) ? (contentWidth - 10) : snapshotWidth;
          int height = snapshotHeight > (contentHeight - 20) ? (contentHeight - 20) : snapshotHeight;
          if (encodedWidth != 0 && encodedHeight != 0) {
            if (encodedWidth > encodedHeight) {
              width = (encodedWidth > width) ? encodedWidth : width;
              height = (encodedHeight > height) ? encodedHeight : height;
              height = height * encodedHeight / encodedWidth;
            } else if (encodedHeight > encodedWidth) {
              height = (encodedHeight > height) ? encodedHeight : height;
              width = (encodedWidth > width) ? encodedWidth : width;
              width = width * encodedWidth / encodedHeight;
            } 
          } 
          videoControl.setDisplaySize(width, height);
        } 
        int w = videoControl.getDisplayWidth();
        int h = videoControl.getDisplayHeight();
        boolean isSlidingOut = false;
        // A slide-out camera in a portrait view swaps content width and height, and the centred x
        // then moves right by 19 percent of itself, so 20 becomes 23.
        if (slideOut && viewHeight > viewWidth) {
          isSlidingOut = true;
          contentWidth = viewHeight;
          contentHeight = viewWidth;
        } 
        int y = posY + scrollOffset;
        int x = (contentWidth - w) / 2;
        if (isSlidingOut)
          x += (x * 19 / 100); 
        int yOffset = slideOut ? 0 : ((contentHeight - h) / 2);
        videoControl.setDisplayLocation(x, y + yOffset);
        videoControl.setVisible(true);
      } 
      player.start();
      canvas.pause();
      if (com.ralnerex.messenger.AppContext.getDevice().needsDisplaySwitch()) {
        Display display = Display.getDisplay(AppMIDlet.getInstance());
        display.setCurrent(new BlankCanvas(this));
        display.setCurrent(canvas);
      } 
    } catch (IOException e) {
    } catch (MediaException e) {}
  }
  
  public final void stopCamera() {
    if (player != null)
      player.close(); 
    com.ralnerex.messenger.AppContext.getInstance().getCanvas().resume();
  }
  
  /**
   * Both fields change under one lock, so no reader sees a new image beside old bytes.
   */
  private void setSnapshot(byte[] bytes, Image image) {
    synchronized (this) {
      snapshotBytes = bytes;
      snapshotImage = image;
    } 
  }
  
  public final synchronized void clearSnapshot() {
    snapshotImage = null;
    snapshotBytes = null;
  }
  
  public final synchronized byte[] getSnapshotBytes() {
    return snapshotBytes;
  }
  
  private synchronized Image getSnapshotImage() {
    return snapshotImage;
  }
  
  /**
   * Needs a held snapshot; with none, the bytes are null and this throws NullPointerException.
   */
  public final synchronized int getSnapshotLength() {
    return snapshotBytes.length;
  }
  
  public final Object getTag() {
    return tag;
  }
  
  public final void setTag(Object tag) {
    this.tag = tag;
  }
  
  static void captureSnapshot(CameraView v) {
    try {
      // With no camera opened there is nothing to capture, and the image stays null.
      if (v.videoControl == null)
        return; 
      byte[] snapshot = v.videoControl.getSnapshot(v.snapshotEncoding);
      Image image = null;
      if (snapshot != null)
        image = Image.createImage(snapshot, 0, snapshot.length); 
      // The longer side is fitted and the other keeps the aspect: under a 96 by 96 limit, 320 by
      // 240 becomes 96 by 72 and 240 by 320 becomes 72 by 96.
      if (image != null && (image.getWidth() > v.snapshotWidth || image.getHeight() > v.snapshotHeight)) {
        int newWidth = image.getWidth() > image.getHeight() ? v.snapshotWidth : (v.snapshotHeight * image.getWidth() / image.getHeight());
        int newHeight = image.getWidth() > image.getHeight() ? (v.snapshotWidth * image.getHeight() / image.getWidth()) : v.snapshotHeight;
        image = com.ralnerex.messenger.UiLayoutManager.scaleImage(image, newWidth, newHeight);
      } 
      v.setSnapshot(snapshot, image);
    } catch (MediaException e) {
      // A failed or denied capture leaves no snapshot, so SnapshotThread sees no image.
      synchronized (v) {
        v.snapshotBytes = null;
        v.snapshotImage = null;
      } 
    } catch (SecurityException ex) {
      synchronized (v) {
        v.snapshotBytes = null;
        v.snapshotImage = null;
      } 
    } 
  }
  
  static Image peekSnapshotImage(CameraView v) {
    return v.getSnapshotImage();
  }
  
  /**
   * Clears the capturing flag whatever the second argument is, and returns false.
   */
  static boolean endCapture(CameraView v, boolean capturing) {
    return v.capturing = false;
  }
}
