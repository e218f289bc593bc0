// Stand-in for Tesseract4Android (not served): the Tesseract engine, handed on to Debian's libtesseract
// through tess4j's C API bindings. init takes the folder that holds tessdata/, as on Android.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import com.sun.jna.Pointer;

import java.io.File;
import java.nio.ByteBuffer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI1;

public class TessBaseAPI {
    public static final int OEM_LSTM_ONLY = 1;

    public static final class PageSegMode {
        public static final int PSM_AUTO = 3;

        private PageSegMode() {
        }
    }

    public static final class PageIteratorLevel {
        public static final int RIL_BLOCK = 0;
        public static final int RIL_TEXTLINE = 2;

        private PageIteratorLevel() {
        }
    }

    private ITessAPI.TessBaseAPI handle;
    private boolean recognized;

    public TessBaseAPI() {
        handle = TessAPI1.TessBaseAPICreate();
    }

    /**
     * Unlike Tesseract4Android, which throws IllegalArgumentException when dataPath has no
     * tessdata subfolder, this only makes init return false.
     */
    public boolean init(String dataPath, String language, int ocrEngineMode) {
        String tessdata = new File(dataPath, "tessdata").getAbsolutePath();
        return TessAPI1.TessBaseAPIInit2(handle, tessdata, language, ocrEngineMode) == 0;
    }

    public void setPageSegMode(int mode) {
        TessAPI1.TessBaseAPISetPageSegMode(handle, mode);
    }

    public boolean setVariable(String name, String value) {
        return TessAPI1.TessBaseAPISetVariable(handle, name, value) != 0;
    }

    /** The bitmap as 8-bit RGB rows. */
    public void setImage(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 3);
        for (int c : px) {
            buf.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c);
        }
        buf.flip();
        TessAPI1.TessBaseAPISetImage(handle, buf, w, h, 3, w * 3);
        TessAPI1.TessBaseAPISetSourceResolution(handle, 300);
        recognized = false;
    }

    public String getUTF8Text() {
        recognize();
        return text(TessAPI1.TessBaseAPIGetUTF8Text(handle));
    }

    /** The UTF-8 text Tesseract handed out, which is freed here. */
    static String text(Pointer p) {
        if (p == null) return null;
        String s = p.getString(0, "UTF-8");
        TessAPI1.TessDeleteText(p);
        return s;
    }

    public ResultIterator getResultIterator() {
        recognize();
        ITessAPI.TessResultIterator it = TessAPI1.TessBaseAPIGetIterator(handle);
        return it == null ? null : new ResultIterator(it);
    }

    public void clear() {
        TessAPI1.TessBaseAPIClear(handle);
        recognized = false;
    }

    public void recycle() {
        if (handle == null) return;
        TessAPI1.TessBaseAPIEnd(handle);
        TessAPI1.TessBaseAPIDelete(handle);
        // Tesseract4Android makes later calls on a recycled instance throw IllegalStateException;
        // here they pass a null handle on to the library.
        handle = null;
    }

    private void recognize() {
        if (!recognized) {
            TessAPI1.TessBaseAPIRecognize(handle, null);
            recognized = true;
        }
    }
}
