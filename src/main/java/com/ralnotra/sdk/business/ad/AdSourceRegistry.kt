/*
 * Picks the ad loaders for each ad format. Every property builds a new list each time it is read,
 * so changes to the AppMetaConfig flags or to a loader's isEnabled take effect on the next read. A
 * Max loader or rule is always first. Admob loaders are added only while AppMetaConfig.initialized
 * is false. Bigo entries are added only when defaultEnabled is true.
 */
package com.ralnotra.sdk.business.ad

import com.ralnotra.sdk.business.AppMetaConfig
import com.ralnotra.sdk.business.ad1.admob.AdmobBannerLoader
import com.ralnotra.sdk.business.ad1.admob.AdmobInterstitialLoader
import com.ralnotra.sdk.business.ad1.bigo.BigoBannerAdapter
import com.ralnotra.sdk.business.ad1.bigo.BigoBannerLoader
import com.ralnotra.sdk.business.ad1.bigo.BigoInterstitialLoader
import com.ralnotra.sdk.business.ad1.max.MaxAppOpenLoader
import com.ralnotra.sdk.business.ad1.max.MaxBannerLoader
import com.ralnotra.sdk.business.ad1.max.MaxBannerRule
import com.ralnotra.sdk.business.ad1.max.MaxInterstitialLoader

object AdSourceRegistry {
    /**
     * Holds banner rules, not loaders. The Bigo adapter needs both defaultEnabled and its own
     * isEnabled check.
     */
    val primaryLoaders: List<BannerRule>
        get() = buildList {
            add(MaxBannerRule())
            if (AppMetaConfig.defaultEnabled && BigoBannerAdapter.isEnabled()) {
                add(BigoBannerAdapter())
            }
        }

    val bannerLoaders: List<AdLoader>
        get() = buildList {
            add(MaxBannerLoader.getInstance())

            // Admob needs two things: initialized must still be false, and AdmobBannerLoader must
            // be enabled.
            if (!AppMetaConfig.initialized) {
                if (AdmobBannerLoader.isEnabled()) {
                    add(AdmobBannerLoader.getInstance())
                }
            }

            if (AppMetaConfig.defaultEnabled) {
                if (BigoBannerLoader.isEnabled()) {
                    add(BigoBannerLoader.getInstance())
                }
            }
        }

    val interstitialLoaders: List<AdLoader>
        get() = buildList {
            add(MaxInterstitialLoader.getInstance())

            // This follows the same flag rules as bannerLoaders, but with the interstitial
            // loaders.
            if (!AppMetaConfig.initialized) {
                if (AdmobInterstitialLoader.isEnabled()) {
                    add(AdmobInterstitialLoader.getInstance())
                }
            }

            if (AppMetaConfig.defaultEnabled) {
                if (BigoInterstitialLoader.isEnabled()) {
                    add(BigoInterstitialLoader.getInstance())
                }
            }
        }

    /**
     * Returns a single loader with no flag checks, so app-open ads always come from Max.
     */
    val appOpenLoader: AdLoader
        get() = MaxAppOpenLoader.getInstance()
}
