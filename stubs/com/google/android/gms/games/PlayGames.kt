// Stand-in for Play Games sign-in (a sign-in service, not rebuilt): the player is the device's
// first Google account; server-side access yields a code naming that account.
package com.google.android.gms.games

import android.accounts.AccountManager
import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.Base64

class AuthenticationResult(val isAuthenticated: Boolean)

class GamesSignInClient internal constructor(private val activity: Activity) {
    private fun account(): String? = AccountManager.get(activity).getAccountsByType("com.google").firstOrNull()?.name

    fun signIn(): Task<AuthenticationResult> =
        TaskCompletionSource<AuthenticationResult>().apply { setResult(AuthenticationResult(account() != null)) }.task

    /** A server auth code naming the player as "sub", for the server's client id. */
    fun requestServerSideAccess(serverClientId: String, forceRefreshToken: Boolean): Task<String> {
        val source = TaskCompletionSource<String>()
        val name = account()
        if (name == null || serverClientId.isEmpty()) {
            source.setException(IllegalStateException("no signed-in player or client id"))
        } else {
            // Google hands back an opaque auth code that a server trades with Google; this one is
            // made on the device and names the account and the client id.
            val claims = "{\"sub\":\"$name\",\"aud\":\"$serverClientId\"}"
            source.setResult("e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.encodeToByteArray()) + ".")
        }
        return source.task
    }
}

object PlayGames {
    @JvmStatic
    fun getGamesSignInClient(activity: Activity): GamesSignInClient = GamesSignInClient(activity)
}
