// Stand-in for the AppLovin SDK (the MAX host): one instance per app, started once, with the
// configuration it reports.
package com.applovin.sdk

import adfill.AdFill
import android.content.Context

class AppLovinSdk private constructor(val context: Context) {
    val configuration = AppLovinSdkConfiguration()
    var mediationProvider: String? = null

    @Volatile
    var isInitialized = false
        private set

    fun interface SdkInitializationListener {
        fun onSdkInitialized(configuration: AppLovinSdkConfiguration)
    }

    /** Starts the SDK; the listener hears of it on the main thread. */
    fun initializeSdk(listener: SdkInitializationListener) = AdFill.post {
        isInitialized = true
        listener.onSdkInitialized(configuration)
    }

    companion object {
        private var sdk: AppLovinSdk? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): AppLovinSdk =
            sdk?.takeIf { it.context === context.applicationContext } ?: AppLovinSdk(context.applicationContext).also { sdk = it }
    }
}

/** What the SDK knows after its start; no consent dialog is shown by the stand-in. */
class AppLovinSdkConfiguration {
    enum class ConsentDialogState { UNKNOWN, APPLIES, DOES_NOT_APPLY }

    val consentDialogState = ConsentDialogState.DOES_NOT_APPLY
}
