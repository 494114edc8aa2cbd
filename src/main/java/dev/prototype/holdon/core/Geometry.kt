/*
 * Plain geometry and frame types shared by the engine, the analyzer and the replay driver, and the
 * mapper that turns source (camera or replay) coordinates into view coordinates.
 */
package dev.prototype.holdon.core

import kotlin.math.max

/** An axis-aligned rectangle in floats. */
data class FRect(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    val width get() = right - left
    val height get() = bottom - top
    val centerX get() = (left + right) / 2f
    val centerY get() = (top + bottom) / 2f
}

/** One recognized text block and its box in view coordinates. */
data class DetectedBlock(val text: String, val box: FRect)

/** The blocks of one frame, with its capture time and the epoch it was mapped for. */
data class BlockFrame(val seq: Long, val captureNs: Long, val epoch: Int, val blocks: List<DetectedBlock>)

/**
 * Maps source rects to view rects as PreviewView's FILL_CENTER shows the source: scaled to cover
 * the view, centred, overflow cropped; mirrorX flips the result horizontally.
 */
class ViewportMapper(private val src: FRect, private val vw: Float, private val vh: Float, private val mirrorX: Boolean = false) {
    private val scale = max(vw / src.width, vh / src.height)
    private val dx = (vw - src.width * scale) / 2f
    private val dy = (vh - src.height * scale) / 2f

    fun mapRect(r: FRect): FRect {
        val l = (r.left - src.left) * scale + dx
        val rt = (r.right - src.left) * scale + dx
        val t = (r.top - src.top) * scale + dy
        val b = (r.bottom - src.top) * scale + dy
        return if (mirrorX) FRect(vw - rt, t, vw - l, b) else FRect(l, t, rt, b)
    }

    fun isOnScreen(r: FRect) = r.right > 0f && r.left < vw && r.bottom > 0f && r.top < vh

    companion object {
        /**
         * OCR boxes are in the upright image (the frame turned by rotationDeg clockwise), while
         * crop is in the unrotated frame's pixels: the crop is turned the same way.
         */
        fun forImage(imgW: Int, imgH: Int, rotationDeg: Int, crop: FRect, vw: Float, vh: Float, mirrorX: Boolean): ViewportMapper {
            val w = imgW.toFloat()
            val h = imgH.toFloat()
            val src = when (((rotationDeg % 360) + 360) % 360) {
                90 -> FRect(h - crop.bottom, crop.left, h - crop.top, crop.right)
                180 -> FRect(w - crop.right, h - crop.bottom, w - crop.left, h - crop.top)
                270 -> FRect(crop.top, w - crop.right, crop.bottom, w - crop.left)
                else -> crop
            }
            return ViewportMapper(src, vw, vh, mirrorX)
        }
    }
}

/** Finds a spot for a label beside its anchor, wholly inside the view less a margin. */
object LabelPlacement {
    fun place(anchor: FRect, w: Float, h: Float, vw: Float, vh: Float, gap: Float, margin: Float): FRect? {
        val maxL = vw - margin - w
        val maxT = vh - margin - h
        if (maxL < margin || maxT < margin) return null
        val x = anchor.left.coerceIn(margin, maxL)
        val y = anchor.top.coerceIn(margin, maxT)
        val spots = listOf(
            x to anchor.bottom + gap, // below
            x to anchor.top - gap - h, // above
            anchor.right + gap to y, // right
            anchor.left - gap - w to y, // left
        )
        return spots.firstOrNull { (l, t) -> l >= margin && l <= maxL && t >= margin && t <= maxT }
            ?.let { (l, t) -> FRect(l, t, l + w, t + h) }
    }
}

/** Thread-safe latency samples by name, summarized in first-recorded order. */
class LatencyMeter {
    private class Stat(var n: Int = 0, var sum: Long = 0, var max: Long = 0)
    private val stats = LinkedHashMap<String, Stat>()

    @Synchronized fun record(name: String, ns: Long) {
        val s = stats.getOrPut(name) { Stat() }
        s.n++; s.sum += ns; if (ns > s.max) s.max = ns
    }

    @Synchronized fun clear() = stats.clear()

    /** "" when nothing is recorded; else "name n=3 avg=12.0ms max=20.0ms | ...". */
    @Synchronized fun summary(): String = stats.entries.joinToString(" | ") { (k, s) ->
        "%s n=%d avg=%.1fms max=%.1fms".format(k, s.n, s.sum / s.n / 1e6, s.max / 1e6)
    }
}
