package unnamed;

/**
 * Standard Base64 (RFC 4648 alphabet, '=' padding) for uploads and for the base64 fields the
 * server sends.
 */
public final class Base64Util {

    private static final byte[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

    private Base64Util() {
    }

    /** Returns the Base64 character for a 6-bit value. */
    public static byte encodeChar(int sextet) {
        return ALPHABET[sextet & 63];
    }

    /** Length of the padded encoding of data: 4 characters per started group of 3 bytes. */
    public static int encodedLength(byte[] data) {
        return ((data.length + 2) / 3) * 4;
    }

    public static byte[] encode(byte[] data) {
        byte[] out = new byte[encodedLength(data)];
        int o = 0;
        for (int i = 0; i < data.length; i += 3) {
            int remaining = data.length - i;
            int bits = (data[i] & 0xFF) << 16;
            if (remaining > 1) {
                bits |= (data[i + 1] & 0xFF) << 8;
            }
            if (remaining > 2) {
                bits |= data[i + 2] & 0xFF;
            }
            out[o++] = encodeChar(bits >> 18);
            out[o++] = encodeChar(bits >> 12);
            out[o++] = (remaining > 1) ? encodeChar(bits >> 6) : (byte) '=';
            out[o++] = (remaining > 2) ? encodeChar(bits) : (byte) '=';
        }
        return out;
    }

    /**
     * Decodes Base64 text. Characters outside the alphabet (line breaks, spaces) are skipped and
     * decoding stops at the first '=', so missing padding is accepted.
     */
    public static byte[] decode(byte[] text) {
        byte[] out = new byte[(text.length / 4) * 3 + 3];
        int o = 0;
        int bits = 0;
        int n = 0;
        for (int i = 0; i < text.length; i++) {
            int c = text[i];
            if (c == '=') {
                break;
            }
            int v = valueOf(c);
            if (v < 0) {
                continue;
            }
            bits = (bits << 6) | v;
            n++;
            if (n == 4) {
                out[o++] = (byte) (bits >> 16);
                out[o++] = (byte) (bits >> 8);
                out[o++] = (byte) bits;
                bits = 0;
                n = 0;
            }
        }
        // A final group of 2 or 3 characters carries 1 or 2 bytes.
        if (n == 2) {
            out[o++] = (byte) (bits >> 4);
        } else if (n == 3) {
            out[o++] = (byte) (bits >> 10);
            out[o++] = (byte) (bits >> 2);
        }
        byte[] result = new byte[o];
        System.arraycopy(out, 0, result, 0, o);
        return result;
    }

    private static int valueOf(int c) {
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        }
        if (c >= 'a' && c <= 'z') {
            return c - 'a' + 26;
        }
        if (c >= '0' && c <= '9') {
            return c - '0' + 52;
        }
        if (c == '+') {
            return 62;
        }
        if (c == '/') {
            return 63;
        }
        return -1;
    }
}
