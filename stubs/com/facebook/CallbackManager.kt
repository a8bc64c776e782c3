// Stand-in for Facebook's callback plumbing (a sign-in and share service, not rebuilt): activity
// results reach the callbacks registered for their request code.
package com.facebook

import android.content.Intent

interface CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    /** Runs callback for the activity result of requestCode. */
    fun registerCallback(requestCode: Int, callback: (Int, Intent?) -> Unit)

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = object : CallbackManager {
            private val callbacks = HashMap<Int, (Int, Intent?) -> Unit>()

            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
                val cb = callbacks[requestCode] ?: return false
                cb(resultCode, data)
                return true
            }

            override fun registerCallback(requestCode: Int, callback: (Int, Intent?) -> Unit) {
                callbacks[requestCode] = callback
            }
        }
    }
}

interface FacebookCallback<R> {
    fun onSuccess(result: R)
    fun onCancel()
    fun onError(error: FacebookException)
}

open class FacebookException(message: String?) : RuntimeException(message)
