/*
 * Defines what the ad formats share. An AdLoader loads and shows one network's ads, and each load
 * yields a PricedAd that points back to its loader. AdModule ranks PricedAds by price and expiry.
 * AdInfoBase fills a revenue report's network name and ad unit from the loader.
 */
package com.ralnotra.sdk.business.ad

/** One ad network's source of one ad format. */
interface AdLoader {
    val name: String

    fun adUnitId(): String

    /** Loads one ad; fn gets it, or the error, on the main thread. */
    fun load(fn: (PricedAd?, Throwable?) -> Unit)

    /** Shows ad for the show described by info; the result goes to options.callback. */
    fun show(ad: PricedAd, info: AdInfo, options: AdShowOptions)
}

/** A loaded full-screen ad with its price, told how the auction among the ready ads went. */
interface PricedAd {
    val platform: AdLoader
    val price: Double
    val adType: String
    val networkName: String

    fun isExpired(expireTime: Long): Boolean

    /**
     * The same check as isExpired unless an ad overrides it.
     */
    fun isExpiredAt(time: Long): Boolean = isExpired(time)

    fun notifyWin(price: Double, secondName: String) {}

    fun notifyLoss(price: Double, firstName: String) {}
}

/** Revenue info of an ad from platform: the network's name and the ad unit it filled. */
abstract class AdInfoBase(val platform: AdLoader) : AdInfo2 {
    override val adType: String? get() = platform.name
    override val placementName: String? get() = platform.adUnitId()
}
