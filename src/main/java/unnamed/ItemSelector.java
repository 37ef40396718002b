/*
 * Contract for an item container: item count, focus, item positions, scroll offsets, coordinate
 * conversion and pointer events.
 */
package unnamed;

public interface ItemSelector {
    int getItemCount();

    int getFocusIndex();

    void handleEvent(int type, int x, int y);

    int getItemX(int index);

    int getItemY(int index);

    int toLocalX(int x);

    int toLocalY(int y);

    int getScrollX();

    int getScrollY();

}
