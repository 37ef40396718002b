/*
 * Turns an image file into JPEG bytes no larger than a given side length; each scale call reads,
 * decodes, shrinks and encodes in one pass, keeping no state.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.UiLayoutManager;

/**
 * ImageScaler on plain MIDP: decodes the file with Image.createImage, scales it with the layout's
 * nearest-neighbour scaler (keeping the aspect ratio) and encodes it with JpegEncoder at quality 70.
 */
public final class MidpImageScaler implements ImageScaler {

    public MidpImageScaler() {
    }

    public final byte[] scale(InputStream in, int fileSize, int maxDimension) throws Exception {
        byte[] data = new byte[fileSize];
        int offset = 0;
        int count;
        // Reads until fileSize bytes arrive or the stream ends early; only the offset bytes
        // actually read are decoded.
        while (offset < fileSize && (count = in.read(data, offset, fileSize - offset)) > 0) {
            offset += count;
        }
        Image source = Image.createImage(data, 0, offset);
        // Drops the raw buffer before scaling so that memory can be reclaimed.
        data = null;
        int width = source.getWidth();
        int height = source.getHeight();
        if (width > maxDimension || height > maxDimension) {
            // The longer side becomes maxDimension and the other shrinks in proportion, never
            // below 1: 800x600 with a limit of 200 gives 200x150.
            if (width >= height) {
                height = Math.max(1, height * maxDimension / width);
                width = maxDimension;
            } else {
                width = Math.max(1, width * maxDimension / height);
                height = maxDimension;
            }
            source = UiLayoutManager.scaleImage(source, width, height);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new JpegEncoder(source, 70, out).encode();
        return out.toByteArray();
    }
}
