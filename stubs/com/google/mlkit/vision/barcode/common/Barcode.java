// Stand-in for ML Kit (served only as Android AARs whose native models do not run off a device): one decoded barcode.
package com.google.mlkit.vision.barcode.common;

import android.graphics.Rect;

public class Barcode {
    public static final int FORMAT_UNKNOWN = -1;
    public static final int FORMAT_ALL_FORMATS = 0;
    public static final int FORMAT_CODE_128 = 1;
    public static final int FORMAT_CODE_39 = 2;
    public static final int FORMAT_CODE_93 = 4;
    public static final int FORMAT_CODABAR = 8;
    public static final int FORMAT_DATA_MATRIX = 16;
    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_EAN_8 = 64;
    public static final int FORMAT_ITF = 128;
    public static final int FORMAT_QR_CODE = 256;
    public static final int FORMAT_UPC_A = 512;
    public static final int FORMAT_UPC_E = 1024;
    public static final int FORMAT_PDF417 = 2048;
    public static final int FORMAT_AZTEC = 4096;

    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_TEXT = 7;
    public static final int TYPE_URL = 8;

    private final int format;
    private final String rawValue;
    private final byte[] rawBytes;
    private final Rect box;

    public Barcode(int format, String rawValue, byte[] rawBytes, Rect box) {
        this.format = format;
        this.rawValue = rawValue;
        this.rawBytes = rawBytes;
        this.box = box;
    }

    public int getFormat() {
        return format;
    }

    public String getRawValue() {
        return rawValue;
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }

    public Rect getBoundingBox() {
        return box;
    }

    /** A URL when the value is a web address, else text. */
    public int getValueType() {
        // Only URL, TEXT or UNKNOWN come out, whereas ML Kit also sorts values into types such as
        // email, phone, Wi-Fi or contact info.
        if (rawValue == null) return TYPE_UNKNOWN;
        String v = rawValue.toLowerCase();
        return v.startsWith("http://") || v.startsWith("https://") ? TYPE_URL : TYPE_TEXT;
    }
}
