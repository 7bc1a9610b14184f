/*
 * Checks that op batches become an Android view tree through the Mounter, with frames laid out and
 * outputs applied. It also checks that input, registered components, the tab bar, accessibility,
 * scroll watchers, images, blur and the environment report reach the engine or come from it as
 * recorded calls. Native graphics mode lets drawn pixels be read back. ShadowNative.outputs
 * supplies what afterBatch and tick hand back, letting a test move nodes or keep frames running.
 */
package com.melritec.nsh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MountTest {

    /**
     * Draws the view at its current size; createBitmap throws if the width or height is 0, so the
     * view must already be laid out.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void mountsAndLaysOutATreeAndAppliesOutputs() {
        NshView view = Engine.view();
        Mounter mounter = view.mounter();
        // What afterBatch hands back moves node 2.
        ShadowNative.outputs.add(new float[] {0, 2, 5f, 6f, 30f, 40f});
        new Engine.Batch().op(0, 2, 0, null).op(0, 3, 0, null).op(1, 1, 2, -1).op(1, 2, 3, -1)
                .op(3, 2, 10f, 20f, 100f, 50f).op(3, 3, 1f, 2f, 3f, 4f)
                .op(5, 3, "background", "4294901760").submit(view);
        View two = mounter.view(2);
        View three = mounter.view(3);
        assertSame(mounter.root, two.getParent());
        assertSame(two, three.getParent());
        assertEquals(7L, Engine.last("afterBatch")[2]);
        // Right is left plus width and bottom is top plus height: 5 + 30 = 35 and 6 + 40 = 46.
        assertArrayEquals(new int[] {5, 6, 35, 46}, new int[] {two.getLeft(), two.getTop(), two.getRight(), two.getBottom()});
        // The pixel falls inside node 3, the node whose background prop the batch set.
        assertEquals(0xFFFF0000, draw(view).getPixel(7, 10));

        // Removing node 3 drops its view from the mounter and from node 2.
        new Engine.Batch().op(2, 3).submit(view);
        assertNull(mounter.view(3));
        assertEquals(0, ((ViewGroup) two).getChildCount());

        // Ticks go on while the first output value asks for another frame.
        ShadowNative.outputs.add(new float[] {1, 2, 0f, 0f, 10f, 10f});
        ShadowNative.outputs.add(new float[] {0, 2, 0f, 0f, 20f, 20f});
        // With two outputs queued, the first asking for another frame and the second not,
        // requestFrames yields exactly two ticks and leaves node 2 20 px wide.
        int ticks = Engine.calls("tick").size();
        view.requestFrames();
        Engine.idle();
        assertEquals(ticks + 2, Engine.calls("tick").size());
        assertEquals(20, two.getWidth());
    }

    /** An engine that consumes every key. */
    @Implements(value = Native.class, isInAndroidSdk = false)
    public static class ConsumingNative extends ShadowNative {
        /**
         * Records the call as the base shadow would, but reports every key as consumed.
         */
        @Implementation
        protected static boolean keyDown(long engine, int keyCode, int unicode, int modifiers, boolean repeat,
                boolean editing) {
            record("keyDown", engine, keyCode, unicode, modifiers, repeat, editing);
            return true;
        }
    }

    @Test
    public void tapsReachTheEngineAsTouchesAndKeysPassOnUnlessConsumed() {
        NshView view = Engine.view();
        long now = SystemClock.uptimeMillis();
        // A tap: DOWN and then UP at the same point, 50 ms apart.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10f, 20f, 0));
        List<Object[]> touches = Engine.calls("touch");
        assertEquals(2, touches.size());
        float density = view.getResources().getDisplayMetrics().density;
        assertEquals(1, touches.get(0)[2]);
        assertArrayEquals(new int[] {0}, (int[]) touches.get(0)[4]);
        assertArrayEquals(new int[] {2}, (int[]) touches.get(1)[4]);
        // Positions reach the engine in dp: pixels divided by the display density.
        assertArrayEquals(new float[] {10f / density, 20f / density}, (float[]) touches.get(1)[7], 0.001f);

        // The default shadow leaves the key unconsumed, so dispatchKeyEvent returns false; the
        // unicode for KEYCODE_A arrives as 'a'.
        assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals(KeyEvent.KEYCODE_A, Engine.last("keyDown")[2]);
        assertEquals((int) 'a', Engine.last("keyDown")[3]);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        assertEquals(KeyEvent.KEYCODE_A, Engine.last("keyUp")[2]);
    }

    /**
     * The Config swaps in ConsumingNative for this test alone.
     */
    @Test
    @Config(shadows = ConsumingNative.class)
    public void keysTheEngineTakesAreConsumed() {
        NshView view = Engine.view();
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }

    /** A component that keeps what it is given. */
    static final class Recorder implements NshComponent {
        final View view;
        final NshComponentContext events;
        /**
         * Kept flat as key, value pairs in the order setProp received them.
         */
        final List<Object> props = new ArrayList<>();

        Recorder(Context context, NshComponentContext events) {
            this.view = new View(context);
            this.events = events;
        }

        @Override
        public View view() {
            return view;
        }

        @Override
        public void setProp(String key, Object value) {
            props.add(key);
            props.add(value);
        }
    }

    @Test
    public void registeredComponentsMountAndTalkToTheApp() {
        NshView view = Engine.view();
        List<Recorder> made = new ArrayList<>();
        view.registerComponent("x/map", (context, events) -> {
            Recorder recorder = new Recorder(context, events);
            made.add(recorder);
            return recorder;
        });
        // Registering under the nsh/ prefix logs a message naming it under tag nsh, and mounting
        // the nsh/map node then reports exactly one error.
        view.registerComponent("nsh/map", Recorder::new);
        assertTrue(ShadowLog.getLogsForTag("nsh").stream().anyMatch(log -> log.msg.contains("nsh/map")));
        List<String> errors = new ArrayList<>();
        view.setErrorListener(errors::add);

        new Engine.Batch().op(0, 5, 3, "x/map").op(1, 1, 5, -1).op(3, 5, 0f, 0f, 100f, 50f)
                .op(5, 5, "zoom", "{\"level\":3}").op(0, 6, 3, "nsh/map").submit(view);
        Recorder map = made.get(0);
        assertSame(view.mounter().view(5), map.view.getParent());
        assertEquals(100, map.view.getWidth());
        assertEquals(50, map.view.getHeight());
        // The JSON prop arrives parsed, with numbers as Double, so 3 becomes 3.0.
        assertEquals(List.of("zoom", Map.of("level", 3.0)), map.props);
        assertEquals(1, errors.size());

        // emit and setSize reach the engine tagged with node id 5; the event payload goes out as
        // JSON.
        map.events.emit("moved", Map.of("x", 1));
        assertArrayEquals(new Object[] {"componentEvent", view.handle, 5, "moved", "{\"x\":1}"},
                Engine.last("componentEvent"));
        map.events.setSize(10f, 20f);
        assertArrayEquals(new Object[] {"componentSize", view.handle, 5, 10f, 20f}, Engine.last("componentSize"));
    }

    @Test
    public void tabBarShowsSelectsTintsEmitsAndRepaints() {
        NshView view = Engine.view();
        new Engine.Batch().op(0, 6, 3, "nsh/tab-bar").op(1, 1, 6, -1).op(3, 6, 0f, 0f, 300f, 80f)
                .op(5, 6, "items", "[{\"title\":\"Home\"},{\"title\":\"Search\"}]")
                .op(5, 6, "selectedIndex", "1").op(5, 6, "tint", "\"#112233\"").submit(view);
        // The tab bar's first size report is 0 wide and 80 tall.
        assertArrayEquals(new Object[] {"componentSize", view.handle, 6, 0f, 80f}, Engine.calls("componentSize").get(0));
        ViewGroup bar = (ViewGroup) ((ViewGroup) view.mounter().view(6)).getChildAt(0);
        assertEquals(2, bar.getChildCount());
        ViewGroup search = (ViewGroup) bar.getChildAt(1);
        assertTrue(search.isSelected());
        assertFalse(bar.getChildAt(0).isSelected());
        // Each item is a group whose second child is its title.
        assertEquals("Search", ((TextView) search.getChildAt(1)).getText().toString());
        // The tint string "#112233" shows as opaque 0xff112233 on the selected title.
        assertEquals(0xff112233, ((TextView) search.getChildAt(1)).getCurrentTextColor());

        // Clicking item 0 sends a change event with "0" and moves the selection to it.
        bar.getChildAt(0).performClick();
        assertArrayEquals(new Object[] {"componentEvent", view.handle, 6, "change", "0"}, Engine.last("componentEvent"));
        assertTrue(bar.getChildAt(0).isSelected());

        int day = ((android.graphics.drawable.ColorDrawable) bar.getBackground()).getColor();
        // Changing node 1's appearance prop repaints the bar with a different background color.
        new Engine.Batch().op(5, 1, "appearance", "2").submit(view);
        assertNotEquals(day, ((android.graphics.drawable.ColorDrawable) bar.getBackground()).getColor());
    }

    @Test
    public void accessibilityPropsDescribeTheNodeAndActionsReachTheApp() {
        NshView view = Engine.view();
        // The a11y JSON sets a label, a role, a state, a 0 to 10 range at 3 and one custom action;
        // the node info below is checked against them.
        new Engine.Batch().op(0, 7, 0, null).op(1, 1, 7, -1).op(4, 7, Native.PRESS, 1)
                .op(5, 7, "a11y", "{\"label\":\"Volume\",\"role\":8,\"state\":2,\"min\":0,\"max\":10,\"now\":3,"
                        + "\"actions\":[{\"name\":\"share\",\"label\":\"Share\"}]}").submit(view);
        View node = view.mounter().view(7);
        AccessibilityNodeInfo info = node.createAccessibilityNodeInfo();
        assertEquals("Volume", info.getContentDescription().toString());
        assertEquals("android.widget.SeekBar", info.getClassName().toString());
        assertTrue(info.isSelected());
        assertEquals(3f, info.getRangeInfo().getCurrent(), 0f);
        assertTrue(info.getActionList().stream().anyMatch(a -> "Share".contentEquals(a.getLabel() == null ? "" : a.getLabel())));
        assertTrue(info.isClickable());

        // Performing action 0x3f000000 sends an ACCESSIBILITY_ACTION event carrying "share";
        // ACTION_CLICK then sends PRESS for node 7.
        assertTrue(node.performAccessibilityAction(0x3f000000, null));
        assertEquals("share", Engine.last("event")[4]);
        assertEquals(Native.ACCESSIBILITY_ACTION, Engine.last("event")[3]);
        assertTrue(node.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null));
        assertEquals(Native.PRESS, Engine.last("event")[3]);
        assertEquals(7, Engine.last("event")[2]);
    }

    @Test
    public void scrollWatchersHearTheirScrollableComeAndGo() {
        NshView view = Engine.view();
        List<Object> heard = new ArrayList<>();
        view.watchScroll("feed", new NshView.ScrollWatcher() {
            @Override
            public void onAttached(NshScrollHandle handle) {
                heard.add(handle);
            }

            @Override
            public void onDetached() {
                heard.add("detached");
            }
        });
        // A scrollable named "other" does not wake the "feed" watcher.
        new Engine.Batch().op(0, 8, 0, null).op(1, 1, 8, -1).op(5, 8, "scroll", "\"other\"").submit(view);
        assertTrue(heard.isEmpty());
        new Engine.Batch().op(0, 9, 0, null).op(1, 1, 9, -1).op(5, 9, "scroll", "\"feed\"").submit(view);
        assertEquals(1, heard.size());
        assertNotNull(heard.get(0));
        // Removing node 9 calls onDetached on the watcher it had attached to.
        new Engine.Batch().op(2, 9).submit(view);
        assertEquals("detached", heard.get(1));
    }

    @Test
    public void imagesLoadFromTheBundleAndFailuresAreReported() throws Exception {
        NshView view = Engine.view();
        view.loadAssetBundle("app");
        new Engine.Batch().op(0, 9, 0, null).op(1, 1, 9, -1).op(3, 9, 0f, 0f, 8f, 8f)
                .op(5, 9, "image", "\"asset:/red.png\"")
                .op(0, 10, 0, null).op(5, 10, "image", "\"asset:/none.png\"").submit(view);
        // Loading finishes asynchronously, so the test polls up to 200 times, 10 ms apart, until
        // both the LOAD and ERROR events are recorded.
        for (int tries = 0; tries < 200 && Engine.calls("event").size() < 2; tries++) {
            Thread.sleep(10);
            Engine.idle();
        }
        Object[] load = Engine.events(Native.LOAD).get(0);
        assertEquals(9, load[2]);
        assertEquals(4f, load[6]);
        assertEquals(4f, load[7]);
        assertEquals(0xFFFF0000, draw(view).getPixel(6, 6));
        // The missing file reports ERROR on node 10 with its name in the text.
        Object[] error = Engine.events(Native.ERROR).get(0);
        assertEquals(10, error[2]);
        assertTrue(((String) error[4]).contains("none.png"));
    }

    @Test
    public void blurGivesTheNodeABackdropUntilZero() {
        NshView view = Engine.view();
        // A nonzero blur gives the Box a backdrop; setting it to 0 removes it.
        new Engine.Batch().op(0, 4, 0, null).op(1, 1, 4, -1).op(5, 4, "blur", "8").submit(view);
        Box box = (Box) view.mounter().view(4);
        assertNotNull(box.backdrop);
        new Engine.Batch().op(5, 4, "blur", "0").submit(view);
        assertNull(box.backdrop);
    }

    @Test
    public void environmentFollowsTheViewTheConfigurationTheClockAndTheActivity() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // setup runs before view(controller), so the view is created in an already resumed
        // activity.
        NshView view = Engine.view(controller);
        assertFalse(Engine.calls("environment").isEmpty());
        // Clearing the record isolates the single environment call that the new layout size
        // triggers.
        ShadowNative.reset();
        view.layout(0, 0, 200, 300);
        assertEquals(1, Engine.calls("environment").size());

        // Night mode shows at index 3 and the 1.5 font scale at float index 6 once the
        // configuration is dispatched.
        RuntimeEnvironment.setQualifiers("+night");
        RuntimeEnvironment.setFontScale(1.5f);
        Configuration configuration = view.getResources().getConfiguration();
        view.dispatchConfigurationChanged(configuration);
        Object[] environment = Engine.last("environment");
        assertEquals(true, environment[3]);
        assertEquals(1.5f, ((float[]) environment[2])[6], 0f);

        // The time zone change arrives as a broadcast, so the looper must run before the new zone
        // is reported.
        view.getContext().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Tokyo"));
        Engine.idle();
        assertEquals("Asia/Tokyo", Engine.last("environment")[5]);

        // Float index 13 follows the activity: 1 after pause, 2 after stop, and 0 after start and
        // resume.
        controller.pause();
        assertEquals(1f, ((float[]) Engine.last("environment")[2])[13], 0f);
        controller.stop();
        assertEquals(2f, ((float[]) Engine.last("environment")[2])[13], 0f);
        controller.start().resume();
        assertEquals(0f, ((float[]) Engine.last("environment")[2])[13], 0f);
    }
}
