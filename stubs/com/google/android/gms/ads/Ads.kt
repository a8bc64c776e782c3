// Stand-in for Google Mobile Ads' banner and shared ad types: requests, errors, paid values,
// listeners and the banner view, which fills at the price set for its unit in AdFill.
package com.google.android.gms.ads

import adfill.AdFill
import android.content.Context
import android.widget.FrameLayout

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

/** What one impression paid, in micros of US dollars. */
class AdValue(val precisionType: Int, val valueMicros: Long) {
    companion object {
        const val PRECISE = 3

        /** The value of one impression of an ad filled at eCPM. */
        internal fun ofEcpm(ecpm: Double) = AdValue(PRECISE, (ecpm * 1000).toLong())
    }
}

fun interface OnPaidEventListener {
    fun onPaidEvent(value: AdValue)
}

abstract class FullScreenContentCallback {
    open fun onAdImpression() {}
    open fun onAdClicked() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
    open fun onAdImpression() {}
    open fun onAdClicked() {}
}

class AdSize private constructor(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = AdSize(320, 50)
    }
}

/** A banner: loads one ad per loadAd, paid on its first time on screen; a tap is a click. */
class AdView(context: Context) : FrameLayout(context) {
    var adUnitId = ""
    var adListener: AdListener? = null
    var onPaidEventListener: OnPaidEventListener? = null
    private var adSize: AdSize? = null
    private var ecpm: Double? = null
    private var paid = true

    init {
        setOnClickListener { if (ecpm != null) AdFill.post { adListener?.onAdClicked() } }
    }

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    fun loadAd(request: AdRequest) = AdFill.post {
        ecpm = AdFill.prices[adUnitId]
        // A missing ad size gives a no-fill failure here, where Google's AdView throws
        // IllegalStateException when loadAd runs before its size and unit id are set.
        if (ecpm == null || adSize == null) {
            adListener?.onAdFailedToLoad(LoadAdError(3, "No fill."))
        } else {
            paid = false
            adListener?.onAdLoaded()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val value = ecpm ?: return
        if (!paid) {
            paid = true
            AdFill.post {
                adListener?.onAdImpression()
                onPaidEventListener?.onPaidEvent(AdValue.ofEcpm(value))
            }
        }
    }
}
