/*
 * Wraps a loaded Bigo interstitial as a priced ad candidate. Its price comes from the ad's bid,
 * and auction results are forwarded to that bid. A candidate becomes expired either when it is
 * told it lost or when the SDK marks the ad expired.
 */
package com.ralnotra.sdk.business.ad1.bigo

import com.ralnotra.sdk.business.ad.AdLoader
import com.ralnotra.sdk.business.ad.PricedAd
import kotlinx.atomicfu.atomic
import sg.bigo.ads.api.InterstitialAd

class BigoInterstitialAd constructor(
    override val platform: AdLoader,
    val ad: InterstitialAd
): PricedAd {

    /**
     * Set by notifyLoss and never cleared, so a lost candidate always reports itself as expired.
     */
    private val lost = atomic(false)

    /**
     * Captured when the wrapper is created, so later bid changes are not seen. With no bid, the
     * price is 0.0.
     */
    override val price: Double = ad.bid?.price ?: 0.0

    override fun isExpired(expireTime: Long): Boolean {
        return if (lost.value) true else isExpiredAt(expireTime)
    }

    override fun isExpiredAt(time: Long): Boolean {
        // The time argument is ignored, and the Bigo ad's own expiry state decides.
        return ad.isExpired
    }

    override fun notifyLoss(price: Double, firstName: String) {
        lost.value = true
        // The flag is set even when the ad has no bid, and in that case nothing is forwarded.
        ad.bid?.notifyLoss(price, firstName, 101)
    }

    override fun notifyWin(price: Double, secondName: String) {
        ad.bid?.notifyWin(price, secondName)
    }

    override val adType: String
        get() {
            return platform.name
        }

    override val networkName: String
        get() {
            return platform.name
        }

}
