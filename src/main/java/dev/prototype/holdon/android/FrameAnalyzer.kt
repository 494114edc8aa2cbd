/*
 * Turns camera frames into batches of on-screen Japanese text blocks for the UI. Each accepted
 * frame gets its own coordinate mapper, built from that frame's size, rotation and crop plus the
 * view params current at capture. This keeps results aligned even if the view changes while
 * recognition runs. OCR callbacks run on the main thread, which closes the frame and clears the
 * in-flight flag, and that lets the next frame through.
 */
package dev.prototype.holdon.android

import android.annotation.SuppressLint
import android.content.Context
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions
import dev.prototype.holdon.core.BlockFrame
import dev.prototype.holdon.core.DetectedBlock
import dev.prototype.holdon.core.FRect
import dev.prototype.holdon.core.LatencyMeter
import dev.prototype.holdon.core.ViewportMapper
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * ImageAnalysis analyzer: frame → ML Kit JP OCR → blocks mapped into
 * view coordinates via the shared [ViewportMapper] → delivered to the UI thread
 * as a [BlockFrame]. Dropped: off-screen blocks, frames arriving sooner than
 * [minIntervalNs] after the last started one, and frames arriving while a
 * result is in flight. Returns instantly when [enabled] is false so an idle
 * overlay costs the scan almost nothing.
 */
internal class FrameAnalyzer(
    ctx: Context,
    private val params: AtomicReference<ViewParams?>,
    private val meter: LatencyMeter,
    private val minIntervalNs: Long = 120_000_000L, // ~8 FPS OCR cap
    private val deliver: (BlockFrame) -> Unit,
) : ImageAnalysis.Analyzer {

    @Volatile var enabled = false
    private val recognizer: TextRecognizer = TextRecognition.getClient(JapaneseTextRecognizerOptions.Builder().build())
    private val mainExec: Executor = ContextCompat.getMainExecutor(ctx)
    private val inFlight = AtomicBoolean(false)
    /**
     * Start time of the last accepted frame. Because it starts at 0, the very first frame always
     * passes the interval check.
     */
    private var lastStartNs = 0L
    /**
     * Counts accepted frames only, so rejected frames leave no gaps in the frame numbers that get
     * delivered.
     */
    private var frameSeq = 0L

    @SuppressLint("UnsafeOptInUsageError")
    override fun analyze(image: ImageProxy) {
        val startNs = System.nanoTime()
        val vp = params.get()
        val media = image.image
        // Every rejected frame must be closed here, because ImageAnalysis delivers no more frames
        // until it is. compareAndSet is checked last, so the flag is claimed only after all other
        // checks pass. For example, a frame arriving 80 ms after the last start fails the 120 ms
        // interval check and never touches inFlight.
        if (!enabled || vp == null || vp.w <= 0f || media == null ||
            (startNs - lastStartNs) < minIntervalNs || !inFlight.compareAndSet(false, true)
        ) {
            image.close(); return
        }
        lastStartNs = startNs
        val rotation = image.imageInfo.rotationDegrees
        val crop = image.cropRect // frame-pixel coords of the source region
        // Built before the async call from this frame's own geometry. The success listener
        // therefore maps boxes as they were at capture, not with params that may change later.
        val mapper = ViewportMapper.forImage(
            image.width, image.height, rotation,
            FRect(crop.left.toFloat(), crop.top.toFloat(), crop.right.toFloat(), crop.bottom.toFloat()),
            vp.w, vp.h, vp.mirrorX,
        )
        val frameNo = frameSeq++
        val input = InputImage.fromMediaImage(media, rotation)
        recognizer.process(input)
            .addOnSuccessListener(mainExec) { text: Text ->
                meter.record("ocr", System.nanoTime() - startNs)
                val blocks = ArrayList<DetectedBlock>()
                for (tb in text.textBlocks) {
                    val r = tb.boundingBox ?: continue
                    val vr = mapper.mapRect(FRect(r.left.toFloat(), r.top.toFloat(), r.right.toFloat(), r.bottom.toFloat()))
                    if (mapper.isOnScreen(vr)) blocks.add(DetectedBlock(tb.text, vr))
                }
                // vp is the snapshot read at frame start, so its epoch tags the blocks with the
                // view configuration they were mapped for.
                deliver(BlockFrame(frameNo, startNs, vp.epoch, blocks))
            }
            .addOnCompleteListener(mainExec) {
                // always close the frame (success or failure) to keep the ImageAnalysis queue pumping + free the buffer
                image.close()
                // Cleared only after the frame is closed, so a new frame is never accepted while
                // this one still holds its buffer.
                inFlight.set(false)
            }
    }

    fun close() {
        recognizer.close()
    }
}
