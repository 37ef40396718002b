package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.ContactInfo;
import com.ralnerex.messenger.ImageCache;
import com.ralnerex.messenger.ImageListener;
import com.ralnerex.messenger.UiLayoutManager;

/**
 * Button component that renders a contact avatar below an optional
 * label. It requests the avatar from the {@link ImageCache}, listens for
 * load notifications through {@link ImageListener} and shows a spinner
 * while the avatar is loading.
 *
 * <p>When no contact is set, a placeholder image is fetched on a
 * background thread using the key of the last contact and shown
 * instead.</p>
 */
public class ContactAvatarItem extends ButtonComponent implements ImageListener {
    /**
     * Optional fixed pixel size for the avatar image. When set to
     * {@code -1} the size is derived from the display size; otherwise
     * the value is doubled when the large layout is in use.
     */
    protected int fixedSize;

    /** Text label rendered above the avatar. */
    private final TextItem titleLabel;

    /** Contact descriptor used to look up avatar information. */
    private ContactInfo contactInfo;

    /**
     * Set by {@link #refreshContact()}; while no contact is set the
     * spinner is painted instead of the placeholder.
     */
    private boolean loadRequested = false;

    /** Avatar image ready for rendering, scaled to the fixed size. */
    private Image avatarImage;

    /** Placeholder image fetched from the cache while no contact is set. */
    private Image pendingImage;

    /** Spinner animation displayed while avatar assets are loading. */
    private final Spinner spinner;

    /** Whether Click To Chat (CTC) is currently enabled. */
    private boolean ctcEnabled;

    /**
     * Determines whether the avatar is painted centred around half the
     * component width. When {@code false} the avatar is painted just
     * after the left inset.
     */
    private boolean centered = false;

    /**
     * Indicates that an avatar has already been requested from the
     * image cache. Prevents duplicate listener registrations.
     */
    private boolean loading = false;

    /** Cached text shown inside {@link #titleLabel}. */
    private String labelText;

    /**
     * Key of the last contact that remains available after the
     * {@link #contactInfo} reference is cleared. Used by the background
     * thread to request placeholder images from the cache.
     */
    private String contactKey;

    /**
     * Constructs the contact avatar item with the provided label and
     * avatar size.
     *
     * @param tag unique component identifier
     * @param label text displayed above the avatar
     * @param action callback used to dispatch component events
     * @param size requested avatar size; {@code -1} derives the size
     *            from the display
     */
    public ContactAvatarItem(String tag, String label, ActionHandler action, int size) {
        super(tag, action);
        this.fixedSize = size;
        // Example: a size of 32 becomes 64 in the large layout, while -1 stays as it is.
        if (this.fixedSize != -1 && ColorUtil.useLargeLayout()) {
            this.fixedSize <<= 1;
        }
        this.labelText = label;
        // setState(0) sets insets of its own, which the lines below override.
        setState(0);
        setFocusable(true);
        this.insetX = 0;
        this.insetY = 2;
        this.titleLabel = new TextItem("", label, null);
        this.titleLabel.setFocusable(false);
        this.titleLabel.insetX = 4;
        // As a child, the label is painted by the superclass paint pass.
        addItem(this.titleLabel);
        this.spinner = new AnimatedImage("spinner", 7);
    }

    /**
     * Sets the Click To Chat flag. Enabling it appends a hint to the
     * label; the label is updated in both cases.
     *
     * @param enabled {@code true} to enable CTC, {@code false} to disable it
     */
    public final void setCtcEnabled(boolean enabled) {
        this.ctcEnabled = enabled;
        if (this.ctcEnabled) {
            this.titleLabel.setText(new StringBuffer().append(this.labelText).append(" (").append(UiLayoutManager.getInstance().getString("%TXT_CTC%")).append(")").toString());
            return;
        }
        this.titleLabel.setText(this.labelText);
    }

    /**
     * Returns whether Click To Chat is active for this item.
     *
     * @return {@code true} when CTC is enabled
     */
    public final boolean isCtcEnabled() {
        return this.ctcEnabled;
    }

    /**
     * Sets the title highlight and re-lays out the item.
     *
     * @param highlighted {@code true} to enable highlighting, {@code false}
     *         to remove it
     */
    public final void setTitleHighlighted(boolean highlighted) {
        this.titleLabel.setHighlighted(highlighted);
        relayout();
    }

    /**
     * Controls whether the avatar is painted centred around half the
     * component width.
     *
     * @param centered {@code true} to centre the avatar, otherwise it is
     *         aligned to the left inset
     */
    public final void setCentered(boolean centered) {
        this.centered = centered;
    }

    /**
     * Handles size changes and recalculates the view and component
     * heights from the label and the avatar, placeholder or spinner.
     *
     * @param w new width of the component
     */
    public final void onSizeChanged(int w) {
        super.onSizeChanged(w);
        relayout();
        // Images are assigned by the cache callback and by the loader thread, so they are read
        // under the item's lock.
        synchronized (this) {
            int imageHeight = this.avatarImage != null ? this.avatarImage.getHeight() : this.pendingImage != null ? this.pendingImage.getHeight() : spinner.getFrameHeight();
            // Only the spinner is raised to the fixed size, matching the square that paintSpinner
            // draws.
            if (this.avatarImage == null && this.pendingImage == null && imageHeight < this.fixedSize) {
                imageHeight = this.fixedSize;
            }
            // Example: a label at y 2 with height 14 and a 48 pixel avatar give viewHeight 69 and
            // height 73.
            this.viewHeight = (!this.titleLabel.isVisible() ? 0 : this.titleLabel.posY + this.titleLabel.height) + imageHeight + 5;
            this.height = this.viewHeight + 4;
        }
    }

    /**
     * Drops the placeholder image, marks it as requested and asks the
     * parent for a relayout.
     */
    public final synchronized void refreshContact() {
        // While no contact is set, this shows the spinner and keeps paintButton from starting
        // another placeholder load.
        this.loadRequested = true;
        this.pendingImage = null;
        this.notifyLayoutChanged();
    }

    /**
     * Assigns the provided image if the request matches the currently
     * tracked contact, scaling it to the fixed size when one is set.
     * Stale callbacks do not overwrite a newer contact selection.
     *
     * @param image decoded avatar image received from the cache
     * @param info contact descriptor that initiated the request
     */
    protected final synchronized void setImageIfMatches(Image image, ContactInfo info) {
        // Callbacks for any other contact, or for a null one, are ignored.
        if (info != null && info.equals(this.contactInfo)) {
            this.pendingImage = null;
            this.avatarImage = image;
            // Scaling happens only with a fixed size, and only when either side differs from it.
            if (this.fixedSize != -1 && this.avatarImage != null && (this.avatarImage.getWidth() != this.fixedSize || this.avatarImage.getHeight() != this.fixedSize)) {
                this.avatarImage = UiLayoutManager.scaleImage(this.avatarImage, this.fixedSize, this.fixedSize);
            }
        }
    }

    /**
     * Sets the contact that this item should display. All state relating
     * to the previous avatar is cleared and a relayout is requested, so
     * a new load begins on the next paint pass.
     *
     * @param contact contact to display or {@code null} to clear the item
     */
    public final void setContact(ContactInfo contact) {
        synchronized (this) {
            // contactKey is not cleared, so placeholder loads keep using the last contact's key.
            this.clearContact();
            this.contactInfo = contact;
            if (this.contactInfo != null) {
                this.contactKey = this.contactInfo.getUrl();
            }
        }
        // This is called after the item's lock is released.
        this.notifyLayoutChanged();
    }

    /**
     * Returns the contact currently associated with this item if any.
     *
     * @return contact reference, possibly {@code null}
     */
    public final synchronized ContactInfo getContact() {
        return this.contactInfo;
    }

    /**
     * Unregisters the item from the image cache and removes any loaded
     * avatars.
     */
    public final void unregisterContact() {
        AppContext.getInstance().getImageCache().removeListener(this);
        this.resetContent();
    }

    /**
     * Resets avatar related state and requests a relayout.
     */
    protected final void resetContent() {
        this.clearContact();
        this.notifyLayoutChanged();
    }

    /**
     * Clears the contact, the images and the loading flags.
     */
    private void clearContact() {
        synchronized (this) {
            this.contactInfo = null;
            this.avatarImage = null;
            this.pendingImage = null;
            this.loading = false;
            this.loadRequested = false;
        }
    }

    /**
     * Asks the parent, if any, for a relayout while holding the global
     * application lock.
     */
    protected final void notifyLayoutChanged() {
        synchronized (AppContext.getLock()) {
            if (this.getParent() != null) {
                this.getParent().relayout();
            }
        }
    }

    /**
     * Clears the loading flags so another load may occur, then requests
     * a relayout.
     */
    protected final void clearLoadingFlags() {
        synchronized (this) {
            this.loading = false;
            this.loadRequested = false;
        }
        this.notifyLayoutChanged();
    }

    /**
     * Handles key events. For fire with CTC enabled a command
     * event is dispatched to the action handler.
     */
    public final boolean keyPressed(int keyCode, int action) {
        // Returns false once the event has been dispatched, and true otherwise.
        if (action == Canvas.FIRE && this.ctcEnabled && this.handler != null) {
            this.handler.dispatch(new CommandEvent(this, 1, null));
            return false;
        }
        return true;
    }

    /**
     * Handles pointer interaction. A press on an unselected expandable
     * item shows it; mode 3 on a selected item acts as fire.
     */
    public final void onPointerDrag(int x, int y, int mode) {
        // The superclass is not called, so this item never scrolls by drag.
        if (mode == 1 && !this.isSelected() && this.isFocusable()) {
            AppContext.getInstance().getMainScreen().focusItem(this);
            return;
        }
        if (mode == 3 && this.isSelected()) {
            this.keyPressed(-1, Canvas.FIRE);
        }
    }

    /**
     * Paints the avatar, the placeholder or the spinner below the label.
     * The label colour reflects whether the item is selected.
     */
    public final void paintButton(Graphics graphics) {
        this.titleLabel.setMaxLines(1);
        if (this.isSelected()) {
            this.titleLabel.setTextColor(16777215);
            this.titleLabel.setSelectedStyle(true);
            this.titleLabel.refreshLayout();
        } else {
            this.titleLabel.setTextColor(6710886);
            this.titleLabel.setSelectedStyle(false);
            this.titleLabel.refreshLayout();
        }
        super.paintButton(graphics);
        // The avatar starts 2 pixels below the label, or at the inset when the label is hidden.
        int top = this.posY + this.insetY + (!this.titleLabel.isVisible() ? 0 : this.titleLabel.height + 2);
        // When centred, left is the middle of the width and is moved back by half the image or
        // spinner width.
        int left = this.centered ? this.width / 2 : this.posX + this.insetX + 4;
        synchronized (this) {
            if (this.avatarImage != null) {
                if (this.centered) {
                    left -= this.avatarImage.getWidth() / 2;
                }
                // The image sits 1 pixel inside a frame 2 pixels larger than it.
                graphics.drawImage(this.avatarImage, left + 1, top + 1, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(6710886);
                graphics.drawRect(left, top, this.avatarImage.getWidth() + 1, this.avatarImage.getHeight() + 1);
            } else if (this.contactInfo == null) {
                if (this.loadRequested) {
                    this.paintSpinner(graphics, left, top);
                } else if (this.pendingImage == null) {
                    // The thread waits for this lock, so the placeholder is stored only after this
                    // paint pass ends.
                    new ImageLoaderThread(this).start();
                } else {
                    if (this.centered) {
                        left -= this.pendingImage.getWidth() / 2;
                    }
                    graphics.drawImage(this.pendingImage, left, top, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(6710886);
                    graphics.drawRect(left, top, this.pendingImage.getWidth() + 1, this.pendingImage.getHeight() + 1);
                }
            } else {
                this.paintSpinner(graphics, left, top);
                // Only the first call starts a request, because the loading flag blocks repeats.
                this.loadAvatar();
            }
        }
    }

    /**
     * Renders the loading spinner centred in a framed square. Without a
     * fixed size the square is 90 percent of the smaller display side.
     */
    private void paintSpinner(Graphics graphics, int x, int y) {
        int size;
        if (this.fixedSize == -1) {
            int min = Math.min(AppContext.getInstance().getCanvas().getWidth(), AppContext.getInstance().getCanvas().getHeight());
            // Example: a 240 by 320 display gives a square of 216 pixels.
            size = ((min - min * 10 / 100));
        } else {
            size = this.fixedSize;
        }
        if (this.centered) {
            x -= size / 2;
        }
        graphics.setColor(16777215);
        graphics.fillRect(x + 1, y + 1, size - 1, size - 1);
        graphics.setColor(6710886);
        graphics.drawRect(x, y, size, size);
        // The spinner frame is centred in the square.
        spinner.paintFrame(graphics, x + (size - spinner.getFrameWidth()) / 2, y + (size - spinner.getFrameHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Requests the contact avatar once. A cached image is used directly;
     * otherwise the item registers as a listener with the cache.
     */
    protected void loadAvatar() {
        if (!this.loading) {
            // The flag stays set after a cache hit, so no listener is added and the image is not
            // requested again until the flags are cleared.
            this.loading = true;
            ImageCache cache;
            Image image = (cache = AppContext.getInstance().getImageCache()).getImage(this.contactInfo);
            if (image != null) {
                setImageIfMatches(image, this.contactInfo);
                return;
            }
            cache.addListener(this);
        }
    }

    /**
     * Callback invoked by the {@link ImageCache} when an avatar request
     * finishes. The image is applied if the callback matches the active
     * contact; on failure the state is cleared.
     */
    public final void onImageLoaded(ContactInfo info, Image image, boolean success) {
        // Callbacks for other contacts leave this item untouched.
        if (info != null && info.equals(this.contactInfo)) {
            try {
                ImageCache imageCache = AppContext.getInstance().getImageCache();
                if (success) {
                    // A successful callback without an image leaves avatarImage null, so the next
                    // paint requests it again after the flags are cleared.
                    if (image != null) {
                        setImageIfMatches(image, this.contactInfo);
                    }
                    this.clearLoadingFlags();
                    imageCache.removeListener(this);
                    return;
                } else {
                    this.clearLoadingFlags();
                    imageCache.removeListener(this);
                    // Clearing the contact makes later paints take the placeholder path.
                    this.resetContent();
                }
            } catch (Exception e) {
                // Any exception while applying the result also clears the item's state.
                resetContent();
            }
        }
    }

    /**
     * ImageLoaderThread calls this while it holds the item's lock.
     */
    static Image setPendingImage(ContactAvatarItem item, Image image) {
        item.pendingImage = image;
        return image;
    }

    static String getContactKey(ContactAvatarItem item) {
        return item.contactKey;
    }
}
