/*
 * Drives EPassport's NFC reading end to end through the host, using chips generated by Chips and
 * signed by a throwaway CSCA and document-signer pair. Each read arms the reader with startRead,
 * presents a chip folder with host.tag, then polls until a terminal nfcDone or nfcError event
 * arrives. Progress, result, face and extras events are then checked for stage order,
 * passive-authentication outcome, image decoding and error codes. The CSCA trust store is swapped
 * by reflection per test and reset afterwards, so one test's trust anchors never leak into the
 * next.
 */
package org.jalsavex.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** EPassport's jobs, with chips the tests make, through the host as the example joins them. */
public class EPassportPluginTest extends HostTest {
    /**
     * Static so that the key pairs and chip folders are built once and reused by every test in the
     * class.
     */
    static Chips.Pki csca, ds, otherCsca;
    static File chip, jp2Chip, tampered;

    @Before
    public void setUp() throws Exception {
        // Lazy set-up in @Before runs only on the first test, because chip stays non-null
        // afterwards.
        if (chip == null) {
            // csca is a self-signed root, ds is signed by it, and otherCsca is an unrelated root
            // that gives the "untrusted" case.
            csca = new Chips.Pki("UT", "CSCA Utopia", null);
            ds = new Chips.Pki("UT", "DS Utopia", csca);
            otherCsca = new Chips.Pki("UT", "CSCA Utopia 2", null);
            File base = Files.createTempDirectory("chips").toFile();
            // Three chips from the same signer: a JPEG face, a JPEG 2000 face, and one built with
            // a non-null last argument, which chipErrors shows fails its integrity check.
            chip = Chips.write(new File(base, "jpeg"), ds, "UTO", false, null);
            jp2Chip = Chips.write(new File(base, "jp2"), ds, "UTO", true, null);
            tampered = Chips.write(new File(base, "tampered"), ds, "UTO", false, "MALLORY");
        }
    }

    @After
    public void tearDown() throws Exception {
        // Puts the store back to reading the app's assets, so a trust() from one test cannot
        // change another test's result.
        trust((X509Certificate[]) null);
    }

    /** The CSCA trust store as if these certificates were the app's assets csca/ (null: read the assets). */
    static void trust(X509Certificate... certs) throws Exception {
        // Writes CscaStore's private static "cache" field directly; null makes the store read its
        // assets again.
        java.lang.reflect.Field cache = CscaStore.class.getDeclaredField("cache");
        cache.setAccessible(true);
        cache.set(null, certs == null ? null : Arrays.asList(certs));
    }

    private JSONObject key() throws Exception {
        // The BAC key: document number, date of birth and date of expiry, all taken from the
        // generated chip.
        return new JSONObject().put("documentNumber", Chips.NUMBER).put("dateOfBirth", Chips.DOB).put("dateOfExpiry", Chips.DOE);
    }

    private boolean inReaderMode() {
        return shadowOf(NfcAdapter.getDefaultAdapter(host.activity())).isInReaderMode();
    }

    /** Arms, presents the chip and waits for nfcDone or nfcError. */
    private void read(File folder, JSONObject key, int loseAfter, boolean isoDep) throws Exception {
        // Counting terminal events before arming lets the loop wait for a new nfcDone or nfcError
        // rather than stopping on an older one.
        int before = host.events("EPassport.nfcDone").size() + host.events("EPassport.nfcError").size();
        resolved(host.call("EPassport.startRead", key));
        // Every full read passes -1 for loseAfter; 300 makes the read fail partway through the
        // face photo.
        host.tag(folder, loseAfter, isoDep);
        // The wait is capped at 30 seconds of wall time, stepping the host 50 ms at a time.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end
            && host.events("EPassport.nfcDone").size() + host.events("EPassport.nfcError").size() == before) host.runFor(50);
        // An extra 100 ms lets events sent just after the terminal one, such as disarming, arrive
        // before the test checks them.
        host.runFor(100);
    }

    /**
     * Fails the test instead of throwing if no event of that name was sent.
     */
    private static JSONObject last(List<JSONObject> events) {
        assertFalse(events.isEmpty());
        return events.get(events.size() - 1);
    }

    @Test
    public void statusReportsAnEnabledReader() throws Exception {
        JSONObject s = resolved(host.call("EPassport.getStatus", null));
        assertTrue(s.getBoolean("supported"));
        assertTrue(s.getBoolean("enabled"));
        assertFalse(s.getBoolean("reading"));
        assertEquals("robolectric", s.getString("manufacturer"));
    }

    @Test
    public void openSettingsStartsTheNfcScreen() throws Exception {
        resolved(host.call("EPassport.openSettings", null));
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(host.activity()).getNextStartedActivity().getAction());
    }

    @Test
    public void startReadArmsTheReaderAndStopReadDisarms() throws Exception {
        // With only the document number given, startRead rejects with a reason starting
        // "missing-key" and does not arm.
        assertTrue(host.call("EPassport.startRead", new JSONObject().put("documentNumber", Chips.NUMBER))
            .getString("reject").startsWith("missing-key"));
        resolved(host.call("EPassport.startRead", key()));
        assertTrue(inReaderMode());
        assertTrue(resolved(host.call("EPassport.getStatus", null)).getBoolean("reading"));
        assertTrue(host.events("EPassport.nfcDiag").get(0).getBoolean("enabled"));
        assertEquals("armed", host.events("EPassport.nfcProgress").get(0).getString("stage"));
        resolved(host.call("EPassport.stopRead", null));
        assertFalse(inReaderMode());
        // Once NFC is switched off, a full key is still rejected, with "nfc-disabled".
        host.step(new JSONObject().put("nfc", false));
        assertEquals("nfc-disabled", host.call("EPassport.startRead", key()).getString("reject"));
    }

    @Test
    public void aChipReadGivesTheMrzPassiveAuthenticationFaceAndExtras() throws Exception {
        read(chip, key(), -1, true);
        StringBuilder stages = new StringBuilder();
        for (JSONObject p : host.events("EPassport.nfcProgress")) stages.append(p.getString("stage")).append(' ');
        // The exact stage sequence, each stage followed by a space, from arming to done.
        assertEquals("armed tag connected authenticated dg1 sod done ", stages.toString());
        JSONObject r = last(host.events("EPassport.nfcResult"));
        assertEquals("BAC", r.getString("protocol"));
        JSONObject dg1 = r.getJSONObject("dg1");
        assertEquals(Chips.NUMBER, dg1.getString("documentNumber"));
        assertEquals("ERIKSSON", dg1.getString("surname"));
        assertEquals("ANNA MARIA", dg1.getString("givenNames"));
        assertEquals("F", dg1.getString("sex"));
        assertEquals("UTO", dg1.getString("issuingState"));
        JSONObject pa = r.getJSONObject("passiveAuth");
        assertTrue(pa.getBoolean("integrity"));
        assertTrue(pa.getBoolean("signerOk"));
        assertEquals("SHA-256", pa.getString("digestAlgorithm"));
        assertTrue(pa.getString("dsSubject").contains("DS Utopia"));
        // The shipped trust store is empty.
        assertTrue(pa.isNull("cscaOk"));
        assertEquals("no-anchor", pa.getJSONObject("trust").getString("state"));
        assertEquals("read-complete", pa.getString("state"));
        assertTrue(r.has("dataGroups") && r.has("timings"));

        JSONObject face = last(host.events("EPassport.nfcFace"));
        assertTrue(face.getBoolean("integrity"));
        byte[] jpeg = Base64.decode(face.getString("base64"), 0);
        // The decoded face is 120 pixels wide.
        assertEquals(120, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        JSONObject extras = last(host.events("EPassport.nfcExtras"));
        assertTrue(extras.getBoolean("integrity"));
        assertTrue(extras.getBoolean("dg12Integrity"));
        assertEquals("UTOPIA PASSPORT OFFICE", extras.getString("issuingAuthority"));
        assertNotNull(last(host.events("EPassport.nfcDone")));
        // The message is shown if the reader is still armed after a completed read.
        assertFalse("disarmed after a full read", inReaderMode());
    }

    @Test
    public void aJpeg2000FaceIsDecodedToJpeg() throws Exception {
        read(jp2Chip, key(), -1, true);
        JSONObject face = last(host.events("EPassport.nfcFace"));
        assertTrue(face.getString("sourceMime").contains("jp2"));
        assertEquals("image/jpeg", face.getString("mimeType"));
        byte[] jpeg = Base64.decode(face.getString("base64"), 0);
        Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The JPEG 2000 source is re-encoded as JPEG, and the decoded picture is 160 pixels high.
        assertEquals(160, b.getHeight());
        // The ground of the face picture is light blue.
        assertEquals(0x9D, (b.getPixel(3, 3) >> 16) & 0xFF, 24);
    }

    @Test
    public void trustFollowsTheBundledCscas() throws Exception {
        // Trusting the real root gives cscaOk true and "trusted"; trusting only the unrelated root
        // gives false and "untrusted".
        trust(csca.cert);
        read(chip, key(), -1, true);
        JSONObject pa = last(host.events("EPassport.nfcResult")).getJSONObject("passiveAuth");
        assertTrue(pa.getBoolean("cscaOk"));
        assertEquals("trusted", pa.getString("state"));
        trust(otherCsca.cert);
        read(chip, key(), -1, true);
        pa = last(host.events("EPassport.nfcResult")).getJSONObject("passiveAuth");
        assertFalse(pa.getBoolean("cscaOk"));
        assertEquals("untrusted", pa.getJSONObject("trust").getString("state"));
    }

    @Test
    public void chipErrors() throws Exception {
        // A wrong document number makes access fail, reported as "access-denied".
        read(chip, key().put("documentNumber", "X0000000"), -1, true);
        assertEquals("access-denied", last(host.events("EPassport.nfcError")).getString("code"));

        // A tampered chip still gives a result event, but with integrity false and state
        // "signature-failed".
        read(tampered, key(), -1, true);
        JSONObject pa = last(host.events("EPassport.nfcResult")).getJSONObject("passiveAuth");
        assertFalse(pa.getBoolean("integrity"));
        assertEquals("signature-failed", pa.getString("state"));

        // A tag without IsoDep is refused with "not-isodep".
        read(chip, key(), -1, false);
        assertEquals("not-isodep", last(host.events("EPassport.nfcError")).getString("code"));

        // A key holding only a CAN ends with "card-error" on this chip.
        read(chip, new JSONObject().put("can", "123456"), -1, true);
        assertEquals("card-error", last(host.events("EPassport.nfcError")).getString("code"));
    }

    @Test
    public void aLostPhotoResumesOnTheNextPresentationUntilItStopsThreeTimes() throws Exception {
        // Losing the tag at 300 fails the photo with "dg2-failed" and a resumeAt of 223; no
        // nfcDone is sent and the reader stays armed.
        read(chip, key(), 300, true);
        JSONObject err = last(host.events("EPassport.nfcError"));
        assertEquals("dg2-failed", err.getString("code"));
        assertEquals(223, err.getInt("resumeAt"));
        assertTrue(host.events("EPassport.nfcDone").isEmpty());
        assertTrue(inReaderMode());
        // The next presentation picks the photo up at 223, gives exactly one face, and reports 223
        // as dg2ResumedAt.
        read(chip, key(), -1, true);
        assertEquals(1, host.events("EPassport.nfcFace").size());
        assertEquals(223, last(host.events("EPassport.nfcDone")).getJSONObject("timings").getInt("dg2ResumedAt"));

        // Two losses in a row add up: the second reports resumeAt 446, twice 223.
        read(chip, key(), 300, true);
        read(chip, key(), 300, true);
        assertEquals(446, last(host.events("EPassport.nfcError")).getInt("resumeAt"));
        // The third stop in a row drops what was parked: the next read starts over.
        read(chip, key(), 300, true);
        assertEquals(0, last(host.events("EPassport.nfcError")).getInt("resumeAt"));
    }
}
