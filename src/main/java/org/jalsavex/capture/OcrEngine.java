/*
 * Runs on-device text recognition over a bitmap in two passes: latinLines uses the default ML Kit
 * recognizer, and extendedLines picks extra scripts from an issuer country code or, without one,
 * from cheap probes on a downscaled copy, then runs each chosen script's engine. run sends a
 * Script either to a cached ML Kit recognizer or to a cached Tesseract instance, whose trained
 * data is first copied out of the app assets. Every engine yields Line objects, which toJson turns
 * into a JSON array. Recognizers and Tesseract instances are created lazily, shared across calls
 * and released together by close.
 */
package org.jalsavex.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;
import com.google.mlkit.vision.text.devanagari.DevanagariTextRecognizerOptions;
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions;
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Multi-script OCR run entirely on-device: ML Kit for the Latin / Chinese /
 * Devanagari / Japanese / Korean families and bundled Tesseract models
 * for Arabic, Ethiopic, Cyrillic, Greek, Hebrew, Thai, Bengali, Tamil,
 * Armenian, Georgian. Lines from all engines carry the same normalized JSON
 * shape (text, bounding box, confidence, script, engine).
 */
final class OcrEngine {
    /**
     * Binds a script id to the engine that reads it; tessLangs is the Tesseract language string
     * and is null for the ML Kit scripts.
     */
    static final class Script {
        final String id;
        final String engine;
        final String tessLangs;
        Script(String id, String engine, String tessLangs) {
            this.id = id; this.engine = engine; this.tessLangs = tessLangs;
        }
    }

    /**
     * One recognized text line with its pixel box in the input bitmap, a confidence in the 0 to 1
     * range, a script label and the engine name.
     */
    static final class Line {
        String text;
        Rect box;
        float confidence;
        String script;
        String engine;
        Line(String text, Rect box, float confidence, String script, String engine) {
            this.text = text; this.box = box; this.confidence = confidence;
            this.script = script; this.engine = engine;
        }
        /**
         * The box keys are left out when the engine gave no box; confidence is rounded to three
         * decimals, e.g. 0.87654 becomes round(876.54) = 877, then 0.877.
         */
        JSONObject json() throws Exception {
            JSONObject o = new JSONObject();
            o.put("text", text);
            if (box != null) {
                o.put("x", box.left); o.put("y", box.top);
                o.put("w", box.width()); o.put("h", box.height());
            }
            o.put("confidence", Math.round(confidence * 1000) / 1000.0);
            o.put("script", script);
            o.put("engine", engine);
            return o;
        }
    }

    /**
     * Result of a trial run of one script on the downscaled page: the count of non-whitespace
     * characters and their length-weighted mean confidence.
     */
    static final class Probe {
        int chars;
        float meanConf;
        /**
         * Both bars must hold, e.g. 20 characters at 0.70 passes, while 11 characters at 0.95
         * fails on length alone.
         */
        boolean strong() { return chars >= 12 && meanConf >= 0.62f; }
    }

    private static final String TAG = "OcrEngine";
    private final Context ctx;
    private final TextRecognizer latin;
    /**
     * ML Kit recognizers for the non-Latin families, keyed by engine name and built on first use
     * by mlkitFor.
     */
    private final Map<String, TextRecognizer> mlkit = new HashMap<>();
    /**
     * Tesseract instances keyed by language string; insertion order makes the first key the oldest
     * load, which tessFor evicts.
     */
    private final Map<String, TessBaseAPI> tess = new LinkedHashMap<String, TessBaseAPI>();
    private File tessDir;
    /** Per-image OCR timeout in seconds. */
    static final long DEFAULT_TIMEOUT_S = 90;
    /**
     * Read on every recognition call, so a change applies to the next image without rebuilding
     * anything.
     */
    volatile long timeoutS = DEFAULT_TIMEOUT_S;

    /**
     * Insertion order here is the order manifest reports the scripts in.
     */
    static final Map<String, Script> SCRIPTS = new LinkedHashMap<String, Script>();
    /**
     * Maps a three-letter issuer country code to the scripts run for it without probing.
     */
    static final Map<String, String[]> ISSUER_SCRIPTS = new HashMap<String, String[]>();
    /**
     * Probing stops after two strong scripts, so entries earlier in this order win when more would
     * qualify.
     */
    static final String[] PROBE_ORDER = {
            "Arabic", "Ethiopic", "Cyrillic", "Han", "Devanagari", "Greek",
            "Hebrew", "Thai", "Hangul", "Japanese", "Armenian", "Georgian",
            "Bengali", "Tamil"
    };
    static {
        SCRIPTS.put("Arabic", new Script("Arabic", "tesseract", "ara+fas+urd"));
        SCRIPTS.put("Ethiopic", new Script("Ethiopic", "tesseract", "amh"));
        SCRIPTS.put("Cyrillic", new Script("Cyrillic", "tesseract",
                "rus+ukr+srp+bul+mkd+bel"));
        SCRIPTS.put("Greek", new Script("Greek", "tesseract", "ell"));
        SCRIPTS.put("Hebrew", new Script("Hebrew", "tesseract", "heb"));
        SCRIPTS.put("Thai", new Script("Thai", "tesseract", "tha"));
        SCRIPTS.put("Armenian", new Script("Armenian", "tesseract", "hye"));
        SCRIPTS.put("Georgian", new Script("Georgian", "tesseract", "kat"));
        SCRIPTS.put("Bengali", new Script("Bengali", "tesseract", "ben"));
        SCRIPTS.put("Tamil", new Script("Tamil", "tesseract", "tam"));
        SCRIPTS.put("Han", new Script("Han", "mlkit-chinese", null));
        SCRIPTS.put("Devanagari", new Script("Devanagari", "mlkit-devanagari", null));
        SCRIPTS.put("Japanese", new Script("Japanese", "mlkit-japanese", null));
        SCRIPTS.put("Hangul", new Script("Hangul", "mlkit-korean", null));

        String[] arabic = {"ARE","SAU","EGY","IRQ","JOR","KWT","QAT","OMN","BHR",
                "YEM","SYR","LBN","LBY","DZA","MAR","TUN","SDN","MRT","PSE","SOM",
                "DJI","COM","TCD","ERI"};
        for (String iso : arabic) ISSUER_SCRIPTS.put(iso, new String[] {"Arabic"});
        ISSUER_SCRIPTS.put("IRN", new String[] {"Arabic"});
        ISSUER_SCRIPTS.put("AFG", new String[] {"Arabic"});
        ISSUER_SCRIPTS.put("PAK", new String[] {"Arabic"});
        ISSUER_SCRIPTS.put("ETH", new String[] {"Ethiopic"});
        // This later put replaces the Arabic-only entry written by the loop above, so ERI runs
        // Ethiopic and Arabic.
        ISSUER_SCRIPTS.put("ERI", new String[] {"Ethiopic", "Arabic"});
        String[] cyr = {"RUS","BLR","KAZ","KGZ","TJK","UZB","MNG","UKR","SRB",
                "MNE","BIH","MKD","BGR"};
        for (String iso : cyr) ISSUER_SCRIPTS.put(iso, new String[] {"Cyrillic"});
        ISSUER_SCRIPTS.put("GRC", new String[] {"Greek"});
        ISSUER_SCRIPTS.put("CYP", new String[] {"Greek"});
        ISSUER_SCRIPTS.put("ISR", new String[] {"Hebrew", "Arabic"});
        ISSUER_SCRIPTS.put("THA", new String[] {"Thai"});
        ISSUER_SCRIPTS.put("ARM", new String[] {"Armenian"});
        ISSUER_SCRIPTS.put("GEO", new String[] {"Georgian"});
        ISSUER_SCRIPTS.put("BGD", new String[] {"Bengali"});
        ISSUER_SCRIPTS.put("LKA", new String[] {"Tamil"});
        ISSUER_SCRIPTS.put("IND", new String[] {"Devanagari", "Bengali", "Tamil"});
        ISSUER_SCRIPTS.put("NPL", new String[] {"Devanagari"});
        String[] han = {"CHN", "TWN", "HKG", "MAC", "SGP"};
        for (String iso : han) ISSUER_SCRIPTS.put(iso, new String[] {"Han"});
        ISSUER_SCRIPTS.put("JPN", new String[] {"Japanese"});
        ISSUER_SCRIPTS.put("KOR", new String[] {"Hangul"});
        ISSUER_SCRIPTS.put("PRK", new String[] {"Hangul"});
    }

    OcrEngine(Context context) {
        // The application context serves the files directory and asset reads for Tesseract data.
        this.ctx = context.getApplicationContext();
        this.latin = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
    }

    TextRecognizer latin() { return latin; }

    /** Latin-script pass with the default ML Kit text recognizer. */
    List<Line> latinLines(Bitmap bmp) throws Exception {
        // Rotation 0 means the bitmap is read as already upright; Tasks.await blocks the caller
        // for up to timeoutS seconds.
        return fromMlkit(Tasks.await(latin.process(InputImage.fromBitmap(bmp, 0)),
                timeoutS, TimeUnit.SECONDS), "Latin", "mlkit-latin");
    }

    /** Extended-script pass: run the issuer-scripted engines (ML Kit +
     * Tesseract); when the latin weak-gate fires with no issuer hint, probe the
     * page cheaply and run only engines that clear the accuracy bar (<=2). */
    List<Line> extendedLines(Bitmap bmp, String issuerIso,
                             List<Line> latinLines, boolean probeAlways) {
        List<Line> out = new ArrayList<Line>();
        Set<String> scripts = new HashSet<String>();
        // An unknown or null issuer code gives no hint, which leaves the probe path open.
        String[] hinted = issuerIso != null ? ISSUER_SCRIPTS.get(issuerIso) : null;
        if (hinted != null) {
            scripts.addAll(Arrays.asList(hinted));
        }
        boolean weak = latinWeak(bmp, latinLines);
        // Probing runs only without an issuer hint, and only when the Latin pass looks weak or the
        // caller asks for it every time.
        if (scripts.isEmpty() && (weak || probeAlways)) {
            // Probes run on a copy whose longest side is at most 700 pixels, to keep each trial
            // cheap.
            Bitmap probeImg = scaleTo(bmp, 700);
            for (String id : PROBE_ORDER) {
                Script s = SCRIPTS.get(id);
                if (probe(probeImg, s).strong()) {
                    scripts.add(id);
                    // At most two probed scripts are kept; later entries in PROBE_ORDER are not
                    // tried once two pass.
                    if (scripts.size() >= 2) break;  // cost cap
                }
            }
            // scaleTo hands back the source itself when it is already small enough, and that
            // bitmap belongs to the caller, so only a scaled copy is recycled.
            if (probeImg != bmp) {
                probeImg.recycle();
            }
        }
        // scripts is a HashSet, so the order in which engines run and their lines are appended is
        // not fixed.
        for (String id : scripts) {
            Script s = SCRIPTS.get(id);
            if (s == null) continue;
            try {
                out.addAll(run(bmp, s));
            } catch (Throwable t) {
                Log.w(TAG, "script " + id + " failed", t);
            }
        }
        return out;
    }

    /** Decide whether a Latin-family page hides non-Latin script: Latin yield is
     * too low for the page area, or most lines are symbol garble (low alnum
     * ratio / low recognizer confidence). */
    static boolean latinWeak(Bitmap bmp, List<Line> latinLines) {
        int chars = 0;
        int garbled = 0;
        for (Line l : latinLines) {
            // Length and alphanumeric ratio are measured on the trimmed text, so padding spaces do
            // not count.
            String t = l.text.trim();
            chars += t.length();
            int alnum = 0;
            for (int i = 0; i < t.length(); i++) {
                if (Character.isLetterOrDigit(t.charAt(i))) alnum++;
            }
            // Only non-blank lines vote
            if (t.length() > 0
                    && (alnum < t.length() * 0.6 || l.confidence < 0.45)) {
                garbled++;
            }
        }
        // Page size in megapixels, floored at 0.5: 2000x1500 gives 3.0 and needs 120 characters,
        // while 600x400 gives 0.24, is raised to 0.5 and needs 20.
        float mp = Math.max(0.5f, (float) bmp.getWidth() * bmp.getHeight() / 1e6f);
        // The garble rule needs at least four lines, and blank lines count toward the size used
        // for the half threshold even though they never vote.
        return chars < 40f * mp
                || (latinLines.size() >= 4 && garbled >= latinLines.size() * 0.5);
    }

    private Probe probe(Bitmap probeImg, Script script) {
        Probe p = new Probe();
        try {
            List<Line> lines = run(probeImg, script);
            float wsum = 0;
            int n = 0;
            for (Line l : lines) {
                // Whitespace is stripped so spacing does not inflate the character count or the
                // weighting.
                String t = l.text.replaceAll("\\s", "");
                if (t.isEmpty()) continue;
                p.chars += t.length();
                wsum += l.confidence * t.length();
                n += t.length();
            }
            // Confidence is weighted by length, e.g. 10 characters at 0.8 and 2 at 0.2 give (8 +
            // 0.4) / 12 = 0.70.
            p.meanConf = n == 0 ? 0 : wsum / n;
        } catch (Throwable t) {
            Log.w(TAG, "probe " + script.id + " failed", t);
        }
        return p;
    }

    private List<Line> run(Bitmap bmp, Script script) throws Exception {
        // Tesseract scripts go through tessFor; every other engine name is looked up as an ML Kit
        // recognizer.
        if ("tesseract".equals(script.engine)) {
            return tesseractLines(bmp, script);
        }
        TextRecognizer r = mlkitFor(script.engine);
        // An engine name mlkitFor does not know yields no lines rather than an error.
        if (r == null) return Collections.emptyList();
        // Non-Latin ML Kit passes wait at least 120 seconds, or timeoutS when that is larger.
        return fromMlkit(Tasks.await(r.process(InputImage.fromBitmap(bmp, 0)),
                Math.max(120L, timeoutS), TimeUnit.SECONDS), script.id, script.engine);
    }

    /**
     * Synchronized so concurrent callers share one recognizer per engine instead of building
     * duplicates.
     */
    private synchronized TextRecognizer mlkitFor(String engine) {
        TextRecognizer r = mlkit.get(engine);
        if (r != null) return r;
        TextRecognizerOptionsInterface options;
        switch (engine) {
            case "mlkit-chinese":
                options = new ChineseTextRecognizerOptions.Builder().build();
                break;
            case "mlkit-devanagari":
                options = new DevanagariTextRecognizerOptions.Builder().build();
                break;
            case "mlkit-japanese":
                options = new JapaneseTextRecognizerOptions.Builder().build();
                break;
            case "mlkit-korean":
                options = new KoreanTextRecognizerOptions.Builder().build();
                break;
            default:
                return null;
        }
        r = TextRecognition.getClient(options);
        mlkit.put(engine, r);
        return r;
    }

    private static List<Line> fromMlkit(Text text, String script, String engine) {
        List<Line> out = new ArrayList<Line>();
        for (Text.TextBlock block : text.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                // 0.75 stands in when the line reports no confidence or reading it throws.
                float conf = 0.75f;
                try {
                    Float c = line.getConfidence();
                    if (c != null) conf = c;
                } catch (Throwable ignore) {
                    // keep the default confidence
                }
                // Latin lines carry the recognized language tag; "und" is ignored
                String recScript = script;
                // Only the Latin pass turns the language tag into the script label, e.g. a line
                // tagged "en" is labelled "Latin:en".
                if ("Latin".equals(script)) {
                    String lang = line.getRecognizedLanguage();
                    if (lang != null && !lang.isEmpty() && !"und".equals(lang)) {
                        recScript = "Latin:" + lang;
                    }
                }
                out.add(new Line(line.getText(), line.getBoundingBox(),
                        conf, recScript, engine));
            }
        }
        return out;
    }

    /**
     * Returns the "tess" directory, not its tessdata child, because Tesseract init expects the
     * folder that contains tessdata.
     */
    private synchronized File tessDataDir() throws Exception {
        if (tessDir != null) return tessDir;
        File base = new File(ctx.getFilesDir(), "tess");
        File data = new File(base, "tessdata");
        if (!data.exists()) data.mkdirs();
        String[] files = ctx.getAssets().list("tessdata");
        if (files != null) {
            for (String asset : files) {
                boolean gz = asset.endsWith(".gz");
                // Gzipped assets are stored without the suffix, e.g. "ara.traineddata.gz" is
                // written as "ara.traineddata".
                File out = new File(data, gz ? asset.substring(0, asset.length() - 3) : asset);
                // Files already extracted with nonzero length are reused, so extraction runs once
                // per install and later calls only list the assets. A copy is written under a
                // ".part" name and renamed when whole, so an interrupted one is never reused.
                if (out.exists() && out.length() > 0) continue;
                File part = new File(data, out.getName() + ".part");
                try (InputStream in = ctx.getAssets().open("tessdata/" + asset)) {
                    // Data passes through a 64 KiB buffer; gzip input is inflated while it is
                    // copied.
                    InputStream src = gz ? new GZIPInputStream(in, 65536) : in;
                    try (FileOutputStream o = new FileOutputStream(part)) {
                        byte[] buf = new byte[65536];
                        int n;
                        while ((n = src.read(buf)) > 0) {
                            o.write(buf, 0, n);
                        }
                    } finally {
                        // The gzip wrapper is closed here, and the asset stream itself is closed
                        // by the enclosing try.
                        if (gz) src.close();
                    }
                    part.renameTo(out);
                }
            }
        }
        // Cached only after every asset is handled; if a copy throws, tessDir stays null and the
        // next call tries again.
        tessDir = base;
        return tessDir;
    }

    private synchronized TessBaseAPI tessFor(String langs) throws Exception {
        TessBaseAPI api = tess.get(langs);
        if (api != null) return api;
        // At most two language sets stay loaded at once; the oldest is evicted before a third is
        // created.
        if (tess.size() >= 2) {
            // keep at most two loaded language sets: evict the oldest engine
            String key = tess.keySet().iterator().next();
            TessBaseAPI old = tess.remove(key);
            // Recycled only once no recognition holds it (tesseractLines locks the instance).
            try {
                // Taking the instance lock makes this wait for any recognition still running on
                // the evicted instance before it is freed.
                synchronized (old) { old.recycle(); }
            } catch (Throwable ignore) {
                // best-effort release
            }
        }
        api = new TessBaseAPI();
        // The language string may join several models with '+', all loaded into one LSTM engine;
        // if init fails the new instance is not cached.
        if (!api.init(tessDataDir().getAbsolutePath(), langs, TessBaseAPI.OEM_LSTM_ONLY)) {
            throw new IllegalStateException("tesseract init failed for " + langs);
        }
        api.setPageSegMode(TessBaseAPI.PageSegMode.PSM_AUTO);
        // Sets a resolution hint for Tesseract.
        api.setVariable("user_defined_dpi", "300");
        tess.put(langs, api);
        return api;
    }

    private List<Line> tesseractLines(Bitmap bmp, Script script) throws Exception {
        TessBaseAPI api = tessFor(script.tessLangs);
        // Non-ARGB_8888 bitmaps are copied to ARGB_8888 first; that copy is recycled at the end.
        Bitmap img = bmp.getConfig() == Bitmap.Config.ARGB_8888
                ? bmp : bmp.copy(Bitmap.Config.ARGB_8888, false);
        List<Line> out = new ArrayList<Line>();
        synchronized (api) {   // one native instance; serialize per language set
            api.setImage(img);
            // run recognition so the result iterator below has results
            api.getUTF8Text();
            ResultIterator it = api.getResultIterator();
            if (it != null) {
                it.begin();
                do {
                    String text = it.getUTF8Text(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE);
                    // continue in a do-while still runs the next() condition, so blank lines are
                    // skipped without stopping the loop.
                    if (text == null || text.trim().isEmpty()) continue;
                    // Tesseract reports confidence as 0 to 100, scaled here to 0 to 1, e.g. 87
                    // becomes 0.87.
                    float conf = it.confidence(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE) / 100f;
                    Rect box = it.getBoundingRect(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE);
                    out.add(new Line(text.trim(), box, conf, script.id,
                            "tesseract:" + script.tessLangs));
                } while (it.next(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE));
                // Frees the iterator's native memory before the results are cleared.
                it.delete();
            }
            // Drops the image and results but keeps the languages loaded for the next call.
            api.clear();
        }
        if (img != bmp) {
            img.recycle();
        }
        return out;
    }

    static Bitmap scaleTo(Bitmap src, int maxDim) {
        int w = src.getWidth();
        int h = src.getHeight();
        int longest = Math.max(w, h);
        // Images already within the limit are returned as is, not copied.
        if (longest <= maxDim) return src;
        // e.g. 2800x2100 with maxDim 700 gives scale 0.25 and a 700x525 copy; Math.max keeps very
        // thin images at least one pixel wide.
        float scale = maxDim / (float) longest;
        return Bitmap.createScaledBitmap(src,
                Math.max(1, Math.round(w * scale)),
                Math.max(1, Math.round(h * scale)), true);
    }

    static JSONArray toJson(List<Line> lines) throws Exception {
        JSONArray arr = new JSONArray();
        for (Line l : lines) {
            arr.put(l.json());
        }
        return arr;
    }

    /**
     * Describes the installed models: Tesseract languages from the asset names, the fixed ML Kit
     * families and the script ids.
     */
    static JSONObject manifest(Context ctx) {
        JSONObject o = new JSONObject();
        try {
            JSONArray tess = new JSONArray();
            String[] files = ctx.getAssets().list("tessdata");
            if (files != null) {
                for (String f : files) {
                    // e.g. "ara.traineddata.gz" is listed as "ara".
                    tess.put(f.replace(".traineddata.gz", "").replace(".traineddata", ""));
                }
            }
            o.put("tesseract", tess);
            o.put("mlkit", new JSONArray(Arrays.asList(
                    "latin", "chinese", "devanagari", "japanese", "korean")));
            JSONArray scripts = new JSONArray();
            for (String s : SCRIPTS.keySet()) {
                scripts.put(s);
            }
            o.put("scripts", scripts);
        } catch (Exception ignore) {
            // best-effort manifest
        }
        return o;
    }

    /**
     * Each release is wrapped on its own so one failure does not stop the others; Tesseract
     * instances are freed under their lock so running recognitions finish first.
     */
    void close() {
        try {
            latin.close();
        } catch (Throwable ignore) {
            // best-effort teardown
        }
        for (TextRecognizer r : mlkit.values()) {
            try {
                r.close();
            } catch (Throwable ignore) {
                // best-effort teardown
            }
        }
        for (TessBaseAPI api : tess.values()) {
            try {
                synchronized (api) { api.recycle(); }
            } catch (Throwable ignore) {
                // best-effort teardown
            }
        }
    }
}
