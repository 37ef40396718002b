package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.UiLayoutManager;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {
    private static Image logo;
    private static Image waveLarge;
    private static Image waveSmall;
    /**
     * Footer rows are one-element arrays handed to drawRow, the same form wrapText builds for the
     * message rows.
     */
    private static final Object[] copyrightLines = new Object[]{"(c) 2007-2012 Example Co"};
    private static final Object[] versionLines = new Object[]{"version " + AppMIDlet.getInstance().getAppProperty("MIDlet-Version")};
    private int waveLargeOffset = 0;
    /**
     * Wave offsets start staggered, and each slides left by its own step per paint, so the three
     * strips drift at different speeds.
     */
    private int waveSmallOffset = -60;
    private int waveSmallAltOffset = -180;
    private boolean showFooter = true;
    private String text = "";
    private Object[][] wrappedLines = new Object[][]{{""}};
    private MessengerMainScreen mainScreen;
    /**
     * Screen width the text was last wrapped for. Starting at 7 makes the first paint wrap the
     * constructor's text unless the screen is 7 px wide.
     */
    private int cachedWidth = 7;

    /**
     * Builds a splash without footer that leaves room for the given main screen's soft key bar.
     * The text is wrapped on the first paint.
     */
    public SplashScreen(MessengerMainScreen mainScreen, boolean unusedFlag, String text) {
        this();
        this.mainScreen = mainScreen;
        this.showFooter = false;
        this.text = text;
    }

    public SplashScreen() {
        // Loading under the class lock lets concurrent constructors share one copy of each image.
        // An IOException leaves that image null.
        synchronized(this.getClass()) {
            if(logo == null) {
                try {
                    logo = Image.createImage("/splash_logo.png");
                } catch (IOException e) {
                    ;
                }
            }

            if(waveLarge == null) {
                try {
                    waveLarge = Image.createImage("/splash_wave-large.png");
                } catch (IOException e) {
                    ;
                }
            }

            if(waveSmall == null) {
                try {
                    waveSmall = Image.createImage("/splash_wave-small.png");
                } catch (IOException e) {
                    ;
                }
            }

        }
    }

    public final void setText(String text) {
        this.text = text;
        this.wrapText();
    }

    private void wrapText() {
        this.cachedWidth = AppCanvas.getScreenWidth();
        // Wraps to the screen width less 6 px. Each resulting row is packed into its own
        // one-element array for drawRow.
        String[] rows = UiLayoutManager.getInstance().wrapText(this.text, this.cachedWidth - 6, Network.DEFAULT, 0, false);

        this.wrappedLines = new Object[rows.length][];
        for(int index = 0; index < rows.length; ++index) {
            this.wrappedLines[index] = new Object[]{rows[index]};
        }

    }

    public final void paintSplash(Graphics graphics) {
        UiLayoutManager layout = UiLayoutManager.getInstance();
        int width = AppCanvas.getScreenWidth();
        if(this.cachedWidth != width) {
            this.wrapText();
        }

        int height = AppCanvas.getScreenHeight();
        if(this.mainScreen != null) {
            height -= this.mainScreen.getSoftKeys().getHeight();
        }

        int footerHeight = 0;
        if(this.showFooter) {
            footerHeight = 5 + 2 * layout.getLineHeight(2);
        }

        graphics.setColor(UiLayoutManager.getInstance().selectByTheme(UiLayoutManager.paletteLight));
        graphics.fillRect(0, 0, width, height);
        UiLayoutManager.drawGradient(graphics, 0, 0, width, 50, UiLayoutManager.getInstance().selectByTheme(UiLayoutManager.paletteClassic), UiLayoutManager.getInstance().selectByTheme(UiLayoutManager.paletteLight));
        if(waveLarge != null && waveSmall != null) {
            // Once a strip has scrolled a full image width it jumps back to 0. A 100 px large wave
            // goes 0, -5, ..., -100 and is reset before drawing.
            if(this.waveLargeOffset <= -waveLarge.getWidth()) {
                this.waveLargeOffset = 0;
            }

            if(this.waveSmallOffset <= -waveSmall.getWidth()) {
                this.waveSmallOffset = 0;
            }

            if(this.waveSmallAltOffset <= -waveSmall.getWidth()) {
                this.waveSmallAltOffset = 0;
            }

            int waveX;
            // Tiles are drawn one image width apart from the offset until past the right edge, so
            // each strip spans the screen.
            for(waveX = this.waveLargeOffset; waveX < width; waveX += waveLarge.getWidth()) {
                graphics.drawImage(waveLarge, waveX, height / 2, Graphics.VCENTER | Graphics.LEFT);
            }

            for(waveX = this.waveSmallOffset; waveX < width; waveX += waveSmall.getWidth()) {
                graphics.drawImage(waveSmall, waveX, height / 2 - 10, Graphics.VCENTER | Graphics.LEFT);
            }

            for(waveX = this.waveSmallAltOffset; waveX < width; waveX += waveSmall.getWidth()) {
                graphics.drawImage(waveSmall, waveX, height / 2 + 10, Graphics.VCENTER | Graphics.LEFT);
            }

            this.waveLargeOffset -= 5;
            this.waveSmallOffset -= 8;
            this.waveSmallAltOffset -= 12;
        }

        int textY = 0;
        int footerY = 0;
        if(logo != null) {
            // Centres the logo in the height above the footer. The shift applies after the
            // subtractions, so 300 px height, a 100 px logo and no footer give y 100.
            textY = height - logo.getHeight() - footerHeight >> 1;
            graphics.drawImage(logo, width - logo.getWidth() >> 1, textY, Graphics.TOP | Graphics.LEFT);
        }

        // Text is anchored to the bottom: with 300 px height, no footer, 15 px lines and 2 rows it
        // starts at 300 - 7 - 30 = 263, and textY then grows by what each drawRow returns.
        textY = height - footerHeight - 7 - layout.getLineHeight(0) * this.wrappedLines.length;
        layout.setTextColor(0);

        for(int row = 0; row < this.wrappedLines.length; ++row) {
            textY += layout.drawRow(graphics, this.wrappedLines[row], width >> 1, textY, true, false, 0);
        }

        if(this.showFooter) {
            graphics.setColor(16777215);
            graphics.fillRect(0, height - footerHeight, width, footerHeight);
            footerY = height - footerHeight + 2;
            int copyrightY = footerY + layout.drawRow(graphics, versionLines, width / 2, footerY, true, false, 2);
            layout.drawRow(graphics, copyrightLines, width / 2, copyrightY, true, false, 2);
        }

    }

    final void setMainScreen(MessengerMainScreen mainScreen) {
        this.mainScreen = mainScreen;
    }

    final boolean hasMainScreen() {
        return this.mainScreen != null;
    }
}
