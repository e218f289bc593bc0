// Stand-in for CameraX (not served; the camera is a device): the frames and stills of the picture camera. A YUV_420_888
// frame has three planes (Y full size, U and V at half size, planar) and an android.media.Image over
// the same bytes; a JPEG still has one plane holding the file.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;

import java.nio.ByteBuffer;

final class PictureFrame implements ImageProxy {
    private final int format;
    private final int width;
    private final int height;
    private final int rotation;
    private final long timestamp;
    private final byte[][] planes;
    private final int[] rowStrides;
    private final int[] pixelStrides;
    private final Runnable onClose;
    private boolean closed;

    private PictureFrame(int format, int width, int height, int rotation, byte[][] planes,
                         int[] rowStrides, int[] pixelStrides, Runnable onClose) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.timestamp = System.nanoTime();
        this.planes = planes;
        this.rowStrides = rowStrides;
        this.pixelStrides = pixelStrides;
        this.onClose = onClose;
    }

    /** The Y, U and V planes of an ARGB bitmap (BT.601, full range). */
    static byte[][] yuvPlanes(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight(), cw = (w + 1) / 2, ch = (h + 1) / 2;
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        byte[] y = new byte[w * h], u = new byte[cw * ch], v = new byte[cw * ch];
        for (int i = 0; i < px.length; i++) {
            int c = px[i], r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
            y[i] = (byte) clamp(Math.round(0.299f * r + 0.587f * g + 0.114f * b));
            int row = i / w, col = i % w;
            if ((row & 1) == 0 && (col & 1) == 0) {
                int j = (row / 2) * cw + col / 2;
                u[j] = (byte) clamp(Math.round(-0.168736f * r - 0.331264f * g + 0.5f * b + 128));
                v[j] = (byte) clamp(Math.round(0.5f * r - 0.418688f * g - 0.081312f * b + 128));
            }
        }
        return new byte[][]{y, u, v};
    }

    static PictureFrame yuv(int width, int height, byte[][] yuv, Runnable onClose) {
        int cw = (width + 1) / 2;
        return new PictureFrame(ImageFormat.YUV_420_888, width, height, 0, yuv,
            new int[]{width, cw, cw}, new int[]{1, 1, 1}, onClose);
    }

    static PictureFrame jpeg(int width, int height, byte[] jpeg) {
        return new PictureFrame(ImageFormat.JPEG, width, height, 0, new byte[][]{jpeg},
            new int[]{0}, new int[]{0}, null);
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        if (onClose != null) onClose.run();
    }

    @Override
    public Rect getCropRect() {
        return new Rect(0, 0, width, height);
    }

    @Override
    public int getFormat() {
        return format;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public PlaneProxy[] getPlanes() {
        // Planes stay readable after close in this stub; an ImageProxy over an android.media.Image
        // throws IllegalStateException once the image is closed.
        PlaneProxy[] out = new PlaneProxy[planes.length];
        for (int i = 0; i < planes.length; i++) {
            final int k = i;
            out[i] = new PlaneProxy() {
                @Override public int getRowStride() { return rowStrides[k]; }
                @Override public int getPixelStride() { return pixelStrides[k]; }
                // Wraps a heap array, so isDirect is false and every call gives a fresh buffer at
                // position 0; android.media.Image planes give direct buffers.
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(planes[k]).asReadOnlyBuffer(); }
            };
        }
        return out;
    }

    @Override
    public ImageInfo getImageInfo() {
        return new ImageInfo() {
            // Always 0 here; CameraX reports the rotation that turns the frame upright for the use
            // case's target rotation.
            @Override public int getRotationDegrees() { return rotation; }
            @Override public long getTimestamp() { return timestamp; }
        };
    }

    @Override
    public Image getImage() {
        final PlaneProxy[] proxies = getPlanes();
        final Image.Plane[] imagePlanes = new Image.Plane[proxies.length];
        for (int i = 0; i < proxies.length; i++) {
            final PlaneProxy p = proxies[i];
            imagePlanes[i] = new Image.Plane() {
                @Override public int getRowStride() { return p.getRowStride(); }
                @Override public int getPixelStride() { return p.getPixelStride(); }
                @Override public ByteBuffer getBuffer() { return p.getBuffer(); }
            };
        }
        return new Image() {
            @Override public int getFormat() { return format; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return timestamp; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return imagePlanes; }
            @Override public void close() { }
        };
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(255, v);
    }
}
