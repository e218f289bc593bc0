// Stand-in for CameraX (not served; the camera is a device): the preferred aspect ratio of a stream.
package androidx.camera.core.resolutionselector;

public final class AspectRatioStrategy {
    public static final AspectRatioStrategy RATIO_16_9_FALLBACK_AUTO_STRATEGY = new AspectRatioStrategy(16f / 9f);

    private final float ratio;

    private AspectRatioStrategy(float ratio) {
        this.ratio = ratio;
    }

    public float getRatio() {
        return ratio;
    }
}
