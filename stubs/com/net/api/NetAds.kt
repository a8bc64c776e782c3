// Stand-in for the NetAds ad formats (an ad network): banner, interstitial and rewarded video,
// loaded through NetAdSDK; their listeners are called in the order the network shows them.
package com.net.api

import android.content.Context
import android.view.View

interface NetBannerAdListener {
    fun onAdLoaded(placementId: String)
    fun adImpression()
    fun adClicked()
    fun onError(error: NetAdError)
}

/** A banner: an impression when first shown on screen after loading, a click when tapped. */
class NetBannerView(context: Context) : View(context) {
    private var placementId: String? = null
    private var listener: NetBannerAdListener? = null
    private var loaded = false
    private var seen = false

    fun setPlacementId(id: String?) { placementId = id }
    fun setBannerAdListener(l: NetBannerAdListener) { listener = l }

    fun loadAd() = NetAdSDK.getInstance().load(context, placementId) { err ->
        if (err != null) listener?.onError(err) else { loaded = true; seen = false; listener?.onAdLoaded(placementId!!); impression() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        impression()
    }

    private fun impression() {
        if (loaded && !seen && isAttachedToWindow) { seen = true; main.post { listener?.adImpression() } }
    }

    fun destroy() { listener = null; loaded = false }

    override fun performClick(): Boolean {
        if (loaded) main.post { listener?.adClicked() }
        return super.performClick()
    }
}

interface NetInterstitialAdListener {
    fun onInterstitialAdLoaded()
    fun onInterstitialAdLoadFail(error: NetAdError)
    fun onInterstitialAdShow()
    fun onInterstitialAdVideoStart()
    fun onInterstitialAdVideoEnd()
    fun onInterstitialAdVideoError(error: NetAdError)
    fun onInterstitialAdClicked()
    fun onInterstitialAdClose()
}

class NetInterstitialAd(context: Context, placementId: String?) : NetFullScreenAd(context, placementId) {
    private var l: NetInterstitialAdListener? = null

    fun setNMInterstitialAdListener(listener: NetInterstitialAdListener) { l = listener }

    override fun loaded() { l?.onInterstitialAdLoaded() }
    override fun failed(error: NetAdError) { l?.onInterstitialAdLoadFail(error) }
    override fun playFailed(error: NetAdError) { l?.onInterstitialAdVideoError(error) }
    override fun started() { l?.onInterstitialAdShow(); l?.onInterstitialAdVideoStart() }
    override fun clicked() { l?.onInterstitialAdClicked() }
    override fun ended() { l?.onInterstitialAdVideoEnd() }
    override fun closed() { l?.onInterstitialAdClose() }
}

interface NetRewardVideoAdListener {
    fun onRewardedVideoAdLoaded()
    fun onRewardedVideoAdFailed(error: NetAdError)
    fun onRewardedVideoAdPlayStart()
    fun onRewardedVideoAdPlayFailed(error: NetAdError)
    fun onRewardedVideoAdPlayEnd()
    fun onReward()
    fun onRewardedVideoAdPlayClicked()
    fun onRewardedVideoAdClosed()
}

/** A rewarded video: the reward is earned when the video plays to its end. */
class NetRewardVideoAd(context: Context, placementId: String?) : NetFullScreenAd(context, placementId) {
    private var l: NetRewardVideoAdListener? = null

    fun setMNRewardVideoAdListener(listener: NetRewardVideoAdListener) { l = listener }

    override fun loaded() { l?.onRewardedVideoAdLoaded() }
    override fun failed(error: NetAdError) { l?.onRewardedVideoAdFailed(error) }
    override fun playFailed(error: NetAdError) { l?.onRewardedVideoAdPlayFailed(error) }
    override fun started() { l?.onRewardedVideoAdPlayStart() }
    override fun clicked() { l?.onRewardedVideoAdPlayClicked() }
    override fun ended() { l?.onRewardedVideoAdPlayEnd(); l?.onReward() }
    override fun closed() { l?.onRewardedVideoAdClosed() }
}
