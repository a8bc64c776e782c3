/*
 * Converts an optional AdMob paid-event value into revenue data for the shared ad-info base class,
 * falling back to zero when the value is absent.
 */
package com.ralnotra.sdk.business.ad1.admob

import com.ralnotra.sdk.business.ad.AdInfoBase
import com.ralnotra.sdk.business.ad.AdLoader
import com.google.android.gms.ads.AdValue

class AdmobPriceInfo(
    platform: AdLoader,
    val adValue: AdValue?
): AdInfoBase(platform) {
    override val currency: String = ""
    /**
     * Divides the micro amount by one thousand, so 2,500,000 micros gives 2500.0. A null adValue
     * gives 0.0.
     */
    val valueInUnits: Double = adValue?.let { it.valueMicros / 1000.0 } ?: 0.0
    val precisionType: String? = adValue?.precisionType?.toString()

    override val revenue: Double
        get() {
            return valueInUnits
        }
    override val adId: String?
        get() {
            return ConsentManager.platformName
        }
    /**
     * Returns the precision type text, which is null when adValue is null.
     */
    override val adUnit: String?
        get() {
            return this.precisionType
        }

    /**
     * Returns the currency field, which is always an empty string.
     */
    override val networkName: String?
        get() {
            return this.currency
        }

}
