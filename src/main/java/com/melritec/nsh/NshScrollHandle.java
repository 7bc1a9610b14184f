/*
 * Wraps the engine's numeric id for one scrollable in an opaque value; the id is fixed at creation
 * and readable only inside the package.
 */
package com.melritec.nsh;

/** Identifies the scrollable a ScrollWatcher watches. */
public final class NshScrollHandle {
    final int id;

    NshScrollHandle(int id) {
        this.id = id;
    }
}
