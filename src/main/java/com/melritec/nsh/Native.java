/*
 * Declares the JNI entry points into the nsh native library together with the integer event-type
 * codes passed through them. The static initializer loads the library when the class is first
 * initialized, before any native method here can be called. create turns an NshView into a long
 * engine handle, destroy takes one, and most other methods take such a handle as their first
 * argument. A separate family works on a trust handle from trustCreate, whose trustOpenPackage
 * result is the package handle that runPackage and packageFree take; svg takes no handle at all.
 * The private constructor leaves the class with no instances, only static members.
 */
package com.melritec.nsh;

import java.nio.ByteBuffer;

final class Native {

    static {
        // A library that cannot be loaded makes this throw UnsatisfiedLinkError, and the class
        // then fails to initialize.
        System.loadLibrary("nsh");
    }

    /**
     * Event-type codes numbered 0 to 80 without gaps or repeats; only the number crosses into
     * native code, so renumbering one changes which event that code is read as.
     */
    static final int PRESS = 0;
    static final int LONG_PRESS = 1;
    static final int PAN_START = 2;
    static final int PAN_END = 3;
    static final int REFRESH = 4;
    static final int LOAD_MORE = 5;
    static final int SCROLL_END = 6;
    static final int LOAD = 7;
    static final int ERROR = 8;
    static final int CHANGE_TEXT = 9;
    static final int SUBMIT_EDITING = 10;
    static final int FOCUS = 11;
    static final int BLUR = 12;
    static final int PRESS_IN = 13;
    static final int PRESS_OUT = 14;
    static final int LAYOUT = 15;
    static final int PINCH_START = 16;
    static final int PINCH_END = 17;
    static final int ROTATION_START = 18;
    static final int ROTATION_END = 19;
    static final int ACCESSIBILITY_ACTION = 20;
    /**
     * ModalHost sends DISMISS once its Dialog has been dismissed.
     */
    static final int DISMISS = 21;
    static final int REQUEST_CLOSE = 22;
    /**
     * ModalHost sends SHOW once the enter transition, or an at-rest completion, has finished.
     */
    static final int SHOW = 23;
    static final int INSETS = 24;
    static final int LOAD_START = 25;
    static final int MESSAGE = 26;
    static final int NAVIGATION_STATE_CHANGE = 27;
    static final int PROGRESS = 28;
    static final int END = 29;
    static final int BUFFER = 30;
    static final int VIEWABLE_ITEMS_CHANGE = 31;
    static final int BACK_PRESS = 32;
    static final int SCROLL = 33;
    static final int SCROLL_DRAG_START = 34;
    static final int SCROLL_DRAG_END = 35;
    static final int MOMENTUM_START = 36;
    static final int MOMENTUM_END = 37;
    static final int DIALOG = 38;
    static final int TOUCH = 39;
    static final int SELECTION_CHANGE = 40;
    static final int KEY_PRESS = 41;
    static final int LOAD_END = 42;
    static final int IMAGE_INFO = 43;
    static final int TEXT_LAYOUT = 44;
    static final int CONTENT_SIZE_CHANGE = 45;
    static final int BACK_REQUEST = 46;
    static final int NATIVE_EVENT = 47;
    static final int CLIPBOARD = 48;
    static final int KEY_COMMAND = 49;
    static final int MENU = 50;
    static final int MOUSE_ENTER = 51;
    static final int MOUSE_LEAVE = 52;
    static final int FILE_DRAG_ENTER = 53;
    static final int FILE_DRAG_LEAVE = 54;
    static final int FILE_DROP = 55;
    static final int MOUSE_MOVE = 56;
    static final int CONTEXT_MENU = 57;
    static final int COMPOSITION_CHANGE = 58;
    static final int PRESS_OUTSIDE = 59;
    static final int CANCEL = 60;
    static final int POSITION = 61;
    static final int HOST = 62;
    static final int PICK = 63;
    static final int LOAD_MORE_AT_START = 64;
    static final int OPEN_URL = 65;
    static final int CARET_MOVE = 66;
    static final int PASTE = 67;
    static final int SCREEN_COLOR = 68;
    static final int FILE_REQUEST = 69;
    static final int SPEECH = 70;
    static final int DOWNLOAD = 71;
    static final int NOTIFICATION = 72;
    static final int URL_SCHEME = 73;
    static final int SECOND_INSTANCE = 74;
    static final int AUDIO = 75;
    static final int WINDOW = 76;
    static final int EDIT_ACTION = 77;
    static final int WHEEL = 78;
    static final int WEB_EVALUATION = 79;
    static final int MOUSE_UP = 80;

    private Native() {}

    static native float[] afterBatch(long engine, long frameTime);

    static native boolean allowsWebMedia(long engine, String url);

    static native boolean allowsWebview(long engine, String url);

    static native void componentEvent(long engine, int id, String name, String json);

    static native void componentSize(long engine, int id, float width, float height);

    static native boolean connectDevServer(long engine, String url);

    /**
     * Takes the view, display density, a secure flag and the private and cache directory paths;
     * the returned handle is what the engine calls below take.
     */
    static native long create(NshView view, float density, boolean secure, String privateDir, String cacheDir);

    /**
     * Takes an engine handle from create.
     */
    static native void destroy(long engine);

    static native void environment(long engine, float[] values, boolean dark, String locale, String timeZone,
            String locales, String formatLocale);

    /**
     * One event of the given type for component id, with a text, an integer and an x/y pair as
     * payload.
     */
    static native void event(long engine, int id, int type, String text, int value, float x, float y);

    /**
     * Keys and values are passed as two separate arrays, paired by index.
     */
    static native void eventMap(long engine, int id, int type, String[] keys, Object[] values);

    static native void frame(long engine);

    static native boolean hasPan(long engine, int id);

    /**
     * hostCallFree and hostReply take a call handle instead of an engine handle.
     */
    static native void hostCallFree(long call);

    static native void hostReply(long call, String error, String result);

    static native byte[] imageBytes(long engine, String url);

    /**
     * Takes the loaded response's status, headers and body for the url and returns a byte array.
     */
    static native byte[] imageCacheComplete(long engine, String url, int status, String[] headers, byte[] body);

    static native Object imageCacheLookup(long engine, String url);

    static native void inputScroll(long engine, int id, float x, float y, float dx, float dy, float scale);

    /**
     * The components to keep rendered are passed as one array of ids.
     */
    static native void keepRendered(long engine, int[] ids);

    static native boolean keyDown(long engine, int keyCode, int unicode, int modifiers, boolean repeat,
            boolean editing);

    static native boolean keyUp(long engine, int keyCode);

    static native void load(long engine, byte[] source, boolean bytecode, String sourceMap, String capabilities,
            String manifest, String updater);

    static native String mediaRedirect(long engine, String url, String kind);

    static native void mouse(long engine, int id, int type, float x, float y, float dx, float dy, int buttons);

    /**
     * From and to pixels come as separate buffers, each with its own row stride, sharing one width
     * and height; forward selects the direction.
     */
    static native boolean navTransition(long engine, int id, int nav, int width, int height, ByteBuffer fromPixels,
            int fromStride, ByteBuffer toPixels, int toStride, boolean forward);

    static native void navTransitionEnd(long engine, int id);

    /**
     * Takes a long id rather than an engine handle, together with whether the URL was handled.
     */
    static native void openUrlReply(long id, boolean handled);

    static native void packageFree(long pkg);

    static native float[] pan(long engine, int id, int state, float x, float y, float dx, float dy);

    static native void paste(long engine, int id, String text, byte[][] data, String[] mimeTypes);

    static native void picked(long engine, int id, String[] names, String[] types, byte[][] data, int[] sizes);

    static native void press(long engine, int id, int type, float x, float y, float screenX, float screenY,
            int pointer, int buttons);

    static native float[] pull(long engine, int id, float distance);

    static native String registerFont(long engine, byte[] data);

    static native void resize(long engine, float width, float height);

    /**
     * Parameter order matches ModalHost's report snapshot: width and height, then the top, right,
     * bottom and left insets.
     */
    static native void rootSize(long engine, int id, float width, float height, float top, float right, float bottom,
            float left);

    static native void runMainThreadTasks(long engine);

    static native void runPackage(long engine, long pkg);

    static native void runRust(long engine);

    static native float[] scroll(long engine, int id, float x, float y, int phase);

    static native float[] scrollEnded(long engine, int id);

    static native boolean sendHostEvent(long engine, String name, String json);

    static native void setCache(long engine, int kind, String path, int maxEntries, int maxMegabytes);

    static native boolean setGranted(long engine, String permission);

    static native void setHostHandler(long engine, String name, boolean enabled);

    static native boolean setHostParams(long engine, String json);

    static native void setLimits(long engine, int recvQueue, int sendQueue, int mapEntries, int heapMb, int wallMs);

    static native void setOpenUrlHandler(long engine, boolean enabled);

    static native void setStandaloneLimits(long engine);

    static native void setStorage(long engine, String path);

    static native String setThemeOverrides(long engine, String json);

    /**
     * Pixels for one numbered input slot of component id, with their width, height and row stride.
     */
    static native boolean shaderInput(long engine, int id, int slot, ByteBuffer pixels, int width, int height,
            int stride);

    static native boolean shaderSize(long engine, int id, int width, int height);

    static native boolean shaderTransition(long engine, int id, float progress);

    static native void states(long engine, int id, int states);

    /**
     * Needs no engine handle; besides the SVG bytes it takes a color, a scale and size and viewBox
     * arrays, and returns a byte array.
     */
    static native byte[] svg(byte[] data, int color, float scale, int[] size, float[] viewBox);

    static native float[] tick(long engine, long frameTime);

    /**
     * Per-pointer data goes in as parallel arrays together with an event time and a count.
     */
    static native void touch(long engine, int id, int[] pointers, int[] states, int[] tools, int[] buttons,
            float[] positions, boolean[] changed, long time, int count);

    static native float[] transformGesture(long engine, int id, boolean pinch, int state, float value,
            float velocity);

    /**
     * The trust calls take a handle from trustCreate instead of an engine handle; trustDestroy
     * takes that handle.
     */
    static native boolean trustAddRoot(long trust, String certificate);

    static native long trustCreate(String dir);

    static native void trustDestroy(long trust);

    /**
     * Opens the package at path with an array of allowed names and returns a package handle.
     */
    static native long trustOpenPackage(long trust, String path, String[] allowed);

    static native boolean trustUpdateRevocations(long trust, String json);

    static native void zoom(long engine, int id, float scale);
}
