package unnamed;

/**
 * Holds an upload payload (picture or file bytes, or for post_image an Object[] {Attachment image,
 * String description}) until the request writer takes it; release() drops it so it can be
 * collected.
 */
public final class Attachment {

    private Object data;

    public Attachment(Object data) {
        this.data = data;
    }

    public final synchronized Object get() {
        return data;
    }

    public final synchronized void release() {
        data = null;
    }
}
