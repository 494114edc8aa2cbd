/*
 * AppTranslator's choice between the replay glossary and the model.
 */
package dev.prototype.holdon.android

import android.os.Looper
import dev.prototype.holdon.core.TranslationResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTranslatorTest {
    private val ml = MlKitTranslator()
    /**
     * The glossary answers 出口 and nothing else.
     */
    private val translator = AppTranslator(ml).apply { replayGlossary = mapOf("出口" to "Exit") }

    private fun translate(text: String): TranslationResult {
        var result: TranslationResult? = null
        // The answer may arrive later on the main looper. Idling the looper delivers it, and
        // result!! fails if no answer came.
        translator.translate(text) { result = it }
        shadowOf(Looper.getMainLooper()).idle()
        return result!!
    }

    @Test
    fun glossaryAnswersUntilTheModelIsReady() {
        assertEquals(TranslationResult.Ok("Exit [sample glossary]"), translate("出口"))
        // A word that is missing from the glossary fails as transient, which the engine shows as
        // model missing and retries later.
        assertEquals(TranslationResult.Failed(transient = true, detail = "no sample glossary entry"), translate("切符売り場"))
        // Once the download completes on the looper, the model answers in place of the glossary,
        // even for 出口.
        ml.downloadModel { _, _ -> }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(TranslationResult.Ok("[stand-in ja→en, not translated] 出口"), translate("出口"))
    }
}
