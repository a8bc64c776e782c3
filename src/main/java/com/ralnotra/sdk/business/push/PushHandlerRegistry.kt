/*
 * Defines the push event and parameter names and a handler interface with one method per event.
 * PushHandlerRegistry.all returns the handlers that receive each event, and here that list holds
 * only EventLogPushHandler. EventLogPushHandler forwards every event to the SDK event log under a
 * snake-case event name.
 */
package com.ralnotra.sdk.business.push

import com.ralnotra.sdk.business.AppConfig

enum class PushEvent { Reg, Login, AdRevenue, AdClick }

enum class PushParam { AdPlatform, AdFormat, AdUnitName, AdSource, AdPrecision, AdPlacement, Value, Currency, Uid, Method }

typealias PushKey = PushParam

interface PushHandler {
    fun onReg(data: Map<PushKey, Any?>)
    fun onLogin(data: Map<PushKey, Any?>)
    fun onAdRevenue(data: Map<PushKey, Any?>)
    fun onAdClick(data: Map<PushKey, Any?>)
}

/** Forwards push events to the SDK's own event log. */
object EventLogPushHandler : PushHandler {
    private fun log(event: String, data: Map<PushKey, Any?>) =
        AppConfig.eventLogger().log(event, data.mapKeys { it.key.name })

    override fun onReg(data: Map<PushKey, Any?>) = log("reg", data)
    override fun onLogin(data: Map<PushKey, Any?>) = log("login", data)
    override fun onAdRevenue(data: Map<PushKey, Any?>) = log("ad_revenue", data)
    override fun onAdClick(data: Map<PushKey, Any?>) = log("ad_click", data)
}

object PushHandlerRegistry {
    /**
     * Builds a new one-element list on every call.
     */
    fun all(): List<PushHandler> = listOf(EventLogPushHandler)
}
