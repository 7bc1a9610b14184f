/*
 * Captures views as pixels. take() keeps one ARGB_8888 bitmap and a direct buffer sized to its
 * byte count, and rebuilds them only when the requested size changes. It then clears the bitmap,
 * lets a Drawer paint it, copies the pixels out and passes them to a Receiver before returning.
 * drawViews is a drawing helper that places each view by its window offset from a parent.
 * release() recycles the bitmap, and the next take() builds a fresh one.
 */
package com.melritec.nsh;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.nio.ByteBuffer;

/** Draws views into a reused ARGB_8888 bitmap and hands its pixels on. */
final class Pictures {

    interface Drawer {
        void draw(Canvas canvas);
    }

    interface Receiver {
        void receive(ByteBuffer pixels, int width, int height, int stride);
    }

    private Bitmap bitmap;
    private ByteBuffer pixels;

    /** Whether captures can be taken: software drawing into a bitmap works on every supported level. */
    static boolean supported() {
        return true;
    }

    /** Draws with the drawer and hands the pixels to the receiver before returning. */
    void take(int width, int height, Drawer drawer, Receiver receiver) {
        // The same size reuses both objects. A change such as 100x50 to 100x60 frees the old
        // bitmap first.
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            release();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            pixels = ByteBuffer.allocateDirect(bitmap.getByteCount());
        }
        // Clearing to 0 (fully transparent) keeps the previous capture from showing wherever the
        // drawer paints nothing.
        bitmap.eraseColor(0);
        drawer.draw(new Canvas(bitmap));
        // copyPixelsToBuffer writes from the buffer's position, so it is rewound before the copy.
        // The rewind after it lets the receiver read from byte 0.
        pixels.rewind();
        bitmap.copyPixelsToBuffer(pixels);
        pixels.rewind();
        // The stride is the bitmap's row bytes rather than an assumed width*4. The same buffer is
        // overwritten by the next take, so the receiver must use or copy the pixels before it
        // returns.
        receiver.receive(pixels, width, height, bitmap.getRowBytes());
    }

    /** Draws each view at its place relative to parent, by window location. */
    static void drawViews(Canvas canvas, ViewGroup parent, View[] views) {
        int[] origin = new int[2];
        int[] at = new int[2];
        parent.getLocationInWindow(origin);
        for (View view : views) {
            view.getLocationInWindow(at);
            // Saving and restoring per view stops each translate from adding onto the next view's
            // offset.
            int saved = canvas.save();
            // A view at window x 130 under a parent at window x 100 is drawn 30 px right of the
            // canvas origin.
            canvas.translate(at[0] - origin[0], at[1] - origin[1]);
            view.draw(canvas);
            canvas.restoreToCount(saved);
        }
    }

    void release() {
        if (bitmap != null) bitmap.recycle();
        bitmap = null;
        pixels = null;
    }
}
