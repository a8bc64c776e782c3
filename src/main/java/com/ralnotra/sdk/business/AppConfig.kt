/*
 * Holds the SDK's process-wide state in atomic references. load stores the configuration and
 * device info at startup, updateSettings swaps in the init settings, and other code sets the uid,
 * banner flag and init info. config(), appId and deviceInfo throw until load has run, so
 * ApiClient.send and every other reader depend on Flow998_SDKAndroid.onCreate having run first.
 * SessionChecker and the logout ref-count hook rely on the same session.
 */
package com.ralnotra.sdk.business

import com.ralnotra.sdk.business.init.InitInfo
import com.ralnotra.sdk.business.init.InitSettings
import com.ralnotra.sdk.business.login1.SessionManager
import com.ralnotra.sdk.business.login1.UserInfo
import com.ralnotra.sdk.business.push.EventLogger
import kotlinx.atomicfu.atomic

/** The app's configuration as the manifest gives it; the fifth value has no meta-data key yet. */
data class AppConfigData(
    val appId: String,
    val appKey: String,
    val appParam1: String,
    val afDevKey: String,
    val appParam2: String,
    val autoStart: Boolean,
    val bannerUnionId: String,
    val appOpenUnionId: String,
    val rewardUnionId: String,
    val interUnionId: String,
)

/** What the SDK knows at run time: its configuration, this device, the session and the init reply. */
internal object AppConfig {
    private val configRef = atomic<AppConfigData?>(null)
    private val deviceInfoRef = atomic<DeviceInfo?>(null)
    /**
     * Settings start as a default InitSettings, so settings() never throws, unlike config().
     */
    private val settingsRef = atomic(InitSettings())

    val session: SessionManager by lazy { SessionManager() }

    /** The logged-in user's uid, "" while nobody is logged in. */
    val uidRef = atomic("")
    val bannerEnabled = atomic(false)
    val initInfo = atomic<InitInfo?>(null)

    /** Makes ad ids unique across runs of the app. */
    val adIdPrefix: String by lazy { java.lang.Long.toString(System.currentTimeMillis(), 36) }

    val appId: String get() = config().appId
    val deviceInfo: DeviceInfo get() = deviceInfoRef.value!!

    val checker = SessionChecker

    fun load(config: AppConfigData, deviceInfo: DeviceInfo) {
        configRef.value = config
        deviceInfoRef.value = deviceInfo
    }

    fun config(): AppConfigData = configRef.value!!

    fun settings(): InitSettings = settingsRef.value

    fun updateSettings(settings: InitSettings) {
        settingsRef.value = settings
    }

    fun apiClient(): ApiClient = ApiClient

    /**
     * Builds a new Bound on every call, with the appId of that moment.
     */
    fun eventLogger(): EventLogger.Bound = EventLogger.Bound(appId)

    fun buildUrl(path: String): String = AppMetaConfig.apiUrl + path

    /** The same server, asked for the data of one region. */
    fun buildUrl(region: String, path: String): String = "${AppMetaConfig.apiUrl}$path?region=$region"
}

internal object SessionChecker {
    /** Whether the server's user info is usable. */
    fun check(info: UserInfo): Boolean = info.isValid()

    /** Whether uid is no longer the session's user (logged out or switched meanwhile). */
    fun check(uid: String): Boolean = AppConfig.session.uid() != uid
}

fun textOf(text: LangText): String = AppConfigLoader.localizeText(text)

/**
 * Holds the logout ref count from a hooked call until the handler releases it, once its result is
 * dispatched, so Logout waits for it. A call that throws releases it here.
 */
fun eventHookCanNotLogout(call: () -> Unit) {
    SdkRefCounters.updateLogoutRefCount(true)
    try {
        call()
    } catch (t: Throwable) {
        SdkRefCounters.updateLogoutRefCount(false)
        // The count is released before rethrowing, so the caller still sees the original
        // exception.
        throw t
    }
}
