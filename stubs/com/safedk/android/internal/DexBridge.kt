// Stand-in for SafeDK's bridge (an ad-monitoring service, not rebuilt): it only logs the hook.
package com.safedk.android.internal

import android.app.Application
import android.util.Log

object DexBridge {
    @JvmStatic
    fun appClassOnCreateBefore(app: Application) {
        Log.d("SafeDK", "appClassOnCreateBefore ${app.javaClass.name}")
    }
}
