// Stand-in for the ML Kit client's tasks: a task that runs its listeners, in the order they were added,
// on their executors once it ends (at once when it already has), and the main-thread executor.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

class Task {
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

    private fun listen(executor: Executor, listener: () -> Unit): Task {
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

    fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener) =
        listen(executor) { if (exception == null) listener.onSuccess(result) }

    fun addOnFailureListener(executor: Executor, listener: OnFailureListener) =
        listen(executor) { exception?.let(listener::onFailure) }

    fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener) =
        listen(executor) { listener.onComplete(this) }
}

interface OnSuccessListener {
    fun onSuccess(result: Any?)
}

interface OnFailureListener {
    fun onFailure(e: Exception)
}

fun interface OnCompleteListener {
    fun onComplete(task: Task)
}

object TaskExecutors {
    val MAIN_THREAD = Executor { Handler(Looper.getMainLooper()).post(it) }
}
