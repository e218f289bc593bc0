// Stand-in for CameraX (not served; the camera is a device): the preview view; it has the size the layout gives it and
// shows no frames.
package androidx.camera.view;

import android.content.Context;
import android.util.Rational;
import android.widget.FrameLayout;

import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.core.ViewPort;

public class PreviewView extends FrameLayout {
    public enum ImplementationMode { PERFORMANCE, COMPATIBLE }

    public enum ScaleType { FILL_CENTER }

    private ImplementationMode implementationMode = ImplementationMode.PERFORMANCE;
    private ScaleType scaleType = ScaleType.FILL_CENTER;
    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() { };

    public PreviewView(Context context) {
        super(context);
    }

    public void setImplementationMode(ImplementationMode mode) {
        implementationMode = mode;
    }

    public void setScaleType(ScaleType type) {
        scaleType = type;
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    /** Null until the view has a size. */
    public ViewPort getViewPort() {
        if (getWidth() <= 0 || getHeight() <= 0) return null;
        int rotation = getDisplay() != null ? getDisplay().getRotation() : 0;
        return new ViewPort.Builder(new Rational(getWidth(), getHeight()), rotation).build();
    }

    /**
     * Maps by the view's size alone; CameraX's PreviewView maps through the displayed preview's
     * crop and rotation.
     */
    public MeteringPointFactory getMeteringPointFactory() {
        return new MeteringPointFactory(getWidth(), getHeight());
    }
}
