/*
 * Turns each load call into one MaxAppOpenAd built on the application context, so no foreground
 * activity is needed. A MaxLoad made from fn and the ad's isReady and showAd is set as both the
 * listener and the revenue listener before loadAd starts the request.
 */
package com.ralnotra.sdk.business.ad1.max

import com.applovin.mediation.ads.MaxAppOpenAd
import com.ralnotra.sdk.business.AppConfig
import com.ralnotra.sdk.business.ad.AdLoader
import com.ralnotra.sdk.business.ad.PricedAd
import com.ralnotra.sdk.common.ActivityHolder

/** MAX app-open ads for the configured app-open unit; each load gets its own ad object. */
object MaxAppOpenLoader : MaxLoader() {
    fun getInstance(): AdLoader = this

    override fun adUnitId(): String = AppConfig.config().appOpenUnionId

    override fun load(fn: (PricedAd?, Throwable?) -> Unit) {
        val ad = MaxAppOpenAd(adUnitId(), ActivityHolder.applicationContext!!)
        val load = MaxLoad(this, fn, ad::isReady, ad::showAd)
        ad.setListener(load)
        ad.setRevenueListener(load)
        ad.loadAd()
    }
}
