/*
 * Hosts the Unity player and forwards its lifecycle to Flow998_SDKAndroid. Asset extraction and
 * two startup calls run before the Unity activity's own onCreate, and the SDK is notified after
 * it. Destroy and qualifying touch events go to the event logger.
 */
package com.ralnotra.sdk

import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.WindowManager
import com.example.testida.delaytoload
import com.example.utils.UnzipAssets
import com.ralnotra.sdk.business.AppConfig
import com.ralnotra.sdk.business.AppMetaConfig
import com.unity.br.Bootstrapper
import com.unity3d.player.UnityPlayerActivity

class Flow998_UnityActivity : UnityPlayerActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // These three calls precede super.onCreate, so their work is finished before
        // UnityPlayerActivity sets up its player.
        UnzipAssets.releaseData(this, "data.zip")
        delaytoload.startup(false)
        Bootstrapper.start(this)
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        Flow998_SDKAndroid.onCreate(this)
    }

    override fun onDestroy() {
        // Logged before super.onDestroy, while the activity is still intact.
        AppConfig.eventLogger().log("destroy", emptyMap<String, Any>())
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        Flow998_SDKAndroid.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        Flow998_SDKAndroid.onResume(this)
    }

    override fun onStop() {
        super.onStop()
        Flow998_SDKAndroid.onStop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Flow998_SDKAndroid.onActivityResult(requestCode, resultCode, data)
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Only finger-lift events are logged, and only once loginFlag is set. Every event still
        // reaches super unchanged.
        if(AppMetaConfig.loginFlag && ev != null && ev.action == MotionEvent.ACTION_UP){
            AppConfig.eventLogger().log("touch_event", mapOf("x:" to ev.x, "y:" to ev.y))
        }
        return super.dispatchTouchEvent(ev)
    }
}
