package org.jalsavex.capture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Derives a 4-corner document quad (xn,yn interleaved, normalized to the
 * mask size and clamped to [-0.02, 1.02], ordered by
 * {@link DocDetector#orderCorners}) from a per-pixel foreground-probability
 * mask.
 *
 * <p>Steps: largest connected component -> convex hull of its boundary ->
 * area-maximizing hull corners -> per-side line refinement. Every step
 * that cannot produce a usable result returns {@code null} instead of
 * guessing a quad.
 */
public final class QuadFromMask {

    private QuadFromMask() {}

    /**
     * {@code coverage} is the fraction of the whole mask covered by the
     * largest connected component the quad was fitted to.
     */
    public static final class Result {
        public final float[] quad;
        public final float coverage;
        /** Mean foreground probability inside the chosen component. */
        public final float meanProb;
        Result(float[] quad, float coverage, float meanProb) {
            this.quad = quad; this.coverage = coverage; this.meanProb = meanProb;
        }
    }

    public static Result fit(float[] prob, int w, int h) {
        // binarize at 0.5, label connected components (4-connectivity,
        // iterative flood fill to keep stack depth bounded)
        int[] lab = new int[w*h];
        int[] stack = new int[w*h];
        int bestLab = 0, bestSize = 0, nLab = 0;
        for (int s = 0; s < w*h; s++) {
            if (prob[s] < 0.5f || lab[s] != 0) continue;
            nLab++;
            int sp = 0, size = 0;
            // Each pixel is labelled when pushed, not when popped, so it enters the stack at most
            // once and a w*h stack cannot overflow.
            stack[sp++] = s; lab[s] = nLab;
            while (sp > 0) {
                int i = stack[--sp]; size++;
                int x = i % w, y = i / w;
                if (x > 0     && prob[i-1] >= 0.5f && lab[i-1] == 0) { lab[i-1] = nLab; stack[sp++] = i-1; }
                if (x < w-1   && prob[i+1] >= 0.5f && lab[i+1] == 0) { lab[i+1] = nLab; stack[sp++] = i+1; }
                if (y > 0     && prob[i-w] >= 0.5f && lab[i-w] == 0) { lab[i-w] = nLab; stack[sp++] = i-w; }
                if (y < h-1   && prob[i+w] >= 0.5f && lab[i+w] == 0) { lab[i+w] = nLab; stack[sp++] = i+w; }
            }
            // Strict comparison means that on a size tie the component found first in raster order
            // wins.
            if (size > bestSize) { bestSize = size; bestLab = nLab; }
        }
        float coverage = (float) bestSize / (w*h);
        // Components under 3% of the mask are rejected; for example, a 100x100 mask needs at least
        // 300 foreground pixels.
        if (bestSize < 0.03f * (w*h)) return null;

        // boundary pixels of the winning component + their prob sum
        List<float[]> pts = new ArrayList<>();
        double probSum = 0;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            if (lab[y*w+x] != bestLab) continue;
            probSum += prob[y*w+x];
            // Pixels on the mask edge count as boundary even when all in-image neighbours belong
            // to the component. Points sit at pixel centres.
            if (x == 0 || y == 0 || x == w-1 || y == h-1) { pts.add(new float[]{x+.5f,y+.5f}); continue; }
            if (lab[y*w+x-1] != bestLab || lab[y*w+x+1] != bestLab
             || lab[(y-1)*w+x] != bestLab || lab[(y+1)*w+x] != bestLab)
                pts.add(new float[]{x+.5f,y+.5f});
        }
        float meanProb = (float) (probSum / bestSize);
        float[][] hull = hull(pts);
        if (hull.length < 4) return null;
        int[] c = corners(hull);
        if (c == null) return null;
        float[] quad = new float[8];
        for (int i = 0; i < 4; i++) {
            quad[i*2]   = hull[c[i]][0];
            quad[i*2+1] = hull[c[i]][1];
        }
        quad = refineSides(quad, hull);
        if (quad == null) return null;
        for (int i = 0; i < 4; i++) {
            // x and y are divided by different sizes. Refined corners can fall outside the mask,
            // which is why they are clamped.
            quad[i*2]   = clamp(quad[i*2]   / w);
            quad[i*2+1] = clamp(quad[i*2+1] / h);
        }
        return new Result(DocDetector.orderCorners(quad), coverage, meanProb);
    }

    // Andrew's monotone chain; returns hull in counter-clockwise order
    static float[][] hull(List<float[]> pts) {
        float[][] p = pts.toArray(new float[0][]);
        Arrays.sort(p, (a, b) -> a[0] != b[0] ? Float.compare(a[0], b[0]) : Float.compare(a[1], b[1]));
        int n = p.length;
        if (n < 3) return p;
        float[][] h = new float[2*n][];
        int k = 0;
        for (int i = 0; i < n; i++) {
            while (k >= 2 && cross(h[k-2], h[k-1], p[i]) <= 0) k--;
            h[k++] = p[i];
        }
        // Starting t at k+1 stops the upper-hull pass from popping points of the finished lower
        // hull.
        for (int i = n-2, t = k+1; i >= 0; i--) {
            while (k >= t && cross(h[k-2], h[k-1], p[i]) <= 0) k--;
            h[k++] = p[i];
        }
        // The last point pushed repeats the first hull point, so it is dropped.
        return Arrays.copyOf(h, Math.max(0, k-1));
    }

    static float cross(float[] o, float[] a, float[] b) {
        return (a[0]-o[0]) * (b[1]-o[1]) - (a[1]-o[1]) * (b[0]-o[0]);
    }

    static int[] corners(float[][] hull) {
        int n = hull.length;
        float best = -1; int ii = 0, jj = 0;
        for (int i = 0; i < n; i++) for (int j = i+1; j < n; j++) {
            float dx = hull[i][0]-hull[j][0], dy = hull[i][1]-hull[j][1];
            float d = dx*dx + dy*dy;
            if (d > best) { best = d; ii = i; jj = j; }
        }
        // farthest-point corners on each side of axis ii-jj; direction
        // is irrelevant — orderCorners canonicalizes afterwards
        float maxD = 0; int c2 = -1;
        float minD = 0; int c4 = -1;
        for (int k = 0; k < n; k++) {
            float d = cross(hull[ii], hull[jj], hull[k]);
            if (d > maxD) { maxD = d; c2 = k; }
            if (d < minD) { minD = d; c4 = k; }
        }
        // All hull points lie on one side of the diameter, or on it, so no quad with area exists.
        if (c2 < 0 || c4 < 0) return null;
        // coordinate-descent on hull vertex indices to maximize quad
        // area, at most 50 rounds
        int[] q = sortCyclic(new int[]{ii, jj, c2, c4}, n);
        boolean moved = true;
        for (int guard = 0; moved && guard < 50; guard++) {
            moved = false;
            for (int c = 0; c < 4; c++) for (int d = -1; d <= 1; d += 2) {
                int[] q2 = q.clone();
                q2[c] = (q[c] + d + n) % n;
                // A one-step move can only collide with a cyclic neighbour, so this keeps four
                // distinct vertices in the same cyclic order.
                if (q2[c] == q2[(c+1)%4] || q2[c] == q2[(c+3)%4]) continue;
                // The 1e-3 margin stops float noise from flipping between equal-area positions.
                if (area(hull, q2) > area(hull, q) + 1e-3f) { q = q2; moved = true; }
            }
        }
        return q;
    }

    static int[] sortCyclic(int[] q, int n) {
        int[] s = q.clone();
        Arrays.sort(s);      // ascending around a convex hull = a valid cyclic order
        return s;
    }

    static float area(float[][] hull, int[] q) {
        float a = 0;
        for (int i = 0; i < 4; i++) {
            float[] u = hull[q[i]], v = hull[q[(i+1)%4]];
            a += u[0]*v[1] - v[0]*u[1];
        }
        // The shoelace sum is signed, and abs makes the result independent of orientation.
        return Math.abs(a) / 2;
    }

    /**
     * Each side line is fitted (total least squares) to the hull
     * vertices within 1.5 px of it and between 10% and 90% of the way
     * along it; a side with fewer than 3 such vertices keeps its coarse
     * line. Corners are then recomputed as intersections of consecutive
     * lines. Returns null if a side is shorter than 2 px, and the coarse
     * quad if two lines are parallel or a corner moves more than 12 px.
     */
    static float[] refineSides(float[] quad, float[][] hull) {
        double[][] line = new double[4][];      // a,b,c with a*x+b*y=c, unit normal
        for (int i = 0; i < 4; i++) {
            int i2 = (i + 1) % 4;
            double x0 = quad[i*2], y0 = quad[i*2+1], x1 = quad[i2*2], y1 = quad[i2*2+1];
            double dx = x1 - x0, dy = y1 - y0, len = Math.hypot(dx, dy);
            if (len < 2) return null;
            double nx = -dy / len, ny = dx / len;
            double sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0; int n = 0;
            for (float[] v : hull) {
                double d = Math.abs((v[0]-x0)*nx + (v[1]-y0)*ny);
                // t is the fraction along the edge, 0 at corner i and 1 at corner i+1. The 10% to
                // 90% window keeps out points that belong to the neighbouring sides.
                double t = ((v[0]-x0)*dx + (v[1]-y0)*dy) / (len*len);
                if (d > 1.5 || t <= 0.1 || t >= 0.9) continue;
                sx += v[0]; sy += v[1]; sxx += v[0]*v[0]; syy += v[1]*v[1]; sxy += v[0]*v[1]; n++;
            }
            if (n < 3) { line[i] = new double[]{nx, ny, nx*x0 + ny*y0}; continue; }
            double mx = sx/n, my = sy/n;                 // TLS: normal = eigenvector of smaller eigenvalue
            // Example: points along the x axis give sxy-term 0 and a positive x variance, so theta
            // is 0 and the normal is (0,1).
            double theta = 0.5*Math.atan2(2*(sxy/n - mx*my), (sxx/n - mx*mx) - (syy/n - my*my));
            nx = -Math.sin(theta); ny = Math.cos(theta);
            line[i] = new double[]{nx, ny, mx*nx + my*ny};
        }
        float[] out = new float[8];
        for (int i = 0; i < 4; i++) {
            double[] l = line[(i + 3) % 4], m = line[i];   // corner i = line[i-1] ∩ line[i]
            double det = l[0]*m[1] - m[0]*l[1];
            if (Math.abs(det) < 1e-6) return quad;         // parallel sides: keep coarse
            out[i*2]   = (float)((l[2]*m[1] - m[2]*l[1]) / det);
            out[i*2+1] = (float)((l[0]*m[2] - m[0]*l[2]) / det);
            // The 12 px limit is in mask pixels, because normalization happens later. One bad
            // corner discards all refined corners.
            if (Math.hypot(out[i*2] - quad[i*2], out[i*2+1] - quad[i*2+1]) > 12) return quad;
        }
        return out;
    }

    private static float clamp(float v) {
        return v < -0.02f ? -0.02f : Math.min(1.02f, v);
    }
}
