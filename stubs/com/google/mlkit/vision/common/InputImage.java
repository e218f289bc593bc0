// Stand-in for ML Kit (served only as Android AARs whose native models do not run off a device): an image to recognize, from a Bitmap or a YUV_420_888 media
// Image, with the clockwise rotation that makes it upright. Recognizers see it upright.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Image;

import java.nio.ByteBuffer;

public class InputImage {
    private final Bitmap bitmap;
    private final int rotationDegrees;

    private InputImage(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        // Any rotation is taken, whereas ML Kit throws unless it is 0, 90, 180 or 270.
        return new InputImage(bitmap, rotationDegrees);
    }

    /** Reads the Y, U and V planes at once, so the caller may close the image after process(). */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        // The format is not checked and any image is read as three YUV planes, whereas ML Kit
        // throws for formats other than YUV_420_888 and JPEG.
        int w = image.getWidth(), h = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer y = planes[0].getBuffer(), u = planes[1].getBuffer(), v = planes[2].getBuffer();
        int yRow = planes[0].getRowStride(), yPix = planes[0].getPixelStride();
        int uRow = planes[1].getRowStride(), uPix = planes[1].getPixelStride();
        int vRow = planes[2].getRowStride(), vPix = planes[2].getPixelStride();
        int[] px = new int[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int Y = y.get(row * yRow + col * yPix) & 0xFF;
                int U = (u.get((row >> 1) * uRow + (col >> 1) * uPix) & 0xFF) - 128;
                int V = (v.get((row >> 1) * vRow + (col >> 1) * vPix) & 0xFF) - 128;
                px[row * w + col] = 0xFF000000 | clamp(Y + 1.402f * V) << 16
                    | clamp(Y - 0.344136f * U - 0.714136f * V) << 8 | clamp(Y + 1.772f * U);
            }
        }
        return new InputImage(Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888), rotationDegrees);
    }

    public int getWidth() {
        return rotationDegrees % 180 == 0 ? bitmap.getWidth() : bitmap.getHeight();
    }

    public int getHeight() {
        return rotationDegrees % 180 == 0 ? bitmap.getHeight() : bitmap.getWidth();
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    /** The image turned upright; the caller's bitmap itself when no rotation is needed. */
    public Bitmap getUprightBitmap() {
        if (rotationDegrees % 360 == 0) return bitmap;
        Matrix m = new Matrix();
        m.postRotate(rotationDegrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    private static int clamp(float v) {
        return v < 0 ? 0 : (v > 255 ? 255 : (int) v);
    }
}
