/*
 * Computes an in-place forward discrete Fourier transform of one fixed power-of-two size. The
 * constructor precomputes the twiddle factors and a bit-reversal permutation once, and every
 * transform() call reuses them.
 */
package com.altavel.tunin;

/** Iterative radix-2 Cooley–Tukey FFT. */
final class Fft {
    final double[] cos, sin;
    final int n;
    final int[] rev;

    Fft(int size) {
        n = size;
        int half = n / 2;
        cos = new double[half];
        sin = new double[half];
        for (int k = 0; k < half; k++) {
            double a = -2 * Math.PI * k / n;
            cos[k] = Math.cos(a);
            sin[k] = Math.sin(a);
        }
        rev = new int[n];
        int bits = Integer.numberOfTrailingZeros(n);
        // Reverses the low log2(n) bits of i, e.g. for n = 8, index 1 (001) maps to 4 (100); this
        // holds only when n is a power of two.
        for (int i = 0; i < n; i++) rev[i] = Integer.reverse(i) >>> (32 - bits);
    }

    /** In-place forward transform. */
    void transform(double[] re, double[] im) {
        for (int i = 0; i < n; i++) {
            int j = rev[i];
            if (j > i) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            // step maps butterfly k to twiddle index t = k·n/len, so the last stage, where len =
            // n, uses every table entry; the output is not scaled by 1/n.
            int half = len >> 1, step = n / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0, t = 0; k < half; k++, t += step) {
                    int a = i + k, b = a + half;
                    double tr = re[b] * cos[t] - im[b] * sin[t];
                    double ti = re[b] * sin[t] + im[b] * cos[t];
                    re[b] = re[a] - tr; im[b] = im[a] - ti;
                    re[a] += tr; im[a] += ti;
                }
            }
        }
    }
}
