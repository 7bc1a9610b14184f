/*
 * Covers each way NshView gets a program to the engine: a bundle file on disk with the files
 * beside it, a bundle from the APK's assets, a native app, a signed package and a dev server URL.
 * Each way is checked by the arguments of the recorded load or run call and by what readAsset
 * returns afterwards. Failed loads return false and report through the error listener without any
 * load call. The dev server test also covers the status and error overlays the view adds over its
 * content.
 */
package com.melritec.nsh;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoadingTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Parent directories are created first, so nested paths such as app/assets/img.png can be
     * written in one call.
     */
    private File file(String path, String text) throws IOException {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Null stays null, so a missing asset fails the equality check instead of throwing.
     */
    private static String text(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The list fills as the view reports errors; tests run Engine.idle() before counting it.
     */
    private static List<String> errors(NshView view) {
        List<String> errors = new ArrayList<>();
        view.setErrorListener(errors::add);
        return errors;
    }

    @Test
    public void loadsABundleFileWithItsCompanionsAndAssets() throws Exception {
        NshView view = Engine.view();
        File bundle = file("app/bundle.js", "main()");
        file("app/bundle.js.map", "{\"map\":1}");
        file("app/app.json", "{\"name\":\"a\"}");
        file("app/assets/img.png", "png bytes");
        assertTrue(view.loadBundleFile(bundle));
        // Index 2 carries the bundle's bytes, index 4 the text of bundle.js.map and index 6 the
        // text of app.json, all taken from beside the bundle file. Index 5 stays null here, while
        // the APK bundle in a later test fills it.
        Object[] load = Engine.last("load");
        assertEquals("main()", text((byte[]) load[2]));
        assertEquals(false, load[3]);
        assertEquals("{\"map\":1}", load[4]);
        assertNull(load[5]);
        assertEquals("{\"name\":\"a\"}", load[6]);
        // The assets folder beside the bundle becomes the asset:/ root, so asset:/img.png reads
        // app/assets/img.png.
        assertEquals("png bytes", text(view.readAsset("asset:/img.png")));
    }

    @Test
    public void refusesBytecodeFilesAndUnreadableBundles() {
        NshView view = Engine.view();
        List<String> errors = errors(view);
        // The .nshc file is refused by its name alone: it does not exist, yet its error mentions
        // bytecode rather than reading. missing.js fails at reading.
        assertFalse(view.loadBundleFile(new File(folder.getRoot(), "bundle.nshc")));
        assertFalse(view.loadBundleFile(new File(folder.getRoot(), "missing.js")));
        Engine.idle();
        assertEquals(2, errors.size());
        assertTrue(errors.get(0).contains("bytecode"));
        assertTrue(errors.get(1).startsWith("cannot read bundle "));
        assertTrue(Engine.calls("load").isEmpty());
    }

    @Test
    public void loadsAnAssetBundleFromTheApk() {
        NshView view = Engine.view();
        // Index 3 is true for this APK bundle and false for the .js file in the first test.
        assertTrue(view.loadAssetBundle("app"));
        Object[] load = Engine.last("load");
        assertEquals("app bytecode\n", text((byte[]) load[2]));
        assertEquals(true, load[3]);
        assertEquals("{\"net\":true}", load[5]);
        assertEquals("{\"name\":\"app\"}", load[6]);
        assertEquals("asset x", text(view.readAsset("asset:/x.txt")));

        List<String> errors = errors(view);
        // A name with no matching asset folder fails and reports exactly one error.
        assertFalse(view.loadAssetBundle("none"));
        Engine.idle();
        assertEquals(1, errors.size());
    }

    @Test
    public void runsTheNativeAppWithItsApkAssets() {
        NshView view = Engine.view();
        view.runRustApp("app");
        // No bundle is loaded here, yet asset:/ still resolves against the APK's app folder, as
        // the x.txt read shows.
        assertEquals(view.handle, Engine.last("runRust")[1]);
        assertEquals("asset x", text(view.readAsset("asset:/x.txt")));
    }

    @Test
    public void runsASignedPackageOnceThroughTheTrustStore() throws Exception {
        NshView view = Engine.view();
        File trust = folder.newFolder("trust");
        // The constructor throws IOException when the package file does not exist.
        assertThrows(IOException.class, () -> new NshPackage(trust, new File(trust, "none.nshpkg")));
        NshPackage pkg = new NshPackage(trust, file("app.nshpkg", "signed"), "com.example");
        // Inside the constructor the trust store is opened, with the extra argument passed as a
        // one-element String array at index 3, and then destroyed through the same handle at index
        // 1.
        Object[] open = Engine.last("trustOpenPackage");
        assertArrayEquals(new String[] {"com.example"}, (String[]) open[3]);
        assertEquals(open[1], Engine.last("trustDestroy")[1]);
        view.runPackage(pkg);
        // runPackage receives a nonzero handle, and take() then yields 0, so the package cannot be
        // handed over a second time.
        assertTrue((long) Engine.last("runPackage")[2] != 0);
        assertEquals(0L, pkg.take());

        file("unpacked/assets/y.txt", "from package");
        // usePackageAssets points asset:/ at an unpacked folder on disk.
        view.usePackageAssets(new File(folder.getRoot(), "unpacked/assets").getPath());
        assertEquals("from package", text(view.readAsset("asset:/y.txt")));
    }

    @Test
    public void devServerServesAssetsAndShowsStatusAndErrors() throws Exception {
        // Port 0 lets the system choose a free port. The handler echoes the requested path, so the
        // body shows exactly which URL the view fetched.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/assets/", exchange -> {
            byte[] body = ("served " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            NshView view = Engine.view();
            String url = "ws://127.0.0.1:" + server.getAddress().getPort() + "/dev";
            assertTrue(view.connectDevServer(url));
            assertEquals(url, Engine.last("connectDevServer")[2]);
            assertEquals("served /assets/img/a.png", text(view.readAsset("asset:/img/a.png")));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }

        // The overlay checks use a fresh view; children counts its existing content, so the
        // overlay is found at that index.
        NshView view = Engine.view();
        int children = view.getChildCount();
        view.devStatus("Reloading");
        Engine.idle();
        assertEquals("Reloading", ((TextView) view.getChildAt(children)).getText().toString());
        view.devStatus(null);
        Engine.idle();
        assertEquals(children, view.getChildCount());

        // The error overlay is a frame: its second child copies the message, and tapping the text
        // inside its first child removes the overlay.
        view.devError("TypeError: x", "at main.js:1", true);
        Engine.idle();
        ViewGroup frame = (ViewGroup) view.getChildAt(children);
        TextView copy = (TextView) frame.getChildAt(1);
        copy.performClick();
        assertEquals("Copied", copy.getText().toString());
        ClipboardManager clipboard = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied clip joins the message and the stack with one blank line between them.
        assertEquals("TypeError: x\n\nat main.js:1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        View text = ((ViewGroup) frame.getChildAt(0)).getChildAt(0);
        assertTrue(text.performClick());
        Engine.idle();
        assertEquals(children, view.getChildCount());
        // Once the overlay is gone, the mounter's root is again the first child.
        assertSame(view.mounter().root, view.getChildAt(0));
    }
}
