/*
 * User profile record serialized by the kotlinx.serialization plugin, where only region and
 * country may be null.
 */
package com.ralnotra.sdk

import com.ralnotra.sdk.common.util.JsonSerializable
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement

@Serializable
public data class Flow998_DataGetUser(
    val uid: String,
    val displayName: String,
    val photoUrl: String,
    val region: String?,
    val country: String?
): JsonSerializable {
    /**
     * Both methods use the default Json configuration, so a null region or country is written as
     * an explicit JSON null.
     */
    override fun toJsonElement(): JsonElement = Json.encodeToJsonElement(this)
    override fun toString(): String = Json.encodeToString(this)
}
