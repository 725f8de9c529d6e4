// Stand-in for the camera library's future helpers and its settable future.
package androidx.camera.core.impl.utils.futures

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.SafeFuture
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

interface AsyncFunction {
    fun apply(input: Any?): ListenableFuture<*>
}

object Futures {
    fun immediateFuture(value: Any?): ListenableFuture<*> = SafeFuture(CompletableFuture.completedFuture(value))

    /** Completes [output] with [input]'s outcome; cancelling [output] is never passed back to [input]. */
    @Suppress("UNUSED_PARAMETER")
    fun propagateTransform(propagateCancellation: Boolean, input: ListenableFuture<*>, output: CallbackToFutureAdapter.Completer,
                           executor: Executor) {
        // The propagateCancellation flag is ignored here, whereas CameraX cancels input when
        // output is cancelled and the flag is true.
        input.addListener({
            try {
                output.set(input.get())
            } catch (e: ExecutionException) {
                output.setException(e.cause ?: e)
            } catch (e: CancellationException) {
                output.setException(e)
            }
        }, executor)
    }
}

class SettableFuture {
    var completer: CallbackToFutureAdapter.Completer? = null
}
