// Stand-in for ML Kit (served only as Android AARs whose native models do not run off a device): options for the chinese recognizer (Tesseract's chi_sim model).
package com.google.mlkit.vision.text.chinese;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public final class ChineseTextRecognizerOptions implements TextRecognizerOptionsInterface {
    private ChineseTextRecognizerOptions() {
    }

    /**
     * ML Kit's Builder also offers setExecutor; this one has none.
     */
    public static final class Builder {
        public ChineseTextRecognizerOptions build() {
            return new ChineseTextRecognizerOptions();
        }
    }

    @Override
    public String getTesseractLanguage() {
        return "chi_sim";
    }
}
