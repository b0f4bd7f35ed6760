/*
 * Starts a process named ffmpeg with the given arguments on a new thread, collects everything it
 * prints and treats exit code 0 as success. Callbacks are posted through a Handler on the main
 * looper. The most recently started process is kept in a static volatile field so cancel can
 * destroy it from any thread.
 */
package core.media.kit.transcode;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs an FFmpeg command line (the arguments after "ffmpeg") on a worker thread.
 * The FFmpeg engine here is a stand-in for the one the app bundles: it hands the arguments to the
 * system's `ffmpeg` program (Debian's ffmpeg package).
 */
public class VideoTranscoder {

    private static volatile Process running;

    /** Stops the running transcode, if any; its callback then reports onFailure. */
    public static void cancel() {
        Process process = running;
        if (process != null) {
            process.destroy();
        }
    }

    public static void run(final String[] args, final TranscodeCallback callback) {
        // Both posts go through one main-looper Handler, and onStart is queued before the result
        // can be, so onStart runs first.
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
            }
        });
        new Thread() {
            @Override
            public void run() {
                boolean ok;
                String output;
                try {
                    List<String> command = new ArrayList<>();
                    command.add("ffmpeg");
                    command.addAll(Arrays.asList(args));
                    // ffmpeg writes its log to standard error. Merging that into standard output
                    // lets one read loop drain both streams, so the process cannot stall on a full
                    // pipe that nobody reads.
                    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    running = process;
                    // Closing standard input gives the process end of input at once instead of
                    // leaving it waiting on the pipe.
                    process.getOutputStream().close();
                    output = readAll(process.getInputStream());
                    // readAll returns only when the process closes its output, and waitFor then
                    // collects the exit code.
                    ok = process.waitFor() == 0;
                } catch (IOException e) {
                    ok = false;
                    output = e.toString();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, which catching the exception cleared.
                    Thread.currentThread().interrupt();
                    ok = false;
                    output = e.toString();
                }
                running = null;
                final boolean success = ok;
                final String result = output;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            callback.onSuccess(result);
                        } else {
                            callback.onFailure(result);
                        }
                        callback.onFinish();
                    }
                });
            }
        }.start();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // Decoding once at the end, not per chunk, keeps intact any multi-byte UTF-8 character
        // that spans two reads.
        return out.toString("UTF-8");
    }
}
