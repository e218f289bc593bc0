// Stand-in for CameraX (not served; the camera is a device): a normalized point to focus and meter at.
package androidx.camera.core;

/**
 * Carries no point size in this stub, unlike CameraX, whose MeteringPoint also answers getSize.
 */
public class MeteringPoint {
    private final float x;
    private final float y;

    MeteringPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
