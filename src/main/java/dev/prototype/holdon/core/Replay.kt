/*
 * The replay scenario types and the synthetic demo that replay mode plays: three Japanese signs on
 * a strip that pans past the source centre, where the reticle sits, with a frame every 100 ms, a
 * few out-of-order and wrong-epoch frames, and a scripted pin and unpin.
 */
package dev.prototype.holdon.core

import kotlin.math.sin

enum class FrameKind { NORMAL, OUT_OF_ORDER, WRONG_EPOCH }

enum class ReplayActionType { PIN, UNPIN }

/** One scripted frame at tMs; its boxes are in source pixels. */
data class ReplayFrame(val tMs: Long, val kind: FrameKind, val blocks: List<DetectedBlock>)

data class ReplayAction(val tMs: Long, val type: ReplayActionType)

/** Frames and actions of one loop, the source size and the glossary that stands in for the model. */
data class ReplayScenario(
    val frames: List<ReplayFrame>,
    val actions: List<ReplayAction>,
    val srcW: Float,
    val srcH: Float,
    val durationMs: Long,
    val glossary: Map<String, String>,
)

object Fixtures {
    /**
     * A 1280 x 960 source panning along a strip of signs: 出口 rests at the centre until 3 s,
     * 東京駅 from 4.5 s to 7.5 s and 切符売り場 from 9 s on. The first lock is pinned at 2 s and
     * unpinned at 6 s, after 出口 has left the view. 切符売り場 has no glossary entry.
     */
    fun demo(): ReplayScenario {
        val w = 1280f
        val h = 960f
        // Sign text, its centre on the strip and its width; 1600 px apart.
        val signs = listOf(Triple("出口", 640f, 300f), Triple("東京駅", 2240f, 400f), Triple("切符売り場", 3840f, 600f))
        val frames = (0 until 120).map { i ->
            val t = i * 100L
            val pan = when {
                t < 3000 -> 0f
                t < 4500 -> (t - 3000) / 1500f * 1600f
                t < 7500 -> 1600f
                t < 9000 -> 1600f + (t - 7500) / 1500f * 1600f
                else -> 3200f
            }
            val bob = 12f * sin(t / 700f)
            val blocks = signs.map { (text, x, sw) ->
                DetectedBlock(text, FRect(x - pan - sw / 2f, h / 2f - 70f + bob, x - pan + sw / 2f, h / 2f + 70f + bob))
            }.filter { it.box.right > 0f && it.box.left < w }
            val kind = when (i % 20) {
                7 -> FrameKind.OUT_OF_ORDER
                15 -> FrameKind.WRONG_EPOCH
                else -> FrameKind.NORMAL
            }
            ReplayFrame(t, kind, blocks)
        }
        val actions = listOf(ReplayAction(2000, ReplayActionType.PIN), ReplayAction(6000, ReplayActionType.UNPIN))
        return ReplayScenario(frames, actions, w, h, 12_000, mapOf("出口" to "Exit", "東京駅" to "Tokyo Station"))
    }
}
