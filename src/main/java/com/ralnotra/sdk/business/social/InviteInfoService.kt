/*
 * Asks the invite info endpoint for a value and answers through EventBus under reqId with a pair
 * of strings. A network error or a malformed reply gets null instead. The reply's content.data
 * must hold a non-empty part after the first "_^". Any parse failure is reported under the
 * endpoint tag before null is posted.
 */
package com.ralnotra.sdk.business.social

import com.ralnotra.sdk.business.ApiClient
import com.ralnotra.sdk.business.AppConfig
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.util.ExceptionUtil
import com.ralnotra.sdk.common.util.JsonUtil

class InviteInfoService {
    fun requestInviteInfo(type: String, reqId: Int) {
        val request = HttpRequest(
            method = "POST",
            url = AppConfig.buildUrl("/sdk/invite/inviteInfo")
        )
        
        ApiClient.send(request, mapOf("type" to 1), 4) { e, res, _ ->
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
                    
                    // The split is made only at the first "_^", so "a_^b_^c" gives "a" and "b_^c".
                    // Data with no separator gives one part and is rejected, while an empty first
                    // part is accepted.
                    val parts = data.split("_^", limit = 2)
                    
                    if (parts.size != 2 || parts[1].isEmpty()) {
                        throw Exception("content[data] invalid=$data")
                    }
                    
                    EventBus.post(reqId, Pair(parts[0], parts[1]))
                } catch (ev: Throwable) {
                    ErrorReporter.report(ExceptionUtil.wrap(ev, "/sdk/invite/inviteInfo_error"))
                    EventBus.post(reqId, null)
                }
            }
        }
    }
}
