/*
 * The mapper from source to view coordinates, label placement and the latency summary.
 */
package dev.prototype.holdon.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GeometryTest {
    @Test
    fun viewportMapperFillsCentreTurnsAndMirrors() {
        // 400x300 source on a 300x300 view: scale 1, 50 px cropped on each side.
        val m = ViewportMapper(FRect(0f, 0f, 400f, 300f), 300f, 300f)
        assertEquals(FRect(0f, 10f, 100f, 20f), m.mapRect(FRect(50f, 10f, 150f, 20f)))
        assertTrue(m.isOnScreen(m.mapRect(FRect(340f, 0f, 360f, 10f))))
        assertFalse(m.isOnScreen(m.mapRect(FRect(360f, 0f, 400f, 10f))))
        val mirrored = ViewportMapper(FRect(0f, 0f, 400f, 300f), 300f, 300f, mirrorX = true)
        assertEquals(FRect(200f, 10f, 300f, 20f), mirrored.mapRect(FRect(50f, 10f, 150f, 20f)))
        // A 400x300 frame turned 90°: upright it is 300x400; the crop's top-left becomes its top-right.
        val turned = ViewportMapper.forImage(400, 300, 90, FRect(0f, 0f, 200f, 100f), 100f, 200f, false)
        assertEquals(FRect(0f, 0f, 100f, 200f), turned.mapRect(FRect(200f, 0f, 300f, 200f)))
    }

    @Test
    fun labelGoesBelowAboveRightOrLeftOrNowhere() {
        fun place(anchor: FRect) = LabelPlacement.place(anchor, 40f, 20f, 200f, 200f, 5f, 10f)
        assertEquals(FRect(150f, 75f, 190f, 95f), place(FRect(170f, 50f, 195f, 70f))) // slid inside
        assertEquals(FRect(50f, 125f, 90f, 145f), place(FRect(50f, 150f, 100f, 170f)))
        assertEquals(FRect(105f, 10f, 145f, 30f), place(FRect(50f, 10f, 100f, 190f)))
        assertEquals(FRect(45f, 10f, 85f, 30f), place(FRect(90f, 10f, 190f, 190f)))
        assertNull(place(FRect(10f, 10f, 190f, 190f)))
    }

    @Test
    fun latencySummaryIsEmptyUntilRecorded() {
        val meter = LatencyMeter()
        assertEquals("", meter.summary())
        meter.record("ocr", 10_000_000L)
        meter.record("hud", 1_000_000L)
        meter.record("ocr", 30_000_000L)
        assertEquals("ocr n=2 avg=20.0ms max=30.0ms | hud n=1 avg=1.0ms max=1.0ms", meter.summary())
    }
}
