// Stand-in for CameraX (not served; the camera is a device): the state of a camera and its error, if any.
package androidx.camera.core;

public final class CameraState {
    public static final int ERROR_MAX_CAMERAS_IN_USE = 1;
    public static final int ERROR_CAMERA_IN_USE = 2;
    public static final int ERROR_OTHER_RECOVERABLE_ERROR = 3;
    public static final int ERROR_STREAM_CONFIG = 4;
    public static final int ERROR_CAMERA_DISABLED = 5;
    public static final int ERROR_CAMERA_FATAL_ERROR = 6;
    public static final int ERROR_DO_NOT_DISTURB_MODE_ENABLED = 7;

    public enum Type { PENDING_OPEN, OPENING, OPEN, CLOSING, CLOSED }

    public enum ErrorType { RECOVERABLE, CRITICAL }

    public static final class StateError {
        private final int code;

        private StateError(int code) {
            this.code = code;
        }

        public static StateError create(int code) {
            return new StateError(code);
        }

        public int getCode() {
            return code;
        }

        /** The first three codes clear by themselves; the others need the app to act. */
        public ErrorType getType() {
            return code <= ERROR_OTHER_RECOVERABLE_ERROR ? ErrorType.RECOVERABLE : ErrorType.CRITICAL;
        }
    }

    private final Type type;
    private final StateError error;

    private CameraState(Type type, StateError error) {
        this.type = type;
        this.error = error;
    }

    public static CameraState create(Type type, StateError error) {
        return new CameraState(type, error);
    }

    public Type getType() {
        return type;
    }

    public StateError getError() {
        return error;
    }
}
