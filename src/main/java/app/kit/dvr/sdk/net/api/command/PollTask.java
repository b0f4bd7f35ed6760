package app.kit.dvr.sdk.net.api.command;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.camera.command.CommandUrlBuilder;
import base.net.protocol.result.CheckResult;

/**
 * Asks the camera for its recording state (2016) every few seconds while connected and reports
 * each change, e.g. recording started or stopped on the camera itself. The event is that state:
 * 1 recording, 0 not.
 */
public class PollTask {

    public static final long PERIOD_MS = 3000;

    public interface Listener {
        void onEvent(int event);
    }

    public final Listener listener;
    public ScheduledExecutorService executor;
    public int lastState = -1;

    public PollTask(Listener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        executor = Executors.newSingleThreadScheduledExecutor();
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                poll();
            }
        }, 0, PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public void poll() {
        CheckResult result = CommandFactory.newRequest().send(CommandUrlBuilder.buildCommandUrl(2016, null, null), CheckResult.class);
        if (result.isSuccess() && result.channelCount != lastState) {
            lastState = result.channelCount;
            listener.onEvent(lastState);
        }
    }
}
