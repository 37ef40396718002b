package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Receives the results of FileExplorer: a loaded folder and a loaded (scaled) image.
 */
public interface FileExplorerListener {

    void onFolderLoaded(FileItem folder);

    void onImageLoaded(byte[] data, Image image);
}
