/*
 * Stand-in for ML Kit's Japanese text recognizer options (com.google.mlkit.vision.text.japanese):
 * the OCR stand-in always reads Japanese.
 */
package com.google.mlkit.vision.text.japanese

class JapaneseTextRecognizerOptions private constructor() {
    class Builder { fun build() = JapaneseTextRecognizerOptions() }
}
