package unnamed;

/**
 * A list entry that takes keys while it has the focus.
 */
public interface KeyHandlingItem {

    /**
     * @return true if the key was not consumed
     */
    boolean keyPressed(int keyCode, int action);
}
