/*
 * KeyboardAnimation is a WindowInsetsAnimation callback on the NshView that follows the IME
 * animation. onStart stores the animation's duration in view.keyboardDuration. On each frame,
 * onProgress turns the IME's bottom inset into the keyboard's top edge on screen and hands it to
 * Mounter.keyboard, which keyboardTap reads. Insets and bounds are returned unchanged, so views
 * below still receive them.
 */
package com.melritec.nsh;

import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;

import java.util.List;

/** Follows the keyboard as it animates (API 30+): its duration and its moving top edge. */
final class KeyboardAnimation extends WindowInsetsAnimation.Callback {
    private final NshView view;
    private final Mounter mounter;

    private KeyboardAnimation(NshView view, Mounter mounter) {
        // With this dispatch mode, the callback's children also get the animation callbacks.
        super(DISPATCH_MODE_CONTINUE_ON_SUBTREE);
        this.view = view;
        this.mounter = mounter;
    }

    static void install(NshView view, Mounter mounter) {
        view.setWindowInsetsAnimationCallback(new KeyboardAnimation(view, mounter));
    }

    @Override
    public WindowInsetsAnimation.Bounds onStart(WindowInsetsAnimation animation,
            WindowInsetsAnimation.Bounds bounds) {
        // Only animations that include the IME set the duration; bar animations are ignored.
        if ((animation.getTypeMask() & WindowInsets.Type.ime()) != 0) {
            view.keyboardDuration = animation.getDurationMillis();
        }
        return bounds;
    }

    @Override
    public WindowInsets onProgress(WindowInsets insets, List<WindowInsetsAnimation> running) {
        for (WindowInsetsAnimation animation : running) {
            if ((animation.getTypeMask() & WindowInsets.Type.ime()) == 0) continue;
            int ime = insets.getInsets(WindowInsets.Type.ime()).bottom;
            View window = view.getRootView();
            int[] at = new int[2];
            window.getLocationOnScreen(at);
            // The keyboard's top edge in screen coordinates, or MAX_VALUE once it is gone.
            mounter.keyboard(ime > 0 ? at[1] + window.getHeight() - ime : Integer.MAX_VALUE);
            // Only the first running IME animation is used for each frame.
            break;
        }
        return insets;
    }
}
