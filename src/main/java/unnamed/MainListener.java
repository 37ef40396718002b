package unnamed;

/**
 * Told by UiLayoutManager when the colour theme changes (the main screen redraws its background).
 */
public interface MainListener {

    void onThemeChanged();
}
