// Stand-in for AppLovin MAX's ad model: a loaded ad, its format, an error and the listeners MAX
// calls.
package com.applovin.mediation

class MaxAdFormat private constructor(val label: String) {
    companion object {
        @JvmField val BANNER = MaxAdFormat("BANNER")
        @JvmField val INTERSTITIAL = MaxAdFormat("INTER")
        @JvmField val APP_OPEN = MaxAdFormat("APPOPEN")
    }
}

/** A filled ad: revenue is what one impression pays, in USD. */
class MaxAd(val adUnitId: String, val format: MaxAdFormat, val revenue: Double) {
    /**
     * networkName is always "AppLovin" in this stub, whereas MAX names the network that served the
     * ad.
     */
    val networkName = "AppLovin"
    val networkPlacement = adUnitId
    val revenuePrecision = "exact"
}

class MaxError(val code: Int, val message: String)

interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd)
    fun onAdDisplayed(ad: MaxAd)
    fun onAdHidden(ad: MaxAd)
    fun onAdClicked(ad: MaxAd)
    fun onAdLoadFailed(adUnitId: String, error: MaxError)
    fun onAdDisplayFailed(ad: MaxAd, error: MaxError)
}

interface MaxAdViewAdListener : MaxAdListener {
    fun onAdExpanded(ad: MaxAd)
    fun onAdCollapsed(ad: MaxAd)
}

fun interface MaxAdRevenueListener {
    fun onAdRevenuePaid(ad: MaxAd)
}
