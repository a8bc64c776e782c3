/*
 * Adapts a Firebase user to LoginUser, answering each request by posting a single result to
 * EventBus under the caller's event id. The Firebase display name packs a name, an account and a
 * platform together. DisplayName unpacks it when the wrapper is built, and onInfoResult writes a
 * new packed form back through updateProfile. Login reads the cached ID token first and forces a
 * refresh only when expiry is near, so a valid cached token costs no extra round trip.
 */
package com.ralnotra.sdk.business.login1

import com.ralnotra.sdk.business.AppConfig
import com.ralnotra.sdk.common.event.EventBus
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GetTokenResult
import com.google.firebase.auth.UserProfileChangeRequest

class FirebaseUserWrapper(val user: FirebaseUser, isRegister: Boolean?) : LoginUser {

    /**
     * Without Firebase metadata, the creation time falls back to 0 with the second flag set, and
     * isRegister is discarded.
     */
    val creationInfo = if (user.metadata != null) {
        CreationInfo(user.metadata!!.creationTimestamp, false, isRegister)
    } else {
        CreationInfo(0, true, null)
    }

    /**
     * Parsed once at construction, so later profile updates are not reflected in getName or
     * getInfo on this instance.
     */
    val displayName = DisplayName.parse(user.displayName ?: "")

    override fun onLoginResult(eventId: Int) {
        // Starts from the cached token. handleTokenRefresh forces a refresh only when expiry is
        // near, and each path posts one result to eventId.
        user.getIdToken(false)
            .addOnCompleteListener { task -> handleTokenRefresh(eventId, this, task) }
    }

    override fun getEmail() = user.email ?: ""

    override fun getProvider() = creationInfo

    /**
     * Only these three providers map to short codes and any other provider is skipped; order
     * follows providerData.
     */
    override fun getProviderIds(): List<String> {
        val ids = mutableListOf<String>()
        user.providerData.forEach {
            when (it.providerId) {
                "google.com" -> ids.add("gg")
                "playgames.google.com" -> ids.add("gp")
                "facebook.com" -> ids.add("fb")
            }
        }
        return ids
    }

    override fun getInfo() = UserInfo(displayName.platform, displayName.account)

    override fun getName() = displayName.name

    override fun getUid() = user.uid

    override fun getPhoto() = user.photoUrl?.toString() ?: ""

    override fun onInfoResult(info: UserInfo, eventId: Int) {
        // The name comes from the session, not from this user, while account and platform come
        // from the caller's info.
        val profileName = DisplayName(AppConfig.session.getUserName() ?: "", info.account, info.platform)
        val request = UserProfileChangeRequest.Builder().setDisplayName(profileName.format()).build()
        user.updateProfile(request)
            .addOnCompleteListener { handleProfileUpdate(eventId, it) }
    }

    companion object {
        private fun handleProfileUpdate(req: Int, task: Task<Void>) {
            if (task.isSuccessful) {
                // Success posts a null payload; failure posts the task's exception, or a generic
                // one if the task has none.
                EventBus.post(req, null, true)
            } else {
                EventBus.post(
                    req, task.exception ?: Exception("updateProfile_error"), true
                )
            }
        }
        private fun handleTokenRefresh(
            req: Int, wrapper: FirebaseUserWrapper, task: Task<GetTokenResult>
        ) {
            if (!task.isSuccessful) {
                EventBus.post(
                    req, task.exception ?: Exception("getIdToken_error1"), true
                )
            } else {
                // expirationTimestamp is in seconds; refresh when within 10s of expiry
                val isExpired = task.result.expirationTimestamp * 1000 - 10000 <= System.currentTimeMillis()
                // For example, an expirationTimestamp of 1000 s gives 1,000,000 ms minus 10,000,
                // so a refresh is forced once the clock reaches 990,000 ms.
                if (isExpired) {
                    wrapper.user.getIdToken(true)
                        .addOnCompleteListener { handleTokenResult(req, it) }
                } else {
                    EventBus.post(req, task.result.token!!, true)
                }
            }
        }
        /**
         * The forced refresh result is posted as is, with no second expiry check.
         */
        private fun handleTokenResult(req: Int, task: Task<GetTokenResult>) {
            if (task.isSuccessful) {
                EventBus.post(req, task.result.token!!, true)
            } else {
                EventBus.post(req, task.exception ?: Exception("getIdToken_error2"), true)
            }
        }
    }
}
