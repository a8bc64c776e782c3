/*
 * Keeps two persistent counters, heartbeats and rewards, in atomic integers. Each counter is
 * seeded lazily from KeyValueStore on first use. Every increment bumps the in-memory value and
 * writes the new total back under its PrefKeys key. One lazily created instance is shared through
 * the companion.
 */
package com.ralnotra.sdk.business

import com.ralnotra.sdk.common.storage.KeyValueStore
import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.atomic

class SessionCounters {
    companion object {
        private val instanceLazy: Lazy<SessionCounters> = lazy { SessionCounters() }
        val instance: SessionCounters
            get() = instanceLazy.value
    }

    private val heartbeatCounterLazy: Lazy<AtomicInt> = lazy {
        val storage = StorageAccess.getStorage(KeyValueStore)
        val value = storage.getInt(PrefKeys.heartbeatKey)
        atomic(value)
    }

    val heartbeatCounter: AtomicInt
        get() = heartbeatCounterLazy.value

    private val rewardedCounterLazy: Lazy<AtomicInt> = lazy {
        val storage = StorageAccess.getStorage(KeyValueStore)
        val value = storage.getInt(PrefKeys.rewardedKey)
        atomic(value)
    }

    val rewardedCounter: AtomicInt
        get() = rewardedCounterLazy.value

    fun getHeartbeatCount(): Int {
        return heartbeatCounter.value
    }

    fun getRewardedCount(): Int {
        return rewardedCounter.value
    }

    fun incrementHeartbeat() {
        val storage = StorageAccess.getStorage(KeyValueStore)
        // The atomic value is the source of truth and storage only receives its result. For
        // example, a stored 4 loads as 4, and two increments then write 5 and 6.
        val newVal = heartbeatCounter.incrementAndGet()
        storage.putInt(PrefKeys.heartbeatKey, newVal)
    }

    fun incrementRewarded() {
        val storage = StorageAccess.getStorage(KeyValueStore)
        val newVal = rewardedCounter.incrementAndGet()
        storage.putInt(PrefKeys.rewardedKey, newVal)
    }
}
