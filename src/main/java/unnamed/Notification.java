package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Alert or question popup: a title with an icon, the message text and any added items, with
 * buttons by type: 0 alert, 2 notice and 3 error answer OK (CommandEvent.NOTICE_OK), 1 question
 * answers Yes (CONFIRM_YES) or No (CONFIRM_CANCEL), 4 progress (e.g. reconnecting) offers Cancel
 * (CONFIRM_CANCEL).
 */
public class Notification extends Popup {
    private final int type;
    private final TextItem header;
    private final TextItem body;
    private Spinner icon;

    public Notification(String id, String title, String text, String iconName, int type, ActionHandler handler,
            Object data) {
        super(id, handler, data);
        this.type = type;
        header = new TextItem("popup_title", title, null);
        header.setFontType(Font.STYLE_BOLD);
        header.setFocusable(false);
        body = new TextItem("popup_text", text, null);
        body.setFocusable(false);
        addItem(header);
        addItem(body);
        titleItem = header;
        setIcon(new AnimatedImage(iconName, 1));
        switch (type) {
        case 1:
            setButton(0, "%TXT_YES%", CommandEvent.CONFIRM_YES);
            setButton(2, "%TXT_NO%", CommandEvent.CONFIRM_CANCEL);
            break;
        case 4:
            setButton(2, "%TXT_CANCEL%", CommandEvent.CONFIRM_CANCEL);
            break;
        default:
            setButton(1, "%TXT_OK%", CommandEvent.NOTICE_OK);
            break;
        }
    }

    /**
     * Title and text from the strings "%TXT_T_key%" and "%TXT_key%" (e.g. key ALLDISABLED); the
     * icon follows the type.
     */
    public Notification(String id, String textKey, int type, ActionHandler handler, Object data) {
        this(id, com.ralnerex.messenger.UiLayoutManager.getInstance().getString("%TXT_T_" + textKey + "%"),
                com.ralnerex.messenger.UiLayoutManager.getInstance().getString("%TXT_" + textKey + "%"),
                type == 1 ? "question" : type == 0 || type == 3 ? "warning" : "info", type, handler, data);
    }

    public final int getType() {
        return type;
    }

    /** The title item, to which callers may add an icon or style. */
    public final TextItem getHeader() {
        return header;
    }

    public final Spinner getIcon() {
        return icon;
    }

    /** Shows the icon in the title. */
    public final void setIcon(Spinner icon) {
        this.icon = icon;
        header.setIcon(icon);
    }

    /** Colour of the message text, for items added below it. */
    public final int getTextColor() {
        return body.getTextColor();
    }
}
