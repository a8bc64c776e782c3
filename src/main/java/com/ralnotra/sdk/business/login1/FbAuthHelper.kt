/*
 * Registers a callback on the shared callback manager, then starts a public_profile login on the
 * current activity. Success becomes type fb with the access token; cancel becomes a
 * CancellationException; an error is passed on as it is.
 */
package com.ralnotra.sdk.business.login1

import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.ralnotra.sdk.business.CallbackManagerHolder
import com.ralnotra.sdk.common.ActivityHolder
import java.util.concurrent.CancellationException
import com.facebook.login.LoginManager as FacebookLogin

/** Facebook login; its result comes back through the activity result to CallbackManagerHolder. */
internal class FbAuthHelper : AuthHelper() {
    override fun login(fn: (Map<String, String>?, Throwable?) -> Unit) {
        val facebook = FacebookLogin.getInstance()
        // The callback is registered before the login starts, so the result has somewhere to go.
        facebook.registerCallback(CallbackManagerHolder.getCallbackManager(), object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) = fn(mapOf("type" to "fb", "token" to result.accessToken.token), null)

            override fun onCancel() = fn(null, CancellationException("fb login canceled"))

            override fun onError(error: FacebookException) = fn(null, error)
        })
        facebook.logInWithReadPermissions(ActivityHolder.currentActivity()!!, listOf("public_profile"))
    }
}
