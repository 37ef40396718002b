package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.StringParser;

/**
 * The advertising row at the top of the contacts tree: it shows the banner of BannerManager slot
 * 0 (a picture or a text) while there is one; fire opens the banner's link.
 */
public final class AdItem extends ButtonComponent implements ContactTreeNode, BannerObserver {

    private Banner banner;
    private boolean shown;

    public AdItem(String id, ActionHandler handler) {
        super(id, handler);
        setState(11);
        setFocusable(true);
        BannerManager banners = AppContext.getInstance().getBannerManager();
        if (banners != null) {
            banners.addObserver(this, 0);
            banner = banners.getBanner(0);
        }
    }

    public final synchronized Banner getBanner() {
        return banner;
    }

    public final boolean hasBanner() {
        return getBanner() != null;
    }

    /** Opens the banner's link. */
    public final void visit() {
        BannerManager.openBannerLink(getBanner());
    }

    public final void onBannerChanged(Banner banner) {
        boolean added;
        synchronized (this) {
            added = this.banner == null;
            this.banner = banner;
        }
        relayout();
        MessengerMainScreen main = AppContext.getInstance().getMainScreen();
        if (added && main != null && main.getContactsTree() != null) {
            main.refreshContacts();
        }
        repaint();
    }

    public final void onVisibilityChanged(boolean visible) {
        shown = visible;
    }

    /** Stops banner requests while the contacts tree is not shown. */
    public final void hide() {
        BannerManager banners = AppContext.getInstance().getBannerManager();
        if (banners != null && shown) {
            banners.setVisible(false);
        }
    }

    public void relayout() {
        Banner b = getBanner();
        int lineHeight = layout.getLineHeight(0);
        if (b != null && b.getImage() != null) {
            contentHeight = b.getImage().getHeight();
        } else {
            contentHeight = 2 * lineHeight;
        }
        height = contentHeight + 2 * insetY;
        updateLayout();
    }

    public boolean keyPressed(int keyCode, int action) {
        if (action == Canvas.FIRE && hasBanner()) {
            visit();
            return false;
        }
        return true;
    }

    /**
     * Keeps BannerManager requesting banners of this width; the contacts tree calls it while it
     * has no banner row yet.
     */
    public final void requestBanners(int rowWidth) {
        BannerManager banners = AppContext.getInstance().getBannerManager();
        if (banners != null) {
            if (!shown) {
                banners.setSize(rowWidth, 2 * layout.getLineHeight(0));
                banners.setVisible(true);
            }
            banners.refresh();
        }
    }

    /** Draws the banner and keeps BannerManager requesting banners of this size. */
    public void paintButton(Graphics g) {
        requestBanners(width);
        super.paintButton(g);
        Banner b = getBanner();
        if (b == null) {
            return;
        }
        if (b.getImage() != null) {
            g.drawImage(b.getImage(), posX + width / 2, posY + insetY, Graphics.TOP | Graphics.HCENTER);
        } else if (b.getText() != null) {
            Object[] row = StringParser.layoutText(0, layout, viewWidth, b.getText(), null);
            layout.setTextColor(isSelected() ? 0xFFFFFF : 0x333399);
            layout.drawRow(g, row, posX + width / 2, posY + height / 2, true, true, 0);
        }
    }
}
