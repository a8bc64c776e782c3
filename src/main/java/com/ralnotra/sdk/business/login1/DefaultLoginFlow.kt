/*
 * Carries a login from the chosen type to the region. A guest login starts directly; other types
 * first get platform credentials through LoginManager, sent on as JSON text. start fixes the
 * device uid and fetches a token. It then either builds a session straight from a still-valid
 * custom token, or signs in with that token and asks for the user info. Failures go to
 * manager.onLoginFailed. user, isNew and country are written along the way and read by
 * SessionManager once the region arrives.
 */
package com.ralnotra.sdk.business.login1

import com.ralnotra.sdk.business.AppConfig
import com.ralnotra.sdk.business.NormalizedString
import com.ralnotra.sdk.business.PrefKeys
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.storage.KeyValueStore
import com.ralnotra.sdk.common.util.JsonUtil

/**
 * The login the session drives: the device's uid gets a custom token from the server, which
 * signs in; the user info (with the platform credentials, if any) then gives the region, and the
 * SetRegion post ends the login in SessionManager.
 */
internal class DefaultLoginFlow(override val manager: SessionManager) : LoginFlow() {
    private val loginManager = LoginManager(manager)
    /**
     * Only checkSession reads this; it never stops a login.
     */
    private var autoLogin = true

    override var user: LoginUser? = null
        private set

    /** Whether the last login registered its user. */
    var isNew = false
        private set

    var country: String? = null
        private set

    override fun login(type: LoginType, silent: Boolean) {
        if (type == LoginType.guest) return start(null)
        loginManager.loginWithType(type) { credentials, err ->
            if (credentials == null) {
                manager.onLoginFailed(err)
            } else {
                // The credentials map becomes one JSON text, wrapped as NormalizedString, and is
                // handed to doRequestUserInfo after sign-in.
                start(NormalizedString(JsonUtil.toJsonElement(credentials).toString()))
            }
        }
    }

    private fun start(credentials: NormalizedString?) {
        val store = KeyValueStore.instance()!!
        // The first login stores a uid generated from the device id. Later logins read the stored
        // uid back.
        val uid = store.getString(PrefKeys.deviceUidKey)
            ?: LoginManager.generateDeviceUid(AppConfig.deviceInfo.deviceId).also { store.putString(PrefKeys.deviceUidKey, it) }
        // The server names this uid in the custom token.
        AppConfig.uidRef.value = uid
        val tokenId = EventBus.register { _, data: UserTokenFetcher.Data?, _ ->
            if (data == null) return@register manager.onLoginFailed(null)
            country = data.country
            // A parsed token whose getValidToken is null counts as absent, and the flow falls
            // through to the sign-in.
            val self = PlatformUserSelfData.parseCustomToken(data.customToken)?.takeIf { it.getValidToken() != null }
            if (self != null) {
                val platformUser = LoginManager.createSession(self)
                updateUser(platformUser, self.isNew)
                setRegionInfo(self.uid, platformUser, platformUser.getInfo(), Int.MAX_VALUE)
                return@register
            }
            val signInId = EventBus.register { _, arg: Any?, _ ->
                if (arg !is FirebaseUserWrapper) return@register manager.onLoginFailed(arg as? Throwable)
                updateUser(arg, arg.getProvider().isNew == true)
                doRequestUserInfo(arg.getUid(), arg, credentials)
            }
            loginManager.signInWithToken(data.customToken, signInId)
        }
        UserTokenFetcher().requestUserToken(15000, tokenId)
    }

    override fun updateUser(user: LoginUser, firstLogin: Boolean) {
        this.user = user
        isNew = firstLogin
    }

    override fun setAutoLogin(autoLogin: Boolean) {
        this.autoLogin = autoLogin
    }

    /** Whether auto login is on and the signed-in user is still this session's. */
    override fun checkSession(silent: Boolean, callback: (Boolean) -> Unit) {
        val uid = user?.getUid()
        // Example: with autoLogin on, session uid "a" and current user "b", the callback gets
        // false.
        callback(autoLogin && uid != null && LoginManager.getCurrentUser()?.getUid() == uid)
    }

    fun logout() {
        loginManager.signOut()
        user = null
    }
}
