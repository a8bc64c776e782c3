/*
 * Sends one heartbeat per call. It bumps the session's heartbeat count, posts that count with a
 * foreground flag, and reports any send error. The flag is atomic and read with getAndSet(false),
 * so one return from background marks exactly one heartbeat even when calls overlap.
 */
package com.ralnotra.sdk.business.init

import com.ralnotra.sdk.business.ApiClient
import com.ralnotra.sdk.business.AppConfig
import com.ralnotra.sdk.business.SessionCounters
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.util.ExceptionUtil
import kotlinx.atomicfu.atomic

/** Tells the server the app is alive; HeartBeatManager calls it every 60 seconds. */
object HeartBeatPusher {
    private val foreground = atomic(false)

    /** Marks a return from background, sent with the next heartbeat only. */
    fun setForeground(value: Boolean) {
        foreground.value = value
    }

    fun pushHeartBeat() {
        SessionCounters.instance.incrementHeartbeat()
        val params = mapOf(
            "count" to SessionCounters.instance.getHeartbeatCount(),
            "fg" to if (foreground.getAndSet(false)) 1 else 0,
        )
        ApiClient.send(HttpRequest("POST", AppConfig.buildUrl("/sdk/api/heartbeat")), params, 0) { e, _, _ ->
            if (e != null) ErrorReporter.report(ExceptionUtil.wrap(e, "/sdk/api/heartbeat_error"))
        }
    }
}
