/*
 * Application subclass that installs MultiDex once the base context is attached and runs the
 * SafeDK bridge hook before the standard creation step.
 */
package com.ralnotra.sdk

import android.app.Application
import android.content.Context
import android.support.multidex.MultiDex
import com.safedk.android.internal.DexBridge
import com.safedk.android.utils.Logger

class Flow998_Application: Application() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex.install uses the attached base context, so it must run after
        // super.attachBaseContext.
        MultiDex.install(this)
    }

    override fun onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/ralnotra/sdk/Flow998_Application;->onCreate()V")
        // The bridge hook is called ahead of super.onCreate, so it runs before the framework's own
        // creation work.
        DexBridge.appClassOnCreateBefore(this)
        super.onCreate()
    }

    companion object {
        // Lifecycle hooks; currently no-ops
        fun doOnCreate() = Unit
        fun doOnTerminate() = Unit
    }
}
