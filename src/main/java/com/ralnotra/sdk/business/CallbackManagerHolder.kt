package com.ralnotra.sdk.business

import com.facebook.CallbackManager
import com.ralnotra.sdk.common.ErrorReporter

/**
 * Singleton holder for Facebook SDK's CallbackManager, created lazily on first use.
 */
internal object CallbackManagerHolder {
    @Volatile
    private var callbackManager: CallbackManager? = null

    /**
     * Forward the activity result to the Facebook SDK, if a CallbackManager exists.
     * Any error is reported and not rethrown.
     */
    fun dispatchActivityResult(data: ActivityResultData) {
        // Results that arrive before getCallbackManager is first called are dropped, since no
        // manager exists to receive them.
        val cm = callbackManager ?: return
        try {
            cm.onActivityResult(data.requestCode, data.resultCode, data.data)
        } catch (t: Throwable) {
            ErrorReporter.report(t)
        }
    }

    /**
     * Get or create the singleton CallbackManager instance.
     * Thread-safe with double-checked locking.
     */
    fun getCallbackManager(): CallbackManager =
        callbackManager ?: synchronized(this) {
            // The null check is repeated under the lock so that threads racing past the first
            // check still create only one instance.
            callbackManager ?: CallbackManager.Factory.create().also { callbackManager = it }
        }
}
