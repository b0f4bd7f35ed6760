package base.media.tabs;

/**
 * A set of tabs for the media list. The list screen shows the tabs of the current config.
 */
public abstract class MediaTabConfig {

    private static MediaTabConfig current;

    public abstract int getConfigId();

    public abstract int getLayoutType();

    public abstract void buildTabs(TabData data);

    public static synchronized void setCurrent(MediaTabConfig config) {
        current = config;
    }

    public static synchronized MediaTabConfig getCurrent() {
        return current;
    }
}
