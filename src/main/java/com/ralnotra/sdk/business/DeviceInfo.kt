/*
 * Describes the current device and app build and turns them into JSON for requests. Identity
 * fields are fixed at construction. The package version and eight optional strings sit in atomic
 * holders, so another thread can fill them in after the object is already shared. toJsonElement
 * reads each holder when it is called, so output taken before those writes shows the unset values.
 * toJsonObject is a smaller form that carries only the device id and the package version.
 */
package com.ralnotra.sdk.business

import com.ralnotra.sdk.common.AppSettings
import com.ralnotra.sdk.common.BuildInfo
import com.ralnotra.sdk.common.util.JsonSerializable
import com.ralnotra.sdk.common.util.JsonUtil
import kotlinx.atomicfu.atomic
import kotlinx.atomicfu.atomicArrayOfNulls
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal class DeviceInfo(
    val deviceId: String,
    val osVersion: String,
    val deviceName: String,
    pkgVersion: String,
) : JsonSerializable {
    // Eagerly-initialized field
    val osName: String = BuildInfo.getOsName()

    /**
     * Read once at construction, so a later change to AppSettings.sdkVersion does not reach an
     * existing instance.
     */
    val sdkVersion: String = AppSettings.sdkVersion

    // Thread-safe holders for values that may be set after construction
    private val pkgVersionRef = atomic(pkgVersion)
    /**
     * Each optional property owns one fixed index: idfa 0, net 1, ss 2, oaid 3, adId 4, appVersion
     * 5, faid 6, abTest 7. No two properties may share an index, and because all eight slots are
     * in use, adding a property means enlarging the array.
     */
    private val slots = atomicArrayOfNulls<String>(8)

    var pkgVersion: String
        get() = pkgVersionRef.value
        set(value) {
            pkgVersionRef.value = value
        }
    var ss: String?
        get() = slots[2].value
        set(value) {
            slots[2].value = value
        }

    var net: String?
        get() = slots[1].value
        set(value) {
            slots[1].value = value
        }

    var idfa: String?
        get() = slots[0].value
        set(value) {
            slots[0].value = value
        }

    var oaid: String?
        get() = slots[3].value
        set(value) {
            slots[3].value = value
        }

    var adId: String?
        get() = slots[4].value
        set(value) {
            slots[4].value = value
        }

    var appVersion: String?
        get() = slots[5].value
        set(value) {
            slots[5].value = value
        }

    var faid: String?
        get() = slots[6].value
        set(value) {
            slots[6].value = value
        }

    var abTest: String?
        get() = slots[7].value
        set(value) {
            slots[7].value = value
        }

    fun toJsonObject(): JsonObject =
        JsonObject(
            mapOf(
                "did" to JsonUtil.toJsonPrimitive(deviceId),
                "pkgv" to JsonUtil.toJsonPrimitive(pkgVersion),
            ),
        )

    override fun toJsonElement(): JsonElement {
        // All fourteen keys are always written, even when an optional value has never been set; in
        // that case the null is handed to JsonUtil.toJsonPrimitive as it is.
        val map: MutableMap<String, JsonElement> =
            mutableMapOf(
                "did" to JsonUtil.toJsonPrimitive(deviceId),
                "osv" to JsonUtil.toJsonPrimitive(osVersion),
                "dn" to JsonUtil.toJsonPrimitive(deviceName),
                "pkgv" to JsonUtil.toJsonPrimitive(pkgVersion),
                "ss" to JsonUtil.toJsonPrimitive(ss),
                "os" to JsonUtil.toJsonPrimitive(osName),
                "sdkv" to JsonUtil.toJsonPrimitive(sdkVersion),
                "idfa" to JsonUtil.toJsonPrimitive(idfa),
                "net" to JsonUtil.toJsonPrimitive(net),
                "oaid" to JsonUtil.toJsonPrimitive(oaid),
                "adid" to JsonUtil.toJsonPrimitive(adId),
                "appv" to JsonUtil.toJsonPrimitive(appVersion),
                "faid" to JsonUtil.toJsonPrimitive(faid),
                "ab" to JsonUtil.toJsonPrimitive(abTest),
            )
        return JsonObject(map)
    }

    /**
     * Renders the full JSON form, so printing or logging an instance includes the device and
     * advertising identifiers.
     */
    override fun toString(): String = toJsonElement().toString()
}
