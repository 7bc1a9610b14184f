package com.melritec.nsh;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NshViewConfigTest {

    @Test
    public void engineConfigurationReachesTheEngine() {
        NshView view = Engine.view();
        long engine = view.handle;
        assertTrue(view.setGrantedCapabilities("{\"camera\":true}"));
        assertArrayEquals(new Object[] {"setGranted", engine, "{\"camera\":true}"}, Engine.last("setGranted"));
        view.setLimits(1, 2, 3, 4, 5);
        assertArrayEquals(new Object[] {"setLimits", engine, 1, 2, 3, 4, 5}, Engine.last("setLimits"));
        view.setStorageDirectory(new File("/data/store"));
        assertEquals("/data/store", Engine.last("setStorage")[2]);

        NshCacheOptions options = new NshCacheOptions();
        options.location = 2;
        options.directory = new File("/data/cache");
        options.images = 300;
        options.imagesMaxMegabytes = 64;
        view.setCacheOptions(options);
        assertArrayEquals(new Object[] {"setCache", engine, 2, "/data/cache", 300, 64}, Engine.last("setCache"));

        view.setThemeOverrides("{\"accent\":\"#ff0000\"}");
        IllegalArgumentException theme = assertThrows(IllegalArgumentException.class,
                () -> view.setThemeOverrides("[1"));
        assertTrue(theme.getMessage().length() > 0);

        view.registerFont(new byte[] {0, 1, 0, 0, 9, 9});
        assertThrows(IllegalArgumentException.class, () -> view.registerFont("not a font".getBytes()));
    }

    @Test
    public void localeAndFontScaleRepublishTheEnvironment() {
        NshView view = Engine.view();
        view.setLocale(Locale.forLanguageTag("fr-CA"));
        Object[] environment = Engine.last("environment");
        assertEquals("fr-CA", environment[4]);
        assertTrue(((String) environment[6]).startsWith("fr-CA,"));

        view.setFontScale(1.5f);
        assertEquals(1.5f, ((float[]) Engine.last("environment")[2])[6], 0f);
        // A non-positive scale falls back to the configuration's.
        view.setFontScale(0f);
        assertEquals(1f, ((float[]) Engine.last("environment")[2])[6], 0f);
    }

    @Test
    public void reportedErrorsReachTheListenerOnTheMainThread() throws Exception {
        NshView view = Engine.view();
        List<String> heard = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        view.setErrorListener(message -> {
            heard.add(message);
            threads.add(Thread.currentThread());
        });
        Thread worker = new Thread(() -> view.reportError("engine failed"));
        worker.start();
        worker.join();
        assertTrue(heard.isEmpty());
        Engine.idle();
        assertEquals(List.of("engine failed"), heard);
        assertEquals(view.getContext().getMainLooper().getThread(), threads.get(0));
    }
}
