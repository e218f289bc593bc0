/*
 * Runs DocScanner's live analysis on frames that the picture camera serves from generated images,
 * and checks the events it sends. Each test loads a picture, grants the camera permission, starts
 * the scanner, then steps the host and reads the quality, docQuad, mrz, barcode, ocrText and
 * device events. Swapping the camera's picture partway through a test stands in for moving the
 * page or taking it away. Timing checks count events over fixed host runs to show that analysis
 * has paused or stopped.
 */
package org.jalsavex.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import androidx.camera.core.PictureCamera;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The events of the analysis pipeline on the frames of the picture camera. */
public class LiveAnalysisTest extends HostTest {
    private void start(String picture, JSONObject options) throws Exception {
        // The picture is set and the permission granted before start, so the first frames already
        // come from this image.
        host.camera(new File(picture), true);
        host.step(new JSONObject().put("grant", "camera"));
        resolved(call("start", options));
    }

    /**
     * A passport data page holding the TD3 specimen lines as its MRZ.
     */
    private static String passport() throws Exception {
        return Pictures.save(Pictures.dataPage(new String[] {"PASSPORT", "ERIKSSON ANNA MARIA"},
            Pictures.TD3_1, Pictures.TD3_2), ".png");
    }

    @Test
    public void qualityAndATrackedQuadTaggedWithTheSession() throws Exception {
        String session = resolved(call("startSession", null)).getString("session");
        float[] corners = new float[8];
        // pageOnTable fills corners with the page's expected normalised corners, which the tracked
        // quad is compared with.
        String page = Pictures.save(Pictures.pageOnTable(1600, 900, 12, 0, corners), ".jpg");
        start(page, null);
        List<JSONObject> quality = waitFor("DocScanner.quality", 4, 5000);
        JSONObject q = quality.get(0);
        for (String k : new String[] {"luma", "clipped", "dark", "sharpness", "rotation", "thermal"}) assertTrue(k, q.has(k));
        // Frames arrive 1920 pixels wide, whatever the picture's size.
        assertEquals(1920, q.getInt("width"));
        assertEquals(session, q.getString("session"));

        List<JSONObject> quads = waitFor("DocScanner.docQuad", 4, 5000);
        JSONObject last = quads.get(quads.size() - 1);
        assertTrue(last.getBoolean("found"));
        JSONArray p = last.getJSONArray("p");
        // Each tracked corner must be within 0.03 of where the page was drawn.
        for (int i = 0; i < 8; i++) assertEquals(corners[i], p.getDouble(i), 0.03);
        // stableMs rises while the page stays put; the area covers more than 30% of the frame.
        assertTrue(last.getLong("stableMs") > quads.get(0).getLong("stableMs"));
        assertTrue(last.getDouble("area") > 0.3 && last.has("score"));

        // A small move is blended halfway in and restarts the stability clock.
        float[] moved = new float[8];
        // Offset 64 shifts the page, and moved receives its new corners.
        host.camera(new File(Pictures.save(Pictures.pageOnTable(1600, 900, 12, 64, moved), ".jpg")), true);
        int before = host.events("DocScanner.docQuad").size();
        JSONObject blended = null;
        // Polls up to 100 times, 50 ms each, for the first new quad whose top-left x has moved
        // right by more than 0.005.
        for (int i = 0; i < 100 && blended == null; i++) {
            host.runFor(50);
            List<JSONObject> all = host.events("DocScanner.docQuad");
            for (int k = before; k < all.size() && blended == null; k++) {
                if (all.get(k).getJSONArray("p").getDouble(0) - p.getDouble(0) > 0.005) blended = all.get(k);
            }
        }
        // Halfway blend: for example, an old x of 0.20 and a new x of 0.24 should give about 0.22.
        assertEquals((p.getDouble(0) + moved[0]) / 2, blended.getJSONArray("p").getDouble(0), 0.01);
        assertEquals(0, blended.getLong("stableMs"));

        resolved(call("endSession", null));
        int n = host.events("DocScanner.quality").size();
        // The first quality event after endSession has a null session.
        List<JSONObject> later = waitFor("DocScanner.quality", n + 1, 3000);
        assertTrue(later.get(later.size() - 1).isNull("session"));
    }

    @Test
    public void noPageDropsTheQuadAndEdgeDetectionOffSendsNone() throws Exception {
        String page = Pictures.save(Pictures.pageOnTable(1600, 900, 12, 0, null), ".jpg");
        // Offset 5000 pushes the page out of view, leaving only the table.
        String table = Pictures.save(Pictures.pageOnTable(1600, 900, 12, 5000, null), ".jpg");
        start(page, null);
        waitFor("DocScanner.docQuad", 2, 5000);
        host.camera(new File(table), true);
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && !host.events("DocScanner.docQuad").toString().contains("\"found\":false")) host.runFor(100);
        List<JSONObject> quads = host.events("DocScanner.docQuad");
        assertFalse(quads.get(quads.size() - 1).getBoolean("found"));

        resolved(call("setMode", new JSONObject().put("edgeDetection", false)));
        // 300 ms lets frames already in flight finish before counting; no docQuad may then arrive
        // during the next second.
        host.runFor(300);
        int n = host.events("DocScanner.docQuad").size();
        host.runFor(1000);
        assertEquals(n, host.events("DocScanner.docQuad").size());
    }

    @Test
    public void mrzIsAcceptedOnceThenAnalysisPauses() throws Exception {
        start(passport(), new JSONObject().put("mode", "mrz"));
        JSONObject mrz = waitFor("DocScanner.mrz", 1, 30000).get(0);
        assertEquals("ocr", mrz.getString("source"));
        assertEquals("L898902C3", mrz.getString("documentNumber"));
        assertEquals("ERIKSSON", mrz.getString("surname"));
        // frames counts the agreeing reads behind the accept, at least two.
        assertTrue(mrz.getInt("frames") >= 2);
        assertFalse(host.events("DocScanner.mrzProgress").isEmpty());
        assertTrue(host.events("DocScanner.ocrText").get(0).getJSONArray("lines").toString().contains("L898902C3"));

        // After settling, the quality count must not move for 800 ms, showing that analysis paused
        // after the accept.
        host.runFor(300);
        int n = host.events("DocScanner.quality").size();
        host.runFor(800);
        assertEquals("paused after the accept", n, host.events("DocScanner.quality").size());
        // The app comes back to the foreground: analysis runs, the same document is not taken again.
        host.activity().getBridge().onPause();
        host.activity().getBridge().onResume();
        host.runFor(1500);
        assertTrue(host.events("DocScanner.quality").size() > n);
        assertEquals(1, host.events("DocScanner.mrz").size());
        // resume() starts a new document: it is accepted again.
        resolved(call("resume", null));
        assertEquals(2, waitFor("DocScanner.mrz", 2, 30000).size());
    }

    @Test
    public void anMrzFailingItsChecksGivesMrzPartial() throws Exception {
        start(Pictures.save(Pictures.dataPage(new String[] {"PASSPORT"}, Pictures.TD3_1,
            Pictures.TD3_2.replace("7408122", "7408132")), ".png"), new JSONObject().put("mode", "mrz"));
        JSONObject partial = waitFor("DocScanner.mrzPartial", 1, 30000).get(0);
        assertFalse(partial.getBoolean("valid"));
        host.runFor(1500);
        assertTrue(host.events("DocScanner.mrz").isEmpty());
    }

    @Test
    public void barcodesAreSentOnceUntilOutOfViewAndNoQuadInBarcodeMode() throws Exception {
        String codes = Pictures.save(Pictures.barcodes("https://example.org/q?id=42", "DOC-PDF417-0001"), ".png");
        start(codes, new JSONObject().put("mode", "barcode"));
        List<JSONObject> found = waitFor("DocScanner.barcode", 2, 20000);
        // The two codes can arrive in either order, so the QR code is picked by its format.
        JSONObject qr = found.get(0).getString("format").equals("QR_CODE") ? found.get(0) : found.get(1);
        assertEquals("https://example.org/q?id=42", qr.getString("rawValue"));
        assertEquals(8, qr.getInt("valueType"));
        assertTrue(qr.has("rawBytes") && qr.getInt("w") > 0);
        host.runFor(1500);
        // With the same codes still in view, no more barcode events arrive after the first two.
        assertEquals(2, host.events("DocScanner.barcode").size());
        // Barcode mode sends no document quads at all.
        assertTrue(host.events("DocScanner.docQuad").isEmpty());

        // A frame with no codes for 3 seconds takes them out of view; showing them again sends
        // both once more, four in all.
        host.camera(new File(Pictures.save(Pictures.pageOnTable(1600, 900, 0, 5000, null), ".jpg")), true);
        host.runFor(3000);
        host.camera(new File(codes), true);
        assertEquals(4, waitFor("DocScanner.barcode", 4, 20000).size());
    }

    @Test
    public void autoModeStillReadsTextAtSevereThermalAndStopsAtCritical() throws Exception {
        String both = Pictures.save(Pictures.dataPage(new String[] {"PASSPORT", "ERIKSSON ANNA MARIA"},
            Pictures.TD3_1, Pictures.TD3_2), ".png");
        // Thermal status 3 is set before start; text is still read and the first thermal event
        // reports 3.
        host.step(new JSONObject().put("thermal", 3));
        start(both, null);
        resolved(call("setTorch", new JSONObject().put("on", true)));
        assertFalse(waitFor("DocScanner.ocrText", 1, 20000).isEmpty());
        assertEquals(3, host.events("DocScanner.thermal").get(0).getInt("status"));

        // At status 4 the torch that was switched on goes off, and after 1.5 s to settle, neither
        // quads nor text advance over the next 1.5 s.
        host.step(new JSONObject().put("thermal", 4));
        assertFalse("torch off at SEVERE and above", PictureCamera.device().isTorchOn());
        host.runFor(1500);
        int quads = host.events("DocScanner.docQuad").size(), texts = host.events("DocScanner.ocrText").size();
        host.runFor(1500);
        assertEquals(quads, host.events("DocScanner.docQuad").size());
        assertEquals(texts, host.events("DocScanner.ocrText").size());
    }

    @Test
    public void deviceEventsReachTheWebLayer() throws Exception {
        start(Pictures.save(Pictures.pageOnTable(1600, 900, 0, 0, null), ".jpg"), null);
        // The key code is passed through unchanged.
        host.step(new JSONObject().put("volumeKey", 24));
        assertEquals(24, host.events("DocScanner.volumeKey").get(0).getInt("keyCode"));
        // A recoverable camera error is tagged with generation 1 and a non-empty state, and no
        // recovery is sent until the camera opens again.
        host.step(new JSONObject().put("cameraError", "camera-in-use"));
        JSONObject err = host.events("DocScanner.cameraError").get(0);
        assertEquals("camera-in-use", err.getString("code"));
        assertTrue(err.getBoolean("recoverable"));
        assertEquals(1, err.getInt("generation"));
        assertNotEquals("", err.getString("state"));
        assertTrue(host.events("DocScanner.cameraRecovered").isEmpty());
        // The recovery event carries the same generation as the error it ends.
        host.step(new JSONObject().put("cameraOpen", true));
        assertEquals(1, host.events("DocScanner.cameraRecovered").get(0).getInt("generation"));
    }
}
