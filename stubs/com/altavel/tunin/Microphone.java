/*
 * Microphone and host stand-in, not part of the app: a small launcher that does the host's part
 * under Robolectric. It grants RECORD_AUDIO, starts the real MainActivity, feeds AudioRecord
 * through ShadowAudioRecord's source with float samples at Audio.rate() (a sine, an inharmonic
 * tone or a mono 16-bit WAV file of any sample rate), idles the main looper while that audio is
 * read, then prints the text on the screen and saves a PNG of the window. System properties: mic
 * (sine:HZ, tone:F0:B or a WAV path), seconds, tab (0..4) and png.
 */
package com.altavel.tunin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.IntToDoubleFunction;
import java.util.function.LongToDoubleFunction;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Microphone {
    static volatile long fed, limit, t0;

    public static void main(String[] args) {
        Result r = new JUnitCore().run(Microphone.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** Makes every AudioRecord read wave(i) for sample i until `seconds` of audio are read. */
    static void feed(LongToDoubleFunction wave, double seconds) {
        fed = 0;
        t0 = 0;
        limit = (long) (seconds * Audio.rate());
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInFloatArray(float[] b, int off, int n, boolean blocking) {
                if (fed >= limit) {
                    try { Thread.sleep(5); } catch (InterruptedException e) { return 0; }
                    return 0;
                }
                // samples come at the rate a device records them, so each block's reading is posted
                if (t0 == 0) t0 = System.nanoTime();
                long due = t0 + fed * 1_000_000_000L / Audio.rate() - System.nanoTime();
                if (due > 0) try { Thread.sleep(due / 1_000_000, (int) (due % 1_000_000)); } catch (InterruptedException e) { return 0; }
                int m = (int) Math.min(n, limit - fed);
                for (int i = 0; i < m; i++) b[off + i] = (float) wave.applyAsDouble(fed + i);
                fed += m;
                return m;
            }
        });
    }

    static LongToDoubleFunction sine(double hz) {
        double w = 2 * Math.PI * hz / Audio.rate();
        return i -> 0.5 * Math.sin(w * i);
    }

    /** Eight partials n·f0·sqrt(1 + B·n²) at amplitude 0.3/n. */
    static LongToDoubleFunction tone(double f0, double b) {
        double w = 2 * Math.PI * f0 / Audio.rate();
        return i -> {
            double s = 0;
            for (int n = 1; n <= 8; n++) s += 0.3 / n * Math.sin(w * n * Math.sqrt(1 + b * n * n) * i);
            return s;
        };
    }

    /** A mono 16-bit PCM WAV file of any sample rate, interpolated linearly to Audio.rate(), then silence. */
    static LongToDoubleFunction wav(String path) throws Exception {
        ByteBuffer f = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
        int fmt = chunk(f, 0x20746d66), pos = chunk(f, 0x61746164);   // "fmt ", "data"
        double step = (double) f.getInt(fmt + 12) / Audio.rate();
        int start = pos + 8, count = Math.min(f.getInt(pos + 4), f.limit() - start) / 2;
        IntToDoubleFunction s = k -> k < count ? f.getShort(start + 2 * k) / 32768.0 : 0;
        return i -> {
            double t = i * step;
            int k = (int) t;
            return s.applyAsDouble(k) + (t - k) * (s.applyAsDouble(k + 1) - s.applyAsDouble(k));
        };
    }

    /** The offset of the RIFF chunk with this id. */
    static int chunk(ByteBuffer f, int id) {
        int pos = 12;
        while (pos + 8 <= f.limit() && f.getInt(pos) != id) pos += 8 + f.getInt(pos + 4);
        return pos;
    }

    /** Idles the main looper while the fed audio is read, then lets the last readings arrive. */
    static void play() {
        while (fed < limit) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test public void run() throws Exception {
        String mic = System.getProperty("mic", "sine:442");
        String[] m = mic.split(":");
        feed(m[0].equals("sine") ? sine(Double.parseDouble(m[1]))
                : m[0].equals("tone") ? tone(Double.parseDouble(m[1]), Double.parseDouble(m[2]))
                : wav(mic), Double.parseDouble(System.getProperty("seconds", "3")));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        a.icons[Integer.getInteger("tab", 0)].performClick();
        play();
        View root = a.getWindow().getDecorView();
        StringBuilder sb = new StringBuilder();
        print(root, sb);
        System.out.print(sb);
        Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        String png = System.getProperty("png", "screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) { bm.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("saved " + png);
        c.pause().stop().destroy();
    }

    /** Visible text in screen order; the tab bar as its names, the selected one in brackets. */
    static void print(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof Views.Icon) {
            String name = String.valueOf(v.getContentDescription());
            sb.append(((Views.Icon) v).color == Views.ORANGE ? "[" + name + "]" : name)
                    .append(((Views.Icon) v).kind == 4 ? "\n" : "  ");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
