/*
 * Builds and maintains the lifestream detail panel for one post. open() fills the
 * "lifestream_details" screen with the post content, a likes row and an expandable comments
 * section, then switches panels; close() switches back and forgets the shown post. As a stream
 * listener it rebuilds likes and comments when the shown post changes. As an image listener it
 * rebinds matching cached and shown details when a "_thumb" image arrives. Detail items are cached
 * by post key, and a cached item's hidden-avatar flag sets the low-data mode of later full views
 * of that post.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.Credentials;
import com.ralnerex.messenger.Preferences;
import com.ralnerex.messenger.UiLayoutManager;

public final class LifestreamManager
        implements com.ralnerex.messenger.ImageListener, StreamListener {

    /**
     * Post item in the open detail panel, or null when none is open; set at the end of open() and
     * read by the thumbnail callback.
     */
    private PostItem currentDetail;
    /**
     * Detail items keyed by post key, filled only through putDetail and read by createDetail and
     * onImageLoaded.
     */
    private final Hashtable detailCache;
    private TabPage screen;
    /**
     * Feed source used for network status, the stream, the image cache and the canvas.
     */
    private final FeedRepository host;

    private LifestreamManager(FeedRepository host) {
        this.host = host;
        detailCache = new Hashtable();
    }

    /**
     * Clears the details screen and adds, in order, the focusable post item, the likes row bound
     * to the post, and the comments section, whose count starts at 0 and may be raised by
     * addComments. maxLines -1 asks createDetail for the full, uncut view. currentDetail is only
     * updated after all items are built.
     */
    public final void open(StreamItem item, TabPage screen) {
        this.screen = screen;
        final MessengerMainScreen main = AppContext.getInstance().getMainScreen();
        final Screen details = main.findContactsItem("lifestream_details");
        details.clear();
        final PostItem detail = createDetail(item, AppContext.getInstance().getActionHandler(), false, -1);
        detail.setFocusable(true);
        details.addItem(detail);
        // The left text is the icon plus like count; the right text is like or unlike, depending
        // on the post's read flag.
        final TabBarItem likes = new TabBarItem("likes", likeText(item), likeLabel(item), AppContext.getInstance().getActionHandler());
        likes.setData(item);
        likes.setFocusable(true);
        likes.setTextColor(0);
        likes.resetHighlightTextColor(0xffffff);
        likes.setFontIndex(0);
        likes.disableCentering(false);
        likes.disableHighlight(false);
        likes.disableBorder(false);
        details.addItem(likes);
        final StringBuffer buffer = new StringBuffer();
        final UiLayoutManager ui = UiLayoutManager.getInstance();
        buffer.append("`ifacebook_comments_icon` ").append(ui.getString("%TXT_COMMENTS%"));
        final ExpandableItem comments = new ExpandableItem("comments", buffer.toString(), true, false, AppContext.getInstance().getActionHandler());
        comments.setCount(0);
        // false leaves every comment unselected on first open.
        addComments(item, comments, false);
        details.addItem(comments);
        currentDetail = detail;
        main.showMainPanel("lifestream", "lifestream_details", true);
    }

    public final void close() {
        currentDetail = null;
        final MessengerMainScreen main = AppContext.getInstance().getMainScreen();
        main.showMainPanel("lifestream", "lifestream_main", true);
    }

    public final boolean hasCurrentDetail() {
        return currentDetail != null;
    }

    public final PostItem getCurrentDetail() {
        return currentDetail;
    }

    public final void onItemUpdated(StreamItem item) {
        // Only the post whose detail is shown is refreshed. Equality compares key, session and
        // source, so a fresh copy of the same post also matches.
        if (currentDetail == null || !currentDetail.getPost().equals(item)) {
            return;
        }
        final MessengerMainScreen main = AppContext.getInstance().getMainScreen();
        final ButtonComponent details = main.findContactsItem("lifestream_details");
        final TabBarItem likes = (TabBarItem) details.findChild("likes");
        if (likes != null) {
            likes.setLeftText(likeText(item));
            likes.setRightText(likeLabel(item));
        }
        final ExpandableItem comments = (ExpandableItem) details.findChild("comments");
        if (comments != null) {
            // Comments, the input field and the button are rebuilt from scratch with the newest
            // comment selected, and relayout resizes the screen to the new list.
            comments.clearItems();
            addComments(item, comments, true);
            details.relayout();
        }
        AppContext.getInstance().getMainScreen().updateSoftKeys();
    }

    public final void onClosed() {
    }

    /**
     * While a detail is open, returns the "comment" input only if it is selected, otherwise null.
     * With no detail open, it returns whatever item has focus on the main screen.
     */
    public final Screen getCommentField() {
        Screen comment = null;
        if (hasCurrentDetail()) {
            final ButtonComponent details = AppContext.getInstance().getMainScreen().findContactsItem("lifestream_details");
            final Screen field = details.findChild("comment");
            if (field != null && field.isSelected()) {
                comment = field;
            }
        } else {
            comment = AppContext.getInstance().getMainScreen().getFocusedItem();
        }
        return comment;
    }

    /**
     * Status 0 shows the main list. Status 4 adds the empty-stream message once, since the name
     * check stops duplicates, then shows the main list. Any other value fills the promo title,
     * content and button from string keys built with that status; for example, 2 gives
     * "%TXT_PROMO_TITLE_2%". Only the promo case returns its button, tagged with the status as an
     * Integer, so callers get null for 0 and 4.
     */
    public final Screen getEmptyOrPromoItem() {
        final UiLayoutManager ui = UiLayoutManager.getInstance();
        final MessengerMainScreen main = AppContext.getInstance().getMainScreen();
        final int networkStatus = FeedRepository.getNetworkStatus(host);
        TextItem button = null;
        if (networkStatus == 0) {
            main.showMainPanel("lifestream", "lifestream_main", false);
        } else if (networkStatus == 4) {
            final Screen emptyMessage = main.findContactsItem("lifestream_main");
            if (emptyMessage.findChild("EMPTY_LIFESTREAM_MESSAGE") == null) {
                final TextItem message = new TextItem("EMPTY_LIFESTREAM_MESSAGE", ui.getString("%TXT_LIFESTREAM_EMPTY%"), FeedRepository.getContext(host).getActionHandler());
                emptyMessage.addItem(message);
            }
            main.showMainPanel("lifestream", "lifestream_main", false);
        } else {
            final Screen promo = main.findContactsItem("lifestream_promo");
            ((TextItem) promo.findChild("promo_title")).setText(ui.getString(new StringBuffer().append("%TXT_PROMO_TITLE_").append(networkStatus).append("%").toString()));
            ((TextItem) promo.findChild("promo_content")).setText(ui.getString(new StringBuffer().append("%TXT_PROMO_CONTENT_").append(networkStatus).append("%").toString()));
            button = (TextItem) promo.findChild("promo_btn");
            button.setText(ui.getString(new StringBuffer().append("%TXT_FB_PROMO_BUTTON_").append(networkStatus).append("%").toString()));
            button.setData(new Integer(networkStatus));
            main.showMainPanel("lifestream", "lifestream_promo", false);
        }
        return button;
    }

    /**
     * Walks comments.comment[0], [1], and so on until a body lookup gives null, adding one list
     * item per comment with author name and date; the current time is used when the date is
     * missing or unparsable. It then adds a striped divider, a "comment" input tagged with the
     * post, and a button carrying both the post and the input.
     */
    private void addComments(StreamItem item, ExpandableItem comments, boolean showNewest) {
        Screen newest = null;
        final int commentCount = item.getInt("comments_count", 0);
        int i = 0;
        for (i = 0; item.getValue(new StringBuffer().append("comments.comment[").append(i).append("].body").toString()) != null; ++i) {
            final ActionHandler handler = AppContext.getInstance().getActionHandler();
            final String body = item.getValue(new StringBuffer().append("comments.comment[").append(i).append("].body").toString());
            final ListItem commentItem = new ListItem(item.getValue(new StringBuffer().append("comments.comment[").append(i).append("].from.name").toString()), item.getLong(new StringBuffer().append("comments.comment[").append(i).append("].date").toString(), AppContext.currentTime()), handler);
            commentItem.setBodyItem(createCommentText(body, -1, handler));
            newest = commentItem;
            comments.addItem(newest);
        }
        // Only the last comment added is selected or deselected; with no comments nothing changes.
        if (newest != null) {
            newest.setSelected(showNewest);
        }
        // The reported count may exceed the comments actually delivered
        final int shownCount = (commentCount > i) ? commentCount : i;
        comments.addItem(new StripedBackgroundItem("", null));
        final UiLayoutManager ui = UiLayoutManager.getInstance();
        final TextInputItem commentField = new TextInputItem("comment", "", "", AppContext.getInstance().getActionHandler());
        commentField.setTag(item);
        commentField.setFocusable(true);
        commentField.setHint(ui.getString("%TXT_ADD_A_COMMENT%"));
        comments.addItem(commentField);
        final TextItem commentButton = new TextItem("add_comment_button", ui.getString("%TXT_COMMENT%"), AppContext.getInstance().getActionHandler());
        commentButton.setState(5);
        commentButton.setFocusable(true);
        commentButton.setProperty("lifestream", item);
        commentButton.setProperty("comment", commentField);
        comments.addItem(commentButton);
        // The count is the larger of comments_count and the number found: 7 reported with 3
        // delivered shows 7, and 0 reported with 2 found shows 2. When both are zero the count is
        // left as it was.
        if (shownCount > 0) {
            comments.setCount(shownCount);
        }
    }

    /**
     * A null or empty URL gives null. Otherwise the item wraps whatever image the cache returns
     * for that URL under the given suffix key.
     */
    private ExpandableTextItem createThumbnail(String url, String cacheKey, ActionHandler actionHandler) {
        ExpandableTextItem thumbnail = null;
        if (Credentials.isNotEmpty(url)) {
            final Image image = FeedRepository.getContext(host).getImageCache().getImage(new com.ralnerex.messenger.ContactInfo(cacheKey, url));
            thumbnail = new ExpandableTextItem("", image, "", actionHandler);
        }
        return thumbnail;
    }

    /**
     * A read post gets the unlike label and an unread post the like label.
     */
    private static String likeLabel(StreamItem item) {
        return UiLayoutManager.getInstance().getString(item.isRead() ? "%TXT_UNLIKE%" : "%TXT_LIKE%");
    }

    /**
     * A missing or unparsable likes_count shows as 0.
     */
    private static String likeText(StreamItem item) {
        final StringBuffer buffer = new StringBuffer();
        final int likeCount = item.getInt("likes_count", 0);
        buffer.append("`ifacebook_like_icon` ").append(likeCount);
        return buffer.toString();
    }

    public final TabPage getScreen() {
        return screen;
    }

    public final void setScreen(TabPage screen) {
        this.screen = screen;
    }

    /**
     * These cache accessors use a Hashtable, so a null key or value throws, and a second put for
     * the same key replaces the first.
     */
    public final PostItem getDetail(String key) {
        return (PostItem) detailCache.get(key);
    }

    public final void putDetail(String key, PostItem detail) {
        detailCache.put(key, detail);
    }

    public final void removeDetail(String key) {
        detailCache.remove(key);
    }

    public final void clearDetails() {
        detailCache.clear();
    }

    /**
     * Only keys with the "_thumb" suffix are handled. Each stream post with a cached detail whose
     * thumbnail URL equals the image URL is rebuilt at compact size, with relayout only while the
     * canvas is shown. Then the shown detail, if it matches, is rebuilt at full size and always
     * relaid out.
     */
    public final void onImageLoaded(com.ralnerex.messenger.ContactInfo key, Image image, boolean fromCache) {
        if (!"_thumb".equals(key.getSuffix())) {
            return;
        }
        final Enumeration items = host.getStream().elements();
        while (items.hasMoreElements()) {
            StreamItem item = (StreamItem) items.nextElement();
            final PostItem detail = getDetail(item.getKey());
            if (detail != null && matchesThumb(key, item)) {
                bindDetail(detail, item.getType(), false, FeedRepository.getContext(host).getCanvas().isShown());
            }
        }
        // Local copy, since close() may clear the field concurrently
        final PostItem shown = currentDetail;
        if (shown != null) {
            StreamItem item = shown.getPost();
            if (matchesThumb(key, item)) {
                bindDetail(shown, item.getType(), true, true);
            }
        }
    }

    /**
     * A null image URL never matches.
     */
    private static boolean matchesThumb(com.ralnerex.messenger.ContactInfo key, StreamItem item) {
        return (key.getUrl() != null && key.getUrl().equals(item.getValue("link.thumbnail")));
    }

    /**
     * Replaces the detail's content items: photo posts get the photo layout and all others the
     * link layout, both keeping the detail's hidden-avatar flag as low-data mode. highRes picks
     * the size and, for photos, whether the description auto-expands.
     */
    private void bindDetail(PostItem detail, String type, boolean highRes, boolean threaded) {
        if ("photo".equals(type)) {
            detail.setItems(buildPhotoItems(detail.getPost(), thumbSize(highRes), AppContext.getInstance().getActionHandler(), highRes, detail.isAvatarHidden()));
        } else {
            detail.setItems(buildLinkItems(detail.getPost(), thumbSize(highRes), AppContext.getInstance().getActionHandler(), detail.isAvatarHidden()));
        }
        // Relayout runs under the shared application lock, since this can run off the UI flow.
        // The list the post stands in is laid out again, so that what follows moves with it.
        if (threaded) {
            synchronized (AppContext.getLock()) {
                (detail.getParent() != null ? detail.getParent() : detail).relayout();
            }
        }
    }

    /**
     * Passed on as maxLines: -1 for the full view, 2 for the compact one.
     */
    private static int thumbSize(boolean highRes) {
        return highRes ? -1 : 2;
    }

    /**
     * Chooses the layout by post kind: photo posts get photo items, posts with a link URL get link
     * items, and all others get a single body text item. maxLines -1 marks the full view, which
     * also auto-expands photo descriptions; compact and the low-data flag are passed to the
     * PostItem.
     */
    public final PostItem createDetail(StreamItem item, ActionHandler actionHandler, boolean compact, int maxLines) {
        Screen[] items;
        final String url = item.getValue("link.url");
        boolean lowDataMode;
        // A full detail view reuses the mode of an already cached detail
        if (maxLines == -1) {
            final PostItem previous = getDetail(item.getKey());
            if (previous != null) {
                lowDataMode = previous.isAvatarHidden();
            } else {
                // With no cached detail, the global low-data setting applies.
                lowDataMode = com.ralnerex.messenger.LifestreamManager.getInstance().isLowDataMode();
            }
        } else {
            lowDataMode = com.ralnerex.messenger.LifestreamManager.getInstance().isLowDataMode();
        }
        PostItem result;
        if (item.isType("photo")) {
            result = new PostItem(item, actionHandler, compact, lowDataMode);
            items = buildPhotoItems(item, maxLines, actionHandler, maxLines == -1, lowDataMode);
            result.setItems(items);
        } else if (Credentials.isNotEmpty(url)) {
            result = new PostItem(item, actionHandler, compact, lowDataMode);
            items = buildLinkItems(item, maxLines, actionHandler, lowDataMode);
            result.setItems(items);
        } else {
            result = new PostItem(item, actionHandler, compact, lowDataMode);
            result.setBodyItem(createCommentText(item.getValue("body"), maxLines, actionHandler));
        }
        return result;
    }

    /**
     * In low-data mode, a post with a thumbnail shows a camera icon instead of the image; a post
     * without link.thumbnail gets no picture. The description is the body, or the link title when
     * the body is missing or empty. When not auto-expanding and a thumbnail exists, the text goes
     * onto the thumbnail and the separate text item stays empty. Returns description then
     * thumbnail, either one alone, or null when neither exists.
     */
    private Screen[] buildPhotoItems(StreamItem item, int maxLines, ActionHandler actionHandler, boolean autoExpand, boolean lowDataMode) {
        ExpandableTextItem thumbnail = null;
        final String thumbnailUrl = item.getValue("link.thumbnail");
        if (thumbnailUrl != null) {
            if (lowDataMode) {
                thumbnail = new ExpandableTextItem("", UiLayoutManager.getInstance().getImage("camera_icon"), "", actionHandler);
            } else {
                thumbnail = createThumbnail(thumbnailUrl, "_thumb", actionHandler);
            }
        }
        if (thumbnail != null) {
            thumbnail.disableBorder(false);
            thumbnail.setFocusable(false);
            thumbnail.setMaxLines(maxLines);
        }
        final String message = item.getValue("body");
        String description;
        if (message != null) {
            description = message;
        } else {
            description = item.getValue("link.title");
        }
        TextItem descriptionItem = null;
        if (Credentials.isNotEmpty(description)) {
            descriptionItem = createTextItem("", maxLines, description, actionHandler, autoExpand || thumbnail == null);
            if (!autoExpand && thumbnail != null) {
                thumbnail.setText(description, true);
            }
        }
        Screen[] items;
        if (thumbnail != null && descriptionItem != null) {
            items = new Screen[]{descriptionItem, thumbnail};
        } else if (thumbnail != null) {
            items = new Screen[]{thumbnail};
        } else if (descriptionItem != null) {
            items = new Screen[]{descriptionItem};
        } else {
            items = null;
        }
        return items;
    }

    private Screen createCommentText(String text, int maxLines, ActionHandler actionHandler) {
        return createTextItem("lifestream_detail_text", maxLines, text, actionHandler, true);
    }

    /**
     * The link title falls back to the URL. In low-data mode, or when there is no thumbnail URL,
     * the link item is plain text. In a full view (maxLines -1), a title longer than 300
     * characters is cut to 5 lines: a 320-character title shows 5 lines, while a 200-character one
     * has no limit. A non-empty body comes first as its own text item.
     */
    private Screen[] buildLinkItems(StreamItem post, int maxLines, ActionHandler actionHandler, boolean lowDataMode) {
        final String message = post.getValue("body");
        final String thumbUrl = post.getValue("link.thumbnail");
        final String linkUrl = post.getValue("link.url");
        String linkTitle = post.getValue("link.title");
        if (linkTitle == null) {
            linkTitle = linkUrl;
        }
        TextItem linkItem = null;
        if (!lowDataMode) {
            linkItem = createThumbnail(thumbUrl, "_thumb", actionHandler);
        }
        if (linkItem == null) {
            linkItem = new TextItem("", "", actionHandler);
        }
        final int effectiveMaxLines = (linkTitle != null && maxLines == -1 && linkTitle.length() > 300) ? 5 : maxLines;
        linkItem.setMaxLines(effectiveMaxLines);
        if (linkTitle != null) {
            linkItem.setText(linkTitle, true);
        }
        linkItem.disableBorder(false);
        linkItem.setFocusable(false);
        linkItem.setLink(linkUrl);
        final boolean hasMessage = Credentials.isNotEmpty(message);
        Screen[] items;
        if (hasMessage) {
            final TextItem messageItem = createTextItem("", maxLines, message, actionHandler, true);
            items = new Screen[]{messageItem, linkItem};
        } else {
            items = new Screen[]{linkItem};
        }
        return items;
    }

    /**
     * In an unlimited view (-1), text over 300 characters is capped at 5 lines; otherwise maxLines
     * is kept. Text is set only when autoExpand is true, so false yields an empty, borderless,
     * unfocusable item.
     */
    private static TextItem createTextItem(String name, int maxLines, String text, ActionHandler actionHandler, boolean autoExpand) {
        final boolean largeText = text != null && text.length() > 300;
        final int lineCount = (text != null && maxLines == -1 && largeText) ? 5 : maxLines;
        final TextItem item = new TextItem(name, "", actionHandler);
        item.setMaxLines(lineCount);
        if (text != null && autoExpand) {
            item.setText(text, true);
        }
        item.disableBorder(false);
        item.setFocusable(false);
        return item;
    }

    /**
     * Package-level constructor; the byte argument is ignored.
     */
    LifestreamManager(FeedRepository host, byte marker) {
        this(host);
    }
}
