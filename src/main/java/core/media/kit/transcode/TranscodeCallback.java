package core.media.kit.transcode;

/**
 * Answers of a transcode, on the main thread: onStart, then onSuccess or onFailure with the
 * engine's output, then onFinish.
 */
public interface TranscodeCallback {

    void onStart();

    void onSuccess(String output);

    void onFailure(String output);

    void onFinish();
}
