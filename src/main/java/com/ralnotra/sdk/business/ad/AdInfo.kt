/*
 * Describes an ad by its type and id, which AdEventReporter adds to every report.
 */
package com.ralnotra.sdk.business.ad

interface AdInfo {
    val adType: String
    val adId: String
}
