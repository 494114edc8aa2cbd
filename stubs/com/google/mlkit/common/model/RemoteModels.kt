/*
 * Stand-in for ML Kit's model management (com.google.mlkit.common.model): which models this
 * process has "downloaded". No model is present when the process starts; the translator
 * stand-in's download adds one.
 */
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Collections

open class RemoteModel(val modelName: String)

class DownloadConditions private constructor(val wifiRequired: Boolean) {
    class Builder {
        private var wifi = false
        fun requireWifi() = apply { wifi = true }
        fun build() = DownloadConditions(wifi)
    }
}

class RemoteModelManager private constructor() {
    internal val downloaded: MutableSet<String> = Collections.synchronizedSet(HashSet())

    fun isModelDownloaded(model: RemoteModel): Task<Boolean> = Tasks.forResult(model.modelName in downloaded)

    companion object {
        private val instance = RemoteModelManager()
        fun getInstance() = instance
    }
}
