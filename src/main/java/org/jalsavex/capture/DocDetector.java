package org.jalsavex.capture;

/**
 * Detects a "page candidate" quadrilateral in a document photo and returns the
 * four corner coordinates (normalized 0..1). Pure math — no OpenCV dependency.
 *
 * <p>Algorithm (classic &amp; fast):
 * <ol>
 *   <li>Gaussian-blur a small luminance image to kill sensor speckle.</li>
 *   <li>Sobel magnitude → edge map; pick a threshold from the magnitude histogram.</li>
 *   <li>Hough line transform over (rho, theta) accumulator.</li>
 *   <li>Keep lines close to horizontal and close to vertical, and split them by
 *       position into top/bottom and left/right candidates.</li>
 *   <li>Intersect candidate line combinations → 4 corners.</li>
 *   <li>Score each candidate by sampling along its edges; pick the best.</li>
 *   <li>Validate that the quad is convex, has reasonable angles, and covers at
 *       least a meaningful fraction of the frame.</li>
 * </ol>
 */
public final class DocDetector {

    private DocDetector() {}

    /** Result of detection — values are normalized to image width/height, scaled to 1. */
    public static final class Quad {
        /** Corner coords (x1,y1, x2,y2, x3,y3, x4,y4) — TL,TR,BR,BL ordering. */
        public final float[] p;
        /** Quality 0..1 — higher means more confident. */
        public final float score;
        public Quad(float[] p, float score) { this.p = p; this.score = score; }
        /** Maximum absolute coordinate displacement vs another quad, in normalized units. */
        public float maxShift(Quad other) {
            float m = 0f;
            // Corners are compared index by index, so both quads must use the same corner order.
            for (int i = 0; i < 8; i++) m = Math.max(m, Math.abs(p[i] - other.p[i]));
            return m;
        }
        public float area() {
            float a = 0f;
            for (int i = 0; i < 4; i++) {
                int j = (i + 1) % 4;
                // This is the shoelace formula, and the absolute value makes it independent of
                // winding.
                a += p[i * 2] * p[j * 2 + 1] - p[j * 2] * p[i * 2 + 1];
            }
            return Math.abs(a) / 2f;
        }
    }

    /**
     * Detect the best-scoring plausible document quad in a luminance image.
     * @param lum luminance pixels (downscaled by the caller)
     * @param w image width
     * @param h image height
     * @return Quad or null when no confident detection.
     */
    public static Quad detect(int[] lum, int w, int h) {
        // Smaller images leave too little interior once the 5x5 blur and the 2 px Hough border are
        // excluded.
        if (w < 32 || h < 32) return null;

        // 1. gaussian blur
        int[] gray = gaussian5(lum, w, h);

        // 2. Sobel magnitude
        int total = w * h;
        float[] mag = new float[total];
        float[] ang = new float[total];
        // histogram for adaptive threshold (1024 bins of width 2)
        int[] hist = new int[1024];
        for (int y = 1; y < h - 1; y++) {
            int row = y * w;
            for (int x = 1; x < w - 1; x++) {
                int i = row + x;
                int gxv =
                    (gray[i - w + 1] + 2 * gray[i + 1] + gray[i + w + 1])
                  - (gray[i - w - 1] + 2 * gray[i - 1] + gray[i + w - 1]);
                int gyv =
                    (gray[i + w - 1] + 2 * gray[i + w] + gray[i + w + 1])
                  - (gray[i - w - 1] + 2 * gray[i - w] + gray[i - w + 1]);
                float g = (float) Math.sqrt((double) gxv * gxv + (double) gyv * gyv);
                mag[i] = g;
                ang[i] = (float) Math.atan2(gyv, gxv);
                int idx = Math.min(1023, (int) (g / 2f));
                hist[idx]++;
            }
        }
        // Adaptive threshold: pick the magnitude at the 88th percentile of all pixels.
        // Heavier strokes (paper edge, ink, photographs) clearly stand out.
        int target = (int) (total * 0.88);
        int acc = 0, bin = 0;
        // When the counted pixels never reach target, bin stays 0 and thr falls to the 24 floor.
        // Only interior pixels are binned while target uses w*h, so a 32x32 image (900 binned
        // against a target of 901) always takes the floor.
        for (int i = 0; i < hist.length; i++) { acc += hist[i]; if (acc >= target) { bin = i; break; } }
        // The floor of 24 stops flat, low-contrast frames from treating noise as edges. For
        // example, bin 40 gives thr 80.
        float thr = Math.max(24f, bin * 2f);

        // 3. Hough transform
        int rhoMax = (int) Math.ceil(Math.sqrt((double) w * w + (double) h * h));
        int rhoBins = 2 * rhoMax + 1;
        float[] accumulator = new float[rhoBins * THETAS];
        // The 2 px border is skipped. Rows and columns 0 and w-1 / h-1 have no Sobel value at all.
        for (int y = 2; y < h - 2; y++) {
            int row = y * w;
            for (int x = 2; x < w - 2; x++) {
                int i = row + x;
                if (mag[i] < thr) continue;
                // vote only within ±12° of the gradient direction
                double a = ang[i]; if (a < 0) a += Math.PI;
                int aDeg = (int) Math.round(Math.toDegrees(a));
                // A pixel exactly at the threshold votes 1, and the strongest edges vote at most
                // 2.
                float inc = Math.min(2f, mag[i] / thr);  // weight by edge strength (cap 2)
                for (int t = -12; t <= 12; t++) {
                    int theta = aDeg + t; if (theta < 0) theta += THETAS; else if (theta >= THETAS) theta -= THETAS;
                    // |x*cos + y*sin| never exceeds the image diagonal, which is at most rhoMax.
                    // Adding rhoMax therefore keeps the index in 0..2*rhoMax.
                    int rho = Math.round(x * COS[theta] + y * SIN[theta]) + rhoMax;
                    accumulator[theta * rhoBins + rho] += inc;
                }
            }
        }

        // 4. local-maxima sweep on the accumulator
        int maxLines = 120;
        int[] lt = new int[maxLines], lr = new int[maxLines];
        float[] lsc = new float[maxLines];
        int ln = 0;
        // For example, a 200x150 image needs 24 votes.
        float minVote = Math.min(w, h) * 0.16f;
        for (int t = 0; t < THETAS; t++) {
            for (int r = 0; r < rhoBins; r++) {
                float v = accumulator[t * rhoBins + r];
                if (v < minVote) continue;
                boolean isMax = true;
                // This is 9x9 non-maximum suppression in (theta, rho). The test uses a strict
                // greater-than, so equal neighbours on a plateau are all kept as peaks.
                for (int dt = -4; dt <= 4 && isMax; dt++) {
                    int tt = t + dt; int rr = r;
                    // A Hough line (theta, rho) is the same line as (theta - 180, -rho), so
                    // stepping across the 0/180 wrap also mirrors the rho index. With index r =
                    // rho + rhoMax, the mirror of r is rhoBins - 1 - r.
                    if (tt < 0) { tt += THETAS; rr = rhoBins - 1 - r; }
                    else if (tt >= THETAS) { tt -= THETAS; rr = rhoBins - 1 - r; }
                    for (int dr = -4; dr <= 4; dr++) {
                        int rrr = rr + dr; if (rrr < 0 || rrr >= rhoBins) continue;
                        if (dt == 0 && dr == 0) continue;
                        if (accumulator[tt * rhoBins + rrr] > v) { isMax = false; break; }
                    }
                }
                if (!isMax) continue;
                // At most maxLines peaks are kept. Once full, a new peak only evicts the current
                // weakest, and only if it is stronger.
                if (ln < maxLines) {
                    lt[ln] = t; lr[ln] = r - rhoMax; lsc[ln] = v; ln++;
                } else {
                    // replace weakest if stronger
                    int weakest = 0;
                    for (int k = 1; k < ln; k++) if (lsc[k] < lsc[weakest]) weakest = k;
                    if (v > lsc[weakest]) { lt[weakest] = t; lr[weakest] = r - rhoMax; lsc[weakest] = v; }
                }
            }
        }
        // These are static fields overwritten by every detect call, so concurrent calls share
        // them.
        DEBUG_PEAKS_T = java.util.Arrays.copyOf(lt, ln);
        DEBUG_PEAKS_R = java.util.Arrays.copyOf(lr, ln);
        DEBUG_DIAG    = rhoMax;
        // At least one line per side is needed, so fewer than 4 peaks cannot form a quad.
        if (ln < 4) return null;

        // 5. classify lines as top / bottom (near-horizontal) and left / right (near-vertical)
        int[] topIdx = new int[ln]; float[] topPos = new float[ln]; int topN = 0;
        int[] botIdx = new int[ln]; float[] botPos = new float[ln]; int botN = 0;
        int[] leftIdx = new int[ln]; float[] leftPos = new float[ln]; int leftN = 0;
        int[] rightIdx = new int[ln]; float[] rightPos = new float[ln]; int rightN = 0;
        for (int i = 0; i < ln; i++) {
            int theta = lt[i];
            // Theta is the angle of the line normal. Theta near 90 means a near-horizontal line,
            // so 55..125 is within 35 degrees of horizontal. Lines at 36..54 and 126..144 fall
            // into neither group and are dropped.
            if (theta >= 55 && theta <= 125) {
                // horizontal: y at x = W/2
                float s = SIN[theta];
                if (Math.abs(s) < 1e-3) continue;
                // This solves x*cos + y*sin = rho for y at x = w/2. That y decides top versus
                // bottom relative to mid-height.
                float pos = (lr[i] - COS[theta] * (w / 2f)) / s;
                if (pos < h / 2f) { topIdx[topN] = i; topPos[topN] = pos; topN++; }
                else              { botIdx[botN] = i; botPos[botN] = pos; botN++; }
            } else if (theta <= 35 || theta >= 145) {
                // vertical: x at y = H/2
                float c = COS[theta];
                if (Math.abs(c) < 1e-3) continue;
                // This solves for x at y = h/2, which decides left versus right relative to
                // mid-width.
                float pos = (lr[i] - SIN[theta] * (h / 2f)) / c;
                if (pos < w / 2f) { leftIdx[leftN] = i; leftPos[leftN] = pos; leftN++; }
                else              { rightIdx[rightN] = i; rightPos[rightN] = pos; rightN++; }
            }
        }
        if (topN == 0 || botN == 0 || leftN == 0 || rightN == 0) return null;

        // Each pick returns at most 8 lines (5 strongest plus 3 outermost, deduplicated). That
        // bounds the loop below to 8^4 = 4096 candidate quads.
        int[] hTop = pick(topIdx, topPos, topN, lsc, true);
        int[] hBot = pick(botIdx, botPos, botN, lsc, false);
        int[] vL   = pick(leftIdx, leftPos, leftN, lsc, true);
        int[] vR   = pick(rightIdx, rightPos, rightN, lsc, false);

        // 6. generate candidate quads and score them
        float bestScore = -1f; float[] best = null;
        for (int a = 0; a < hTop.length; a++)
        for (int b = 0; b < hBot.length; b++)
        for (int c = 0; c < vL.length; c++)
        for (int d = 0; d < vR.length; d++) {
            float[] pts = new float[8];
            // Corners are written as TL, TR, BR, BL in pixel coords with y pointing down. The
            // scoring, the shoelace area and orderCorners all rely on that order.
            if (!intersect(lt[hTop[a]], lr[hTop[a]], lt[vL[c]], lr[vL[c]], pts, 0)) continue;
            if (!intersect(lt[hTop[a]], lr[hTop[a]], lt[vR[d]], lr[vR[d]], pts, 2)) continue;
            if (!intersect(lt[hBot[b]], lr[hBot[b]], lt[vR[d]], lr[vR[d]], pts, 4)) continue;
            if (!intersect(lt[hBot[b]], lr[hBot[b]], lt[vL[c]], lr[vL[c]], pts, 6)) continue;
            float score = scoreQuad(pts, w, h, mag, thr, gray);
            if (score > bestScore) { bestScore = score; best = pts; }
        }
        DEBUG_BEST = bestScore;
        // scoreQuad returns -1 for any rejected quad, so best stays null when every candidate
        // failed.
        if (best == null || bestScore < 0.40f) return null;

        // 7. iterative hill-climb: jitter each corner to maximize boundary energy
        best = refine(best, w, h, mag, thr, gray, bestScore);
        // Re-normalize corners and pack
        float[] norm = new float[8];
        for (int i = 0; i < 4; i++) {
            // scoreQuad accepts corners up to 4% outside the frame, so the normalized values are
            // clamped into 0..1.
            norm[i * 2 + 0] = clamp01(best[i * 2 + 0] / (w - 1));
            norm[i * 2 + 1] = clamp01(best[i * 2 + 1] / (h - 1));
        }
        // The returned score is the pre-refinement score, not a rescore of the refined corners.
        return new Quad(norm, bestScore);
    }

    /**
     * This is a coordinate-wise hill climb in pixel space. Each step size gets at most 6 passes,
     * and every corner stays within 6 px of q on each axis. A move is kept only if the energy
     * rises by more than 0.2% and the full score stays at least 90% of baseScore.
     */
    private static float[] refine(float[] q, int w, int h, float[] mag, float thr, int[] gray, float baseScore) {
        // Hill-climb in 3→2→1 pixel steps.
        float[] best = q.clone();
        float bestE = boundaryEnergy(best, w, h, mag);
        for (int step = 3; step >= 1; step--) {
            boolean improved = true;
            int iter = 0;
            while (improved && iter++ < 6) {
                improved = false;
                for (int pt = 0; pt < 4; pt++) {
                    for (int dir = 0; dir < 4; dir++) {
                        float dx = dir == 0 ?  step : dir == 1 ? -step : 0f;
                        float dy = dir == 2 ?  step : dir == 3 ? -step : 0f;
                        float ox = best[pt * 2], oy = best[pt * 2 + 1];
                        best[pt * 2]     = ox + dx;
                        best[pt * 2 + 1] = oy + dy;
                        // Keep within ±6px of the original quad
                        if (Math.abs(best[pt*2] - q[pt*2]) > 6 || Math.abs(best[pt*2+1] - q[pt*2+1]) > 6) {
                            best[pt*2] = ox; best[pt*2+1] = oy; continue;
                        }
                        float e = boundaryEnergy(best, w, h, mag);
                        // The margin is relative, so once bestE is 0 any positive energy counts as
                        // an improvement.
                        if (e > bestE * 1.002f) {
                            // Also check overall score stays high to avoid drifting into garbage
                            float s = scoreQuad(best, w, h, mag, thr, gray);
                            if (s >= baseScore * 0.90f) { bestE = e; improved = true; }
                            else { best[pt*2] = ox; best[pt*2+1] = oy; }
                        } else {
                            best[pt*2] = ox; best[pt*2+1] = oy;
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Each edge gets 44 samples, at t = 2/47 .. 45/47, trimming about 4% at each end. Off-image
     * samples still count in n but add nothing, which pulls quads back inside the frame. n is
     * always 176, so the zero guard never fires.
     */
    private static float boundaryEnergy(float[] q, int w, int h, float[] mag) {
        // Mean magnitude sampled along each edge (excluding a small end-cap
        // margin so corners don't bias the sum). Higher = the quad lies on
        // strong boundaries.
        float tot = 0; int n = 0;
        for (int e = 0; e < 4; e++) {
            int n1 = (e + 1) % 4;
            float dx = q[n1*2]   - q[e*2];
            float dy = q[n1*2+1] - q[e*2+1];
            int samples = 46;
            for (int s = 2; s < samples; s++) {
                float t = s / (float) (samples + 1);
                int sx = Math.round(q[e*2]   + dx * t);
                int sy = Math.round(q[e*2+1] + dy * t);
                n++;
                if (sx < 0 || sx >= w || sy < 0 || sy >= h) continue;
                tot += mag[sy * w + sx];
            }
        }
        return n == 0 ? 0f : tot / n;
    }

    /** Pick a representative subset of lines (top candidates by score + extremes by position). */
    private static int[] pick(int[] idx, float[] pos, int n, float[] score, boolean ascending) {
        Integer[] order = new Integer[n];
        Integer[] orderPos = new Integer[n];
        for (int i = 0; i < n; i++) { order[i] = i; orderPos[i] = i; }
        // The comparator has b before a, so the lines are sorted by Hough vote, strongest first.
        java.util.Arrays.sort(order, (a, b) -> Float.compare(score[idx[b]], score[idx[a]]));
        java.util.Arrays.sort(orderPos, (a, b) -> ascending ? Float.compare(pos[a], pos[b]) : Float.compare(pos[b], pos[a]));
        java.util.LinkedHashSet<Integer> s = new java.util.LinkedHashSet<>();
        for (int i = 0; i < Math.min(5, n); i++) s.add(idx[order[i]]);
        for (int i = 0; i < Math.min(3, n); i++) s.add(idx[orderPos[i]]);
        int[] r = new int[s.size()]; int k = 0;
        for (int v : s) r[k++] = v;
        return r;
    }

    /**
     * Greedy refinement: jitter each corner of the quad in ±x/±y pixel steps
     * (3, 2, then 1 px, at most ±6 px from the input) to maximize the edge
     * energy laid on the four sides.
     * @param q input quad in normalized coords (corners TL,TR,BR,BL).
     * @param lum luminance pixels.
     * @param w image width.
     * @param h image height.
     */
    public static float[] refineToEdges(float[] q, int[] lum, int w, int h) {
        // A null q or a tiny image returns q as given. Unlike refine, there is no score guard, and
        // the output is not clamped, so corners may land up to 6 px outside 0..1.
        if (q == null || w < 32 || h < 32) return q;
        int[] gray = gaussian5(lum, w, h);
        float[] mag = new float[w * h];
        for (int y = 1; y < h - 1; y++) {
            int row = y * w;
            for (int x = 1; x < w - 1; x++) {
                int i = row + x;
                int gxv = (gray[i - w + 1] + 2 * gray[i + 1] + gray[i + w + 1])
                        - (gray[i - w - 1] + 2 * gray[i - 1] + gray[i + w - 1]);
                int gyv = (gray[i + w - 1] + 2 * gray[i + w] + gray[i + w + 1])
                        - (gray[i - w - 1] + 2 * gray[i - w] + gray[i - w + 1]);
                mag[i] = (float) Math.sqrt((double) gxv * gxv + (double) gyv * gyv);
            }
        }
        // Pixel-coord copy of q
        float[] q_pix = new float[8];
        for (int i = 0; i < 4; i++) {
            q_pix[i*2]     = q[i*2]     * (w - 1);
            q_pix[i*2 + 1] = q[i*2 + 1] * (h - 1);
        }
        float[] best = q_pix.clone();
        float[] orig = q_pix.clone();
        float bestE  = boundaryEnergy(best, w, h, mag);
        // Try coarse-to-fine jitter
        int[] steps = {3, 2, 1};
        for (int step : steps) {
            boolean improved = true;
            int iter = 0;
            while (improved && iter++ < 6) {
                improved = false;
                for (int pt = 0; pt < 4; pt++) {
                    for (int dir = 0; dir < 4; dir++) {
                        float dx = dir == 0 ?  step : dir == 1 ? -step : 0f;
                        float dy = dir == 2 ?  step : dir == 3 ? -step : 0f;
                        float ox = best[pt*2], oy = best[pt*2 + 1];
                        best[pt*2]     = ox + dx;
                        best[pt*2 + 1] = oy + dy;
                        // cap jitter to ±6px from original
                        if (Math.abs(best[pt*2] - orig[pt*2]) > 6 || Math.abs(best[pt*2+1] - orig[pt*2+1]) > 6) {
                            best[pt*2] = ox; best[pt*2+1] = oy; continue;
                        }
                        float e = boundaryEnergy(best, w, h, mag);
                        if (e > bestE * 1.002f) { bestE = e; improved = true; }
                        else { best[pt*2] = ox; best[pt*2+1] = oy; }
                    }
                }
            }
        }
        // Re-normalize back to 0..1
        float[] out = new float[8];
        for (int i = 0; i < 4; i++) {
            out[i*2]     = best[i*2]     / (w - 1);
            out[i*2 + 1] = best[i*2 + 1] / (h - 1);
        }
        return out;
    }

    /** Debug-only: returns the raw quality score for a given quad. */
    public static float debugScore(int[] lum, int w, int h, float[] q) {
        int[] gray = gaussian5(lum, w, h);
        // Reuse pipeline up to magnitude + threshold
        int total = w * h;
        float[] mag = new float[total];
        int[] hist = new int[1024];
        for (int y = 1; y < h - 1; y++) {
            int row = y * w;
            for (int x = 1; x < w - 1; x++) {
                int i = row + x;
                int gxv =
                    (gray[i - w + 1] + 2 * gray[i + 1] + gray[i + w + 1])
                  - (gray[i - w - 1] + 2 * gray[i - 1] + gray[i + w - 1]);
                int gyv =
                    (gray[i + w - 1] + 2 * gray[i + w] + gray[i + w + 1])
                  - (gray[i - w - 1] + 2 * gray[i - w] + gray[i - w + 1]);
                mag[i] = (float) Math.sqrt((double) gxv * gxv + (double) gyv * gyv);
                int idx = Math.min(1023, (int) (mag[i] / 2f));
                hist[idx]++;
            }
        }
        int target = (int) (total * 0.88);
        int acc = 0, bin = 0;
        for (int i = 0; i < hist.length; i++) { acc += hist[i]; if (acc >= target) { bin = i; break; } }
        float thr = Math.max(24f, bin * 2f);
        return scoreQuad(q, w, h, mag, thr, gray);
    }

    /** Intersection of Hough lines theta1,rho1 / theta2,rho2; false when nearly parallel. */
    private static boolean intersect(int t1, int r1, int t2, int r2, float[] pts, int out) {
        float c1 = COS[t1], s1 = SIN[t1];
        float c2 = COS[t2], s2 = SIN[t2];
        // det equals sin(t2 - t1), so |det| < 0.2 rejects pairs within about 11.5 degrees of
        // parallel. The two lines below are Cramer's rule.
        float det = c1 * s2 - c2 * s1;
        if (Math.abs(det) < 0.2f) return false;
        float x = (s2 * r1 - s1 * r2) / det;
        float y = (c1 * r2 - c2 * r1) / det;
        pts[out] = x; pts[out + 1] = y;
        return true;
    }

    /**
     * Score a candidate quad. Higher = more like a document page.
     * <ul>
     *   <li>Reject if any vertex is outside the image (with small margin).</li>
     *   <li>Reject if the quad is non-convex.</li>
     *   <li>Reject if any side is shorter than 18% of the smaller image dimension.</li>
     *   <li>Reject if any corner angle is too far from 90° (|cos| &gt; 0.72).</li>
     *   <li>Reject if the area is too small (&lt; 14% of image) or too large (&gt; 97%).</li>
     *   <li>Sample along each edge: count samples with a consistent brightness step
     *       across the edge, and samples lying near a strong gradient.</li>
     * </ul>
     */
    private static float scoreQuad(float[] q, int w, int h, float[] mag, float thr, int[] gray) {
        // 1. convex + angles
        float marginX = w * 0.04f, marginY = h * 0.04f;
        for (int i = 0; i < 4; i++) {
            float x = q[i*2], y = q[i*2+1];
            if (x < -marginX || x > w - 1 + marginX || y < -marginY || y > h - 1 + marginY) return -1f;
        }
        float cross = 0f;
        for (int i = 0; i < 4; i++) {
            int i1 = (i + 1) % 4, i2 = (i + 2) % 4;
            float v1x = q[i1*2]   - q[i*2];
            float v1y = q[i1*2+1] - q[i*2+1];
            float v2x = q[i2*2]   - q[i1*2];
            float v2y = q[i2*2+1] - q[i1*2+1];
            float z = v1x * v2y - v1y * v2x;
            // A zero cross product leaves cross at 0, and the next corner then sets the sign. A
            // collinear corner is still rejected by the angle check, since its |cos| is 1.
            if (cross == 0f) cross = Math.signum(z);
            else if (Math.signum(z) != cross) return -1f;
            // angle at corner i1
            float dot = v1x * v2x + v1y * v2y;
            float l1 = (float) Math.hypot(v1x, v1y), l2 = (float) Math.hypot(v2x, v2y);
            // Each pass checks only v1, but over the four passes every side is checked once. This
            // also guarantees the nonzero side lengths that edgeContrastScore divides by.
            if (l1 < Math.min(w, h) * 0.18f) return -1f;
            // This is the cosine of the interior angle at corner i1. A limit of |cos| <= 0.72
            // keeps angles roughly between 44 and 136 degrees.
            float cosA = -dot / (l1 * l2 + 1e-6f);
            if (cosA > 0.72f || cosA < -0.72f) return -1f;
        }
        // 2. area bounds
        float area = 0f;
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            area += q[i*2] * q[j*2+1] - q[j*2] * q[i*2+1];
        }
        area = Math.abs(area) / 2f;
        float areaFrac = area / ((float) w * h);
        if (areaFrac < 0.14f || areaFrac > 0.97f) return -1f;

        // 3. contrast across the edges (inside vs outside the quad)
        float contrast = edgeContrastScore(q, w, h, gray);
        // 4. edge support — samples lying on or next to a strong gradient
        float edgeSupport = edgeSupportScore(q, w, h, mag, thr);

        // The weights sum to 1, and the area term saturates at 70% coverage. For example, contrast
        // 0.6, support 0.8 and area 0.35 give 0.30 + 0.24 + 0.10 = 0.64.
        return contrast * 0.5f + edgeSupport * 0.3f + Math.min(1f, areaFrac / 0.7f) * 0.2f;
    }

    /**
     * Fraction of quad-edge samples whose inner side is consistently brighter (or,
     * for the larger of the two counts, darker) than the outer side.
     */
    private static float edgeContrastScore(float[] q, int w, int h, int[] gray) {
        float cx = (q[0] + q[2] + q[4] + q[6]) / 4f;
        float cy = (q[1] + q[3] + q[5] + q[7]) / 4f;
        int brighter = 0, darker = 0, total = 0;
        for (int side = 0; side < 4; side++) {
            int s1 = (side + 1) % 4;
            float dx = q[s1*2] - q[side*2];
            float dy = q[s1*2+1] - q[side*2+1];
            float len = (float) Math.hypot(dx, dy);
            // unit normal, flipped to point toward the quad's centroid
            float nx = -dy / len, ny = dx / len;
            // The normal is flipped when it points away from the centroid, so "in" samples always
            // fall inside the quad for a convex shape.
            if ((cx - (q[side*2] + q[s1*2]) / 2f) * nx + (cy - (q[side*2+1] + q[s1*2+1]) / 2f) * ny < 0f) {
                nx = -nx; ny = -ny;
            }
            int n = 46;
            for (int t = 2; t < n; t++) {
                float f = t / (float) (n + 1);
                float fx = q[side*2]   + dx * f;
                float fy = q[side*2+1] + dy * f;
                int px = Math.round(fx), py = Math.round(fy);
                total++;
                if (px < 1 || py < 1 || px >= w - 1 || py >= h - 1) continue;
                int inX = Math.round(fx + nx * 3f), inY = Math.round(fy + ny * 3f);
                int outX = Math.round(fx - nx * 3f), outY = Math.round(fy - ny * 3f);
                int farX = Math.round(fx - nx * 7f), farY = Math.round(fy - ny * 7f);
                if (inX < 0 || inY < 0 || inX >= w || inY >= h
                        || outX < 0 || outY < 0 || outX >= w || outY >= h) continue;
                int inner = gray[inY * w + inX];
                int d = inner - gray[outY * w + outX];
                // Both the 3 px and 7 px outer samples must differ from the 3 px inner sample by
                // at least 10 gray levels in the same direction. When the far sample is off-image,
                // the near difference stands in for it.
                int dFar = (farX >= 0 && farY >= 0 && farX < w && farY < h) ? inner - gray[farY * w + farX] : d;
                if (d >= 10 && dFar >= 10) brighter++;
                else if (d <= -10 && dFar <= -10) darker++;
            }
        }
        // Taking the larger count scores a light page on a dark background and a dark page on a
        // light background alike. Skipped samples stay in total and lower the score.
        return Math.max(brighter, darker) / (float) total;
    }

    /** Fraction of quad-edge samples that lie on or near a strong edge. */
    private static float edgeSupportScore(float[] q, int w, int h, float[] mag, float thr) {
        int supported = 0, total = 0;
        for (int side = 0; side < 4; side++) {
            int s1 = (side + 1) % 4;
            float dx = q[s1*2] - q[side*2];
            float dy = q[s1*2+1] - q[side*2+1];
            int n = 46;
            for (int t = 2; t < n; t++) {
                float f = t / (float) (n + 1);
                int cx = Math.round(q[side*2]   + dx * f);
                int cy = Math.round(q[side*2+1] + dy * f);
                total++;
                if (cx < 1 || cy < 1 || cx >= w - 1 || cy >= h - 1) continue;
                boolean sup = false;
                for (int dy2 = -1; dy2 <= 1 && !sup; dy2++)
                    for (int dx2 = -1; dx2 <= 1; dx2++) {
                        // A sample counts as supported when any pixel in its 3x3 neighbourhood
                        // reaches 80% of the threshold. This tolerates about 1 px of misalignment.
                        if (mag[(cy + dy2) * w + (cx + dx2)] >= thr * 0.8f) { sup = true; break; }
                    }
                if (sup) supported++;
            }
        }
        return total == 0 ? 0f : supported / (float) total;
    }

    // ---- helpers ----

    private static int[] gaussian5(int[] lum, int w, int h) {
        int[] gray = new int[w * h];
        int[] tmp = new int[w * h];
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                int i = row + x;
                tmp[i] = (lum[Math.max(0, x - 2) + row]
                         + 4 * lum[Math.max(0, x - 1) + row]
                         + 6 * lum[i]
                         + 4 * lum[Math.min(w - 1, x + 1) + row]
                         + lum[Math.min(w - 1, x + 2) + row]) >> 4;
            }
        }
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                int i = row + x;
                gray[i] = (tmp[Math.max(0, y - 2) * w + x]
                         + 4 * tmp[Math.max(0, y - 1) * w + x]
                         + 6 * tmp[i]
                         + 4 * tmp[Math.min(h - 1, y + 1) * w + x]
                         + tmp[Math.min(h - 1, y + 2) * w + x]) >> 4;
            }
        }
        return gray;
    }

    // Pre-computed trig tables for 1-degree-precision Hough.
    private static final int THETAS = 180;
    private static final float[] COS = new float[THETAS];
    private static final float[] SIN = new float[THETAS];
    static {
        for (int i = 0; i < THETAS; i++) {
            double a = Math.toRadians(i);
            COS[i] = (float) Math.cos(a);
            SIN[i] = (float) Math.sin(a);
        }
    }

    // Debug-only: best score, Hough peak lines (theta, rho) and rho offset from the last detection.
    public static float   DEBUG_BEST;
    public static int[]   DEBUG_PEAKS_T;
    public static int[]   DEBUG_PEAKS_R;
    public static int     DEBUG_DIAG;

    private static float clamp01(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

    /**
     * Rotate a quad normalized in source-space to display-space (rotation degrees clockwise).
     * Always returns a quad in TL/TR/BR/BL order with normalized coords.
     */
    public static float[] rotate(float[] p, int deg) {
        float[] q = new float[8];
        for (int i = 0; i < 4; i++) {
            float x = p[i*2], y = p[i*2+1];
            // The angle is normalized to 0..359, so -90 behaves as 270. Values that are not a
            // multiple of 90 leave the points unrotated. At 90, TL (0,0) maps to (1,0).
            switch (((deg % 360) + 360) % 360) {
                case 90:  { float nx = 1 - y; float ny = x;          x = nx; y = ny; break; }
                case 180: { x = 1 - x; y = 1 - y;                                  break; }
                case 270: { float nx = y; float ny = 1 - x;          x = nx; y = ny; break; }
                default: break;
            }
            q[i*2] = x; q[i*2+1] = y;
        }
        return orderCorners(q);
    }

    /** Reorder corners to TL, TR, BR, BL using the sum/diff trick. */
    public static float[] orderCorners(float[] p) {
        int iTL = 0, iBR = 0, iTR = 0, iBL = 0;
        float sMin =  Float.MAX_VALUE, sMax = -Float.MAX_VALUE, dMax = -Float.MAX_VALUE, dMin = Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            float x = p[i*2], y = p[i*2+1];
            float s = x + y, d = x - y;
            // Min x+y is TL, max x+y is BR, max x-y is TR and min x-y is BL. The strict
            // comparisons mean the first point wins a tie.
            if (s < sMin) { sMin = s; iTL = i; }
            if (s > sMax) { sMax = s; iBR = i; }
            if (d > dMax) { dMax = d; iTR = i; }
            if (d < dMin) { dMin = d; iBL = i; }
        }
        // If one point wins two roles (for example on a strongly rotated quad), the input array
        // itself is returned unreordered.
        if (iTL == iTR || iTL == iBL || iBR == iTR || iBR == iBL || iTR == iBL) return p;
        return new float[] {
            p[iTL*2], p[iTL*2+1],
            p[iTR*2], p[iTR*2+1],
            p[iBR*2], p[iBR*2+1],
            p[iBL*2], p[iBL*2+1],
        };
    }

    /**
     * Operate on the luma plane of a YUV_420_888 frame and return a greyscale
     * buffer of the given crop, scaled so its long side is about {@code longSide} pixels.
     */
    public static int[] downsampleY(java.nio.ByteBuffer y, int rowStride, int pixelStride,
                                    int srcX0, int srcY0, int srcW, int srcH,
                                    int longSide, int[] outWH /* [w, h] */) {
        // For example, 1920x1080 with longSide 320 gives step 6 and a 320x180 output. Trailing
        // pixels that do not fill a block are dropped.
        int step = Math.max(1, Math.round((float) Math.max(srcW, srcH) / longSide));
        int tw = srcW / step, th = srcH / step;
        int[] out = new int[tw * th];
        for (int j = 0; j < th; j++) {
            int sy = srcY0 + j * step;
            for (int i = 0; i < tw; i++) {
                int sx = srcX0 + i * step;
                // average a sparse grid of samples within the block
                int sum = 0, cnt = 0;
                // Offsets 0 and step/2 are sampled, so step 6 averages 4 pixels and step 3
                // averages 9. cnt is never 0.
                for (int yy = 0; yy < step; yy += Math.max(1, step / 2))
                for (int xx = 0; xx < step; xx += Math.max(1, step / 2)) {
                    int yi = (sy + yy) * rowStride + (sx + xx) * pixelStride;
                    // The absolute get leaves the buffer position unchanged. The & 0xff reads the
                    // byte as 0..255.
                    sum += (y.get(yi) & 0xff); cnt++;
                }
                out[j * tw + i] = sum / cnt;
            }
        }
        outWH[0] = tw; outWH[1] = th;
        return out;
    }

    public static int[] lumFromArgb(int[] argb, int srcW, int srcH, int longSide, int[] outWH) {
        int step = Math.max(1, Math.round((float) Math.max(srcW, srcH) / longSide));
        int tw = srcW / step, th = srcH / step;
        int[] out = new int[tw * th];
        for (int j = 0; j < th; j++)
        for (int i = 0; i < tw; i++) {
            // This is nearest sampling with no block averaging, unlike downsampleY.
            int p = argb[(j * step) * srcW + (i * step)];
            int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
            // The weights sum to 256, approximating BT.601 luma (0.299, 0.587, 0.114) scaled by
            // 256. White maps to 255.
            out[j * tw + i] = (r * 77 + g * 150 + b * 29) >> 8;
        }
        outWH[0] = tw; outWH[1] = th;
        return out;
    }
}
