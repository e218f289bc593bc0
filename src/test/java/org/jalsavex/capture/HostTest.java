/*
 * A base class for tests that run the capture plugins inside a CaptureHost under Robolectric. Each
 * test gets a new host, which is closed afterwards, so no events or state carry over. Helpers
 * unwrap resolved call records and poll for events by stepping the host.
 */
package org.jalsavex.capture;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plugins in their host, as the example joins them, for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected CaptureHost host;

    @Before
    public void openHost() throws Exception {
        // Built fresh before every test and released in closeHost.
        host = new CaptureHost(null);
    }

    @After
    public void closeHost() {
        host.close();
    }

    static JSONObject resolved(JSONObject record) {
        // Fails with the whole record in the message if the call was not resolved, such as a
        // "reject".
        assertTrue("resolved: " + record, record.has("resolve"));
        return record.optJSONObject("resolve");
    }

    JSONObject call(String method, JSONObject data) throws Exception {
        // Adds the "DocScanner." prefix to the method name, so tests can pass the bare name.
        return host.call("DocScanner." + method, data);
    }

    /** The events of that name once there are count of them, or all there are after ms. */
    List<JSONObject> waitFor(String event, int count, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (host.events(event).size() < count && System.currentTimeMillis() < end) host.runFor(100);
        return host.events(event);
    }
}
