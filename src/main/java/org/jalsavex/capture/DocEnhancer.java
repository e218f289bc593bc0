/*
 * Rewrites an ARGB pixel array in place to make a photographed document easier to read, with apply
 * choosing a fixed chain of static passes for each mode string. Every pass reads and writes the
 * same w×h array, so later passes see the output of earlier ones, and every pixel a pass writes
 * gets alpha 0xFF. The gray modes normalise illumination first, so thresholding or stretching
 * works on an evened-out background, while the colour mode balances channels before stretching.
 * clamp and lum are shared helpers that keep channels within 0..255 and turn a pixel into an
 * integer luma.
 */
package org.jalsavex.capture;

/**
 * Mejora de documentos píxel a píxel sobre un arreglo ARGB de w×h. Modos: "bw" (iluminación
 * normalizada en gris y umbral local), "gray" (iluminación normalizada en gris y estiramiento),
 * "auto" (iluminación normalizada en color, estiramiento y saturación), "original" (sin cambios)
 * y "color" o cualquier otro valor (balance de blancos, estiramiento y nitidez).
 */
public final class DocEnhancer {

    private DocEnhancer() {}

    /**
     * px must hold w*h entries in row-major order and is changed in place. A null mode falls
     * through to the colour chain, and so does any unrecognised string, so a misspelled mode
     * selects colour enhancement rather than failing.
     */
    public static void apply(int[] px, int w, int h, String enhance) {
        if (enhance == null) enhance = "color";
        switch (enhance) {
            case "bw":
                // With alreadyGray true, normalisation writes gray pixels, so the luma that
                // threshold reads equals each channel value.
                normaliseIllumination(px, w, h, true);
                threshold(px, w, h);
                return;
            case "gray":
                normaliseIllumination(px, w, h, true);
                stretch(px, w, h, 0.020f, 0.985f);
                return;
            case "auto":
                normaliseIllumination(px, w, h, false);
                stretch(px, w, h, 0.020f, 0.985f);
                // Saturation runs last and pushes each channel 12% further from the pixel's luma
                // after the stretch has set the final range.
                saturate(px, 1.12f);
                return;
            case "original":
                return;
            default: // "color" y valores desconocidos
                whiteBalance(px);
                stretch(px, w, h, 0.010f, 0.990f);
                sharpen(px, w, h, 0.45f);
        }
    }

    // --- balance de blancos ---

    static void whiteBalance(int[] px) {
        long r = 0, g = 0, b = 0;
        int count = 0;
        // Channel means come from every third pixel only, but the gains computed from them are
        // applied to every pixel below.
        for (int i = 0; i < px.length; i += 3) {
            int p = px[i];
            r += (p >> 16) & 0xFF;
            g += (p >> 8) & 0xFF;
            b += p & 0xFF;
            count++;
        }
        // An empty array gives count 0, and returning here avoids a division by zero.
        if (count == 0) return;
        float mr = (float) r / count;
        float mg = (float) g / count;
        float mb = (float) b / count;
        float gray = (mr + mg + mb) / 3f;
        // compensación PARCIAL: la mitad de la ganancia hacia el gris medio
        final float s = 0.5f;
        // Each gain moves its channel halfway toward the gray mean. With means r=200, g=160 and
        // b=120, gray is 160, so rk = 1 + 0.5·(160/200 − 1) = 0.9, gk = 1 and bk ≈ 1.167.
        // Math.max(1, mean) keeps a channel whose mean is 0 from dividing by zero.
        float rk = (1f + s * (gray / Math.max(1f, mr) - 1f));
        float gk = (1f + s * (gray / Math.max(1f, mg) - 1f));
        float bk = (1f + s * (gray / Math.max(1f, mb) - 1f));
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            int nr = clamp(Math.round(((p >> 16) & 0xFF) * rk));
            int ng = clamp(Math.round(((p >> 8) & 0xFF) * gk));
            int nb = clamp(Math.round((p & 0xFF) * bk));
            px[i] = 0xFF000000 | (nr << 16) | (ng << 8) | nb;
        }
    }

    // --- corrección de iluminación (grilla de bloques) ---

    static void normaliseIllumination(int[] px, int w, int h, boolean alreadyGray) {
        // A block's paper level is the luma at which the brightest 10% of its samples is reached,
        // which is roughly its 90th percentile.
        final float blockMax = 0.10f;
        final int floor = 40;            // piso del fondo estimado por bloque
        // The estimated local background is scaled to this luma.
        final float target = 245f;

        // Blocks are about 1/48 of the longer edge and at least 8 px wide. For 1920×1080 this
        // gives 40 px blocks, with nx = 48 and ny = 27 after rounding up.
        int block = Math.max(8, Math.max(w, h) / 48);
        int nx = (w + block - 1) / block;
        int ny = (h + block - 1) / block;
        float[] grid = new float[nx * ny];

        for (int by = 0; by < ny; by++) {
            for (int bx = 0; bx < nx; bx++) {
                int[] hist = new int[256];
                int x0 = bx * block, y0 = by * block;
                int x1 = Math.min(w, x0 + block);
                int y1 = Math.min(h, y0 + block);
                int n = 0;
                // Only every second row and column is sampled. n counts the samples actually
                // taken, so partial blocks at the right and bottom edges still get a correct
                // percentile.
                for (int y = y0; y < y1; y += 2)
                    for (int x = x0; x < x1; x += 2) {
                        hist[lum(px[y * w + x])]++;
                        n++;
                    }
                // white stays 255 unless the threshold is reached. With n = 100, the scan from 255
                // downward stops at the first value where at least 10 samples are at or above it.
                int cum = 0, white = 255;
                for (int v = 255; v >= 0; v--) {
                    cum += hist[v];
                    if (cum >= n * blockMax) { white = v; break; }
                }
                // The floor keeps a dark block from producing a huge gain later, so the gain is at
                // most 245/40 ≈ 6.1.
                grid[by * nx + bx] = Math.max(floor, white);
            }
        }
        // suavizado de la grilla: media de la vecindad 3x3, dos pasadas
        final int smoothPasses = 2;
        // Two passes of a 3×3 mean spread each estimate over a 5×5 neighbourhood of blocks,
        // damping isolated outliers.
        for (int pass = 0; pass < smoothPasses; pass++) {
            float[] avg = new float[grid.length];
            for (int by = 0; by < ny; by++) for (int bx = 0; bx < nx; bx++) {
                float s = 0f; int c = 0;
                for (int dy = -1; dy <= 1; dy++) for (int dx = -1; dx <= 1; dx++) {
                    int yy = by + dy, xx = bx + dx;
                    // Border cells average only the neighbours that exist. c is 9 inside and fewer
                    // at the border, but never zero because the cell itself is included.
                    if (yy < 0 || xx < 0 || yy >= ny || xx >= nx) continue;
                    s += grid[yy * nx + xx]; c++;
                }
                avg[by * nx + bx] = s / c;
            }
            // A fresh array for each pass keeps the mean from reading values already smoothed in
            // the same pass.
            grid = avg;
        }

        for (int y = 0; y < h; y++) {
            // Grid values sit at block centres, so the −0.5 offset interpolates bilinearly between
            // the nearest centres. With block 40 and y=10, fy = −0.2375, y0 = −1 and both r0 and
            // r1 clamp to row 0, so the first half block reuses the edge row.
            float fy = (y + 0.5f) / block - 0.5f;
            int y0 = (int) Math.floor(fy);
            float wy = fy - y0;
            int r0 = Math.max(0, Math.min(ny - 1, y0));
            int r1 = Math.max(0, Math.min(ny - 1, y0 + 1));
            for (int x = 0; x < w; x++) {
                float fx = (x + 0.5f) / block - 0.5f;
                int x0 = (int) Math.floor(fx);
                float wx = fx - x0;
                int c0 = Math.max(0, Math.min(nx - 1, x0));
                int c1 = Math.max(0, Math.min(nx - 1, x0 + 1));
                float bg = (grid[r0 * nx + c0] * (1 - wx) + grid[r0 * nx + c1] * wx) * (1 - wy)
                         + (grid[r1 * nx + c0] * (1 - wx) + grid[r1 * nx + c1] * wx) * wy;
                // The gain maps the local background to target. A background of 200 gives g =
                // 1.225, so text with luma 100 becomes 123 and paper becomes 245; results above
                // 255 are clipped.
                float g = target / bg;
                int i = y * w + x;
                int p = px[i];
                // In gray mode the scaled luma fills all three channels. Otherwise each channel
                // gets the same gain, which keeps channel ratios unless clipping occurs.
                if (alreadyGray) {
                    int v = clamp(Math.round(lum(p) * g));
                    px[i] = 0xFF000000 | (v << 16) | (v << 8) | v;
                } else {
                    int red = clamp(Math.round(((p >> 16) & 0xFF) * g));
                    int gr = clamp(Math.round(((p >> 8) & 0xFF) * g));
                    int bl = clamp(Math.round((p & 0xFF) * g));
                    px[i] = 0xFF000000 | (red << 16) | (gr << 8) | bl;
                }
            }
        }
    }

    // --- modo bw: umbral local con imagen integral ---

    static void threshold(int[] px, int w, int h) {
        // The window is 1/24 of the width and at least 9, and |1 makes it odd so it centres on the
        // pixel. With w = 1200 this gives 51 and half = 25.
        int win = Math.max(9, w / 24) | 1;
        int half = win / 2;

        int stride = w + 1;
        // The extra zero row and column make entry (y+1, x+1) the luma sum of the rectangle from
        // (0,0) to (y,x), so window sums need no bounds checks.
        int[] integral = new int[(w + 1) * (h + 1)];
        for (int y = 0; y < h; y++) {
            int rowSum = 0;
            for (int x = 0; x < w; x++) {
                int g = lum(px[y * w + x]);
                rowSum += g;
                // Each entry is the running sum of the current row plus the entry directly above.
                integral[(y + 1) * stride + (x + 1)] = integral[y * stride + (x + 1)] + rowSum;
            }
        }
        // The table is fully built before any pixel is overwritten, so every window sum uses input
        // luma.
        for (int y = 0; y < h; y++) {
            int y0 = Math.max(0, y - half);
            int y1 = Math.min(h - 1, y + half);
            for (int x = 0; x < w; x++) {
                int x0 = Math.max(0, x - half);
                int x1 = Math.min(w - 1, x + half);
                // Windows are clipped at the image edges, and cnt counts only covered pixels, so
                // the mean stays correct near the borders.
                int cnt = (x1 - x0 + 1) * (y1 - y0 + 1);
                int sum = integral[(y1 + 1) * stride + (x1 + 1)]
                        - integral[y0 * stride + (x1 + 1)]
                        - integral[(y1 + 1) * stride + x0]
                        + integral[y0 * stride + x0];
                // negro si el píxel queda por debajo del 88% de la media de su vecindario
                int i = y * w + x;
                // Comparing lum·cnt with sum·88/100 avoids a division. A window mean of 200 puts
                // the cut at 176.
                px[i] = lum(px[i]) * cnt < sum * 88 / 100 ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
    }

    // --- nitidez ---

    static void sharpen(int[] px, int w, int h, float amount) {
        // Reading from a copy makes each pixel's blur use original neighbours rather than ones
        // already sharpened.
        int[] src = px.clone();
        // The one-pixel border is skipped and keeps its input values.
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x;
                int r = 0, g = 0, bl = 0;
                // desenfoque 3x3 (caja)
                for (int ky = -1; ky <= 1; ky++) for (int kx = -1; kx <= 1; kx++) {
                    int p = src[i + ky * w + kx];
                    r += (p >> 16) & 0xFF;
                    g += (p >> 8) & 0xFF;
                    bl += p & 0xFF;
                }
                int p = src[i];
                // This is unsharp masking: out = p + amount·(p − mean3×3). With amount 0.45, a
                // channel of 100 beside a mean of 140 becomes 100 − 18 = 82.
                int or = clamp(Math.round(((p >> 16) & 0xFF)
                        + amount * (((p >> 16) & 0xFF) - r / 9f)));
                int og = clamp(Math.round(((p >> 8) & 0xFF)
                        + amount * (((p >> 8) & 0xFF) - g / 9f)));
                int ob = clamp(Math.round((p & 0xFF) + amount * ((p & 0xFF) - bl / 9f)));
                px[i] = 0xFF000000 | (or << 16) | (og << 8) | ob;
            }
        }
    }

    // --- contraste por estiramiento robusto ---

    static void stretch(int[] px, int w, int h, float lowCut, float highCut) {
        int[] hist = new int[256];
        // The histogram is built from the luma of every second pixel, so total is the sampled
        // count rather than px.length.
        for (int i = 0; i < px.length; i += 2) hist[lum(px[i])]++;
        int total = 0;
        for (int v = 0; v < 256; v++) total += hist[v];

        int cum = 0, lo = 0;
        // lo is where lowCut of the samples is first reached from the dark end, and hi is found
        // the same way from the bright end using 1 − highCut. With 0.020 and 0.985, the darkest 2%
        // and the brightest 1.5% are clipped.
        for (int v = 0; v < 256; v++) {
            cum += hist[v];
            if (cum >= total * lowCut) { lo = v; break; }
        }
        cum = 0;
        int hi = 255;
        for (int v = 255; v >= 0; v--) {
            cum += hist[v];
            if (cum >= total * (1f - highCut)) { hi = v; break; }
        }
        // A range narrower than 24 levels is left unchanged, because it would need a scale above
        // about 10.6.
        if (hi - lo < 24) return;
        // With lo = 30 and hi = 230 the scale is 1.275, mapping 30 to 0 and 230 to 255. Every
        // channel uses the same lo and scale.
        float scale = 255f / (hi - lo);
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            int r = clamp(Math.round((((p >> 16) & 0xFF) - lo) * scale));
            int g = clamp(Math.round((((p >> 8) & 0xFF) - lo) * scale));
            int b = clamp(Math.round(((p & 0xFF) - lo) * scale));
            px[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
    }

    // --- saturación extra ---

    static void saturate(int[] px, float factor) {
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            int r = (p >> 16) & 0xFF;
            int g = (p >> 8) & 0xFF;
            int b = p & 0xFF;
            int l = lum(p);
            // With luma 120, red 150 and factor 1.12, red becomes 120 + 30·1.12 = 153.6, which
            // rounds to 154. Gray pixels stay unchanged because their luma equals each channel.
            r = clamp(Math.round(l + (r - l) * factor));
            g = clamp(Math.round(l + (g - l) * factor));
            b = clamp(Math.round(l + (b - l) * factor));
            px[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
    }

    /**
     * Gains and offsets can push channels outside 0..255. Clipping them stops the shifts into the
     * ARGB word from spilling into neighbouring channels.
     */
    static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    static int lum(int argb) {
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        // The weights 77, 150 and 29 approximate 0.299, 0.587 and 0.114 and sum to 256. The shift
        // therefore divides by 256, and a gray pixel (v, v, v) maps back to exactly v.
        return (r * 77 + g * 150 + b * 29) >> 8;
    }
}
