// Stand-in for the NFC passport chip (a device): an eMRTD applet over the LDS files it is given
// (COM, DG1, DG2, DG11, DG12, SOD), answering APDUs as IsoDep hands them on. Access is by BAC with
// the key taken from its own DG1: GET CHALLENGE and MUTUAL AUTHENTICATE (a wrong key is refused
// with 6300), then SELECT and READ BINARY under 3DES secure messaging. It has no EF.CardAccess, so
// PACE is not attempted. It can lose contact once N bytes of DG2 have been read.
package chip;

import android.nfc.TagLostException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jmrtd.PassportService;
import org.jmrtd.Util;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.MRZInfo;

public final class PassportChip {
    private static final byte[] APPLET = {(byte) 0xA0, 0, 0, 2, 0x47, 0x10, 0x01};
    private static final String[] NAMES = {"COM", "DG1", "DG2", "DG11", "DG12", "SOD"};
    private static final short[] FIDS = {PassportService.EF_COM, PassportService.EF_DG1, PassportService.EF_DG2,
        PassportService.EF_DG11, PassportService.EF_DG12, PassportService.EF_SOD};
    private static final int SW_OK = 0x9000, SW_NOT_FOUND = 0x6A82, SW_DENIED = 0x6982,
        SW_AUTH_FAILED = 0x6300, SW_WRONG_PARAMS = 0x6B00, SW_INS = 0x6D00, SW_SM = 0x6988;
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static volatile PassportChip presented;

    private final Map<Short, byte[]> files = new HashMap<>();
    private final SecretKey kEnc, kMac;
    private final int loseAfter;
    private final SecureRandom random = new SecureRandom();
    private byte[] challenge;
    private SecretKey sEnc, sMac;
    private long ssc;
    private short selected = -1;
    private int dg2Read;
    private boolean lost;

    /** The files of a folder; loseAfter < 0 never loses contact. */
    public PassportChip(File folder, int loseAfter) throws IOException, GeneralSecurityException {
        for (int i = 0; i < NAMES.length; i++) {
            File f = new File(folder, NAMES[i]);
            if (f.exists()) files.put(FIDS[i], Files.readAllBytes(f.toPath()));
        }
        MRZInfo mrz = new DG1File(new ByteArrayInputStream(files.get(PassportService.EF_DG1))).getMRZInfo();
        byte[] seed = Util.computeKeySeed(mrz.getDocumentNumber(), mrz.getDateOfBirth(), mrz.getDateOfExpiry(), "SHA-1", true);
        kEnc = Util.deriveKey(seed, Util.ENC_MODE);
        kMac = Util.deriveKey(seed, Util.MAC_MODE);
        this.loseAfter = loseAfter;
    }

    /** The chip now held to the reader. */
    public static void present(PassportChip chip) {
        presented = chip;
    }

    public static PassportChip presented() {
        return presented;
    }

    public synchronized byte[] transceive(byte[] apdu) throws IOException {
        if (lost) throw new TagLostException("Tag was lost.");
        try {
            if ((apdu[0] & 0x0C) == 0x0C) return unwrapAndRun(apdu);
            return run(apdu, false);
        } catch (GeneralSecurityException e) {
            return sw(SW_SM);
        }
    }

    /** One plain command; secured says it came under secure messaging. */
    private byte[] run(byte[] apdu, boolean secured) throws IOException, GeneralSecurityException {
        int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        // Le is taken only as a single byte here, so extended-length APDUs, which ISO 7816-4 also
        // defines, are misread.
        int le = apdu.length == 5 ? (apdu[4] & 0xFF) : apdu.length > 5 + data.length ? apdu[5 + data.length] & 0xFF : 0;
        switch (ins) {
            case 0xA4:
                if (p1 == 0x04) return sw(Arrays.equals(data, APPLET) ? SW_OK : SW_NOT_FOUND);
                if (data.length == 0 || (data[0] == 0x3F && data[1] == 0x00)) return sw(SW_OK);
                short fid = (short) (((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
                if (!files.containsKey(fid)) return sw(SW_NOT_FOUND);
                if (!secured) return sw(SW_DENIED);
                selected = fid;
                return sw(SW_OK);
            case 0x84:
                challenge = new byte[8];
                random.nextBytes(challenge);
                return concat(challenge, sw(SW_OK));
            case 0x82:
                return mutualAuthenticate(data);
            case 0xB0:
                if (!secured || selected < 0) return sw(SW_DENIED);
                // Reads by short file identifier (P1 bit 8 set) are refused with 6B00 here, while
                // ISO 7816-4 lets READ BINARY name the file through P1 without a prior SELECT.
                if ((p1 & 0x80) != 0) return sw(SW_WRONG_PARAMS);
                byte[] file = files.get(selected);
                // A read that runs past the end of the file returns the shorter data with 9000
                // here, though ISO 7816-4 also defines the warning 6282 for that case.
                int offset = (p1 << 8) | p2, n = Math.min(le == 0 ? 256 : le, Math.max(0, file.length - offset));
                if (offset > file.length) return sw(SW_WRONG_PARAMS);
                if (selected == PassportService.EF_DG2 && loseAfter >= 0 && dg2Read + n > loseAfter) {
                    lost = true;
                    throw new TagLostException("Tag was lost.");
                }
                if (selected == PassportService.EF_DG2) dg2Read += n;
                return concat(Arrays.copyOfRange(file, offset, offset + n), sw(SW_OK));
            default:
                return sw(SW_INS);
        }
    }

    /** BAC: checks the terminal's MAC and challenge, answers with the chip's half, starts SM. */
    private byte[] mutualAuthenticate(byte[] data) throws GeneralSecurityException {
        if (challenge == null || data.length != 40) return sw(SW_AUTH_FAILED);
        byte[] eIfd = Arrays.copyOf(data, 32);
        if (!Arrays.equals(mac(kMac, Util.pad(eIfd, 8)), Arrays.copyOfRange(data, 32, 40))) return sw(SW_AUTH_FAILED);
        byte[] s = cipher(Cipher.DECRYPT_MODE, kEnc, eIfd);
        if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), challenge)) return sw(SW_AUTH_FAILED);
        byte[] rndIfd = Arrays.copyOf(s, 8), kIfd = Arrays.copyOfRange(s, 16, 32), kIc = new byte[16];
        random.nextBytes(kIc);
        byte[] eIc = cipher(Cipher.ENCRYPT_MODE, kEnc, concat(challenge, rndIfd, kIc));
        byte[] seed = new byte[16];
        for (int i = 0; i < 16; i++) seed[i] = (byte) (kIfd[i] ^ kIc[i]);
        sEnc = Util.deriveKey(seed, Util.ENC_MODE);
        sMac = Util.deriveKey(seed, Util.MAC_MODE);
        ssc = 0;
        for (int i = 4; i < 8; i++) ssc = (ssc << 8) | (challenge[i] & 0xFF);
        for (int i = 4; i < 8; i++) ssc = (ssc << 8) | (rndIfd[i] & 0xFF);
        challenge = null;
        return concat(eIc, mac(kMac, Util.pad(eIc, 8)), sw(SW_OK));
    }

    /** Checks and opens a secure-messaging command, runs it, and seals the answer. */
    private byte[] unwrapAndRun(byte[] apdu) throws IOException, GeneralSecurityException {
        if (sMac == null) return sw(SW_SM);
        int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
        byte[] body = Arrays.copyOfRange(apdu, 5, 5 + lc);
        byte[] do87 = null, do97 = null, do8e = null;
        for (int i = 0; i < body.length; ) {
            int tag = body[i] & 0xFF, len = body[i + 1] & 0xFF, head = 2;
            if (len == 0x81) { len = body[i + 2] & 0xFF; head = 3; }
            byte[] whole = Arrays.copyOfRange(body, i, i + head + len);
            if (tag == 0x87) do87 = whole;
            else if (tag == 0x97) do97 = whole;
            else if (tag == 0x8E) do8e = Arrays.copyOfRange(whole, head, whole.length);
            i += head + len;
        }
        ssc++;
        byte[] header = Util.pad(new byte[] {apdu[0], apdu[1], apdu[2], apdu[3]}, 8);
        byte[] macInput = concat(counter(), header, do87 == null ? new byte[0] : do87, do97 == null ? new byte[0] : do97);
        if (do8e == null || !Arrays.equals(mac(sMac, Util.pad(macInput, 8)), do8e)) {
            sMac = null;
            return sw(SW_SM);
        }
        byte[] plainData = new byte[0];
        if (do87 != null) {
            int head = (do87[1] & 0xFF) == 0x81 ? 3 : 2;
            plainData = Util.unpad(cipher(Cipher.DECRYPT_MODE, sEnc, Arrays.copyOfRange(do87, head + 1, do87.length)));
        }
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        plain.write(new byte[] {0, apdu[1], apdu[2], apdu[3]});
        if (plainData.length > 0) {
            plain.write(plainData.length);
            plain.write(plainData);
        }
        if (do97 != null) plain.write(do97[2]);
        byte[] answer = run(plain.toByteArray(), true);
        byte[] data = Arrays.copyOf(answer, answer.length - 2);
        byte[] status = Arrays.copyOfRange(answer, answer.length - 2, answer.length);
        ssc++;
        byte[] out87 = new byte[0];
        if (data.length > 0) {
            byte[] enc = cipher(Cipher.ENCRYPT_MODE, sEnc, Util.pad(data, 8));
            int len = enc.length + 1;
            out87 = concat(len > 127 ? new byte[] {(byte) 0x87, (byte) 0x81, (byte) len} : new byte[] {(byte) 0x87, (byte) len},
                new byte[] {1}, enc);
        }
        byte[] out99 = concat(new byte[] {(byte) 0x99, 2}, status);
        byte[] mac = mac(sMac, Util.pad(concat(counter(), out87, out99), 8));
        return concat(out87, out99, new byte[] {(byte) 0x8E, 8}, mac, status);
    }

    private byte[] counter() {
        byte[] c = new byte[8];
        for (int i = 0; i < 8; i++) c[i] = (byte) (ssc >>> (56 - 8 * i));
        return c;
    }

    private static byte[] mac(SecretKey key, byte[] paddedData) throws GeneralSecurityException {
        Mac m = Mac.getInstance("ISO9797Alg3Mac", BC);
        m.init(key);
        return m.doFinal(paddedData);
    }

    private static byte[] cipher(int mode, SecretKey key, byte[] data) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("DESede/CBC/NoPadding", BC);
        c.init(mode, key, new IvParameterSpec(new byte[8]));
        return c.doFinal(data);
    }

    private static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }
}
