package unnamed;

import java.util.Vector;

/**
 * A contact group of an account ("" is the default group) and its heading row in the contacts
 * tree, which shows its name, how many of its contacts are online and whether it is expanded.
 * The tree fills the member list each time it rebuilds.
 */
public final class Group implements ContactTreeNode {
    private final String id;
    private final String name;
    private final Vector contacts = new Vector();
    private boolean expanded = true;

    public Group(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public final String getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

    /** The contacts shown under this heading, as the tree last sorted them. */
    final Vector getContacts() {
        return contacts;
    }

    public final synchronized int getCount() {
        return contacts.size();
    }

    public final synchronized int getOfflineCount() {
        int offline = 0;
        for (int i = 0; i < contacts.size(); i++) {
            if (ContactsTree.isOffline((Contact) contacts.elementAt(i))) {
                offline++;
            }
        }
        return offline;
    }

    public final synchronized boolean isExpanded() {
        return expanded;
    }

    public final synchronized void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public final String toString() {
        return name;
    }
}
