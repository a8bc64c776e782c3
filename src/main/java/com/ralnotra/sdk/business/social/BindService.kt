/*
 * Binds this device to an invite and answers the caller through EventBus under reqId. A stored
 * flag means the bind already happened, so the answer is 1 at once. Otherwise it sends the bind
 * only when the cached init info has type "invite", and only after the SetRegion event gives a
 * non-empty region. The invite code and device id go to that region's bind endpoint. Success
 * stores the flag and posts 1; every other path posts null.
 */
package com.ralnotra.sdk.business.social

import com.ralnotra.sdk.business.ApiClient
import com.ralnotra.sdk.business.AppConfig
import com.ralnotra.sdk.business.NormalizedString
import com.ralnotra.sdk.business.PrefKeys
import com.ralnotra.sdk.business.SdkEvent
import com.ralnotra.sdk.business.StorageAccess
import com.ralnotra.sdk.business.init.InitInfo
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.storage.KeyValueStore

class BindService {
    fun bindAccount(reqId: Int) {
        val storage = StorageAccess.getStorage(KeyValueStore)
        val hasBound = storage.contains(PrefKeys.socialBoundKey)
        
        if (hasBound) {
            EventBus.post(reqId, 1, true)
        } else {
            val cachedInitInfo = AppConfig.initInfo.value
            if (cachedInitInfo != null && cachedInitInfo.type == "invite") {
                // A failed region event, or a null or empty region, answers the request with null
                // instead of sending.
                EventBus.instance.subscribe(SdkEvent.SetRegion.ordinal, 9) { success ->
                    if (success) {
                        val region = AppConfig.session.region()
                        if (region != null && region.isNotEmpty()) {
                            sendBind(region, reqId, cachedInitInfo)
                            return@subscribe
                        }
                    }
                    EventBus.post(reqId, null, true)
                }
            } else {
                EventBus.post(reqId, null, true)
            }
        }
    }
    
    private fun sendBind(region: String, reqId: Int, cachedInitInfo: InitInfo) {
        // The payload is the init code and the device id joined by a comma, so code ABC and device
        // d1 give "ABC,d1".
        val params = "${cachedInitInfo.code},${AppConfig.deviceInfo.deviceId}".let { dataStr ->
            mapOf(
                "data" to NormalizedString(dataStr),
                "type" to 2
            )
        }
        
        val request = HttpRequest(
            method = "POST",
            url = AppConfig.buildUrl(region, "/sdk/user/bind")
        )
        
        ApiClient.send(request, params, 4, true) { e, _, _ ->
            if (e == null) {
                val storage = StorageAccess.getStorage(KeyValueStore)
                // The flag is written only after a successful send, so a failed bind is tried
                // again on the next bindAccount call.
                storage.put(PrefKeys.socialBoundKey, true)
                EventBus.post(reqId, 1)
            } else {
                EventBus.post(reqId, null)
            }
        }
    }
}
