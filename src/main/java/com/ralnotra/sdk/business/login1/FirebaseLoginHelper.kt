/*
 * Bridges Firebase Auth to the SDK event bus. Custom-token sign-in posts either its failure or a
 * wrapped user to the caller's event id. The companion reads the current Firebase user and builds
 * device uids.
 */
package com.ralnotra.sdk.business.login1

import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.util.BrandNameFormatter
import com.google.firebase.auth.FirebaseAuth

internal class FirebaseLoginHelper {

    fun signInWithToken(token: String, eventId: Int) {
        FirebaseAuth.getInstance().signInWithCustomToken(token)
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    EventBus.post(
                        eventId, task.exception ?: Exception(
                            "signInWithCustomToken_error"
                        ), true
                    )
                    return@addOnCompleteListener
                }
                EventBus.post(
                    eventId,
                    FirebaseUserWrapper(task.result.user!!, task.result.additionalUserInfo?.isNewUser), true
                )
            }
    }

    fun signOut() {
        FirebaseAuth.getInstance().signOut()
    }

    internal companion object {
        fun getCurrentUser(): LoginUser? =
            FirebaseAuth.getInstance().currentUser?.let { FirebaseUserWrapper(it, null) }

        fun generateUid(did: String) = "d:${did}_${BrandNameFormatter.random(30)}"
    }
}
