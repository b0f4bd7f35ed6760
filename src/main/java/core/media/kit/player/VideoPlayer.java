/*
 * Wraps an IjkVideoView, which prepare inserts beneath the host activity's existing views,
 * together with a control bar. It turns player events and touches into calls on the listeners a
 * screen registers. prepare must run before any playback method, since those methods use the views
 * it finds; setDvrInfo and setAutoPlay may come earlier. autoPlay, portrait and resumeOnShow carry
 * state between calls and are read by startPlay, stop and resume.
 */
package core.media.kit.player;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quarero.dcdz.R;
import com.quarero.lib.ijkplayer.IjkVideoView;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * The player of a media screen: an IjkVideoView under the screen's own bars, with a control bar
 * (play/pause, snapshot). A tap shows or hides the controls, a sideways swipe asks for the next or
 * previous item.
 */
public class VideoPlayer {

    public interface ControlsListener {
        void onControlsVisible(boolean visible);
    }

    public interface InfoListener {
        void onInfo(int what, int extra);
    }

    public interface ErrorListener {
        void onError(int what, int extra);
    }

    public interface SnapshotListener {
        void onSnapshot(Bitmap bitmap);
    }

    /**
     * The smallest sideways travel, in pixels, for a fling to count as a swipe.
     */
    private static final int MIN_SWIPE_PX = 100;

    private final Activity activity;
    private IjkVideoView videoView;
    private View controls;
    private Button playButton;
    private TextView infoView;
    private boolean autoPlay;
    /**
     * setPortrait updates this value, and stop reads it to choose between rotating back and
     * stopping.
     */
    private boolean portrait = true;
    private boolean resumeOnShow;
    private String dvrInfo;

    private SnapshotListener snapshotListener;
    private PlayerGestureListener gestureListener;
    private ControlsListener controlsListener;
    private InfoListener infoListener;
    private ErrorListener errorListener;
    private Runnable onPlayEnd;

    public VideoPlayer(Activity activity) {
        this.activity = activity;
    }

    /** A line about the camera the video comes from, shown in the control bar. */
    public void setDvrInfo(String info) {
        dvrInfo = info;
        if (infoView != null) {
            infoView.setText(info);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Puts the player's views first in the screen's root layout (a FrameLayout), under its bars. */
    public void prepare() {
        // The content frame's first child is the screen's own root layout. Inflating without
        // attaching and then adding at index 0 places the player under every view the screen
        // already has, so those views draw on top.
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup screen = (ViewGroup) content.getChildAt(0);
        View root = LayoutInflater.from(activity).inflate(R.layout.media_video_player, screen, false);
        screen.addView(root, 0);
        videoView = root.findViewById(R.id.media_player_video);
        controls = root.findViewById(R.id.media_player_controls);
        playButton = root.findViewById(R.id.media_player_play);
        infoView = root.findViewById(R.id.media_player_info);
        // Applies a camera line set before prepare, when infoView did not exist yet.
        infoView.setText(dvrInfo);
        videoView.initPlayer();

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    videoView.start();
                }
                // The label is refreshed after each toggle so it names the action the next tap
                // will take.
                updatePlayButton();
            }
        });
        root.findViewById(R.id.media_player_snapshot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeSnapshot();
            }
        });
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                updatePlayButton();
            }
        });
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                updatePlayButton();
                if (onPlayEnd != null) {
                    onPlayEnd.run();
                }
            }
        });
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                updatePlayButton();
                if (errorListener != null) {
                    errorListener.onError(what, extra);
                }
                // Returning true tells the player that the error has been handled here.
                return true;
            }
        });
        videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                if (infoListener != null) {
                    infoListener.onInfo(what, extra);
                }
                return false;
            }
        });

        final GestureDetector detector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                setControlsVisible(controls.getVisibility() != View.VISIBLE);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The start event can be null, and with no listener set there is no one to tell,
                // so in either case the fling is not consumed.
                if (e1 == null || gestureListener == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                // A swipe must travel at least MIN_SWIPE_PX sideways and more sideways than
                // vertically. For example, dx -150 with dy 40 counts as a swipe to the next item,
                // dx 80 is too short, and dx 120 with dy -130 is mostly vertical and ignored.
                if (Math.abs(dx) < MIN_SWIPE_PX || Math.abs(dx) < Math.abs(e2.getY() - e1.getY())) {
                    return false;
                }
                if (dx < 0) {
                    gestureListener.onNext();
                } else {
                    gestureListener.onPrevious();
                }
                return true;
            }
        });
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
    }

    private void setControlsVisible(boolean visible) {
        // GONE takes the bar out of the layout. The listener hears every change, including those
        // made by setPortrait and prepareSwitch.
        controls.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (controlsListener != null) {
            controlsListener.onControlsVisible(visible);
        }
    }

    private void updatePlayButton() {
        // The label is read from the player's current state, so it shows Pause while playing and
        // Play otherwise, including after an error or the end of the video.
        playButton.setText(videoView.isPlaying() ? R.string.media_player_pause : R.string.media_player_play);
    }

    /** Reads the current frame off the UI thread and hands it over on the UI thread. */
    private void takeSnapshot() {
        new Thread() {
            @Override
            public void run() {
                // The frame is grabbed on this worker thread. The listener is looked up on the UI
                // thread only when the frame arrives, so whichever listener is set at that moment
                // receives it.
                final Bitmap bitmap = videoView.getScreenshot();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (snapshotListener != null) {
                            snapshotListener.onSnapshot(bitmap);
                        }
                    }
                });
            }
        }.start();
    }

    public void startPlay(String url) {
        videoView.setVideoPath(url);
        // Without autoPlay the path is only set, and playback waits for a tap on play.
        if (autoPlay) {
            videoView.start();
        }
        // The label is set at once from the current state; onPrepared sets it again once the
        // player is ready.
        updatePlayButton();
    }

    public void changeUrl(String url) {
        startPlay(url);
    }

    /** Plays url from position ms. */
    public void resumeAt(String url, int position) {
        startPlay(url);
        // The seek follows straight after the path is set; position is in milliseconds, the same
        // unit getPosition returns.
        videoView.seekTo(position);
    }

    public int getPosition() {
        return videoView.getCurrentPosition();
    }

    /** Stops the item being left and shows the controls for the next one. */
    public void prepareSwitch() {
        reset();
        setControlsVisible(true);
    }

    public void reset() {
        videoView.stopPlayback();
        updatePlayButton();
    }

    /**
     * In landscape this only turns the screen back to portrait and returns true; otherwise it stops
     * playback and returns false.
     */
    public boolean stop() {
        // Playback keeps going, and the true result tells the caller that the request was used up
        // by the rotation.
        if (!portrait) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return true;
        }
        videoView.stopPlayback();
        return false;
    }

    /** Landscape plays full screen: the controls hide until the next tap. */
    public void setPortrait(boolean portrait) {
        this.portrait = portrait;
        setControlsVisible(portrait);
    }

    public void pause() {
        // Remembers whether the video was playing, so resume restarts only what pause stopped. If
        // it was paused while playing, resume starts it again; if it was already paused, resume
        // leaves it paused.
        resumeOnShow = videoView.isPlaying();
        videoView.pause();
    }

    public void resume() {
        if (resumeOnShow) {
            videoView.start();
        }
        // Cleared after use, so a second resume with no pause in between does nothing.
        resumeOnShow = false;
    }

    public void destroy() {
        videoView.release(true);
    }

    public void setSnapshotListener(SnapshotListener listener) {
        snapshotListener = listener;
    }

    public void setGestureListener(PlayerGestureListener listener) {
        gestureListener = listener;
    }

    public void setControlsListener(ControlsListener listener) {
        controlsListener = listener;
    }

    public void setInfoListener(InfoListener listener) {
        infoListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    public void setOnPlayEnd(Runnable action) {
        onPlayEnd = action;
    }
}
