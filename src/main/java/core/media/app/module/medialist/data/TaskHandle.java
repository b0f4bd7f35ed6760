package core.media.app.module.medialist.data;

/**
 * Lets the user stop a running media task. The task stops before its next item, and a download
 * stops within its current read.
 */
public class TaskHandle {

    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
