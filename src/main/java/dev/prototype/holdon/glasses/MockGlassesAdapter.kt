/*
 * Lets the app run without glasses: isRealHardware is false, and every payload given to hud.show
 * is passed straight to the constructor's callback and nowhere else.
 */
package dev.prototype.holdon.glasses

/** Phone-only mock: forwards HUD payloads to the given callback. */
class MockGlassesAdapter(private val onPayload: (GlassesHudPayload) -> Unit) : GlassesAdapter {
    override val isRealHardware = false
    override val kind = AdapterKind.MOCK_PHONE_ONLY
    override val banner = "MOCK: phone camera + phone screen. Not Rokid glasses; boxes are not world-anchored."
    override val hud = object : HudSink {
        override fun show(payload: GlassesHudPayload) = onPayload(payload)
    }
}
