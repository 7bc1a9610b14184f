/*
 * Mounter keeps the table from node ids to views for one NshView and applies the engine's op
 * batches to it. apply reads native-order ints and floats, where strings arrive as indexes into
 * the handles array. It dispatches each opcode to create, insert, remove, frame or prop, or to the
 * audio, notification, dialog and system helpers. After each batch it applies the engine's frame
 * outputs and updates Back handling. Events go the other way through event and eventMap, and are
 * dropped while the engine handle is zero.
 */
package com.melritec.nsh;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Applies the engine's op batches to a tree of Android views and carries the views' events back
 * to the engine.
 */
final class Mounter {
    /**
     * Opcodes: each op in a batch starts with one of these ints, followed by fields whose number
     * and types depend on the op.
     */
    private static final int CREATE = 0;
    private static final int INSERT = 1;
    private static final int REMOVE = 2;
    private static final int FRAME = 3;
    private static final int LISTEN = 4;
    private static final int PROP = 5;
    private static final int AUDIO = 6;
    private static final int NOTIFICATIONS = 7;
    private static final int DIALOG = 8;
    private static final int STATUS_BAR = 9;
    private static final int OPEN = 10;
    private static final int CLIPBOARD = 11;

    final NshView host;
    final Context context;
    /** The app's root node, id 1; app-wide events go to id 1. */
    final Box root;
    /**
     * Written by setDensity; Box reads it to turn dp frames into pixels.
     */
    float density;
    /**
     * Read once from the default locale when the mounter is built.
     */
    final boolean rtl = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    /** Day/night pairs of dialog colours: background, title, message, button, destructive; 0 = theme colour. */
    final int[] dialogColors = new int[10];
    /**
     * Set from each node's navShader prop and deleted when the node is removed.
     */
    final SparseBooleanArray navShaders = new SparseBooleanArray();
    /**
     * Factories for component nodes (kind 3), looked up by their type string; the tab bar is
     * registered in the constructor.
     */
    final Map<String, NshComponent.Factory> components = new HashMap<>();
    final List<TouchTracker> touchTrackers = new ArrayList<>();

    private final Images images;
    private final Audio audio = new Audio(this);
    /**
     * Every live node, including the root and each modal's root box, by id.
     */
    private final SparseArray<View> views = new SparseArray<>();
    /**
     * The ModalHost of each kind-2 node, by the node's id.
     */
    private final SparseArray<ModalHost> modals = new SparseArray<>();
    /** Modals in the order they were shown, the top one last. */
    private final List<ModalHost> shown = new ArrayList<>();
    /**
     * The native component of each kind-3 node, by node id.
     */
    private final SparseArray<NshComponent> mounted = new SparseArray<>();
    /**
     * The event types each node listens to, set by LISTEN ops and read by wants.
     */
    private final SparseArray<BitSet> listening = new SparseArray<>();
    /**
     * Node id to scroll name from the scroll prop. It is matched against watchers by name in both
     * directions, so a watcher and a node attach in either order.
     */
    private final SparseArray<String> scrollNames = new SparseArray<>();
    private final Map<String, NshView.ScrollWatcher> watchers = new HashMap<>();
    /** 0 follows the system, 1 light, 2 dark. */
    private int appearance;
    /** The keyboard's top edge on screen, MAX_VALUE while it is closed. */
    private int keyboardTop = Integer.MAX_VALUE;

    Mounter(NshView host, Images images) {
        this.host = host;
        this.context = host.getContext();
        this.images = images;
        this.density = context.getResources().getDisplayMetrics().density;
        // The root is registered under id 1 before any batch, so ops can address it without a
        // CREATE.
        root = new Box(context, this, 1);
        views.put(1, root);
        // The tab bar gets night() so it follows the root's appearance override.
        components.put(TabBarComponent.NAME, (c, events) -> new TabBarComponent(c, events, this::night));
    }

    long handle() {
        return host.handle;
    }

    View view(int id) {
        return views.get(id);
    }

    // ---- op batches ----

    void apply(byte[] ops, Object[] handles, long stamp) {
        // ByteBuffer defaults to big-endian, so the byte order must be set before any field is
        // read.
        ByteBuffer in = ByteBuffer.wrap(ops).order(ByteOrder.nativeOrder());
        // The loop ends when fewer than four bytes remain; an op cut short by the end of the array
        // makes getInt throw.
        while (in.remaining() >= 4) {
            switch (in.getInt()) {
                case CREATE:
                    // Java evaluates arguments left to right, so these reads consume id, kind and
                    // the type string index in wire order.
                    create(in.getInt(), in.getInt(), string(in, handles));
                    break;
                case INSERT:
                    insert(in.getInt(), in.getInt(), in.getInt());
                    break;
                case REMOVE:
                    remove(in.getInt());
                    break;
                case FRAME:
                    // FRAME carries the id, then x, y, width and height in dp.
                    frame(in.getInt(), in.getFloat(), in.getFloat(), in.getFloat(), in.getFloat());
                    break;
                case LISTEN: {
                    int id = in.getInt();
                    int type = in.getInt();
                    // Any non-zero int turns the type on; zero clears it.
                    boolean on = in.getInt() != 0;
                    BitSet types = listening.get(id);
                    // Each node's BitSet is created on its first LISTEN.
                    if (types == null) listening.put(id, types = new BitSet());
                    types.set(type, on);
                    break;
                }
                case PROP:
                    prop(in.getInt(), string(in, handles), string(in, handles));
                    break;
                case AUDIO:
                    audio.command(in, handles);
                    break;
                case NOTIFICATIONS:
                    Notifications.command(this, in, handles);
                    break;
                case DIALOG: {
                    int id = in.getInt();
                    String title = string(in, handles);
                    String message = string(in, handles);
                    boolean cancelable = in.getInt() != 0;
                    boolean actionSheet = in.getInt() != 0;
                    // A label count, then one pair of string index and role per label.
                    String[] labels = new String[in.getInt()];
                    int[] roles = new int[labels.length];
                    for (int i = 0; i < labels.length; i++) {
                        labels[i] = string(in, handles);
                        roles[i] = in.getInt();
                    }
                    SystemUi.dialog(this, id, title, message, cancelable, actionSheet, labels, roles);
                    break;
                }
                case STATUS_BAR: {
                    int id = in.getInt();
                    int content = in.getInt();
                    boolean hidden = in.getInt() != 0;
                    ModalHost modal = modals.get(id);
                    // A modal node styles its own window's bar, and the root (id 1) styles the
                    // activity's. Any other id is ignored.
                    if (modal != null) modal.statusBar(content, hidden, night());
                    else if (id == 1) SystemUi.statusBar(context, content, hidden, night());
                    break;
                }
                case OPEN: {
                    int id = in.getInt();
                    String target = string(in, handles);
                    // A non-zero flag opens the target as a path; otherwise it opens it as a URL.
                    // The result goes to the root as OPEN_URL with the request id.
                    boolean opened = in.getInt() != 0
                            ? SystemUi.openPath(context, target) : SystemUi.openUrl(context, target);
                    eventMap(1, Native.OPEN_URL, new String[] {"id", "opened"}, new Object[] {(double) id, opened});
                    break;
                }
                case CLIPBOARD: {
                    int id = in.getInt();
                    String text = string(in, handles);
                    boolean probe = in.getInt() != 0;
                    // Non-null text is written to the clipboard. Null text reads the clipboard
                    // instead, and the result goes back to the root with the request id.
                    if (text != null) {
                        SystemUi.setClipboard(context, text);
                    } else {
                        eventMap(1, Native.CLIPBOARD, new String[] {"id", "text"},
                                new Object[] {(double) id, SystemUi.readClipboard(context, probe)});
                    }
                    break;
                }
                default:
                    // An unknown opcode ends the batch at once, because its fields cannot be
                    // skipped without knowing their length. afterBatch and updateBack are not run.
                    host.reportError("unknown op in batch");
                    return;
            }
        }
        long engine = handle();
        // afterBatch's result is applied through outputs, so animated frames land after the
        // batch's own frames.
        if (engine != 0) outputs(Native.afterBatch(engine, stamp));
        updateBack();
    }

    private static String string(ByteBuffer in, Object[] handles) {
        int index = in.getInt();
        // A negative index stands for null; any other index must point to a String handle.
        return index < 0 ? null : (String) handles[index];
    }

    private void create(int id, int kind, String type) {
        Box box;
        // Kind 1 makes a stack, and kind 2 a modal whose root box is registered under the id. Kind
        // 3 makes a box holding a component; any other kind makes a plain Box.
        if (kind == 1) {
            box = new StackBox(context, this, id);
        } else if (kind == 2) {
            ModalHost modal = new ModalHost(context, this, id);
            modals.put(id, modal);
            box = modal.root;
        } else {
            box = new Box(context, this, id);
            if (kind == 3) {
                NshComponent.Factory factory = components.get(type);
                if (factory == null) {
                    // With no factory the error is reported, and the node still exists as an empty
                    // Box.
                    host.reportError("no native component is registered as `" + type + "`");
                } else {
                    NshComponent component = factory.create(context, new NshComponentContext(this, id));
                    mounted.put(id, component);
                    // The component's view is not a Box, so Box.onLayout stretches it over the
                    // whole box.
                    box.addView(component.view());
                }
            }
        }
        views.put(id, box);
    }

    private void insert(int parentId, int childId, int index) {
        View parent = views.get(parentId);
        View child = views.get(childId);
        // A modal's content lives in its own window, not in the tree.
        if (!(parent instanceof ViewGroup) || child == null || modals.get(childId) != null) return;
        // The child leaves its old parent first, because addView throws for a view that already
        // has a parent.
        if (child.getParent() instanceof ViewGroup) ((ViewGroup) child.getParent()).removeView(child);
        ViewGroup group = (ViewGroup) parent;
        // A negative index appends, and a larger index is clamped; for example, index 7 in a group
        // of 3 children appends.
        group.addView(child, index < 0 ? -1 : Math.min(index, group.getChildCount()));
    }

    private void remove(int id) {
        View view = views.get(id);
        if (view == null) return;
        // Only this id's entries are cleared here; its descendants are handled by their own REMOVE
        // ops.
        views.remove(id);
        listening.remove(id);
        navShaders.delete(id);
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        if (view instanceof Box) {
            Box box = (Box) view;
            // blur(0) releases the backdrop.
            if (box.backdrop != null) box.blur(0);
            // Removing the screen box ends the shader, so the host draws its views again.
            if (host.screen == box) box.endScreen();
        }
        ModalHost modal = modals.get(id);
        if (modal != null) {
            modals.remove(id);
            modal.dismiss();
            // modalClosed drops the modal from the shown order and updates Back handling.
            modalClosed(modal);
        }
        mounted.remove(id);
        String scroll = scrollNames.get(id);
        if (scroll != null) {
            scrollNames.remove(id);
            NshView.ScrollWatcher watcher = watchers.get(scroll);
            // The watcher learns that its node is gone but stays registered by name, ready for a
            // later node with that name.
            if (watcher != null) watcher.onDetached();
        }
    }

    private void prop(int id, String key, String json) {
        View view = views.get(id);
        if (view == null || key == null) return;
        // Null json gives a null value, which most keys below treat as off or cleared.
        Object value = Json.parse(json);
        Box box = (Box) view;
        ModalHost modal = modals.get(id);
        switch (key) {
            case "background":
                // Any value that is not a number clears the background.
                if (value instanceof Number) box.setBackgroundColor(integer(value, 0));
                else box.setBackground(null);
                return;
            case "a11y":
                // A value that is not a map resets accessibility with empty props.
                a11y(box, id, value instanceof Map ? (Map<?, ?>) value : Map.of());
                return;
            case "blur":
                // Blur applies only from API 31, and the dp radius is scaled to pixels; for
                // example, 8 dp at density 2 gives a radius of 16.
                if (Build.VERSION.SDK_INT >= 31) box.blur(number(value, 0) * density);
                return;
            case "image":
                // A value that is not a string clears the image.
                image(box, id, value instanceof String ? (String) value : null);
                return;
            case "scroll":
                // The name is stored first, so a watcher registered later can still find this
                // node.
                scrollNames.put(id, (String) value);
                NshView.ScrollWatcher watcher = watchers.get(value);
                if (watcher != null) watcher.onAttached(new NshScrollHandle(id));
                return;
            case "navShader":
                navShaders.put(id, Boolean.TRUE.equals(value));
                return;
            case "screenShader":
                // Making this box the screen sends the engine the host size and marks the capture
                // stale. The host then redraws, and drawScreen takes the first capture.
                if (Boolean.TRUE.equals(value)) {
                    host.screen = box;
                    box.shaderSize();
                    box.surfaceChanged();
                    host.invalidate();
                } else if (host.screen == box) {
                    // A false value ends the shader only when this box is the current screen.
                    box.endScreen();
                }
                return;
            default:
        }
        // Keys not handled above are tried in this order: a stack's swipeBack, modal props, the
        // root's dialogColors and appearance, and then the component's setProp. swipeBack stays on
        // unless the value is exactly false, so null keeps it on.
        if (box instanceof StackBox && key.equals("swipeBack")) {
            ((StackBox) box).swipeBack = !Boolean.FALSE.equals(value);
        } else if (modal != null) {
            modalProp(modal, key, value);
        } else if (id == 1 && key.equals("dialogColors") && value instanceof List) {
            List<?> colors = (List<?>) value;
            // Copies up to the shorter of the two lengths; a list of 4 sets only the first four
            // entries.
            for (int i = 0; i < dialogColors.length && i < colors.size(); i++) {
                dialogColors[i] = integer(colors.get(i), 0);
            }
        } else if (id == 1 && key.equals("appearance")) {
            appearance = integer(value, 0);
            // Tab bars are told because they read night(), which the appearance override changes.
            for (int i = 0; i < mounted.size(); i++) {
                if (mounted.valueAt(i) instanceof TabBarComponent) {
                    ((TabBarComponent) mounted.valueAt(i)).appearanceChanged();
                }
            }
        } else if (mounted.get(id) != null) {
            mounted.get(id).setProp(key, value);
        }
    }

    private void modalProp(ModalHost modal, String key, Object value) {
        switch (key) {
            case "visible":
                if (Boolean.TRUE.equals(value)) {
                    modal.show();
                    // Removing and then adding moves a re-shown modal to the end, making it the
                    // top.
                    shown.remove(modal);
                    shown.add(modal);
                } else {
                    modal.dismiss();
                    modalClosed(modal);
                }
                break;
            case "animation":
                modal.animation = integer(value, 0);
                break;
            case "closeOnEscape":
                modal.closeOnEscape = Boolean.TRUE.equals(value);
                break;
            case "statusBarTranslucent":
                modal.setStatusBarTranslucent(Boolean.TRUE.equals(value));
                break;
            default:
        }
    }

    private static float number(Object value, float fallback) {
        return value instanceof Number ? ((Number) value).floatValue() : fallback;
    }

    /** Colours exceed int as numbers, so they pass through long. */
    private static int integer(Object value, int fallback) {
        // Example: the colour 0xFF336699 arrives as 4281558681, which exceeds int. longValue keeps
        // it whole, and the cast to int keeps its low 32 bits as the ARGB value. A direct cast
        // from a large double would clamp instead.
        return value instanceof Number ? (int) ((Number) value).longValue() : fallback;
    }

    private void a11y(Box box, int id, Map<?, ?> props) {
        A11y a11y = new A11y(this, id);
        // When absent, accessible defaults to -1, liveRegion, state and role to 0, and min, max
        // and now to NaN.
        a11y.accessible = integer(props.get("accessible"), -1);
        a11y.hidden = Boolean.TRUE.equals(props.get("hidden"));
        a11y.liveRegion = integer(props.get("liveRegion"), 0);
        a11y.label = (String) props.get("label");
        a11y.hint = (String) props.get("hint");
        a11y.testId = (String) props.get("testId");
        a11y.valueText = (String) props.get("valueText");
        a11y.min = number(props.get("min"), Float.NaN);
        a11y.max = number(props.get("max"), Float.NaN);
        a11y.now = number(props.get("now"), Float.NaN);
        // hasValue is true when any of the four value keys is present, even if its value is not a
        // number.
        a11y.hasValue = props.get("valueText") != null || props.get("min") != null
                || props.get("max") != null || props.get("now") != null;
        a11y.state = integer(props.get("state"), 0);
        a11y.role = integer(props.get("role"), 0);
        if (props.get("actions") instanceof List) {
            List<?> actions = (List<?>) props.get("actions");
            a11y.actionNames = new String[actions.size()];
            a11y.actionLabels = new String[actions.size()];
            for (int i = 0; i < actions.size(); i++) {
                Map<?, ?> action = actions.get(i) instanceof Map ? (Map<?, ?>) actions.get(i) : Map.of();
                // A missing name becomes the string "null", while a missing label stays null.
                a11y.actionNames[i] = String.valueOf(action.get("name"));
                a11y.actionLabels[i] = (String) action.get("label");
            }
        }
        a11y.apply(box);
    }

    private void image(Box box, int id, String url) {
        // The old image is cleared at once, so it does not show while the new one loads.
        box.image = null;
        box.invalidate();
        if (url == null) return;
        images.load(url, (bitmap, error) -> {
            // A node removed or given another image meanwhile takes nothing.
            if (views.get(id) != box) return;
            if (bitmap == null) {
                // A failed load sends ERROR with the message; a successful one sends LOAD with the
                // bitmap's pixel width and height as x and y.
                event(id, Native.ERROR, error, 0, 0f, 0f);
                return;
            }
            box.image = bitmap;
            box.invalidate();
            event(id, Native.LOAD, null, 0, bitmap.getWidth(), bitmap.getHeight());
        });
    }

    /** Moves nodes as FRAME does, after asking for another frame when values[0] is non-zero. */
    void outputs(float[] values) {
        if (values == null || values.length == 0) return;
        // Layout: the request-frames flag, then groups of id, x, y, width and height. Example: 11
        // values hold two groups starting at indexes 1 and 6. A trailing incomplete group is
        // skipped by the i + 4 test.
        if (values[0] != 0) host.requestFrames();
        for (int i = 1; i + 4 < values.length; i += 5) {
            frame((int) values[i], values[i + 1], values[i + 2], values[i + 3], values[i + 4]);
        }
    }

    /** Places a node in its parent, in dp. */
    private void frame(int id, float x, float y, float width, float height) {
        View view = views.get(id);
        // Ids that are unknown or not Boxes are ignored.
        if (view instanceof Box) ((Box) view).frame(x, y, width, height);
    }

    // ---- events to the engine ----

    void event(int id, int type) {
        event(id, type, null, 0, 0f, 0f);
    }

    void event(int id, int type, String text, int value, float x, float y) {
        long engine = handle();
        // A zero handle means there is no engine, so the event is dropped.
        if (engine != 0) Native.event(engine, id, type, text, value, x, y);
    }

    void eventMap(int id, int type, String[] keys, Object[] values) {
        long engine = handle();
        if (engine != 0) Native.eventMap(engine, id, type, keys, values);
    }

    boolean wants(int id, int type) {
        BitSet types = listening.get(id);
        // An id that never had a LISTEN wants nothing.
        return types != null && types.get(type);
    }

    void requestClose(int id, String reason) {
        event(id, Native.REQUEST_CLOSE, reason, 0, 0f, 0f);
    }

    void rootSize(int id, float width, float height, float top, float right, float bottom, float left) {
        long engine = handle();
        if (engine != 0) Native.rootSize(engine, id, width, height, top, right, bottom, left);
    }

    /** Dark when the root's appearance says so, else as the configuration is. */
    boolean night() {
        // An appearance of 1 or 2 overrides the system setting; 0 falls through to the
        // configuration.
        if (appearance != 0) return appearance == 2;
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    // ---- keyboard ----

    void keyboard(int top) {
        keyboardTop = top;
    }

    /** While the keyboard is open, a DOWN outside the focused view hides it and becomes a CANCEL. */
    MotionEvent keyboardTap(MotionEvent event) {
        // When the keyboard is closed, or the event is not a DOWN, it passes through unchanged.
        if (keyboardTop == Integer.MAX_VALUE || event.getActionMasked() != MotionEvent.ACTION_DOWN) return event;
        ModalHost modal = topModal();
        View window = modal != null ? modal.window() : null;
        // The top modal's window is searched first, because a modal's views live in their own
        // window.
        View focused = (window != null ? window : host.getRootView()).findFocus();
        if (focused == null) return event;
        int[] at = new int[2];
        focused.getLocationOnScreen(at);
        Rect rect = new Rect(at[0], at[1], at[0] + focused.getWidth(), at[1] + focused.getHeight());
        // Raw coordinates and the focused view's screen location are both in screen space. A DOWN
        // inside the focused view passes through unchanged.
        if (rect.contains((int) event.getRawX(), (int) event.getRawY())) return event;
        hideKeyboard(focused);
        // The event is copied so the original is not changed, and the caller receives the copy as
        // a CANCEL.
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        return cancel;
    }

    /** Hides a keyboard opened for a view inside the given one. */
    void hideKeyboardIn(View view) {
        View focused = view.findFocus();
        if (focused != null) hideKeyboard(focused);
    }

    private void hideKeyboard(View focused) {
        InputMethodManager input = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (input != null) input.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        // Focus is cleared as well, so the field does not keep focus after the keyboard is hidden.
        focused.clearFocus();
    }

    void setDensity(float density) {
        this.density = density;
        // Every Box recomputes its pixel frame from its stored dp frame.
        for (int i = 0; i < views.size(); i++) {
            if (views.valueAt(i) instanceof Box) ((Box) views.valueAt(i)).densityChanged();
        }
        // Modals are also told directly through their own densityChanged.
        for (int i = 0; i < modals.size(); i++) modals.valueAt(i).densityChanged();
    }

    // ---- back ----

    private ModalHost topModal() {
        // Searches from the end of the list; modals whose shown() is false are passed over.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).shown()) return shown.get(i);
        }
        return null;
    }

    boolean hasShownModal() {
        return topModal() != null;
    }

    boolean listensToBack() {
        return wants(1, Native.BACK_PRESS);
    }

    /** The innermost attached stack with two screens or more, or null. */
    StackBox backStack() {
        StackBox found = null;
        int foundDepth = -1;
        for (int i = 0; i < views.size(); i++) {
            View view = views.valueAt(i);
            // Stacks that are detached, or have fewer than two children, have nothing to go back
            // to.
            if (!(view instanceof StackBox) || !view.isAttachedToWindow()
                    || ((StackBox) view).getChildCount() < 2) continue;
            int depth = 0;
            // Depth counts ancestors up to the top of the view tree.
            for (View up = view; up.getParent() instanceof View; up = (View) up.getParent()) depth++;
            // The strict comparison keeps the first of equally deep stacks, and SparseArray
            // iterates in ascending id order.
            if (depth > foundDepth) {
                found = (StackBox) view;
                foundDepth = depth;
            }
        }
        return found;
    }

    boolean wantsBack() {
        // The same three checks, in the same order, as handleBack.
        return hasShownModal() || listensToBack() || backStack() != null;
    }

    /** The top modal, then the app, then the innermost stack; false when none takes Back. */
    boolean handleBack() {
        ModalHost modal = topModal();
        if (modal != null) {
            modal.backPressed();
            return true;
        }
        if (listensToBack()) {
            event(1, Native.BACK_PRESS);
            return true;
        }
        StackBox stack = backStack();
        if (stack != null) {
            // The stack receives BACK_REQUEST under its own id, not the root's.
            event(stack.id, Native.BACK_REQUEST);
            return true;
        }
        return false;
    }

    void updateBack() {
        // The host is told whether Back should come here at all, so it is re-checked after each
        // batch and each modal close.
        host.setBackHandling(wantsBack());
    }

    void modalClosed(ModalHost modal) {
        shown.remove(modal);
        updateBack();
    }

    // ---- scroll watching and cleanup ----

    void watchScroll(String name, NshView.ScrollWatcher watcher) {
        watchers.put(name, watcher);
        // A null watcher attaches nothing; existing nodes with this name attach at once.
        for (int i = 0; watcher != null && i < scrollNames.size(); i++) {
            if (name.equals(scrollNames.valueAt(i))) watcher.onAttached(new NshScrollHandle(scrollNames.keyAt(i)));
        }
    }

    /** Drops the component nodes' components, releases audio and stops hearing notification presses. */
    void destroyComponents() {
        for (int i = 0; i < mounted.size(); i++) {
            View view = mounted.valueAt(i).view();
            // Only the components' views are detached; their boxes stay in the tree.
            if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        }
        mounted.clear();
        audio.release();
        Notifications.forget(this);
    }

    void cancelAnimations() {
        for (int i = 0; i < views.size(); i++) {
            // Cancels any running property animation on every node.
            views.valueAt(i).animate().cancel();
        }
    }

    void dropShaders() {
        // Ends the current screen shader, if any, so the host draws its views again.
        if (host.screen != null) host.screen.endScreen();
    }
}
