// Stand-in for the game's Unity bootstrapper (part of the host game): it only logs.
package com.unity.br

import android.app.Activity
import android.util.Log

object Bootstrapper {
    @JvmStatic
    fun start(activity: Activity) {
        Log.d("Bootstrapper", "start ${activity.javaClass.name}")
    }
}
