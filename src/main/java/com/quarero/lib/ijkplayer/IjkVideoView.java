/*
 * Plays a path through an Android MediaPlayer drawn on this SurfaceView. Its IMediaPlayer
 * listeners get a small wrapper whose getDuration reads 0 until preparation ends. setVideoPath
 * resets the player and prepares it asynchronously, so start and seekTo called before then only
 * record playWhenPrepared and seekWhenPrepared, which the prepared callback applies. The surface
 * callbacks attach and detach the display as the surface comes and goes, and the size callback
 * feeds onMeasure, which fits the frame to the video's aspect ratio. stopPlayback and release free
 * the MediaPlayer; the next setVideoPath builds a new one through initPlayer.
 */
package com.quarero.lib.ijkplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.HashMap;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * A video view over Android's MediaPlayer. Like VideoView it remembers start() and seekTo() given
 * before the video is prepared and applies them once it is.
 */
public class IjkVideoView extends SurfaceView implements SurfaceHolder.Callback {

    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private String path;
    /**
     * True only from onPrepared until the next reset, error or release; it guards every call that
     * MediaPlayer rejects before preparation.
     */
    private boolean prepared;
    private boolean playWhenPrepared;
    /**
     * Zero means no pending seek; getCurrentPosition reports this value until the video is
     * prepared.
     */
    private int seekWhenPrepared;
    /**
     * Stays 0 until the player reports a size; onMeasure then falls back to the measure specs.
     */
    private int videoWidth;
    private int videoHeight;

    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnCompletionListener onCompletionListener;
    private IMediaPlayer.OnErrorListener onErrorListener;
    private IMediaPlayer.OnInfoListener onInfoListener;

    /** What the listeners are handed. */
    private final IMediaPlayer player = new IMediaPlayer() {
        @Override
        public long getDuration() {
            return prepared ? mediaPlayer.getDuration() : 0;
        }
    };

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this, surfaceCreated and surfaceDestroyed would never reach the view.
        getHolder().addCallback(this);
    }

    /** Creates the player the view plays through. */
    public void initPlayer() {
        // Returns early when a player already exists, so repeated calls keep one player and its
        // listeners.
        if (mediaPlayer != null) {
            return;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // The saved seek is applied before the listener and start, so playback begins at
                // the saved position; a pending seek of 0 needs nothing.
                if (seekWhenPrepared > 0) {
                    mp.seekTo(seekWhenPrepared);
                    seekWhenPrepared = 0;
                }
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(player);
                }
                if (playWhenPrepared) {
                    mp.start();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Cleared so that preparing a later path waits for a new start().
                playWhenPrepared = false;
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(player);
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                notifyError(what, extra);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Reports unhandled when no listener is set.
                return onInfoListener != null && onInfoListener.onInfo(player, what, extra);
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoWidth = width;
                videoHeight = height;
                // Makes onMeasure run again with the new size.
                requestLayout();
            }
        });
    }

    public void setVideoPath(String path) {
        this.path = path;
        // Drops a seek saved for the previous path; playWhenPrepared is kept, so start() works
        // whether it is called before or after this method.
        seekWhenPrepared = 0;
        initPlayer();
        // reset returns a used player to idle, which setDataSource requires.
        mediaPlayer.reset();
        prepared = false;
        try {
            mediaPlayer.setDataSource(path);
            // With no surface yet, surfaceCreated attaches the display later.
            if (surfaceHolder != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            }
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            notifyError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void notifyError(int what, int extra) {
        // After an error, nothing plays until setVideoPath prepares again.
        prepared = false;
        playWhenPrepared = false;
        if (onErrorListener != null) {
            onErrorListener.onError(player, what, extra);
        }
    }

    public void start() {
        playWhenPrepared = true;
        if (prepared) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        playWhenPrepared = false;
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public void seekTo(int msec) {
        if (prepared) {
            mediaPlayer.seekTo(msec);
        } else {
            seekWhenPrepared = msec;
        }
    }

    public int getCurrentPosition() {
        // Example: seekTo(5000) before preparation, then this returns 5000.
        return prepared ? mediaPlayer.getCurrentPosition() : seekWhenPrepared;
    }

    public void stopPlayback() {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.stop();
        }
        // Passing true also drops playWhenPrepared, so playing again needs both setVideoPath and
        // start.
        release(true);
    }

    /**
     * With false, playWhenPrepared survives, so the next setVideoPath starts playing by itself
     * once prepared.
     */
    public void release(boolean clearTargetState) {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        if (clearTargetState) {
            playWhenPrepared = false;
        }
    }

    /** The frame at the current position, read from the video itself (may run off the UI thread). */
    public Bitmap getScreenshot() {
        if (path == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // URLs starting with "http" use the overload that takes a headers map (empty here);
            // anything else is opened as a file path.
            if (path.startsWith("http")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            // getFrameAtTime expects microseconds: 2500 ms gives 2,500,000. The long multiplier
            // keeps positions past about 35.8 minutes from overflowing an int. CLOSEST_SYNC
            // returns the nearest key frame, which may lie slightly off the position.
            return retriever.getFrameAtTime(getCurrentPosition() * 1000L,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing held
            }
        }
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        onInfoListener = listener;
    }

    /** Keeps the video's aspect ratio inside the space given. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // Cross-multiplying compares the two aspect ratios without division. Example: a
            // 1920x1080 video in a 1000x1000 space gives 1,920,000 > 1,080,000, so height becomes
            // 1000*1080/1920 = 562 (integer division).
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Kept so that setVideoPath can attach a surface that already exists.
        surfaceHolder = holder;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so that setVideoPath does not hand the player a destroyed surface.
        surfaceHolder = null;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }
}
