/*
 * Shows the feed repository's stream as post items below a status and photo tab bar, and registers
 * with the repository for updates. Each item update, and the stream closing, schedules a reload
 * through a RefreshTimer that runs FeedRefreshTask, which calls reloadPosts. reloadPosts rebuilds
 * the children and keeps focus on the post that had it. stateLock guards the counters, while the
 * app-wide lock guards the child list.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class FeedScreen extends ButtonComponent implements StreamListener {
  private final FeedRepository feedRepository;
  private RefreshTimer timer;
  private volatile int pendingUpdates;
  private final TabBarItem postBar;
  private int reloadCount;
  /**
   * Empty array used only as a lock object for the counters.
   */
  private final byte[] stateLock;
  
  public FeedScreen(String viewName, ActionHandler actionHandler) {
    super(viewName, actionHandler);
    stateLock = new byte[0];
    pendingUpdates = 0;
    setState(1);
    setHighlighted(true);
    feedRepository = com.ralnerex.messenger.AppContext.getInstance().getFeedRepository();
    feedRepository.addFeed(this);
    postBar = new TabBarItem("post_lifestream_button", ColorUtil.replaceTokens("%TXT_STATUS%"), ColorUtil.replaceTokens("%TXT_PHOTO%"), com.ralnerex.messenger.AppContext.getInstance().getActionHandler());
    postBar.setFocusable(true);
    postBar.setFontIndex(1);
    postBar.setTextColor(6710886);
    postBar.setGradient(16448250, 14079702);
    postBar.resetHighlightTextColor(16777215);
    addItem(postBar);
    insetY = 0;
  }
  
  public final void onItemUpdated(StreamItem item) {
    synchronized (stateLock) {
      pendingUpdates++;
    } 
    scheduleRefresh();
  }
  
  public final void onClosed() {
    scheduleRefresh();
  }
  
  private void reloadPosts() {
    synchronized (stateLock) {
      reloadCount++;
      // The focused post is remembered, so focus can return to it after the rebuild.
      StreamItem savedTopPost = null;
      Screen focus = com.ralnerex.messenger.AppContext.getInstance().getMainScreen().getFocusedItem();
      if (focus != null && focus instanceof PostItem)
        savedTopPost = ((PostItem)focus).getPost(); 
      focus = null;
      Enumeration items = feedRepository.getStream().elements();
      ActionHandler handler = com.ralnerex.messenger.AppContext.getInstance().getActionHandler();
      Vector newItems = new Vector();
      while (items.hasMoreElements()) {
        StreamItem item = (StreamItem)items.nextElement();
        PostItem post;
        // Items are reused from the repository cache by key. A missing one is created, cached and
        // given the view width, or 4 px less when the view is not scrolling.
        if ((post = feedRepository.getItemCache().getDetail(item.getKey())) == null) {
          post = feedRepository.getItemCache().createDetail(item, handler, true, 2);
          feedRepository.getItemCache().putDetail(item.getKey(), post);
          post.setWidth(isScrolling() ? viewWidth : (viewWidth - 4));
        } 
        if (item.equals(savedTopPost))
          focus = post; 
        newItems.addElement(post);
      } 
      // Children are swapped under the app-wide lock, with a striped separator after each post.
      synchronized (com.ralnerex.messenger.AppContext.getLock()) {
        clear();
        addItem(postBar);
        for (int i = 0; i < newItems.size(); i++) {
          Screen itemScreen = (Screen)newItems.elementAt(i);
          addItem(itemScreen);
          addItem((new StripedBackgroundItem("", handler)));
        } 
        relayout();
        // When the focused post is gone, focus falls to the first child, the tab bar.
        if (focus == null && !getChildren().isEmpty())
          focus = (Screen)getChildren().firstElement(); 
        com.ralnerex.messenger.AppContext.getInstance().getMainScreen().focusItem(focus);
      } 
      // Dropping the timer makes the next update create a fresh one.
      cancelRefresh();
      pendingUpdates = 0;
    } 
  }
  
  public final void refreshNow() {
    reloadPosts();
  }
  
  /**
   * Drops the shown posts (the tab bar stays) and any pending reload, as after a fresh start.
   */
  public final void reset() {
    cancelRefresh();
    synchronized (stateLock) {
      reloadCount = 0;
      pendingUpdates = 0;
    } 
    synchronized (com.ralnerex.messenger.AppContext.getLock()) {
      clear();
      addItem(postBar);
      relayout();
    } 
  }

  
  private synchronized void scheduleRefresh() {
    long eventTime = com.ralnerex.messenger.AppContext.currentTime() + 1000L;
    // The first update creates and starts the timer, and later ones set its time again, one second
    // after now.
    if (timer == null) {
      timer = new RefreshTimer(new FeedRefreshTask(this));
      timer.scheduleAt(eventTime);
      timer.start();
    } else if (reloadCount != 0 || pendingUpdates <= 5) {
      timer.scheduleAt(eventTime);
    } else {
      // many updates before the first load: reload right away
      timer.scheduleAt(com.ralnerex.messenger.AppContext.currentTime());
    } 
  }
  
  private synchronized void cancelRefresh() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    } 
  }
  
  static void reloadFromTimer(FeedScreen screen) {
    screen.reloadPosts();
    return;
  }
}
