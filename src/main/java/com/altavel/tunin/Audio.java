/*
 * Captures mono float audio from the microphone on a background thread, feeds each block to an
 * Analyzer and hands the readings to a Sink on the main thread, at most one every 25 ms. A second,
 * independent thread synthesizes a sine test tone through an AudioTrack. Each thread loops on its
 * own volatile flag, which the calling thread clears to end it; a tone thread also ends once a newer
 * one replaces it. start() calls stop() before it launches a new capture thread.
 */
package com.altavel.tunin;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/** Wires the microphone to the Analyzer on a capture thread (rate-limited UI posts),
 *  plus a separate generated test tone. */
final class Audio {
    static final String TAG = "Tunin";

    /**
     * Both callbacks run on the main thread, because the capture thread posts them through the ui
     * Handler.
     */
    interface Sink { void onReading(Analyzer.Reading r); void onError(String msg); }

    /**
     * getMinBufferSize returns a negative error code for an unsupported rate, so a positive size
     * marks the first usable rate; 44100 is returned even when neither rate passes.
     */
    static int rate() {
        // Prefer 48k, fall back to 44.1k.
        for (int r : new int[]{48000, 44100})
            if (AudioRecord.getMinBufferSize(r, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_FLOAT) > 0) return r;
        return 44100;
    }

    Analyzer an;
    /**
     * Written by the calling thread and read by the capture loop and by posted UI callbacks, hence
     * volatile.
     */
    private volatile boolean run;
    private Thread captureThread;
    final Handler ui = new Handler(Looper.getMainLooper());

    /** Returns the live analyzer; capture failures are reported through Sink.onError. */
    Analyzer start(AudioManager am, Sink sink) {
        stop();
        final int rate = rate();
        // The thread captures rate and analyzer as locals, so a later start() that replaces an
        // does not change what an already running thread feeds.
        final Analyzer analyzer = new Analyzer(rate);
        an = analyzer;
        run = true;
        captureThread = new Thread(() -> {
            AudioRecord rec = null;
            try {
                int min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_FLOAT);
                // Unprocessed capture (no AGC/noise-suppression) where the device offers it.
                int source = MediaRecorder.AudioSource.VOICE_RECOGNITION;
                if (am != null && "true".equals(am.getProperty(
                        AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED)))
                    source = MediaRecorder.AudioSource.UNPROCESSED;
                // The buffer size is in bytes: rate / 2 * 4 is half a second of 4-byte float
                // samples, e.g. 96000 bytes at 48000 Hz, unless the device minimum is larger.
                rec = new AudioRecord(source, rate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_FLOAT, Math.max(min, rate / 2 * 4));
                if (rec.getState() != AudioRecord.STATE_INITIALIZED)
                    throw new IllegalStateException("microphone unavailable");
                rec.startRecording();
                float[] buf = new float[1024];
                long lastPost = 0;
                while (run) {
                    int n = rec.read(buf, 0, buf.length, AudioRecord.READ_BLOCKING);
                    // A zero-length read is retried; a negative value is an AudioRecord error code
                    // and ends capture through the catch below.
                    if (n <= 0) { if (n < 0) throw new IllegalStateException("read error " + n); continue; }
                    Analyzer.Reading r = analyzer.push(buf, n);
                    long now = System.nanoTime();
                    // 25_000_000 ns is 25 ms; readings that arrive sooner after the last post are
                    // dropped, not queued.
                    if (r != null && now - lastPost > 25_000_000L) { // ~40 Hz UI updates
                        lastPost = now;
                        // Re-checking run on the main thread discards readings that were queued
                        // just before stop().
                        ui.post(() -> { if (run) sink.onReading(r); });
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "capture", e);
                final String msg = e.getMessage();
                ui.post(() -> sink.onError(msg == null ? e.toString() : msg));
            } finally {
                // stop() can throw when recording never started, so it is guarded and release()
                // still runs.
                if (rec != null) { try { rec.stop(); } catch (Exception ignore) {} rec.release(); }
            }
        }, "tunin-capture");
        captureThread.start();
        return analyzer;
    }

    void stop() {
        run = false;
        if (captureThread != null) {
            // Waits at most 500 ms for the loop to see the cleared flag; the reference is dropped
            // either way.
            try { captureThread.join(500); } catch (InterruptedException ignore) {}
            captureThread = null;
        }
    }

    boolean running() { return run; }

    // --- test tone ---
    private volatile boolean toneRun;
    volatile double toneHz;
    private volatile Thread toneTh;

    void tone(double hz) {
        // Set before the running check, so a call during playback only retunes; the loop re-reads
        // it once per 1024-sample block, about 21 ms at 48 kHz.
        toneHz = hz;
        if (toneOn()) return;
        toneTh = new Thread(() -> {
            final int rate = 48000;
            int min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_FLOAT);
            AudioTrack at = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_FLOAT, Math.max(min, 16384), AudioTrack.MODE_STREAM);
            try {
                at.play();
                float[] b = new float[1024];
                double ph = 0, amp = 0;
                while (toneRun && toneTh == Thread.currentThread()) {
                    double w = 2 * Math.PI * toneHz / rate;
                    for (int i = 0; i < b.length; i++) {
                        // Each sample moves amp 0.2% of the way to 0.35, reaching about 63% after
                        // 500 samples (about 10 ms); amp carries across blocks, so a later
                        // frequency change does not fade in again.
                        amp += (0.35 - amp) * 0.002;          // smooth fade-in, no click at start
                        b[i] = (float) (amp * Math.sin(ph));
                        ph += w;
                        // Wrapping keeps ph small so sin keeps its precision over long playback,
                        // and carrying ph across blocks keeps frequency changes phase-continuous.
                        if (ph > 2 * Math.PI) ph -= 2 * Math.PI;
                    }
                    at.write(b, 0, b.length, AudioTrack.WRITE_BLOCKING);
                }
            } catch (Exception e) { Log.w(TAG, "tone", e); }
            finally { try { at.stop(); } catch (Exception ignore) {} at.release(); }
        }, "tunin-tone");
        toneRun = true;
        toneTh.start();
    }

    /**
     * Only clears the flag; the tone thread finishes its current block, then stops and releases
     * the track.
     */
    void toneOff() { toneRun = false; }
    /** False once the tone thread has ended, also when its track failed. */
    boolean toneOn() { return toneRun && toneTh.isAlive(); }
}
