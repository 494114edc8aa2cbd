/*
 * Stand-in for ML Kit's on-device translation (com.google.mlkit.nl.translate). It does no real
 * translation: no served package translates Japanese here. Its "download" fails when Wi-Fi is
 * required and the setting holdon.wifi is "false", and otherwise marks the source language's
 * model present; translate fails while the model is absent and otherwise answers the input
 * marked as the stand-in's, untranslated.
 */
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModel
import com.google.mlkit.common.model.RemoteModelManager

class TranslatorOptions private constructor(val source: String, val target: String) {
    class Builder {
        private var source = ""
        private var target = ""
        fun setSourceLanguage(language: String) = apply { source = language }
        fun setTargetLanguage(language: String) = apply { target = language }
        fun build() = TranslatorOptions(source, target)
    }
}

class TranslateRemoteModel private constructor(language: String) : RemoteModel(language) {
    class Builder(private val language: String) { fun build() = TranslateRemoteModel(language) }
}

object Translation {
    fun getClient(options: TranslatorOptions) = Translator(options)
}

class Translator internal constructor(private val options: TranslatorOptions) {
    private val models = RemoteModelManager.getInstance().downloaded

    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> {
        if (options.source !in models && conditions.wifiRequired && System.getProperty("holdon.wifi") == "false") {
            return Tasks.forException(IllegalStateException("no Wi-Fi connection"))
        }
        models.add(options.source)
        return Tasks.forResult(null)
    }

    fun translate(text: String): Task<String> =
        if (options.source !in models) Tasks.forException(IllegalStateException("${options.source} model not downloaded"))
        else Tasks.forResult("[stand-in ${options.source}→${options.target}, not translated] $text")

    fun close() {}
}
