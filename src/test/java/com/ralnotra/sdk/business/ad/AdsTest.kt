/*
 * Tests ad loading, auctions and reporting through the event bus. AdFill decides which units fill,
 * at what price and for how long, and it records the win and loss notices. Each test clears
 * AdFill, launches the game, posts preload or init events and idles the main looper so loads
 * finish. It then posts a show and inspects the views on screen, the answers given to the show
 * callback, and the revenue and click events the server logged. Prices decide the winner, and the
 * notice strings record what each bidder was told.
 */
package com.ralnotra.sdk.business.ad

import adfill.AdFill
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.applovin.mediation.ads.MaxAdView
import com.ralnotra.sdk.business.LangText
import com.ralnotra.sdk.business.SdkEvent
import com.ralnotra.sdk.business.textOf
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.launchGame
import com.ralnotra.sdk.serverEvents
import com.ralnotra.sdk.waitFor
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * The launched game activity, whose window's view tree is searched for banners.
     */
    private lateinit var activity: Activity

    @Before
    fun start() {
        // AdFill is shared across tests, so its prices and notices are emptied before each launch.
        AdFill.prices.clear()
        AdFill.notices.clear()
        activity = launchGame().get()
    }

    /**
     * idleFor moves the looper clock, which drives timed work such as expiry and banner refresh;
     * with 0 it runs only what is due now.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun post(event: SdkEvent, arg: Any? = null) = EventBus.post(event.ordinal, arg)

    /**
     * Depth-first list of a view and all its descendants, parent before children.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The ad views on screen: MAX's and Bigo's banners. */
    private fun banners() = views(activity.window.decorView).filter { it is MaxAdView || it.javaClass.name.startsWith("sg.bigo") }

    /**
     * A missing key or a value that is not a primitive gives null.
     */
    private fun JsonObject.field(key: String) = (get(key) as? JsonPrimitive)?.content

    /**
     * Reads a field of the nested data object, or null when data is absent.
     */
    private fun JsonObject.data(key: String) = (get("data") as? JsonObject)?.field(key)

    /**
     * Server events of that name whose data.pname is the placement given at show.
     */
    private fun reported(event: String, pname: String) = serverEvents(event).filter { it.data("pname") == pname }

    /**
     * Each answer is recorded as its code and text joined by a space, for example 1 followed by
     * the Success text.
     */
    private fun show(event: SdkEvent, pname: String, answers: MutableList<String>) =
        post(event, AdShowOptions(pname) { code, text, _ -> answers += "$code $text" })

    @Test
    fun bannerShowsTheBestBidAndHideKeepsIt() {
        AdFill.prices += mapOf("max_banner_unit" to 1.0, "bigo_banner_slot" to 2.0)
        post(SdkEvent.AdBannerInit)
        idle()
        post(SdkEvent.AdBannerShow, BannerManager.ShowOptions("lobby", true))
        idle()
        val shown = banners()
        // The Bigo banner at 2.0 beats MAX at 1.0, so no MaxAdView is shown.
        assertTrue(shown.isNotEmpty() && shown.none { it is MaxAdView })
        waitFor { reported("revenue", "lobby").isNotEmpty() }
        assertEquals("10", reported("revenue", "lobby").first().field("union"))

        post(SdkEvent.AdBannerHide)
        assertFalse(BannerLayout.isVisible())
        // Hiding makes the layout invisible but leaves the same banner views in place.
        assertEquals(shown, banners())
    }

    @Test
    fun interstitialShowsTheBestReadyAd() {
        // Admob's interstitials carry no bid price, so the priced Bigo ad wins.
        AdFill.prices += mapOf("max_inter_unit" to 1.0, "admob_inter_unit" to 3.0, "bigo_inter_slot" to 2.0)
        post(SdkEvent.AdInterPreload)
        idle()
        val answers = mutableListOf<String>()
        show(SdkEvent.AdInterShow, "shop", answers)
        idle()
        // Exactly one answer, with code 1 and the Success text.
        assertEquals(listOf("1 ${textOf(LangText.Success)}"), answers)
        waitFor { reported("revenue", "shop").isNotEmpty() }
        val revenue = reported("revenue", "shop").single()
        assertEquals("10", revenue.field("union"))
        assertEquals("3", revenue.data("adtype"))
    }

    @Test
    fun appOpenShowsThePreloadedAd() {
        // Only the MAX app-open unit fills.
        AdFill.prices["max_app_open_unit"] = 1.5
        post(SdkEvent.AdAppOpenPreload)
        idle()
        val answers = mutableListOf<String>()
        show(SdkEvent.AdAppOpenShow, "open", answers)
        idle()
        // A stop after the show was answered is not answered again.
        post(SdkEvent.AdAppOpenStop)
        assertEquals(listOf("1 ${textOf(LangText.Success)}"), answers)
        waitFor { reported("revenue", "open").isNotEmpty() }
        assertEquals("1", reported("revenue", "open").single().data("adtype"))

        // Stopped while nothing fills: the failed load does not answer it again.
        AdFill.prices.clear()
        val stopped = mutableListOf<String>()
        show(SdkEvent.AdAppOpenShow, "none", stopped)
        post(SdkEvent.AdAppOpenStop)
        idle()
        // The stop is answered with code 0 and the stop text, and the later failed load adds
        // nothing.
        assertEquals(listOf("0 ${textOf(LangText.AdAppOpenStop)}"), stopped)
    }

    @Test
    fun bannerRevenueAndClicksAreReported() {
        AdFill.prices["max_banner_unit"] = 2.5
        post(SdkEvent.AdBannerInit)
        idle()
        post(SdkEvent.AdBannerShow, BannerManager.ShowOptions("report", false))
        idle()
        // The click must reach both the click report for this placement and the ad_click server
        // event.
        banners().filterIsInstance<MaxAdView>().first().performClick()
        idle()
        waitFor { reported("click", "report").isNotEmpty() && serverEvents("ad_click").isNotEmpty() }
        // A missing Value counts as 0, and the 1e-9 tolerance absorbs floating-point error in the
        // parsed number.
        val paid = { serverEvents("ad_revenue").filter { abs((it.data("Value")?.toDoubleOrNull() ?: 0.0) - 0.0025) < 1e-9 } }
        waitFor { paid().isNotEmpty() }
        val revenue = reported("revenue", "report").single()
        assertEquals("5", revenue.field("union"))
        // recpm carries the price with four decimals, so 2.5 becomes 2.5000.
        assertEquals("2.5000", revenue.data("recpm"))
        assertEquals("banner", paid().last().data("AdFormat"))
        assertEquals("banner", serverEvents("ad_click").last().data("AdFormat"))
    }

    @Test
    fun auctionTellsTheWinnerTheRunnerUpsPriceAndTheLosersTheWinners() {
        AdFill.prices += mapOf("max_inter_unit" to 1.0, "bigo_inter_slot" to 2.0)
        post(SdkEvent.AdInterPreload)
        idle()
        show(SdkEvent.AdInterShow, "round1", mutableListOf())
        idle()
        // Bigo wins at 2.0 and is told the runner-up's 1.00 from max; this is the only notice
        // recorded in the first round.
        assertEquals(listOf("win bigo_inter_slot 1.00 max"), AdFill.notices)

        // The MAX ad that lost stays ready; Bigo reloads at a lower price and loses to it.
        AdFill.prices["bigo_inter_slot"] = 0.5
        post(SdkEvent.AdInterPreload)
        idle()
        show(SdkEvent.AdInterShow, "round2", mutableListOf())
        idle()
        // Now MAX at 1.00 wins, and Bigo at 0.5 is told it lost to max at 1.00.
        assertEquals("loss bigo_inter_slot 1.00 max", AdFill.notices.last())
    }

    @Test
    fun expiredBannersAreReloadedOnTheTickAndShownOnTheRefresh() {
        // Banners now expire after 60 s; finally puts back 3_600_000 ms, one hour, for the other
        // tests.
        AdFill.lifetimeMs = 60_000
        try {
            AdFill.prices += mapOf("max_banner_unit" to 1.0, "bigo_banner_slot" to 2.0)
            post(SdkEvent.AdBannerInit)
            idle()
            // Advancing 61 s moves the clock past the 60 s lifetime set above.
            idle(61)
            // The Bigo banner has expired: only MAX is offered.
            post(SdkEvent.AdBannerShow, BannerManager.ShowOptions("refresh", true))
            idle()
            assertTrue(banners().isNotEmpty() && banners().all { it is MaxAdView })
            // With MAX as the only bidder, no notice is recorded.
            assertTrue(AdFill.notices.isEmpty())
            // The 10 s tick reloads both; the slot changes only on the 30 s refresh.
            idle(29)
            assertTrue(banners().all { it is MaxAdView })
            // The 30th second after the show brings the reloaded Bigo banner, which wins over MAX
            // at 1.00.
            idle(1)
            assertTrue(banners().isNotEmpty() && banners().none { it is MaxAdView })
            assertEquals("win bigo_banner_slot 1.00 max", AdFill.notices.last())
        } finally {
            AdFill.lifetimeMs = 3_600_000
        }
    }

    @Test
    fun appOpenStopWhileWaitingAnswersStopAndReportsIt() {
        AdFill.prices["max_app_open_unit"] = 1.0
        val answers = mutableListOf<String>()
        show(SdkEvent.AdAppOpenShow, "wait", answers)
        post(SdkEvent.AdAppOpenStop)
        idle()
        // A stop while the show is still waiting for a load is answered at once with code 0, and
        // it is also reported to the server as open_stop.
        assertEquals(listOf("0 ${textOf(LangText.AdAppOpenStop)}"), answers)
        waitFor { serverEvents("open_stop").isNotEmpty() }
    }
}
