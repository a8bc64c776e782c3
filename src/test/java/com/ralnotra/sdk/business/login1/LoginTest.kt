/*
 * Drives login and logout through EventBus as the game does, and checks what each leaves in
 * AppConfig, AppMetaConfig, the key-value store and FirebaseAuth.
 * FirebaseAuth.tokenLifetimeSeconds and the settings are shared by every test in the process, so
 * the tests put them back in finally blocks.
 */
package com.ralnotra.sdk.business.login1

import android.os.Looper
import android.os.SystemClock
import apiserver.UserRoutes
import com.google.firebase.auth.FirebaseAuth
import com.ralnotra.sdk.awaitResult
import com.ralnotra.sdk.business.AppConfig
import com.ralnotra.sdk.business.AppMetaConfig
import com.ralnotra.sdk.business.PrefKeys
import com.ralnotra.sdk.business.SdkEvent
import com.ralnotra.sdk.business.SdkRefCounters
import com.ralnotra.sdk.business.init.InitSettings
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.storage.KeyValueStore
import com.ralnotra.sdk.launchGame
import com.ralnotra.sdk.results
import com.ralnotra.sdk.serverEvents
import com.ralnotra.sdk.waitFor
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import com.ralnotra.sdk.holds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * The result count is taken before posting, so index before is this post's answer even when
     * earlier results exist; this holds while results are only appended.
     */
    private fun post(event: SdkEvent, arg: Any? = null): JsonObject {
        val before = results(event.ordinal).size
        EventBus.post(event.ordinal, arg)
        waitFor { results(event.ordinal).size > before }
        return results(event.ordinal)[before]
    }

    private fun JsonObject.str(key: String) = this[key]!!.jsonPrimitive.content

    private fun loggedInUid(type: String = "guest"): String = post(SdkEvent.Login, type).let {
        assertEquals("6001", it.str("code"))
        it["data"]!!.jsonObject.str("uid")
    }

    @Test
    fun guestLoginSignsInTheKeptDeviceUid() {
        launchGame()
        // "ap" maps to no LoginType in either login mode, as loginTypeNeedsLoginModeExceptForGuest
        // shows, and gets 6002 instead of a user.
        assertEquals("6002", post(SdkEvent.Login, "ap").str("code"))
        val first = post(SdkEvent.Login, "guest")
        val user = first["data"]!!.jsonObject
        val uid = user.str("uid")
        // The guest uid is the one kept under deviceUidKey, which is why a later guest or device
        // login signs in the same user.
        assertEquals(KeyValueStore.instance()!!.getString(PrefKeys.deviceUidKey), uid)
        assertTrue(uid.startsWith("d:${AppConfig.deviceInfo.deviceId}_"))
        assertEquals(AppConfig.session.region(), user.str("region"))
        assertTrue(user.str("country").isNotEmpty())
        assertTrue(holds(SdkEvent.Login) && holds(SdkEvent.SetRegion) && AppMetaConfig.loginFlag)
        assertEquals(uid, AppConfig.uidRef.value)
        // "device" maps to LoginType.guest, so it gives the same kept uid.
        assertEquals(uid, loggedInUid("device"))
        // The reg and login events reach ApiServer.events asynchronously, so this waits until both
        // name the uid.
        waitFor { serverEvents("reg").any { it.toString().contains(uid) } && serverEvents("login").any { it.toString().contains(uid) } }
    }

    @Test
    fun logoutWaitsForCanLogoutThenClearsTheSession() {
        launchGame()
        loggedInUid()
        // While the logout ref count is raised, Logout is held, and two seconds of main-looper
        // time give no result.
        SdkRefCounters.updateLogoutRefCount(true)
        EventBus.post(SdkEvent.Logout.ordinal)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(results(SdkEvent.Logout.ordinal).isEmpty())
        SdkRefCounters.updateLogoutRefCount(false)
        // Lowering the count lets the held logout finish, and it then clears the login flags, the
        // uid, the session and the Firebase user.
        assertEquals("1", awaitResult(SdkEvent.Logout.ordinal).str("code"))
        assertFalse(holds(SdkEvent.Login) || AppMetaConfig.loginFlag)
        assertEquals("", AppConfig.uidRef.value)
        assertNull(AppConfig.session.uid())
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun failedUserInfoIsRetriedAfterThreeSeconds() {
        launchGame()
        val looper = shadowOf(Looper.getMainLooper())
        // infoRequests grows over the whole process, so the counts below are relative to this
        // baseline.
        val before = UserRoutes.infoRequests.size
        // With a lifetime of 0, every new ID token is already expired, so UserRoutes.info refuses
        // it with 401.
        FirebaseAuth.tokenLifetimeSeconds = 0
        try {
            EventBus.post(SdkEvent.Login.ordinal, "guest")
            // The request and the client's one retry, both refused: the token has expired.
            waitFor { UserRoutes.infoRequests.size >= before + 2 }
            // The refusal reaches the flow, which schedules its retry on the main looper 3 s on.
            val retryAt = SystemClock.uptimeMillis() + 3000
            waitFor { looper.nextScheduledTaskTime.toMillis() == retryAt }
            FirebaseAuth.tokenLifetimeSeconds = 3600
            // 2900 ms leaves the retry 100 ms short, so it is still scheduled and no request has
            // been added; another 200 ms reaches 3100, past it.
            looper.idleFor(Duration.ofMillis(2900))
            assertEquals(retryAt, looper.nextScheduledTaskTime.toMillis())
            assertEquals(before + 2, UserRoutes.infoRequests.size)
            looper.idleFor(Duration.ofMillis(200))
            assertEquals("6001", awaitResult(SdkEvent.Login.ordinal).str("code"))
        } finally {
            FirebaseAuth.tokenLifetimeSeconds = 3600
        }
    }

    @Test
    fun tokensNearExpiryAreRefreshedOrRefused() {
        launchGame()
        loggedInUid()
        val wrapper = LoginManager.getCurrentUser() as FirebaseUserWrapper
        // Forces a fresh token with the given lifetime and records it, then asks the wrapper for
        // its token through onLoginResult: the same token means the wrapper kept it, a different
        // one means it fetched another.
        fun tokenFor(lifetime: Long): Pair<String, Any?> {
            FirebaseAuth.tokenLifetimeSeconds = lifetime
            var cached: String? = null
            wrapper.user.getIdToken(true).addOnCompleteListener { cached = it.result.token }
            waitFor { cached != null }
            var posted: Any? = null
            wrapper.onLoginResult(EventBus.register { _, token: Any?, _ -> posted = token })
            waitFor { posted != null }
            return cached!! to posted
        }
        try {
            // A token with 20 s of life is kept and one with 5 s is replaced, which matches
            // getValidToken below.
            tokenFor(20).let { assertEquals(it.first, it.second) }
            tokenFor(5).let { assertNotEquals(it.first, it.second) }
        } finally {
            FirebaseAuth.tokenLifetimeSeconds = 3600
        }
        val now = System.currentTimeMillis() / 1000
        // The last argument is the expiry in epoch seconds, the same unit as now; 20 s left keeps
        // the token, while 5 s or a past expiry gives null.
        fun data(expiration: Long) = PlatformUserSelfData("u", now, false, "n", "", "", "", "tk", expiration)
        assertEquals("tk", data(now + 20).getValidToken())
        assertNull(data(now + 5).getValidToken())
        assertNull(data(now - 20).getValidToken())
    }

    @Test
    fun loginTypeNeedsLoginModeExceptForGuest() {
        val saved = AppConfig.settings()
        try {
            // Under InitSettings(0), only guest and device map, both to guest; InitSettings(1)
            // adds gg, fb and gp, while ap and unknown names stay null.
            AppConfig.updateSettings(InitSettings(0))
            assertEquals(listOf(LoginType.guest, LoginType.guest, null, null), listOf("guest", "device", "gg", "fb").map { LoginType.fromString(it) })
            AppConfig.updateSettings(InitSettings(1))
            assertEquals(
                listOf(LoginType.guest, LoginType.gg, LoginType.fb, LoginType.gp, null, null),
                listOf("device", "gg", "fb", "gp", "ap", "xyz").map { LoginType.fromString(it) }
            )
        } finally {
            AppConfig.updateSettings(saved)
        }
    }
}
