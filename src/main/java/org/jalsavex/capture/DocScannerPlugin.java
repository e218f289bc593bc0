package org.jalsavex.capture;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.camera2.Camera2Config;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.CameraXConfig;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.ResolutionInfo;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ViewPort;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.tasks.Tasks;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Android document-capture engine: CameraX preview, analysis and still capture, on-device ML Kit
 * OCR and barcode detection, and local document processing (perspective + enhancement) over a
 * raw / processed evidence store in the app's files directory.
 *
 * The PreviewView is inserted under the WebView, which is made transparent, so the HTML overlay
 * draws above the live camera.
 *
 * Events (tagged with the current session unless noted):
 *   mrz             MRZ result accepted by the voter, with "source":"ocr"
 *   mrzPartial      an MRZ read that did not validate
 *   mrzProgress     { "stable", "needed", "layout" } — consensus building
 *   barcode         { "format", "rawValue", "rawBytes", "valueType", "x", "y", "w", "h" }
 *   ocrText         { "lines":[{"text","x","y","w","h","confidence"}] }
 *   ocrExtended     { "requestId", "session", "lines":[...], "scripts":[...] } (session set explicitly)
 *   docQuad         { "found", "p":[8 normalized coords], "score", "area", "stableMs" } — smoothed
 *                   live document quad
 *   quality         { "luma", "clipped", "dark", "sharpness", "width", "height", "rotation",
 *                     "thermal" } — ~4 Hz
 *   thermal         { "status" } — PowerManager thermal status (untagged)
 *   volumeKey       { "keyCode" } — volume key forwarded by the activity (untagged)
 *   cameraError     { "generation", "code", "recoverable", "state" } — CameraX StateError (untagged)
 *   cameraRecovered { "generation" } — the camera left its error state (untagged)
 */
@CapacitorPlugin(
    name = "DocScanner",
    permissions = {@Permission(strings = { Manifest.permission.CAMERA }, alias = "camera")}
)
public class DocScannerPlugin extends Plugin {

    private static final String TAG = "DocScanner";
    private static final int RAW_LONG_EDGE = 2400;
    private static final int OUT_LONG_EDGE = 2000;

    /** Watchdog for one capture() call: a burst that has not completed by then settles with the
     *  stills it has, and a pending analysis-frame capture rejects "capture-timeout". Stills that
     *  arrive after a burst settled are recycled. */
    static final long CAPTURE_WATCHDOG_MS = 12_000;

    /** One-shot visible-frame capture fallback (devices without a still capture use case). */
    private static final class FrameRequest {
        final PluginCall call;
        final CaptureOpts opts;
        FrameRequest(PluginCall call, CaptureOpts opts) { this.call = call; this.opts = opts; }
    }

    /** One capture() call: its 1..5 stills, collected from the still-capture callbacks and
     *  settled exactly once — when all shots reported, on the watchdog, or on camera teardown. */
    private final class Burst {
        final PluginCall call;
        final CaptureOpts opts;
        final float[] liveAtShutter;
        final String sess;
        final int expected;
        final java.util.List<Bitmap> shots = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        final java.util.concurrent.atomic.AtomicInteger done = new java.util.concurrent.atomic.AtomicInteger();
        final java.util.concurrent.atomic.AtomicBoolean settled = new java.util.concurrent.atomic.AtomicBoolean();
        final Runnable timeoutTask = this::onTimeout;

        Burst(PluginCall call, CaptureOpts opts, int count, float[] liveAtShutter, String sess) {
            this.call = call; this.opts = opts; this.expected = count;
            this.liveAtShutter = liveAtShutter; this.sess = sess;
        }

        void onFrame(Bitmap bitmap) {   // OnImageCapturedCallback thread
            // A still that arrives after settling, for example after the watchdog fired, belongs
            // to nobody. It is recycled so it does not leak.
            if (settled.get()) {
                if (bitmap != null) bitmap.recycle();   // late -> recycled, never resolved
                return;
            }
            if (bitmap != null) shots.add(bitmap);
            // done counts every finished shot, including failed ones (null bitmaps). The burst
            // therefore completes even when some or all stills fail.
            if (done.incrementAndGet() >= expected) settle(false);
        }

        void onTimeout() {              // watchdog backstop: use the collected frames or fail
            if (settled.get()) return;
            Log.w(TAG, "capture watchdog: " + shots.size() + "/" + expected
                + " stills after " + CAPTURE_WATCHDOG_MS + " ms");
            settle(false);
        }

        void onStopped() { settle(true); }   // camera teardown

        private void settle(boolean rejectStopped) {
            // compareAndSet lets exactly one of the last shot, the watchdog and teardown settle
            // the burst. The losers return without touching the call.
            if (!settled.compareAndSet(false, true)) return;
            watchdog.removeCallbacks(timeoutTask);
            // Clear inflight only if it still points at this burst. A newer capture() may already
            // have replaced it.
            if (inflight == this) inflight = null;
            if (rejectStopped) {
                for (Bitmap b : shots) b.recycle();
                shots.clear();
                call.reject("stopped");
                return;
            }
            // Every shot failed. With the still use case still bound, the call is handed to the
            // next analysis frame under its own 12 s timeout instead of being rejected.
            if (shots.isEmpty()) {
                // No stills at all: fall back to grabbing the next analysis frame.
                if (running && imageCapture != null) {
                    FrameRequest fr = new FrameRequest(call, opts);
                    pendingFrame = fr;
                    watchdog.postDelayed(() -> {
                        if (pendingFrame == fr) {
                            pendingFrame = null;
                            fr.call.reject("capture-timeout");
                        }
                    }, CAPTURE_WATCHDOG_MS);
                } else {
                    call.reject("stopped");
                }
                return;
            }
            // Sharpest still becomes the main frame; the next one is kept as an evidence pass.
            shots.sort((a, b) -> Float.compare(sharpness(b), sharpness(a)));
            final Bitmap main = shots.get(0);
            // At most one pass is kept. subList(1, min(size, 2)) holds index 1 only. With 5
            // stills, index 0 is main, index 1 is the pass, and indexes 2..4 are recycled below.
            final java.util.List<Bitmap> passes = shots.size() > 1
                ? new java.util.ArrayList<>(shots.subList(1, Math.min(shots.size(), 2)))
                : new java.util.ArrayList<>();
            for (int i = 2; i < shots.size(); i++) shots.get(i).recycle();
            // Rendering and saving run on processExecutor, the same thread that delivers the still
            // callbacks. The call is settled there, never on the main thread.
            processExecutor.execute(() -> finishCapture(main, passes, liveAtShutter, opts, call, sess));
        }
    }

    private static final class CaptureOpts {
        boolean crop = true;
        String enhance = "auto";
        int burst = 1;                       // stills taken back-to-back, clamped to 1..5 in capture()
        static CaptureOpts from(PluginCall call) {
            CaptureOpts o = new CaptureOpts();
            Boolean crop = call.getBoolean("crop", true);
            // A missing or null "crop" means true.
            o.crop = crop == null || crop;
            o.enhance = call.getString("enhance", "auto");
            Integer burst = call.getInt("burst");
            o.burst = burst == null ? 1 : burst;
            return o;
        }
    }

    /** Segmentation model, loaded lazily once; null when unavailable. */
    private volatile DocSeg docSegModel;
    private volatile boolean docSegTried;

    /** The loaded plugin instance, for callers outside the bridge (e.g. volume-key forwarding). */
    public static volatile DocScannerPlugin instance;

    private PreviewView previewView;
    private ProcessCameraProvider cameraProvider;
    private Camera camera;
    private ImageAnalysis analysis;

    private ExecutorService analysisExecutor;
    private ExecutorService processExecutor;

    private TextRecognizer textRecognizer;
    private OcrEngine ocr;
    private BarcodeScanner barcodeScanner;

    private ImageCapture imageCapture;

    private volatile String session = null;
    private final java.util.concurrent.atomic.AtomicLong sessionSeq = new java.util.concurrent.atomic.AtomicLong();

    private volatile String mode = "auto";
    private volatile String resolution = "auto";
    private volatile boolean running = false;
    private volatile boolean paused = false;
    private volatile boolean edgeDetection = true;

    private final AtomicBoolean busy = new AtomicBoolean(false);

    /** ML Kit pass counting for getAnalysisRate(). Both are reset at bind; the first completed
     *  recognizer pass only starts the clock (model warmup), each later pass increments. */
    private final AtomicInteger passesDone = new AtomicInteger(0);
    private volatile long firstPassAt = 0;
    private volatile FrameRequest pendingFrame = null;
    /** Bumped on every start and teardown; captured into each bind — a superseded bind drops
     *  its result instead of resolving or failing a call the newer one owns. */
    private final AtomicInteger cameraGen = new AtomicInteger(0);
    private LiveData<CameraState> observedState = null;
    private Observer<CameraState> stateObserver = null;
    private boolean cameraFaulted = false;

    private long frameCounter = 0;
    private long lastQualityEmit = 0, lastOcrEmit = 0, lastPartialEmit = 0, lastDetect = 0;
    /** PowerManager thermal status (0=NONE..6=SHUTDOWN), updated on the listener thread,
     *  read on analyzer threads; SEVERE(3) slows detection and ML Kit, CRITICAL(4)+ stops them. */
    private int thermalStatus = 0;

    // Live document-quad tracking (analysis thread only): smoothing + stability timer.
    private float[] smoothQuad = null, lastRawQuad = null;
    /** Latest smoothed quad (normalized [8]) published for the capture path to warp the matching
     *  still with. Written on the analysis thread and read elsewhere, hence volatile + clone;
     *  `liveQuadAt` lets readers reject a stale quad. */
    private volatile float[] liveQuad = null;
    private volatile long liveQuadAt = 0L;
    private long stableSince = 0;
    private int misses = 0;

    /** Cross-frame MRZ consensus + duplicate suppression. */
    private final Mrz.Voter mrzVoter = new Mrz.Voter(4000);
    private volatile String lastAcceptedKey = null;
    private long lastAcceptedAt = 0;
    /** Barcode format:value -> last seen time, to suppress duplicates across the analysis frame stream. */
    private final Map<String, Long> recentBarcodes = new HashMap<>();

    private final Handler watchdog = new Handler(Looper.getMainLooper());

    /** The current capture() burst, if any; cleared when it settles or on teardown. */
    private volatile Burst inflight = null;

    // =======================================================================
    // Lifecycle
    // =======================================================================

    @Override
    public void load() {
        instance = this;
        ocr = new OcrEngine(getContext());
        textRecognizer = ocr.latin();
        barcodeScanner = BarcodeScanning.getClient(
            new BarcodeScannerOptions.Builder().setBarcodeFormats(
                Barcode.FORMAT_QR_CODE, Barcode.FORMAT_PDF417, Barcode.FORMAT_DATA_MATRIX,
                Barcode.FORMAT_AZTEC, Barcode.FORMAT_CODE_128, Barcode.FORMAT_CODE_39,
                Barcode.FORMAT_ITF
            ).build());
        analysisExecutor = Executors.newSingleThreadExecutor();
        processExecutor = Executors.newSingleThreadExecutor();
        registerThermal();
        processExecutor.execute(this::purgeOldRaw);
    }

    @PluginMethod
    public void startSession(PluginCall call) {
        // The sequence number keeps ids unique even when two sessions start in the same
        // millisecond.
        String s = "s" + System.currentTimeMillis() + "-" + sessionSeq.incrementAndGet();
        session = s;
        mrzVoter.clear();
        lastAcceptedKey = null;
        resetQuad();
        synchronized (recentBarcodes) { recentBarcodes.clear(); }
        JSObject out = new JSObject();
        out.put("session", s);
        call.resolve(out);
    }

    @PluginMethod
    public void endSession(PluginCall call) {
        // After this, events carry a null session.
        session = null;
        call.resolve();
    }

    /** Every event carries the current session id; the web layer drops stale-session events. */
    private JSObject tag(JSObject data) {
        data.put("session", session);
        return data;
    }

    private void emit(String event, JSObject data) {
        notifyListeners(event, tag(data));
    }

    @PluginMethod
    public void start(PluginCall call) {
        if (getPermissionState("camera") != PermissionState.GRANTED) {
            requestPermissionForAlias("camera", call, "cameraPermissionCallback");
            return;
        }
        doStart(call);
    }

    @PermissionCallback
    private void cameraPermissionCallback(PluginCall call) {
        if (getPermissionState("camera") == PermissionState.GRANTED) {
            doStart(call);
        } else {
            call.reject("permission-denied");
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            teardownCamera();
            call.resolve();
        });
    }

    @PluginMethod
    public void pause(PluginCall call) {
        paused = true;
        call.resolve();
    }

    @PluginMethod
    public void resume(PluginCall call) {
        paused = false;
        mrzVoter.clear();
        lastAcceptedKey = null;
        resetQuad();
        call.resolve();
    }

    @PluginMethod
    public void setMode(PluginCall call) {
        String newMode = call.getString("mode", "auto");
        String newRes = call.getString("resolution", null);
        Boolean ed = call.getBoolean("edgeDetection", null);
        if (ed != null) edgeDetection = ed;
        // Only a resolution change rebinds the camera. A mode or edge-detection change takes
        // effect on the next analysis frame.
        boolean rebind = newRes != null && !newRes.equals(resolution);
        mode = newMode;
        if (newRes != null) resolution = newRes;
        mrzVoter.clear();
        if (rebind && running) {
            getActivity().runOnUiThread(() -> {
                try { bindUseCases(); call.resolve(); }
                catch (Exception e) { Log.w(TAG, "camera rebind failed", e); call.reject("camera-bind-failed"); }
            });
        } else {
            call.resolve();
        }
    }

    @PluginMethod
    public void setTorch(PluginCall call) {
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        if (camera != null) camera.getCameraControl().enableTorch(on);
        call.resolve();
    }

    @PluginMethod
    public void focusAt(PluginCall call) {
        if (camera == null || previewView == null) { call.resolve(); return; }
        final float nx = call.getFloat("x", 0.5f);
        final float ny = call.getFloat("y", 0.5f);
        getActivity().runOnUiThread(() -> {
            try {
                MeteringPoint p = previewView.getMeteringPointFactory()
                    .createPoint(nx * previewView.getWidth(), ny * previewView.getHeight());
                camera.getCameraControl().startFocusAndMetering(
                    new FocusMeteringAction.Builder(p, FocusMeteringAction.FLAG_AF | FocusMeteringAction.FLAG_AE).build());
            } catch (Exception ignored) {}
            call.resolve();
        });
    }

    @PluginMethod
    public void capture(PluginCall call) {
        if (!running) { call.reject("not-running"); return; }
        final CaptureOpts opts = CaptureOpts.from(call);
        final ImageCapture still = imageCapture;
        if (still == null) {
            // No still-capture use case on this device/mode -> visible-frame fallback (async).
            FrameRequest fr = new FrameRequest(call, opts);
            // A request still waiting for its frame is superseded by this one.
            FrameRequest older = pendingFrame;
            pendingFrame = fr;
            if (older != null) older.call.reject("superseded");
            watchdog.postDelayed(() -> {
                if (pendingFrame == fr) { pendingFrame = null; fr.call.reject("capture-timeout"); }
            }, CAPTURE_WATCHDOG_MS);
            return;
        }
        // The live quad at the shutter is snapshotted now, so later detections don't retarget it.
        final float[] shutterQuad = recentLiveQuad();
        final String sess = session;
        // burst is clamped to 1..5. 0 or a negative value gives 1 shot, and 9 gives 5.
        final int count = Math.max(1, Math.min(5, opts.burst));
        final Burst burst = new Burst(call, opts, count, shutterQuad, sess);
        inflight = burst;
        // The watchdog is armed before the first shot. A burst whose callbacks never arrive still
        // settles after CAPTURE_WATCHDOG_MS.
        watchdog.postDelayed(burst.timeoutTask, CAPTURE_WATCHDOG_MS);
        // Every takePicture is issued up front on one ImageCapture. The shots complete in any
        // order, and Burst only counts them.
        for (int i = 0; i < count; i++) {       // shots complete asynchronously on processExecutor
            try {
                still.takePicture(processExecutor, new ImageCapture.OnImageCapturedCallback() {
                    @Override
                    public void onCaptureSuccess(@NonNull ImageProxy image) {
                        Bitmap raw = null;
                        try { raw = jpegProxyToUprightBitmap(image); }
                        catch (Throwable e) { Log.w(TAG, "still decode failed", e); }
                        finally { image.close(); }
                        burst.onFrame(raw);
                    }
                    @Override
                    public void onError(@NonNull ImageCaptureException e) {
                        Log.w(TAG, "takePicture failed", e);
                        burst.onFrame(null);
                    }
                });
            } catch (Exception e) {
                // A shot that threw synchronously still counts toward expected, or the burst would
                // wait for the watchdog.
                burst.onFrame(null);            // the shot didn't happen
            }
        }
    }

    /** Variance of a 4-neighbour Laplacian over a grayscale grid subsampled to about 320 px on the
     *  long edge. Higher = sharper; used to rank burst stills and reported with the capture. */
    static float sharpness(Bitmap bm) {
        try {
            int w = bm.getWidth(), h = bm.getHeight();
            // The subsampling step brings the long edge to about 320. For 4000x3000, step =
            // round(12.5) = 13, giving a 307x230 grid.
            int step = Math.max(1, Math.round(Math.max(w, h) / 320f));
            int sw = w / step, sh = h / step;
            // The full-resolution pixel array is read even though only every step-th pixel is
            // used.
            int[] px = new int[w * h];
            bm.getPixels(px, 0, w, 0, 0, w, h);
            int[] gray = new int[sw * sh];
            for (int y = 0; y < sh; y++)
                for (int x = 0; x < sw; x++) {
                    int c = px[y * step * w + x * step];
                    // The luma weights 77 + 150 + 29 sum to 256, so >> 8 gives a 0..255 gray
                    // value.
                    gray[y * sw + x] = (((c >> 16) & 255) * 77 + ((c >> 8) & 255) * 150 + (c & 255) * 29) >> 8;
                }
            double sum = 0, sq = 0; int n = 0;
            // The border row and column are skipped, since the Laplacian needs all four
            // neighbours. A grid under 3 px on a side yields n == 0 and sharpness 0.
            for (int y = 1; y < sh - 1; y++)
                for (int x = 1; x < sw - 1; x++) {
                    int i = y * sw + x;
                    double lap = 4 * gray[i] - gray[i - 1] - gray[i + 1] - gray[i - sw] - gray[i + sw];
                    sum += lap; sq += lap * lap; n++;
                }
            if (n == 0) return 0f;
            double mean = sum / n;
            return (float) (sq / n - mean * mean);
        } catch (Throwable t) { return 0f; }
    }

    // =======================================================================
    // Manual document processing (perspective + enhancement), off the webview.
    // =======================================================================

    @PluginMethod
    public void processDocument(PluginCall call) {
        String rawPath = call.getString("rawPath");
        if (rawPath == null) { call.reject("missing-rawPath"); return; }
        final float[] quad = floats(call.getArray("quad"));
        final String enhance = call.getString("enhance", "auto");
        final int rotate = call.getInt("rotate", 0);
        final String presetId = call.getString("id", null);   // caller-chosen id for the saved file
        processExecutor.execute(() -> {
            try {
                File raw = new File(rawPath.replace("file://", ""));
                if (!isInside(raw, rawDir())) { call.reject("bad-path"); return; }
                Bitmap src = BitmapFactory.decodeFile(raw.getAbsolutePath());
                if (src == null) { call.reject("raw-missing"); return; }
                Bitmap out = renderDocument(src, quad, enhance, rotate);
                // renderDocument can return the source itself, for example with no quad, no
                // enhancement and no rotation. The source is recycled only when a new bitmap
                // replaced it.
                if (out != src) src.recycle();
                JSObject r = saveProcessed(out, presetId);
                r.put("rawPath", raw.getAbsolutePath());
                r.put("quad", quad == null ? JSONObject.NULL : toJson(quad));
                r.put("quadSource", quad == null ? "none" : "manual");
                r.put("enhance", enhance);
                out.recycle();
                call.resolve(r);
            } catch (Throwable t) {
                call.reject("process-failed: " + t.getMessage());
            }
        });
    }

    @PluginMethod
    public void detectEdges(PluginCall call) {
        String path = call.getString("path");
        if (path == null) { call.reject("missing-path"); return; }
        processExecutor.execute(() -> {
            try {
                Bitmap bmp = BitmapFactory.decodeFile(path.replace("file://", ""));
                if (bmp == null) { call.reject("not-found"); return; }
                DocDetector.Quad q = detectOnBitmap(bmp);
                JSObject out = new JSObject();
                out.put("quad", q == null ? JSONObject.NULL : toJson(q.p));
                out.put("score", q == null ? 0.0 : q.score);
                bmp.recycle();
                call.resolve(out);
            } catch (Throwable t) {
                call.reject("detect-failed: " + t.getMessage());
            }
        });
    }

    @PluginMethod
    public void discard(PluginCall call) {
        JSArray paths = call.getArray("paths");
        int deleted = 0;
        if (paths != null) {
            try {
                for (int i = 0; i < paths.length(); i++) {
                    File f = new File(paths.getString(i).replace("file://", ""));
                    // Only files inside the evidence store may be deleted.
                    if ((isInside(f, rawDir()) || isInside(f, evidenceDir())) && f.delete()) deleted++;
                }
            } catch (Exception ignored) {}
        }
        JSObject out = new JSObject();
        out.put("deleted", deleted);
        call.resolve(out);
    }

    /** The processDocument pipeline -> perspective-flattened, enhanced, rotated Bitmap.
     *  Shared by the on-device capture path and the processDocument method so both render
     *  identically. Never modifies the source — the result is a fresh derivative.
     *  @param rotateCw degrees to rotate clockwise after flattening. */
    static Bitmap renderDocument(Bitmap src, float[] quad, String enhance, int rotateCw) {
                Bitmap flat = src;
                // Quad corners are normalized 0..1 in the order top-left, top-right, bottom-right,
                // bottom-left, matching dst8. They are scaled to source pixels here.
                if (quad != null && quad.length == 8) {
                    int sw = src.getWidth(), sh = src.getHeight();
                    float[] src8 = new float[8];
                    for (int i = 0; i < 4; i++) {
                        src8[i * 2] = quad[i * 2] * sw;
                        src8[i * 2 + 1] = quad[i * 2 + 1] * sh;
                    }
                    float wTop = dist(src8, 0, 1), wBot = dist(src8, 3, 2);
                    float hLeft = dist(src8, 0, 3), hRight = dist(src8, 1, 2);
                    // Each output side takes the longer of its two opposite edges, so
                    // foreshortening does not shrink the page.
                    float targetW = Math.max(wTop, wBot), targetH = Math.max(hLeft, hRight);
                    // Only downscale, never enlarge, to a 2000 px long edge. A 3000x2000 quad
                    // becomes 2000x1333, and a 1200x800 quad stays 1200x800. Each side is at least
                    // 16 px.
                    float s = Math.min(1f, (float) OUT_LONG_EDGE / Math.max(targetW, targetH));
                    int outW = Math.max(16, Math.round(targetW * s));
                    int outH = Math.max(16, Math.round(targetH * s));
                    float[] dst8 = new float[]{0, 0, outW, 0, outW, outH, 0, outH};
                    Matrix m = new Matrix();
                    // setPolyToPoly can fail on a degenerate quad, for example three collinear
                    // corners. flat then stays the unwarped source and the scale-down branch is
                    // skipped.
                    if (m.setPolyToPoly(src8, 0, dst8, 0, 4)) {
                        flat = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
                        Canvas c = new Canvas(flat);
                        // White fill covers any output area the warp maps from outside the source.
                        c.drawColor(0xFFFFFFFF);
                        c.drawBitmap(src, m, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));
                    }
                } else if (Math.max(src.getWidth(), src.getHeight()) > OUT_LONG_EDGE) {
                    float s = (float) OUT_LONG_EDGE / Math.max(src.getWidth(), src.getHeight());
                    flat = Bitmap.createScaledBitmap(src,
                        Math.round(src.getWidth() * s), Math.round(src.getHeight() * s), true);
                }

                // Enhancement on a writable copy — never touches the source.
                if (enhance != null && !"original".equals(enhance)) {
                    // Enhancement must never write into the caller's bitmap. An unwarped source is
                    // copied first.
                    if (flat == src) flat = src.copy(Bitmap.Config.ARGB_8888, true);
                    int ew = flat.getWidth(), eh = flat.getHeight();
                    int[] px = new int[ew * eh];
                    flat.getPixels(px, 0, ew, 0, 0, ew, eh);
                    DocEnhancer.apply(px, ew, eh, enhance);
                    // A decoded or processed bitmap can be immutable; setPixels() must write
                    // the enhanced pixels back into a writable allocation.
                    if (!flat.isMutable()) {
                        Bitmap mutableFlat = flat.copy(Bitmap.Config.ARGB_8888, true);
                        if (flat != src) flat.recycle();
                        flat = mutableFlat;
                    }
                    flat.setPixels(px, 0, ew, 0, 0, ew, eh);
                }

                // Normalizes any rotation to 0..359. For example, -90 becomes 270 and 450 becomes
                // 90.
                int rot = ((rotateCw % 360) + 360) % 360;
                if (rot != 0) {
                    Matrix m = new Matrix();
                    m.postRotate(rot);
                    Bitmap uprighted = Bitmap.createBitmap(flat, 0, 0, flat.getWidth(), flat.getHeight(), m, true);
                    // The source is never recycled here. An intermediate from this method is freed
                    // once a new rotated bitmap exists.
                    if (flat != src && uprighted != flat) flat.recycle();
                    flat = uprighted;
                }
        return flat;
    }

    private static float dist(float[] p, int a, int b) {
        return (float) Math.hypot(p[a * 2] - p[b * 2], p[a * 2 + 1] - p[b * 2 + 1]);
    }

    /** Save a processed derivative + a small thumbnail for the review strip. Raw untouched.
     *  @param presetId caller's id, adopted when it looks like a UUID; otherwise a new one is minted. */
    private JSObject saveProcessed(Bitmap out, @Nullable String presetId) throws Exception {
        String id = presetId;                   // caller-supplied: must be UUID-like before it is a filename
        // The id becomes a filename. Only 8 to 64 hex digits and dashes are accepted, so no
        // separator or dot can reach the path. Anything else gets a fresh UUID.
        if (id == null || !id.matches("[0-9a-fA-F-]{8,64}")) id = UUID.randomUUID().toString();
        File file = new File(evidenceDir(), id + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            out.compress(Bitmap.CompressFormat.JPEG, 85, fos);
        }
        // The thumbnail's long edge is capped at 320 px. For example, 2000x1333 becomes 320x213.
        // Each side stays at least 1.
        float ts = Math.min(1f, 320f / Math.max(out.getWidth(), out.getHeight()));
        Bitmap smallBmp = Bitmap.createScaledBitmap(out,
            Math.max(1, (int) (out.getWidth() * ts)), Math.max(1, (int) (out.getHeight() * ts)), true);
        ByteArrayOutputStream tos = new ByteArrayOutputStream();
        smallBmp.compress(Bitmap.CompressFormat.JPEG, 72, tos);
        if (smallBmp != out) smallBmp.recycle();
        JSObject r = new JSObject();
        r.put("id", id);
        r.put("path", file.getAbsolutePath());
        r.put("width", out.getWidth());
        r.put("height", out.getHeight());
        r.put("bytes", file.length());
        r.put("thumbnail", "data:image/jpeg;base64," + Base64.encodeToString(tos.toByteArray(), Base64.NO_WRAP));
        return r;
    }

    // =======================================================================
    // OCR a stored image at full resolution.
    // =======================================================================

    @PluginMethod
    public void ocrImage(PluginCall call) {
        String path = call.getString("path");
        if (path == null) { call.reject("missing-path"); return; }
        // Extended-script pass runs by default after the base result.
        final boolean extended = !Boolean.FALSE.equals(call.getBoolean("extended", true));
        // Barcode-only: skip line/MRZ OCR and the extended pass.
        final boolean barcodeOnly = Boolean.TRUE.equals(call.getBoolean("barcodeOnly", false));
        // Issuer hint for the extended pass; when absent, the MRZ issuing state is used.
        final String issuer = call.getString("issuer", null);
        // OCR engine timeout for this request, clamped to 5..900 s; 90 s when not given.
        Integer timeoutMs = call.getInt("timeoutMs", null);
        // The timeout is set on the shared engine and applies to later requests too. Input is in
        // ms and stored in seconds: 30000 gives 30, 1000 gives 5, and 2,000,000 gives 900.
        if (timeoutMs != null) ocr.timeoutS = Math.max(5, Math.min(900, timeoutMs / 1000));
        else ocr.timeoutS = OcrEngine.DEFAULT_TIMEOUT_S;
        // Echoed on both the base result and the ocrExtended event.
        final String requestId = call.getString("requestId", UUID.randomUUID().toString());
        final String sess = session;
        processExecutor.execute(() -> {
            Bitmap bmp = null;
            try {
                bmp = BitmapFactory.decodeFile(path.replace("file://", ""));
                if (bmp == null) { call.reject("not-found"); return; }
                if (barcodeOnly) {
                    JSObject outB = new JSObject();
                    outB.put("requestId", requestId);
                    outB.put("session", sess);
                    outB.put("text", "");
                    outB.put("lines", new JSArray());
                    outB.put("mrz", JSONObject.NULL);
                    try {
                        List<Barcode> found = Tasks.await(
                            barcodeScanner.process(InputImage.fromBitmap(bmp, 0)), 45, TimeUnit.SECONDS);
                        outB.put("barcodes", barcodesJson(found));
                    } catch (Throwable te) { outB.put("barcodes", new JSArray()); }
                    outB.put("extendedPending", false);
                    call.resolve(outB);
                    return;
                }
                List<OcrEngine.Line> lines = ocr.latinLines(bmp);
                JSObject out = new JSObject();
                out.put("requestId", requestId);
                out.put("session", sess);
                StringBuilder sb = new StringBuilder();
                for (OcrEngine.Line l : lines) sb.append(l.text).append('\n');
                out.put("text", sb.toString());
                out.put("lines", new JSArray(OcrEngine.toJson(lines).toString()));

                List<Mrz.Piece> pieces = new ArrayList<>();
                for (OcrEngine.Line l : lines) {
                    if (l.box != null) pieces.add(Mrz.Piece.fromBox(l.text, l.box.left, l.box.top, l.box.right, l.box.bottom));
                }
                JSONObject mrzObj = Mrz.still(pieces);
                out.put("mrz", mrzObj == null ? JSONObject.NULL : mrzObj);
                // An explicit issuer wins. Otherwise the issuing state from a stored-image MRZ is
                // the hint, or null when there is no MRZ.
                final String issuerHint = issuer != null ? issuer : (mrzObj == null ? null : mrzObj.optString("issuingState", null));

                // Barcodes in the stored image too, with a bounded wait.
                try {
                    List<Barcode> found = Tasks.await(barcodeScanner.process(InputImage.fromBitmap(bmp, 0)), 45, TimeUnit.SECONDS);
                    out.put("barcodes", barcodesJson(found));
                } catch (Throwable te) { out.put("barcodes", new JSArray()); }

                // Base result first; the extended lines follow as an event.
                out.put("extendedPending", extended);
                // The call resolves before the extended pass. extendedPending tells the web layer
                // an ocrExtended event with the same requestId will follow.
                call.resolve(out);

                if (extended) {
                    List<OcrEngine.Line> extra = ocr.extendedLines(bmp, issuerHint, lines, false);
                    JSObject evt = new JSObject();
                    evt.put("requestId", requestId);
                    evt.put("session", sess);
                    evt.put("lines", new JSArray(OcrEngine.toJson(extra).toString()));
                    java.util.Set<String> scripts = new java.util.LinkedHashSet<>();
                    for (OcrEngine.Line l : extra) scripts.add(l.script);
                    evt.put("scripts", new JSArray(scripts));
                    notifyListeners("ocrExtended", evt);
                }
            } catch (Throwable t) {
                call.reject("ocr-failed: " + t.getMessage());
            } finally {
                if (bmp != null) bmp.recycle();
            }
        });
    }

    @PluginMethod
    public void ocrCapabilities(PluginCall call) {
        try {
            call.resolve(JSObject.fromJSONObject(OcrEngine.manifest(getContext())));
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    /** Count one completed recognizer pass. The first pass only starts the clock (absorbs
     *  model warmup), so passesDone counts passes after firstPassAt. */
    private void countPass() {
        // The first completed pass only stamps the start time. Later passes are counted against
        // it, so model warmup does not drag the rate down.
        if (firstPassAt == 0) firstPassAt = SystemClock.elapsedRealtime();
        else passesDone.incrementAndGet();
    }

    /** Measured ML Kit pass rate since the last bind, the analysis resolution and memory facts.
     *  fps stays 0 until the first pass has started the clock. */
    @PluginMethod
    public void getAnalysisRate(PluginCall call) {
        JSObject out = new JSObject();
        long ms = firstPassAt > 0 ? SystemClock.elapsedRealtime() - firstPassAt : 0;
        int n = passesDone.get();
        out.put("passes", n);
        out.put("ms", ms);
        // For example, 30 passes over 2000 ms gives 15.0 fps.
        out.put("fps", ms > 0 ? (n * 1000.0) / ms : 0.0);
        int w = 0, h = 0;
        try {
            ResolutionInfo info = analysis == null ? null : analysis.getResolutionInfo();
            if (info != null) {
                w = info.getResolution().getWidth();
                h = info.getResolution().getHeight();
            }
        } catch (Exception ignored) {}
        out.put("width", w);
        out.put("height", h);
        // Same evidence the analysis-resolution choice in bindCamera uses.
        long[] mem = memoryFacts();
        out.put("totalMemMb", mem[0]);
        out.put("lowRam", mem[1] == 1);
        call.resolve(out);
    }

    @PluginMethod
    public void getCapabilities(PluginCall call) {
        JSObject out = new JSObject();
        out.put("thermal", thermalStatus);
        out.put("torch", camera != null && camera.getCameraInfo().hasFlashUnit());
        out.put("running", running);
        out.put("mode", mode);
        out.put("resolution", resolution);
        out.put("stillCapture", imageCapture != null);
        out.put("session", session);
        // Which OS version and device produced this result.
        out.put("sdk", android.os.Build.VERSION.SDK_INT);
        out.put("model", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
        call.resolve(out);
    }

    // =======================================================================
    // Lifecycle
    // =======================================================================

    @Override
    protected void handleOnPause() { paused = true; }

    @Override
    protected void handleOnResume() {
        if (running) paused = false;
    }

    @Override
    protected void handleOnDestroy() {
        teardownCamera();
        if (analysisExecutor != null) analysisExecutor.shutdown();
        if (processExecutor != null) processExecutor.shutdown();
        if (ocr != null) ocr.close();
        if (thermalListener != null) {
            try { ((PowerManager) getContext().getSystemService(Context.POWER_SERVICE)).removeThermalStatusListener(thermalListener); }
            catch (Exception ignored) {}
        }
    }

    // =======================================================================
    // CameraX bind
    // =======================================================================

    private void doStart(PluginCall call) {
        // "camera-none" only when the device reports no camera at all; -1 (unknown) still tries.
        if (cameraCount() == 0) { call.reject("camera-none"); return; }
        configureCameraX();
        mode = call.getString("mode", "auto");
        resolution = call.getString("resolution", "auto");
        Boolean ed = call.getBoolean("edgeDetection", true);
        edgeDetection = ed == null || ed;
        final boolean wantTorch = Boolean.TRUE.equals(call.getBoolean("torch", false));

        getActivity().runOnUiThread(() -> {
            // This call owns a new camera lifetime. Any older provider callback is stale by value,
            // so it can reject/return without touching camera state owned here.
            final int gen = cameraGen.incrementAndGet();
            try {
                if (previewView == null) {
                    previewView = new PreviewView(getContext());
                    previewView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
                    previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
                    previewView.setBackgroundColor(0xFF000000);
                    ViewGroup wrap = (ViewGroup) bridge.getWebView().getParent();
                    // Index 0 puts the preview below the WebView in drawing order. The WebView
                    // background is made transparent next, so the page shows on top of the camera.
                    wrap.addView(previewView, 0);    // index 0 = under the transparent WebView
                }
                bridge.getWebView().setBackgroundColor(Color.TRANSPARENT);

                ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(getContext());
                future.addListener(() -> {
                    try {
                        if (gen != cameraGen.get()) {   // superseded before the provider even resolved
                            call.reject("superseded");
                            return;
                        }
                        cameraProvider = future.get();
                        // The bind is posted to the PreviewView so it runs after layout.
                        // buildViewPort needs the view's measured size.
                        previewView.post(() -> {        // bind after layout
                            if (gen != cameraGen.get()) {
                                call.reject("superseded");
                                return;
                            }
                            try {
                                bindUseCases();
                                running = true;
                                paused = false;
                                resetQuad();
                                if (wantTorch && camera != null) camera.getCameraControl().enableTorch(true);
                                JSObject r = new JSObject();
                                r.put("torch", camera != null && camera.getCameraInfo().hasFlashUnit());
                                r.put("stillCapture", imageCapture != null);
                                r.put("generation", gen);
                                call.resolve(r);
                            } catch (Exception e) {
                                Log.w(TAG, "camera bind failed", e);
                                call.reject("camera-bind-failed");
                            }
                        });
                    } catch (Exception e) {
                        Log.w(TAG, "camera provider failed", e);
                        call.reject("camera-bind-failed");
                    }
                }, ContextCompat.getMainExecutor(getContext()));
            } catch (Exception e) {
                Log.w(TAG, "camera start failed", e);
                call.reject("camera-start-failed");
            }
        });
    }

    /** On the first start only: when the device has no back camera, limit CameraX to the front
     *  camera before the provider is first created. An undetermined answer keeps the default
     *  configuration. */
    private static boolean cameraXConfigured;
    // configureInstance only takes effect before the provider is first obtained. The static flag
    // means this runs at most once per process, even across plugin reloads.
    private void configureCameraX() {
        if (!cameraXConfigured) {
            cameraXConfigured = true;
            // Only a definite "no back camera" restricts CameraX. null (unknown) keeps the default
            // configuration.
            if (Boolean.FALSE.equals(hasBackCamera())) {
                try {
                    ProcessCameraProvider.configureInstance(
                        CameraXConfig.Builder.fromConfig(Camera2Config.defaultConfig())
                            .setAvailableCamerasLimiter(CameraSelector.DEFAULT_FRONT_CAMERA)
                            .build());
                } catch (Exception e) {
                    Log.w(TAG, "front-only CameraX configuration not applied", e);
                }
            }
        }
    }

    /** True when a lens-facing-BACK camera exists; null when it cannot be determined. */
    private Boolean hasBackCamera() {
        try {
            CameraManager cm = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
            if (cm == null) return null;
            for (String id : cm.getCameraIdList()) {
                android.hardware.camera2.CameraCharacteristics ch = cm.getCameraCharacteristics(id);
                Integer lens = ch.get(android.hardware.camera2.CameraCharacteristics.LENS_FACING);
                if (lens != null && lens == android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK)
                    return true;
            }
            return false;
        } catch (Exception e) {
            return null;
        }
    }

    private int cameraCount() {
        try {
            CameraManager cm = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
            return cm == null ? -1 : cm.getCameraIdList().length;
        } catch (Exception e) { return -1; }
    }

    private int displayRotation() {
        try {
            return previewView != null && previewView.getDisplay() != null
                ? previewView.getDisplay().getRotation() : Surface.ROTATION_0;
        } catch (Exception e) { return Surface.ROTATION_0; }
    }

    /** Shared crop for Preview / ImageAnalysis / ImageCapture, so overlay and OCR coordinates
     *  match what the user sees. */
    private ViewPort buildViewPort() {
        try {
            ViewPort vp = previewView.getViewPort();   // inside try: may throw
            if (vp != null) return vp;
        } catch (Exception ignored) {}
        // When the view has no size yet, the WebView's size stands in. Both at zero means no
        // viewport, and the binds go ahead without one.
        int w = previewView.getWidth() > 0 ? previewView.getWidth() : bridge.getWebView().getWidth();
        int h = previewView.getHeight() > 0 ? previewView.getHeight() : bridge.getWebView().getHeight();
        if (w <= 0 || h <= 0) return null;
        return new ViewPort.Builder(new android.util.Rational(w, h), displayRotation())
            .setScaleType(ViewPort.FILL_CENTER).build();
    }

    /** Bind camera + wire camera-state observation for the resulting camera generation. */
    private void bindUseCases() {
        if (cameraProvider == null) return;
        bindCamera();
        observeCameraState();
    }

    /** Report CameraX state errors as "cameraError" and the return to OPEN after a fault as
     *  "cameraRecovered". The observer carries its bind generation by value, so a superseded
     *  bind reports nothing. */
    private void observeCameraState() {
        unobserveCameraState();
        if (camera == null) return;
        final int gen = cameraGen.get();
        observedState = camera.getCameraInfo().getCameraState();
        stateObserver = state -> {
            // The generation is captured after bindCamera. Callbacks from a camera replaced by a
            // later bind or a teardown are ignored.
            if (gen != cameraGen.get()) return;   // superseded bind: not ours to report
            androidx.camera.core.CameraState.StateError err = state.getError();
            if (err != null) {
                cameraFaulted = true;
                JSObject o = new JSObject();
                o.put("generation", gen);
                o.put("code", cameraErrorCode(err.getCode()));
                o.put("recoverable",
                    err.getType() == androidx.camera.core.CameraState.ErrorType.RECOVERABLE);
                o.put("state", state.getType().name());
                notifyListeners("cameraError", o);
            } else if (cameraFaulted
                && state.getType() == androidx.camera.core.CameraState.Type.OPEN) {
                cameraFaulted = false;
                JSObject o = new JSObject();
                o.put("generation", gen);
                notifyListeners("cameraRecovered", o);
            }
        };
        observedState.observe(getActivity(), stateObserver);
    }

    private void unobserveCameraState() {
        if (observedState != null && stateObserver != null) {
            observedState.removeObserver(stateObserver);
        }
        observedState = null;
        stateObserver = null;
        // The fault flag resets with the observer, so a new camera generation never reports a
        // recovery for an older fault.
        cameraFaulted = false;
    }

    /** Stable web-layer names for CameraState.StateError codes. */
    static String cameraErrorCode(int code) {
        switch (code) {
            case androidx.camera.core.CameraState.ERROR_MAX_CAMERAS_IN_USE:
                return "camera-max-in-use";
            case androidx.camera.core.CameraState.ERROR_CAMERA_IN_USE:
                return "camera-in-use";
            case androidx.camera.core.CameraState.ERROR_CAMERA_DISABLED:
                return "camera-disabled";
            case androidx.camera.core.CameraState.ERROR_STREAM_CONFIG:
                return "camera-stream-config";
            case androidx.camera.core.CameraState.ERROR_CAMERA_FATAL_ERROR:
                return "camera-fatal";
            case androidx.camera.core.CameraState.ERROR_DO_NOT_DISTURB_MODE_ENABLED:
                return "camera-do-not-disturb";
            default:
                return "camera-error";
        }
    }

    // unbindAll comes first, so a rebind from setMode replaces the use cases instead of adding to
    // them.
    private void bindCamera() {
        cameraProvider.unbindAll();
        int rotation = displayRotation();

        // 1080p analysis when asked for, in barcode mode, or on "auto" for devices that are not
        // low-RAM; 720p otherwise. Still capture stays high-res regardless.
        Size analysisSize = "1080p".equals(resolution) || "barcode".equals(mode)
            || ("auto".equals(resolution) && memoryFacts()[1] == 0)
            ? new Size(1920, 1080) : new Size(1280, 720);

        ResolutionSelector analysisSelector = new ResolutionSelector.Builder()
            .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
            .setResolutionStrategy(new ResolutionStrategy(analysisSize, ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
            .build();

        Preview preview = new Preview.Builder().setTargetRotation(rotation).build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        analysis = new ImageAnalysis.Builder()
            .setResolutionSelector(analysisSelector)
            .setTargetRotation(rotation)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
            .build();
        // The rate counters restart with each bind, so getAnalysisRate measures only the current
        // analysis stream.
        analysis.setAnalyzer(analysisExecutor, this::analyze);
        // A new bind starts a new rate window for getAnalysisRate.
        passesDone.set(0);
        firstPassAt = 0;

        ResolutionSelector captureSelector = new ResolutionSelector.Builder()
            .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
            .setResolutionStrategy(new ResolutionStrategy(new Size(3264, 1836), ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER))
            .build();
        ImageCapture capture = new ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .setTargetRotation(rotation)
            .setJpegQuality(92)
            .setResolutionSelector(captureSelector)
            .build();

        ViewPort viewPort = buildViewPort();

        // Prefer the back camera, else the front; fail with a clear message when neither exists.
        final androidx.camera.core.CameraSelector selector;
        try {
            selector = cameraProvider.hasCamera(androidx.camera.core.CameraSelector.DEFAULT_BACK_CAMERA)
                ? androidx.camera.core.CameraSelector.DEFAULT_BACK_CAMERA
                : androidx.camera.core.CameraSelector.DEFAULT_FRONT_CAMERA;
            // The second hasCamera catches the case where neither back nor front is present. The
            // catch wraps it, so callers see "camera unavailable" with the cause attached.
            if (!cameraProvider.hasCamera(selector)) throw new IllegalStateException("no camera available");
        } catch (Exception e) {
            throw new IllegalStateException("camera unavailable", e);
        }

        // (1) Preview + Analysis + ImageCapture, viewport-aligned when a viewport exists.
        try {
            UseCaseGroup.Builder gb = new UseCaseGroup.Builder()
                .addUseCase(preview).addUseCase(analysis).addUseCase(capture);
            if (viewPort != null) gb.setViewPort(viewPort);
            camera = cameraProvider.bindToLifecycle(getActivity(), selector, gb.build());
            // imageCapture is set only after a successful three-use-case bind. capture() uses its
            // being non-null to choose a still over an analysis frame.
            imageCapture = capture;
            return;
        } catch (Exception e) {
            Log.w(TAG, "3-use-case bind failed, retrying without ImageCapture", e);
        }
        // (2) Drop only ImageCapture, keep viewport + analysis.
        //    capture() then falls back to grabbing a frame from ImageAnalysis.
        cameraProvider.unbindAll();
        imageCapture = null;
        try {
            UseCaseGroup.Builder gb = new UseCaseGroup.Builder().addUseCase(preview).addUseCase(analysis);
            if (viewPort != null) gb.setViewPort(viewPort);
            camera = cameraProvider.bindToLifecycle(getActivity(), selector, gb.build());
            return;
        } catch (Exception e) {
            Log.w(TAG, "viewport bind failed, binding plain", e);
        }
        // (3) Last resort: plain preview + analysis, no UseCaseGroup/viewport.
        cameraProvider.unbindAll();
        camera = cameraProvider.bindToLifecycle(getActivity(), selector, preview, analysis);
    }

    /** {totalMemMb, lowRam(0/1)} from ActivityManager. Any failure reports low-RAM, which
     *  selects the 720p analysis stream. */
    private long[] memoryFacts() {
        try {
            ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            // {0, 1} means unknown memory and is treated as low-RAM. That selects 720p analysis
            // under "auto".
            if (am == null) return new long[]{0, 1};
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            long totalMb = mi.totalMem / (1024 * 1024);
            long low = am.isLowRamDevice() ? 1 : 0;
            return new long[]{totalMb, low};
        } catch (Exception e) {
            return new long[]{0, 1};
        }
    }

    private void teardownCamera() {
        // The generation is bumped first, so a bind still waiting on the provider sees itself
        // superseded and rejects its own call instead of binding after this stop.
        cameraGen.incrementAndGet();    // supersede any pending bind
        unobserveCameraState();         // and stop reporting its teardown as faults/recoveries
        running = false;
        paused = false;
        try { if (cameraProvider != null) cameraProvider.unbindAll(); } catch (Exception ignored) {}
        camera = null;
        analysis = null;
        imageCapture = null;
        if (previewView != null) {
            try { ((ViewGroup) previewView.getParent()).removeView(previewView); } catch (Exception ignored) {}
            previewView = null;
        }
        mrzVoter.clear();
        resetQuad();
        // Pending work is rejected with "stopped" after the camera is unbound. Once camera,
        // analysis and imageCapture are null, no analysis frame can serve the request.
        FrameRequest fr = pendingFrame;
        pendingFrame = null;
        if (fr != null) fr.call.reject("stopped");
        // An in-flight burst is dropped and its call rejected with "stopped".
        Burst b = inflight;
        inflight = null;
        if (b != null) b.onStopped();
    }

    // =======================================================================
    // ImageAnalysis pipeline on a single-threaded executor.
    // =======================================================================

    private void analyze(@NonNull ImageProxy image) {
        frameCounter++;
        FrameRequest fr = pendingFrame;
        // This check runs before the paused/running gate. A pending frame capture is served even
        // while analysis is paused, for example right after an MRZ accept.
        if (fr != null) {                        // visible-frame capture fallback (no still)
            pendingFrame = null;
            Bitmap b = null;
            try { b = yuvProxyToUprightBitmap(image); }
            catch (Throwable t) { fr.call.reject("capture-failed: " + t.getMessage()); }
            float[] shutterQuad = recentLiveQuad();
            // The proxy is closed only after the conversion and the quad snapshot. The Bitmap owns
            // its pixels from here on.
            image.close();
            if (b != null) {
                final Bitmap captured = b;
                final String sess = session;
                processExecutor.execute(() -> finishCapture(captured, new java.util.ArrayList<>(),
                    shutterQuad, fr.opts, fr.call, sess));
            }
            return;
        }
        if (paused || !running) { image.close(); return; }
        // busy allows one ML Kit pass in flight at a time. Frames that arrive meanwhile are
        // dropped, not queued.
        if (!busy.compareAndSet(false, true)) { image.close(); return; }
        try {
            long now = System.currentTimeMillis();
            if (now - lastQualityEmit > 250) {   // ~4 Hz quality telemetry
                lastQualityEmit = now;
                emitQuality(image);
            }
            boolean doDetect = edgeDetection && !"barcode".equals(mode)
                && thermalStatus < PowerManager.THERMAL_STATUS_CRITICAL;
            // Minimum interval between live detections: 100 ms in photo mode, 200 ms otherwise.
            long detectGap = "photo".equals(mode) ? 100 : 200;  // ms floor
            // At SEVERE the gap doubles: 200 ms becomes 400 ms in most modes, and photo mode goes
            // from 100 ms to 200 ms.
            if (thermalStatus == PowerManager.THERMAL_STATUS_SEVERE) detectGap *= 2;   // halve the cadence
            if (doDetect && now - lastDetect >= detectGap) {
                lastDetect = now;
                detectLive(image);
            }
            // At SEVERE thermal status only every 4th frame runs ML Kit; CRITICAL and above skip it.
            // 4 shares no factor with auto mode's 3-frame barcode cycle, so both still run.
            if (thermalStatus >= PowerManager.THERMAL_STATUS_CRITICAL
                    || (thermalStatus == PowerManager.THERMAL_STATUS_SEVERE && frameCounter % 4 != 0)) {
                image.close(); busy.set(false); return;
            }
            // Photo mode is a stored-frame capture flow, not continuous MRZ consensus. Run OCR
            // on every 3rd frame only.
            if ("photo".equals(mode) && (frameCounter % 3 != 0)) {
                image.close(); busy.set(false); return;
            }
            Image media = image.getImage();
            if (media == null) { image.close(); busy.set(false); return; }
            InputImage input = InputImage.fromMediaImage(media, image.getImageInfo().getRotationDegrees());

            // Barcode mode always scans barcodes. "mrz" and "photo" always read text. Any other
            // mode scans barcodes on every third frame and reads text on the other two.
            if ("barcode".equals(mode) || (!"mrz".equals(mode) && !"photo".equals(mode) && frameCounter % 3 == 0)) {
                // The proxy is closed and busy released only in the completion listener. The
                // InputImage wraps the proxy's media Image, so it has to stay open until the
                // recognizer finishes, whether it succeeds or fails. Every early return above must
                // close the proxy and clear busy itself.
                barcodeScanner.process(input).addOnSuccessListener(this::handleBarcodes)
                    .addOnCompleteListener(t -> { countPass(); image.close(); busy.set(false); });
            } else {
                textRecognizer.process(input).addOnSuccessListener(this::handleText)
                    .addOnCompleteListener(t -> { countPass(); image.close(); busy.set(false); });
            }
        } catch (Exception e) {
            image.close();
            busy.set(false);
        }
    }

    private void resetQuad() {
        smoothQuad = null;
        lastRawQuad = null;
        liveQuad = null;
        stableSince = 0;
        misses = 0;
    }

    /** Live quad for the capture path to warp the still with, or null if there is none or it is
     *  older than 1.5 s. */
    private float[] recentLiveQuad() {
        float[] q = liveQuad;
        // Quads 1.5 s old or more are dropped, so a capture does not warp with a page position the
        // user has since moved away from. The copy keeps the caller's array independent.
        if (q == null || System.currentTimeMillis() - liveQuadAt >= 1500L) return null;
        return q.clone();
    }

    /** Document quad on the analysis frame: segmentation model when available, else the classical
     *  detector. The result is smoothed, timed for stability and emitted as "docQuad". */
    private void detectLive(@NonNull ImageProxy image) {
        try {
            Rect crop = image.getCropRect();
            // A crop rect smaller than 64 px on either side falls back to the whole frame, so the
            // downsampled grid is never tiny.
            if (crop == null || crop.width() < 64 || crop.height() < 64) {
                crop = new Rect(0, 0, image.getWidth(), image.getHeight());
            }
            ImageProxy.PlaneProxy y = image.getPlanes()[0];
            int[] dims = new int[2];
            int[] lum = DocDetector.downsampleY(y.getBuffer(), y.getRowStride(), y.getPixelStride(),
                crop.left, crop.top, crop.width(), crop.height(), 320, dims);
            DocSeg seg = docSeg();
            DocDetector.Quad q;
            if (seg != null) {
                QuadFromMask.Result r = QuadFromMask.fit(seg.runYuv(image, crop), seg.out, seg.out);
                q = r == null ? null
                    : new DocDetector.Quad(DocDetector.refineToEdges(r.quad, lum, dims[0], dims[1]), r.meanProb);
            } else {
                q = DocDetector.detect(lum, dims[0], dims[1]);
            }
            long now = System.currentTimeMillis();
            JSObject o = new JSObject();
            if (q == null) {
                // Three misses in a row drop the tracked quad.
                if (++misses >= 3) {
                    smoothQuad = null;
                    lastRawQuad = null;
                    liveQuad = null;
                    stableSince = 0;
                }
                // "found": false is sent only when nothing is tracked. A miss that is still being
                // tolerated stays silent.
                if (smoothQuad == null) {
                    o.put("found", false);
                    emit("docQuad", o);
                }
                return;
            }
            misses = 0;
            // Detection works in sensor orientation. Rotating by the frame's rotation makes the
            // quad, its shifts and the event match the upright preview.
            float[] p = DocDetector.rotate(q.p, image.getImageInfo().getRotationDegrees());
            float shift = lastRawQuad == null ? 1f : maxShift(p, lastRawQuad);
            // The stability clock restarts when any coordinate moves more than 0.015 (1.5% of the
            // frame) between raw readings. stableMs therefore measures how long the page has held
            // still, not how long the smoothed quad has existed.
            if (lastRawQuad == null || shift > 0.015f) stableSince = now;
            lastRawQuad = p;
            // Small moves are averaged in; a large jump restarts from the new quad.
            if (smoothQuad != null && !(maxShift(p, smoothQuad) > 0.08f)) {
                // Equal-weight blend: the corner moves halfway to the new reading each frame. For
                // example, 0.20 followed by 0.24 gives 0.22.
                for (int i = 0; i < 8; i++) smoothQuad[i] = smoothQuad[i] * 0.5f + p[i] * 0.5f;
            } else {
                smoothQuad = p.clone();
            }
            // Publish a copy, never smoothQuad itself. The blend above changes smoothQuad in place, so a
            // shared array would shift under a capture that already took it.
            liveQuad = smoothQuad.clone();
            liveQuadAt = now;
            o.put("found", true);
            o.put("p", toJson(smoothQuad));
            o.put("score", q.score);
            o.put("area", areaOf(smoothQuad));
            o.put("stableMs", now - stableSince);
            emit("docQuad", o);
        } catch (Throwable t) {
            Log.w(TAG, "detectLive", t);
        }
    }

    /** ~4 Hz quality telemetry. Reads a sparse grid directly off the Y plane. */
    private void emitQuality(ImageProxy image) {
        try {
            ImageProxy.PlaneProxy y = image.getPlanes()[0];
            ByteBuffer buf = y.getBuffer();
            int w = image.getWidth(), h = image.getHeight();
            int rowStride = y.getRowStride();
            int pixStride = y.getPixelStride();
            int total = 0, clipped = 0, dark = 0; long sum = 0;
            double lapSum = 0;
            // Only the central 70% in each direction is sampled, on an 8 px grid. Sharpness here
            // is the mean absolute difference to the pixel 8 columns to the right.
            for (int row = (int) (h * 0.15); row < (int) (h * 0.85); row += 8) {
                int base = row * rowStride;
                // The column stops 8 short, so the neighbour read at col + 8 stays inside the row.
                for (int col = (int) (w * 0.15); col < (int) (w * 0.85) - 8; col += 8) {
                    int v = buf.get(base + col * pixStride) & 0xFF;
                    int vh = buf.get(base + (col + 8) * pixStride) & 0xFF;
                    sum += v; total++;
                    if (v >= 250) clipped++;
                    if (v <= 25) dark++;
                    lapSum += Math.abs(v - vh);
                }
            }
            if (total == 0) return;
            JSObject q = new JSObject();
            q.put("luma", (int) (sum / total));
            q.put("clipped", clipped / (double) total);
            q.put("dark", dark / (double) total);
            q.put("sharpness", lapSum / total);
            q.put("width", w);
            q.put("height", h);
            q.put("rotation", image.getImageInfo().getRotationDegrees());
            q.put("thermal", thermalStatus);
            emit("quality", q);
        } catch (Exception ignored) {}
    }

    private static List<Mrz.Piece> piecesOf(Text text) {
        List<Mrz.Piece> pieces = new ArrayList<>();
        for (Text.TextBlock block : text.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                Point[] c = line.getCornerPoints();
                if (c != null && c.length == 4) {
                    // Corner points keep the line's tilt for MRZ row grouping. The axis-aligned
                    // box is used only when corners are missing.
                    pieces.add(Mrz.Piece.fromCorners(line.getText(),
                        new float[]{c[0].x, c[1].x, c[2].x, c[3].x},
                        new float[]{c[0].y, c[1].y, c[2].y, c[3].y}));
                } else {
                    Rect b = line.getBoundingBox();
                    if (b != null) pieces.add(Mrz.Piece.fromBox(line.getText(), b.left, b.top, b.right, b.bottom));
                }
            }
        }
        return pieces;
    }

    /** Recognized lines with bounding boxes -> the "ocrText" event payload. */
    private JSArray linesJson(Text text) {
        JSArray lines = new JSArray();
        for (Text.TextBlock block : text.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                try {
                    JSObject l = new JSObject();
                    l.put("text", line.getText());
                    Rect b = line.getBoundingBox();
                    if (b != null) {
                        l.put("x", b.left); l.put("y", b.top);
                        l.put("w", b.width()); l.put("h", b.height());
                    }
                    // Confidence may be unavailable; a missing key means "not reported".
                    Float conf = null;
                    try { conf = line.getConfidence(); } catch (Throwable t) {}
                    if (conf != null) l.put("confidence", conf);
                    lines.put(l);
                } catch (Exception ignored) {}
            }
        }
        return lines;
    }

    private void handleText(Text text) {
        try {
            long now = System.currentTimeMillis();
            if (now - lastOcrEmit > 600) {       // throttled text overlay
                lastOcrEmit = now;
                JSObject o = new JSObject();
                o.put("lines", linesJson(text));
                emit("ocrText", o);
            }
            JSONObject r = Mrz.find(Mrz.rows(piecesOf(text)));
            if (r == null) return;

            if (!r.optBoolean("valid")) {
                // Invalid reads are throttled to one mrzPartial event per 400 ms.
                if (now - lastPartialEmit > 400) {
                    lastPartialEmit = now;
                    emit("mrzPartial", JSObject.fromJSONObject(r));
                }
                return;
            }
            // Valid reads go to the voter; a result is accepted once enough reads agree.
            JSONObject stable = mrzVoter.offer(r, now);
            if (stable == null) {
                JSObject progress = new JSObject();
                // stable is reported as at least 1, since the current read counts toward agreement
                // even if the voter says 0. needed is fixed at 2.
                progress.put("stable", Math.max(1, mrzVoter.agreeing(r)));
                progress.put("needed", 2);
                progress.put("layout", r.optString("layout"));
                emit("mrzProgress", progress);
                return;
            }
            String key = Mrz.coreKey(stable);
            // The same document (by its core MRZ key) accepted again within 4 s is ignored. This
            // stops a re-read right after resume from firing twice.
            if (key.equals(lastAcceptedKey) && now - lastAcceptedAt < 4000) return;
            lastAcceptedKey = key;
            lastAcceptedAt = now;
            mrzVoter.clear();
            // After an accepted MRZ, analysis pauses until resume() is called. resume() also
            // clears the voter and the last key.
            paused = true;     // stop detection until the web layer resumes us
            JSObject out = JSObject.fromJSONObject(stable);
            out.put("source", "ocr");
            emit("mrz", out);
        } catch (Exception ignored) {}
    }

    private void handleBarcodes(List<Barcode> barcodes) {
        if (barcodes == null || barcodes.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Prune expired keys so the map can't grow without bound over a long session.
        synchronized (recentBarcodes) {
            // Keys seen within 2.5 s suppress repeats. Older ones are pruned first, so the same
            // code is emitted again after 2.5 s out of view.
            recentBarcodes.entrySet().removeIf(e -> now - e.getValue() > 2500);
        }
        for (Barcode b : barcodes) {
            try {
                String format = formatName(b.getFormat());
                String raw = b.getRawValue();
                byte[] bytes = b.getRawBytes();
                // The key falls back to the Base64 raw bytes when there is no string value, so
                // binary codes are deduplicated too.
                String key = format + ":" + (raw != null ? raw : (bytes != null ? Base64.encodeToString(bytes, Base64.NO_WRAP) : ""));
                synchronized (recentBarcodes) {
                    if (recentBarcodes.containsKey(key)) continue;
                    recentBarcodes.put(key, now);
                }
                JSObject o = new JSObject();
                o.put("format", format);
                o.put("rawValue", raw);
                o.put("rawBytes", bytes != null ? Base64.encodeToString(bytes, Base64.NO_WRAP) : null);
                o.put("valueType", b.getValueType());
                Rect bb = b.getBoundingBox();
                if (bb != null) {
                    o.put("x", bb.left); o.put("y", bb.top); o.put("w", bb.width()); o.put("h", bb.height());
                }
                emit("barcode", o);
            } catch (Exception ignored) {}
        }
    }

    /** List of barcode results as a JSON array (format / rawValue / rawBytes). Used by the
     *  stored-image barcode pass (ocrImage). */
    private JSArray barcodesJson(List<Barcode> barcodes) {
        JSArray out = new JSArray();
        if (barcodes == null) return out;
        for (Barcode b : barcodes) {
            try {
                JSObject o = new JSObject();
                o.put("format", formatName(b.getFormat()));
                o.put("rawValue", b.getRawValue());
                byte[] bytes = b.getRawBytes();
                o.put("rawBytes", bytes != null ? Base64.encodeToString(bytes, Base64.NO_WRAP) : null);
                out.put(o);
            } catch (Exception ignored) {}
        }
        return out;
    }

    private static String formatName(int f) {
        switch (f) {
            case Barcode.FORMAT_QR_CODE: return "QR_CODE";
            case Barcode.FORMAT_PDF417: return "PDF417";
            case Barcode.FORMAT_DATA_MATRIX: return "DATA_MATRIX";
            case Barcode.FORMAT_AZTEC: return "AZTEC";
            case Barcode.FORMAT_CODE_128: return "CODE_128";
            case Barcode.FORMAT_CODE_39: return "CODE_39";
            case Barcode.FORMAT_ITF: return "ITF";
            default: return "FORMAT_" + f;
        }
    }

    // =======================================================================
    // Evidence file store (all under app-private filesDir) + hardening.
    // =======================================================================

    private File evidenceDir() {
        File d = new File(getContext().getFilesDir(), "evidence");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private File rawDir() {
        File d = new File(evidenceDir(), "raw");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private static boolean isInside(File f, File dir) {
        try {
            // The trailing separator makes the match a real containment test.
            // ".../evidence/raw2/x" does not pass for dir ".../evidence/raw", and the directory
            // itself never counts as inside. Canonical paths resolve ".." and symlinks first, and
            // any failure counts as outside.
            return f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
        } catch (Exception e) { return false; }
    }

    /** Best-effort: remove raw captures older than 6 hours. */
    private void purgeOldRaw() {
        try {
            File dir = rawDir();
            File[] files = dir.listFiles();
            // Six hours is 21,600,000 ms. Files modified before the cutoff are deleted, and
            // failures are ignored.
            long cutoff = System.currentTimeMillis() - 6 * 3600 * 1000L;
            if (files == null) return;
            for (File f : files) if (f.lastModified() < cutoff) f.delete();
        } catch (Exception ignored) {}
    }

    // =======================================================================
    // Bitmap helpers
    // =======================================================================

    private Bitmap jpegProxyToUprightBitmap(ImageProxy image) {
        java.nio.ByteBuffer buf = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buf.remaining()];
        buf.get(bytes);
        // Subsample at decode time so a very large JPEG never spikes memory before downscale.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        int longEdge = Math.max(bounds.outWidth, bounds.outHeight);
        int sample = 1;
        while (longEdge / (sample * 2) >= RAW_LONG_EDGE) sample *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        if (bmp == null) return null;
        // Crop the decoded bitmap to the frame's crop rect, then rotate upright. The crop rect is
        // in image pixels; the decoded JPEG may be sub-sampled, so scale the rect accordingly.
        android.graphics.Rect crop = image.getCropRect();
        android.graphics.Rect cropPx = new android.graphics.Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        // The crop is applied only when it is strictly smaller than the frame. A full-frame crop
        // rect keeps the whole decoded bitmap, with no rescaling or rounding.
        if (crop != null && crop.width() > 0 && crop.height() > 0
            && (crop.width() < image.getWidth() || crop.height() < image.getHeight())) {
            // The crop rect is in sensor-image pixels. This maps it onto the possibly subsampled
            // decode. For example, with inSampleSize 2 a left edge of 200 becomes 100.
            float sx = (float) bmp.getWidth() / image.getWidth();
            float sy = (float) bmp.getHeight() / image.getHeight();
            cropPx = new android.graphics.Rect(Math.round(crop.left * sx), Math.round(crop.top * sy),
                Math.round(crop.right * sx), Math.round(crop.bottom * sy));
            // Clamp to bounds (rounding can push the far edge 1px past the decoded size).
            cropPx.intersect(0, 0, bmp.getWidth(), bmp.getHeight());
        }
        return cropRotateScale(bmp, cropPx, image.getImageInfo().getRotationDegrees(), RAW_LONG_EDGE);
    }

    private Bitmap yuvProxyToUprightBitmap(ImageProxy image) {
        byte[] nv21 = yuv420ToNv21(image);
        YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, image.getWidth(), image.getHeight(), null);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Compress only the frame's crop rect. NV21 chroma is 2x2-subsampled, so the rect is
        // even-aligned (& ~1).
        android.graphics.Rect crop = image.getCropRect();
        if (crop == null || crop.width() <= 0) crop = new android.graphics.Rect(0, 0, image.getWidth(), image.getHeight());
        // Clearing bit 0 rounds each edge down to an even pixel, to match NV21's 2x2 chroma
        // blocks. For example, a left of 101 becomes 100 and a right of 1279 becomes 1278.
        int l = crop.left & ~1, t = crop.top & ~1, r = crop.right & ~1, b = crop.bottom & ~1;
        yuvImage.compressToJpeg(new android.graphics.Rect(l, t, r, b), 95, os);
        byte[] jpeg = os.toByteArray();
        Bitmap bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bmp == null) return null;
        // Already cropped above — rotate to upright and cap the long edge.
        return cropRotateScale(bmp, new android.graphics.Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
            image.getImageInfo().getRotationDegrees(), RAW_LONG_EDGE);
    }

    /** Crop a sub-region (in the bitmap's own pixel coordinates), rotate to upright and cap the
     *  long edge. The source bitmap is recycled when a new one is produced. */
    private static Bitmap cropRotateScale(Bitmap bmp, android.graphics.Rect cropRegion, int rotationDegrees, int capLongEdge) {
        Matrix m = new Matrix();
        if (rotationDegrees != 0) m.postRotate(rotationDegrees);
        int longEdge = Math.max(cropRegion.width(), cropRegion.height());
        if (longEdge > capLongEdge) {
            float s = (float) capLongEdge / longEdge;
            m.postScale(s, s);
        }
        // A single createBitmap applies the crop, the rotation and the downscale together, with
        // filtering. There is only one intermediate allocation.
        Bitmap out = Bitmap.createBitmap(bmp, cropRegion.left, cropRegion.top,
            cropRegion.width(), cropRegion.height(), m, true);
        // createBitmap can return the same instance when nothing changes. The source is recycled
        // only when a new bitmap was produced.
        if (out != bmp) bmp.recycle();
        return out;
    }

    /** Segmentation model, loaded once on first use; null when unavailable. */
    private DocSeg docSeg() {
        // Double-checked loading. docSegTried is set even when load returns null, so a missing
        // model is tried only once.
        if (!docSegTried) {
            synchronized (this) {
                if (!docSegTried) {
                    docSegModel = DocSeg.load(getContext());
                    docSegTried = true;
                }
            }
        }
        return docSegModel;
    }

    /** Bitmap -> document quad: the segmentation model with edge refinement when present,
     *  the classical detector otherwise. Both work on a ~320 px luminance grid. */
    private DocDetector.Quad detectOnBitmap(Bitmap bmp) {
        DocSeg seg = docSeg();
        if (seg != null) {
            float[] mask = seg.runBitmap(bmp);
            QuadFromMask.Result r = QuadFromMask.fit(mask, seg.out, seg.out);
            if (r == null) return null;
            // Snap the four corners to document edges on a downscaled luminance grid — same
            // refinement the live-frame path applies.
            int sw = bmp.getWidth(), sh = bmp.getHeight();
            // Both branches scale to a 320 px long edge with a 32 px floor on each side. 4000x3000
            // becomes 320x240, and 4000x300 becomes 320x32 rather than 24.
            float s = 320f / Math.max(sw, sh);
            int lw = Math.max(32, Math.round(sw * s)), lh = Math.max(32, Math.round(sh * s));
            Bitmap small = Bitmap.createScaledBitmap(bmp, lw, lh, true);
            int[] px = new int[lw * lh];
            small.getPixels(px, 0, lw, 0, 0, lw, lh);
            if (small != bmp) small.recycle();
            int[] sd = new int[2];
            int[] lum = DocDetector.lumFromArgb(px, lw, lh, Math.max(lw, lh), sd);
            return new DocDetector.Quad(
                DocDetector.refineToEdges(r.quad, lum, sd[0], sd[1]), r.meanProb);
        }
        // Classical path — detect() works on a downscaled luminance grid.
        int sw = bmp.getWidth(), sh = bmp.getHeight();
        float s = 320f / Math.max(sw, sh);
        int lw = Math.max(32, Math.round(sw * s)), lh = Math.max(32, Math.round(sh * s));
        Bitmap small = Bitmap.createScaledBitmap(bmp, lw, lh, true);
        int[] px = new int[lw * lh];
        small.getPixels(px, 0, lw, 0, 0, lw, lh);
        if (small != bmp) small.recycle();
        int[] lumDims = new int[2];
        int[] lum = DocDetector.lumFromArgb(px, lw, lh, Math.max(lw, lh), lumDims);
        return DocDetector.detect(lum, lumDims[0], lumDims[1]);
    }

    /** The capture pipeline: persist the raw still, render and save the processed document,
     *  and store the other burst stills as passes warped with the same quad. */
    private void finishCapture(Bitmap full, List<Bitmap> passBitmaps, float[] liveQuad,
            CaptureOpts o, PluginCall call, String sess) {
        try {
            String id = UUID.randomUUID().toString();
            File rawFile = new File(rawDir(), id + ".jpg");
            try (FileOutputStream fos = new FileOutputStream(rawFile)) {
                // The raw still is written before any rendering, so rawPath exists even if
                // processing fails later.
                full.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            }

            // The detector on the still, else the live quad from the shutter, else no crop.
            float[] contentQuad = null;
            String quadSource = "none";
            // Quad priority: detection on the still, then the shutter-time live quad, then none.
            // With crop off, the still is saved unwarped.
            if (o.crop) {
                DocDetector.Quad q = detectOnBitmap(full);
                if (q != null) {
                    contentQuad = q.p;
                    quadSource = "detected";
                } else if (liveQuad != null) {
                    contentQuad = liveQuad;
                    quadSource = "live";
                }
            }

            Bitmap processed = renderDocument(full, contentQuad, o.enhance, 0);
            JSObject r = saveProcessed(processed, id);
            // Evidence passes: same quad, same transform, each with its own sharpness. A pass
            // that fails is skipped without failing the capture.
            JSArray passEvents = new JSArray();
            int pass = 0;
            for (Bitmap rawPass : passBitmaps) {
                try {
                    Bitmap flatPass = renderDocument(rawPass, contentQuad, o.enhance, 0);
                    // Passes live in the raw directory as "<id>-pN.jpg", so purgeOldRaw removes
                    // them with the raws.
                    File passFile = new File(rawDir(), id + "-p" + (++pass) + ".jpg");
                    try (FileOutputStream fos = new FileOutputStream(passFile)) {
                        flatPass.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                    }
                    JSObject evt = new JSObject();
                    evt.put("path", passFile.getAbsolutePath());
                    // A pass reports the sharpness of its unwarped still, matching the main
                    // frame's "sharpness".
                    evt.put("sharpness", sharpness(rawPass));
                    passEvents.put(evt);
                    if (flatPass != rawPass) flatPass.recycle();
                } catch (Throwable ignored) {}
                rawPass.recycle();
            }
            r.put("passes", passEvents);
            r.put("sharpness", sharpness(full));
            r.put("session", sess);
            r.put("rawPath", rawFile.getAbsolutePath());
            r.put("rawWidth", full.getWidth());
            r.put("rawHeight", full.getHeight());
            r.put("quad", contentQuad == null ? JSONObject.NULL : toJson(contentQuad));
            r.put("quadSource", quadSource);
            r.put("enhance", o.enhance);
            // "still" reports whether the still use case is bound when the capture finishes, not
            // which path produced this frame.
            r.put("still", imageCapture != null);
            if (processed != full) processed.recycle();
            full.recycle();
            call.resolve(r);
        } catch (Throwable t) {
            Log.w(TAG, "finishCapture", t);
            call.reject("capture-failed: " + t.getMessage());
        }
    }

    private static float areaOf(float[] p) {
        float a = 0;
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            // Shoelace formula. On normalized corners the result is the fraction of the frame
            // covered, for example 0.25 for a quad spanning half the width and half the height.
            a += p[i * 2] * p[j * 2 + 1] - p[j * 2] * p[i * 2 + 1];
        }
        return Math.abs(a) / 2f;
    }

    private static float maxShift(float[] a, float[] b) {
        float m = 0;
        for (int i = 0; i < 8; i++) m = Math.max(m, Math.abs(a[i] - b[i]));
        return m;
    }

    /** NV21 (Y + interleaved VU) assembled from an ImageProxy's 3 planes, honoring strides. */
    private static byte[] yuv420ToNv21(ImageProxy image) {
        int width = image.getWidth(), height = image.getHeight();
        ImageProxy.PlaneProxy[] planes = image.getPlanes();
        ByteBuffer yBuf = planes[0].getBuffer();
        ByteBuffer uBuf = planes[1].getBuffer();
        ByteBuffer vBuf = planes[2].getBuffer();
        int yRowStride = planes[0].getRowStride();
        int yPixStride = planes[0].getPixelStride();
        int uvRowStride = planes[1].getRowStride();
        int uvPixStride = planes[1].getPixelStride();

        // NV21 is the Y plane at full size followed by interleaved chroma at quarter size.
        // 1280x720 gives 921,600 + 460,800 = 1,382,400 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        int pos = 0;
        // Fast path: a tightly packed Y plane is copied in one bulk get. Any row padding or pixel
        // stride goes through the per-pixel loop.
        if (yPixStride == 1 && yRowStride == width) {
            yBuf.get(nv21, 0, width * height);
            pos = width * height;
        } else {
            for (int row = 0; row < height; row++) {
                int base = row * yRowStride;
                for (int col = 0; col < width; col++) nv21[pos++] = yBuf.get(base + col * yPixStride);
            }
        }
        int uvW = width / 2, uvH = height / 2;
        for (int row = 0; row < uvH; row++) {
            int base = row * uvRowStride;
            for (int col = 0; col < uvW; col++) {
                int idx = base + col * uvPixStride;
                // NV21 stores V before U in each pair. Both are read at the same index, using the
                // U plane's row and pixel strides.
                nv21[pos++] = vBuf.get(idx);
                nv21[pos++] = uBuf.get(idx);
            }
        }
        return nv21;
    }

    private static JSONArray toJson(float[] p) {
        JSONArray a = new JSONArray();
        // Four decimals: 0.123456 is sent as 0.1235.
        try { for (float v : p) a.put(Math.round(v * 10000f) / 10000.0); } catch (Exception ignored) {}
        return a;
    }

    private static float[] floats(JSArray arr) {
        if (arr == null || arr.length() != 8) return null;
        float[] out = new float[8];
        try {
            for (int i = 0; i < 8; i++) {
                double v = arr.getDouble(i);
                // Values slightly outside 0..1 (by up to 0.05) are tolerated and clamped, for
                // example -0.03 becomes 0 and 1.04 becomes 1. Further out, NaN, or a length other
                // than 8 discards the whole quad.
                if (Double.isNaN(v) || v < -0.05 || v > 1.05) return null;
                out[i] = (float) Math.max(0, Math.min(1, v));
            }
        } catch (Exception e) { return null; }
        return out;
    }

    // =======================================================================
    // Thermal
    // =======================================================================

    /** Thermal status listener, registered on API 29+. */
    private PowerManager.OnThermalStatusChangedListener thermalListener;

    private void registerThermal() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                thermalListener = status -> {
                    thermalStatus = status;
                    JSObject o = new JSObject();
                    o.put("status", status);
                    notifyListeners("thermal", o);
                    // SEVERE and above: turn the torch off.
                    if (status >= PowerManager.THERMAL_STATUS_SEVERE && camera != null) camera.getCameraControl().enableTorch(false);
                };
                pm.addThermalStatusListener(thermalListener);
                // The current status is read after the listener is added, so a change in between
                // is not missed. This ordering relies on the listener firing on changes only.
                thermalStatus = pm.getCurrentThermalStatus();
            } catch (Exception ignored) {}
        }
    }

    /** Forwards a volume key press from the activity to JS as a "volumeKey" event. */
    public void onVolumeKeyPublic(int keyCode) {
        JSObject o = new JSObject();
        o.put("keyCode", keyCode);
        notifyListeners("volumeKey", o);
    }
}
