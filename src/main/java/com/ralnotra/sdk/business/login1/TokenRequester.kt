/*
 * Posts the user-info request with the given parameters and retry count. It builds a UserInfo from
 * the reply's content, with missing fields becoming empty strings. A result is stored in
 * PlatformInfoStore under the uid before it is posted, so a listener on eventId can already find
 * it there. An error or missing content stores nothing.
 */
package com.ralnotra.sdk.business.login1

import com.ralnotra.sdk.business.ApiClient
import com.ralnotra.sdk.business.AppConfig
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.util.getObject
import com.ralnotra.sdk.common.util.getString

/** Asks the server for the user info of uid and posts it to eventId: a UserInfo, or null on failure. */
internal class TokenRequester {
    fun request(uid: String, params: Map<String, Any?>, retry: Int, eventId: Int) {
        val request = HttpRequest("POST", AppConfig.buildUrl("/sdk/user/info"))
        ApiClient.send(request, params, retry) { err, resp, _ ->
            val content = if (err == null) resp?.json()?.getObject("content") else null
            val info = content?.let {
                UserInfo(it.getString("platform") ?: "", it.getString("account") ?: "", it.getString("data") ?: "")
            }
            info?.let { PlatformInfoStore.put(uid, it) }
            EventBus.post(eventId, info)
        }
    }
}
