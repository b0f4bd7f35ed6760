/*
 * Lists the camera's or the phone's media in tabs built from the current MediaTabConfig, each tab
 * loaded by the fetcher of its first MediaSource. In remote mode onCreate first calls
 * requestModeTwo on the DvrStatus callback and selects a tab only when that succeeds; a failure
 * closes the screen. selectTab clears the list, publishes the source and calls load, whose
 * callbacks hop to the UI thread. showItems and showMore set shownCount a page at a time, and
 * ItemAdapter reports shownCount as its row count, so rows appear page by page as the user
 * scrolls.
 */
package com.quarero.app.common.medialist;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.dcdz.R;

import base.media.load.FileLoadCallback;
import base.media.tabs.MediaSource;
import base.media.tabs.MediaTab;
import base.media.tabs.MediaTabConfig;
import base.media.tabs.TabData;
import core.media.app.module.medialist.store.MediaListStore;
import core.media.kit.dialog.LoadingDialog;
import dvr.kit.device.core.common.BaseActivity;
import dvr.kit.device.core.common.DvrStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The files of the camera (remote) or of the phone (local_mode), in the tabs of the current
 * MediaTabConfig. The camera is put in playback mode while the list is open and records again
 * once it closes. Tapping a video opens the player; a player that changed the files reloads the
 * list.
 */
public class MediaListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Request code of the player; onActivityResult ignores results from anything else.
     */
    private static final int REQUEST_PLAY = 1;

    private boolean localMode;
    private List<MediaTab> tabs;
    /**
     * -1 until the first selectTab; load and pageSize index tabs with it, so they need a selected
     * tab.
     */
    private int currentTab = -1;
    private List<MediaItem> items = new ArrayList<>();
    /**
     * How many of items the adapter exposes; kept between 0 and items.size().
     */
    private int shownCount;
    /**
     * Name handed back by the player, consumed and cleared by the next showItems.
     */
    private String lastName;
    private LinearLayout tabRow;
    private ListView listView;
    private final ItemAdapter adapter = new ItemAdapter();
    private LoadingDialog loadingDialog;
    /**
     * Used only in getView, which runs on the UI thread.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithColor(R.layout.media_list_activity, 0xFF0B1820);
        // goto_page is the tab to open first, 0 when absent.
        localMode = getIntent().getBooleanExtra("local_mode", false);
        final int page = getIntent().getIntExtra("goto_page", 0);

        TabData data = new TabData();
        MediaTabConfig.getCurrent().buildTabs(data);
        tabs = data.getTabs();
        tabRow = findViewById(R.id.media_tab_row);
        for (int i = 0; i < tabs.size(); i++) {
            final int index = i;
            TextView tabView = new TextView(this);
            tabView.setText(tabs.get(i).title);
            tabView.setGravity(Gravity.CENTER);
            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
            // Width 0 with weight 1 gives every tab an equal share of the row.
            tabRow.addView(tabView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }

        listView = findViewById(R.id.media_list);
        listView.setEmptyView(findViewById(R.id.media_list_empty));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // The next page is shown once the last row shown comes into view.
                if (total > 0 && first + visible >= total && shownCount < items.size()) {
                    // Each call adds one page; once shownCount reaches items.size() the check
                    // above stops further calls.
                    showMore();
                }
            }
        });

        // Local files need no camera mode change, so the tab loads at once.
        if (localMode) {
            selectTab(page);
            return;
        }
        // The dialog stays up through the mode change; on success load's onFinish dismisses it.
        showLoading();
        DvrStatus.getInstance().getCallback().requestModeTwo(new DvrStatus.PrepareCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        selectTab(page);
                    }
                });
            }

            @Override
            public void onFailed(String reason) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        // Finishing here makes onDestroy call resumeRecord, since the screen is
                        // remote and finishing.
                        finish();
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissLoading();
        // isFinishing separates closing the screen from a destroy for a configuration change, so
        // recording resumes only when the list really closes; local mode never changed the
        // camera's mode.
        if (!localMode && isFinishing()) {
            DvrStatus.getInstance().getCallback().resumeRecord();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A player that closes without result data leaves the list as it is.
        if (requestCode != REQUEST_PLAY || data == null) {
            return;
        }
        lastName = data.getStringExtra("LAST_NAME");
        // NEED_REFRESH reloads the tab from its source; otherwise the same items are shown again
        // so lastName can bring the played item into view.
        if (data.getBooleanExtra("NEED_REFRESH", false)) {
            load();
        } else {
            showItems(items);
        }
    }

    public final void selectTab(int index) {
        // An out-of-range index, such as a goto_page beyond the tab count, selects nothing and
        // loads nothing.
        if (isFinishing() || index < 0 || index >= tabs.size()) {
            return;
        }
        currentTab = index;
        for (int i = 0; i < tabRow.getChildCount(); i++) {
            ((TextView) tabRow.getChildAt(i)).setTextColor(i == index ? 0xFFFF9539 : 0xFFBDBDBD);
        }
        // A fresh list and count empty the rows at once, before the new tab's answer arrives.
        items = new ArrayList<>();
        shownCount = 0;
        adapter.notifyDataSetChanged();
        // The tab's first source is set as MediaSource's shared instance before loading.
        MediaSource.setInstance(tabs.get(index).sources.get(0));
        load();
    }

    /** Loads the current tab from its source; answers from other tabs are dropped. */
    public final void load() {
        // Captured at call time: if the user loads tab 0 and switches to tab 1 before the reply,
        // the reply for 0 fails the check in onLoaded and is dropped.
        final int tabIndex = currentTab;
        final MediaTab tab = tabs.get(tabIndex);
        MediaSource source = tab.sources.get(0);
        source.fetcher.load(tab, source, localMode, new FileLoadCallback() {
            @Override
            public void onStart() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoading();
                    }
                });
            }

            @Override
            public void onLoaded(final List<MediaItem> loaded) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // onFinish below still dismisses the dialog even when the answer is
                        // dropped.
                        if (tabIndex == currentTab) {
                            showItems(loaded);
                        }
                    }
                });
            }

            @Override
            public void onError(final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Empty messages, and toasts after the screen is finishing, are skipped.
                        if (!TextUtils.isEmpty(message) && !isFinishing()) {
                            Toast.makeText(MediaListActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public void onFinish() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                    }
                });
            }
        });
    }

    /** Shows the list newest first, a page at a time, with the last played item in view. */
    private void showItems(List<MediaItem> list) {
        Collections.sort(list);
        items = list;
        // For example, with a page size of 20 and 45 items, 20 rows show first.
        shownCount = Math.min(pageSize(), items.size());
        int selected = -1;
        // The loop runs only when a name came back; if that item is at index 34, shownCount grows
        // to 35 so its row exists for setSelection.
        for (int i = 0; lastName != null && i < items.size(); i++) {
            if (lastName.equals(items.get(i).name)) {
                selected = i;
                shownCount = Math.max(shownCount, i + 1);
                break;
            }
        }
        // Cleared so later reloads or tab changes do not jump back to this item.
        lastName = null;
        adapter.notifyDataSetChanged();
        if (selected >= 0) {
            listView.setSelection(selected);
        }
    }

    private void showMore() {
        // With 20 shown, a page of 20 and 45 items, the count goes to 40 and then to 45.
        shownCount = Math.min(shownCount + pageSize(), items.size());
        adapter.notifyDataSetChanged();
    }

    private int pageSize() {
        // The page size comes from the fetcher of the current tab's first source.
        return tabs.get(currentTab).sources.get(0).fetcher.pageSize;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is always below shownCount, which never exceeds items.size(), so it indexes
        // items directly.
        MediaItem item = items.get(position);
        if (item.photo) {
            return;
        }
        // The camera keeps its event files read-only, so those are not offered for deletion there.
        MediaListStore.open(items, position, localMode, localMode || !item.locked);
        // The list and position are stored through MediaListStore before the player starts; local
        // files open the map player, camera files the plain player.
        Class<?> player = localMode ? PlayVideoWithMapActivity.class : PlayVideoActivity.class;
        startActivityForResult(new Intent(this, player), REQUEST_PLAY);
    }

    private void showLoading() {
        if (isFinishing()) {
            return;
        }
        // Created once and reused for every later load.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this, getString(R.string.media_list_loading));
        }
        loadingDialog.show();
    }

    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Only the shown page count, not the whole list, so rows beyond it do not exist until
            // showMore.
            return shownCount;
        }

        @Override
        public MediaItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                // Recycled rows are reused; only new rows are inflated.
                view = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            MediaItem item = items.get(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(item.name);
            ((TextView) view.findViewById(android.R.id.text2))
                    .setText(item.sizeStr + "  " + dateFormat.format(new Date(item.time)));
            return view;
        }
    }
}
