/*
 * Adapts a Bigo interstitial for the ad-info base class, exposing the bid price as revenue.
 */
package com.ralnotra.sdk.business.ad1.bigo

import com.ralnotra.sdk.business.ad.AdInfoBase
import com.ralnotra.sdk.business.ad.AdLoader
import sg.bigo.ads.api.InterstitialAd

class BigoInterstitialInfo(platform: AdLoader, ad: InterstitialAd): AdInfoBase(platform) {
    val name: String = ""
    /**
     * Copied from the bid at construction, or 0.0 when there is no bid.
     */
    val price: Double = ad.bid?.price ?: 0.0
    override val currency: String = "exact"

    override val adId: String
        get() {
            return this.platform.name
        }
    override val revenue: Double
        get() {
            return this.price
        }
    /**
     * Returns the currency field, so this is always "exact".
     */
    override val adUnit: String?
        get() {
            return this.currency
        }

    /**
     * Returns the name field, which is always an empty string.
     */
    override val networkName: String?
        get() {
            return this.name
        }

}
