/*
 * Robolectric tests that launch AppActivity and check which native calls and events it produces
 * through the Engine recorder. They cover a normal launch, the manifest switch to the Rust app,
 * debug-only environment extras, URLs and notification presses from launching and new intents,
 * recreation, and the back button. start() builds the activity through setup() and then calls
 * Engine.idle() before any assertion reads the record.
 */
package com.melritec.nsh;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.system.Os;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Before
    public void reset() {
        // Clearing the shadow's record before each test keeps calls from an earlier test out of
        // this one's Engine.last and Engine.calls results.
        ShadowNative.reset();
    }

    private static ActivityController<AppActivity> start(Intent intent) {
        // setup() runs the activity through create, start and resume, so the NshView is attached
        // and laid out before Engine.idle() runs.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
        Engine.idle();
        return controller;
    }

    @Test
    public void startsTheBundledAppInAnNshViewThatFillsTheWindow() throws Exception {
        ActivityController<AppActivity> controller =
                start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        NshView view = (NshView) content.getChildAt(0);
        // Equal width and height with android.R.id.content show the NshView fills the whole
        // content area.
        assertEquals(content.getWidth(), view.getWidth());
        assertEquals(content.getHeight(), view.getHeight());

        long engine = view.handle;
        // Index 1 of the recorded create call is the view, and index 1 of setStandaloneLimits is
        // the engine handle. Together they tie both calls to this view's engine.
        assertSame(view, Engine.last("create")[1]);
        assertEquals(engine, Engine.last("setStandaloneLimits")[1]);
        Object[] load = Engine.last("load");
        byte[] bundle = Net.readAll(controller.get().getAssets().open("nsh/bundle.nshc"));
        // The bytes handed to load must equal the bundled asset read straight from the APK, so the
        // bundle reaches the engine unaltered.
        assertArrayEquals(bundle, (byte[]) load[2]);
        assertEquals(true, load[3]);
        // No nsh-updater.json ships, so the updater config is null.
        assertNull(load[7]);

        // Destroying the activity must record a destroy call for the same engine handle that the
        // view held.
        controller.destroy();
        assertEquals(engine, Engine.last("destroy")[1]);
    }

    @Test
    public void runsTheRustAppWhenTheManifestSaysSo() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        meta.putBoolean("com.melritec.nsh.RUST", true);
        // The metadata flag is written into the package manager's stored ApplicationInfo, where
        // the activity reads it at launch.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = meta;
        start(new Intent(Intent.ACTION_MAIN));
        assertEquals(1, Engine.calls("runRust").size());
        // The Rust path replaces loading a bundle, so exactly one runRust call is recorded and no
        // load call is.
        assertTrue(Engine.calls("load").isEmpty());
    }

    /** Robolectric's Os sets no environment; this one keeps what setenv is given. */
    @Implements(Os.class)
    public static class ShadowEnvironment {
        /**
         * Static, so values from every setenv call in the test process gather here for the
         * assertions.
         */
        static final Map<String, String> set = new HashMap<>();

        @Implementation
        protected static void setenv(String name, String value, boolean overwrite) {
            set.put(name, value);
        }
    }

    @Test
    @Config(shadows = ShadowEnvironment.class)
    public void buildsTakeStringExtrasAsEnvironmentOnlyWhenDebuggable() {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        // NSH_NUMBER is an int extra, so it is never expected in the environment; only the string
        // extra is.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("NSH_LAUNCH", "on").putExtra("NSH_NUMBER", 3);
        // With the debuggable flag cleared, the launch must set no variables at all.
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        start(launch);
        assertTrue(ShadowEnvironment.set.isEmpty());
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        start(launch);
        // Once the flag is set, the same intent yields exactly the one string extra.
        assertEquals(Map.of("NSH_LAUNCH", "on"), ShadowEnvironment.set);
    }

    @Test
    public void launchAndNewIntentsDeliverUrlsAndNotificationPresses() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("nsh://first"))
                .putExtra("com.melritec.nsh.NOTIFICATION", "pressed-1");
        ActivityController<AppActivity> controller = start(launch);
        NshView view = (NshView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // Each recorded event map keeps its values at index 5, and the URL is the first value.
        assertEquals("nsh://first", ((Object[]) Engine.eventMaps(Native.URL_SCHEME).get(0)[5])[0]);
        // The press waits until the app listens (NOTIFICATIONS command 3).
        new Engine.Batch().op(7, 3).submit(view);
        assertEquals("pressed-1", ((Object[]) Engine.eventMaps(Native.NOTIFICATION).get(0)[5])[0]);

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nsh://second"))
                .putExtra("com.melritec.nsh.NOTIFICATION", "pressed-2"));
        assertEquals("nsh://second", ((Object[]) Engine.eventMaps(Native.URL_SCHEME).get(1)[5])[0]);
        assertEquals("pressed-2", ((Object[]) Engine.eventMaps(Native.NOTIFICATION).get(1)[5])[0]);

        // A recreated activity does not replay its launching URL.
        ShadowNative.reset();
        controller.recreate();
        Engine.idle();
        assertTrue(Engine.eventMaps(Native.URL_SCHEME).isEmpty());
        controller.destroy();
    }

    @Test
    public void backGoesToTheAppFirst() {
        ActivityController<AppActivity> controller = start(new Intent(Intent.ACTION_MAIN));
        NshView view = (NshView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // An op carrying BACK_PRESS with a last value of 1 makes back go to the app. The press is
        // recorded as one event and the activity does not finish.
        new Engine.Batch().op(4, 1, Native.BACK_PRESS, 1).submit(view);
        controller.get().onBackPressed();
        assertEquals(1, Engine.events(Native.BACK_PRESS).size());
        assertTrue(!controller.get().isFinishing());

        // With the same op's last value set to 0, back is no longer kept by the app, and
        // onBackPressed finishes the activity.
        new Engine.Batch().op(4, 1, Native.BACK_PRESS, 0).submit(view);
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }
}
