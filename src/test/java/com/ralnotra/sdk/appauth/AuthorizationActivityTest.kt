/*
 * Tests the authorization activity that opens a custom tab for a sign-in URI and turns the
 * redirect into an activity result. authorize plays the lifecycle as Android would: setup starts
 * the tab, pause stands for leaving to it, and newIntent plus resume stand for coming back. The
 * first test runs a full Google web sign-in from a Login post through to the login result and the
 * current user. The second checks that a wrong state, a missing token or no redirect at all each
 * end in a cancel with a message.
 */
package com.ralnotra.sdk.appauth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.ralnotra.sdk.awaitResult
import com.ralnotra.sdk.business.AppConfig
import com.ralnotra.sdk.business.SdkBootstrap
import com.ralnotra.sdk.business.SdkEvent
import com.ralnotra.sdk.business.init.InitSettings
import com.ralnotra.sdk.business.login1.LoginManager
import com.ralnotra.sdk.business.login1.UserInfo
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.util.TextDecoder
import com.ralnotra.sdk.launchGame
import com.ralnotra.sdk.waitFor
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthorizationActivityTest {
    /** Runs the activity for intent up to the custom tab, then comes back with redirect (if any). */
    private fun authorize(intent: Intent, redirect: String?): Activity {
        val controller = Robolectric.buildActivity(Flow998_AuthorizationActivity::class.java, intent).setup()
        val tab = shadowOf(controller.get()).nextStartedActivity
        // The tab opens exactly the URI passed in the uri extra.
        assertEquals(intent.getStringExtra("uri"), tab.data.toString())
        controller.pause()
        // With null the activity resumes without a new intent; the second test expects this to
        // cancel with data is null.
        redirect?.let { controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
        return controller.resume().get()
    }

    /**
     * The state is read from the URI the activity was given, so the redirect can send the same
     * value back.
     */
    private fun stateOf(intent: Intent) = Uri.parse(intent.getStringExtra("uri")).getQueryParameter("state")

    @Test
    fun googleWebSignInReturnsTheIdTokenToLogin() {
        val game = launchGame().get()
        // Posted before the init reply, as at start-up: the login waits for it and its login mode.
        EventBus.remove(SdkEvent.Init.ordinal)
        AppConfig.updateSettings(InitSettings(0))
        EventBus.post(SdkEvent.Login.ordinal, "gg")
        SdkBootstrap.start()
        // The login starts the authorization activity for a result from the game activity; the
        // test waits until that start is recorded.
        waitFor { shadowOf(game).peekNextStartedActivityForResult() != null }
        val started = shadowOf(game).nextStartedActivityForResult
        // The middle part of the token is the claims JSON passed through TextDecoder.normalize,
        // and its sub alice becomes the user id checked below.
        val idToken = "e30." + TextDecoder.normalize("{\"sub\":\"alice\"}") + "."
        val auth = authorize(started.intent, "com.ralnotra.sdk:/oauth2redirect?state=${stateOf(started.intent)}&id_token=$idToken")
        val shadow = shadowOf(auth)
        assertTrue(auth.isFinishing)
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        assertEquals(idToken, shadow.resultIntent.getStringExtra("id_token"))
        // The result is handed back to the game activity by hand, because Robolectric does not
        // pass results between activities.
        shadowOf(game).receiveResult(started.intent, shadow.resultCode, shadow.resultIntent)
        assertEquals("6001", awaitResult(SdkEvent.Login.ordinal)["code"]!!.jsonPrimitive.content)
        assertEquals(UserInfo("gg", "alice"), LoginManager.getCurrentUser()!!.getInfo())
    }

    @Test
    fun stateMismatchOrMissingTokenIsCanceled() {
        // The URI carries state s1, which the first redirect contradicts with s2.
        val uri = Flow998_AuthorizationActivity.makeAuthorizationUri("https://auth.example/o", "client", "com.ralnotra.sdk:/oauth2redirect", "s1")
        val intent = Intent().putExtra("uri", uri)
        for ((redirect, msg) in listOf(
            "com.ralnotra.sdk:/oauth2redirect?state=s2&id_token=t" to "state mismatch",
            "com.ralnotra.sdk:/oauth2redirect?state=s1" to "data is null",
            null to "data is null",
        )) {
            val shadow = shadowOf(authorize(intent, redirect))
            assertEquals(Activity.RESULT_CANCELED, shadow.resultCode)
            assertEquals(msg, shadow.resultIntent.getStringExtra("msg"))
        }
    }
}
