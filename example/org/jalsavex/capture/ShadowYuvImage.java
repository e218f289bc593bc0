/*
 * Encodes an NV21 YuvImage as JPEG under Robolectric. Each pixel of the requested rectangle is
 * converted to ARGB with BT.601 factors and written into a Bitmap, which is then compressed. Other
 * YUV formats return false without writing anything.
 */
package org.jalsavex.capture;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The device's JPEG encoder for YuvImage, which Robolectric leaves without one: the NV21 rectangle
 * is turned to RGB (BT.601) and compressed as JPEG.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        if (real.getYuvFormat() != ImageFormat.NV21) return false;
        byte[] nv21 = real.getYuvData();
        int w = real.getWidth(), h = real.getHeight(), cw = rect.width(), ch = rect.height();
        int[] px = new int[cw * ch];
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                int sx = rect.left + x, sy = rect.top + y;
                int Y = nv21[sy * w + sx] & 0xFF;
                // NV21 keeps the w*h luma plane first, then one row of interleaved V,U pairs for
                // every two image rows; sx & ~1 picks the pair's even column. For w=4, h=2, sx=3,
                // sy=1, the V byte is at 8 + 0 + 2 = 10 and U is at 11.
                int vu = w * h + (sy >> 1) * w + (sx & ~1);
                int V = (nv21[vu] & 0xFF) - 128, U = (nv21[vu + 1] & 0xFF) - 128;
                px[y * cw + x] = 0xFF000000 | clamp(Y + 1.402f * V) << 16
                    | clamp(Y - 0.344136f * U - 0.714136f * V) << 8 | clamp(Y + 1.772f * U);
            }
        }
        Bitmap bmp = Bitmap.createBitmap(px, cw, ch, Bitmap.Config.ARGB_8888);
        boolean ok = bmp.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        bmp.recycle();
        return ok;
    }

    private static int clamp(float v) {
        // Rounds toward zero after clamping, so 255.9 gives 255 and -0.5 gives 0.
        return v < 0 ? 0 : (v > 255 ? 255 : (int) v);
    }
}
