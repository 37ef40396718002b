/*
 * Background thread that captures one camera snapshot. When an image results, it stops the camera
 * and, under the app-wide lock, dispatches a snapshot-taken event carrying the purpose and a
 * scaled preview.
 */
package unnamed;

final class SnapshotThread extends Thread {
  private final String purpose;
  private final CameraView camera;
  
  SnapshotThread(CameraView camera, String purpose) {
    this.camera = camera;
    this.purpose = purpose;
  }
  
  public final void run() {
    CameraView.captureSnapshot(camera);
    if (CameraView.peekSnapshotImage(camera) != null) {
      camera.stopCamera();
      com.ralnerex.messenger.AppContext context = com.ralnerex.messenger.AppContext.getInstance();
      synchronized (com.ralnerex.messenger.AppContext.getLock()) {
        context.getActionHandler().dispatch((new CommandEvent(camera, CommandEvent.SNAPSHOT_TAKEN, purpose, camera.getScaledPreview())));
      } 
      // The flag is cleared after the event is dispatched.
      CameraView.endCapture(camera, false);
    } 
  }
}
