// Stand-in for CameraX (not served; the camera is a device): the base of Preview, ImageAnalysis and ImageCapture.
package androidx.camera.core;

public abstract class UseCase {
    int targetRotation;
}
