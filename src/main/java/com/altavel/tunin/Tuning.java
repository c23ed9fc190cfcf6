/*
 * Builds a stretched tuning line: for a copy of one piano, it models each key's inharmonicity and
 * derives a target frequency for all 88 keys. The constructor fills b first and then runs
 * compute(). compute() sets A4, derives A3 by matching partials and spreads the temperament octave
 * between them. It then walks outward by the chosen stretch intervals, first up through the treble
 * and then down through the bass. The accessors read the finished arrays, and the static tables
 * describe the stretch intervals and temperament offsets by index.
 */
package com.altavel.tunin;

import java.util.TreeMap;

/** Pure tuning-model maths: tuning-line generation, temperament,
 *  inharmonicity, nearest key. No Android deps. */
final class Tuning implements Analyzer.Model {
    static final int BASS_END = 24, TREBLE_START = 69, A4 = 49, A3 = 37;
    static final String[] STRETCH = {
            "Octave 2:1", "Octave 4:2", "Octave 6:3", "Octave 8:4", "Twelfth 3:1", "Double octave 4:1"};
    /* {lower note's partial, upper note's partial, interval in semitones} */
    static final int[][] STRETCH_DEF = {
            {2, 1, 12}, {4, 2, 12}, {6, 3, 12}, {8, 4, 12}, {3, 1, 19}, {4, 1, 24}};
    static final String[] TEMPERAMENTS = {
            "Equal", "Werckmeister III", "Kirnberger III", "Vallotti", "Young II",
            "Meantone ¼ comma", "Just (C)", "Custom"};
    static final double[][] TEMPER = {
            /* C..B cents; Custom -> null (uses the piano's custom offsets) */
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, -9.775, -7.82, -5.865, -9.775, -1.955, -11.73, -3.91, -7.82, -11.73, -3.91, -7.82},
            {0, -9.775, -6.843, -5.865, -13.686, -1.955, -9.775, -3.421, -7.82, -10.264, -3.91, -11.73},
            {0, -5.865, -3.91, -1.955, -7.82, 1.955, -7.82, -1.955, -3.91, -5.865, 0, -9.775},
            {0, -9.775, -3.91, -5.865, -7.82, -1.955, -11.73, -1.955, -7.82, -5.865, -3.91, -9.775},
            {0, -23.95, -6.843, 10.265, -13.686, 3.422, -20.529, -3.421, -27.372, -10.265, 6.843, -17.108},
            {0, 11.731, 3.91, 15.641, -13.686, -1.955, -9.776, 1.955, 13.686, -15.641, -3.91, -11.731},
            null
    };
    static final String[] PC_C = {"C", "C#", "D", "Eb", "E", "F", "F#", "G", "G#", "A", "Bb", "B"};

    /** Default stiffness coefficient B for the piano's inharmonicity model. */
    static double defaultB(int key) {
        // The first term doubles every 8.5 keys upward and the second every 14 keys downward; at
        // key 49 the sum is about 0.00038 + 0.000037 = 0.000417.
        return 0.00038 * Math.pow(2, (key - 49) / 8.5)
                + 0.0004 * Math.pow(2, -(key - 1) / 14.0);
    }

    // --- instance: tuning line for one piano ---
    final Piano piano;
    final double[] f = new double[89];   /* index = key, 1..88; [0] unused */
    final double[] b = new double[89];

    Tuning(Piano p) {
        // Copying freezes the settings, so later edits to the caller's Piano take effect only in a
        // new Tuning.
        this.piano = p.copy();
        // b must be filled before compute(), because its ratio() calls read b.
        for (int k = 1; k <= 88; k++) b[k] = modelB(k);
        compute();
    }

    /** Default B scaled by the log-interpolated measured/default ratio of the nearest measured keys. */
    double modelB(int key) {
        TreeMap<Integer, Double> m = piano.measuredB;
        double def = defaultB(key);
        if (m.isEmpty()) return def;
        Integer lo = m.floorKey(key), hi = m.ceilingKey(key);
        double ls = lo == null ? Double.NaN : Math.log(m.get(lo) / defaultB(lo));
        double hs = hi == null ? Double.NaN : Math.log(m.get(hi) / defaultB(hi));
        // Interpolates log(measured/default) linearly by key, and holds the nearest ratio outside
        // the measured range. Example: twice the default at key 40 and equal to it at key 60 gives
        // s = ln2/2 at key 50, so B is about 1.41 times the default.
        double s = lo == null ? hs : (hi == null || hi.equals(lo)) ? ls
                : ls + (hs - ls) * (key - lo) / (hi - lo);
        return def * Math.exp(s);
    }

    /** Offsets from 12-TET for the active temperament, C=0 .. B=11. */
    double[] temperOffsets() {
        double[] raw = (piano.temperament < 0 || piano.temperament >= TEMPER.length
                || TEMPER[piano.temperament] == null) ? piano.custom : TEMPER[piano.temperament];
        double[] off = new double[12];
        // Normalising to A keeps A3 and A4 where compute() put them; e.g. Werckmeister III moves C
        // by 0 - (-11.73) = +11.73 cents.
        for (int i = 0; i < 12; i++) off[i] = raw[i] - raw[9];   /* offsets relative to A */
        return off;
    }

    double ratio(int key, int harm) {
        double coef = b[Math.max(1, Math.min(88, key))];
        // Frequency of partial harm relative to the fundamental for stiffness coef: with coef 0 it
        // is exactly harm, and harm 1 always gives 1.
        return harm * Math.sqrt((coef * harm * harm + 1) / (coef + 1));
    }

    /** Build the tuning-line target frequency for every key. */
    private void compute() {
        f[A4] = piano.a4;
        int[] bs = STRETCH_DEF[piano.stretch[1]];
        if (bs[2] != 12) bs = STRETCH_DEF[1];                    /* middle region must use an octave interval */
        // Chosen so that A3's partial bs[0] equals A4's partial bs[1], e.g. A3's 4th lands on A4's
        // 2nd for 4:2.
        f[A3] = f[A4] * ratio(A4, bs[1]) / ratio(A3, bs[0]);

        double span = Notes.cents(f[A4], f[A3]);                 /* width of the A3-A4 temperament octave */
        double[] sp = temperOffsets();
        for (int k = 38; k < A4; k++)
            f[k] = f[A3] * Math.pow(2, ((k - A3) / 12.0 * span + sp[Notes.pcC(k)]) / 1200);

        for (int k = A4 + 1; k <= 88; k++) {                     /* treble: walk intervals up */
            int[] d = STRETCH_DEF[piano.stretch[region(k)]];
            int sOct = k - d[2];
            // An interval reaching below A3 from the first treble keys, e.g. a twelfth from 50
            // down to 31, falls back to a 2:1 octave onto a key that is already set.
            if (sOct < A3) { sOct = k - 12; d = STRETCH_DEF[0]; }
            f[k] = f[sOct] * ratio(sOct, d[0]) / ratio(k, d[1]);
        }
        // Runs after the treble, so intervals of up to 24 keys upward from key 36 land on keys
        // already computed.
        for (int k = A3 - 1; k >= 1; k--) {                      /* bass: walk intervals down */
            int[] d = STRETCH_DEF[piano.stretch[region(k)]];
            int sOct = k + d[2];
            f[k] = f[sOct] * ratio(sOct, d[1]) / ratio(k, d[0]);
        }
    }

    double target(int key) { return f[key]; }
    double et(int key) { return Notes.et(key, piano.a4); }
    double centsFromEt(int key) { return Notes.cents(f[key], et(key)); }
    @Override public double partialHz(int key, int h) { return f[key] * ratio(key, h); }
    @Override public double inharm(int key) { return b[key]; }
    @Override public int keyFor(double hz) { return nearestKey(hz); }

    /** Overpull offset (cents) for a pitch-raise note: its start deviation negated and scaled by overpullPct. */
    double overpull(int key) {
        Double dev = piano.raiseDev.get(key);
        // Example: a start deviation of -10 cents at 25% gives +2.5 cents.
        return dev == null ? 0 : -dev * piano.overpullPct / 100.0;
    }

    /** Nearest key to an exact frequency. */
    int nearestKey(double hz) {
        double best = Double.MAX_VALUE; int bk = 1;
        for (int k = 1; k <= 88; k++) {
            // A tie keeps the lower key; for a non-positive hz, c is infinite or NaN and never
            // compares less, so key 1 is returned.
            double c = Math.abs(Notes.cents(hz, f[k]));
            if (c < best) { best = c; bk = k; }
        }
        return bk;
    }

    int region(int key) { return key <= BASS_END ? 0 : key >= TREBLE_START ? 2 : 1; }
}
