/*
 * Presents a modal's root Box inside a full-screen, transparent Dialog that is created anew on
 * each show, and reports the modal's lifecycle and geometry to the Mounter. show builds and
 * configures the Dialog, then runs an enter transition and sends SHOW when it completes. That
 * transition is a NavTransition shader transition when one is wanted, otherwise a slide, fade or
 * no animation chosen by animation. dismiss runs the matching exit and sends DISMISS after the
 * Dialog is dismissed. The fields closing and ending are shared by both paths: ending holds the
 * completion of the transition in flight, and finishChange runs it so a new show or dismiss never
 * overlaps an old one. One Container is kept across Dialogs; it places the content below the
 * status bar, routes touches and reports size, safe-area and keyboard changes in
 * density-independent units.
 */
package com.melritec.nsh;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

import java.util.Arrays;

/**
 * Hosts one modal component in its own full-screen Dialog.
 */
final class ModalHost {
    /** Enter/leave animation style: 0 = slide from bottom, 1 = fade, 2 = none. */
    int animation;
    /** True while a dismiss is in flight, until the Dialog is gone and DISMISS has fired. */
    private boolean closing;
    /**
     * The current Dialog, null before the first show and after a dismiss completes; during a
     * dismiss it stays set, with closing true, until teardown runs.
     */
    private Dialog dialog;
    /** Completes the show/dismiss transition currently in flight, if any. */
    private Runnable ending;
    /** When true the content is laid out edge-to-edge instead of below the status bar. */
    private boolean translucent;
    /**
     * When false, back only sends the cancel close request and the modal stays shown.
     */
    boolean closeOnEscape = true;
    final Mounter mounter;
    final int id;
    final Box root;
    /**
     * Created once and moved into each new Dialog by show, so its touch tracker and last reported
     * snapshot survive between shows.
     */
    private final Container container;

    /**
     * The view tree is built once: the root Box goes into the container's content, and the layout
     * direction starts from the mounter's current rtl setting.
     */
    ModalHost(Context context, Mounter mounter, int id) {
        this.mounter = mounter;
        this.id = id;
        this.root = new Box(context, mounter, id);
        this.container = new Container(context);
        container.content.addView(root);
        mirror(mounter.rtl);
    }

    void mirror(boolean rtl) {
        container.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    }

    void setStatusBarTranslucent(boolean value) {
        // Only a real change relayouts; statusBar() reads translucent during the next measure and
        // layout, which moves the content up by the status-bar height or back down.
        if (translucent == value) return;
        translucent = value;
        container.requestLayout();
    }

    void densityChanged() {
        // Force a re-report: the sizes are sent in density-independent units.
        container.reported = null;
        container.requestLayout();
        // Posted so it runs after the requested layout; with reported null, Arrays.equals never
        // matches, so the next snapshot with a non-zero width is sent even if its pixel values are
        // unchanged.
        container.post(container::report);
    }

    TouchTracker touches() {
        return container.touches;
    }

    /**
     * False both before any show and while a dismiss is still running, so a closing modal counts
     * as already gone.
     */
    boolean shown() {
        return dialog != null && !closing;
    }

    View window() {
        Window window = dialogWindow();
        return window == null ? null : window.getDecorView();
    }

    /**
     * Null unless the modal is shown and its Dialog is on screen; window() takes the decor view
     * from this.
     */
    Window dialogWindow() {
        return shown() && dialog.isShowing() ? dialog.getWindow() : null;
    }

    void show() {
        // Already shown: nothing to do. A show during a dismiss goes ahead, after finishChange
        // forces that dismiss to complete.
        if (dialog != null && !closing) return;
        // A dismiss still in flight completes first, so its DISMISS fires before the new SHOW.
        finishChange();
        closing = false;
        Context context = mounter.context;
        dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        // The container may still belong to a previous Dialog's view tree; a view can have only
        // one parent, so it is detached before setContentView.
        if (container.getParent() instanceof ViewGroup) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
        dialog.setContentView(container);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // No window animations; enter and exit are animated on the container instead.
            window.setWindowAnimations(0);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Draw behind transparent system bars.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                window.setNavigationBarContrastEnforced(false);
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false);
            } else {
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }
        container.setBackgroundColor(Color.TRANSPARENT);
        // A slide-out leaves the content one full height down; each show starts it in place.
        container.setTranslationY(0f);
        // Not cancelable, so back never dismisses the Dialog by itself; it is routed to
        // backPressed below.
        dialog.setCancelable(false);
        dialog.setOnKeyListener((d, keyCode, event) -> {
            // Back acts only on key-up, but its key-down is also consumed by returning true, so
            // the Dialog never handles either.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                backPressed();
                return true;
            }
            return keyCode == KeyEvent.KEYCODE_BACK;
        });
        // From API 33 back can also arrive through the back-invoked dispatcher, which calls the
        // same backPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            dialog.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::backPressed);
        }
        dialog.show();
        // Copies the activity's light-bar flags onto the Dialog window once the Dialog is showing.
        matchSystemBars(window);

        // With animation 2, SHOW fires at once; otherwise the container animates to alpha 1 and
        // translation 0 over 300 ms, starting from the alpha set beforehand, and SHOW fires when
        // the animation ends.
        Runnable enter = () -> {
            if (animation == 2) {
                mounter.event(id, Native.SHOW);
                return;
            }
            if (animation == 0) {
                // Slide starts a full container height below, e.g. 2000 px down for a 2000 px tall
                // container, and moves up to 0.
                container.setTranslationY(container.getHeight());
            }
            container.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator(1.5f))
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // Clears the listener so later animations on the same animator do not
                            // send SHOW again.
                            container.animate().setListener(null);
                            mounter.event(id, Native.SHOW);
                        }
                    })
                    .start();
        };
        // When the shader transition is set up, it owns ending and SHOW from here.
        if (shaderIn(dialog, enter)) return;
        // Fade starts invisible; slide and none start opaque.
        container.setAlpha(animation == 1 ? 0f : 1f);
        // Defer the enter animation to the next frame. Until it runs, finishing the change drops it
        // and shows the modal at rest.
        Runnable posted = () -> {
            ending = null;
            enter.run();
        };
        // Finishing the change before the posted frame cancels the enter, makes the content opaque
        // and sends SHOW at once.
        ending = () -> {
            container.removeCallbacks(posted);
            container.setAlpha(1f);
            mounter.event(id, Native.SHOW);
        };
        container.post(posted);
    }

    private boolean throughShader() {
        // Whether a shader transition is used, both for entering and for leaving.
        return NavTransition.wanted(mounter, id);
    }

    /** Completes the transition in flight, if any. */
    private void finishChange() {
        Runnable end = ending;
        // Cleared before running, so a finishChange reached from inside end finds nothing left to
        // run.
        ending = null;
        if (end != null) end.run();
    }

    /**
     * Starts the shader enter transition on the first draw of the Dialog; false when no shader
     * transition is wanted. Falls back to [enter] when the transition cannot start.
     */
    private boolean shaderIn(Dialog shown, Runnable enter) {
        if (!throughShader()) return false;
        // Hidden until the shader transition, the fallback or the at-rest completion sets the
        // alpha again.
        container.setAlpha(0f);
        // Falls back to the plain enter: restores the starting alpha for the chosen animation and
        // posts enter to the next frame.
        Runnable fallback = () -> {
            container.setAlpha(animation == 1 ? 0f : 1f);
            container.post(enter);
        };
        Runnable done = () -> {
            container.setAlpha(1f);
            mounter.event(id, Native.SHOW);
        };
        // One-element array so the lambda can refer to itself when it removes the listener.
        ViewTreeObserver.OnPreDrawListener[] listener = new ViewTreeObserver.OnPreDrawListener[1];
        listener[0] = () -> {
            container.getViewTreeObserver().removeOnPreDrawListener(listener[0]);
            Window window = shown.getWindow();
            // Starts only if this show is still current: ending still holds this show's at-rest
            // completion, the Dialog has not been replaced and no dismiss began; otherwise the
            // listener only removes itself.
            if (ending != null && dialog == shown && !closing && window != null) {
                ending = null;
                // The second callback shows the modal at rest and sends SHOW; the third falls back
                // to the plain enter; both clear ending first.
                NavTransition transition = NavTransition.start(mounter, (ViewGroup) window.getDecorView(),
                        id, id, new View[]{mounter.host}, new View[]{mounter.host, container}, false,
                        () -> {}, () -> {
                            ending = null;
                            done.run();
                        }, () -> {
                            ending = null;
                            fallback.run();
                        });
                // A null result means no transition started, so the plain enter runs instead.
                if (transition == null) {
                    fallback.run();
                } else {
                    // From now on finishing the change finishes the shader transition.
                    ending = transition::finish;
                }
            }
            // Returning true lets this frame draw in every case.
            return true;
        };
        // Until the first draw, finishing the change just shows the modal at rest.
        ending = () -> {
            container.getViewTreeObserver().removeOnPreDrawListener(listener[0]);
            done.run();
        };
        container.getViewTreeObserver().addOnPreDrawListener(listener[0]);
        return true;
    }

    void statusBar(int content, boolean hidden, boolean dark) {
        // Ignored when no Dialog is shown or a dismiss is running.
        if (dialog != null && !closing) {
            SystemUi.statusBar(dialog.getWindow(), content, hidden, dark);
        }
    }

    /** Copies the activity's light status/navigation bar appearance to the Dialog window. */
    private void matchSystemBars(Window window) {
        Activity activity = SystemUi.activity(mounter.context);
        if (window == null || activity == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController source = activity.getWindow().getInsetsController();
            WindowInsetsController target = window.getInsetsController();
            if (source == null || target == null) return;
            // The mask limits the update to the two light-bar bits, so other appearance bits on
            // the Dialog window are kept.
            int mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
            target.setSystemBarsAppearance(source.getSystemBarsAppearance() & mask, mask);
        } else {
            int mask = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            View decor = window.getDecorView();
            // The activity's light-bar bits are merged with every other bit of the Dialog decor's
            // own flags; & binds tighter than |, so each half is masked before the merge.
            decor.setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility() & mask
                    | decor.getSystemUiVisibility() & ~mask);
        }
    }

    void backPressed() {
        // Ignored while a dismiss runs; otherwise a cancel close request is always sent, and the
        // modal itself closes only when closeOnEscape is set.
        if (closing) return;
        mounter.requestClose(id, "cancel");
        if (closeOnEscape) {
            dismiss();
            mounter.modalClosed(this);
        }
    }

    void dismiss() {
        // No-op without a Dialog or while already closing; a show still entering is completed
        // first, so its SHOW precedes the exit.
        if (dialog == null || closing) return;
        finishChange();
        closing = true;
        mounter.hideKeyboardIn(container);
        // Captured so teardown acts on this Dialog even after a later show replaces dialog; the
        // field is cleared only while it still holds this one.
        Dialog leaving = dialog;
        Runnable teardown = () -> {
            leaving.dismiss();
            if (dialog == leaving) dialog = null;
            closing = false;
            mounter.event(id, Native.DISMISS);
        };
        Window window = leaving.getWindow();
        // Shader exit when wanted: the first callback hides the container, the second tears down
        // and the third falls back to animateOut; the last two clear ending first. A null result
        // also falls back to animateOut.
        NavTransition transition = throughShader() && window != null ? NavTransition.start(
                mounter, (ViewGroup) window.getDecorView(), id, id,
                new View[]{mounter.host}, new View[]{mounter.host, container}, true,
                () -> container.setAlpha(0f), () -> {
                    ending = null;
                    teardown.run();
                }, () -> {
                    ending = null;
                    animateOut(teardown);
                }) : null;
        if (transition != null) {
            ending = transition::finish;
        } else {
            animateOut(teardown);
        }
    }

    /**
     * Exit counterpart of enter over 250 ms: slide (0) moves the container down by its height at
     * full alpha, fade (1) fades to 0 in place, and none (2) tears down at once.
     */
    private void animateOut(Runnable done) {
        if (animation == 2) {
            done.run();
            return;
        }
        container.animate()
                .alpha(animation == 1 ? 0f : 1f)
                .translationY(animation == 0 ? container.getHeight() : 0f)
                .setDuration(250)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        container.animate().setListener(null);
                        done.run();
                    }
                })
                .start();
    }

    /** Full-size Dialog content. Its single child [content] holds the root Box and is placed
     * below the status bar unless the modal is translucent. */
    private final class Container extends ViewGroup {
        /**
         * Last keyboard height in pixels handled by onApplyWindowInsets; 0 while hidden.
         */
        private int keyboard;
        /**
         * Last snapshot sent by report, in pixels: width, usable height, then top, right, bottom
         * and left insets; set to null by densityChanged to force a resend.
         */
        private int[] reported = {0, 0, 0, 0, 0, 0};
        private final TouchTracker touches;
        final ViewGroup content;

        Container(Context context) {
            super(context);
            setFocusable(true);
            setFocusableInTouchMode(true);
            touches = new TouchTracker(mounter, this);
            // Registered in the mounter's tracker list; touches() hands it out.
            mounter.touchTrackers.add(touches);
            content = new ViewGroup(context) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Takes the full size it is offered, then sizes the root exactly to the frame
                    // Box.frame gives it.
                    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                            MeasureSpec.getSize(heightMeasureSpec));
                    Box.Frame frame = Box.frame(root);
                    root.measure(
                            MeasureSpec.makeMeasureSpec(frame.right - frame.left, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(frame.bottom - frame.top, MeasureSpec.EXACTLY));
                }

                @Override
                protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                    Box.Frame frame = Box.frame(root);
                    // The root goes exactly where its frame says, relative to content.
                    root.layout(frame.left, frame.top, frame.right, frame.bottom);
                }
            };
            addView(content);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // keyboardTap returns either the same event or a mapped copy; the tracker and the
            // children both get the returned one.
            MotionEvent touched = mounter.keyboardTap(event);
            boolean consumed = touches.onTouch(touched);
            // The tracker sees the event before the children; the event counts as handled if
            // either consumed it.
            boolean handled = super.dispatchTouchEvent(touched) || consumed;
            if (touched != event) touched.recycle(); // keyboardTap's mapped copy is ours to release
            return handled;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);
            // Content gets the full width and the height minus the status bar, never below zero: a
            // 2400 px container with a 100 px status bar gives 2300 px, or 2400 px when
            // translucent.
            content.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height - statusBar()), MeasureSpec.EXACTLY));
        }

        /** The status-bar height the content is placed below: zero when translucent. */
        private int statusBar() {
            if (translucent) return 0;
            WindowInsets insets = getRootWindowInsets();
            // Insets are null until the view is attached to a window; the content then starts at
            // the top.
            if (insets == null) return 0;
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? insets.getInsets(WindowInsets.Type.statusBars()).top
                    : insets.getSystemWindowInsetTop();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Content starts below the status bar; report then checks whether size or insets
            // changed.
            content.layout(0, statusBar(), right - left, bottom - top);
            report();
        }

        @Override
        public WindowInsets onApplyWindowInsets(WindowInsets insets) {
            int height = keyboardHeight(insets);
            // Only a change in keyboard height notifies the mounter and relayouts; report runs on
            // every pass and drops unchanged snapshots itself.
            if (height != keyboard) {
                keyboard = height;
                int[] location = new int[2];
                getLocationOnScreen(location);
                // Screen y of the keyboard top, or MAX_VALUE when it is hidden.
                mounter.keyboard(
                        height > 0 ? location[1] + getHeight() - height : Integer.MAX_VALUE);
                requestLayout();
            }
            report();
            return super.onApplyWindowInsets(insets);
        }

        private int keyboardHeight(WindowInsets insets) {
            if (insets == null) return 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return insets.getInsets(WindowInsets.Type.ime()).bottom;
            }
            int bottom = insets.getSystemWindowInsetBottom();
            // Before API 30 the bottom inset holds the navigation bar or the keyboard; one taller
            // than the navigation bar counts whole as keyboard height.
            return bottom > navigationBarHeight() ? bottom : 0;
        }

        private int navigationBarHeight() {
            int id = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            // Resource id 0 means no such dimension was found, which gives a height of 0.
            return id == 0 ? 0 : getResources().getDimensionPixelSize(id);
        }

        /** Reports the modal's root size and safe-area insets in density-independent units
         * whenever they change. */
        private void report() {
            int top = 0, left = 0, bottom = 0, right = 0, keyboard = 0;
            WindowInsets insets = getRootWindowInsets();
            if (insets != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Insets system = insets.getInsets(WindowInsets.Type.systemBars()
                            | WindowInsets.Type.displayCutout());
                    top = system.top;
                    right = system.right;
                    bottom = system.bottom;
                    left = system.left;
                    keyboard = insets.getInsets(WindowInsets.Type.ime()).bottom;
                } else {
                    top = insets.getSystemWindowInsetTop();
                    right = insets.getSystemWindowInsetRight();
                    bottom = insets.getSystemWindowInsetBottom();
                    left = insets.getSystemWindowInsetLeft();
                    int nav = navigationBarHeight();
                    // A bottom inset taller than the navigation bar is the keyboard.
                    if (bottom > nav) {
                        keyboard = bottom;
                        bottom = nav;
                    }
                }
            }
            // The status-bar height that content already sits below is taken out of both the
            // height and the top inset, so it is never counted twice.
            int internalTop = statusBar();
            // For 1080x2400 px with a 100 px top inset and no keyboard: height 2300 and top 0 when
            // not translucent, or height 2400 and top 100 when translucent.
            int[] snapshot = new int[] {
                    getWidth(),
                    Math.max(0, getHeight() - internalTop - keyboard),
                    Math.max(0, top - internalTop),
                    right,
                    bottom,
                    left
            };
            // A width of 0 means no layout yet, so nothing is sent then; an unchanged snapshot is
            // not sent again.
            if (snapshot[0] == 0 || Arrays.equals(snapshot, reported)) return;
            reported = snapshot;
            // Pixels are divided by density: at density 2.75 a width of 1080 px is sent as about
            // 392.7.
            float density = mounter.density;
            mounter.rootSize(id,
                    snapshot[0] / density,
                    snapshot[1] / density,
                    snapshot[2] / density,
                    snapshot[3] / density,
                    snapshot[4] / density,
                    snapshot[5] / density);
        }
    }
}
