/*
 * Builds a header out of markup rows and lays the body items out beneath it in one text column.
 * relayout works out the avatar size and text column, wraps the author line around the badge, and
 * places the body items; every setter that changes layout calls it. paintButton then draws the
 * header from those cached rows. The avatar is scaled lazily at paint time and cached until
 * setImage replaces it. The body items are attached as children, so they are painted by the
 * container rather than here.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.StringParser;
import com.ralnerex.messenger.UiLayoutManager;

/**
 * An entry of the feed or of a comment list: an optional avatar, the author line (markup) with a
 * network badge at its right, the time, an optional detail line (likes and comments) and the body
 * items (text, thumbnails) below.
 */
public class ListItem extends ButtonComponent {

    private final String title;
    private final String time;
    private String detailText;
    private Spinner badge;
    /** Whether the entry has an avatar column; set by the first setImage. */
    private boolean hasAvatar;
    private Image image;
    private Image scaledImage;
    private Screen[] items;

    private Object[] titleRow;
    private Object[] detailRow;
    private int textX;
    private int avatarSize;

    /**
     * A null title is stored as an empty string, and the time text is fixed once at construction,
     * so it does not follow later changes of time zone.
     */
    public ListItem(String title, long timestamp, ActionHandler handler) {
        super("", handler);
        this.title = title == null ? "" : title;
        this.time = formatTime(timestamp);
        setState(3);
        scrollable = false;
        setFocusable(true);
    }

    /**
     * Formats day and month without padding and hours and minutes padded to two digits, in the
     * default time zone; for example, 9:07 on 5 March gives "5.3. 09:07".
     */
    private static String formatTime(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(timestamp));
        StringBuffer b = new StringBuffer();
        b.append(cal.get(Calendar.DAY_OF_MONTH)).append('.').append(cal.get(Calendar.MONTH) + 1).append(". ");
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);
        b.append(hours < 10 ? "0" : "").append(hours).append(':').append(minutes < 10 ? "0" : "").append(minutes);
        return b.toString();
    }

    /** The line below the author, for example the like and comment counts. */
    public final void setDetailText(String text) {
        detailText = text;
        relayout();
    }

    /** The network icon at the right of the author line. */
    public final void setBadge(Spinner badge) {
        // The badge width only affects how the author line wraps from the next relayout on.
        this.badge = badge;
    }

    /** The avatar; null leaves its place empty. */
    public final void setImage(Image image) {
        // The first call reserves the avatar column and relays out, even with null. Later calls
        // with another image only drop the cached scaled copy, since the avatar size does not
        // depend on the image. Repeating the current image does nothing.
        if (image != this.image || !hasAvatar) {
            this.image = image;
            scaledImage = null;
            if (!hasAvatar) {
                hasAvatar = true;
                relayout();
            }
        }
    }

    /** The body items below the header (null: none). */
    public final void setItems(Screen[] items) {
        // Removes the previous body items as children before the new ones are attached.
        clear();
        this.items = items;
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                addItem(items[i]);
            }
        }
        relayout();
    }

    public final void setBodyItem(Screen item) {
        setItems(item == null ? null : new Screen[] { item });
    }

    /** Header rows, then the body items in the text column. */
    public void relayout() {
        UiLayoutManager ui = layout;
        int lineHeight = ui.getLineHeight(1);
        // The avatar is as tall as one author line plus one small line plus 2; with line heights
        // 16 and 12 it is 30 pixels, and the text starts 34 pixels right of the inset.
        avatarSize = hasAvatar ? lineHeight + ui.getLineHeight(2) + 2 : 0;
        textX = insetX + (hasAvatar ? avatarSize + 4 : 0);
        int textWidth = viewWidth - (textX - insetX);
        int badgeWidth = badge != null ? badge.getFrameWidth() + 4 : 0;
        // If no width is left beside the badge, the title is parsed without wrapping instead.
        titleRow = textWidth - badgeWidth > 0
                ? StringParser.layoutText(1, ui, textWidth - badgeWidth, title, Network.DEFAULT)
                : new StringParser(title, Network.DEFAULT).parseAll(true);
        // The extra small line leaves room for the time row that paintButton draws under the
        // title.
        int y = insetY + ui.measureMaxHeight(titleRow, 1) + ui.getLineHeight(2);
        if (detailText != null) {
            detailRow = new StringParser(detailText, Network.DEFAULT).parseAll(true);
            y += ui.measureMaxHeight(detailRow, 2);
        } else {
            detailRow = null;
        }
        // A short header is stretched to the avatar height, so body items never start beside the
        // avatar.
        if (y < insetY + avatarSize) {
            y = insetY + avatarSize;
        }
        y += 2;
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                Screen item = items[i];
                // Hidden items take no space and keep their old position.
                if (!item.isVisible()) {
                    continue;
                }
                item.setWidth(textWidth);
                item.setX(textX);
                item.setY(y);
                y += item.height;
            }
        }
        contentHeight = y - insetY;
        // The height adds the bottom inset on top of y, which already includes the top one.
        height = y + insetY;
        updateLayout();
    }

    public void onSizeChanged(int width) {
        super.onSizeChanged(width);
        relayout();
    }

    public void paintButton(Graphics g) {
        super.paintButton(g);
        UiLayoutManager ui = layout;
        boolean focusLook = isSelected() && !isDisabled();
        int top = posY + insetY;
        if (hasAvatar) {
            if (image != null) {
                // Scales only when the image is not already avatar-sized, and keeps the result
                // until setImage clears it.
                if (scaledImage == null) {
                    scaledImage = image.getWidth() == avatarSize && image.getHeight() == avatarSize ? image
                            : UiLayoutManager.scaleImage(image, avatarSize, avatarSize);
                }
                g.drawImage(scaledImage, posX + insetX, top, Graphics.TOP | Graphics.LEFT);
            } else {
                // With no image yet, an outlined square holds the avatar's place.
                g.setColor(0xCCCCCC);
                g.drawRect(posX + insetX, top, avatarSize - 1, avatarSize - 1);
            }
        }
        int x = posX + textX;
        ui.setTextColor(focusLook ? 0xFFFFFF : 0x000000);
        // The row height that drawRow returns moves y below the title for the time row.
        int y = top + ui.drawRow(g, titleRow, x, top, false, false, 1);
        if (badge != null) {
            badge.paintFrame(g, posX + insetX + viewWidth - badge.getFrameWidth(), top, Graphics.TOP | Graphics.LEFT);
        }
        ui.setTextColor(focusLook ? 0xFFFFFF : 0x808080);
        y += ui.drawRow(g, new StringParser(time).parseAll(false), x, y, false, false, 2);
        if (detailRow != null) {
            ui.setTextColor(focusLook ? 0xFFFFFF : 0x666666);
            ui.drawRow(g, detailRow, x, y, false, false, 2);
        }
    }
}
