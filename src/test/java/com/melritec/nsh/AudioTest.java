/*
 * Robolectric tests for the audio ops sent as batch kind 6, checked through the AUDIO events the
 * engine recorder captures. Robolectric decodes no media, so WavExtractor reads the header of a
 * real WAV file, and wav() builds minimal mono 16-bit files at 8000 Hz. SoundPool and MediaPlayer
 * are steered through their Robolectric shadows. reports() turns each recorded event into a
 * key-to-value map, and kinds() narrows that to one id's event kinds in order.
 */
package com.melritec.nsh;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioTest.WavExtractor.class)
public class AudioTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Robolectric decodes nothing: this extractor reads the header of a 16-bit PCM WAV file. */
    @Implements(MediaExtractor.class)
    public static class WavExtractor extends ShadowMediaExtractor {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            ByteBuffer wav;
            try {
                wav = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN);
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
            // Only a file of at least 44 bytes whose first four bytes match what wav() writes gets
            // a track. Anything else, such as the "text.txt" bytes, gets no track, and the test
            // expects a decode error for it.
            if (wav.capacity() >= 44 && wav.getInt(0) == 0x46464952) {
                int channels = wav.getShort(22);
                int rate = wav.getInt(24);
                MediaFormat format = MediaFormat.createAudioFormat("audio/raw", rate, channels);
                // Duration in microseconds is data size divided by bytes per second. For wav(500),
                // 8000 bytes / (8000 * 1 * 2) gives 500000 µs, reported as durationMs 500.
                format.setLong(MediaFormat.KEY_DURATION, wav.getInt(40) * 1_000_000L / (rate * channels * 2));
                // The track is registered with empty sample bytes; the tests need only its format
                // and duration.
                addTrack(DataSource.toDataSource(path), format, new byte[0]);
            }
            super.setDataSource(path);
        }
    }

    private static byte[] wav(int milliseconds) {
        int rate = 8000;
        // The size is 16-bit mono bytes: 500 ms gives 8000 * 2 * 500 / 1000 = 8000 bytes.
        int size = rate * 2 * milliseconds / 1000;
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // Writes a 44-byte header: 36 + size as the chunk length, then PCM format 1, 1 channel,
        // the rate, rate*2 bytes per second, block size 2, 16 bits, and the data size.
        wav.putInt(0x46464952).putInt(36 + size).putInt(0x45564157).putInt(0x20746d66).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2)
                .putShort((short) 16).putInt(0x61746164).putInt(size);
        return wav.array();
    }

    /** The audio events so far, each as its keys and values. */
    private static List<Map<String, Object>> reports() {
        List<Map<String, Object>> reports = new ArrayList<>();
        for (Object[] call : Engine.eventMaps(Native.AUDIO)) {
            Map<String, Object> report = new LinkedHashMap<>();
            // Index 4 of each recorded call holds the keys and index 5 the values, in matching
            // order.
            for (int i = 0; i < ((String[]) call[4]).length; i++) report.put(((String[]) call[4])[i], ((Object[]) call[5])[i]);
            reports.add(report);
        }
        return reports;
    }

    /**
     * Ids come back as Double, so callers pass 1.0; an Integer 1 would never equal them, and the
     * filter would match nothing.
     */
    private static List<Object> kinds(double id) {
        return reports().stream().filter(r -> r.get("id").equals(id)).map(r -> r.get("kind")).toList();
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // Reads private fields such as the mounter's audio object and its SoundPool, which the
        // tests drive through the shadow.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void soundEffectsLoadPlayAndFail() throws Exception {
        NshView view = Engine.view();
        new Engine.Batch().op(6, 0, 1, wav(500), "click.wav", 1000).submit(view);
        SoundPool pool = (SoundPool) field(field(view.mounter(), "audio"), "pool");
        File[] pending = new File(view.getContext().getCacheDir(), "nsh-audio").listFiles();
        assertEquals(1, pending.length);
        // The loaded report appears only after the shadow confirms the pool loaded the temp file
        // in nsh-audio. The file is then deleted.
        shadowOf(pool).notifyPathLoaded(pending[0].getPath(), true);
        assertEquals(Map.of("id", 1.0, "kind", "loaded", "durationMs", 500.0, "bytes", 8000.0, "truncated", false),
                reports().get(0));
        assertTrue(kinds(1.0).size() == 1 && !pending[0].exists());

        new Engine.Batch().op(6, 2, 1, 1f, 1f).submit(view);
        assertTrue(shadowOf(pool).wasPathPlayed(pending[0].getPath()));

        // The 3000 ms clip is cut at the op's 1000 limit: 1000 ms at 8000 samples of 2 bytes is
        // 16000 bytes, flagged as truncated. The two ops on id 1 add no report, so reports 1 to 3
        // belong to ids 2, 3 and 4.
        new Engine.Batch().op(6, 3, 1).op(6, 4, 1).op(6, 0, 2, wav(3000), "long.wav", 1000)
                .op(6, 0, 3, "no sound".getBytes(), "text.txt", 1000).op(6, 1, 4).submit(view);
        assertEquals(Map.of("id", 2.0, "kind", "loaded", "durationMs", 1000.0, "bytes", 16000.0, "truncated", true),
                reports().get(1));
        assertEquals("decode", reports().get(2).get("error"));
        assertEquals("not-supported", reports().get(3).get("error"));
    }

    @Test
    public void musicPlayersFollowTheirTrack() throws Exception {
        NshView view = Engine.view();
        File bundle = folder.newFile("bundle.js");
        // The path is never written to disk. The shadow only needs MediaInfo registered for it,
        // and asset:/song.mp3 resolves beside the loaded bundle's folder.
        File song = new File(folder.getRoot(), "assets/song.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        view.loadBundleFile(bundle);
        new Engine.Batch().op(6, 5, 1, "asset:/song.mp3", 1f, 1f, 0).op(6, 6, 1).submit(view);
        assertEquals(Map.of("id", 1.0, "kind", "load", "durationMs", 1000.0), reports().get(0));
        new Engine.Batch().op(6, 7, 1).submit(view);
        // Advancing the main looper by 300 ms lets the player emit a progress report while it
        // plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        new Engine.Batch().op(6, 8, 1).op(6, 9, 1, 700).submit(view);
        assertEquals(List.of("load", "playing", "progress", "paused", "progress"), kinds(1.0));
        // The last report, produced after the op carrying 700, carries positionMs 700.
        assertEquals(700.0, reports().get(reports().size() - 1).get("positionMs"));
        new Engine.Batch().op(6, 7, 1).submit(view);
        // A full second past the 1000 ms track lets it run out, so the last kind is ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<Object> kinds = kinds(1.0);
        assertEquals("ended", kinds.get(kinds.size() - 1));
        new Engine.Batch().op(6, 11, 1).op(6, 5, 2, "asset:/none.mp3", 1f, 1f, 0).op(6, 6, 2).submit(view);
        // none.mp3 has no registered MediaInfo, so player 2 reports only failed.
        assertEquals(List.of("failed"), kinds(2.0));
    }

    @Test
    public void assetSourcesResolveThroughTheDevServerAndTheApk() throws Exception {
        NshView view = Engine.view();
        view.connectDevServer("ws://127.0.0.1:8081/dev");
        // With a dev server connected, asset:/ paths resolve to the server's http origin plus
        // /assets/, and MediaInfo is registered for that URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(view.getContext(),
                Uri.parse("http://127.0.0.1:8081/assets/song.mp3")), new ShadowMediaPlayer.MediaInfo(2000, 0));
        new Engine.Batch().op(6, 5, 1, "asset:/song.mp3", 1f, 1f, 0).op(6, 6, 1).submit(view);
        assertEquals(List.of("load"), kinds(1.0));

        // A compressed APK asset plays from a copy in the cache.
        File cached = new File(view.getContext().getCacheDir(), "nsh-media/song.bin");
        // After switching to the APK bundle, the asset is expected as a copy named
        // nsh-media/song.bin in the cache.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        view.loadAssetBundle("app");
        new Engine.Batch().op(6, 5, 2, "asset:/song.bin", 1f, 1f, 0).op(6, 6, 2).submit(view);
        assertEquals(List.of("load"), kinds(2.0));
        // The copied file's contents prove the bytes came from the APK asset rather than from an
        // empty placeholder.
        assertTrue(new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8).startsWith("song song"));
    }
}
