/*
 * The constructor scales the two base quantisation tables by quality and turns the four
 * bits/values pairs into code tables, and encode then does all the writing. It writes the header
 * segments, then walks the image in 8x8 blocks, left to right within each strip of eight rows. For
 * each block position it codes one Y, one Cb and one Cr block in that order, each predicted from
 * the previous DC of its own component. Every entropy-coded bit goes through writeBits, whose
 * bitBuffer and bitCount carry partial bytes across blocks until flushBits pads the last one
 * before the end marker.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

/**
 * Baseline JPEG (JFIF) encoder for a MIDP Image: YCbCr without chroma subsampling, forward DCT,
 * quantisation with the standard tables scaled by quality (1-100), and Huffman coding with the
 * standard tables. Pixels are read with Image.getRGB eight rows at a time.
 */
public final class JpegEncoder {

    /**
     * Maps zigzag position k to the row-major index (row*8+column) of the coefficient sent k-th;
     * encodeBlock reads coefficients through it and the DQT segment writes each table in the same
     * order.
     */
    private static final int[] ZIGZAG = {
        0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
        12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
        35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
        58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63
    };

    /**
     * Base tables in row-major order; they are never written as they stand, only after the
     * constructor scales them by quality.
     */
    private static final int[] LUMA_QUANT = {
        16, 11, 10, 16, 24, 40, 51, 61,
        12, 12, 14, 19, 26, 58, 60, 55,
        14, 13, 16, 24, 40, 57, 69, 56,
        14, 17, 22, 29, 51, 87, 80, 62,
        18, 22, 37, 56, 68, 109, 103, 77,
        24, 35, 55, 64, 81, 104, 113, 92,
        49, 64, 78, 87, 103, 121, 120, 101,
        72, 92, 95, 98, 112, 100, 103, 99
    };

    private static final int[] CHROMA_QUANT = {
        17, 18, 24, 47, 99, 99, 99, 99,
        18, 21, 26, 66, 99, 99, 99, 99,
        24, 26, 56, 99, 99, 99, 99, 99,
        47, 66, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99
    };

    /**
     * Each *_BITS array gives, for code lengths 1 to 16, how many codes have that length, and the
     * matching *_VALUES array lists the symbols in code order; both go into the DHT segment
     * unchanged and buildCodes derives the actual codes from them.
     */
    private static final int[] DC_LUMA_BITS = { 0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0 };
    private static final int[] DC_LUMA_VALUES = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
    private static final int[] DC_CHROMA_BITS = { 0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0 };
    private static final int[] DC_CHROMA_VALUES = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };

    /**
     * AC symbols carry a zero-run length in the high nibble and a magnitude size in the low
     * nibble, which is how encodeBlock forms its lookup index.
     */
    private static final int[] AC_LUMA_BITS = { 0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d };
    private static final int[] AC_LUMA_VALUES = {
        0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07,
        0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08, 0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0,
        0x24, 0x33, 0x62, 0x72, 0x82, 0x09, 0x0a, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x25, 0x26, 0x27, 0x28,
        0x29, 0x2a, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49,
        0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69,
        0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89,
        0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7,
        0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5,
        0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xe1, 0xe2,
        0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf1, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
        0xf9, 0xfa
    };

    private static final int[] AC_CHROMA_BITS = { 0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77 };
    private static final int[] AC_CHROMA_VALUES = {
        0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31, 0x06, 0x12, 0x41, 0x51, 0x07, 0x61, 0x71,
        0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91, 0xa1, 0xb1, 0xc1, 0x09, 0x23, 0x33, 0x52, 0xf0,
        0x15, 0x62, 0x72, 0xd1, 0x0a, 0x16, 0x24, 0x34, 0xe1, 0x25, 0xf1, 0x17, 0x18, 0x19, 0x1a, 0x26,
        0x27, 0x28, 0x29, 0x2a, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48,
        0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68,
        0x69, 0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87,
        0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5,
        0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3,
        0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda,
        0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
        0xf9, 0xfa
    };

    /** COS[u][x] = C(u)/2 * cos((2x+1)u*pi/16), so the 2-D DCT is COS * block * COS^T. */
    private static final double[][] COS = new double[8][8];

    static {
        for (int u = 0; u < 8; u++) {
            // The u=0 row gets the extra factor sqrt(1/2) so that the transform is orthonormal.
            double c = (u == 0) ? Math.sqrt(0.5) : 1.0;
            for (int x = 0; x < 8; x++) {
                COS[u][x] = c / 2.0 * Math.cos((2 * x + 1) * u * Math.PI / 16.0);
            }
        }
    }

    private final Image image;
    private final OutputStream out;
    private final int[] lumaQuant = new int[64];
    private final int[] chromaQuant = new int[64];

    // Huffman code tables indexed by symbol: [code, length].
    private final int[][] dcLuma;
    private final int[][] dcChroma;
    private final int[][] acLuma;
    private final int[][] acChroma;

    /**
     * Pending bits, newest in the low end; bitCount stays below 8 between calls because writeBits
     * emits a byte as soon as eight bits are collected.
     */
    private int bitBuffer;
    private int bitCount;

    public JpegEncoder(Image image, int quality, OutputStream out) {
        this.image = image;
        this.out = out;
        // Clamping keeps the scale formula below from dividing by zero and from going negative.
        if (quality < 1) {
            quality = 1;
        } else if (quality > 100) {
            quality = 100;
        }
        // The usual scaling: quality 50 keeps the tables, lower values enlarge and higher shrink them.
        int scale = (quality < 50) ? 5000 / quality : 200 - quality * 2;
        // Worked example: quality 75 gives scale 50, so the first luma entry 16 becomes
        // (16*50+50)/100 = 8; quality 100 gives scale 0, so every entry becomes 0 and is clamped
        // to 1; quality 1 gives scale 5000, and 99 becomes 4950, clamped to 255.
        for (int i = 0; i < 64; i++) {
            lumaQuant[i] = clampQuant((LUMA_QUANT[i] * scale + 50) / 100);
            chromaQuant[i] = clampQuant((CHROMA_QUANT[i] * scale + 50) / 100);
        }
        // Each table is built once per encoder and read by symbol during encodeBlock.
        dcLuma = buildCodes(DC_LUMA_BITS, DC_LUMA_VALUES);
        dcChroma = buildCodes(DC_CHROMA_BITS, DC_CHROMA_VALUES);
        acLuma = buildCodes(AC_LUMA_BITS, AC_LUMA_VALUES);
        acChroma = buildCodes(AC_CHROMA_BITS, AC_CHROMA_VALUES);
    }

    private static int clampQuant(int q) {
        return (q < 1) ? 1 : ((q > 255) ? 255 : q);
    }

    /**
     * Assigns canonical codes: within a length, codes count up by one, and moving to the next
     * length doubles the counter. For bits starting {0, 2, 1}, the two length-2 symbols get 00 and
     * 01, and the counter 2 shifts to 4, so the length-3 symbol gets 100.
     */
    private static int[][] buildCodes(int[] bits, int[] values) {
        // 256 rows so that any one-byte symbol can index the table directly; symbols absent from
        // values keep length 0.
        int[][] codes = new int[256][2];
        int code = 0;
        int k = 0;
        for (int length = 1; length <= 16; length++) {
            for (int i = 0; i < bits[length - 1]; i++) {
                codes[values[k]][0] = code;
                codes[values[k]][1] = length;
                k++;
                code++;
            }
            // The shift runs even when a length has no codes, which keeps later codes one bit
            // longer as the canonical scheme requires.
            code <<= 1;
        }
        return codes;
    }

    /** Writes the whole JPEG file to the output stream (which is not closed). */
    public final void encode() throws IOException {
        int width = image.getWidth();
        int height = image.getHeight();
        // The headers must come first, because a decoder needs the tables and frame size before
        // the entropy-coded data.
        writeHeaders(width, height);

        // One strip of eight full rows; getRGB writes row r of the strip at offset r*width because
        // the scan length is width.
        int[] rgb = new int[width * 8];
        double[][] y = new double[8][8];
        double[][] cb = new double[8][8];
        double[][] cr = new double[8][8];
        int[] previousDc = new int[3];

        for (int top = 0; top < height; top += 8) {
            // The last strip is shorter when height is not a multiple of 8; for a height of 10,
            // the second strip has rows = 2.
            int rows = Math.min(8, height - top);
            image.getRGB(rgb, 0, width, 0, top, width, rows);
            for (int left = 0; left < width; left += 8) {
                // Blocks past the right or bottom edge repeat the last column or row.
                for (int r = 0; r < 8; r++) {
                    // With rows = 2, block rows 2 to 7 all reuse strip row 1, and columns past the
                    // right edge reuse column width-1 the same way.
                    int row = Math.min(r, rows - 1);
                    for (int c = 0; c < 8; c++) {
                        int pixel = rgb[row * width + Math.min(left + c, width - 1)];
                        int red = (pixel >> 16) & 0xFF;
                        int green = (pixel >> 8) & 0xFF;
                        int blue = pixel & 0xFF;
                        // Y is level-shifted by 128 here; these Cb and Cr formulas leave out the
                        // usual +128 offset, so they come out already centred on zero and need no
                        // shift of their own.
                        y[r][c] = 0.299 * red + 0.587 * green + 0.114 * blue - 128.0;
                        cb[r][c] = -0.168736 * red - 0.331264 * green + 0.5 * blue;
                        cr[r][c] = 0.5 * red - 0.418688 * green - 0.081312 * blue;
                    }
                }
                // The order Y, Cb, Cr must match the component order of the scan header, and each
                // component keeps its own DC predictor, which starts at 0.
                previousDc[0] = encodeBlock(y, lumaQuant, previousDc[0], dcLuma, acLuma);
                previousDc[1] = encodeBlock(cb, chromaQuant, previousDc[1], dcChroma, acChroma);
                previousDc[2] = encodeBlock(cr, chromaQuant, previousDc[2], dcChroma, acChroma);
            }
        }
        // The partial last byte has to be padded and written before the end-of-image marker
        // follows.
        flushBits();
        out.write(0xFF);
        out.write(0xD9);
        out.flush();
    }

    /**
     * Segment lengths count their own two length bytes: APP0 is 16, DQT is 2 + 2*(1+64) = 132,
     * SOF0 is 2 + 6 + 3*3 = 17 and SOS is 2 + 1 + 3*2 + 3 = 12. SOF0 stores each dimension in two
     * bytes, so width and height must stay below 65536.
     */
    private void writeHeaders(int width, int height) throws IOException {
        // SOI, then a JFIF APP0 segment (version 1.1, no density, no thumbnail).
        writeBytes(new int[] { 0xFF, 0xD8, 0xFF, 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0 });

        // DQT: both tables, in zigzag order.
        writeBytes(new int[] { 0xFF, 0xDB, 0, 132 });
        // The table id byte: high nibble 0 for 8-bit entries, low nibble the table number, which
        // is 0 here and 1 below.
        out.write(0);
        for (int i = 0; i < 64; i++) {
            out.write(lumaQuant[ZIGZAG[i]]);
        }
        out.write(1);
        for (int i = 0; i < 64; i++) {
            out.write(chromaQuant[ZIGZAG[i]]);
        }

        // SOF0: 8-bit samples, three components sampled 1x1; Y uses table 0, Cb and Cr table 1.
        writeBytes(new int[] { 0xFF, 0xC0, 0, 17, 8, height >> 8, height & 0xFF, width >> 8, width & 0xFF, 3,
            1, 0x11, 0, 2, 0x11, 1, 3, 0x11, 1 });

        // DHT: DC and AC tables for luma (0) and chroma (1).
        int length = 2 + 4 * 17 + DC_LUMA_VALUES.length + AC_LUMA_VALUES.length
                + DC_CHROMA_VALUES.length + AC_CHROMA_VALUES.length;
        // Two length bytes, plus for each of the four tables one class/id byte and sixteen counts,
        // plus every symbol of all four value lists.
        writeBytes(new int[] { 0xFF, 0xC4, length >> 8, length & 0xFF });
        writeTable(0x00, DC_LUMA_BITS, DC_LUMA_VALUES);
        writeTable(0x10, AC_LUMA_BITS, AC_LUMA_VALUES);
        writeTable(0x01, DC_CHROMA_BITS, DC_CHROMA_VALUES);
        writeTable(0x11, AC_CHROMA_BITS, AC_CHROMA_VALUES);

        // SOS: the three components, full spectral range, no approximation.
        writeBytes(new int[] { 0xFF, 0xDA, 0, 12, 3, 1, 0x00, 2, 0x11, 3, 0x11, 0, 63, 0 });
    }

    /**
     * The high nibble of classAndId picks DC (0) or AC (1) and the low nibble the table number
     * that the frame and scan headers refer to.
     */
    private void writeTable(int classAndId, int[] bits, int[] values) throws IOException {
        out.write(classAndId);
        for (int i = 0; i < 16; i++) {
            out.write(bits[i]);
        }
        for (int i = 0; i < values.length; i++) {
            out.write(values[i]);
        }
    }

    private void writeBytes(int[] bytes) throws IOException {
        for (int i = 0; i < bytes.length; i++) {
            out.write(bytes[i]);
        }
    }

    /** Transforms, quantises and codes one 8x8 block; returns its DC value for the next block. */
    private int encodeBlock(double[][] block, int[] quant, int previousDc, int[][] dcCodes, int[][] acCodes)
            throws IOException {
        // The 2-D DCT is done as two matrix products: temp = COS * block here, then temp * COS^T
        // below.
        double[][] temp = new double[8][8];
        // temp = COS * block
        for (int u = 0; u < 8; u++) {
            for (int x = 0; x < 8; x++) {
                double sum = 0;
                for (int k = 0; k < 8; k++) {
                    sum += COS[u][k] * block[k][x];
                }
                temp[u][x] = sum;
            }
        }
        int[] coefficients = new int[64];
        for (int u = 0; u < 8; u++) {
            for (int v = 0; v < 8; v++) {
                double sum = 0;
                for (int k = 0; k < 8; k++) {
                    sum += temp[u][k] * COS[v][k];
                }
                int index = u * 8 + v;
                // The index u*8+v is row-major, the same order as the quantisation tables held in
                // memory.
                double q = sum / quant[index];
                // Rounds half away from zero, so q = 2.5 gives 3, q = -2.5 gives -3 and q = 2.4
                // gives 2.
                coefficients[index] = (int) ((q < 0) ? q - 0.5 : q + 0.5);
            }
        }

        int dc = coefficients[0];
        // Only the difference from the previous DC of the same component is coded; the raw dc is
        // returned to become the next predictor.
        int diff = dc - previousDc;
        // For diff = -3 the size is 2, so the code for symbol 2 is written followed by the two
        // bits 00; for diff = 3 the bits are 11, and diff = 0 writes only the code for size 0.
        int size = magnitudeSize(diff);
        writeCode(dcCodes[size]);
        if (size > 0) {
            writeBits(magnitudeBits(diff, size), size);
        }

        int run = 0;
        // Walks the 63 AC coefficients in zigzag order, counting zeros until a nonzero value ends
        // the run.
        for (int k = 1; k < 64; k++) {
            int value = coefficients[ZIGZAG[k]];
            if (value == 0) {
                run++;
                continue;
            }
            // A run longer than 15 cannot fit in a nibble, so each full 16 zeros is sent as symbol
            // 0xF0 first; this only happens when a nonzero value follows, so trailing zeros never
            // produce it.
            while (run > 15) {
                writeCode(acCodes[0xF0]);
                run -= 16;
            }
            size = magnitudeSize(value);
            // Worked example: 20 zeros and then the value 5 give one 0xF0, after which run = 4 and
            // size = 3, so symbol 0x43 is written followed by the bits 101.
            writeCode(acCodes[(run << 4) | size]);
            writeBits(magnitudeBits(value, size), size);
            run = 0;
        }
        // An end-of-block symbol is written only when the block ends in zeros; if coefficient 63
        // is nonzero, none is written.
        if (run > 0) {
            writeCode(acCodes[0x00]);
        }
        return dc;
    }

    /**
     * Counts the bits of the absolute value: 5 (101) gives 3, 1 gives 1 and 0 gives 0.
     */
    private static int magnitudeSize(int value) {
        if (value < 0) {
            value = -value;
        }
        int size = 0;
        while (value != 0) {
            size++;
            value >>= 1;
        }
        return size;
    }

    /** Negative values are coded as value - 1 in size bits (one's complement of the magnitude). */
    private static int magnitudeBits(int value, int size) {
        // Worked example: -5 with size 3 gives (-6) & 7 = 2, the bits 010, while 5 gives 101.
        return (value < 0 ? value - 1 : value) & ((1 << size) - 1);
    }

    private void writeCode(int[] code) throws IOException {
        writeBits(code[0], code[1]);
    }

    private void writeBits(int bits, int count) throws IOException {
        for (int i = count - 1; i >= 0; i--) {
            // Bits go in most significant first, the order in which a decoder reads them.
            bitBuffer = (bitBuffer << 1) | ((bits >> i) & 1);
            bitCount++;
            if (bitCount == 8) {
                writeEntropyByte(bitBuffer);
                bitBuffer = 0;
                bitCount = 0;
            }
        }
    }

    private void writeEntropyByte(int b) throws IOException {
        out.write(b);
        // A 0xFF in the coded data is followed by a stuffed zero byte.
        if (b == 0xFF) {
            out.write(0);
        }
    }

    /** Pads the last byte with 1-bits. */
    private void flushBits() throws IOException {
        // For bitCount = 3 this writes five 1-bits (0x1F), which completes the byte; the byte
        // still goes through writeEntropyByte, so a padded 0xFF is stuffed too.
        if (bitCount > 0) {
            writeBits((1 << (8 - bitCount)) - 1, 8 - bitCount);
        }
    }
}
