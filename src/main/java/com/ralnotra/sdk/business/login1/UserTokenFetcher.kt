/*
 * Requests a user token from the SDK token endpoint and posts the outcome to the caller's event
 * id. It posts null on a request error or missing content, otherwise a Data built from the
 * response fields.
 */
package com.ralnotra.sdk.business.login1

import com.ralnotra.sdk.business.ApiClient
import com.ralnotra.sdk.business.AppConfig
import com.ralnotra.sdk.common.ErrorInfo
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.util.getLong
import com.ralnotra.sdk.common.util.getObject
import com.ralnotra.sdk.common.util.getString

internal class UserTokenFetcher {

    fun requestUserToken(timeout: Int, eventId: Int) {
        val request = HttpRequest("POST", AppConfig.buildUrl("/sdk/user/token"), timeout)
        ApiClient.send(
            request, emptyMap(), 7
        ) { err, resp, data ->
            if (err != null) {
                EventBus.post(eventId, null)
                return@send
            }
            val json = resp!!.json()!!
            val content = json.getObject("content")
            // A body without content is reported but posted as null, just like a request error, so
            // receivers cannot tell the two apart.
            if (content == null) {
                val info = ErrorInfo("HandlerUserToken_fail", "content empty")
                ErrorReporter.report(info)
                EventBus.post(eventId, null)
                return@send
            }
            // Missing fields fall back to empty strings and a time of 0, so Data is posted even
            // when the custom token is absent.
            val region = content.getString("api_region") ?: ""
            val country = content.getString("country") ?: ""
            val customToken = content.getString("firebase_custom_token") ?: ""
            val time = content.getLong("time") ?: 0L
            EventBus.post(eventId, Data(region, country, customToken, time))
        }
    }

    data class Data(
        val region: String,
        val country: String,
        val customToken: String,
        val time: Long
    )
}
