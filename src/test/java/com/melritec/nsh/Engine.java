/*
 * Builds an NshView in a fresh Robolectric activity, reads back the native calls ShadowNative
 * recorded, and sends the view op batches. Each recorded call is an Object[] whose first element
 * is the method name and whose rest are its arguments in order. The filters below therefore pick
 * calls by name first and then by the type at index 3. view() clears the record before building,
 * so a test sees only what its own view did.
 */
package com.melritec.nsh;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: what the stand-in engine was handed, and op batches as the engine sends them. */
final class Engine {
    private Engine() {}

    /** The recorded calls of one native method, in order. */
    static List<Object[]> calls(String name) {
        List<Object[]> found = new ArrayList<>();
        // Matching runs under the shared list's own monitor and is copied out, so callers iterate
        // a private list rather than the shared one.
        synchronized (ShadowNative.calls) {
            for (Object[] call : ShadowNative.calls) if (call[0].equals(name)) found.add(call);
        }
        return found;
    }

    /** The last recorded call of one native method; fails when there is none. */
    static Object[] last(String name) {
        List<Object[]> found = calls(name);
        if (found.isEmpty()) throw new AssertionError("the engine was never handed " + name);
        return found.get(found.size() - 1);
    }

    /** The recorded eventMap calls of one type, as {"eventMap", engine, id, type, keys, values}. */
    static List<Object[]> eventMaps(int type) {
        List<Object[]> found = new ArrayList<>();
        // Index 3 holds the type. The int cast unboxes it, so a call whose type slot is not an
        // Integer throws ClassCastException here.
        for (Object[] call : calls("eventMap")) if ((int) call[3] == type) found.add(call);
        return found;
    }

    /** The recorded event calls of one type, as {"event", engine, id, type, text, value, x, y}. */
    static List<Object[]> events(int type) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : calls("event")) if ((int) call[3] == type) found.add(call);
        return found;
    }

    /** Runs the main thread, frame callbacks included. */
    static void idle() {
        // Advances the paused main looper's clock by 50 ms and runs every task due by then; work
        // delayed further stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** An activity showing a fresh NshView, the stand-in's record cleared first. */
    static NshView view() {
        return view(Robolectric.buildActivity(Activity.class).setup());
    }

    static NshView view(ActivityController<? extends Activity> controller) {
        // Clearing comes first, so the calls made while the view attaches and lays out are the
        // first ones recorded.
        ShadowNative.reset();
        // One process runs every test, each with its own Application: the lifecycle tracker that
        // NshView registers once per process is made anew for this one.
        try {
            Field registered = Class.forName(NshView.class.getName() + "$Lifecycles").getDeclaredField("registered");
            registered.setAccessible(true);
            registered.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Activity activity = controller.get();
        NshView view = new NshView(activity);
        activity.setContentView(view);
        idle();
        return view;
    }

    /** An op batch: Integer and Float arguments go in the bytes, a String or null by handle index. */
    static final class Batch {
        private final ByteBuffer bytes = ByteBuffer.allocate(4096).order(ByteOrder.nativeOrder());
        private final List<Object> handles = new ArrayList<>();

        Batch op(int code, Object... args) {
            bytes.putInt(code);
            for (Object arg : args) {
                // Every argument takes four bytes: an Integer or Float as itself, null as -1, and
                // anything else as its index in handles. For example, op(5, 3, "zoom", "x") writes
                // 5, 3, 0, 1 and leaves handles as ["zoom", "x"].
                if (arg instanceof Integer) bytes.putInt((Integer) arg);
                else if (arg instanceof Float) bytes.putFloat((Float) arg);
                else if (arg == null) bytes.putInt(-1);
                else {
                    bytes.putInt(handles.size());
                    handles.add(arg);
                }
            }
            return this;
        }

        /** Submits the batch as the engine does, and runs the main thread. */
        void submit(NshView view) {
            // position() counts the bytes written; flip sets the limit there and rewinds, so get
            // copies exactly those bytes.
            byte[] ops = new byte[bytes.position()];
            bytes.flip();
            bytes.get(ops);
            // MountTest later finds this 7L at index 2 of the afterBatch call.
            view.submit(ops, handles.toArray(), 7L);
            idle();
        }
    }
}
