// Stand-in for Google's Mobile Ads start-up status: the app the SDK was started for.
package com.google.android.gms.ads.initialization

import android.content.Context

class InitializationStatus(val appContext: Context)

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
