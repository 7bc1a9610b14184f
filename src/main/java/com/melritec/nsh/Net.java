/*
 * Runs HTTP requests for native code, one worker task per request, keyed by a caller-chosen
 * handle. `fetch` registers a Call in ACTIVE before queueing the worker, so `send`, `finish`,
 * `pause` and `cancel` act on that shared Call from other threads while `run` owns the connection.
 * A successful request reports one head, zero or more data chunks, then end; any exception reports
 * fail instead. A cancelled call reports nothing further, and the worker removes the handle from
 * ACTIVE when it finishes.
 */
package com.melritec.nsh;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * HTTP requests for native code over {@code HttpURLConnection}.
 *
 * <p>Each call runs on a shared pool and reports back through the native
 * {@code nativeHead}, {@code nativeData}, {@code nativeEnd} and
 * {@code nativeFail} entry points. A streamed request body arrives through an
 * internal queue; a fixed body is written in one go. Cancelling a call
 * disconnects it and suppresses its further reports.
 */
final class Net {

    /**
     * Size of the response read buffer, so each `nativeData` call carries at most 64 KiB.
     */
    private static final int CHUNK = 65536;

    /** The end-of-body sentinel on the internal queue. */
    private static final byte[] END = new byte[0];

    /**
     * Daemon threads keep idle network workers from holding the process open; the cached pool
     * grows with concurrent requests.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool(runnable -> {
        var thread = new Thread(runnable, "nsh-net");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Live calls by handle; an entry leaves on `cancel` or when `run` finishes, after which the
     * static entry points do nothing for that handle.
     */
    private static final ConcurrentHashMap<Long, Call> ACTIVE = new ConcurrentHashMap<>();

    private Net() {
    }

    static void fetch(
        long handle,
        String method,
        String url,
        String[] headers,
        byte[] body,
        boolean streaming,
        boolean follows
    ) {
        var call = new Call(handle);
        // Registered before the worker starts, so body buffers sent early wait in the queue
        // instead of being dropped; a reused handle replaces the earlier entry.
        ACTIVE.put(handle, call);
        POOL.execute(() -> run(call, method, url, headers, body, streaming, follows));
    }

    /** Hands one body buffer to the call's request stream. */
    static void send(long handle, byte[] bytes) {
        var call = ACTIVE.get(handle);
        if (call != null) {
            // The queue is unbounded, so this never blocks the caller, and buffers are written in
            // the order offered.
            call.body.offer(bytes);
        }
    }

    /** Finishes a streamed body. */
    static void finish(long handle) {
        var call = ACTIVE.get(handle);
        if (call != null) {
            call.body.offer(END);
        }
    }

    /** Stops or resumes reading a call's response body. */
    static void pause(long handle, boolean paused) {
        var call = ACTIVE.get(handle);
        if (call != null) {
            call.setPaused(paused);
        }
    }

    /** Stops a request; the handle is dead afterwards either way. */
    static void cancel(long handle) {
        // Removing first means later `send` or `pause` calls for this handle find nothing.
        var call = ACTIVE.remove(handle);
        if (call != null) {
            call.cancel();
        }
    }

    private static void run(Call call,
                            String method,
                            String url,
                            String[] headers,
                            byte[] body,
                            boolean streaming,
                            boolean follows) {
        var handle = call.handle;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Published before the cancelled check: a cancel that comes after this point can
            // disconnect it, and one that came earlier is caught by the check.
            call.connection = connection;
            if (call.cancelled) {
                return;
            }
            connection.setInstanceFollowRedirects(follows);
            connection.setRequestMethod(method);
            connection.setConnectTimeout(30_000);
            connection.setReadTimeout(60_000);

            // Headers are flat name/value pairs; with length 5, pairs 0–1 and 2–3 are added and
            // the unpaired name at index 4 is ignored.
            for (int i = 0; i + 1 < headers.length; i += 2) {
                connection.addRequestProperty(headers[i], headers[i + 1]);
            }

            if (streaming) {
                connection.setDoOutput(true);
                // A chunk length of 0 selects the default chunk size.
                connection.setChunkedStreamingMode(0);
                try (OutputStream sink = connection.getOutputStream()) {
                    while (true) {
                        // Native code is asked for each buffer before the worker blocks in `take`.
                        nativeBodyWanted(handle);
                        byte[] part = call.body.take();
                        // Identity comparison: only the END instance ends the body, so an empty
                        // array passed to `send` is written as zero bytes.
                        if (part == END || call.cancelled) {
                            break;
                        }
                        sink.write(part);
                        sink.flush();
                    }
                }
            } else if (body != null) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream sink = connection.getOutputStream()) {
                    sink.write(body);
                }
            }

            if (call.cancelled) {
                return;
            }
            // Blocks until the response head arrives.
            int status = connection.getResponseCode();

            List<String> fields = new ArrayList<>();
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                if (entry.getKey() == null) {
                    // The pseudo-entry carrying the status line.
                    continue;
                }
                // Each value of a repeated header becomes its own name/value pair.
                for (String value : entry.getValue()) {
                    fields.add(entry.getKey());
                    fields.add(value);
                }
            }
            // A cancel that came while the response was awaited gets no head either.
            if (call.cancelled) {
                return;
            }
            String resolved = connection.getURL().toString();
            // Compared as text, so only a followed redirect to a different URL sets this.
            boolean redirected = !resolved.equals(url);
            nativeHead(handle, status, resolved, redirected, fields.toArray(new String[0]));

            // An error response carries a body as well.
            InputStream stream =
                status >= 400 ? connection.getErrorStream()
                              : connection.getInputStream();
            // With no body stream, only end is reported after the head.
            if (stream != null) {
                try (InputStream in = stream) {
                    byte[] buffer = new byte[CHUNK];
                    while (true) {
                        // Parks while paused, then rechecks cancellation before each read.
                        call.awaitResumed();
                        if (call.cancelled) {
                            return;
                        }
                        int read = in.read(buffer);
                        if (read < 0) {
                            break;
                        }
                        // A chunk read while a cancel landed is dropped.
                        if (read > 0 && !call.cancelled) {
                            nativeData(handle, Arrays.copyOf(buffer, read));
                        }
                    }
                }
            }
            if (!call.cancelled) {
                nativeEnd(handle);
            }
        } catch (Exception failure) {
            if (!call.cancelled) {
                String message =
                    failure.getMessage() != null ? failure.getMessage() : String.valueOf(failure);
                nativeFail(handle, message);
            }
        } finally {
            ACTIVE.remove(handle);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Reads a stream to its end and closes it. */
    static byte[] readAll(InputStream in) throws IOException {
        try (in) {
            var out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int read;
            // Stops on end of stream, and also on a read of 0 bytes.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    private static final class Call {

        final long handle;
        final LinkedBlockingQueue<byte[]> body = new LinkedBlockingQueue<>();
        volatile boolean cancelled;
        /**
         * Guarded by the Call's monitor rather than volatile, which is why both accessors are
         * synchronized.
         */
        private boolean paused;
        volatile HttpURLConnection connection;

        Call(long handle) {
            this.handle = handle;
        }

        synchronized void setPaused(boolean pause) {
            paused = pause;
            notifyAll();
        }

        synchronized void awaitResumed() throws InterruptedException {
            // The loop re-tests after each wake, since a cancel or a spurious wake also ends the
            // `wait`.
            while (paused && !cancelled) {
                wait();
            }
        }

        synchronized void cancel() {
            cancelled = true;
            notifyAll();
            // A streaming upload parks in the take; the sentinel releases it.
            body.offer(END);
            // Read once from the volatile field, so the null check and disconnect use the same
            // connection.
            var connection = this.connection;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * `headers` is the flat name/value array built in `run`.
     */
    static native void nativeHead(
        long handle, int status, String url, boolean redirected, String[] headers
    );

    static native void nativeData(long handle, byte[] bytes);

    static native void nativeBodyWanted(long handle);

    static native void nativeEnd(long handle);

    static native void nativeFail(long handle, String error);
}
