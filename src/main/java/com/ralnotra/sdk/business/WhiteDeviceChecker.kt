/*
 * Asks the backend whether the current device is whitelisted and reports true or false through
 * EventBus under an event id the caller chooses. The work runs on a background thread. It reads
 * the advertising ID, sends a signed POST carrying the device id and that ID, and then decodes the
 * result field of the reply. It compares the second field of the decoded text with the request's
 * did parameter. A request error, or a missing or empty result, posts false.
 */
package com.ralnotra.sdk.business

import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.executor.MainExecutor
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.util.JsonUtil
import com.ralnotra.sdk.common.util.TextDecoder
import com.google.android.gms.ads.identifier.AdvertisingIdClient

/** Fetch Google Advertising ID, returning null on failure. */
fun getAdvertisingId(): String? =
    try {
        // Throws when no activity is current; the catch below turns that, like any failure from
        // the advertising ID client, into a reported error and a null return.
        val context = ActivityHolder.currentActivity()!!
        val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
        adInfo.id
    } catch (t: Throwable) {
        ErrorReporter.report(t)
        null
    }

/**
 * Asks the server whether this device is whitelisted and posts the result to inviteEventId.
 */
fun checkWhiteDevice(inviteEventId: Int) {
    MainExecutor.runOnBackground {
        val receiveTimeout = 15000
        val url = AppConfig.buildUrl("/sdk/api/checkWhiteDevice")
        val request = HttpRequest("POST", url, receiveTimeout)

        val deviceInfo = AppConfig.deviceInfo
        // This runs inside the background task, which matters because the Google advertising ID
        // lookup blocks and must not run on the main thread.
        val faid = getAdvertisingId()
        // The leading comma leaves the first field empty, and a missing advertising ID leaves a
        // trailing comma, for example ",abc123,".
        val data = ",${deviceInfo.deviceId},${faid ?: ""}"

        val params: Map<String, Any?> =
            mapOf(
                "data" to NormalizedString(data),
            )

        ApiClient.send(request, params, 0, sig = true) { error, response, requestParams: Map<String, Any?> ->
            if (error != null) {
                EventBus.post(inviteEventId, false)
                return@send
            }

            val json = response!!.json()!!
            val content = JsonUtil.getObject(json, "content")
            val result =
                if (content != null) {
                    JsonUtil.getString(content, "result")
                } else {
                    null
                }

            if (result.isNullOrEmpty()) {
                EventBus.post(inviteEventId, false)
                return@send
            }

            // Remove 2-char prefix, decode, split by "_^", compare the second field with did
            val decoded = result.substring(2)
            val decodedText = TextDecoder.decode(decoded)

            // When decoding returns null, no event is posted for inviteEventId at all.
            if (decodedText != null) {
                val fields = decodedText.split("_^")
                // Needs at least one "_^" separator in the decoded text to have a second field.
                val did = fields[1]
                if (did == requestParams["did"]) {
                    EventBus.post(inviteEventId, true)
                } else {
                    EventBus.post(inviteEventId, false)
                }
            }
        }
    }
}
