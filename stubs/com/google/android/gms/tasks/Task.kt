// Stand-in for Google Play services tasks (com.google.android.gms.tasks): a result or an error,
// completed once by its TaskCompletionSource; listeners run on the main thread.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class RuntimeExecutionException(cause: Throwable) : RuntimeException(cause)

/**
 * Unlike Google Play services' Task, this one has no isComplete, no cancellation and no
 * success-only or failure-only listeners.
 */
class Task<T> internal constructor() {
    private val main = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<OnCompleteListener<T>>()
    private var done = false
    private var value: T? = null

    var exception: Exception? = null
        private set

    val isSuccessful: Boolean get() = synchronized(this) { done && exception == null }

    /** The result; throws when the task failed. */
    @Suppress("UNCHECKED_CAST")
    val result: T
        get() = synchronized(this) {
            check(done) { "Task is not yet complete" }
            exception?.let { throw RuntimeExecutionException(it) }
            value as T
        }

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        synchronized(this) { if (!done) return apply { listeners.add(listener) } }
        main.post { listener.onComplete(this) }
        return this
    }

    internal fun complete(result: T?, error: Exception?) {
        val toRun = synchronized(this) {
            check(!done) { "Task is already complete" }
            done = true
            value = result
            exception = error
            listeners.toList().also { listeners.clear() }
        }
        toRun.forEach { main.post { it.onComplete(this) } }
    }
}

class TaskCompletionSource<T> {
    val task = Task<T>()

    fun setResult(result: T?) = task.complete(result, null)

    fun setException(e: Exception) = task.complete(null, e)
}
