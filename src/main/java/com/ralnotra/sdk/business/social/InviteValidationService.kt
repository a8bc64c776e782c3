/*
 * Claims an invite reward at most once while its stored flag exists, answering through EventBus
 * under reqId. If the flag is set it answers true at once. Otherwise it waits for the SetRegion
 * event and sends the device id to that region's validInvite endpoint. Success stores the flag and
 * posts true; a failed region event, an empty region or a send error posts false.
 */
package com.ralnotra.sdk.business.social

import com.ralnotra.sdk.business.ApiClient
import com.ralnotra.sdk.business.AppConfig
import com.ralnotra.sdk.business.NormalizedString
import com.ralnotra.sdk.business.PrefKeys
import com.ralnotra.sdk.business.SdkEvent
import com.ralnotra.sdk.business.StorageAccess
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.storage.KeyValueStore

class InviteValidationService {
    fun validateInvite(reqId: Int) {
        val storage = StorageAccess.getStorage(KeyValueStore)
        val hasRewarded = storage.contains(PrefKeys.socialInviteRewardedKey)
        
        if (hasRewarded) {
            EventBus.post(reqId, true, true)
        } else {
            EventBus.instance.subscribe(SdkEvent.SetRegion.ordinal, 9) { success ->
                if (success) {
                    val region = AppConfig.session.region()
                    if (region != null && region.isNotEmpty()) {
                        sendValidInvite(region, reqId)
                        return@subscribe
                    }
                }
                EventBus.post(reqId, false, true)
            }
        }
    }
    
    private fun sendValidInvite(region: String, reqId: Int) {
        val request = HttpRequest(
            method = "POST",
            url = AppConfig.buildUrl(region, "/sdk/invite/validInvite")
        )
        
        // The only payload field is the device id, wrapped as a NormalizedString under "data".
        val params = AppConfig.deviceInfo.deviceId.let { deviceId ->
            mapOf("data" to NormalizedString(deviceId))
        }
        
        ApiClient.send(request, params, 4, true) { e, _, _ ->
            if (e == null) {
                val storage = StorageAccess.getStorage(KeyValueStore)
                // The flag is stored before true is posted, so later validateInvite calls skip the
                // network.
                storage.put(PrefKeys.socialInviteRewardedKey, true)
                EventBus.post(reqId, true)
            } else {
                EventBus.post(reqId, false)
            }
        }
    }
}
