/*
 * Opens a signed package file by creating a trust store from trustDir and asking it to open the
 * file with the allowed list. The store is destroyed right after that, whether or not opening
 * threw. A zero handle becomes an IOException, and a good handle is handed out once through
 * take().
 */
package com.melritec.nsh;

import java.io.File;
import java.io.IOException;

/** A signed app package, opened through the engine's trust store; see NshView.runPackage. */
public class NshPackage {
    private long handle;

    public NshPackage(File trustDir, File file, String... allowed) throws IOException {
        long trust = Native.trustCreate(trustDir.getPath());
        try {
            handle = Native.trustOpenPackage(trust, file.getPath(), allowed);
        } finally {
            // The finally block ensures no trust handle outlives the constructor, even when
            // trustOpenPackage throws.
            Native.trustDestroy(trust);
        }
        if (handle == 0) throw new IOException("cannot open package " + file);
    }

    /** Hands the package handle over once; 0 afterwards. */
    long take() {
        // Zeroing the field makes any second take() return 0, so only one owner ever gets the
        // package handle.
        long taken = handle;
        handle = 0;
        return taken;
    }
}
