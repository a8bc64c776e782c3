/*
 * Keeps banners for the banner slots, one per network. Each BannerRule holds at most one loaded
 * AdCandidate: tick starts a load when none is usable, collect offers it to a slot's auction, and
 * show hands it out and clears it so the next tick loads another. BannerRuleLoader wraps a rule so
 * the same network's banners can also go through the AdLoader path, shown in the centre slot.
 */
package com.ralnotra.sdk.business.ad

import com.ralnotra.sdk.business.LangText
import com.ralnotra.sdk.business.textOf
import io.github.aakira.napier.Napier

/** A banner loaded by rule, offered to its slot's auction by price. */
abstract class AdCandidate(private val rule: BannerRule) {
    abstract val price: Double
    abstract val networkName: String

    abstract fun isExpired(expireTime: Long): Boolean

    open fun isExpiredAt(time: Long): Boolean = isExpired(time)

    open fun notifyWin(price: Double, secondName: String) {}

    open fun notifyLoss(price: Double, firstName: String) {}

    /**
     * Identity-based, so two candidates with equal data still have different keys; BannerSlot
     * compares keys to tell whether the winner changed.
     */
    fun key(): Int = System.identityHashCode(this)

    fun source(): BannerRule = rule
}

/**
 * One network's banners for one slot: holds one loaded banner, and loads the next when that one
 * has expired or has been shown.
 */
abstract class BannerRule {
    abstract val name: String
    abstract val slotId: String
    private var loaded: AdCandidate? = null
    /**
     * Blocks tick from starting a second load until doLoad calls back.
     */
    private var loading = false

    abstract fun doLoad(fn: (AdCandidate?, Throwable?) -> Unit)

    abstract fun doShow(pad: AdCandidate, position: BannerManager.Position)

    abstract fun doDestroy(pad: AdCandidate, position: BannerManager.Position)

    /** Adds the held banner to list unless it has expired by now. */
    fun collect(now: Long, list: MutableList<AdCandidate>) {
        loaded?.takeIf { !it.isExpired(now) }?.let { list.add(it) }
    }

    /** Starts a load when no banner is held or the held one has expired by now. */
    fun tick(now: Long) {
        // Passes only when nothing is loading and the held banner is missing or expired. An
        // expired banner stays held until a new one replaces it, and a failed load keeps it as
        // well, with the next tick trying again.
        if (loading || loaded?.isExpired(now) == false) return
        loading = true
        doLoad { ad, e ->
            loading = false
            if (ad != null) loaded = ad else Napier.w { "$name banner load failed: $e" }
        }
    }

    fun show(pad: AdCandidate, position: BannerManager.Position) {
        // Cleared only when the shown banner is the held one, so the next tick loads a
        // replacement; showing another candidate leaves the held banner in place.
        if (loaded === pad) loaded = null
        doShow(pad, position)
    }

    fun hide(pad: AdCandidate, position: BannerManager.Position) = doDestroy(pad, position)
}

/** A rule's banners as an AdLoader: a show puts the banner in the centre slot. */
class BannerRuleLoader(private val rule: BannerRule) : AdLoader {
    override val name: String get() = rule.name

    override fun adUnitId(): String = rule.slotId

    /**
     * Goes straight to doLoad without touching loaded or loading, so the banner it yields belongs
     * to the caller, not to the rule's slot.
     */
    override fun load(fn: (PricedAd?, Throwable?) -> Unit) = rule.doLoad { c, e -> fn(c?.let { Loaded(it) }, e) }

    override fun show(ad: PricedAd, info: AdInfo, options: AdShowOptions) {
        rule.show((ad as Loaded).candidate, BannerManager.Position.CENTER)
        options.callback(1, textOf(LangText.Success), "")
    }

    private inner class Loaded(val candidate: AdCandidate) : PricedAd {
        override val platform: AdLoader get() = this@BannerRuleLoader
        override val price: Double get() = candidate.price
        /**
         * The rule's name, reached through the outer loader.
         */
        override val adType: String get() = name
        override val networkName: String get() = candidate.networkName

        override fun isExpired(expireTime: Long) = candidate.isExpired(expireTime)

        override fun notifyWin(price: Double, secondName: String) = candidate.notifyWin(price, secondName)

        override fun notifyLoss(price: Double, firstName: String) = candidate.notifyLoss(price, firstName)
    }
}
