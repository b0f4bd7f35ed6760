/*
 * Holds the tabs a config builds; the list starts empty, and setTabs replaces it with the given
 * list.
 */
package base.media.tabs;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the tabs a MediaTabConfig builds.
 */
public class TabData {

    private List<MediaTab> tabs = new ArrayList<>();

    public void setTabs(List<MediaTab> tabs) {
        this.tabs = tabs;
    }

    public List<MediaTab> getTabs() {
        return tabs;
    }
}
