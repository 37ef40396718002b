/*
 * Immutable value: each constructor sets the link and exactly one of image or text, leaving the
 * other null, so readers such as AdItem check the image first and fall back to the text.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One advertising banner: a link and either an image or a text.
 */
public final class Banner {

    private final String link;
    private final Image image;
    private final String text;

    public Banner(String link, Image image) {
        this.link = link;
        this.image = image;
        this.text = null;
    }

    public Banner(String link, String text) {
        this.link = link;
        this.image = null;
        this.text = text;
    }

    public final String getLink() {
        return link;
    }

    /**
     * Null for a text banner, in which case AdItem sizes its row to two text lines instead of the
     * image height.
     */
    public final Image getImage() {
        return image;
    }

    public final String getText() {
        return text;
    }
}
