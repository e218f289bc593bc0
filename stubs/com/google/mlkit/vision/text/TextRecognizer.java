// Stand-in for ML Kit (served only as Android AARs whose native models do not run off a device): a text recognizer; process answers with a Task.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;

public interface TextRecognizer extends Closeable {
    /**
     * ML Kit's also takes an MlImage.
     */
    Task<Text> process(InputImage image);

    @Override
    void close();
}
