package unnamed;

import java.util.Vector;

import com.ralnerex.messenger.AppContext;

/**
 * The lifestream store: the posts received from the server, newest first, one per post identity
 * (a post sent again replaces the earlier copy). It tells its StreamListeners about every change,
 * knows the feed view (FeedScreen) on screen and owns the post item cache (LifestreamManager).
 */
public final class FeedRepository {

    private final AppContext context;
    private final Vector stream = new Vector();
    private final Vector listeners = new Vector();
    private final LifestreamManager itemCache;
    private boolean itemCacheRegistered;
    private FeedScreen feedView;

    public FeedRepository(AppContext context) {
        this.context = context;
        this.itemCache = new LifestreamManager(this, (byte) 0);
        listeners.addElement(itemCache);
    }

    /** Registers a feed view for updates; it becomes the feed view on screen. */
    public final void addFeed(FeedScreen feed) {
        synchronized (listeners) {
            if (!listeners.contains(feed)) {
                listeners.addElement(feed);
            }
        }
        feedView = feed;
    }

    /** Stops the updates to a feed view; it stays the feed view until another one is added. */
    public final void removeFeed(FeedScreen feed) {
        synchronized (listeners) {
            listeners.removeElement(feed);
        }
    }

    public final FeedScreen getFeedView() {
        return feedView;
    }

    /**
     * Sets the feed view. Null drops the page it shows (low-data mode turned off): the post items
     * are built again, in the mode now set, as the feed views reload.
     */
    public final void setFeedView(FeedScreen feed) {
        if (feed != null) {
            feedView = feed;
        } else {
            itemCache.clearDetails();
            refresh();
        }
    }

    /** The post of the open detail view, otherwise the focused post of the feed, or null. */
    public final PostItem getSelectedPost() {
        if (itemCache.hasCurrentDetail()) {
            return itemCache.getCurrentDetail();
        }
        Screen focus = context.getMainScreen().getFocusedItem();
        return (focus instanceof PostItem) ? (PostItem) focus : null;
    }

    /** The posts, newest first (StreamItem elements). */
    public final Vector getStream() {
        return stream;
    }

    /** The post item cache; it also hears about thumbnails loaded by the ImageCache. */
    public final LifestreamManager getItemCache() {
        if (!itemCacheRegistered) {
            itemCacheRegistered = true;
            context.getImageCache().addListener(itemCache);
        }
        return itemCache;
    }

    /** Whether a text post opens as a reply conversation (OPEN_TEXT_POST): with direct text input. */
    public final boolean isTextReplyEnabled() {
        return context.getPreferences().isDirectTextInput();
    }

    /** Adds a post, or replaces the stored copy of the same post, and tells the listeners. */
    public final void addItem(StreamItem item) {
        store(item);
        notifyUpdated(item);
    }

    /** Adds a batch of posts (StreamItem elements). */
    public final void addItems(Vector items) {
        for (int i = 0; i < items.size(); i++) {
            addItem((StreamItem) items.elementAt(i));
        }
    }

    /** Drops the posts received through the account, e.g. when its lifestream is switched off. */
    public final void removeAccount(Account account) {
        boolean removed = false;
        synchronized (stream) {
            for (int i = stream.size() - 1; i >= 0; i--) {
                StreamItem item = (StreamItem) stream.elementAt(i);
                if (item.getSession() == account) {
                    stream.removeElementAt(i);
                    itemCache.removeDetail(item.getKey());
                    removed = true;
                }
            }
        }
        if (removed) {
            refresh();
        }
    }

    /** Asks the listeners to rebuild from the whole stream. */
    public final void refresh() {
        StreamListener[] targets = listenersCopy();
        for (int i = 0; i < targets.length; i++) {
            targets[i].onClosed();
        }
    }

    private void store(StreamItem item) {
        synchronized (stream) {
            int index = stream.indexOf(item);
            if (index >= 0) {
                stream.removeElementAt(index);
                // The cached feed entry shows the old copy, so it is built again.
                itemCache.removeDetail(item.getKey());
            }
            int position = 0;
            while (position < stream.size()
                    && ((StreamItem) stream.elementAt(position)).getTimestamp() >= item.getTimestamp()) {
                position++;
            }
            stream.insertElementAt(item, position);
        }
    }

    private void notifyUpdated(StreamItem item) {
        StreamListener[] targets = listenersCopy();
        for (int i = 0; i < targets.length; i++) {
            targets[i].onItemUpdated(item);
        }
    }

    private StreamListener[] listenersCopy() {
        synchronized (listeners) {
            StreamListener[] targets = new StreamListener[listeners.size()];
            listeners.copyInto(targets);
            return targets;
        }
    }

    /**
     * What the empty feed shows: 0 posts are there, 1 no account has a lifestream network,
     * 2 the lifestream is switched off, 4 the feed is just empty.
     */
    private int networkStatus() {
        if (!stream.isEmpty()) {
            return 0;
        }
        if (com.ralnerex.messenger.LifestreamManager.countSupporting(context.getAccounts()) == 0) {
            return 1;
        }
        if (!context.getPreferences().isLifestreamEnabled()) {
            return 2;
        }
        return 4;
    }

    static AppContext getContext(FeedRepository repository) {
        return repository.context;
    }

    static int getNetworkStatus(FeedRepository repository) {
        return repository.networkStatus();
    }
}
