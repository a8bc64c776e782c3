/*
 * Holds ad type codes, builds ad IDs from a config prefix plus a thread-safe counter, and maps
 * network names to vendor numbers.
 */
package com.ralnotra.sdk.business.ad

import com.ralnotra.sdk.business.AppConfig
import kotlinx.atomicfu.atomic

object AdUnitIds {
    const val AD_TYPE_REWARDED = "6"
    const val AD_TYPE_INTERSTITIAL = "3"
    const val AD_TYPE_BANNER = "4"
    const val AD_TYPE_APP_OPEN = "1"

    private val idCounter = atomic(0)

    fun nextAdId(): String = "${AppConfig.adIdPrefix}_${idCounter.getAndIncrement()}"

    /**
     * Null or unlisted values, for example "max", fall back to 5.
     */
    fun getVendorId(adType: String?): Int = when (adType) {
        "net-marvel" -> 11
        "bigo" -> 10
        "huawei" -> 6
        "admob" -> 7
        else -> 5
    }
}
