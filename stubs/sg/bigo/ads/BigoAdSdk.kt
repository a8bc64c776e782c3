// Stand-in for the Bigo ads SDK's start: initialising keeps the app and reports on the main thread.
package sg.bigo.ads

import adfill.AdFill
import android.content.Context
import sg.bigo.ads.api.AdConfig

object BigoAdSdk {
    fun interface InitListener {
        fun onInitialized()
    }

    @Volatile
    internal var context: Context? = null
        private set

    @JvmStatic
    fun isInitialized(): Boolean = context != null

    @JvmStatic
    fun initialize(context: Context, config: AdConfig, listener: InitListener?) = AdFill.post {
        this.context = context.applicationContext
        listener?.onInitialized()
    }
}
