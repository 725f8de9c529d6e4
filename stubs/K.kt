// Stand-in for the camera library's camera side and the camera device: the repository of cameras,
// a camera and its control, the capture result and its states, and an image reader.
package K

import java.util.ArrayDeque
import java.util.concurrent.CompletableFuture

class O_2 {
    val a = Any()
    val b = LinkedHashMap<String, E_2>()
    val c = HashSet<E_2>()
    var d: Q1.a_2? = null
    var e: d0.i_2? = null
}

/** A camera; its device reports with [onClosed] that a release has finished. */
class E_2(private val control: b_2? = b_2()) {
    private val closed = CompletableFuture<Any?>()

    fun release(): Q1.a_2 = Q1.a_2(closed)

    fun onClosed() {
        closed.complete(null)
    }

    fun q(): b_2? = control
}

class b_2 {
    var zoomRatio = 1f
        private set

    fun f(ratio: Float) {
        zoomRatio = ratio
    }
}

class v_2(private val focus: s_2, private val exposure: r_2, private val whiteBalance: t_2) {
    fun g(): s_2 = focus

    fun d(): r_2 = exposure

    fun f(): t_2 = whiteBalance
}

enum class s_2 { INACTIVE, SCANNING, PASSIVE_FOCUSED, LOCKED_FOCUSED }

enum class r_2 { SEARCHING, CONVERGED }

enum class t_2 { SEARCHING, CONVERGED }

interface h0_2 {
    fun b(imageReader: i0_2)
}

/** An image reader: the camera puts frames in; acquiring takes the newest and closes the older ones. */
class i0_2 {
    private val frames = ArrayDeque<E.k0>()
    private var closed = false

    fun put(frame: E.k0) {
        frames.addLast(frame)
    }

    fun acquireLatestImage(): E.k0? {
        check(!closed) { "ImageReader is closed" }
        val latest = frames.pollLast()
        frames.forEach { it.close() }
        frames.clear()
        return latest
    }

    fun close() {
        closed = true
    }
}
