/*
 * Plays a video full screen with speed and compass dashboards fed by the track point that
 * TrackBinder gives for the playback position. The player seeks to the intent's "pos" once
 * prepared and starts; a 500 ms tick on the main looper, posted in onResume and removed in
 * onPause, updates the dashboards. Playback that onPause stopped is restarted in onResume, and
 * back hands the dashboard visibility and current position to the caller.
 */
package com.quarero.app.common.medialist;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.quarero.dcdz.R;
import com.quarero.lib.ijkplayer.IjkVideoView;

import dvr.kit.device.core.common.BaseActivity;
import lib.dashcam.app.common.media.track.TrackPoint;
import lib.dashcam.kit.util.TrackBinder;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Full-screen player opened by the map player: plays "url" from "pos" (ms) with the dashboards
 * shown as "dash" says, and hands back "dash" and "pos" when it closes.
 */
public class PlayVideoLandActivity extends BaseActivity {
    private IjkVideoView videoView;
    private SpeedDashboard speedDashboard;
    private CompressDashboard compressDashboard;
    private TrackBinder trackBinder;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only when onPause itself paused playback, so onResume restarts only what it stopped.
     */
    private boolean pausedByActivity;

    /** Every 500 ms the dashboards take the values of the track point of the playback second. */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A null point leaves the dashboards at their last values.
            TrackPoint point = trackBinder.current();
            if (point != null) {
                speedDashboard.setSpeed(point.speed);
                compressDashboard.setAngle(point.angle);
            }
            // The tick reposts itself; removeCallbacks in onPause ends the chain, and onResume's
            // post starts it again.
            uiHandler.postDelayed(this, 500);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentViewWithColor(R.layout.map_land_activity, Color.BLACK);

        String url = getIntent().getStringExtra("url");
        final int pos = getIntent().getIntExtra("pos", 0);

        speedDashboard = findViewById(R.id.land_speed_dashboard);
        compressDashboard = findViewById(R.id.land_compress_dashboard);
        setDashboardsVisible(getIntent().getBooleanExtra("dash", true));

        videoView = findViewById(R.id.land_video_view);
        videoView.initPlayer();
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                // The start position is applied once the player is prepared, then playback begins.
                videoView.seekTo(pos);
                videoView.start();
            }
        });
        // TrackBinder is attached to the view and the URL before the path is set on the player.
        trackBinder = TrackBinder.attach(videoView, url);
        videoView.setVideoPath(url);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pausedByActivity) {
            pausedByActivity = false;
            videoView.start();
        }
        uiHandler.post(tick);
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHandler.removeCallbacks(tick);
        if (videoView.isPlaying()) {
            videoView.pause();
            pausedByActivity = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Playback is stopped before the player is released.
        videoView.stopPlayback();
        videoView.release(true);
    }

    /** Hands back the dashboard state and the position to go on from. */
    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        // Both dashboards always share one visibility, so the speed dashboard stands for both.
        data.putExtra("dash", speedDashboard.getVisibility() == View.VISIBLE);
        // The position is in milliseconds, the same unit the caller sends as "pos".
        data.putExtra("pos", videoView.getCurrentPosition());
        setResult(RESULT_OK, data);
        finish();
    }

    public void clickBack(View view) {
        onBackPressed();
    }

    public void clickDashboard(View view) {
        // Toggles both dashboards together.
        setDashboardsVisible(speedDashboard.getVisibility() != View.VISIBLE);
    }

    private void setDashboardsVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the dashboards' space in the layout.
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        speedDashboard.setVisibility(visibility);
        compressDashboard.setVisibility(visibility);
    }
}
