package unnamed;

/**
 * Told by BannerManager when the banner of its slot changes and when banners are shown or hidden.
 */
public interface BannerObserver {

    void onBannerChanged(Banner banner);

    void onVisibilityChanged(boolean visible);
}
