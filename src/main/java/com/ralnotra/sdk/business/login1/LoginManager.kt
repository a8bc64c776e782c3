/*
 * Routes login work to provider helpers. Firebase sign-in and sign-out share one lazily created
 * FirebaseLoginHelper, while each provider login builds a new helper per call. The companion
 * reports supported types and wraps platform data and device uids.
 */
package com.ralnotra.sdk.business.login1

internal class LoginManager(
    val manager: SessionManager
) {

    fun signInWithToken(token: String, eventId: Int) {
        authHelper.signInWithToken(token, eventId)
    }

    fun signOut() {
        authHelper.signOut()
    }

    fun startLogin(eventId: Int) {
        FbAuthHelper().onLogin(eventId)
    }

    fun loginWithType(type: LoginType, fn: (Map<String, String>?, Throwable?) -> Unit) {
        val helper: AuthHelper? = when (type) {
            LoginType.gg -> GgAuthHelper()
            LoginType.fb -> FbAuthHelper()
            LoginType.gp -> GpAuthHelper()
            else -> null
        }
        // Types with no helper here, including guest, ap, huawei and fbinstant, get the callback
        // with a "not support" exception and no map.
        helper?.login(fn) ?: fn.invoke(null, Exception("not support"))
    }

    private val authHelper: FirebaseLoginHelper by lazy { FirebaseLoginHelper() }

    companion object {
        fun isSupportedType(type: LoginType): Boolean {
            return when (type) {
                LoginType.guest -> true
                LoginType.fb -> true
                LoginType.gp -> true
                LoginType.gg -> true
                else -> false
            }
        }

        fun createSession(data: PlatformUserSelfData) = PlatformUserAdapter(data)

        fun getCurrentUser() = FirebaseLoginHelper.getCurrentUser()

        fun generateDeviceUid(did: String) = FirebaseLoginHelper.generateUid(did)
    }
}
