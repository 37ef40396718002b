package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ProgressPanel extends ButtonComponent {
    /**
     * Must be set through setMainScreen before relayout runs, because relayout reads its soft
     * keys unconditionally. Painting tolerates null.
     */
    private static MessengerMainScreen mainScreen;
    private final SplashScreen splash;
    private final ProgressBarItem progressBar;

    public ProgressPanel(String name, boolean withoutSplash, ActionHandler actionHandler) {
        super(name, actionHandler);
        this.splash = withoutSplash ? null : new SplashScreen(mainScreen, false, name);
        this.progressBar = new ProgressBarItem("pbar", "", actionHandler);
        this.progressBar.setVisible(false);
    }

    public final void relayout() {
        // The progress bar joins the item list only once it is visible, and only once.
        if(this.progressBar.isVisible()&& !this.contains(this.progressBar)) {
            this.addItem(this.progressBar);
        }

        super.relayout();
        Screen panel = this;
        // Without a splash, the stretch button gets whatever height the other items and the soft
        // key bar leave.
        if(this.splash == null) {
            // the stretch component takes the height left by the other items
            ButtonComponent stretched = null;
            Vector items = panel.getChildren();
            int usedHeight = 0;

            int index;
            Screen item;
            for(index = 0; index < items.size(); ++index) {
                if((item = (Screen)items.elementAt(index)) instanceof ButtonComponent && ((ButtonComponent)item).isStretch()) {
                    stretched = (ButtonComponent)item;
                } else {
                    usedHeight += item.getHeight();
                }
            }

            if(stretched != null) {
                index = usedHeight + mainScreen.getSoftKeys().getHeight();
                stretched.onHeightChanged(panel.height - index);
                stretched.onSizeChanged(panel.width);
                stretched.relayout();
            }
        }

        // The bar's vertical centre sits on the top edge of the soft key bar.
        this.progressBar.setY(this.height - mainScreen.getSoftKeys().getHeight() - this.progressBar.getHeight() / 2);
    }

    public final void showProgress(boolean show) {
        this.progressBar.setVisible(show);
        if(this.progressBar.getParent() != null) {
            this.progressBar.getParent().relayout();
        }

    }

    public final ProgressBarItem getProgressBar() {
        return this.progressBar;
    }

    public final void setSplashText(String text) {
        if(this.splash != null) {
            this.splash.setText(text);
        }

    }

    public final void paintButton(Graphics graphics) {
        if(this.splash != null) {
            // A panel built before setMainScreen picks the main screen up on its first paint.
            if(!this.splash.hasMainScreen() && mainScreen != null) {
                this.splash.setMainScreen(mainScreen);
            }

            this.splash.paintSplash(graphics);
        }

        super.paintButton(graphics);
    }

    public static void setMainScreen(MessengerMainScreen screen) {
        mainScreen = screen;
    }
}
