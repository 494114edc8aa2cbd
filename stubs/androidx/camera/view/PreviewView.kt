/*
 * Stand-in for CameraX's PreviewView (androidx.camera.view), part of the camera device stand-in:
 * it shows the scene that a bound Preview hands its surfaceProvider, FILL_CENTER, and has a
 * ViewPort with its own aspect ratio once it is laid out.
 */
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.util.Rational
import android.view.View
import androidx.camera.core.Preview
import androidx.camera.core.ViewPort
import kotlin.math.max

class PreviewView(ctx: Context) : View(ctx) {
    enum class ImplementationMode { COMPATIBLE }
    enum class ScaleType { FILL_CENTER }

    var implementationMode = ImplementationMode.COMPATIBLE
    var scaleType = ScaleType.FILL_CENTER
    private var scene: Bitmap? = null

    val surfaceProvider = Preview.SurfaceProvider { bitmap ->
        post { scene = bitmap; invalidate() }
    }

    val viewPort: ViewPort?
        get() = if (width > 0 && height > 0) ViewPort(Rational(width, height)) else null

    override fun onDraw(c: Canvas) {
        val b = scene ?: return
        val s = max(width.toFloat() / b.width, height.toFloat() / b.height)
        val dx = (width - b.width * s) / 2f
        val dy = (height - b.height * s) / 2f
        c.drawBitmap(b, null, RectF(dx, dy, dx + b.width * s, dy + b.height * s), null)
    }
}
