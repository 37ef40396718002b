/*
 * Turns the contact list into rows, lays them out, paints them and moves a selection through them.
 * rebuild sorts the contacts, collects them under their headings and fills rows, then calls
 * relayout, which rebuilds the row-indexed arrays rowTops, rowTexts and rowMarkup. Painting and
 * hit-testing read those arrays by row index, so they must always be recomputed after rows
 * changes. Keys, pointer events and the QuickSearchBar move the selection through select, which
 * scrolls the row into view and refreshes the main screen's soft keys while the tree has focus.
 * Fire on a contact goes through the centre soft key before it opens a conversation.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.PresenceStatus;
import com.ralnerex.messenger.StringParser;
import com.ralnerex.messenger.UiLayoutManager;

/**
 * The contact list: rows for the ad banner, group headings and contacts (presence icon, name,
 * status message), one of them selected. Up and down move the selection, fire opens a chat with
 * a contact or expands or collapses a group, digit keys search by first letter (QuickSearchBar).
 * Contacts are grouped by their group or their network, or not at all, sorted by presence and
 * name or by name only, and offline ones can be hidden.
 */
public final class ContactsTree extends ButtonComponent {

    /** sortBy: online contacts first, then by name; or by name only. */
    public static final int SORT_BY_STATUS = 0;
    public static final int SORT_BY_NAME = 1;
    /** showBy: under their groups, under their networks, or in one list. */
    public static final int SHOW_BY_GROUP = 0;
    public static final int SHOW_BY_NETWORK = 1;
    public static final int SHOW_ALL = 2;

    /**
     * Both settings start at 0, so until applySettings runs the tree sorts by status and shows
     * contacts under their groups.
     */
    private int sortBy;
    private int showBy;
    private boolean hideOffline;

    /** The rows shown (ContactTreeNode), their tops and their parsed text (null for the ad). */
    private final Vector rows = new Vector();
    /**
     * Row i spans rowTops[i] up to rowTops[i + 1], and the last entry is the total height, so this
     * array is one longer than rows.
     */
    private int[] rowTops = new int[1];
    private Object[][] rowTexts = new Object[0][];
    /**
     * The source text each rowTexts entry was parsed from, so paintButton can reparse a contact
     * row only when its markup has changed.
     */
    private String[] rowMarkup = new String[0];
    /**
     * -1 means no row is selected, as when rows is empty.
     */
    private int selected = -1;
    /**
     * The minimum row height; it also serves as the indent for headings and grouped contacts and
     * sets the size of the heading triangles.
     */
    private int rowHeight;

    /** Headings used for showBy network, one per network, kept so that they stay expanded. */
    private final Vector networkGroups = new Vector();
    /** Heading of contacts without a group. */
    private final Group otherGroup;

    private final QuickSearchBar searchBar;
    private final AdItem adItem;

    /**
     * The row hit by the last press, -1 when the press missed every row or after a release; pressY
     * and dragged let the release tell a tap from a drag.
     */
    private int pressedRow = -1;
    private int pressY;
    private boolean dragged;

    public ContactsTree(String id, ActionHandler handler) {
        super(id, handler);
        setState(11);
        setFocusable(true);
        drawFocusFrame = false;
        otherGroup = new Group("", layout.getString("%TXT_OCON%"));
        searchBar = new QuickSearchBar(this);
        adItem = new AdItem(id + "_ad", handler);
        // rebuild runs last because it reads adItem, otherGroup and searchBar state, so they must
        // be assigned first.
        rebuild();
    }

    /**
     * A contact with no reported presence counts as offline here, just as in rank and
     * contactMarkup.
     */
    static boolean isOffline(Contact contact) {
        PresenceStatus p = contact.getPresence();
        return p == null || p == PresenceStatus.OFFLINE;
    }

    public final void applySettings(int sortBy, int showBy, boolean hideOffline) {
        this.sortBy = sortBy;
        this.showBy = showBy;
        this.hideOffline = hideOffline;
        rebuild();
    }

    public final boolean isHidingOffline() {
        return hideOffline;
    }

    /** Builds the rows again from the contact list, keeping the selected node where possible. */
    public final void rebuild() {
        // The node is captured before rows is cleared and found again with rows.indexOf, which
        // uses Contact.equals: the same account and a login that matches ignoring case.
        ContactTreeNode keep = getSelectedNode();
        Vector contacts = AppContext.getInstance().getContactList().getContacts();
        // sort reorders this Vector in place, and the headings and SHOW_ALL list below inherit
        // that order.
        sort(contacts);

        // the headings, in order of first appearance, each with all of its contacts
        Vector groups = new Vector();
        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = (Contact) contacts.elementAt(i);
            Group group = groupOf(contact);
            if (group == null) {
                continue;
            }
            if (!groups.contains(group)) {
                // Each heading's member list is emptied the first time the heading is met in this
                // pass, so members from the previous rebuild do not stay.
                group.getContacts().removeAllElements();
                groups.addElement(group);
            }
            group.getContacts().addElement(contact);
        }
        // Offline contacts are still added to their heading here, so the online/total counts in
        // relayout include them even when hideOffline drops their rows.
        sortGroups(groups);

        rows.removeAllElements();
        if (adItem.hasBanner()) {
            rows.addElement(adItem);
        }
        if (showBy == SHOW_ALL) {
            for (int i = 0; i < contacts.size(); i++) {
                Contact contact = (Contact) contacts.elementAt(i);
                if (!hideOffline || !isOffline(contact)) {
                    rows.addElement(contact);
                }
            }
        } else {
            for (int i = 0; i < groups.size(); i++) {
                Group group = (Group) groups.elementAt(i);
                rows.addElement(group);
                // A collapsed heading shows only its own row.
                if (group.isExpanded()) {
                    Vector members = group.getContacts();
                    for (int j = 0; j < members.size(); j++) {
                        Contact contact = (Contact) members.elementAt(j);
                        if (!hideOffline || !isOffline(contact)) {
                            rows.addElement(contact);
                        }
                    }
                }
            }
        }

        // If the kept contact has no row now, for example because it went offline while
        // hideOffline is set, indexOf gives -1 and the selection falls back to the first row.
        selected = keep != null ? rows.indexOf(keep) : -1;
        if (selected < 0 && !rows.isEmpty()) {
            selected = 0;
        }
        // relayout must follow every change to rows, because rowTops and rowTexts are indexed by
        // row.
        relayout();
        MessengerMainScreen main = AppContext.getInstance().getMainScreen();
        if (main != null && main.getFocusedItem() == this) {
            main.updateSoftKeys();
        }
        repaint();
    }

    private Group groupOf(Contact contact) {
        if (showBy == SHOW_BY_NETWORK) {
            Network network = contact.getAccount().getNetwork();
            for (int i = 0; i < networkGroups.size(); i++) {
                Group group = (Group) networkGroups.elementAt(i);
                if (group.getId().equals(network.toString())) {
                    return group;
                }
            }
            Group group = new Group(network.toString(), network.getDisplayName());
            networkGroups.addElement(group);
            return group;
        }
        Group group = contact.getGroup();
        return group != null ? group : otherGroup;
    }

    /**
     * Ranks are 0 online, 1 busy, 2 away or idle, 3 any other presence and 4 offline or unknown.
     * An online contact against an away one gives 0 - 2 = -2 in compare, so the online contact
     * comes first.
     */
    private static int rank(Contact contact) {
        PresenceStatus p = contact.getPresence();
        if (p == null || p == PresenceStatus.OFFLINE) {
            return 4;
        }
        if (p == PresenceStatus.ONLINE) {
            return 0;
        }
        if (p == PresenceStatus.BUSY) {
            return 1;
        }
        return p == PresenceStatus.AWAY || p == PresenceStatus.IDLE ? 2 : 3;
    }

    private int compare(Contact a, Contact b) {
        if (sortBy == SORT_BY_STATUS) {
            int d = rank(a) - rank(b);
            if (d != 0) {
                return d;
            }
        }
        // Names are compared lower-cased, so "bob" and "Bob" tie. Under SORT_BY_NAME, rank is
        // skipped.
        return a.getName().toLowerCase().compareTo(b.getName().toLowerCase());
    }

    /** Insertion sort; contact lists are short. */
    private void sort(Vector contacts) {
        for (int i = 1; i < contacts.size(); i++) {
            Contact c = (Contact) contacts.elementAt(i);
            int j = i - 1;
            // The strict greater-than leaves equal contacts in their old order. For example,
            // sorting by name [B, a, C] at i = 1 moves j to -1, so a is inserted at 0, giving [a,
            // B, C].
            while (j >= 0 && compare((Contact) contacts.elementAt(j), c) > 0) {
                j--;
            }
            if (j + 1 != i) {
                contacts.removeElementAt(i);
                contacts.insertElementAt(c, j + 1);
            }
        }
    }

    /** Headings by name; the heading of contacts without a group comes last. */
    private void sortGroups(Vector groups) {
        for (int i = 1; i < groups.size(); i++) {
            Group g = (Group) groups.elementAt(i);
            int j = i - 1;
            while (j >= 0 && groupAfter((Group) groups.elementAt(j), g)) {
                j--;
            }
            if (j + 1 != i) {
                groups.removeElementAt(i);
                groups.insertElementAt(g, j + 1);
            }
        }
    }

    /**
     * True when a belongs after b: the heading for contacts without a group sorts after every
     * other heading, and the rest compare by lower-cased name.
     */
    private boolean groupAfter(Group a, Group b) {
        if (a == otherGroup || b == otherGroup) {
            return a == otherGroup && b != otherGroup;
        }
        return a.getName().toLowerCase().compareTo(b.getName().toLowerCase()) > 0;
    }

    public final ContactTreeNode getSelectedNode() {
        // selected may be -1 or past the end after rows shrink, so it is bounds-checked before
        // use.
        return selected >= 0 && selected < rows.size() ? (ContactTreeNode) rows.elementAt(selected) : null;
    }

    public final void focusFirst() {
        select(rows.isEmpty() ? -1 : 0);
    }

    public final void focusLast() {
        // With no rows this selects -1, and showSelected then returns without scrolling.
        select(rows.size() - 1);
    }

    public final boolean isAtTop() {
        // Also true when nothing is selected.
        return selected <= 0;
    }

    public final boolean isAtBottom() {
        return selected >= rows.size() - 1;
    }

    /** Selects the next contact (after the selected row, wrapping) whose name starts with ch. */
    public final void selectByLetter(char ch) {
        char lower = Character.toLowerCase(ch);
        int count = rows.size();
        // The scan covers every row once, starting after the selected one and checking the
        // selected row last. For 5 rows with row 3 selected, it visits 4, 0, 1, 2, 3. With
        // selected -1 it starts at row 0, and with no rows the loop never runs, so the modulo
        // never divides by zero.
        for (int k = 1; k <= count; k++) {
            int index = (selected + k) % count;
            Object node = rows.elementAt(index);
            if (node instanceof Contact) {
                String name = ((Contact) node).getName();
                if (name.length() > 0 && Character.toLowerCase(name.charAt(0)) == lower) {
                    select(index);
                    return;
                }
            }
        }
    }

    private void select(int index) {
        selected = index;
        showSelected();
        MessengerMainScreen main = AppContext.getInstance().getMainScreen();
        if (main != null && main.getFocusedItem() == this) {
            main.updateSoftKeys();
        }
    }

    private void showSelected() {
        if (selected < 0 || selected >= rows.size()) {
            return;
        }
        int top = rowTops[selected];
        int bottom = rowTops[selected + 1];
        // The view scrolls only as far as needed. For example, with rowTops 0, 20, 40, viewHeight
        // 30, scrollOffset 0 and row 1 selected, the bottom 40 exceeds 30, so the view scrolls to
        // 10.
        if (top < scrollOffset) {
            scrollTo(top);
        } else if (bottom > scrollOffset + viewHeight) {
            scrollTo(bottom - viewHeight);
        } else {
            scrollTo(scrollOffset);
        }
    }

    /**
     * What fire does on the selected row: expand or collapse a group; open the chat with a
     * contact (or the centre soft key's submenu, when it offers one); visit the ad.
     */
    public final void openSelected() {
        ContactTreeNode node = getSelectedNode();
        if (node instanceof Group) {
            Group group = (Group) node;
            group.setExpanded(!group.isExpanded());
            rebuild();
        } else if (node instanceof Contact) {
            // triggerCenter returns false when it fired the centre slot, an open submenu entry or
            // the centre submenu. Only when it did nothing is the conversation opened here.
            if (AppContext.getInstance().getMainScreen().getSoftKeys().triggerCenter() && handler != null) {
                handler.dispatch(new CommandEvent(this, CommandEvent.OPEN_CONVERSATION, node));
            }
        } else if (node instanceof AdItem) {
            ((AdItem) node).visit();
        }
    }

    public boolean keyPressed(int keyCode, int action) {
        // Keys with codes of 32 and up go to the search bar first; a false from handleKey means it
        // took the key, and false is returned here as consumed.
        if (keyCode >= 32 && !searchBar.handleKey(keyCode)) {
            return false;
        }
        switch (action) {
        case Canvas.UP:
            if (selected > 0) {
                select(selected - 1);
                return false;
            }
            // At the first row the key is returned unconsumed, as it also is at the last row
            // below.
            return true;
        case Canvas.DOWN:
            if (selected < rows.size() - 1) {
                select(selected + 1);
                return false;
            }
            return true;
        case Canvas.FIRE:
            if (getSelectedNode() != null) {
                openSelected();
                return false;
            }
            return true;
        default:
            return true;
        }
    }

    /** A press selects the row under the pointer, a drag scrolls, a release without drag fires. */
    public void onPointerDrag(int x, int y, int type) {
        super.onPointerDrag(x, y, type);
        // Converts screen y to content y by removing the inset and adding scrollOffset, the same
        // space that rowTops uses.
        int contentY = y - insetY + scrollOffset;
        if (type == 1) {
            pressY = y;
            dragged = false;
            pressedRow = rowAt(contentY);
            if (pressedRow >= 0) {
                select(pressedRow);
            }
            AppContext.getInstance().getMainScreen().focusItem(this);
        } else if (type == 2) {
            // Movement under 5 pixels still counts as a tap. A press at y 100 and a release at y
            // 103 still opens the row.
            if (Math.abs(y - pressY) >= 5) {
                dragged = true;
            }
        } else if (type == 3) {
            // The release fires only when nothing was dragged and the pointer is still over the
            // row it pressed.
            if (!dragged && pressedRow >= 0 && rowAt(contentY) == pressedRow) {
                openSelected();
            }
            pressedRow = -1;
        }
    }

    private int rowAt(int contentY) {
        for (int i = 0; i < rows.size(); i++) {
            if (contentY >= rowTops[i] && contentY < rowTops[i + 1]) {
                return i;
            }
        }
        // -1 for content above the first row or below the last.
        return -1;
    }

    /** Row positions and texts for the current width; the tree keeps the height it is given. */
    public void relayout() {
        UiLayoutManager ui = layout;
        rowHeight = ui.getLineHeight(0) + 6;
        int count = rows.size();
        rowTops = new int[count + 1];
        rowTexts = new Object[count][];
        rowMarkup = new String[count];
        int y = 0;
        for (int i = 0; i < count; i++) {
            rowTops[i] = y;
            Object node = rows.elementAt(i);
            // The ad row takes whatever height the AdItem reports after it is sized to the view
            // width; it has no parsed text.
            if (node instanceof AdItem) {
                adItem.setWidth(viewWidth);
                adItem.relayout();
                y += adItem.height;
                continue;
            }
            String text;
            if (node instanceof Group) {
                Group group = (Group) node;
                // A heading shows its online members over its total. Five members with two offline
                // give "Name (3/5)".
                text = group.getName() + " (" + (group.getCount() - group.getOfflineCount()) + "/" + group.getCount() + ")";
            } else {
                text = contactMarkup((Contact) node);
            }
            int font = node instanceof Group ? 1 : 0;
            parseRow(i, text);
            int h = ui.measureMaxHeight(rowTexts[i], font) + 6;
            // Text that wraps can make a row taller than rowHeight, but never shorter.
            y += h > rowHeight ? h : rowHeight;
        }
        rowTops[count] = y;
        contentHeight = y;
        updateLayout();
        // Clamps the selection when rows has shrunk below it.
        if (selected >= count) {
            selected = count - 1;
        }
        showSelected();
        // showSelected does nothing without a selection, so the offset is reapplied here instead.
        if (selected < 0) {
            scrollTo(scrollOffset);
        }
    }

    /** Parses the row's text, shortened to the room right of the indent. */
    private void parseRow(int i, String text) {
        Object node = rows.elementAt(i);
        int font = node instanceof Group ? 1 : 0;
        // The room to the right of the indent: contacts in one list indent 2 pixels and every
        // other row indents rowHeight, matching textX in paintButton. When no room is left, the
        // text is parsed without wrapping.
        int room = viewWidth - 4 - (node instanceof Contact && showBy == SHOW_ALL ? 2 : rowHeight);
        rowMarkup[i] = text;
        rowTexts[i] = room > 0 ? StringParser.layoutText(font, layout, room, text, null)
                : new StringParser(text).parseAll(false);
    }

    private static String contactMarkup(Contact contact) {
        PresenceStatus presence = contact.getPresence();
        if (presence == null) {
            presence = PresenceStatus.OFFLINE;
        }
        StringBuffer b = new StringBuffer();
        // Every input that changes the row is in this string, so comparing it with rowMarkup in
        // paintButton detects any change of presence, name, new flag, typing or status message.
        b.append("`i").append(presence.getIconName()).append("` ");
        if (contact.isNew()) {
            b.append("`cf06000`");
        }
        b.append(contact.getName());
        if (contact.isTyping()) {
            b.append(" ...");
        }
        String message = contact.getStatusMessage();
        if (message != null && message.length() > 0) {
            b.append(" `c808080`").append(message);
        }
        return b.toString();
    }

    public void onSizeChanged(int width) {
        super.onSizeChanged(width);
        // Wrapping depends on viewWidth, so a new width needs new row positions.
        relayout();
    }

    protected void onHide() {
        super.onHide();
        adItem.hide();
    }

    public void paintButton(Graphics g) {
        if (!adItem.hasBanner()) {
            // Banners are requested while painting until one exists; the ad row appears only at
            // the next rebuild, which checks hasBanner.
            adItem.requestBanners(viewWidth);
        }
        UiLayoutManager ui = layout;
        // The caller's clip is saved because clipRect can only narrow it; it is restored after the
        // rows and search bar are drawn.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(posX, posY, width, height);
        int left = posX + insetX;
        int base = posY + insetY - scrollOffset;
        for (int i = 0; i < rows.size(); i++) {
            int top = base + rowTops[i];
            int h = rowTops[i + 1] - rowTops[i];
            // Skips rows that lie wholly outside the component's box.
            if (top + h < posY || top > posY + height) {
                continue;
            }
            Object node = rows.elementAt(i);
            boolean current = i == selected;
            if (current) {
                // A focused tree fills the selected row with a gradient, while an unfocused one
                // only outlines it.
                if (isSelected()) {
                    UiLayoutManager.drawGradient(g, left, top, viewWidth, h,
                            ColorUtil.pickColor(UiLayoutManager.paletteAlternate),
                            ColorUtil.pickColor(UiLayoutManager.paletteOcean));
                } else {
                    g.setColor(ColorUtil.pickColor(UiLayoutManager.paletteOcean));
                    g.drawRect(left, top, viewWidth - 1, h - 1);
                }
            }
            if (node instanceof AdItem) {
                // AdItem paints at its own position, so the origin is shifted to place it in this
                // row and shifted back afterwards.
                g.translate(left - adItem.posX, top - adItem.posY);
                adItem.paint(g);
                g.translate(-(left - adItem.posX), -(top - adItem.posY));
                continue;
            }
            int textX = left + 2;
            int font = 0;
            if (node instanceof Group) {
                Group group = (Group) node;
                font = 1;
                // The triangle is a third of rowHeight in size and is centred in the indent. It
                // points down when the heading is expanded and right when it is collapsed.
                int s = rowHeight / 3;
                int cx = left + rowHeight / 2;
                int cy = top + h / 2;
                g.setColor(current && isSelected() ? 0xFFFFFF : 0x666666);
                if (group.isExpanded()) {
                    g.fillTriangle(cx - s, cy - s / 2, cx + s, cy - s / 2, cx, cy + s / 2 + 1);
                } else {
                    g.fillTriangle(cx - s / 2, cy - s, cx - s / 2, cy + s, cx + s / 2 + 1, cy);
                }
                textX = left + rowHeight;
            } else if (showBy != SHOW_ALL) {
                textX = left + rowHeight;
            }
            if (node instanceof Contact) {
                // presence, status and the new-message mark change between rebuilds
                String markup = contactMarkup((Contact) node);
                if (!markup.equals(rowMarkup[i])) {
                    parseRow(i, markup);
                }
            }
            ui.setTextColor(current && isSelected() ? 0xFFFFFF : 0x000000);
            ui.drawRow(g, rowTexts[i], textX, top + h / 2, false, true, font);
        }
        // The search bar is drawn over the rows, still inside this component's clip.
        searchBar.paint(g);
        g.setClip(clipX, clipY, clipW, clipH);
        super.paintButton(g);
    }
}
