// Stand-in for the camera library's pipe: the frame ring of zero-shutter-lag capture, and the fetch
// of the cameras present (from Android's CameraManager).
package p

import android.content.Context
import android.hardware.camera2.CameraManager
import kotlinx.coroutines.CoroutineScope
import java.util.ArrayDeque
import kotlin.coroutines.Continuation

class T_2(val c: FrameRing = FrameRing())

/** Frames, newest first, under lock W; X_3 is set when evicted frames are to be closed. */
class FrameRing {
    val W = Any()
    val V = ArrayDeque<E.k0>()
    var X_3: Any? = null

    fun E(): E.k0? = V.pollLast()
}

class F_2(val context: Context, val g: CoroutineScope)

/** The launched fetch: completes [completer] with the ids of the cameras present. */
class B_2(private val owner: F_2, private val completer: d0.i_2, @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val cameras = owner.context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        completer.set(cameras.cameraIdList.toList())
    }
}
