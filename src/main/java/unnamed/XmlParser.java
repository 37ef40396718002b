/*
 * Reads the whole input into one string and walks it with a single cursor, pos, which every helper
 * reads and advances. parseDocument keeps a stack of open elements: start tags attach to the
 * innermost one and are pushed, end tags pop, and text is decoded and appended to the element on
 * top. Parsing stops and returns the root as soon as the stack empties after the root was opened,
 * so anything after the root is never read. Malformed input throws IllegalArgumentException or an
 * index exception, and parse turns either into null.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * Non-validating XML parser that builds an XmlElement tree (the /layout.xml resource and the
 * feed's entry XML). Declarations, processing instructions, comments and DOCTYPE are skipped;
 * CDATA and the predefined and numeric character references are supported.
 */
public final class XmlParser {

    private final String doc;
    /**
     * Index of the next unread character in doc; skipPast only computes a position, and the caller
     * must assign it.
     */
    private int pos;

    private XmlParser(String doc) {
        this.doc = doc;
    }

    /** Reads the whole document and returns its root element, or null if it cannot be read or parsed. */
    public static XmlElement parse(Reader reader) {
        if (reader == null) {
            return null;
        }
        try {
            StringBuffer buffer = new StringBuffer();
            char[] chunk = new char[1024];
            int n;
            // read may fill less than the chunk, so only n characters are appended each time,
            // until it returns -1.
            while ((n = reader.read(chunk, 0, chunk.length)) != -1) {
                buffer.append(chunk, 0, n);
            }
            return new XmlParser(buffer.toString()).parseDocument();
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            // Malformed input, e.g. a document that ends inside a tag.
            return null;
        }
    }

    private XmlElement parseDocument() {
        Vector stack = new Vector();
        XmlElement root = null;
        int length = doc.length();
        while (pos < length) {
            // Text up to the next '<' belongs to the innermost open element; text outside the root
            // is dropped. For example, "<a>x&amp;y</a>" gives element a the text "x&y".
            int lt = doc.indexOf('<', pos);
            if (lt < 0) {
                lt = length;
            }
            if (lt > pos && !stack.isEmpty()) {
                current(stack).appendText(decode(doc.substring(pos, lt)));
            }
            pos = lt;
            if (pos >= length) {
                break;
            }
            // The comment and CDATA checks must come before the plain "<!" check, because both
            // start with "<!" and would otherwise be skipped as declarations.
            if (doc.startsWith("<!--", pos)) {
                pos = skipPast("-->");
            } else if (doc.startsWith("<![CDATA[", pos)) {
                // 9 is the length of "<![CDATA["; the section's content is appended as is, without
                // decoding references.
                int end = doc.indexOf("]]>", pos + 9);
                if (end < 0) {
                    throw new IllegalArgumentException("unterminated CDATA");
                }
                if (!stack.isEmpty()) {
                    current(stack).appendText(doc.substring(pos + 9, end));
                }
                pos = end + 3;
            } else if (doc.startsWith("<?", pos)) {
                pos = skipPast("?>");
            } else if (doc.startsWith("<!", pos)) {
                skipDeclaration();
            } else if (doc.startsWith("</", pos)) {
                // The end tag's name is not compared; it always pops the innermost open element.
                pos = skipPast(">");
                if (!stack.isEmpty()) {
                    stack.removeElementAt(stack.size() - 1);
                }
                if (stack.isEmpty() && root != null) {
                    return root;
                }
            } else {
                boolean empty = false;
                // Steps over '<' so that readName starts at the tag name.
                pos++;
                XmlElement element = new XmlElement(readName());
                while (true) {
                    skipSpace();
                    // Reaching the end inside a tag throws here or in skipSpace, which parse
                    // reports as null.
                    char c = doc.charAt(pos);
                    if (c == '>') {
                        pos++;
                        break;
                    }
                    if (c == '/') {
                        // A '/' inside a tag marks it self-closing; everything up to the next '>'
                        // is skipped.
                        pos = skipPast(">");
                        empty = true;
                        break;
                    }
                    String name = readName();
                    skipSpace();
                    // An attribute without '=' gets an empty value, so <a checked> stores
                    // checked="".
                    String value = "";
                    if (doc.charAt(pos) == '=') {
                        pos++;
                        skipSpace();
                        char quote = doc.charAt(pos);
                        if (quote == '"' || quote == '\'') {
                            int end = doc.indexOf(quote, pos + 1);
                            if (end < 0) {
                                throw new IllegalArgumentException("unterminated attribute");
                            }
                            value = decode(doc.substring(pos + 1, end));
                            pos = end + 1;
                        } else {
                            // An unquoted value ends at whitespace, '>' or "/>".
                            int start = pos;
                            while (pos < length && !isSpace(doc.charAt(pos)) && doc.charAt(pos) != '>'
                                    && !doc.startsWith("/>", pos)) {
                                pos++;
                            }
                            value = decode(doc.substring(start, pos));
                        }
                    }
                    if (name.length() == 0) {
                        throw new IllegalArgumentException("bad attribute");
                    }
                    // A repeated attribute name replaces the earlier value.
                    element.setAttribute(name, value);
                }
                if (stack.isEmpty()) {
                    if (root != null) {
                        return root;
                    }
                    // The first start tag seen outside any element becomes the root.
                    root = element;
                } else {
                    current(stack).addChild(element);
                }
                // A self-closing element is never pushed, so a self-closing root ends the document
                // at once.
                if (!empty) {
                    stack.addElement(element);
                } else if (stack.isEmpty()) {
                    return root;
                }
            }
        }
        // An unclosed root is returned as far as it was read.
        return root;
    }

    private static XmlElement current(Vector stack) {
        return (XmlElement) stack.lastElement();
    }

    private int skipPast(String end) {
        int i = doc.indexOf(end, pos);
        if (i < 0) {
            throw new IllegalArgumentException("missing " + end);
        }
        return i + end.length();
    }

    /** Skips <!DOCTYPE ...> and similar, including a bracketed internal subset. */
    private void skipDeclaration() {
        // Brackets are counted so that a '>' inside an internal subset does not end the
        // declaration; in <!DOCTYPE r [<!ENTITY e "x">]> only the last '>' does.
        int depth = 0;
        while (pos < doc.length()) {
            char c = doc.charAt(pos++);
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            } else if (c == '>' && depth <= 0) {
                return;
            }
        }
    }

    private String readName() {
        int start = pos;
        while (pos < doc.length()) {
            char c = doc.charAt(pos);
            // The name may be empty; for an attribute, that case is rejected by the caller.
            if (isSpace(c) || c == '>' || c == '/' || c == '=') {
                break;
            }
            pos++;
        }
        return doc.substring(start, pos);
    }

    private void skipSpace() {
        // There is no end check, so whitespace that runs to the end of the document throws.
        while (isSpace(doc.charAt(pos))) {
            pos++;
        }
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    /** Replaces character references; an unknown or malformed reference is kept as written. */
    private static String decode(String s) {
        int amp = s.indexOf('&');
        if (amp < 0) {
            return s;
        }
        StringBuffer out = new StringBuffer(s.length());
        int start = 0;
        // Copies the text between references and replaces each one it knows; "a&lt;b&foo;c"
        // becomes "a<b&foo;c".
        while (amp >= 0) {
            out.append(s.substring(start, amp));
            int semi = s.indexOf(';', amp);
            String replacement = null;
            // A reference needs at least one character between '&' and ';', so "&;" and an '&'
            // with no later ';' are kept as written.
            if (semi > amp + 1) {
                String ref = s.substring(amp + 1, semi);
                if (ref.equals("lt")) {
                    replacement = "<";
                } else if (ref.equals("gt")) {
                    replacement = ">";
                } else if (ref.equals("amp")) {
                    replacement = "&";
                } else if (ref.equals("quot")) {
                    replacement = "\"";
                } else if (ref.equals("apos")) {
                    replacement = "'";
                } else if (ref.charAt(0) == '#') {
                    try {
                        // "#65" is read as decimal and "#x41" as hex, and both give 'A'; a bad
                        // number such as "#x" or "#zz" throws NumberFormatException, and the
                        // reference is kept as written.
                        int code = (ref.length() > 1 && (ref.charAt(1) == 'x' || ref.charAt(1) == 'X'))
                                ? Integer.parseInt(ref.substring(2), 16)
                                : Integer.parseInt(ref.substring(1));
                        replacement = String.valueOf((char) code);
                    } catch (NumberFormatException e) {
                        replacement = null;
                    }
                }
            }
            if (replacement == null) {
                out.append('&');
                // Only the '&' is consumed, so the rest of an unknown reference is copied as plain
                // text on the next pass.
                start = amp + 1;
            } else {
                out.append(replacement);
                start = semi + 1;
            }
            amp = s.indexOf('&', start);
        }
        // Appends whatever follows the last reference.
        out.append(s.substring(start));
        return out.toString();
    }
}
