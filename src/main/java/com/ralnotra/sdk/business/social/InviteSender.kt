/*
 * Shares invite text and a link either through the Facebook message dialog or through Android's
 * share chooser. The outcome is posted as 1 or 0 to the caller's EventBus callback id. Whatever
 * was registered for that id on the queue therefore receives it on the main thread.
 */
package com.ralnotra.sdk.business.social

import android.content.Intent
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus

/**
 * Sends invite content to a channel for the module; each send posts 1 (sent) or 0 to its
 * callback id.
 */
class InviteSender(private val module: SocialModule) {
    private val facebookShare = FacebookShare()

    /** Through Facebook's message dialog: 1 only when the dialog reports success. */
    fun sendFb(text: String, url: String, callbackId: Int) {
        facebookShare.shareLink(text, url) { ok -> EventBus.post(callbackId, if (ok) 1 else 0) }
    }

    /** Through the system share sheet on the top-most activity: 1 once the sheet is started. */
    fun sendOther(text: String, url: String, callbackId: Int) {
        val sent = try {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "$text $url".trim())
            // A null current activity fails the !! and a failing start throws, and both land in
            // the catch, so the caller gets 0 instead of a crash.
            ActivityHolder.currentActivity()!!.startActivity(Intent.createChooser(send, null))
            1
        } catch (e: Throwable) {
            ErrorReporter.report(e)
            0
        }
        EventBus.post(callbackId, sent)
    }
}
