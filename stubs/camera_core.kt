// Stand-in for the camera library's root, frames, surface requests, camera control and logging.
package androidx.camera.core

import android.content.Context
import android.graphics.Bitmap
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.Surface
import androidx.camera.core.impl.CameraCaptureResultImageInfo
import androidx.camera.core.impl.CameraRepository
import androidx.camera.core.impl.utils.executor.CameraXExecutors
import androidx.camera.view.RotationProvider
import dev.steenbakker.mobile_scanner.SurfaceResultListener
import java.util.concurrent.Executor

class CameraX(context: Context) {
    val cameraRepository = CameraRepository()
    val cameraExecutor: Executor = CameraXExecutors.directExecutor()
    val schedulerHandlerThread = HandlerThread("CameraX-scheduler").apply { start() }
    val rotationProvider = lazy { RotationProvider(context) }
}

class ImageProxy(val image: Bitmap?, val imageInfo: CameraCaptureResultImageInfo) {
    var closeCount = 0
        private set

    fun close() {
        closeCount++
    }
}

/** A frame handed to an analyzer. */
class SettableImageProxy(val imageProxy: ImageProxy) {
    val imageInfo = imageProxy.imageInfo

    fun close() = imageProxy.close()

    fun toBitmap(): Bitmap = imageProxy.image!!.copy(Bitmap.Config.ARGB_8888, true)
}

class Preview {
    interface SurfaceProvider {
        fun onSurfaceRequested(request: SurfaceRequest)
    }
}

/** A request for a surface of size [resolution]; provideSurface() gives it one. */
class SurfaceRequest(val resolution: Size) {
    var surface: Surface? = null
        private set
    var executor: Executor? = null
        private set
    var listener: SurfaceResultListener? = null
        private set

    fun provideSurface(surface: Surface, executor: Executor, listener: SurfaceResultListener) {
        this.surface = surface
        this.executor = executor
        this.listener = listener
    }
}

class CameraControl {
    var zoomRatio = 1f
        private set

    /**
     * Stores any ratio with no range check and returns nothing, unlike CameraX, whose setZoomRatio
     * returns a future that fails for ratios outside the camera's zoom range.
     */
    fun setZoomRatio(ratio: Float) {
        zoomRatio = ratio
    }
}

object Logger {
    fun d(tag: String, message: String) = Log.d(tag, message)

    fun w(tag: String, message: String) = Log.w(tag, message)

    fun isErrorEnabled(): Boolean = Log.isLoggable("CameraX", Log.ERROR)
}
