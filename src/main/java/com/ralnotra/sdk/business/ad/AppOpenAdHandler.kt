/*
 * Shows app-open ads and lets a stop event end a pending show early. preloadState links the steps.
 * onShow sets it to 1 and keeps the caller's callback. onAppOpenStop acts only in state 1: it
 * answers that callback with 0 and moves to state 2. interceptOnShowPreload then either reports
 * "open_stop" while in state 2, or answers success at once and resets. interceptOnShowAnswer
 * always clears the state and the callback.
 */
package com.ralnotra.sdk.business.ad

import com.ralnotra.sdk.business.LangText
import com.ralnotra.sdk.business.SdkEvent
import com.ralnotra.sdk.business.ad1.max.MaxAppOpenLoader
import com.ralnotra.sdk.business.textOf
import com.ralnotra.sdk.common.event.Event
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.event.EventListener
import com.ralnotra.sdk.common.event.EventQueue
import com.ralnotra.sdk.common.event.EventRegistration
import com.ralnotra.sdk.common.event.EventRequest
import com.ralnotra.sdk.common.logger.log

class AppOpenAdHandler : AdModule(AdUnitIds.AD_TYPE_APP_OPEN, SdkEvent.AdAppOpenPreload.ordinal, SdkEvent.AdAppOpenShow.ordinal), EventHandler {
    var preloadState = 0 // 0 = idle, 1 = show requested, 2 = stopped
    var pendingCallback: ((Int, String, String) -> Unit)? = null

    override fun bindQueue(queue: EventQueue) {
    }

    override fun onShow(eventId: Int, options: AdShowOptions, context: EventHandlerContext) {
        // The state and callback are saved before super.onShow runs, so a stop or preload hit that
        // happens during the show can find them.
        preloadState = 1
        pendingCallback = options.callback
        super.onShow(eventId, options, context)
    }

    override fun interceptOnShowPreload(ad: AdObject, options: AdShowOptions): Boolean {
        // In state 2 the caller has already been told about the stop. Only the "open_stop" event
        // goes out, with the Max app-open unit id, and the state is left as 2.
        if (preloadState == 2) {
            AdEventReporter.reportEvent("open_stop", ad, "max",
                MaxAppOpenLoader.getInstance().adUnitId(), mutableMapOf())
            return true
        }
        // The caller gets success (code 1) right here. The options callback is swapped for one
        // that only logs, so a later result reaches only the log.
        options.replaceCallback { _, _, _ ->
            logger.log { "interceptOnShowPreload AppOpenAd fake callback" }
        }
        pendingCallback?.invoke(1, textOf(LangText.Success), "")
        preloadState = 0
        pendingCallback = null
        return false
    }

    /** The show is no longer pending; a stopped one, already answered, is not answered again. */
    override fun interceptOnShowAnswer(): Boolean {
        val stopped = preloadState == 2
        preloadState = 0
        pendingCallback = null
        return stopped
    }

    fun onAppOpenStop(eventId: Int, payload: Any?, context: EventHandlerContext) {
        if (preloadState == 1) {
            // State 1 is set only by onShow, which also stores the callback just before.
            pendingCallback!!.invoke(0, textOf(LangText.AdAppOpenStop), "")
            preloadState = 2
            pendingCallback = null
        }
    }

    override fun getEventHandlers(): List<Event<*, *>> {
        return listOf(
            EventRegistration(SdkEvent.AdAppOpenPreload.ordinal, ::callPreload).after(SdkEvent.Init.ordinal),
            EventListener(SdkEvent.AdAppOpenShow.ordinal, ::onShow),
            EventListener(SdkEvent.AdAppOpenStop.ordinal, ::onAppOpenStop),
        )
    }

    override val adSources: List<AdLoader> get() {
        return listOf(MaxAppOpenLoader.getInstance())
    }

    override fun getEventSubscriptions(): List<EventRequest<*>> = emptyList()
}
