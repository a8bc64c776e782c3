/*
 * Handles banner ads through SDK events. The init event creates the layout and the slots once, and
 * on every init it ticks each slot. A show event records pname, places the layout and shows each
 * slot with false. A resume event shows each slot with true. A hide event hides only the layout.
 * Init, show and hide are bound to run after Init.
 */
package com.ralnotra.sdk.business.ad

import com.ralnotra.sdk.business.AppConfig
import com.ralnotra.sdk.business.SdkEvent
import com.ralnotra.sdk.common.event.Event
import com.ralnotra.sdk.common.event.EventBinding
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.event.EventQueue
import com.ralnotra.sdk.common.event.EventRequest
import kotlinx.atomicfu.atomic

class BannerManager : EventHandler {
    /**
     * Stays empty until the first init event. Before then, show and resume reach no slot.
     */
    private val slots = mutableListOf<BannerSlot>()
    private var initialized = false

    override fun bindQueue(queue: EventQueue) {
    }

    override fun getEventHandlers(): List<Event<*, *>> = listOf(
        EventBinding(SdkEvent.AdBannerInit.ordinal, ::onInit)
            .after(SdkEvent.Init.ordinal),
        EventBinding(SdkEvent.AdBannerShow.ordinal, ::onShow)
            .after(SdkEvent.Init.ordinal),
        EventBinding(SdkEvent.AdBannerHide.ordinal, ::onHide)
            .after(SdkEvent.Init.ordinal),
    )

    override fun getEventSubscriptions(): List<EventRequest<*>> = listOf(
        EventRequest(::onResume).after(SdkEvent.OnResume.ordinal),
    )

    private fun updateSlots() {
        slots.forEach { it.dispatchTick() }
    }

    private fun onInit(eventId: Int, payload: Any?, context: EventHandlerContext) {
        if (!initialized) {
            // The two-slot layout needs both landscape and bannerEnabled. Landscape with banners
            // disabled gives a single CENTER slot.
            val landscapeFlag = BannerLayout.isLandscape && AppConfig.bannerEnabled.value
            BannerLayout.createLayouts(landscapeFlag)
            // Two half-width banners side by side, otherwise a single full-width one
            if (landscapeFlag) {
                slots.add(BannerSlot(Position.LEFT))
                slots.add(BannerSlot(Position.RIGHT))
            } else {
                slots.add(BannerSlot(Position.CENTER))
            }
            initialized = true
        }
        // This runs on every init event, even repeats that skip setup.
        updateSlots()
    }

    private fun onShow(eventId: Int, options: ShowOptions, context: EventHandlerContext) {
        // Saved in the companion, so currentPnameValue returns the pname of the latest show.
        currentPname.value = options.pname
        BannerLayout.placeBanner(options.atBottom)
        slots.forEach { it.doShow(false) }
    }

    private fun onHide(eventId: Int, payload: Any?, context: EventHandlerContext) {
        // The slots are not changed, so a later show or resume acts on them again.
        BannerLayout.hide()
    }

    private fun onResume(eventId: Int, payload: Any?, context: EventHandlerContext) {
        slots.forEach { it.doShow(true) }
    }

    data class ShowOptions(val pname: String, val atBottom: Boolean)

    enum class Position {
        LEFT, RIGHT, CENTER
    }

    companion object {
        private val currentPname = atomic("")
        /**
         * A single AdInfo created when first used. Its adId calls AdUnitIds.nextAdId() on each
         * read instead of storing one value.
         */
        private val defaultConfig by lazy {
            object : AdInfo {
                override val adId: String get() = AdUnitIds.nextAdId()
                override val adType: String get() = AdUnitIds.AD_TYPE_BANNER
            }
        }

        val config: AdInfo get() = defaultConfig
        val currentPnameValue: String get() = currentPname.value
    }
}
