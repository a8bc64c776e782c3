/*
 * Exercises EventBus ordering rules through a probe handler that records every call in calls. A
 * registration marked after runs only once its prerequisite event has been posted, and a post made
 * before that is delivered then. A registration with a filter runs only while the filter event's
 * state holds, and posts made outside that window are dropped, not queued. Callbacks from register
 * run a given number of times or until they finish themselves, and subscribe reports whether a
 * state holds: at once, when it is posted, or as false on timeout.
 */
package com.ralnotra.sdk

import android.os.Looper
import com.ralnotra.sdk.business.SdkEvent
import com.ralnotra.sdk.common.event.Event
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.event.EventHandler
import com.ralnotra.sdk.common.event.EventHandlerContext
import com.ralnotra.sdk.common.event.EventQueue
import com.ralnotra.sdk.common.event.EventRegistration
import com.ralnotra.sdk.common.event.EventRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EventBusTest {
    private val calls = mutableListOf<String>()

    private val probe = object : EventHandler {
        override fun bindQueue(queue: EventQueue) {}

        override fun getEventHandlers(): List<Event<*, *>> = listOf(
            EventRegistration(SdkEvent.AbtestConfig.ordinal) { _, arg: String, _: EventHandlerContext -> calls.add("after:$arg") }
                .after(SdkEvent.AbtestConfigCanUp.ordinal),
            EventRegistration(SdkEvent.AbtestConfigUp.ordinal) { _, arg: String, _: EventHandlerContext -> calls.add("filtered:$arg") }
                .withFilter(SdkEvent.AbtestConfigStop.ordinal),
        )

        override fun getEventSubscriptions(): List<EventRequest<*>> = listOf(
            EventRequest { _, arg: String?, _: EventHandlerContext -> calls.add("sub:$arg") }.after(SdkEvent.RequestView.ordinal)
        )
    }

    @Test
    fun callsWaitForAfterAndPassOnlyThroughTheirFilter() {
        EventBus.bind(listOf(probe))
        EventBus.post(SdkEvent.AbtestConfig.ordinal, "a")
        EventBus.post(SdkEvent.AbtestConfigUp.ordinal, "dropped")
        // Nothing has run yet: a waits for its prerequisite, and the filtered post is discarded,
        // not kept.
        assertEquals(emptyList<String>(), calls)
        EventBus.post(SdkEvent.AbtestConfigCanUp.ordinal)
        // Posting the filter event makes its state hold, which lets b through; removing it at the
        // next step stops c.
        EventBus.post(SdkEvent.AbtestConfigStop.ordinal, isNoti = true)
        EventBus.post(SdkEvent.AbtestConfigUp.ordinal, "b")
        EventBus.remove(SdkEvent.AbtestConfigStop.ordinal)
        EventBus.post(SdkEvent.AbtestConfigUp.ordinal, "c")
        // The subscription waits for RequestView and receives that post's argument v.
        EventBus.post(SdkEvent.RequestView.ordinal, "v")
        assertEquals(listOf("after:a", "filtered:b", "sub:v"), calls)
    }

    @Test
    fun callbacksRunTheirTimesOrUntilFinished() {
        // Without a count the callback runs once, so the post of 2 finds nothing and once:2 never
        // appears.
        val once = EventBus.register { _, arg: Int, _ -> calls.add("once:$arg") }
        EventBus.post(once, 1)
        EventBus.post(once, 2)
        // With Int.MAX_VALUE the callback stays until it calls ctx.handle.finish, which it does on
        // 2, so the post of 3 is not delivered.
        val kept = EventBus.register(Int.MAX_VALUE) { id, arg: Int, ctx ->
            calls.add("kept:$arg")
            if (arg == 2) ctx.handle.finish(id)
        }
        (1..3).forEach { EventBus.post(kept, it) }
        assertEquals(listOf("once:1", "kept:1", "kept:2"), calls)
        // The id returned by register is larger than every SdkEvent ordinal.
        assertEquals(true, once > SdkEvent.entries.size - 1)
    }

    @Test
    fun subscribeWaitsForTheStateOrTimesOut() {
        // Removed first so the state does not hold and the subscription waits instead of answering
        // at once.
        EventBus.remove(SdkEvent.AbtestConfigUpFirst.ordinal)
        EventBus.subscribe(SdkEvent.AbtestConfigUpFirst.ordinal, 5) { calls.add("posted:$it") }
        EventBus.subscribe(SdkEvent.OnBecomeActive.ordinal, 5) { calls.add("timeout:$it") }
        EventBus.subscribe(SdkEvent.OnBecomeActive.ordinal, 0) { calls.add("now:$it") }
        EventBus.post(SdkEvent.AbtestConfigUpFirst.ordinal)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // The order traces the timing: the 0-second subscribe answers false at once, the posted
        // state answers true at post, and the 5-second wait on OnBecomeActive answers false once
        // the looper clock is moved 6 seconds on.
        assertEquals(listOf("now:false", "posted:true", "timeout:false"), calls)
    }
}
