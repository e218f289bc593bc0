// Stand-in for ML Kit (served only as Android AARs whose native models do not run off a device): options for the japanese recognizer (Tesseract's jpn model).
package com.google.mlkit.vision.text.japanese;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public final class JapaneseTextRecognizerOptions implements TextRecognizerOptionsInterface {
    private JapaneseTextRecognizerOptions() {
    }

    /**
     * ML Kit's Builder also offers setExecutor; this one has none.
     */
    public static final class Builder {
        public JapaneseTextRecognizerOptions build() {
            return new JapaneseTextRecognizerOptions();
        }
    }

    @Override
    public String getTesseractLanguage() {
        return "jpn";
    }
}
