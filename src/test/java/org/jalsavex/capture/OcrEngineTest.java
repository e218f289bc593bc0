/*
 * Tests OcrEngine directly: latinWeak gets hand-made lines on blank bitmaps, so only line count,
 * text length, confidence and picture area decide its answer. The second test reaches the private
 * tessFor by reflection and holds one returned instance's monitor while another thread asks for
 * two more language sets.
 */
package org.jalsavex.capture;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The weak-page gate that decides whether a Latin page is probed for other scripts, and the
 *  loaded Tesseract language sets. */
@RunWith(RobolectricTestRunner.class)
public class OcrEngineTest {

    /**
     * Only text and confidence vary between test lines; the other fields stay fixed.
     */
    private static OcrEngine.Line line(String text, float conf) {
        return new OcrEngine.Line(text, null, conf, "Latin", "mlkit-latin");
    }

    @Test
    public void weakGateWeighsYieldAgainstPageAreaAndGarble() {
        Bitmap page = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        List<OcrEngine.Line> lines = new ArrayList<>();
        assertTrue("no lines", OcrEngine.latinWeak(page, lines));
        lines.add(line("REPUBLIC OF UTOPIA PASSPORT", 0.9f));
        assertTrue("27 characters on a megapixel", OcrEngine.latinWeak(page, lines));
        lines.add(line("Surname ERIKSSON Given names ANNA", 0.9f));
        assertFalse(OcrEngine.latinWeak(page, lines));
        // Half of four or more lines garbled (few letters, or low confidence) makes the page weak.
        lines.add(line("}{ ;: ~~ ][", 0.9f));
        lines.add(line("Nationality UTOPIAN", 0.3f));
        // The symbol line fails on letters and the 0.3 line on confidence: two of four lines,
        // which is half.
        assertTrue(OcrEngine.latinWeak(page, lines));
        // Small pictures need 20 characters at least.
        Bitmap small = Bitmap.createBitmap(500, 400, Bitmap.Config.ARGB_8888);
        List<OcrEngine.Line> one = new ArrayList<>();
        one.add(line("REPUBLIC OF UTOPIA PASSPORT", 0.9f));
        // These 27 characters pass that floor on a 500x400 picture, though the same line was weak
        // on the megapixel page.
        assertFalse(OcrEngine.latinWeak(small, one));
    }

    @Test
    public void aTesseractInstanceInUseIsNotFreedByALaterLanguageSet() throws Exception {
        OcrEngine engine = new OcrEngine(RuntimeEnvironment.getApplication());
        Method tessFor = OcrEngine.class.getDeclaredMethod("tessFor", String.class);
        tessFor.setAccessible(true);
        // The Greek set is asked for first, so it is the oldest when the thread adds two more.
        Object greek = tessFor.invoke(engine, "ell");
        // Two more sets evict the oldest, Greek, while it is held as a recognition holds it.
        Thread others = new Thread(() -> {
            try {
                tessFor.invoke(engine, "heb");
                tessFor.invoke(engine, "tha");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Holding greek's monitor stands for a recognition in progress; an eviction that takes
        // this monitor before freeing must block here.
        synchronized (greek) {
            others.start();
            others.join(3000);
            // Still alive after 3 s means the thread is waiting on the monitor instead of having
            // freed Greek.
            assertTrue("freed while in use", others.isAlive());
        }
        // Leaving the block releases the monitor, so the eviction can finish and the thread can
        // end.
        others.join();
        engine.close();
    }
}
