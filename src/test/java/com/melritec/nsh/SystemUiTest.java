package com.melritec.nsh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.WindowInsetsController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SystemUiTest {

    /** The answers of one event type, as their values. */
    private static Object[] answer(int type, int index) {
        return (Object[]) Engine.eventMaps(type).get(index)[5];
    }

    @Test
    public void dialogsAnswerTheChosenIndexOnce() {
        NshView view = Engine.view();
        new Engine.Batch().op(8, 3, "Delete?", "It cannot be undone", 1, 0, 3, "Later", 0, "Keep", 0, "Delete", 2)
                .submit(view);
        AlertDialog alert = TestAgent.shownDialog;
        assertTrue(alert.isShowing());
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Engine.idle();
        assertNull(TestAgent.shownDialog);
        assertEquals(1, Engine.eventMaps(Native.DIALOG).size());
        assertArrayEquals(new Object[] {3.0, 0.0}, answer(Native.DIALOG, 0));

        new Engine.Batch().op(8, 4, "Sure?", null, 1, 0, 1, "OK", 0).submit(view);
        TestAgent.shownDialog.cancel();
        Engine.idle();
        assertArrayEquals(new Object[] {4.0, -1.0}, answer(Native.DIALOG, 1));

        // An action sheet leaves out role 1 and colours role 2 with the root's destructive colour.
        new Engine.Batch().op(5, 1, "dialogColors", "[0,0,0,0,0,0,0,0,4294901760,0]")
                .op(8, 5, "Share", null, 1, 1, 3, "Copy", 0, "Cancel", 1, "Remove", 2).submit(view);
        AlertDialog sheet = TestAgent.shownDialog;
        assertEquals(2, sheet.getListView().getAdapter().getCount());
        Spanned remove = (Spanned) sheet.getListView().getAdapter().getItem(1);
        assertEquals("Remove", remove.toString());
        assertEquals(0xFFFF0000, remove.getSpans(0, remove.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        shadowOf(sheet).clickOnItem(1);
        Engine.idle();
        assertArrayEquals(new Object[] {5.0, 2.0}, answer(Native.DIALOG, 2));
        assertEquals(3, Engine.eventMaps(Native.DIALOG).size());
    }

    @Test
    public void statusBarGlyphsAndVisibilityFollowTheApp() {
        NshView view = Engine.view();
        WindowInsetsController bars = ((Activity) view.getContext()).getWindow().getInsetsController();
        new Engine.Batch().op(9, 1, 2, 1).submit(view);
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                bars.getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        new Engine.Batch().op(9, 1, 1, 0).submit(view);
        assertEquals(0, bars.getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    @Test
    public void urlsAndAppFilesOpenInOtherApps() throws Exception {
        NshView view = Engine.view();
        Activity activity = (Activity) view.getContext();
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browse, browser);
        new Engine.Batch().op(10, 1, "https://example.com/a", 0).op(10, 2, "nobody://a", 0).submit(view);
        assertEquals(Uri.parse("https://example.com/a"), shadowOf(activity).getNextStartedActivity().getData());
        assertArrayEquals(new Object[] {1.0, true}, answer(Native.OPEN_URL, 0));
        assertArrayEquals(new Object[] {2.0, false}, answer(Native.OPEN_URL, 1));

        shadowOf(activity.getApplication()).checkActivities(false);
        File report = new File(activity.getFilesDir(), "docs/report.txt");
        report.getParentFile().mkdirs();
        Files.write(report.toPath(), "quarterly".getBytes(StandardCharsets.UTF_8));
        new Engine.Batch().op(10, 3, report.getPath(), 1).op(10, 4, "/etc/hostname", 1).submit(view);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("content://com.melritec.nsh.files/files/docs/report.txt", open.getData().toString());
        assertEquals("text/plain", open.getType());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("quarterly", new String(Net.readAll(activity.getContentResolver().openInputStream(open.getData())),
                StandardCharsets.UTF_8));
        assertArrayEquals(new Object[] {3.0, true}, answer(Native.OPEN_URL, 2));
        assertArrayEquals(new Object[] {4.0, false}, answer(Native.OPEN_URL, 3));
    }

    @Test
    public void clipboardIsSetReadAndProbed() {
        NshView view = Engine.view();
        ClipboardManager clipboard = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        new Engine.Batch().op(11, 1, "copied text", 0).op(11, 2, null, 0).op(11, 3, null, 1).submit(view);
        assertEquals("copied text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(2, Engine.eventMaps(Native.CLIPBOARD).size());
        assertArrayEquals(new Object[] {2.0, "copied text"}, answer(Native.CLIPBOARD, 0));
        assertArrayEquals(new Object[] {3.0, ""}, answer(Native.CLIPBOARD, 1));
        clipboard.clearPrimaryClip();
        new Engine.Batch().op(11, 4, null, 0).submit(view);
        assertArrayEquals(new Object[] {4.0, null}, answer(Native.CLIPBOARD, 2));
    }
}
