/*
 * Plays a recorded video beside a Google map of its GPS track, and moves a car marker and updates
 * the speed, heading and time displays as playback advances. onCreate loads the media list and
 * track points from MediaListStore and hands off to PlayVideoActivity when there is no track;
 * otherwise it starts the map. onMapReady draws the track and only then sets the video path, so
 * playback starts after the map exists. A Handler on the UI thread runs a 500 ms tick (message 1)
 * that refreshes the seek bar, the car marker and the time label, and a delayed message 2 hides
 * the controls. The overflow menu edits, saves to the gallery, deletes or shares the current file,
 * and transcodes into the cache's share folder first where needed. onBackPressed returns
 * NEED_REFRESH and LAST_NAME to the caller, and a full-screen player started with request code 100
 * sends back the position and dashboard state.
 */
package com.quarero.app.common.medialist;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.dcdz.R;
import com.quarero.lib.ijkplayer.IjkVideoView;

import app.dorvera.StoragePaths;
import dvr.kit.device.core.common.BaseActivity;
import core.media.app.module.medialist.data.MediaDataAccess;
import core.media.app.module.medialist.data.TaskHandle;
import core.media.app.module.medialist.menu.MoreMenuAdapter;
import core.media.app.module.medialist.menu.MoreMenuItem;
import core.media.app.module.medialist.store.MediaListStore;
import lib.dashcam.app.common.media.track.TrackPoint;

import core.media.kit.dialog.MessageDialog;
import core.media.kit.dialog.LoadingDialog;
import core.media.kit.transcode.VideoTranscoder;
import core.media.kit.transcode.TranscodeCallback;
import core.media.kit.util.CameraScreenHelper;
import core.media.kit.util.MediaFileUtils;
import lib.dashcam.kit.util.TrackBinder;

import core.base.android.util.AppLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class PlayVideoWithMapActivity extends BaseActivity implements OnMapReadyCallback {
    /**
     * Shared list taken from MediaListStore in onCreate; a successful delete removes the current
     * item from it, which is why needRefresh is then set.
     */
    private List<MediaItem> mediaItems;
    /**
     * Position of currentItem in mediaItems, read from MediaListStore at start and moved only by a
     * successful delete.
     */
    private int currentIndex;
    private MediaItem currentItem;
    private CameraScreenHelper cameraScreenHelper;
    /**
     * Same object as this, kept for use as a Context inside anonymous classes such as the delete
     * callback and the toast runnable.
     */
    private Activity hostActivity;
    /**
     * Set once an item is deleted; onBackPressed returns it to the caller as NEED_REFRESH.
     */
    private boolean needRefresh;


    private Animation snapAnimation;
    private View timeView;
    private TextView mapTimeLabel;
    /**
     * Last marker tapped on the map; a tap on the map itself closes that marker's info window and
     * clears this field.
     */
    private Marker selectedMarker;

    private View snapshotIcon;
    private View snapAnim;
    private View snapLayout;
    private ImageView snapImage;

    private TextView totalTimeText;
    private SpeedDashboard speedDashboard;
    private CompressDashboard compressDashboard;
    private View controlView;
    private View controlBar;
    private IjkVideoView videoView;
    /**
     * True between onPause and onResume; while it is true the tick handler does not reschedule
     * itself, which ends the 500 ms loop.
     */
    private boolean paused = false;
    /**
     * True while the user drags the seek bar, so the tick leaves the progress and the car marker
     * alone and only the time label follows.
     */
    private boolean seeking = false;
    private SeekBar progressSeekBar;
    private Handler uiHandler;
    private ImageButton playPauseButton;
    private TextView titleText;
    private MapView mapView;
    private GoogleMap googleMap;
    /**
     * Built on the first updateCarMarker call and reused; its position and rotation matter only
     * for the first addMarker, because later ticks move carMarker directly.
     */
    private MarkerOptions carMarkerOptions;
    /**
     * Bounds of every drawn track coordinate, built in onMapReady and used to fit the camera with
     * 50 px padding.
     */
    private LatLngBounds trackBounds;
    private View dashboardIcon;
    private TextView currentTimeText;
    /**
     * Starts at 1 so updateSeekProgress divides by a nonzero value before onPrepared sets the real
     * duration in milliseconds.
     */
    private long durationMs = 1;
    private Marker carMarker;
    private Dialog morePopup;
    private MessageDialog messageDialog;
    /**
     * Hides the snapshot preview; it is posted 2 s after the flash animation ends and removed
     * before each repost, so only the latest snapshot's timer runs.
     */
    private Runnable hideSnapLayoutTask = new Runnable() {
        @Override
        public void run() {
            snapLayout.setVisibility(View.GONE);
        }
    };
    private int lastSegmentIndex = -1;  // 上次位置的线段索引
    private int interpolationStep = 1;    // 当前线段索引的插值步数

    /**
     * updateCarMarker treats index i as the point for second i of playback; onCreate makes sure
     * the list is non-null and non-empty before any map code runs.
     */
    private List<TrackPoint> trackPoints;
    private String videoUrl;
    private String videoName;
    /**
     * True when the URL's extension is mp4 in any letter case; only then are files shared or
     * handed on without transcoding.
     */
    private boolean isMp4;
    /**
     * Base name of the video URL with an .mp4 extension, so a.mov becomes a.mp4; used as the name
     * of the gallery copy and of the shared copy.
     */
    private String shareFileName;

    /**
     * Puts start and stop icons, centered on their points, at the first and last track points; it
     * reads both without checking valid, and relies on onCreate having ensured that the list is
     * not empty.
     */
    private void addStartEndMarkers() {
        if (googleMap == null)
            return;

        TrackPoint startPoint = trackPoints.get(0);

        LatLng startPos = new LatLng(startPoint.latitude, startPoint.longitude);
        MarkerOptions startOptions = new MarkerOptions();
        startOptions.position(startPos);
        startOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_start));
        startOptions.anchor(0.5f, 0.5f);
        startOptions.flat(true);
        googleMap.addMarker(startOptions);

        int lastIndex = trackPoints.size() - 1;
        TrackPoint stopPoint = trackPoints.get(lastIndex);
        LatLng stopPos = new LatLng(stopPoint.latitude, stopPoint.longitude);
        MarkerOptions stopOptions = new MarkerOptions();
        stopOptions.position(stopPos);
        stopOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_stop));
        stopOptions.anchor(0.5f, 0.5f);
        stopOptions.flat(true);
        googleMap.addMarker(stopOptions);
    }

    /**
     * Passes the video to the external frame activity through launchShareActivity; non-MP4 files
     * are transcoded first, and then the shared path is the cache file temp_cache.mp4.
     */
    private void shareCurrentVideo() {
        if (!isMp4) {
            transcodeCurrentVideo(new VideoProcessCallback() {
                @Override
                public void onResult(boolean success, String file) {
                    if (success)
                        launchShareActivity(file, false);
                    else
                        showToastOnUi(getString(R.string.video_process_failed));
                }
            });
        } else {
            launchShareActivity(videoUrl, false);
        }
    }

    /**
     * Writes to cache/share/temp_cache.mp4, the same path on every call, so the old file is
     * removed first and each transcode replaces the previous one. The loading dialog spans onStart
     * to onFinish, and the callback gets the output path only on success.
     */
    private void transcodeCurrentVideo(final VideoProcessCallback callback) {
        final String fileName = getCacheDir().getAbsolutePath() + File.separator + "share/temp_cache.mp4";
        FileUtils.deleteQuietly(FileUtils.getFile(fileName));
        transcodeVideo(videoUrl, fileName, new TranscodeCallback() {
            @Override
            public void onFailure(String error) {
                callback.onResult(false, null);
            }

            @Override
            public void onFinish() {
                dismissLoadingDialog();
            }

            @Override
            public void onStart() {
                showLoadingDialog();
            }

            @Override
            public void onSuccess(String message) {
                callback.onResult(true, fileName);
            }
        });
    }

    /**
     * Builds the overflow menu entries, whose ids decide the action in showMorePop.
     */
    private List<MoreMenuItem> buildMoreMenuItems() {
        List<MoreMenuItem> menuList = new ArrayList<>();
        menuList.add(new MoreMenuItem(0, getString(R.string.item_edit)));
        menuList.add(new MoreMenuItem(1, getString(R.string.item_save_to_gallery)));
        // Without delete permission the menu holds three entries with ids 0, 1 and 4; with it,
        // four entries with ids 0, 1, 3 and 4.
        if (MediaListStore.isDeletable()) {
            menuList.add(new MoreMenuItem(3, getString(R.string.item_delete)));
        }
        menuList.add(new MoreMenuItem(4, getString(R.string.item_share)));
        return menuList;
    }

    /**
     * Asks before deleting; only the confirm button reaches deleteCurrentFile, and nothing happens
     * when there is no current item.
     */
    private void showDeleteConfirm() {
        if (currentItem == null)
            return;

        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setTitle(R.string.delete_from_local_title);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteCurrentFile();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Builds an ffmpeg-style argument list: the video stream is copied, and audio is copied too
     * unless the extension is mov, in which case it is re-encoded as aac; -y lets the output be
     * overwritten. The only caller passes videoUrl as sourceFile, and the extension check also
     * reads videoUrl.
     */
    private void transcodeVideo(String sourceFile, String destFile, TranscodeCallback listener) {
        String audioType = "copy";
        String ext = FilenameUtils.getExtension(videoUrl);
        if (ext.equalsIgnoreCase("mov"))
            audioType = "aac";

        String[] commands = new String[]{"-i", sourceFile, "-vcodec", "copy", "-acodec", audioType, destFile, "-y"};
        VideoTranscoder.run(commands, listener);
    }

    /**
     * Deletes the current item through MediaDataAccess behind a cancellable progress dialog; the
     * callback is built on uiHandler, and on success it trims mediaItems and leaves through
     * onBackPressed so the caller sees NEED_REFRESH.
     */
    private void deleteCurrentFile() {
        // Playback is paused here, and no path below starts it again.
        if (videoView.isPlaying())
            videoView.pause();

        final List<MediaItem> selectedItems = new ArrayList<>();
        selectedItems.add(currentItem);
        // Cleared for each delete, so onFailed reports a cancel only when the user cancelled this
        // run.
        deleteCancelled = false;

        MediaDataAccess.MediaDownloadCallback callback = new MediaDataAccess.MediaDownloadCallback(uiHandler) {
            MessageDialog progressDialog;
            TextView statusText;

            @Override
            public void onStarted(List<MediaItem> items, final TaskHandle handle) {
                MessageDialog.Builder builder = new MessageDialog.Builder(hostActivity);
                builder.setTitle(R.string.deleting_files);
                // Cancel sets the flag before cancelling the task, so a failure reported after the
                // cancel is shown as cancelled rather than failed.
                builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCancelled = true;
                        handle.cancel();
                        statusText.setText(R.string.canceling);
                    }
                });

                progressDialog = builder.create();
                // statusText comes from this dialog; onItemStarted and the cancel button write to
                // it.
                statusText = progressDialog.getMessageView();
                progressDialog.show();
            }

            @Override
            public void onItemStarted(MediaItem item, List<MediaItem> items) {
                statusText.setText(R.string.deleting_files);
            }

            @Override
            public void onFinished() {
                // Skips the dismiss once the activity is finishing, for example when onSucceeded
                // has already called onBackPressed.
                if (isFinishing())
                    return;

                progressDialog.dismiss();
            }

            // After deletion the index resets to 0 when it sits beyond the end of the shortened
            // list. With the list empty, currentItem keeps the deleted item, and its
            // name goes back through LAST_NAME.
            @Override
            public void onSucceeded(List<MediaItem> items) {
                showToastOnUi(getString(R.string.delete_succeed));
                // Removes the item held in selectedItems, matched by equals, rather than the items
                // argument; the same code serves the partial-success call from onFailed.
                mediaItems.removeAll(selectedItems);
                needRefresh = true;
                int remaining = mediaItems.size();

                if (remaining > 0) {
                    if (currentIndex >= remaining)
                        currentIndex = 0;

                    currentItem = mediaItems.get(currentIndex);
                }
                onBackPressed();
            }

            @Override
            public void onFailed(List<MediaItem> failedItems, List<MediaItem> doneItems, String message) {
                // When nothing was deleted, the toast tells a cancel apart from a failure; when
                // some items were done, the run is handled as a success for them.
                if (doneItems.size() == 0) {
                    if (deleteCancelled)
                        showToastOnUi(getString(R.string.delete_canceled));

                    else
                        showToastOnUi(getString(R.string.delete_failed));

                } else {
                    onSucceeded(doneItems);
                }
            }
        };


        MediaDataAccess.getInstance().deleteMedia(0, true, selectedItems, callback);
    }

    /**
     * Maps the playback position to a 0–100 percentage: at 30000 ms of 120000 ms the bar is set to
     * 25.
     */
    private void updateSeekProgress() {
        int current = videoView.getCurrentPosition();
        float percent = current * 100.0f / durationMs;
        progressSeekBar.setProgress((int) percent);
    }

    /**
     * Moves the car marker and refreshes the speed, heading and map time label for the current
     * playback position. Called from the 500 ms tick, it returns early when the map or track is
     * missing, the index falls outside the track, or the point is invalid; otherwise it puts the
     * car on a track point or part of the way toward the next one.
     */
    private void updateCarMarker() {
        if (googleMap == null)
            return;

        if (trackPoints == null)
            return;

        if (carMarkerOptions == null) {
            carMarkerOptions = new MarkerOptions();
            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.icon_map_car_pos);
            carMarkerOptions.icon(icon);
            carMarkerOptions.anchor(0.5f, 0.5f);
            carMarkerOptions.flat(true);
        }

        int cur = videoView.getCurrentPosition();

        float seconds = cur / 1000.0f;
        int segmentIndex;   // 线段索引
        // Positions are rounded to the nearest second to choose a track point: 2400 ms gives 2 and
        // 2600 ms gives 3, anything from 1 to 999 ms is forced to 1, and exactly 0 ms gives 0.
        if (cur > 0 && cur < 1000) {
            segmentIndex = 1;
        } else {
            segmentIndex = Math.round(seconds);
        }

        // Past the last point, for example 10 points at 10.6 s, the marker stays where it was.
        if (segmentIndex < 0 || segmentIndex >= trackPoints.size())
            return;

        TrackPoint currentPoint = trackPoints.get(segmentIndex);
        if (!currentPoint.valid)
            return;

        float speed;
        float angle;
        LatLng pos;

        // While the same index repeats during playback, each tick moves the car further toward the
        // next point. The first tick on an index takes the else branch and sets the step to 0. The
        // next tick makes it 1, so times is 0.5 and the car sits halfway; the one after makes it
        // 2, times clamps to 1 and the car sits on the next point until the index changes.
        if (lastSegmentIndex == segmentIndex
                && (segmentIndex + 1) < trackPoints.size()
                && videoView.isPlaying()) {
            interpolationStep += 1;   // 增加插值步数
            LatLng a = new LatLng(currentPoint.latitude, currentPoint.longitude);
            TrackPoint nextPoint = trackPoints.get(segmentIndex + 1);
            // An invalid next point ends this tick after the step was already raised, and
            // lastSegmentIndex is not updated.
            if (!nextPoint.valid)
                return;

            LatLng b = new LatLng(nextPoint.latitude, nextPoint.longitude);

            double latA = a.latitude;
            double lngA = a.longitude;
            double latB = b.latitude;
            double lngB = b.longitude;
            double latDiff = (latB - latA);
            double lngDiff = (lngB - lngA);
            double times = 0.5f * interpolationStep;  // 计算插值点的位置
            if (times >= 1) {
                times = 1;
            } else if (times <= -1) {
                times = -1;
            }
            latDiff *= times;
            lngDiff *= times;
            pos = new LatLng(latA + latDiff, lngA + lngDiff);

            // angle holds 360 minus the heading, and the rotation set below takes 360 minus it
            // again, so the marker turns by the heading itself: headings 90 and 100 give angle 265
            // and rotation 95.
            angle = 360 - (currentPoint.angle + nextPoint.angle) * 0.5f;
            speed = (currentPoint.speed + nextPoint.speed) * 0.5f;
        } else {
            pos = new LatLng(currentPoint.latitude, currentPoint.longitude);
            angle = 360 - currentPoint.angle;
            speed = currentPoint.speed;
            interpolationStep = 0;   // 重置插值步数, 插值时累加, 与时间成正比
        }

        lastSegmentIndex = segmentIndex;    // 设置上一段索引

        carMarkerOptions.position(pos);
        carMarkerOptions.rotation(360 - angle);

        // The first call adds the marker; later calls move the existing one.
        if (carMarker == null) {
            carMarker = googleMap.addMarker(carMarkerOptions);
        } else {
            carMarker.setRotation(360 - angle);
            carMarker.setPosition(pos);
        }

        // Between points the speed shown is the mean of the two points, while the time label below
        // keeps the indexed point's time.
        speedDashboard.setSpeed(speed);
        mapTimeLabel.setText(currentPoint.time);

        // The compass always gets the raw heading of the indexed point, even when the car was
        // placed between two points.
        compressDashboard.setAngle(currentPoint.angle);
    }

    /**
     * The tick calls this even while seeking, so the label follows the drag while the bar and the
     * marker stay still.
     */
    private void updateCurrentTimeLabel() {
        long msec = videoView.getCurrentPosition();
        currentTimeText.setText(formatTime(msec));
    }

    private void shareFileIntent(File destVideo) {
        String authorities = "com.quarero.dcdz";
        Uri videoUri = FileProvider.getUriForFile(hostActivity, authorities, destVideo);

        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(hostActivity);
        builder.setType("video/*");
        builder.setStream(videoUri);
        Intent intent = builder.getIntent();
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, and adding 0.5 gives 28.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Request code 100 is the full-screen player started by clickFullscreen; its dash extra
     * restores dashboard visibility and defaults to visible, and a pos other than -1 seeks to
     * where full-screen playback stopped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 100) {
            boolean dashboardState = data.getBooleanExtra("dash", true);
            if (dashboardState)
                showDashboards();
            else
                hideDashboards();

            int pos = data.getIntExtra("pos", -1);
            if (pos != -1) {
                videoView.seekTo(pos);
                showControlsTemporarily();
            }
        }
    }

    /**
     * Opens VideoEditorActivity on the original file, with no transcoding even for non-MP4
     * sources.
     */
    private void editCurrentVideo() {
        launchShareActivity(videoUrl, true);
    }

    /**
     * Drops the milliseconds and shows hours only when there is at least one: 3725000 ms gives
     * 01:02:05 and 65000 ms gives 01:05. Hours are not wrapped at 24.
     */
    private String formatTime(long msec) {
        int total = (int) (msec / 1000);

        int second = total % 60;
        int minute = (total / 60) % 60;
        int hour = total / 3600;

        if (hour > 0) {
            return String.format("%02d:%02d:%02d", hour, minute, second);
        } else {
            return String.format("%02d:%02d", minute, second);
        }
    }

    /**
     * Removing message 2 cancels any pending auto-hide, because the controls are hidden now.
     */
    void hideControls() {
        uiHandler.removeMessages(2);
        controlBar.setVisibility(View.INVISIBLE);
        dashboardIcon.setVisibility(View.INVISIBLE);
        snapshotIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the speed, compass and time views together; isDashboardVisible checks only the speed
     * dashboard, which works because this method and showDashboards are the only places that
     * change the three.
     */
    private void hideDashboards() {
        this.speedDashboard.setVisibility(View.INVISIBLE);
        this.compressDashboard.setVisibility(View.INVISIBLE);
        this.timeView.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Reached from the back key, clickBack and a successful delete; the result carries needRefresh
     * and the name of currentItem, and the screen helper is set inactive before finishing.
     */
    @Override
    public void onBackPressed() {
        if (cameraScreenHelper != null) {
            cameraScreenHelper.setActive(false);
        }

        Intent intent = new Intent();
        intent.putExtra("NEED_REFRESH", needRefresh);
        intent.putExtra("LAST_NAME", currentItem.name);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The item list is checked before anything reads it, and the track is checked before the
     * handler and views are set up. The map is started last, and playback begins only when
     * onMapReady sets the video path.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cameraScreenHelper = CameraScreenHelper.create(this);
        setContentViewWithColor(R.layout.activity_play_video_with_map, Color.BLACK);
        hostActivity = this;
        mediaItems = MediaListStore.getItems();
        // With no items there is nothing to play, so the activity shows a toast and closes.
        if (mediaItems == null || mediaItems.size() == 0) {
            Toast.makeText(this, R.string.file_not_exists, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        MapsInitializer.initialize(this);
        // The cache's share folder is emptied and recreated on every launch, so transcoded copies
        // from earlier runs do not build up.
        resetShareCacheDir();

        trackPoints = MediaListStore.loadTrackPoints();
        currentIndex = MediaListStore.getIndex();
        // currentIndex comes from MediaListStore as it is and must lie within mediaItems.
        currentItem = mediaItems.get(currentIndex);

        videoUrl = currentItem.url;
        videoName = currentItem.name;

        String ext = FilenameUtils.getExtension(videoUrl);
        isMp4 = ext.equalsIgnoreCase("mp4");

        String baseName = FilenameUtils.getBaseName(videoUrl);
        shareFileName = baseName + ".mp4";
        // Without track points the plain player takes over; FLAG_ACTIVITY_FORWARD_RESULT passes
        // this activity's result duty to it, and the zero transition hides the switch.
        if (trackPoints == null || trackPoints.size() == 0) {
            Intent intent = new Intent(this, PlayVideoActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            intent.putExtra("url", videoUrl);
            intent.putExtra("name", videoName);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        // Message 1 is the 500 ms refresh loop, restarted by onResume and removed by onPause.
        // Message 2 hides the controls when it fires, and showControls removes it so the 10 s
        // timeout can restart.
        uiHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case 1:
                        if (!paused) {
                            if (!seeking) {
                                updateSeekProgress();
                                updateCarMarker();
                            }
                            updateCurrentTimeLabel();
                            // The loop reschedules itself only while not paused, so once paused is
                            // set the chain ends.
                            uiHandler.sendEmptyMessageDelayed(1, 500);
                        }
                        break;
                    case 2:
                        if (controlBar.getVisibility() == View.VISIBLE) {
                            hideControls();
                        }
                        break;
                }
                return false;
            }
        });

        timeView = findViewById(R.id.time_view);
        mapTimeLabel = findViewById(R.id.map_time_label);

        videoView = findViewById(R.id.video_view);
        videoView.initPlayer();

        controlView = findViewById(R.id.ctl_view);
        controlBar = findViewById(R.id.control_bar);

        speedDashboard = findViewById(R.id.speed_dashboard);
        compressDashboard = findViewById(R.id.compress_dashboard);

        dashboardIcon = findViewById(R.id.dashboard_icon);

        playPauseButton = findViewById(R.id.play_pause_button);

        titleText = findViewById(R.id.map_title_name);
        titleText.setText(videoName);

        currentTimeText = findViewById(R.id.current_time);
        progressSeekBar = findViewById(R.id.map_video_seekbar);
        totalTimeText = findViewById(R.id.total_time);

        snapshotIcon = findViewById(R.id.snapshot_icon);
        snapAnim = findViewById(R.id.snap_anim);

        snapLayout = findViewById(R.id.snap_layout);
        snapImage = findViewById(R.id.snap_image);

        // A flash that fades from 0.95 alpha to transparent over 800 ms; fillAfter keeps the faded
        // state until the end listener removes the animation and hides the view.
        snapAnimation = new AlphaAnimation(0.95f, 0);
        snapAnimation.setFillAfter(true);
        snapAnimation.setDuration(800);
        snapAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                snapLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                snapAnim.setAnimation(null);
                snapAnim.setVisibility(View.GONE);

                uiHandler.removeCallbacks(hideSnapLayoutTask);
                uiHandler.postDelayed(hideSnapLayoutTask, 2000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Tapping the video area toggles the controls; showing them this way starts the 10 s
        // auto-hide.
        controlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (View.INVISIBLE == controlBar.getVisibility())
                    showControlsTemporarily();
                else
                    hideControls();
            }
        });

        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            boolean wasPlaying = false;

            // Only user drags seek here. Progress is a percentage, so 25 on a 120000 ms video
            // seeks to 30000 ms; updates from updateSeekProgress pass fromUser false and do not
            // seek.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    float percent = (progressSeekBar.getProgress() / 100.0f);
                    int seek = (int) (percent * durationMs);
                    videoView.seekTo(seek);
                    updateCurrentTimeLabel();
                }
            }

            // Pausing during the drag stops the position from running ahead; wasPlaying records
            // whether onStopTrackingTouch should start playback again.
            public void onStartTrackingTouch(SeekBar seekBar) {
                showControls();
                seeking = true;

                if (videoView.isPlaying()) {
                    wasPlaying = true;
                    videoView.pause();
                    playPauseButton.setImageResource(R.drawable.map_play_icon);
                }
            }

            // Seeks once more to the final thumb position, then resumes only if the drag paused
            // playback.
            public void onStopTrackingTouch(SeekBar seekBar) {
                showControlsTemporarily();
                seeking = false;
                float percent = (progressSeekBar.getProgress() / 100.0f);

                int seek = (int) (percent * durationMs);
                videoView.seekTo(seek);
                updateCurrentTimeLabel();

                if (wasPlaying) {
                    wasPlaying = false;
                    videoView.start();
                    playPauseButton.setImageResource(R.drawable.map_stop_icon);
                }
            }
        });

        // Runs once the player is ready after onMapReady set the path: it records the duration,
        // shows the total time, starts playback and shows the controls with auto-hide.
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                // A reported duration of 0 becomes -1, which formatTime shows as 00:00 because -1
                // / 1000 is 0.
                durationMs = mp.getDuration();
                if (durationMs == 0)
                    durationMs = -1;

                totalTimeText.setText(formatTime(durationMs));
                videoView.start();
                playPauseButton.setImageResource(R.drawable.map_stop_icon);
                showControlsTemporarily();
            }
        });

        // At the end the button goes back to the play icon and the controls stay up, because
        // showControls cancels the auto-hide.
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                playPauseButton.setImageResource(R.drawable.map_play_icon);
                showControls();
            }
        });

        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                Toast.makeText(PlayVideoWithMapActivity.this, R.string.play_error, Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        // MapView must get the host's lifecycle calls; onCreate is forwarded here and the
        // overrides below forward the rest, and getMapAsync calls onMapReady when the map is
        // available.
        mapView = findViewById(R.id.map_view);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    /**
     * The null checks cover an onCreate that returned early, before the player or the map existed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        dismissMessageDialog();
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.release(true);
        }

        if (mapView != null)
            mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mapView != null)
            mapView.onLowMemory();
    }

    /**
     * Draws the track once the map exists: a polyline through every point, an event marker for
     * each point still flagged showMarker, and start and stop markers. It then fits the camera,
     * and only at the end sets the video path so playback starts.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setZoomControlsEnabled(false);

        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.color(Color.parseColor("#FF9539"));
        polylineOptions.width(20);

        TrackPoint lastValidPoint = null;
        LatLngBounds.Builder builder = LatLngBounds.builder();

        BitmapDescriptor eventIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_map_event);

        for (TrackPoint p : this.trackPoints) {
            // 无效点沿用上一个有效点, 且不显示其标记
            if (!p.valid) {
                // Invalid points before the first valid one have nothing to borrow and keep their
                // own coordinates. Clearing showMarker on the borrowed point prevents a second
                // event marker at the same place, while its own marker was drawn on its own
                // earlier iteration; the flag stays changed on that shared object.
                if (lastValidPoint != null) {
                    lastValidPoint.showMarker = false;
                    p = lastValidPoint;
                }
            }

            LatLng coord = new LatLng(p.latitude, p.longitude);
            builder.include(coord);
            polylineOptions.add(coord);

            if (p.showMarker) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.icon(eventIcon);
                markerOptions.anchor(0.5f, 1.0f);
                markerOptions.flat(true);
                markerOptions.position(coord);

                String title = "Detail";
                String snippet = "Longitude\uff1a" + p.longitude
                        + "\nLatitude\uff1a" + p.latitude
                        + "\nangle\uff1a" + p.angle
                        + "\nSpeed\uff1a" + p.speed + "km/h\nDate\uff1a" + p.time;

                markerOptions.title(title).snippet(snippet);
                googleMap.addMarker(markerOptions);
            }

            // p may be the borrowed point here; it is valid, so lastValidPoint is only set to
            // itself again.
            if (p.valid)
                lastValidPoint = p;
        }

        // Returning true consumes the click, so the map's default marker handling is skipped and
        // this listener toggles the info window itself.
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                selectedMarker = marker;
                if (marker.isInfoWindowShown())
                    marker.hideInfoWindow();
                else
                    marker.showInfoWindow();

                return true;
            }
        });

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (selectedMarker != null && selectedMarker.isInfoWindowShown()) {
                    selectedMarker.hideInfoWindow();
                    selectedMarker = null;
                }
            }
        });

        googleMap.addPolyline(polylineOptions);

        addStartEndMarkers();

        trackBounds = builder.build();
        // newLatLngBounds needs the map to have its size, so the first fit waits for the loaded
        // callback, which also sets mapLoaded for clickMapReset.
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                mapLoaded = true;
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(trackBounds, 50);
                googleMap.moveCamera(cameraUpdate);
            }
        });

        // The path is set only here, so onPrepared starts playback only after googleMap has been
        // assigned.
        TrackBinder.attach(videoView, videoUrl);
        videoView.setVideoPath(videoUrl);
    }

    /**
     * Pauses a playing video and records that in pausedByActivity, so onResume restarts only
     * playback that this method stopped; removing message 1 ends the refresh loop.
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = true;

        if (videoView != null) {
            if (videoView.isPlaying()) {
                videoView.pause();
                pausedByActivity = true;
            }
        }

        if (mapView != null)
            mapView.onPause();

        uiHandler.removeMessages(1);

        if (cameraScreenHelper != null) {
            cameraScreenHelper.pause();
        }
    }

    /**
     * paused is cleared before message 1 is sent; otherwise the handler would drop the tick and
     * the loop would not restart.
     */
    @Override
    public void onResume() {
        super.onResume();

        paused = false;
        if (pausedByActivity) {
            if(videoView != null){
                videoView.start();
            }
            pausedByActivity = false;
        }

        if (mapView != null)
            mapView.onResume();

        uiHandler.sendEmptyMessage(1);

        if (cameraScreenHelper != null) {
            cameraScreenHelper.setActive(true);
        }
    }

    /**
     * Passes state saving on to MapView so it can restore through the Bundle given to
     * mapView.onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mapView != null)
            mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mapView != null)
            mapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mapView != null)
            mapView.onStop();
    }

    /**
     * An IOException is only printed, and the launch goes on.
     */
    private void resetShareCacheDir() {
        try {
            String fileName = getCacheDir().getAbsolutePath() + File.separator + "share";
            File dir = FileUtils.getFile(fileName);
            FileUtils.deleteDirectory(dir);
            FileUtils.forceMkdir(dir);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Transcodes every file, MP4 included, to the temp cache file, then asks MediaFileUtils to
     * save it under shareFileName. The success message shows a path built from the DCIM directory
     * name, StoragePaths.folderName and Videos/.
     */
    private void saveVideoToGallery() {
        transcodeCurrentVideo(new VideoProcessCallback() {
            @Override
            public void onResult(boolean success, String file) {
                if (success) {
                    if (MediaFileUtils.saveToGallery(getApplication(), file, shareFileName)) {
                        String filePath = Environment.DIRECTORY_DCIM + StoragePaths.folderName + "Videos/" + shareFileName;

                        String text = getString(R.string.save_video_to_gallery_succeed_) + filePath;
                        showMessageDialog(text);
                    } else {
                        AppLogger.error("保存到相册出错!");
                        showToastOnUi(getString(R.string.video_process_failed));
                    }
                } else {
                    AppLogger.error("保存到相册出错!");
                    showToastOnUi(getString(R.string.video_process_failed));
                }
            }
        });
    }

    /**
     * MP4 files are shared in place through FileProvider; other files are transcoded and copied to
     * share/<base name>.mp4, so the shared file carries the video's own name rather than
     * temp_cache.mp4.
     */
    private void shareVideo() {
        if (!isMp4) {
            transcodeCurrentVideo(new VideoProcessCallback() {
                @Override
                public void onResult(boolean success, String file) {
                    if (success) {
                        try {
                            String fileName = getCacheDir().getAbsolutePath() + File.separator + "share" + File.separator + shareFileName;
                            File destVideo = FileUtils.getFile(fileName);
                            FileUtils.copyFile(FileUtils.getFile(file), destVideo);

                            shareFileIntent(destVideo);
                        } catch (IOException e) {
                            e.printStackTrace();
                            showToastOnUi(getString(R.string.video_process_failed));
                        }
                    } else {
                        showToastOnUi(getString(R.string.video_process_failed));
                    }
                }
            });
        } else {
            shareFileIntent(new File(videoUrl));
        }
    }

    /**
     * Removes any pending message 2, so controls shown here stay up until they are hidden or
     * showControlsTemporarily queues a new timeout.
     */
    private void showControls() {
        uiHandler.removeMessages(2);
        controlBar.setVisibility(View.VISIBLE);
        dashboardIcon.setVisibility(View.VISIBLE);
        snapshotIcon.setVisibility(View.VISIBLE);
    }

    private void showDashboards() {
        this.speedDashboard.setVisibility(View.VISIBLE);
        this.compressDashboard.setVisibility(View.VISIBLE);
        this.timeView.setVisibility(View.VISIBLE);
    }

    private boolean isDashboardVisible() {
        return speedDashboard.getVisibility() == View.VISIBLE;
    }

    /**
     * Set in the map's loaded callback; clickMapReset moves the camera only after that.
     */
    private boolean mapLoaded;
    /**
     * Set by the cancel button of the delete dialog and read by onFailed to choose its toast.
     */
    private boolean deleteCancelled;
    private LoadingDialog loadingDialog;
    /**
     * Latest toast from showToastOnUi; it is cancelled before the next one is shown, so messages
     * replace each other rather than queue.
     */
    private Toast toast;

    /**
     * True only when onPause stopped a playing video, so onResume does not start a video the user
     * had paused.
     */
    private boolean pausedByActivity = false;

    /**
     * Creates the loading dialog once and reuses it; the call is skipped when the activity is
     * finishing, because transcode callbacks can arrive after that.
     */
    private void showLoadingDialog() {
        if (isFinishing())
            return;

        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this, null);
        }
        loadingDialog.show();
    }

    /**
     * Closes any earlier message dialog first, so only one is tracked for onDestroy to dismiss.
     */
    private void showMessageDialog(String message) {
        dismissMessageDialog();

        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.dialog_ok, null);
        messageDialog = builder.show();
    }

    /**
     * Can be called from the snapshot worker thread and from transcode or delete callbacks,
     * because the toast work is posted to the UI thread.
     */
    private void showToastOnUi(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
                toast = Toast.makeText(hostActivity, message, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    /**
     * Edit mode opens VideoEditorActivity with the path and a flag to show sharing; otherwise it
     * names an activity by package and class string and passes the path as CHECK_FRAME_VIDEO.
     * FLAG_ACTIVITY_NEW_TASK starts the target in its own task.
     */
    private void launchShareActivity(String filePath, boolean isEdit) {
        Intent intent = new Intent();
        if (isEdit) {
            intent.setComponent(new ComponentName(this, VideoEditorActivity.class));
            intent.putExtra("DIRECT_SHARE_VIDEO", filePath);
            intent.putExtra("DISPLAY_TO_SHARE", true);
        } else {
            intent.setClassName("com.quarero.app.main.sns", "com.quarero.app.main.sns.activity.VideoFrameActivity");
            intent.putExtra("CHECK_FRAME_VIDEO", filePath);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Because showControls first removes any pending message 2, repeated calls restart the 10 s
     * timer rather than stacking hides.
     */
    private void showControlsTemporarily() {
        showControls();
        uiHandler.sendEmptyMessageDelayed(2, 10000);
    }

    /**
     * Grabs the frame off the UI thread, shows it in the preview on the UI thread when one was
     * returned, and saves it through MediaFileUtils, reporting the result by toast.
     */
    private void takeSnapshot() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = videoView.getScreenshot();

                if (bitmap != null) {
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            snapImage.setImageBitmap(bitmap);
                        }
                    });
                }

                if (MediaFileUtils.saveSnapshot(getApplication(), bitmap)) {
                    showToastOnUi(getString(R.string.save_snapshot_succeed));
                } else {
                    showToastOnUi(getString(R.string.save_snapshot_failed));
                }
            }
        }).start();
    }

    /**
     * Replaces any open menu with a new dialog listing buildMoreMenuItems, placed at the top right
     * of the screen with 10 dp offsets based on the anchor's size.
     */
    public final void showMorePop(View anchor) {
        dismissMorePopup();

        LayoutInflater inflater = LayoutInflater.from(this);
        View popupView = inflater.inflate(R.layout.popup_view, null);

        ListView listView = popupView.findViewById(R.id.popup_list);
        List<MoreMenuItem> menuList = buildMoreMenuItems();
        MoreMenuAdapter adapter = new MoreMenuAdapter(menuList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismissMorePopup();

                // Cases follow the ids given in buildMoreMenuItems. Delete (3) is only listed when
                // MediaListStore.isDeletable() allows it.
                switch ((int) id) {
                    case 0:
                        editCurrentVideo();
                        break;
                    case 1:
                        saveVideoToGallery();
                        break;
                    case 2:
                        shareCurrentVideo();
                        break;

                    case 3:
                        showDeleteConfirm();
                        break;

                    case 4:
                        shareVideo();
                        break;
                }
            }
        });

        morePopup = new Dialog(this);
        morePopup.setContentView(popupView);

        // The window stays non-focusable while it is shown and takes the activity's system UI
        // visibility flags, so showing the dialog keeps the activity's system bar state;
        // focusability is restored after show so the list can take input.
        Window dialogWindow = morePopup.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        int visibility = getWindow().getDecorView().getSystemUiVisibility();
        dialogWindow.getDecorView().setSystemUiVisibility(visibility);
        dialogWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.popup_background));
        lp.gravity = Gravity.TOP | Gravity.RIGHT;
        // With top-right gravity, x and y are offsets from that corner: a 48 px wide anchor at
        // density 2 gives x = 24 + 20 = 44.
        lp.x = anchor.getWidth() / 2 + dpToPx(10);
        lp.y = anchor.getHeight() + dpToPx(10);
        lp.width = dpToPx(146);
        morePopup.show();
        morePopup.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public void clickBack(View view) {
        onBackPressed();
    }

    /**
     * The speed dashboard's visibility stands for all three views, which are always switched
     * together.
     */
    public void clickDashboard(View view) {
        if (isDashboardVisible()) {
            hideDashboards();
        } else {
            showDashboards();
        }
    }

    /**
     * The track points are cached in MediaListStore for the full-screen player. The current
     * position and dashboard state travel in the intent and come back through onActivityResult.
     */
    public void clickFullscreen(View view) {
        Intent intent = new Intent(this, PlayVideoLandActivity.class);
        intent.putExtra("url", videoUrl);
        intent.putExtra("pos", videoView.getCurrentPosition());
        intent.putExtra("dash", isDashboardVisible());
        MediaListStore.cacheTrackPoints(this.trackPoints);
        startActivityForResult(intent, 100);
    }

    /**
     * Refits the camera to the whole track with the same 50 px padding as the first fit, and does
     * nothing until the map has loaded.
     */
    public void clickMapReset(View view) {
        if (googleMap == null)
            return;

        if (this.trackBounds == null)
            return;

        if (mapLoaded) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(trackBounds, 50);
            googleMap.moveCamera(cameraUpdate);
        }
    }

    /**
     * Any exception while building or showing the popup is printed, and the activity keeps
     * running.
     */
    public void clickMore(View view) {
        try {
            showMorePop(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The clicked view is the play/pause button itself; its icon shows the action the next tap
     * performs, and the controls get a fresh 10 s timeout.
     */
    public void clickPlayPause(View view) {
        ImageView imageView = (ImageView) view;

        if (videoView.isPlaying()) {
            imageView.setImageResource(R.drawable.map_play_icon);
            videoView.pause();
        } else {
            imageView.setImageResource(R.drawable.map_stop_icon);
            videoView.start();
        }

        showControlsTemporarily();
    }

    /**
     * The save runs on a worker thread, while the flash animation starts at once on the UI thread.
     */
    public void clickSnapshot(View view) {
        takeSnapshot();
        snapAnim.setVisibility(View.VISIBLE);
        snapAnim.startAnimation(snapAnimation);
    }

    /**
     * Dismisses and forgets the popup only when it is showing; it is called before a new popup is
     * built and when a menu item is chosen.
     */
    private synchronized void dismissMorePopup() {
        if (morePopup != null && morePopup.isShowing()) {
            morePopup.dismiss();
            morePopup = null;
        }
    }

    private void dismissMessageDialog() {
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
            messageDialog = null;
        }
    }

    /**
     * Skipped once the activity is finishing; otherwise it hides the shared loading dialog if it
     * is up.
     */
    private void dismissLoadingDialog() {
        if (isFinishing())
            return;

        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    /**
     * Result of a transcode: success with the output file path, or failure with a null path.
     */
    public interface VideoProcessCallback {
        void onResult(boolean success, String file);
    }
}
