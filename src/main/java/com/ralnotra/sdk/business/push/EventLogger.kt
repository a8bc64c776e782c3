/*
 * log gathers the app id, the event name and the data into one params map and passes it to
 * sendEvent; Bound fixes the app id. sendEvent posts to the given path and reports a failure under
 * that path with _error appended.
 */
package com.ralnotra.sdk.business.push

import com.ralnotra.sdk.business.ApiClient
import com.ralnotra.sdk.business.AppConfig
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.util.ExceptionUtil

/** The SDK's own event log on its API server. */
object EventLogger {
    fun log(appId: String, event: String, data: Map<String, Any?>) {
        AppConfig.apiClient().sendEvent("/sdk/event/log", mapOf("app" to appId, "event" to event, "data" to data))
    }

    /** The log of one app. */
    class Bound(private val appId: String) {
        fun log(event: String, data: Map<String, Any?>) = log(appId, event, data)
    }
}

/** Posts one event to path; a failure is reported. */
fun ApiClient.sendEvent(path: String, params: Map<String, Any?>) {
    send(HttpRequest("POST", AppConfig.buildUrl(path)), params, 2) { e, _, _ ->
        if (e != null) {
            // Example: a failed /sdk/event/log post is reported as /sdk/event/log_error.
            ErrorReporter.report(ExceptionUtil.wrap(e, "${path}_error"))
        }
    }
}
