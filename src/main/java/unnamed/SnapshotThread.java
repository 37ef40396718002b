package unnamed;

/**
 * Takes the snapshot off the UI thread, since getSnapshot can block.
 */
final class SnapshotThread extends Thread {
  private final String encoding;
  private final CameraView camera;
  
  SnapshotThread(CameraView camera, String encoding) {
    this.camera = camera;
    this.encoding = encoding;
  }
  
  public final void run() {
    CameraView.captureSnapshot(camera);
    // Only after a successful capture does the thread stop the camera, send SNAPSHOT_TAKEN under
    // the app lock and clear capturing.
    if (CameraView.peekSnapshotImage(camera) != null) {
      camera.stopCamera();
      com.ralnerex.messenger.AppContext context = com.ralnerex.messenger.AppContext.getInstance();
      synchronized (com.ralnerex.messenger.AppContext.getLock()) {
        context.getActionHandler().dispatch((new CommandEvent(camera, CommandEvent.SNAPSHOT_TAKEN, encoding, camera.getScaledPreview())));
      } 
      CameraView.endCapture(camera, false);
    } 
  }
}
