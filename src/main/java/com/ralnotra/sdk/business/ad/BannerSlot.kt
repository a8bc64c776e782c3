/*
 * Runs one banner position. doShow picks the highest-priced fresh banner from the loaders and
 * swaps it into the layout. With auto refresh on, it schedules ticks that keep each rule loading
 * and a 30-second re-show. autoRefreshing marks that a refresh is pending (auto refresh on) or
 * that a banner is up (auto refresh off), and it decides whether later doShow calls do anything.
 */
package com.ralnotra.sdk.business.ad

import com.ralnotra.sdk.common.executor.MainExecutor
import io.github.aakira.napier.Napier
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class BannerSlot(
    val position: BannerManager.Position,
) {
    /**
     * The banner now in the slot, kept so that the next winner can hide it.
     */
    private var current: AdCandidate? = null
    private var autoRefreshing = false
    /**
     * Read from AdSourceRegistry on first use, so the registry is needed before the first doShow
     * or tick.
     */
    val items by lazy { AdSourceRegistry.primaryLoaders }

    fun doShow(force: Boolean) {
        // Nothing is shown or scheduled while the layout is hidden.
        if (!BannerLayout.isVisible()) {
            Napier.d { "BannerManager doShow view is not visible" }
            return
        }

        val enableAutoRefresh = BannerLayout.autoRefreshEnabled
        // With auto refresh on, only a forced call skips an active refresh cycle. With it off,
        // later calls return here once a banner has been shown.
        if (enableAutoRefresh) {
            if (!force && autoRefreshing) {
                Napier.d { "BannerManager doShow enableAutoRefresh autoRefreshing" }
                return
            }
        } else {
            if (autoRefreshing) {
                Napier.d { "BannerManager doShow autoRefreshing" }
                return
            }
        }

        val candidate = selectBest()

        if (candidate != null) {
            // The slot is cleared only when the winner changes; the old banner is hidden either
            // way before the new one shows.
            if (current != null) {
                if (current!!.key() != candidate.key()) {
                    BannerLayout.clearSlot(position)
                }
                current!!.source().hide(current!!, position)
            }

            candidate.source().show(candidate, position)

            // Left unchanged when no candidate is ready, so the banner already up stays shown.
            current = candidate
        }

        if (enableAutoRefresh) {
            // Every call schedules a 10 s tick, but only one 30 s refresh is pending at a time.
            MainExecutor.schedule(10.0.toDuration(DurationUnit.SECONDS), ::dispatchTick)
            Napier.d { "BannerManager autoRefreshing=$autoRefreshing" }
            if (!autoRefreshing) {
                autoRefreshing = true
                // The flag is cleared before doShow, so that call passes the refresh check and
                // schedules the next cycle. Cycles repeat every 30 s until the layout is hidden,
                // when doShow returns before scheduling anything.
                MainExecutor.schedule(30.0.toDuration(DurationUnit.SECONDS)) {
                    autoRefreshing = false
                    doShow(false)
                }
            }
        } else if (candidate != null) {
            // Set only after a banner was shown, so calls keep trying until a candidate exists;
            // nothing in this class clears it while auto refresh is off.
            autoRefreshing = true
        }
    }

    fun selectBest(): AdCandidate? {
        val candidateList = ArrayList<AdCandidate>()

        val now = System.currentTimeMillis()
        for (loader in items) {
            loader.collect(now, candidateList)
        }

        // With zero or one candidate, no auction callbacks are sent.
        if (candidateList.size <= 1) {
            // firstOrNull gives null when no loader holds a fresh banner.
            return candidateList.firstOrNull()
        }

        if (candidateList.size > 1) {
            candidateList.sortWith(compareByDescending { it.price })
        }

        // Prices 5, 3, 2 after sorting: the winner is told 3, the others are told 5.
        val best = candidateList[0]
        val second = candidateList[1]

        // The winner learns the runner-up's bid, every other candidate learns the winner's bid.
        for ((index, candidate) in candidateList.withIndex()) {
            if (index == 0) {
                candidate.notifyWin(second.price, second.networkName)
            } else {
                candidate.notifyLoss(best.price, best.networkName)
            }
        }

        return best
    }

    /**
     * All loaders see the same timestamp within one tick.
     */
    fun dispatchTick() {
        val now = System.currentTimeMillis()
        for (loader in items) {
            // tick starts a load only for rules with no fresh banner, so frequent ticks leave
            // fresh ones alone.
            loader.tick(now)
        }
    }
}
