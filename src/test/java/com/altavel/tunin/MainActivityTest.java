package com.altavel.tunin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final java.util.List<ActivityController<MainActivity>> started = new java.util.ArrayList<>();

    MainActivity start(boolean granted) {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        started.add(Robolectric.buildActivity(MainActivity.class).setup());
        return started.get(started.size() - 1).get();
    }

    /** Ends each started capture thread, so that it reads none of the next test's audio. */
    @After public void stopAll() {
        for (ActivityController<MainActivity> c : started) c.pause().stop().destroy();
    }

    static double cents(MainActivity a) {
        return Double.parseDouble(a.cents.getText().toString().replace(" cents", ""));
    }

    @Test public void startsOnTuneAndReadsTheMicrophone() {
        Microphone.feed(Microphone.sine(442), 3);
        MainActivity a = start(true);
        Microphone.play();
        assertEquals(Views.ORANGE, a.icons[0].color);
        assertEquals("A4", a.note.getText().toString());
        assertEquals(7.85, cents(a), 0.3);
        assertEquals(cents(a), a.meter.value, 0.05);
    }

    @Test public void refusedMicrophoneCapturesNothing() {
        Microphone.feed(Microphone.sine(442), 1);
        MainActivity a = start(false);
        Microphone.limit = 0;
        Microphone.play();
        assertNull(a.analyzer);
        assertEquals("Microphone permission is needed", a.status.getText().toString());
    }

    @Test public void silenceHidesTheNeedleAndC4IsNamed() {
        Microphone.feed(i -> 0, 2);
        MainActivity a = start(true);
        Microphone.play();
        assertTrue(Double.isNaN(a.meter.value));
        assertEquals("", a.cents.getText().toString());
        Microphone.feed(Microphone.sine(261.63), 3);
        Microphone.play();
        assertEquals("C4", a.note.getText().toString());
    }

    @Test public void manualKeyAndPitchRaise() {
        Microphone.feed(Microphone.sine(436), 3);
        MainActivity a = start(true);
        a.strip.listener.key(49);
        assertEquals(false, a.analyzer.auto);
        // turned on while the string sounds, once the reading has settled
        while (Microphone.fed < Microphone.limit / 2) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        a.raiseButton.performClick();
        Microphone.play();
        double dev = a.store.current().raiseDev.get(49);
        assertEquals(-15.8, dev, 0.5);
        // read against the overpulled target: 25 % of the start deviation, sharp
        assertEquals(dev - (-dev * 0.25), cents(a), 0.5);
    }

    @Test public void toneStartsAgainAfterTheTrackFails() throws Exception {
        MainActivity a = start(true);
        ShadowAudioTrack.enableIllegalStateOnPlay(true);
        a.toneButton.performClick();
        for (int i = 0; i < 100 && a.audio.toneOn(); i++) Thread.sleep(10);
        assertFalse(a.audio.toneOn());
        ShadowAudioTrack.enableIllegalStateOnPlay(false);
        a.toneButton.performClick();
        assertEquals("Tone on", a.toneButton.getText().toString());
    }

    @Test public void measureFitsAndSavesInharmonicity() throws Exception {
        Microphone.feed(Microphone.tone(110, 0.0004), 4);
        MainActivity a = start(true);
        a.icons[1].performClick();
        assertTrue(a.analyzer.wantFit);
        double before = a.tuning.centsFromEt(25);
        Microphone.play();
        assertEquals(0.0004, a.lastB, 0.00005);
        clickText(a, "Save");
        String json = new String(Files.readAllBytes(a.store.file.toPath()), StandardCharsets.UTF_8);
        assertTrue(json, json.contains("\"A2\""));
        assertTrue(a.strip.marked.contains(25));
        assertTrue(a.tuning.centsFromEt(25) != before);
        a.icons[0].performClick();
        assertEquals(false, a.analyzer.wantFit);
    }

    @Test public void saveWithoutFitSaysSo() {
        MainActivity a = start(true);
        a.icons[1].performClick();
        clickText(a, "Save");
        assertEquals("No fit to save yet", a.fitMsg.getText().toString());
        assertTrue(a.store.current().measuredB.isEmpty());
    }

    @Test public void spectrumShowsThePartialsPeak() {
        Microphone.feed(Microphone.sine(442), 3);
        MainActivity a = start(true);
        a.icons[3].performClick();
        Microphone.play();
        assertEquals(7.85, a.spectrum.peak, 1);
        assertEquals("A4   partial 1", a.specLine.getText().toString());
        a.partials[1].performClick();
        assertEquals(2, a.analyzer.specPartial);
    }

    @Test public void pianosAreAddedChosenAndKept() {
        MainActivity a = start(true);
        a.icons[2].performClick();
        a.newName.setText("Upright");
        clickText(a, "Add");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        a.newName.setText("Grand");
        clickText(a, "Add");
        assertEquals("Grand", a.store.current().name);
        ((TextView) a.list.getChildAt(1)).performClick();
        MainActivity b = start(true);
        b.icons[2].performClick();
        assertEquals(3, b.list.getChildCount());
        assertEquals("Upright", b.store.current().name);
        assertEquals("Grand", ((TextView) b.list.getChildAt(2)).getText().toString());
        assertEquals(Views.ORANGE, ((TextView) b.list.getChildAt(1)).getCurrentTextColor());
    }

    @Test public void settingsChangeTheTuningLine() {
        Microphone.feed(Microphone.sine(442), 3);
        MainActivity a = start(true);
        a.icons[4].performClick();
        a.a4.setText("500");
        a.a4.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("440.0", a.a4.getText().toString());
        a.a4.setText("442");
        a.a4.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Microphone.play();
        assertEquals(0, cents(a), 0.3);
        a.temperament.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, a.store.current().temperament);
        MainActivity b = start(true);
        assertEquals(442, b.store.current().a4, 0);
        assertEquals(1, b.tuning.piano.temperament);
        Piano equal = b.store.current().copy();
        equal.temperament = 0;
        // Werckmeister III's E sits 1.955 cents above ET once its offsets are taken from A
        assertEquals(1.955, Notes.cents(b.tuning.target(44), new Tuning(equal).target(44)), 0.01);
    }

    static void clickText(MainActivity a, String label) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, label, android.view.View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }
}
