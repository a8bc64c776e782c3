/*
 * Launches the game activity under Robolectric and checks what start-up leaves behind: window
 * flags, content views, the held activity, config values and storage. It then checks that
 * lifecycle steps and activity results are posted as states and that touches and destruction reach
 * the server events. Last, it checks that a failing native-library load is logged rather than
 * thrown.
 */
package com.ralnotra.sdk

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowManager
import com.ralnotra.sdk.business.AppConfig
import com.ralnotra.sdk.business.AppMetaConfig
import com.ralnotra.sdk.business.CallbackManagerHolder
import com.ralnotra.sdk.business.SdkEvent
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.storage.KeyValueStore
import io.github.aakira.napier.Antilog
import io.github.aakira.napier.LogLevel
import io.github.aakira.napier.Napier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartCreatesTheSdk() {
        // EventBus is one object whose states last until remove, so OnCreate is withdrawn first to
        // prove that this launch posts it.
        EventBus.remove(SdkEvent.OnCreate.ordinal)
        val activity = launchGame().get()
        assertTrue(ShadowLog.getLogsForTag("SafeDK").isNotEmpty())
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(activity.findViewById<ViewGroup>(android.R.id.content)!!.childCount > 0)
        // Confirms that attach ran with the launched activity.
        assertEquals(activity, ActivityHolder.activity)
        assertEquals("sample_app", AppConfig.config().appId)
        assertEquals("max_inter_unit", AppConfig.config().interUnionId)
        assertTrue(KeyValueStore.instance() != null)
        assertTrue(holds(SdkEvent.OnCreate) && holds(SdkEvent.Init))
    }

    @Test
    fun lifecycleIsPostedAndLogged() {
        val controller = launchGame()
        // Each state is withdrawn before the step that posts it.
        EventBus.remove(SdkEvent.OnPause.ordinal)
        controller.pause()
        assertTrue(holds(SdkEvent.OnPause))
        EventBus.remove(SdkEvent.OnResume.ordinal)
        controller.resume()
        assertTrue(holds(SdkEvent.OnResume))

        var facebookResult = 0
        // Request code 77 ties this callback to the startActivityForResult below.
        CallbackManagerHolder.getCallbackManager().registerCallback(77) { code, _ -> facebookResult = code }
        val intent = Intent("pick")
        controller.get().startActivityForResult(intent, 77)
        EventBus.remove(SdkEvent.OnActivityResult.ordinal)
        // Result code 5 for request 77 must reach both the registered callback and the
        // OnActivityResult state.
        shadowOf(controller.get()).receiveResult(intent, 5, null)
        assertEquals(5, facebookResult)
        assertTrue(holds(SdkEvent.OnActivityResult))

        // The flag is set only around the touch and cleared afterwards, so it does not carry into
        // other tests.
        AppMetaConfig.loginFlag = true
        val now = SystemClock.uptimeMillis()
        controller.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 3f, 4f, 0))
        waitFor { serverEvents("touch_event").isNotEmpty() }
        AppMetaConfig.loginFlag = false

        EventBus.remove(SdkEvent.OnStop.ordinal)
        controller.stop()
        assertTrue(holds(SdkEvent.OnStop))
        controller.destroy()
        waitFor { serverEvents("destroy").isNotEmpty() }
    }

    @Test
    fun missingNativeLibraryIsReportedNotThrown() {
        launchGame()
        val errors = mutableListOf<String>()
        // The added antilog keeps only lines under the tag that ErrorReporter logs with.
        Napier.base(object : Antilog() {
            override fun performLog(priority: LogLevel, tag: String?, throwable: Throwable?, message: String?) {
                if (tag == "ErrorReporter") errors.add(message ?: "")
            }
        })
        // The call must return normally; the assertion then requires at least one reported error.
        N1.init()
        assertTrue(errors.isNotEmpty())
    }
}
