// Stand-in for the camera library's pipe: the zero-shutter-lag frame ring and the cameras present.
package androidx.camera.camera2.pipe

import android.content.Context
import android.hardware.camera2.CameraManager
import androidx.camera.core.ImageProxy
import androidx.concurrent.futures.CallbackToFutureAdapter
import kotlinx.coroutines.CoroutineScope
import java.util.ArrayDeque
import kotlin.coroutines.Continuation

class ZslControl(val ringBuffer: ZslRingBuffer = ZslRingBuffer())

/** Frames, newest first, under [lock]; X_3 is set when evicted frames are to be closed. */
class ZslRingBuffer {
    val lock = Any()
    val images = ArrayDeque<ImageProxy>()
    var X_3: Any? = null

    fun dequeueOldest(): ImageProxy? = images.pollLast()
}

class PipeCameraPresence(val context: Context, val scope: CoroutineScope)

/** The launched fetch: completes [completer] with the ids of the cameras present. */
class FetchCameraIds(
    private val owner: PipeCameraPresence,
    private val completer: CallbackToFutureAdapter.Completer,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val cameras = owner.context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        completer.set(cameras.cameraIdList.toList())
    }
}
