package com.melritec.nsh;

import android.graphics.Canvas;
import android.graphics.RecordingCanvas;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * A blurred copy of what lies behind a view.
 *
 * <p>Before each frame the views behind this one (walked down from the root along its ancestor
 * chain) are recorded into a {@link RenderNode}, and the node carries a blur
 * {@code RenderEffect}, so the blur is applied as the node renders.
 */
final class Backdrop implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {

    final RenderNode node = new RenderNode("nsh-backdrop");
    private final View view;
    private final int[] at = new int[2];
    private final int[] rootAt = new int[2];
    private float blurPx;
    // set while a recording runs, so a backdrop drawn inside that recording does not record again
    private static boolean recording;

    Backdrop(View owner) {
        view = owner;
        owner.addOnAttachStateChangeListener(this);
        if (owner.isAttachedToWindow()) onViewAttachedToWindow(owner);
    }

    /** Set the blur radius; zero or less removes the effect. */
    void setBlur(float radius) {
        // An unchanged radius makes no new effect and causes no redraw.
        if (radius == blurPx) return;
        blurPx = radius;
        node.setRenderEffect(radius > 0
                ? RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP) : null);
        view.invalidate();
    }

    void release() {
        view.removeOnAttachStateChangeListener(this);
        // Removing the listener covers the case where the view is still attached when released.
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        node.discardDisplayList();
    }

    @Override
    public void onViewAttachedToWindow(View attached) {
        attached.getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Override
    public void onViewDetachedFromWindow(View detached) {
        detached.getViewTreeObserver().removeOnPreDrawListener(this);
        node.discardDisplayList();
    }

    @Override
    public boolean onPreDraw() {
        View root = view.getRootView();
        int w = view.getWidth();
        int h = view.getHeight();
        // Returning true in every case lets the frame go on. Nothing is recorded for an empty
        // view, a view that is the root, or a nested recording.
        if (!(root instanceof ViewGroup) || root == view || w == 0 || h == 0 || recording) return true;
        // the chain from the root down to this view
        ArrayList<View> chain = new ArrayList<>();
        // The chain is built from this view upward, with each parent inserted first, so index 0 is
        // the topmost ancestor.
        for (View cursor = view; cursor != null; cursor = cursor.getParent() instanceof View
                ? (View) cursor.getParent() : null) chain.add(0, cursor);
        if (chain.get(0) != root) return true; // not under this root (yet)
        view.getLocationInWindow(at);
        root.getLocationInWindow(rootAt);
        node.setPosition(0, 0, w, h);
        RecordingCanvas canvas = node.beginRecording(w, h);
        // This maps root coordinates onto this view's origin. For example, a view at (40,100)
        // under a root at (0,0) translates by (-40,-100).
        canvas.translate(rootAt[0] - at[0], rootAt[1] - at[1]);
        // The finally block clears the flag and ends the recording even if drawing throws, so the
        // node is never left open.
        recording = true;
        try {
            behind(canvas, chain, 0);
        } finally {
            recording = false;
            node.endRecording();
        }
        return true;
    }

    /** The z-order walk along the ancestor chain: each ancestor's background and the visible
     * siblings drawn before the next link of the chain. */
    static void behind(Canvas canvas, List<View> chain, int depth) {
        ViewGroup group = (ViewGroup) chain.get(depth);
        View inChain = chain.get(depth + 1);
        Drawable background = group.getBackground();
        if (background != null) background.draw(canvas); // the ancestor's own pixels come too
        for (int i = 0; i < group.getChildCount(); i++) {
            View sibling = group.getChildAt(i);
            // Hidden siblings are skipped, but the chain's own link is always followed, even when
            // it is not visible.
            if (sibling.getVisibility() != View.VISIBLE && sibling != inChain) continue;
            int saved = canvas.save();
            // The offsets place each child in its parent's scrolled space. For example, left 20
            // with scrollX 5 draws at x=15.
            canvas.translate(sibling.getLeft() - group.getScrollX(),
                    sibling.getTop() - group.getScrollY());
            if (!sibling.getMatrix().isIdentity()) canvas.concat(sibling.getMatrix());
            if (sibling.getAlpha() < 1f) {
                // The alpha layer is popped together with the translation by
                // restoreToCount(saved).
                canvas.saveLayerAlpha(null, Math.round(sibling.getAlpha() * 255));
            }
            // Siblings after the chain link lie in front of it, so they are never drawn into the
            // backdrop.
            if (sibling == inChain) {
                if (depth + 2 < chain.size()) behind(canvas, chain, depth + 1);
                // else: that is the backdrop view itself, which is not drawn, and the walk ends
                canvas.restoreToCount(saved);
                return;
            }
            sibling.draw(canvas);
            canvas.restoreToCount(saved);
        }
    }

    /** Draw the recorded backdrop, on hardware-accelerated canvases only. */
    void draw(Canvas canvas) {
        // A RenderNode can only be drawn on a hardware canvas. Before the first recording there is
        // nothing to show.
        if (!canvas.isHardwareAccelerated() || !node.hasDisplayList()) return;
        canvas.drawRenderNode(node);
    }
}
