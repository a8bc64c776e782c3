/*
 * Handles push-messaging callbacks. A new token is posted on EventBus as FAIDReady with the pair
 * (2, token). Incoming data maps are processed on MainExecutor: the "_e" key selects the event,
 * and the remaining entries are logged as "msg".
 */
package com.ralnotra.sdk.business.init

import com.ralnotra.sdk.business.AppConfig
import com.ralnotra.sdk.business.SdkEvent
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.executor.MainExecutor
import io.github.aakira.napier.Napier
import kotlin.jvm.JvmStatic

object MessageHelper {
    @JvmStatic
    fun dispatchToken(token: String) {
        Napier.d { "MessageHelper new token=${token}" }
        EventBus.post(SdkEvent.FAIDReady.ordinal, Pair(2, token), true)
    }

    @JvmStatic
    fun handleData(data: MutableMap<String, String>) {
        MainExecutor.instance.execute {
            // This removes the key from the caller's map, so "_e" is left out of the logged data.
            // A missing or empty value drops the message.
            val event = data.remove("_e") ?: return@execute

            if (event.isEmpty()) {
                return@execute
            }

            Napier.d { "MessageHelper::handleData event=$event,data=$data" }

            AppConfig.eventLogger().log("msg", data.toMap())

            when (event) {
                "user_seg" -> {
                    val seg = data["u_seg"]
                    val segVersion = data["u_seg_v"]
                    // Both the segment and its version must be non-empty, otherwise nothing is
                    // posted.
                    if (!seg.isNullOrEmpty() && !segVersion.isNullOrEmpty()) {
                        EventBus.post(SdkEvent.RemoteConfigSeg.ordinal, Pair(seg, segVersion))
                    }
                }

                else -> {}
            }
        }
    }
}
