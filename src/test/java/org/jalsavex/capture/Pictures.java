package org.jalsavex.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;

/** Pictures the tests make: pages on a table, passport data pages, barcodes. */
final class Pictures {
    static final String TD3_1 = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<";
    static final String TD3_2 = "L898902C36UTO7408122F1204159ZE184226B<<<<<10";

    private Pictures() {
    }

    /** A TD3 line 2 with its check digits worked out. */
    static String td3Line2(String number, String nationality, String dob, char sex, String expiry, String optional) {
        // Pads with '<' and cuts to 14, so an empty value gives fourteen fillers and longer data
        // is truncated.
        String opt = (optional + "<<<<<<<<<<<<<<").substring(0, 14);
        // Offsets: number 0-8 with its check at 9, nationality 10-12, birth date 13-18 with check
        // 19, sex 20, expiry 21-26 with check 27, optional data 28-41 and its check at 42, which
        // is '<' when that data is all filler. Each field must have exactly its length for these
        // offsets to hold.
        String head = number + Mrz.checkDigit(number) + nationality + dob + Mrz.checkDigit(dob) + sex
            + expiry + Mrz.checkDigit(expiry) + opt + (opt.replace("<", "").isEmpty() ? "<" : "" + Mrz.checkDigit(opt));
        String composite = head.substring(0, 10) + head.substring(13, 20) + head.substring(21, 43);
        return head + Mrz.checkDigit(composite);
    }

    /** A light page, turned by the angle and moved right by dx, on a dark table; corners TL, TR, BR, BL normalized into out. */
    static Bitmap pageOnTable(int w, int h, float angle, float dx, float[] out) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(0xFF3A3530);
        // Page width is half the picture and height 1.3 times that, capped at 80% of the picture
        // height: 1600x900 gives 800 by 720.
        float pw = w * 0.5f, ph = pw * 1.3f > h * 0.8f ? h * 0.8f : pw * 1.3f;
        float[] p = {-pw / 2, -ph / 2, pw / 2, -ph / 2, pw / 2, ph / 2, -pw / 2, ph / 2};
        Matrix m = new Matrix();
        m.postRotate(angle);
        // Rotating about the origin before the move makes the page turn about its own centre.
        m.postTranslate(w / 2f + dx, h / 2f);
        m.mapPoints(p);
        Path path = new Path();
        path.moveTo(p[0], p[1]);
        for (int i = 1; i < 4; i++) path.lineTo(p[i * 2], p[i * 2 + 1]);
        path.close();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFF4F1EA);
        c.drawPath(path, paint);
        paint.setColor(0xFF505050);
        for (int i = 0; i < 8; i++) {
            // Bars from 20% to 69% of the page height go through the same matrix, so they turn
            // with the page.
            float t = 0.2f + i * 0.07f;
            float[] line = {-pw * 0.35f, -ph / 2 + ph * t, pw * 0.3f, -ph / 2 + ph * t};
            m.mapPoints(line);
            paint.setStrokeWidth(h / 120f);
            c.drawLine(line[0], line[1], line[2], line[3], paint);
        }
        // Dividing x by w and y by h gives the 0-1 fractions that detectEdges' quad is compared
        // against.
        if (out != null) for (int i = 0; i < 8; i++) out[i] = p[i] / (i % 2 == 0 ? w : h);
        return b;
    }

    /** A white page with the lines of text above and the MRZ lines at the bottom, in monospace. */
    static Bitmap dataPage(String[] text, String... mrz) {
        Bitmap b = Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTypeface(Typeface.MONOSPACE);
        p.setTextSize(30);
        for (int i = 0; i < text.length; i++) c.drawText(text[i], 60, 110 + i * 70, p);
        p.setTextSize(28);
        // MRZ baselines rise in 60 px steps from the bottom: two lines sit at 780 and 840.
        for (int i = 0; i < mrz.length; i++) c.drawText(mrz[i], 60, 900 - 60 * (mrz.length - i), p);
        return b;
    }

    /** A QR code on the left and a PDF417 code on the right. */
    static Bitmap barcodes(String qr, String pdf417) throws Exception {
        Bitmap b = Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        draw(c, new MultiFormatWriter().encode(qr, BarcodeFormat.QR_CODE, 400, 400), 200, 250);
        // The QR spans x 200-600 and the PDF417 x 800-1360, so the two codes never overlap.
        draw(c, new MultiFormatWriter().encode(pdf417, BarcodeFormat.PDF_417, 560, 240), 800, 330);
        return b;
    }

    private static void draw(Canvas c, BitMatrix m, int x0, int y0) {
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                if (m.get(x, y)) c.drawRect(x0 + x, y0 + y, x0 + x + 1, y0 + y + 1, black);
            }
        }
    }

    static String save(Bitmap b, String name) throws Exception {
        File f = File.createTempFile("picture", name);
        f.deleteOnExit();
        try (FileOutputStream o = new FileOutputStream(f)) {
            // Any name not ending in .png gets JPEG at quality 92.
            b.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 92, o);
        }
        return f.getAbsolutePath();
    }
}
