/*
 * The app's start: Robolectric is its host. Not part of the test run; the README's start command
 * (the Maven profile "start") runs it. Settings, as system properties: holdon.seconds (default
 * 12), holdon.permission (grant or deny), holdon.clicks (e.g. 3:model,5:pin,8:mode; names mode,
 * pin, model, overlay), holdon.screenshot (default target/holdon.png); holdon.camera.image and
 * holdon.wifi pass through to the stand-ins.
 */
package dev.prototype.holdon

import android.graphics.Bitmap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val seconds = System.getProperty("holdon.seconds", "12").toInt()
        val clicks = System.getProperty("holdon.clicks", "").split(',').filter { it.isNotBlank() }
            .map { it.substringBefore(':').trim().toInt() to it.substringAfter(':').trim() }
        val screen = AppScreen(System.getProperty("holdon.permission", "grant") != "deny")
        for (s in 1..seconds) {
            screen.run(1000)
            clicks.filter { it.first == s }.forEach { (_, name) -> println("--- click $name"); screen.click(name) }
            println("--- ${s}s\n${screen.describe()}")
        }
        screen.run(100)
        println("--- end\n${screen.describe()}")
        val shot = screen.draw()
        val file = File(System.getProperty("holdon.screenshot", "target/holdon.png"))
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("--- screenshot $file")
        screen.activity.finish()
    }
}
