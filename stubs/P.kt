// Stand-in for the camera library's future helpers: an async function, a done future and propagation.
package P

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.Executor

interface a_2 {
    fun apply(input: Any?): Q1.a_2
}

object h_2 {
    @JvmField
    val W = Q1.a_2(CompletableFuture.completedFuture(null))
}

object f {
    /** Completes [output] with [input]'s outcome; cancelling [output] is never passed back to [input]. */
    @Suppress("UNUSED_PARAMETER")
    fun e(propagateCancellation: Boolean, input: Q1.a_2, output: d0.i_2, executor: Executor) {
        input.future.whenCompleteAsync({ value, error ->
            if (error == null) output.set(value) else output.setException((error as? CompletionException)?.cause ?: error)
        }, executor)
    }
}
