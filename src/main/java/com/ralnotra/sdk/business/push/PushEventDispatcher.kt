/*
 * Fans a push event out to every handler from PushHandlerRegistry.all(), calling the method that
 * matches it; Reg, Login, AdRevenue and AdClick are forwarded and any other event is dropped.
 */
package com.ralnotra.sdk.business.push

object PushEventDispatcher {
    private val handlers = PushHandlerRegistry.all()
    
    fun dispatch(event: PushEvent, data: Map<PushKey, Any?>) {
        when (event) {
            PushEvent.Reg -> handlers.forEach { it.onReg(data) }
            PushEvent.Login -> handlers.forEach { it.onLogin(data) }
            PushEvent.AdRevenue -> handlers.forEach { it.onAdRevenue(data) }
            PushEvent.AdClick -> handlers.forEach { it.onAdClick(data) }
            else -> {
                // その他のイベントは無視
            }
        }
    }
}
