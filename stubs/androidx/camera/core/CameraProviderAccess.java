// Stand-in for CameraX (not served; the camera is a device): the provider's way into the package-private parts of the
// picture camera.
package androidx.camera.core;

import java.util.List;

public final class CameraProviderAccess {
    private CameraProviderAccess() {
    }

    /** A back camera is on the device and the configuration does not limit the provider to the front. */
    public static boolean available(CameraSelector selector, CameraXConfig config) {
        CameraSelector limiter = config == null ? null : config.availableCamerasLimiter;
        return PictureCamera.device() != null && selector.lensFacing == CameraSelector.LENS_FACING_BACK
            && (limiter == null || limiter.lensFacing == CameraSelector.LENS_FACING_BACK);
    }

    public static Camera bind(List<UseCase> useCases) {
        PictureCamera camera = PictureCamera.device();
        // Binding here first drops every use case bound before; CameraX's bindToLifecycle adds to
        // those already bound.
        camera.unbind();
        camera.bind(useCases);
        return camera;
    }

    public static void unbind() {
        PictureCamera camera = PictureCamera.device();
        if (camera != null) camera.unbind();
    }
}
