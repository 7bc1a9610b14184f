package com.melritec.nsh;

import android.os.Build;
import android.window.BackEvent;
import android.window.OnBackAnimationCallback;
import android.window.OnBackInvokedCallback;

/** The back callback by API level: from 34 an animated one that drives the back stack's swipe,
 * below that a plain one that only handles the back press. */
final class BackCallbacks {
    private BackCallbacks() {}

    static Object create(NshView view, Mounter mounter) {
        // OnBackAnimationCallback exists from API 34 only, so it is built only there.
        if (Build.VERSION.SDK_INT >= 34) return new Animated(view, mounter);
        // The cast gives the method reference its target type. A plain callback only handles the
        // press, with no swipe progress.
        return (OnBackInvokedCallback) view::handleBack;
    }

    private static final class Animated implements OnBackAnimationCallback {
        private final NshView view;
        private final Mounter mounter;
        private StackBox stack;

        Animated(NshView view, Mounter mounter) {
            this.view = view;
            this.mounter = mounter;
        }

        @Override
        public void onBackStarted(BackEvent event) {
            // The stack is chosen once per gesture and kept for progress and cancel events.
            stack = mounter.wantsBack() ? mounter.backStack() : null;
            // Only a swipeable stack animates, and only with no modal shown and no one listening
            // to back.
            if (stack == null || mounter.hasShownModal() || mounter.listensToBack()
                    || !stack.canSwipe()) {
                stack = null;
                return;
            }
            stack.backStarted();
        }

        @Override
        public void onBackProgressed(BackEvent event) {
            if (stack != null) stack.backProgressed(event.getProgress());
        }

        @Override
        public void onBackCancelled() {
            if (stack != null) stack.backCancelled();
            stack = null;
        }

        @Override
        public void onBackInvoked() {
            // It is cleared before handling, so the finished gesture drives the stack no further.
            stack = null;
            view.handleBack();
        }
    }
}
