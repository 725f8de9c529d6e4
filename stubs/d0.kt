// Stand-in for the camera library's future adapter: the completer of a future and what resolves it.
package d0

import java.util.concurrent.CompletableFuture

class i_2(private val future: CompletableFuture<Any?>) {
    fun set(value: Any?): Boolean = future.complete(value)

    /** A CancellationException leaves the future cancelled. */
    fun setException(t: Throwable): Boolean = future.completeExceptionally(t)
}

interface j_2 {
    fun m(request: i_2): Any
}
