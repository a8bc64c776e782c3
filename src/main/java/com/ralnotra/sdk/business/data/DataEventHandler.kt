/*
 * TransferSave and TransferLoad both go through transfer. transfer rejects an empty payload at
 * once, registers an answer callback on the context's queue, then posts the payload to the server.
 * The HTTP callback reduces the reply to content.data as a string, or null on any error, and posts
 * it to that callback id. There it maps to Fail, the event's own missing text, or Success with the
 * data.
 */
package com.ralnotra.sdk.business.data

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
import com.ralnotra.sdk.common.util.getString

/**
 * Save/load transfer: the game's data is kept on the server under a code, and that code loads it
 * back on any device. Every handler is filtered on Login.
 */
class DataEventHandler : EventHandler {

    /**
     * Subscribes to nothing; it only answers its own two events.
     */
    override fun getEventSubscriptions(): List<EventRequest<*>> = emptyList()

    override fun getEventHandlers(): List<Event<*, *>> = listOf(
        EventRegistration(SdkEvent.TransferSave.ordinal, ::callTransferSave)
            .withFilter(SdkEvent.Login.ordinal),

        EventRegistration(SdkEvent.TransferLoad.ordinal, ::callTransferLoad)
            .withFilter(SdkEvent.Login.ordinal),
    )

    override fun bindQueue(queue: EventQueue) {
        // Callbacks go on the context's queue.
    }

    /** Stores data; the game gets the code it is kept under. */
    private fun callTransferSave(eventId: Int, data: String?, context: EventHandlerContext) {
        // For a save, an empty reply has no not-found meaning, so it maps to Fail.
        transfer(eventId, "save", data, LangText.Fail, context)
    }

    /** The game gets the data kept under code, or TransferDataNotFound. */
    private fun callTransferLoad(eventId: Int, code: String?, context: EventHandlerContext) {
        transfer(eventId, "load", code, LangText.TransferDataNotFound, context)
    }

    /** An empty payload answers TransferDataInvalid unsent; an empty reply answers [missing]. */
    private fun transfer(eventId: Int, path: String, payload: String?, missing: LangText, context: EventHandlerContext) {
        if (payload.isNullOrEmpty()) {
            dispatch(eventId, 0, LangText.TransferDataInvalid.ordinal)
            return
        }
        val callbackId = context.queue.register { _: Int, result: String?, _: EventHandlerContext ->
            when {
                // null means the request failed or the reply had no content object.
                result == null -> dispatch(eventId, 0, LangText.Fail.ordinal)
                // Example: loading an unknown code returns content with empty or absent data. It
                // arrives here as "" and answers with the missing text, TransferDataNotFound.
                result.isEmpty() -> dispatch(eventId, 0, missing.ordinal)
                else -> dispatch(eventId, 1, LangText.Success.ordinal, result)
            }
        }
        val request = HttpRequest(method = "POST", url = AppConfig.buildUrl("/sdk/transfer/$path"))
        ApiClient.send(request, mapOf("data" to payload), 0) { e, res, _ ->
            val content = res?.json()?.getObject("content")
            // Posting to the callback id, instead of dispatching here, makes the answer run
            // through the callback registered on the context's queue.
            EventBus.post(callbackId, if (e == null && content != null) content.getString("data").orEmpty() else null)
        }
    }
}
