/*
 * Builds test passports on disk. Pki makes self-signed CSCAs and Document Signers issued under
 * them, while face(), jpeg() and jp2() make the DG2 portrait. write() encodes the LDS files with
 * JMRTD and hashes the data groups into an SOD signed by the given Document Signer. It stores each
 * file under its bare name in a folder, for PassportChip and the tests to read. NUMBER, DOB and
 * DOE are shared, so the tests can build the BAC key that matches the written DG1.
 */
package org.jalsavex.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jj2000.j2k.encoder.Encoder;
import jj2000.j2k.util.ParameterList;

import net.sf.scuba.data.Gender;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG12File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

/** Passport chips the tests make: LDS files by JMRTD, an SOD signed by a Document Signer under a CSCA. */
final class Chips {
    /**
     * Used both for the MRZ in write() and for the BAC key in ChipRulesTest, so the two must
     * agree.
     */
    static final String NUMBER = "L898902C3", DOB = "740812", DOE = "320415";
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private Chips() {
    }

    /** A CSCA of the country and, when signer is given, a Document Signer under it. */
    static final class Pki {
        final KeyPair keys;
        final X509Certificate cert;

        Pki(String country, String cn, Pki signer) throws Exception {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            keys = g.generateKeyPair();
            X500Name subject = new X500Name("C=" + country + ",O=Utopia,CN=" + cn);
            // With a signer, the certificate is issued by the signer's subject and signed with the
            // signer's key; without one, it is self-signed.
            X500Name issuer = signer == null ? subject : new X500Name(signer.cert.getSubjectX500Principal().getName());
            PrivateKey signingKey = signer == null ? keys.getPrivate() : signer.keys.getPrivate();
            // Valid from one day before now until 3650 days after. The nanoTime serial differs
            // between certificates made in one run.
            Date from = new Date(System.currentTimeMillis() - 86_400_000L), to = new Date(System.currentTimeMillis() + 3_650L * 86_400_000L);
            JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(System.nanoTime()),
                from, to, subject, keys.getPublic());
            // Only the self-signed CSCA carries the critical basic-constraints extension marking
            // it a CA. Its path length of 0 lets it sign end certificates but no further CAs.
            if (signer == null) b.addExtension(Extension.basicConstraints, true, new BasicConstraints(0));
            cert = new JcaX509CertificateConverter().setProvider(BC).getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(signingKey)));
        }

        void writePem(File f) throws Exception {
            try (JcaPEMWriter w = new JcaPEMWriter(new java.io.FileWriter(f))) {
                w.writeObject(cert);
            }
        }
    }

    /** A small face: a circle on a plain ground, as JPEG. */
    static Bitmap face() {
        // 120 by 160, with a circle centred at (60, 70) and a dark band across the bottom 40 rows,
        // where the JPEG 2000 tests take their samples.
        Bitmap b = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(0xFF9DB4D0);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFE0B090);
        c.drawCircle(60, 70, 40, p);
        p.setColor(Color.DKGRAY);
        c.drawRect(20, 120, 100, 160, p);
        return b;
    }

    static byte[] jpeg(Bitmap b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    /** The bitmap as a JPEG 2000 file (JP2), through JJ2000's encoder: RGB, or its green as gray
     *  plus an opaque alpha component. */
    static byte[] jp2(Bitmap b, boolean grayAlpha) throws Exception {
        // Temporary PPM (P6) or PGM (P5) input, an alpha PGM that is used only in the gray case,
        // and the JP2 output file.
        File ppm = File.createTempFile("face", grayAlpha ? ".pgm" : ".ppm"), alpha = File.createTempFile("alpha", ".pgm");
        File out = File.createTempFile("face", ".jp2");
        try (FileOutputStream o = new FileOutputStream(ppm); FileOutputStream a = new FileOutputStream(alpha)) {
            String size = b.getWidth() + " " + b.getHeight() + "\n255\n";
            o.write(((grayAlpha ? "P5\n" : "P6\n") + size).getBytes("US-ASCII"));
            a.write(("P5\n" + size).getBytes("US-ASCII"));
            for (int y = 0; y < b.getHeight(); y++) {
                for (int x = 0; x < b.getWidth(); x++) {
                    int c = b.getPixel(x, y);
                    if (grayAlpha) {
                        // OutputStream.write(int) keeps the low 8 bits, so c >> 8 writes the green
                        // channel as the gray sample. The alpha plane is 255 throughout.
                        o.write(c >> 8);
                        a.write(255);
                    } else {
                        o.write(new byte[] {(byte) (c >> 16), (byte) (c >> 8), (byte) c});
                    }
                }
            }
        }
        ParameterList defaults = new ParameterList();
        // Starts from every encoder parameter that has a default in column 3 of the parameter
        // table. It then overrides the input, output, JP2 file format, a rate of 2 bits per pixel
        // and the verbosity.
        for (String[] row : Encoder.getAllParameters()) if (row[3] != null) defaults.put(row[0], row[3]);
        ParameterList pl = new ParameterList(defaults);
        // For gray with alpha, both files go in as components, gray first.
        pl.put("i", grayAlpha ? ppm.getPath() + "," + alpha.getPath() : ppm.getPath());
        pl.put("o", out.getPath());
        pl.put("file_format", "on");
        pl.put("rate", "2");
        pl.put("verbose", "off");
        Encoder e = new Encoder(pl);
        e.run();
        // A nonzero exit code means the encoder failed, and no bytes are returned.
        if (e.getExitCode() != 0) throw new IllegalStateException("jp2 encode failed");
        return Files.readAllBytes(out.toPath());
    }

    /** Writes COM, DG1, DG2, DG11, DG12 and SOD of a document to the folder. dg1Surname, when given,
     *  names the holder in a DG1 written after signing (a DG1 that does not match its SOD). */
    static File write(File dir, Pki ds, String nationality, boolean jp2Face, String dg1Surname) throws Exception {
        dir.mkdirs();
        MRZInfo mrz = new MRZInfo("P", nationality, "ERIKSSON", "ANNA MARIA", NUMBER, nationality, DOB, Gender.FEMALE, DOE, "ZE184226B");
        byte[] dg1 = new DG1File(mrz).getEncoded();
        Bitmap face = face();
        // The portrait goes into DG2 as JPEG or, with jp2Face, as JPEG 2000, and the image data
        // type is set to match.
        byte[] image = jp2Face ? jp2(face, false) : jpeg(face);
        FaceImageInfo fi = new FaceImageInfo(Gender.FEMALE, FaceImageInfo.EyeColor.BLUE, 0, FaceImageInfo.HAIR_COLOR_BLONDE, 0,
            new int[] {0, 0, 0}, new int[] {0, 0, 0}, FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24,
            0, 0, 0, new FaceImageInfo.FeaturePoint[0], face.getWidth(), face.getHeight(),
            new ByteArrayInputStream(image), image.length,
            jp2Face ? FaceImageInfo.IMAGE_DATA_TYPE_JPEG2000 : FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
        byte[] dg2 = new DG2File(Collections.singletonList(new FaceInfo(Collections.singletonList(fi)))).getEncoded();
        byte[] dg11 = new DG11File("ERIKSSON<<ANNA<MARIA", null, "123456789", "19740812", Arrays.asList("UTOPIA CITY"),
            Arrays.asList("1 MAIN STREET", "UTOPIA CITY"), null, "ENGINEER", null, null, null, null, null).getEncoded();
        byte[] dg12 = new DG12File("UTOPIA PASSPORT OFFICE", "20220415", null, null, null, null, null, null, null).getEncoded();
        // COM lists data groups 1, 2, 11 and 12, the same groups hashed below; COM itself is not
        // hashed.
        byte[] com = new COMFile("1.7", "4.0.0",
            new int[] {LDSFile.EF_DG1_TAG, LDSFile.EF_DG2_TAG, LDSFile.EF_DG11_TAG, LDSFile.EF_DG12_TAG}).getEncoded();
        Map<Integer, byte[]> hashes = new HashMap<>();
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        hashes.put(1, sha.digest(dg1));
        hashes.put(2, sha.digest(dg2));
        hashes.put(11, sha.digest(dg11));
        hashes.put(12, sha.digest(dg12));
        // The SOD holds SHA-256 hashes of the four data groups, keyed by group number, and is
        // signed with the Document Signer's key and certificate.
        byte[] sod = new SODFile("SHA-256", "SHA256withRSA", hashes, ds.keys.getPrivate(), ds.cert).getEncoded();
        // DG1 is re-encoded after the SOD is built, so its hash no longer matches the one in the
        // SOD.
        if (dg1Surname != null) {
            dg1 = new DG1File(new MRZInfo("P", nationality, dg1Surname, "ANNA MARIA", NUMBER, nationality, DOB, Gender.FEMALE, DOE,
                "ZE184226B")).getEncoded();
        }
        String[] names = {"COM", "DG1", "DG2", "DG11", "DG12", "SOD"};
        byte[][] files = {com, dg1, dg2, dg11, dg12, sod};
        // Files are written under their bare names, COM, DG1 and so on, and any existing file of
        // that name is replaced.
        for (int i = 0; i < names.length; i++) Files.write(new File(dir, names[i]).toPath(), files[i]);
        return dir;
    }
}
