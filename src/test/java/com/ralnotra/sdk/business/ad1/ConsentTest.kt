/*
 * Tests the consent flow that runs at SDK start and on ConsentManager.requestConsent. Before each
 * run, consent sets UserMessagingPlatform's status, the user's answer and the request error. The
 * outcome is read in two places: the js_consent events the server logs, whose data.tab_a holds the
 * code, and messages collected through a Napier Antilog. The first test also checks that the ad
 * SDKs start after consent: AppLovin reports initialized, a MobileAds log line ends with the
 * package name, and the Bigo start is logged.
 */
package com.ralnotra.sdk.business.ad1

import com.applovin.sdk.AppLovinSdk
import com.google.android.ump.ConsentInformation.ConsentStatus
import com.google.android.ump.UserMessagingPlatform
import com.ralnotra.sdk.business.SdkBootstrap
import com.ralnotra.sdk.business.ad1.admob.ConsentManager
import com.ralnotra.sdk.launchGame
import com.ralnotra.sdk.serverEvents
import com.ralnotra.sdk.waitFor
import io.github.aakira.napier.Antilog
import io.github.aakira.napier.LogLevel
import io.github.aakira.napier.Napier
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    /**
     * from is the count taken before the launch, so events from earlier tests are skipped. tab_a
     * is compared through toString, which gives 301 only for a numeric JSON value.
     */
    private fun consentCodes(from: Int) = serverEvents("js_consent").drop(from).map { it["data"]!!.jsonObject["tab_a"].toString() }

    /**
     * By default the user consents and the request has no error.
     */
    private fun consent(status: Int, userConsents: Boolean = true, error: String? = null) {
        UserMessagingPlatform.status = status
        UserMessagingPlatform.userConsents = userConsents
        UserMessagingPlatform.requestError = error
    }

    @Test
    fun sdkStartStartsAdSdksAndLogsConsent() {
        val before = serverEvents("js_consent").size
        consent(ConsentStatus.REQUIRED)
        launchGame()
        val app = RuntimeEnvironment.getApplication()
        waitFor { consentCodes(before).isNotEmpty() && AppLovinSdk.getInstance(app).isInitialized }
        // REQUIRED with the user consenting ends in code 301.
        assertEquals("301", consentCodes(before).last())
        assertTrue(ShadowLog.getLogsForTag("MobileAds").any { it.msg.endsWith(app.packageName) })
        // Bigo's start is logged by the SDK's own listener.
        val logs = mutableListOf<String>()
        Napier.base(object : Antilog() {
            override fun performLog(priority: LogLevel, tag: String?, throwable: Throwable?, message: String?) {
                logs.add(message ?: "")
            }
        })
        // The Antilog is installed first so the Bigo start that this call triggers is captured.
        SdkBootstrap.applyAdPrivacyOptions()
        waitFor { "Bigo initialized" in logs }
    }

    @Test
    fun onlyShownFormCodesAreLogged() {
        val before = serverEvents("js_consent").size
        launchGame()
        val logs = mutableListOf<String>()
        val antilog = object : Antilog() {
            override fun performLog(priority: LogLevel, tag: String?, throwable: Throwable?, message: String?) {
                logs.add(message ?: "")
            }
        }
        Napier.base(antilog)
        // NOT_REQUIRED ends at the status check (202); a failed request ends in 100.
        consent(ConsentStatus.NOT_REQUIRED)
        ConsentManager.requestConsent()
        // This log line ends the NOT_REQUIRED run, so the next request does not overlap it.
        waitFor { "doConsent loadConsentForm-1" in logs }
        consent(ConsentStatus.REQUIRED, error = "offline")
        ConsentManager.requestConsent()
        waitFor { logs.any { it.contains("consent::request err-offline") } }
        // The form shown and declined: 302.
        consent(ConsentStatus.REQUIRED, userConsents = false)
        ConsentManager.requestConsent()
        waitFor { "302" in consentCodes(before) }
        // The Antilog is removed before the assertion so later tests do not add to logs.
        Napier.takeLogarithm(antilog)
        // Neither the NOT_REQUIRED run nor the failed request added a js_consent code.
        assertTrue(consentCodes(before).all { it == "301" || it == "302" })
    }
}
