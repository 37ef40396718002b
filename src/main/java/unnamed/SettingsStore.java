/*
 * Keeps a settings table in memory and mirrors it to one RMS record. The constructor decodes that
 * record once, the synchronized getters and setters work only on the in-memory Hashtable, and
 * save() encodes the whole table again and overwrites the record. Both directions use one
 * recursive format: an entry count, then per entry a UTF key, a type byte and the value, with
 * nested tables written inline the same way. Nothing is written to the store until save() is
 * called.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A named key/value table kept in one RMS record store. Values are String, Boolean, Integer, Long
 * or nested Hashtables of the same; changes reach the store only on save().
 */
public final class SettingsStore {
    /**
     * These tag bytes are the stored format; changing a value makes earlier records decode wrongly
     * or fail, and a failed decode loads as an empty table.
     */
    private static final byte TYPE_STRING = 1;
    private static final byte TYPE_BOOLEAN = 2;
    private static final byte TYPE_INT = 3;
    private static final byte TYPE_LONG = 4;
    private static final byte TYPE_TABLE = 5;

    private final String storeName;
    private final Hashtable values;

    /**
     * Loads the table from the record store of that name. A missing or unreadable store gives an
     * empty table.
     */
    public SettingsStore(String storeName) {
        this.storeName = storeName;
        Hashtable loaded = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            if (rs.getNumRecords() > 0) {
                // The record read is the one whose id is one below the next id RMS would assign,
                // which is the record save() keeps rewriting.
                byte[] data = rs.getRecord(rs.getNextRecordID() - 1);
                if (data != null) {
                    loaded = readTable(new DataInputStream(new ByteArrayInputStream(data)));
                }
            }
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        } finally {
            close(rs);
        }
        values = loaded != null ? loaded : new Hashtable();
    }

    public final synchronized boolean getBoolean(String key, boolean defaultValue) {
        Object v = values.get(key);
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue();
        }
        if (v instanceof String) {
            // A String value is read as a boolean, and only the exact text "true" gives true;
            // "yes" gives false rather than the default.
            return "true".equals(v);
        }
        return defaultValue;
    }

    public final synchronized void putBoolean(String key, boolean value) {
        values.put(key, value ? Boolean.TRUE : Boolean.FALSE);
    }

    public final synchronized int getInt(String key, int defaultValue) {
        Object v = values.get(key);
        // No conversion between number types: a Long stored under this key returns the default.
        if (v instanceof Integer) {
            return ((Integer) v).intValue();
        }
        return defaultValue;
    }

    public final synchronized void putInt(String key, int value) {
        values.put(key, new Integer(value));
    }

    public final synchronized long getLong(String key, long defaultValue) {
        Object v = values.get(key);
        if (v instanceof Long) {
            return ((Long) v).longValue();
        }
        return defaultValue;
    }

    public final synchronized void putLong(String key, long value) {
        values.put(key, new Long(value));
    }

    public final synchronized String getString(String key, String defaultValue) {
        Object v = values.get(key);
        if (v instanceof String) {
            return (String) v;
        }
        return defaultValue;
    }

    /**
     * A null value removes the key.
     */
    public final synchronized void putString(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /**
     * Returns the stored table itself (null if absent), so changes to it are kept by the next
     * save().
     */
    public final synchronized Hashtable getTable(String key) {
        Object v = values.get(key);
        // Nested tables go through getTable and putTable only; the other typed getters return
        // their default for them.
        if (v instanceof Hashtable) {
            return (Hashtable) v;
        }
        return null;
    }

    public final synchronized void putTable(String key, Hashtable table) {
        values.put(key, table);
    }

    public final synchronized void remove(String key) {
        values.remove(key);
    }

    /**
     * Keys of the top-level table.
     */
    public final synchronized Enumeration keys() {
        return values.keys();
    }

    public final synchronized void clear() {
        values.clear();
    }

    /**
     * Writes the whole table as the single record of the store. Returns false when RMS fails,
     * for example when the phone's storage is full.
     */
    public final synchronized boolean save() {
        RecordStore rs = null;
        // The table is encoded before the store is opened, so an encoding error returns false
        // without touching the saved record.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            writeTable(out, values);
            out.flush();
            byte[] data = bytes.toByteArray();
            rs = RecordStore.openRecordStore(storeName, true);
            // With a record present it is overwritten in place, so the store keeps a single record
            // that the constructor finds again.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(rs.getNextRecordID() - 1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            return true;
        } catch (RecordStoreException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            close(rs);
        }
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                // A close failure is ignored so that it cannot change save()'s result or the
                // constructor's fallback to an empty table.
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }

    private static void writeTable(DataOutputStream out, Hashtable table) throws IOException {
        // Only entries of the supported types are counted and written.
        int count = 0;
        for (Enumeration e = table.elements(); e.hasMoreElements();) {
            if (typeOf(e.nextElement()) != 0) {
                count++;
            }
        }
        out.writeInt(count);
        for (Enumeration e = table.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            Object value = table.get(key);
            byte type = typeOf(value);
            if (type == 0) {
                // Values of other types, such as a Vector, are dropped silently and are missing
                // after the next load.
                continue;
            }
            out.writeUTF(key.toString());
            out.writeByte(type);
            switch (type) {
            case TYPE_STRING:
                out.writeUTF((String) value);
                break;
            case TYPE_BOOLEAN:
                out.writeBoolean(((Boolean) value).booleanValue());
                break;
            case TYPE_INT:
                out.writeInt(((Integer) value).intValue());
                break;
            case TYPE_LONG:
                out.writeLong(((Long) value).longValue());
                break;
            // Only TYPE_TABLE can reach this branch, because type 0 was skipped above; the nested
            // table is written inline right after its tag.
            default:
                writeTable(out, (Hashtable) value);
                break;
            }
        }
    }

    private static Hashtable readTable(DataInputStream in) throws IOException {
        int count = in.readInt();
        Hashtable table = new Hashtable();
        for (int i = 0; i < count; i++) {
            // Fields are read in the order writeTable writes them, key then tag then value, so the
            // two methods must change together.
            String key = in.readUTF();
            byte type = in.readByte();
            Object value;
            switch (type) {
            case TYPE_STRING:
                value = in.readUTF();
                break;
            case TYPE_BOOLEAN:
                value = in.readBoolean() ? Boolean.TRUE : Boolean.FALSE;
                break;
            case TYPE_INT:
                value = new Integer(in.readInt());
                break;
            case TYPE_LONG:
                value = new Long(in.readLong());
                break;
            case TYPE_TABLE:
                value = readTable(in);
                break;
            default:
                // An unknown tag aborts the whole read, and the constructor then starts from an
                // empty table.
                throw new IOException("bad type " + type);
            }
            table.put(key, value);
        }
        return table;
    }

    private static byte typeOf(Object value) {
        if (value instanceof String) {
            return TYPE_STRING;
        }
        if (value instanceof Boolean) {
            return TYPE_BOOLEAN;
        }
        if (value instanceof Integer) {
            return TYPE_INT;
        }
        if (value instanceof Long) {
            return TYPE_LONG;
        }
        if (value instanceof Hashtable) {
            return TYPE_TABLE;
        }
        // Zero marks an unsupported value, null included, and is never a valid tag.
        return 0;
    }
}
