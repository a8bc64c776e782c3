/*
 * Delegates every AdLoader call to one BannerRuleLoader that holds a single MaxBannerRule, and
 * exposes it as a singleton.
 */
package com.ralnotra.sdk.business.ad1.max

import com.ralnotra.sdk.business.ad.AdLoader
import com.ralnotra.sdk.business.ad.BannerRuleLoader

/** MAX banners as an AdLoader, loaded as MaxBannerRule loads them. */
object MaxBannerLoader : AdLoader by BannerRuleLoader(MaxBannerRule()) {
    fun getInstance(): AdLoader = this
}
