/*
 * Stand-in for the nsh native engine (libnsh), which is not rebuilt here: a Robolectric shadow of
 * Native that records each call the host makes and gives plain answers.
 */
package com.melritec.nsh;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = Native.class, isInAndroidSdk = false)
public class ShadowNative {

    /** Each call as {"methodName", arg1, ...}, in order. */
    public static final List<Object[]> calls = Collections.synchronizedList(new ArrayList<>());
    /** What tick and afterBatch hand out next; null when empty. */
    public static final Deque<float[]> outputs = new ArrayDeque<>();
    /** Whether the engine takes navigation transitions. */
    public static boolean shaders;

    private static final AtomicLong handles = new AtomicLong();

    public static void reset() {
        calls.clear();
        synchronized (outputs) {
            outputs.clear();
        }
        shaders = false;
    }

    static void record(String name, Object... args) {
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
    }

    private static float[] nextOutput() {
        synchronized (outputs) {
            return outputs.poll();
        }
    }

    @Implementation
    protected static void __staticInitializer__() {
        // No library to load.
    }

    @Implementation
    protected static long create(NshView view, float density, boolean secure, String privateDir, String cacheDir) {
        long handle = handles.incrementAndGet();
        record("create", view, density, secure, privateDir, cacheDir);
        return handle;
    }

    @Implementation
    protected static void destroy(long engine) {
        record("destroy", engine);
    }

    @Implementation
    protected static float[] afterBatch(long engine, long frameTime) {
        record("afterBatch", engine, frameTime);
        return nextOutput();
    }

    @Implementation
    protected static float[] tick(long engine, long frameTime) {
        record("tick", engine, frameTime);
        return nextOutput();
    }

    @Implementation
    protected static void frame(long engine) {
        record("frame", engine);
    }

    @Implementation
    protected static void componentEvent(long engine, int id, String name, String json) {
        record("componentEvent", engine, id, name, json);
    }

    @Implementation
    protected static void componentSize(long engine, int id, float width, float height) {
        record("componentSize", engine, id, width, height);
    }

    @Implementation
    protected static boolean connectDevServer(long engine, String url) {
        record("connectDevServer", engine, url);
        return true;
    }

    @Implementation
    protected static void environment(long engine, float[] values, boolean dark, String locale, String timeZone,
            String locales, String formatLocale) {
        record("environment", engine, values, dark, locale, timeZone, locales, formatLocale);
    }

    @Implementation
    protected static void event(long engine, int id, int type, String text, int value, float x, float y) {
        record("event", engine, id, type, text, value, x, y);
    }

    @Implementation
    protected static void eventMap(long engine, int id, int type, String[] keys, Object[] values) {
        record("eventMap", engine, id, type, keys, values);
    }

    @Implementation
    protected static void hostReply(long call, String error, String result) {
        record("hostReply", call, error, result);
    }

    @Implementation
    protected static boolean keyDown(long engine, int keyCode, int unicode, int modifiers, boolean repeat,
            boolean editing) {
        record("keyDown", engine, keyCode, unicode, modifiers, repeat, editing);
        return false;
    }

    @Implementation
    protected static boolean keyUp(long engine, int keyCode) {
        record("keyUp", engine, keyCode);
        return false;
    }

    @Implementation
    protected static void load(long engine, byte[] source, boolean bytecode, String sourceMap, String capabilities,
            String manifest, String updater) {
        record("load", engine, source, bytecode, sourceMap, capabilities, manifest, updater);
    }

    @Implementation
    protected static boolean navTransition(long engine, int id, int nav, int width, int height,
            ByteBuffer fromPixels, int fromStride, ByteBuffer toPixels, int toStride, boolean forward) {
        record("navTransition", engine, id, nav, width, height, fromPixels, fromStride, toPixels, toStride, forward);
        return shaders;
    }

    @Implementation
    protected static void navTransitionEnd(long engine, int id) {
        record("navTransitionEnd", engine, id);
    }

    @Implementation
    protected static void openUrlReply(long id, boolean handled) {
        record("openUrlReply", id, handled);
    }

    @Implementation
    protected static String registerFont(long engine, byte[] data) {
        record("registerFont", engine, data);
        boolean font = data != null && data.length >= 4
                && ((data[0] == 0 && data[1] == 1 && data[2] == 0 && data[3] == 0)
                        || new String(data, 0, 4, java.nio.charset.StandardCharsets.ISO_8859_1).equals("OTTO"));
        return font ? null : "not a TrueType or OpenType font";
    }

    @Implementation
    protected static void resize(long engine, float width, float height) {
        record("resize", engine, width, height);
    }

    @Implementation
    protected static void rootSize(long engine, int id, float width, float height, float top, float right,
            float bottom, float left) {
        record("rootSize", engine, id, width, height, top, right, bottom, left);
    }

    @Implementation
    protected static void runMainThreadTasks(long engine) {
        record("runMainThreadTasks", engine);
    }

    @Implementation
    protected static void runPackage(long engine, long pkg) {
        record("runPackage", engine, pkg);
    }

    @Implementation
    protected static void runRust(long engine) {
        record("runRust", engine);
    }

    @Implementation
    protected static boolean sendHostEvent(long engine, String name, String json) {
        record("sendHostEvent", engine, name, json);
        return true;
    }

    @Implementation
    protected static void setCache(long engine, int kind, String path, int maxEntries, int maxMegabytes) {
        record("setCache", engine, kind, path, maxEntries, maxMegabytes);
    }

    @Implementation
    protected static boolean setGranted(long engine, String permission) {
        record("setGranted", engine, permission);
        return true;
    }

    @Implementation
    protected static void setHostHandler(long engine, String name, boolean enabled) {
        record("setHostHandler", engine, name, enabled);
    }

    @Implementation
    protected static boolean setHostParams(long engine, String json) {
        record("setHostParams", engine, json);
        return true;
    }

    @Implementation
    protected static void setLimits(long engine, int recvQueue, int sendQueue, int mapEntries, int heapMb, int wallMs) {
        record("setLimits", engine, recvQueue, sendQueue, mapEntries, heapMb, wallMs);
    }

    @Implementation
    protected static void setOpenUrlHandler(long engine, boolean enabled) {
        record("setOpenUrlHandler", engine, enabled);
    }

    @Implementation
    protected static void setStandaloneLimits(long engine) {
        record("setStandaloneLimits", engine);
    }

    @Implementation
    protected static void setStorage(long engine, String path) {
        record("setStorage", engine, path);
    }

    @Implementation
    protected static String setThemeOverrides(long engine, String json) {
        record("setThemeOverrides", engine, json);
        try {
            new JSONObject(json);
            return null;
        } catch (JSONException | NullPointerException e) {
            return String.valueOf(e.getMessage());
        }
    }

    @Implementation
    protected static boolean shaderInput(long engine, int id, int slot, ByteBuffer pixels, int width, int height,
            int stride) {
        record("shaderInput", engine, id, slot, pixels, width, height, stride);
        return false;
    }

    @Implementation
    protected static boolean shaderSize(long engine, int id, int width, int height) {
        record("shaderSize", engine, id, width, height);
        return false;
    }

    @Implementation
    protected static void touch(long engine, int id, int[] pointers, int[] states, int[] tools, int[] buttons,
            float[] positions, boolean[] changed, long time, int count) {
        record("touch", engine, id, pointers, states, tools, buttons, positions, changed, time, count);
    }

    @Implementation
    protected static long trustCreate(String dir) {
        long handle = handles.incrementAndGet();
        record("trustCreate", dir);
        return handle;
    }

    @Implementation
    protected static void trustDestroy(long trust) {
        record("trustDestroy", trust);
    }

    @Implementation
    protected static long trustOpenPackage(long trust, String path, String[] allowed) {
        long handle = new File(path).exists() ? handles.incrementAndGet() : 0;
        record("trustOpenPackage", trust, path, allowed);
        return handle;
    }
}
