/*
 * The start of the standalone app for this repository (mvn -B test -Dtest=Launch): Robolectric
 * stands in for Android and ShadowNative for the nsh native engine, which is not rebuilt here.
 * Not a test; surefire's default includes skip it.
 */
package com.melritec.nsh;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        ShadowNative.reset();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, launcher).setup().get();
        shadowOf(activity.getMainLooper()).idle();
        synchronized (ShadowNative.calls) {
            for (Object[] call : ShadowNative.calls) System.out.println("engine <- " + describe(call));
        }
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window " + window.getWidth() + "x" + window.getHeight() + " saved to target/screen.png");
    }

    private static String describe(Object[] call) {
        StringBuilder text = new StringBuilder(String.valueOf(call[0])).append('(');
        for (int i = 1; i < call.length; i++) {
            Object arg = call[i];
            if (i > 1) text.append(", ");
            if (arg instanceof byte[]) text.append(((byte[]) arg).length).append(" bytes");
            else if (arg instanceof float[]) text.append(Arrays.toString((float[]) arg));
            else if (arg instanceof Object[]) text.append(Arrays.toString((Object[]) arg));
            else text.append(arg);
        }
        return text.append(')').toString();
    }
}
