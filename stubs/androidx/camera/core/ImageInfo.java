// Stand-in for CameraX (not served; the camera is a device): facts about one frame.
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();

    long getTimestamp();
}
