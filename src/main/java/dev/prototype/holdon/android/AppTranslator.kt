/*
 * Chooses, per call, between a fixed lookup table and the on-device model, based on the model's
 * readiness flag and whether a table is set. Results reach the caller only through the callback.
 */
package dev.prototype.holdon.android

import dev.prototype.holdon.core.TextTranslator
import dev.prototype.holdon.core.TranslationResult

/**
 * Translator that, while the on-device model isn't ready and a replay glossary
 * is set, answers from that glossary by exact Japanese source string instead of
 * the model. Otherwise every request goes to the ML Kit translator.
 */
internal class AppTranslator(private val ml: MlKitTranslator) : TextTranslator {
    @Volatile var replayGlossary: Map<String, String>? = null

    override fun translate(
        text: String,
        onResult: (TranslationResult) -> Unit,
    ) {
        // Read once into a local so that the null check and the lookup use the same map, even if
        // another thread replaces replayGlossary in between.
        val glossary = replayGlossary
        if (!ml.modelReady && glossary != null) {
            val entry = glossary[text]
            if (entry != null) {
                // The suffix keeps glossary answers visibly distinct from real model output.
                onResult(TranslationResult.Ok(entry + " [sample glossary]"))
                return
            }
            // A text missing from the glossary is reported as transient, so callers can treat it
            // like a not-yet-ready model.
            onResult(TranslationResult.Failed(transient = true, detail = "no sample glossary entry"))
            return
        }
        ml.translate(text, onResult)
    }
}
