/*
 * Stand-in for ML Kit's text recognition (com.google.mlkit.vision.text), handed on to Debian's
 * tesseract-ocr with its Japanese data: process runs `tesseract FILE stdout -l jpn --psm 11 tsv`
 * off the main thread on the frame's image file (the camera stand-in's FileImage, an upright
 * frame) and makes one TextBlock per tesseract block, its words joined without spaces and its box
 * the union of theirs. A failed run fails the Task.
 */
package com.google.mlkit.vision.text

import android.graphics.Rect
import androidx.camera.core.FileImage
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions
import java.io.IOException
import java.util.concurrent.Executors

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val text: String, val boundingBox: Rect?)
}

object TextRecognition {
    fun getClient(options: JapaneseTextRecognizerOptions) = TextRecognizer()
}

class TextRecognizer internal constructor() {
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "ocr-stand-in").apply { isDaemon = true } }

    fun process(input: InputImage): Task<Text> = Tasks.call(worker) {
        val file = (input.mediaImage as? FileImage)?.file
            ?: throw IOException("the OCR stand-in reads only the camera stand-in's frames")
        val proc = ProcessBuilder("tesseract", file.path, "stdout", "-l", "jpn", "--psm", "11", "tsv")
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        val rows = proc.inputStream.bufferedReader().readLines()
        val exit = proc.waitFor()
        if (exit != 0) throw IOException("tesseract failed with exit code $exit")
        // Word rows (level 5) with text, grouped by block number in reading order.
        val words = rows.drop(1).map { it.split('\t') }
            .filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
        Text(words.groupBy { it[2] }.values.map { ws ->
            val box = Rect()
            for (w in ws) {
                val l = w[6].toInt()
                val t = w[7].toInt()
                box.union(l, t, l + w[8].toInt(), t + w[9].toInt())
            }
            Text.TextBlock(ws.joinToString("") { it[11].trim() }, box)
        })
    }

    fun close() = worker.shutdown()
}
