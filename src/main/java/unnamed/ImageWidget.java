package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image from the layout ("image" tag), drawn at the left or centred; the item is as tall as
 * the image.
 */
public class ImageWidget extends ButtonComponent {

    private Image image;
    private boolean centered;

    public ImageWidget(String id, ActionHandler handler, int style) {
        super(id, handler);
        setState(style);
    }

    public final void setImage(Image image) {
        this.image = image;
        relayout();
    }

    public final void setCentered(boolean centered) {
        this.centered = centered;
    }

    public void relayout() {
        contentHeight = image != null ? image.getHeight() : 0;
        height = contentHeight + 2 * insetY;
        updateLayout();
    }

    public void paintButton(Graphics g) {
        super.paintButton(g);
        if (image != null) {
            int x = centered ? posX + (width - image.getWidth()) / 2 : posX + insetX;
            g.drawImage(image, x, posY + insetY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
