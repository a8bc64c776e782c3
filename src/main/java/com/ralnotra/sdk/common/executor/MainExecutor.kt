/*
 * Gives the SDK three places to run work: the main looper through one lazily created Handler, a
 * cached pool of daemon background threads, and a separate single-threaded daemon scheduler.
 * EventBus relies on runOnMainThread and schedule to keep all delivery on the main thread.
 */
package com.ralnotra.sdk.common.executor

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import kotlin.time.Duration

/** Runs SDK work on the main thread, in the background or later. */
object MainExecutor {
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Daemon threads do not keep the process alive.
     */
    private val background = Executors.newCachedThreadPool { Thread(it, "flow998-bg").apply { isDaemon = true } }

    /** Queues each task on the main thread. */
    val instance: Executor = Executor { handler.post(it) }

    /** Runs fn at once on the main thread, or queues it there from another thread. */
    fun runOnMainThread(fn: () -> Unit) {
        // Comparing loopers lets main-thread callers run synchronously, before this call returns.
        if (Looper.myLooper() == Looper.getMainLooper()) fn() else handler.post(fn)
    }

    fun runOnBackground(fn: () -> Unit) {
        background.execute(fn)
    }

    /** Runs fn on the main thread once delay has passed. */
    fun schedule(delay: Duration, fn: () -> Unit) {
        // Delays are truncated to whole milliseconds, so 2.5 seconds waits 2500 ms.
        handler.postDelayed(fn, delay.inWholeMilliseconds)
    }

    object Schedulers {
        val scheduler: ScheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor { Thread(it, "flow998-timer").apply { isDaemon = true } }
    }
}
