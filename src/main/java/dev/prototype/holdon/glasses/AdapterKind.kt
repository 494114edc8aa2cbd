/*
 * Lists the two adapter variants a GlassesAdapter reports as its kind.
 */
package dev.prototype.holdon.glasses

enum class AdapterKind {
    MOCK_PHONE_ONLY,
    ROKID_CXR_L,
}
