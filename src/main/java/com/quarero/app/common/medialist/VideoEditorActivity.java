/*
 * Lets the user pick a start and end second on two seek bars over a playing local video, then cuts
 * that range with VideoTranscoder into the app's cache and either shares the cut through a
 * FileProvider URI or saves it to the gallery. Both bars share one listener that seeks the player
 * and refreshes the range label; their maxima are set from the duration once the player is
 * prepared. clickDone builds ffmpeg-style arguments, and the transcode callbacks show and dismiss
 * a loading dialog around the job.
 */
package com.quarero.app.common.medialist;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.quarero.dcdz.R;
import com.quarero.lib.ijkplayer.IjkVideoView;

import org.apache.commons.io.FilenameUtils;

import java.io.File;

import core.media.kit.dialog.LoadingDialog;
import core.media.kit.transcode.TranscodeCallback;
import core.media.kit.transcode.VideoTranscoder;
import core.media.kit.util.MediaFileUtils;
import dvr.kit.device.core.common.BaseActivity;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Trims the local video "DIRECT_SHARE_VIDEO" to a start and end second, then shares the cut
 * ("DISPLAY_TO_SHARE") or saves it to the gallery.
 */
public class VideoEditorActivity extends BaseActivity {
    private IjkVideoView videoView;
    private SeekBar startBar;
    private SeekBar endBar;
    private TextView rangeText;
    private String videoPath;
    private boolean displayToShare;
    private LoadingDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithColor(R.layout.map_editor_activity, Color.BLACK);

        videoPath = getIntent().getStringExtra("DIRECT_SHARE_VIDEO");
        displayToShare = getIntent().getBooleanExtra("DISPLAY_TO_SHARE", false);

        ((TextView) findViewById(R.id.editor_title)).setText(new File(videoPath).getName());
        ((Button) findViewById(R.id.editor_done)).setText(displayToShare ? R.string.map_editor_share : R.string.map_editor_save);
        rangeText = findViewById(R.id.editor_range);
        startBar = findViewById(R.id.editor_start);
        endBar = findViewById(R.id.editor_end);

        SeekBar.OnSeekBarChangeListener rangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is in seconds and seekTo takes milliseconds, so 12 seeks to 12000; the
                // fromUser check keeps setProgress in onPrepared from seeking to the end.
                if (fromUser)
                    videoView.seekTo(progress * 1000);
                // Refreshed for user and program changes alike, so the label also shows the
                // initial full range.
                showRange();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        startBar.setOnSeekBarChangeListener(rangeListener);
        endBar.setOnSeekBarChangeListener(rangeListener);

        videoView = findViewById(R.id.editor_video_view);
        videoView.initPlayer();
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                // The range is picked in whole seconds, the whole video at first.
                int seconds = (int) (mp.getDuration() / 1000);
                startBar.setMax(seconds);
                endBar.setMax(seconds);
                // The start bar stays at 0, so the first range is the whole video.
                endBar.setProgress(seconds);
                videoView.start();
            }
        });
        videoView.setVideoPath(videoPath);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback is only paused here; nothing restarts it on return.
        if (videoView.isPlaying())
            videoView.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        videoView.stopPlayback();
        videoView.release(true);
    }

    private void showRange() {
        rangeText.setText(getString(R.string.map_editor_range, startBar.getProgress(), endBar.getProgress()));
    }

    public void clickBack(View view) {
        finish();
    }

    /**
     * Cuts from the start second for (end - start) seconds, streams copied, into the share cache
     * under the video's name.
     */
    public void clickDone(View view) {
        int start = startBar.getProgress();
        int end = endBar.getProgress();
        File dir = new File(getCacheDir(), "share");
        // The result is not checked; an existing directory is simply kept.
        dir.mkdirs();
        // "clip.mp4" becomes "clip_edit.mp4", so a later cut of the same video reuses that name.
        final String name = FilenameUtils.getBaseName(videoPath) + "_edit." + FilenameUtils.getExtension(videoPath);
        final File cut = new File(dir, name);

        // With start 5 and end 20 this seeks to 5 s, takes 15 s, copies the streams without
        // re-encoding and, through "-y", overwrites an earlier cut of the same name.
        String[] args = new String[]{"-ss", String.valueOf(start), "-i", videoPath,
                "-t", String.valueOf(end - start), "-c", "copy", cut.getAbsolutePath(), "-y"};
        VideoTranscoder.run(args, new TranscodeCallback() {
            @Override
            public void onStart() {
                // The dialog is created on the first cut and reused after.
                if (loadingDialog == null)
                    loadingDialog = new LoadingDialog(VideoEditorActivity.this);
                loadingDialog.show();
            }

            @Override
            public void onFinish() {
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();
            }

            @Override
            public void onSuccess(String message) {
                // Shares when the intent asked for it; otherwise saves to the gallery and toasts
                // the file name or the failure.
                if (displayToShare)
                    share(cut);
                else if (MediaFileUtils.saveToGallery(getApplication(), cut.getAbsolutePath(), name))
                    Toast.makeText(VideoEditorActivity.this, getString(R.string.save_video_to_gallery_succeed_) + name, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(VideoEditorActivity.this, R.string.video_process_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String error) {
                Toast.makeText(VideoEditorActivity.this, R.string.video_process_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void share(File file) {
        // A FileProvider content URI needs an authority matching a provider the app declares, and
        // the cut must lie under a path that provider exposes.
        Uri uri = FileProvider.getUriForFile(this, "com.quarero.dcdz", file);
        Intent intent = ShareCompat.IntentBuilder.from(this).setType("video/*").setStream(uri).getIntent();
        // Grants the receiving app read access to the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }
}
