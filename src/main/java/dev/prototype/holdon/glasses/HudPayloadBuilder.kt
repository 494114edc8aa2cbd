/*
 * Maps a HudState to a GlassesHudPayload, using the hint when nothing is locked, and otherwise the
 * lock's Japanese text with a status-dependent body.
 */
package dev.prototype.holdon.glasses

import dev.prototype.holdon.core.HudState
import dev.prototype.holdon.core.LockView
import dev.prototype.holdon.core.TStatus

object HudPayloadBuilder {
    fun build(h: HudState): GlassesHudPayload {
        // With no lock, an empty hint gets a default title, and the payload has an empty body and
        // is unpinned.
        val l = h.lock ?: return GlassesHudPayload(h.hint.ifEmpty { "Hold on text" }, "", false)
        val body = when (l.status) {
            TStatus.READY -> l.english ?: ""
            TStatus.PENDING -> "Translating…"
            TStatus.MODEL_MISSING -> "Model not downloaded"
            TStatus.FAILED -> "Translation failed"
        }
        return GlassesHudPayload(title = l.japanese, body = body, pinned = l.pinned)
    }
}
