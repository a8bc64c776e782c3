/*
 * Runs start-up in a fixed order: ad privacy options and the consent request, then the init call
 * with the device info, then finish. The reply sets the login mode and the banner switch in
 * AppConfig and may ask for a store dialog. A forced update never reaches finish from here.
 * onStoreUnavailable lets an optional update carry on when no dialog can appear.
 */
package com.ralnotra.sdk.business.init

import com.ralnotra.sdk.business.ApiClient
import com.ralnotra.sdk.business.AppConfig
import com.ralnotra.sdk.business.SdkBootstrap
import com.ralnotra.sdk.business.SdkEvent
import com.ralnotra.sdk.business.ad1.admob.ConsentManager
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.ErrorReporter
import com.ralnotra.sdk.common.event.EventBus
import com.ralnotra.sdk.common.http.HttpRequest
import com.ralnotra.sdk.common.util.ExceptionUtil
import com.ralnotra.sdk.common.util.getLong
import com.ralnotra.sdk.common.util.getObject
import com.ralnotra.sdk.common.util.getString

/**
 * Starts the SDK: ad SDKs and consent, then the server's init data, then Init. All state lives in
 * AppConfig, so any instance may carry init on.
 */
class SdkInitializer {
    fun initialize() {
        SdkBootstrap.applyAdPrivacyOptions()
        ConsentManager.requestConsent()
        val request = HttpRequest("POST", AppConfig.buildUrl("/sdk/api/init"))
        ApiClient.send(request, mapOf("device" to AppConfig.deviceInfo), 2) { e, response, _ ->
            val content = response?.json()?.getObject("content")
            if (content == null) {
                // After the retries the game still starts, with the settings it had.
                ErrorReporter.report(ExceptionUtil.wrap(e ?: IllegalStateException("no content"), "/sdk/api/init_error"))
                finish()
                return@send
            }
            // When getLong yields null the login mode falls back to 0. The banner is on only for
            // the exact string "true".
            AppConfig.updateSettings(InitSettings(content.getLong("login_mode")?.toInt() ?: 0))
            AppConfig.bannerEnabled.value = content.getString("banner") == "true"
            val update = content.getObject("update")
            if (update == null) {
                finish()
                return@send
            }
            val forced = update.getString("forced") == "true"
            val url = update.getString("url")
            // The dialog is requested before finish, so Init is posted with the dialog already
            // asked for.
            SdkBootstrap.showStoreDialog(forced, url)
            // A forced update holds the game; an optional one lets it start under the dialog.
            if (!forced && !url.isNullOrEmpty()) finish()
        }
    }

    /** No dialog could be shown for the update demand, so init goes on. */
    fun onStoreUnavailable(forced: Boolean) {
        // A forced update with no dialog leaves init unfinished, so Init is not posted on this
        // path.
        if (!forced) finish()
    }

    /** Keeps the launch link's invite data, posts Init and starts the heartbeat. */
    private fun finish() {
        // Reads the intent of the activity held right now. With no link, or a link with an empty
        // type, initInfo keeps its earlier value.
        val link = ActivityHolder.activity?.intent?.data
        val type = link?.getQueryParameter("type")
        if (!type.isNullOrEmpty()) {
            AppConfig.initInfo.value = InitInfo(type, link.getQueryParameter("code").orEmpty())
        }
        // Init is posted before the heartbeat starts. SessionManager's Login handler is registered
        // to come after Init.
        EventBus.post(SdkEvent.Init.ordinal, null, true)
        HeartBeatManager.instance.startPushHeartBeat()
    }
}
