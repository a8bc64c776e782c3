/*
 * Connects interstitial ads to the SDK event system. The preload handler is registered and chained
 * with after(Init), the show event is bound to onShow, and ad loaders come from AdSourceRegistry.
 * The interstitial type code and both event ordinals are passed to AdModule's constructor.
 */
package com.ralnotra.sdk.business.ad

import com.ralnotra.sdk.business.SdkEvent
import com.ralnotra.sdk.common.event.Event
import com.ralnotra.sdk.common.event.EventBinding
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventQueue
import com.ralnotra.sdk.common.event.EventRegistration
import com.ralnotra.sdk.common.event.EventRequest

class InterstitialManager : AdModule(
    AdUnitIds.AD_TYPE_INTERSTITIAL,
    preloadEvent = SdkEvent.AdInterPreload.ordinal,
    readyEvent = SdkEvent.AdInterShow.ordinal,
), EventHandler {

    override fun bindQueue(queue: EventQueue) {
    }

    /**
     * Only the preload registration carries an ordering constraint on Init; the show binding has
     * none.
     */
    override fun getEventHandlers(): List<Event<*, *>> = listOf(
        EventRegistration(SdkEvent.AdInterPreload.ordinal, ::callPreload)
            .after(SdkEvent.Init.ordinal),
        EventBinding(SdkEvent.AdInterShow.ordinal, ::onShow),
    )

    /**
     * A getter, so the list is read from AdSourceRegistry again on every access.
     */
    override val adSources: List<AdLoader> get() = AdSourceRegistry.interstitialLoaders

    override fun getEventSubscriptions(): List<EventRequest<*>> = listOf()
}
