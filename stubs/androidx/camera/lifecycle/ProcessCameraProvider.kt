/*
 * Stand-in for the camera device and CameraX's ProcessCameraProvider (androidx.camera.lifecycle).
 * The camera is the image file named by the setting holdon.camera.image (default: the sample
 * scene stubs/camera/scene.png). While bound, the Preview shows it and the analyzer gets a frame
 * of it about every 100 ms, never while the previous frame is open, with rotation 0 and the
 * centred crop that has the ViewPort's aspect ratio. unbindAll stops both.
 */
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Rect
import androidx.camera.core.CameraSelector
import androidx.camera.core.FileImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class ProcessCameraProvider private constructor() {
    private val timer = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "camera-stand-in").apply { isDaemon = true }
    }
    private var frames: ScheduledFuture<*>? = null
    private val previews = ArrayList<Preview>()

    /**
     * The owner and selector are ignored in this stub, so frames keep coming whatever the owner's
     * lifecycle state until unbindAll, unlike CameraX, which runs bound use cases only while the
     * owner is started and picks the camera with the selector; this stub also returns nothing,
     * where CameraX returns the bound Camera.
     */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, group: UseCaseGroup) {
        val file = File(System.getProperty("holdon.camera.image", "stubs/camera/scene.png"))
        val scene = (if (file.isFile) file.inputStream().use { BitmapFactory.decodeStream(it) } else null)
            ?: throw IllegalArgumentException("camera image not readable: $file")
        val w = scene.width
        val h = scene.height
        val crop = group.viewPort?.aspectRatio?.toFloat()?.let { r ->
            if (w.toFloat() / h > r) {
                val cw = (h * r).toInt()
                Rect((w - cw) / 2, 0, (w + cw) / 2, h)
            } else {
                val ch = (w / r).toInt()
                Rect(0, (h - ch) / 2, w, (h + ch) / 2)
            }
        } ?: Rect(0, 0, w, h)
        for (uc in group.useCases) {
            if (uc is Preview) {
                previews.add(uc)
                uc.surfaceProvider?.show(scene)
            }
            if (uc is ImageAnalysis) {
                val exec = uc.executor ?: continue
                val analyzer = uc.analyzer ?: continue
                val open = AtomicBoolean(false)
                frames?.cancel(false)
                frames = timer.scheduleAtFixedRate({
                    if (open.compareAndSet(false, true)) {
                        val image = FileImage(file, w, h, System.nanoTime())
                        exec.execute {
                            analyzer.analyze(ImageProxy(image, ImageInfo(0), Rect(crop), w, h) { open.set(false) })
                        }
                    }
                }, 0, 100, TimeUnit.MILLISECONDS)
            }
        }
    }

    fun unbindAll() {
        frames?.cancel(false)
        frames = null
        previews.forEach { it.surfaceProvider?.show(null) }
        previews.clear()
    }

    companion object {
        private val instance by lazy { ProcessCameraProvider() }

        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            Futures.immediateFuture(instance)
    }
}
