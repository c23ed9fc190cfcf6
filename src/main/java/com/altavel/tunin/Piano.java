/*
 * Holds one piano's tuning settings as a mutable record; copy() duplicates the arrays and maps so
 * the copy can change without touching the source.
 */
package com.altavel.tunin;

import java.util.TreeMap;

/** A piano profile (serialised by Store). */
final class Piano {
    String id = "average";
    String name = "Average";
    double a4 = 440.0;
    int[] stretch = {2, 1, 1};                       // bass/middle/treble indices into STRETCH/STRETCH_DEF
    int temperament = 0;                             // index into Tuning.TEMPERAMENTS
    double[] custom = new double[12];                // 12 values indexed C=0 .. B=11
    /**
     * Percentage of a key's recorded start deviation that Tuning.overpull applies; Store clamps
     * loaded values to 0..100.
     */
    double overpullPct = 25.0;
    final TreeMap<Integer, Double> measuredB = new TreeMap<>();   // key -> Inharmonicity B
    final TreeMap<Integer, Double> raiseDev = new TreeMap<>();    // key -> pitch-raise start deviation (cents)

    Piano copy() {
        Piano p = new Piano();
        p.id = id; p.name = name; p.a4 = a4; p.stretch = stretch.clone();
        p.temperament = temperament; p.custom = custom.clone(); p.overpullPct = overpullPct;
        p.measuredB.putAll(measuredB); p.raiseDev.putAll(raiseDev);
        return p;
    }
}
