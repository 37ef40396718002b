package unnamed;

import com.ralnerex.messenger.AppContext;

/**
 * Background thread that fetches a placeholder image for a contact
 * item from the cache and then requests a relayout.
 */
final class ImageLoaderThread extends Thread {
    private final ContactAvatarItem owner;

    ImageLoaderThread(ContactAvatarItem item) {
        this.owner = item;
    }

    public final void run() {
        // The item's lock is held so the placeholder is not stored in the middle of a paint or
        // clear.
        synchronized (owner) {
            ContactAvatarItem.setPendingImage(owner, AppContext.getInstance().getImageCache().getPlaceholder(ContactAvatarItem.getContactKey(owner)));
        }
        // The relayout is requested after that lock is released.
        owner.notifyLayoutChanged();
    }
}
