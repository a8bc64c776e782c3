/*
 * Reports ad clicks and ad revenue twice: once as a server event sent through the API client, and
 * once as a push event through PushEventDispatcher. reportClick and reportRevenue copy fields of
 * the AdInfo2 into a data map and hand it to reportEvent, which adds the ad's type and id before
 * sending. Each then builds its own push parameter map, using adTypeNames to turn the ad type into
 * a format name.
 */
package com.ralnotra.sdk.business.ad

import com.ralnotra.sdk.business.AppConfig
import com.ralnotra.sdk.business.push.PushEvent
import com.ralnotra.sdk.business.push.PushEventDispatcher
import com.ralnotra.sdk.business.push.PushParam
import com.ralnotra.sdk.business.push.sendEvent
import com.ralnotra.sdk.common.util.BundleUtil

object AdEventReporter {
    /**
     * Only these four types have a name; callers send an empty format for any other type.
     */
    val adTypeNames = mapOf(
        AdUnitIds.AD_TYPE_BANNER to "banner",
        AdUnitIds.AD_TYPE_REWARDED to "rewarded_video",
        AdUnitIds.AD_TYPE_APP_OPEN to "app_open",
        AdUnitIds.AD_TYPE_INTERSTITIAL to "interstitial",
    )

    fun reportEvent(event: String, ad: AdInfo, union: String?, code: String?, data: MutableMap<String, String?>) {
       // This writes into the caller's map, so the caller sees the change. Any "adtype" or "id"
       // key the caller set is overwritten with the AdInfo values.
       data["adtype"] = ad.adType
       data["id"] = ad.adId

        // Only union goes through AdUnitIds.getVendorId. code and event are sent as given, and
        // data is nested as one map value.
        AppConfig.apiClient().sendEvent(
            "/flowsdk/ad",
            mapOf(
                "union" to AdUnitIds.getVendorId(union),
                "code" to code,
                "event" to event,
                "data" to data,
            ),
        )
    }

    /**
     * The server event and the push event read the same pad fields. For example, pad.currency is
     * the server "code" and also the push AdUnitName.
     */
    fun reportClick(ad: AdInfo, pad: AdInfo2, pname: String) {
        reportEvent(
            "click",
            ad,
            pad.adType,
            pad.currency,
            mutableMapOf(
                "pname" to pname,
                "runion" to pad.adId,
                "rcode" to pad.networkName
            )
        )

        val eventName = PushEvent.AdClick
        val params = mapOf(
            PushParam.AdPlatform to pad.adType,
            PushParam.AdFormat to (adTypeNames[ad.adType] ?: ""),
            PushParam.AdUnitName to pad.currency,
        )
        PushEventDispatcher.dispatch(eventName, params)
    }

    fun reportRevenue(ad: AdInfo, pad: AdInfo2, pname: String) {
        // Only the server event gets this four-decimal string. The push event below sends the raw
        // revenue divided by 1000.
        val recpm = BundleUtil.formatDecimal(pad.revenue, 4)

        reportEvent(
            "revenue",
            ad,
            pad.adType,
            pad.currency,
             mutableMapOf(
                "pname" to pname,
                "runion" to pad.adId,
                "rcode" to pad.networkName,
                "recpm" to recpm,
                "precision" to (pad.adUnit ?: ""),
                "currency" to pad.placementName,
            )
        )

        val eventName = PushEvent.AdRevenue
        val params = mapOf(
            PushParam.AdPlatform to pad.adType,
            PushParam.AdSource to pad.adId,
            PushParam.AdFormat to (adTypeNames[ad.adType] ?: ""),
            PushParam.AdUnitName to pad.currency,
            PushParam.AdPrecision to (pad.adUnit ?: ""),
            PushParam.AdPlacement to pad.networkName,
            PushParam.Value to pad.revenue / 1000,
            PushParam.Currency to pad.placementName,
        )
        PushEventDispatcher.dispatch(eventName, params)
    }
}
