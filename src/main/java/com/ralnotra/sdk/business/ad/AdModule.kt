/*
 * Runs full-screen ad shows for one format. ready keeps loaded ads across calls. preload starts
 * one load per source that has nothing in ready, keeps what loads and reports the first result.
 * onShow either takes the best ready ad from selectBest or waits on such a preload. ready is a
 * plain list, reached from load callbacks that AdLoader.load delivers on the main thread.
 */
package com.ralnotra.sdk.business.ad

import com.ralnotra.sdk.business.LangText
import com.ralnotra.sdk.business.SdkRefCounters
import com.ralnotra.sdk.business.textOf
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.logger.Logger2

/** A show the game asks for: its placement, and the callback that gets (code, text, data). */
class AdShowOptions(val pname: String, callback: (Int, String, String) -> Unit) {
    /**
     * Loaders read this when the show finishes, not when it starts, so a callback swapped in
     * meanwhile gets the result.
     */
    var callback = callback
        private set

    /** Sends the show's result to fn instead. */
    fun replaceCallback(fn: (Int, String, String) -> Unit) {
        callback = fn
    }
}

/** One show as it is reported: the module's ad type and a fresh ad id. */
class AdObject(override val adType: String) : AdInfo {
    /**
     * Every show gets a new id, including one that ends in failure.
     */
    override val adId: String = AdUnitIds.nextAdId()
}

/**
 * A full-screen ad format: preloads from every source in adSources and shows the best ready ad by
 * price; with none ready, it preloads and shows the first ad that comes in.
 */
abstract class AdModule(val adType: String, val preloadEvent: Int, val readyEvent: Int) {
    val logger = Logger2(this::class)
    abstract val adSources: List<AdLoader>
    private val ready = mutableListOf<PricedAd>()

    /** Loads from each source that holds no ready ad; true when a load was started. */
    fun callPreload(eventId: Int, arg: Any?, context: EventHandlerContext): Boolean = preload {}

    /**
     * The result goes to options.callback. While a show waits for a load, the ad ref count is held
     * (the progress dialog is up).
     */
    open fun onShow(eventId: Int, options: AdShowOptions, context: EventHandlerContext) {
        val info = AdObject(adType)
        val best = selectBest()
        if (best != null) {
            interceptOnShowAnswer()
            best.platform.show(best, info, options)
            return
        }
        // Raised before preload because preload can answer at once: with no sources it calls back
        // null synchronously and the count drops again.
        SdkRefCounters.updateAdRefCount(true)
        preload { ad ->
            SdkRefCounters.updateAdRefCount(false)
            if (ad == null) {
                // When every load failed, or no source existed, the game gets code 0 with the
                // AdFail text, unless the hook takes over.
                if (!interceptOnShowAnswer()) options.callback(0, textOf(LangText.AdFail), "")
            } else if (!interceptOnShowPreload(info, options)) {
                // preload added the ad to ready before calling back, so it is taken out here to
                // keep a later onShow from showing it again. An intercepted ad stays in ready.
                ready.remove(ad)
                ad.platform.show(ad, info, options)
            }
        }
    }

    /** True keeps an ad that came in for a waiting show from being shown. */
    open fun interceptOnShowPreload(ad: AdObject, options: AdShowOptions): Boolean = false

    /**
     * Told when the module answers a show itself: with a ready ad, or with the failure of every
     * load it waited for. True keeps that failure from answering.
     */
    open fun interceptOnShowAnswer(): Boolean = false

    /**
     * The highest-priced unexpired ad, taken from the ready ones. With several, the winner is told
     * the runner-up's price and every other ad the winner's, as in BannerSlot.selectBest.
     */
    private fun selectBest(): PricedAd? {
        val now = System.currentTimeMillis()
        // Expired ads are dropped first, so they neither win nor get notified.
        ready.removeAll { it.isExpired(now) }
        ready.sortByDescending { it.price }
        if (ready.size > 1) {
            val best = ready[0]
            val second = ready[1]
            for ((index, ad) in ready.withIndex()) {
                if (index == 0) ad.notifyWin(second.price, second.networkName) else ad.notifyLoss(best.price, best.networkName)
            }
        }
        // Only the winner leaves ready; the losers stay for later shows. A single ad is returned
        // with no notification.
        return ready.removeFirstOrNull()
    }

    /** Keeps what loads; fn gets the first ad that loads, or null once every load has failed. */
    private fun preload(fn: (PricedAd?) -> Unit): Boolean {
        val now = System.currentTimeMillis()
        ready.removeAll { it.isExpired(now) }
        val sources = adSources.filter { source -> ready.none { it.platform === source } }
        // With no source left to load from, fn gets null at once, the loop below runs zero times,
        // and false is returned.
        if (sources.isEmpty()) fn(null)
        var left = sources.size
        var answered = false
        for (source in sources) {
            source.load { ad, e ->
                left--
                if (ad != null) ready.add(ad) else logger.error { "${source.name} load failed: $e" }
                // answered lets fn run once. With three sources, the first ad to arrive answers
                // and later ones only join ready. If all three fail, the third failure answers
                // null.
                if (!answered && (ad != null || left == 0)) {
                    answered = true
                    fn(ad)
                }
            }
        }
        return sources.isNotEmpty()
    }
}
