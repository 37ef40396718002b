package unnamed;

/**
 * The display that can show a message over the application (the canvas).
 */
public interface MessageHost {

    /** Shows an information alert with a title and a text. */
    void showInfo(String title, String text);

    /** Shows the out-of-memory alert. */
    void showOutOfMemory();
}
