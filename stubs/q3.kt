// Stand-in for the coroutine library's renamed calls, handed to kotlinx-coroutines-core.
package q3

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class l0(val job: Job) {
    /** Calls [handler] with the failure cause, or null, when the job ends. */
    fun r(handler: A.o_2) = job.invokeOnCompletion { handler.h(it) }
}

object z_2 {
    /** Launches [block] on [scope]; [defaults] is the mask of arguments left at their defaults. */
    @Suppress("UNUSED_PARAMETER")
    fun r(scope: CoroutineScope, context: CoroutineContext?, block: suspend CoroutineScope.() -> Unit, defaults: Int): l0 =
        l0(scope.launch(context ?: EmptyCoroutineContext, block = block))
}
