package unnamed;

/**
 * Receives binary downloads from the server (retrieve_file, proxy, proxy_convert), matched by the
 * URL that was requested.
 */
public interface DownloadListener {

    void onDownloaded(byte[] data, String url);

    void onDownloadFailed(String url);
}
