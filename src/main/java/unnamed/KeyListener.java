/*
 * Callback that ScreenState hands key codes to; its result is passed back to the caller.
 */
package unnamed;

public interface KeyListener {
  boolean handleKey(int key);
}
