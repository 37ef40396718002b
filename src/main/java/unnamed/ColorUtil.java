package unnamed;

import com.ralnerex.messenger.UiLayoutManager;

/**
 * Static shortcuts to the current theme (UiLayoutManager) used by the widgets.
 */
public final class ColorUtil {

    private ColorUtil() {
    }

    /** The colour of the palette for the current theme. */
    public static int pickColor(int[] palette) {
        return UiLayoutManager.getInstance().selectByTheme(palette);
    }

    /** True when the large font layout is in use. */
    public static boolean useLargeLayout() {
        return UiLayoutManager.getInstance().hasLargeFont();
    }

    /** The text for a %TXT_...% key from the strings file. */
    public static String replaceTokens(String key) {
        return UiLayoutManager.getInstance().getString(key);
    }
}
