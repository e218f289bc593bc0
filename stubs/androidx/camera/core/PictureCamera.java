// Stand-in for CameraX (not served; the camera is a device): a back camera that sees one picture file. Installed on the
// device by the host (the example's {"camera": PICTURE} step). Bound, it streams the picture as
// YUV_420_888 analysis frames at the analysis use case's size (scaled to cover it, centred), takes
// the picture as JPEG stills, keeps the torch and focus requests, and reports its state as LiveData.
// A camera made with stills false refuses a bind that includes ImageCapture. It can be turned
// to another picture (look).
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Looper;
import android.util.Size;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PictureCamera implements Camera, CameraControl, CameraInfo {
    private static final long FRAME_INTERVAL_MS = 33;
    private static volatile PictureCamera device;

    private volatile File picture;
    private final boolean stills;
    private final MutableLiveData<CameraState> state = new MutableLiveData<>();
    private volatile boolean torch;
    private volatile FocusMeteringAction lastFocus;
    private volatile Thread frames;
    private volatile ImageCapture capture;
    private volatile ImageAnalysis analysis;

    private PictureCamera(File picture, boolean stills) {
        this.picture = picture;
        this.stills = stills;
    }

    /** Puts a camera that sees the picture on the device, or takes it away (null). */
    public static PictureCamera install(File picture, boolean stills) {
        PictureCamera old = device;
        if (old != null) old.unbind();
        device = picture == null ? null : new PictureCamera(picture, stills);
        return device;
    }

    public static PictureCamera device() {
        return device;
    }

    public boolean isTorchOn() {
        return torch;
    }

    public FocusMeteringAction getLastFocus() {
        return lastFocus;
    }

    /** The camera reports an error (code of CameraState), or opens again (0). */
    public void report(int errorCode) {
        setState(errorCode == 0 ? CameraState.create(CameraState.Type.OPEN, null)
            : CameraState.create(CameraState.Type.PENDING_OPEN, CameraState.StateError.create(errorCode)));
    }

    synchronized void bind(List<UseCase> useCases) {
        for (UseCase u : useCases) {
            if (u instanceof ImageCapture && !stills) {
                throw new IllegalArgumentException("No supported surface combination with ImageCapture");
            }
        }
        Bitmap src = decode();
        for (UseCase u : useCases) {
            if (u instanceof ImageCapture) {
                capture = (ImageCapture) u;
                capture.camera = this;
            } else if (u instanceof ImageAnalysis) {
                analysis = (ImageAnalysis) u;
                startFrames(analysis, src);
            }
        }
        setState(CameraState.create(CameraState.Type.OPEN, null));
    }

    synchronized void unbind() {
        stopFrames();
        if (capture != null) capture.camera = null;
        capture = null;
        analysis = null;
        torch = false;
        setState(CameraState.create(CameraState.Type.CLOSED, null));
    }

    /** The camera turns to another picture; a running analysis stream shows it from now on. */
    public synchronized void look(File newPicture) {
        picture = newPicture;
        if (analysis != null) {
            stopFrames();
            startFrames(analysis, decode());
        }
    }

    private void stopFrames() {
        Thread t = frames;
        frames = null;
        if (t != null) t.interrupt();
    }

    ImageProxy still(int quality) {
        Bitmap bmp = decode();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
        PictureFrame f = PictureFrame.jpeg(bmp.getWidth(), bmp.getHeight(), out.toByteArray());
        bmp.recycle();
        return f;
    }

    private Bitmap decode() {
        Bitmap bmp = BitmapFactory.decodeFile(picture.getAbsolutePath());
        if (bmp == null) throw new IllegalStateException("camera cannot read " + picture);
        return bmp;
    }

    private void startFrames(ImageAnalysis analysis, Bitmap src) {
        Size size = analysis.wantedSize();
        int w = size.getWidth(), h = size.getHeight();
        Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        float s = Math.max((float) w / src.getWidth(), (float) h / src.getHeight());
        Matrix m = new Matrix();
        m.postScale(s, s);
        m.postTranslate((w - src.getWidth() * s) / 2f, (h - src.getHeight() * s) / 2f);
        new Canvas(frame).drawBitmap(src, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        final byte[][] yuv = PictureFrame.yuvPlanes(frame);
        frame.recycle();
        analysis.resolutionInfo = new ResolutionInfo(size);
        final AtomicBoolean open = new AtomicBoolean();
        Thread t = new Thread(() -> {
            while (frames == Thread.currentThread()) {
                ImageAnalysis.Analyzer analyzer = analysis.analyzer;
                Executor executor = analysis.executor;
                if (analyzer != null && executor != null && open.compareAndSet(false, true)) {
                    PictureFrame f = PictureFrame.yuv(w, h, yuv, () -> open.set(false));
                    try {
                        executor.execute(() -> analyzer.analyze(f));
                    } catch (RuntimeException e) {
                        return;
                    }
                }
                try {
                    Thread.sleep(FRAME_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "picture-camera");
        t.setDaemon(true);
        frames = t;
        t.start();
    }

    private void setState(CameraState s) {
        if (Looper.myLooper() == Looper.getMainLooper()) state.setValue(s);
        else state.postValue(s);
    }

    @Override
    public CameraControl getCameraControl() {
        return this;
    }

    @Override
    public CameraInfo getCameraInfo() {
        return this;
    }

    @Override
    public ListenableFuture<Void> enableTorch(boolean on) {
        torch = on;
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<Void> startFocusAndMetering(FocusMeteringAction action) {
        lastFocus = action;
        return Futures.immediateFuture(null);
    }

    @Override
    public boolean hasFlashUnit() {
        return true;
    }

    @Override
    public LiveData<CameraState> getCameraState() {
        return state;
    }
}
