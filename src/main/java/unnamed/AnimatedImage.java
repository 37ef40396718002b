/*
 * Draws one icon from the layout manager, picking a normal, focus or disabled variant by state. A
 * missing variant falls back to the normal image. With more than one frame, it shows one frame of
 * a horizontal strip. setState chooses the image that paintFrame draws. The frame follows the
 * canvas's elapsed time unless setAutoFrame(false) hands it to setFrameIndex.
 */
package unnamed;

import com.ralnerex.messenger.UiLayoutManager;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedImage implements Spinner {
    private final Image normalImage;
    private Image focusImage;
    private Image disabledImage;
    private Image currentImage;
    private int frameWidth;
    private int frameHeight;
    /**
     * While true, paintFrame overwrites frameIndex from the elapsed time on every paint, so
     * setFrameIndex only holds while this is false.
     */
    private boolean autoFrame = true;
    private final int frameCount;
    private int frameIndex;
    /**
     * Set when no focus variant exists. Such an image is drawn 1 px lower, reports a border offset
     * of 2, and gets a white backing when in state 1.
     */
    private boolean focusFallback;
    private int state = 0;
    private boolean highlighted;
    private final String name;

    public AnimatedImage(String name, int frameCount) {
        this.name = name;
        UiLayoutManager layout = UiLayoutManager.getInstance();
        this.normalImage = layout.getImage(name);
        this.focusImage = layout.getImage(name + "_focus");
        if(this.focusImage == null) {
            this.focusImage = this.normalImage;
            this.focusFallback = true;
        }

        this.disabledImage = layout.getImage(name + "_disabled");
        if(this.disabledImage == null) {
            this.disabledImage = this.normalImage;
        }

        this.currentImage = this.normalImage;
        this.frameCount = frameCount;
        if(this.normalImage != null) {
            // The strip holds frameCount equal-width frames side by side, e.g. a 112 px wide image
            // with 7 frames gives 16 px frames.
            this.frameWidth = this.normalImage.getWidth() / frameCount;
            this.frameHeight = this.normalImage.getHeight();
        } else {
            this.frameWidth = this.frameHeight = 0;
        }

    }

    public AnimatedImage(String name, int frameCount, boolean unusedFlag) {
        // Always builds a single-frame image whatever frameCount is passed, and clears
        // focusFallback so the focus state adds no offset or backing.
        this(name, 1);
        this.focusFallback = false;
    }

    public final void setState(int state) {
        this.state = state;
        switch(state) {
            case 1:
                this.currentImage = this.focusImage != null?this.focusImage:this.normalImage;
                break;
            case 2:
                this.currentImage = this.disabledImage != null?this.disabledImage:this.normalImage;
                break;
            default:
                this.currentImage = this.normalImage;
        }

    }

    public final void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public final int getFrameWidth() {
        return this.frameWidth;
    }

    public final int getFrameHeight() {
        return this.frameHeight;
    }

    public final int getBorderOffset() {
        return this.focusFallback?2:0;
    }

    public final void paintFrame(Graphics graphics, int x, int y, int anchor) {
        if(this.frameCount > 1) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            // Narrows the clip to one frame width at x, intersected with the current clip. The
            // original clip is restored after drawing.
            graphics.clipRect(x, clipY, this.frameWidth, clipHeight);
            if(this.autoFrame) {
                // The frame advances once per 256 units of elapsed time: an elapsed value of 2000
                // gives 2000 >> 8 = 7, and 7 % 7 = 0 with 7 frames.
                this.frameIndex = AppCanvas.getElapsed() >> 8 & '\uffff';
                this.frameIndex %= this.frameCount;
            }

            // shift the strip so that only the current frame falls inside the clip
            if(this.currentImage != null) {
                // With 16 px frames and frameIndex 2 the strip starts at x - 32, so its pixels 32
                // to 47 land in the clip.
                graphics.drawImage(this.currentImage, x - this.frameWidth * this.frameIndex, y, Graphics.TOP | Graphics.LEFT);
            }

            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        } else if(this.currentImage != null) {
            int imageY = y + (this.focusFallback?1:0);
            // The white fill and outline go down first so the image is drawn over them. The
            // previous colour is restored afterwards.
            if(this.focusFallback && this.state == 1 || this.highlighted) {
                int savedColor = graphics.getColor();
                graphics.setColor(16777215);
                graphics.fillRect(x, y, this.currentImage.getWidth(), this.currentImage.getHeight() + 1);
                graphics.drawRect(x - 1, imageY, this.currentImage.getWidth() + 1, this.currentImage.getHeight() - 2);
                graphics.setColor(savedColor);
            }

            graphics.drawImage(this.currentImage, x, imageY, Graphics.TOP | Graphics.LEFT);
        }

    }

    public final void setAutoFrame(boolean autoFrame) {
        this.autoFrame = autoFrame;
    }

    public final void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    public final String toString() {
        return "s-img:" + this.name;
    }
}
