/*
 * Shows a chat message that carries an image. The URL constructor shows a download button until
 * loadPreview builds an expandable preview, while the image constructor shows the decoded image at
 * once. layoutContent stacks at most one child below the text, choosing the preview first, then
 * the image, then the button. paintButton draws that same child only while the item is selected,
 * and layoutContent copies contentHeight into height only then. A static vector shared by every
 * instance lists the items holding previews in load order, so loadPreview can release the oldest
 * previews when free memory runs low.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.UiLayoutManager;

/**
 * Chat message entry that shows a sent or received image, either
 * directly or through a download button and a lazily loaded preview.
 * Items with loaded previews are tracked so that their previews can be
 * released when free memory drops below 30 percent.
 */
public final class ImageMessageItem extends ChatMessageItem {
    private String url;
    private ExpandableTextItem chatImageItem;
    private ImageItem imageComponent;
    private TextItem downloadButton;
    /**
     * Set only by the image constructor, so isImageReady returns true for such items even when the
     * image was too small to get a component.
     */
    private boolean loaded = false;
    /**
     * Shared by all instances in the order previews were loaded; loadPreview evicts from the
     * front, so the oldest preview is released first.
     */
    private static Vector imageCache = new Vector();

    public ImageMessageItem(ActionHandler handler, Network style, int type, Object payload, long timestamp, String url) {
        // Types 3 and 4 use the sent text and all others the received text. The trimmed URL is
        // appended in parentheses.
        super(new StringBuffer().append(type != 3 && type != 4 ? UiLayoutManager.getInstance().getString("%TXT_YOU_REC_IMG%") : UiLayoutManager.getInstance().getString("%TXT_YOU_SNT_IMG%")).append(" \n(").append(url.trim()).append(") ").toString(), handler, style, type, payload, timestamp);
        // This is kept for loadPreview, which shows it in the preview. Only this constructor
        // sets it.
        this.url = url.trim();
        downloadButton = new TextItem("pcl_dl_button", UiLayoutManager.getInstance().getString("%TXT_DOWNLOAD%"), handler);
        downloadButton.setState(5);
        updateIfChanged();
    }

    public ImageMessageItem(ActionHandler handler, Network style, int type, Object payload, long timestamp, Image image) {
        super(type != 3 && type != 4 ? UiLayoutManager.getInstance().getString("%TXT_YOU_REC_IMG%") : UiLayoutManager.getInstance().getString("%TXT_YOU_SNT_IMG%"), handler, style, type, payload, timestamp);
        // An image of one pixel or less on either side gets no component, so the item then shows
        // only its text.
        if (image != null && image.getWidth() > 1 && image.getHeight() > 1) {
            imageComponent = new ImageItem("chatlineimage", image, handler);
            imageComponent.setState(11);
            imageComponent.setFocusable(false);
            imageComponent.setParent(this);
        }
        loaded = true;
        updateIfChanged();
    }

    protected final void layoutContent() {
        super.layoutContent();
        if (chatImageItem != null) {
            chatImageItem.onSizeChanged(viewWidth);
            chatImageItem.setX(insetX);
            // Child coordinates are relative to this item, and each branch adds 2 pixels above and
            // below the child. For example, a 30-pixel button with contentHeight 40 is placed at
            // insetY + 42 and leaves contentHeight at 74.
            chatImageItem.setY(insetY + 2 + contentHeight);
            contentHeight += 2 + chatImageItem.getHeight() + 2;
        } else if (imageComponent != null) {
            imageComponent.onSizeChanged(viewWidth);
            imageComponent.setX(insetX);
            imageComponent.setY(insetY + 2 + contentHeight);
            contentHeight += 2 + imageComponent.getHeight() + 2;
        } else if (downloadButton != null) {
            downloadButton.onSizeChanged(viewWidth);
            downloadButton.setX(insetX);
            downloadButton.setY(insetY + 2 + contentHeight);
            contentHeight += 2 + downloadButton.getHeight() + 2;
        }
        if (isSelected()) {
            height = contentHeight;
        }
    }

    public final void paintButton(Graphics graphics) {
        super.paintButton(graphics);
        if (isSelected()) {
            // The children were placed relative to the item, so the origin is moved to the item
            // before they are drawn and restored afterwards.
            graphics.translate(posX, posY);
            if (chatImageItem != null) {
                chatImageItem.paintButton(graphics);
            } else if (imageComponent != null) {
                imageComponent.paintButton(graphics);
            } else if (downloadButton != null) {
                downloadButton.paintButton(graphics);
            }
            graphics.translate(-posX, -posY);
        }
    }

    public final void loadPreview() {
        // This runs once per item, and only for items built from a URL.
        if (chatImageItem == null && url != null) {
            Runtime runtime;
            (runtime = Runtime.getRuntime()).gc();

            // release the oldest previews while less than 30% of memory is free
            while (runtime.freeMemory() * 100L / runtime.totalMemory() < 30L && imageCache.size() != 0) {
                ImageMessageItem preview = (ImageMessageItem) imageCache.firstElement();
                if (preview.chatImageItem != null) {
                    preview.chatImageItem.release();
                    imageCache.removeElement(preview);
                    preview.chatImageItem = null;
                    preview.layoutContent();
                    // The evicted item has lost its preview and shrunk, so its parent must lay out
                    // again.
                    preview.getParent().relayout();
                }
                runtime.gc();
            }

            imageCache.addElement(this);
            chatImageItem = new ExpandableTextItem("chatlineimage", "", null, viewWidth / 2);
            chatImageItem.activate();
            chatImageItem.disableBorder(true);
            chatImageItem.setFocusable(false);
            chatImageItem.setParent(this);
            // The item and its parent are laid out with the empty preview before setContent is
            // given the URL and caption.
            layoutContent();
            getParent().relayout();
            // subtext is used as the caption when it is not null; otherwise text is used.
            chatImageItem.setContent(url, subtext != null ? subtext : text);
        }
    }

    public final boolean isImageReady() {
        if (chatImageItem == null && !loaded) {
            return false;
        }
        return true;
    }

    public static boolean isFileMessage(String text) {
        // Leading whitespace is ignored, but the text "#file " alone trims to "#file" and returns
        // false.
        if (text.trim().startsWith("#file ")) {
            return true;
        }
        return false;
    }

    public final void relayout() {
        super.relayout();
        // The child is placed after the superclass pass, and only then is the parent asked to lay
        // out again.
        layoutContent();
        getParent().relayout();
    }
}
