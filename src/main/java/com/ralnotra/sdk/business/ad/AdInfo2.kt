/*
 * Read-only ad description; implementers may override currency, which otherwise reports USD.
 */
package com.ralnotra.sdk.business.ad

interface AdInfo2 {
    val adId: String?
    val adType: String?
    val revenue: Double
    val currency: String? get() = "USD"
    val adUnit: String?
    val networkName: String?
    val placementName: String?
}
