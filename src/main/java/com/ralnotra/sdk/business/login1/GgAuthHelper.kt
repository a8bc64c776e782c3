/*
 * Builds the authorization uri for the web client id. The uri has a redirect under the app's
 * package name and a random value from BrandNameFormatter. A callback for the activity result is
 * registered and paired with REQUEST_CODE before the activity starts. An OK result with a
 * non-empty id_token becomes type gg credentials.
 */
package com.ralnotra.sdk.business.login1

import android.app.Activity
import com.ralnotra.sdk.appauth.Flow998_AuthorizationActivity
import com.ralnotra.sdk.business.ActivityResultData
import com.ralnotra.sdk.business.AppMetaConfig
import com.ralnotra.sdk.business.putRequestCode
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.util.BrandNameFormatter
import java.util.concurrent.CancellationException

/** Google web sign-in through Flow998_AuthorizationActivity, which returns the id_token. */
internal class GgAuthHelper : AuthHelper() {
    override fun login(fn: (Map<String, String>?, Throwable?) -> Unit) {
        val activity = ActivityHolder.currentActivity()!!
        val uri = Flow998_AuthorizationActivity.makeAuthorizationUri(
            AUTH_ENDPOINT, AppMetaConfig.googleWebClientId, "${activity.packageName}:/oauth2redirect",
            BrandNameFormatter.random(16)
        )
        val callbackId = EventBus.register { _, result: ActivityResultData, _ ->
            val idToken = result.data?.getStringExtra("id_token")
            if (result.resultCode == Activity.RESULT_OK && !idToken.isNullOrEmpty()) {
                fn(mapOf("type" to "gg", "token" to idToken), null)
            } else {
                // Any other outcome, including OK without a token, is reported as a cancel, using
                // the activity's msg extra when it is present.
                fn(null, CancellationException(result.data?.getStringExtra("msg") ?: "canceled"))
            }
        }
        putRequestCode(REQUEST_CODE, callbackId)
        Flow998_AuthorizationActivity.startActivityForResult(activity, uri, REQUEST_CODE)
    }

    private companion object {
        const val REQUEST_CODE = 9001
        const val AUTH_ENDPOINT = "https://accounts.google.com/o/oauth2/v2/auth"
    }
}
