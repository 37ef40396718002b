package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Countdown line inside a Notification: the time left (m:ss) over a shrinking bar, counted from
 * when it is first shown. At zero it sends CommandEvent(this, 1) to its handler once.
 */
public final class Reminder extends Screen {
    private final int seconds;
    private Font font;
    private int textColor;
    private int startTime = -1;
    private boolean fired;

    public Reminder(String name, int seconds, ActionHandler handler) {
        super(name, handler);
        this.seconds = seconds;
        setFocusable(false);
        setFont(layout.getFont(0));
    }

    public final void setFont(Font font) {
        this.font = font;
        height = font.getHeight() + 8;
        updateLayout();
    }

    public final void setTextColor(int color) {
        textColor = color;
    }

    /** Milliseconds left, the full time until the line is first shown. */
    public final int getRemaining() {
        if (startTime < 0) {
            return seconds * 1000;
        }
        int left = seconds * 1000 - (AppCanvas.getElapsed() - startTime);
        return left > 0 ? left : 0;
    }

    public final void paint(Graphics g) {
        if (startTime < 0) {
            startTime = AppCanvas.getElapsed();
        }
        int left = getRemaining();
        if (left == 0 && !fired) {
            fired = true;
            if (handler != null) {
                handler.dispatch(new CommandEvent(this, 1, null));
            }
        }
        int secondsLeft = (left + 999) / 1000;
        int rest = secondsLeft % 60;
        String text = secondsLeft / 60 + (rest < 10 ? ":0" : ":") + rest;
        g.setFont(font);
        g.setColor(textColor);
        g.drawString(text, posX + width / 2, posY + 2, Graphics.TOP | Graphics.HCENTER);
        int barY = posY + font.getHeight() + 3;
        int barWidth = width - 8;
        g.drawRect(posX + 4, barY, barWidth, 3);
        if (seconds > 0) {
            g.fillRect(posX + 4, barY, (int) ((long) barWidth * left / (seconds * 1000L)), 4);
        }
    }
}
