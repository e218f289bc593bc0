/*
 * Wraps a TensorFlow Lite interpreter that turns an RGB image into a square map of floats for
 * document segmentation. load memory-maps the model from the app assets and returns null on any
 * failure. The constructor sizes the reusable input buffer, output array and pixel array from the
 * model's tensor shapes. runYuv samples a rectangle of a camera frame's YUV planes, and runBitmap
 * scales a Bitmap; both fill the shared direct buffer with unnormalised RGB floats before infer
 * runs the model, which is why both are synchronized.
 */
package org.jalsavex.capture;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import androidx.camera.core.ImageProxy;

import java.io.FileInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.tensorflow.lite.Interpreter;

/**
 * Segmentación de documento con un modelo TFLite: entra una imagen RGB de in×in y sale un mapa
 * de out×out valores. Si el modelo no carga, se usa el detector clásico.
 */
final class DocSeg {

    private static final String TAG = "DocSeg";
    private static final String ASSET = "models/docseg.tflite";
    /**
     * These are the input and output side lengths read from the model, and the returned map is
     * out·out floats in row-major order.
     */
    final int in;
    final int out;
    private final Interpreter interpreter;
    private final ByteBuffer inputBuffer;
    private final float[][][][] outputBuffer;
    private final int[] pixels;

    private DocSeg(Interpreter interpreter) {
        this.interpreter = interpreter;
        int[] inShape = interpreter.getInputTensor(0).shape();   // [1,size,size,3]
        int[] outShape = interpreter.getOutputTensor(0).shape(); // [1,size,size,1]
        this.in = inShape[1];
        this.out = outShape[1];
        // The buffer holds four bytes per float and three floats per pixel, in native byte order.
        this.inputBuffer = ByteBuffer.allocateDirect(4 * in * in * 3)
                .order(ByteOrder.nativeOrder());
        this.outputBuffer = new float[1][out][out][1];
        this.pixels = new int[in * in];
    }

    /** Carga el modelo, o null si no se puede cargar (entonces manda el clásico). */
    static DocSeg load(Context ctx) {
        // openFd works only for assets stored uncompressed in the package, and any failure here
        // ends in the catch below.
        try (AssetFileDescriptor fd = ctx.getAssets().openFd(ASSET);
                FileInputStream in = new FileInputStream(fd.getFileDescriptor());
                FileChannel ch = in.getChannel()) {
            MappedByteBuffer map = ch.map(FileChannel.MapMode.READ_ONLY,
                    fd.getStartOffset(), fd.getDeclaredLength());
            Interpreter.Options opts = new Interpreter.Options();
            opts.setNumThreads(2);
            opts.setUseXNNPACK(false);
            return new DocSeg(new Interpreter(map, opts));
        } catch (Throwable t) {
            Log.w(TAG, "DocSeg unavailable, classical detector in use: " + t.getMessage());
            return null;
        }
    }

    /**
     * Mapa de documento directo desde el YUV del analizador, muestreando solo el rectángulo
     * frame a in×in.
     */
    synchronized float[] runYuv(ImageProxy image, Rect frame) {
        ImageProxy.PlaneProxy[] planes = image.getPlanes();
        ByteBuffer yBuf = planes[0].getBuffer();
        ByteBuffer uBuf = planes[1].getBuffer();
        ByteBuffer vBuf = planes[2].getBuffer();
        int yRow = planes[0].getRowStride(), yPix = planes[0].getPixelStride();
        int uRow = planes[1].getRowStride(), uPix = planes[1].getPixelStride();
        int vRow = planes[2].getRowStride(), vPix = planes[2].getPixelStride();
        ((Buffer) inputBuffer).rewind();
        for (int y = 0; y < in; y++) {
            // Sampling uses pixel centres. With a frame height of 480 and in = 256, row 0 reads
            // top + 0 and row 255 reads top + 479.
            int py = frame.top + (int) ((y + 0.5f) * frame.height() / in);
            for (int x = 0; x < in; x++) {
                int px = frame.left + (int) ((x + 0.5f) * frame.width() / in);
                int Y = yBuf.get(py * yRow + px * yPix) & 0xFF;
                // Chroma is subsampled 2×2, so halving py and px locates the U and V samples. The
                // row and pixel strides let this code read both planar and interleaved layouts.
                int U = (uBuf.get((py >> 1) * uRow + (px >> 1) * uPix) & 0xFF) - 128;
                int V = (vBuf.get((py >> 1) * vRow + (px >> 1) * vPix) & 0xFF) - 128;
                // YUV → RGB (BT.601)
                inputBuffer.putFloat(clamp(Y + 1.402f * V));
                inputBuffer.putFloat(clamp(Y - 0.344136f * U - 0.714136f * V));
                inputBuffer.putFloat(clamp(Y + 1.772f * U));
            }
        }
        return infer();
    }

    synchronized float[] runBitmap(Bitmap src) {
        Bitmap scaled = Bitmap.createScaledBitmap(src, in, in, true);
        scaled.getPixels(pixels, 0, in, 0, 0, in, in);
        // createScaledBitmap can return src itself when src is already in×in, so only a new copy
        // is recycled.
        if (scaled != src) scaled.recycle();
        ((Buffer) inputBuffer).rewind();
        for (int argb : pixels) { // RGB en 0..255, sin normalizar
            inputBuffer.putFloat((argb >> 16) & 0xFF);
            inputBuffer.putFloat((argb >> 8) & 0xFF);
            inputBuffer.putFloat(argb & 0xFF);
        }
        return infer();
    }

    private float[] infer() {
        ((Buffer) inputBuffer).rewind();
        interpreter.run(inputBuffer, outputBuffer);
        // A new array is returned on each call, so a result stays valid after the next inference
        // overwrites outputBuffer.
        float[] result = new float[out * out];
        for (int y = 0; y < out; y++) for (int x = 0; x < out; x++)
            result[y * out + x] = outputBuffer[0][y][x][0];
        return result;
    }

    private static float clamp(float v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
