package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.ContactInfo;
import com.ralnerex.messenger.ImageCache;
import com.ralnerex.messenger.ImageListener;
import com.ralnerex.messenger.UiLayoutManager;

/**
 * Preview of a picture sent in a chat: a caption and, below it, the picture loaded from its URL
 * through the ImageCache and scaled down to at most maxWidth. release() frees the picture.
 */
public class ExpandableTextItem extends TextItem implements ImageListener {

    private final int maxWidth;
    private ContactInfo request;
    private Image image;
    private boolean active;

    public ExpandableTextItem(String name, String text, ActionHandler handler, int maxWidth) {
        super(name, text, handler);
        this.maxWidth = maxWidth;
    }

    /** A caption with a picture that is already loaded (lifestream thumbnails); null: text only. */
    public ExpandableTextItem(String name, Image image, String text, ActionHandler handler) {
        this(name, text, handler, 0);
        if (image != null) {
            show(image);
        }
    }

    /** From now on the picture is loaded as soon as its URL is known. */

    public final void activate() {
        active = true;
        load();
    }

    public final void setBorderVisible(boolean visible) {
        disableBorder(!visible);
    }

    /** Sets the picture URL and the caption; the picture is fetched whole (ImageCache "_file"). */
    public final void setContent(String url, String text) {
        request = url != null ? new ContactInfo("_file", url) : null;
        image = null;
        setText(text);
        if (active) {
            load();
        }
    }

    private void load() {
        if (request == null || image != null) {
            return;
        }
        ImageCache cache = AppContext.getInstance().getImageCache();
        cache.addListener(this);
        Image loaded = cache.getImage(request);
        if (loaded != null) {
            cache.removeListener(this);
            show(loaded);
        }
    }

    public final void onImageLoaded(ContactInfo loadedRequest, Image loaded, boolean success) {
        if (loadedRequest == null || !loadedRequest.equals(request)) {
            return;
        }
        AppContext.getInstance().getImageCache().removeListener(this);
        if (success && loaded != null) {
            synchronized (AppContext.getLock()) {
                show(loaded);
            }
            repaint();
        }
    }

    private void show(Image loaded) {
        if (maxWidth > 0 && loaded.getWidth() > maxWidth) {
            loaded = UiLayoutManager.scaleImage(loaded, maxWidth, loaded.getHeight() * maxWidth / loaded.getWidth());
        }
        image = loaded;
        layoutContent();
        Screen owner = getParent();
        if (owner != null) {
            owner.relayout();
        }
    }

    /** Drops the picture to free memory. */
    public final void release() {
        AppContext.getInstance().getImageCache().removeListener(this);
        image = null;
        active = false;
        layoutContent();
    }

    /** The picture sits below the caption. */
    protected void adjustSize() {
        super.adjustSize();
        if (image != null) {
            contentHeight += 2 + image.getHeight();
        }
    }

    public void paintButton(Graphics g) {
        super.paintButton(g);
        if (image != null) {
            g.drawImage(image, posX + insetX, posY + insetY + getTextHeight() + 2, Graphics.TOP | Graphics.LEFT);
        }
    }
}
