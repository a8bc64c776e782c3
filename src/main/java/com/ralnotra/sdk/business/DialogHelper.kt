package com.ralnotra.sdk.business

import android.widget.Toast
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.AppSettings
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.executor.MainExecutor
import com.ralnotra.sdk.helper.DeviceInfoHelper
import com.ralnotra.sdk.helper.RegionHelper
import com.ralnotra.sdk.helper.dialog.NoticeDialog
import com.ralnotra.sdk.helper.dialog.ProgressDialog
import java.util.concurrent.ConcurrentHashMap

/**
 * In this file the dialog is read and replaced only inside runOnMainThread blocks.
 */
var currentDialog: ProgressDialog? = null
/**
 * A later put for the same request code replaces the earlier callback id.
 */
val requestCodeMap = ConcurrentHashMap<Int, Int>()

// ========== Configuration Values ==========
val sdkTag: String
    get() = AppSettings.sdkTag

val sdkKey: String
    get() = AppSettings.sdkKey

val sdkSecret: String
    get() = AppSettings.sdkSecret

/**
 * Creates a DeviceInfo; the screen and network fields are filled in on a background thread.
 */
internal fun createDeviceInfo(): DeviceInfo {
    val devInfo =
        DeviceInfo(
            deviceId = DeviceInfoHelper.getDeviceId(),
            osVersion = DeviceInfoHelper.getOsVersion(),
            deviceName = DeviceInfoHelper.getDeviceModel(),
            pkgVersion = "${DeviceInfoHelper.getAppVersion()}-r",
        )

    // The object is returned before this task runs, so callers may see ss and net as null. The
    // task needs a current activity when it runs.
    MainExecutor.runOnBackground {
        devInfo.ss = DeviceInfoHelper.getScreenResolution()
        devInfo.net = RegionHelper.getRegion(ActivityHolder.currentActivity()!!)
    }
    return devInfo
}

/** Dismisses the current progress dialog if it exists. */
fun dismissDialog() {
    MainExecutor.runOnMainThread {
        if (currentDialog != null) {
            currentDialog!!.dismiss()
            currentDialog = null
        }
    }
}

/**
 * Shows a notice dialog with a given message.
 * @param content The content to show in the dialog.
 * @param supportCancel Whether the dialog supports cancelling.
 */
fun showDialog(content: String, supportCancel: Boolean) {
    MainExecutor.runOnMainThread {
        NoticeDialog(content, !supportCancel, null, false).show()
    }
}

/**
 * Show a toast with a given message.
 * @param txt The content to show in the toast.
 */
fun showToast(txt: String) {
    // Unlike the other helpers, this runs on the calling thread and requires a current activity.
    val activity = ActivityHolder.currentActivity()!!
    Toast
        .makeText(activity, txt, Toast.LENGTH_SHORT)
        .show()
}

/**
 * Shows a progress dialog with an optional message.
 * If a dialog is already showing, it updates the message.
 * @param content The message to display in the dialog. Can be null.
 */
fun showProgress(content: String? = null) {
    MainExecutor.runOnMainThread {
        val activity = ActivityHolder.currentActivity()!!
        // Nothing is shown over a finishing activity, and the cached dialog is left unchanged.
        if (activity.isFinishing) return@runOnMainThread

        // One dialog is reused across calls until dismissDialog clears it.
        if (currentDialog == null) {
            currentDialog = ProgressDialog()
        }
        val dialog = currentDialog!!
        // A dialog that is showing gets its message replaced even by null. A hidden one keeps its
        // previous message when content is null.
        if (dialog.isShowing()) {
            dialog.setMessage(content)
        } else {
            if (content != null) {
                dialog.setMessage(content)
            }
            dialog.show()
        }
    }
}

fun putRequestCode(
    requestCode: Int,
    callbackId: Int,
) {
    requestCodeMap[requestCode] = callbackId
}

fun removeRequestCode(requestCode: Int) {
    requestCodeMap.remove(requestCode)
}

/**
 * Runs fn; on any error, reports it and posts eventId through the EventBus.
 */
fun runSafely(
    eventId: Int,
    fn: () -> Unit,
) {
    // eventId is posted only on failure, with isNoti set, so fn must post its own success result.
    try {
        fn()
    } catch (t: Throwable) {
        ErrorReporter.report(t)
        EventBus.post(eventId, isNoti = true)
    }
}
