/*
 * Full-screen video preview for one entry of the media list held by MediaListStore: onCreate reads
 * the list and start index, resolvePlayUrl turns the current MediaItem into playUrl (a downloaded
 * local copy when one exists, otherwise the item's small or full URL), and reloadPlayer hands that
 * URL to the VideoPlayer. Swipe gestures move currentIndex with wrap-around and restart playback,
 * and the top-right menu offers edit, save, download, delete or share depending on
 * localFileExists. Delete and download run through MediaDataAccess callbacks that update the list,
 * playUrl and the player, while save and share first convert the video to MP4 through
 * convertToMp4. playUrl, isMp4, shareFileName, currentIndex and currentItem are shared state that
 * these paths read and rewrite, so resolvePlayUrl has to run after every change of currentItem. On
 * back, the result carries NEED_REFRESH and LAST_NAME to the caller.
 */
package com.quarero.app.common.medialist;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.dcdz.R;

import androidx.core.app.ShareCompat;

import core.base.android.util.AppDirectory;
import core.base.android.util.AppLogger;
import app.dorvera.StoragePaths;
import dvr.kit.device.core.common.DvrStatus;
import dvr.kit.device.core.common.BaseActivity;
import core.media.app.module.medialist.data.MediaDataAccess;
import core.media.app.module.medialist.data.TaskHandle;
import core.media.app.module.medialist.menu.MoreMenuAdapter;
import core.media.app.module.medialist.menu.MoreMenuItem;
import core.media.app.module.medialist.store.MediaListStore;
import base.media.tabs.MediaSource;
import dvr.kit.base.event.TachographCommands;
import dvr.kit.base.event.report.TachographSender;
import core.media.kit.dialog.DownloadProgressDialog;
import core.media.kit.dialog.LoadingDialog;
import core.media.kit.dialog.MessageDialog;
import core.media.kit.player.PlayerGestureListener;
import core.media.kit.player.VideoPlayer;
import core.media.kit.transcode.TranscodeCallback;
import core.media.kit.transcode.VideoTranscoder;
import core.media.kit.util.CameraScreenHelper;
import core.media.kit.util.MediaFileUtils;
import core.media.kit.util.ScreenOrientationHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * 视频预览页
 */
public class PlayVideoActivity extends BaseActivity {

    public CameraScreenHelper cameraScreenHelper;
    /**
     * Source given to the player: a local file path or a remote URL, rewritten by resolvePlayUrl
     * whenever currentItem changes.
     */
    public String playUrl;
    public String shareFileName;
    public boolean isMp4;
    /**
     * Created once in initPlayer and reused for every item; switching items only calls startPlay,
     * changeUrl or resumeAt on it.
     */
    public VideoPlayer player = null;
    public TextView titleView;
    public Dialog morePopup;
    public Handler handler;
    public MessageDialog messageDialog;
    public LoadingDialog loadingDialog;
    /**
     * Set after a successful delete or download and returned as NEED_REFRESH so the caller can
     * reload its list.
     */
    public boolean needRefresh;
    public List<MediaItem> mediaItems;
    /**
     * Index into mediaItems; the gesture methods and the delete callback keep it within 0..size-1
     * while the list is non-empty.
     */
    public int currentIndex;
    public MediaItem currentItem;
    public String localRootPath;
    public boolean isLocal;

    /**
     * True when playUrl points at a file on this device; it selects which entries buildMenuItems
     * offers.
     */
    public boolean localFileExists;

    /**
     * Last toast shown, kept so triggerToast can cancel it before showing the next one.
     */
    public Toast toast;
    /**
     * Reset at the start of each delete or download and set by its cancel button, so onFailed can
     * tell a user cancel from a real failure.
     */
    public boolean cancelRequested = false;

    public ScreenOrientationHelper sensorHelper;
    public View topBarLayout;
    public Activity hostActivity;
    public MediaSource mediaSource;

    /**
     * The synchronized methods below lock this listener object, not the activity, so they
     * serialize only with each other.
     */
    public PlayerGestureListener gestureListener = new PlayerGestureListener() {
        @Override
        public void onPrevious() {
            if (player != null) {
                // Each switch runs prepareSwitch, then moves the index (which also resolves the
                // new playUrl), then starts playback of that URL.
                player.prepareSwitch();
                previous();
                reloadPlayer();
            }
        }

        @Override
        public void onNext() {
            if (player != null) {
                player.prepareSwitch();
                next();
                reloadPlayer();
            }
        }

        public final synchronized MediaItem next() {
            int max = mediaItems.size();
            // Wraps forward: with 3 items, index 2 becomes 0; any other index goes up by one.
            if (currentIndex >= max - 1) {
                currentIndex = 0;
            } else {
                currentIndex++;
            }
            return selectCurrent();
        }

        public final synchronized MediaItem previous() {
            int max = mediaItems.size();

            // Wraps backward: with 3 items, index 0 becomes 2. On an empty list the index ends at
            // -1 and selectCurrent returns null.
            if (currentIndex <= 0) {
                currentIndex = max - 1;
            } else {
                currentIndex--;
            }
            return selectCurrent();
        }

        // Clamps currentIndex into range, stores the item in currentItem and refreshes playUrl,
        // isMp4, shareFileName and the title; returns null without touching currentItem when the
        // list is empty.
        public final synchronized MediaItem selectCurrent() {
            int max = mediaItems.size();
            if (max == 0) {
                return null;
            }
            if (currentIndex < 0) {
                currentIndex = 0;
            } else if (currentIndex > max - 1) {
                currentIndex = max - 1;
            }
            currentItem = mediaItems.get(currentIndex);
            resolvePlayUrl();
            return currentItem;
        }
    };

    /** 点击返回按钮 */
    public void clickBack(View view) {
        onBackPressed();
    }

    /** 点击更多 */
    public synchronized void clickMore(View view) {
        try {
            showMorePop(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // When player.stop() returns true the back press ends here and the activity stays open.
        if (ScreenOrientationHelper.isSupported() && player != null) {
            if (player.stop()) {
                return;
            }
        }

        if (cameraScreenHelper != null) {
            cameraScreenHelper.setActive(false);
        }

        // currentItem has to be non-null here because its name goes back as LAST_NAME.
        Intent data = new Intent();
        data.putExtra("NEED_REFRESH", needRefresh);
        data.putExtra("LAST_NAME", currentItem.name);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        if (isPortrait) {
            if (sensorHelper != null) {
                sensorHelper.applyPortrait();
            }
        } else {
            if (sensorHelper != null) {
                sensorHelper.applyLandscape();
            }
        }
        if (player != null) {
            player.setPortrait(isPortrait);
        }
        // The popup is placed relative to the anchor view's size, so it is closed rather than left
        // at a stale spot after rotation.
        dismissMorePopup();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cameraScreenHelper = CameraScreenHelper.create(this);

        setContentViewWithColor(R.layout.activity_media_play_video, Color.BLACK);

        // titleView must be found before resolvePlayUrl runs below, since that method writes the
        // title.
        topBarLayout = findViewById(R.id.top_bar_layout);
        titleView = findViewById(R.id.tv_title);
        hostActivity = this;

        mediaItems = MediaListStore.getItems();
        currentIndex = MediaListStore.getIndex();

        // An empty list or an index of -1 closes the page at once with a toast, before any player
        // or helper is created.
        if (mediaItems == null || mediaItems.size() == 0 || currentIndex == -1) {
            Toast.makeText(this, getString(R.string.file_not_exists),
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Empties the cache "share" folder, so copies made by shareVideo during earlier visits are
        // removed.
        clearShareCache();

        handler = new Handler();
        mediaSource = MediaSource.getInstance();
        if (mediaSource == null) {
            finish();
            return;
        }

        isLocal = MediaListStore.isLocalMode();
        localRootPath = mediaSource.getRootPath();
        currentItem = mediaItems.get(currentIndex);

        // In local mode the item's url is already a device path, so it is used as given; otherwise
        // resolvePlayUrl looks for a downloaded copy first.
        if (isLocal) {
            playUrl = currentItem.url;
            localFileExists = true;
        } else {
            resolvePlayUrl();
        }

        // Play a HTTP stream URL must replace special characters
        if (playUrl.startsWith("http")) {
            playUrl = playUrl.replaceAll(" ", "%20");
        }

        // Both values follow playUrl: resolvePlayUrl sets them again when a gesture or a delete
        // switches items. For "/x/clip.MOV", isMp4 is false and shareFileName is "clip.mp4".
        isMp4 = FilenameUtils.getExtension(playUrl).equalsIgnoreCase("mp4");
        shareFileName = FilenameUtils.getBaseName(playUrl) + ".mp4";

        // sensorHelper is created before initPlayer and is later read by onConfigurationChanged
        // and onWindowFocusChanged.
        sensorHelper = ScreenOrientationHelper.create(this);
        initPlayer();
        titleView.setText(currentItem.name);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The message dialog is dismissed before the player is released so no dialog outlives the
        // window.
        dismissMessageDialog();
        if (player != null) {
            player.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            player.pause();
        }
        if (cameraScreenHelper != null) {
            // Paused here and re-enabled with setActive(true) in onResume; onBackPressed turns it
            // off with setActive(false).
            cameraScreenHelper.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (player != null) {
            player.resume();
        }
        if (cameraScreenHelper != null) {
            cameraScreenHelper.setActive(true);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Landscape is applied again 300 ms later through the main-thread handler made in
            // onCreate; portrait is applied at once.
            if (sensorHelper.isLandscape()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sensorHelper.applyLandscape();
                    }
                }, 300);
            } else {
                sensorHelper.applyPortrait();
            }
        }
    }

    public void showMorePop(View view) {
        // Any popup already open is closed first, so at most one menu exists.
        dismissMorePopup();

        LayoutInflater inflater = LayoutInflater.from(this);
        View contentView = inflater.inflate(R.layout.popup_view, null);

        // set ListView adapter
        ListView popupList = contentView.findViewById(R.id.popup_list);
        MoreMenuAdapter adapter = new MoreMenuAdapter(buildMenuItems());
        popupList.setAdapter(adapter);
        popupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                dismissMorePopup();
                // The cases match the numbers buildMenuItems gives each MoreMenuItem; no item
                // numbered 2 is built.
                switch ((int) id) {
                    case 0:
                        openEditor();
                        break;
                    case 1:
                        saveToGallery();
                        break;
                    case 3:
                        downloadCurrentVideo();
                        break;
                    case 4:
                        confirmDelete();
                        break;
                    case 5:
                        shareVideo();
                        break;
                }
            }
        });

        morePopup = new Dialog(this);
        morePopup.setContentView(contentView);

        // Not focusable while showing, so the popup keeps the activity's system UI visibility
        Window dialogWindow = morePopup.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialogWindow.getDecorView().setSystemUiVisibility(
                getWindow().getDecorView().getSystemUiVisibility());
        dialogWindow.setBackgroundDrawable(ContextCompat.getDrawable(this,
                R.drawable.popup_background));

        // Anchored to the top-right corner: with a 96 px wide, 80 px tall anchor at density 2, x =
        // 48 + 20 = 68 px from the right edge and y = 80 + 20 = 100 px from the top, 292 px wide.
        lp.gravity = Gravity.TOP | Gravity.RIGHT;
        lp.x = view.getWidth() / 2 + dpToPx(10);
        lp.y = view.getHeight() + dpToPx(10);
        lp.width = dpToPx(146);

        morePopup.show();

        // Cleared only after show(), so the window is added without focus and then takes touches
        // and keys again.
        morePopup.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Picks the play source for currentItem: the file at MediaFileUtils.buildLocalPath if it
     * exists, else smallUrl when non-empty, else url. On any exception it falls back to url with
     * localFileExists false, then derives isMp4 and shareFileName and sets the title, so titleView
     * must already be set.
     */
    public final void resolvePlayUrl() {
        try {
            localFileExists = false;
            final String localPath = MediaFileUtils.buildLocalPath(localRootPath, currentItem);
            if (new File(localPath).exists()) {
                playUrl = localPath;
                localFileExists = true;
            } else {
                boolean needSmall = !TextUtils.isEmpty(currentItem.smallUrl);
                playUrl = needSmall ? currentItem.smallUrl : currentItem.url;
            }
        } catch (Exception e) {
            e.printStackTrace();
            playUrl = currentItem.url;
        }
        isMp4 = FilenameUtils.getExtension(playUrl).equalsIgnoreCase("mp4");
        shareFileName = FilenameUtils.getBaseName(playUrl) + ".mp4";

        titleView.setText(currentItem.name);
    }

    public final int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
        return (int) ((dp * density) + 0.5f);
    }

    /**
     * True whenever the DVR is connected, whatever playUrl is; otherwise only for an existing
     * non-http file whose name ends in .mp4 or .ts, ignoring case, so "/sd/a.TS" passes and
     * "/sd/a.mov" does not.
     */
    public final boolean canPlayLocally() {
        if (DvrStatus.getInstance().isConnected()) {
            return true;
        }
        if (!playUrl.startsWith("http") && new File(playUrl).exists()) {
            String url = playUrl.toLowerCase();
            return url.endsWith(".mp4") || url.endsWith(".ts");
        }
        return false;
    }

    /**
     * Builds the single player: DVR info only when canPlayLocally holds, auto-play on, prepare,
     * then all listeners are attached before reloadPlayer starts the first URL.
     */
    public final void initPlayer() {
        player = new VideoPlayer(this);
        if (canPlayLocally()) {
            player.setDvrInfo(DvrStatus.getInstance().getDvrInfo(playUrl));
        }
        player.setAutoPlay(true);
        player.prepare();
        player.setSnapshotListener(snapshotListener);
        player.setGestureListener(gestureListener);
        player.setControlsListener(new VideoPlayer.ControlsListener() {
            @Override
            public void onControlsVisible(boolean visible) {
                triggerSetTopBarVisible(visible);
            }
        });
        player.setOnPlayEnd(new Runnable() {
            @Override
            public void run() {
            }
        });
        player.setInfoListener(new VideoPlayer.InfoListener() {
            // Counts tips for this player instance, so the buffering hint appears at most 3 times
            // per page.
            private int tipCount = 0;

            @Override
            public void onInfo(int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) { // 播放器断网下载提示
                    String url = playUrl.toLowerCase();
                    // The URL is lower-cased first; only prefixes http: and rtsp: match, so an
                    // https: URL shows no tip.
                    if ((url.startsWith("http:") || url.startsWith("rtsp:")) && tipCount < 3) {
                        tipCount++;
                        String tip = getString(R.string.download_to_local_gallery_for_smoothly_playback);
                        triggerToast(tip);
                    }
                }
            }
        });
        player.setErrorListener(new VideoPlayer.ErrorListener() {
            @Override
            public void onError(int errorCode, int innerCode) {
            }
        });

        reloadPlayer();
    }

    public final void reloadPlayer() {
        if (player != null) {
            // Plays whatever playUrl holds now, so callers set it through resolvePlayUrl first.
            player.startPlay(playUrl);
        } else {
            Toast.makeText(this, R.string.player_url_empty, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    public final void clearShareCache() {
        try {
            // The same folder shareVideo copies converted files into before handing them to
            // FileProvider.
            String cacheDir = getCacheDir().getAbsolutePath() + File.separator + "share";
            File file = FileUtils.getFile(cacheDir);
            FileUtils.deleteDirectory(file);
            // deleteDirectory then forceMkdir leaves an empty folder; an IOException is only
            // printed and onCreate carries on.
            FileUtils.forceMkdir(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void dismissLoading() {
        // Skipped while finishing, since dismissing a dialog of a closing window is pointless.
        if (isFinishing()) {
            return;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public final void dismissMessageDialog() {
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
            // Cleared after dismissal so showDialogMessage always builds a fresh dialog.
            messageDialog = null;
        }
    }

    /**
     * Synchronized on the activity, the same lock clickMore holds while it builds the popup.
     */
    public final synchronized void dismissMorePopup() {
        if (morePopup != null && morePopup.isShowing()) {
            morePopup.dismiss();
            morePopup = null;
        }
    }

    public final void showLoading() {
        if (isFinishing()) {
            return;
        }
        // One LoadingDialog is created lazily and reused for every conversion.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this, null);
        }
        loadingDialog.show();
    }

    /**
     * A local file gives edit (0), save (1), delete (4) if the store allows it, and share (5); a
     * remote item gives only download (3) and maybe delete (4).
     */
    public final List<MoreMenuItem> buildMenuItems() {
        List<MoreMenuItem> items = new ArrayList<>();
        if (localFileExists) {
            items.add(new MoreMenuItem(0, getString(R.string.item_edit)));
            items.add(new MoreMenuItem(1,
                    getString(R.string.item_save_to_gallery)));
            if (MediaListStore.isDeletable()) {
                items.add(new MoreMenuItem(4, getString(R.string.item_delete)));
            }
            items.add(new MoreMenuItem(5, getString(R.string.item_share)));
        } else {
            items.add(new MoreMenuItem(3,
                    getString(R.string.item_download)));
            if (MediaListStore.isDeletable()) {
                items.add(new MoreMenuItem(4, getString(R.string.item_delete)));
            }
        }

        return items;
    }

    public final void confirmDelete() {
        if (currentItem == null) {
            return;
        }
        // The prompt names the device or the DVR depending on isLocal.
        String tip = getString(isLocal ? R.string.delete_from_local : R.string.delete_from_dvr);
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage(tip);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The delete starts before this dialog closes; its own progress dialog opens from
                // the callback.
                deleteCurrentVideo();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public final void deleteCurrentVideo() {
        // Playback stops and the player resets before the file is removed.
        if (player != null) {
            player.stop();
            player.reset();
        }

        // This one-item list is both the delete request and what onSucceeded later removes from
        // mediaItems.
        final List<MediaItem> items = new ArrayList<>();
        items.add(currentItem);
        cancelRequested = false;
        MediaDataAccess dao = MediaDataAccess.getInstance();
        dao.deleteMedia(0, isLocal, items, new MediaDataAccess.MediaDownloadCallback(handler) {
            private MessageDialog dialog;
            // dialog and messageView are created in onStarted, so onItemStarted and onFinished
            // rely on onStarted being called before them.
            private TextView messageView;

            @Override
            public void onItemStarted(final MediaItem item, List<MediaItem> allItems) {
                messageView.setText(R.string.deleting_files);
            }

            @Override
            public void onStarted(List<MediaItem> allItems, final TaskHandle handle) {
                MessageDialog.Builder builder = new MessageDialog.Builder(hostActivity);
                builder.setMessage(R.string.deleting_files);
                builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelRequested = true;
                        // Cancels the running task through its handle; the outcome still arrives
                        // through onFailed or onSucceeded.
                        handle.cancel();
                        messageView.setText(R.string.canceling);
                    }
                });
                dialog = builder.create();
                messageView = dialog.getMessageView();
                dialog.show();
            }

            @Override
            public void onSucceeded(List<MediaItem> succeededItems) {
                triggerToast(getString(R.string.delete_succeed));
                // Removes the item sent for deletion, not the list passed in, whichever callback
                // leads here.
                mediaItems.removeAll(items);
                needRefresh = true;
                int total = mediaItems.size();
                if (total > 0) {
                    // When the deleted item was the last, playback wraps to the first item;
                    // otherwise the same index now holds the item that followed the deleted one.
                    // With 5 items, deleting index 3 leaves 4 and index 3 shows the old fifth
                    // item, while deleting index 4 leaves 4 and 4 >= 4 jumps to 0.
                    if (currentIndex >= total) {
                        currentIndex = 0;
                    }
                    currentItem = mediaItems.get(currentIndex);
                    resolvePlayUrl();
                    // The same player instance switches to the next item's URL instead of being
                    // rebuilt.
                    player.changeUrl(playUrl); // 变更此地址进行播放
                } else {
                    // The list is now empty; currentItem still holds the deleted item, whose name
                    // is returned as LAST_NAME.
                    onBackPressed();
                }
            }

            @Override
            public void onFinished() {
                if (isFinishing()) {
                    return;
                }
                dialog.dismiss();
            }

            @Override
            public void onFailed(List<MediaItem> allItems, List<MediaItem> failedItems,
                    String errorMessage) {
                if (failedItems.size() == 0) {
                    if (cancelRequested) {
                        triggerToast(getString(R.string.delete_canceled));
                    } else {
                        triggerToast(getString(R.string.delete_failed));
                    }
                } else {
                    // A non-empty failedItems list is handled the same way as a success.
                    onSucceeded(failedItems);
                }
            }
        });
    }

    public final void downloadCurrentVideo() {
        final List<MediaItem> items = new ArrayList<>();
        items.add(currentItem);
        cancelRequested = false;
        MediaDataAccess dao = MediaDataAccess.getInstance();
        // The item goes in a one-item list, so the progress text reads "1/1".
        dao.downloadMedia(items, true, new MediaDataAccess.MediaDownloadCallback(handler) {
            private DownloadProgressDialog progressDialog;
            // Playback position taken in onStarted and used by onFinished to resume; success
            // resets it to 0.
            private int savedPosition = 0;

            @Override
            public void onItemStarted(final MediaItem item, List<MediaItem> allItems) {
                String message = getString(R.string.downloading_files_,
                        allItems.indexOf(item) + 1, allItems.size());
                progressDialog.setMessage(message);
                progressDialog.setProgress(0);
            }

            @Override
            public void onProgress(long currentByte, long totalByte) {
                // Percent done: 3,000,000 of 12,000,000 bytes gives 25. With totalByte 0 the float
                // quotient is infinite or NaN, which the int cast turns into Integer.MAX_VALUE or
                // 0.
                progressDialog.setProgress((int) (currentByte * 100.0f / totalByte));
            }

            @Override
            public void onStarted(List<MediaItem> allItems, final TaskHandle handle) {
                // Save playback position and reset player
                savedPosition = player.getPosition();
                // The player resets before the dialog opens, so the file is not being streamed
                // while it downloads.
                player.reset();

                progressDialog = new DownloadProgressDialog(hostActivity,
                        getString(R.string.downloading_files));
                // Back cannot close the dialog; only its cancel button stops the task and sends
                // the cancel command to the tachograph.
                progressDialog.setCancelable(false);
                progressDialog.setCancelButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelRequested = true;
                        handle.cancel();
                        progressDialog.setMessage(R.string.canceling);
                        TachographSender.send(TachographCommands.T_E_WIFI_TACHOGRAPH_DOWNLOAD_CANCEL);
                    }
                });
                progressDialog.setProgress(0);
                progressDialog.show();
            }

            @Override
            public void onSucceeded(List<MediaItem> succeededItems) {
                // After a successful download playback starts from the beginning of the local
                // copy; after a cancel or failure it resumes where it stopped.
                savedPosition = 0;
                needRefresh = true;
                triggerToast(getString(R.string.download_succeed));
            }

            @Override
            public void onFinished() {
                if (isFinishing()) {
                    return;
                }
                progressDialog.dismiss();
                // resolvePlayUrl now finds the downloaded file if it was written, turning
                // localFileExists on and the menu into its local form.
                resolvePlayUrl();
                player.resumeAt(playUrl, savedPosition);
            }

            @Override
            public void onFailed(List<MediaItem> allItems, List<MediaItem> failedItems,
                    String errorMessage) {
                Iterator<MediaItem> iterator = failedItems.iterator();
                // Items returned as failed are unchecked.
                while (iterator.hasNext()) { // Uncheck the returned items
                    MediaItem item = iterator.next();
                    item.checked = false;
                }
                if (failedItems.size() == 0) {
                    if (cancelRequested) {
                        triggerToast(getString(R.string.download_canceled));
                    } else {
                        // With nothing in failedItems, the toast is the cancel text if the user
                        // pressed cancel, else the error message from the data layer.
                        triggerToast(errorMessage);
                    }
                } else {
                    // A non-empty failedItems list takes the success path: position reset,
                    // needRefresh set and a success toast.
                    onSucceeded(failedItems);
                }
            }
        });
    }

    /** 保存当前文件到相册 */
    public final void saveToGallery() {
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(boolean ok, String mp4File) {
                if (ok) {
                    // The converted temporary file is stored under shareFileName, so "/x/clip.MOV"
                    // is saved as "clip.mp4".
                    if (MediaFileUtils.saveToGallery(getApplication(), mp4File, shareFileName)) {
                        // Built only for the message shown to the user: DCIM, then
                        // StoragePaths.folderName, then "Videos/" and the file name.
                        String album = Environment.DIRECTORY_DCIM + StoragePaths.folderName + "Videos/";
                        album += shareFileName;
                        String message = getString(R.string.save_video_to_gallery_succeed_)
                                + album;
                        showDialogMessage(message);
                    } else {
                        AppLogger.error("保存到相册出错!");
                        triggerToast(getString(R.string.video_process_failed));
                    }
                } else {
                    AppLogger.error("保存到相册出错!!");
                    triggerToast(getString(R.string.video_process_failed));
                }
            }
        };

        // Conversion runs even when the source is already MP4; the callback gets the temp file
        // path.
        convertToMp4(callback);
    }

    public final void shareVideo() {
        // An MP4 is shared straight from playUrl with no copy.
        if (isMp4) {
            sendVideoIntent(new File(playUrl));
            return;
        }

        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(boolean ok, String mp4File) {
                if (ok) {
                    try {
                        // Copied into the cache "share" folder under shareFileName, so the
                        // receiving app sees a readable name; an IOException is only printed and
                        // nothing is shared.
                        File dest = FileUtils.getFile(getCacheDir().getAbsolutePath()
                                + File.separator + "share" + File.separator
                                + shareFileName);
                        File source = FileUtils.getFile(mp4File);
                        FileUtils.copyFile(source, dest);
                        sendVideoIntent(dest);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    triggerToast(getString(R.string.video_process_failed));
                }
            }
        };

        convertToMp4(callback);
    }

    public final void sendVideoIntent(File file) {
        // The authority must match a FileProvider declared for this app, and FileProvider rejects
        // a file outside its configured paths with IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(hostActivity, "com.quarero.dcdz", file);
        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(hostActivity);
        builder.setType("video/*");
        builder.setStream(uri);
        Intent intent = builder.getIntent();
        // Read permission on the content URI is granted to the app that receives the share.
        startActivity(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    public final void showDialogMessage(String message) {
        // The previous message dialog closes first, so only the newest is kept in messageDialog.
        dismissMessageDialog();

        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.dialog_ok, null);
        messageDialog = builder.show();
    }

    public final void triggerToast(final String message) {
        // Posted to the UI thread so snapshot and transfer callbacks can call it from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The previous toast is cancelled so rapid messages replace each other instead of
                // queuing.
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
                toast = Toast.makeText(PlayVideoActivity.this, message, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    public final void triggerSetTopBarVisible(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // GONE rather than INVISIBLE, so the bar gives up its space while the player
                // controls are hidden.
                topBarLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    public final void transcodeVideo(String source, String target, TranscodeCallback callback) {
        // ffmpeg-style arguments: video copied as is, audio re-encoded to AAC when playUrl ends in
        // mov (case ignored), copied otherwise; the choice reads playUrl, not source.
        String[] args = new String[] {
                "-i",
                source,
                "-vcodec",
                "copy",
                "-acodec",
                FilenameUtils.getExtension(playUrl).equalsIgnoreCase("mov") ? "aac"
                        : "copy",
                target, "-y"
        };

        VideoTranscoder.run(args, callback);
    }

    public final void openEditor() {
        // Opens the editor on the current file with share mode on; the menu offers this only when
        // localFileExists is true.
        openVideoEditor(playUrl, true);
    }

    public final void openVideoEditor(String localVideo, boolean shareMode) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(this, VideoEditorActivity.class));
        intent.putExtra("DIRECT_SHARE_VIDEO", localVideo);
        intent.putExtra("DISPLAY_TO_SHARE", shareMode);
        // NEW_TASK lets the editor start as its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public final void convertToMp4(final ResultCallback callback) {
        // Every conversion writes the same fixed file; it is deleted first so an earlier output is
        // never reported as this run's result.
        final String mp4Video = AppDirectory.getBasePath() + File.separator + "share/temp_cache.mp4";
        File targetFile = FileUtils.getFile(mp4Video);
        FileUtils.deleteQuietly(targetFile);

        AppLogger.info("保存到相册, url: " + playUrl + "\nmp4Video: " + mp4Video);
        transcodeVideo(playUrl, mp4Video, new TranscodeCallback() {
            @Override
            public void onFailure(String output) {
                Log.d("PlayVideoActivity", "Failure with output : " + output);
                // On failure the callback gets false and a null path.
                callback.onResult(false, null);
            }

            @Override
            public void onFinish() {
                Log.d("PlayVideoActivity", "onFinish");
                // The loading dialog shown in onStart closes here on success and on failure.
                dismissLoading();
            }

            @Override
            public void onStart() {
                Log.d("PlayVideoActivity", "onStart");
                showLoading();
            }

            @Override
            public void onSuccess(String output) {
                Log.d("PlayVideoActivity", "SUCCESS with output : " + output);
                callback.onResult(true, mp4Video);
            }
        });
    }

    /**
     * ok false always comes with a null mp4File; ok true carries the converted file path.
     */
    public interface ResultCallback {
        void onResult(boolean ok, String mp4File);
    }

    public VideoPlayer.SnapshotListener snapshotListener = new VideoPlayer.SnapshotListener() {

        @Override
        public void onSnapshot(final Bitmap bitmap) {
            Log.d("PlayVideoActivity",
                    "width:" + (bitmap != null ? bitmap.getWidth() : "null"));

            // Saving runs on a new thread to keep file work off the UI thread; the result toast is
            // posted back through triggerToast.
            new Thread() {
                @Override
                public void run() {
                    if (MediaFileUtils.saveSnapshot(getApplication(), bitmap)) {
                        triggerToast(getString(R.string.save_snapshot_succeed));
                    } else {
                        triggerToast(getString(R.string.save_snapshot_failed));
                    }
                }
            }.start();
        }
    };

}
