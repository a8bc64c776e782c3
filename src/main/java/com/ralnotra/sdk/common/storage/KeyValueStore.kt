/*
 * Wraps one private SharedPreferences file behind typed getters and setters. create must run
 * before instance returns anything other than null, and each create replaces the shared instance.
 */
package com.ralnotra.sdk.common.storage

import android.content.Context
import android.content.SharedPreferences

/** The SDK's persistent key-value storage, on SharedPreferences. */
class KeyValueStore private constructor(private val prefs: SharedPreferences) {
    companion object {
        @Volatile
        private var shared: KeyValueStore? = null

        fun create(context: Context): KeyValueStore =
            KeyValueStore(context.getSharedPreferences("flow998_sdk", Context.MODE_PRIVATE)).also { shared = it }

        fun instance(): KeyValueStore? = shared
    }

    /**
     * A missing key reads as 0, so use contains to tell an absent key from a stored 0.
     */
    fun getInt(key: String): Int = prefs.getInt(key, 0)

    /**
     * apply updates memory at once and writes to disk in the background, so no write failure
     * reaches the caller.
     */
    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    fun getString(key: String): String? = prefs.getString(key, null)

    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun contains(key: String): Boolean = prefs.contains(key)

    fun put(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
}
