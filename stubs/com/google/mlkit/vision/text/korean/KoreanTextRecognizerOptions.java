// Stand-in for ML Kit (served only as Android AARs whose native models do not run off a device): options for the korean recognizer (Tesseract's kor model).
package com.google.mlkit.vision.text.korean;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public final class KoreanTextRecognizerOptions implements TextRecognizerOptionsInterface {
    private KoreanTextRecognizerOptions() {
    }

    /**
     * ML Kit's Builder also offers setExecutor; this one has none.
     */
    public static final class Builder {
        public KoreanTextRecognizerOptions build() {
            return new KoreanTextRecognizerOptions();
        }
    }

    @Override
    public String getTesseractLanguage() {
        return "kor";
    }
}
