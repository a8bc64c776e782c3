// Stand-in for Firebase Authentication (a sign-in service, not rebuilt): a custom token signs in
// the uid it names; users live in memory with their profile; ID tokens are minted per user and
// expire after tokenLifetimeSeconds, which the caller can set.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.Base64
import java.util.concurrent.atomic.AtomicLong

class FirebaseAuth private constructor() {
    private val users = HashMap<String, FirebaseUser>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /** Signs in the uid named by the token (a JWT whose payload holds "uid"). */
    @Synchronized
    fun signInWithCustomToken(token: String): Task<AuthResult> {
        val source = TaskCompletionSource<AuthResult>()
        // Only the payload's uid is read and the signature is never checked, whereas Firebase has
        // its server verify a custom token; the task is also already complete on return, not
        // later.
        val uid = runCatching {
            val payload = Base64.getUrlDecoder().decode(token.split('.')[1]).decodeToString()
            Json.parseToJsonElement(payload).jsonObject["uid"]!!.jsonPrimitive.content
        }.getOrNull()
        if (uid.isNullOrEmpty()) {
            source.setException(IllegalArgumentException("invalid custom token"))
        } else {
            val isNew = uid !in users
            val user = users.getOrPut(uid) { FirebaseUser(this, uid, FirebaseUserMetadata(System.currentTimeMillis())) }
            user.mintToken()
            currentUser = user
            source.setResult(AuthResult(user, AdditionalUserInfo(isNew)))
        }
        return source.task
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        /** How long the ID tokens minted from now on stay valid. */
        @Volatile
        var tokenLifetimeSeconds = 3600L

        /**
         * Needs no initialised FirebaseApp, unlike Firebase, whose getInstance throws when the
         * default app is missing.
         */
        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class AuthResult(val user: FirebaseUser?, val additionalUserInfo: AdditionalUserInfo?)

class AdditionalUserInfo(val isNewUser: Boolean)

class FirebaseUserMetadata(val creationTimestamp: Long)

/** A provider the user signed in with; custom-token users have only "firebase". */
class UserInfo(val providerId: String)

class GetTokenResult(val token: String?, val expirationTimestamp: Long)

class UserProfileChangeRequest private constructor(val displayName: String?) {
    class Builder {
        private var displayName: String? = null

        fun setDisplayName(name: String?) = apply { displayName = name }

        fun build() = UserProfileChangeRequest(displayName)
    }
}

class FirebaseUser internal constructor(
    private val auth: FirebaseAuth,
    val uid: String,
    val metadata: FirebaseUserMetadata?,
) {
    @Volatile
    var displayName: String? = null
        private set
    val photoUrl: Uri? = null
    val email: String? = null
    val providerData: List<UserInfo> get() = listOf(UserInfo("firebase"))

    private var idToken: GetTokenResult? = null

    internal fun mintToken(): GetTokenResult {
        val exp = System.currentTimeMillis() / 1000 + FirebaseAuth.tokenLifetimeSeconds
        val claims = JsonObject(mapOf("uid" to JsonPrimitive(uid), "exp" to JsonPrimitive(exp), "n" to JsonPrimitive(serial.incrementAndGet())))
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toString().encodeToByteArray())
        // The token carries no signature, unlike a Firebase ID token, which Google signs.
        return GetTokenResult("e30.$payload.", exp).also { idToken = it }
    }

    /** The cached ID token while it is valid, else a new one; fails once the user is signed out. */
    @Synchronized
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val source = TaskCompletionSource<GetTokenResult>()
        val cached = idToken
        when {
            auth.currentUser !== this -> source.setException(IllegalStateException("user is signed out"))
            forceRefresh || cached == null || cached.expirationTimestamp * 1000 <= System.currentTimeMillis() -> source.setResult(mintToken())
            else -> source.setResult(cached)
        }
        return source.task
    }

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> {
        val source = TaskCompletionSource<Void>()
        if (auth.currentUser !== this) {
            source.setException(IllegalStateException("user is signed out"))
        } else {
            displayName = request.displayName
            source.setResult(null)
        }
        return source.task
    }

    private companion object {
        val serial = AtomicLong()
    }
}
