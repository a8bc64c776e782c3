package com.ralnotra.sdk.business

import com.ralnotra.sdk.common.storage.KeyValueStore

object StorageAccess {
    /**
     * Throws if the KeyValueStore instance has not been created yet.
     */
    @JvmStatic
    fun getStorage(companion: KeyValueStore.Companion): KeyValueStore {
        // companion is only the call's anchor; the shared instance is always returned
        return KeyValueStore.instance()!!
    }
}

val KeyValueStore.Companion.store: KeyValueStore
    get() = StorageAccess.getStorage(this)
