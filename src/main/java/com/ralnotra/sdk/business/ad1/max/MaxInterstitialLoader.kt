/*
 * Works like the app-open loader but builds MaxInterstitialAd on the current activity, which must
 * exist when load is called. The MaxLoad made from fn and the ad's isReady and showAd gets both
 * load and revenue callbacks, and both are set before loadAd.
 */
package com.ralnotra.sdk.business.ad1.max

import com.applovin.mediation.ads.MaxInterstitialAd
import com.ralnotra.sdk.business.AppConfig
import com.ralnotra.sdk.business.ad.AdLoader
import com.ralnotra.sdk.business.ad.PricedAd
import com.ralnotra.sdk.common.ActivityHolder

/** MAX interstitials for the configured interstitial unit; each load gets its own ad object. */
object MaxInterstitialLoader : MaxLoader() {
    fun getInstance(): AdLoader = this

    override fun adUnitId(): String = AppConfig.config().interUnionId

    override fun load(fn: (PricedAd?, Throwable?) -> Unit) {
        val ad = MaxInterstitialAd(adUnitId(), ActivityHolder.currentActivity()!!)
        val load = MaxLoad(this, fn, ad::isReady, ad::showAd)
        ad.setListener(load)
        ad.setRevenueListener(load)
        ad.loadAd()
    }
}
