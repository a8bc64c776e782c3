/*
 * Shows a confirmation dialog on the current activity, with localized title, message and button
 * texts. OK ends the process and Cancel only closes the dialog.
 */
package com.ralnotra.sdk.helper.dialog

import android.app.AlertDialog
import android.content.DialogInterface
import com.ralnotra.sdk.business.AppConfigLoader
import com.ralnotra.sdk.business.LangText
import com.ralnotra.sdk.common.ActivityHolder

/**
 * Exit-confirmation dialog.
 */
class ExitDialogHelper {
    fun showExitDialog() {
        val currentActivity = ActivityHolder.currentActivity()!!
        var builder = AlertDialog.Builder(currentActivity, android.R.style.Theme_Material_Light_Dialog_Alert)
        builder.setTitle(AppConfigLoader.localizeText(LangText.UIExitTitle))
        builder.setMessage(AppConfigLoader.localizeText(LangText.UIExitContent))
        builder.setPositiveButton(AppConfigLoader.localizeText(LangText.UIButtonOK)) { dialog, which ->
            exitApp(dialog, which)
        }
        builder.setNegativeButton(AppConfigLoader.localizeText(LangText.UIButtonCancel)) { dialog, which ->
            dismissDialog(dialog, which)
        }
        val dialog = builder.create()
        // With back press and outside taps disabled, one of the two buttons is the only way to
        // close the dialog.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // Skips showing on a finishing activity, where adding a dialog window can fail with a bad
        // token.
        if (!ActivityHolder.activity!!.isFinishing) {
            dialog.show()
        }
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    private fun exitApp(dialog: DialogInterface, which: Int) {
        // System.exit(0) stops the whole process at once; activities are not finished first.
        System.exit(0)
    }
}
