package com.melritec.nsh;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.nio.ByteBuffer;

/**
 * Overlays the frames of a navigation transition shader on a parent view.
 *
 * <p>Snapshots of the outgoing and incoming views are recorded with
 * {@link Pictures} and handed to native code; the frames it renders arrive
 * through {@link #shaderFrame} and are drawn as a bitmap over the parent until
 * the transition ends.
 */
final class NavTransition extends View implements NshView.ShaderFrames {

    private final Mounter mounter;
    private final int key;
    /**
     * Runs once, when the first frame is drawn over the views beneath.
     */
    private final Runnable covered;
    /**
     * Runs at finish, or when the animation stops after a frame was drawn.
     */
    private final Runnable done;
    /**
     * Runs instead of done when the animation stops before any frame arrived.
     */
    private final Runnable own;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect bounds = new Rect();
    private Bitmap bitmap;
    /**
     * Set by the first frame; decides whether done or own runs when the animation stops.
     */
    private boolean covering;
    private boolean ended;

    private NavTransition(
        Mounter mounter,
        int key,
        Runnable covered,
        Runnable done,
        Runnable own
    ) {
        super(mounter.context);
        this.mounter = mounter;
        this.key = key;
        this.covered = covered;
        this.done = done;
        this.own = own;
    }

    /**
     * Whether a shader transition may run for {@code nav}: shaders are enabled
     * for it, pictures are supported and animators are enabled.
     */
    static boolean wanted(Mounter mounter, int nav) {
        return mounter.navShaders.get(nav)
            && Pictures.supported()
            && ValueAnimator.areAnimatorsEnabled();
    }

    /**
     * Records both views, hands the snapshots to native code for the given
     * nav, and overlays the animation over {@code parent}.
     *
     * @return The transition, or {@code null} when it could not be started.
     */
    static NavTransition start(
        Mounter mounter,
        ViewGroup parent,
        int node,
        int nav,
        View[] previous,
        View[] current,
        boolean forward,
        Runnable covered,
        Runnable done,
        Runnable own
    ) {
        // Only one transition per node runs at a time; a running one is finished.
        int key = node | Integer.MIN_VALUE;
        NshView.ShaderFrames superseded = mounter.host.navFrames.get(key);
        if (superseded instanceof NavTransition) {
            ((NavTransition) superseded).finish();
        }
        // The earlier transition is finished even when this one then does not start.
        long engine = mounter.handle();
        int width = parent.getWidth();
        int height = parent.getHeight();
        if (!wanted(mounter, nav) || engine == 0 || width <= 0 || height <= 0) {
            return null;
        }
        var from = new Pictures();
        var to = new Pictures();
        var handled = new boolean[1];
        // The second snapshot is taken inside the first one's callback so that
        // both are available when they are handed to native code.
        from.take(
            width,
            height,
            canvas -> Pictures.drawViews(canvas, parent, previous),
            (fromPixels, fromWidth, fromHeight, fromStride) -> to.take(
                width,
                height,
                canvas -> Pictures.drawViews(canvas, parent, current),
                (toPixels, toWidth, toHeight, toStride) -> handled[0] = Native.navTransition(
                    engine,
                    key,
                    nav,
                    width,
                    height,
                    fromPixels,
                    fromStride,
                    toPixels,
                    toStride,
                    forward
                )
            )
        );
        // If native code never answered, handled stays false and null is returned.
        from.release();
        to.release();
        if (!handled[0]) {
            return null;
        }
        var child = new NavTransition(mounter, key, covered, done, own);
        parent.addView(
            child,
            new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        );
        // Keeps the overlay above the parent's other children.
        child.bringToFront();
        // Registered so frames for this key reach it and a later start for the same node can
        // finish it.
        mounter.host.navFrames.put(key, child);
        mounter.host.requestFrames();
        return child;
    }

    /** Idempotent; ends the animation, tells native code and runs {@code done}. */
    void finish() {
        if (ended) {
            return;
        }
        // Marked ended before done runs, so a finish reached from done returns at once.
        end(true);
        done.run();
    }

    /** Idempotent; ends the animation without telling native code. */
    void cancel() {
        if (!ended) {
            end(false);
        }
    }

    private void end(boolean commit) {
        ended = true;
        // Removed only if the map still points here, so a newer entry under the same key stays.
        if (mounter.host.navFrames.get(key) == this) {
            mounter.host.navFrames.remove(key);
        }
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        // With no native handle left, nothing is told even when committing.
        var engine = mounter.handle();
        if (commit && engine != 0) {
            Native.navTransitionEnd(engine, key);
        }
    }

    @Override
    public void shaderFrame(ByteBuffer rgba, int width, int height, boolean running, float t) {
        if (ended) {
            return;
        }
        if (!running) {
            // The animation stopped: hand over to whichever side is showing.
            end(false);
            (covering ? done : own).run();
            return;
        }
        // While running, empty frames are skipped and the last bitmap stays drawn.
        if (rgba == null || width <= 0 || height <= 0) {
            return;
        }
        // The bitmap is reused while the frame size stays the same.
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        bitmap.copyPixelsFromBuffer(rgba);
        if (!covering) {
            // The first frame now covers the views beneath.
            covering = true;
            covered.run();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            // The frame is scaled to the view's current size, which may differ from the frame's.
            bounds.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(bitmap, null, bounds, paint);
        }
    }
}
