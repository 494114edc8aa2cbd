/*
 * Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common): it carries the frame's
 * media Image and rotation to the OCR stand-in.
 */
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(val mediaImage: Image, val rotationDegrees: Int) {
    companion object {
        fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(image, rotationDegrees)
    }
}
