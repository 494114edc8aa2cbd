/*
 * An adapter exposes its output path as hud, a HudSink, and tags itself with an AdapterKind.
 */
package dev.prototype.holdon.glasses

/**
 * The device boundary. [isRealHardware] tells whether output goes to real
 * glasses or to a phone imitation; [banner] describes the adapter.
 */
interface GlassesAdapter {
    val kind: AdapterKind
    val banner: String
    val isRealHardware: Boolean
    val hud: HudSink
}
