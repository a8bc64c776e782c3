/*
 * Shows a notice on the current activity in one of two modes. One is an update prompt with fixed
 * resource texts, whose OK opens url in a viewer. The other is an announcement that renders
 * messageHtml as HTML. forced drops Cancel in update mode and drops OK in announcement mode. The
 * dialog is never cancelable by back press or outside touch. The companion's handlers are attached
 * as button callbacks inside show(), which is the only public method.
 */
package com.ralnotra.sdk.helper.dialog

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.Spanned
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.helper.UiResourceHelper
import com.safedk.android.utils.Logger

/**
 * messageHtml is read only when isUpdate is false, and url only when it is true.
 */
class NoticeDialog(
    var messageHtml: String,
    val forced: Boolean,
    val url: String?,
    val isUpdate: Boolean
) {
    companion object {
        private fun dismissDialog(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

        /**
         * Sends an ACTION_VIEW intent for url from the current activity. The dialog argument is
         * not touched, so closing it is left to the caller's button behaviour.
         */
        private fun openUpdateUrl(notice: NoticeDialog, dialog: DialogInterface, which: Int) {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(notice.url)
            val activity = ActivityHolder.currentActivity()!!
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            activity.startActivity(intent)
        }

        private fun dismissOnClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    fun show() {
        val activity = ActivityHolder.currentActivity()!!
        var dialogBuilder = AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
        // This is the announcement title; update mode overwrites it just below.
        dialogBuilder.setTitle(UiResourceHelper.getResText(ActivityHolder.activity!!, "flow998_res_text_ui_notice_title"))

        if (isUpdate) { // 更新提示：跳转到更新链接
            dialogBuilder.setTitle(UiResourceHelper.getResText(ActivityHolder.activity!!, "flow998_res_text_ui_update_title"))
            dialogBuilder.setMessage(UiResourceHelper.getResText(ActivityHolder.activity!!, "flow998_res_text_ui_update_content"))
            if (!forced) {
                dialogBuilder.setNegativeButton(UiResourceHelper.getResText(ActivityHolder.activity!!, "flow998_res_text_ui_button_cancel")) { dialog, which ->
                    dismissDialog(dialog, which)
                }
            }
            dialogBuilder.setPositiveButton(UiResourceHelper.getResText(ActivityHolder.activity!!, "flow998_res_text_ui_button_ok")) { dialog, which ->
                openUpdateUrl(this, dialog, which)
            }
        } else { // 普通公告：显示 HTML 消息
            // Map text-align:right to end so alignment follows the layout direction.
            val normalized = messageHtml.replace(Regex("text-align\\s*:\\s*right"), "text-align:end")
            // Html.FROM_HTML_MODE_COMPACT requires API 24, so older versions use the one-argument
            // fromHtml. The regex above tolerates spacing, turning "text-align : right" into
            // "text-align:end".
            val spanned: Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(normalized, Html.FROM_HTML_MODE_COMPACT)
            } else {
                Html.fromHtml(normalized)
            }
            dialogBuilder.setMessage(spanned)
            if (!forced) {
                dialogBuilder.setPositiveButton(UiResourceHelper.getResText(ActivityHolder.activity!!, "flow998_res_text_ui_button_ok")) { dialog, which ->
                    dismissOnClick(dialog, which)
                }
            }
        }

        val dialog = dialogBuilder.create()
        // The button exists only once the dialog is shown, so the listener must be installed in
        // OnShowListener. Setting it directly on the button bypasses AlertDialog's automatic
        // dismiss on click.
        if (isUpdate && forced) {
            // The button's own listener keeps a forced update dialog open after the url opens.
            dialog.setOnShowListener {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { openUpdateUrl(this, dialog, DialogInterface.BUTTON_POSITIVE) }
            }
        }
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        // As in the exit dialog, showing is skipped when the activity is finishing.
        if (!ActivityHolder.activity!!.isFinishing) {
            dialog.show()
        }
    }
}
