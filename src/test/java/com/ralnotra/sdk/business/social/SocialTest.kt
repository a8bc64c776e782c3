/*
 * Holds the helpers that the social and leaderboard tests share, and tests invites: sharing the
 * link, checking and caching the invite count, and storing the bind and reward flags. Game calls
 * go through EventBus, while server() puts other users' requests straight into SocialRoutes. The
 * @After method resets the SocialRoutes and AppConfig values the tests change, because these
 * objects live for the whole process.
 */
package com.ralnotra.sdk.business.social

import android.app.Activity
import android.content.Intent
import apiserver.SocialRoutes
import com.ralnotra.sdk.awaitResult
import com.ralnotra.sdk.business.AppConfig
import com.ralnotra.sdk.business.PrefKeys
import com.ralnotra.sdk.business.SdkEvent
import com.ralnotra.sdk.business.init.InitInfo
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.storage.KeyValueStore
import com.ralnotra.sdk.common.util.TextDecoder
import com.ralnotra.sdk.launchGame
import com.ralnotra.sdk.results
import com.ralnotra.sdk.waitFor
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** Logs in as the game does; waits for the login result and the region, and gives the uid. */
internal fun loginAsGuest(): String {
    // After the login result, it also waits until a SetRegion subscriber has received true, and
    // only then reads the uid.
    EventBus.post(SdkEvent.Login.ordinal, "guest")
    awaitResult(SdkEvent.Login.ordinal)
    var region = false
    EventBus.subscribe(SdkEvent.SetRegion.ordinal, 10) { region = it }
    waitFor { region }
    return AppConfig.uidRef.value
}

/** Posts the game's call and waits for its next result. */
internal fun callGame(event: SdkEvent, payload: Any? = null): JsonObject {
    // As in LoginTest.post, index before picks this call's result among earlier ones for the same
    // event.
    val before = results(event.ordinal).size
    EventBus.post(event.ordinal, payload)
    waitFor { results(event.ordinal).size > before }
    return results(event.ordinal)[before]
}

/**
 * content reads a number and a string alike, so code 1 and "1" both give "1"; a missing key
 * throws.
 */
internal val JsonObject.code get() = this["code"]!!.jsonPrimitive.content

internal val JsonObject.data get() = this["data"]!!

/** A request to the server stand-in as another client sends it. */
internal fun server(path: String, vararg fields: Pair<String, String>) =
    SocialRoutes.routes()[path]!!.reply(JsonObject(fields.associate { it.first to JsonPrimitive(it.second) }))

@RunWith(RobolectricTestRunner::class)
class SocialTest {
    @After
    fun reset() {
        SocialRoutes.tamper = { it }
        SocialRoutes.inviteTexts.clear()
        AppConfig.initInfo.value = null
    }

    private fun inviteCode(uid: String) = server("/sdk/invite/inviteInfo", "uid" to uid, "app_id" to AppConfig.appId)
        .toString().substringAfter("code=").substringBefore('"')

    @Test
    fun inviteIsSharedThroughMessengerOrTheShareSheet() {
        val activity = launchGame().get()
        loginAsGuest()
        val id = SdkEvent.SocialInvite.ordinal
        for ((n, result) in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED).withIndex()) {
            EventBus.post(id, "fb")
            waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
            val share = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals("com.facebook.orca", share.`package`)
            // With no invite text set, SocialRoutes sends the app id as the text, so the message
            // is "#", the app id, a space and the URL.
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("#${AppConfig.appId} https://"))
            shadowOf(activity).receiveResult(share, result, null)
            waitFor { results(id).size > n }
        }
        assertEquals(listOf("1", "0"), results(id).map { it.code })

        // Only the first "_^" splits the invite info: the text keeps none, the url the rest.
        SocialRoutes.inviteTexts[AppConfig.appId] = "a_^b"
        assertEquals("1", callGame(SdkEvent.SocialInvite, "line").code)
        // Steps through the started activities until it reaches the chooser; if none is a chooser,
        // the sequence ends at null and first() throws.
        val chooser = generateSequence { shadowOf(activity).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("a b_^https://"))
    }

    @Test
    fun inviteCountIsCheckedAndCachedTenSeconds() {
        launchGame()
        val uid = loginAsGuest()
        // A reply naming another user or another request time is refused.
        SocialRoutes.tamper = { it.replaceBefore("_^", "someone") }
        assertEquals("0", callGame(SdkEvent.SocialInviteCount).code)
        // The last field, the request time, becomes 1.
        SocialRoutes.tamper = { it.substringBeforeLast("_^") + "_^1" }
        assertEquals("0", callGame(SdkEvent.SocialInviteCount).code)
        SocialRoutes.tamper = { it }

        // The count is kept 10 s by the wall clock, so this waits 10 s.
        val first = callGame(SdkEvent.SocialInviteCount)
        val fetched = System.currentTimeMillis()
        assertEquals("1", first.code)
        val count = first.data.jsonPrimitive.content.toInt()
        // Another device binds with this user's code: the route reads "code,uuid" back with
        // TextDecoder.decode, splits it at the first comma and needs type 2, and the inviter's
        // bind count grows by one.
        val bind = server(
            "/sdk/user/bind", "type" to "2",
            "data" to TextDecoder.normalize("${inviteCode(uid)},${UUID.randomUUID()}")
        )
        assertEquals("0", bind.code)
        // This is still the cached count, though the server now has one more bind.
        assertEquals("$count", callGame(SdkEvent.SocialInviteCount).data.jsonPrimitive.content)
        // The cache is at least as old as the time since its answer came.
        waitFor(11) { System.currentTimeMillis() - fetched >= 10000 }
        assertEquals("${count + 1}", callGame(SdkEvent.SocialInviteCount).data.jsonPrimitive.content)
    }

    @Test
    fun bindAndRewardStoreTheirFlagsOnlyOnSuccess() {
        launchGame()
        val uid = loginAsGuest()
        val store = KeyValueStore.instance()!!
        assertEquals("0", callGame(SdkEvent.SocialFrom).code)

        // An unknown invite code fails the bind; an unbound device fails the reward.
        AppConfig.initInfo.value = InitInfo("invite", "nocode")
        EventBus.post(SdkEvent.SocialFrom.ordinal)
        EventBus.post(SdkEvent.SocialInviteReward.ordinal)
        waitFor { results(SdkEvent.SocialFrom.ordinal).size == 2 && results(SdkEvent.SocialInviteReward.ordinal).size == 2 }
        assertEquals("0", results(SdkEvent.SocialFrom.ordinal)[1].code)
        assertEquals(listOf("1", "0"), results(SdkEvent.SocialInviteReward.ordinal).map { it.code })
        assertFalse(store.contains(PrefKeys.socialBoundKey) || store.contains(PrefKeys.socialInviteRewardedKey))

        // A Logout posted right after the bind is answered after it.
        AppConfig.initInfo.value = InitInfo("invite", inviteCode(uid))
        EventBus.post(SdkEvent.SocialFrom.ordinal)
        EventBus.post(SdkEvent.Logout.ordinal)
        awaitResult(SdkEvent.Logout.ordinal)
        // The third SocialFrom result is already there when the logout's result arrives.
        assertEquals("1", results(SdkEvent.SocialFrom.ordinal)[2].data.toString())
        // Logout cleared the session, so the reward needs a new login; the device is now bound and
        // not yet rewarded, so validInvite accepts it.
        loginAsGuest()
        assertEquals("1", callGame(SdkEvent.SocialInviteReward).code)
        assertTrue(store.contains(PrefKeys.socialBoundKey) && store.contains(PrefKeys.socialInviteRewardedKey))

        // The flags answer without the server, which would now refuse both.
        AppConfig.initInfo.value = InitInfo("invite", "nocode")
        assertEquals("1", callGame(SdkEvent.SocialFrom).code)
        assertEquals("1", callGame(SdkEvent.SocialInviteReward).code)
    }
}
