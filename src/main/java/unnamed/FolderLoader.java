package unnamed;

/**
 * Lists a folder of the FileExplorer on its own thread; listeners hear onFolderLoaded when done.
 */
final class FolderLoader extends Thread {

    private final FileExplorer explorer;
    private final FileItem folder;

    FolderLoader(FileExplorer explorer, FileItem folder) {
        this.explorer = explorer;
        this.folder = folder;
    }

    public final void run() {
        FileExplorer.loadChildrenFor(explorer, folder);
    }
}
