package org.jalsavex.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** EPassport's jobs, called through the host as the example joins them. */
@RunWith(RobolectricTestRunner.class)
public class EPassportPluginTest {
    private CaptureHost host;

    @Before
    public void setUp() throws Exception {
        host = new CaptureHost(null);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void statusReportsAnEnabledReader() throws Exception {
        JSONObject s = DocScannerPluginTest.resolved(host.call("EPassport.getStatus", null));
        assertTrue(s.getBoolean("supported"));
        assertTrue(s.getBoolean("enabled"));
        assertEquals(false, s.getBoolean("reading"));
    }

    @Test
    public void openSettingsStartsTheNfcScreen() throws Exception {
        DocScannerPluginTest.resolved(host.call("EPassport.openSettings", null));
        assertEquals(Settings.ACTION_NFC_SETTINGS,
            shadowOf(host.activity()).getNextStartedActivity().getAction());
    }

    @Test
    public void startReadNeedsAKey() throws Exception {
        JSONObject r = host.call("EPassport.startRead", new JSONObject().put("documentNumber", "L898902C3"));
        assertTrue(r.getString("reject").startsWith("missing-key"));
    }
}
