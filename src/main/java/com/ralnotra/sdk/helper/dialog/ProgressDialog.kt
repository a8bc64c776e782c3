/*
 * Wraps the platform's deprecated ProgressDialog, bound to whichever activity is current when the
 * wrapper is constructed.
 */
package com.ralnotra.sdk.helper.dialog

import com.ralnotra.sdk.common.ActivityHolder

/** A spinner over the current activity that the user cannot dismiss. */
@Suppress("DEPRECATION")
class ProgressDialog {
    /**
     * Build this while an activity is current; the dialog stays tied to that activity even after
     * another one comes on top.
     */
    private val dialog = android.app.ProgressDialog(ActivityHolder.currentActivity()).apply {
        setCancelable(false)
    }

    fun isShowing(): Boolean = dialog.isShowing

    fun setMessage(message: String?) = dialog.setMessage(message)

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()
}
