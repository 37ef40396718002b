package unnamed;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.AppMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Both commands exit the MIDlet, and Download first opens the download page with the device
 * name appended. Commands are matched by identity, so the alert's own instances must be passed.
 */
final class OutOfMemoryCommandListener implements CommandListener {
	private final Command exitCommand;
	private final Command downloadCommand;

	OutOfMemoryCommandListener(AppCanvas canvas, Command exitCmd,
		Command dlCmd) {
		this.exitCommand = exitCmd;
		this.downloadCommand = dlCmd;
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == exitCommand) {
			AppMIDlet.getInstance().exit();
		} else if (c == downloadCommand) {
			AppContext.getInstance().openUrl(ProxySettingsScreen.decorateUrl(
				"http://get.parlo.example/index.php?&v=0.94&reason=oom&dev=" +
				AppContext.getDevice().getDeviceName()));
			AppMIDlet.getInstance().exit();
		}
	}
}
