/*
 * Fetches the current user's invite count once the SetRegion event resolves and answers through
 * EventBus under reqId. A failed region event, an empty region or a network error posts null. The
 * reply's content.data is parsed into uid, count and time. It is accepted only when the uid equals
 * the session uid and the time equals the "time" entry in the map given to the send callback. Then
 * the local current time in milliseconds is posted paired with the count.
 */
package com.ralnotra.sdk.business.social

import com.ralnotra.sdk.business.ApiClient
import com.ralnotra.sdk.business.AppConfig
import com.ralnotra.sdk.business.SdkEvent
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.util.ExceptionUtil
import com.ralnotra.sdk.common.util.JsonUtil

class InviteService {
    fun checkAndFetchInvites(reqId: Int) {
        EventBus.instance.subscribe(SdkEvent.SetRegion.ordinal, 0) { success ->
            if (success) {
                val region = AppConfig.session.region()
                if (region != null && region.isNotEmpty()) {
                    requestInvites(region, reqId)
                    return@subscribe
                }
            }
            EventBus.post(reqId, null)
        }
    }

    private fun requestInvites(region: String, reqId: Int) {
        val request = HttpRequest(
            method = "POST",
            url = AppConfig.buildUrl(region, "/sdk/invite/getInvites")
        )
        
        ApiClient.send(request, emptyMap(), 6) { e, res, map ->
            if (e != null) {
                EventBus.post(reqId, null)
            } else {
                try {
                    val json = res!!.json()!!
                    val content = JsonUtil.getObject(json, "content") ?: throw Exception("content empty")
                    val data = JsonUtil.getString(content, "data")
                    
                    if (data.isNullOrEmpty()) {
                        throw Exception("content[data] empty")
                    }
                    
                    // parts: uid, invite count, request time
                    val parts = ApiClient.parseData(data)
                    
                    // Exactly three non-empty parts are required; anything else is reported and
                    // answered with null.
                    if (parts.size != 3 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty()) {
                        throw Exception("content[data] invalid=$data")
                    }
                    
                    if (AppConfig.session.uid() != parts[0]) {
                        throw Exception("content[data]uid invalid=$data")
                    }

                    if (map["time"] != parts[2]) {
                        throw Exception("content[data]time invalid=$data")
                    }
                    
                    // A count that is not a whole number, such as "3x", throws, so only integer
                    // counts reach the caller.
                    val num = parts[1].toIntOrNull() ?: throw Exception("content[data]num invalid=$data")
                    
                    // The first value is the local clock when the reply is handled, not the time
                    // carried in parts[2].
                    EventBus.post(reqId, Pair(System.currentTimeMillis(), num))
                } catch (ev: Throwable) {
                    ErrorReporter.report(ExceptionUtil.wrap(ev, "/sdk/invite/getInvites_error"))
                    EventBus.post(reqId, null)
                }
            }
        }
    }
}
