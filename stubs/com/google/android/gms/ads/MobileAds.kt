// Stand-in for Google's Mobile Ads SDK start: initialising starts the SDK for the app and reports
// its status on the main thread.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    private var status: InitializationStatus? = null

    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        val app = context.applicationContext
        val s = status?.takeIf { it.appContext === app } ?: InitializationStatus(app).also { status = it }
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete(s) }
    }

    /** The status once initialised, else null. */
    @JvmStatic
    fun getInitializationStatus(): InitializationStatus? = status
}
