/*
 * Images runs the supplied reader and BitmapFactory decoding on a single shared background thread,
 * then posts the bitmap or an error message to the main looper. All Images instances share this
 * one thread, so loads run one at a time in the order they were submitted.
 */
package com.melritec.nsh;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

/** Loads image nodes' bundle URLs off the main thread and decodes them. */
final class Images {

    /** Gets the decoded bitmap, or null and the failure, on the main thread. */
    interface Done {
        void loaded(Bitmap bitmap, String error);
    }

    private static final ExecutorService POOL = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "nsh-images");
        // A daemon thread, so pending loads do not keep the process alive.
        thread.setDaemon(true);
        return thread;
    });

    private final Function<String, byte[]> reader;
    private final Handler main = new Handler(Looper.getMainLooper());

    Images(Function<String, byte[]> reader) {
        this.reader = reader;
    }

    void load(String url, Done done) {
        POOL.execute(() -> {
            byte[] bytes = reader.apply(url);
            Bitmap bitmap = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // A null read gives "cannot read <url>" with no bitmap. Bytes that do not decode give
            // "cannot decode <url>". On success the error is null.
            String error = bytes == null ? "cannot read " + url
                    : bitmap == null ? "cannot decode " + url : null;
            main.post(() -> done.loaded(bitmap, error));
        });
    }
}
