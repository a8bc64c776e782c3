// Stand-in for Facebook's Messenger share dialog (a share service, not rebuilt): it hands the link
// to the messenger app in a send intent started for result; RESULT_OK reports success, any other
// result cancel.
package com.facebook.share.widget

import android.app.Activity
import android.content.Intent
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent

class MessageDialog(private val activity: Activity) {
    companion object {
        const val REQUEST_CODE = 0xface
        const val MESSENGER_PACKAGE = "com.facebook.orca"
    }

    /** The share's outcome reaches callback through the activity result handed to callbackManager. */
    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<Sharer.Result>) {
        callbackManager.registerCallback(REQUEST_CODE) { resultCode, _ ->
            if (resultCode == Activity.RESULT_OK) {
                callback.onSuccess(Sharer.Result())
            } else {
                callback.onCancel()
            }
        }
    }

    /** Only web links can be sent. */
    fun canShow(content: ShareLinkContent): Boolean = content.contentUrl?.scheme in setOf("http", "https")

    fun show(content: ShareLinkContent) {
        val text = listOfNotNull(content.shareHashtag?.hashtag, content.contentUrl?.toString()).joinToString(" ")
        val intent = Intent(Intent.ACTION_SEND).setPackage(MESSENGER_PACKAGE).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
        activity.startActivityForResult(intent, REQUEST_CODE)
    }
}
