// Stand-in for the camera library's runnables that its futures call back, picked by kind.
package E

import androidx.camera.core.impl.CameraRepository
import androidx.concurrent.futures.CallbackToFutureAdapter

class c(private val kind: Int, private val x: Any, private val y: Any) : Runnable {
    override fun run() {
        when (kind) {
            // A camera has been released; the repository's deinit completes when none is left.
            8 -> {
                val repository = x as CameraRepository
                val completer = synchronized(repository.camerasLock) {
                    repository.releasingCameras.remove(y)
                    if (repository.releasingCameras.isNotEmpty()) return
                    repository.deinitFuture = null
                    repository.deinitCompleter.also { repository.deinitCompleter = null }
                }
                completer?.set(null)
            }
            // All cameras are released: the shutdown completes.
            else -> (y as CallbackToFutureAdapter.Completer).set(null)
        }
    }
}
