/*
 * Box is the view for one engine node. It keeps the node's frame in dp and converts it to pixels
 * at the mounter's density. It places Box children at their own frames and stretches any other
 * child over its whole size. It can draw a blurred backdrop under its background and a loaded
 * image stretched to its bounds. When made the host's screen, it captures the host into Pictures,
 * passes the pixels to the engine through Native.shaderInput, and copies each RGBA frame from
 * shaderFrame into a bitmap. drawScreen then paints that bitmap over the host until endScreen
 * clears it.
 */
package com.melritec.nsh;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.nio.ByteBuffer;

/**
 * One mounted node: a view group placed at the frame the engine gives it. Box children sit at
 * their frames; any other child (a component's view) fills the box.
 */
class Box extends ViewGroup implements Node, NshView.ShaderFrames {

    /** A frame in pixels, in the parent's coordinates. */
    static final class Frame {
        /**
         * Edges are pixel positions in the parent, so the width is right minus left and the height
         * is bottom minus top.
         */
        int left;
        int top;
        int right;
        int bottom;
    }

    final Mounter mounter;
    final int id;
    /**
     * frame(View) returns this object itself, not a copy, so callers see later changes and must
     * not write to it.
     */
    private final Frame frame = new Frame();
    /** The frame in dp, as the engine sent it; kept to relayout on a density change. */
    private final float[] dp = new float[4];
    /**
     * Bitmap filtering smooths the image and shader frames, which are scaled into their target
     * rectangles.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused by onDraw and drawScreen so that no Rect is allocated on each draw.
     */
    private final Rect bounds = new Rect();
    /**
     * Set only by blur: non-null while the radius is above zero, and released and cleared when it
     * drops to zero or below.
     */
    Backdrop backdrop;
    /**
     * Set by the mounter once a load finishes, and cleared when the image prop changes; null draws
     * nothing.
     */
    Bitmap image;

    /** As the screen: the capture of the host, stale until taken again, and the last shader frame. */
    private Pictures capture;
    private boolean stale = true;
    private Bitmap shaded;

    Box(Context context, Mounter mounter, int id) {
        super(context);
        this.mounter = mounter;
        this.id = id;
        // ViewGroups skip onDraw by default, and the image is drawn in onDraw, so drawing must be
        // turned on.
        setWillNotDraw(false);
        // Children may reach outside this box's bounds without being cut off.
        setClipChildren(false);
    }

    @Override
    public int nodeId() {
        return id;
    }

    /** A Box's frame; any other view gives its own bounds. */
    static Frame frame(View view) {
        // Non-Box views get a fresh Frame built from their current layout bounds.
        if (view instanceof Box) return ((Box) view).frame;
        Frame frame = new Frame();
        frame.left = view.getLeft();
        frame.top = view.getTop();
        frame.right = view.getRight();
        frame.bottom = view.getBottom();
        return frame;
    }

    /** Places the box in its parent, in dp. */
    void frame(float x, float y, float width, float height) {
        dp[0] = x;
        dp[1] = y;
        dp[2] = width;
        dp[3] = height;
        densityChanged();
    }

    /** Recomputes the pixel frame from the dp frame at the mounter's density. */
    void densityChanged() {
        float density = mounter.density;
        frame.left = Math.round(dp[0] * density);
        frame.top = Math.round(dp[1] * density);
        // The right and bottom edges are rounded from x+width and y+height rather than from left
        // plus a rounded width. A box whose x equals its neighbour's x+width therefore lands on
        // the same pixel edge. Example: x=10, width=20 at density 2.5 gives left 25 and right
        // round(75) = 75.
        frame.right = Math.round((dp[0] + dp[2]) * density);
        frame.bottom = Math.round((dp[1] + dp[3]) * density);
        // The parent has to lay out again because its onLayout reads this frame; the invalidate
        // repaints at the new size.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The box takes whatever size its parent offers, whatever the spec's mode.
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Only Box children carry frames; any other child is measured exactly to this box's
            // size.
            Frame at = child instanceof Box ? frame(child) : null;
            child.measure(
                    MeasureSpec.makeMeasureSpec(at != null ? at.right - at.left : width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(at != null ? at.bottom - at.top : height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof Box) {
                Frame at = frame(child);
                child.layout(at.left, at.top, at.right, at.bottom);
            } else {
                // Layout coordinates are relative to this box, so a non-Box child spans from 0,0
                // to the box's width and height.
                child.layout(0, 0, right - left, bottom - top);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The blurred backdrop lies under the box's own background.
        if (backdrop != null) backdrop.draw(canvas);
        // super.draw paints the background, then onDraw's image, then the children, so everything
        // lies over the backdrop.
        super.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image != null) {
            // The image is stretched to the box's current size, so its aspect ratio is not kept.
            bounds.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(image, null, bounds, paint);
        }
    }

    /** Blur radius in px; zero or less removes the backdrop. */
    void blur(float radius) {
        if (radius <= 0) {
            if (backdrop != null) backdrop.release();
            backdrop = null;
        } else {
            // An existing backdrop is reused and only its radius changes.
            if (backdrop == null) backdrop = new Backdrop(this);
            backdrop.setBlur(radius);
        }
        invalidate();
    }

    // ---- as the screen: the host is captured and drawn through the engine's shader ----

    /** Draws the last shader frame over the host, capturing it first when it changed; false while none has come. */
    boolean drawScreen(Canvas canvas) {
        NshView host = mounter.host;
        long engine = mounter.handle();
        // A capture needs a running engine (a non-zero handle) and a laid-out host. Until both
        // hold, stale stays true and each draw tries again.
        if (stale && engine != 0 && host.getWidth() > 0 && host.getHeight() > 0) {
            // Cleared before the capture is taken, so one surfaceChanged leads to one capture and
            // not one per draw.
            stale = false;
            if (capture == null) capture = new Pictures();
            // host::drawSurface paints the host into the capture, and the callback hands the
            // pixels, size and row stride to the engine for this box's id.
            capture.take(host.getWidth(), host.getHeight(), host::drawSurface,
                    (pixels, width, height, stride) -> Native.shaderInput(engine, id, 0, pixels, width, height, stride));
        }
        // Until the engine's first frame arrives there is nothing to show, and false tells the
        // caller to draw the views itself.
        if (shaded == null) return false;
        // The shaded frame is stretched over the whole host, whatever size the engine rendered it
        // at.
        bounds.set(0, 0, host.getWidth(), host.getHeight());
        canvas.drawBitmap(shaded, null, bounds, paint);
        return true;
    }

    /** Something below the host changed: capture again and let the engine render it. */
    void surfaceChanged() {
        // The host is asked for frames so that a draw follows and drawScreen takes the new
        // capture.
        stale = true;
        mounter.host.requestFrames();
    }

    void shaderSize() {
        long engine = mounter.handle();
        NshView host = mounter.host;
        // Tells the engine the host's size in pixels for this node; with no engine it does
        // nothing.
        if (engine != 0) Native.shaderSize(engine, id, host.getWidth(), host.getHeight());
    }

    /** The host's size changed: the capture's bitmap is dropped for the new size. */
    void picturesChanged() {
        // The old capture is released so the next take allocates one at the new size.
        if (capture != null) capture.release();
        capture = null;
        stale = true;
    }

    @Override
    public void shaderFrame(ByteBuffer rgba, int width, int height, boolean running, float t) {
        // When the engine reports that the shader is no longer running, the screen ends and the
        // views draw again.
        if (!running) {
            endScreen();
            return;
        }
        // Empty frames are ignored, so the previous shaded bitmap stays on screen.
        if (rgba == null || width <= 0 || height <= 0) return;
        // The bitmap is kept while its size matches and replaced when the engine's frame size
        // changes.
        if (shaded == null || shaded.getWidth() != width || shaded.getHeight() != height) {
            shaded = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        // copyPixelsFromBuffer expects the buffer to hold at least width×height×4 bytes from its
        // position.
        shaded.copyPixelsFromBuffer(rgba);
        // The host, not this box, is invalidated, so the redraw does not count as a change below.
        mounter.host.invalidate();
    }

    /** Ends the screen shader: the views draw again. */
    void endScreen() {
        // The host's screen is cleared only when it is this box, so ending a box that is not the
        // screen leaves another box's shader in place.
        if (mounter.host.screen == this) mounter.host.screen = null;
        picturesChanged();
        // With no shaded bitmap, drawScreen returns false even if the screen is set again before a
        // new frame comes.
        shaded = null;
        mounter.host.invalidate();
    }
}
