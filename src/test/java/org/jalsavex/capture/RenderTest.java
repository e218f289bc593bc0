/*
 * Checks DocScannerPlugin.renderDocument, sharpness and DocEnhancer.apply on synthetic bitmaps.
 * renderDocument takes a normalized TL, TR, BR, BL quad or null, a mode and a rotation;
 * DocEnhancer.apply rewrites an ARGB int array in place.
 */
package org.jalsavex.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** renderDocument's flattening and scaling, the sharpness ranking and DocEnhancer's modes. */
@RunWith(RobolectricTestRunner.class)
public class RenderTest {

    @Test
    public void renderFlattensToTheLongerEdgesAndOnlyScalesDown() {
        Bitmap src = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.DKGRAY);
        // On 1000x800 the corners are (100,80), (700,120), (650,720) and (150,680): the top edge
        // is sqrt(600²+40²) ≈ 601.3, rounding to 601, and both sides are sqrt(50²+600²) ≈ 602.
        float[] quad = {0.1f, 0.1f, 0.7f, 0.15f, 0.65f, 0.9f, 0.15f, 0.85f};
        Bitmap flat = DocScannerPlugin.renderDocument(src, quad, "original", 0);
        // Width is the longer of top (600.8) and bottom (500); height the longer of the sides.
        assertEquals(601, flat.getWidth());
        assertEquals(Math.round(Math.hypot(50, 600)), flat.getHeight());
        // A quarter turn swaps the output's width and height.
        Bitmap turned = DocScannerPlugin.renderDocument(src, quad, "original", -90);
        assertEquals(flat.getHeight(), turned.getWidth());

        Bitmap big = Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888);
        Bitmap whole = DocScannerPlugin.renderDocument(big, new float[] {0, 0, 1, 0, 1, 1, 0, 1}, "original", 0);
        assertEquals(2000, whole.getWidth());
        // 3000x2000 is cut to 2000 on its long edge, and 2000 × 2000 / 3000 = 1333.3 gives 1333.
        assertEquals(1333, whole.getHeight());
        Bitmap scaled = DocScannerPlugin.renderDocument(big, null, "original", 0);
        assertEquals(2000, scaled.getWidth());
        // No quad, no enhancement, no rotation: the small source comes back, untouched.
        assertEquals(src, DocScannerPlugin.renderDocument(src, null, "original", 0));
        Bitmap enhanced = DocScannerPlugin.renderDocument(src, null, "bw", 0);
        assertNotSame(src, enhanced);
        // The bw result is a new bitmap and the source keeps its gray, so enhancement works on a
        // copy.
        assertEquals(Color.DKGRAY, src.getPixel(5, 5));
    }

    @Test
    public void sharpnessRanksDetailAboveBlur() {
        Bitmap sharp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(sharp);
        c.drawColor(Color.WHITE);
        Paint p = new Paint();
        // Draws 4 px black bars every 8 px, since a new Paint draws in black.
        for (int x = 0; x < 400; x += 8) c.drawRect(x, 0, x + 4, 300, p);
        // Shrinking tenfold and scaling back up blurs the bars into soft ramps.
        Bitmap soft = Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(sharp, 40, 30, true), 400, 300, true);
        assertTrue(DocScannerPlugin.sharpness(sharp) > 4 * DocScannerPlugin.sharpness(soft));
        // A blank 2x2 picture scores exactly 0.
        assertEquals(0f, DocScannerPlugin.sharpness(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)), 0f);
    }

    @Test
    public void enhancerModes() {
        int w = 64, h = 64;
        int[] base = new int[w * h];
        for (int i = 0; i < base.length; i++) {
            // Brightness climbs from 120 to 183 across each row, with every eighth row 90 darker;
            // green and blue sit 20 and 40 below red, so the picture is tinted.
            int v = 120 + (i % w) + ((i / w) % 8 == 0 ? -90 : 0);
            base[i] = 0xFF000000 | (v << 16) | ((v - 20) << 8) | (v - 40);
        }
        int[] bw = base.clone();
        DocEnhancer.apply(bw, w, h, "bw");
        for (int c : bw) assertTrue((c & 0xFFFFFF) == 0 || (c & 0xFFFFFF) == 0xFFFFFF);
        int[] gray = base.clone();
        DocEnhancer.apply(gray, w, h, "gray");
        for (int c : gray) assertTrue(((c >> 16) & 255) == (c & 255) && ((c >> 8) & 255) == (c & 255));
        int[] original = base.clone();
        DocEnhancer.apply(original, w, h, "original");
        assertTrue(java.util.Arrays.equals(base, original));
        int[] color = base.clone();
        DocEnhancer.apply(color, w, h, null);
        int[] auto = base.clone();
        DocEnhancer.apply(auto, w, h, "auto");
        // A null mode still changes pixels, but differently from auto, so null acts as neither
        // original nor auto.
        assertTrue(!java.util.Arrays.equals(color, auto) && !java.util.Arrays.equals(color, base));
    }
}
