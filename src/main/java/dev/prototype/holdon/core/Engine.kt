/*
 * The hold-to-lock engine. Frames of detected blocks come in with an epoch and a capture time;
 * frames of an older geometry or older than the last accepted one are dropped and counted. Text
 * held under the reticle for HOLD_NS becomes a lock, which follows its text from frame to frame
 * and asks the translator for its English, caching answers and ignoring stale ones. hud() turns
 * the state into what the overlay and the glasses show.
 */
package dev.prototype.holdon.core

import kotlin.math.min

/** A monotonic clock in nanoseconds. */
interface MonoClock { fun nowNs(): Long }

/** System.nanoTime, the clock of the analyzer's and the replay driver's capture times. */
object SystemMonoClock : MonoClock { override fun nowNs() = System.nanoTime() }

/** Japanese to English; the answer may come synchronously or later on the main thread. */
interface TextTranslator { fun translate(text: String, onResult: (TranslationResult) -> Unit) }

sealed class TranslationResult {
    data class Ok(val text: String) : TranslationResult()
    /** transient: the model or glossary entry may come later (shown as model missing). */
    data class Failed(val transient: Boolean, val detail: String) : TranslationResult()
}

enum class TStatus { READY, PENDING, MODEL_MISSING, FAILED }

/** The locked text, its translation state and its box in view coordinates. */
data class LockView(
    val japanese: String,
    val english: String?,
    val status: TStatus,
    val statusDetail: String?,
    val pinned: Boolean,
    val boxVisible: Boolean,
    val box: FRect,
)

/** What one HUD draw shows: the reticle, the hold progress 0..1, the hint and the lock. */
data class HudState(
    val reticleX: Float,
    val reticleY: Float,
    val reticleR: Float,
    val progress: Float,
    val hint: String,
    val lock: LockView?,
)

/**
 * Turns frames into a held candidate, a lock and its translation. Called on the main thread only.
 */
class HoldOnEngine(private val clock: MonoClock, private val translator: TextTranslator) {
    val meter = LatencyMeter()

    var framesAccepted = 0; private set
    var droppedWrongEpoch = 0; private set
    var droppedOutOfOrder = 0; private set
    var translationRequests = 0; private set
    var cacheHits = 0; private set
    var ignoredStaleTranslations = 0; private set
    var epoch = 0; private set

    private var vw = 0f
    private var vh = 0f
    private var lastCaptureNs = Long.MIN_VALUE
    private var candidate: String? = null
    private var candidateSinceNs = 0L
    private var lock: LockView? = null
    private var lockSeenNs = 0L
    /** Bumped per request and never reset, so an answer to an older request is known as stale. */
    private var requestId = 0
    private val cache = HashMap<String, String>()
    /** Capture time of the last accepted frame until a draw shows it. */
    private var undrawnCaptureNs: Long? = null

    fun setViewport(w: Float, h: Float) {
        if (w == vw && h == vh) return
        vw = w; vh = h
        invalidateGeometry()
    }

    /** Frames mapped for the old geometry are dropped; a lock stays with its box hidden. */
    fun invalidateGeometry() {
        epoch++
        candidate = null
        lock = lock?.copy(boxVisible = false)
    }

    /** A new engine's state, keeping the viewport, with the next epoch. */
    fun reset() {
        framesAccepted = 0; droppedWrongEpoch = 0; droppedOutOfOrder = 0
        translationRequests = 0; cacheHits = 0; ignoredStaleTranslations = 0
        lastCaptureNs = Long.MIN_VALUE
        lock = null
        undrawnCaptureNs = null
        cache.clear()
        invalidateGeometry()
    }

    fun onFrame(f: BlockFrame) {
        if (f.epoch != epoch) { droppedWrongEpoch++; return }
        if (f.captureNs <= lastCaptureNs) { droppedOutOfOrder++; return }
        framesAccepted++
        lastCaptureNs = f.captureNs
        undrawnCaptureNs = f.captureNs
        val cx = vw / 2f
        val cy = vh / 2f
        val under = f.blocks
            .filter { cx >= it.box.left && cx <= it.box.right && cy >= it.box.top && cy <= it.box.bottom }
            .minByOrNull { it.box.width * it.box.height }
        lock?.let { l ->
            val seen = f.blocks.firstOrNull { it.text == l.japanese }
            lock = when {
                seen != null -> { lockSeenNs = f.captureNs; l.copy(box = seen.box, boxVisible = true) }
                !l.pinned && f.captureNs - lockSeenNs > RELEASE_NS -> null
                else -> l.copy(boxVisible = false)
            }
        }
        val l = lock
        if (l?.pinned == true || under == null || under.text == l?.japanese) {
            candidate = null
        } else if (under.text != candidate) {
            candidate = under.text
            candidateSinceNs = f.captureNs
        } else if (f.captureNs - candidateSinceNs >= HOLD_NS) {
            candidate = null
            lock = LockView(under.text, null, TStatus.PENDING, null, false, true, under.box)
            lockSeenNs = f.captureNs
            requestTranslation()
        }
    }

    private fun requestTranslation() {
        val l = lock ?: return
        val text = l.japanese
        val cached = cache[text]
        if (cached != null) {
            cacheHits++
            lock = l.copy(english = cached, status = TStatus.READY, statusDetail = null)
            return
        }
        translationRequests++
        val id = ++requestId
        // Set before translate, which may answer synchronously.
        lock = l.copy(english = null, status = TStatus.PENDING, statusDetail = null)
        val t0 = clock.nowNs()
        translator.translate(text) { r ->
            meter.record("translate", clock.nowNs() - t0)
            val cur = lock
            if (id != requestId || cur == null || cur.japanese != text) {
                ignoredStaleTranslations++
                return@translate
            }
            lock = when (r) {
                is TranslationResult.Ok -> {
                    cache[text] = r.text
                    cur.copy(english = r.text, status = TStatus.READY, statusDetail = null)
                }
                is TranslationResult.Failed -> cur.copy(
                    status = if (r.transient) TStatus.MODEL_MISSING else TStatus.FAILED,
                    statusDetail = r.detail,
                )
            }
        }
    }

    /** A lock waiting for the model asks again. */
    fun onModelReady() {
        if (lock?.status == TStatus.MODEL_MISSING) requestTranslation()
    }

    fun togglePin() {
        val l = lock ?: return
        lock = l.copy(pinned = !l.pinned)
        if (!l.pinned) candidate = null
    }

    fun hud(): HudState {
        val c = candidate
        val progress = if (c == null) 0f
        else ((clock.nowNs() - candidateSinceNs).toFloat() / HOLD_NS).coerceIn(0f, 1f)
        return HudState(vw / 2f, vh / 2f, min(vw, vh) * 0.08f, progress, c?.let { "Hold: $it" } ?: "", lock)
    }

    /** The first draw after an accepted frame records capture-to-HUD latency. */
    fun onRendered(hud: HudState) {
        val t = undrawnCaptureNs ?: return
        undrawnCaptureNs = null
        meter.record("hud", clock.nowNs() - t)
    }

    private companion object {
        const val HOLD_NS = 800_000_000L
        const val RELEASE_NS = 1_500_000_000L
    }
}
