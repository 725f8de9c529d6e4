// Stand-in for the camera library's root and its frames: the library's shutdown state, the rotation
// provider, frames and their analysis, surface requests, and the runnables its futures call back.
package E

import android.content.Context
import android.graphics.Bitmap
import android.os.HandlerThread
import android.util.Size
import android.view.OrientationEventListener
import android.view.Surface
import java.util.concurrent.Executor

class B_2(context: Context) {
    val a = K.O_2()
    val d: Executor = I1.e0_2.a()
    val n = Scheduler()
    val o = LazyValue { y0_2(context) }
}

/** The library's background thread; f() stops it. */
class Scheduler {
    private val thread = HandlerThread("CameraX-scheduler").apply { start() }

    fun f() {
        thread.quitSafely()
    }
}

class LazyValue<T>(initializer: () -> T) : Lazy<T> by lazy(initializer) {
    fun a(): Boolean = isInitialized()
}

/** Tells its listeners the display rotation that the device's orientation calls for. */
class y0_2(context: Context) {
    val a = Any()
    val c = ArrayList<(Int) -> Unit>()
    var d = -1
    val b = object : OrientationEventListener(context) {
        override fun onOrientationChanged(orientation: Int) {
            if (orientation == ORIENTATION_UNKNOWN) return
            val rotation = when (orientation) {
                in 45..134 -> Surface.ROTATION_270
                in 135..224 -> Surface.ROTATION_180
                in 225..314 -> Surface.ROTATION_90
                else -> Surface.ROTATION_0
            }
            val listeners = synchronized(a) {
                if (rotation == d) return
                d = rotation
                c.toList()
            }
            listeners.forEach { it(rotation) }
        }
    }
}

/** A frame from the camera. */
class k0(private val image: Bitmap?, private val info: Q.b_2) {
    var closeCount = 0
        private set

    fun close() {
        closeCount++
    }

    fun f(): Q.b_2 = info

    fun t(): Bitmap? = image
}

/** A frame handed to an analyzer. */
class C0_2(val V: k0) {
    val Y: Q.b_2 = V.f()

    fun close() = V.close()
}

/** Counts the readers whose images are being handled; f hands the latest image to [handle]. */
class p0_2(private val handle: (k0) -> Unit) {
    val U = Any()
    var W = 0

    fun f(imageReader: K.i0_2) {
        try {
            imageReader.acquireLatestImage()?.let(handle)
        } finally {
            synchronized(U) { W-- }
        }
    }
}

interface s0_2 {
    fun c(request: J0_2)
}

/** A request for a surface of size [b]; a() gives it one. */
class J0_2(val b: Size) {
    var surface: Surface? = null
        private set
    var executor: Executor? = null
        private set
    var listener: dev.steenbakker.mobile_scanner.SurfaceResultListener? = null
        private set

    fun a(surface: Surface, executor: Executor, listener: dev.steenbakker.mobile_scanner.SurfaceResultListener) {
        this.surface = surface
        this.executor = executor
        this.listener = listener
    }
}

class c(private val kind: Int, private val x: Any, private val y: Any) : Runnable {
    override fun run() {
        when (kind) {
            // A camera has been released; the repository's deinit completes when none is left.
            8 -> {
                val repository = x as K.O_2
                val completer = synchronized(repository.a) {
                    repository.c.remove(y)
                    if (repository.c.isNotEmpty()) return
                    repository.d = null
                    repository.e.also { repository.e = null }
                }
                completer?.set(null)
            }
            // All cameras are released: the shutdown completes.
            else -> (y as d0.i_2).set(null)
        }
    }
}
