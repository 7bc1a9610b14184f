package com.melritec.nsh;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.TimeZone;
import java.util.WeakHashMap;

/**
 * Hosts an NSH app: the native engine runs it, and each frame's output is
 * handed to the {@link Mounter}, which applies it to an ordinary Android
 * `View` tree.
 *
 * <p>Integration is one view:
 * <pre>
 *   NshView view = new NshView(this);
 *   setContentView(view);
 *   view.loadBundleFile(new File(getFilesDir(), "nsh/bundle.js"));
 * </pre>
 */
public class NshView extends FrameLayout {

    /** Receives reported errors on the main thread. */
    public interface ErrorListener {
        void onError(String message);
    }

    /** Decides whether a URL the app asked to open was handled. */
    public interface OpenUrlHandler {
        boolean openUrl(String url);
    }

    /** Notified as the watched scrollable attaches and detaches. */
    public interface ScrollWatcher {
        void onAttached(NshScrollHandle handle);
        void onDetached();
    }

    /** Answers one named script-to-host request through its reply. */
    public interface HostHandler {
        void handle(Object payload, NshHostReply reply);
    }

    long handle;
    /**
     * Where relative bundle `asset:/` URLs resolve, set while an app is loaded:
     * an http prefix under dev, an APK-relative prefix when packaged as an
     * asset, or a directory for package-local files.
     */
    private volatile String assetHttp;
    private volatile String assetApk;
    private volatile File assetDir;

    private final Mounter mounter;
    private final Box root;
    private final TouchTracker touches;

    private ErrorListener errorListener;

    private volatile OpenUrlHandler openUrlHandler;

    /** Script-to-host calls by name; absent for any unregistered name. */
    private final java.util.Map<String, HostHandler> hostHandlers =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Guards `handle` so `send` never calls into a destroyed engine. */
    private final Object hostLock = new Object();

    /** In-flight shader navigation transitions, by view id. */
    final SparseArray<ShaderFrames> navFrames = new SparseArray<>();

    private final Handler main = new Handler(Looper.getMainLooper());

    Box screen;
    private boolean ticking;

    /** Set while exitApp hands Back to the activity. */
    private boolean exiting;

    /** Back key presses are stateful: the DOWN owns the gesture until UP. */
    private boolean backKeyDown;

    /** Runs one JS frame on the next vsync. */
    private final Choreographer.FrameCallback jsFrame = frameTimeNanos -> {
        // The handle is checked at vsync time because destroy may have zeroed it after the
        // callback was posted.
        if (handle != 0) {
            Native.frame(handle);
        }
    };
    private float density = getResources().getDisplayMetrics().density;

    /** The dev-mode error frame, if shown. */
    private View errorView;

    /** The dev status banner, null when hidden. */
    private TextView status;

    /** Keyboard animation duration published with the environment. */
    long keyboardDuration = 250;

    private float keyboard;

    private float[] safe = new float[4]; // safe top, right, bottom, left
    private String timeZone = TimeZone.getDefault().getID();
    private Locale hostLocale;
    private float hostFontScale;

    /** Republishes the environment when the time zone or the clock changes. */
    private final BroadcastReceiver timeChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                String zone = intent.getStringExtra("time-zone");
                timeZone = zone != null ? zone : TimeZone.getDefault().getID();
            }
            publishEnvironment(getRootWindowInsets());
        }
    };

    private final AccessibilityManager.TouchExplorationStateChangeListener screenReader =
            enabled -> publishEnvironment(getRootWindowInsets());

    /** The hosting activity's state: 0 resumed, 1 started or paused, 2 stopped. */
    private int lifecycle;

    /** One engine tick per requested frame; its output goes to the mounter. */
    private void onFrame(long frameTimeNanos) {
        // This flag is cleared first, so requests made during this tick schedule the next frame.
        ticking = false;
        if (handle == 0L) {
            return;
        }
        mounter.outputs(Native.tick(handle, frameTimeNanos));
    }

    /** Coalesce native wake requests into one Choreographer callback per UI-thread burst. */
    void requestFrames() {
        // onFrame clears ticking before ticking the engine, so a request raised while outputs are
        // applied posts a fresh callback instead of being lost.
        if (!ticking) {
            ticking = true;
            Choreographer.getInstance().postFrameCallback(frame);
        }
    }

    private final Choreographer.FrameCallback frame = this::onFrame;

    interface ShaderFrames {
        void shaderFrame(java.nio.ByteBuffer rgba, int width, int height, boolean running, float t);
    }

    /** Hand a shader frame to the navigation transition with that id, or else to the view with it. */
    void shaderFrame(int id, ByteBuffer rgba, int width, int height, boolean running, float t) {
        // A navigation transition registered under an id takes precedence over a mounted view with
        // the same id. Frames for an id with neither are dropped.
        ShaderFrames frames = navFrames.get(id);
        View view = frames == null ? mounter.view(id) : null;
        if (frames == null && view instanceof ShaderFrames) {
            frames = (ShaderFrames) view;
        }
        if (frames != null) {
            frames.shaderFrame(rgba, width, height, running, t);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // When the screen draws itself, the children are not drawn here; drawSurface is the path
        // that still draws them.
        if (screen != null && screen.drawScreen(canvas)) {
            return;
        }
        super.dispatchDraw(canvas);
    }

    /** The capture path draws this subtree directly (no recapture, no recursion). */
    void drawSurface(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    /** Schedule one JS frame on the next vsync. */
    void requestJsFrame() {
        // The post matters because Choreographer.getInstance is per looper thread, and the
        // callback must land on the main one. Unlike requestFrames this does not coalesce: each
        // call posts its own callback.
        main.post(() -> Choreographer.getInstance().postFrameCallback(jsFrame));
    }

    void submit(byte[] ops, Object[] handles, long stamp) {
        // The ops are applied on the UI thread, and dropped if the engine was destroyed before the
        // post runs.
        main.post(() -> {
            if (handle != 0) {
                mounter.apply(ops, handles, stamp);
            }
        });
    }

    /** Run the engine's queued main-thread tasks on the UI thread. */
    void runMainThreadTasks() {
        main.post(() -> {
            if (handle != 0) {
                Native.runMainThreadTasks(handle);
            }
        });
    }

    /** Surface failures in all builds, both to adb and to the error listener. */
    void reportError(String message) {
        android.util.Log.e("nsh", message);
        main.post(() -> {
            if (errorListener != null) {
                errorListener.onError(message);
            }
        });
    }

    /**
     * Asset bytes by bundle URL, for on-demand image loading: `asset:/x` or a
     * bare bundle-relative path (from {@link Images}).
     * Under dev it's read off the running server.
     */
    byte[] readAsset(String url) {
        String path = url;
        // Only the prefix is stripped; any other string is used as a relative path unchanged.
        if (url.startsWith("asset:/")) {
            path = url.substring("asset:/".length());
        }
        try {
            // Each source is read once. The first non-null of dev server, directory and APK wins,
            // matching setMediaSource.
            String http = assetHttp;
            File dir = assetDir;
            String apk = assetApk;
            if (http != null) {
                HttpURLConnection c = (HttpURLConnection)
                        new java.net.URL(http + path).openConnection();
                try {
                    return Net.readAll(c.getInputStream());
                } finally {
                    c.disconnect();
                }
            }
            if (dir != null) {
                try (FileInputStream in = new FileInputStream(new File(dir, path))) {
                    return Net.readAll(in);
                }
            }
            if (apk != null) {
                return Net.readAll(getContext().getAssets().open(apk + path));
            }
        } catch (Exception e) {
            android.util.Log.w("nsh", "cannot read " + url + ": " + e);
        }
        return null;
    }

    /**
     * Point a MediaPlayer at a bundle `asset:/` URL (or anything else verbatim).
     * Dev/standalone bundle assets stream from their server or directory. An
     * APK asset that cannot be opened as a file descriptor is copied once from
     * `assets/` to an app-owned cache file and opened by path.
     */
    void setMediaSource(final MediaPlayer player, final String url)
            throws IOException {
        if (!url.startsWith("asset:/")) {
            player.setDataSource(getContext(), Uri.parse(url));
            return;
        }
        String path = url.substring("asset:/".length());
        final String http = assetHttp;
        final File dir = assetDir;
        final String apkRoot = assetApk;
        if (http != null) {
            player.setDataSource(getContext(), Uri.parse(http + path));
        } else if (dir != null) {
            player.setDataSource(new File(dir, path).getPath());
        } else if (apkRoot != null) {
            // openFd throws FileNotFoundException for an asset stored compressed, and that case
            // falls back to a cached copy. A truly missing asset fails again in open() below and
            // the exception reaches the caller.
            try (AssetFileDescriptor fd = getContext().getAssets().openFd(apkRoot + path)) {
                player.setDataSource(fd);
            } catch (FileNotFoundException compressed) {
                // A cached copy is kept per bundle-relative path under the app's cache directory.
                File cached = new File(getContext().getCacheDir(), "nsh-media/" + path);
                if (!cached.exists()) {
                    cached.getParentFile().mkdirs();
                    // The copy goes to a .tmp file and is renamed afterwards. An interrupted copy
                    // therefore never leaves a partial file under the cached name, which the
                    // exists() check would reuse.
                    File tmp = new File(cached.getPath() + ".tmp");
                    try (InputStream in = getContext().getAssets().open(apkRoot + path);
                         OutputStream out = new FileOutputStream(tmp)) {
                        byte[] buf = new byte[64 * 1024];
                        // read returns -1 at the end of the stream; a 0 return also ends the loop.
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                        }
                    }
                    tmp.renameTo(cached);
                }
                player.setDataSource(cached.getPath());
            }
        }
    }

    public NshView(Context context) {
        this(context, false);
    }

    public NshView(Context context, boolean secure) {
        this(context, secure, new File(context.getFilesDir(), "nsh"),
             new File(context.getCacheDir(), "nsh"));
    }

    NshView(Context context, boolean secure, File privateDir, File cacheDir) {
        super(context);
        // This is a static field, so the most recently constructed view sets the cache directory
        // for all of them.
        TextLayouts.cacheDir = context.getCacheDir();
        mounter = new Mounter(this, new Images(this::readAsset));
        root = mounter.root;
        addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        touches = new TouchTracker(mounter, this);
        mounter.touchTrackers.add(touches);
        // Children may paint beyond this view's bounds.
        setClipChildren(false);

        setFocusable(true);
        setFocusableInTouchMode(true);
        // No focus highlight is drawn around the root.
        setDefaultFocusHighlightEnabled(false);
        setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        setScrollContainer(true);

        if (Build.VERSION.SDK_INT >= 30) {
            KeyboardAnimation.install(this, mounter);
        }
        if (Build.VERSION.SDK_INT >= 28) {
            // Back keys the view tree leaves unhandled reach onBackKey; this listener exists only
            // from API 28.
            addOnUnhandledKeyEventListener((v, event) -> onBackKey(event));
        }

        // handle stays 0 until here, and every bridge method treats 0 as no engine.
        handle = Native.create(this, density, secure,
                privateDir.getPath(), cacheDir.getPath());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The mounter may substitute the event for a tap that closes the keyboard.
        MotionEvent e = mounter.keyboardTap(ev);
        // The tracker sees every event before the children, and either one consuming it makes the
        // event handled.
        boolean consumed = touches.onTouch(e);
        boolean handled = super.dispatchTouchEvent(e) || consumed;
        // Only a substituted event is recycled; the original still belongs to the caller.
        if (e != ev) {
            e.recycle();
        }
        return handled;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (handle != 0L) {
            int action = event.getAction();
            // While an engine exists, a DOWN goes to the keymap first and an UP to keyUp; either
            // can consume it before the view tree sees it.
            if (action == KeyEvent.ACTION_DOWN && keymapKey(event)) {
                return true;
            }
            if (action == KeyEvent.ACTION_UP
                    && Native.keyUp(handle, event.getKeyCode())) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        if (handle != 0L
                && event.getAction() == KeyEvent.ACTION_DOWN
                && keymapKey(event)) {
            return true;
        }
        return super.dispatchKeyShortcutEvent(event);
    }

    private boolean keymapKey(KeyEvent event) {
        View focused = findFocus();
        // getUnicodeChar(0) gives the character without modifiers, which travel separately as the
        // meta state. The last argument is true only when focus sits on a descendant rather than
        // on this root.
        return Native.keyDown(handle,
                event.getKeyCode(),
                event.getUnicodeChar(0),
                event.getMetaState(),
                event.getRepeatCount() > 0,
                focused != null && focused != this);
    }

    /** Receive reported errors, such as a bundle that cannot be read. */
    public void setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }

    /** Replace the app's granted capabilities. */
    public boolean setGrantedCapabilities(String capabilitiesJson) {
        return Native.setGranted(handle, capabilitiesJson);
    }

    /** Pass the engine's numeric limits. */
    public void setLimits(int recvQueue, int sendQueue, int mapEntries,
                          int heapMb, int wallMs) {
        Native.setLimits(handle, recvQueue, sendQueue, mapEntries, heapMb, wallMs);
    }

    /** Use the engine's standalone limits. */
    void useStandaloneLimits() {
        Native.setStandaloneLimits(handle);
    }

    /** Choose the engine's storage directory. */
    public void setStorageDirectory(File directory) {
        Native.setStorage(handle, directory == null ? null : directory.getPath());
    }

    /** Configure where and how much the engine caches. */
    public void setCacheOptions(NshCacheOptions options) {
        Native.setCache(
                handle,
                options.location,
                options.directory == null ? null : options.directory.getPath(),
                options.images,
                options.imagesMaxMegabytes
        );
    }

    /** Apply theme overrides; invalid ones throw with the engine's message. */
    public void setThemeOverrides(String themeJson) {
        String errors = Native.setThemeOverrides(handle, themeJson);
        if (errors != null) throw new IllegalArgumentException(errors);
    }

    /** Register font bytes with the engine. */
    public void registerFont(byte[] ttf) {
        String error = Native.registerFont(handle, ttf);
        if (error != null) throw new IllegalArgumentException(error);
    }

    /**
     * A missing file gives null; a read error on an existing file throws.
     */
    private static String readText(File file) throws IOException {
        return file.exists() ? new String(Net.readAll(new
                        FileInputStream(file)),
                java.nio.charset.StandardCharsets.UTF_8) : null;
    }

    /**
     * Any IO error, a missing asset included, gives null.
     */
    private String readAssetText(String path) {
        try {
            return new
                    String(Net.readAll(getContext().getAssets().open(path)),
                    java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            return null;
        }
    }

    /** Change the locale published to the app and push the new environment. */
    public void setLocale(Locale locale) {
        hostLocale = locale;
        publishEnvironment(getRootWindowInsets());
    }

    /** Change the app's font scale. A non-positive scale falls back to Android's configuration. */
    public void setFontScale(float scale) {
        hostFontScale = scale;
        publishEnvironment(getRootWindowInsets());
    }

    /** Load and run a bundle from an ordinary file. Companion files are optional. */
    public boolean loadBundleFile(File bundle) {
        // A .nshc file is refused here before any read.
        if (bundle.getName().endsWith(".nshc")) {
            reportError("bytecode only loads from the APK's assets or a signed package (.nshpkg); load bundle.js");
            return false;
        }
        try {
            byte[] bytes =
                    Net.readAll(new FileInputStream(bundle));
            // Companion files sit next to the bundle: bundle.js.map, capabilities.json and
            // app.json. Any missing one passes null.
            File map = new File(bundle.getParentFile(), "bundle.js.map");
            String maps = map.exists() ? new String(Net.readAll(new
                            FileInputStream(map)),
                    java.nio.charset.StandardCharsets.UTF_8) : null;
            String caps = readText(new File(bundle.getParentFile(),
                    "capabilities.json"));
            String manifest =
                    readText(new File(bundle.getParentFile(), "app.json"));
            // The asset source switches to the "assets" directory beside the bundle before
            // Native.load runs.
            assetHttp = null;
            assetApk = null;
            assetDir = new File(bundle.getParentFile(), "assets");
            // The third argument is false here and true for the .nshc asset bundle.
            Native.load(handle, bytes, false, maps, caps, manifest, null);
            return true;
        } catch (Exception e) {
            reportError("cannot read bundle " + bundle + ": " + e);
            return false;
        }
    }

    /**
     * Load a bytecode bundle from APK assets. The directory in {@code dir}
     * contains bundle.nshc and, optionally, capabilities.json and app.json.
     */
    public boolean loadAssetBundle(String dir) {
        return loadAssetBundle(dir, false);
    }

    boolean loadAssetBundle(String dir, boolean wrapUpdater) {
        try {
            byte[] bytes =
                    Net.readAll(getContext().getAssets().open(dir +
                            "/bundle.nshc"));
            String caps = readAssetText(dir + "/capabilities.json");
            String manifest = readAssetText(dir + "/app.json");
            // The updater config is read only when wrapUpdater is set; a missing file gives null.
            String updater =
                    wrapUpdater ? readAssetText(dir + "/assets/nsh-updater.json") : null;
            assetHttp = null;
            assetDir = null;
            // APK paths are relative to the assets root. For example, dir "app" resolves
            // "asset:/img.png" to "app/assets/img.png".
            assetApk = dir + "/assets/";
            Native.load(handle, bytes, true, null, caps, manifest, updater);
            return true;
        } catch (Exception e) {
            reportError("cannot read the app bundle: " + e);
            return false;
        }
    }

    /** Run the native app, with its assets under {@code dir} in the APK. */
    public void runRustApp(String dir) {
        assetHttp = null;
        assetDir = null;
        assetApk = dir + "/assets/";
        Native.runRust(handle);
    }

    /** Run an opened package, handing it over to the engine. */
    public void runPackage(NshPackage zip) {
        Native.runPackage(handle, zip.take());
    }

    /** Resolve asset URLs against a package's directory. */
    void usePackageAssets(String root) {
        assetHttp = null;
        assetApk = null;
        assetDir = new File(root);
    }

    /**
     * Register a native component implementation by its type name. Names
     * under `nsh/` are reserved and not registered.
     */
    public void registerComponent(String type, NshComponent.Factory factory) {
        // The reserved prefix check is case-sensitive and only logs; it does not throw.
        if (type.startsWith("nsh/")) {
            android.util.Log.w("nsh", "native component `" + type
                    + "` is not registered: names under `nsh/` are NSH's");
            return;
        }
        mounter.components.put(type, factory);
    }

    /** Observe the live scrollable registered under a name. */
    public void watchScroll(String host, ScrollWatcher watcher) {
        mounter.watchScroll(host, watcher);
    }

    /** Pass host data to the app's `params`. */
    public boolean setParams(Object params) {
        // A null params value is passed through as null rather than stringified.
        if (handle == 0L) {
            return false;
        }
        return Native.setHostParams(handle, params == null
                ? null : Json.stringify(params));
    }

    /**
     * Deliver a named host event with a JSON payload. False means the view is
     * destroyed or the engine rejected it.
     */
    public boolean send(String name, Object payload) {
        if (name == null) {
            return false;
        }
        // The payload is stringified outside the lock, keeping the locked section to the handle
        // check and the native call.
        String json = payload == null ? null : Json.stringify(payload);
        // hostLock is held across the native call, so destroy cannot release the engine in the
        // middle of a send.
        synchronized (hostLock) {
            return handle != 0L && Native.sendHostEvent(handle, name, json);
        }
    }

    /** Register the handler for a named script host request. `null` unregisters. */
    public void handle(String name, HostHandler handler) {
        // A registration after destroy is ignored.
        if (handle == 0L || name == null) {
            return;
        }
        if (handler == null) {
            hostHandlers.remove(name);
        } else {
            hostHandlers.put(name, handler);
        }
        // The engine is told only whether a handler exists, so it forwards just the names that
        // have one.
        Native.setHostHandler(handle, name, handler != null);
    }

    /** Set the handler for URLs the app asks to open; its answer is sent back to the app. */
    public void setOpenUrlHandler(OpenUrlHandler handler) {
        if (handle == 0L) {
            return;
        }
        openUrlHandler = handler;
        Native.setOpenUrlHandler(handle, handler != null);
    }

    /** Pass a notification's intent on to the notification handling. */
    public void handleNotificationIntent(Intent intent) {
        Notifications.handleIntent(intent);
    }

    /** Deliver a URL to the app as an open-URL event. */
    public void openUrl(String url) {
        if (url != null && handle != 0L) {
            mounter.eventMap(1, Native.URL_SCHEME, new String[]{"url"}, new Object[]{url});
        }
    }

    /** Forward a VIEW intent's URI to the app. */
    public void handleUrlSchemeIntent(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return;
        }
        Uri data = intent.getData();
        if (data != null) {
            openUrl(data.toString());
        }
    }

    /**
     * Every request gets exactly one reply. A throwing handler still answers false before its
     * exception propagates, and a missing handler answers false.
     */
    void openUrlMessage(String url, final long id) {
        main.post(() -> {
            boolean ok;
            try {
                OpenUrlHandler handler = openUrlHandler;
                ok = handler != null && handler.openUrl(url);
            } catch (Throwable launch) {
                Native.openUrlReply(id, false);
                throw launch;
            }
            Native.openUrlReply(id, ok);
        });
    }

    void hostMessage(String name, String json, final long id) {
        main.post(() -> {
            // An unregistered name is rejected at once so the script is never left waiting.
            HostHandler handler = hostHandlers.get(name);
            NshHostReply reply = new NshHostReply(id);
            if (handler == null) {
                reply.reject("the embedding app handles no \"" + name + "\"");
                return;
            }
            // From here the handler owns the reply and may complete it later.
            handler.handle(Json.parse(json), reply);
        });
    }

    /** Live-reload from a dev server at a `ws://` address. */
    public boolean connectDevServer(String wsUrl) {
        if (wsUrl.startsWith("ws://")) {
            // Bundle assets are HTTP GETs on the same host and port.
            String hostPort = wsUrl.substring("ws://".length());
            int slash = hostPort.indexOf('/');
            assetHttp = "http://" + (slash >= 0
                    ? hostPort.substring(0, slash) : hostPort) + "/assets/";
        }
        assetDir = null;
        assetApk = null;
        return Native.connectDevServer(handle, wsUrl);
    }

    /**
     * Release the engine. Destroy marks the engine dead under the same lock as
     * sends; later scheduled main-thread bridges return immediately through
     * {@code handle == 0}.
     */
    public void destroy() {
        // The handle is swapped to 0 under hostLock. The native destroy runs outside it, after
        // every send sees 0.
        long engine;
        synchronized (hostLock) {
            engine = handle;
            handle = 0L;
        }
        // A second destroy finds 0 and skips the native call, but the mounter and shader cleanup
        // still run.
        if (engine != 0) {
            Native.destroy(engine);
        }
        mounter.destroyComponents();
        mounter.cancelAnimations();
        endShaders();
    }

    /** The app stopped: drop its components, animations and shaders on the UI thread. */
    void appStopped() {
        // The cleanup is posted, so it runs on the UI thread whichever thread reports the stop.
        main.post(() -> {
            mounter.destroyComponents();
            mounter.cancelAnimations();
            endShaders();
        });
    }

    private void endShaders() {
        // Cancel in-flight navigation transitions before dropping them.
        for (int i = navFrames.size() - 1; i >= 0; i--) {
            ShaderFrames s = navFrames.valueAt(i);
            if (s instanceof NavTransition) {
                ((NavTransition) s).cancel();
            }
        }
        navFrames.clear();
        mounter.dropShaders();
    }

    @Override
    public void onDescendantInvalidated(View child, View target) {
        super.onDescendantInvalidated(child, target);
        // Any descendant invalidation marks the screen's surface as changed.
        if (screen != null) {
            screen.surfaceChanged();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (screen != null) {
            screen.shaderSize();
            screen.picturesChanged();
        }
        // Tell the engine the new viewport size in dp.
        if (handle != 0 && w > 0 && h > 0) {
            Native.resize(handle, w / density, h / density);
        }
    }

    @Override
    public android.view.WindowInsets onApplyWindowInsets(
            android.view.WindowInsets insets) {
        publishEnvironment(insets);
        return super.onApplyWindowInsets(insets);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A density change also resizes the engine's viewport in dp.
        float d = getResources().getDisplayMetrics().density;
        // The d > 0 guard skips a zero density, which would make the dp sizes infinite.
        boolean densityChanged = d > 0 && d != density;
        if (densityChanged) {
            density = d;
            mounter.setDensity(d);
        }
        // The environment is published before the resize, so the engine gets the new density
        // first.
        publishEnvironment(getRootWindowInsets());
        int w = getWidth();
        int h = getHeight();
        // Only a density change resizes here; a plain size change arrives through onSizeChanged.
        if (densityChanged && handle != 0 && w > 0 && h > 0) {
            Native.resize(handle, w / density, h / density);
        }
    }

    /** The window of the activity the context chain wraps, or null. */
    private static Window windowOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return ((Activity) context).getWindow();
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** Whether the window pans for the keyboard instead of resizing. */
    private boolean systemPans() {
        Window window = windowOf(getContext());
        // Only adjustPan counts. adjustResize, adjustNothing and unspecified modes all report
        // false.
        return window != null && (window.getAttributes().softInputMode
                & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
                == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A moved layout can change how much of each inset overlaps this view.
        if (changed) {
            publishEnvironment(getRootWindowInsets());
        }
    }

    private void publishEnvironment(android.view.WindowInsets insets) {
        // Nothing is published before an engine exists or after destroy.
        if (handle == 0) {
            return;
        }

        float top = 0, right = 0, bottom = 0, left = 0;
        float keyboard = 0;
        if (insets != null) {
            // The inset edges are in WINDOW coordinates.
            int t, ri, b, l;
            int ime = 0;
            if (Build.VERSION.SDK_INT >= 30) {
                Insets sys = insets.getInsets(
                        android.view.WindowInsets.Type.systemBars()
                                | android.view.WindowInsets.Type.displayCutout());
                t = sys.top;
                ri = sys.right;
                b = sys.bottom;
                l = sys.left;
                ime = insets.getInsets(
                        android.view.WindowInsets.Type.ime()).bottom;
            } else {
                t = insets.getSystemWindowInsetTop();
                ri = insets.getSystemWindowInsetRight();
                b = insets.getSystemWindowInsetBottom();
                l = insets.getSystemWindowInsetLeft();
            }

            // Subtract this view's position in the window so only the part of
            // each inset that overlaps this view remains.
            View rootView = getRootView();
            int[] windowOrigin = new int[2];
            getLocationInWindow(windowOrigin);
            int x = windowOrigin[0];
            int y = windowOrigin[1];
            // This is the gap from this view's right edge to the window's. With a 1080 px root, x
            // = 0 and width 1000, trailing is 80, so a 48 px right bar overlaps nothing.
            int trailing = rootView.getWidth() - windowOrigin[0]
                    - getWidth();
            // This is the gap below this view; the bottom bar and the keyboard are both measured
            // against it.
            int lower = rootView.getHeight() - windowOrigin[1]
                    - getHeight();

            // Each inset keeps only the part that overlaps this view. For example, a 60 px status
            // bar over a view at y = 40 leaves max(0, 60 - 40) = 20 px, and a view at y = 100 gets
            // 0.
            top = Math.max(0, t - y);
            right = Math.max(0, ri - trailing);
            bottom = Math.max(0, b - lower);
            left = Math.max(0, l - x);
            // Only the keyboard part that covers this view counts.
            keyboard = Math.min(getHeight(), Math.max(0, ime - lower));
        }
        // The mounter hears only about a change in the covered height; an unchanged keyboard skips
        // the screen-location lookup.
        if (keyboard != this.keyboard) {
            this.keyboard = keyboard;
            int[] origin = new int[2];
            getLocationOnScreen(origin);
            // The keyboard's top edge in screen coordinates, or Integer.MAX_VALUE
            // when it is closed or the window pans for it.
            mounter.keyboard(keyboard > 0 && !systemPans()
                    ? origin[1] + getHeight() - Math.round(keyboard)
                    : Integer.MAX_VALUE);
        }

        Configuration configuration = getResources().getConfiguration();
        int mode = configuration.uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        boolean dark = mode == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        // The safe insets are stored in dp, the unit the safe*() getters return. For example, 63
        // px at density 2.625 is 24 dp.
        safe = new float[]{top / density, right / density, bottom / density, left / density};
        Locale locale = hostLocale == null ? Locale.getDefault() : hostLocale;
        // Zero, negative and infinite host scales fall back to the configuration. NaN also fails
        // the > 0 test and falls back.
        float fontScale = hostFontScale > 0 && !Float.isInfinite(hostFontScale)
                ? hostFontScale
                : configuration.fontScale;
        // Direction comes from the system default locale, not from a locale passed to setLocale.
        boolean rtl = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault())
                == View.LAYOUT_DIRECTION_RTL;
        // An animator duration scale of exactly 0 counts as reduced motion; a missing setting
        // reads as 1.
        boolean reduceAnimation = Settings.Global.getFloat(getContext().getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
        float reducedMotion = reduceAnimation ? 1f : 0f;
        float screenReader = accessibility().isTouchExplorationEnabled() ? 1f : 0f;
        float platformVersion = Build.VERSION.SDK_INT;
        boolean tv = (configuration.uiMode
                & android.content.res.Configuration.UI_MODE_TYPE_MASK)
                == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
        // This is 3 for television, 1 for a smallest width of 600 dp or more, else 0. Television
        // wins over width.
        float deviceClass = tv ? 3f
                : configuration.smallestScreenWidthDp >= 600 ? 1f : 0f;
        float activityState = lifecycle;
        float hour24 = DateFormat.is24HourFormat(getContext()) ? 1f : 0f;
        // The engine receives these values by position alone, so their order here must stay in
        // step with its reading of them.
        Native.environment(handle, new float[]{
                top / density, right / density, bottom / density, left / density,
                keyboard / density, keyboardDuration,
                fontScale, rtl ? 1f : 0f,
                reducedMotion, density,
                screenReader,
                platformVersion,
                deviceClass,
                activityState,
                hour24
        }, dark, locale.toLanguageTag(), timeZone,
                (hostLocale != null ? hostLocale.toLanguageTag() + "," : "")
                        + configuration.getLocales().toLanguageTags(),
                Locale.getDefault(Locale.Category.FORMAT).toLanguageTag());
    }

    /** Only the hosting activity's own lifecycle changes this view. */
    private void activityState(Activity source, int target) {
        // A view ignores other activities' callbacks and repeats of its current state.
        if (source != activity(getContext()) || target == lifecycle) {
            return;
        }
        lifecycle = target;
        publishEnvironment(getRootWindowInsets());
    }

    /** Tracks each activity's lifecycle state and forwards changes to the attached views. */
    private static final class Lifecycles implements Application.ActivityLifecycleCallbacks {

        /**
         * There is one instance per process, registered with the Application of the first activity
         * seen.
         */
        private static Lifecycles registered;

        /**
         * Weak keys let finished activities be collected even without a destroy callback.
         */
        private final WeakHashMap<Activity, Integer> states = new WeakHashMap<>();

        private final java.util.ArrayList<NshView> views = new java.util.ArrayList<>();

        static Lifecycles of(Activity activity) {
            if (registered == null) {
                registered = new Lifecycles();
                activity.getApplication().registerActivityLifecycleCallbacks(registered);
            }
            return registered;
        }

        Integer state(Activity activity) {
            return states.get(activity);
        }

        private void state(Activity activity, int value) {
            states.put(activity, value);
            // Iterate a snapshot so the list may change during the fanout.
            for (NshView view : new java.util.ArrayList<>(views)) {
                view.activityState(activity, value);
            }
        }

        @Override
        public void onActivityResumed(Activity a) {
            // The states are 0 resumed, 1 started or paused, and 2 stopped. Created leaves no
            // entry, so a view attached during onCreate keeps 0 until onStart reports 1.
            state(a, 0);
        }

        @Override
        public void onActivityPaused(Activity a) {
            state(a, 1);
        }

        @Override
        public void onActivityStarted(Activity a) {
            state(a, 1);
        }

        @Override
        public void onActivityStopped(Activity a) {
            state(a, 2);
        }

        @Override
        public void onActivityCreated(Activity a, Bundle b) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle b) {
        }

        @Override
        public void onActivityDestroyed(Activity a) {
            states.remove(a);
        }
    }

    private AccessibilityManager accessibility() {
        return (AccessibilityManager)
                getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    float safeTop() {
        return safe[0];
    }

    float safeRight() {
        return safe[1];
    }

    float safeBottom() {
        return safe[2];
    }

    float safeLeft() {
        return safe[3];
    }

    Mounter mounter() {
        return mounter;
    }

    // ---- back navigation (hardware key + predictive gesture) ---------------

    /** Offer a back press to the app; returns whether it was consumed. */
    public boolean handleBack() {
        // exiting makes this decline while exitApp hands Back to the activity, so the press cannot
        // loop back into the app.
        if (exiting || handle == 0) {
            return false;
        }
        return mounter.handleBack();
    }

    /**
     * Consume a "Back" KeyEvent into press-and-up handling, or let it surface
     * when the app does not want Back.
     */
    private boolean onBackKey(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                if (event.getRepeatCount() != 0) {
                    // A held key keeps the decision of its first DOWN.
                    return backKeyDown;
                }
                // Ask at the decision, NOT again at the up: the modal
                // may have closed in between.
                backKeyDown = !exiting && handle != 0
                        && isShown() && mounter.wantsBack();
                return backKeyDown;
            case KeyEvent.ACTION_UP:
                if (!backKeyDown) {
                    // This view did not take the DOWN.
                    return false;
                }
                backKeyDown = false;
                // A canceled UP still consumes the gesture this view took on the DOWN, but does
                // not count as a back press.
                if (!event.isCanceled()) {
                    handleBack();
                }
                return true;
            default:
                return false;
        }
    }

    /** Register or unregister the predictive back callback on API 33+. */
    void setBackHandling(boolean wanted) {
        if (Build.VERSION.SDK_INT < 33) {
            return;
        }
        android.window.OnBackInvokedDispatcher dispatcher =
                findOnBackInvokedDispatcher();
        if (dispatcher == null) {
            return; // no window yet
        }
        // The callback is created once and reused, so unregistering removes the same instance that
        // was registered.
        if (backCallback == null) {
            backCallback = BackCallbacks.create(this, mounter);
        }
        android.window.OnBackInvokedCallback callback =
                (android.window.OnBackInvokedCallback) backCallback;
        // backRegistered keeps repeated calls from registering or unregistering twice.
        if (wanted && !backRegistered) {
            dispatcher.registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    callback);
            backRegistered = true;
        } else if (!wanted && backRegistered) {
            dispatcher.unregisterOnBackInvokedCallback(callback);
            backRegistered = false;
        }
    }

    private Object backCallback;  // installed lazily — API 33 only

    private boolean backRegistered;

    // ---- view lifecycle + drawing ------------------------------------------

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each listener and receiver added here is removed in onDetachedFromWindow, so attach and
        // detach must stay paired.
        accessibility().addTouchExplorationStateChangeListener(screenReader);
        // A view attached to an already paused or stopped activity starts in that state.
        Activity activity = activity(getContext());
        if (activity != null) {
            Lifecycles lifecycles = Lifecycles.of(activity);
            lifecycles.views.add(this);
            Integer state = lifecycles.state(activity);
            if (state != null) {
                activityState(activity, state);
            }
        }
        // The zone is re-read on attach because change broadcasts sent while detached were missed.
        timeZone = TimeZone.getDefault().getID();
        android.content.IntentFilter filter =
                new android.content.IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        getContext().registerReceiver(timeChanged, filter);
        // Back handling is refreshed on attach because registering needs the window's dispatcher,
        // which is absent before.
        if (handle != 0) {
            mounter.updateBack();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        accessibility().removeTouchExplorationStateChangeListener(screenReader);
        if (Lifecycles.registered != null) {
            Lifecycles.registered.views.remove(this);
        }
        getContext().unregisterReceiver(timeChanged);
    }

    /** Let the hosting activity handle Back itself, with this view's back handling stood down for the call. */
    void exitApp() {
        Activity activity = activity(getContext());
        if (activity == null) {
            return;
        }
        // exiting brackets onBackPressed, and on API 33+ the callback is unregistered too.
        // updateBack then restores the app's own back handling.
        exiting = true;
        if (Build.VERSION.SDK_INT >= 33) {
            setBackHandling(false);
        }
        activity.onBackPressed();
        exiting = false;
        if (handle != 0) {
            mounter.updateBack();
        }
    }

    /** The activity the context chain wraps, or null. */
    private static Activity activity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    // ---- dev-mode status overlay + error frame -----------------------------

    /** The part of the top system-window inset that overlaps this view. */
    private int topInset() {
        android.view.WindowInsets top = getRootWindowInsets();
        if (top == null) {
            return 0;
        }
        int[] position = new int[2];
        getLocationInWindow(position);
        // This uses only the legacy system-window top inset; the dev overlays use it for their
        // initial placement.
        return Math.max(0, top.getSystemWindowInsetTop() - position[1]);
    }

    /** The bars intersected with this view's rectangle in the window: top, right, bottom, left. */
    private int[] barsInView(android.view.WindowInsets insets) {
        final int top;
        final int right;
        final int bottom;
        final int left;
        if (Build.VERSION.SDK_INT >= 30) {
            Insets sys = insets.getInsets(
                    android.view.WindowInsets.Type.systemBars()
                            | android.view.WindowInsets.Type.displayCutout());
            top = sys.top;
            right = sys.right;
            bottom = sys.bottom;
            left = sys.left;
        } else {
            top = insets.getSystemWindowInsetTop();
            right = insets.getSystemWindowInsetRight();
            bottom = insets.getSystemWindowInsetBottom();
            left = insets.getSystemWindowInsetLeft();
        }
        int[] result = new int[4];
        View rootView = getRootView();
        int[] position = new int[2];
        getLocationInWindow(position);
        result[0] = Math.max(0, top - position[1]);
        // This is the same overlap arithmetic as publishEnvironment, kept in pixels.
        result[1] = Math.max(0, right - (rootView.getWidth() - position[0] - getWidth()));
        result[2] = Math.max(0, bottom - (rootView.getHeight() - position[1] - getHeight()));
        result[3] = Math.max(0, left - position[0]);
        return result;
    }

    /** The thin top-of-screen dev status banner, painted on the UI thread. Null removes it. */
    void devStatus(String text) {
        main.post(() -> {
            TextView bar = status;
            if (text == null) {
                if (bar != null) {
                    removeView(status);
                }
                status = null;
                return;
            }
            if (bar == null) {
                bar = new TextView(getContext());
                bar.setTextColor(0xFFFFFFFF);
                bar.setBackgroundColor(0xD91A1A1A);
                bar.setGravity(android.view.Gravity.CENTER);
                bar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                // The height is 32 dp, for example 84 px at density 2.625.
                LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(32 * density));
                lp.gravity = android.view.Gravity.TOP;
                // Below the status bar where it overlaps this view.
                bar.setTranslationY(topInset());
                addView(bar, lp);
                status = bar;
            }
            bar.setText(text);
            bar.bringToFront();
        });
    }

    /** Present the dev error frame over the live screen, dismissed by tap. A null message removes it. */
    void devError(String message, String format, boolean wrap) {
        main.post(() -> {
            // Every call first removes the current frame, so a new error replaces the old one.
            if (errorView != null) {
                removeView(errorView);
            }
            errorView = null;
            if (message == null) {
                return;
            }
            TextView text = new TextView(getContext());
            text.setTextColor(0xFFFFFFFF);
            text.setTypeface(Typeface.MONOSPACE);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            android.text.SpannableString content =
                    new android.text.SpannableString(
                            message + "\n\n" + format + "\n\n(tap to dismiss)");
            content.setSpan(new android.text.style.ForegroundColorSpan(0xFFFF6B6B),
                    0, message.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setText(content);
            int pad = Math.round(16 * density);
            text.setPadding(pad, topInset() + pad, pad, pad);
            // Without wrapping, long lines scroll horizontally.
            ScrollView vertical = new ScrollView(getContext());
            if (wrap) {
                vertical.addView(text);
            } else {
                HorizontalScrollView horizontal = new HorizontalScrollView(getContext());
                horizontal.addView(text);
                vertical.addView(horizontal);
            }
            // A button in the top corner copies the error text.
            TextView copy = new TextView(getContext());
            copy.setText("Copy");
            copy.setTextColor(0xFFFFFFFF);
            copy.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            copy.setTypeface(Typeface.DEFAULT_BOLD);
            copy.setGravity(android.view.Gravity.CENTER);
            android.graphics.drawable.GradientDrawable pill = new android.graphics.drawable.GradientDrawable();
            pill.setColor(0x2EFFFFFF);
            pill.setCornerRadius(6 * density);
            copy.setBackground(pill);
            String copied = message + "\n\n" + format;
            copy.setOnClickListener(v -> {
                SystemUi.setClipboard(getContext(), copied);
                copy.setText("Copied");
            });
            LayoutParams copyLp = new LayoutParams(
                    Math.round(76 * density), Math.round(30 * density));
            copyLp.gravity = android.view.Gravity.TOP | android.view.Gravity.END;
            copyLp.topMargin = topInset() + Math.round(12 * density);
            copyLp.rightMargin = pad;

            FrameLayout frame = new FrameLayout(getContext());
            frame.setBackgroundColor(0xFA1E1F22);
            frame.addView(vertical, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            frame.addView(copy, copyLp);
            // Keep the text and the button clear of the system bars.
            frame.setOnApplyWindowInsetsListener((v, insets) -> {
                int[] safeInsets = barsInView(insets);
                vertical.setPadding(safeInsets[3], 0, safeInsets[1], 0);
                text.setPadding(pad, safeInsets[0] + pad, pad, safeInsets[2] + pad);
                copyLp.topMargin = safeInsets[0] + Math.round(12 * density);
                copyLp.rightMargin = safeInsets[1] + pad;
                copy.setLayoutParams(copyLp);
                return insets;
            });
            // A tap on either view calls devError(null, ...), which posts a removal without a new
            // frame.
            vertical.setOnClickListener(v -> devError(null, null, false));
            text.setOnClickListener(v -> devError(null, null, false));

            errorView = frame;
            addView(frame,
                    new LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT));
            // This asks for an insets pass so the listener above runs for the newly added frame.
            frame.requestApplyInsets();
        });
    }
}
