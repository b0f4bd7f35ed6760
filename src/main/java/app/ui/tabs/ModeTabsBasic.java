/*
 * Defines the basic remote media layout with two tabs, normal videos and photos, each listing the
 * default camera; it has no event tab.
 */
package app.ui.tabs;

import com.quarero.dcdz.R;

import base.media.tabs.MediaFetcher;
import base.media.tabs.MediaSource;
import base.media.tabs.MediaTab;
import base.media.tabs.MediaTabConfig;
import base.media.tabs.TabData;
import common.util.AppHolder;

import java.util.ArrayList;
import java.util.List;

public class ModeTabsBasic extends MediaTabConfig {

    /**
     * Config id 0 is also returned by ModeTabsNormal.
     */
    @Override
    public int getConfigId() {
        return 0;
    }

    @Override
    public int getLayoutType() {
        return 1;
    }

    @Override
    public void buildTabs(TabData data) {
        List<MediaTab> tabs = new ArrayList<>();
        data.setTabs(tabs);

        //first tab
        List<MediaSource> firstTab = new ArrayList<>();
        // Tab types 0 and 3 are the values DrCallback.loadRemoteFiles uses for unlocked videos and
        // photos.
        tabs.add(MediaTab.create(AppHolder.getContext().getString(R.string.tab_normal), 0, firstTab));
        MediaFetcher firstFetcher = new MediaFetcher(18);
        firstTab.add(MediaSource.ofVideo(AppHolder.getContext().getString(R.string.tab_def_camera), 0, firstFetcher));

        //second tab
        List<MediaSource> thirdTab = new ArrayList<>();
        tabs.add(MediaTab.create(AppHolder.getContext().getString(R.string.tab_photo), 3, thirdTab));
        MediaFetcher thirdFetcher = new MediaFetcher(18);
        thirdTab.add(MediaSource.ofPhoto(AppHolder.getContext().getString(R.string.tab_def_camera), 0, thirdFetcher));
    }
}
