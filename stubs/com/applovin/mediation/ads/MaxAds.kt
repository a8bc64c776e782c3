// Stand-in for AppLovin MAX's ad objects (banner view, interstitial, app open): each fills at the
// price set for its unit in AdFill, expires, and calls its listeners on the main thread.
package com.applovin.mediation.ads

import adfill.AdFill
import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError

/** The loaded ad of one ad object and its listeners. */
internal class Fill(private val unit: String, private val format: MaxAdFormat) {
    var listener: MaxAdListener? = null
    var revenueListener: MaxAdRevenueListener? = null
    var ad: MaxAd? = null
        private set
    private var expiresAt = 0L

    val isReady: Boolean get() = ad != null && AdFill.now() < expiresAt

    fun load() = AdFill.post {
        val price = AdFill.prices[unit]
        if (price == null) {
            listener?.onAdLoadFailed(unit, MaxError(204, "No fill"))
        } else {
            val loaded = MaxAd(unit, format, price / 1000)
            ad = loaded
            expiresAt = AdFill.now() + AdFill.lifetimeMs
            listener?.onAdLoaded(loaded)
        }
    }

    /** Full screen: displayed, paid, then hidden when the user closes it; an ad shows once. */
    fun show() = AdFill.post {
        val shown = ad
        if (shown == null || !isReady) {
            listener?.onAdDisplayFailed(shown ?: MaxAd(unit, format, 0.0), MaxError(-24, "Ad not ready"))
        } else {
            ad = null
            // MAX puts the ad on screen and calls onAdHidden only when the user closes it; here
            // nothing is drawn, and displayed, revenue paid and hidden all come in one posted run.
            listener?.onAdDisplayed(shown)
            revenueListener?.onAdRevenuePaid(shown)
            listener?.onAdHidden(shown)
        }
    }
}

/** A full-screen ad of one format, filled for its unit. */
open class MaxFullscreenAd(adUnitId: String, format: MaxAdFormat) {
    private val fill = Fill(adUnitId, format)
    val isReady: Boolean get() = fill.isReady

    fun setListener(listener: MaxAdListener) { fill.listener = listener }
    fun setRevenueListener(listener: MaxAdRevenueListener) { fill.revenueListener = listener }
    fun loadAd() = fill.load()
    fun showAd() = fill.show()
}

class MaxInterstitialAd(adUnitId: String, activity: Activity) : MaxFullscreenAd(adUnitId, MaxAdFormat.INTERSTITIAL)

class MaxAppOpenAd(adUnitId: String, context: Context) : MaxFullscreenAd(adUnitId, MaxAdFormat.APP_OPEN)

/** A banner: paid once per loaded ad when it first comes on screen; a tap is a click. */
class MaxAdView(adUnitId: String, context: Context) : FrameLayout(context) {
    private val fill = Fill(adUnitId, MaxAdFormat.BANNER)
    private var paid: MaxAd? = null

    init {
        setOnClickListener { fill.ad?.let { ad -> AdFill.post { fill.listener?.onAdClicked(ad) } } }
    }

    fun setListener(listener: MaxAdViewAdListener) { fill.listener = listener }
    fun setRevenueListener(listener: MaxAdRevenueListener) { fill.revenueListener = listener }
    fun loadAd() = fill.load()

    /**
     * Only drops the listeners and keeps the loaded ad, where MAX's destroy releases the ad view
     * and its ad.
     */
    fun destroy() {
        fill.listener = null
        fill.revenueListener = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val ad = fill.ad ?: return
        if (paid !== ad) {
            paid = ad
            AdFill.post { fill.revenueListener?.onAdRevenuePaid(ad) }
        }
    }
}
