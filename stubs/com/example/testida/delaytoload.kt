// Stand-in for the game's delayed-load helper (part of the host game, not this SDK): it only logs.
package com.example.testida

import android.util.Log

@Suppress("ClassName")
object delaytoload {
    @JvmStatic
    fun startup(delay: Boolean) {
        Log.d("delaytoload", "startup delay=$delay")
    }
}
