/*
 * Gathers device and app facts for the SDK: whether the screen counts as a tablet, the app's name,
 * version and icon, a device id, the model, the OS version, and the screen resolution and
 * orientation. Methods that read the current activity from ActivityHolder mostly catch any
 * Throwable and return a fallback such as an empty string, "0.0.0", "0x0" or null. isLandscape is
 * the exception and lets a missing activity throw. getDeviceId is the only method with state: it
 * persists its id in KeyValueStore under "device_id", so the first saved value is the one every
 * later call returns.
 */
package com.ralnotra.sdk.helper

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowInsets
import android.view.WindowManager
import com.ralnotra.sdk.business.store
import com.ralnotra.sdk.common.ActivityHolder
import com.ralnotra.sdk.common.storage.KeyValueStore
import com.ralnotra.sdk.common.util.BrandNameFormatter
import io.github.aakira.napier.Napier
import java.util.UUID
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Device identifiers, screen metrics, and platform info.
 */
object DeviceInfoHelper {
    /**
     * Returns true if either test passes: the configuration reports a large or xlarge size class,
     * or the physical diagonal is at least 7 inches. Example: 1080x2340 px at 400 dpi on both axes
     * gives 2.7 by 5.85 inches, a diagonal near 6.44, so only a large size class would make it a
     * tablet.
     */
    fun isTablet(context: Context): Boolean { // 判断设备是否为平板电脑
        val screenLayout = context.resources.configuration.screenLayout
        // Masking isolates the size bits of screenLayout, and the size constants rise from small
        // to xlarge, so >= LARGE covers both large and xlarge.
        val isLargeScreen = (screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val displayMetrics = DisplayMetrics()
        display.getMetrics(displayMetrics)
        // Pixels divided by dots per inch gives inches; each axis uses its own dpi because xdpi
        // and ydpi can differ.
        val screenWidthInches = (displayMetrics.widthPixels / displayMetrics.xdpi).toDouble()
        val screenHeightInches = (displayMetrics.heightPixels / displayMetrics.ydpi).toDouble()
        val diagonalInches = sqrt(screenWidthInches.pow(2.0) + screenHeightInches.pow(2.0))
        return isLargeScreen || diagonalInches >= 7.0 // 如果屏幕尺寸大于平板电脑标准或对角线尺寸超过7英寸，则认为是平板电脑
    }

    /**
     * If the app label is a literal rather than a resource, labelRes is 0 and getString throws.
     * That case also ends in the printed stack trace and the empty string.
     */
    fun getAppName(): String { // 返回当前应用的应用名称
        try {
            val activity = ActivityHolder.currentActivity()!!
            val packageManager = activity.packageManager
            val packageInfo = packageManager.getPackageInfo(ActivityHolder.activity!!.getPackageName(), 0)
            val applicationLabel = packageInfo.applicationInfo!!.labelRes
            return ActivityHolder.activity!!.getResources().getString(applicationLabel)
        } catch (t: Throwable) {
            t.printStackTrace()
            return ""
        }
    }

    fun getDeviceId(): String { // 返回当前设备的唯一标识符（Device ID）
        val store = KeyValueStore.instance()
        // The !! sits outside any try, so a null KeyValueStore instance throws to the caller. A
        // stored id is returned as-is, without the checks below.
        var deviceId = store!!.getString("device_id")
        if (deviceId != null) {
            return deviceId
        }
        // A failure here, for example when there is no current activity, is only logged; deviceId
        // stays null and is replaced by a UUID below.
        try {
            val activity = ActivityHolder.currentActivity()!!
            deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID)
        } catch (t: Throwable) {
            Napier.e(t, "DeviceInfoHelper") { "fail to getDeviceId" }
        }

        // Rejects a missing or empty value, one fixed known value and any all-zero string (^0+$
        // matches "0000" but not "0a00").
        if (deviceId == null ||
            deviceId.isEmpty() ||
            deviceId == "9774d56d682e549c" ||
            Regex("^0+$").containsMatchIn(deviceId)
        ) {
            deviceId = UUID.randomUUID().toString()
        }
        // Saving here makes later calls reuse a generated UUID instead of creating a new one each
        // time.
        KeyValueStore.store.putString("device_id", deviceId!!)
        return deviceId
    }

    fun getDeviceModel(): String { // 返回当前设备的型号信息
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // The startsWith check is case-sensitive and avoids repeating the brand. With "motorola"
        // and "motorola edge", only the model is formatted. With "Google" and "Pixel 7", the
        // result is the formatted manufacturer, a space, then "Pixel 7".
        if (model.startsWith(manufacturer)) {
            return BrandNameFormatter.capitalize(model)
        }
        return BrandNameFormatter.capitalize(manufacturer) + " " + model
    }

    fun getOsVersion(): String { // 返回当前操作系统的版本号
        return Build.VERSION.RELEASE
    }

    fun getAppVersion(): String? { // 返回当前应用的版本号
        var appVersion: String? = "0.0.0"
        try {
            val activity = ActivityHolder.currentActivity()!!
            val packageManager = activity.packageManager
            val packageInfo = packageManager.getPackageInfo(ActivityHolder.activity!!.getPackageName(), PackageManager.GET_CONFIGURATIONS)
            // Below API 28 only the int versionCode is available. From API 28, longVersionCode is
            // used, which also carries versionCodeMajor in its upper 32 bits.
            if (Build.VERSION.SDK_INT < 28) {
                appVersion = packageInfo.versionName + "." + packageInfo.versionCode
            } else {
                val longVersionCode = packageInfo.longVersionCode
                appVersion = packageInfo.versionName + "." + longVersionCode
            }
        } catch (t: Throwable) {
            Napier.e(t, "DeviceInfoHelper") { "fail to getAppVersion" }
        }
        return appVersion
    }

    fun getScreenResolution(): String? { // 返回当前设备的屏幕分辨率
        var screenResolution = "0x0"
        try {
            // From API 30, width is the window bounds minus the left and right system-bar insets,
            // counted even when the bars are hidden, while height is the full bounds height.
            // Example: bounds of 1080x2400 with no side insets give "1080x2400".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val currentActivity = ActivityHolder.currentActivity()!!
                val windowMetrics = currentActivity.getWindowManager().getCurrentWindowMetrics()
                val insets = windowMetrics.getWindowInsets()
                val insetsIgnoringVisibility = insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
                val width = windowMetrics.bounds.width() - insetsIgnoringVisibility.left - insetsIgnoringVisibility.right
                val height = windowMetrics.bounds.height()
                screenResolution = width.toString() + "x" + height
            } else {
                val displayMetrics = DisplayMetrics()
                val activity = ActivityHolder.currentActivity()!!
                activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics)
                screenResolution = displayMetrics.widthPixels.toString() + "x" + displayMetrics.heightPixels
            }
        } catch (t: Throwable) {
            Napier.e(t, "DeviceInfoHelper") { "fail to getScreenResolution" }
        }
        return screenResolution
    }

    /**
     * The !! is outside any try, so calling this with no current activity throws.
     */
    fun isLandscape(): Boolean { // 判断当前设备是否为横向布局
        val activity = ActivityHolder.currentActivity()!!
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    /**
     * Returns null if any step throws. BitmapFactory also returns null for icons it cannot decode
     * as a bitmap, such as vector drawables.
     */
    fun getAppIcon(): Bitmap? { // 返回当前应用的图标
        var appIcon: Bitmap? = null
        try {
            var context = ActivityHolder.currentActivity()!!
            val packageManager = context.packageManager
            val applicationInfo = packageManager.getApplicationInfo(ActivityHolder.activity!!.getPackageName(), 0)
            val iconResId = applicationInfo.icon
            context = ActivityHolder.activity!!
            appIcon = BitmapFactory.decodeResource(context.getResources(), iconResId)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return appIcon
    }
}
