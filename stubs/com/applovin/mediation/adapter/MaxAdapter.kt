// Stand-in for AppLovin MAX's mediation adapter contract (the host side of a network plug-in):
// what MAX calls on an adapter, and the error an adapter hands back.
package com.applovin.mediation.adapter

import android.app.Activity
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters

interface MaxAdapter {
    enum class InitializationStatus { INITIALIZING, INITIALIZED_SUCCESS, INITIALIZED_FAILURE }

    fun interface OnCompletionListener {
        fun onCompletion(status: InitializationStatus, message: String?)
    }

    fun getAdapterVersion(): String
    fun getSdkVersion(): String
    fun initialize(parameters: MaxAdapterInitializationParameters, activity: Activity?, onCompletionListener: OnCompletionListener)
    fun onDestroy()
}

interface MaxAdViewAdapter : MaxAdapter {
    fun loadAdViewAd(parameters: MaxAdapterResponseParameters, adFormat: MaxAdFormat, activity: Activity, listener: MaxAdViewAdapterListener)
}

interface MaxInterstitialAdapter : MaxAdapter {
    fun loadInterstitialAd(parameters: MaxAdapterResponseParameters, activity: Activity, listener: MaxInterstitialAdapterListener)
    fun showInterstitialAd(parameters: MaxAdapterResponseParameters, activity: Activity, listener: MaxInterstitialAdapterListener)
}

interface MaxRewardedAdapter : MaxAdapter {
    fun loadRewardedAd(parameters: MaxAdapterResponseParameters, activity: Activity, listener: MaxRewardedAdapterListener)
    fun showRewardedAd(parameters: MaxAdapterResponseParameters, activity: Activity, listener: MaxRewardedAdapterListener)
}

/** MAX's error code and message, with the network's own pair kept as the mediated detail. */
class MaxAdapterError(
    val errorCode: Int,
    val errorMessage: String,
    val mediatedNetworkErrorCode: Int = 0,
    val mediatedNetworkErrorMessage: String = ""
) {
    override fun toString() =
        "MaxAdapterError(code=$errorCode, message=$errorMessage, network=$mediatedNetworkErrorCode $mediatedNetworkErrorMessage)"

    companion object {
        @JvmField val UNSPECIFIED = MaxAdapterError(-1, "Unspecified error")
        @JvmField val NO_FILL = MaxAdapterError(204, "No fill")
        @JvmField val BAD_REQUEST = MaxAdapterError(400, "Bad request")
        @JvmField val NOT_INITIALIZED = MaxAdapterError(-2, "Adapter not initialized")
    }
}
