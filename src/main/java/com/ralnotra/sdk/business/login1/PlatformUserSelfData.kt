/*
 * Holds a platform user record serialized as JSON with short keys, with timestamps stored in
 * seconds and converted to milliseconds when read. parseCustomToken decodes a token string and
 * attaches the PlatformInfoStore entry for its uid. It returns null when decoding fails, no entry
 * exists, or the entry is not valid.
 */
package com.ralnotra.sdk.business.login1

import com.ralnotra.sdk.common.util.JsonSerializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

@Serializable
data class PlatformUserSelfData(
    @SerialName("u") val uid: String,
    @SerialName("rt") val creationTime: Long,
    @SerialName("rn") val isNew: Boolean,
    @SerialName("n") var name: String,
    @SerialName("p") var photo: String,
    @SerialName("e") var email: String,
    @SerialName("lk") var links: String,
    @SerialName("tk") var token: String,
    @SerialName("te") var expiration: Long,
) : JsonSerializable {

    /**
     * Transient keeps this out of the JSON from toString and toJsonElement; its getter throws if
     * the field is null.
     */
    @Transient
    var platformInfo: UserInfo? = null
        get() = field!!
        private set

    override fun toJsonElement(): JsonElement {
        return Json.encodeToJsonElement(serializer(), this)
    }

    override fun toString(): String {
        return Json.encodeToString(serializer(), this)
    }

    // expiration is in seconds; a token within 10s of expiry counts as invalid
    fun getValidToken(): String? {
        // For example, an expiration of 2000 s is 2,000,000 ms, so the token is returned up to a
        // clock of 1,990,000 ms and null after that.
        return if (expiration * 1000 < System.currentTimeMillis() + 10000) {
            null
        } else {
            token
        }
    }

    fun getCreationInfo(): CreationInfo {
        // Converts seconds to the millisecond timestamp that CreationInfo receives elsewhere.
        return CreationInfo(creationTime * 1000, false, isNew)
    }

    companion object {
        @JvmStatic
        fun parseCustomToken(customToken: String): PlatformUserSelfData? {
            try {
                // Any failure here, including malformed JSON or missing fields, is caught below
                // and turns into a null result.
                var customTokenData = Json.decodeFromString(serializer(), customToken)
                val platformInfo = PlatformInfoStore.find(customTokenData.uid)
                if (null != platformInfo && platformInfo.isValid()) {
                    customTokenData.platformInfo = platformInfo
                    return customTokenData
                }
            } catch (e: Throwable) {
            }
            return null
        }
    }
}
