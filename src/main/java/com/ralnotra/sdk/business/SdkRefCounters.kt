/*
 * Reference-counts ad and logout operations with atomic integers and acts only on the edges: the
 * increment from zero and the decrement back to zero. It also holds a lazily built shared
 * HttpClient tied to AppConfig's uid reference and app key.
 */
package com.ralnotra.sdk.business

import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.http.HttpClient
import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.atomic

object SdkRefCounters {
    private val adRefCount: AtomicInt = atomic(0)
    private val logoutRefCount: AtomicInt = atomic(0)
    private val httpClientLazy: Lazy<HttpClient> = lazy {
        HttpClient("common", AppConfig.uidRef, AppConfig.config().appKey)
    }

    @JvmStatic
    val httpClient: HttpClient
        get() = httpClientLazy.value

    @JvmStatic
    fun updateLogoutRefCount(increment: Boolean) {
        if (increment) {
            // Going from 0 to 1 removes the CanLogout event from EventBus; returning to 0 posts it
            // again. Calls in between change only the count.
            val old = logoutRefCount.getAndIncrement()
            if (old == 0) {
                EventBus.instance.remove(SdkEvent.CanLogout.ordinal)
            }
        } else {
            if (logoutRefCount.decrementAndGet() == 0) {
                EventBus.post(SdkEvent.CanLogout.ordinal)
            }
        }
    }

    @JvmStatic
    fun updateAdRefCount(increment: Boolean) {
        if (increment) {
            // The first ad holder shows progress and the last one to finish dismisses it, so
            // overlapping ad calls share one progress display.
            val old = adRefCount.getAndIncrement()
            if (old == 0) {
                showProgress()
            }
        } else {
            if (adRefCount.decrementAndGet() == 0) {
                dismissDialog()
            }
        }
    }
}
