/*
 * Defines the layout used for local media browsing. It has the same three tabs as ModeTabsEvent,
 * normal (0), event (1) and photo (3), each with one default-camera source.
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

public class ModeTabsNormal extends MediaTabConfig {

    @Override
    public int getConfigId() {
        // Shares config id 0 with ModeTabsBasic even though it builds three tabs, and shares
        // layout type 2 with ModeTabsEvent.
        return 0;
    }

    @Override
    public int getLayoutType() {
        return 2;
    }

    @Override
    public void buildTabs(TabData data) {
        List<MediaTab> tabs = new ArrayList<>();
        data.setTabs(tabs);

        //first tab
        List<MediaSource> firstTab = new ArrayList<>();
        tabs.add(MediaTab.create(AppHolder.getContext().getString(R.string.tab_normal), 0, firstTab));
        MediaFetcher firstFetcher = new MediaFetcher(18);
        firstTab.add(MediaSource.ofVideo(AppHolder.getContext().getString(R.string.tab_def_camera), 0, firstFetcher));

        //second tab
        List<MediaSource> secondTab = new ArrayList<>();
        // The event tab's fetcher is built with 16 and the other two with 18, the same as in
        // ModeTabsEvent.
        tabs.add(MediaTab.create(AppHolder.getContext().getString(R.string.tab_event), 1, secondTab));
        MediaFetcher secondFetcher = new MediaFetcher(16);
        secondTab.add(MediaSource.ofVideo(AppHolder.getContext().getString(R.string.tab_def_camera), 0, secondFetcher));

        //third tab
        List<MediaSource> thirdTab = new ArrayList<>();
        tabs.add(MediaTab.create(AppHolder.getContext().getString(R.string.tab_photo), 3, thirdTab));
        MediaFetcher thirdFetcher = new MediaFetcher(18);
        thirdTab.add(MediaSource.ofPhoto(AppHolder.getContext().getString(R.string.tab_def_camera), 0, thirdFetcher));
    }
}
