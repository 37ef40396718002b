/*
 * List entry for one stream post. The label is the sender's name, plus an arrow token and the
 * recipient when the post is addressed to someone other than the sender and not to a page. It may
 * carry like and comment counts, and it shows the author's network badge. The avatar is looked up
 * again on every paint, following the display-picture preference. Fire, or pointer action 3,
 * dispatches an event to open the post.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PostItem extends ListItem {
  private final StreamItem post;
  private final boolean hideAvatar;
  private Account author;
  
  public PostItem(StreamItem feedItem, ActionHandler actionHandler, boolean showStats, boolean hideAvatar) {
    super(buildLabel(feedItem), feedItem.getTimestamp(), actionHandler);
    this.hideAvatar = hideAvatar;
    post = feedItem;
    if (showStats) {
      // Each count above 999 shows as "999+", so 1500 likes display as 999+.
      int likes = feedItem.getInt("likes_count", 0);
      int comments = feedItem.getInt("comments_count", 0);
      StringBuffer buffer = new StringBuffer();
      setDetailText(buffer.append('`').append("ifacebook_like_icon").append("` ").append((likes > 999) ? "999+" : String.valueOf(likes)).append(' ').append(' ').append('`').append("ifacebook_comments_icon").append("` ").append((comments > 999) ? "999+" : String.valueOf(comments)).toString());
    } 
    author = feedItem.getSession();
    AnimatedImage anim = new AnimatedImage(author.getNetwork().getIconName(), 1);
    setBadge(anim);
    updateImage();
  }
  
  private static String buildLabel(StreamItem post) {
    String label = post.getValue("from.name");
    String to = post.getValue("to.name");
    String toType = post.getValue("to.type");
    // From "A" to "B" of a non-page type gives A, the arrow token, then B; an empty or matching
    // recipient leaves just A.
    if (com.ralnerex.messenger.Credentials.isNotEmpty(to) && !to.equals(label) && !"page".equals(toType)) {
      StringBuffer buffer = new StringBuffer(label);
      label = buffer.append("`iarrow_right`").append(to).toString();
    } 
    return label;
  }
  
  private synchronized void updateImage() {
    Image icon = null;
    com.ralnerex.messenger.AppContext context = com.ralnerex.messenger.AppContext.getInstance();
    // With display pictures off the image is cleared. Own posts use the author's avatar, and
    // others use the post's picture URL unless avatars are hidden.
    if (context.getPreferences().isShowDisplayPictures())
      if (post.isFromMe()) {
        icon = context.getImageCache().getAvatar(author);
      } else {
        String pictureUrl = post.getPictureUrl();
        if (!hideAvatar)
          icon = context.getImageCache().getImage((new com.ralnerex.messenger.ContactInfo("_dp", pictureUrl)));
      }  
    setImage(icon);
  }
  
  public final StreamItem getPost() {
    return post;
  }
  
  public final void paint(Graphics g) {
    Contact contact;
    // Painting the post marks its source contact as no longer new.
    if ((contact = post.getSource()) != null)
      contact.setNew(false); 
    // Refreshed on each paint, so an image that reaches the cache later appears.
    updateImage();
    super.paint(g);
  }
  
  public final void onPointerDrag(int x, int y, int action) {
    if (isFocusable())
      com.ralnerex.messenger.AppContext.getInstance().getMainScreen().focusItem(this); 
    // Action 3 acts as fire and opens the post.
    if (action == 3)
      keyPressed(-1, Canvas.FIRE); 
  }
  
  public final boolean keyPressed(int keyCode, int action) {
    if (action == Canvas.FIRE) {
      // Text posts open as text replies when the repository enables them; any other post opens
      // normally. Returning false follows the dispatch.
      handler.dispatch((new CommandEvent(this, (post.isType("txt") && com.ralnerex.messenger.AppContext.getInstance().getFeedRepository().isTextReplyEnabled()) ? CommandEvent.OPEN_TEXT_POST : CommandEvent.OPEN_POST, post)));
      return false;
    } 
    return super.keyPressed(keyCode, action);
  }
  
  public final boolean hasLink() {
    return (post.getValue("link.url") != null);
  }
  
  public final boolean isPhoto() {
    return "photo".equals(post.getValue("type"));
  }
  
  public final boolean hasLongBody() {
    String body = post.getValue("body");
    // A body counts as long above 300 characters.
    return (body != null && body.length() > 300);
  }
  
  public final boolean isAvatarHidden() {
    return hideAvatar;
  }
}
