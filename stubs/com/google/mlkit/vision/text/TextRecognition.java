// Stand-in for ML Kit (served only as Android AARs whose native models do not run off a device): makes recognizers that hand on to Tesseract (through the
// Tesseract4Android stand-in and tess4j) with Debian's tessdata. Each recognizer runs its images one
// at a time on its own thread and answers with real Tasks. Lines carry their box, corner points,
// confidence (0..1) and, for the Latin model, the language of their words.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;
import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TextRecognition {
    /** The folder holding Debian's tessdata/. */
    static final String DATA_PATH = System.getProperty("tessdata.parent", "/usr/share/tesseract-ocr/5");

    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return new TesseractRecognizer(options.getTesseractLanguage());
    }

    private static final class TesseractRecognizer implements TextRecognizer {
        private final String language;
        private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "text-recognizer");
            t.setDaemon(true);
            return t;
        });
        private TessBaseAPI api;

        TesseractRecognizer(String language) {
            this.language = language;
        }

        @Override
        public Task<Text> process(InputImage image) {
            TaskCompletionSource<Text> result = new TaskCompletionSource<>();
            worker.execute(() -> {
                try {
                    result.setResult(recognize(image.getUprightBitmap()));
                } catch (Throwable t) {
                    // Any failure, including a failed Tesseract init, reaches the Task as the
                    // thrown exception or as a RuntimeException wrapping it, not as the
                    // MlKitException with an error code that ML Kit gives.
                    result.setException(t instanceof Exception ? (Exception) t : new RuntimeException(t));
                }
            });
            return result.getTask();
        }

        private Text recognize(Bitmap bmp) {
            if (api == null) {
                TessBaseAPI a = new TessBaseAPI();
                if (!a.init(DATA_PATH, language, TessBaseAPI.OEM_LSTM_ONLY)) {
                    a.recycle();
                    throw new IllegalStateException("tesseract init failed for " + language);
                }
                a.setPageSegMode(TessBaseAPI.PageSegMode.PSM_AUTO);
                api = a;
            }
            api.setImage(bmp);
            List<Text.TextBlock> blocks = new ArrayList<>();
            List<Text.Line> lines = new ArrayList<>();
            StringBuilder all = new StringBuilder();
            ResultIterator it = api.getResultIterator();
            if (it != null) {
                it.begin();
                int level = TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE;
                do {
                    if (it.isAtBeginningOf(TessBaseAPI.PageIteratorLevel.RIL_BLOCK) && !lines.isEmpty()) {
                        blocks.add(block(lines));
                        lines = new ArrayList<>();
                    }
                    String s = it.getUTF8Text(level);
                    if (s == null || s.trim().isEmpty()) continue;
                    String lang = "eng".equals(language) ? bcp47(it.getWordRecognitionLanguage()) : "und";
                    lines.add(new Text.Line(s.trim(), it.getBoundingRect(level), it.confidence(level) / 100f, lang));
                    all.append(s.trim()).append('\n');
                } while (it.next(level));
                it.delete();
            }
            if (!lines.isEmpty()) blocks.add(block(lines));
            api.clear();
            return new Text(all.toString(), blocks);
        }

        private static Text.TextBlock block(List<Text.Line> lines) {
            Rect box = null;
            StringBuilder sb = new StringBuilder();
            for (Text.Line l : lines) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(l.getText());
                if (l.getBoundingBox() == null) continue;
                if (box == null) box = new Rect(l.getBoundingBox());
                else box.union(l.getBoundingBox());
            }
            return new Text.TextBlock(sb.toString(), box, lines);
        }

        private static String bcp47(String iso3) {
            if (iso3 == null) return "und";
            for (String code : Locale.getISOLanguages()) {
                if (new Locale(code).getISO3Language().equals(iso3)) return code;
            }
            return "und";
        }

        @Override
        public synchronized void close() {
            worker.execute(() -> {
                if (api != null) api.recycle();
                api = null;
            });
            worker.shutdown();
        }
    }
}
