/*
 * Loads and shows Google Mobile Ads banners through the AdLoader contract. load builds a new
 * AdView on the current activity and reports back when that view loads or fails. show takes the
 * same view from the wrapper, attaches revenue and click reporting for this show, and places it in
 * the centre banner slot. The unit id comes from the loaded app config on every call, so config()
 * must already be filled.
 */
package com.ralnotra.sdk.business.ad1.admob

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.ralnotra.sdk.business.AppConfig
import com.ralnotra.sdk.business.AppMetaConfig
import com.ralnotra.sdk.business.LangText
import com.ralnotra.sdk.business.ad.AdEventReporter
import com.ralnotra.sdk.business.ad.AdInfo
import com.ralnotra.sdk.business.ad.AdLoader
import com.ralnotra.sdk.business.ad.AdShowOptions
import com.ralnotra.sdk.business.ad.BannerLayout
import com.ralnotra.sdk.business.ad.BannerManager
import com.ralnotra.sdk.business.ad.PricedAd
import com.ralnotra.sdk.business.textOf
import com.ralnotra.sdk.common.ActivityHolder

/** Admob banners for the app's banner unit, when Admob is enabled; a show fills the centre slot. */
object AdmobBannerLoader : AdLoader {
    override val name = ConsentManager.platformName

    fun isEnabled(): Boolean = AppMetaConfig.admobEnabled && adUnitId().isNotEmpty()

    fun getInstance(): AdLoader = this

    override fun adUnitId(): String = AppConfig.config().bannerUnionId

    override fun load(fn: (PricedAd?, Throwable?) -> Unit) {
        // Throws when no activity is held; every load builds a new view.
        val view = AdView(ActivityHolder.currentActivity()!!)
        view.setAdSize(AdSize.BANNER)
        view.adUnitId = adUnitId()
        view.adListener = object : AdListener() {
            override fun onAdLoaded() = fn(AdmobAdWrapper(this@AdmobBannerLoader, view), null)

            override fun onAdFailedToLoad(error: LoadAdError) = fn(null, Exception("code=${error.code},msg=${error.message}"))
        }
        view.loadAd(AdRequest.Builder().build())
    }

    override fun show(ad: PricedAd, info: AdInfo, options: AdShowOptions) {
        val view = (ad as AdmobAdWrapper).ad as AdView
        // Each paid event's AdValue goes to AdmobPriceInfo and is reported with this show's info
        // and placement name.
        view.onPaidEventListener = OnPaidEventListener {
            AdEventReporter.reportRevenue(info, AdmobPriceInfo(this, it), options.pname)
        }
        // Replacing the listener ends the load callbacks set in load; from here on only clicks are
        // reported.
        view.adListener = object : AdListener() {
            override fun onAdClicked() = AdEventReporter.reportClick(info, AdmobPriceInfo(this@AdmobBannerLoader, null), options.pname)
        }
        BannerLayout.addToSlot(view, BannerManager.Position.CENTER)
        // Success (code 1) is sent as soon as the view is added to the slot, before the banner has
        // been seen.
        options.callback(1, textOf(LangText.Success), "")
    }
}
