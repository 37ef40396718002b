package unnamed;

/**
 * Told by a TextInput when its text becomes non-empty (typing) or empty again.
 */
public interface TextInputListener {

    void setTyping(boolean typing);
}
