// Stand-in for Facebook Login (a sign-in service, not rebuilt): login starts Facebook's login
// screen for result; the result names the user, whose access token the callback gets.
package com.facebook.login

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import java.util.Base64

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {
    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        callbackManager.registerCallback(REQUEST_CODE) { resultCode, data ->
            val userId = data?.getStringExtra(EXTRA_USER_ID)
            when {
                // The token is made on the device from the result's user id, where Facebook Login
                // hands back a token issued by Facebook's servers.
                resultCode == Activity.RESULT_OK && !userId.isNullOrEmpty() -> callback.onSuccess(LoginResult(AccessToken(token(userId))))
                resultCode == Activity.RESULT_CANCELED -> callback.onCancel()
                else -> callback.onError(FacebookException(data?.getStringExtra("error") ?: "login failed"))
            }
        }
    }

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        val intent = Intent().setClassName(activity, "com.facebook.FacebookActivity")
            .putStringArrayListExtra("permissions", ArrayList(permissions))
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    /** A token naming its user as "sub". */
    private fun token(userId: String) =
        "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString("{\"sub\":\"$userId\"}".encodeToByteArray()) + "."

    companion object {
        const val REQUEST_CODE = 64206
        const val EXTRA_USER_ID = "user_id"

        private val instance = LoginManager()

        @JvmStatic
        fun getInstance(): LoginManager = instance
    }
}
