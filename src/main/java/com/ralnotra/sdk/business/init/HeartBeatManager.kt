/*
 * Sends a heartbeat every 60 seconds while the app has a started activity, and pauses it when the
 * last one stops. Lifecycle callbacks flip the inBackground flag and post start or stop work to
 * MainExecutor. Starting schedules HeartBeatPusher.pushHeartBeat on the shared scheduler. Stopping
 * cancels that task and saves its remaining delay in HeartBeatState, so a later start keeps the
 * same cadence. HeartBeatState is also the lock that both paths share.
 */
package com.ralnotra.sdk.business.init

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.ralnotra.sdk.business.AppConfig
import com.ralnotra.sdk.common.executor.MainExecutor
import io.github.aakira.napier.Napier
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.atomicfu.atomic

class HeartBeatManager private constructor() : Application.ActivityLifecycleCallbacks {
    private var activityCount = 0
    /**
     * Starts false, so only a start that follows a stop to the background triggers the heartbeat.
     */
    private val inBackground = atomic(false)

    private val heartBeatState = HeartBeatState()

    companion object {
        private val instanceLazy =
            lazy { HeartBeatManager() }

        val instance : HeartBeatManager
            get() {
                return instanceLazy.value
            }
    }

    fun startPushHeartBeat() {
        // This is a lock-free fast path that relies on the volatile future. The check is repeated
        // under the lock because another thread may schedule in between.
        if (heartBeatState.future != null) {
            return
        }
        synchronized(heartBeatState) {
            if (heartBeatState.future != null) {
                return
            }

            // This is 60 on a first start, or the remainder saved by a stop: stopped with 20s
            // left, the next push comes 20s after restart.
            val initialDelay = heartBeatState.initialDelay
            Napier.d { "startPushHeartBeat - initialDelay=${initialDelay}" }
            val future = MainExecutor.Schedulers.scheduler
                .scheduleAtFixedRate(
                    HeartBeatPusher::pushHeartBeat,
                    initialDelay, 60, TimeUnit.SECONDS
                )
            heartBeatState.markStarted(future)
        }
    }

    fun startPushHeartBeatAsync() {
        MainExecutor.instance.execute {
            Napier.d { "startPushHeartBeatAsync" }
            startPushHeartBeat()
        }
    }

    fun stopPushHeartBeatAsync() {
        MainExecutor.instance.execute {
            Napier.d { "stopPushHeartBeatAsync" }
            synchronized(heartBeatState) {
                val future = heartBeatState.future
                if (future != null) {
                    if (future.cancel(false)) {
                        // This is the time left until the next run; a value of zero or less means
                        // a push was due, so it is sent now instead of being skipped.
                        val initialDelay = future.getDelay(TimeUnit.SECONDS)
                        if (initialDelay <= 0) {
                            HeartBeatPusher.pushHeartBeat()
                        }
                        heartBeatState.markStopped(initialDelay)
                    } else {
                        // The task was already done or cancelled, so the delay resets to the full
                        // 60 seconds.
                        heartBeatState.markStopped(0)
                    }
                }
            }
        }
    }

    override fun onActivityStarted(activity: Activity) {
        // The count only reaches zero when every started activity has stopped.
        if (++activityCount > 0 && inBackground.compareAndSet(true, false)) {
            HeartBeatPusher.setForeground(true)
            startPushHeartBeatAsync()
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (--activityCount <= 0 && inBackground.compareAndSet(false, true)) {
            AppConfig.eventLogger().log("stop", emptyMap())
            stopPushHeartBeatAsync()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    data class HeartBeatState(@Volatile var future: ScheduledFuture<*>? = null, var initialDelay: Long = 60) {
        // Clears the future; a non-positive remaining delay falls back to the 60-second period.
        fun markStopped(delay: Long) {
            future = null
            initialDelay = if (delay <= 0) 60 else delay
        }

        fun markStarted(future: ScheduledFuture<*>) {
            this.future = future
            // The saved remainder is used up, so the next stop records a fresh value.
            initialDelay = 60
        }
    }
}
