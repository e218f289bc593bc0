// Stand-in for CameraX (not served; the camera is a device): the process-wide provider that binds use cases to the device's
// picture camera (see PictureCamera).
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraProviderAccess;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraXConfig;
import androidx.camera.core.UseCase;
import androidx.camera.core.UseCaseGroup;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Arrays;
import java.util.List;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private static volatile CameraXConfig config;

    private ProcessCameraProvider() {
    }

    /**
     * The context is ignored and nothing is initialised; CameraX uses it to initialise the camera
     * system behind the future.
     */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public static void configureInstance(CameraXConfig cameraXConfig) {
        config = cameraXConfig;
    }

    public boolean hasCamera(CameraSelector selector) {
        return CameraProviderAccess.available(selector, config);
    }

    /**
     * The owner is ignored and the use cases start at once; CameraX opens and closes them as the
     * owner's lifecycle starts and stops.
     */
    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCaseGroup group) {
        return bind(selector, group.getUseCases());
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        return bind(selector, Arrays.asList(useCases));
    }

    public void unbindAll() {
        CameraProviderAccess.unbind();
    }

    private Camera bind(CameraSelector selector, List<UseCase> useCases) {
        if (!hasCamera(selector)) throw new IllegalArgumentException("No available camera can be found");
        return CameraProviderAccess.bind(useCases);
    }
}
