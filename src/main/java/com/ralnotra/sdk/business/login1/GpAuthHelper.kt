/*
 * Works in two steps. The sign-in task must succeed and report authenticated; then server-side
 * access is requested for the web client id, and its result becomes type gp credentials.
 */
package com.ralnotra.sdk.business.login1

import com.google.android.gms.games.PlayGames
import com.ralnotra.sdk.business.AppMetaConfig
import com.ralnotra.sdk.common.ActivityHolder
import java.util.concurrent.CancellationException

/** Play Games sign-in; the server gets the player's server auth code for the web client. */
internal class GpAuthHelper : AuthHelper() {
    override fun login(fn: (Map<String, String>?, Throwable?) -> Unit) {
        val client = PlayGames.getGamesSignInClient(ActivityHolder.currentActivity()!!)
        client.signIn().addOnCompleteListener { auth ->
            if (!auth.isSuccessful || !auth.result.isAuthenticated) {
                // Not authenticated with no exception is reported as a CancellationException, the
                // type SessionManager answers with LoginCancel.
                fn(null, auth.exception ?: CancellationException("gp not signed in"))
                return@addOnCompleteListener
            }
            client.requestServerSideAccess(AppMetaConfig.googleWebClientId, false).addOnCompleteListener {
                if (it.isSuccessful) fn(mapOf("type" to "gp", "token" to it.result), null) else fn(null, it.exception)
            }
        }
    }
}
