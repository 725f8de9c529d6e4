// Stand-in for the camera library's and the scanner plug-in's helpers: logging (to android.util.Log),
// the future adapter, a direct executor, and the plug-in's bitmap conversions.
package I1

import android.graphics.Bitmap
import android.util.Log
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

object I_2 {
    fun a(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun k(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun f(): Boolean = Log.isLoggable("CameraX", Log.ERROR)
}

object b0_2 {
    fun a() {}
}

object N4 {
    /** Makes a future and its completer, and hands the completer to [resolver]. */
    fun a(resolver: d0.j_2): Q1.a_2 {
        val future = CompletableFuture<Any?>()
        val completer = d0.i_2(future)
        try {
            resolver.m(completer)
        } catch (e: Exception) {
            completer.setException(e)
        }
        return Q1.a_2(future)
    }
}

object e0_2 {
    fun a(): Executor = Executor { it.run() }
}

object n0_2 {
    /** The frame's image as a new bitmap. */
    fun a(frame: E.C0_2): Bitmap = frame.V.t()!!.copy(Bitmap.Config.ARGB_8888, true)
}

object k6 {
    /** A new bitmap with [bitmap]'s colours inverted. */
    fun a(bitmap: Bitmap): Bitmap {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        for (i in pixels.indices) {
            pixels[i] = pixels[i] xor 0x00FFFFFF
        }
        return Bitmap.createBitmap(pixels, bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
    }
}
