/*
 * An Editable rating field built on ChoiceItem, where selected index i means i + 1 stars.
 * buildChoiceMarkup renders gold icons for earned stars and silver icons for the rest as theme
 * markup. A starting rating of 0 or less marks the field unrated until markup is built with a
 * selection. Key and pointer input go to ChoiceItem; afterwards, while validating and rated, the
 * field reports to FocusManager. An optional error label below adds its height to the layout.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class StarRatingItem extends ChoiceItem implements Editable {
    private final String goldStarIcon = "`istar_icon_gold`";
    private final String silverStarIcon = "`istar_silver_icon`";
    private final int maxStars;
    private boolean validating;
    private TextItem errorLabel;
    private boolean unrated = false;

    public StarRatingItem(String name, String label, int maxStars, ActionHandler handler, int rating) {
        super(name, label, handler);
        this.maxStars = maxStars;
        this.setFocusable(true);
        this.insetX = 4;
        // Clamps into 0..maxStars: 7 with 5 stars becomes 5, index 4.
        if (rating < 0) {
            rating = 0;
        }

        if (rating > maxStars) {
            rating = maxStars;
        }

        // A rating of 0 gives index -1, which falls back to ChoiceItem's default selection.
        this.setSelectedIndex(rating - 1);
        if (this.getSelectedIndex() == -1) {
            this.selectDefault();
        }

        // Tested on the clamped value, so any negative rating also counts as unrated.
        if (rating <= 0) {
            this.unrated = true;
        }

    }

    protected final int getChoiceCount() {
        return this.maxStars;
    }

    public final int getRating() {
        // Index -1 reads as 0 stars.
        return this.getSelectedIndex() + 1;
    }

    protected final String buildChoiceMarkup() {
        int count;
        // Only here is the unrated flag cleared, the first time markup is built with a selection.
        if ((count = this.getSelectedIndex() + 1) > 0 && this.unrated) {
            this.unrated = false;
        }

        StringBuffer buf = new StringBuffer();

        int k;
        // A rating of 3 of 5 gives three gold icons and two silver ones, each followed by a space.
        for (k = 1; k <= count; ++k) {
            buf.append(this.goldStarIcon);
            buf.append(" ");
        }

        for (k = count + 1; k <= this.maxStars; ++k) {
            buf.append(this.silverStarIcon);
            buf.append(" ");
        }

        return buf.toString();
    }

    public final int getCaptionHeight() {
        return this.label.getTextHeight();
    }

    public final void setActive(int state) {
        this.label.setStatus(state);
        // Highlighting and error clearing happen only while an error label exists.
        if (this.errorLabel != null) {
            if (state == 1) {
                this.setHighlighted(true);
            } else {
                this.setError(null);
                this.setHighlighted(false);
            }
        }

    }

    public final boolean isEditing() {
        return this.validating;
    }

    public final void setValidating(boolean validating) {
        this.validating = validating;
    }

    public final void relayout() {
        super.relayout();
        if (this.errorLabel != null) {
            // The label's height is added to the content, and the view gets half a label more:
            // content 30 and label 14 give 44 and 51.
            this.contentHeight += this.errorLabel.getHeight();
            this.viewHeight = this.contentHeight + this.errorLabel.getHeight() / 2;
            this.height = this.viewHeight;
            this.errorLabel.insetX = 2;
        }

    }

    public final void setError(String error) {
        if (error != null && error.length() > 0) {
            if (this.errorLabel == null) {
                this.errorLabel = new TextItem("error", error, this.handler);
                this.errorLabel.setFocusable(false);
                this.errorLabel.setTextColor(10357519);
                this.errorLabel.setFontType(1);
                this.addItem(this.errorLabel);
            } else {
                this.errorLabel.setText(error);
            }

            // A parent must be set before an error is shown or cleared.
            this.getParent().relayout();
        } else if (this.errorLabel != null) {
            this.removeItem(this.errorLabel);
            this.errorLabel = null;
            this.getParent().relayout();
        }

    }

    public final boolean isUnrated() {
        return this.unrated;
    }

    public final boolean keyPressed(int keyCode, int action) {
        boolean unhandled = super.keyPressed(keyCode, action);
        // FIRE that the list leaves unhandled is retried as RIGHT.
        if (unhandled && action == Canvas.FIRE) {
            unhandled = super.keyPressed(keyCode, Canvas.RIGHT);
        }

        // Reports after every key, handled or not, once the field is rated.
        if (this.validating && !this.unrated) {
            FocusManager.notifyChanged(this);
        }

        return unhandled;
    }

    public final void onPointerDrag(int x, int y, int type) {
        super.onPointerDrag(x, y, type);
        if (this.validating && !this.unrated) {
            FocusManager.notifyChanged(this);
        }

    }
}
