/*
 * Shared helpers for the Robolectric tests: launching the game against the local API server,
 * polling the main looper until a condition holds, and reading what the SDK sent to the game and
 * to the server. Results for the game are read back from log lines under the Unity tag, where the
 * text after the first space is JSON with an id field. Server events are matched on their event
 * name.
 */
package com.ralnotra.sdk

import android.os.Looper
import apiserver.ApiServer
import com.ralnotra.sdk.business.SdkEvent
import com.ralnotra.sdk.common.event.EventBus
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** The API server stand-in up, then the game activity launched as Android launches it; waits for its own Init. */
fun launchGame(): ActivityController<Flow998_UnityActivity> {
    ApiServer.start(18765)
    // Without this, the Init state from an earlier launch in the same sandbox would still hold,
    // and the wait would end at once.
    EventBus.remove(SdkEvent.Init.ordinal)
    val controller = Robolectric.buildActivity(Flow998_UnityActivity::class.java).setup()
    var init = false
    EventBus.subscribe(SdkEvent.Init.ordinal, 10) { init = it }
    waitFor { init }
    return controller
}

/** Whether the state of event id holds now. */
internal fun holds(id: SdkEvent): Boolean {
    var ok = false
    // With a 0-second timeout, subscribe answers before it returns, so ok is already set.
    EventBus.subscribe(id.ordinal, 0) { ok = it }
    return ok
}

/** Runs the main looper until cond holds, failing after seconds. */
fun waitFor(seconds: Int = 10, cond: () -> Boolean) {
    // Wall-clock deadline: seconds = 10 gives 10000 ms from now. The 5 ms sleep lets other threads
    // progress between idles.
    val end = System.currentTimeMillis() + seconds * 1000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** The results dispatched to the game for eventId, oldest first. */
fun results(eventId: Int): List<JsonObject> = ShadowLog.getLogsForTag("Unity")
    .map { Json.parseToJsonElement(it.msg.substringAfter(' ')).jsonObject }
    .filter { it["id"].toString() == eventId.toString() }

/** Waits for the first result dispatched for eventId. */
fun awaitResult(eventId: Int): JsonObject {
    waitFor { results(eventId).isNotEmpty() }
    return results(eventId).first()
}

/** The event-log entries the server received under name. */
fun serverEvents(name: String): List<JsonObject> = ApiServer.events.filter { it["event"].toString() == "\"$name\"" }
