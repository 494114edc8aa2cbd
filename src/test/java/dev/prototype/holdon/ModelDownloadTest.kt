/*
 * The model download job, in a test class of its own: the model stays downloaded for the rest of
 * the process, as it would on a phone.
 */
package dev.prototype.holdon

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelDownloadTest {
    @Test
    fun downloadFailsWithoutWifiThenTranslatesTheWaitingLock() {
        val screen = AppScreen(grantCamera = true)
        screen.runUntil(10_000) { screen.texts[2].endsWith("Model not downloaded") }
        System.setProperty("holdon.wifi", "false")
        try {
            screen.click("model")
            screen.runUntil(2_000) { screen.texts[1].startsWith("download failed: ") }
        } finally {
            System.clearProperty("holdon.wifi")
        }
        screen.click("model")
        screen.runUntil(2_000) { screen.texts[1].startsWith("model ready") }
        assertEquals("JA→EN model ready", screen.buttons[2].text.toString())
        assertTrue(screen.texts[2], screen.texts[2].endsWith("not translated] 出口"))
    }
}
