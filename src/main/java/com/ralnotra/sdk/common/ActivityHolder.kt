/*
 * Tracks activities in creation order once attach has registered this object for the application's
 * lifecycle callbacks. currentActivity then returns the newest one that is not finishing. attach
 * resets the list to the main activity and stores that activity and its application context in
 * volatile fields that any thread can read. The list has its own lock because callbacks arrive on
 * the main thread while other threads may ask for the current activity.
 */
package com.ralnotra.sdk.common

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

/**
 * Keeps the SDK's main activity and the activities alive above it, so that dialogs and requests
 * find the one on top.
 */
object ActivityHolder : Application.ActivityLifecycleCallbacks {
    @Volatile
    var activity: Activity? = null
        private set

    @Volatile
    var applicationContext: Context? = null
        private set

    private val live = mutableListOf<Activity>()

    fun attach(main: Activity) {
        activity = main
        applicationContext = main.applicationContext
        synchronized(live) {
            live.clear()
            live.add(main)
        }
        // Unregistering first keeps a repeated attach from registering twice; a second
        // registration would make each created activity be added twice.
        main.application.unregisterActivityLifecycleCallbacks(this)
        main.application.registerActivityLifecycleCallbacks(this)
    }

    /** The top-most live activity, or the main activity when none other is alive. */
    fun currentActivity(): Activity? = synchronized(live) { live.lastOrNull { !it.isFinishing } } ?: activity

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // For example, after main and then A are created, A is current; once A is finishing, main
        // is current again.
        synchronized(live) { live.add(activity) }
    }

    override fun onActivityDestroyed(activity: Activity) {
        synchronized(live) { live.remove(activity) }
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
