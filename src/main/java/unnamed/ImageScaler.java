package unnamed;

import java.io.InputStream;

/**
 * Shrinks an image file so that neither side exceeds maxDimension and returns it as JPEG bytes.
 * FileExplorer loads the implementation by class name, so devices without it still run.
 */
public interface ImageScaler {

    byte[] scale(InputStream in, int fileSize, int maxDimension) throws Exception;
}
