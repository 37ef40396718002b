package unnamed;

import java.util.Vector;

/**
 * A tab page of an ItemContainer: a vertical list of items that keeps the height it is given,
 * scrolls, and remembers its focused item. Its title and short title label the tab. A chat form
 * carries its chat as data and is marked unread when a message arrives while it is not shown.
 */
public class TabPage extends ButtonComponent {

    /** true: the form scrolls its items; false: its one item fills it and scrolls by itself. */
    protected boolean expanded = true;
    /** The item that has, or last had, the focus in this form. */
    protected Screen active;

    private final String title;
    private final String shortTitle;
    private boolean unread;
    /** Contacts whose messages arrived while the form was not shown. */
    private final Vector unreadSenders = new Vector();

    public TabPage(String id, String title, String shortTitle, ActionHandler handler) {
        super(id, handler);
        this.title = title;
        this.shortTitle = shortTitle;
    }

    public final String getTitle() {
        return title;
    }

    /** The short title, else the title, else the name (a chat form is named after the chat). */
    public final String getShortTitle() {
        if (shortTitle != null && shortTitle.length() > 0) {
            return shortTitle;
        }
        return title != null && title.length() > 0 ? title : getName();
    }

    public final Screen getFocusedItem() {
        return active;
    }

    /** Makes the item the form's focused item and scrolls it into view. */
    public final void setFocusedItem(Screen item) {
        active = item;
        if (item != null) {
            scrollToItem(item);
        }
    }

    /** Scrolls the form so that the item (a descendant) is visible. */
    public final void scrollToItem(Screen item) {
        if (contains(item) && item != this) {
            item.scrollIntoView();
        }
    }

    /** The height the form may use; the form keeps it and scrolls what does not fit. */
    public void setMaxHeight(int max) {
        setHeight(max < 0 ? 0 : max);
    }

    public void relayout() {
        scrollable = expanded;
        super.relayout();
        // the focused item stays in view when items are added above or below it
        if (active != null && active != this && contains(active)) {
            active.scrollIntoView();
        }
    }

    public final boolean isUnread() {
        return unread;
    }

    /**
     * Marks the form as having unseen messages. Clearing the mark also clears the "new" flag of
     * the contacts that sent them.
     */
    public final void setUnread(boolean unread) {
        this.unread = unread;
        if (!unread) {
            for (int i = 0; i < unreadSenders.size(); i++) {
                ((Contact) unreadSenders.elementAt(i)).setNew(false);
            }
            unreadSenders.removeAllElements();
        }
    }

    /** The contacts whose unseen messages the form holds; callers add to it. */
    public final Vector getUnreadSenders() {
        return unreadSenders;
    }
}
