/*
 * Paints the HUD from a HudState that callers assign to hud. Nothing is drawn while hud is null,
 * and onDrawn fires after each painted frame with the state that was used. The reticle and
 * progress arc are drawn on every frame. A lock adds corner brackets and a text label, positioned
 * by LabelPlacement around the subject box, or by fallbacks when nothing fits.
 */
package dev.prototype.holdon.android

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import dev.prototype.holdon.core.FRect
import dev.prototype.holdon.core.HudState
import dev.prototype.holdon.core.LabelPlacement
import dev.prototype.holdon.core.LockView
import dev.prototype.holdon.core.TStatus
import kotlin.math.max
import kotlin.math.min

/**
 * Draws the HUD: reticle, commit-progress arc, subject corner brackets and a
 * readable English label with an optional PINNED header. All pixel metrics are
 * scaled by display density so it reads the same on phones and tablets.
 */
internal class OverlayView(ctx: Context) : View(ctx) {
    /**
     * Assigning this does not redraw the view by itself; the caller must also invalidate it.
     */
    var hud: HudState? = null
    var onDrawn: ((HudState) -> Unit)? = null // called after each HUD draw

    private val dp = resources.displayMetrics.density
    private val green = Color.rgb(80, 255, 140)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2f * dp; color = Color.WHITE }
    private val prog = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 4f * dp; color = green; strokeCap = Paint.Cap.ROUND }
    private val bracket = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 3f * dp; color = green; strokeCap = Paint.Cap.SQUARE }
    private val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(215, 0, 0, 0) }
    private val hintPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 20f * dp; textAlign = Paint.Align.CENTER; setShadowLayer(4f * dp, 0f, 0f, Color.BLACK) }
    private val labelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 20f * dp }

    override fun onDraw(c: Canvas) {
        val h = hud ?: return
        drawReticle(c, h)
        h.lock?.let { drawLock(c, it) }
        onDrawn?.invoke(h)
    }

    private fun drawReticle(c: Canvas, h: HudState) {
        val x = h.reticleX
        val y = h.reticleY
        val r = h.reticleR
        // ring with four ticks + centre dot
        c.drawCircle(x, y, r, ring)
        val t = 6f * dp
        c.drawLine(x - r - t, y, x - r + t, y, ring)
        c.drawLine(x + r - t, y, x + r + t, y, ring)
        c.drawLine(x, y - r - t, x, y - r + t, ring)
        c.drawLine(x, y + r - t, x, y + r + t, ring)
        c.drawCircle(x, y, 2f * dp, Paint(ring).apply { style = Paint.Style.FILL })
        if (h.progress > 0f) {
            // The arc starts at 12 o'clock (-90°) and sweeps clockwise in proportion to progress,
            // so 0.25 sweeps 90°.
            c.drawArc(RectF(x - r, y - r, x + r, y + r), -90f, 360f * h.progress, false, prog)
        }
        // The hint appears only when there is no lock, 32 dp below the ring.
        if (h.lock == null && h.hint.isNotEmpty()) {
            c.drawText(h.hint, x, y + r + 32f * dp, hintPaint)
        }
    }

    private fun drawLock(c: Canvas, l: LockView) {
        val vw = width.toFloat()
        val vh = height.toFloat()
        val margin = 8f * dp
        // subject box + four corner brackets (only while the box is visible)
        val anchor = if (!l.boxVisible) {
            null
        } else {
            val pad = 6f * dp
            val box = RectF(l.box.left - pad, l.box.top - pad, l.box.right + pad, l.box.bottom + pad)
            // Each bracket arm is 28% of the padded box's shorter side, kept between 14 and 44 dp.
            // At density 1, a 100 dp tall box gives 28 dp arms, while a 300 dp box is capped at 44
            // dp.
            val len = (min(box.width(), box.height()) * 0.28f).coerceIn(14f * dp, 44f * dp)
            corner(c, box.left, box.top, len, len)
            corner(c, box.right, box.top, -len, len)
            corner(c, box.left, box.bottom, len, -len)
            corner(c, box.right, box.bottom, -len, -len)
            // The padded box, not the raw subject box, becomes the anchor the label must avoid.
            FRect(box.left, box.top, box.right, box.bottom)
        }
        // build the label text
        val text = SpannableStringBuilder()
        if (l.pinned) {
            text.append(if (l.boxVisible) "PINNED\n" else "PINNED (not in view)\n")
            // Both spans cover only the header, because the status text is appended after they are
            // set.
            text.setSpan(ForegroundColorSpan(green), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            text.setSpan(AbsoluteSizeSpan((13f * dp).toInt()), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // Marks where the status text begins, so the grey span below leaves the header green.
        val start = text.length
        text.append(
            when (l.status) {
                TStatus.READY -> l.english ?: ""
                TStatus.PENDING -> "Translating…"
                TStatus.MODEL_MISSING -> "Translation model missing. Tap Download (Wi-Fi)."
                TStatus.FAILED -> "Translation failed" + (l.statusDetail?.let { ": $it" } ?: "")
            },
        )
        if (l.status != TStatus.READY) {
            text.setSpan(ForegroundColorSpan(Color.LTGRAY), start, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val pad = 10f * dp
        // The label is at most 62% of the view width or 280 dp, whichever is smaller. At density 1
        // in a 360 dp wide view, that gives 223.2 dp.
        val maxW = min(vw * 0.62f, 280f * dp)
        var layout = layoutFor(text, maxW - 2f * pad)
        // A StaticLayout's width is the wrap width it was given, so the box always spans the full
        // wrap width plus padding, even when the text is shorter.
        var w = layout.width + 2f * pad
        var h = layout.height + 2f * pad
        var out = anchor?.let { LabelPlacement.place(it, w, h, vw, vh, 8f * dp, margin) }
        // Overlap rescue: if no label of this width can be placed around the
        // anchor, re-wrap at the width of the wider side band (taller, but
        // narrower) and, if even that doesn't fit, clamp it below the anchor
        // inside the viewport as a last resort.
        if (anchor != null && out == null) {
            // The widest free band beside the anchor minus 16 dp, never less than 110 dp. At
            // density 1, an anchor from 40 to 300 in a 360 dp view gives max(40, 60) - 16 = 44,
            // which is raised to 110.
            val maxBand = max(max(anchor.left, vw - anchor.right) - 16f * dp, 110f * dp)
            layout = layoutFor(text, maxBand - 2f * pad)
            w = layout.width + 2f * pad
            h = layout.height + 2f * pad
            out = LabelPlacement.place(anchor, w, h, vw, vh, 8f * dp, margin)
                ?: run {
                    // The inner max keeps each clamp range valid when the label is larger than the
                    // viewport, pinning it at the top-left margin.
                    val fx = anchor.left.coerceIn(margin, max(margin, vw - margin - w))
                    val fy = (anchor.bottom + 8f * dp).coerceIn(margin, max(margin, vh - margin - h))
                    FRect(fx, fy, fx + w, fy + h)
                }
        }
        // With no visible box, the label keeps the first layout and is centred horizontally, with
        // its top at 62% of the view height.
        if (anchor == null) {
            val lx = (vw - w) / 2f
            val ly = vh * 0.62f
            out = FRect(lx, ly, lx + w, ly + h)
        }
        // Non-null here, because each anchor case assigns out above.
        val r = out!!
        c.drawRoundRect(RectF(r.left, r.top, r.right, r.bottom), 8f * dp, 8f * dp, bg)
        c.save()
        c.translate(r.left + pad, r.top + pad)
        layout.draw(c)
        c.restore()
    }

    /**
     * Width is floored at 1 px, so a tiny or negative band still yields a layout, even if a very
     * narrow one.
     */
    private fun layoutFor(t: CharSequence, w: Float): StaticLayout =
        StaticLayout.Builder.obtain(t, 0, t.length, labelPaint, max(1, w.toInt()))
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .build()

    /**
     * The signs of dx and dy set which way each arm points from the corner, so this one helper
     * draws all four brackets.
     */
    private fun corner(c: Canvas, x: Float, y: Float, dx: Float, dy: Float) {
        c.drawLine(x, y, x + dx, y, bracket)
        c.drawLine(x, y, x, y + dy, bracket)
    }
}
