package base.net.protocol;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs one heartbeat task every 5 seconds on its own thread while the camera is connected.
 */
public class HeartbeatScheduler {

    public static final long PERIOD_MS = 5000;

    public static ScheduledExecutorService executor;

    public interface Task {
        void run();
    }

    /** Replaces any running task; the first beat comes one period after the start. */
    public static synchronized void start(final Task task) {
        stop();
        executor = Executors.newSingleThreadScheduledExecutor();
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                task.run();
            }
        }, PERIOD_MS, PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    public static synchronized void stop() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
