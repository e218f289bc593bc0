/*
 * Tests DocScanner's session, capability and discard calls through the shared CaptureHost, with no
 * camera attached. Each call returns a record whose "resolve" object is checked. A session id,
 * once started, is echoed by later calls until endSession clears it.
 */
package org.jalsavex.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** DocScanner's jobs, called through the host as the example joins them. */
public class DocScannerPluginTest extends HostTest {
    @Test
    public void sessionTagsResultsUntilItEnds() throws Exception {
        // The id starts with "s" and must match the one getCapabilities reports while the session
        // is open.
        String session = resolved(host.call("DocScanner.startSession", null)).getString("session");
        assertTrue(session.startsWith("s"));
        assertEquals(session, resolved(host.call("DocScanner.getCapabilities", null)).getString("session"));
        resolved(host.call("DocScanner.endSession", null));
        // After endSession, "session" is present but JSON null, not missing.
        assertTrue(resolved(host.call("DocScanner.getCapabilities", null)).isNull("session"));
    }

    @Test
    public void capabilitiesWithoutCamera() throws Exception {
        // With no camera started, capture is not running and the mode is still "auto".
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
