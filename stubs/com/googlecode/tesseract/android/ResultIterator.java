// Stand-in for Tesseract4Android (not served): walks Tesseract's results level by level (tess4j's C API).
package com.googlecode.tesseract.android;

import android.graphics.Rect;

import java.nio.IntBuffer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI1;

public class ResultIterator {
    private final ITessAPI.TessResultIterator it;
    private final ITessAPI.TessPageIterator page;

    ResultIterator(ITessAPI.TessResultIterator it) {
        this.it = it;
        this.page = TessAPI1.TessResultIteratorGetPageIterator(it);
    }

    public void begin() {
        TessAPI1.TessPageIteratorBegin(page);
    }

    public boolean next(int level) {
        return TessAPI1.TessPageIteratorNext(page, level) != 0;
    }

    public boolean isAtBeginningOf(int level) {
        return TessAPI1.TessPageIteratorIsAtBeginningOf(page, level) != 0;
    }

    public String getUTF8Text(int level) {
        return TessBaseAPI.text(TessAPI1.TessResultIteratorGetUTF8Text(it, level));
    }

    /** 0 to 100. */
    public float confidence(int level) {
        return TessAPI1.TessResultIteratorConfidence(it, level);
    }

    public Rect getBoundingRect(int level) {
        IntBuffer l = IntBuffer.allocate(1), t = IntBuffer.allocate(1), r = IntBuffer.allocate(1), b = IntBuffer.allocate(1);
        if (TessAPI1.TessPageIteratorBoundingBox(page, level, l, t, r, b) == 0) return null;
        return new Rect(l.get(0), t.get(0), r.get(0), b.get(0));
    }

    /** The language of the current word's model, such as eng. */
    public String getWordRecognitionLanguage() {
        return TessAPI1.TessResultIteratorWordRecognitionLanguage(it);
    }

    public void delete() {
        TessAPI1.TessResultIteratorDelete(it);
    }
}
