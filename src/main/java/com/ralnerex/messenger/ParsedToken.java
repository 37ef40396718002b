/*
 * Pairs a parsed value with the source text it was read from; the byte argument is ignored.
 */
package com.ralnerex.messenger;

public final class ParsedToken {
    public final Object value;

    public final String text;

    private ParsedToken(Object val, String str) {
        this.value = val;
        this.text = str;
    }

    ParsedToken(Object val, String str, byte unused) {
        this(val, str);
    }

}
