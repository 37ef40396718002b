/*
 * A 1 px high divider that paints a screen-wide image of alternating stripes. The image is built
 * in the constructor and rebuilt during paint whenever the screen width no longer matches it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StripedBackgroundItem extends ButtonComponent {
    private Image stripeImage;

    public StripedBackgroundItem(String name, ActionHandler cmd) {
        super(name, cmd);
        this.setState(1);
        super.drawFocusFrame = false;
        // The height is set first because the image takes its height from it.
        super.height = 1;
        this.stripeImage = Image.createImage(AppCanvas.getScreenWidth(), super.height);
        Graphics imageGraphics = this.stripeImage.getGraphics();
        int w = this.stripeImage.getWidth();
        int h = this.stripeImage.getHeight();
        imageGraphics.setColor(10066329);
        imageGraphics.fillRect(0, 0, w, h);
        imageGraphics.setColor(16777215);

        // A vertical line on every even column over the base fill: a 240 px width gets 120 lines.
        for (int i = 0; i < w; i += 2) {
            imageGraphics.drawLine(i, 0, i, h);
        }

    }

    public final void paintButton(Graphics g) {
        super.paintButton(g);
        // Each paint checks the cached width against the current screen width.
        if (this.stripeImage.getWidth() != AppCanvas.getScreenWidth()) {
            this.stripeImage = Image.createImage(AppCanvas.getScreenWidth(), super.height);
            Graphics imageGraphics = this.stripeImage.getGraphics();
            int w = this.stripeImage.getWidth();
            int h = this.stripeImage.getHeight();
            imageGraphics.setColor(10066329);
            imageGraphics.fillRect(0, 0, w, h);
            imageGraphics.setColor(16777215);

            for (int i = 0; i < w; i += 2) {
                imageGraphics.drawLine(i, 0, i, h);
            }
        }

        g.drawImage(this.stripeImage, super.posX, super.posY, Graphics.TOP | Graphics.LEFT);
    }
}
