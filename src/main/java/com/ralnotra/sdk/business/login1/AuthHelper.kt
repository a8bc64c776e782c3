/*
 * Subclasses implement login. onLogin turns its single result into one post to the event: the
 * credentials when they are present, otherwise the error.
 */
package com.ralnotra.sdk.business.login1

import com.ralnotra.sdk.common.event.EventBus

/**
 * Signs in with a platform. fn gets the credentials for the server ("type" and "token"), or the
 * error: a CancellationException when the user backed out.
 */
internal abstract class AuthHelper {
    abstract fun login(fn: (Map<String, String>?, Throwable?) -> Unit)

    /** Logs in and posts the credentials, or the error, to eventId. */
    fun onLogin(eventId: Int) = login { credentials, err -> EventBus.post(eventId, credentials ?: err, true) }
}
