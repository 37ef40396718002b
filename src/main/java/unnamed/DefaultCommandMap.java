package unnamed;

import com.ralnerex.messenger.AppContext;

/**
 * The soft-key bar of the messenger: soft-key codes -6/-7 unless the JAD overrides them
 * (ralneRex-Softkey-Left/Right), or as learnt on the key setup screens; commands go to the
 * messenger's action handler.
 */
public final class DefaultCommandMap extends CommandMap {
    private final AppContext messenger;
    private int leftKey;
    private int rightKey;

    public DefaultCommandMap(MessengerMainScreen screen, AppContext messenger) {
        super(screen);
        this.messenger = messenger;
        Integer left = AppContext.getDevice().getSoftkeyLeft();
        Integer right = AppContext.getDevice().getSoftkeyRight();
        leftKey = left != null ? left.intValue() : -6;
        rightKey = right != null ? right.intValue() : -7;
    }

    protected final boolean isLeftKey(int keyCode) {
        // On the left key setup screen, the first non-navigation key the device sends is taken as
        // its left soft key.
        if (keyCode != leftKey && keyCode != rightKey && screen.getCurrentScreen() == ScreenId.LEFT_KEY_SETUP
                && keyCode < 0 && getGameAction(keyCode) == 0) {
            leftKey = keyCode;
        }
        return keyCode == leftKey;
    }

    protected final boolean isRightKey(int keyCode) {
        if (keyCode != leftKey && keyCode != rightKey && screen.getCurrentScreen() == ScreenId.RIGHT_KEY_SETUP
                && keyCode < 0 && getGameAction(keyCode) == 0) {
            rightKey = keyCode;
        }
        return keyCode == rightKey;
    }

    protected final int getGameAction(int keyCode) {
        try {
            return messenger.getCanvas().getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    protected final void dispatch(CommandEvent event) {
        messenger.getActionHandler().dispatch(event);
    }
}
