/*
 * Holds the SDK's compile-time constants: the Unity receiver name, key and version strings, the
 * native library name and a fixed OS name.
 */
package com.ralnotra.sdk.common

/** The SDK's own fixed settings. */
object AppSettings {
    /** The Unity object that receives the SDK's results. */
    const val sdkTag = "Flow998_SDK"
    const val sdkKey = "flow998-sdk-key"
    const val sdkSecret = "flow998-sdk-secret"
    const val sdkVersion = "1.0.0"
}

object LibraryInfo {
    /** The native library behind N1's external functions. */
    const val libraryName = "flow998"
}

object BuildInfo {
    /**
     * Always "android", with no device lookup.
     */
    fun getOsName(): String = "android"
}
