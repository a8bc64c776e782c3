// Stand-in for Google Mobile Ads' interstitial: fills at the price set for its unit in AdFill,
// expires, shows once and calls back on the main thread.
package com.google.android.gms.ads.interstitial

import adfill.AdFill
import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class InterstitialAd private constructor(val adUnitId: String, private val ecpm: Double) {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    var onPaidEventListener: OnPaidEventListener? = null
    private val expiresAt = AdFill.now() + AdFill.lifetimeMs
    private var shown = false

    /** Shown, paid, then dismissed when the user closes it. */
    fun show(activity: Activity) = AdFill.post {
        val cb = fullScreenContentCallback
        if (shown || AdFill.now() >= expiresAt) {
            cb?.onAdFailedToShowFullScreenContent(AdError(1, "The ad has already been shown or has expired."))
        } else {
            // Nothing is drawn: impression, paid value and dismissal come in one posted run, where
            // Google's interstitial is dismissed only once the user closes it.
            shown = true
            cb?.onAdImpression()
            onPaidEventListener?.onPaidEvent(AdValue.ofEcpm(ecpm))
            cb?.onAdDismissedFullScreenContent()
        }
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) = AdFill.post {
            val ecpm = AdFill.prices[adUnitId]
            if (ecpm == null) callback.onAdFailedToLoad(LoadAdError(3, "No fill.")) else callback.onAdLoaded(InterstitialAd(adUnitId, ecpm))
        }
    }
}
