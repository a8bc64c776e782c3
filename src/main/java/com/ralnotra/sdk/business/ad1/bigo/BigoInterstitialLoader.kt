/*
 * Loads and shows Bigo interstitials. load builds a loader whose listener wraps the loaded ad with
 * this loader or turns the error into an exception, then requests the configured slot. show sets
 * one interaction listener that reports revenue and clicks and answers the game on close or error.
 * The loader counts as enabled only when both the Bigo app id and the slot id are set.
 */
package com.ralnotra.sdk.business.ad1.bigo

import com.ralnotra.sdk.business.AppMetaConfig
import com.ralnotra.sdk.business.LangText
import com.ralnotra.sdk.business.ad.AdEventReporter
import com.ralnotra.sdk.business.ad.AdInfo
import com.ralnotra.sdk.business.ad.AdLoader
import com.ralnotra.sdk.business.ad.AdShowOptions
import com.ralnotra.sdk.business.ad.PricedAd
import com.ralnotra.sdk.business.textOf
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdInteractionListener
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.InterstitialAd
import sg.bigo.ads.api.InterstitialAdLoader
import sg.bigo.ads.api.InterstitialAdRequest

/** Bigo interstitials for the configured Bigo slot; revenue is reported on the impression. */
object BigoInterstitialLoader : AdLoader {
    override val name = "bigo"

    fun isEnabled(): Boolean = AppMetaConfig.bigoAppId.isNotEmpty() && adUnitId().isNotEmpty()

    fun getInstance(): AdLoader = this

    override fun adUnitId(): String = AppMetaConfig.bigoInterUnionId

    override fun load(fn: (PricedAd?, Throwable?) -> Unit) {
        val listener = object : AdLoadListener<InterstitialAd> {
            override fun onAdLoaded(ad: InterstitialAd) = fn(BigoInterstitialAd(this@BigoInterstitialLoader, ad), null)

            override fun onError(err: AdError) = fn(null, Exception("code=${err.code},msg=${err.message}"))
        }
        InterstitialAdLoader.Builder().withAdLoadListener(listener).build()
            .loadAd(InterstitialAdRequest.Builder().withSlotId(adUnitId()).build())
    }

    override fun show(ad: PricedAd, info: AdInfo, options: AdShowOptions) {
        val interstitial = (ad as BigoInterstitialAd).ad
        interstitial.setAdInteractionListener(object : AdInteractionListener {
            // A new BigoInterstitialInfo is built from the ad at each impression and click, so
            // each report carries the values the ad has at that moment.
            override fun onAdImpression() = AdEventReporter.reportRevenue(info, BigoInterstitialInfo(this@BigoInterstitialLoader, interstitial), options.pname)

            override fun onAdClicked() = AdEventReporter.reportClick(info, BigoInterstitialInfo(this@BigoInterstitialLoader, interstitial), options.pname)

            override fun onAdOpened() {}

            // Code 1 on close and 0 on any ad error; options.callback is read when the event
            // arrives.
            override fun onAdClosed() = options.callback(1, textOf(LangText.Success), "")

            override fun onAdError(error: AdError) = options.callback(0, textOf(LangText.AdFail), "")
        })
        // The listener is set first, so events from this show reach it.
        interstitial.show()
    }
}
