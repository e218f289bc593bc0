// Stand-in for CameraX (not served; the camera is a device): the analysis use case; the bound camera hands its frames to
// the analyzer on the analyzer's executor, one at a time (a new frame only once the last is closed).
package androidx.camera.core;

import android.util.Size;

import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    final ResolutionSelector resolutionSelector;
    volatile Executor executor;
    volatile Analyzer analyzer;
    volatile ResolutionInfo resolutionInfo;

    private ImageAnalysis(ResolutionSelector selector) {
        this.resolutionSelector = selector;
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public void clearAnalyzer() {
        analyzer = null;
    }

    public ResolutionInfo getResolutionInfo() {
        return resolutionInfo;
    }

    /** The stream size the selector asks for; 640x480 without one. */
    Size wantedSize() {
        return resolutionSelector != null && resolutionSelector.getResolutionStrategy() != null
            ? resolutionSelector.getResolutionStrategy().getBoundSize() : new Size(640, 480);
    }

    public static final class Builder {
        private ResolutionSelector selector;
        private int rotation;

        public Builder setResolutionSelector(ResolutionSelector selector) {
            this.selector = selector;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        /**
         * The strategy is ignored here, unlike CameraX, which applies it.
         */
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        /**
         * The format is ignored too; CameraX delivers frames in the format set.
         */
        public Builder setOutputImageFormat(int format) {
            return this;
        }

        public ImageAnalysis build() {
            ImageAnalysis a = new ImageAnalysis(selector);
            a.targetRotation = rotation;
            return a;
        }
    }
}
