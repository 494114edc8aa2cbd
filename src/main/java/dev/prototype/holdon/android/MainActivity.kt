/*
 * Runs two interchangeable frame sources into one HoldOnEngine and draws its HUD. In camera mode,
 * CameraX preview and analysis feed FrameAnalyzer, which passes each frame to engine.onFrame. In
 * replay mode, ReplayDriver pushes synthetic blocks to both the backdrop and the engine. render()
 * pulls engine.hud() into the overlay and the mock glasses text, and is driven by frames, replay,
 * pin taps and a roughly 30 Hz ticker. The started flag and the gen counter guard asynchronous
 * callbacks: every mode switch or stop bumps gen, so camera-provider listeners and layout retries
 * queued earlier return without binding.
 */
package dev.prototype.holdon.android

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import dev.prototype.holdon.core.Fixtures
import dev.prototype.holdon.core.HoldOnEngine
import dev.prototype.holdon.core.SystemMonoClock
import dev.prototype.holdon.glasses.HudPayloadBuilder
import dev.prototype.holdon.glasses.MockGlassesAdapter
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

/**
 * Hosts the camera preview, the replay backdrop and the OCR overlay as
 * same-size sibling views. The preview and analysis use cases share the
 * PreviewView's ViewPort.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Main-looper handler shared by the ticker and ReplayDriver, so their callbacks run on the UI
     * thread alongside view updates.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var preview: PreviewView
    private lateinit var backdrop: ReplayBackdropView
    private lateinit var overlay: OverlayView
    private lateinit var banner: TextView
    private lateinit var debug: TextView
    private lateinit var btnMode: Button
    private lateinit var btnPin: Button
    private lateinit var btnModel: Button
    private lateinit var glassesMock: TextView
    private lateinit var top: LinearLayout
    private lateinit var bottom: LinearLayout

    /**
     * A single worker thread means frames are analyzed one at a time, off the main thread; it is
     * shut down in onDestroy.
     */
    private val analysisExec = Executors.newSingleThreadExecutor()
    /**
     * Null until the first publishParams; it carries the engine epoch and overlay size to the
     * analyzer, which runs on analysisExec.
     */
    private val params = AtomicReference<ViewParams?>(null)
    private lateinit var ml: MlKitTranslator
    private lateinit var translator: AppTranslator
    private lateinit var engine: HoldOnEngine
    private lateinit var analyzer: FrameAnalyzer
    private val scenario = Fixtures.demo()
    private lateinit var replay: ReplayDriver

    /**
     * glassesMock is assigned in buildUi, so this callback must not fire before onCreate has built
     * the views.
     */
    private val glasses = MockGlassesAdapter { p ->
        // Shows the text-only glasses payload on the phone.
        glassesMock.text = "MOCK GLASSES HUD (text only, on phone)\n" +
            (if (p.pinned) "[PINNED] " else "") + p.title +
            (if (p.body.isNotEmpty()) "\n" + p.body else "")
    }

    enum class Mode { CAMERA, REPLAY }

    internal var mode: Mode = Mode.CAMERA
    /**
     * Generation counter bumped by setMode and onStop; bindCamera captures it so stale provider
     * callbacks can detect that they were superseded.
     */
    var gen = 0
    private var started = false
    private var modelState = "checking model…"
    /**
     * Holds the last payload sent to the glasses; render compares against it with != so an
     * unchanged payload is not re-sent.
     */
    private var lastPayload: Any? = null
    /**
     * Throttle timestamps in System.nanoTime units, for the debug line and the logcat metrics.
     */
    private var lastLog = 0L
    private var lastMetricLog = 0L

    /**
     * Registered as a field initializer, before the activity starts, as the Activity Result API
     * requires. On grant it re-enters setMode(CAMERA), which now passes the permission check; on
     * denial it falls back to replay.
     */
    private val permission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { ok ->
        if (ok) setMode(Mode.CAMERA)
        else {
            modelState = "camera permission denied; replay mode only"
            setMode(Mode.REPLAY)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ml = MlKitTranslator()
        translator = AppTranslator(ml)
        engine = HoldOnEngine(SystemMonoClock, translator)
        analyzer = FrameAnalyzer(this, params, engine.meter, deliver = { frame ->
            engine.onFrame(frame)
            render()
        })
        buildUi()
        // Built after buildUi because viewSize and onSceneFrame read overlay and backdrop.
        replay = ReplayDriver(
            handler = handler,
            scenario = scenario,
            engine = engine,
            viewSize = { overlay.width.toFloat() to overlay.height.toFloat() },
            onSceneFrame = { blocks ->
                backdrop.blocks = blocks
                backdrop.invalidate()
            },
            onFrameDelivered = { render() },
            onPinChanged = { updateButtons() },
        )

        // The callback updates the status text and, when the model is present, tells the engine it
        // can start translating.
        ml.refreshModelState { present ->
            modelState = if (present) "model ready" else "model NOT downloaded"
            if (present) engine.onModelReady()
            updateButtons()
        }
        updateButtons()
    }

    /**
     * Converts dp to pixels, truncating; with a density of 2.625, dp(8) = 21.0 becomes 21.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun buildUi() {
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }

        // FILL_CENTER scales the preview to cover the view and crops the overflow.
        preview = PreviewView(this).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
        backdrop = ReplayBackdropView(this)
        overlay = OverlayView(this).apply {
            onDrawn = { hud -> engine.onRendered(hud) }
            setOnClickListener { togglePin() }
        }
        // Siblings stack in add order: the preview at the bottom, the replay backdrop over it, and
        // the overlay on top, where it receives taps.
        root.addView(preview, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        root.addView(backdrop, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        root.addView(overlay, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        banner = TextView(this).apply {
            setTextColor(Color.BLACK)
            setBackgroundColor(Color.rgb(255, 200, 0))
            textSize = 12f
            setPadding(dp(8), dp(4), dp(8), dp(4))
            typeface = Typeface.DEFAULT_BOLD
        }
        debug = TextView(this).apply {
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.argb(150, 0, 0, 0))
            textSize = 10f
            typeface = Typeface.MONOSPACE
            setPadding(dp(8), dp(2), dp(8), dp(2))
        }
        glassesMock = TextView(this).apply {
            setTextColor(Color.rgb(80, 255, 140))
            setBackgroundColor(Color.argb(200, 0, 20, 0))
            textSize = 11f
            setPadding(dp(8), dp(4), dp(8), dp(4))
        }
        top = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(banner)
            addView(debug)
            addView(glassesMock)
        }
        root.addView(top, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))

        btnMode = Button(this).apply { setOnClickListener {
            setMode(if (mode == Mode.CAMERA) Mode.REPLAY else Mode.CAMERA)
        } }
        btnPin = Button(this).apply { setOnClickListener { togglePin() } }
        btnModel = Button(this).apply { setOnClickListener { downloadModel() } }
        bottom = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(Color.argb(160, 0, 0, 0))
            for (b in listOf(btnMode, btnPin, btnModel)) {
                b.textSize = 11f
                // A width of 0 with weight 1 splits the row equally among the three buttons.
                addView(b, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
        }
        root.addView(bottom, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))

        setContentView(root)
        // edge-to-edge: keep controls and debug text above the nav/status bars
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, ins ->
            val b = ins.getInsets(WindowInsetsCompat.Type.systemBars())
            // Padding only the bars, not root, keeps the preview drawing under the system bars;
            // ins is returned unconsumed.
            top.setPadding(0, b.top, 0, 0)
            bottom.setPadding(0, 0, 0, b.bottom)
            ins
        }

        // Reacts only to size changes. A move with the same width and height skips the viewport
        // update.
        overlay.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or_, ob ->
            // Size changed: update the engine viewport and republish geometry.
            if (r - l != or_ - ol || b - t != ob - ot) {
                engine.setViewport((r - l).toFloat(), (b - t).toFloat())
                publishParams()
            }
        }
    }

    private fun publishParams() {
        // Reads the epoch at call time; setMode and bindCamera call it after engine.reset or
        // invalidateGeometry, so the analyzer gets the epoch read after those calls.
        params.set(ViewParams(engine.epoch, overlay.width.toFloat(), overlay.height.toFloat(), false))
    }

    private fun setMode(m: Mode) {
        // Without the camera grant, this requests it and returns; the permission callback calls
        // setMode again with the result.
        if (m == Mode.CAMERA &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            permission.launch(Manifest.permission.CAMERA)
            return
        }
        // Before onStart this returns without storing m; onStart later posts setMode(mode) with
        // the current value.
        if (!started) return
        mode = m
        // Bumping gen makes any pending bindCamera listener or layout retry abort.
        gen++
        stopSources()
        // Sources are stopped before the meter and engine are reset, so no frame from the old mode
        // lands after the reset.
        engine.meter.clear()
        engine.setViewport(overlay.width.toFloat(), overlay.height.toFloat())
        engine.reset()
        publishParams()
        if (m == Mode.CAMERA) {
            // Camera mode clears the replay glossary; replay mode installs the scenario's glossary
            // in the translator.
            translator.replayGlossary = null
            preview.visibility = View.VISIBLE
            backdrop.visibility = View.GONE
            banner.text = "${glasses.banner}  [PHONE CAMERA PREVIEW]"
            bindCamera()
        } else {
            translator.replayGlossary = scenario.glossary
            preview.visibility = View.GONE
            backdrop.visibility = View.VISIBLE
            banner.text = "REPLAY: synthetic fixtures, no camera, no OCR. ${glasses.banner}"
            replay.start()
        }
        updateButtons()
    }

    private var layoutRetry: View.OnLayoutChangeListener? = null

    /**
     * Detaches any pending ViewPort retry listener; it is called before a new one is installed and
     * by the retry itself.
     */
    internal fun clearLayoutRetry() {
        layoutRetry?.let { preview.removeOnLayoutChangeListener(it) }
        layoutRetry = null
    }

    private fun stopSources() {
        clearLayoutRetry()
        analyzer.enabled = false
        replay.stop()
        val f = ProcessCameraProvider.getInstance(this)
        // The unbind runs once the provider future completes on the main executor; stopSources
        // does not wait for it.
        f.addListener({ f.get().unbindAll() }, ContextCompat.getMainExecutor(this))
    }

    internal fun bindCamera() {
        val f = ProcessCameraProvider.getInstance(this)
        // Captures the generation at request time; the listener below compares it with gen once
        // the provider is ready.
        val g = gen
        f.addListener(Runnable {
            // Gives up if the activity stopped, the mode changed, or a newer bind was requested
            // while the provider was loading.
            if (!started || g != gen || mode != Mode.CAMERA) return@Runnable
            val provider = f.get()
            provider.unbindAll()

            val previewUc = Preview.Builder().build().also {
                it.setSurfaceProvider(preview.surfaceProvider)
            }
            // Asks for a 4:3 analysis stream near 1280x960, preferring the closest higher size and
            // then the closest lower one.
            val rs = ResolutionSelector.Builder()
                .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
                .setResolutionStrategy(
                    ResolutionStrategy(Size(1280, 960), ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER)
                )
                .build()
            val analysis = ImageAnalysis.Builder()
                .setResolutionSelector(rs)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            analysis.setAnalyzer(analysisExec, analyzer)

            val vp = preview.viewPort
            if (vp == null) {
                // No ViewPort until the PreviewView is laid out; retry on layout.
                banner.text = "Waiting for camera view layout…"
                clearLayoutRetry()
                // On a later layout: if this attempt is stale, it removes itself; once a ViewPort
                // exists, it removes itself and calls bindCamera again, which captures the current
                // gen.
                val retry = object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View, l: Int, t: Int, r: Int, b: Int,
                        ol: Int, ot: Int, or_: Int, ob: Int,
                    ) {
                        if (!started || g != gen || mode != Mode.CAMERA) {
                            clearLayoutRetry(); return
                        }
                        if (preview.viewPort != null) {
                            clearLayoutRetry(); bindCamera()
                        }
                    }
                }
                layoutRetry = retry
                preview.addOnLayoutChangeListener(retry)
                return@Runnable
            }
            // Putting both use cases under the PreviewView's ViewPort gives them the same crop, so
            // analyzed coordinates line up with what is shown.
            val group = UseCaseGroup.Builder()
                .setViewPort(vp)
                .addUseCase(previewUc)
                .addUseCase(analysis)
                .build()

            // New use cases: invalidate the old geometry and publish fresh
            // view params before binding.
            engine.invalidateGeometry()
            publishParams()
            // The binding follows this activity's lifecycle; the analyzer is enabled only after
            // the bind call.
            provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, group)
            analyzer.enabled = true
        }, ContextCompat.getMainExecutor(this))
    }

    override fun onStart() {
        super.onStart()
        // started must be true before the posted setMode runs, or its started guard would return
        // early.
        started = true
        handler.post(ticker)
        // overlay.post defers the mode setup to the view's message queue instead of running it
        // inside onStart.
        overlay.post { setMode(mode) } // wait for layout before first bind
    }

    override fun onStop() {
        started = false
        // Bumping gen, together with started=false, makes any camera listener or layout retry
        // still queued return without binding.
        gen++
        handler.removeCallbacks(ticker)
        stopSources()
        engine.reset()
        super.onStop()
    }

    override fun onDestroy() {
        // Disabling the analyzer and unbinding already happened in onStop; this releases the analyzer
        // and translator, and shutdown lets any queued analysis task finish.
        analyzer.close()
        ml.close()
        analysisExec.shutdown()
        super.onDestroy()
    }

    /**
     * Rerenders every 33 ms, about 30 Hz, so the HUD updates even without new frames; it
     * reschedules itself until onStop removes it.
     */
    private val ticker = object : Runnable {
        override fun run() {
            render()
            handler.postDelayed(this, 33)
        }
    }

    private fun togglePin() {
        engine.togglePin()
        updateButtons()
        render()
    }

    private fun downloadModel() {
        modelState = "downloading model (Wi-Fi only)…"
        updateButtons()
        ml.downloadModel { ok, msg ->
            modelState = if (ok) "model ready" else "download failed: $msg"
            if (ok) engine.onModelReady()
            updateButtons()
        }
    }

    private fun updateButtons() {
        btnMode.text = if (mode == Mode.CAMERA) "Mode: CAMERA\n(tap: replay)"
        else "Mode: REPLAY\n(tap: camera)"
        // The label reflects the current lock's pinned flag; with no lock, it shows "Pin".
        btnPin.text = if (engine.hud().lock?.pinned == true) "Unpin" else "Pin"
        btnModel.text = if (ml.modelReady) "JA→EN model ready" else "Download JA→EN\nmodel (Wi-Fi)"
    }

    private fun render() {
        val hud = engine.hud()
        overlay.hud = hud
        overlay.invalidate()
        val payload = HudPayloadBuilder.build(hud)
        // The glasses receive a payload only when it differs by equality from the last one shown.
        if (payload != lastPayload) {
            lastPayload = payload
            glasses.hud.show(payload)
        }
        val now = System.nanoTime()
        // 500,000,000 ns is 0.5 s, so the buttons and the debug text refresh at most twice a
        // second.
        if (now - lastLog > 500_000_000L) { // 2 Hz debug line
            lastLog = now
            updateButtons()
            val m = engine.meter.summary()
            debug.text = "${modelState} | ${mode.name.lowercase()} | frames " +
                "${engine.framesAccepted} drop(epoch ${engine.droppedWrongEpoch}, " +
                "order ${engine.droppedOutOfOrder}) | xlate req ${engine.translationRequests} " +
                "cacheHit ${engine.cacheHits} staleIgnored ${engine.ignoredStaleTranslations}" +
                (if (m.isNotEmpty()) "\n$m" else "")
            // The metric summary goes to logcat at most once every 5 s, and only when it is
            // non-empty.
            if (m.isNotEmpty() && now - lastMetricLog > 5_000_000_000L) {
                lastMetricLog = now
                Log.i("HoldOn", "mode=${mode.name}\n$m")
            }
        }
    }
}
