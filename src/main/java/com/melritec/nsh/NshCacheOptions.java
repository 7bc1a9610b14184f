/*
 * Plain mutable holder for cache settings; every field is public, unchecked, and starts at Java's
 * zero or null until the caller sets it.
 */
package com.melritec.nsh;

import java.io.File;

/** Where and how much the engine caches; see NshView.setCacheOptions. */
public class NshCacheOptions {
    public int location;
    public File directory;
    public int images;
    public int imagesMaxMegabytes;
}
