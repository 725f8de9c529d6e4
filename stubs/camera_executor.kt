// Stand-in for the camera library's executor that runs a task at once on the calling thread.
package androidx.camera.core.impl.utils.executor

import java.util.concurrent.Executor

object CameraXExecutors {
    fun directExecutor(): Executor = Executor { it.run() }
}
