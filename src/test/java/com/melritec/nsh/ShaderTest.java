package com.melritec.nsh;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShaderTest {

    /** An engine frame of one colour, RGBA bytes as the bitmap copies them. */
    private static ByteBuffer frame(int width, int height, int argb) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(argb);
        ByteBuffer pixels = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(pixels);
        pixels.rewind();
        return pixels;
    }

    private static int pixel(View view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void modalsEnterAndLeaveThroughTheEnginesTransition() {
        NshView view = Engine.view();
        ShadowNative.shaders = true;
        new Engine.Batch().op(0, 20, 2, null).op(3, 20, 0f, 0f, 100f, 100f).op(5, 20, "navShader", "true")
                .op(5, 20, "visible", "true").submit(view);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View decor = dialog.getWindow().getDecorView();
        Object[] start = Engine.last("navTransition");
        int key = 20 | Integer.MIN_VALUE;
        assertEquals(key, start[2]);
        assertEquals(20, start[3]);
        assertEquals(decor.getWidth(), start[4]);
        assertEquals(decor.getWidth() * 4, start[7]);
        assertEquals(decor.getWidth() * 4, start[9]);
        assertEquals(false, start[10]);

        view.shaderFrame(key, frame(decor.getWidth(), decor.getHeight(), 0xFF0000FF), decor.getWidth(), decor.getHeight(), true, 0.5f);
        assertEquals(0xFF0000FF, pixel(decor, 5, 5));
        assertTrue(Engine.events(Native.SHOW).isEmpty());
        view.shaderFrame(key, null, 0, 0, false, 1f);
        assertEquals(1, Engine.events(Native.SHOW).size());

        new Engine.Batch().op(5, 20, "visible", "false").submit(view);
        assertEquals(true, Engine.last("navTransition")[10]);
        view.shaderFrame(key, frame(decor.getWidth(), decor.getHeight(), 0xFF00FF00), decor.getWidth(), decor.getHeight(), true, 0.5f);
        view.shaderFrame(key, null, 0, 0, false, 1f);
        assertEquals(1, Engine.events(Native.DISMISS).size());
        assertTrue(!dialog.isShowing());

        // An engine that declines the transition leaves the plain animation.
        ShadowNative.shaders = false;
        new Engine.Batch().op(5, 20, "visible", "true").submit(view);
        settle();
        assertEquals(2, Engine.events(Native.SHOW).size());
    }

    @Test
    public void theScreenShaderDrawsTheEnginesFramesOverTheViews() {
        NshView view = Engine.view();
        new Engine.Batch().op(0, 2, 0, null).op(1, 1, 2, -1).op(3, 2, 0f, 0f, 50f, 50f)
                .op(5, 2, "background", "4294901760").op(5, 1, "screenShader", "true").submit(view);
        assertSame(view.mounter().root, view.screen);
        assertEquals(view.getWidth(), Engine.last("shaderSize")[3]);
        assertEquals(0xFFFF0000, pixel(view, 5, 5));
        Object[] input = Engine.last("shaderInput");
        assertEquals(1, input[2]);
        assertEquals(view.getWidth(), input[5]);
        Bitmap captured = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        captured.copyPixelsFromBuffer((ByteBuffer) input[4]);
        assertEquals(0xFFFF0000, captured.getPixel(5, 5));

        view.shaderFrame(1, frame(view.getWidth(), view.getHeight(), 0xFF00FF00), view.getWidth(), view.getHeight(), true, 0f);
        assertEquals(0xFF00FF00, pixel(view, 5, 5));
        int captures = Engine.calls("shaderInput").size();
        pixel(view, 5, 5);
        assertEquals(captures, Engine.calls("shaderInput").size());
        view.mounter().view(2).invalidate();
        pixel(view, 5, 5);
        assertEquals(captures + 1, Engine.calls("shaderInput").size());

        view.shaderFrame(1, null, 0, 0, false, 1f);
        assertNull(view.screen);
        assertEquals(0xFFFF0000, pixel(view, 5, 5));
    }

    @Test
    public void stoppingAndDestroyingCleanUp() {
        NshView view = Engine.view();
        view.registerComponent("x/thing", (context, events) -> new MountTest.Recorder(context, events));
        new Engine.Batch().op(0, 3, 3, "x/thing").op(1, 1, 3, -1).op(5, 1, "screenShader", "true").submit(view);
        ViewGroup node = (ViewGroup) view.mounter().view(3);
        view.shaderFrame(1, frame(view.getWidth(), view.getHeight(), 0xFF00FF00), view.getWidth(), view.getHeight(), true, 0f);
        Engine.idle();
        // An animation the app started and that has not run when the app stops.
        node.animate().translationX(50f).setDuration(1000).start();
        view.appStopped();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, node.getChildCount());
        assertNull(view.screen);
        settle();
        assertEquals(0f, node.getTranslationX(), 0f);

        ShadowNative.shaders = true;
        new Engine.Batch().op(0, 20, 2, null).op(3, 20, 0f, 0f, 100f, 100f).op(5, 20, "navShader", "true")
                .op(5, 20, "visible", "true").submit(view);
        assertEquals(1, view.navFrames.size());
        long engine = view.handle;
        view.destroy();
        assertEquals(engine, Engine.last("destroy")[1]);
        assertEquals(0, view.navFrames.size());
        int events = Engine.calls("event").size();
        view.mounter().event(3, Native.PRESS);
        view.openUrl("nsh://late");
        assertEquals(events, Engine.calls("event").size());
        assertTrue(Engine.eventMaps(Native.URL_SCHEME).isEmpty());
    }
}
