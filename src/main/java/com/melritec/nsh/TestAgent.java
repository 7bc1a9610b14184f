/*
 * Keeps the dialog on screen in one static field so UI automation can read it; the class has no
 * instances.
 */
package com.melritec.nsh;

import android.app.AlertDialog;

/** What UI automation reads of the screen. */
final class TestAgent {
    /** The dialog on screen, null when none shows. */
    static AlertDialog shownDialog;

    private TestAgent() {}
}
