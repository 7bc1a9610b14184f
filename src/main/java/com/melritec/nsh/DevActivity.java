/*
 * Static helpers for an activity. edgeToEdge makes the status and navigation bars transparent and
 * lays the window out under them. It uses setDecorFitsSystemWindows from API 30 and the older
 * system UI layout flags below that, then sets the bar glyphs for the current night mode through
 * SystemUi. applyEnv copies String launch extras into the process environment.
 */
package com.melritec.nsh;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.View;
import android.view.Window;

/** Helpers for the app shell: edge-to-edge windows, system bar glyphs and launch environment. */
final class DevActivity {

    private DevActivity() {}

    /** Draws the window behind transparent system bars, then styles their glyphs. */
    static void edgeToEdge(Activity activity) {
        Window window = activity.getWindow();
        // Made now: the insets controller that styles the bars belongs to the decor view.
        View decor = window.getDecorView();
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= 30) {
            // From API 30 this one call replaces the layout flags used on older versions.
            window.setDecorFitsSystemWindows(false);
        } else {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // Glyphs are styled last, after the decor view exists and the bars are transparent.
        systemBars(activity);
    }

    /** Light or dark bar glyphs for the current night mode. */
    static void systemBars(Activity activity) {
        boolean night = (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // Only the night flag comes from the configuration here; the other two arguments are
        // always 0 and false.
        SystemUi.statusBar(activity, 0, false, night);
    }

    /** Each String extra becomes a process environment variable for the engine. */
    static void applyEnv(Bundle extras) {
        // With no extras, nothing is set.
        if (extras == null) return;
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // Extras of any other type, including null values, are skipped.
            if (!(value instanceof String)) continue;
            try {
                // The overwrite flag replaces a variable that is already set.
                Os.setenv(key, (String) value, true);
            } catch (ErrnoException e) {
                // A failed key is logged and the loop goes on with the remaining extras.
                Log.w("nsh", "cannot set " + key, e);
            }
        }
    }
}
