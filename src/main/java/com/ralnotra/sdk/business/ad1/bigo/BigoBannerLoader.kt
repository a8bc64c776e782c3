/*
 * Exposes Bigo banners through AdLoader by delegation: name, load and show come from a
 * BannerRuleLoader around one BigoBannerAdapter.
 */
package com.ralnotra.sdk.business.ad1.bigo

import com.ralnotra.sdk.business.ad.AdLoader
import com.ralnotra.sdk.business.ad.BannerRuleLoader

/** Bigo banners as an AdLoader, loaded as BigoBannerAdapter loads them. */
object BigoBannerLoader : AdLoader by BannerRuleLoader(BigoBannerAdapter()) {
    fun isEnabled(): Boolean = BigoBannerAdapter.isEnabled()

    fun getInstance(): AdLoader = this
}
