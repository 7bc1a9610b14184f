/*
 * Converts one Android MotionEvent into parallel per-pointer arrays and sends them in a single
 * Native.touch call, addressed to the first Node found under the tracked view. Every pointer in
 * the event is reported each time, with a state code and a changed flag that marks which pointers
 * the action is about. Positions go out in dp rather than pixels. onTouch answers false only when
 * no engine is attached, which leaves the event free for other handlers.
 */
package com.melritec.nsh;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/** Sends the touches a view receives to the engine, for the root node that view hosts. */
final class TouchTracker {
    /**
     * These values go to Native.touch as each pointer's state code.
     */
    private static final int DOWN = 0;
    private static final int MOVE = 1;
    private static final int UP = 2;
    private static final int CANCEL = 3;

    private final Mounter mounter;
    private final View view;

    TouchTracker(Mounter mounter, View view) {
        this.mounter = mounter;
        this.view = view;
    }

    /** Whether an engine took the event. */
    boolean onTouch(MotionEvent event) {
        long engine = mounter.handle();
        if (engine == 0) return false;
        // The root is looked up on every event, so a Node added under the view later is found
        // without re-creating the tracker.
        Node root = root(view);
        // With an engine but no Node yet, the event is still reported as taken and nothing is
        // sent.
        if (root == null) return true;
        int count = event.getPointerCount();
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        int[] pointers = new int[count];
        int[] states = new int[count];
        int[] tools = new int[count];
        int[] buttons = new int[count];
        // Positions are interleaved x,y pairs: pointer i sits at [2i] and [2i+1].
        float[] positions = new float[count * 2];
        boolean[] changed = new boolean[count];
        float density = mounter.density;
        for (int i = 0; i < count; i++) {
            pointers[i] = event.getPointerId(i);
            tools[i] = event.getToolType(i);
            // getButtonState covers the whole event, so every pointer carries the same value.
            buttons[i] = event.getButtonState();
            // Dividing by density turns pixels into dp: x 300 px at density 2.0 becomes 150.
            positions[i * 2] = event.getX(i) / density;
            positions[i * 2 + 1] = event.getY(i) / density;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Only the pointer at the action index goes DOWN; the others are sent as MOVE
                    // with changed false. For example, with fingers 0 and 1 and
                    // ACTION_POINTER_DOWN at index 1, states are [MOVE, DOWN] and changed is
                    // [false, true].
                    states[i] = i == index ? DOWN : MOVE;
                    changed[i] = i == index;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    states[i] = i == index ? UP : MOVE;
                    changed[i] = i == index;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancel ends all pointers at once, so each is sent as CANCEL and marked
                    // changed.
                    states[i] = CANCEL;
                    changed[i] = true;
                    break;
                default:
                    // ACTION_MOVE and any other action mark every pointer as moved and changed,
                    // since one such event may carry new positions for all of them.
                    states[i] = MOVE;
                    changed[i] = true;
            }
        }
        // The event time is MotionEvent's uptime-based millisecond value, passed unchanged. The
        // count matches every array's length, or half the length of positions.
        Native.touch(engine, root.nodeId(), pointers, states, tools, buttons, positions, changed,
                event.getEventTime(), count);
        return true;
    }

    /** The first Node in the view's subtree, depth first. */
    private static Node root(View view) {
        // A view that is itself a Node wins before its children are checked. Otherwise children
        // are searched in index order, depth first, and the first hit returns.
        if (view instanceof Node) return (Node) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Node found = root(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
