/*
 * A focusable button that draws one picture centred in its bounds. The picture comes from an Image
 * passed in, from a Spinner's current frame, or from a name looked up through UiLayoutManager; a
 * failed lookup is retried on each paint. updateSize copies the picture's dimensions and, unless
 * setFixedSize was called, sizes the item to the picture plus 10 px. With a fixed size, paint
 * clips the picture to a 5 px inner margin.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.UiLayoutManager;

public final class ImageItem extends ButtonComponent {
    private Image image;
    private Spinner drawable;
    private int imageHeight;
    private int imageWidth;
    private boolean fixedSize;
    private String imageUrl;

    public ImageItem(String text, Spinner drawable, ActionHandler handler) {
        super(text, handler);
        this.setFocusable(true);
        this.setState(2);
        this.setLayout(1);
        this.drawFocusFrame = false;
        this.drawable = drawable;
        this.updateSize();
    }

    public ImageItem(String text, String imageUrl, ActionHandler handler) {
        super(text, handler);
        this.setFocusable(true);
        this.setState(2);
        this.setLayout(1);
        this.drawFocusFrame = false;
        // The lookup may yield null; imageUrl is kept so paintButton can retry.
        this.image = UiLayoutManager.getInstance().getImage(imageUrl);
        this.imageUrl = imageUrl;
        this.updateSize();
    }

    public ImageItem(String text, Image image, ActionHandler handler) {
        super(text, handler);
        this.setFocusable(true);
        this.setState(2);
        this.setLayout(1);
        this.drawFocusFrame = false;
        this.image = image;
        this.updateSize();
    }

    /**
     * An image takes precedence over a drawable; with neither, the previous dimensions stay (zero
     * for a new item).
     */
    private void updateSize() {
        if (this.image != null) {
            this.imageWidth = this.image.getWidth();
            this.imageHeight = this.image.getHeight();
        } else if (this.drawable != null) {
            this.imageWidth = this.drawable.getFrameWidth();
            this.imageHeight = this.drawable.getFrameHeight();
        }

        if (!this.fixedSize) {
            this.insetX = 2;
            this.insetY = 2;
            // Bounds are 10 px larger than the image: a 32x32 image gives onSizeChanged(42) and
            // onHeightChanged(42).
            this.onSizeChanged(this.imageWidth + 10);
            this.onHeightChanged(this.imageHeight + 10);
        }
    }

    /**
     * fixedSize is set before updateSize so updateSize refreshes only the picture dimensions and
     * keeps these bounds, e.g. 40x30 gives 52x42.
     */
    public final void setFixedSize(int w, int h) {
        this.fixedSize = true;
        this.onSizeChanged(w + 2 + 10);
        this.onHeightChanged(h + 2 + 10);
        this.updateSize();
    }

    /**
     * Only type 3 dispatches command 1 with a null payload; other types are ignored.
     */
    public final void onPointerDrag(int x, int y, int type) {
        if (type == 3 && this.handler != null) {
            this.handler.dispatch(new CommandEvent(this, 1, null));
        }

    }

    public final void paintButton(Graphics g) {
        // Lazy retry of the named lookup; a found image recomputes the size before painting.
        if (this.image == null && this.imageUrl != null) {
            this.image = UiLayoutManager.getInstance().getImage(this.imageUrl);
            if (this.image != null) {
                this.updateSize();
            }
        }

        super.paintButton(g);
        // The clip is saved so the fixed-size clipRect can be undone once the picture is drawn.
        int clipx = g.getClipX();
        int clipy = g.getClipY();
        int clipw = g.getClipWidth();
        int cliph = g.getClipHeight();
        if (this.fixedSize) {
            g.clipRect(this.posX + 5, this.posY + 5, this.width - 10, this.height - 10);
        }

        if (this.image != null) {
            // Half the spare space centres the image; an image larger than its content gets a
            // negative offset and is trimmed by the fixed-size clip.
            g.drawImage(this.image, this.posX + this.insetX + (this.viewWidth - this.imageWidth >> 1), this.posY + this.insetY + (this.viewHeight - this.imageHeight >> 1), Graphics.TOP | Graphics.LEFT);
        } else if (this.drawable != null) {
            this.drawable.paintFrame(g, this.posX + this.insetX + (this.viewWidth - this.imageWidth >> 1), this.posY + this.insetY + (this.viewHeight - this.imageHeight >> 1), Graphics.TOP | Graphics.LEFT);
        }

        if (this.fixedSize) {
            g.setClip(clipx, clipy, clipw, cliph);
        }

    }

    /**
     * Drops the image whatever the argument is; with imageUrl set, the next paint looks it up
     * again.
     */
    public final void clearImage(Image image) {
        this.image = null;
    }
}
