// Stand-in for ML Kit (served only as Android AARs whose native models do not run off a device): options for the devanagari recognizer (Tesseract's hin model).
package com.google.mlkit.vision.text.devanagari;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public final class DevanagariTextRecognizerOptions implements TextRecognizerOptionsInterface {
    private DevanagariTextRecognizerOptions() {
    }

    /**
     * ML Kit's Builder also offers setExecutor; this one has none.
     */
    public static final class Builder {
        public DevanagariTextRecognizerOptions build() {
            return new DevanagariTextRecognizerOptions();
        }
    }

    @Override
    public String getTesseractLanguage() {
        return "hin";
    }
}
