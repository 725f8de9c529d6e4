// Stand-in for the ML Kit barcode client: a scanner decoding with ZXing core, and the zoom callback.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader

class Barcode(val rawValue: String?)

class BarcodeScanner {
    private var closed = false

    /** A task whose result is the barcodes found in [image]. */
    fun process(image: InputImage): Task {
        check(!closed) { "BarcodeScanner is closed" }
        // Unlike ML Kit, which decodes asynchronously and honours rotationDegrees, this stub
        // ignores the rotation and decodes with ZXing before returning an already completed task.
        val bitmap = image.bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        val task = Task()
        try {
            val results = GenericMultipleBarcodeReader(MultiFormatReader())
                .decodeMultiple(source, mapOf(DecodeHintType.TRY_HARDER to true))
            task.setResult(results.map { Barcode(it.text) })
        } catch (_: NotFoundException) {
            task.setResult(emptyList<Barcode>())
        } catch (e: Exception) {
            task.setException(e)
        }
        return task
    }

    fun close() {
        closed = true
    }
}

class ZoomSuggestionOptions {
    interface ZoomCallback {
        fun setZoom(zoom: Float): Boolean
    }
}
