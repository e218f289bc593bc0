/*
 * Exercises the DocScanner plugin end to end through the host that HostTest provides. setUp saves
 * a page-on-table JPEG, and start() points a camera at it, grants the camera permission and calls
 * start. Each test then checks plugin calls by their resolve fields, their reject codes and the
 * files they write. processDocument and discard need raw images, so those tests run a capture
 * first and reuse its paths.
 */
package org.jalsavex.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.camera.core.PictureCamera;
import androidx.camera.view.PreviewView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The camera jobs: start and stop, controls, capture, processDocument and discard. */
public class CameraTest extends HostTest {
    private String page;

    @Before
    public void setUp() throws Exception {
        // The picture is 1600 pixels wide, which is why stills report a raw width of 1600 and the
        // flattened page comes out near 800 by 720.
        page = Pictures.save(Pictures.pageOnTable(1600, 900, 12, 0, null), ".jpg");
    }

    private JSONObject start(boolean stills) throws Exception {
        host.camera(new File(page), stills);
        // The camera is installed before the permission is granted and before start is called; the
        // next test shows that start with either one missing is rejected.
        host.step(new JSONObject().put("grant", "camera"));
        return resolved(call("start", null));
    }

    @Test
    public void startNeedsTheCameraPermissionAndACamera() throws Exception {
        // Each reject is provoked with the other precondition met. With a camera present but no
        // permission, start gives permission-denied; with the permission granted but the camera
        // removed, it gives camera-none.
        host.camera(new File(page), true);
        assertEquals("permission-denied", call("start", null).getString("reject"));
        host.camera(null, true);
        host.step(new JSONObject().put("grant", "camera"));
        assertEquals("camera-none", call("start", null).getString("reject"));
    }

    @Test
    public void startPutsThePreviewUnderTheTransparentWebViewAndStopTearsDown() throws Exception {
        JSONObject r = start(true);
        assertTrue(r.getBoolean("torch"));
        assertTrue(r.getBoolean("stillCapture"));
        assertEquals(1, r.getInt("generation"));
        WebView web = host.activity().getBridge().getWebView();
        ViewGroup parent = (ViewGroup) web.getParent();
        // While the camera runs, the preview sits at index 0 of the WebView's parent, with the
        // transparent WebView above it at index 1; stop puts the WebView back at index 0.
        assertTrue(parent.getChildAt(0) instanceof PreviewView);
        assertSame(web, parent.getChildAt(1));
        assertEquals(Color.TRANSPARENT, shadowOf(web).getBackgroundColor());

        resolved(call("stop", null));
        assertSame(web, parent.getChildAt(0));
        assertFalse(resolved(call("getCapabilities", null)).getBoolean("running"));
        // After stop, the plugin reports that it is not running, and capture is rejected at once
        // with not-running.
        assertEquals("not-running", call("capture", null).getString("reject"));
    }

    @Test
    public void controlsReachTheCamera() throws Exception {
        start(true);
        JSONObject caps = resolved(call("getCapabilities", null));
        assertTrue(caps.getBoolean("running"));
        assertTrue(caps.getBoolean("stillCapture"));
        assertEquals("auto", caps.getString("mode"));

        resolved(call("setTorch", new JSONObject().put("on", true)));
        assertTrue(PictureCamera.device().isTorchOn());
        resolved(call("focusAt", new JSONObject().put("x", 0.3).put("y", 0.6)));
        assertNotNull(PictureCamera.device().getLastFocus());

        // The 720p resolution shows up as a 1280 by 720 analysis size. runFor(1500) leaves time
        // for at least one analysis pass before the rate is read.
        resolved(call("setMode", new JSONObject().put("mode", "mrz").put("resolution", "720p")));
        assertEquals("mrz", resolved(call("getCapabilities", null)).getString("mode"));
        host.runFor(1500);
        JSONObject rate = resolved(call("getAnalysisRate", null));
        assertTrue(rate.toString(), rate.getInt("passes") > 0);
        assertEquals(1280, rate.getInt("width"));
        assertEquals(720, rate.getInt("height"));
        assertTrue(rate.has("totalMemMb") && rate.has("lowRam") && rate.has("fps"));

        resolved(call("pause", null));
        // The first 300 ms let any pass already under way emit its event before the count is
        // taken. After that, 700 ms of pause must add no quality events, while 700 ms after resume
        // must add some.
        host.runFor(300);
        int before = host.events("DocScanner.quality").size();
        host.runFor(700);
        assertEquals(before, host.events("DocScanner.quality").size());
        resolved(call("resume", null));
        host.runFor(700);
        assertTrue(host.events("DocScanner.quality").size() > before);

        // With the camera removed, a setMode that changes the resolution has to rebind and is
        // rejected with camera-bind-failed.
        host.camera(null, true);
        assertEquals("camera-bind-failed", call("setMode", new JSONObject().put("resolution", "1080p")).getString("reject"));
    }

    @Test
    public void captureKeepsTheSharpestStillFlattenedToThePage() throws Exception {
        start(true);
        host.runFor(500);
        JSONObject r = resolved(call("capture", new JSONObject().put("burst", 3).put("enhance", "auto")));
        File raw = new File(r.getString("rawPath"));
        assertEquals("raw", raw.getParentFile().getName());
        assertEquals(1600, r.getInt("rawWidth"));
        assertEquals("detected", r.getString("quadSource"));
        // The quad holds four corners as eight numbers. The output size is checked against the
        // decoded file and against the page's 800 by 720 extent, within 40 pixels.
        assertEquals(8, r.getJSONArray("quad").length());
        Bitmap out = BitmapFactory.decodeFile(r.getString("path"));
        assertEquals(r.getInt("width"), out.getWidth());
        // The page is 800 x 720 in the picture.
        assertEquals(800, out.getWidth(), 40);
        assertEquals(720, out.getHeight(), 40);
        assertEquals(new File(r.getString("path")).length(), r.getLong("bytes"));
        // The thumbnail is a data URL: its prefix is cut off before Base64 decoding, and its
        // longer side must be at most 320.
        byte[] thumb = Base64.decode(r.getString("thumbnail").substring("data:image/jpeg;base64,".length()), 0);
        Bitmap t = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        assertTrue(Math.max(t.getWidth(), t.getHeight()) <= 320);
        assertEquals(1, r.getJSONArray("passes").length());
        assertTrue(new File(r.getJSONArray("passes").getJSONObject(0).getString("path")).exists());
        assertTrue(r.getDouble("sharpness") > 0);
        assertTrue(r.getBoolean("still"));

        // crop false keeps the whole frame, so no quad is applied and the width stays the
        // picture's 1600.
        JSONObject whole = resolved(call("capture", new JSONObject().put("crop", false)));
        assertEquals("none", whole.getString("quadSource"));
        assertEquals(1600, whole.getInt("width"));
    }

    @Test
    public void withoutStillsCaptureServesTheNextAnalysisFrame() throws Exception {
        assertFalse(start(false).getBoolean("stillCapture"));
        // A second capture right after the first supersedes it; neither is left unsettled.
        String[] first = new String[1];
        // The first capture goes straight to the bridge with its own callback, so the test does
        // not wait on it. The second capture settles it with the reject superseded.
        host.activity().getBridge().call("DocScanner", "capture",
            new PluginCall("capture", new JSObject(), (c, result, error) -> first[0] = error));
        JSONObject r = resolved(call("capture", null));
        assertEquals("superseded", first[0]);
        assertFalse(r.getBoolean("still"));
        // Without stills, the result is an analysis frame (still is false), 1920 pixels wide
        // rather than the picture's 1600.
        assertEquals(1920, r.getInt("rawWidth"));
        assertEquals("detected", r.getString("quadSource"));
    }

    @Test
    public void processDocumentRendersEachModeAndRotation() throws Exception {
        start(true);
        String raw = resolved(call("capture", null)).getString("rawPath");
        // A manual quad of normalized x,y pairs, one corner after another. Given explicitly, it is
        // reported as quadSource manual.
        JSONArray quad = new JSONArray(Arrays.asList(0.3, 0.02, 0.79, 0.2, 0.7, 0.98, 0.21, 0.8));
        int[] seen = new int[5];
        String[] modes = {"auto", "bw", "gray", "color", "original"};
        for (int i = 0; i < modes.length; i++) {
            JSONObject r = resolved(call("processDocument", new JSONObject().put("rawPath", raw)
                .put("quad", quad).put("enhance", modes[i])));
            assertEquals("manual", r.getString("quadSource"));
            Bitmap b = BitmapFactory.decodeFile(r.getString("path"));
            // Folds a pixel inside the page and one near the corner into a single int. Five
            // distinct values mean each enhance mode produced a different picture.
            seen[i] = b.getPixel(b.getWidth() / 3, b.getHeight() / 2) ^ b.getPixel(10, 10) * 31;
        }
        assertEquals(5, Arrays.stream(seen).distinct().count());

        JSONObject flat = resolved(call("processDocument", new JSONObject().put("rawPath", raw).put("quad", quad)));
        JSONObject turned = resolved(call("processDocument", new JSONObject().put("rawPath", raw)
            .put("quad", quad).put("rotate", 90).put("id", "0a1b2c3d4e5f")));
        // A 90-degree rotation swaps width and height, and the given id becomes the file name.
        assertEquals(flat.getInt("width"), turned.getInt("height"));
        assertEquals(flat.getInt("height"), turned.getInt("width"));
        assertEquals("0a1b2c3d4e5f.jpg", new File(turned.getString("path")).getName());
        // An id that contains a path step must not produce a file named after its last part.
        assertNotEquals("x.jpg", new File(resolved(call("processDocument", new JSONObject().put("rawPath", raw)
            .put("id", "../x"))).getString("path")).getName());

        // Corners up to 0.05 outside the picture are clamped; further out the quad is dropped.
        JSONArray near = new JSONArray(Arrays.asList(-0.03, 0.0, 1.04, 0.0, 1.0, 1.0, 0.0, 1.0));
        // -0.03 and 1.04 lie within 0.05 of the picture, so the quad is kept. Moving one corner to
        // -0.2 drops it, and quadSource becomes none.
        assertEquals("manual", resolved(call("processDocument", new JSONObject().put("rawPath", raw)
            .put("quad", near))).getString("quadSource"));
        near.put(0, -0.2);
        assertEquals("none", resolved(call("processDocument", new JSONObject().put("rawPath", raw)
            .put("quad", near))).getString("quadSource"));

        assertEquals("missing-rawPath", call("processDocument", new JSONObject()).getString("reject"));
        // This file has the same name but sits in a sibling folder, raw2, next to raw. It lies
        // outside the raw store and is rejected as bad-path even though the name matches.
        File sibling = new File(new File(raw).getParentFile().getParentFile(), "raw2/" + new File(raw).getName());
        assertEquals("bad-path", call("processDocument", new JSONObject().put("rawPath", sibling.getPath())).getString("reject"));
        assertTrue(new File(raw).delete());
        assertEquals("raw-missing", call("processDocument", new JSONObject().put("rawPath", "file://" + raw)).getString("reject"));
    }

    @Test
    public void discardDeletesOnlyInsideTheStoreAndLoadPurgesOldRaws() throws Exception {
        start(true);
        JSONObject r = resolved(call("capture", new JSONObject().put("burst", 2)));
        File outside = File.createTempFile("keep", ".jpg");
        JSONArray paths = new JSONArray().put(r.getString("rawPath")).put("file://" + r.getString("path"))
            .put(r.getJSONArray("passes").getJSONObject(0).getString("path")).put(outside.getPath());
        assertEquals(3, resolved(call("discard", new JSONObject().put("paths", paths))).getInt("deleted"));
        assertFalse(new File(r.getString("rawPath")).exists());
        assertTrue(outside.exists());

        File rawDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "evidence/raw");
        File old = new File(rawDir, "old.jpg"), fresh = new File(rawDir, "fresh.jpg");
        assertTrue(old.createNewFile() && fresh.createNewFile());
        // One raw file is backdated seven hours. Building a new host, which loads the plugins, is
        // enough to purge it, while the file just created stays.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 7 * 3600 * 1000L));
        CaptureHost again = new CaptureHost(null);
        again.runFor(300);
        again.close();
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }
}
