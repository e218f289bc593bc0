/*
 * Unit tests for DocDetector's static helpers, with no host: corner ordering, rotation of a
 * normalised quad, and detection on synthetic luminance buffers. A quad is eight floats, x and y
 * for each of four corners, as fractions of the frame's width and height.
 */
package org.jalsavex.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The classical detector's rules: corner order, rotation to the display, and no page, no quad. */
public class DocDetectorTest {

    @Test
    public void cornersComeOutTopLeftFirst() {
        // The corners come out clockwise from the top-left: (0.2,0.1) top-left, (0.9,0.2)
        // top-right, (0.8,0.9) bottom-right, (0.1,0.8) bottom-left.
        float[] shuffled = {0.8f, 0.9f, 0.2f, 0.1f, 0.1f, 0.8f, 0.9f, 0.2f};
        assertArrayEquals(new float[] {0.2f, 0.1f, 0.9f, 0.2f, 0.8f, 0.9f, 0.1f, 0.8f},
            DocDetector.orderCorners(shuffled), 1e-6f);
    }

    @Test
    public void rotateTurnsTheQuadClockwise() {
        // After turning, the corners are re-ordered: (0.1,0.6) maps to (0.4,0.1), the new
        // top-left, so the expected array starts there.
        float[] q = {0.1f, 0.2f, 0.5f, 0.2f, 0.5f, 0.6f, 0.1f, 0.6f};
        // At 90 degrees x' = 1 - y and y' = x.
        assertArrayEquals(new float[] {0.4f, 0.1f, 0.8f, 0.1f, 0.8f, 0.5f, 0.4f, 0.5f},
            DocDetector.rotate(q, 90), 1e-6f);
        // Negative angles wrap, so -90 gives the same quad as 270, and 0 returns the input
        // unchanged.
        assertArrayEquals(DocDetector.rotate(q, 270), DocDetector.rotate(q, -90), 1e-6f);
        assertArrayEquals(q, DocDetector.rotate(q, 0), 1e-6f);
    }

    @Test
    public void detectFindsABrightRectangleAndNothingInFlatGrey() {
        int w = 320, h = 180;
        int[] lum = new int[w * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++)
            lum[y * w + x] = x >= 80 && x < 240 && y >= 30 && y < 150 ? 230 : 50;
        DocDetector.Quad q = DocDetector.detect(lum, w, h);
        float[] want = {80f / w, 30f / h, 240f / w, 30f / h, 240f / w, 150f / h, 80f / w, 150f / h};
        // A tolerance of 0.02 allows about 6 pixels across the 320-pixel width and about 3.6 down
        // the 180-pixel height.
        for (int i = 0; i < 8; i++) assertEquals(want[i], q.p[i], 0.02f);
        // A frame of one flat level, and an all-zero 16 by 16 frame, both have no edges, so detect
        // returns null.
        java.util.Arrays.fill(lum, 90);
        assertNull(DocDetector.detect(lum, w, h));
        assertNull(DocDetector.detect(new int[16 * 16], 16, 16));
    }
}
