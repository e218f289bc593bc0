// Stand-in for ML Kit (served only as Android AARs whose native models do not run off a device): which recognizer to make; here, which Tesseract model.
package com.google.mlkit.vision.text;

public interface TextRecognizerOptionsInterface {
    /** The Tesseract language code of Debian's tessdata that reads this script. */
    String getTesseractLanguage();
}
