package dev.prototype.holdon.android

/** The current epoch, view size and horizontal mirroring. */
data class ViewParams(val epoch: Int, val w: Float, val h: Float, val mirrorX: Boolean)
