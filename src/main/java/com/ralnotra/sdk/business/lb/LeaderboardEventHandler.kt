/*
 * Each of the four events gets a handler of the same shape, built by call for its path. call
 * registers a reply callback on the context's queue and posts the game's payload. It then posts
 * the reply's content.data element, or null on an error, to that callback id, which dispatches
 * Success with the JSON or Fail.
 */
package com.ralnotra.sdk.business.lb

import com.ralnotra.sdk.business.ApiClient
import com.ralnotra.sdk.business.AppConfig
import com.ralnotra.sdk.business.LangText
import com.ralnotra.sdk.business.SdkEvent
import com.ralnotra.sdk.common.event.Event
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.event.EventQueue
import com.ralnotra.sdk.common.event.EventRegistration
import com.ralnotra.sdk.common.event.EventRequest
import com.ralnotra.sdk.common.event.dispatch
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.util.getObject
import kotlinx.serialization.json.JsonElement

/**
 * Leaderboard calls: each sends the game's payload to the server once and hands the game the
 * server's data (Success) or Fail. Every handler is filtered on Login.
 */
class LeaderboardEventHandler : EventHandler {

    override fun getEventSubscriptions(): List<EventRequest<*>> = emptyList()

    /**
     * Each call(...) builds a separate lambda bound to its own path, so the four events share no
     * state.
     */
    override fun getEventHandlers(): List<Event<*, *>> = listOf(
        EventRegistration(SdkEvent.LeaderboardUserUpdate.ordinal, call("userUpdate"))
            .withFilter(SdkEvent.Login.ordinal),

        EventRegistration(SdkEvent.LeaderboardScore.ordinal, call("score"))
            .withFilter(SdkEvent.Login.ordinal),

        EventRegistration(SdkEvent.LeaderboardQueryInit.ordinal, call("queryInit"))
            .withFilter(SdkEvent.Login.ordinal),

        EventRegistration(SdkEvent.LeaderboardQuery.ordinal, call("query"))
            .withFilter(SdkEvent.Login.ordinal),
    )

    override fun bindQueue(queue: EventQueue) {
        // Callbacks go on the context's queue.
    }

    /** Sends the payload to /sdk/leaderboard/[path]; the reply's content data goes to the game. */
    private fun call(path: String) = { eventId: Int, payload: String?, context: EventHandlerContext ->
        val callbackId = context.queue.register { _: Int, data: JsonElement?, _: EventHandlerContext ->
            if (data != null) {
                // The data goes on as a JsonElement, unparsed, shaped however the server sent it.
                dispatch(eventId, 1, LangText.Success.ordinal, data)
            } else {
                dispatch(eventId, 0, LangText.Fail.ordinal)
            }
        }
        val request = HttpRequest(method = "POST", url = AppConfig.buildUrl("/sdk/leaderboard/$path"))
        ApiClient.send(request, mapOf("data" to payload.orEmpty()), 0) { e, res, _ ->
            EventBus.post(callbackId, if (e == null) res?.json()?.getObject("content")?.get("data") else null)
        }
    }
}
