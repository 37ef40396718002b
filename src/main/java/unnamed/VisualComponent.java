/*
 * An item contract adding painting, content height, width, refresh and focus setting to key
 * handling.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface VisualComponent extends KeyHandlingItem {
    void paint(Graphics graphics);

    int getContentHeight();

    void setWidth(int width);

    void refresh();

    void setFocused(boolean focused);
}
