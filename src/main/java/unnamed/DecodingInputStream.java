package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Decompresses the content of a batched event message (code 36): after Base64 the content is a
 * gzip stream (RFC 1952) of UTF-8 event lines, one per LF.
 */
public final class DecodingInputStream extends GZIPInputStream {

    /** Reads the gzip header at once, so a stream in another format fails here with an IOException. */
    public DecodingInputStream(InputStream in) throws IOException {
        super(in);
    }
}
