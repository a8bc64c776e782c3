/*
 * Drives the SDK's dialog and toast helpers after a game launch and reads what Robolectric's
 * shadows record. Each step inspects the latest AlertDialog, so the order matters: every show
 * replaces the dialog that the next assertions look at. The test covers localized titles and
 * buttons, HTML removed from messages, a positive button hidden or shown, a notice whose button
 * opens a URL through the held activity, and the progress dialog that currentDialog tracks until
 * dismissDialog clears it.
 */
package com.ralnotra.sdk

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import com.ralnotra.sdk.business.currentDialog
import com.ralnotra.sdk.business.dismissDialog
import com.ralnotra.sdk.business.showDialog
import com.ralnotra.sdk.business.showProgress
import com.ralnotra.sdk.business.showToast
import com.ralnotra.sdk.helper.dialog.ExitDialogHelper
import com.ralnotra.sdk.helper.dialog.NoticeDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    /**
     * Always the most recently created dialog, whichever helper showed it.
     */
    private fun latest(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test
    fun dialogsShowLocalizedTexts() {
        launchGame()
        ExitDialogHelper().showExitDialog()
        assertEquals("Exit", shadowOf(latest()).title)
        assertEquals("Cancel", latest().getButton(DialogInterface.BUTTON_NEGATIVE).text)

        // The bold tags are rendered rather than shown, so the message text is the bare word, and
        // with false the positive button is not shown.
        showDialog("<b>Maintenance</b>", false)
        assertEquals("Maintenance", shadowOf(latest()).message.toString())
        assertEquals("Notice", shadowOf(latest()).title)
        assertFalse(latest().getButton(DialogInterface.BUTTON_POSITIVE).isShown)

        N1.downloadFromAppStore()
        assertEquals("Please download the game from the app store.", shadowOf(latest()).message.toString())
        assertTrue(latest().getButton(DialogInterface.BUTTON_POSITIVE).isShown)

        // The title shown is the update text, not the first argument.
        NoticeDialog("ignored", false, "https://example.test/app", true).show()
        assertEquals("Update available", shadowOf(latest()).title)
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs whatever the click posted, so the started activity can be read.
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(com.ralnotra.sdk.common.ActivityHolder.activity).nextStartedActivity
        assertEquals("https://example.test/app", opened.dataString)

        showProgress("Loading")
        assertTrue(currentDialog!!.isShowing())
        // Dismissing also clears currentDialog back to null.
        dismissDialog()
        assertNull(currentDialog)

        showToast("Saved")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
    }
}
