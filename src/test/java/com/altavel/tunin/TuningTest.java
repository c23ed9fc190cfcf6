package com.altavel.tunin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TuningTest {
    @Test public void nearestKeySnapsToTheLine() {
        Tuning t = new Tuning(new Piano());
        assertEquals(49, t.keyFor(442));
        assertEquals(40, t.keyFor(261.63));
        assertEquals(88, t.keyFor(1e6));
        assertEquals(1, t.keyFor(-1));
    }

    @Test public void stretchMatchesPartialsAndWidensOctaves() {
        Tuning t = new Tuning(new Piano());
        assertEquals(440, t.target(49), 1e-9);
        assertEquals(t.partialHz(49, 2), t.partialHz(37, 4), 1e-6);
        assertTrue(t.centsFromEt(88) > 10);
        assertTrue(t.centsFromEt(1) < -5);
        assertEquals(t.b[30], t.inharm(30), 0);
    }

    @Test public void temperamentIsNormalisedToA() {
        Piano p = new Piano();
        p.temperament = 1;
        Tuning t = new Tuning(p);
        assertEquals(0, Notes.cents(t.target(37) * 2, t.target(49)) - Notes.cents(new Tuning(new Piano()).target(37) * 2, 440), 1e-9);
        assertEquals(11.73, t.temperOffsets()[0], 1e-9);
    }

    @Test public void overpullScalesTheStartDeviation() {
        Piano p = new Piano();
        p.raiseDev.put(40, -10.0);
        Tuning t = new Tuning(p);
        assertEquals(2.5, t.overpull(40), 1e-9);
        assertEquals(0, t.overpull(41), 0);
    }
}
