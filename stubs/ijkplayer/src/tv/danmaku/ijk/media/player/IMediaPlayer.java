// Stand-in for ijkplayer's IMediaPlayer interface (ijkplayer is not served by any registry): only the members the app calls.
package tv.danmaku.ijk.media.player;

/**
 * A media player as the app's video view hands it to its listeners.
 */
public interface IMediaPlayer {

    /** Length of the media in milliseconds, 0 when unknown. */
    long getDuration();

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }
}
