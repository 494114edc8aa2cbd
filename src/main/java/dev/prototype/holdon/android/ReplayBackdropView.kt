/*
 * Paints a dark background, then for each block in blocks an outlined rectangle and its text, and
 * finally a fixed footer note. The blocks field is read only when onDraw runs, so callers replace
 * the list and the view draws it on its next pass.
 */
package dev.prototype.holdon.android

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

import dev.prototype.holdon.core.DetectedBlock

/**
 * Draws the synthetic replay scene from blocks given in view coordinates,
 * shrinking each label to fit its box.
 */
class ReplayBackdropView(ctx: Context) : View(ctx) {
    var blocks: List<DetectedBlock> = emptyList()
    private val box = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2f; color = Color.rgb(90, 90, 90)
    }
    private val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(230, 230, 230) }
    private val note = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(150, 150, 150); textSize = 14f * resources.displayMetrics.density
    }

    override fun onDraw(c: Canvas) {
        c.drawColor(Color.rgb(24, 24, 28))
        for (b in blocks) {
            val r = b.box
            c.drawRect(r.left, r.top, r.right, r.bottom, box)
            // Text starts at 70% of the box height and shrinks proportionally if it is wider than
            // 92% of the box width; for example, a 40 px box gives 28 px text, and a measured
            // width of 200 against a limit of 150 scales it to 21 px.
            var ts = r.height * 0.7f
            txt.textSize = ts
            val maxW = r.width * 0.92f
            val w = txt.measureText(b.text)
            if (w > maxW) {
                ts *= maxW / w
                txt.textSize = ts
            }
            // Text starts 4% of the width in from the left, and the baseline sits 0.35 of the text
            // size below the box centre, which roughly centres the glyphs vertically.
            c.drawText(b.text, r.left + r.width * 0.04f, r.centerY + ts * 0.35f, txt)
        }
        c.drawText("SYNTHETIC REPLAY SCENE (not a camera image)", 12f, height - 12f, note)
    }
}
