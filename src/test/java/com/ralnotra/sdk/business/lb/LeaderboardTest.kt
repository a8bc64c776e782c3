/*
 * Runs the leaderboard calls end to end: a rival's score goes straight into SocialRoutes, then the
 * game names its user, submits a higher score and reads the board's total and first page.
 */
package com.ralnotra.sdk.business.lb

import com.ralnotra.sdk.business.SdkEvent
import com.ralnotra.sdk.business.social.callGame
import com.ralnotra.sdk.business.social.code
import com.ralnotra.sdk.business.social.data
import com.ralnotra.sdk.business.social.loginAsGuest
import com.ralnotra.sdk.business.social.server
import com.ralnotra.sdk.launchGame
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class LeaderboardTest {
    @Test
    fun scoresAreSentAndRankedByTheServer() {
        launchGame()
        val uid = loginAsGuest()
        // A new board per run, because SocialRoutes keeps boards for the whole process and old
        // entries would change totals and ranks.
        val board = UUID.randomUUID().toString()
        server("/sdk/leaderboard/score", "uid" to "rival", "data" to """{"board":"$board","score":50}""")

        assertEquals("1", callGame(SdkEvent.LeaderboardUserUpdate, """{"name":"Ann"}""").code)
        val score = callGame(SdkEvent.LeaderboardScore, """{"board":"$board","score":70}""").data.jsonObject
        // 70 beats the rival's 50, so this user has rank 1.
        assertEquals("1", score["rank"].toString())
        val init = callGame(SdkEvent.LeaderboardQueryInit, """{"board":"$board"}""").data.jsonObject
        assertEquals("2", init["total"].toString())
        val page = callGame(SdkEvent.LeaderboardQuery, """{"board":"$board","start":0,"count":10}""").data.jsonArray
        // The best score comes first, and string primitives print with their quotes.
        assertEquals(listOf("\"$uid\"", "\"rival\""), page.map { it.jsonObject["uid"].toString() })
        assertEquals("\"Ann\"", page[0].jsonObject["name"].toString())

        // A bare number, with no board or score fields, gets code 0.
        assertEquals("0", callGame(SdkEvent.LeaderboardScore, "70").code)
    }
}
