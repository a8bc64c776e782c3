/*
 * Starts the Bigo ads SDK only when a Bigo app id is configured, using ActivityHolder's
 * application context, which must be set.
 */
package com.ralnotra.sdk.business.ad1.bigo

import com.ralnotra.sdk.business.AppMetaConfig
import com.ralnotra.sdk.common.ActivityHolder
import io.github.aakira.napier.Napier
import sg.bigo.ads.BigoAdSdk
import sg.bigo.ads.api.AdConfig

/** Starts the Bigo ads SDK for the configured Bigo app id. */
object BigoAdManager {
    val instance: BigoAdManager get() = this

    fun initializeAds() {
        if (AppMetaConfig.bigoAppId.isEmpty()) return
        val config = AdConfig.Builder().setAppId(AppMetaConfig.bigoAppId).build()
        BigoAdSdk.initialize(ActivityHolder.applicationContext!!, config) { Napier.i { "Bigo initialized" } }
    }
}
