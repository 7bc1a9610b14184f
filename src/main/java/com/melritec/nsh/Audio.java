/*
 * Runs short sound effects and streamed music, driven by commands packed into a ByteBuffer whose
 * strings and byte arrays come from a handles array by index. Effects are written to a cache file,
 * probed with MediaExtractor for duration and format, then handed to one lazily built SoundPool,
 * whose load-complete callback deletes the file and reports the result. Each music id maps to a
 * Player that wraps one MediaPlayer, prepares asynchronously, queues play and seek until prepared,
 * posts progress on a main-looper ticker and holds audio focus while playing. Results go out
 * through report() as event maps, and release() tears everything down.
 */
package com.melritec.nsh;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Sound effects and music.
 *
 * <p>Short effects are loaded from their bytes into a {@link SoundPool}, up to 32 voices at a
 * time; music streams through one {@link MediaPlayer} per player. Every outcome goes back to the
 * mounter as an event map.
 */
final class Audio {

    private static final String TAG = "nsh";
    /** 32 effects at once. */
    private static final int MAX_VOICES = 32;
    /**
     * Interval between progress events while a player is playing, four per second.
     */
    private static final long PROGRESS_MS = 250;

    /**
     * Command codes, read as the first int of each command; the fields after each code are read in
     * the order command() consumes them.
     */
    private static final int CMD_LOAD_BYTES = 0;
    private static final int CMD_LOAD_STREAMED = 1;
    private static final int CMD_PLAY = 2;
    private static final int CMD_STOP = 3;
    private static final int CMD_UNLOAD = 4;
    private static final int CMD_PLAYER_CREATE = 5;
    private static final int CMD_PLAYER_PREPARE = 6;
    private static final int CMD_PLAYER_PLAY = 7;
    private static final int CMD_PLAYER_PAUSE = 8;
    private static final int CMD_PLAYER_SEEK = 9;
    private static final int CMD_PLAYER_SET = 10;
    private static final int CMD_PLAYER_DISPOSE = 11;

    private final Mounter mounter;
    /**
     * Main-looper handler that runs the progress ticker.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private SoundPool pool;
    /**
     * Sounds by caller id; byPool holds the same objects by SoundPool sample id so the
     * load-complete callback can find them, and has an entry only while a sound sits in the pool.
     */
    private final SparseArray<Sound> sounds = new SparseArray<>();
    private final SparseArray<Sound> byPool = new SparseArray<>();
    /**
     * Players by caller id, each created by CMD_PLAYER_CREATE and removed by dispose or release().
     */
    private final SparseArray<Player> players = new SparseArray<>();

    Audio(Mounter mounter) {
        this.mounter = mounter;
    }

    /**
     * The buffer must be positioned at a command; Java evaluates call arguments left to right, so
     * a byte load reads id, data handle index, source handle index and maxMs in that order, and an
     * unknown code reads nothing more.
     */
    void command(ByteBuffer cmd, Object[] handles) {
        switch (cmd.getInt()) {
            case CMD_LOAD_BYTES:
                load(cmd.getInt(), (byte[]) handles[cmd.getInt()], (String) handles[cmd.getInt()], cmd.getInt());
                break;
            case CMD_LOAD_STREAMED:
                // A streamed load still consumes its id, so the buffer stays aligned, and answers
                // with a failure event.
                failed(cmd.getInt(), "not-supported", "sounds are loaded from their bytes here");
                break;
            case CMD_PLAY:
                play(cmd.getInt(), cmd.getFloat(), cmd.getFloat());
                break;
            case CMD_STOP:
                stop(cmd.getInt());
                break;
            case CMD_UNLOAD:
                unload(cmd.getInt());
                break;
            case CMD_PLAYER_CREATE: {
                int id = cmd.getInt();
                String src = (String) handles[cmd.getInt()];
                float volume = cmd.getFloat();
                float rate = cmd.getFloat();
                boolean looping = cmd.getInt() != 0;
                // Creating over a live id closes the old player first, releasing its MediaPlayer
                // and focus; the new one opens no source until prepare or play.
                Player old = players.get(id);
                if (old != null) old.close();
                players.put(id, new Player(id, src, volume, rate, looping));
                break;
            }
            case CMD_PLAYER_PREPARE: {
                Player player = players.get(cmd.getInt());
                if (player != null) player.preload();
                break;
            }
            case CMD_PLAYER_PLAY: {
                Player player = players.get(cmd.getInt());
                if (player != null) player.resume();
                break;
            }
            case CMD_PLAYER_PAUSE: {
                Player player = players.get(cmd.getInt());
                if (player != null) player.pause();
                break;
            }
            case CMD_PLAYER_SEEK: {
                int id = cmd.getInt();
                int pos = cmd.getInt();
                Player player = players.get(id);
                if (player != null) player.seek(pos);
                break;
            }
            case CMD_PLAYER_SET: {
                int id = cmd.getInt();
                float volume = cmd.getFloat();
                float rate = cmd.getFloat();
                boolean looping = cmd.getInt() != 0;
                Player player = players.get(id);
                if (player != null) player.set(volume, rate, looping);
                break;
            }
            case CMD_PLAYER_DISPOSE: {
                int id = cmd.getInt();
                Player player = players.get(id);
                if (player != null) {
                    // Removed from the map before closing, so the id is free even if closing logs
                    // an error.
                    players.remove(id);
                    player.close();
                }
                break;
            }
        }
    }

    /** Close and forget everything - players and pooled sounds. */
    void release() {
        // Players close first, then any cache files still waiting on the pool are deleted before
        // the pool itself goes.
        for (int i = 0; i < players.size(); i++) {
            players.valueAt(i).close();
        }
        players.clear();
        for (int i = 0; i < byPool.size(); i++) {
            deleteFile(byPool.valueAt(i));
        }
        sounds.clear();
        byPool.clear();
        if (pool != null) {
            pool.release();
            pool = null;
        }
    }

    /** Sends an event map: id, kind, then the given key/value pairs, numbers as doubles. */
    private void report(int id, String kind, Object... extra) {
        // Two fixed slots plus one per key/value pair; for example report(5, "loaded",
        // "durationMs", 1200L, "bytes", 882000L, "truncated", true) gives five keys, with 1200L
        // sent as 1200.0 and the boolean unchanged.
        String[] keys = new String[extra.length / 2 + 2];
        Object[] vals = new Object[keys.length];
        keys[0] = "id";
        vals[0] = (double) id;
        keys[1] = "kind";
        vals[1] = kind;
        for (int i = 0; i < extra.length; i += 2) {
            keys[i / 2 + 2] = (String) extra[i];
            Object v = extra[i + 1];
            vals[i / 2 + 2] = v instanceof Number ? ((Number) v).doubleValue() : v;
        }
        mounter.eventMap(1, Native.AUDIO, keys, vals);
    }

    private void failed(int id, String error, String message) {
        // A null message, such as from an exception without one, is sent as an empty string.
        report(id, "failed", "error", error, "message", message == null ? "" : message);
    }

    /** The shared effect pool, made on the first sound loaded. */
    private SoundPool pool() {
        // Built once, with the load-complete listener attached once, so every later load reports
        // through loaded().
        if (pool == null) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            pool = new SoundPool.Builder().setMaxStreams(MAX_VOICES).setAudioAttributes(attrs).build();
            pool.setOnLoadCompleteListener(this::loaded);
        }
        return pool;
    }

    private static void deleteFile(Sound sound) {
        if (sound.file != null) {
            // Clearing the reference makes a second call a no-op, which matters because both
            // loaded() and unload() may reach the same sound.
            sound.file.delete();
            sound.file = null;
        }
    }

    /**
     * Any earlier sound under this id is unloaded first, so a reload stops its voices and frees
     * its pool sample.
     */
    private void load(int id, byte[] data, String source, int maxMs) {
        unload(id);
        File dir = new File(mounter.context.getCacheDir(), "nsh-audio");
        File file = null;
        try {
            dir.mkdirs();
            // A unique file per load in a cache subfolder, since SoundPool loads from a path and
            // several loads may be in flight.
            file = File.createTempFile("sound", ".bin", dir);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }

            // Defaults used when the track format omits sample rate or channel count.
            boolean decodable = false;
            long durMs = 0;
            int rate = 44100;
            int channels = 2;
            MediaExtractor ex = new MediaExtractor();
            try {
                ex.setDataSource(file.getPath());
                // Only the first track whose MIME type starts with audio/ is read.
                for (int i = 0; i < ex.getTrackCount(); i++) {
                    MediaFormat fmt = ex.getTrackFormat(i);
                    String mime = fmt.getString(MediaFormat.KEY_MIME);
                    if (mime != null && mime.startsWith("audio/")) {
                        decodable = true;
                        // The format gives duration in microseconds, so dividing by 1000 yields
                        // milliseconds.
                        durMs = fmt.containsKey(MediaFormat.KEY_DURATION)
                                ? fmt.getLong(MediaFormat.KEY_DURATION) / 1000 : 0;
                        if (fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                            rate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        }
                        if (fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                            channels = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        }
                        break;
                    }
                }
            } finally {
                ex.release();
            }

            if (!decodable) {
                file.delete();
                failed(id, "decode", "not audio the platform decodes: " + source);
                return;
            }

            // With maxMs 5000 and a decoded length of 8000 ms, trimmed is true and the reported
            // duration becomes 5000.
            boolean trimmed = durMs > maxMs;
            durMs = Math.min(durMs, maxMs);
            Sound sound = new Sound(id);
            sound.durationMs = durMs;
            // For 5000 ms at 44100 Hz in stereo: 5000 * 44100 / 1000 = 220500 frames, times 2
            // channels times 2 bytes = 882000; multiplying before dividing keeps the millisecond
            // precision, in long arithmetic.
            sound.bytes = durMs * rate / 1000 * channels * 2; // what it decodes to, 16-bit PCM
            if (trimmed) {
                // Longer than allowed: only the length is reported, and nothing is played.
                file.delete();
                // The trimmed sound stays registered with loaded false and poolId 0, so play
                // ignores it while stop and unload still find it.
                sounds.put(id, sound);
                report(id, "loaded", "durationMs", sound.durationMs, "bytes", sound.bytes, "truncated", true);
                return;
            }
            sound.file = file;
            // SoundPool returns 0 when it cannot start the load; otherwise decoding finishes later
            // in loaded(), so the file must outlive this call.
            sound.poolId = pool().load(file.getPath(), 1);
            if (sound.poolId == 0) {
                deleteFile(sound);
                failed(id, "decode", "the sound did not load");
                return;
            }
            // Registered only on success; the loaded event itself is sent from loaded().
            sounds.put(id, sound);
            byPool.put(sound.poolId, sound);
        } catch (IOException | RuntimeException e) {
            // The sound was never registered on this path, so only the file needs cleaning up.
            if (file != null) file.delete();
            Log.w(TAG, "sound " + id + " did not load", e);
            failed(id, "decode", e.getMessage());
        }
    }

    /**
     * A sample id missing from byPool belongs to a sound unloaded while decoding, and is ignored;
     * status 0 means success, and the file is no longer needed either way.
     */
    private void loaded(SoundPool soundPool, int poolId, int status) {
        Sound sound = byPool.get(poolId);
        if (sound == null) return;
        deleteFile(sound);
        if (status != 0) {
            byPool.remove(poolId);
            sounds.remove(sound.id);
            soundPool.unload(poolId);
            failed(sound.id, "decode", "the sound did not decode (" + status + ")");
            return;
        }
        sound.loaded = true;
        report(sound.id, "loaded", "durationMs", sound.durationMs, "bytes", sound.bytes, "truncated", false);
    }

    private void play(int id, float volume, float rate) {
        Sound sound = sounds.get(id);
        if (sound == null || !sound.loaded || pool == null) return; // still loading: nothing plays
        // Volume is clamped to 0..1 for both channels, and rate to 0.5..2, so 3.0 plays at 2.0.
        float v = Math.max(0f, Math.min(1f, volume));
        float r = Math.max(0.5f, Math.min(2f, rate)); // the rate range SoundPool takes
        // Priority 1 and a loop count of 0, so each effect plays once.
        int stream = pool.play(sound.poolId, v, v, 1, 0, r);
        if (stream == 0) return; // no voice was started
        sound.streams.add(stream);
        // Only the newest voices are kept for a later stop().
        while (sound.streams.size() > MAX_VOICES) sound.streams.remove(0);
    }

    private void stop(int id) {
        Sound sound = sounds.get(id);
        if (sound == null || pool == null) return;
        for (int stream : sound.streams) pool.stop(stream);
        sound.streams.clear();
    }

    private void unload(int id) {
        Sound sound = sounds.get(id);
        if (sound == null) return;
        // Stop live voices before unloading.
        stop(id);
        sounds.remove(id);
        deleteFile(sound);
        // A poolId of 0 marks a sound never given to the pool, as with a trimmed one.
        if (sound.poolId != 0) {
            byPool.remove(sound.poolId);
            if (pool != null) pool.unload(sound.poolId);
        }
    }

    private static final class Sound {
        final int id;
        int poolId;
        File file;               // the bytes, alive only while the platform is decoding them
        boolean loaded;          // the pool finished decoding it
        long durationMs;         // what the decoder says, or the limit it was cut down to
        long bytes;              // the decoded PCM it stands for
        final ArrayList<Integer> streams = new ArrayList<>(); // live voices for a later stop()

        Sound(int id) {
            this.id = id;
        }
    }

    /** One streamed music track on a MediaPlayer. */
    private final class Player {
        final int id;
        final String src;
        float volume;
        float rate;
        boolean looped;

        MediaPlayer mp;          // alive while the source is held open
        boolean prepared;        // prepareAsync() finished, so every control call is safe
        boolean playing;         // the ticker is running
        boolean wantsPlay;       // outstanding play() whose start waits on prepare
        boolean atEnd;           // finished without looping (the position is the end, not 0)
        boolean failed;
        boolean hasFocus;
        boolean pausedByFocus;   // paused by a transient focus loss, so a regain resumes it
        int pendingSeek = -1;    // seek() before prepare lands, served first thing after
        AudioFocusRequest focusRequest;

        Player(int id, String src, float volume, float rate, boolean looped) {
            this.id = id;
            this.src = src;
            this.volume = volume;
            this.rate = rate;
            this.looped = looped;
        }

        /**
         * Used only to choose the error kind a failure reports.
         */
        boolean http() {
            return src.startsWith("http://") || src.startsWith("https://");
        }

        /**
         * Returns -1 before prepare, on an illegal state, or when the platform itself has no
         * length, as for many live streams.
         */
        int duration() {
            try {
                return mp != null && prepared ? mp.getDuration() : -1;
            } catch (IllegalStateException e) {
                return -1;
            }
        }

        /** The one position event: time now, and length whenever the platform knows one. */
        void progress() {
            // Callers check mp first; an illegal player state skips this event instead of failing
            // the player.
            int pos;
            try {
                pos = mp.getCurrentPosition();
            } catch (IllegalStateException e) {
                return;
            }
            int dur = duration();
            if (dur >= 0) report(id, "progress", "positionMs", pos, "durationMs", dur);
            else report(id, "progress", "positionMs", pos);
        }

        void fail(String message) {
            // Reports at most once per failure and stays silent once closed; the ticker, player
            // and focus are all let go before the event goes out.
            if (failed || closed) return;
            failed = true;
            wantsPlay = false;
            playing = false;
            handler.removeCallbacks(ticker);
            releasePlayer();
            abandonFocus();
            // HTTP sources report a network error, all others a decode error.
            failed(id, http() ? "network" : "decode", message);
        }

        /**
         * Reposts itself every PROGRESS_MS while playing; pause, close, fail and completion stop
         * it by clearing playing or removing the callback.
         */
        private final Runnable ticker = new Runnable() {
            @Override
            public void run() {
                if (closed || !playing || mp == null) return;
                progress();
                handler.postDelayed(this, PROGRESS_MS);
            }
        };

        /** Let the media player go, with its listeners detached first. */
        void releasePlayer() {
            // mp is nulled before release so that any callback still arriving from the old player
            // fails its p == mp check.
            prepared = false;
            if (mp != null) {
                MediaPlayer old = mp;
                mp = null;
                try {
                    old.setOnPreparedListener(null);
                    old.setOnCompletionListener(null);
                    old.setOnErrorListener(null);
                    old.setOnInfoListener(null);
                    old.setOnSeekCompleteListener(null);
                    old.release();
                } catch (RuntimeException e) {
                    Log.w(TAG, "player " + id + " did not release", e);
                }
            }
        }

        /**
         * Opens the source lazily and at most once per MediaPlayer; a failed or closed player
         * opens nothing until resume() clears failed.
         */
        void ensure() {
            if (mp != null || failed || closed) return;
            MediaPlayer player = new MediaPlayer();
            mp = player;
            atEnd = false; // a fresh source starts from the top
            player.setAudioAttributes(attributes());
            // Volume and looping are applied before any start, and a pending seek is served before
            // start so playback begins at the requested place.
            player.setOnPreparedListener(p -> {
                if (p != mp) return;
                prepared = true;
                apply();
                int dur = duration();
                if (dur >= 0) report(id, "load", "durationMs", dur);
                else report(id, "load");
                if (pendingSeek >= 0) {
                    int pos = pendingSeek;
                    pendingSeek = -1;
                    seek(pos);
                }
                if (wantsPlay) start();
            });
            player.setOnCompletionListener(p -> {
                // Marks the end so the next start() rewinds to 0.
                if (p != mp || looped) return; // a looping track never ends
                playing = false;
                atEnd = true;
                handler.removeCallbacks(ticker);
                int dur = duration();
                // A last progress event at full length so the position reads the end rather than
                // wherever the ticker last saw it.
                if (dur >= 0) report(id, "progress", "positionMs", dur, "durationMs", dur);
                report(id, "ended");
                abandonFocus();
            });
            player.setOnSeekCompleteListener(p -> {
                if (p == mp && prepared) progress();
            });
            // Buffering start and end go out as buffer events.
            player.setOnInfoListener((p, what, extra) -> {
                if (p == mp && (what == MediaPlayer.MEDIA_INFO_BUFFERING_START
                        || what == MediaPlayer.MEDIA_INFO_BUFFERING_END)) {
                    report(id, "buffer", "buffering", what == MediaPlayer.MEDIA_INFO_BUFFERING_START);
                }
                // Returning false leaves the info event unhandled, so other info codes pass
                // untouched.
                return false;
            });
            player.setOnErrorListener((p, what, extra) -> {
                if (p == mp) fail("media error " + what + " (" + extra + ")");
                return true; // handled: no completion callback follows
            });
            try {
                // The source is set through the mounter's host; errors thrown while setting it or
                // starting the prepare end in fail().
                mounter.host.setMediaSource(player, src);
                player.prepareAsync();
            } catch (IOException | RuntimeException e) {
                fail(String.valueOf(e.getMessage()));
            }
        }

        /**
         * Only volume and looping; rate is handled by applyRate() because it is applied only while
         * playing.
         */
        void apply() {
            if (mp == null || !prepared) return;
            try {
                mp.setVolume(volume, volume);
                mp.setLooping(looped);
            } catch (IllegalStateException e) {
                Log.w(TAG, "player " + id + " did not take its settings", e);
            }
        }

        /**
         * The last speed given to the platform, so a return to 1 after 1.5 is still sent.
         */
        float appliedRate = 1f;

        /**
         * Rate set while paused or before prepare is only stored; start() applies it right after
         * mp.start().
         */
        void applyRate() {
            if (mp == null || !prepared || !playing) return;
            if (rate == 1f && appliedRate == 1f) return; // never left normal speed: params stay untouched
            try {
                mp.setPlaybackParams(new PlaybackParams().setSpeed(rate));
                appliedRate = rate;
            } catch (IllegalArgumentException | IllegalStateException e) {
                // A source that will not take a rate plays on at the old one.
                Log.w(TAG, "player " + id + " did not take its rate", e);
            }
        }

        /**
         * Needs a prepared, open player; otherwise the caller's wantsPlay makes the prepare
         * callback call this later.
         */
        void start() {
            if (mp == null || !prepared || closed) return;
            try {
                if (atEnd) { // the finished track starts again from the top
                    mp.seekTo(0);
                    atEnd = false;
                }
                wantsPlay = false;
                // Focus is requested before starting, and playback starts whether or not it was
                // granted.
                requestFocus();
                mp.start();
                playing = true;
            } catch (IllegalStateException e) {
                fail(String.valueOf(e.getMessage()));
                return;
            }
            applyRate();
            report(id, "playing");
            // Removing first keeps only one ticker queued, even when start() runs twice.
            handler.removeCallbacks(ticker);
            handler.postDelayed(ticker, PROGRESS_MS);
        }

        /**
         * Opens and prepares the source without playing, so a later play can start at once.
         */
        void preload() {
            ensure();
        }

        /** play(): resumes from pause at the position you left, plays a finished track over. */
        void resume() {
            if (closed) return;
            if (failed) {
                failed = false; // play() after a failure tries again with a fresh player
                releasePlayer();
            }
            pausedByFocus = false;
            // Already playing: nothing changes; otherwise wantsPlay lets the prepare callback
            // start playback if preparation is still running.
            if (playing) return;
            wantsPlay = true;
            ensure();
            if (prepared) start();
        }

        /** pause(): keeps its place and gives up audio focus. */
        void pause() {
            pausedByFocus = false;
            pause(false);
        }

        void pause(boolean keepFocus) {
            // A play still waiting on prepare counts as running, so pausing it cancels the start
            // and still reports paused.
            boolean wasRunning = playing || wantsPlay;
            wantsPlay = false;
            if (playing && mp != null) {
                try {
                    mp.pause();
                } catch (IllegalStateException e) {
                    Log.w(TAG, "player " + id + " did not pause", e);
                }
            }
            playing = false;
            handler.removeCallbacks(ticker);
            // A transient focus loss passes true so the focus request stays registered and the
            // later gain can arrive.
            if (!keepFocus) abandonFocus();
            if (wasRunning) report(id, "paused");
        }

        /** seek() while paused moves the position and stays paused. */
        void seek(int positionMs) {
            // Before prepare the position is stored, clamped at 0, and a later seek replaces an
            // earlier one; the prepare callback serves it.
            if (mp == null || !prepared) {
                pendingSeek = Math.max(0, positionMs);
                return;
            }
            int max = duration();
            // With a 180000 ms track, 200000 becomes 180000 and -50 becomes 0; with no known
            // length only the lower bound applies.
            int pos = Math.max(0, max >= 0 ? Math.min(positionMs, max) : positionMs);
            try {
                mp.seekTo(pos, MediaPlayer.SEEK_CLOSEST);
                // A seek after the end clears atEnd so the next start plays from here instead of
                // rewinding.
                atEnd = false;
            } catch (IllegalStateException e) {
                Log.w(TAG, "player " + id + " did not seek", e);
            }
        }

        /**
         * Values are stored even before prepare, where apply() and applyRate() return early; the
         * prepare callback and start() pick them up.
         */
        void set(float volume, float rate, boolean looped) {
            this.volume = volume;
            this.rate = rate;
            this.looped = looped;
            apply();
            applyRate();
        }

        /**
         * Repeated calls do nothing; removing the player from the map is the caller's job.
         */
        void close() {
            if (closed) return;
            closed = true;
            wantsPlay = false;
            playing = false;
            handler.removeCallbacks(ticker);
            releasePlayer();
            abandonFocus();
        }

        /**
         * Checked by the ticker, fail(), start(), ensure() and the focus listener, so a closed
         * player does nothing further.
         */
        boolean closed;

        AudioAttributes attributes() {
            return new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
        }

        /**
         * The request is built once and reused, because abandoning focus must pass the same
         * request object.
         */
        void requestFocus() {
            if (hasFocus) return;
            AudioManager am = (AudioManager) mounter.context.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            if (focusRequest == null) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(attributes())
                        // a duck arrives as a focus loss, and pauses the track
                        .setWillPauseWhenDucked(true)
                        .setOnAudioFocusChangeListener(this::focusChanged)
                        .build();
            }
            // Only an immediate grant counts as holding focus.
            hasFocus = am.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            if (focusRequest == null) return;
            hasFocus = false;
            AudioManager am = (AudioManager) mounter.context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) am.abandonAudioFocusRequest(focusRequest);
        }

        /**
         * Gain resumes only a pause caused by a transient loss; a permanent loss pauses for good
         * and releases the request.
         */
        void focusChanged(int focusChange) {
            if (closed) return;
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                hasFocus = true;
                if (pausedByFocus) {
                    pausedByFocus = false;
                    // start() does nothing if the player was released or never prepared in the
                    // meantime.
                    start(); // paused by a transient loss: it plays on once focus returns
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                hasFocus = false;
                pausedByFocus = false; // a permanent loss does not resume on its own
                // The public pause() also abandons the request, so no later gain will resume this
                // track.
                if (playing) pause();
            } else if (playing) { // transient loss, ducking included: pause but keep the request
                // Keeping the request lets the platform send the later gain. The flag is set after
                // the pause, because pause(boolean) leaves it alone. Focus is gone until that gain,
                // so a play before it asks again.
                hasFocus = false;
                pause(true);
                pausedByFocus = true;
            }
        }
    }

}
