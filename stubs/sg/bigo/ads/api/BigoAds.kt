// Stand-in for the Bigo ads API (sg.bigo.ads.api): requests, loaders and bidding ads that fill at
// the price set for their slot in AdFill, expire, and call back on the main thread.
package sg.bigo.ads.api

import adfill.AdFill
import android.view.View
import android.widget.FrameLayout
import sg.bigo.ads.BigoAdSdk

class AdConfig private constructor(val appId: String) {
    class Builder {
        private var appId = ""
        fun setAppId(id: String) = apply { appId = id }
        fun build() = AdConfig(appId)
    }
}

class AdError(val code: Int, val message: String)

enum class AdSize { BANNER }

interface AdLoadListener<T> {
    fun onAdLoaded(ad: T)
    fun onError(err: AdError)
}

interface AdInteractionListener {
    fun onAdError(error: AdError)
    fun onAdImpression()
    fun onAdClicked()
    fun onAdOpened()
    fun onAdClosed()
}

/** The bid an ad won its fill with; the auction's result is told back to it. */
class Bid internal constructor(private val slotId: String, val price: Double) {
    fun notifyWin(secondPrice: Double, secondBidder: String) = AdFill.notice("win", slotId, secondPrice, secondBidder)

    fun notifyLoss(firstPrice: Double, firstBidder: String, lossReason: Int) = AdFill.notice("loss", slotId, firstPrice, firstBidder)
}

abstract class Ad internal constructor(slotId: String, price: Double) {
    val bid: Bid? = Bid(slotId, price)
    private val expiresAt = AdFill.now() + AdFill.lifetimeMs
    private var destroyed = false
    protected var listener: AdInteractionListener? = null

    val isExpired: Boolean get() = destroyed || AdFill.now() >= expiresAt

    fun setAdInteractionListener(listener: AdInteractionListener) {
        this.listener = listener
    }

    open fun destroy() {
        destroyed = true
        listener = null
    }
}

/** A banner: an impression when its view first comes on screen; a tap is a click. */
class BannerAd internal constructor(slotId: String, price: Double) : Ad(slotId, price) {
    private val view = object : FrameLayout(BigoAdSdk.context!!) {
        private var seen = false

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            if (!seen) {
                seen = true
                AdFill.post { listener?.onAdImpression() }
            }
        }
    }.apply { setOnClickListener { AdFill.post { listener?.onAdClicked() } } }

    fun adView(): View = view
}

/** Full screen: opened, seen, then closed when the user closes it; an ad shows once. */
class InterstitialAd internal constructor(slotId: String, price: Double) : Ad(slotId, price) {
    private var shown = false

    fun show() = AdFill.post {
        if (shown || isExpired) {
            listener?.onAdError(AdError(1006, "ad expired or shown"))
        } else {
            shown = true
            listener?.onAdOpened()
            listener?.onAdImpression()
            listener?.onAdClosed()
        }
    }
}

/** Fills one request for slotId: needs the SDK started and a price for the slot. */
private fun <T> fill(slotId: String, listener: AdLoadListener<T>?, make: (Double) -> T) = AdFill.post {
    val price = AdFill.prices[slotId]
    when {
        !BigoAdSdk.isInitialized() -> listener?.onError(AdError(1000, "sdk not initialized"))
        price == null -> listener?.onError(AdError(1001, "no fill"))
        else -> listener?.onAdLoaded(make(price))
    }
}

class BannerAdRequest private constructor(val slotId: String, val sizes: List<AdSize>) {
    class Builder {
        private var slotId = ""
        private var sizes = listOf<AdSize>()
        fun withSlotId(id: String) = apply { slotId = id }
        fun withAdSizes(vararg s: AdSize) = apply { sizes = s.toList() }
        fun build() = BannerAdRequest(slotId, sizes)
    }
}

class BannerAdLoader private constructor(private val listener: AdLoadListener<BannerAd>?) {
    class Builder {
        private var listener: AdLoadListener<BannerAd>? = null
        fun withAdLoadListener(l: AdLoadListener<BannerAd>) = apply { listener = l }
        fun build() = BannerAdLoader(listener)
    }

    fun loadAd(request: BannerAdRequest) = fill(request.slotId, listener) { BannerAd(request.slotId, it) }
}

class InterstitialAdRequest private constructor(val slotId: String) {
    class Builder {
        private var slotId = ""
        fun withSlotId(id: String) = apply { slotId = id }
        fun build() = InterstitialAdRequest(slotId)
    }
}

class InterstitialAdLoader private constructor(private val listener: AdLoadListener<InterstitialAd>?) {
    class Builder {
        private var listener: AdLoadListener<InterstitialAd>? = null
        fun withAdLoadListener(l: AdLoadListener<InterstitialAd>) = apply { listener = l }
        fun build() = InterstitialAdLoader(listener)
    }

    fun loadAd(request: InterstitialAdRequest) = fill(request.slotId, listener) { InterstitialAd(request.slotId, it) }
}
