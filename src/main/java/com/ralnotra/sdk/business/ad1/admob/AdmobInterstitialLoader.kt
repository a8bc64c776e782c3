/*
 * Loads and shows Google Mobile Ads interstitials for the unit id in AppMetaConfig. load asks the
 * SDK for one ad on the current activity and wraps it with this loader. show attaches revenue
 * reporting and a full-screen callback, then displays the ad on the activity current at that time.
 * The game's callback gets 1 when the ad is dismissed and 0 when it fails to show, so a successful
 * result arrives only after the ad closes.
 */
package com.ralnotra.sdk.business.ad1.admob

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.ralnotra.sdk.business.AppMetaConfig
import com.ralnotra.sdk.business.LangText
import com.ralnotra.sdk.business.ad.AdEventReporter
import com.ralnotra.sdk.business.ad.AdInfo
import com.ralnotra.sdk.business.ad.AdLoader
import com.ralnotra.sdk.business.ad.AdShowOptions
import com.ralnotra.sdk.business.ad.PricedAd
import com.ralnotra.sdk.business.textOf
import com.ralnotra.sdk.common.ActivityHolder

/** Admob interstitials for the Admob interstitial unit, when Admob is enabled. */
object AdmobInterstitialLoader : AdLoader {
    override val name = ConsentManager.platformName

    /**
     * An empty unit id counts as disabled whatever admobEnabled says.
     */
    fun isEnabled(): Boolean = AppMetaConfig.admobEnabled && adUnitId().isNotEmpty()

    fun getInstance(): AdLoader = this

    override fun adUnitId(): String = AppMetaConfig.interAdUnionId

    override fun load(fn: (PricedAd?, Throwable?) -> Unit) {
        val callback = object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) = fn(AdmobAdWrapper(this@AdmobInterstitialLoader, ad), null)

            override fun onAdFailedToLoad(error: LoadAdError) = fn(null, Exception("code=${error.code},msg=${error.message}"))
        }
        // Throws when no activity is held; the activity used here can differ from the one current
        // at show time.
        InterstitialAd.load(ActivityHolder.currentActivity()!!, adUnitId(), AdRequest.Builder().build(), callback)
    }

    override fun show(ad: PricedAd, info: AdInfo, options: AdShowOptions) {
        val interstitial = (ad as AdmobAdWrapper).ad as InterstitialAd
        // Set before show, so a paid event during display is caught.
        interstitial.onPaidEventListener = OnPaidEventListener {
            AdEventReporter.reportRevenue(info, AdmobPriceInfo(this, it), options.pname)
        }
        interstitial.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() = AdEventReporter.reportClick(info, AdmobPriceInfo(this@AdmobInterstitialLoader, null), options.pname)

            // Reads options.callback at dismissal, so a callback swapped with replaceCallback
            // meanwhile gets the result.
            override fun onAdDismissedFullScreenContent() = options.callback(1, textOf(LangText.Success), "")

            override fun onAdFailedToShowFullScreenContent(error: AdError) = options.callback(0, textOf(LangText.AdFail), "")
        }
        interstitial.show(ActivityHolder.currentActivity()!!)
    }
}
