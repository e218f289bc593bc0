package org.jalsavex.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DocScanner's jobs, called through the host as the example joins them. */
@RunWith(RobolectricTestRunner.class)
public class DocScannerPluginTest {
    private CaptureHost host;

    @Before
    public void setUp() throws Exception {
        host = new CaptureHost(null);
    }

    @After
    public void tearDown() {
        host.close();
    }

    static JSONObject resolved(JSONObject record) {
        assertTrue("resolved: " + record, record.has("resolve"));
        return record.optJSONObject("resolve");
    }

    @Test
    public void sessionTagsResultsUntilItEnds() throws Exception {
        String session = resolved(host.call("DocScanner.startSession", null)).getString("session");
        assertTrue(session.startsWith("s"));
        assertEquals(session, resolved(host.call("DocScanner.getCapabilities", null)).getString("session"));
        resolved(host.call("DocScanner.endSession", null));
        assertTrue(resolved(host.call("DocScanner.getCapabilities", null)).isNull("session"));
    }

    @Test
    public void capabilitiesWithoutCamera() throws Exception {
        JSONObject caps = resolved(host.call("DocScanner.getCapabilities", null));
        assertFalse(caps.getBoolean("running"));
        assertFalse(caps.getBoolean("stillCapture"));
        assertEquals("auto", caps.getString("mode"));
        assertEquals(35, caps.getInt("sdk"));
    }

    @Test
    public void discardLeavesFilesOutsideTheStore() throws Exception {
        java.io.File outside = java.io.File.createTempFile("keep", ".jpg");
        JSONObject data = new JSONObject().put("paths", new JSONArray().put("file://" + outside));
        assertEquals(0, resolved(host.call("DocScanner.discard", data)).getInt("deleted"));
        assertTrue(outside.exists());
    }
}
