/*
 * Callbacks for a changed stream post and for the stream being closed.
 */
package unnamed;

public interface StreamListener {

    void onItemUpdated(StreamItem item);

    void onClosed();
}
