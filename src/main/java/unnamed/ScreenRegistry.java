package unnamed;

/**
 * Hands the built main screen to the parts that draw outside it: progress panels and their
 * splash screens size themselves by its soft-key bar.
 */
public final class ScreenRegistry {
    private ScreenRegistry() {
    }

    public static void register(MessengerMainScreen screen) {
        ProgressPanel.setMainScreen(screen);
    }
}
