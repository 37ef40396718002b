/*
 * A canvas that paints nothing and ignores the camera view passed to its constructor.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class BlankCanvas extends Canvas {
  BlankCanvas(CameraView v) {}
  
  protected final void paint(Graphics g) {}
}
