// Stand-in for CameraX (not served; the camera is a device): the default configuration.
package androidx.camera.camera2;

import androidx.camera.core.CameraXConfig;

public final class Camera2Config {
    private Camera2Config() {
    }

    public static CameraXConfig defaultConfig() {
        // Only a null limiter here; CameraX's config carries the Camera2 factories.
        return new CameraXConfig(null);
    }
}
