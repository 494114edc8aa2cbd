/*
 * Merges the scenario's frames and actions into one time-sorted list and replays it against
 * elapsed wall-clock time through handler posts. Each pump delivers every event that is now due,
 * mapping frame boxes from source to view coordinates, then schedules the next pump. After the
 * last event, it schedules a restart at the scenario's duration. stop removes both pending
 * runnables.
 */
package dev.prototype.holdon.android

import android.os.Handler

import dev.prototype.holdon.core.BlockFrame
import dev.prototype.holdon.core.DetectedBlock
import dev.prototype.holdon.core.FRect
import dev.prototype.holdon.core.FrameKind
import dev.prototype.holdon.core.HoldOnEngine
import dev.prototype.holdon.core.ReplayAction
import dev.prototype.holdon.core.ReplayActionType
import dev.prototype.holdon.core.ReplayFrame
import dev.prototype.holdon.core.ReplayScenario
import dev.prototype.holdon.core.ViewportMapper

/**
 * Drives the replay clock: delivers frames through engine.onFrame()
 * and toggles pin at scripted times, looping until stopped.
 */
class ReplayDriver(
    private val handler: Handler,
    private val scenario: ReplayScenario,
    private val engine: HoldOnEngine,
    private val viewSize: () -> Pair<Float, Float>,   // output view size
    private val onSceneFrame: (List<DetectedBlock>) -> Unit,
    private val onFrameDelivered: () -> Unit,
    private val onPinChanged: () -> Unit,
) {
    sealed interface Ev { val t: Long }
    private class FrameEvent(val f: ReplayFrame) : Ev { override val t: Long get() = f.tMs }
    private class ActionEvent(val a: ReplayAction) : Ev { override val t: Long get() = a.tMs }

    private val events: List<Ev> = run {
        // Frames are listed before actions and sortedBy is stable, so a frame and an action with
        // the same tMs are handled frame first.
        val all = scenario.frames.map { FrameEvent(it) } + scenario.actions.map { ActionEvent(it) }
        all.sortedBy { it.t }
    }

    private var idx = 0
    private var startNs = 0L
    /**
     * Incremented for every delivered frame of any kind, so sequence numbers keep rising across
     * loops.
     */
    private var seq = 1_000_000L
    private var running = false

    fun start() {
        if (running) return
        running = true
        idx = 0; startNs = System.nanoTime()
        engine.invalidateGeometry()
        pump()
    }

    fun stop() {
        running = false
        handler.removeCallbacks(loop)
        handler.removeCallbacks(step)
    }

    private val step = Runnable { pump() }
    /**
     * A restart resets the index, clock and engine geometry in the same way as start, but only
     * while the driver is still running.
     */
    private val loop = Runnable { if (running) { idx = 0; startNs = System.nanoTime(); engine.invalidateGeometry(); pump() } }

    private fun pump() {
        if (!running) return
        val nowMs = (System.nanoTime() - startNs) / 1_000_000L
        val (vw, vh) = viewSize()
        // Rebuilt on every pump from the current view size, so a resize applies from the next
        // batch of frames.
        val mapper = ViewportMapper(FRect(0f, 0f, scenario.srcW, scenario.srcH), vw, vh)
        while (idx < events.size && events[idx].t <= nowMs) {
            val e = events[idx++]
            when (e) {
                is FrameEvent -> {
                    val f = e.f
                    val nowNs = System.nanoTime()
                    val boxes = f.blocks.map { DetectedBlock(it.text, mapper.mapRect(it.box)) }
                    // OUT_OF_ORDER frames are backdated by 800 ms, and WRONG_EPOCH frames carry an
                    // epoch one below the engine's.
                    val (captureNs, epoch) = when (f.kind) {
                        FrameKind.NORMAL -> nowNs to engine.epoch
                        FrameKind.OUT_OF_ORDER -> (nowNs - 800_000_000L) to engine.epoch
                        FrameKind.WRONG_EPOCH -> nowNs to (engine.epoch - 1)
                    }
                    // Only NORMAL frames update the visible scene, but the engine receives every
                    // kind.
                    if (f.kind == FrameKind.NORMAL) onSceneFrame(boxes)
                    engine.onFrame(BlockFrame(seq++, captureNs, epoch, boxes))
                    onFrameDelivered()
                }
                is ActionEvent -> {
                    // Toggle through the engine only when its pin state differs from the scripted one.
                    val isPin = e.a.type == ReplayActionType.PIN
                    val pinned = engine.hud().lock?.pinned == true
                    if (isPin != pinned) engine.togglePin()
                    onPinChanged()
                }
            }
        }
        if (idx >= events.size) {
            // For example, with a duration of 10000 ms and now at 9400 ms, the loop runs in 600
            // ms; if overdue, it runs at once.
            handler.postDelayed(loop, (scenario.durationMs - nowMs).coerceAtLeast(0))
        } else {
            // All due events were consumed above, so the delay is the gap to the next one; for
            // example, next at 250 ms and now at 240 ms gives 10 ms.
            handler.postDelayed(step, (events[idx].t - nowMs).coerceAtLeast(1))
        }
    }
}
