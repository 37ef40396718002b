package unnamed;

/**
 * A row of the contacts tree: a Contact, a Group heading or the AdItem banner row. The tree
 * draws and handles each kind itself, so the type is only a marker.
 */
public interface ContactTreeNode {
}
