/*
 * Builds a new array of the social, leaderboard and data event handlers, in that fixed order, on
 * every call.
 */
package com.ralnotra.sdk

import com.ralnotra.sdk.business.data.DataEventHandler
import com.ralnotra.sdk.business.lb.LeaderboardEventHandler
import com.ralnotra.sdk.business.social.SocialModule
import com.ralnotra.sdk.common.event.EventHandler

fun create(): Array<EventHandler> {
    return arrayOf(
            SocialModule(),
            LeaderboardEventHandler(),
            DataEventHandler()
    )
}
