/*
 * The real MainActivity under Robolectric, driven as the launcher and the job tests need: built
 * from the app's manifest, its camera permission request answered, its main looper run in step
 * with real time and its window painted, and its views found in the window as the user sees them.
 */
package dev.prototype.holdon

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import dev.prototype.holdon.android.MainActivity
import dev.prototype.holdon.android.OverlayView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

internal class AppScreen(private val grantCamera: Boolean) {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun views(v: View = activity.window.decorView): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Mode, Pin and model buttons, in the order of the bottom row. */
    val buttons get() = views().filterIsInstance<Button>()
    val overlay get() = views().filterIsInstance<OverlayView>().single()
    /** Banner, debug line and glasses mock text. */
    val texts get() = views().filterIsInstance<TextView>().filter { it !is Button }.map { it.text.toString() }

    /** Paints the window, as the display would after each looper step. */
    fun draw(): Bitmap {
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        return shot
    }

    /** Runs the main looper for ms, about 33 ms of looper time, a painted window and 33 ms of sleep at a time. */
    fun run(ms: Long) {
        val end = System.nanoTime() + ms * 1_000_000L
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(33))
            answerPermission()
            draw()
            Thread.sleep(33)
        }
    }

    /** Runs the looper as run does until done holds, failing with the screen's texts after ms. */
    fun runUntil(ms: Long, done: () -> Boolean) {
        val end = System.nanoTime() + ms * 1_000_000L
        while (!done()) {
            if (System.nanoTime() > end) throw AssertionError("not seen in $ms ms:\n" + describe())
            run(66)
        }
    }

    private var answered: Any? = null

    private fun answerPermission() {
        val request = shadowOf(activity).lastRequestedPermission
        if (request == null || request === answered) return
        answered = request
        if (grantCamera) shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val result = if (grantCamera) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    }

    fun click(name: String) = when (name) {
        "mode" -> buttons[0].performClick()
        "pin" -> buttons[1].performClick()
        "model" -> buttons[2].performClick()
        "overlay" -> overlay.performClick()
        else -> throw IllegalArgumentException("no control named $name")
    }

    /** What the screen shows, one line per text. */
    fun describe() = (texts + buttons.map { "[" + it.text.toString().replace('\n', ' ') + "]" }).joinToString("\n")
}
