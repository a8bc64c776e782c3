// Stand-in for Google's User Messaging Platform (a consent service): the service's answer for this
// device (consent status, form availability, a failing request) and the user's pick in the form
// are inputs a caller sets; callbacks come on the main thread.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

private val main = Handler(Looper.getMainLooper())

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}

interface ConsentInformation {
    object ConsentStatus {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
        const val OBTAINED = 3
    }

    val consentStatus: Int
    val isConsentFormAvailable: Boolean

    fun requestConsentInfoUpdate(
        activity: Activity, params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener, onFailure: OnConsentInfoUpdateFailureListener
    )

    fun interface OnConsentInfoUpdateSuccessListener { fun onConsentInfoUpdateSuccess() }
    fun interface OnConsentInfoUpdateFailureListener { fun onConsentInfoUpdateFailure(error: FormError) }
}

interface ConsentForm {
    fun show(activity: Activity, onDismissed: OnConsentFormDismissedListener)

    fun interface OnConsentFormDismissedListener { fun onConsentFormDismissed(error: FormError?) }
}

object UserMessagingPlatform : ConsentInformation {
    /** The status the service holds for this device; a consent given in the form makes it OBTAINED. */
    @JvmField var status = ConsentInformation.ConsentStatus.REQUIRED
    @JvmField var formAvailable = true
    /** When set, info requests fail with this message (e.g. no network). */
    @JvmField var requestError: String? = null
    /** What the user picks in the form: consent, or close it without. */
    @JvmField var userConsents = true

    private var updated = false

    /**
     * Reads UNKNOWN until an update succeeds in this process, where Google's UMP keeps the last
     * status across launches.
     */
    override val consentStatus get() = if (updated) status else ConsentInformation.ConsentStatus.UNKNOWN
    override val isConsentFormAvailable get() = updated && formAvailable

    @JvmStatic
    fun getConsentInformation(context: Context): ConsentInformation = this

    override fun requestConsentInfoUpdate(
        activity: Activity, params: ConsentRequestParameters,
        onSuccess: ConsentInformation.OnConsentInfoUpdateSuccessListener,
        onFailure: ConsentInformation.OnConsentInfoUpdateFailureListener
    ) {
        val err = requestError
        main.post {
            if (err != null) onFailure.onConsentInfoUpdateFailure(FormError(2, err))
            else { updated = true; onSuccess.onConsentInfoUpdateSuccess() }
        }
    }

    @JvmStatic
    fun loadConsentForm(context: Context, onLoaded: OnConsentFormLoadSuccessListener, onFailure: OnConsentFormLoadFailureListener) {
        main.post {
            if (!isConsentFormAvailable) onFailure.onConsentFormLoadFailure(FormError(3, "no form available"))
            else onLoaded.onConsentFormLoadSuccess(Form())
        }
    }

    /** A form shows once; the user's pick decides the status it leaves behind. */
    private class Form : ConsentForm {
        private var used = false

        override fun show(activity: Activity, onDismissed: ConsentForm.OnConsentFormDismissedListener) {
            val wasUsed = used
            used = true
            main.post {
                if (wasUsed) onDismissed.onConsentFormDismissed(FormError(4, "form already used"))
                else {
                    if (userConsents) status = ConsentInformation.ConsentStatus.OBTAINED
                    onDismissed.onConsentFormDismissed(null)
                }
            }
        }
    }

    fun interface OnConsentFormLoadSuccessListener { fun onConsentFormLoadSuccess(form: ConsentForm) }
    fun interface OnConsentFormLoadFailureListener { fun onConsentFormLoadFailure(error: FormError) }
}
