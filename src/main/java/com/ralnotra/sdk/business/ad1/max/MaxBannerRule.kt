/*
 * doLoad builds a MaxAdView on the current activity. Once MaxLoad reports a priced ad, doLoad
 * wraps the view in a MaxBanner candidate, which takes its price from that ad. doShow and
 * doDestroy then act on that same view: show places it centered at wrap size in the slot for the
 * position, and destroy empties the slot before destroying the view.
 */
package com.ralnotra.sdk.business.ad1.max

import android.view.Gravity
import android.widget.FrameLayout
import com.applovin.mediation.ads.MaxAdView
import com.ralnotra.sdk.business.AppConfig
import com.ralnotra.sdk.business.ad.AdCandidate
import com.ralnotra.sdk.business.ad.BannerLayout
import com.ralnotra.sdk.business.ad.BannerManager
import com.ralnotra.sdk.business.ad.BannerRule
import com.ralnotra.sdk.business.ad.PricedAd
import com.ralnotra.sdk.common.ActivityHolder

/** MAX banners for a banner slot: a MaxAdView per load, kept until it is shown and replaced. */
class MaxBannerRule : BannerRule() {
    override val name: String get() = "max"
    override val slotId: String get() = AppConfig.config().bannerUnionId

    override fun doLoad(fn: (AdCandidate?, Throwable?) -> Unit) {
        val view = MaxAdView(slotId, ActivityHolder.currentActivity()!!)
        // Readiness is always true and show does nothing, since the banner appears only when
        // doShow adds it to the layout. A null ad gives fn a null candidate along with the error.
        val load = MaxLoad(MaxBannerLoader, { ad, e -> fn(ad?.let { MaxBanner(view, it) }, e) }, { true }, {})
        view.setListener(load)
        view.setRevenueListener(load)
        view.loadAd()
    }

    override fun doShow(pad: AdCandidate, position: BannerManager.Position) {
        // pad must be a MaxBanner made by doLoad, or the cast throws.
        val view = (pad as MaxBanner).view
        view.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        )
        BannerLayout.addToSlot(view, position)
    }

    override fun doDestroy(pad: AdCandidate, position: BannerManager.Position) {
        BannerLayout.clearSlot(position)
        (pad as MaxBanner).view.destroy()
    }

    inner class MaxBanner(val view: MaxAdView, private val ad: PricedAd) : AdCandidate(this@MaxBannerRule) {
        override val price: Double get() = ad.price
        override val networkName: String get() = name

        /**
         * Never reports expiry, whatever expireTime is.
         */
        override fun isExpired(expireTime: Long) = false
    }
}
