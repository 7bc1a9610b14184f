/*
 * Holds a navigation stack as child views, with the top screen last, and moves only that child
 * during a back-swipe gesture. backStarted stops any running animation on it, backProgressed
 * shifts it with the gesture, and backCancelled animates it back to 0. canSwipe gates the
 * sequence: with fewer than two children there is nothing underneath to reveal, and top() needs at
 * least one child.
 */
package com.melritec.nsh;

import android.content.Context;
import android.view.View;

/** A navigation stack: its screens are its children, the last on top. */
final class StackBox extends Box {
    /**
     * Starts enabled; clearing it makes canSwipe false regardless of the child count.
     */
    boolean swipeBack = true;

    StackBox(Context context, Mounter mounter, int id) {
        super(context, mounter, id);
    }

    /** Whether a back swipe may move the top screen. */
    boolean canSwipe() {
        return swipeBack && getChildCount() >= 2;
    }

    private View top() {
        // Callers rely on canSwipe() having been true, so a child exists at the last index.
        return getChildAt(getChildCount() - 1);
    }

    void backStarted() {
        // Cancelling first keeps a still-running cancel animation from fighting the new gesture's
        // translation.
        top().animate().cancel();
    }

    /** The top screen follows the gesture across the width, mirrored in RTL. */
    void backProgressed(float progress) {
        // A progress of 0.25 on a 400 px wide box moves the top screen 100 px right, or 100 px
        // left when mounter.rtl is set.
        top().setTranslationX((mounter.rtl ? -progress : progress) * getWidth());
    }

    /** The top screen animates back into place. */
    void backCancelled() {
        top().animate().translationX(0f).setDuration(200).start();
    }
}
