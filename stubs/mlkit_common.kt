// Stand-in for the ML Kit client's input image: a bitmap and its rotation, a multiple of 90 degrees.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            // This also passes 360 and -90, unlike ML Kit.
            require(rotationDegrees % 90 == 0) { "Invalid rotation: $rotationDegrees" }
            return InputImage(bitmap, rotationDegrees)
        }
    }
}
