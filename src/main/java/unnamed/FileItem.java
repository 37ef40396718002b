package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * One node of the FileExplorer tree: a folder (type 0) or an image file (1 jpg, 2 gif, 3 png).
 * Names are FileConnection list entries, so folder names end in "/"; the root node has the empty
 * name and the filesystem roots as children.
 */
public final class FileItem {

    private final FileItem parent;
    private final String name;
    private final int type;
    private final Vector children = new Vector();
    private boolean loaded;
    private boolean expanded;

    public FileItem(FileItem parent, String name, int type) {
        this.parent = parent;
        this.name = name;
        this.type = type;
    }

    public final void add(FileItem child) {
        children.addElement(child);
        loaded = true;
    }

    public final Enumeration children() {
        return children.elements();
    }

    public final void clearChildren() {
        children.removeAllElements();
        loaded = false;
        expanded = false;
    }

    public final String getName() {
        return name;
    }

    public final FileItem getParent() {
        return parent;
    }

    /** "file:///" followed by the names from the filesystem root down to this node. */
    public final String getUrl() {
        StringBuffer path = new StringBuffer();
        for (FileItem node = this; node != null; node = node.parent) {
            path.insert(0, node.name);
        }
        return path.insert(0, "file:///").toString();
    }

    public final boolean isFile() {
        return type != 0;
    }

    /** True once children have been added. */
    public final boolean isLoaded() {
        return loaded;
    }

    /**
     * True for a folder opened along the start-directory path: it holds only the path child, so its
     * list must be read again in full.
     */
    public final boolean needsRefresh() {
        return expanded;
    }

    public final void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
