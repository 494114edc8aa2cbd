/*
 * Wraps one Japanese-to-English ML Kit translator and tracks whether its model is on the device.
 * modelReady starts false and becomes true only after refreshModelState confirms the download or
 * downloadModel succeeds. Until then, translate fails fast as transient without touching the
 * model.
 */
package dev.prototype.holdon.android

import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import dev.prototype.holdon.core.TranslationResult

/** MLKit JA→EN on-device translation. Gates on model presence. */
internal class MlKitTranslator {
    private val translator: Translator =
        Translation.getClient(
            TranslatorOptions.Builder().setSourceLanguage("ja").setTargetLanguage("en").build(),
        )

    @Volatile var modelReady = false
        private set

    fun refreshModelState(cb: (Boolean) -> Unit) {
        // A successful check can also set modelReady back to false. A failed check reports false
        // but leaves modelReady as it was.
        RemoteModelManager.getInstance()
            .isModelDownloaded(TranslateRemoteModel.Builder("ja").build())
            .addOnSuccessListener { ok -> modelReady = ok; cb(ok) }
            .addOnFailureListener { cb(false) }
    }

    fun downloadModel(onDone: (Boolean, String?) -> Unit) {
        // Download proceeds only on Wi-Fi. On failure, modelReady is unchanged and the exception
        // message, which may be null, is passed through.
        translator.downloadModelIfNeeded(DownloadConditions.Builder().requireWifi().build())
            .addOnSuccessListener { modelReady = true; onDone(true, null) }
            .addOnFailureListener { e -> onDone(false, e.message) }
    }

    fun translate(text: String, onResult: (TranslationResult) -> Unit) {
        if (!modelReady) {
            onResult(TranslationResult.Failed(transient = true, detail = "model not downloaded"))
            return
        }
        translator.translate(text)
            .addOnSuccessListener { out -> onResult(TranslationResult.Ok(out)) }
            .addOnFailureListener { e -> onResult(TranslationResult.Failed(transient = false, detail = e.message ?: "translate failed")) }
    }

    fun close() {
        translator.close()
    }
}
