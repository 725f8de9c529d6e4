// Stand-in for the camera library's listenable future, on the JDK's CompletableFuture.
package Q1

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.Future

class a_2(val future: CompletableFuture<Any?>) : Future<Any?> by future {
    /** Runs [listener] on [executor] once the future completes, however it completes. */
    fun a(listener: Runnable, executor: Executor) {
        future.whenCompleteAsync({ _, _ -> listener.run() }, executor)
    }
}
