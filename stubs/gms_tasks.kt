// Stand-in for the ML Kit client's tasks, their listeners and the main-thread executor.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

/**
 * Unlike the Play services Task, which is abstract and generic and is completed through a
 * TaskCompletionSource, this stub is a concrete untyped class completed by its own setResult and
 * setException.
 */
class Task {
    private val listeners = ArrayList<Runnable>()
    private var done = false
    private var result: Any? = null
    private var exception: Exception? = null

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
