// Stand-in for the barcode scanner plug-in: the running scanner, its settings and callbacks.
package dev.steenbakker.mobile_scanner

import android.graphics.Bitmap
import android.view.Surface
import androidx.camera.core.SettableImageProxy
import androidx.camera.core.impl.CameraInternal
import com.google.android.gms.tasks.OnFailureListener
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage
import io.flutter.view.TextureRegistry.SurfaceProducer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/** A running scanner: [scanner] decodes, [onResult] gets the raw values found, [errorCallback] the error messages. */
class MobileScanner(
    val scanner: BarcodeScanner?,
    val onResult: AnalyzerSuccessCallback,
    val errorCallback: MobileScannerErrorCallback,
    val detectionSpeed: DetectionSpeed = DetectionSpeed.NORMAL,
    val detectionTimeout: Long = 500,
    val invertImage: Boolean = false,
    val camera: CameraInternal? = null,
) {
    var scannerTimeout = false
    val imageConverter = ImageConverter()

    companion object {
        /** Ends a frame once: recycles the holder's bitmap and closes the frame. */
        fun closeFrame(completed: AtomicBoolean, holder: Ref.ObjectRef<Any?>, frame: SettableImageProxy) {
            if (completed.compareAndSet(false, true)) {
                (holder.element as Bitmap?)?.recycle()
                frame.close()
            }
        }
    }
}

enum class DetectionSpeed { NORMAL, UNRESTRICTED }

class ImageConverter {
    fun toInputImage(image: Bitmap, rotationDegrees: Int): InputImage = InputImage.fromBitmap(image, rotationDegrees)
}

/** Reports the raw values of the barcodes found in a frame. */
@Suppress("UNUSED_PARAMETER")
class FrameSuccessHandler(
    private val mobileScanner: MobileScanner,
    frame: SettableImageProxy,
    image: InputImage,
    completed: AtomicBoolean,
    holder: Ref.ObjectRef<Any?>,
) {
    @Suppress("UNCHECKED_CAST")
    fun onSuccess(barcodes: Any?) {
        mobileScanner.onResult.onSuccess((barcodes as List<Barcode>).map { it.rawValue })
    }
}

/** Ends the frame and reports the failure's message. */
class FrameFailureListener(
    private val mobileScanner: MobileScanner,
    private val completed: AtomicBoolean,
    private val holder: Ref.ObjectRef<Any?>,
    private val frame: SettableImageProxy,
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        MobileScanner.closeFrame(completed, holder, frame)
        mobileScanner.errorCallback.onError(e.localizedMessage ?: e.toString())
    }
}

fun interface AnalyzerSuccessCallback {
    fun onSuccess(barcodes: Any?)
}

fun interface MobileScannerErrorCallback {
    fun onError(error: String)
}

class SurfaceProducerCallback(val kind: Int, val target: Any) : SurfaceProducer.Callback

class SurfaceResultListener(val kind: Int, val surface: Surface)

class MobileScannerHandler {
    var mobileScanner: MobileScanner? = null
}

class NoCamera : Exception("No camera is bound")

object ImageInverter {
    /** A new bitmap with [bitmap]'s colours inverted. */
    fun invert(bitmap: Bitmap): Bitmap {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        for (i in pixels.indices) {
            pixels[i] = pixels[i] xor 0x00FFFFFF
        }
        return Bitmap.createBitmap(pixels, bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
    }
}
