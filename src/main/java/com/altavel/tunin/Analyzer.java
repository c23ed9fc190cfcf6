/*
 * Turns a stream of audio samples into one tuning reading per hop for whichever key a pluggable
 * model supplies. push() writes samples into a ring indexed by the running count `total`, and each
 * step() reads windows that end at the newest sample. step() measures the level and runs YIN on
 * even hops to pick the key in auto mode. It then calls demod() for each partial and line-fits the
 * unwrapped phases; fit() and spectrum() reuse the same ring on some hops when their flags are
 * set. The volatile settings can be changed between hops, and step() returns nothing until `model`
 * is set.
 */
package com.altavel.tunin;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Per-partial phase demodulator, YIN pitch detector and inharmonicity fit, sharing one sample ring. push() appends raw
 * samples and runs one analysis step per completed hop.
 *
 * Every HOP samples, each of the first NP partials of the current key is projected against e^{-i 2π f t} with a Hann
 * window at its target frequency. Two projections COARSE samples apart give a coarse frequency offset from their phase
 * difference; that offset guides the unwrap of the per-hop phase, and a line fit of the unwrapped phase over the last
 * HIST hops gives the residual in cents. Optionally a zero-padded FFT peak-picks partials to fit f0 and B in
 * f_n = n·f0·√(1+B·n²), and a Goertzel sweep around one partial gives a ±30¢ spectrum.
 */
final class Analyzer {
    /**
     * RING must be a power of two so that `total & MASK` is a valid index; the longest window read
     * (FL = 32768 samples for the fit) fits inside it with room to spare.
     */
    static final int HOP = 1024, RING = 1 << 16, MASK = RING - 1, HIST = 12, NP = 4;
    static final double GATE = 0.002;   // gate on RMS level, not peak
    /**
     * Zero-padding the FL-sample window to FN halves the bin spacing; at 48 kHz a bin is
     * 48000/65536 ≈ 0.73 Hz.
     */
    private static final int FN = 1 << 16, FL = 1 << 15;
    static final int COARSE = 128;      // sample offset between the two projections whose phase difference gives the coarse offset
    interface Model {
        /** Snapped key for `hz`. */
        int keyFor(double hz);
        /** Target frequency of `partial` for `key`. */
        double partialHz(int key, int partial);
        /** Inharmonicity coefficient for `key`. */
        double inharm(int key);
    }
    /** Per-hop readings (partial index 0..NP-1) */
    static final class Reading {
        /**
         * signal is set only when a main partial was chosen; otherwise hz and cents stay NaN, and
         * yinHz stays -1 when no pitch was accepted.
         */
        int key = 0; boolean signal; double level;
        double yinHz = -1, hz = Double.NaN, cents = Double.NaN;
        final double[] pCents = new double[NP]; final double[] pMag = new double[NP]; final double[] pPhase = new double[NP];
        final double[] pTarget = new double[NP];    // the target frequency each partial was demodulated at
        final boolean[] pValid = new boolean[NP];   // residual is within ±600¢
        int mainPartial;
        /**
         * Left NaN/null unless fit() found at least three partials on this hop.
         */
        double fitB = Double.NaN, fitF0 = Double.NaN; int fitN; int[] fitNs; double[] fitHz;
        /**
         * spectrum is null on hops where spectrum() did not run; when present it holds dB relative
         * to its own peak, floored at -60.
         */
        float[] spectrum; int spectrumPartial; double specPeakCents = Double.NaN;
    }
    final float[] ring = new float[RING];
    long total;          // cumulative samples written to the ring
    final double fs;
    /**
     * In auto mode step() overwrites key; specPartial is clamped to 1..4 where it is used.
     */
    volatile int key = 49; volatile boolean auto = true; volatile int specPartial = 1;
    volatile double fmin = 25, fmax = 4500;
    volatile Model model;
    volatile boolean wantFit, wantSpectrum;
    // hop bookkeeping
    private int pending, hopCount; private long tRef;   // time baseline shared by all partials
    // -1 = no key demodulated yet
    private int curKey = -1; private Model curModel;
    // snapped key with hysteresis for auto mode
    private int cand = -1, candCount = 0;
    // current play-note YIN result
    private double yinHz = -1; private boolean yinOk;
    // per-partial rolling unwrap history
    private final int[] histN = new int[NP];
    private final double[][] histT = new double[NP][HIST], histP = new double[NP][HIST];
    private final double[] prevPh = new double[NP], unwrapped = new double[NP], curTarget = new double[NP];
    // per-partial frequency offset from the target, from the phase difference of two projections COARSE samples apart
    private final double[] coarseDf = new double[NP];
    private Fft fft; private double[] re, im, fmag;
    private final Yin yin, yinHi;
    /**
     * 2028 half-rate samples cover the newest 4056 input samples.
     */
    private final float[] dec = new float[2028];
    private final float[] full = new float[1158];
    private final HashMap<Integer, double[]> hann = new HashMap<>();

    Analyzer(double fs) { this.fs = fs; this.yin = new Yin(HOP, 1000); this.yinHi = new Yin(HOP, 130); }

    /**
     * Windows are cached by length and shared between callers, so the returned array must not be
     * written to. The (i + 0.5) offset keeps both end samples above zero.
     */
    double[] hann(int n) {
        double[] h = hann.get(n);
        if (h == null) {
            h = new double[n];
            for (int i = 0; i < n; i++) h[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * (i + 0.5) / n);
            hann.put(n, h);
        }
        return h;
    }

    /** Appends `n` samples to the ring and runs one step() per completed hop; returns the last computed reading (or null if none). */
    Reading push(float[] x, int n) {
        // pending survives across calls, so hops fall every 1024 samples of `total`, not at call
        // boundaries. For example, with pending 0, pushing 1500 samples runs one step and leaves
        // pending at 476.
        Reading r = null;
        for (int i = 0; i < n; i++) {
            ring[(int) (total & MASK)] = x[i]; total++;
            if (++pending == HOP) { pending = 0; Reading s = step(); if (s != null) r = s; }
        }
        return r;
    }

    /**
     * t must lie within the newest RING samples or the read returns newer data that overwrote it.
     * Before the ring fills, negative t still masks to an index and reads the array's initial
     * zeros.
     */
    float at(long t) { return ring[(int) (t & MASK)]; }

    /** restart the phase baseline and the unwrap history (e.g. after a key change) */
    private void resetDemod() { tRef = total; Arrays.fill(histN, 0); Arrays.fill(unwrapped, 0.0); }

    private Reading step() {
        Model m = model; if (m == null) return null;
        hopCount++; Reading r = new Reading();
        long s0 = total - HOP;
        double sumsq = 0; for (long t = s0; t < total; t++) { double v = at(t); sumsq += v * v; }
        r.level = Math.sqrt(sumsq / HOP);
        boolean signal = r.level > GATE;
        // play-note pitch: YIN on a 2:1 decimated copy, with a full-rate retry for high or missing results; only on even hops.
        if ((hopCount & 1) == 0) {
            // The [0.25, 0.5, 0.25] taps low-pass the signal before every second sample is kept.
            // The newest tap read is total − 1, and YIN is told the rate is fs/2.
            int nd = dec.length; long dstart = total - 2 * (long) nd;
            for (int i = 0; i < nd; i++) { long p = dstart + 2 * i; dec[i] = 0.25f * at(p - 1) + 0.5f * at(p) + 0.25f * at(p + 1); }
            double dy = yin.detect(dec, 0, fs / 2, fmin, fmax, 0.15);
            // above 500 Hz or no result: redo at full rate from 400 Hz up and take it if it is at least about as periodic
            if (dy > 500 || dy < 0) {
                long fstart = total - full.length; for (int i = 0; i < full.length; i++) full[i] = at(fstart + i);
                double dh = yinHi.detect(full, 0, fs, 400, fmax, 0.15);
                // The winning detector's aperiodicity is copied into `yin` so that the yinOk test
                // below judges the result actually used.
                if (dh > 0 && (dy < 0 || yinHi.aperiodicity <= yin.aperiodicity + 0.05)) { yin.aperiodicity = yinHi.aperiodicity; dy = dh; }
            }
            // polish high results with a projection sweep around the detected pitch
            if (dy > 800) dy = refinePeak(dy);
            yinOk = signal && dy > 0 && yin.aperiodicity < 0.35;
            yinHz = yinOk ? dy : -1;
        }
        r.yinHz = yinHz;
        int k;
        if (auto) {
            if (yinOk) {
                k = m.keyFor(yinHz);
                // yinOk and yinHz persist through odd hops, so one YIN result counts on two hops.
                // Three agreeing hops can therefore come from only two detections.
                if (k == cand) candCount++; else { cand = k; candCount = 1; }
                if (candCount >= 3 && k != key) key = k;   // switch only after 3 consecutive hops agree
                k = key;
            } else k = key;
        } else k = key;
        if (k != curKey || m != curModel) { curKey = k; curModel = m; resetDemod(); }   // reset when the key or the model changes
        r.key = k;
        // demod window length: about 8 periods of the fundamental, clamped to 4096..16384 samples; magnitudes are divided by N/2
        double f0 = m.partialHz(k, 1);
        // For example, at 48 kHz a 27.5 Hz fundamental gives 8·48000/27.5 ≈ 13963 samples, while
        // 440 Hz gives 872, which is raised to 4096.
        int N = (int) Math.max(4096, Math.min(16384, 8 * fs / f0));
        double[] hn = hann(N);
        double hhalf = N / 2.0; long srcStart = total - N;
        double maxMag = 0;
        for (int p = 0; p < NP; p++) {
            double fq = m.partialHz(k, p + 1); curTarget[p] = fq; r.pTarget[p] = fq;
            // A skipped partial keeps magnitude 0 and phase 0, which also keeps it out of the
            // history update below.
            if (!(fq > 0) || fq > fs * 0.45) { r.pMag[p] = 0; continue; }
            double[] a = demod(srcStart, N, hn, fq);
            // frequency offset from the target: Δphase·fs / (2π·COARSE) between two projections COARSE samples apart
            double[] b = demod(srcStart - COARSE, N, hn, fq);
            // (cr, ci) is a times the conjugate of b. Both projections are phase-referenced to
            // tRef, so a tone exactly on target gives angle 0, and an offset Δf turns it by
            // 2π·Δf·COARSE/fs. The offset is unambiguous within ±fs/(2·COARSE), e.g. ±187.5 Hz at
            // 48 kHz.
            double cr = a[0] * b[0] + a[1] * b[1], ci = a[1] * b[0] - a[0] * b[1];
            coarseDf[p] = Math.atan2(ci, cr) * fs / (2 * Math.PI * COARSE);
            r.pMag[p] = Math.hypot(a[0], a[1]) / hhalf;
            r.pPhase[p] = Math.atan2(a[1], a[0]);
            maxMag = Math.max(maxMag, r.pMag[p]);
        }
        // unwrap each partial's phase hop to hop, guided by its coarse offset, and fit a line to the last HIST
        // unwrapped phases against time; the slope is the residual frequency relative to the target
        double tr = (total - tRef) / fs;
        for (int p = 0; p < NP; p++) {
            double fqC = curTarget[p];
            // without signal, or below 3% of the strongest partial, the history restarts
            if (!(signal && fqC > 0 && fqC <= fs * 0.45 && r.pMag[p] > 1e-4 && r.pMag[p] >= 0.03 * maxMag)) { histN[p] = 0; continue; }
            double pp = r.pPhase[p];
            if (histN[p] == 0) unwrapped[p] = pp;
            else {
                // For example, a 2 Hz coarse offset at 48 kHz predicts 2π·2·1024/48000 ≈ 0.268 rad
                // per hop. Only the deviation from that is wrapped to ±π, so the coarse estimate
                // must be right to within half a cycle per hop.
                double expect = 2 * Math.PI * coarseDf[p] * HOP / fs;   // expected phase advance over one hop from the coarse offset
                double dev = pp - prevPh[p] - expect;
                unwrapped[p] += expect + (dev - Math.rint(dev / (2 * Math.PI)) * 2 * Math.PI);
            }
            prevPh[p] = pp;
            // Once HIST entries exist, the oldest is shifted out and the newest always lands at
            // index HIST − 1.
            int base = Math.min(histN[p], HIST - 1);
            if (histN[p] >= HIST) { System.arraycopy(histT[p], 1, histT[p], 0, HIST - 1); System.arraycopy(histP[p], 1, histP[p], 0, HIST - 1); }
            histT[p][base] = tr; histP[p][base] = unwrapped[p]; histN[p] = Math.min(histN[p] + 1, HIST);
            int M = histN[p];
            if (M >= 2) {
                // Ordinary least-squares slope in rad/s; tr grows on every hop, so den is never
                // zero once M ≥ 2.
                double mt = 0, mf = 0; for (int i = 0; i < M; i++) { mt += histT[p][i]; mf += histP[p][i]; } mt /= M; mf /= M;
                double num = 0, den = 0; for (int i = 0; i < M; i++) { double dt = histT[p][i] - mt; num += dt * (histP[p][i] - mf); den += dt * dt; }
                // Slope/2π is the offset in Hz. For example, a slope of 2π rad/s on a 440 Hz
                // target gives 441 Hz, which Notes.cents compares against 440.
                double cents = Notes.cents((fqC + num / den / (2 * Math.PI)), fqC);
                r.pCents[p] = cents;
                r.pValid[p] = Math.abs(cents) < 600; // to pick displayed target
            }
        }

        int mp = -1;
        // The fundamental wins if its residual is valid and it is at least 20% of the strongest
        // partial's magnitude.
        if (r.pValid[0] && r.pMag[0] >= 0.2 * maxMag) mp = 0;
        else for (int p = 0; p < NP; p++) {
            // otherwise the strongest valid partial
            if (!r.pValid[p]) continue;
            if (mp < 0 || r.pMag[p] > r.pMag[mp]) mp = p;
        }
        if (mp >= 0) {
            r.signal = true;
            r.mainPartial = mp + 1;
            // the main partial's deviation in cents, applied to the fundamental's target
            r.cents = r.pCents[mp];
            // For example, if the main partial reads +5¢ and the fundamental target is 100 Hz, hz
            // = 100·2^(5/1200) ≈ 100.29 Hz.
            r.hz = f0 * Math.pow(2, r.cents / 1200);
        }
        // The fit runs on every sixth hop and only with signal; the spectrum runs on every fourth
        // hop regardless of level.
        if (wantFit && hopCount % 6 == 0 && signal) fit(m, k, r);
        if (wantSpectrum && (hopCount & 3) == 0) spectrum(m, k, r);
        return r;
    }

    /** parabolic refine of a YIN peak — one Goertzel sweep over ±60¢, Hann'd. */
    private double refinePeak(double hz) {
        int N = 4096; double[] hn = hann(N); long s0 = total - N;
        // best starts at the centre bin, and the strict > keeps it there when all magnitudes tie.
        double[] mag = new double[61]; int best = 30;
        for (int i = 0; i <= 60; i++) {
            double fq = hz * Math.pow(2, (i - 30) * 2 / 1200.0); // −60..+60¢ around the peak at 2¢ steps
            if (fq > 0.45 * fs) { mag[i] = 0; continue; }
            double w = 2 * Math.PI * fq / fs, cw = 2 * Math.cos(w), s1 = 0, s2 = 0, x;
            for (int n = 0; n < N; n++) { x = at(s0 + n) * hn[n] + cw * s1 - s2; s2 = s1; s1 = x; }
            // Goertzel magnitude from the last two filter states.
            mag[i] = Math.sqrt(Math.max(0, s1 * s1 + s2 * s2 - cw * s1 * s2));
            if (mag[i] > mag[best]) best = i;
        }
        double off = 0;
        if (best > 0 && best < 60) {
            double l = mag[best - 1], ce = mag[best], rg = mag[best + 1];
            // Vertex of the parabola through the three bins, in bins, applied only when the peak
            // is concave (d < 0).
            double d = l - 2 * ce + rg; if (d < 0) off = 0.5 * (l - rg) / d;
        }
        // For example, best = 31 and off = 0.2 give (1.2)·2 = 2.4¢ above the YIN estimate.
        return hz * Math.pow(2, ((best + off) - 30) * 2 / 1200.0);
    }

    private double[] demod(long start, int N, double[] hn, double fqC) {
        double w = 2 * Math.PI * fqC / fs;
        // Only the fractional number of target cycles since tRef is kept, so t0 stays in [0, 2π)
        // however long the baseline runs. Any window of a steady on-target tone then yields the
        // same phase.
        double cyc = (start - tRef) * fqC / fs;
        double t0 = (cyc - Math.floor(cyc)) * (2 * Math.PI);
        double dw = -w, cw = Math.cos(dw), sw = Math.sin(dw);
        double c = Math.cos(-t0), s = Math.sin(-t0); double sumR = 0, sumI = 0;
        for (int n = 0; n < N; n++) {
            double x = at(start + n) * hn[n];
            sumR += x * c; sumI += x * s;
            // The rotator is multiplied by e^{-iw} each sample instead of calling cos/sin per
            // sample.
            double nc = c * cw - s * sw, ns = c * sw + s * cw; c = nc; s = ns;
            if ((n & 0x3FF) == 0x3FF) { double norm = 1.0 / Math.hypot(c, s); c *= norm; s *= norm; }  // periodic renorm keeps the rotator's magnitude at 1
        }
        return new double[]{sumR, sumI};
    }

    private void fit(Model m, int k, Reading r) {
        // Uses the demodulated pitch when a main partial exists, otherwise the last accepted YIN
        // pitch; with neither, nothing is fitted.
        double f0 = r.signal ? r.hz : yinHz; if (!(f0 > 0)) return;
        // The FFT and its buffers are allocated on the first fit and reused afterwards.
        if (fft == null) { fft = new Fft(FN); re = new double[FN]; im = new double[FN]; fmag = new double[FL]; }
        double[] hn = hann(FL); long start = total - FL;
        for (int n = 0; n < FL; n++) re[n] = at(start + n) * hn[n];
        Arrays.fill(re, FL, FN, 0.0); Arrays.fill(im, 0.0);
        fft.transform(re, im);
        double binHz = fs / FN, nyq = 0.45 * fs, fmax = Math.min(nyq, 9000);
        int kmax = (int) (fmax / binHz);
        for (int t = 0; t < kmax + 2 && t < FL; t++) fmag[t] = Math.hypot(re[t], im[t]);
        int loBin = (int) (Math.max(20, f0 * 0.5) / binHz);
        // The search spans half the fundamental up to the 17th harmonic, capped by fmax; fewer
        // than 16 bins aborts.
        int hiBin = Math.min(kmax + 1, (int) (Math.min(fmax, 17 * f0) / binHz));
        int span = hiBin - loBin;
        if (span < 16) return;
        int stride = Math.max(1, span / 2048);                 // sample at most ~2048 bins for the noise-floor median
        int ns2 = span / stride;
        double[] tmp = new double[ns2]; for (int t = 0; t < ns2; t++) tmp[t] = fmag[loBin + t * stride];
        // The median of the sampled magnitudes is the noise floor. For example, a median of 0.5
        // rejects any partial peak below 5.
        Arrays.sort(tmp); double noise = tmp[ns2 / 2] + 1e-12, dirtyAbove = 10 * noise;   // 10× the noise floor, wherever it is
        // cf starts so that the first partial cf·√(1 + B) equals f0.
        double B = Math.max(0, m.inharm(k)); double cf = f0 / Math.sqrt(B + 1);
        int M = 16; int[] gN = new int[M]; double[] gHz = new double[M];

        int g = 0;
        for (int n = 1; n <= M; n++) {
            double pred = n * cf * Math.sqrt(1 + B * (double) n * n);
            if (pred > fmax) break;
            // The window is ±35¢ of the prediction, capped at 0.3·cf and never narrower than 3
            // bins.
            double win = Math.max(binHz * 3, Math.min((Math.pow(2, 35.0 / 1200.0) - 1) * pred, cf * 0.3));
            int lo = (int) Math.floor((pred - win) / binHz), hi = (int) Math.ceil((pred + win) / binHz);
            if (lo < 2 || hi >= kmax + 1) continue;
            int bi = -1; double bm = 0;
            for (int q = lo; q <= hi; q++) if (fmag[q] > bm) { bm = fmag[q]; bi = q; }
            // A maximum on the window edge is not a local peak and is skipped.
            if (bi <= lo || bi >= hi) continue;
            if (bm < dirtyAbove) continue;                    // too weak against the noise floor — skip this partial
            // The parabola is fitted to log magnitudes, and its vertex offset is in bins.
            double lm = Math.log(fmag[bi - 1]), c = Math.log(fmag[bi]), rp = Math.log(fmag[bi + 1]);
            double d = lm - 2 * c + rp;
            double off = d < 0 ? 0.5 * (lm - rp) / d : 0;
            double fref = (bi + off) * binHz;
            gN[g] = n; gHz[g] = fref; g++;
            // Each newly found partial refits cf and B over all partials so far, so later
            // predictions use the updated curve. B is clamped to 0..0.05 and is ignored if the
            // intercept is not positive.
            if (g >= 2) {
                // least squares of (f/n)² = cf² + cf²·B·n² against n²
                double sn = 0, sn2 = 0, sf = 0, snf = 0, nn2, nf, d2;
                for (int q = 0; q < g; q++) {
                    double nn = gN[q], fn = gHz[q], pk2 = nn * nn;
                    nf = fn / nn * (fn / nn);
                    sn += pk2; sf += nf; sn2 += pk2 * pk2; snf += nf * pk2;
                }
                nn2 = g;
                d2 = nn2 * sn2 - sn * sn;
                if (d2 > 0) {
                    double slope = (nn2 * snf - sn * sf) / d2; double phi = (sf - slope * sn) / nn2;
                    if (phi > 0) {
                        cf = Math.sqrt(phi);
                        B = Math.max(0, Math.min(0.05, slope / phi));
                    }
                }
            } else cf = fref / (n * Math.sqrt(1 + B * (double) n * n));                     // first found partial anchors cf
        }
        // Fewer than three partials leave the reading's fit fields untouched.
        if (g >= 3) {
            r.fitB = B; r.fitF0 = cf; r.fitN = g;
            r.fitNs = Arrays.copyOf(gN, g); r.fitHz = Arrays.copyOf(gHz, g);
        }
    }

    private void spectrum(Model m, int k, Reading r) {
        int P = Math.max(1, Math.min(NP, specPartial));
        double fqC = m.partialHz(k, P);
        if (!(fqC > 0) || fqC > fs * 0.45) return;
        int N = 16384; double[] hn = hann(N); long start = total - N;
        float[] mag = new float[61]; double[] raw = new double[61]; double maxv = 0;
        for (int i = 0; i <= 60; i++) {
            // 61 Goertzel probes at 1¢ steps, from -30¢ to +30¢ around the partial's target.
            double fq = fqC * Math.pow(2, (i - 30) / 1200.0);
            double w = 2 * Math.PI * fq / fs, cw = 2 * Math.cos(w), s1 = 0, s2 = 0, x;
            for (int n = 0; n < N; n++) { x = at(start + n) * hn[n] + cw * s1 - s2; s2 = s1; s1 = x; }
            double mm = Math.sqrt(Math.max(0, s1 * s1 + s2 * s2 - cw * s1 * s2));
            raw[i] = mm; if (mm > maxv) maxv = mm;                      // ±30¢ at 1¢ steps
        } int best = 0;
        for (int i = 0; i < 61; i++) {
            mag[i] = (float) Math.max(-60, 20 * Math.log10(raw[i] / (maxv + 1e-20) + 1e-12));
            // The >= sends ties to the higher index.
            if (raw[i] >= raw[best]) best = i;
        }
        r.spectrum = mag; r.spectrumPartial = P;
        // Same 1e-4 floor as the demodulator's magnitude gate, using the same N/2 scaling.
        if (maxv / (N / 2.0) > 1e-4) {
            double off = 0;
            if (best > 0 && best < 60) {
                // The parabolic refine here runs on the dB values rather than raw magnitudes.
                double l = mag[best - 1], cc = mag[best], rg = mag[best + 1];
                double d = l - 2 * cc + rg; if (d < 0) off = 0.5 * (l - rg) / d;
            }
            // Peak position in cents relative to the target; index 30 is 0¢.
            r.specPeakCents = best + off - 30;
        }
    }
}
