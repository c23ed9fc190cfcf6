/*
 * Custom Android views and helpers for a tuner screen: a glyph icon, a level bar, a line graph, a
 * spectrum plot, a tappable keyboard strip, a centred meter and two phase-driven strobe displays.
 * Each view keeps its latest values in fields, a set method stores them and requests a redraw, and
 * onDraw rebuilds the whole picture from those fields and the current view size. Sizes come from
 * the view size or from dp, so nothing depends on raw pixel density. The colour constants are
 * shared by every view here.
 */
package com.altavel.tunin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class Views {
    private Views() {}
    /**
     * Converts density-independent units to pixels; with a density of 2.5, dp(c, 4) gives 10 px.
     */
    static float dp(Context c, float v) {
        return v * c.getResources().getDisplayMetrics().density;
    }

    /** Colours used across views. */
    static final int BG = 0xff000000, CARD = 0xff1c1c1e, CARD2 = 0xff2c2c2e,
            TRACK = 0xff141414, GREEN = 0xff1f6f35, GREEN_HI = 0xff30d158,
            ORANGE = 0xfff5a623, YELLOW = 0xffe5c100, MUTED = 0xff8e8e93,
            TEXT = 0xffffffff, TICK = 0xff8a8a8a, STROBE = 0xffe8862a;

    /** Small vector icon; kind selects the glyph. */
    static final class Icon extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Neither colour field triggers a redraw when changed, so a caller that changes color or
         * hole must invalidate the view.
         */
        int color = 0xffffffff;
        int hole = CARD;
        final int kind;

        Icon(Context c, int kind) { super(c); this.kind = kind; }

        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            float s = Math.min(w, h);
            // The glyph is drawn in a centred square of side s, so a 200x100 view draws in a
            // 100x100 square starting at x = 50.
            float ox = (w - s) / 2, oy = (h - s) / 2;
            p.setColor(color);
            p.setStrokeCap(Paint.Cap.ROUND);
            // Kind 0 strokes a diagonal up from a filled dot at lower left, then a path that runs
            // down, bends through a quadratic corner and continues right; any kind above 3 falls
            // through to the gear.
            if (kind == 0) {
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(s * 0.09f);
                float bx = ox + s * 0.2f, by = oy + s * 0.85f;
                c.drawLine(bx, by, ox + s * 0.45f, oy + s * 0.55f, p);
                Path path = new Path();
                float px = ox + s * 0.42f;
                path.moveTo(px, oy + s * 0.2f);
                path.lineTo(px, oy + s * 0.5f);
                float py = oy + s * 0.62f;
                path.quadTo(px, py, ox + s * 0.55f, py);
                path.lineTo(ox + s * 0.85f, py);
                c.drawPath(path, p);
                p.setStyle(Paint.Style.FILL);
                c.drawCircle(bx, by, s * 0.08f, p);
            } else if (kind == 1) {
                // Keyboard: body, key gaps, then the raised keys.
                p.setStyle(Paint.Style.FILL);
                float top = oy + s * 0.2f, bot = oy + s * 0.8f;
                float round = s * 0.08f;
                c.drawRoundRect(ox + s * 0.12f, top, ox + s * 0.88f, bot, round, round, p);
                // The hole colour paints over the filled body to show gaps and raised keys, so it
                // only reads correctly on a background of the same colour.
                p.setColor(hole);
                for (int i = 1; i < 4; i++) {
                    float x = ox + (i * 0.19f + 0.12f) * s;
                    float half = s * 0.015f;
                    c.drawRect(x - half, top, x + half, bot, p);
                }
                for (int i = 1; i <= 3; i++) {
                    float x = ox + (i * 0.19f + 0.12f) * s;
                    float half = s * 0.06f;
                    c.drawRect(x - half, top, x + half, oy + s * 0.52f, p);
                }
            } else if (kind == 2) {
                // Bulleted list.
                p.setStyle(Paint.Style.FILL);
                for (int i = 0; i < 3; i++) {
                    float y = oy + (i * 0.22f + 0.28f) * s;
                    c.drawCircle(ox + s * 0.18f, y, s * 0.06f, p);
                    float half = s * 0.045f;
                    float round = s * 0.04f;
                    c.drawRoundRect(ox + s * 0.32f, y - half, ox + s * 0.88f, y + half,
                            round, round, p);
                }
            } else if (kind == 3) {
                // Vertical bars of varying height.
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(s * 0.07f);
                float[] bars = {0.2f, 0.45f, 0.75f, 0.5f, 0.85f, 0.4f, 0.25f};
                for (int i = 0; i < 7; i++) {
                    float x = ox + (i * 0.12f + 0.14f) * s;
                    float half = bars[i] * s / 2;
                    float cy = oy + s / 2;
                    c.drawLine(x, cy - half, x, cy + half, p);
                }
            } else {
                // Gear: eight teeth around a ring.
                p.setStyle(Paint.Style.FILL);
                float cx = ox + s / 2, cy = oy + s / 2;
                // Each tooth is drawn at the top and the canvas is turned 45 degrees about the
                // centre; eight turns make a full circle, and restore undoes the rotation before
                // the ring is drawn.
                c.save();
                for (int i = 0; i < 8; i++) {
                    float tw = s * 0.08f;
                    float round = s * 0.03f;
                    c.drawRoundRect(cx - tw, cy - s * 0.42f, cx + tw, cy - s * 0.2f,
                            round, round, p);
                    c.rotate(45, cx, cy);
                }
                c.restore();
                // The ring covers the inner ends of the teeth, and the smaller hole-coloured
                // circle punches the centre.
                c.drawCircle(cx, cy, s * 0.3f, p);
                p.setColor(hole);
                c.drawCircle(cx, cy, s * 0.12f, p);
            }
        }
    }

    static final class Level extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Fill fraction from 0 to 1; zero draws only the grey track.
         */
        float v;
        Level(Context c) { super(c); }
        void set(double rms) {
            // The tiny offset keeps the logarithm finite when rms is exactly zero.
            double db = 20 * Math.log10(rms + 1e-9);
            // Maps -70..0 dB linearly onto 0..1 and clamps: rms 1 gives 1, rms 0.01 is -40 dB and
            // gives about 0.43, anything quieter than -70 dB gives 0.
            float nv = (float) Math.max(0, Math.min(1, (db + 70) / 70));
            // Changes of half a percent or less are ignored, which avoids a redraw for every small
            // jitter.
            if (Math.abs(nv - v) > 0.005) { v = nv; invalidate(); }
        }
        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            p.setColor(0xff333333); c.drawRoundRect(0, 0, w, h, h / 2, h / 2, p);
            p.setColor(ORANGE);
            if (v > 0) c.drawRoundRect(0, 0, w * v, h, h / 2, h / 2, p);
        }
    }

    /** Line plot of data between lo and hi; NaN entries break the line. */
    static final class Graph extends View {
        final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint axis = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        double[] data = new double[0];
        double lo = -20, hi = 20;
        /**
         * Index of the sample to highlight with a dot; -1 or any index outside data draws no dot.
         */
        int mark = -1;

        Graph(Context c) {
            super(c);
            line.setColor(0xffffffff); line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(dp(c, 2));
            axis.setColor(0xff555555); axis.setStyle(Paint.Style.STROKE);
            axis.setStrokeWidth(dp(c, 1));
            axis.setPathEffect(new DashPathEffect(
                    new float[] {dp(c, 4), dp(c, 4)}, 0));
            dot.setColor(GREEN_HI);
        }

        void set(double[] d, double lo, double hi, int mark) {
            data = d; this.lo = lo; this.hi = hi; this.mark = mark;
            invalidate();
        }

        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight(), pad = dp(getContext(), 6);
            double span = (h - pad * 2);
            // Values map linearly so hi sits at pad and lo at h - pad; with h = 100, pad = 6, lo =
            // -20 and hi = 20, span is 88 and zero lands at 6 + 88 * 20 / 40 = 50. If zero lies
            // outside lo..hi the dashed line falls outside the padded area.
            float zero = (float) (pad + span * (hi - 0) / (hi - lo));
            c.drawLine(0, zero, w, zero, axis);

            Path path = new Path();
            boolean started = false;
            for (int i = 0; i < data.length; i++) {
                double v = data[i];
                // Resetting started makes the next valid point begin a new subpath with moveTo
                // instead of joining across the gap.
                if (Double.isNaN(v)) { started = false; continue; }
                // Points are spaced evenly by sample index.
                float x = data.length == 1 ? w / 2f
                        : w * i / (float) (data.length - 1);
                // Out-of-range values are pinned to the top or bottom edge rather than drawn off
                // the view.
                double vc = Math.max(lo, Math.min(hi, v));
                float y = (float) (pad + span * (hi - vc) / (hi - lo));
                if (started) path.lineTo(x, y); else path.moveTo(x, y);
                started = true;
            }
            c.drawPath(path, line);

            // The highlight dot uses the unclamped value, so a marked value outside lo..hi is
            // drawn beyond the padded area.
            if (mark >= 0 && mark < data.length && !Double.isNaN(data[mark])) {
                float x = data.length == 1 ? w / 2f : mark * w / (float) (data.length - 1);
                float y = (float) (pad + span * (hi - data[mark]) / (hi - lo));
                c.drawCircle(x, y, dp(getContext(), 5), dot);
            }
        }
    }

    /** Spectrum curve with the peak offset labelled. */
    static final class Spectrum extends View {
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint axis = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Level per bin in dB; stays null until the first set, and then only the centre line and
         * label are drawn.
         */
        float[] db;
        double peak = Double.NaN;

        Spectrum(Context c) {
            super(c);
            axis.setColor(GREEN_HI); axis.setStyle(Paint.Style.STROKE);
            axis.setStrokeWidth(dp(c, 1.5f));
            axis.setPathEffect(new DashPathEffect(
                    new float[] {dp(c, 4), dp(c, 4)}, 0));
            txt.setColor(TEXT); txt.setTextSize(dp(c, 14));
            txt.setTextAlign(Paint.Align.CENTER);
        }

        void set(float[] d, double peak) {
            db = d; this.peak = peak; invalidate();
        }

        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            if (db != null) {
                Path p = new Path();
                p.moveTo(0, h);
                for (int i = 0; i < db.length; i++) {
                    float x = w * i / (float) (db.length - 1);
                    // Range -60..0 dB.
                    float t = (db[i] + 60f) / 60f;
                    // A bin at -60 dB sits on the bottom edge and one at 0 dB reaches 88% of the
                    // height; on h = 100, -30 dB gives t = 0.5 and y = 56.
                    p.lineTo(x, h - h * 0.88f * t);
                }
                p.lineTo(w, h);
                // The path starts and ends on the bottom edge, so closing it gives a filled area
                // under the curve.
                p.close();
                fill.setColor(0xff7a5220);
                c.drawPath(p, fill);
            }
            // Centre line.
            c.drawLine(w / 2, 0, w / 2, h, axis);
            if (!Double.isNaN(peak)) {
                // ±30 spans the full width.
                float x = (float) (w / 2 + (peak / 30.0) * w / 2);
                // The label is kept at least 24 dp from each side so the centred text stays
                // inside; with w = 300, a peak of +15 gives x = 225 before clamping.
                x = Math.max(dp(getContext(), 24),
                        Math.min(w - dp(getContext(), 24), x));
                c.drawText(String.format(java.util.Locale.US, "%+.1f", peak),
                        x, dp(getContext(), 16), txt);
            }
        }
    }

    static final class KeyStrip extends View {
        interface OnKey { void key(int key); }

        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        OnKey listener;
        /**
         * Highlighted key number in 1..88; setKey redraws only when it changes.
         */
        int key = 49;
        /**
         * Key numbers that get a green dot; numbers outside 1..88 are skipped when drawing, and
         * redrawing after a change is up to the caller.
         */
        java.util.Set<Integer> marked = new java.util.HashSet<>();

        KeyStrip(Context c) { super(c); }

        static boolean black(int n) {
            // Colour pattern repeats every 12 keys starting at key 1, which is white; across keys
            // 1..88 this yields 52 white and 36 black keys, matching the 52 white slots the width
            // is divided into.
            int m = Math.floorMod(n - 1, 12);
            return m == 1 || m == 4 || m == 6 || m == 9 || m == 11;
        }

        void setKey(int k) {
            if (k != key) { key = k; invalidate(); }
        }

        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            float whiteW = w / 52f;
            // Visible gaps between white keys, like a keyboard.
            float gap = dp(getContext(), 1);
            float[] x = new float[89]; int wi = 0;
            for (int n = 1; n <= 88; n++) {
                // White keys take consecutive slots; a black key starts 0.3 of a slot before the
                // next white slot and is 0.6 wide, so it straddles the boundary between its two
                // neighbouring whites.
                if (!black(n)) { x[n] = wi * whiteW; wi++; }
                else x[n] = wi * whiteW - whiteW * 0.30f;
            }
            // Whites.
            for (int n = 1; n <= 88; n++) {
                if (black(n)) continue;
                p.setColor(n == key ? STROBE : 0xffd0d0d0);
                c.drawRect(x[n] + gap * 0.8f, 0, x[n] + whiteW - gap * 0.8f,
                        h, p);
            }
            // Blacks.
            for (int n = 1; n <= 88; n++) {
                if (!black(n)) continue;
                p.setColor(n == key ? STROBE : 0xff222222);
                c.drawRect(x[n], 0, x[n] + whiteW * 0.6f, h * 0.62f, p);
            }
            p.setColor(GREEN_HI);
            for (int n : marked) {
                if (n < 1 || n > 88) continue;
                // A dot is centred on its key: the slot boundary for a black key, the middle of
                // the slot for a white key.
                float cx = black(n) ? x[n] + whiteW * 0.30f
                        : x[n] + whiteW / 2;
                c.drawCircle(cx, h - gap * 3.5f, gap * 2.2f, p);
            }
        }

        @Override public boolean onTouchEvent(android.view.MotionEvent e) {
            // Returning true for every event keeps the gesture delivered to this view, so the
            // later ACTION_UP arrives; only the UP picks a key.
            if (e.getAction() != android.view.MotionEvent.ACTION_UP ||
                    listener == null) return true;
            // Nearest key centre; black keys only count in their upper part.
            float w = getWidth() / 52f;
            int wi = 0, best = 1; float bd = Float.MAX_VALUE;
            for (int n = 1; n <= 88; n++) {
                float cx;
                if (!black(n)) { cx = wi * w + w / 2; wi++; }
                else {
                    if (e.getY() > getHeight() * 0.62f) continue;
                    // A black key's centre is the boundary between white slots, the same point its
                    // drawing straddles.
                    cx = wi * w;
                }
                float d = Math.abs(e.getX() - cx);
                // At a slot boundary in the upper part, the white neighbours are half a slot away
                // and the black key is at distance zero, so the black key wins.
                if (black(n)) d *= 0.6f; // favour blacks when both plausible
                if (d < bd) { bd = d; best = n; }
            }
            // best starts at key 1, so a view with no width reports key 1.
            listener.key(best);
            performClick();
            return true;
        }

        /**
         * Called from onTouchEvent after each reported key, so the view's normal click handling
         * runs for a tap.
         */
        @Override public boolean performClick() { return super.performClick(); }
    }

    /** Centred meter: the needle moves left/right within ±range. */
    static final class Meter extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final android.graphics.RectF r = new android.graphics.RectF();
        /**
         * NaN hides the needle; only the track, centre band and ticks are drawn.
         */
        double value = Double.NaN;
        double range;
        boolean thin;

        Meter(Context c, double range, boolean thin) {
            super(c); this.range = range; this.thin = thin;
        }

        void set(double v) {
            // A NaN argument always counts as a change, because NaN is unequal to itself, so
            // repeated NaN still redraws.
            if (v != value) { value = v; invalidate(); }
        }

        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            float uw = dp(getContext(), 1);
            float round = thin ? h / 2 : dp(getContext(), 10);

            p.setStyle(Paint.Style.FILL);
            p.setColor(thin ? 0xff1a1a1a : TRACK);
            r.set(0, 0, w, h);
            c.drawRoundRect(r, round, round, p);

            float pad = thin ? h * 0.4f : dp(getContext(), 10);
            // Equals w / 2; the green band marks the centre of the usable width between the two
            // pads.
            float cx = (pad + (w - pad)) / 2;
            p.setColor(GREEN);
            float ch = thin ? uw * 2.5f : uw * 10;
            c.drawRect(cx - ch / 2, 0, cx + ch / 2, h, p);

            // Five scale ticks across the usable width.
            p.setColor(TICK);
            for (int i = 0; i <= 4; i++) {
                float tx = pad + (w - pad - pad) * i / 4f;
                float tw = uw * 0.8f;
                float top = h * 0.32f, bot = h * 0.68f;
                c.drawRect(tx - tw, top, tx + tw, bot, p);
            }

            if (!Double.isNaN(value)) {
                double v = Math.max(-range, Math.min(range, value));
                // The needle moves half the usable width for a full range: with w = 200, pad = 10,
                // range 50 and value 25, tx = 100 + 0.5 * 90 = 145. Values beyond plus or minus
                // range stop at the end ticks.
                float tx = (float) (cx + (v / range) * (w - pad - pad) / 2);
                p.setColor(0xffffffff);
                float nw = uw * (thin ? 3.5f : 3);
                r.set(tx - nw, h * (thin ? 0.2f : 0.1f),
                        tx + nw, h * (thin ? 0.8f : 0.9f));
                c.drawRoundRect(r, nw, nw, p);
            }
        }
    }

    // Four concentric rings of dashed arcs, each rotated by its phase.
    static final class Spinner extends View {
        /**
         * Segment counts per ring, from the outermost to the innermost.
         */
        static final int[] SEGS = {8, 12, 16, 24};
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final double[] phase = new double[4];
        final boolean[] valid = new boolean[4];
        Spinner(Context c) {
            super(c);
            p.setStyle(Paint.Style.STROKE);
        }
        /**
         * Copies the first four entries, so both arrays must hold at least four values.
         */
        void set(double[] ph, boolean[] v) {
            for (int i = 0; i < 4; i++) { phase[i] = ph[i]; valid[i] = v[i]; }
            invalidate();
        }
        final android.graphics.RectF r = new android.graphics.RectF();
        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            float cx = w / 2, cy = h / 2;
            float outer = Math.min(w, h) / 2 - dp(getContext(), 2);
            float[] rad = {outer * 0.88f, outer * 0.66f, outer * 0.47f,
                    outer * 0.32f};
            float[] sw =
                    {outer * 0.20f, outer * 0.15f, outer * 0.11f, outer * 0.08f};
            for (int i = 0; i < 4; i++) {
                p.setStrokeWidth(sw[i]);
                p.setColor(valid[i] ? STROBE : 0xff4a3218);
                int segs = SEGS[i];
                float step = 360f / segs;
                // A phase change of 2 pi turns a ring by exactly one segment, 360 / segs degrees,
                // so each ring repeats after one segment whatever its count.
                float rot = (float) Math.toDegrees(phase[i] / segs);
                r.set(cx - rad[i], cy - rad[i], cx + rad[i], cy + rad[i]);
                for (int s = 0; s < segs; s++)
                    c.drawArc(r, rot + s * step, step * 0.55f, false, p);
            }
        }
    }

    // Three stacked strobe bands with 4, 8 and 12 streaks across,
    // each shifted by its phase.
    static final class StrobeBands extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final double[] phase = new double[3];
        final boolean[] valid = new boolean[3];
        final android.graphics.RectF r = new android.graphics.RectF();
        int color = YELLOW;

        StrobeBands(Context c) { super(c); }

        void set(double[] ph, boolean[] v) {
            for (int i = 0; i < 3; i++) { phase[i] = ph[i]; valid[i] = v[i]; }
            invalidate();
        }

        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            float round = dp(getContext(), 14);
            // Background slab.
            p.setColor(0xff0b0b0b);
            r.set(0, 0, w, h);
            c.drawRoundRect(r, round, round, p);

            c.save();
            Path clip = new Path();
            clip.addRoundRect(r, round, round, Path.Direction.CW);
            // Clipping to the rounded slab trims streaks at the corners and edges, and restore
            // lifts the clip afterwards.
            c.clipPath(clip);

            int[] segs = {4, 8, 12};
            float bandH = h / 3f;
            float pad = dp(getContext(), 8);
            for (int i = 0; i < 3; i++) {
                float seg = w / segs[i];
                // A phase of 2 pi shifts a band by one whole segment, so bands with more streaks
                // move proportionally less far per radian.
                float off = (float) (phase[i] / (2 * Math.PI) * seg);
                // Folds negative offsets into 0..seg: with seg = 50, an offset of -10 becomes 40.
                off = ((off % seg) + seg) % seg;
                p.setColor(valid[i] ? color : 0xff3a3520);
                float top = i * bandH + pad / 2;
                float bot = (i + 1) * bandH - pad / 2;
                // One row of rounded streaks per band, half a segment wide.
                float sw = seg / 2f;
                // Starting one segment left of the offset and running past w + seg keeps the bands
                // covered at both edges for any offset.
                float start = off - seg;
                for (float x = start; x < w + seg; x += seg) {
                    r.set(x, top, x + sw, bot);
                    c.drawRoundRect(r, dp(getContext(), 5),
                            dp(getContext(), 5), p);
                }
            }
            c.restore();
        }
    }
}
