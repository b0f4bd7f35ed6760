/*
 * Shows the camera's live stream in a VideoView and turns each button click into a call on the
 * device callback held by DvrStatus. The device's answers reach the UI thread through UiCallback.
 * Stream playback and a self-reposting refresh of the record button run only between onStart and
 * onStop. A local broadcast receiver stays registered from onCreate to onDestroy, so it closes the
 * screen when the state becomes DISCONNECTED, even while the screen is stopped.
 */
package com.quarero.app.common.play;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarero.dcdz.R;

import app.device.connect.DeviceConnector;
import app.kit.dvr.sdk.net.api.command.PollTask;
import dvr.kit.device.core.common.BaseActivity;
import dvr.kit.device.core.common.DvrStatus;

/**
 * Live view of the connected camera with the operations it offers: record, photo, event, channel,
 * settings and the camera's files. Closes when the link drops.
 */
public class PlayActivity extends BaseActivity {

    public VideoView videoView;
    public Button recordButton;
    public BroadcastReceiver stateReceiver;
    /** Follows the recording state that the status poll keeps, which the camera may change itself. */
    public final Runnable recordState = new Runnable() {
        @Override
        public void run() {
            // Reads hasChannels() as the recording flag; clickRecord uses the same call, so the
            // two always agree.
            showRecording(device().hasChannels());
            // Reposts itself on the button's queue every PollTask.PERIOD_MS until onStop removes
            // it.
            recordButton.postDelayed(this, PollTask.PERIOD_MS);
        }
    };

    private DvrStatus.DeviceCallback device() {
        return DvrStatus.getInstance().getCallback();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithColor(R.layout.activity_play, Color.BLACK);
        videoView = findViewById(R.id.conn_play_video);
        recordButton = findViewById(R.id.conn_play_record);
        ((TextView) findViewById(R.id.conn_play_title)).setText(device().getDeviceName());
        findViewById(R.id.conn_play_switch).setVisibility(device().isMultiChannel() ? View.VISIBLE : View.GONE);

        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a DISCONNECTED state closes the screen; any other state change is ignored.
                if (DvrStatus.parseState(intent) == DvrStatus.ConnectionState.DISCONNECTED) {
                    DvrStatus.getInstance().setPendingPlay(new Intent(PlayActivity.this, PlayActivity.class));
                    finish();
                }
            }
        };
        // Registered with LocalBroadcastManager, so only broadcasts sent through that same manager
        // inside this app arrive here.
        LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver,
                new IntentFilter(DvrStatus.ACTION_STATE_CHANGED));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with setPlaying(false) in onStop, so the flag is true exactly while the screen is
        // visible.
        DvrStatus.getInstance().setPlaying(true);
        findViewById(R.id.conn_play_lines).setVisibility(DeviceConnector.isCrossLineOn() ? View.VISIBLE : View.GONE);
        // Runs once now to set the button text, which also starts the repost chain.
        recordState.run();
        // The path is set again on every start because stopPlayback in onStop ends playback.
        videoView.setVideoPath(DeviceConnector.streamUrl());
        videoView.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        DvrStatus.getInstance().setPlaying(false);
        // Ends the chain started in onStart; without this, each restart would add another chain.
        recordButton.removeCallbacks(recordState);
        videoView.stopPlayback();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
    }

    public void clickBack(View view) {
        finish();
    }

    public void clickRecord(View view) {
        // Captured before the request, so onDone can show the opposite state at once instead of
        // waiting up to one poll period for recordState.
        final boolean recording = device().hasChannels();
        DvrStatus.PrepareCallback callback = new UiCallback() {
            @Override
            void onDone() {
                // A failure leaves the button text unchanged; UiCallback only shows the reason.
                showRecording(!recording);
            }
        };
        if (recording) {
            device().stopRecord(callback);
        } else {
            device().startRecord(callback);
        }
    }

    public void clickPhoto(View view) {
        device().takePhoto();
    }

    public void clickTrigger(View view) {
        device().sendTrigger(new UiCallback() {
            @Override
            void onDone() {
                toast(getString(R.string.conn_play_event_sent));
            }
        });
    }

    public void clickSwitch(View view) {
        device().switchChannel(new UiCallback() {
            @Override
            void onDone() {
                // Reopens DeviceConnector.streamUrl() as it stands after the switch.
                videoView.setVideoPath(DeviceConnector.streamUrl());
                videoView.start();
            }
        });
    }

    public void clickSettings(View view) {
        // When this returns false, only the stop-record toast shows; clickMedia applies the same
        // rule with canBrowseMedia.
        if (device().canChangeSettings()) {
            device().openSettings(this);
        } else {
            toast(getString(R.string.stop_record_first));
        }
    }

    public void clickMedia(View view) {
        if (device().canBrowseMedia()) {
            device().openRemoteMedia(this);
        } else {
            toast(getString(R.string.stop_record_first));
        }
    }

    public final void showRecording(boolean recording) {
        recordButton.setText(recording ? R.string.conn_play_record_stop : R.string.conn_play_record_start);
    }

    public final void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /** Answers of the camera, brought to the UI thread; a failure shows its reason. */
    abstract class UiCallback extends DvrStatus.PrepareCallback {
        /**
         * Runs on the UI thread, and only after onSuccess.
         */
        abstract void onDone();

        @Override
        public void onSuccess() {
            // The camera may answer on any thread; runOnUiThread posts the work there, or runs it
            // at once when already on the UI thread, so onDone can touch views.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onDone();
                }
            });
        }

        @Override
        public void onFailed(final String reason) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null or empty reason shows nothing.
                    if (!TextUtils.isEmpty(reason)) {
                        toast(reason);
                    }
                }
            });
        }
    }
}
