// Stand-in for ML Kit (served only as Android AARs whose native models do not run off a device): makes scanners that hand on to ZXing for the formats asked
// for, finding every code in the upright image, on their own thread, answering with real Tasks.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BarcodeScanning {
    private static final int[][] FORMATS = {
        {Barcode.FORMAT_QR_CODE, BarcodeFormat.QR_CODE.ordinal()},
        {Barcode.FORMAT_PDF417, BarcodeFormat.PDF_417.ordinal()},
        {Barcode.FORMAT_DATA_MATRIX, BarcodeFormat.DATA_MATRIX.ordinal()},
        {Barcode.FORMAT_AZTEC, BarcodeFormat.AZTEC.ordinal()},
        {Barcode.FORMAT_CODE_128, BarcodeFormat.CODE_128.ordinal()},
        {Barcode.FORMAT_CODE_39, BarcodeFormat.CODE_39.ordinal()},
        {Barcode.FORMAT_CODE_93, BarcodeFormat.CODE_93.ordinal()},
        {Barcode.FORMAT_CODABAR, BarcodeFormat.CODABAR.ordinal()},
        {Barcode.FORMAT_EAN_13, BarcodeFormat.EAN_13.ordinal()},
        {Barcode.FORMAT_EAN_8, BarcodeFormat.EAN_8.ordinal()},
        {Barcode.FORMAT_ITF, BarcodeFormat.ITF.ordinal()},
        {Barcode.FORMAT_UPC_A, BarcodeFormat.UPC_A.ordinal()},
        {Barcode.FORMAT_UPC_E, BarcodeFormat.UPC_E.ordinal()},
    };

    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        Set<BarcodeFormat> wanted = EnumSet.noneOf(BarcodeFormat.class);
        for (int[] f : FORMATS) {
            if (options.formats == Barcode.FORMAT_ALL_FORMATS || (options.formats & f[0]) != 0) {
                wanted.add(BarcodeFormat.values()[f[1]]);
            }
        }
        return new ZxingScanner(wanted);
    }

    private static final class ZxingScanner implements BarcodeScanner {
        private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "barcode-scanner");
            t.setDaemon(true);
            return t;
        });

        ZxingScanner(Set<BarcodeFormat> formats) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }

        @Override
        public Task<List<Barcode>> process(InputImage image) {
            TaskCompletionSource<List<Barcode>> result = new TaskCompletionSource<>();
            worker.execute(() -> {
                try {
                    result.setResult(scan(image.getUprightBitmap()));
                } catch (Throwable t) {
                    result.setException(t instanceof Exception ? (Exception) t : new RuntimeException(t));
                }
            });
            return result.getTask();
        }

        private List<Barcode> scan(Bitmap bmp) {
            int w = bmp.getWidth(), h = bmp.getHeight();
            int[] px = new int[w * h];
            bmp.getPixels(px, 0, w, 0, 0, w, h);
            BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)));
            Result[] found;
            try {
                // ZXing decodes here, not ML Kit's model, so which codes are found can differ from
                // ML Kit on a device, and so can how blurred, small or tilted an image may be.
                found = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bits, hints);
            } catch (NotFoundException e) {
                found = new Result[0];
            }
            List<Barcode> out = new ArrayList<>();
            for (Result r : found) {
                int format = Barcode.FORMAT_UNKNOWN;
                for (int[] f : FORMATS) if (f[1] == r.getBarcodeFormat().ordinal()) format = f[0];
                out.add(new Barcode(format, r.getText(), bytesOf(r), box(r.getResultPoints())));
            }
            return out;
        }

        /** The payload's bytes: ZXing's byte segments when it kept them, else the text as UTF-8. */
        @SuppressWarnings("unchecked")
        private static byte[] bytesOf(Result r) {
            Map<ResultMetadataType, Object> meta = r.getResultMetadata();
            Object segments = meta == null ? null : meta.get(ResultMetadataType.BYTE_SEGMENTS);
            if (segments instanceof List) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (byte[] s : (List<byte[]>) segments) out.write(s, 0, s.length);
                return out.toByteArray();
            }
            return r.getText() == null ? null : r.getText().getBytes(StandardCharsets.UTF_8);
        }

        private static Rect box(ResultPoint[] points) {
            if (points == null || points.length == 0) return null;
            // The box spans ZXing's result points, not the whole symbol, whereas ML Kit's box
            // covers the code. For a QR code these points are pattern centres, so the box falls
            // inside the symbol. A 1D code read across one row gives two points, say (10,50) and
            // (200,50), which make Rect(10,50,200,50) with zero height.
            float l = Float.MAX_VALUE, t = Float.MAX_VALUE, r = -Float.MAX_VALUE, b = -Float.MAX_VALUE;
            for (ResultPoint p : points) {
                if (p == null) continue;
                l = Math.min(l, p.getX());
                t = Math.min(t, p.getY());
                r = Math.max(r, p.getX());
                b = Math.max(b, p.getY());
            }
            return l > r ? null : new Rect(Math.round(l), Math.round(t), Math.round(r), Math.round(b));
        }

        @Override
        public void close() {
            worker.shutdown();
        }
    }
}
