package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A small drawable frame (an animated image or an emoticon sprite) that text rows and
 * widgets draw inline. Also used under the name Icon.
 */
public interface Spinner {

    int getFrameWidth();

    int getFrameHeight();

    /** Draws the current frame at x, y with the given Graphics anchor. */
    void paintFrame(Graphics g, int x, int y, int anchor);
}
