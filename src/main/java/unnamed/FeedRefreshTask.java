/*
 * Runnable whose run makes its feed screen reload its posts.
 */
package unnamed;

final class FeedRefreshTask implements Runnable {
  private final FeedScreen feedScreen;
  
  FeedRefreshTask(FeedScreen feedScreen) {
    this.feedScreen = feedScreen;
  }
  
  public final void run() {
    FeedScreen.reloadFromTimer(feedScreen);
  }
}
