// Stand-in for CameraX (not served; the camera is a device): how a use case picks its stream size.
package androidx.camera.core.resolutionselector;

public final class ResolutionSelector {
    private final AspectRatioStrategy aspectRatioStrategy;
    private final ResolutionStrategy resolutionStrategy;

    private ResolutionSelector(AspectRatioStrategy aspect, ResolutionStrategy resolution) {
        this.aspectRatioStrategy = aspect;
        this.resolutionStrategy = resolution;
    }

    public ResolutionStrategy getResolutionStrategy() {
        return resolutionStrategy;
    }

    public static final class Builder {
        /**
         * An unset aspect ratio strategy stays null here, while CameraX's builder starts from its
         * 4:3 fallback-auto strategy.
         */
        private AspectRatioStrategy aspect;
        private ResolutionStrategy resolution;

        public Builder setAspectRatioStrategy(AspectRatioStrategy strategy) {
            aspect = strategy;
            return this;
        }

        public Builder setResolutionStrategy(ResolutionStrategy strategy) {
            resolution = strategy;
            return this;
        }

        public ResolutionSelector build() {
            return new ResolutionSelector(aspect, resolution);
        }
    }
}
