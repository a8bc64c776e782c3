/*
 * Reads the app's manifest meta-data through the current activity's package manager and builds an
 * AppConfigData from it. The same bundle is also handed to AppMetaConfig. localizeText resolves
 * LangText entries against the app's string resources. Both methods need ActivityHolder to have a
 * current activity, and loadAppConfig also needs its application context.
 */
package com.ralnotra.sdk.business

import android.content.pm.PackageManager
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.util.BundleUtil
import com.ralnotra.sdk.common.util.CipherUtil
import com.ralnotra.sdk.helper.UiResourceHelper

object AppConfigLoader {
    @JvmStatic
    fun loadAppConfig(): AppConfigData {
        // The !! throws NullPointerException when ActivityHolder has no current activity, so this
        // can only run while an activity is current.
        val activity = ActivityHolder.currentActivity()!!
        val packageManager = activity.packageManager
        val applicationContext = ActivityHolder.applicationContext!!
        val packageName = applicationContext.packageName
        val applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        val metaData = applicationInfo.metaData
        val appKey = BundleUtil.getString(metaData, "flow998_res_APP_KEY")
        val devKey = BundleUtil.getString(metaData, "flow998_res_AF_DEV_KEY")
        // afDevKey is derived from both meta-data strings: CipherUtil.decode is given the app key
        // and the dev key, and the returned bytes are read as UTF-8 text.
        val afDevKey = CipherUtil.decode(appKey, devKey).decodeToString()
        AppMetaConfig.loadMetaData(metaData)
        val autoStartValue = BundleUtil.getString(metaData, "flow998_res_AUTO_START")
        // Only the exact string "1" turns auto start on; "true", "0" or a missing value all give
        // false.
        val autoStart = "1" == autoStartValue
        val bannerUnionId = BundleUtil.getString(metaData, "flow998_res_AD_BANNER_UNION_ID")
        val appOpenUnionId = BundleUtil.getString(metaData, "flow998_res_AD_APP_OPEN_UNION_ID")
        val rewardUnionId = BundleUtil.getString(metaData, "flow998_res_AD_REWARD_UNION_ID")
        val interUnionId = BundleUtil.getString(metaData, "flow998_res_AD_INTER_UNION_ID")
        val appId = BundleUtil.getString(metaData, "flow998_res_APP_ID")
        val appParam1 = BundleUtil.getString(metaData, "flow998_res_APP_PARAM1")
        return AppConfigData(
            appId,
            appKey,
            appParam1,
            afDevKey,
            "",
            autoStart,
            bannerUnionId,
            appOpenUnionId,
            rewardUnionId,
            interUnionId
        )
    }

    @JvmStatic
    fun localizeText(text: LangText): String {
        val activity = ActivityHolder.currentActivity()!!
        // Falls back to the constant's name, e.g. "UIButtonOK", when its resource key finds no
        // string in the current activity.
        return UiResourceHelper.getStringOrNull(activity, text.resKey) ?: text.name
    }
}
