/*
 * Any command on an alert that uses this listener puts the app's canvas back on the display; the
 * canvas argument is not kept.
 */
package unnamed;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.AppMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class BackCommandListener implements CommandListener {
    BackCommandListener(AppCanvas canvas) {
    }

    public final void commandAction(Command c, Displayable d) {
        Display.getDisplay(AppMIDlet.getInstance()).setCurrent(
                (AppContext.getInstance().getCanvas()));
    }

}
