package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One element of a parsed XML document (XmlParser): tag name, attributes, child elements and the
 * character data directly inside it.
 */
public final class XmlElement {

    private final String tagName;
    private final Hashtable attributes = new Hashtable();
    private final Vector children = new Vector();
    private final StringBuffer text = new StringBuffer();

    XmlElement(String tagName) {
        this.tagName = tagName;
    }

    public final String getTagName() {
        return tagName;
    }

    /** The attribute value, or "" when the attribute is absent. */
    public final String getAttribute(String name) {
        String value = (String) attributes.get(name);
        return (value == null) ? "" : value;
    }

    /** The attribute value, or null when the attribute is absent. */
    public final String getOptionalAttribute(String name) {
        return (String) attributes.get(name);
    }

    public final boolean hasAttribute(String name) {
        return attributes.containsKey(name);
    }

    /** The child elements in document order (empty, never null). */
    public final Vector getChildren() {
        return children;
    }

    /** The character data (text and CDATA) directly inside this element, entities resolved. */
    public final String getText() {
        return text.toString();
    }

    final void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    final void addChild(XmlElement child) {
        children.addElement(child);
    }

    final void appendText(String s) {
        text.append(s);
    }
}
