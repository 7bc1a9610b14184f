/*
 * Static text helpers with one shared field. cacheDir is static, so every view sees whichever
 * NshView set it last. weighted returns the base face unchanged when neither weight nor slant
 * differs, and builds a new one otherwise.
 */
package com.melritec.nsh;

import android.graphics.Typeface;
import android.os.Build;

import java.io.File;

/** Text helpers shared by the views. */
final class TextLayouts {
    /** The app's cache directory, set by the newest NshView. */
    static File cacheDir;

    private TextLayouts() {}

    /** The base face at the wanted weight and slant. */
    static Typeface weighted(Typeface base, int baseWeight, boolean baseItalic, int weight, boolean italic) {
        // The early return skips creating a Typeface when nothing changes.
        if (weight == baseWeight && italic == baseItalic) return base;
        // From API 28 the exact weight is used: 500 stays 500, where the older branch would give
        // regular because 500 is below 600.
        if (Build.VERSION.SDK_INT >= 28) return Typeface.create(base, weight, italic);
        // Below API 28 only bold and italic styles exist.
        return Typeface.create(base, (weight >= 600 ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0));
    }
}
