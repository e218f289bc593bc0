// Stand-in for CameraX (not served; the camera is a device): what a bound camera reports.
package androidx.camera.core;

import androidx.lifecycle.LiveData;

public interface CameraInfo {
    boolean hasFlashUnit();

    LiveData<CameraState> getCameraState();
}
