package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Reads a picked image file on its own thread and hands the bytes, plus a decoded preview when it
 * is safe to decode, to the FileExplorer listeners.
 */
final class ImageLoader extends Thread {

    /** Files up to this size are sent as they are; larger ones are resized first. */
    private static final int MAX_FILE_SIZE = 102400;

    /** JPEGs with more pixels than this (640x480) get no preview, to keep memory use bounded. */
    private static final int MAX_PREVIEW_PIXELS = 307200;

    private final FileExplorer explorer;
    private final FileItem node;

    ImageLoader(FileExplorer explorer, FileItem node) {
        this.explorer = explorer;
        this.node = node;
    }

    public final void run() {
        byte[] data = FileExplorer.readImageFor(explorer, node, MAX_FILE_SIZE);
        Image preview = null;
        if (data != null) {
            try {
                boolean jpeg = data.length > 1 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8;
                if (!jpeg || FileExplorer.isSmallJpeg(explorer, data, MAX_PREVIEW_PIXELS)) {
                    preview = Image.createImage(data, 0, data.length);
                }
            } catch (IllegalArgumentException e) {
                // No picture: the listeners get null ("invalid entry").
                data = null;
            } catch (Throwable e) {
                // Too large: the bytes are still delivered, without a preview.
                preview = null;
            }
        }
        FileExplorer.notifyImage(explorer, data, preview);
    }
}
