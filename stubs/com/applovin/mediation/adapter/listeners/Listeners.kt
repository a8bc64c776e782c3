// Stand-in for AppLovin MAX's adapter listeners: what an adapter tells MAX about its ads.
package com.applovin.mediation.adapter.listeners

import android.view.View
import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.MaxAdapterError

/**
 * Unlike AppLovin MAX's listener, this one has no hidden, expanded, collapsed or display-failed
 * callback.
 */
interface MaxAdViewAdapterListener {
    fun onAdViewAdLoaded(view: View)
    fun onAdViewAdLoadFailed(error: MaxAdapterError)
    fun onAdViewAdDisplayed()
    fun onAdViewAdClicked()
}

interface MaxInterstitialAdapterListener {
    fun onInterstitialAdLoaded()
    fun onInterstitialAdLoadFailed(error: MaxAdapterError)
    fun onInterstitialAdDisplayed()
    fun onInterstitialAdDisplayFailed(error: MaxAdapterError)
    fun onInterstitialAdClicked()
    fun onInterstitialAdHidden()
}

interface MaxRewardedAdapterListener {
    fun onRewardedAdLoaded()
    fun onRewardedAdLoadFailed(error: MaxAdapterError)
    fun onRewardedAdDisplayed()
    fun onRewardedAdDisplayFailed(error: MaxAdapterError)
    fun onRewardedAdVideoStarted()
    fun onRewardedAdVideoCompleted()
    fun onRewardedAdClicked()
    fun onUserRewarded(reward: MaxReward)
    fun onRewardedAdHidden()
}
