/*
 * Stand-in for the camera device and CameraX (androidx.camera.core): the use cases, frames and
 * view port that MainActivity and FrameAnalyzer call, with only those members. The frames come
 * from a scene image file, played by the stand-in ProcessCameraProvider.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import android.util.Rational
import androidx.camera.core.resolutionselector.ResolutionSelector
import java.io.File
import java.util.concurrent.Executor

class CameraSelector private constructor() {
    companion object {
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

open class UseCase

class Preview private constructor() : UseCase() {
    /** Receives the scene to show while bound, and null once unbound. */
    fun interface SurfaceProvider { fun show(scene: Bitmap?) }

    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) { surfaceProvider = provider }

    class Builder { fun build() = Preview() }
}

class ImageAnalysis private constructor() : UseCase() {
    interface Analyzer { fun analyze(image: ImageProxy) }

    var executor: Executor? = null
        private set
    var analyzer: Analyzer? = null
        private set

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    /** The stand-in always keeps only the latest frame: none is made while one is open. */
    class Builder {
        fun setResolutionSelector(selector: ResolutionSelector) = this
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

class ImageInfo(val rotationDegrees: Int)

/** One frame of the scene; close hands the frame back so the next one can come. */
class ImageProxy(
    val image: Image?,
    val imageInfo: ImageInfo,
    val cropRect: Rect,
    val width: Int,
    val height: Int,
    private val onClose: () -> Unit,
) {
    fun close() = onClose()
}

/** A frame that is an image file, which the OCR stand-in reads. */
class FileImage(val file: File, private val w: Int, private val h: Int, private val timestampNs: Long) : Image() {
    override fun getFormat() = ImageFormat.UNKNOWN
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = timestampNs
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Plane> = emptyArray()
    override fun close() {}
}

class ViewPort(val aspectRatio: Rational)

class UseCaseGroup private constructor(val viewPort: ViewPort?, val useCases: List<UseCase>) {
    class Builder {
        private var viewPort: ViewPort? = null
        private val useCases = ArrayList<UseCase>()
        fun setViewPort(viewPort: ViewPort) = apply { this.viewPort = viewPort }
        fun addUseCase(useCase: UseCase) = apply { useCases.add(useCase) }
        fun build() = UseCaseGroup(viewPort, useCases.toList())
    }
}
