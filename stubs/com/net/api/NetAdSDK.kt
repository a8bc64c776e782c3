// Stand-in for the NetAds SDK (an ad network): started per app, it fills a placement that has a
// price in the shared stand-in fill (AdFill) and answers the network's error codes otherwise. Ads
// are shown in a full-screen dialog that the user closes; callbacks come on the main thread.
package com.net.api

import adfill.AdFill
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

internal val main by lazy { Handler(Looper.getMainLooper()) }

class NetAdError(val errorCode: Int, val errorMsg: String) {
    override fun toString() = "NetAdError($errorCode, $errorMsg)"
}

class NetAdSDK private constructor() {
    private var app: Context? = null

    fun getSDKVersion() = "1.0.0"

    fun initialize(context: Context, appId: String) {
        app = context.applicationContext
    }

    /** Answers a load on the main thread: null when filled, or the error. */
    internal fun load(context: Context, placementId: String?, done: (NetAdError?) -> Unit) {
        val err = when {
            app == null || app !== context.applicationContext -> NetAdError(NOT_INITIALIZED, "sdk not initialized")
            placementId.isNullOrEmpty() -> NetAdError(BAD_REQUEST, "empty placement id")
            AdFill.prices[placementId] == null -> NetAdError(NO_FILL, "no fill")
            else -> null
        }
        main.post { done(err) }
    }

    companion object {
        const val NO_FILL = 1002
        const val NOT_INITIALIZED = 1004
        const val BAD_REQUEST = 1005
        const val VIDEO_MS = 15_000L

        private val instance = NetAdSDK()

        @JvmStatic
        fun getInstance() = instance
    }
}

/** A loaded full-screen ad: ready until shown or expired; plays its video, then waits for the user to close it. */
abstract class NetFullScreenAd internal constructor(private val context: Context, private val placementId: String?) {
    private var readyUntil = 0L
    private var dialog: Dialog? = null
    private val videoEnd = Runnable { ended() }

    protected abstract fun loaded()
    protected abstract fun failed(error: NetAdError)
    protected abstract fun playFailed(error: NetAdError)
    protected abstract fun started()
    protected abstract fun clicked()
    protected abstract fun ended()
    protected abstract fun closed()

    fun load() = NetAdSDK.getInstance().load(context, placementId) { err ->
        if (err != null) failed(err) else { readyUntil = AdFill.now() + AdFill.lifetimeMs; loaded() }
    }

    fun isReady() = AdFill.now() < readyUntil

    /** Shows a ready ad; a tap on it is a click, closing it (back) ends it. */
    fun showAd(activity: Activity) {
        if (!isReady()) {
            main.post { playFailed(NetAdError(NetAdSDK.NO_FILL, "ad not ready")) }
            return
        }
        readyUntil = 0
        dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setContentView(View(activity).apply { setOnClickListener { clicked() } })
            setOnDismissListener { main.removeCallbacks(videoEnd); dialog = null; closed() }
            show()
        }
        main.post { started() }
        main.postDelayed(videoEnd, NetAdSDK.VIDEO_MS)
    }

    fun destroy() {
        readyUntil = 0
        dialog?.dismiss()
    }
}
