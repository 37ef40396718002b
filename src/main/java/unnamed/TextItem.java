package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.StringParser;

/**
 * A label or clickable text item. Its markup text (emoticons, colour and icon tokens) is parsed
 * by StringParser and wrapped to the item width; a collapsed item shows one shortened row, an
 * expanded one all rows. It can show an icon, a prefix, a shadow and a background, and on fire
 * (key action 8 or a tap) it sends CommandEvent(this, 1) to its handler or opens its link.
 */
public class TextItem extends ButtonComponent {

    /** Text flag: leave room for a check box left of the text. */
    private static final int FLAG_LEFT_BOX = 1;
    /** Text flag: leave room for a drop-down button right of the text. */
    private static final int FLAG_RIGHT_BUTTON = 4;
    /** Text flag: the owner draws the focus; no focus frame of its own. */
    private static final int FLAG_NO_FRAME = 8;

    /** Emoticon set of the text (null: none). */
    protected Network network;
    /** Font index: 0 plain, 1 bold, 2 small. */
    protected int fontType;
    /** Width available to the text rows, and the offset of the rows inside it. */
    public int textWidth;
    protected int leftInset;
    /** Parsed rows: one shortened row (collapsed) and all wrapped rows, with their heights. */
    protected Object[][] compactRows = new Object[0][];
    protected Object[][] fullRows = new Object[0][];
    protected int compactRowsSize;
    protected int fullRowsSize;

    private String text;
    private String prefix;
    private boolean emoticons = true;
    private boolean collapsed;
    private boolean wrap = true;
    private int maxLines;
    private int minHeight;
    private boolean centered;
    private int contentX;
    private int displayFlags;
    private int textColor;
    private int focusedColor = -1;
    private int shadowColor = -1;
    private int backgroundColor = -1;
    private boolean fullWidth;
    private boolean hideFocusColors;
    private boolean selectedStyle;
    private boolean clickable;
    private int status;
    private Spinner icon;
    private String link;

    public TextItem(String name, String text, ActionHandler handler) {
        this(name, text, handler, null);
    }

    public TextItem(String name, String text, ActionHandler handler, Network network) {
        super(name, handler);
        scrollable = false;
        this.network = network;
        this.text = text == null ? "" : text;
        wrapRows();
        contentHeight = getTextHeight();
        fitHeight();
    }

    // ---------------------------------------------------------------- text

    public final String getText() {
        return text;
    }

    public void setText(String text) {
        setText(text, emoticons);
    }

    /** Sets the text; emoticons says whether emoticon codes are shown as images. */
    public final void setText(String text, boolean emoticons) {
        this.text = text == null ? "" : text;
        this.emoticons = emoticons;
        refreshLayout();
        layoutContent();
    }

    /** Markup shown in front of the text. */
    public final void setPrefix(String prefix) {
        this.prefix = prefix != null && prefix.length() > 0 ? prefix : null;
        refreshLayout();
        layoutContent();
    }

    public final void setLink(String url) {
        this.link = url;
    }

    // ---------------------------------------------------------------- look

    public final void setTextColor(int color) {
        this.textColor = color;
    }

    public final int getTextColor() {
        return textColor;
    }

    public final void setFocusedColor(int color) {
        this.focusedColor = color;
    }

    /** Colour of a shadow drawn one pixel below right of the text (-1: none). */
    public final void setShadowColor(int color) {
        this.shadowColor = color;
    }

    /** Colour filled behind the text (-1: none). */
    public final void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    /** The background spans the whole item instead of the text only. */
    public final void setFullWidth(boolean fullWidth) {
        this.fullWidth = fullWidth;
    }

    /** Keeps the normal text colour while focused. */
    public final void setHideFocusColors(boolean hide) {
        this.hideFocusColors = hide;
    }

    /** Draws the item in its focused colours while it is not focused. */
    public final void setSelectedStyle(boolean selectedStyle) {
        this.selectedStyle = selectedStyle;
    }

    public final void setFontType(int fontType) {
        this.fontType = fontType;
        refreshLayout();
        layoutContent();
    }

    public final void setIcon(Spinner icon) {
        this.icon = icon;
        refreshLayout();
        layoutContent();
    }

    public final void setCentered(boolean centered) {
        this.centered = centered;
    }

    public final boolean isTextCentered() {
        return centered;
    }

    /** Horizontal offset of the text inside the item. */
    public final void setContentX(int x) {
        this.contentX = x;
        refreshLayout();
        layoutContent();
    }

    public final void setDisplayFlags(int flags) {
        this.displayFlags = flags;
        if ((flags & FLAG_NO_FRAME) != 0) {
            drawFocusFrame = false;
        }
        textWidth = textAreaWidth();
    }

    public final void disableBorder(boolean disabled) {
        drawFocusFrame = !disabled;
    }

    public final void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public final boolean isClickable() {
        return clickable;
    }

    /** Validation state shown by the text colour: 0 normal, 1 error, 2 ok, 3 busy. */
    public final void setStatus(int status) {
        this.status = status;
    }

    public final int getStatus() {
        return status;
    }

    // ---------------------------------------------------------------- rows

    /** Shows one shortened row (true) or all rows (false). */
    public final void setCollapsed(boolean collapsed) {
        if (this.collapsed != collapsed) {
            this.collapsed = collapsed;
            layoutContent();
        }
    }

    public final void setMaxLines(int lines) {
        this.maxLines = lines;
        refreshLayout();
        layoutContent();
    }

    public final void setSingleLine(boolean singleLine) {
        this.wrap = !singleLine;
        refreshLayout();
        layoutContent();
    }

    public final void setWrapText(boolean wrap) {
        this.wrap = wrap;
        refreshLayout();
        layoutContent();
    }

    /** Smallest outer height of the item. */
    public final void setMinHeight(int height) {
        this.minHeight = height;
        layoutContent();
    }

    /** Width of the widest row shown, including the icon. */
    public final int getTextWidth() {
        if (fullWidth) {
            return width - 10;
        }
        Object[][] rows = visibleRows();
        int max = 0;
        for (int i = 0; i < rows.length; i++) {
            int w = layout.measureTotalWidth(rows[i], fontType);
            if (w > max) {
                max = w;
            }
        }
        return leftInset + max;
    }

    /** Height of the rows shown. */
    public final int getTextHeight() {
        return collapsed ? compactRowsSize : fullRowsSize;
    }

    private int textAreaWidth() {
        int w = viewWidth;
        if ((displayFlags & FLAG_RIGHT_BUTTON) != 0) {
            w -= 10 + layout.getLineHeight(fontType);
        }
        return w;
    }

    private String markup() {
        return prefix == null ? text : prefix + text;
    }

    private Object[][] visibleRows() {
        return collapsed ? compactRows : fullRows;
    }

    /** Parses and wraps the text for the current width, font and icon. */
    protected void refreshLayout() {
        wrapRows();
    }

    private void wrapRows() {
        leftInset = contentX + ((displayFlags & FLAG_LEFT_BOX) != 0 ? 14 : 0);
        if (icon != null) {
            leftInset += icon.getFrameWidth() + 2;
        }
        int rowWidth = textWidth - leftInset;
        String markup = markup();
        String[] lines;
        if (wrap && rowWidth > 0) {
            lines = layout.wrapText(markup, rowWidth, network, fontType, emoticons);
        } else {
            lines = new String[] { markup };
        }
        int count = lines.length;
        if (maxLines > 0 && count > maxLines) {
            count = maxLines;
        }
        fullRows = new Object[count][];
        fullRowsSize = 0;
        for (int i = 0; i < count; i++) {
            if (rowWidth > 0 && (i == count - 1 && count < lines.length || !wrap)) {
                // the last row shown is shortened with "..." when rows are cut off
                String rest = lines[i];
                for (int j = i + 1; j < lines.length; j++) {
                    rest = rest + " " + lines[j];
                }
                fullRows[i] = StringParser.layoutText(fontType, layout, rowWidth, rest, network);
            } else {
                fullRows[i] = new StringParser(lines[i], network).parseAll(emoticons);
            }
            fullRowsSize += layout.measureMaxHeight(fullRows[i], fontType);
        }
        compactRows = new Object[1][];
        compactRows[0] = rowWidth > 0 ? StringParser.layoutText(fontType, layout, rowWidth, markup, network)
                : new StringParser(markup, network).parseAll(emoticons);
        compactRowsSize = layout.measureMaxHeight(compactRows[0], fontType);
    }

    /** Sets the content height from the rows shown and the outer height from it. */
    protected void layoutContent() {
        contentHeight = getTextHeight();
        adjustSize();
        fitHeight();
    }

    /** Outer height: the content plus the vertical overhead of the style, at least minHeight. */
    private void fitHeight() {
        height = contentHeight;
        updateLayout();
        height = Math.max(2 * contentHeight - viewHeight, minHeight);
        updateLayout();
    }

    /** Makes the content at least as tall as the icon. */
    protected void adjustSize() {
        if (icon != null && contentHeight < icon.getFrameHeight()) {
            contentHeight = icon.getFrameHeight();
        }
    }

    public void onSizeChanged(int width) {
        super.onSizeChanged(width);
        textWidth = textAreaWidth();
        refreshLayout();
        layoutContent();
    }

    public void relayout() {
        layoutContent();
    }

    // ---------------------------------------------------------------- input

    public boolean keyPressed(int keyCode, int action) {
        if (action == Canvas.FIRE && (isFocusable() || clickable)) {
            if (link != null) {
                AppContext.getInstance().openUrl(link);
            } else if (handler != null) {
                handler.dispatch(new CommandEvent(this, 1, null));
            }
            return false;
        }
        return true;
    }

    public void onPointerDrag(int x, int y, int type) {
        if (type == 1 && isFocusable()) {
            AppContext.getInstance().getMainScreen().focusItem(this);
        } else if (type == 3) {
            keyPressed(-1, Canvas.FIRE);
        }
    }

    // ---------------------------------------------------------------- painting

    public void paintButton(Graphics g) {
        boolean focusLook = (isSelected() || selectedStyle) && !hideFocusColors;
        if (backgroundColor != -1) {
            g.setColor(backgroundColor);
            g.fillRect(posX, posY, fullWidth ? width : Math.min(width, insetX + getTextWidth() + insetX), height);
        }
        super.paintButton(g);
        int x = posX + insetX;
        int y = posY + insetY;
        Object[][] rows = visibleRows();
        if (icon != null) {
            int rowHeight = rows.length > 0 ? layout.measureMaxHeight(rows[0], fontType) : icon.getFrameHeight();
            icon.paintFrame(g, x + contentX, y + (rowHeight - icon.getFrameHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        int color = textColor;
        if (status == 1) {
            color = 0x9e0b0f;
        } else if (focusLook && focusedColor != -1) {
            color = focusedColor;
        }
        int areaWidth = textWidth - leftInset;
        for (int i = 0; i < rows.length; i++) {
            int rowX = x + leftInset;
            if (centered) {
                rowX += areaWidth / 2;
            }
            if (shadowColor != -1) {
                layout.setTextColor(shadowColor);
                layout.drawRow(g, rows[i], rowX + 1, y + 1, centered, false, fontType);
            }
            layout.setTextColor(color);
            layout.drawRow(g, rows[i], rowX, y, centered, false, fontType);
            y += layout.measureMaxHeight(rows[i], fontType);
        }
    }
}
