/*
 * A single-method sink; implementations decide where each payload is displayed.
 */
package dev.prototype.holdon.glasses

/** Where HUD output is sent. */
interface HudSink {
    fun show(payload: GlassesHudPayload)
}
