/*
 * Estimates the fundamental frequency of one audio window with the YIN method: it computes a
 * cumulative-mean-normalised difference for each lag, picks the first dip under the threshold or
 * else the lowest value, and refines that lag to a fraction of a sample. The lag table d is reused
 * between calls and aperiodicity holds the chosen dip's depth from the last call.
 */
package com.altavel.tunin;

/**
 * YIN pitch detector. Returns the detected fundamental in Hz, or -1 when
 * nothing periodic is found. All lags are in samples; the CMNDF minimum is
 * refined by parabolic interpolation.
 */
final class Yin {
    final int w;
    final int tauMax;
    final double[] d;

    /** CMNDF value at the chosen lag (lower = cleaner). */
    double aperiodicity = 1;

    Yin(int window, int tauMax) {
        this.w = window;
        this.tauMax = tauMax;
        this.d = new double[tauMax + 2];
    }

    /**
     * @param buf     audio buffer; needs buf[off .. off + w + tauMax] valid
     * @param off     offset of the analysis window within buf
     * @param sampleRate capture sample rate
     * @param fMin    lowest frequency to report (sets the longest lag)
     * @param fMax    highest frequency to report (sets the shortest lag)
     * @param thresh  CMNDF dip threshold
     */
    double detect(float[] buf, int off, double sampleRate, double fMin, double fMax, double thresh) {
        // At 48000 Hz, fMax 1000 gives a shortest lag of 48 and fMin 50 gives 961, capped at
        // tauMax.
        int tauMin = Math.max(2, (int) Math.floor(sampleRate / fMax));
        int tauHi = Math.min(tauMax, (int) Math.ceil(sampleRate / fMin) + 1);

        // Difference function + cumulative mean normalisation, fused.
        d[0] = 1;
        double running = 0;
        for (int tau = 1; tau <= tauHi; tau++) {
            double sum = 0;
            for (int i = 0; i < w; i++) {
                double diff = buf[off + i] - buf[off + i + tau];
                sum += diff * diff;
            }
            running += sum;
            // Each lag's difference is scaled by its lag over the sum so far; silence keeps d at
            // 1, so it never dips.
            d[tau] = running > 0 ? sum * tau / running : 1;
        }

        // First dip below threshold, followed down to its local minimum...
        int tau = -1;
        for (int t = tauMin; t < tauHi; t++) {
            if (d[t] < thresh) {
                while (t + 1 < tauHi && d[t + 1] < d[t]) t++;
                tau = t;
                break;
            }
        }
        // ...else the global minimum across the search range.
        if (tau < 0) {
            double best = Double.MAX_VALUE;
            for (int t = tauMin; t < tauHi; t++) {
                if (d[t] < best) {
                    best = d[t];
                    tau = t;
                }
            }
            // An empty search range or a minimum above 0.4 counts as unpitched.
            if (tau < 0 || best > 0.4) {
                aperiodicity = 1;
                return -1;
            }
        }

        aperiodicity = d[tau];

        double shift = tau;
        if (tau > 1 && tau + 1 <= tauHi) {
            double a = d[tau - 1], b = d[tau], c = d[tau + 1];
            double denom = a - 2 * b + c;
            // Only a convex dip is refined: with a = 0.3, b = 0.1, c = 0.2, the shift grows by 0.5
            // * 0.1 / 0.3, about 0.17 samples.
            if (denom > 0) shift += 0.5 * (a - c) / denom;
        }
        return sampleRate / shift;
    }
}
