/*
 * Hosts an NshView as a full-screen standalone app. On creation it applies edge-to-edge layout, in
 * debuggable builds passes the intent extras to DevActivity.applyEnv, and then passes launch
 * intents to the view. A manifest meta-data flag then chooses between running the Rust app and
 * loading the "nsh" asset bundle. Later intents, back presses and destruction are forwarded to the
 * same view.
 */
package com.melritec.nsh;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

/** Standalone app shell: runs a Rust app or the bundled "nsh" asset bundle. */
public final class AppActivity extends Activity {
    private NshView view;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        DevActivity.edgeToEdge(this);
        // Environment overrides from intent extras are applied only in debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)
                != 0) {
            DevActivity.applyEnv(getIntent().getExtras());
        }
        view = new NshView(this);
        view.useStandaloneLimits();
        setContentView(view);
        view.handleNotificationIntent(getIntent());
        // A saved state means the activity was recreated with the same intent, so its URL is not
        // handled again.
        if (state == null) view.handleUrlSchemeIntent(getIntent());
        if (rustApp()) view.runRustApp("nsh");
        else view.loadAssetBundle("nsh", true);
    }

    /**
     * A missing meta-data bundle, a missing key or a failed lookup all result in the asset bundle
     * being loaded.
     */
    private boolean rustApp() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(
                    getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null
                    && info.metaData.getBoolean("com.melritec.nsh.RUST",
                            false);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // The system bar styling is re-applied after configuration changes.
        DevActivity.systemBars(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (view != null) {
            view.handleNotificationIntent(intent);
            view.handleUrlSchemeIntent(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // The view may consume back first; otherwise the default behaviour finishes the activity.
        if (view == null || !view.handleBack()) super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The view is torn down before the activity finishes destroying.
        view.destroy();
        super.onDestroy();
    }
}
