/*
 * Connects AppLovin MAX to the AdLoader contract. MaxAdManager starts the SDK once. A MaxLoad is
 * both the MAX listener and the PricedAd: it reports the load through fn, takes part in the
 * auction at its eCPM, and once show has recorded the show's info and options, routes display,
 * click and revenue events. MaxLoader sends every show to the MaxLoad that loaded the ad.
 * MaxAdInfo turns a MAX ad into revenue info.
 */
package com.ralnotra.sdk.business.ad1.max

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.sdk.AppLovinSdk
import com.ralnotra.sdk.business.LangText
import com.ralnotra.sdk.business.ad.AdEventReporter
import com.ralnotra.sdk.business.ad.AdInfo
import com.ralnotra.sdk.business.ad.AdInfoBase
import com.ralnotra.sdk.business.ad.AdLoader
import com.ralnotra.sdk.business.ad.AdShowOptions
import com.ralnotra.sdk.business.ad.BannerManager
import com.ralnotra.sdk.business.ad.PricedAd
import com.ralnotra.sdk.business.textOf
import com.ralnotra.sdk.common.ActivityHolder
import io.github.aakira.napier.Napier

/** Starts AppLovin MAX, the mediation behind the MAX loaders. */
object MaxAdManager {
    val instance: MaxAdManager get() = this

    fun initializeAds() {
        val sdk = AppLovinSdk.getInstance(ActivityHolder.applicationContext!!)
        // An SDK that is already initialized is left as it is, so repeated calls neither reset the
        // mediation provider nor start a second init.
        if (sdk.isInitialized) return
        sdk.mediationProvider = "max"
        sdk.initializeSdk { Napier.i { "MAX initialized, consent ${it.consentDialogState}" } }
    }
}

/** The MAX loaders: a show goes to the MaxLoad the ad came from. */
abstract class MaxLoader : AdLoader {
    override val name = "max"

    override fun show(ad: PricedAd, info: AdInfo, options: AdShowOptions) = (ad as MaxLoad).show(info, options)
}

/**
 * One MAX load: the listener of one MAX ad object and, once loaded, the ad, priced at its eCPM.
 * Clicks and revenue are reported for the show (a banner's for the banner placement).
 */
class MaxLoad(
    override val platform: AdLoader,
    private val fn: (PricedAd?, Throwable?) -> Unit,
    private val ready: () -> Boolean,
    private val doShow: () -> Unit,
) : PricedAd, MaxAdViewAdListener, MaxAdRevenueListener {
    private var revenue = 0.0
    /**
     * Until show sets them, events are reported with BannerManager's config and current placement
     * name.
     */
    private var info: AdInfo = BannerManager.config
    private var options: AdShowOptions? = null
    private val pname: String get() = options?.pname ?: BannerManager.currentPnameValue

    /**
     * MAX revenue is per impression; multiplying by 1000 gives the per-thousand price the auction
     * compares, so 0.002 becomes 2.0.
     */
    override val price: Double get() = revenue * 1000
    override val adType: String get() = platform.name
    override val networkName: String get() = platform.name

    /**
     * Expired whenever ready() is false; the time argument plays no part.
     */
    override fun isExpired(expireTime: Long) = !ready()

    fun show(info: AdInfo, options: AdShowOptions) {
        this.info = info
        this.options = options
        doShow()
    }

    override fun onAdLoaded(ad: MaxAd) {
        // Captured at load, so price is known before any show.
        revenue = ad.revenue
        fn(this, null)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) = fn(null, Exception("code=${error.code},msg=${error.message}"))

    override fun onAdHidden(ad: MaxAd) {
        // Before any show, options is null, so hidden and failed events answer nobody.
        options?.callback?.invoke(1, textOf(LangText.Success), "")
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        options?.callback?.invoke(0, textOf(LangText.AdFail), "")
    }

    override fun onAdClicked(ad: MaxAd) = AdEventReporter.reportClick(info, MaxAdInfo(platform, ad), pname)

    override fun onAdRevenuePaid(ad: MaxAd) = AdEventReporter.reportRevenue(info, MaxAdInfo(platform, ad), pname)

    override fun onAdDisplayed(ad: MaxAd) {}

    override fun onAdExpanded(ad: MaxAd) {}

    override fun onAdCollapsed(ad: MaxAd) {}
}

/** Revenue info of a MAX ad: the network that filled it, its eCPM and precision. */
class MaxAdInfo(platform: AdLoader, ad: MaxAd) : AdInfoBase(platform) {
    override val adId: String? = ad.networkName
    /**
     * Scaled by 1000 like MaxLoad.price, so reports and the auction use the same per-thousand
     * figure.
     */
    override val revenue: Double = ad.revenue * 1000
    override val adUnit: String? = ad.revenuePrecision
    override val networkName: String? = ad.networkPlacement
}
