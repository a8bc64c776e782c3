/*
 * Tests SDK start-up against InitRoutes: the init request and the settings it returns, deep-link
 * data taken from the activity intent, the forced update dialog, the heartbeat and its pause in
 * background, and push message handling. The heartbeat tests read HeartBeatManager's private
 * fields through reflection, because its schedule lives in heartBeatState and its foreground
 * tracking in activityCount and inBackground. Settings a test changes on InitRoutes are put back
 * in finally, because the routes are shared with every later test.
 */
package com.ralnotra.sdk.business.init

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import apiserver.InitRoutes
import apiserver.str
import com.ralnotra.sdk.business.AppConfig
import com.ralnotra.sdk.business.SdkBootstrap
import com.ralnotra.sdk.business.SdkEvent
import com.ralnotra.sdk.business.SessionCounters
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.launchGame
import com.ralnotra.sdk.serverEvents
import com.ralnotra.sdk.waitFor
import java.util.concurrent.TimeUnit
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.serialization.json.jsonObject
import com.ralnotra.sdk.holds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class InitTest {
    /**
     * Reflective access to a private field; the name must match the declaration in
     * HeartBeatManager.
     */
    private fun field(name: String) = HeartBeatManager::class.java.getDeclaredField(name).apply { isAccessible = true }

    /**
     * The current heartbeat schedule: future is null while stopped, and initialDelay is compared
     * in seconds below.
     */
    private fun beat() = field("heartBeatState").get(HeartBeatManager.instance) as HeartBeatManager.HeartBeatState

    @Test
    fun initTakesServerSettingsAndGoesOnPastOptionalUpdate() {
        // The next init is served login mode 2 and an update that is not forced, so init should go
        // on.
        InitRoutes.loginMode = 2
        InitRoutes.update = InitRoutes.Update(false, "")
        // Counted before the launch so that exactly one more init request can be asserted.
        val inits = InitRoutes.inits.size
        try {
            val game = launchGame()
            assertEquals(inits + 1, InitRoutes.inits.size)
            assertEquals(2, AppConfig.settings().loginMode)
            assertTrue(AppConfig.bannerEnabled.value)

            // A deep link set on the intent before a fresh init run; its type and code become
            // initInfo.
            game.get().intent = Intent(Intent.ACTION_VIEW, Uri.parse("game://open?type=invite&code=AB12"))
            EventBus.remove(SdkEvent.Init.ordinal)
            // With Init removed just before, the wait below sees this run's Init.
            SdkInitializer().onStoreUnavailable(false)
            waitFor { holds(SdkEvent.Init) }
            assertEquals(InitInfo("invite", "AB12"), AppConfig.initInfo.value)
        } finally {
            InitRoutes.loginMode = 1
            InitRoutes.update = null
            AppConfig.initInfo.value = null
        }
    }

    @Test
    fun forcedUpdateDialogHasNoCancelAndOpensUrlOrStorePage() {
        val game = launchGame()
        val pkg = game.get().packageName
        // With a URL the button opens it; with null it opens the store page for the package.
        for ((url, opened) in listOf("https://dl.test/app.apk" to "https://dl.test/app.apk", null to "https://play.google.com/store/apps/details?id=$pkg")) {
            val last = ShadowAlertDialog.getLatestAlertDialog()
            SdkBootstrap.showStoreDialog(true, url)
            // Waits for a dialog other than the one that was latest before this round.
            waitFor { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== last && it.isShowing } }
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(opened, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
            // The dialog is still showing after the click.
            assertTrue(dialog.isShowing)
        }
    }

    @Test
    fun heartbeatStartsAfterInitAndIsSentAndCounted() {
        launchGame()
        // Init schedules the heartbeat, so a set future means it has started.
        waitFor { beat().future != null }
        val counted = SessionCounters.instance.getHeartbeatCount()
        HeartBeatPusher.pushHeartBeat()
        val n = SessionCounters.instance.getHeartbeatCount()
        assertTrue(n > counted)
        val did = AppConfig.deviceInfo.deviceId
        // The server must receive a heartbeat with this device id and the new count, both as
        // strings.
        waitFor { InitRoutes.heartbeats.any { it.str("did") == did && it.str("count") == "$n" } }
    }

    @Test
    fun backgroundStopsHeartbeatAndCarriesItsDelay() {
        // Stopped first, so the heartbeat waited for is the one this launch's init starts.
        beat().future?.cancel(false)
        beat().markStopped(0)
        val game = launchGame()
        waitFor { beat().future != null }
        // Activities of earlier tests in this sandbox were never stopped: count this one alone.
        field("activityCount").setInt(HeartBeatManager.instance, 1)
        (field("inBackground").get(HeartBeatManager.instance) as AtomicBoolean).value = false
        val stops = serverEvents("stop").size
        val running = beat().future!!
        // Stopping the only counted activity cancels the heartbeat and logs a stop event.
        game.pause().stop()
        waitFor { beat().future == null && serverEvents("stop").size > stops }
        // A delay that truncates to 0 is pushed at once and carries the full 60 s.
        val left = beat().initialDelay
        assertTrue(left in 1..59 || (left == 60L && running.getDelay(TimeUnit.SECONDS) <= 0))

        val sent = InitRoutes.heartbeats.size
        game.start()
        waitFor { beat().future != null }
        // Back in foreground, the new schedule waits no longer than the delay carried over from
        // the stop.
        assertTrue(beat().future!!.getDelay(TimeUnit.SECONDS) <= left)
        HeartBeatPusher.pushHeartBeat()
        // The heartbeat sent after coming back carries fg 1.
        waitFor { InitRoutes.heartbeats.drop(sent).any { it.str("fg") == "1" } }
    }

    @Test
    fun pushMessagesReachTheGameAndTheLog() {
        launchGame()
        // Both states are cleared so that holds below reflects only this test's messages.
        EventBus.remove(SdkEvent.FAIDReady.ordinal)
        EventBus.remove(SdkEvent.RemoteConfigSeg.ordinal)
        MessageHelper.dispatchToken("tok1")
        MessageHelper.handleData(mutableMapOf("_e" to "user_seg", "u_seg" to "s3"))
        waitFor { serverEvents("msg").any { it["data"]!!.jsonObject.str("u_seg") == "s3" } }
        // Dispatching the token has made FAIDReady hold.
        assertTrue(holds(SdkEvent.FAIDReady))
        // A user_seg message without u_seg_v leaves RemoteConfigSeg unset; the next one, which has
        // it, sets it.
        assertFalse(holds(SdkEvent.RemoteConfigSeg))

        MessageHelper.handleData(mutableMapOf("_e" to "user_seg", "u_seg" to "s4", "u_seg_v" to "7"))
        waitFor { holds(SdkEvent.RemoteConfigSeg) }
        val logged = serverEvents("msg").last()["data"]!!.jsonObject
        assertEquals("7", logged.str("u_seg_v"))
        // The logged data keeps the message fields but drops _e.
        assertNull(logged["_e"])
    }
}
