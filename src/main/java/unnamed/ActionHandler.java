package unnamed;

/**
 * Receiver of the command events that widgets, menus and soft keys send
 * (the UI event dispatcher and a few settings managers implement it).
 */
public interface ActionHandler {

    /**
     * Handles one event.
     *
     * @param event command id, source and data
     */
    void dispatch(CommandEvent event);
}
