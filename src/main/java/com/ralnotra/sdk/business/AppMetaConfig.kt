/*
 * Holds app-wide settings read from a metadata Bundle, as volatile fields that other threads can
 * read once loadMetaData has run. Each call to loadMetaData overwrites every field it assigns. It
 * leaves initialized, defaultEnabled and loginFlag alone, so those keep their defaults or whatever
 * other code writes to them. Before the first load, strings are empty and flags are false, except
 * defaultEnabled, which starts true.
 */
package com.ralnotra.sdk.business

import android.os.Bundle
import com.ralnotra.sdk.MessageBuilder
import com.ralnotra.sdk.common.util.BundleUtil
import io.github.aakira.napier.Napier

internal object AppMetaConfig {
    /**
     * Volatile makes a write from loadMetaData on one thread visible to readers on other threads,
     * but the fields are not updated together as one atomic step.
     */
    @Volatile
    var recordingScreen: Boolean = false

    @Volatile
    var chuanyinStore: String = ""

    @Volatile
    var admobEnabled: Boolean = false

    @Volatile
    var rewardAdUnionId: String = ""

    @Volatile
    var interAdUnionId: String = ""

    @Volatile
    var bigoAppId: String = ""

    @Volatile
    var bigoRewardUnionId: String = ""

    @Volatile
    var bigoInterUnionId: String = ""

    @Volatile
    var bigoBannerUnionId: String = ""

    @Volatile
    var googleAndroidClientId: String = ""

    @Volatile
    var googleWebClientId: String = ""

    @Volatile
    var initialized: Boolean = false

    @Volatile
    var defaultEnabled: Boolean = true

    @Volatile
    var loginFlag: Boolean = false

    @Volatile
    var googleWebLoginEnable: Boolean = false

    /** The API server the client talks to. */
    @Volatile
    var apiUrl: String = ""

    /**
     * A flag becomes true only when its stored string is exactly "1"; any other value, such as
     * "true" or "yes", gives false.
     */
    fun loadMetaData(metaData: Bundle) {
        recordingScreen = "1" == BundleUtil.getString(metaData, "RECORDING_SCREEN")
        chuanyinStore = BundleUtil.getString(metaData, "flow998_res_CHUANYIN_STORE")
        admobEnabled = "1" == BundleUtil.getString(metaData, "AdmobEnable")
        rewardAdUnionId = BundleUtil.getString(metaData, "flow998_res_AD_ADMOB_REWARD_UNION_ID")
        interAdUnionId = BundleUtil.getString(metaData, "flow998_res_AD_ADMOB_INTER_UNION_ID")
        bigoAppId = BundleUtil.getString(metaData, "flow998_res_AD_BIGO_APP_ID")
        bigoRewardUnionId = BundleUtil.getString(metaData, "flow998_res_AD_BIGO_REWARD_UNION_ID")
        bigoInterUnionId = BundleUtil.getString(metaData, "flow998_res_AD_BIGO_INTER_UNION_ID")
        bigoBannerUnionId = BundleUtil.getString(metaData, "flow998_res_AD_BIGO_BANNER_UNION_ID")
        googleAndroidClientId = BundleUtil.getString(metaData, "flow998_res_GOOGLE_ANDROID_CLIENT_ID")
        googleWebClientId = BundleUtil.getString(metaData, "flow998_res_GOOGLE_WEB_CLIENT_ID")
        googleWebLoginEnable = BundleUtil.getString(metaData, "flow998_res_GOOGLE_WEB_LOGIN_ENABLE") == "1"
        apiUrl = BundleUtil.getString(metaData, "flow998_res_API_URL")

        Napier.i { MessageBuilder.start("platformAdmobEnable - ").append(admobEnabled).toString() }
    }
}
