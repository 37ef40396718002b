/*
 * Holds one stream post: its key, time, source contact and session, plus a table of extra values
 * read by dotted path. Typed getters parse strings from that table and fall back to a default.
 * Equality and hashing use only key, session and source, so the read flag and extras never affect
 * them.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class StreamItem {

    private final String key;
    private final long timestamp;
    private final Contact source;
    private final Account session;
    /**
     * Nested tables and vectors of values; the constructor rejects null.
     */
    private final Hashtable extras;
    private boolean read;

    public StreamItem(String key, long timestamp, Contact source, Account session, Hashtable extras) {
        if (session == null || extras == null) {
            throw new IllegalArgumentException("session and extras cannot be null");
        }
        this.key = key;
        this.timestamp = timestamp;
        this.source = source;
        this.session = session;
        this.extras = extras;
    }

    /**
     * A null name gives null, and a value stored as an empty string also reads as null.
     */
    public final String getValue(String name) {
        String value = null;
        if (name != null) {
            value = (String) lookup(name, extras);
        }
        return value;
    }

    /**
     * A missing, empty or unparsable value gives defaultValue; for example, "12" gives 12 and "x"
     * gives the default.
     */
    public final int getInt(String name, int defaultValue) {
        int value = defaultValue;
        final String valueString = getValue(name);
        try {
            if (valueString != null && valueString.length() > 0) {
                value = Integer.parseInt(valueString);
            }
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Same fallback rules as getInt, for long values such as dates.
     */
    public final long getLong(String name, long defaultValue) {
        long value = defaultValue;
        final String valueString = getValue(name);
        try {
            if (valueString != null && valueString.length() > 0) {
                value = Long.parseLong(valueString);
            }
        } catch (Exception e) {
        }
        return value;
    }

    public final Object getExtra(String name) {
        return extras.get(name);
    }

    // Resolves dotted paths with optional indices, e.g. "comments.comment[0].body"
    private Object lookup(String path, Hashtable node) {
        int index = 0;
        final int firstDotIndex = path.indexOf(".");
        String name = path.substring(0, firstDotIndex != -1 ? firstDotIndex : path.length());
        final int arrayStartIndex = name.indexOf("[");
        // An index is parsed and stripped, so "comment[2]" looks up "comment" and takes element 2.
        if (arrayStartIndex != -1) {
            final int arrayEndIndex = name.indexOf("]");
            final String indexStr = name.substring(arrayStartIndex + 1, arrayEndIndex);
            index = Integer.parseInt(indexStr);
            name = name.substring(0, arrayStartIndex);
        }
        Object value = node.get(name);
        if (value instanceof java.lang.String && "".equals(value)) {
            return null;
        }
        // A vector yields an element only when an index was given and is in range, so a vector
        // reached without an index gives null. A non-vector with a positive index gives null,
        // while [0] on a plain value returns that value.
        if (value instanceof Vector) {
            final Vector vector = (Vector) value;
            if (arrayStartIndex != -1 && index < vector.size()) {
                value = vector.elementAt(index);
            } else {
                value = null;
            }
        } else if (index > 0) {
            value = null;
        }
        // A non-table value ends the walk and is returned even if path segments remain. A path
        // that ends on a table gives null. For "comments.comment[0].body", the walk reads the
        // comments table, then element 0 of the comment vector, then its body string.
        if (!(value instanceof Hashtable)) {
            return value;
        }
        final int nextDotIndex = path.indexOf(".");
        if (nextDotIndex != -1) {
            return lookup(path.substring(nextDotIndex + 1), (Hashtable) value);
        }
        return null;
    }

    /**
     * Synchronized accessors for the only mutable field.
     */
    public final synchronized boolean isRead() {
        return read;
    }

    public final synchronized void setRead(boolean read) {
        this.read = read;
    }

    /**
     * Stored as a decimal string so getInt can read it back.
     */
    public final void putInt(String name, int value) {
        putExtra(name, String.valueOf(value));
    }

    public final void putExtra(String name, Object value) {
        extras.put(name, value);
    }

    public final String getKey() {
        return key;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final Contact getSource() {
        return source;
    }

    public final Account getSession() {
        return session;
    }

    public final String getFromId() {
        return getValue("from.id");
    }

    /**
     * Prefers the source contact's avatar; with no source contact, it builds a picture URL from
     * from.id.
     */
    public final String getPictureUrl() {
        if (source != null) {
            return source.getAvatarUrl();
        }
        // Drops the first character and an 18-character suffix of the sender id
        final String sourceId = getValue("from.id");
        return new StringBuffer("http://graph.facebook.com/").append(getValue("from.id").substring(1, (sourceId.length() - 18))).append("/picture").toString();
    }

    public final boolean isFromMe() {
        return "me".equals(getValue("from.type"));
    }

    public final boolean isType(String type) {
        return (type != null && type.equals(getValue("type")));
    }

    public final String getType() {
        return getValue("type");
    }

    /**
     * Key, session and source compare with equals, and two nulls count as equal.
     */
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final StreamItem other = (StreamItem) obj;
        if (key != other.key && (key == null || !key.equals(other.key))) {
            return false;
        }
        if (session != other.session && (session == null || !session.equals(other.session))) {
            return false;
        }
        if (source != other.source && (source == null || !source.equals(other.source))) {
            return false;
        }
        return true;
    }

    /**
     * Mixes the same three fields as equals, so equal items hash alike.
     */
    public final int hashCode() {
        int hash = 5;
        hash = 23 * hash + ((key != null) ? key.hashCode() : 0);
        hash = 23 * hash + ((session != null) ? session.hashCode() : 0);
        hash = 23 * hash + ((source != null) ? source.hashCode() : 0);
        return hash;
    }
}
