/*
 * A read-only ContentProvider for files under the app's files and cache directories. uriFor turns
 * a File into a content URI whose first segment names the root and whose remaining segments are
 * the path relative to it. file() reverses this, rebuilding the path under that root and accepting
 * it only if its canonical form stays inside. openFile, getType and query all resolve through
 * file(), so a bad URI gives FileNotFoundException, a null type or a null cursor. Insert, update
 * and delete always throw.
 */
package com.melritec.nsh;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.List;

/**
 * Serves the app's own files and cache files, read-only, to the apps that open them:
 * content://&lt;package&gt;.files/files/&lt;path&gt; and .../cache/&lt;path&gt;.
 */
public final class FilesProvider extends ContentProvider {

    /** A content URI for a file under the files or cache directory, else null. */
    static Uri uriFor(Context context, File file) {
        try {
            // Canonical paths resolve "..", "." and symbolic links, so the prefix test compares
            // real locations.
            String path = file.getCanonicalPath();
            for (String root : new String[] {"files", "cache"}) {
                // The separator is appended so that a sibling such as a directory named files2
                // does not match the files root, and the root itself gets no URI.
                String base = root(context, root).getCanonicalPath() + File.separator;
                if (path.startsWith(base)) {
                    return new Uri.Builder().scheme("content")
                            .authority(context.getPackageName() + ".files")
                            .appendPath(root)
                            .appendEncodedPath(Uri.encode(path.substring(base.length()), "/"))
                            .build();
                }
            }
        } catch (IOException e) {
            // An unresolvable path is not served.
        }
        return null;
    }

    /** The MIME type by extension, application/octet-stream when unknown. */
    static String typeOf(Context context, File file) {
        // The type is guessed from the file name alone, and the file's contents are never read.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type != null ? type : "application/octet-stream";
    }

    private static File root(Context context, String name) {
        // Any name other than "files" maps to the cache directory; callers pass only these two
        // names.
        return "files".equals(name) ? context.getFilesDir() : context.getCacheDir();
    }

    /** The file a URI names; only paths that stay under their root are served. */
    private File file(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        // The URI needs the root segment plus at least one more, so a bare /files or /cache is
        // refused.
        if (segments.size() >= 2 && ("files".equals(segments.get(0)) || "cache".equals(segments.get(0)))) {
            File root = root(getContext(), segments.get(0));
            // The decoded segments are rejoined under the root; segments such as ".." are caught
            // by the canonical check below.
            File file = new File(root, String.join(File.separator, segments.subList(1, segments.size())));
            try {
                // The same canonical prefix rule as in uriFor, so any path that resolves outside
                // the root is refused.
                if (file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) return file;
            } catch (IOException e) {
                // Falls through to the refusal.
            }
        }
        throw new FileNotFoundException("not served: " + uri);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "w", "rw" and "rwt" all throw.
        if (!"r".equals(mode)) throw new SecurityException("read-only: " + uri);
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        try {
            return typeOf(getContext(), file(uri));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        File file;
        try {
            file = file(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(
                new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, 1);
        // One row with both columns is always returned, whatever projection was asked for.
        cursor.addRow(new Object[] {file.getName(), file.length()});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
