// Stand-in for the ML Kit client's tasks: a task that runs its listeners, in the order they were added,
// on their executors once it ends (at once when it already has), and the main-thread executor.
package N1

import java.util.concurrent.Executor

abstract class j_2

class o_2 : j_2() {
    private val listeners = ArrayList<Runnable>()
    private var done = false
    var result: Any? = null
        private set
    var exception: Exception? = null
        private set

    fun setResult(value: Any?) = finish { result = value }

    fun setException(e: Exception) = finish { exception = e }

    private fun finish(outcome: () -> Unit) {
        val waiting = synchronized(this) {
            check(!done) { "Task is already complete" }
            outcome()
            done = true
            listeners.toList().also { listeners.clear() }
        }
        waiting.forEach { it.run() }
    }

    private fun listen(executor: Executor, listener: () -> Unit): o_2 {
        val run = Runnable { executor.execute(listener) }
        synchronized(this) {
            if (!done) {
                listeners += run
                return this
            }
        }
        run.run()
        return this
    }

    fun d(executor: Executor, listener: g_2) = listen(executor) { if (exception == null) listener.a(result) }

    fun c(executor: Executor, listener: f) = listen(executor) { exception?.let(listener::onFailure) }

    fun a(executor: Executor, listener: e_2) = listen(executor) { listener.onComplete(this) }
}

interface g_2 {
    fun a(result: Any?)
}

interface f {
    fun onFailure(e: Exception)
}

fun interface e_2 {
    fun onComplete(task: j_2)
}

object l_2 {
    val a = O.f()
}
