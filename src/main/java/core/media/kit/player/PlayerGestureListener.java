package core.media.kit.player;

/**
 * Swipes on the player: right to left for the next item, left to right for the previous one.
 */
public interface PlayerGestureListener {

    void onPrevious();

    void onNext();
}
