/*
 * Stand-in for CameraX's resolution selection (androidx.camera.core.resolutionselector), part of
 * the camera device stand-in: the settings are taken and kept, and the frames are the scene
 * image's own size.
 */
package androidx.camera.core.resolutionselector

import android.util.Size

class AspectRatioStrategy private constructor() {
    companion object {
        val RATIO_4_3_FALLBACK_AUTO_STRATEGY = AspectRatioStrategy()
    }
}

class ResolutionStrategy(val boundSize: Size, val fallbackRule: Int) {
    companion object {
        const val FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER = 1
    }
}

class ResolutionSelector private constructor(
    val aspectRatioStrategy: AspectRatioStrategy?,
    val resolutionStrategy: ResolutionStrategy?,
) {
    class Builder {
        private var aspect: AspectRatioStrategy? = null
        private var resolution: ResolutionStrategy? = null
        fun setAspectRatioStrategy(strategy: AspectRatioStrategy) = apply { aspect = strategy }
        fun setResolutionStrategy(strategy: ResolutionStrategy) = apply { resolution = strategy }
        fun build() = ResolutionSelector(aspect, resolution)
    }
}
