/*
 * Drives modal nodes, back navigation and the soft keyboard through NshView. Modals show in their
 * own Dialog, and their show, dismiss and close requests reach the engine as events, filtered here
 * by node id. Back arrives either as a BACK key on the dialog or through the
 * OnBackAnimationCallback that NshView keeps on its window's dispatcher while a modal or stack can
 * take it. The keyboard test follows the IME insets animation into the environment call. It also
 * checks that a tap outside a focused field, or hiding a modal, drops both focus and the keyboard.
 */
package com.melritec.nsh;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Insets;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.window.BackEvent;
import android.window.OnBackAnimationCallback;
import android.window.OnBackInvokedCallback;
import android.window.WindowOnBackInvokedDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModalBackTest {

    /**
     * Idles a full second, twenty times Engine.idle's 50 ms, so work delayed up to that long has
     * also run.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** AppActivity's view, in an app that opted in to predictive back callbacks. */
    private static NshView app(ActivityController<AppActivity> controller) {
        ShadowNative.reset();
        // Set before setup, so the activity created next already has the opt-in when its window is
        // built.
        RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        controller.setup();
        Engine.idle();
        // AppActivity puts the NshView as the first child of the content frame.
        return (NshView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The back callback NshView registered, or null. */
    private static OnBackInvokedCallback callback(NshView view) {
        // Any other kind of callback on top counts as none.
        OnBackInvokedCallback top = ((WindowOnBackInvokedDispatcher) view.findOnBackInvokedDispatcher()).getTopCallback();
        return top instanceof OnBackAnimationCallback ? top : null;
    }

    private static List<Object[]> events(int type, int id) {
        // Index 2 of an event record is the node id.
        return Engine.events(type).stream().filter(e -> (int) e[2] == id).toList();
    }

    @Test
    public void modalsShowInTheirOwnDialogAndReportTheirLifecycle() {
        NshView view = Engine.view();
        // After this batch, node 20 shows as a Dialog, node 21 sits inside node 20's Box, and SHOW
        // arrives once things settle.
        new Engine.Batch().op(0, 20, 2, null).op(0, 21, 0, null).op(1, 20, 21, -1).op(1, 1, 20, -1)
                .op(3, 20, 0f, 0f, 320f, 400f).op(5, 20, "animation", "1").op(5, 20, "visible", "true").submit(view);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Box root = (Box) view.mounter().view(20);
        assertSame(root, view.mounter().view(21).getParent());
        settle();
        assertEquals(1, events(Native.SHOW, 20).size());
        // rootSize reports the modal's own root in dp: the dialog decor's pixel width divided by
        // density, within half a dp.
        Object[] size = Engine.last("rootSize");
        assertEquals(20, size[2]);
        assertEquals(dialog.getWindow().getDecorView().getWidth() / view.mounter().density, (float) size[3], 0.5f);

        // The light status bar flag must land in the dialog's own window.
        new Engine.Batch().op(9, 20, 2, 0).submit(view);
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                dialog.getWindow().getInsetsController().getSystemBarsAppearance()
                        & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);

        // Setting visible to false dismisses the dialog, and DISMISS follows after settling.
        new Engine.Batch().op(5, 20, "visible", "false").submit(view);
        settle();
        assertFalse(dialog.isShowing());
        assertEquals(1, events(Native.DISMISS, 20).size());

        new Engine.Batch().op(5, 20, "animation", "2").op(5, 20, "visible", "true").submit(view);
        // The latest dialog is read again, since showing again may make a new one. Removing the
        // node then dismisses it and sends a second DISMISS.
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        new Engine.Batch().op(2, 20).submit(view);
        settle();
        assertFalse(again.isShowing());
        assertEquals(2, events(Native.DISMISS, 20).size());
    }

    @Test
    public void aModalHiddenBeforeItsEnterOrShownAgainAfterASlideOutEndsAtRest() {
        NshView view = Engine.view();
        // Hidden in the batch that showed it, before the posted enter ran: SHOW still comes first.
        new Engine.Batch().op(0, 70, 2, null).op(3, 70, 0f, 0f, 100f, 100f).op(5, 70, "animation", "2")
                .op(5, 70, "visible", "true").op(5, 70, "visible", "false").submit(view);
        settle();
        // Events are narrowed to node 70 and reduced to their types, so the order itself is
        // checked.
        assertEquals(List.of(Native.SHOW, Native.DISMISS), Engine.calls("event").stream()
                .filter(e -> (int) e[2] == 70).map(e -> (int) e[3]).toList());

        // Slid out, then shown again with no animation: the content is back in place.
        new Engine.Batch().op(0, 71, 2, null).op(3, 71, 0f, 0f, 100f, 100f).op(5, 71, "visible", "true").submit(view);
        settle();
        new Engine.Batch().op(5, 71, "visible", "false").submit(view);
        settle();
        new Engine.Batch().op(5, 71, "animation", "2").op(5, 71, "visible", "true").submit(view);
        settle();
        assertEquals(2, events(Native.SHOW, 71).size());
        // The translationY read two levels above the node must be back to 0 after the unanimated
        // show.
        assertEquals(0f, ((View) view.mounter().view(71).getParent().getParent()).getTranslationY(), 0f);
    }

    @Test
    public void backClosesModalsAsCloseOnEscapeSays() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class);
        NshView view = app(controller);
        new Engine.Batch().op(0, 30, 2, null).op(3, 30, 0f, 0f, 100f, 100f).op(5, 30, "animation", "2")
                .op(5, 30, "visible", "true").submit(view);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A visible modal keeps a back callback on the activity window's dispatcher.
        assertNotNull(callback(view));
        // The BACK key on the modal's own window.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
        // BACK sends REQUEST_CLOSE with "cancel" as its text, closes the dialog and removes the
        // callback.
        assertEquals("cancel", events(Native.REQUEST_CLOSE, 30).get(0)[4]);
        assertFalse(dialog.isShowing());
        assertNull(callback(view));

        // With closeOnEscape false, Back still sends REQUEST_CLOSE, but the modal stays open and
        // the activity does not finish.
        new Engine.Batch().op(5, 30, "closeOnEscape", "false").op(5, 30, "visible", "true").submit(view);
        controller.get().onBackPressed();
        settle();
        assertEquals(2, events(Native.REQUEST_CLOSE, 30).size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void backGoesToTheStackAndItsTopScreenFollowsTheSwipe() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class);
        NshView view = app(controller);
        // No callback exists before a stack node is mounted.
        assertNull(callback(view));
        // Node 40 holds 41 and then 42, each 200 by 300; 42 is the one the swipe checks follow.
        new Engine.Batch().op(0, 40, 1, null).op(1, 1, 40, -1).op(3, 40, 0f, 0f, 200f, 300f)
                .op(0, 41, 0, null).op(1, 40, 41, -1).op(0, 42, 0, null).op(1, 40, 42, -1)
                .op(3, 41, 0f, 0f, 200f, 300f).op(3, 42, 0f, 0f, 200f, 300f).submit(view);
        OnBackAnimationCallback back = (OnBackAnimationCallback) callback(view);
        View top = view.mounter().view(42);
        // A swipe from x 0 to x 100 at half progress moves the top screen 100 px, within half a
        // pixel.
        back.onBackStarted(new BackEvent(0f, 100f, 0f, BackEvent.EDGE_LEFT));
        back.onBackProgressed(new BackEvent(100f, 100f, 0.5f, BackEvent.EDGE_LEFT));
        assertEquals(100f, top.getTranslationX(), 0.5f);
        // A cancelled swipe returns the screen to rest, so the offset reads exactly 0 only after
        // settling.
        back.onBackCancelled();
        settle();
        assertEquals(0f, top.getTranslationX(), 0f);

        // Invoking back sends one BACK_REQUEST for the stack node and nothing for its children.
        back.onBackInvoked();
        assertEquals(1, events(Native.BACK_REQUEST, 40).size());

        // exitApp hands Back to the activity without the app seeing it.
        view.exitApp();
        assertEquals(1, events(Native.BACK_REQUEST, 40).size());
        assertTrue(controller.get().isFinishing());
    }

    /** A DOWN at a place in the view, its raw position on the screen as a real one has. */
    private static MotionEvent down(View view, float x, float y) {
        // The event is made at raw screen coordinates and then shifted back by the view's screen
        // position, so getX and getY are view-local while the raw values match a real touch.
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x + at[0], y + at[1], 0);
        event.offsetLocation(-at[0], -at[1]);
        return event;
    }

    @Test
    public void theKeyboardIsFollowedAndHiddenByTapsOutsideAndModalDismissal() {
        NshView view = Engine.view();
        // A plain EditText component, giving the test something that takes focus and the keyboard.
        view.registerComponent("x/edit", (context, events) -> new NshComponent() {
            final EditText edit = new EditText(context);

            @Override
            public View view() {
                return edit;
            }

            @Override
            public void setProp(String key, Object value) {}
        });
        new Engine.Batch().op(0, 50, 3, "x/edit").op(1, 1, 50, -1).op(3, 50, 0f, 0f, 100f, 40f).submit(view);
        // The mounter's view for a component node wraps the component's own view as its first
        // child.
        View edit = ((ViewGroup) view.mounter().view(50)).getChildAt(0);

        WindowInsetsAnimation ime = new WindowInsetsAnimation(WindowInsets.Type.ime(), null, 320);
        // Starting the IME animation, with a 300 px bottom end and 320 passed to the animation,
        // and then calling setFontScale(1f) forces a fresh environment report whose float array
        // holds 320 at index 5.
        view.dispatchWindowInsetsAnimationStart(ime, new WindowInsetsAnimation.Bounds(Insets.NONE, Insets.of(0, 0, 0, 300)));
        view.setFontScale(1f);
        assertEquals(320f, ((float[]) Engine.last("environment")[2])[5], 0f);
        view.dispatchWindowInsetsAnimationProgress(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 200)).build(), List.of(ime));

        edit.requestFocus();
        InputMethodManager input = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        input.showSoftInput(edit, 0);
        // A tap on the focused field stays a tap.
        view.dispatchTouchEvent(down(view, 10f, 10f));
        assertEquals(0, ((int[]) Engine.last("touch")[4])[0]);
        assertTrue(shadowOf(input).isSoftInputVisible());
        // A tap outside it hides the keyboard and reaches the app as a cancel.
        view.dispatchTouchEvent(down(view, 150f, 200f));
        assertEquals(3, ((int[]) Engine.last("touch")[4])[0]);
        assertFalse(shadowOf(input).isSoftInputVisible());
        assertFalse(edit.hasFocus());

        // A second field inside modal 60 is focused with the keyboard up; hiding the modal must
        // drop that focus and the keyboard too.
        new Engine.Batch().op(0, 60, 2, null).op(0, 61, 3, "x/edit").op(1, 60, 61, -1)
                .op(3, 60, 0f, 0f, 100f, 100f).op(3, 61, 0f, 0f, 100f, 40f).op(5, 60, "visible", "true").submit(view);
        View modalEdit = ((ViewGroup) view.mounter().view(61)).getChildAt(0);
        modalEdit.requestFocus();
        input.showSoftInput(modalEdit, 0);
        new Engine.Batch().op(5, 60, "visible", "false").submit(view);
        assertFalse(shadowOf(input).isSoftInputVisible());
        assertFalse(modalEdit.hasFocus());
    }
}
