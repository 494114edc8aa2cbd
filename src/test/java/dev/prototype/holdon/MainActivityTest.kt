/*
 * One test a job, on the real MainActivity under Robolectric, with the camera stand-in playing the
 * sample scene (tesseract reads it) or the replay scenario.
 */
package dev.prototype.holdon

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Reads the integer that follows the label and a space in the debug line; for example, "frames
     * 12" gives 12. If the label is missing, the !! throws and the test fails.
     */
    private fun count(debug: String, label: String) = Regex("$label (\\d+)").find(debug)!!.groupValues[1].toInt()

    @Test
    fun deniedCameraPermissionStartsReplay() {
        // Because the camera request is denied while run answers it, the activity has only replay
        // mode to show.
        val screen = AppScreen(grantCamera = false)
        screen.run(600)
        // texts[0] is the banner and texts[1] is the debug line. Each assertion passes the text it
        // checked as its failure message.
        assertTrue(screen.texts[0], screen.texts[0].startsWith("REPLAY"))
        assertTrue(screen.texts[1], screen.texts[1].contains("camera permission denied; replay mode only"))
    }

    @Test
    fun cameraLocksOnTheCentreSign() {
        val screen = AppScreen(grantCamera = true)
        // A lock needs at least 800 ms of frames with the same text under the reticle, so this
        // waits up to 10 s of real time.
        screen.runUntil(10_000) { screen.overlay.hud?.lock != null }
        assertEquals("出口", screen.overlay.hud!!.lock!!.japanese)
        assertTrue(screen.texts[1], count(screen.texts[1], "frames") > 0)
    }

    @Test
    fun replayCountsDropsAndLabelsFromTheGlossary() {
        val screen = AppScreen(grantCamera = true)
        // The short run lets the activity start before buttons[0], the mode button, switches it to
        // replay.
        screen.run(300)
        screen.click("mode")
        // The demo sends an out-of-order frame whenever i % 20 is 7 and a wrong-epoch frame
        // whenever i % 20 is 15, at 0.7 s and 1.5 s into each loop. By then, 出口 has been held long
        // enough to lock.
        screen.runUntil(6_000) { screen.texts[2].contains("[sample glossary]") && count(screen.texts[1], "order") > 0 && count(screen.texts[1], "epoch") > 0 }
        assertTrue(screen.texts[0], screen.texts[0].startsWith("REPLAY"))
        assertTrue(screen.texts[1], count(screen.texts[1], "frames") > 0)
    }

    @Test
    fun pinAndUnpinByButtonAndOverlayTap() {
        val screen = AppScreen(grantCamera = true)
        screen.runUntil(10_000) { screen.overlay.hud?.lock != null }
        // buttons[1] toggles the pin. While the lock is pinned, its label reads Unpin.
        screen.click("pin")
        screen.run(600)
        assertTrue(screen.texts[2], screen.texts[2].contains("[PINNED] 出口"))
        assertEquals("Unpin", screen.buttons[1].text.toString())
        // Tapping the overlay toggles the pin back, just as the Pin button would.
        screen.click("overlay")
        screen.run(600)
        assertTrue(screen.texts[2], !screen.texts[2].contains("[PINNED]"))
        assertEquals("Pin", screen.buttons[1].text.toString())
    }

    @Test
    fun glassesMockFollowsTheHud() {
        val screen = AppScreen(grantCamera = true)
        // First the candidate's hint shows in the glasses text (texts[2]). After the hold, the
        // locked text and its status line show.
        screen.runUntil(10_000) { screen.texts[2].contains("Hold: 出口") }
        // This class never downloads the model, so the lock shows as still waiting for it.
        screen.runUntil(10_000) { screen.texts[2].endsWith("\n出口\nModel not downloaded") }
    }

    @Test
    fun debugLineShowsLatencyOnceFramesAreDrawn() {
        val screen = AppScreen(grantCamera = false)
        // A hud sample is recorded only on the first draw after an accepted frame, so this waits
        // for replay frames to be drawn.
        screen.runUntil(3_000) { screen.texts[1].contains("\nhud n=") }
    }
}
