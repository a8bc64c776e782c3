/*
 * Runs the consent flow and initializes the mobile ads SDK on the current activity. requestConsent
 * first updates consent information, then loads the form if one is available, shows it only when
 * consent is required, and reports each outcome to the callback as a numeric code. The 1xx codes
 * are update failures or no form, the 2xx codes are form-load failures or results where the form
 * was not shown, and the 3xx codes are show failures or show results. Every step needs a non-null
 * current activity, and the update step also needs ActivityHolder.activity. If either is null, the
 * !! operator throws.
 */
package com.ralnotra.sdk.business.ad1.admob

import com.ralnotra.sdk.MessageBuilder
import com.ralnotra.sdk.business.AppConfig
import com.ralnotra.sdk.business.push.EventLogger
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import io.github.aakira.napier.Napier

object ConsentManager {

    fun requestConsent() {
        // Codes received here are 100, 101, 200 to 203, and 300 to 302.
        requestConsentInfo { c ->
            // only the results of showing the consent form (3xx) are logged
            if (c in 300..399) {
                // Logs the code under the event "js_consent" with the key "tab_a".
                EventLogger.log(AppConfig.appId, "js_consent", mapOf("tab_a" to c))
            }
        }
    }

    const val platformName = "admob"

    fun initializeAds() {
        // Throws a NullPointerException when there is no current activity.
        val ct = ActivityHolder.currentActivity()!!
        // onInitialized ignores the status, so this call only starts initialization.
        MobileAds.initialize(ct) { onInitialized(it) }
    }

    private fun onInitialized(status: InitializationStatus) {
    }

    private fun onConsentInfoError(
        fn: (Int) -> Unit,
        e: FormError
    ) {
        // The failure is reported first, then the flow ends with code 100 and nothing else runs.
        ErrorReporter.report(Exception(MessageBuilder.start("consent::request err-").append(e.message).toString()))
        fn(100)
    }

    private fun requestConsentInfo(
        fn: (Int) -> Unit
    ) {
        val params = ConsentRequestParameters.Builder().build()
        val ct = ActivityHolder.currentActivity()!!
        val consentInformation = UserMessagingPlatform.getConsentInformation(ct)
        // The consent information is looked up on the current activity, but the update request is
        // passed ActivityHolder.activity.
        val mainActivity = ActivityHolder.activity!!
        consentInformation.requestConsentInfoUpdate(
            mainActivity, params,
            { loadConsentForm(consentInformation, fn) },
            { e -> onConsentInfoError(fn, e) }
        )
    }

    private fun loadConsentForm(
        consentInformation: ConsentInformation,
        fn: (Int) -> Unit
    ) {
        // When no form is available, the flow stops with 101 without checking the consent status.
        if (consentInformation.isConsentFormAvailable) {
            val ct = ActivityHolder.currentActivity()!!
            UserMessagingPlatform.loadConsentForm(
                ct,
                { form -> showConsentForm(consentInformation, fn, form) },
                { e -> onConsentFormLoadError(fn, e) }
            )
        } else {
            fn(101)
        }
    }

    private fun showConsentForm(
        consentInformation: ConsentInformation,
        fn: (Int) -> Unit,
        form: ConsentForm
    ) {
        Napier.d { MessageBuilder.start("doConsent loadConsentForm-").append(consentInformation.consentStatus).toString() }
        // Only REQUIRED shows the form. OBTAINED gives 201, NOT_REQUIRED gives 202 and UNKNOWN
        // gives 203, all without showing it.
        when (consentInformation.consentStatus) {
            ConsentInformation.ConsentStatus.NOT_REQUIRED -> fn(202)
            ConsentInformation.ConsentStatus.REQUIRED -> {
                val ct = ActivityHolder.currentActivity()!!
                // The callback runs on dismissal, with a non-null error only if showing failed.
                form.show(ct) {
                    error ->  onConsentFormDismissed(fn, consentInformation, error)
                }
            }
            ConsentInformation.ConsentStatus.OBTAINED -> fn(201)
            ConsentInformation.ConsentStatus.UNKNOWN -> fn(203)
        }
    }

    private fun onConsentFormDismissed(
        fn: (Int) -> Unit,
        consentInformation: ConsentInformation,
        error: FormError?
    ) {
        if (error != null) {
            ErrorReporter.report(Exception(MessageBuilder.start("consent::show err-").append(error.message).toString()))
            fn(300)
        } else {
            Napier.d { MessageBuilder.start("doConsent show-").append(consentInformation.consentStatus).toString() }
            // The status is read again after dismissal: OBTAINED gives 301, and any other status
            // gives 302.
            fn(if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.OBTAINED) 301 else 302)
        }
    }

    private fun onConsentFormLoadError(
        fn: (Int) -> Unit,
        e: FormError
    ) {
        ErrorReporter.report(Exception(MessageBuilder.start("consent::load err-").append(e.message).toString()))
        // A form-load failure ends the flow with code 200.
        fn(200)
    }

}
