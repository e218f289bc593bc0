/*
 * Checks the chip-read rules below the plugin level. The ChipFiles tests talk to a PassportChip
 * through a bare CardService opened with BAC, with no NFC shadow involved. The CSCA tests change
 * trust anchors between verifications of one SOD, and the JPEG 2000 tests decode files made by
 * Chips.
 */
package org.jalsavex.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import chip.PassportChip;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

import org.jmrtd.BACKey;
import org.jmrtd.PassportService;
import org.jmrtd.lds.SODFile;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the chip read rests on: ChipPlan's blocks, ChipFiles' resume, budget and cancel,
 *  CscaStore's chain states and Jp2Decoder. */
@RunWith(RobolectricTestRunner.class)
public class ChipRulesTest {

    @After
    public void tearDown() throws Exception {
        // Runs after every test, so trust anchors installed by one test, as in cscaChainStates,
        // are replaced before the next test starts.
        EPassportPluginTest.trust((java.security.cert.X509Certificate[]) null);
    }

    @Test
    public void planUsesExtendedBlocksOnlyWhenEveryConditionHolds() throws Exception {
        ChipPlan p = ChipPlan.of(4096, true, null, false);
        assertTrue(p.extended);
        // 4032 is (4096 - 64) & ~15. At 1100 the same rule gives 1036 & ~15 = 1024.
        assertEquals(4032, p.faceBlock);
        assertEquals(65536, p.smMaxTransceive);
        assertEquals(ChipPlan.SHORT_BLOCK, p.criticalBlock);
        // Leave 64 bytes under the ceiling and align down to 16.
        assertEquals((1100 - 64) & ~15, ChipPlan.of(1100, true, null, false).faceBlock);
        // Extended stays off below 1024, when the second argument is false, when the fourth is
        // true, or when the config flags extended length as lying. The slow-controller flag also
        // brings in the longer APDU timeout.
        assertFalse(ChipPlan.of(1023, true, null, false).extended);
        assertFalse(ChipPlan.of(4096, false, null, false).extended);
        assertFalse(ChipPlan.of(4096, true, null, true).extended);
        JSONObject cfg = new JSONObject().put("extendedLengthLies", true).put("slowController", true);
        ChipPlan quirky = ChipPlan.of(4096, true, cfg, false);
        assertFalse(quirky.extended);
        assertEquals(ChipPlan.SHORT_BLOCK, quirky.faceBlock);
        assertEquals(256, quirky.smMaxTransceive);
        assertEquals(ChipPlan.SLOW_APDU_TIMEOUT_MS, quirky.apduTimeoutMs);
    }

    /** A BAC session with the chip of the folder, straight over its APDUs. */
    private static PassportService open(File folder) throws Exception {
        PassportChip chip = new PassportChip(folder, -1);
        // A minimal CardService that hands each command's bytes to the chip and wraps any failure
        // in CardServiceException, so JMRTD sees an ordinary card error.
        CardService card = new CardService() {
            boolean open;
            @Override public void open() { open = true; }
            @Override public boolean isOpen() { return open; }
            @Override public ResponseAPDU transmit(CommandAPDU c) throws CardServiceException {
                try {
                    return new ResponseAPDU(chip.transceive(c.getBytes()));
                } catch (Exception e) {
                    throw new CardServiceException(e.getMessage());
                }
            }
            @Override public byte[] getATR() { return new byte[0]; }
            @Override public void close() { open = false; }
            @Override public boolean isConnectionLost(Exception e) { return false; }
        };
        PassportService svc = new PassportService(card, 256, 256, PassportService.DEFAULT_MAX_BLOCKSIZE, false, true);
        svc.open();
        svc.sendSelectApplet(false);
        // The BAC key uses the same document number, birth date and expiry that Chips writes into
        // the chip's DG1.
        svc.doBAC(new BACKey(Chips.NUMBER, Chips.DOB, Chips.DOE));
        return svc;
    }

    @Test
    public void chipFilesResumesAfterWhatItHasAndKeepsWhatArrivedOnCancel() throws Exception {
        File folder = Chips.write(Files.createTempDirectory("chip").toFile(), new Chips.Pki("UT", "DS", null), "UTO", false, null);
        byte[] whole = Files.readAllBytes(new File(folder, "DG2").toPath());
        PassportService svc = open(folder);
        // Reads in 223-byte blocks. Given the first 500 bytes already, the read continues from
        // there, and the result still equals the whole file.
        assertArrayEquals(whole, ChipFiles.read(svc, PassportService.EF_DG2, 223, null, null));
        byte[] have = java.util.Arrays.copyOf(whole, 500);
        assertArrayEquals(whole, ChipFiles.read(svc, PassportService.EF_DG2, 223, have, null));
        int[] calls = {0};
        try {
            // The cancel check answers true on its third call, after two blocks have arrived, so
            // Cancelled carries 2 × 223 = 446 bytes along with the file id.
            ChipFiles.read(svc, PassportService.EF_DG2, 223, null, () -> ++calls[0] > 2);
            fail("cancelled");
        } catch (ChipFiles.Cancelled c) {
            assertEquals(446, c.bytes.length);
            assertEquals(PassportService.EF_DG2, c.fid);
        }
        try {
            // Reading a file the chip lacks fails. Partial gives back the bytes already held,
            // unchanged.
            ChipFiles.read(svc, (short) 0x0105, 223, have, null);
            fail("no such file");
        } catch (ChipFiles.Partial p) {
            assertArrayEquals(have, p.bytes);
        }
    }

    @Test
    public void budgetThrowsOncePastItsDeadline() throws Exception {
        AtomicLong now = new AtomicLong(1000);
        // Started at 1000 with 3000 ms, the deadline is 4000: a check at exactly 4000 passes, and
        // one at 4001 throws with the stage name.
        ChipFiles.Budget budget = new ChipFiles.Budget(now::get, 3000);
        now.set(4000);
        budget.check("dg1");
        now.set(4001);
        try {
            budget.check("sod");
            fail("over budget");
        } catch (ChipFiles.OverBudget e) {
            assertEquals("sod", e.stage);
        }
    }

    @Test
    public void cscaChainStates() throws Exception {
        Chips.Pki csca = new Chips.Pki("UT", "CSCA", null), ds = new Chips.Pki("UT", "DS", csca);
        File folder = Chips.write(Files.createTempDirectory("chip").toFile(), ds, "UTO", false, null);
        SODFile sod = new SODFile(new ByteArrayInputStream(Files.readAllBytes(new File(folder, "SOD").toPath())));
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // BouncyCastle is removed first because insertProviderAt does nothing for a provider that
        // is already installed; this way it ends up at position 1.
        java.security.Security.removeProvider("BC");
        java.security.Security.insertProviderAt(new org.bouncycastle.jce.provider.BouncyCastleProvider(), 1);

        // With no anchors, the state is no-anchor and verifyBoolean gives null rather than false.
        EPassportPluginTest.trust();
        assertEquals("no-anchor", CscaStore.verify(ctx, sod, "UTO").state);
        assertNull(CscaStore.verifyBoolean(ctx, sod, "UTO"));
        Chips.Pki other = new Chips.Pki("UT", "Other", null), elsewhere = new Chips.Pki("ZZ", "Elsewhere", null);
        EPassportPluginTest.trust(elsewhere.cert);
        assertEquals("no-anchor", CscaStore.verify(ctx, sod, "UTO").state);
        // An anchor of the same country that did not issue the signer makes the chain untrusted,
        // with one anchor counted for the issuer, and verifyBoolean gives false. An anchor of
        // another country on its own still leaves it at no-anchor.
        EPassportPluginTest.trust(other.cert, elsewhere.cert);
        CscaStore.Result r = CscaStore.verify(ctx, sod, "UTO");
        assertEquals("untrusted", r.state);
        assertEquals(1, r.anchorsForIssuer);
        assertEquals(Boolean.FALSE, CscaStore.verifyBoolean(ctx, sod, "UTO"));
        EPassportPluginTest.trust(other.cert, csca.cert);
        assertEquals("trusted", CscaStore.verify(ctx, sod, "UTO").state);
        // The same signer does not anchor a document that claims another issuing country.
        assertEquals("no-anchor", CscaStore.verify(ctx, sod, "ZZZ").state);
    }

    @Test
    public void jp2DecoderReadsASmallJpeg2000Picture() throws Exception {
        Bitmap face = Chips.face();
        Bitmap b = Jp2Decoder.decode(Chips.jp2(face, false));
        assertEquals(120, b.getWidth());
        assertEquals(160, b.getHeight());
        int want = face.getPixel(60, 70), got = b.getPixel(60, 70);
        // Compares blue, green and red in turn, each within 16 levels, because encoding at rate 2
        // is lossy.
        for (int shift = 0; shift <= 16; shift += 8) assertEquals((want >> shift) & 255, (got >> shift) & 255, 16);
        // Gray with an alpha component: the gray is drawn, not the alpha.
        Bitmap gray = Jp2Decoder.decode(Chips.jp2(face, true));
        // Chips writes the green channel as the gray plane, so the source's green is compared with
        // the decoded gray.
        assertEquals((face.getPixel(60, 140) >> 8) & 255, gray.getPixel(60, 140) & 255, 16);
        try {
            Jp2Decoder.decode(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13});
            fail("not a JPEG 2000 file");
        } catch (Throwable expected) {
            // JJ2000 answers a file that is no JPEG 2000 with an Error.
        }
    }
}
