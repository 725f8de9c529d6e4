// Stand-in for the barcode scanner plug-in: the running scanner with its settings and callbacks, the
// listeners that end a frame, and the plug-in that holds the running scanner.
package t2

import android.graphics.Bitmap
import com.google.android.gms.tasks.OnFailureListener
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/** A running scanner: [l] decodes, [onResult] gets the raw values found, [d] the error messages. */
class q_2(
    val l: BarcodeScanner?,
    val onResult: i_2,
    val d: h3.l_2,
    val s: u2.c = u2.c.NORMAL,
    val t: Long = 500,
    val r: Boolean = false,
    val i: K.E_2? = null,
) {
    var n = false
    val g = ImageConverter()

    companion object {
        /** Ends a frame once: recycles the holder's bitmap and closes the frame. */
        fun a(completed: AtomicBoolean, holder: Ref.ObjectRef<Any?>, frame: E.C0_2) {
            if (completed.compareAndSet(false, true)) {
                (holder.element as Bitmap?)?.recycle()
                frame.close()
            }
        }
    }
}

class ImageConverter {
    fun g(image: Bitmap, rotationDegrees: Int): Any = InputImage.fromBitmap(image, rotationDegrees)
}

/** Reports the raw values of the barcodes found in a frame. */
class j_2(
    private val w: q_2,
    @Suppress("UNUSED_PARAMETER") frame: E.C0_2,
    @Suppress("UNUSED_PARAMETER") image: InputImage,
    @Suppress("UNUSED_PARAMETER") completed: AtomicBoolean,
    @Suppress("UNUSED_PARAMETER") holder: Ref.ObjectRef<Any?>,
) {
    @Suppress("UNCHECKED_CAST")
    fun h(barcodes: Any?) {
        w.onResult.h((barcodes as List<Barcode>).map { it.rawValue })
    }
}

/** Ends the frame and reports the failure's message. */
class k_2(private val w: q_2, private val completed: AtomicBoolean, private val holder: Ref.ObjectRef<Any?>, private val frame: E.C0_2) : OnFailureListener {
    override fun onFailure(e: Exception) {
        q_2.a(completed, holder, frame)
        w.d.h(e.localizedMessage ?: e.toString())
    }
}

fun interface i_2 {
    fun h(barcodes: Any?)
}

class v_2 {
    var e0: q_2? = null
}

class B_2 : Exception("No camera is bound")
