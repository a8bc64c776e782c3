/*
 * Entry points for starting the SDK. start runs a fresh SdkInitializer. applyAdPrivacyOptions sets
 * Meta Audience Network data-processing options and then starts three ad managers. showStoreDialog
 * posts to MainExecutor and there decides whether to show an update notice or report that no store
 * is available.
 */
package com.ralnotra.sdk.business

import com.facebook.ads.AdSettings
import com.ralnotra.sdk.business.ad1.admob.ConsentManager
import com.ralnotra.sdk.business.ad1.bigo.BigoAdManager
import com.ralnotra.sdk.business.ad1.max.MaxAdManager
import com.ralnotra.sdk.business.init.SdkInitializer
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.executor.MainExecutor
import com.ralnotra.sdk.helper.dialog.NoticeDialog

object SdkBootstrap {
    @JvmStatic
    fun showStoreDialog(forcedUpdate: Boolean, downloadUrl: String?) {
        MainExecutor.instance.execute {
            // A forced update always shows a dialog, replacing a null or empty URL with the Play
            // Store page for this app's package. An optional update shows one only when a URL was
            // given; otherwise SdkInitializer is told the store is unavailable.
            if (forcedUpdate) {
                val fallbackUrl = if (downloadUrl.isNullOrEmpty()) {
                    val context = ActivityHolder.currentActivity()!!
                    val packageName = context.packageName
                    "https://play.google.com/store/apps/details?id=" + packageName
                } else {
                    downloadUrl
                }
                NoticeDialog(
                    messageHtml = "", forced = forcedUpdate, url = fallbackUrl, isUpdate = true
                ).show()
            } else if (!downloadUrl.isNullOrEmpty()) {
                NoticeDialog(
                    messageHtml = "", forced = forcedUpdate, url = downloadUrl, isUpdate = true
                ).show()
            } else {
                SdkInitializer().onStoreUnavailable(forcedUpdate)
            }
        }
    }

    @JvmStatic
    fun applyAdPrivacyOptions() {
        val emptyOptions = emptyArray<String>()
        // An empty options array requests no limited data use. It is set before any of the ad
        // managers below are initialized.
        AdSettings.setDataProcessingOptions(emptyOptions)
        MaxAdManager.instance.initializeAds()
        ConsentManager.initializeAds()
        BigoAdManager.instance.initializeAds()
    }

    @JvmStatic
    fun start() {
        SdkInitializer().initialize()
    }
}
