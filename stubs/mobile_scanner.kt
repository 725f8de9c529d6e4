// Stand-in for the barcode scanner plug-in: the running scanner with its settings and callbacks, the
// listeners that end a frame, the surface callbacks, and the handler that holds the running scanner.
package dev.steenbakker.mobile_scanner

import android.graphics.Bitmap
import android.view.Surface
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
    val camera: K.E_2? = null,
) {
    var scannerTimeout = false
    val imageConverter = ImageConverter()

    companion object {
        /** Ends a frame once: recycles the holder's bitmap and closes the frame. */
        fun closeFrame(completed: AtomicBoolean, holder: Ref.ObjectRef<Any?>, frame: E.C0_2) {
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
class FrameSuccessHandler(
    private val mobileScanner: MobileScanner,
    @Suppress("UNUSED_PARAMETER") frame: E.C0_2,
    @Suppress("UNUSED_PARAMETER") image: InputImage,
    @Suppress("UNUSED_PARAMETER") completed: AtomicBoolean,
    @Suppress("UNUSED_PARAMETER") holder: Ref.ObjectRef<Any?>,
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
    private val frame: E.C0_2,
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

/** The surface producer's callback for a surface request. */
class SurfaceProducerCallback(val kind: Int, val target: Any) : SurfaceProducer.Callback

/** The listener a surface request is given with its surface. */
class SurfaceResultListener(val kind: Int, val surface: Surface)

class MobileScannerHandler {
    var mobileScanner: MobileScanner? = null
}

class NoCamera : Exception("No camera is bound")
