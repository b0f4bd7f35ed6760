package lib.dashcam.kit.util;

import com.quarero.lib.ijkplayer.IjkVideoView;

import java.util.List;

import lib.dashcam.app.common.media.track.TrackPoint;

/**
 * Ties a video view to the GPS track of the video it plays, so the point of the playback second
 * can be read off the player clock.
 */
public class TrackBinder {
    private final IjkVideoView videoView;
    private final List<TrackPoint> trackPoints;

    private TrackBinder(IjkVideoView videoView, List<TrackPoint> trackPoints) {
        this.videoView = videoView;
        this.trackPoints = trackPoints;
    }

    /** Binds the track recorded beside url (its .NMEA file) to the view that plays url. */
    public static TrackBinder attach(IjkVideoView videoView, String url) {
        return new TrackBinder(videoView, TrackPoint.load(url));
    }

    /**
     * The point for the current playback second, as the map screen picks it: point i stands for
     * i seconds, positions under one second take point 1. Null past the end or without a fix.
     */
    public TrackPoint current() {
        int cur = videoView.getCurrentPosition();
        int index = (cur > 0 && cur < 1000) ? 1 : Math.round(cur / 1000.0f);
        if (index < 0 || index >= trackPoints.size())
            return null;
        TrackPoint point = trackPoints.get(index);
        return point.valid ? point : null;
    }
}
