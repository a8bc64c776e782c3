/*
 * Loads, shows and destroys Bigo banner ads for the shared banner rule. doLoad sends a banner-size
 * request for the configured slot, and its listener either wraps the loaded ad as a BigoBannerAd
 * or turns the SDK error into an exception, passing the result to the callback. doShow attaches an
 * interaction listener that reports revenue on each impression, then places the ad view in the
 * given slot. doDestroy reverses this. The candidate passed to doShow and doDestroy must be a
 * BigoBannerAd, otherwise the cast throws.
 */
package com.ralnotra.sdk.business.ad1.bigo

import android.widget.FrameLayout
import com.ralnotra.sdk.MessageBuilder
import com.ralnotra.sdk.business.AppMetaConfig
import com.ralnotra.sdk.business.ad.AdCandidate
import com.ralnotra.sdk.business.ad.AdEventReporter
import com.ralnotra.sdk.business.ad.AdInfo2
import com.ralnotra.sdk.business.ad.BannerLayout
import com.ralnotra.sdk.business.ad.BannerManager
import com.ralnotra.sdk.business.ad.BannerRule
import io.github.aakira.napier.Napier
import kotlinx.atomicfu.atomic
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdInteractionListener
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.AdSize
import sg.bigo.ads.api.BannerAd
import sg.bigo.ads.api.BannerAdLoader
import sg.bigo.ads.api.BannerAdRequest

class BigoBannerAdapter : BannerRule() {
    companion object {
        /**
         * Requires the default flag plus a non-empty app id and a non-empty banner slot id.
         */
        fun isEnabled(): Boolean {
            return AppMetaConfig.defaultEnabled && AppMetaConfig.bigoAppId.length > 0 && AppMetaConfig.bigoBannerUnionId.length > 0
        }
    }

    /**
     * Returns at once. The result arrives later through the callback: a candidate and a null
     * error, or a null candidate and an error.
     */
    override fun doLoad(fn: (AdCandidate?, Throwable?) -> Unit) {
        // 创建广告请求
        val bannerAdRequest = BannerAdRequest.Builder()
            .withSlotId(slotId)
            .withAdSizes(AdSize.BANNER)
            .build()
        val loader: BannerAdLoader = BannerAdLoader.Builder().withAdLoadListener(BannerLoadListener(fn, this)).build()
        loader.loadAd(bannerAdRequest)
    }

    override val slotId: String
        get() {
            return AppMetaConfig.bigoBannerUnionId
        }

    override fun doShow(pad: AdCandidate, position: BannerManager.Position) {
        // Smart cast, so the rest of the method can use the Bigo ad directly and other candidate
        // types throw ClassCastException.
        pad as BigoBannerAd
        val ad = pad.ad
        ad.setAdInteractionListener(object : AdInteractionListener {

            override fun onAdClicked() {
                Napier.d { "BigoBanner onAdClicked" }
            }

            // Revenue is reported once per impression event, using the bid price held in a new
            // BigoBannerInfo.
            override fun onAdImpression() {
                AdEventReporter.reportRevenue(
                    BannerManager.config, BigoBannerInfo(ad),
                    BannerManager.currentPnameValue
                )
                Napier.d { "BigoBanner onAdImpression" }
            }

            override fun onAdOpened() {
                Napier.d {
                    "BigoBanner onAdOpened"
                }
            }

            override fun onAdClosed() {
                Napier.d { "BigoBanner onAdClosed" }
            }

            override fun onAdError(error: AdError) {
                Napier.e { MessageBuilder.start("BigoBanner onAdError,code=").append(error.code).append(",msg=").append(error.message).toString() }
            }
        })
        // The view keeps its natural size and is centred in the slot's FrameLayout.
        ad.adView().layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            android.view.Gravity.CENTER
        )
        BannerLayout.addToSlot(ad.adView(), position)
    }

    /**
     * Fixed ad-info values for revenue reports. Only placementName and revenue vary, taken from
     * the adapter's slot and the ad's bid.
     */
    inner class BigoBannerInfo(ad: BannerAd): AdInfo2 {
        override val adId: String?
            get() {
                return "bigo"
            }
        override val adType: String?
            get() {
                return "bigo"
            }
        override val currency: String?
            get() {
                return "USD"
            }
        override val placementName: String?
            get() = slotId
        /**
         * Read once when the info is created, and 0.0 when the ad has no bid.
         */
        override val revenue: Double = ad.bid?.price ?: 0.0
        override val adUnit: String?
            get() = "exact"
        override val networkName: String?
            get() {
                return ""
            }

    }

    override val name: String
        get() {
            return "bigo"
        }

    /**
     * The view is taken out of its slot before the ad is destroyed. The cast happens after the
     * slot is cleared, so a wrong candidate type still empties the slot before it throws.
     */
    override fun doDestroy(pad: AdCandidate, position: BannerManager.Position) {
        BannerLayout.clearSlot(position)
        pad as BigoBannerAd
        pad.ad.destroy()
    }

    inner class BigoBannerAd(val ad: BannerAd): AdCandidate(this@BigoBannerAdapter) {
        /**
         * Atomic flag set by notifyLoss, so a candidate that lost an auction counts as expired
         * from then on.
         */
        private val lost = atomic(false)

        override fun isExpired(expireTime: Long): Boolean {
            // A lost ad is expired whatever the time. Otherwise the SDK's own expiry is used.
            return if (lost.value) true else isExpiredAt(expireTime)
        }

        override fun isExpiredAt(time: Long): Boolean {
            // The time argument is ignored, and the Bigo ad's expiry state decides.
            return ad.isExpired
        }

        override val price: Double
            get() {
                // Read from the bid on each access, so it is 0.0 whenever the ad has no bid.
                return ad.bid?.price ?: 0.0
            }

        override fun notifyWin(price: Double, secondName: String) {
            ad.bid?.notifyWin(price, secondName)
        }

        override fun notifyLoss(price: Double, firstName: String) {
            // Marks the ad as lost before forwarding the loss to the bid, if a bid exists.
            lost.value = true
            ad.bid?.notifyLoss(price, firstName, 101)
        }

        override val networkName: String
            get() {
                return "bigo"
            }

    }

    class BannerLoadListener(
        private val fn: (AdCandidate?, Throwable?) -> Unit,
        private val adapter: BigoBannerAdapter,
    ):
        AdLoadListener<BannerAd> {
        override fun onAdLoaded(ad: BannerAd) {
            // An inner class instance is created through the adapter, tying the candidate to this
            // adapter.
            fn(this.adapter.BigoBannerAd(ad), null)
        }

        override fun onError(err: AdError) {
            // The error code and message are kept in the exception text, for example
            // "code=3,msg=timeout".
            fn(
                null,
                Exception(MessageBuilder.start("code=").append(err.code).append(",msg=").append(err.message).toString())
            )
        }
    }
}
