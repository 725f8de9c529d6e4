// Stand-in for the future adapter, on the JDK's CompletableFuture: a future and its completer.
package androidx.concurrent.futures

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.Future

object CallbackToFutureAdapter {
    /** Makes a future and its completer, and hands the completer to [resolver]. */
    fun getFuture(resolver: Resolver): ListenableFuture<*> {
        val future = CompletableFuture<Any?>()
        val completer = Completer(future)
        try {
            // The returned tag is dropped, unlike the library, which shows it in toString.
            resolver.attachCompleter(completer)
        } catch (e: Exception) {
            completer.setException(e)
        }
        return SafeFuture(future)
    }

    class Completer(private val future: CompletableFuture<Any?>) {
        fun set(value: Any?): Boolean = future.complete(value)

        /** A CancellationException leaves the future cancelled. */
        fun setException(t: Throwable): Boolean = future.completeExceptionally(t)
    }

    interface Resolver {
        fun attachCompleter(completer: Completer): Any
    }
}

class SafeFuture(val future: CompletableFuture<Any?>) : ListenableFuture<Any?>, Future<Any?> by future {
    /** Runs [listener] on [executor] once the future completes, however it completes. */
    override fun addListener(listener: Runnable, executor: Executor) {
        future.whenCompleteAsync({ _, _ -> listener.run() }, executor)
    }
}
