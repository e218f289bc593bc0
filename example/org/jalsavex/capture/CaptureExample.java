/*
 * Reads a JSON array of steps from the file named by the steps system property and feeds each
 * object, in order, to one CaptureHost. The host's sink prints every record as one line on
 * standard output.
 */
package org.jalsavex.capture;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the steps of the JSON file named by -Dsteps against the two plugins in their
 * Robolectric host, printing one JSON line for each resolve, reject and event.
 *
 *   mvn -q test -Dtest=CaptureExample -Dsteps=example/steps.json
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureExample {

    @Test
    public void run() throws Exception {
        String file = System.getProperty("steps");
        if (file == null) throw new IllegalArgumentException("give the steps file: -Dsteps=FILE");
        JSONArray steps = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        CaptureHost host = new CaptureHost(r -> System.out.println(r));
        try {
            // Steps run strictly one after another, so a step that throws stops the rest. The
            // finally block still tears the activity down.
            for (int i = 0; i < steps.length(); i++) host.step(steps.getJSONObject(i));
        } finally {
            host.close();
        }
    }
}
