/*
 * Wraps a loaded AdMob ad as a priced ad candidate whose price is fixed and whose expiry is a
 * 40-minute deadline set when the wrapper is created.
 */
package com.ralnotra.sdk.business.ad1.admob

import com.ralnotra.sdk.business.ad.AdLoader
import com.ralnotra.sdk.business.ad.PricedAd
import com.ralnotra.sdk.common.util.TextDecoder

class AdmobAdWrapper constructor(
    override val platform: AdLoader,
    val ad: Any
): PricedAd {

    // the ad counts as expired 40 minutes after it was created
    private val expiryTime = TextDecoder.nowMillis() + 2400000

    /**
     * The price is a constant negative value and does not come from the wrapped ad.
     */
    override val price: Double
        get() = -1.0

    /**
     * The ad's own state is not consulted, so expiry depends only on the clock value passed in.
     */
    override fun isExpired(expireTime: Long): Boolean {
        return isExpiredAt(expireTime)
    }

    /**
     * The deadline is inclusive: for a wrapper created at time T, isExpiredAt(T + 2400000) is
     * already true.
     */
    override fun isExpiredAt(time: Long): Boolean {
        return expiryTime <= time
    }

    override fun notifyWin(price: Double, secondName: String) {
    }

    override fun notifyLoss(price: Double, firstName: String) {
    }

    /**
     * Returns the constant "admob" from ConsentManager rather than the loader's name, which
     * networkName uses.
     */
    override val adType: String
        get() {
            return ConsentManager.platformName
        }
    override val networkName: String
        get() {
            return platform.name
        }

}
