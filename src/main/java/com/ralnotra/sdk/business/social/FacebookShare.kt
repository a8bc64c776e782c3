/*
 * Shares a link through the Facebook message dialog and reports the outcome through the finish
 * callback. It passes true only when the dialog's callback reports success. It passes false on
 * cancel or error, when the dialog cannot show the content, or when any exception is thrown while
 * building. The callback is registered on the shared callback manager before the dialog is shown,
 * so the result can reach ShareCallback.
 */
package com.ralnotra.sdk.business.social

import android.net.Uri
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.MessageDialog
import com.ralnotra.sdk.business.CallbackManagerHolder
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.logger.Logger2

class FacebookShare {
    companion object {
        private val logger = Logger2(FacebookShare::class)
    }

    fun shareLink(txt: String, url: String, finish: Function1<Boolean, Unit>) {
        try {
            val builder = ShareLinkContent.Builder().setContentUrl(Uri.parse(url))
            
            // An empty txt adds no hashtag; otherwise it gets a leading #, so "sale" becomes
            // "#sale".
            if (txt.isNotEmpty()) {
                builder.setShareHashtag(
                    ShareHashtag.Builder().setHashtag("#$txt").build()
                )
            }
            
            val shareContent = builder.build()
            // This throws when no activity is held; the catch below turns that into finish(false).
            val messageDialog = MessageDialog(ActivityHolder.activity!!)
            
            // Register callback
            messageDialog.registerCallback(
                CallbackManagerHolder.getCallbackManager(),
                ShareCallback(finish)
            )
            
            if (messageDialog.canShow(shareContent)) {
                messageDialog.show(shareContent)
            } else {
                ErrorReporter.report(Exception("fb not support ShareLinkContent"))
                finish(false)
            }
        } catch (e: Throwable) {
            ErrorReporter.report(e)
            finish(false)
        }
    }

    /**
     * Maps each share outcome to one finish call, and only onSuccess passes true; errors are also
     * reported.
     */
    private class ShareCallback(private val finish: Function1<Boolean, Unit>) : FacebookCallback<Sharer.Result> {
        override fun onSuccess(result: Sharer.Result) {
            logger.info { "invite success" }
            finish(true)
        }

        override fun onCancel() {
            logger.info { "invite cancel" }
            finish(false)
        }

        override fun onError(error: FacebookException) {
            logger.error { "invite error" }
            ErrorReporter.report(error)
            finish(false)
        }
    }
}
