/*
 * Runs the host's detectEdges, ocrImage and ocrCapabilities calls on pictures that Pictures draws
 * and saves to temporary files. From the calls inherited from HostTest, a failed call carries its
 * code under reject, resolved gives the answer, and waitFor collects named events up to a timeout.
 * ocrImage answers at once with lines, MRZ and barcodes, and reports other-script lines later in a
 * DocScanner.ocrExtended event carrying the same requestId.
 */
package org.jalsavex.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** detectEdges, ocrImage and ocrCapabilities on pictures the tests make, through the host. */
public class StoredPicturesTest extends HostTest {
    private static JSONObject path(String p) throws Exception {
        return new JSONObject().put("path", p);
    }

    @Test
    public void detectEdgesFindsTheTurnedPage() throws Exception {
        float[] corners = new float[8];
        String page = Pictures.save(Pictures.pageOnTable(1600, 900, 12, 0, corners), ".jpg");
        JSONObject r = resolved(call("detectEdges", path(page)));
        JSONArray q = r.getJSONArray("quad");
        // A tolerance of 0.03 allows 48 px across and 27 px down on 1600x900.
        for (int i = 0; i < 8; i++) assertEquals(corners[i], q.getDouble(i), 0.03);
        assertTrue(r.getDouble("score") > 0);

        Bitmap table = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        table.eraseColor(0xFF3A3530);
        r = resolved(call("detectEdges", path(Pictures.save(table, ".jpg"))));
        // A bare table gives no quad and a score of 0 instead of a rejection.
        assertTrue(r.isNull("quad"));
        assertEquals(0, r.getDouble("score"), 0);
    }

    @Test
    public void storedPictureErrors() throws Exception {
        String notPicture = Pictures.save(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), ".txt");
        // The JPEG saved under a .txt name is emptied, so a file that exists but is unreadable is
        // also rejected as not-found.
        new java.io.FileOutputStream(notPicture).close();
        for (String m : new String[] {"detectEdges", "ocrImage"}) {
            assertEquals("missing-path", call(m, new JSONObject()).getString("reject"));
            assertEquals("not-found", call(m, path(notPicture)).getString("reject"));
        }
    }

    @Test
    public void ocrImageReadsThePageItsMrzAndItsCyrillicLines() throws Exception {
        // The line is built with real check digits so that the MRZ can parse as valid.
        String line2 = Pictures.td3Line2("450912345", "RUS", "800101", 'M', "300101", "");
        String page = Pictures.save(Pictures.dataPage(new String[] {"Паспорт Российская Федерация", "ИВАНОВ ИВАН"},
            "P<RUSIVANOV<<IVAN<<<<<<<<<<<<<<<<<<<<<<<<<<<", line2), ".png");
        JSONObject r = resolved(call("ocrImage", path(page).put("requestId", "r-1")));
        assertEquals("r-1", r.getString("requestId"));
        // extendedPending being true announces the ocrExtended event awaited below.
        assertTrue(r.getBoolean("extendedPending"));
        JSONObject line = r.getJSONArray("lines").getJSONObject(0);
        for (String k : new String[] {"text", "x", "y", "w", "h", "confidence", "script", "engine"}) assertTrue(k, line.has(k));
        JSONObject mrz = r.getJSONObject("mrz");
        assertTrue(mrz.getBoolean("valid"));
        assertEquals("450912345", mrz.getString("documentNumber"));
        // The surname comes from the first MRZ line, before its double filler.
        assertEquals("IVANOV", mrz.getString("surname"));
        assertEquals("RUS", mrz.getString("issuingState"));

        // Waits up to 60 s for one event, which is matched to the call by requestId.
        JSONObject ext = waitFor("DocScanner.ocrExtended", 1, 60_000).get(0);
        assertEquals("r-1", ext.getString("requestId"));
        String text = ext.getJSONArray("lines").toString();
        assertTrue(text.contains("\"script\":\"Cyrillic\""));
        // The engine tag shows that a Tesseract set beginning with rus read these lines.
        assertTrue(text.contains("tesseract:rus+"));
        assertTrue(text, text.contains("ИВАНОВ"));
    }

    @Test
    public void issuerHintRunsTheGreekModel() throws Exception {
        String page = Pictures.save(Pictures.dataPage(new String[] {"ΕΛΛΗΝΙΚΗ ΔΗΜΟΚΡΑΤΙΑ", "ΠΑΠΑΔΟΠΟΥΛΟΣ"}), ".png");
        // This page has no MRZ, so the GRC issuer hint alone brings the Greek model into the
        // extended pass.
        resolved(call("ocrImage", path(page).put("issuer", "GRC")));
        String text = waitFor("DocScanner.ocrExtended", 1, 60_000).get(0).getJSONArray("lines").toString();
        assertTrue(text.contains("\"script\":\"Greek\""));
        assertTrue(text, text.contains("ΔΗΜΟΚΡΑΤΙΑ"));
    }

    @Test
    public void ocrImageListsBarcodesAndBarcodeOnlySkipsText() throws Exception {
        String codes = Pictures.save(Pictures.barcodes("https://example.org/q?id=42", "DOC-PDF417-0001"), ".png");
        JSONObject r = resolved(call("ocrImage", path(codes).put("extended", false)));
        String found = r.getJSONArray("barcodes").toString();
        // Android's org.json writes each '/' as \/, so the URL appears escaped in the array text.
        assertTrue(found, found.contains("\"format\":\"QR_CODE\",\"rawValue\":\"https:\\/\\/example.org\\/q?id=42\""));
        assertTrue(found, found.contains("\"format\":\"PDF417\",\"rawValue\":\"DOC-PDF417-0001\""));

        r = resolved(call("ocrImage", path(codes).put("barcodeOnly", true)));
        // barcodeOnly gives empty text, no MRZ and no extended pass, yet still finds both codes.
        assertEquals("", r.getString("text"));
        assertTrue(r.isNull("mrz"));
        assertFalse(r.getBoolean("extendedPending"));
        assertEquals(2, r.getJSONArray("barcodes").length());
    }

    @Test
    public void ocrCapabilitiesListsTheBundledModels() throws Exception {
        JSONObject r = resolved(call("ocrCapabilities", null));
        String tess = r.getJSONArray("tesseract").toString();
        for (OcrEngine.Script s : OcrEngine.SCRIPTS.values()) {
            if (s.tessLangs == null) continue;
            // tessLangs joins language codes with '+'; each code must appear quoted in the answer,
            // and scripts without Tesseract data are skipped.
            for (String lang : s.tessLangs.split("\\+")) assertTrue(lang, tess.contains("\"" + lang + "\""));
        }
        // There is one scripts entry per OcrEngine.SCRIPTS entry, so adding a script changes this
        // count.
        assertEquals(OcrEngine.SCRIPTS.size(), r.getJSONArray("scripts").length());
        assertEquals("latin", r.getJSONArray("mlkit").getString(0));
    }
}
