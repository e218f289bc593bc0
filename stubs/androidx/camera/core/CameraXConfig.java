// Stand-in for CameraX (not served; the camera is a device): a provider configuration, which may limit the cameras used.
package androidx.camera.core;

public final class CameraXConfig {
    final CameraSelector availableCamerasLimiter;

    public CameraXConfig(CameraSelector limiter) {
        this.availableCamerasLimiter = limiter;
    }

    public static final class Builder {
        private CameraSelector limiter;

        public static Builder fromConfig(CameraXConfig config) {
            Builder b = new Builder();
            // Copies only the limiter; CameraX's fromConfig copies every option.
            b.limiter = config.availableCamerasLimiter;
            return b;
        }

        public Builder setAvailableCamerasLimiter(CameraSelector selector) {
            limiter = selector;
            return this;
        }

        public CameraXConfig build() {
            return new CameraXConfig(limiter);
        }
    }
}
