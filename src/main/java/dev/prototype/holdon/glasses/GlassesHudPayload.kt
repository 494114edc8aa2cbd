package dev.prototype.holdon.glasses

/** What goes to the glasses HUD: a title, a body and whether it is pinned. */
data class GlassesHudPayload(val title: String, val body: String, val pinned: Boolean)
