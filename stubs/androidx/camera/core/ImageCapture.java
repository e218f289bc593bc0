// Stand-in for CameraX (not served; the camera is a device): the still use case; takePicture hands the bound camera's JPEG
// still to the callback on the given executor.
package androidx.camera.core;

import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;
    public static final int ERROR_CAMERA_CLOSED = 3;
    public static final int ERROR_CAPTURE_FAILED = 2;

    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) {
            image.close();
        }

        public void onError(ImageCaptureException exception) {
        }
    }

    final int jpegQuality;
    volatile PictureCamera camera;

    private ImageCapture(int jpegQuality) {
        this.jpegQuality = jpegQuality;
    }

    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        executor.execute(() -> {
            PictureCamera c = camera;
            if (c == null) {
                callback.onError(new ImageCaptureException(ERROR_CAMERA_CLOSED, "not bound", null));
                return;
            }
            ImageProxy still;
            try {
                still = c.still(jpegQuality);
            } catch (Exception e) {
                callback.onError(new ImageCaptureException(ERROR_CAPTURE_FAILED, e.getMessage(), e));
                return;
            }
            callback.onCaptureSuccess(still);
        });
    }

    public static final class Builder {
        private int rotation;
        private int quality = 95;

        /**
         * The mode is ignored here, unlike CameraX, which tunes capture to it.
         */
        public Builder setCaptureMode(int mode) {
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public Builder setJpegQuality(int quality) {
            this.quality = quality;
            return this;
        }

        /**
         * The selector is ignored too; CameraX picks the still's size from it.
         */
        public Builder setResolutionSelector(ResolutionSelector selector) {
            return this;
        }

        public ImageCapture build() {
            ImageCapture c = new ImageCapture(quality);
            c.targetRotation = rotation;
            return c;
        }
    }
}
