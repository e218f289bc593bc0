// Stand-in for CameraX (not served; the camera is a device): the preview use case; the picture camera draws no preview frames.
package androidx.camera.core;

public final class Preview extends UseCase {
    /** Receives the preview stream. */
    public interface SurfaceProvider {
    }

    SurfaceProvider surfaceProvider;

    /**
     * Only stores the provider; in CameraX the provider then receives surface requests, which this
     * stub never makes.
     */
    public void setSurfaceProvider(SurfaceProvider provider) {
        surfaceProvider = provider;
    }

    public static final class Builder {
        private int rotation;

        public Builder setTargetRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public Preview build() {
            Preview p = new Preview();
            p.targetRotation = rotation;
            return p;
        }
    }
}
