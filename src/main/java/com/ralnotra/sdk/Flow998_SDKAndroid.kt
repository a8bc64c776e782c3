/*
 * Connects the SDK to a host activity. onCreate sets up logging, the current activity, storage,
 * configuration and the event bus handlers, then posts the first events and starts bootstrap. The
 * other methods forward lifecycle calls to the bus as SdkEvent ordinals. Handlers are bound before
 * the first post, so CanLogout and OnCreate reach everything bound here.
 */
package com.ralnotra.sdk

import android.app.Activity
import android.content.Intent
import com.ralnotra.sdk.business.ActivityResultData
import com.ralnotra.sdk.business.AppConfig
import com.ralnotra.sdk.business.AppConfigLoader
import com.ralnotra.sdk.business.CallbackManagerHolder
import com.ralnotra.sdk.business.SdkBootstrap
import com.ralnotra.sdk.business.SdkEvent
import com.ralnotra.sdk.business.ad.AppOpenAdHandler
import com.ralnotra.sdk.business.ad.BannerManager
import com.ralnotra.sdk.business.ad.InterstitialManager
import com.ralnotra.sdk.business.createDeviceInfo
import com.ralnotra.sdk.business.init.HeartBeatManager
import com.ralnotra.sdk.business.requestCodeMap
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.storage.KeyValueStore
import io.github.aakira.napier.DebugAntilog
import io.github.aakira.napier.Napier

/** The SDK's side of the game activity: creates and joins the SDK, and posts the lifecycle. */
object Flow998_SDKAndroid {
    private val antilog = DebugAntilog()

    fun onCreate(activity: Activity) {
        // Removes the antilogs already installed, so the base call below leaves a single
        // DebugAntilog even when onCreate runs more than once.
        Napier.takeLogarithm()
        Napier.base(antilog)
        ActivityHolder.attach(activity)
        KeyValueStore.create(activity.applicationContext)
        AppConfig.load(AppConfigLoader.loadAppConfig(), createDeviceInfo())
        // Each call builds fresh BannerManager, InterstitialManager and AppOpenAdHandler objects
        // alongside the handlers from create() and the shared session.
        EventBus.bind(create().toList() + listOf(BannerManager(), InterstitialManager(), AppOpenAdHandler(), AppConfig.session))
        // Unregistering first keeps HeartBeatManager registered once when onCreate runs again in
        // the same application; registering the same object twice would deliver every callback to
        // it twice.
        activity.application.unregisterActivityLifecycleCallbacks(HeartBeatManager.instance)
        activity.application.registerActivityLifecycleCallbacks(HeartBeatManager.instance)
        // Nothing holds the logout ref count yet.
        EventBus.post(SdkEvent.CanLogout.ordinal)
        EventBus.post(SdkEvent.OnCreate.ordinal, activity)
        // Bootstrap starts only after OnCreate has been posted to the bound handlers.
        SdkBootstrap.start()
    }

    fun onPause(activity: Activity) = EventBus.post(SdkEvent.OnPause.ordinal, activity)

    fun onResume(activity: Activity) = EventBus.post(SdkEvent.OnResume.ordinal, activity)

    fun onStop() = EventBus.post(SdkEvent.OnStop.ordinal)

    /** Facebook's callbacks and the call that asked for this request code get the result. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result = ActivityResultData(requestCode, resultCode, data)
        CallbackManagerHolder.dispatchActivityResult(result)
        // A request code found in requestCodeMap is removed on use, so its event gets this result
        // once; an unknown code posts nothing here. The general OnActivityResult event follows
        // either way.
        requestCodeMap.remove(requestCode)?.let { EventBus.post(it, result) }
        EventBus.post(SdkEvent.OnActivityResult.ordinal, result)
    }
}
