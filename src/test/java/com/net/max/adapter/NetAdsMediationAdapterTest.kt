/*
 * Drives NetAdsMediationAdapter under Robolectric the way MAX does. It starts the adapter, loads
 * and shows banner, interstitial and rewarded ads, and advances the main looper so posted work
 * runs. It then checks the exact order of listener methods. One proxy implements all three MAX
 * listener interfaces, so every callback of every format lands in the shared calls list. Errors,
 * the reward and the banner view are captured from each callback's first argument. JUnit builds a
 * fresh instance per test, so each test starts with a new adapter and empty lists.
 */
package com.net.max.adapter

import adfill.AdFill
import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.MaxAdapter.InitializationStatus
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk
import com.net.api.NetAdSDK
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy
import java.time.Duration

/** MAX's part: the host that starts the adapter, loads and shows its ads and hears its callbacks. */
@RunWith(RobolectricTestRunner::class)
class NetAdsMediationAdapterTest {
    /**
     * setup takes the activity through create, start and resume, so it can host views and dialogs.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val adapter = NetAdsMediationAdapter(AppLovinSdk.getInstance(activity))
    private val calls = mutableListOf<String>()
    private val errors = mutableListOf<MaxAdapterError>()
    private var reward: MaxReward? = null
    private var view: View? = null
    /**
     * Returning null suits every listener method, since they return nothing.
     */
    private val listener = Proxy.newProxyInstance(
        javaClass.classLoader,
        arrayOf(MaxAdViewAdapterListener::class.java, MaxInterstitialAdapterListener::class.java, MaxRewardedAdapterListener::class.java)
    ) { _, m, args ->
        calls.add(m.name)
        when (val a = args?.firstOrNull()) { is MaxAdapterError -> errors.add(a); is MaxReward -> reward = a; is View -> view = a }
        null
    }
    private val inter = listener as MaxInterstitialAdapterListener
    private val rewarded = listener as MaxRewardedAdapterListener

    /**
     * The bundle carries the reward label and amount checked at the end; the second argument is
     * the slot handed to the adapter.
     */
    private fun params(slot: String) = MaxAdapterResponseParameters(
        Bundle().apply { putString("reward_label", "coin"); putInt("reward_amount", 5) }, slot
    )

    /**
     * idleFor runs the tasks due within the window on the paused main looper. idle() runs only
     * what is due now, while idle(20) also runs work posted up to 20 s ahead.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun userCloses() {
        // Ads are shown as dialogs; cancel acts as the user dismissing the latest one, and idle
        // then runs the callbacks it posts.
        ShadowDialog.getLatestDialog().cancel()
        idle()
    }

    @Test
    fun maxStartsLoadsAndShowsNetAds() {
        val statuses = mutableListOf<InitializationStatus>()
        val appId = Bundle().apply { putString("app_id", "net-app") }
        // Starts without an app id or an activity fail, and the next start runs setup.
        adapter.initialize(MaxAdapterInitializationParameters(Bundle()), activity) { s, _ -> statuses.add(s) }
        adapter.initialize(MaxAdapterInitializationParameters(appId), null) { s, _ -> statuses.add(s) }
        adapter.initialize(MaxAdapterInitializationParameters(appId), activity) { s, _ -> statuses.add(s) }
        // A further start does no setup (no app id, no activity) and reports the stored status.
        adapter.initialize(MaxAdapterInitializationParameters(Bundle()), null) { s, _ -> statuses.add(s) }
        val failed = List(2) { InitializationStatus.INITIALIZED_FAILURE }
        assertEquals(failed + List(2) { InitializationStatus.INITIALIZED_SUCCESS }, statuses)
        // These slots are priced so their loads fill; net_empty in the other test is never priced
        // and gets no fill.
        listOf("net_banner", "net_inter", "net_reward").forEach { AdFill.prices[it] = 2.0 }

        adapter.loadAdViewAd(params("net_banner"), MaxAdFormat.BANNER, activity, listener as MaxAdViewAdapterListener)
        idle()
        // Display is reported only after the banner view is attached, so the content view is set
        // before the click.
        activity.setContentView(view)
        idle()
        view!!.performClick()
        idle()
        assertEquals(listOf("onAdViewAdLoaded", "onAdViewAdDisplayed", "onAdViewAdClicked"), calls)

        calls.clear()
        adapter.loadInterstitialAd(params("net_inter"), activity, inter)
        idle()
        adapter.showInterstitialAd(params("net_inter"), activity, inter)
        idle()
        userCloses()
        assertEquals(listOf("onInterstitialAdLoaded", "onInterstitialAdDisplayed", "onInterstitialAdHidden"), calls)

        // Closed before the video ends: hidden, no reward. Played to the end: rewarded on close.
        calls.clear()
        // Round 0 closes at once, giving Hidden with no reward. Round 1 idles 20 s first, long
        // enough for the video to end, so VideoCompleted and UserRewarded come before Hidden.
        repeat(2) { i ->
            adapter.loadRewardedAd(params("net_reward"), activity, rewarded)
            idle()
            adapter.showRewardedAd(params("net_reward"), activity, rewarded)
            idle(i * 20L)
            userCloses()
        }
        val shown = listOf("onRewardedAdLoaded", "onRewardedAdDisplayed", "onRewardedAdVideoStarted")
        assertEquals(shown + "onRewardedAdHidden" + shown + listOf("onRewardedAdVideoCompleted", "onUserRewarded", "onRewardedAdHidden"), calls)
        // The reward matches the label and amount put into params.
        assertEquals(MaxReward("coin", 5), reward)
        assertEquals(emptyList<MaxAdapterError>(), errors)
    }

    @Test
    fun netErrorsMapToMaxErrors() {
        AdFill.prices["net_inter"] = 2.0
        adapter.loadInterstitialAd(params("net_inter"), activity, inter)
        idle()
        // Starting the network SDK directly means later failures come from content, not from
        // start-up.
        NetAdSDK.getInstance().initialize(activity, "net-app")
        adapter.loadInterstitialAd(params("net_empty"), activity, inter)
        idle()
        // An empty slot fails once, with the adapter's own code.
        adapter.loadAdViewAd(params(""), MaxAdFormat.BANNER, activity, listener as MaxAdViewAdapterListener)
        adapter.loadInterstitialAd(params(""), activity, inter)
        adapter.loadRewardedAd(params(""), activity, rewarded)
        idle()
        // Showing a slot that never loaded fails display with NO_FILL.
        adapter.showInterstitialAd(params("net_empty"), activity, inter)
        idle()
        // Position by position, in call order, these lists pair each failure with its MAX code and
        // the adapter's network code: 1004 not started, 1002 no fill, 1003 unspecified.
        val max = listOf(MaxAdapterError.NOT_INITIALIZED, MaxAdapterError.NO_FILL, MaxAdapterError.NO_FILL, MaxAdapterError.UNSPECIFIED, MaxAdapterError.UNSPECIFIED, MaxAdapterError.NO_FILL)
        assertEquals(max.map { it.errorCode }, errors.map { it.errorCode })
        assertEquals(listOf(1004, 1002, 1002, 1003, 1003, 1002), errors.map { it.mediatedNetworkErrorCode })
        val failed = listOf("onAdViewAdLoadFailed", "onInterstitialAdLoadFailed", "onRewardedAdLoadFailed")
        assertEquals(listOf("onInterstitialAdLoadFailed", "onInterstitialAdLoadFailed") + failed + "onInterstitialAdDisplayFailed", calls)
    }
}
