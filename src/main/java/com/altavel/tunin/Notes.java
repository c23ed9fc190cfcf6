/*
 * Converts between 88-key piano key numbers (1 = A0, 49 = A4, 40 = C4), sharp-spelled note names
 * and equal-temperament frequencies for a chosen A4.
 */
package com.altavel.tunin;

/** Note naming and equal-temperament maths (pure). */
final class Notes {
    static final String[] PC = {"A", "A#", "B", "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#"};

    static String name(int key) {
        // The offsets make the octave number change at C: key 40 gives PC[3] = "C" and
        // floorDiv(48, 12) = 4, so "C4".
        return PC[Math.floorMod(key - 1, 12)] + Math.floorDiv(key + 8, 12);
    }

    /** Pitch class with C = 0. */
    static int pcC(int key) {
        return Math.floorMod(key - 4, 12);
    }

    /** Equal-temperament frequency of a key number for a given A4. */
    static double et(int key, double a4) {
        return a4 * Math.pow(2, (key - 49) / 12.0);
    }

    /** Fractional key number for a frequency (key 49 = A4 -> 49.0). */
    static double keyOf(double hz, double a4) {
        return 12.0 * log2(hz / a4) + 49.0;
    }

    /** Cents of hz relative to ref. */
    static double cents(double hz, double ref) {
        return 1200.0 * log2(hz / ref);
    }

    static double log2(double x) {
        return Math.log(x) / Math.log(2.0);
    }

    /** Parse "A4" / "C5" -> key number (e.g. A4 = 49). */
    static int key(String name) {
        // Only sharp spellings from PC are found; a flat such as "Eb4", or an unparseable octave,
        // throws.
        int k = name.length() > 2 && name.charAt(1) == '#' ? 2 : 1;
        String pc = name.substring(0, k);
        int oct = Integer.parseInt(name.substring(k));
        for (int i = 0; i < 12; i++)
            if (PC[i].equals(pc)) return (oct * 12 + (i < 3 ? i : i - 12)) + 1;
        throw new IllegalArgumentException(name);
    }

    private Notes() {}
}
