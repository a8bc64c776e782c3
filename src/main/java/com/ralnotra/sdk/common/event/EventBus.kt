/*
 * Routes SDK messages through one bus that runs on the main thread. Each post is first matched
 * against one-off callbacks registered on the queue, then against bound handler calls. Anything
 * else is recorded as a state that runs subscriptions and releases waiters. bind hands each
 * EventHandler the queue and indexes its calls by id and its subscriptions by the event they
 * follow. A call gated by after is parked until its event is posted, and one gated by withFilter
 * is dropped while its state is absent. dispatch is the way back: it turns a result into JSON for
 * the Unity receiver.
 */
package com.ralnotra.sdk.common.event

import com.ralnotra.sdk.business.LangText
import com.ralnotra.sdk.business.SdkEvent
import com.ralnotra.sdk.business.textOf
import com.ralnotra.sdk.common.AppSettings
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.executor.MainExecutor
import com.ralnotra.sdk.common.logger.Logger2
import com.ralnotra.sdk.common.util.JsonUtil
import com.unity3d.player.UnityPlayer
import io.github.aakira.napier.Napier
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration.Companion.seconds

/** A module that answers events: its calls, and its subscriptions to posted events. */
interface EventHandler {
    /**
     * EventBus.bind calls this before reading the handler's lists, so callbacks the handler
     * registers go to the bus's own queue.
     */
    fun bindQueue(queue: EventQueue)

    fun getEventHandlers(): List<Event<*, *>>

    fun getEventSubscriptions(): List<EventRequest<*>>
}

/** What a call is handed: the queue for its callbacks and the handle that finishes them. */
class EventHandlerContext(val queue: EventQueue) {
    val handle: EventQueue get() = queue
}

/** A call of event id, answered by fn. */
open class Event<T, R>(val id: Int, private val fn: (Int, T, EventHandlerContext) -> R) {
    /**
     * -1 means no gate; EventBus.call checks both ids against the states posted so far before
     * invoking.
     */
    var afterId = -1
        private set
    var filterId = -1
        private set

    /** Defers calls until event id has been posted once. */
    fun after(id: Int): Event<T, R> = apply { afterId = id }

    /** Lets calls through only while the state posted under id holds. */
    fun withFilter(id: Int): Event<T, R> = apply { filterId = id }

    /**
     * The cast is unchecked, so an argument of the wrong type fails only where fn needs a concrete
     * type, and EventBus.deliver reports that throw.
     */
    @Suppress("UNCHECKED_CAST")
    internal open fun invoke(arg: Any?, context: EventHandlerContext) {
        fn(id, arg as T, context)
    }
}

typealias EventRegistration<T, R> = Event<T, R>
typealias EventBinding<T, R> = Event<T, R>
typealias EventListener<T, R> = Event<T, R>

/** A call that runs inside hook. */
class HookedEventRegistration<T, R>(
    id: Int,
    fn: (Int, T, EventHandlerContext) -> R,
    private val hook: (() -> Unit) -> Unit,
) : Event<T, R>(id, fn) {
    // The call runs only when hook invokes the function it is given.
    override fun invoke(arg: Any?, context: EventHandlerContext) = hook { super.invoke(arg, context) }
}

/** A subscription: fn runs each time the event named by after is posted. */
class EventRequest<T>(private val fn: (Int, T, EventHandlerContext) -> Unit) {
    /**
     * Stays -1 unless after is called; EventBus.bind files the subscription under this id.
     */
    var afterId = -1
        private set

    fun after(id: Int): EventRequest<T> = apply { afterId = id }

    @Suppress("UNCHECKED_CAST")
    internal fun invoke(id: Int, arg: Any?, context: EventHandlerContext) = fn(id, arg as T, context)
}

/** One-off callbacks, each under a fresh id above every SdkEvent ordinal. */
open class EventQueue internal constructor() {
    private class Callback(var times: Int, val fn: (Int, Any?, EventHandlerContext) -> Unit)

    private val callbacks = ConcurrentHashMap<Int, Callback>()
    /**
     * SdkEvent ordinals run from 0 to n-1, so callback ids start at n and never collide with an
     * SdkEvent; with n events the first callback id is n.
     */
    protected val callbackBase = SdkEvent.entries.size
    private val nextId = AtomicInteger(callbackBase)

    /** fn runs for at most times posts to the returned id, or until finish(id). */
    @Suppress("UNCHECKED_CAST")
    fun <T> register(times: Int = 1, fn: (Int, T, EventHandlerContext) -> Unit): Int {
        // getAndIncrement hands out unique ids across threads, and ids are never reused.
        val id = nextId.getAndIncrement()
        callbacks[id] = Callback(times, fn as (Int, Any?, EventHandlerContext) -> Unit)
        return id
    }

    fun finish(id: Int) {
        callbacks.remove(id)
    }

    protected fun callBack(id: Int, arg: Any?, context: EventHandlerContext): Boolean {
        val cb = callbacks[id] ?: return false
        // The count drops and the entry goes before fn runs, so fn can post to or finish its own
        // id safely. With times 2, the first post leaves 1 and the second removes the entry; with
        // times 0 or less, the first post removes it.
        if (--cb.times <= 0) callbacks.remove(id)
        cb.fn(id, arg, context)
        return true
    }
}

/**
 * The game's calls and the SDK's states meet here, always on the main thread. A post to an event
 * that a handler answers is a call; isNoti marks a post as a notification instead. Any other post
 * sets the event's state, which lasts until remove.
 */
object EventBus : EventQueue() {
    val instance: EventBus get() = this

    private val logger = Logger2(EventBus::class)
    /**
     * Every call, subscription and callback receives this same context, whose queue is the bus.
     */
    private val context = EventHandlerContext(this)
    private val handlers = ConcurrentHashMap<Int, Event<*, *>>()
    private val subscriptions = ConcurrentHashMap<Int, MutableList<EventRequest<*>>>()
    private val posted = ConcurrentHashMap.newKeySet<Int>()
    /**
     * Continuations keyed by event id; these hold both subscribe waiters and calls deferred by
     * after.
     */
    private val waiting = ConcurrentHashMap<Int, MutableList<(Boolean) -> Unit>>()

    /** Makes these handlers the ones that answer calls, in place of any bound before. */
    fun bind(all: List<EventHandler>) {
        // Clearing first makes a rebind replace the old handlers rather than merge with them;
        // within one bind, the last handler bound for an id wins.
        handlers.clear()
        subscriptions.clear()
        for (h in all) {
            h.bindQueue(this)
            h.getEventHandlers().forEach { handlers[it.id] = it }
            h.getEventSubscriptions().forEach { subscriptions.getOrPut(it.afterId) { mutableListOf() }.add(it) }
        }
    }

    fun post(id: Int, arg: Any? = null, isNoti: Boolean = false) {
        // From the main thread, delivery finishes before post returns; from any other thread, it
        // is queued.
        MainExecutor.runOnMainThread { deliver(id, arg, isNoti) }
    }

    private fun deliver(id: Int, arg: Any?, isNoti: Boolean) {
        try {
            // Callbacks come first. An id at or above callbackBase with no callback left (finished
            // or used up) is dropped and never becomes a state.
            if (callBack(id, arg, context) || id >= callbackBase) return
            val handler = handlers[id]
            // isNoti lets an id that has a handler be posted as a state instead of as a call.
            if (handler != null && !isNoti) {
                call(handler, arg)
                return
            }
            // The state is recorded before subscribers and waiters run, so any of them that checks
            // it already sees it held.
            posted.add(id)
            subscriptions[id]?.forEach { it.invoke(id, arg, context) }
            // Waiters are removed before they run, so each fires once. A deferred call replays
            // through call, so its filter is checked now, not when it was first posted.
            waiting.remove(id)?.forEach { it(true) }
        } catch (t: Throwable) {
            // A throw from any subscriber or call is logged, and the remaining subscribers for
            // this post are skipped.
            ErrorReporter.report(t)
        }
    }

    private fun call(event: Event<*, *>, arg: Any?) {
        // The filter is tested before after, so a filtered call is dropped outright and never
        // parked.
        if (event.filterId >= 0 && event.filterId !in posted) {
            logger.log("call ${event.id} dropped: state ${event.filterId} not set")
            return
        }
        if (event.afterId >= 0 && event.afterId !in posted) {
            // The parked continuation ignores its Boolean and simply replays the call.
            waiting.getOrPut(event.afterId) { mutableListOf() }.add { call(event, arg) }
            return
        }
        event.invoke(arg, context)
    }

    /** fn(true) once event id is posted, at once when it holds; fn(false) after seconds without it. */
    fun subscribe(id: Int, seconds: Int, fn: (Boolean) -> Unit) = MainExecutor.runOnMainThread {
        // Answers at once when the state is held; a zero or negative wait answers false at once
        // without parking.
        if (id in posted) {
            fn(true)
        } else if (seconds <= 0) {
            fn(false)
        } else {
            val done = AtomicBoolean(false)
            // done lets only the first outcome through. With seconds 5 and a post at 2 s, fn(true)
            // runs at 2 s and the timer at 5 s does nothing.
            val waiter: (Boolean) -> Unit = { ok -> if (done.compareAndSet(false, true)) fn(ok) }
            waiting.getOrPut(id) { mutableListOf() }.add(waiter)
            MainExecutor.schedule(seconds.seconds) {
                // Removing the waiter keeps an expired entry from lingering until the next post.
                waiting[id]?.remove(waiter)
                waiter(false)
            }
        }
    }

    /** Withdraws the state posted under id. */
    fun remove(id: Int) {
        // Only the state goes; subscriptions and parked waiters stay.
        posted.remove(id)
    }
}

fun eventBus(): EventBus = EventBus

/** Hands a call's result to the game: the event id, the code, the localized text and the data. */
fun dispatch(eventId: Int, code: Int, langTextOrdinal: Int, data: Any? = null) {
    // For example, dispatch(3, 0, k, mapOf("a" to 1)) sends {"id":3,"code":0,"msg":<text of
    // LangText entry k>,"data":{"a":1}}. An ordinal outside LangText's range throws to the caller.
    val msg = JsonUtil.toJsonElement(
        mapOf("id" to eventId, "code" to code, "msg" to textOf(LangText.entries[langTextOrdinal]), "data" to data)
    ).toString()
    Napier.i(tag = "dispatch") { msg }
    // The JSON goes to the OnSdkResult method of the Unity object named by AppSettings.sdkTag.
    UnityPlayer.UnitySendMessage(AppSettings.sdkTag, "OnSdkResult", msg)
}
