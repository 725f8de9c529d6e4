// Stand-in for the camera library's cameras, capture results, image info and image readers.
package androidx.camera.core.impl

import androidx.camera.core.CameraControl
import androidx.camera.core.ImageProxy
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.SafeFuture
import com.google.common.util.concurrent.ListenableFuture
import java.util.ArrayDeque
import java.util.concurrent.CompletableFuture

class CameraRepository {
    val camerasLock = Any()
    val cameras = LinkedHashMap<String, CameraInternal>()
    val releasingCameras = HashSet<CameraInternal>()
    var deinitFuture: ListenableFuture<*>? = null
    var deinitCompleter: CallbackToFutureAdapter.Completer? = null
}

/** A camera; its device reports with [onClosed] that a release has finished. */
class CameraInternal(val cameraControl: CameraControl? = CameraControl()) {
    private val closed = CompletableFuture<Any?>()

    fun release(): ListenableFuture<*> = SafeFuture(closed)

    fun onClosed() {
        closed.complete(null)
    }
}

class CameraCaptureResult(val afState: CameraCaptureMetaData.AfState, val aeState: CameraCaptureMetaData.AeState,
                          val awbState: CameraCaptureMetaData.AwbState)

class CameraCaptureMetaData {
    enum class AfState { INACTIVE, SCANNING, PASSIVE_FOCUSED, LOCKED_FOCUSED }

    enum class AeState { SEARCHING, CONVERGED }

    enum class AwbState { SEARCHING, CONVERGED }
}

class CameraCaptureResultImageInfo(val rotationDegrees: Int, val cameraCaptureResult: CameraCaptureResult?)

/** An image reader: the camera puts frames in; acquiring takes the newest and closes the older ones. */
class ImageReaderProxy {
    private val frames = ArrayDeque<ImageProxy>()
    private var closed = false

    fun put(frame: ImageProxy) {
        frames.addLast(frame)
    }

    fun acquireLatestImage(): ImageProxy? {
        check(!closed) { "ImageReader is closed" }
        val latest = frames.pollLast()
        frames.forEach { it.close() }
        frames.clear()
        return latest
    }

    fun close() {
        closed = true
    }

    interface OnImageAvailableListener {
        fun onImageAvailable(imageReader: ImageReaderProxy)
    }
}

/** Counts the readers whose images are being handled; handleLatestImage hands the latest image to [handle]. */
class CountingImageHandler(private val handle: (ImageProxy) -> Unit) {
    val lock = Any()
    var pendingCount = 0

    fun handleLatestImage(imageReader: ImageReaderProxy) {
        try {
            imageReader.acquireLatestImage()?.let(handle)
        } finally {
            synchronized(lock) { pendingCount-- }
        }
    }
}
